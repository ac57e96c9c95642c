/*
 * Contract for patch creators: build is required. The branch resolution hooks default to null and
 * the checkout hook does nothing, so implementers override only what they need.
 */
package ch.abacus.java.build;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PatchCreatorInterface {

    void build(@Nonnull PatchBuilder patchBuilder);

    @Nullable
    default String resolveSourceCheckoutBranch(BuildRelease buildRelease) {
        return null;
    }

    @Nullable
    default String resolveSourceCheckoutBranch(BuildRelease buildRelease,ProjectInfo projectInfo) {
        return null;
    }

    default void patchCheckoutSourceFile(BuildRelease buildRelease, ProjectInfo projectInfo, Path sourceFile) {
    }

}
