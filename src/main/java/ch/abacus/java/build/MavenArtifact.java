/*
 * Immutable Maven coordinate made of group, artifact, version and packaging, where each part after
 * the group may be null. Instances come from the create factories, from valueOf parsing a
 * colon-separated string, or from readFromProperties. packaging, jarPackaging, removePackaging and
 * removeVersion return new instances instead of changing this one. compareTo orders by the four
 * parts in turn, comparing versions through StringUtil.compareVersionStrings, and equals and
 * hashCode use all four fields.
 */
package ch.abacus.java.build;

import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.NonEmpty;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * maven artifact.
 */
public final class MavenArtifact implements Comparable<MavenArtifact>
   {
   private final String mGroupId;
   private final String mArtifactId;
   private final String mVersion;
   private final String mPackaging;

   /**
    * Private so that all construction goes through the factories and copy methods, which pass null
    * for the parts they leave out.
    */
   private MavenArtifact(String groupId, String artifactId, String version, String packaging)
      {
      mGroupId = groupId;
      mArtifactId = artifactId;
      mVersion = version;
      mPackaging = packaging;
      }

   public String getGroupId()
      {
      return mGroupId;
      }

   public boolean hasGroupId()
      {
      return !StringUtil.isEmpty(mGroupId);
      }

   public String getArtifactId()
      {
      return mArtifactId;
      }

   public boolean hasArtifactId()
      {
      return !StringUtil.isEmpty(mArtifactId);
      }

   public String getVersion()
      {
      return mVersion;
      }

   public boolean hasVersion()
      {
      return !StringUtil.isEmpty(mVersion);
      }

   public String getPackaging()
      {
      return mPackaging;
      }

   public boolean hasPackaging()
      {
      return !StringUtil.isEmpty(mPackaging);
      }

   @Override
   public String toString()
      {
      StringBuilder sb = new StringBuilder();
      if (mGroupId != null)
         {
         sb.append(mGroupId);
         }
      // Artifact, version and packaging are only printed when artifactId is not null. The output
      // order is group:artifact:version:packaging, for example "g:a:1.0:jar", as valueOf and
      // Maven's -Dartifact read it.
      if (mArtifactId != null)
         {
         // The colon is written only when something precedes it: a null group with artifact "a"
         // and version "1.0" gives "a:1.0".
         if (!StringUtil.isEmpty(sb))
            {
            sb.append(':');
            }
         sb.append(mArtifactId);
         if (hasVersion())
            {
            sb.append(':').append(mVersion);
            }
         if (hasPackaging())
            {
            sb.append(':').append(mPackaging);
            }
         }
      return sb.toString();
      }

   @Nonnull public static MavenArtifact create(@Nonnull @NonEmpty String groupId, @Nonnull @NonEmpty String artifactId, @Nonnull @NonEmpty String version,
                                               @Nonnull @NonEmpty String packaging)
      {
      return new MavenArtifact(groupId, artifactId, version, packaging);
      }

   @Nonnull public static MavenArtifact create(@Nonnull @NonEmpty String groupId, @Nonnull @NonEmpty String artifactId, @Nonnull @NonEmpty String version)
      {
      return new MavenArtifact(groupId, artifactId, version, null);
      }

   public static MavenArtifact create(@Nonnull @NonEmpty String groupId, @Nonnull @NonEmpty String artifactId, @Nonnull CDRelease cdRelease)
      {
      // The version comes from cdRelease.getBuildVersionSnapshot(), and no packaging is set.
      return new MavenArtifact(groupId, artifactId, cdRelease.getBuildVersionSnapshot(), null);
      }

   @Nonnull public static MavenArtifact create(@Nonnull @NonEmpty String groupId, @Nonnull @NonEmpty String artifactId)
      {
      return new MavenArtifact(groupId, artifactId, null, null);
      }

   @Nonnull public static MavenArtifact create(@Nonnull @NonEmpty String groupId)
      {
      return new MavenArtifact(groupId, null, null, null);
      }

   @Nullable public static MavenArtifact valueOf(@Nullable String artifactString)
      {
      return valueOf(artifactString, null);
      }

   /**
    * defaultArtifact is returned for null or empty input and for strings with more than four
    * segments.
    */
   public static MavenArtifact valueOf(@Nullable String artifactString, MavenArtifact defaultArtifact)
      {
      if (StringUtil.isEmpty(artifactString))
         {
         return defaultArtifact;
         }

      // Segments fill group, artifact, version and packaging in that order: "g:a:1.0" gives a
      // version and no packaging, while "g:a:1.0:jar:x" falls to the default branch.
      List<String> segments = StringUtil.split(artifactString, ':');
      MavenArtifact artifact = switch (segments.size())
         {
         case 1 -> create(segments.get(0));
         case 2 -> create(segments.get(0), segments.get(1));
         case 3 -> create(segments.get(0), segments.get(1), segments.get(2));
         case 4 -> create(segments.get(0), segments.get(1), segments.get(2), segments.get(3));
         default -> defaultArtifact;
         };
      return artifact;
      }

   public MavenArtifact removePackaging()
      {
      return new MavenArtifact(mGroupId, mArtifactId, mVersion, null);
      }

   /**
    * This drops the packaging as well, leaving only group and artifact.
    */
   public MavenArtifact removeVersion()
      {
      return new MavenArtifact(mGroupId, mArtifactId, null, null);
      }

   @Nullable public static MavenArtifact readFromProperties(@Nullable Properties properties)
      {
      if (properties == null)
         {
         return null;
         }
      String groupId = properties.getProperty("groupId");
      String artifactId = properties.getProperty("artifactId");
      String version = properties.getProperty("version");
      String packaging = properties.getProperty("packaging");

      // Parts are taken in order and reading stops at the first empty one, so properties with a
      // packaging but no version give an artifact with only group and artifact.
      if (StringUtil.isEmpty(groupId))
         {
         return null;
         }
      if (StringUtil.isEmpty(artifactId))
         {
         return create(groupId);
         }
      if (StringUtil.isEmpty(version))
         {
         return create(groupId, artifactId);
         }
      if (StringUtil.isEmpty(packaging))
         {
         return create(groupId, artifactId, version);
         }
      return create(groupId, artifactId, version, packaging);
      }

   @Override public int compareTo(@Nonnull MavenArtifact o)
      {
      int res;

      // Boolean.compare puts false before true, so an artifact missing a part sorts before one
      // that has it, whatever the other parts hold; when both lack the part, comparison moves on
      // to the next one.
      res = Boolean.compare(hasGroupId(), o.hasGroupId());
      if (res != 0)
         {
         return res;
         }
      if (hasGroupId())
         {
         res = getGroupId().compareTo(o.getGroupId());
         if (res != 0)
            {
            return res;
            }
         }
      res = Boolean.compare(hasArtifactId(), o.hasArtifactId());
      if (res != 0)
         {
         return res;
         }
      if (hasArtifactId())
         {
         res = getArtifactId().compareTo(o.getArtifactId());
         if (res != 0)
            {
            return res;
            }
         }

      res = Boolean.compare(hasVersion(), o.hasVersion());
      if (res != 0)
         {
         return res;
         }
      if (hasVersion())
         {
         // Versions use StringUtil.compareVersionStrings, while the other three parts use plain
         // string order.
         res = StringUtil.compareVersionStrings(getVersion(), o.getVersion());
         if (res != 0)
            {
            return res;
            }
         }

      res = Boolean.compare(hasPackaging(), o.hasPackaging());
      if (res != 0)
         {
         return res;
         }
      if (hasPackaging())
         {
         // Packaging is the last key, so its result is returned as is; when neither side has a
         // packaging, res is still 0 from the step before.
         res = getPackaging().compareTo(o.getPackaging());
         }

      return res;
      }

   @Nonnull public MavenArtifact packaging(String packaging)
      {
      return new MavenArtifact(mGroupId, mArtifactId, mVersion, packaging);
      }

   @Nonnull public MavenArtifact jarPackaging()
      {
      return new MavenArtifact(mGroupId, mArtifactId, mVersion, "jar");
      }

   /**
    * Example: artifact "lib", version "1.2", packaging "jar" gives "lib-1.2.jar". Without a
    * packaging, Maven's default "jar" is used.
    */
   public String toFileName()
      {
      return this.mArtifactId + "-" + this.mVersion + "." + (hasPackaging() ? mPackaging : "jar");
      }

   @Override
   public boolean equals(Object o)
      {
      if (this == o)
         {
         return true;
         }
      if (o == null || getClass() != o.getClass())
         {
         return false;
         }

      MavenArtifact that = (MavenArtifact) o;

      if (!Objects.equals(mGroupId, that.mGroupId))
         {
         return false;
         }
      if (!Objects.equals(mArtifactId, that.mArtifactId))
         {
         return false;
         }
      if (!Objects.equals(mVersion, that.mVersion))
         {
         return false;
         }
      return Objects.equals(mPackaging, that.mPackaging);

      }

   @Override
   public int hashCode()
      {
      // Combines the four fields with the usual multiplier 31 and counts a null field as 0,
      // matching the null-safe Objects.equals checks in equals, so equal artifacts get equal hash
      // codes.
      int result = mGroupId != null ? mGroupId.hashCode() : 0;
      result = 31 * result + (mArtifactId != null ? mArtifactId.hashCode() : 0);
      result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
      result = 31 * result + (mPackaging != null ? mPackaging.hashCode() : 0);
      return result;
      }
   }
