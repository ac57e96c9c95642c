/*
 * Describes one step of a patch: an action, the platforms and build releases it applies to, an
 * optional relative source path, a lazily created list of archive item names and where the patch
 * source lives. Entry names are built as an optional release segment, an optional platform segment
 * and then the relative source path, and resource paths prefix these with "resources/". An empty
 * platform set or release set means no restriction in the platform and CD release checks, and
 * forEachReleasePlatformCombination expands an empty platform set to every Platform. The current
 * platform comes from the operating system unless a system property set through setCurrentPlatform
 * overrides it.
 */
package ch.abacus.java.build;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.TestOnly;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("PublicMethodNotExposedInInterface")
public class PatchItem
{
    public enum Action
    {
        DeleteFile,
        NewFile,
        ReplaceFile,
        UpdateJar,
        StopServices,
        RestartServices,
        Execute,
        SetProperty,
        RemoveProperty,
        ThrowExceptionForTests,       // test
        PatchTextFile
    }

    /**
     * isChangeAction returns false for exactly these two actions and true for every other action.
     */
    private static final Set<Action> NO_CHG_ACTIONS = Set.of(Action.StopServices, Action.RestartServices);

    public enum PatchSourceType
    {
        Local, // patch is (or will be) in SHF PatchSource (local location)
        SVN,   // patch is (or will be) in SVN repo
        ClassFile   // class file patch
    }

    public enum Platform
    {
        Windows,
        Ubuntu,
        Darwin
    }

    public interface ReleasePlatformRunner
    {
        void run(@Nullable String release, @Nullable Platform platform);
    }

    /**
     * These empty sets stand for no restriction: isCurrentPlatformSupported and
     * isCDReleaseSupported accept anything when the item's set is empty.
     */
    public static final Set<Platform> ALL_PLATFORMS = Collections.emptySet();
    public static final Set<CDRelease> ALL_RELEASES = Collections.emptySet();
    public static final Set<BuildRelease> ALL_BUILD_RELEASES = Collections.emptySet();

    private final Action action;
    /**
     * Both sets are kept as passed in, and getPlatforms and getBuildReleases hand out these same
     * instances.
     */
    private final Set<Platform> platforms;
    private final Set<BuildRelease> releases;

    /**
     * Needed for entry names, resource paths and copying; getRelativeSourcePath throws while it is
     * null or empty.
     */
    private String relativeSourcePath;

    /**
     * Stays null until first used; getArchiveItemsIntern creates it when needed.
     */
    private List<String> archiveItems;

    private String patchSourcePath;

    private PatchSourceType patchSourceType;

    public PatchItem(@Nonnull Action action, @Nonnull Set<Platform> platformSet, @Nonnull Set<BuildRelease> releases)
    {
        this.action = action;
        this.platforms = platformSet;
        this.releases = releases;
    }

    @Nonnull
    public Action getAction()
    {
        return action;
    }


    @Nonnull
    public Set<Platform> getPlatforms()
    {
        return platforms;
    }

    @Nonnull
    public Set<String> getReleases()
    {
        // Builds a new set of build tags on each call, so releases sharing a tag show up once.
        return releases.stream().map(BuildRelease::buildTag).collect(Collectors.toSet());
    }

    @Nonnull
    public Set<BuildRelease> getBuildReleases()
    {
        return releases;
    }

    public boolean isBuildTagSupported(String buildTag)
    {
        return releases.stream().anyMatch(br -> br.buildTag().equals(buildTag));
    }

    @Nonnull
    public Set<BuildRelease> getSHFBuildReleases()
    {
        // Keeps only the build releases that PatchInfo.isSHFSupported accepts, collected into a
        // new set.
        return releases.stream().filter(PatchInfo::isSHFSupported).collect(Collectors.toSet());
    }

    @Nonnull
    public Set<CDRelease> getCDReleases()
    {
        return releases.stream().map(BuildRelease::cdRelease).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PatchItem patchItem))
        {
            return false;
        }

        if (action != patchItem.action)
        {
            return false;
        }
        if (!platforms.equals(patchItem.platforms))
        {
            return false;
        }
        if (!releases.equals(patchItem.releases))
        {
            return false;
        }
        if (!Objects.equals(relativeSourcePath, patchItem.relativeSourcePath))
        {
            return false;
        }
        // Going through getArchiveItems makes a never-used (null) list equal to an empty one, and
        // it creates the list as a side effect.
        if (!Objects.equals(getArchiveItems(), patchItem.getArchiveItems()))
        {
            return false;
        }
        if (!Objects.equals(patchSourcePath, patchItem.patchSourcePath))
        {
            return false;
        }
        return patchSourceType == patchItem.patchSourceType;
    }

    @Override
    public int hashCode()
    {
        int result = action.hashCode();
        result = 31 * result + platforms.hashCode();
        result = 31 * result + releases.hashCode();
        result = 31 * result + (relativeSourcePath != null ? relativeSourcePath.hashCode() : 0);
        // Uses getArchiveItems for the same reason as equals, so a null list and an empty list
        // hash alike.
        result = 31 * result + getArchiveItems().hashCode();
        result = 31 * result + (patchSourcePath != null ? patchSourcePath.hashCode() : 0);
        result = 31 * result + (patchSourceType != null ? patchSourceType.hashCode() : 0);
        return result;
    }

    /**
     * for action NewFile and ReplaceFile release5112 /dist/TestApp.ear getRelSourcePath = http_root/deploy/TestApp.ear
     */
    @Nonnull
    public String getRelativeSourcePath() throws IllegalStateException
    {
        if (StringUtil.isEmpty(relativeSourcePath))
        {
            throw new IllegalStateException("RelSourcePath is not available");
        }
        return relativeSourcePath;
    }

    public void setRelativeSourcePath(String relativeSourcePath)
    {
        this.relativeSourcePath = relativeSourcePath;
    }

    public boolean isRelativeSourcePathAvailable()
    {
        return StringUtil.is(relativeSourcePath);
    }

    /**
     * Meant to be used to create a simple relative name to store this release/platform specific patchItem in the patch entry.
     */
    public String getPatchEntryName(@Nullable String release, @Nullable Platform platform)
    {
        // Throws IllegalStateException when no source path is set. For example, release "r1",
        // platform Windows and path "java/a.jar" give "r1/Windows/java/a.jar", and with both null
        // the path alone is returned.
        final String relSourcePath = getRelativeSourcePath();
        String prefix = "";
        if (StringUtil.is(release))
        {
            prefix += release + "/";
        }
        if (platform != null)
        {
            prefix += platform.name() + "/";
        }
        return prefix + relSourcePath;
    }

    /**
     * @return if there are real buildReleases on the patchItem, the result only contains the very buildReleases (if
     * buildTag is set, only if the patchItem supports this buildTag), else the cdReleases will be used
     */
    @Nonnull
    public List<String> getPatchEntryFilteredNames(@Nullable CDRelease release, @Nullable String buildTag, @Nullable Platform platform,
                                                   @Nonnull Set<BuildRelease> buildReleases, @Nonnull Set<CDRelease> cdReleases)
    {
        // For each build release that passes the buildTag filter, this adds one platform-free name
        // and then one name per item platform that passes the platform filter. With one matching
        // tag, item platforms {Windows, Ubuntu} and a null platform, that gives 3 names. The
        // platforms come from the item itself, not from the arguments.
        ArrayList<String> result = new ArrayList<>();
        for (BuildRelease buildRelease : buildReleases)
        {
            if (buildTag != null && !buildRelease.buildTag().equals(buildTag))
            {
                continue;
            }
            result.add(getPatchEntryName(buildRelease.buildTag(), null));
            for (Platform defPlatform : getPlatforms())
            {
                if (platform != null && !defPlatform.equals(platform))
                {
                    continue;
                }
                result.add(getPatchEntryName(buildRelease.buildTag(), defPlatform));
            }
        }
        // CD release names are used only when no build release gave a name, either because the set
        // was empty or because the buildTag filter removed all of them.
        if (result.isEmpty())
        {
            for (CDRelease cdRelease : cdReleases)
            {
                if (release != null && !cdRelease.equals(release))
                {
                    continue;
                }
                result.add(getPatchEntryName(cdRelease.name(), null));
                for (Platform defPlatform : getPlatforms())
                {
                    if (platform != null && !defPlatform.equals(platform))
                    {
                        continue;
                    }
                    result.add(getPatchEntryName(cdRelease.name(), defPlatform));
                }
            }
        }
        return result;
    }

    public String getResourcePath(@Nullable String release, @Nullable Platform platform)
    {
        return "resources/" + getPatchEntryName(release, platform);
    }

    /**
     * @param archiveItem simple file name without (./) '/' or '\\'
     */
    public String getResourceRelPath(@Nullable String release, @Nullable Platform platform, String archiveItem)
    {
        return getResourcePath(release, platform) + "/" + archiveItem;
    }

    public void copyItemToStream(@Nonnull String sourceAbac, @Nonnull OutputStream out)
    {
        // The source is resolved under sourceAbac, and an IOException is rethrown unchecked.
        // Files.copy does not close the stream, so the caller still owns it.
        final Path path = Path.of(sourceAbac, getRelativeSourcePath());
        try
        {
            Files.copy(path, out);
        }
        catch (IOException pE)
        {
            throw new RuntimeException(pE);
        }
    }


    /**
     * Files must be located in the zip archive root. for example for a CDRelease-11, zip entry may be resources/release-11/Client/item
     * (platform free item)
     */
    @Nonnull
    private List<String> getArchiveItemsIntern()
    {
        if (archiveItems == null)
        {
            archiveItems = new ArrayList<>();
        }
        return archiveItems;
    }

    @Nonnull
    public List<String> getArchiveItems()
    {
        // Returns a read-only view of the live list, so items added later still appear through an
        // earlier result.
        return Collections.unmodifiableList(getArchiveItemsIntern());
    }

    public PatchItem archiveItem(String item)
    {
        // Unlike the two bulk overloads, this method adds its argument without checking for null.
        getArchiveItemsIntern().add(item);
        return this;
    }

    public PatchItem archiveItems(String... items)
    {
        // A null array and null elements are skipped instead of failing.
        if (items != null)
        {
            for (String item : items)
            {
                if (item != null)
                {
                    archiveItem(item);
                }
            }
        }
        return this;
    }

    public PatchItem archiveItems(@Nullable Collection<String> items)
    {
        if (items != null)
        {
            for (String item : items)
            {
                if (item != null)
                {
                    archiveItem(item);
                }
            }
        }
        return this;
    }


    /**
     * @return true if the current platform is included in the action platforms or platforms are not specified. The current
     * platform may be overwritten in the System properties.
     */
    public boolean isCurrentPlatformSupported()
    {
        // An empty platform set accepts any platform. Otherwise getCurrentPlatform is consulted,
        // and it can throw on an operating system it does not recognise.
        return getPlatforms().isEmpty() || getPlatforms().contains(getCurrentPlatform());
    }

    public boolean isCDReleaseSupported(CDRelease cdRelease)
    {
        // A null argument and an item with no releases both count as supported; otherwise some
        // build release must carry an equal CD release.
        if (cdRelease == null)
        {
            return true;
        }
        if (getReleases().isEmpty())
        {
            return true;
        }
        for (BuildRelease br : getBuildReleases())
        {
            if (cdRelease.equals(br.cdRelease()))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isBuildReleaseSupported(BuildRelease buildRelease)
    {
        // Exact membership only, so an item with no build releases gives false here, unlike
        // isCDReleaseSupported.
        return getBuildReleases().contains(buildRelease);
    }

    /**
     * TEST ONLY! Used to set the current test platform. Setting it to null will remove the overwrite value. This will impact all
     * platform checks made with getCurrentPlatform.
     */
    @TestOnly
    public static void setCurrentPlatform(@Nullable Platform platform)
    {
        // Sets or clears a JVM-wide system property, so the override affects every caller of
        // getCurrentPlatform in the process until it is removed.
        if (platform != null)
        {
            System.setProperty(PLATFORM_OVERRIDE_PROPERTY, platform.name());
        }
        else
        {
            System.getProperties().remove(PLATFORM_OVERRIDE_PROPERTY);
        }
    }

    /**
     * @return PlatformOverwrite defined in the System Properties or Platform of the current JRE
     * @throws IllegalStateException Invalid Platform
     */
    @Nonnull
    public static Platform getCurrentPlatform() throws IllegalStateException
    {
        final String platform = System.getProperty(PLATFORM_OVERRIDE_PROPERTY);
        if (StringUtil.is(platform))
        {
            // The override must match an enum constant name exactly, including case, otherwise
            // valueOf throws IllegalArgumentException.
            return Platform.valueOf(platform);
        }
        // The operating system checks are tried in the order Windows, Mac, Linux, and the first
        // one that applies decides the platform.
        if (OSUtil.isWindows())
        {
            return Platform.Windows;
        }
        else if (OSUtil.isMac())
        {
            return Platform.Darwin;
        }
        else if (OSUtil.isLinux())
        {
            return Platform.Ubuntu;
        }
        throw new IllegalStateException("Unsupported Platform: " + System.getProperty("os.name"));
    }


    @Override
    public String toString()
    {
        // Platforms and releases are joined into a single argument, and archive items are passed
        // as null when there are none.
        return StringUtil.spaced(action, (platforms.isEmpty() ? "" : CollectionUtil.toString(platforms)) + (releases.isEmpty() ? "" :
                CollectionUtil.toString(releases)), relativeSourcePath,
                archiveItems != null && !archiveItems.isEmpty() ? CollectionUtil.toString(archiveItems) : null);
    }

    @Nonnull
    @Deprecated
    public static PatchItem create(@Nonnull Action action, @Nonnull Set<Platform> platformSet, @Nonnull Set<CDRelease> releases)
    {
        // Each CD release is expanded into all builds AvailableBuilds.getBuilds returns for it.
        // The TreeSet sorts them and merges duplicates that appear under several CD releases.
        TreeSet<BuildRelease> buildReleases = new TreeSet<>();
        releases.forEach(cd -> buildReleases.addAll(AvailableBuilds.getBuilds(cd)));
        return new PatchItem(action, platformSet, buildReleases);
    }

    public String patchSourcePath()
    {
        return patchSourcePath;
    }

    public void setPatchSourcePath(String patchSourcePath)
    {
        this.patchSourcePath = patchSourcePath;
    }

    public PatchSourceType patchSourceType()
    {
        return patchSourceType;
    }

    public void setPatchSourceType(PatchSourceType patchSourceType)
    {
        this.patchSourceType = patchSourceType;
    }

    /**
     * @return true for patch items impacting the to be installed software such as ReplaceFile or NewFile, false for those changing
     * not the software e.g. StopServices, RestartServices...
     */
    public boolean isChangeAction()
    {
        return !NO_CHG_ACTIONS.contains(getAction());
    }

    public final boolean isATK_ULC_ClientJar()
    {
        // Like isSignedATK_ULC_ClientJar, this throws IllegalStateException when the item has no
        // relative source path.
        return "java/atk_ulc_client.jar".equals(getRelativeSourcePath());
    }

    public final boolean isSignedATK_ULC_ClientJar()
    {
        // Matches either the exact signed jar path or any name of the form
        // signed_atk_ulc_client_*.jar in the same folder.
        return "http_root/ulc/lib/signed_atk_ulc_client.jar".equals(getRelativeSourcePath()) ||
                StringUtil.strLike(getRelativeSourcePath(), "http_root/ulc/lib/signed_atk_ulc_client_*.jar", false);
    }

    /**
     * Runs the runner for 1.) the general combination without release and platform, 2.) each platform without release (all
     * platforms if the item specifies none), 3.) each release without platform, 4.) each release on each of these platforms.
     */
    public void forEachReleasePlatformCombination(@Nonnull ReleasePlatformRunner runner)
    {
        runner.run(null, null); // 1.)
        // With no platforms and releases {A, B}, the runner is called 1 + 3 + 2 × (1 + 3) = 12
        // times: once in general, once per platform, then once per release alone and once per
        // release with each platform.
        Set<Platform> platforms = getPlatforms().isEmpty() ? EnumSet.allOf(Platform.class) : getPlatforms();
        Set<String> releases = getReleases();
        platforms.forEach(p -> runner.run(null, p)); // 2.)
        releases.forEach(r ->
                         {
                             runner.run(r, null); // 3.)
                             platforms.forEach(p -> runner.run(r, p)); // 4.)
                         });
    }


    /**
     * Read by getCurrentPlatform and written by setCurrentPlatform.
     */
    private static final String PLATFORM_OVERRIDE_PROPERTY = "aba.junit.current.platform";
}
