/*
 * Describes a file to patch that is read from inside an archive, extending the base relative path
 * with the build release supplying the archive, the archive path, and a setup-relative prefix. The
 * enum constructor turns a KnownArchives constant into a path under AbaSetup.app/Data/ and
 * delegates to the string constructor. absolutPathIntoArchive joins the prefix and relative path
 * into the entry's location within the archive.
 */
package ch.abacus.java.build;

import ch.abacus.java.StringUtil;

import javax.annotation.Nonnull;

public final class IsoSourcePatchInfo extends BaseSourcePatchInfo {
  /**
   * Build release the archive comes from; exposed by sourceBuildRelease.
   */
  private final BuildRelease mSourceBuildRelease;
  /**
   * Chemin de l'archive, ex: "AbaSetup.app/Data/abasetup-sles.z"
   */
  private final String mArchive;
  /**
   * Chemin relatif du setup, préfixé à relativePath() dans absolutPathIntoArchive().
   */
  private final String mRelSetupPath;

  /**
   * Constant names become archive file names: each underscore turns into a hyphen and ".z" is
   * appended, so the spelling of each constant must match the file on disk.
   */
  public enum KnownArchives {
    abasetup_darwin,
    abasetup_sles,
    abasetup_ubuntu,
    abasetup_win64,
    adre1,
    adre4,
    atk1,
    atk1_darwin,
    atk1_darwin_x64,
    atk1_linux_x64,
    atk1_sles_x64,
    atk1_ubuntu_x64,
    atk1_unix,
    atk1_win,
    atk1_win64,
    atk10,
    atk10_darwin_x64,
    atk10_sles_x64,
    atk10_ubuntu_x64,
    atk10_win64,
    atk2_darwin,
    atk2_darwin_x64,
    atk2_linux_x64,
    atk2_sles_x64,
    atk2_ubuntu_x64,
    atk2_win64,
    atk3_darwin_x64,
    atk3_linux_x64,
    atk3_sles_x64,
    atk3_ubuntu_x64,
    atk3_win64,
    atk8,
    atketc_darwin,
    atketc_linux,
    atketc_unix,
    avis1,
    debi1,
    dms1,
    dms1_darwin,
    dms1_darwin_x64,
    dms1_linux,
    dms1_sles_x64,
    dms1_ubuntu_x64,
    dms1_unix,
    dms1_win,
    dms1_win64,
    epay1,
    fibu1,
    immo1,
    info1,
    inve1,
    jars1,
    jars2,
    kred1,
    lhnd1,
    lhnd1_darwin_x64,
    lhnd1_linux_x64,
    lhnd1_win64,
    lohn1,
    lohn2,
    lohnhrms,
    norm1,
    orde1,
    ordl1,
    proj1,
    s3data,
    scmm1,
    shop1,
    vore1,
    x0a,
    x0b,
    x0d,
    x0e,
    x0f,
    x0i,
    x0j,
    x0k,
    x0l,
    x0n,
    x0o,
    x0p,
    x0pw,
    x0r,
    x0u,
    x0v,
    x0w,
    x0y,
    x0z,
    x7777a,
    x7777b,
    x7777d,
    x7777e,
    x7777f,
    x7777i,
    x7777j,
    x7777k,
    x7777l,
    x7777n,
    x7777o,
    x7777p,
    x7777r,
    x7777t,
    x7777v,
    x7777w,
    x7777y,
    xdat,
    z7777xml,
    zf4definition,
    zpubl,
    zpw

  }

  public IsoSourcePatchInfo(@Nonnull final String relativePath, @Nonnull final BuildRelease buildRelease,
      @Nonnull final KnownArchives archive, @Nonnull final String relSetupPath) {
    // Example: abasetup_sles becomes "AbaSetup.app/Data/abasetup-sles.z", the form shown on
    // mArchive.
    this(relativePath, buildRelease, "AbaSetup.app/Data/" + archive.toString().replace('_', '-') + ".z", relSetupPath);

  }


  /**
   * Stores the archive path as given, without the folder prefix or suffix the enum constructor
   * adds.
   */
  public IsoSourcePatchInfo(@Nonnull final String relativePath, @Nonnull final BuildRelease buildRelease,
      @Nonnull final String archivePath, @Nonnull final String relSetupPath) {
    super(relativePath);
    mSourceBuildRelease = buildRelease;
    mArchive = archivePath;
    mRelSetupPath = relSetupPath;
  }

  @Nonnull
  public BuildRelease sourceBuildRelease() {
    return mSourceBuildRelease;
  }

  @Nonnull
  public String archive() {
    return mArchive;
  }

  @Nonnull
  public String relSetupPath() {
    return mRelSetupPath;
  }

  @Nonnull
  public String absolutPathIntoArchive() {
    // With prefix "setup" and relative path "a/b.txt" this yields "setup/a/b.txt"; when
    // StringUtil.is rejects the prefix, the relative path is returned alone.
    return StringUtil.is(relSetupPath()) ? relSetupPath() + "/" + relativePath() : relativePath();
  }

}
