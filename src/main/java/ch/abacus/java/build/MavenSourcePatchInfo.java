/*
 * Records that a patch source at a relative path comes from a Maven artifact, handing the path to
 * the base class and keeping the artifact for lookup and display.
 */
package ch.abacus.java.build;

import javax.annotation.Nonnull;

public final class MavenSourcePatchInfo extends BaseSourcePatchInfo {

    private final MavenArtifact mSourceMavenArtifact;

    public MavenSourcePatchInfo(@Nonnull String relativePath,
                                @Nonnull MavenArtifact sourceMavenArtifact) {
        super(relativePath);
        mSourceMavenArtifact = sourceMavenArtifact;
    }

    @Nonnull
    public MavenArtifact sourceMavenArtifact() {
        return mSourceMavenArtifact;
    }

    @Override
    public String toString() {
        // Shows only the artifact, not the relative path held by the base class.
        return "MVN -> " + mSourceMavenArtifact;
    }

}
