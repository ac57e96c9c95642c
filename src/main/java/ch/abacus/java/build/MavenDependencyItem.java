/*
 * Holds one dependency entry: the artifact, its scope string and the artifacts it excludes, with
 * toString giving "artifact (scope) exclusions [...]".
 */
package ch.abacus.java.build;

import java.util.List;

/**
 * hold information about a dependency entry
 */
public class MavenDependencyItem
   {
   private final MavenArtifact   mArtifact;
   private final String          mScope;
   private final List<MavenArtifact> mExclusions;

   /**
    * The exclusions list is stored as given, so later changes by the caller show through
    * getExclusions.
    */
   public MavenDependencyItem(MavenArtifact artifact, String scope, List<MavenArtifact> exclusions)
      {
      mArtifact = artifact;
      mScope = scope;
      mExclusions = exclusions;
      }

   public MavenArtifact getArtifact()
      {
      return mArtifact;
      }

   public String getScope()
      {
      return mScope;
      }

   public List<MavenArtifact> getExclusions()
      {
      return mExclusions;
      }

   @Override public String toString()
      {
      return getArtifact() + " (" + getScope() + ") exclusions " + getExclusions();
      }
   }
