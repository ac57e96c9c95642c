/*
 * Collects the parts of a patch through chained calls and turns them into a PatchInfo. Each patch
 * method creates a PatchItem for one action, appends it to the patch list and records the build
 * releases it targets. The CDRelease variants first expand each CDRelease into build releases
 * through the current resolver, while the BuildRelease variants add the given releases directly.
 * build() and rebuild() combine the patch id, the CD releases derived from the recorded build
 * releases, the patches, the fixed release tags, the Java class version and the info link.
 * Separate registries hold source patch infos matched by relative path, and signing jobs that can
 * be looked up from either end.
 */
package ch.abacus.java.build;

import ch.abacus.java.BiDiTreeMap;
import ch.abacus.java.CharPot;
import ch.abacus.java.Comparer;
import ch.abacus.java.KeyValuePair;
import ch.abacus.java.Lazy;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;
import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("dp")
public class PatchBuilder
{
	private static final Logger LOG = Logger.getLogger(PatchBuilder.class.getName());
	/**
	 * Loaded on the first get() from the properties resource next to this class. Each line is
	 * parsed into a key/value pair, lines with a null value are skipped, and a repeated key keeps
	 * the later value. getATKULCClientRev looks entries up by build tag.
	 */
	private static final Lazy<Map<String, String>> ATK_ULC_CLIENT_REVISIONS_MAP = ObjectUtil.lazyLoaded(() ->
	{
		TreeMap<String, String> map = new TreeMap<>();
		StreamUtil.lines(StreamUtil.getResource(PatchBuilder.class, "atk_ulc_client_revision.properties")).forEach(l ->
		{
			var kvp = KeyValuePair.parseString(l);
			if (!kvp.isNullValue())
				map.put(kvp.getKey(), kvp.getValue());
		});
		return Collections.unmodifiableMap(map);
	});
	private String mName;
	private String mTimeStamp;
	/**
	 * Created on first use by getPatches()/getBuildReleases(). null means nothing was added yet,
	 * and patches(), buildReleases() and cdReleases() then return empty immutable collections.
	 */
	private ArrayList<PatchItem> mPatches;
	private TreeSet<BuildRelease> mReleases;
	private Class<? extends PatchCreatorInterface> mBuilderClass;
	/**
	 * Holds at most one BuildRelease per CDRelease, because fixedReleaseTag rejects a second entry
	 * for the same key.
	 */
	private TreeMap<CDRelease, BuildRelease> mReleasedTags;
	/**
	 * Bidirectional, so getSigningJobTarget looks up by source path and getSigningJobSource looks
	 * up by target path.
	 */
	private BiDiTreeMap<String, String> mSigningJobs;
	private Version mJavaClassVersion;
	private URI mPatchInfoLink;
	public static final String RELEASE_TAG_NONE = "-";
	/**
	 * Used by name(): digits, ASCII letters, space, hyphen and underscore.
	 */
	public static final CharPot VALID_NAME_CHARACTERS = CharPot.of(CharPot.digits(), CharPot.a_z(), CharPot.A_Z(), CharPot.of(" -_"));
	/**
	 * The cd group is vYYYY_MM_rN (single digit after r), vYYYY or trunk, and it is followed by an
	 * underscore and yyyyMMdd_HHmm. For example "v2024_01_r3_20240426_0000" gives cd "v2024_01_r3"
	 * and date "20240426_0000".
	 */
	public static final Pattern RELEASE_TAG_NAME_PATTERN = Pattern.compile("(?<cd>(v\\d{4}_\\d{2}_r\\d)|v\\d{4}|trunk)_(?<date>\\d{8}_\\d{4})");
	public static final Pattern TIME_STAMP_PATTERN = Pattern.compile("\\d{8}_\\d{6}");
	/**
	 * The separators are regex dots, so any single character is accepted between the groups. Both
	 * "26.04.2024" and "26/04/2024" match with d=26, m=04, y=2024.
	 */
	public static final Pattern DATE_PATTERN = Pattern.compile("(?<d>\\d{2}).(?<m>\\d{2}).(?<y>\\d{4})");
	public static final Pattern MIL_DATE_PATTERN = Pattern.compile("(?<y>\\d{4})-(?<m>\\d{2})-(?<d>\\d{2})");
	public static final Pattern MIL_DATE_PATTERN_MIN = Pattern.compile("(?<y>\\d{4})(?<m>\\d{2})(?<d>\\d{2})");
	public static final Pattern MIL_DATE_PATTERN_MIN_TIME = Pattern.compile("(?<y>\\d{4})(?<m>\\d{2})(?<d>\\d{2})_(?<hhmm>\\d{4})");
	private final ArrayList<BaseSourcePatchInfo> mJarsToPatch = new ArrayList<BaseSourcePatchInfo>();
	/**
	 * The default lambda reads this builder's fields when it is applied, not when it is created,
	 * so it sees releases added after construction.
	 */
	private Function<CDRelease, Set<BuildRelease>> mCDReleaseResolver = defaultCdReleaseResolver();

	/**
	 * Options stored for code that runs the patch; this class only keeps them. Every flag defaults
	 * to false except mDeliveredOnlyIsos, which defaults to true.
	 */
	public static class Config
	{
		private boolean mRecreateAbac;
		private boolean mRecreateExtract;
		private boolean mRecreateExtractedZ;
		private boolean mRecreateISO;
		private boolean mCleanupDuplicateResources;
		/**
		 * Per-version ISO recreation. isRecreateISO(Version) checks only this set and does not
		 * consult the mRecreateISO flag.
		 */
		private final Set<Version> mRecreateISOVersions = new TreeSet<>();
		private boolean mDeliveredOnlyIsos = true;
		private boolean mDeployBuildReleasesAsCDReleases;
		private boolean mDoNotSignAtkULCClient;

		/**
		 * @return if abac line is recreated when jar is extracted (default: no)
		 */
		public boolean isRecreateAbac()
		{
			return mRecreateAbac;
		}

		/**
		 * @param pRecreateAbac default is no
		 */
		public void setRecreateAbac(boolean pRecreateAbac)
		{
			mRecreateAbac = pRecreateAbac;
		}

		/**
		 * @return if jar extraction happens if extractor is refreshed (default: no)
		 */
		public boolean isRecreateExtract()
		{
			return mRecreateExtract;
		}

		/**
		 * default is "no"
		 */
		public void setRecreateExtract(boolean pRecreateExtract)
		{
			mRecreateExtract = pRecreateExtract;
		}

		/**
		 * @return if extracted zip versions is recreated (default: no)
		 */
		public boolean isRecreateExtractedZ()
		{
			return mRecreateExtractedZ;
		}

		/**
		 * @param pRecreateExtractedZ default is "no"
		 */
		public void setRecreateExtractedZ(boolean pRecreateExtractedZ)
		{
			mRecreateExtractedZ = pRecreateExtractedZ;
		}

		/**
		 * @return if svn and target jar is verified, also extracted jar will be recreated
		 */
		public boolean isRecreateISO()
		{
			return mRecreateISO;
		}

		/**
		 * @param pRecreateISO default is "no", maybe overwritten by version
		 */
		public void setRecreateISO(boolean pRecreateISO)
		{
			mRecreateISO = pRecreateISO;
		}

		/**
		 * @return if resources with the same path and resouce type are neglected
		 */
		public boolean isCleanupDuplicateResources()
		{
			return mCleanupDuplicateResources;
		}

		/**
		 * @param pCleanupDuplicateResources default is no
		 */
		public void setCleanupDuplicateResources(boolean pCleanupDuplicateResources)
		{
			mCleanupDuplicateResources = pCleanupDuplicateResources;
		}

		/**
		 * adds a version whose ISO will be recreated
		 */
		public void addRecreateISOVersion(@Nonnull Version version)
		{
			mRecreateISOVersions.add(version);
		}

		/**
		 * behavior overwritten by version
		 */
		public boolean isRecreateISO(Version version)
		{
			// A null version always yields false.
			return version != null && mRecreateISOVersions.contains(version);
		}

		public boolean isDeliveredOnlyIsos()
		{
			return mDeliveredOnlyIsos;
		}

		public void setDeliveredOnlyIsos(boolean pDeliveredOnlyIsos)
		{
			mDeliveredOnlyIsos = pDeliveredOnlyIsos;
		}

		/**
		 * true if a build release is also deployed if there is no cd release
		 */
		public boolean isDeployBuildReleasesAsCDReleases()
		{
			return mDeployBuildReleasesAsCDReleases;
		}

		public void setDeployBuildReleasesAsCDReleases(boolean pDeployBuildReleasesAsCDReleases)
		{
			mDeployBuildReleasesAsCDReleases = pDeployBuildReleasesAsCDReleases;
		}

		/**
		 * @return if atkulc jar must not be signed
		 */
		public boolean isDoNotSignAtkULCClient()
		{
			return mDoNotSignAtkULCClient;
		}

		public void setDoNotSignAtkULCClient(boolean pDoNotSignAtkULCClient)
		{
			mDoNotSignAtkULCClient = pDoNotSignAtkULCClient;
		}
	}

	/**
	 * patchTextFile stores only the name of the patcher class in the item. Instances of
	 * TextFilePatchInterface and of this controller are therefore created and driven by code
	 * outside this builder.
	 */
	public interface TextFilePatchController
	{
		void finish();

		void cancel();

		void ignoreLine();

		void writeLine();

		void writeNewLine(String newLine);

		String getLine();
	}

	public interface TextFilePatchInterface
	{
		void processLine(@Nonnull TextFilePatchController patcher);
	}

	private final Config mConfig = new Config();

	@Nonnull
	private List<PatchItem> getPatches()
	{
		if (mPatches == null)
			mPatches = new ArrayList<>();
		return mPatches;
	}

	@Nonnull
	private Set<BuildRelease> getBuildReleases()
	{
		if (mReleases == null)
			mReleases = new TreeSet<>();
		return mReleases;
	}

	/**
	 * Rejects an empty name, then rejects characters outside VALID_NAME_CHARACTERS, and only then
	 * trims. For example " Fix 1 " is stored as "Fix 1".
	 */
	@Nonnull
	public PatchBuilder name(@Nonnull String name)
	{
		if (StringUtil.isEmpty(name))
			throw new IllegalArgumentException("empty name is not allowed");
		VALID_NAME_CHARACTERS.checkStringArgumentWhite(name);
		mName = name.trim();
		return this;
	}

	/**
	 * Only the digit shape is checked, not calendar validity. "20240426_101500" passes, and so
	 * does "20249999_999999". build() later joins it with the name as "timestamp_name".
	 */
	@Nonnull
	public PatchBuilder timeStamp(@Nonnull String timeStamp)
	{
		if (TIME_STAMP_PATTERN.matcher(timeStamp).matches())
		{
			mTimeStamp = timeStamp;
			return this;
		}
		throw new IllegalArgumentException("timeStamp is not valid (yyyyMMdd_HHmmss)");
	}


	/**
	 * For each CDRelease, the resolver's whole result is added to the build releases. With the
	 * default resolver that result also includes every build release this builder already knows,
	 * not just those of that CDRelease. The item is appended before its resource names are
	 * archived.
	 */
	@Nonnull
	public PatchBuilder jarPatch(@Nonnull Set<PatchItem.Platform> platformSet, @Nonnull Set<CDRelease> releases, String relJarPath, @Nonnull Set<String> resourceNames)
	{
		var pf = PatchItem.create(PatchItem.Action.UpdateJar, platformSet, releases);
		pf.setRelativeSourcePath(relJarPath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);
		pf.archiveItems(resourceNames);
		return this;
	}

	/**
	 * Unlike jarPatch, no resolver is involved: exactly the given build releases are recorded.
	 */
	@Nonnull
	public PatchBuilder jarPatchBuild(@Nonnull Set<PatchItem.Platform> platformSet, @Nonnull Set<BuildRelease> releases, String relJarPath, @Nonnull Set<String> resourceNames)
	{
		var pf = new PatchItem(PatchItem.Action.UpdateJar, platformSet, releases);
		pf.setRelativeSourcePath(relJarPath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);
		pf.archiveItems(resourceNames);
		return this;
	}

	@Nonnull
	public PatchBuilder fileReplace(@Nonnull Set<PatchItem.Platform> platformSet, @Nonnull Set<CDRelease> releases, String relJarPath)
	{
		var pf = PatchItem.create(PatchItem.Action.ReplaceFile, platformSet, releases);
		pf.setRelativeSourcePath(relJarPath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);
		return this;
	}

	@Nonnull
	public PatchBuilder fileReplaceRelease(@Nonnull Set<PatchItem.Platform> platformSet, @Nonnull Set<BuildRelease> releases, String relJarPath)
	{
		// Like jarPatchBuild, the given releases are added to this builder's build releases, so
		// they show up in cdReleases().
		var pf = new PatchItem(PatchItem.Action.ReplaceFile, platformSet, releases);
		pf.setRelativeSourcePath(relJarPath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);
		return this;
	}

	/**
	 * The item has no platforms and no releases, so it adds nothing to the build releases. The
	 * service names are archived in argument order.
	 */
	@Nonnull
	public PatchBuilder stopServices(String... Services)
	{
		getPatches().add(new PatchItem(PatchItem.Action.StopServices, Set.of(), Set.of()).archiveItems(Services));
		return this;
	}

	@Nonnull
	public PatchBuilder restartServices(String... Services)
	{
		getPatches().add(new PatchItem(PatchItem.Action.RestartServices, Set.of(), Set.of()).archiveItems(Services));
		return this;
	}

	/**
	 * With a time stamp, the id is parsed from e.g. "20240426_101500_Fix 1"; without one,
	 * PatchId.createNew(mName) creates it. The CD releases passed on come only from the recorded
	 * build releases.
	 */
	@Nonnull
	public PatchInfo build()
	{
		return new PatchInfo(mTimeStamp != null ? PatchId.parse(mTimeStamp + "_" + mName) : PatchId.createNew(mName), cdReleases(), patches(), releasedTags(), getJavaClassVersion(), null, getPatchInfoLink());
	}

	/**
	 * Uses the given id as is and ignores mName and mTimeStamp. All other parts are taken exactly
	 * as in build().
	 */
	@Nonnull
	public PatchInfo rebuild(@Nonnull String patchId)
	{
		return new PatchInfo(PatchId.parse(patchId), cdReleases(), patches(), releasedTags(), getJavaClassVersion(), null, getPatchInfoLink());
	}

	@Nonnull
	public PatchBuilder fileDelete(Set<PatchItem.Platform> platformSet, Set<CDRelease> releases, String relFilePath)
	{
		var pf = PatchItem.create(PatchItem.Action.DeleteFile, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);
		return this;
	}

	@Nonnull
	public PatchBuilder fileDeleteRelease(Set<PatchItem.Platform> platformSet, Set<BuildRelease> releases, String relFilePath)
	{
		var pf = new PatchItem(PatchItem.Action.DeleteFile, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);
		return this;
	}

	@Nonnull
	public PatchBuilder fileNew(Set<PatchItem.Platform> platformSet, Set<CDRelease> releases, String relFilePath)
	{
		var pf = PatchItem.create(PatchItem.Action.NewFile, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);
		return this;
	}

	@Nonnull
	public PatchBuilder fileNewRelease(Set<PatchItem.Platform> platformSet, Set<BuildRelease> releases, String relFilePath)
	{
		var pf = new PatchItem(PatchItem.Action.NewFile, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);
		return this;
	}

	/**
	 * Archives two items on the patch, the property path first and then the value.
	 */
	public PatchBuilder setProperty(Set<PatchItem.Platform> platformSet, Set<CDRelease> releases, String relFilePath, String propertyPath, String propertyValue)
	{
		var pf = PatchItem.create(PatchItem.Action.SetProperty, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);

		pf.archiveItem(propertyPath);
		pf.archiveItem(propertyValue);

		return this;
	}

	public PatchBuilder removeProperty(Set<PatchItem.Platform> platformSet, Set<CDRelease> releases, String relFilePath, String propertyPath)
	{
		var pf = PatchItem.create(PatchItem.Action.RemoveProperty, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		releases.forEach(cd -> getBuildReleases().addAll(cdReleaseResolver().apply(cd)));
		getPatches().add(pf);

		pf.archiveItem(propertyPath);
		return this;
	}

	/**
	 * Only patcherCode.getName() is kept, so the class must remain loadable by that name wherever
	 * the item is processed.
	 */
	public PatchBuilder patchTextFile(Set<PatchItem.Platform> platformSet, Set<BuildRelease> releases, @Nonnull String relFilePath, @Nonnull Class<? extends TextFilePatchInterface> patcherCode)
	{
		var pf = new PatchItem(PatchItem.Action.PatchTextFile, platformSet, releases);
		pf.setRelativeSourcePath(relFilePath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);

		pf.archiveItem(patcherCode.getName());
		return this;
	}

	/**
	 * Appends yyyyMMdd from the named groups and always "_0000". For example cdRelease v2024_01_r3
	 * with "26.04.2024" gives "v2024_01_r3_20240426_0000". The hhmm group of
	 * MIL_DATE_PATTERN_MIN_TIME is ignored, so "20240426_1015" also yields _0000.
	 */
	private static String buildTag(@Nonnull CDRelease cdRelease, @Nonnull Matcher dateMatcher)
	{
		return cdRelease + "_" + dateMatcher.group("y") + dateMatcher.group("m") + dateMatcher.group("d") + "_0000";
	}

	/**
	 * @param cdRelease       should be a stable release
	 * @param tagNameOrDate   example: "v2024_01_r3_20240426_0000" or "26.04.2024" or "20240426" or "20240426_1015"
	 * @return this
	 * @deprecated use {@link #fixedReleaseTag(CDRelease, String)}
	 */
	@SuppressWarnings("SpellCheckingInspection")
	@Deprecated
	public PatchBuilder releaseTag(@Nonnull CDRelease cdRelease, @Nonnull @NonEmpty String tagNameOrDate)
	{
		return fixedReleaseTag(cdRelease, tagNameOrDate);
	}

	@SuppressWarnings("SpellCheckingInspection")
	public PatchBuilder fixedReleaseTag(@Nonnull CDRelease cdRelease, @Nonnull @NonEmpty String tagNameOrDate)
	{
		// A full tag must begin with cdRelease.name(). A build known to AvailableBuilds is
		// preferred; otherwise a new BuildRelease is made with the CD release's version. All paths
		// end in fixedReleaseTag(CDRelease, BuildRelease) via the deprecated forwarder.
		if (RELEASE_TAG_NAME_PATTERN.matcher(tagNameOrDate).matches())
		{
			if (!tagNameOrDate.startsWith(cdRelease.name()))
			{
				// The message shows the tag's first name-length characters next to the CD release,
				// e.g. "v2023_01_r1 != v2024_01_r3".
				throw new IllegalArgumentException("tagName prefix does not match the cdRelease: " + StringUtil.substring(tagNameOrDate, 0, cdRelease.name().length()) + " != " + cdRelease);
			}
			var buildRelease = AvailableBuilds.getBuild(tagNameOrDate);
			if (buildRelease == null)
				buildRelease = new BuildRelease(cdRelease, cdRelease.getVersion(), tagNameOrDate);
			return releaseTag(cdRelease, buildRelease);
		}

		// The date forms are tried as dd.MM.yyyy, yyyyMMdd, yyyyMMdd_HHmm, then yyyy-MM-dd. Each
		// uses matches(), so the whole string must fit one form.
		var matcher = DATE_PATTERN.matcher(tagNameOrDate);
		if (matcher.matches())
		{
			return releaseTag(cdRelease, new BuildRelease(cdRelease, cdRelease.getVersion(), buildTag(cdRelease, matcher)));
		}

		matcher = MIL_DATE_PATTERN_MIN.matcher(tagNameOrDate);
		if (matcher.matches())
		{
			return releaseTag(cdRelease, new BuildRelease(cdRelease, cdRelease.getVersion(), buildTag(cdRelease, matcher)));
		}

		matcher = MIL_DATE_PATTERN_MIN_TIME.matcher(tagNameOrDate);
		if (matcher.matches())
		{
			return releaseTag(cdRelease, new BuildRelease(cdRelease, cdRelease.getVersion(), buildTag(cdRelease, matcher)));
		}

		matcher = MIL_DATE_PATTERN.matcher(tagNameOrDate);
		if (matcher.matches())
		{
			return releaseTag(cdRelease, new BuildRelease(cdRelease, cdRelease.getVersion(), buildTag(cdRelease, matcher)));
		}

		throw new IllegalArgumentException("tagName has wrong format, use valid name from jars MANIFEST.MF section ch/abacus value of CD (example: v2024_01_r4_20240916_0000) or a date (dd.MM.yyyy or yyyyMMdd or yyyyMMdd_HHmm or yyyy-MM-dd)");
	}

	/**
	 * use this method if you create a release tag that changes its cdrelease mapping in time
	 *
	 * @param cdRelease   cd product, example "v2023_01_r1")
	 * @param buildRelease build on which patch is based
	 * @return this
	 * @deprecated use {@link #fixedReleaseTag(CDRelease, BuildRelease)}
	 */
	@Deprecated
	public PatchBuilder releaseTag(@Nonnull CDRelease cdRelease, @Nonnull BuildRelease buildRelease)
	{
		return fixedReleaseTag(cdRelease, buildRelease);
	}

	/**
	 * use this method if you create a release tag that changes its cdrelease mapping in time
	 *
	 * @param cdRelease   cd product, example "v2023_01_r1")
	 * @param buildRelease build on which patch is based
	 * @return this
	 */
	public PatchBuilder fixedReleaseTag(@Nonnull CDRelease cdRelease, @Nonnull BuildRelease buildRelease)
	{
		// A second call for the same CDRelease throws IllegalStateException, including when the
		// first call came through the String variant.
		if (mReleasedTags == null)
			mReleasedTags = new TreeMap<>();

		if (mReleasedTags.containsKey(cdRelease))
			throw new IllegalStateException("ReleaseTag already set");

		mReleasedTags.put(cdRelease, buildRelease);
		return this;
	}

	public final String name()
	{
		return mName;
	}

	public final String timeStamp()
	{
		return mTimeStamp;
	}

	@Nonnull
	public List<PatchItem> patches()
	{
		return mPatches != null ? Collections.unmodifiableList(mPatches) : List.of();
	}

	/**
	 * Builds a new sorted set of each build release's CDRelease, so duplicates collapse. Fixed
	 * release tags contribute only if their build release was also recorded in mReleases.
	 */
	@Nonnull
	public Set<CDRelease> cdReleases()
	{
		if (mReleases == null)
			return Set.of();
		var result = new TreeSet<CDRelease>();
		mReleases.forEach(br -> result.add(br.cdRelease()));
		return result;
	}

	@Nonnull
	public Set<BuildRelease> buildReleases()
	{
		if (mReleases == null)
			return Set.of();
		// Read-only view of the live set, so later additions show through it.
		return Collections.unmodifiableSet(mReleases);
	}

	/**
	 * @deprecated use {@link #fixedReleasesTags()}
	 */
	@Nonnull
	@Deprecated
	public Map<CDRelease, BuildRelease> releasedTags()
	{
		return fixedReleasesTags();
	}

	@Nonnull
	public Map<CDRelease, BuildRelease> fixedReleasesTags()
	{
		return (mReleasedTags != null ? Collections.unmodifiableMap(mReleasedTags) : Map.of());
	}

	/**
	 * maybe overwritten by java class version
	 */
	public PatchBuilder javaSourcePatchLocal(@Nonnull Set<BuildRelease> releases, String relJarPath, @Nonnull Set<String> sourcePatterns)
	{
		var pf = new PatchItem(PatchItem.Action.UpdateJar, PatchItem.ALL_PLATFORMS, releases);
		pf.setRelativeSourcePath(relJarPath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);

		pf.archiveItems(sourcePatterns);

		pf.setPatchSourcePath("");
		pf.setPatchSourceType(PatchItem.PatchSourceType.Local);

		return this;
	}

	/**
	 * maybe overwritten by java class version
	 */
	public PatchBuilder javaSourcePatch(@Nonnull Set<BuildRelease> releases, String relJarPath, @Nonnull Set<String> sourcePatterns, @Nonnull PatchItem.PatchSourceType sourceType, @Nonnull String sourcePath)
	{
		var pf = new PatchItem(PatchItem.Action.UpdateJar, PatchItem.ALL_PLATFORMS, releases);
		pf.setRelativeSourcePath(relJarPath);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);

		pf.archiveItems(sourcePatterns);

		pf.setPatchSourcePath(sourcePath);
		pf.setPatchSourceType(sourceType);

		return this;
	}

	/**
	 * null is allowed and is passed to PatchInfo unchanged by build() and rebuild().
	 */
	public PatchBuilder javaClassVersion(Version version)
	{
		mJavaClassVersion = version;
		return this;
	}

	/**
	 * if PatchExtractor has overwritten the java class version, call this method if you need predictable results
	 */
	@Nullable
	public Version getJavaClassVersion()
	{
		return mJavaClassVersion;
	}

	/**
	 * Jar, Maven and ISO infos share one list in call order, which getPatchInfo searches.
	 */
	public void addJarPatchInfo(@Nonnull JarPatchInfo jarPatchInfo)
	{
		mJarsToPatch.add(jarPatchInfo);
	}

	public void addMavenPatchInfo(@Nonnull MavenSourcePatchInfo mavenSourcePatchInfo)
	{
		mJarsToPatch.add(mavenSourcePatchInfo);
	}

	public void addIsoPatchInfo(@Nonnull IsoSourcePatchInfo isoSourcePatchInfo)
	{
		mJarsToPatch.add(isoSourcePatchInfo);
	}

	/**
	 * Linear scan in which the first info whose relativePath equals the item's relative source
	 * path wins. Later infos with the same path are never returned, and null means no match.
	 */
	@Nullable
	public BaseSourcePatchInfo getPatchInfo(PatchItem patchItem)
	{
		for (var baseSourcePatchInfo : mJarsToPatch)
		{
			if (patchItem.getRelativeSourcePath().equals(baseSourcePatchInfo.relativePath()))
			{
				return baseSourcePatchInfo;
			}
		}
		return null;
	}

	@Nonnull
	public Collection<BaseSourcePatchInfo> patchInfos()
	{
		return Collections.unmodifiableCollection(mJarsToPatch);
	}

	/**
	 * registers a signing job from the source path to the target path
	 */
	public void staticSignJob(String relPathSource, String relPathTarget)
	{
		if (mSigningJobs == null)
			mSigningJobs = new BiDiTreeMap<>();
		mSigningJobs.put(relPathSource, relPathTarget);
	}

	/**
	 * The result carries a leading underscore, e.g. revision "1234" gives "_1234". It is empty for
	 * a null build release or for a missing or empty entry. The first call loads the resource.
	 */
	@Nonnull
	public static String getATKULCClientRev(@Nullable BuildRelease buildRelease)
	{
		if (buildRelease == null)
		{
			return "";
		}
		var result = ATK_ULC_CLIENT_REVISIONS_MAP.get().get(buildRelease.buildTag());
		return (StringUtil.is(result) ? "_" + result : "");
	}

	/**
	 * Same lookup as getATKULCClientRev, but an empty result becomes an IllegalArgumentException
	 * instead of "".
	 */
	@Nonnull
	@NonEmpty
	public static String getATKULCClientRevRequired(@Nonnull BuildRelease buildRelease) throws IllegalArgumentException
	{
		String result = getATKULCClientRev(buildRelease);
		if (StringUtil.isEmpty(result))
		{
			throw new IllegalArgumentException("No revision found for " + buildRelease);
		}
		return result;
	}

	/**
	 * this method also finds jobs which are registered for all platforms (linux or windows (pathSigningTarget independent)
	 *
	 * @return either null or the pathSigningTarget if relevant for client
	 */
	@Nullable
	public String getSigningJobTarget(String relPath)
	{
		// Returns null until staticSignJob has registered at least one job.
		if (mSigningJobs == null)
			return null;
		return mSigningJobs.get(relPath);
	}

	/**
	 * this method also finds jobs which are registered for all platforms (linux or windows (pathSigningTarget independent)
	 *
	 * @return either null or the source path of the signing job
	 */
	@Nullable
	public String getSigningJobSource(String targetRelPath)
	{
		if (mSigningJobs == null)
			return null;
		// Reverse lookup in the bidirectional map, from target back to source.
		return mSigningJobs.getOther(targetRelPath);
	}

	public Config getConfig()
	{
		return mConfig;
	}

	@Nonnull
	public Function<CDRelease, Set<BuildRelease>> cdReleaseResolver()
	{
		return mCDReleaseResolver;
	}

	/**
	 * The result for a CDRelease is the builds AvailableBuilds reports for it, plus every build
	 * release already in this builder: recorded releases, fixed tag values and each patch's
	 * releases. None of these are filtered by the CDRelease. A fresh TreeSet is returned on each
	 * call.
	 */
	public Function<CDRelease, Set<BuildRelease>> defaultCdReleaseResolver()
	{
		return cdRelease ->
		{
			var result = new TreeSet<BuildRelease>(AvailableBuilds.getBuilds(cdRelease));
			if (mReleases != null)
				result.addAll(mReleases);
			if (mReleasedTags != null)
				result.addAll(mReleasedTags.values());
			if (mPatches != null)
				mPatches.forEach(pi -> result.addAll(pi.getBuildReleases()));
			return result;
		};
	}

	/**
	 * The builder class name is appended in parentheses when set, e.g. "Fix 1 (pkg.MyCreator)";
	 * otherwise this is just the name.
	 */
	public String title()
	{
		return mBuilderClass != null ? mName + " (" + mBuilderClass.getName() + ")" : mName;
	}

	/**
	 * A null or empty collection logs a warning instead of the tab-separated list.
	 */
	public void logBuildReleases(@Nullable Collection<BuildRelease> buildReleases)
	{
		if (buildReleases != null && !buildReleases.isEmpty())
		{
			var stringBuilder = new StringBuilder("BuildReleases for ").append(title()).append("\n");
			buildReleases.forEach(br -> stringBuilder.append(br.toTabString()).append("\n"));
			LogUtil.anonymousAlways(stringBuilder.toString());
		}
		else
		{
			LogUtil.warning("No BuildReleases for " + title());
		}
	}

	@Nullable
	public Class<? extends PatchCreatorInterface> builderClass()
	{
		return mBuilderClass;
	}

	@Nonnull
	@RestrictedTo("ch.abacus.abapatch.extractor.PatchCreator")
	public PatchBuilder builderClass(@Nonnull Class<? extends PatchCreatorInterface> builderClass)
	{
		mBuilderClass = builderClass;
		return this;
	}

	/**
	 * The message is archived on the item and no relative source path is set. The given releases
	 * are still recorded like other patches.
	 */
	public PatchBuilder throwExceptionForTests(Set<PatchItem.Platform> platformSet, Set<BuildRelease> releases, String exceptionMessage)
	{
		var pf = new PatchItem(PatchItem.Action.ThrowExceptionForTests, platformSet, releases);
		pf.archiveItems(exceptionMessage);
		getBuildReleases().addAll(releases);
		getPatches().add(pf);

		return this;
	}

	public URI getPatchInfoLink()
	{
		return mPatchInfoLink;
	}

	public void setPatchInfoLink(URI pPatchInfoLink)
	{
		mPatchInfoLink = pPatchInfoLink;
	}

	/**
	 * Affects only CDRelease-based patch calls made afterwards. Build releases already expanded by
	 * the previous resolver stay recorded.
	 */
	public void setCDReleaseResolver(@Nonnull Function<CDRelease, Set<BuildRelease>> buildReleaseForCdReleaseProvider)
	{
		mCDReleaseResolver = buildReleaseForCdReleaseProvider;
	}

	/**
	 * Keeps a build release unless its tag parses, its CD release has a fixed tag, that tag parses
	 * too, and Comparer ranks the available tag below the fixed one. An equal tag is kept, and any
	 * unparsable tag or missing fixed tag lets the release through.
	 */
	public Predicate<BuildRelease> fixedBuildReleaseFilter()
	{
		return br ->
		{
			var buildTagAvailable = BuildTag.create(br.buildTag());
			if (buildTagAvailable == null)
				return true;

			var fixedRelease = fixedReleasesTags().get(br.cdRelease());
			if (fixedRelease == null)
				return true;

			var buildTagFixed = BuildTag.create(fixedRelease.buildTag());
			if (buildTagFixed == null)
				return true;

			return Comparer.isGreaterOrEqual(buildTagAvailable, buildTagFixed);
		};
	}
}
