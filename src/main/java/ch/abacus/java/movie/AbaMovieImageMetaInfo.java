/*
 * Holds screen bounds, screen resolution, a platform string and the user name belonging to a PNG
 * image, each nullable where null means unknown. create captures these from a component's graphics
 * configuration, toMap turns them into string entries, and read gets a PNG's entries from
 * AbaMovieImageUtil.readMeta and rebuilds the object with fromMap. Instances are immutable and are
 * built only by these factories.
 */
package ch.abacus.java.movie;

import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;

import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Screen, platform and user meta information of a PNG image. It can be converted from and to a string map.
 */
@SuppressWarnings("unused")
public final class AbaMovieImageMetaInfo {
  @Nullable
  private final Integer screenX;
  @Nullable
  private final Integer screenY;
  @Nullable
  private final Integer screenWidth;
  @Nullable
  private final Integer screenHeight;
  @Nullable
  private final Integer screenResolution;
  @Nullable
  private final String osInfo;
  @Nullable
  private final String userName;

  private AbaMovieImageMetaInfo(
      @Nullable final Integer screenX, @Nullable final Integer screenY, @Nullable final Integer screenWidth,
      @Nullable final Integer screenHeight, @Nullable final Integer screenResolution, @Nullable final String osInfo,
      @Nullable final String userName) {
    this.screenX = screenX;
    this.screenY = screenY;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.screenResolution = screenResolution;
    this.osInfo = osInfo;
    this.userName = userName;
  }

  /**
   * True as soon as any one field is set; fromMap on an empty map gives all nulls and so false.
   */
  public boolean hasInfo() {
    return null != screenX //
        || null != screenY //
        || null != screenWidth //
        || null != screenHeight //
        || null != screenResolution //
        || null != osInfo //
        || null != userName;
  }

  @Nullable
  public Integer getScreenX() {
    return screenX;
  }

  @Nullable
  public Integer getScreenY() {
    return screenY;
  }

  @Nullable
  public Integer getScreenWidth() {
    return screenWidth;
  }

  @Nullable
  public Integer getScreenHeight() {
    return screenHeight;
  }

  @Nullable
  public Integer getScreenResolution() {
    return screenResolution;
  }

  @Nullable
  public String getOsInfo() {
    return osInfo;
  }

  @Nullable
  public String getUserName() {
    return userName;
  }

  @Override
  public String toString() {
    return "AbaMovieImageMetaInfo[" //
        + "screenX=" + screenX //
        + ", screenY=" + screenY //
        + ", screenWidth=" + screenWidth //
        + ", screenHeight=" + screenHeight //
        + ", screenResolution=" + screenResolution //
        + ", osInfo='" + osInfo + '\'' //
        + ", userName='" + userName + '\'' //
        + ']';
  }

  /**
   * Lists only non-null fields and quotes strings: with screenWidth 1920 and osInfo x set and
   * everything else null, the result is screenWidth=1920, osInfo='x'.
   */
  @Nonnull
  public String toShortString() {
    StringBuilder sb = new StringBuilder();
    appendField(sb, "screenX", screenX);
    appendField(sb, "screenY", screenY);
    appendField(sb, "screenWidth", screenWidth);
    appendField(sb, "screenHeight", screenHeight);
    appendField(sb, "screenResolution", screenResolution);
    appendField(sb, "osInfo", osInfo);
    appendField(sb, "userName", userName);
    return sb.toString();
  }

  private static void appendField(@Nonnull final StringBuilder sb, @Nonnull final String name,
                                  @Nullable final Object value) {
    if (null == value) {
      return;
    }
    // A separator goes in only once something was appended, so skipped null fields leave no stray
    // commas.
    if (sb.length() > 0) {
      sb.append(", ");
    }
    sb.append(name).append("=");
    if (value instanceof String) {
      sb.append("'");
    }
    sb.append(value);
    if (value instanceof String) {
      sb.append("'");
    }
  }

  @Nonnull
  public Map<String, String> toMap() {
    Map<String, String> ret = New.hashMap(7);
    // A zero origin is left out as well as null, so after a round trip through fromMap a screen at
    // 0,0 reads back with null screenX and screenY.
    if (null != screenX && 0 != screenX) {
      ret.put("screenX", String.valueOf(screenX));
    }
    if (null != screenY && 0 != screenY) {
      ret.put("screenY", String.valueOf(screenY));
    }
    if (null != screenWidth) {
      ret.put("screenWidth", String.valueOf(screenWidth));
    }
    if (null != screenHeight) {
      ret.put("screenHeight", String.valueOf(screenHeight));
    }
    if (null != screenResolution) {
      ret.put("screenResolution", String.valueOf(screenResolution));
    }
    if (null != osInfo) {
      ret.put("osInfo", osInfo);
    }
    if (null != userName) {
      ret.put("userName", userName);
    }
    return ret;
  }

  @Nullable
  public static AbaMovieImageMetaInfo create(@Nonnull final JComponent comp) {
    // Any Throwable from collecting the values is logged as a warning and turned into null, so
    // callers only have to handle a null result.
    try {
      return createImpl(comp);
    } catch (Throwable e) {
      getLogger().log(Level.WARNING, "Error while collect image meta infos", e);
      return null;
    }
  }

  @Nullable
  public static AbaMovieImageMetaInfo createImpl(@Nonnull final JComponent comp) {
    GraphicsConfiguration gc = comp.getGraphicsConfiguration();
    // Without a graphics configuration, for example for a component not added to a container
    // hierarchy, no screen values can be taken.
    if (null == gc) {
      return null;
    }
    // Bounds are in virtual-device coordinates, so a secondary screen can have a non-zero or
    // negative origin.
    Rectangle screenBounds = gc.getBounds();
    // The resolution comes from the default toolkit, not from the screen the component is on.
    int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
    String osInfo = OSUtil.getPlatformString();
    String userName = StringUtil.onEmpty(System.getProperty("user.name"), null);
    return new AbaMovieImageMetaInfo(
        (int) screenBounds.getX(), (int) screenBounds.getY(), (int) screenBounds.getWidth(),
        (int) screenBounds.getHeight(), screenResolution, osInfo, userName);
  }

  @Nonnull
  public static AbaMovieImageMetaInfo fromMap(@Nonnull final Map<String, String> metaInfo) {
    // Absent or non-numeric number entries become null rather than failing, and missing string
    // entries stay null.
    return new AbaMovieImageMetaInfo(
        getInt(metaInfo, "screenX"), getInt(metaInfo, "screenY"), getInt(metaInfo, "screenWidth"),
        getInt(metaInfo, "screenHeight"), getInt(metaInfo, "screenResolution"), metaInfo.get("osInfo"),
        metaInfo.get("userName"));
  }

  @Nonnull
  public static AbaMovieImageMetaInfo read(@Nonnull final File png) {
    Map<String, String> metaInfo = AbaMovieImageUtil.readMeta(png);
    return fromMap(metaInfo);
  }

  @Nullable
  private static Integer getInt(@Nonnull final Map<String, String> map, @Nonnull final String name) {
    String val = map.get(name);
    if (StringUtil.isEmpty(val)) {
      return null;
    }
    try {
      // For example 1920 parses to 1920, while abc or an empty value yields null.
      return Integer.valueOf(val);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nonnull
  private static Logger getLogger() {
    return Logger.getLogger(AbaMovieImageMetaInfo.class.getName());
  }
}
