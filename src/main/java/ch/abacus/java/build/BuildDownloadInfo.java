/*
 * Pairs a build release with its download URI, its affected and fixed tag sets and an optional
 * info link.
 */
package ch.abacus.java.build;

import ch.abacus.java.StringUtil;

import java.net.URI;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record BuildDownloadInfo(@Nonnull BuildRelease buildRelease, @Nonnull URI downloadURI, @Nonnull Set<String> affectedTags, @Nonnull Set<String> fixedTags,
		@Nullable URI infoLink) implements Comparable<BuildDownloadInfo> {

	@Override
	public int compareTo(BuildDownloadInfo o) {
		// Ordering uses only the release, so entries with equal releases compare as 0 even when
		// their URIs differ.
		return buildRelease().compareTo(o.buildRelease());
	}

	public static BuildDownloadInfo createVirtual(@Nonnull BuildRelease buildRelease, @Nonnull URI downloadURI) {
		return new BuildDownloadInfo(buildRelease, downloadURI, Set.of(), Set.of(), null);
	}

	public String getIsoName() {
		return StringUtil.rightOfLast(downloadURI().getPath(), "/");
	}
}
