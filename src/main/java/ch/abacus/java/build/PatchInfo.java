/*
 * Builds, reads and rewrites patch jars, and decides whether a patch applies to an installation. A
 * patch is held as an id, its declared CD releases, a list of patch items, and a map from CD
 * release to fixing build release. Loading reads the manifest, a CSV with one line per item, a
 * properties file of release tags and a list of build releases, either from a zip stream or from
 * the classpath. updatePatchFile writes these same entries back in a fixed format, plus the
 * resources each item copies. The applicability checks combine the current platform with an
 * installation build tag.
 */
package ch.abacus.java.build;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.IDEUtil;
import ch.abacus.java.MutableBoolean;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;
import ch.abacus.java.io.BufferedInputStream;
import ch.abacus.java.io.BufferedOutputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static ch.abacus.java.FileUtil.isAnyPathAvailable;
import static ch.abacus.java.FileUtil.newJarFileSystem;
import static ch.abacus.java.ManifestUtil.ABA_PATCH_NAME;
import static ch.abacus.java.ManifestUtil.AFFECTED_VERSIONS;
import static ch.abacus.java.ManifestUtil.APPLICATION_NAME;
import static ch.abacus.java.ManifestUtil.BUILD_SPEC;
import static ch.abacus.java.ManifestUtil.CREATED_BY;
import static ch.abacus.java.ManifestUtil.JAVA_CLASS_VERSION;
import static ch.abacus.java.ManifestUtil.PATCH_INFO_LINK;
import static ch.abacus.java.ManifestUtil.PERMISSIONS;
import static ch.abacus.java.ManifestUtil.SOURCE_PATCH_PATH;
import static ch.abacus.java.ManifestUtil.TRUSTED_ONLY;
import static ch.abacus.java.StreamUtil.lines;
import static ch.abacus.java.StringUtil.is;
import static ch.abacus.java.StringUtil.parseCSV;
import static ch.abacus.java.build.JavaClassVersion.getJDK;
import static ch.abacus.java.build.PatchItem.Action.NewFile;
import static ch.abacus.java.build.PatchItem.Action.ReplaceFile;
import static ch.abacus.java.build.PatchItem.Action.UpdateJar;
import static java.lang.String.valueOf;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;

/**
 * Contains all relevant information from/for an abacus patch, including functionality to create it.
 */
public class PatchInfo {
  /**
   * Named by the simple class name, so log output appears under "PatchInfo" rather than the fully
   * qualified name.
   */
  private static final Logger LOG = Logger.getLogger(PatchInfo.class.getSimpleName());

  /**
   * Top-level folder inside the patch jar that holds copied item resources.
   */
  public static final String RES_ROOT = "resources";
  /**
   * Prefix for every resource entry name written by updatePatchFile. With a trailing slash,
   * entries land as "resources/<entry>/...".
   */
  public static final String RES_ROOT_PATH = RES_ROOT + "/";

  @Nonnull
  private final PatchId id;
  /**
   * Set only by load(String) to the absolute path the patch was read from. It is written to the
   * manifest when non-empty.
   */
  private String sourcePatchPath;
  @Nonnull
  private final Set<CDRelease> affectedVersions;
  @Nonnull
  private final List<PatchItem> patches;
  /**
   * Maps each CD release to the build release that fixes it. It is stored in the release tags
   * properties as CD release name to build tag.
   */
  @Nonnull
  private final Map<CDRelease, BuildRelease> releaseTags;
  /**
   * Not final: it is filled lazily, either from the Patcher class in an existing jar or, inside
   * the IDE, from this class's own bytecode, before the manifest is written.
   */
  private Version javaClassVersion;

  public enum MailType {Success, Failure, Test}

  /**
   * Callback for updateItems. isUpdatable filters the patch items, and update writes the new
   * resource bytes into the jar entry that updateItems opens.
   */
  public interface UpdateItemInterface {
    boolean isUpdatable(@Nonnull PatchItem patchItem);

    void update(@Nonnull PatchItem patchItem, @Nonnull OutputStream outputStream);
  }

  /**
   * Starts as true. It is only stored and returned here, through cleanUpDuplicates and
   * setCleanUpDuplicates.
   */
  private boolean cleanUpDuplicates = true;
  /**
   * Defaults to 0 and is only stored and returned here.
   */
  private int cleanUpCacheDays;
  /**
   * Null unless supplied by a loader. When null, getAllUsedBuildReleases computes the set from
   * release tags and patch items instead.
   */
  private final TreeSet<BuildRelease> usedBuildReleases;
  /**
   * Optional link to patch information. When present, it goes into the manifest and into its own
   * text entry.
   */
  private final URI infoLink;

  PatchInfo(@Nonnull PatchId id, @Nonnull Set<CDRelease> affectedVersions, @Nonnull List<PatchItem> patches,
            @Nonnull Map<CDRelease, BuildRelease> releaseTags, @Nullable Version javaClassVersion) {
    // Delegates with no used build releases and no info link, so getAllUsedBuildReleases falls
    // back to computing its set.
    this(id, affectedVersions, patches, releaseTags, javaClassVersion, null, null);
  }

  PatchInfo(@Nonnull PatchId id, @Nonnull Set<CDRelease> affectedVersions, @Nonnull List<PatchItem> patches,
            @Nonnull Map<CDRelease, BuildRelease> releaseTags, @Nullable Version javaClassVersion,
            @Nullable TreeSet<BuildRelease> usedBuildReleases, @Nullable URI infoLink) {
    this.id = id;
    // The three collections are wrapped, not copied, so later changes to the caller's collections
    // still show through.
    this.affectedVersions = Collections.unmodifiableSet(affectedVersions);
    this.patches = Collections.unmodifiableList(patches);
    this.releaseTags = Collections.unmodifiableMap(releaseTags);
    this.javaClassVersion = javaClassVersion;
    this.usedBuildReleases = usedBuildReleases;
    this.infoLink = infoLink;
  }

  //---------------------------------------------------------------------------------------------

  @Nonnull
  public static PatchInfo load(String absolutePath) throws IOException {
    // The existence check gives a clear message before the stream is opened.
    Path patchFile = Path.of(absolutePath);
    if (!Files.exists(patchFile))
      throw new IOException("'" + patchFile + "' does not exist");
    PatchInfo result;
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(patchFile.toString()))) {
      result = load(inputStream);
    }
    // A null result means the zip lacked a manifest or the commands CSV, which is reported as "not
    // a patch file".
    if (result != null) {
      // Only this path-based loader records where the patch came from.
      result.setSourcePatchPath(absolutePath);
      return result;
    }
    throw new IOException("'" + patchFile + "' is not a patch file");
  }


  //---------------------------------------------------------------------------------------------

  @Nullable
  public static PatchInfo load(@Nullable InputStream inputStream) throws IOException {
    // Returns null for a null stream, the same as for a zip that is not a patch.
    if (inputStream == null)
      return null;
    Manifest patchManifest = null;
    List<String> commandLines = null;
    Properties releaseTags = new Properties();
    TreeSet<BuildRelease> buildReleases = new TreeSet<>();
    try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
      // Entries are matched by exact name; any other entry, including resources, is skipped.
      // closeEntry moves the stream past whatever was not read.
      for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
        String name = entry.getName();
        switch (name) {
          case MANIFEST_FILE_PATH -> patchManifest = new Manifest(zipInputStream);
          case COMMANDS_FILE_PATH -> commandLines = lines(zipInputStream, UTF_8.name()).toArrayList();
          case RELEASE_TAGS_FILE_PATH -> releaseTags.load(zipInputStream);
          // Blank lines are skipped, and lines that BuildRelease.valueOf rejects are dropped
          // silently, so one unknown release does not fail the whole load.
          case BUILD_RELEASES -> lines(zipInputStream, UTF_8.name()).forEach(line -> {
            if (is(line)) {
              try {
                buildReleases.add(BuildRelease.valueOf(line));
              } catch (IllegalArgumentException e) {
                //ignore
              }
            }
          });
        }
        zipInputStream.closeEntry();
      }
    }
    // The manifest and the commands file are mandatory. Release tags and build releases may be
    // absent and then stay empty.
    if (patchManifest == null || commandLines == null)
      return null;
    // An empty build release set is passed on as null, so the resulting PatchInfo computes used
    // releases itself.
    return createFromManifestAndCSV(patchManifest, commandLines, releaseTags, buildReleases.isEmpty() ? null : buildReleases);
  }

  //---------------------------------------------------------------------------------------------

  @Nonnull
  public static PatchInfo load() throws IOException {
    // Reads the patch from the classpath instead of a file, using the same entry names with a
    // leading slash.
    List<String> commandLines;
    try (InputStream inputStream = PatchInfo.class.getResourceAsStream("/" + COMMANDS_FILE_PATH)) {
      if (inputStream == null)
        throw new IOException("Missing '" + COMMANDS_FILE_PATH + "' in patch file");
      commandLines = lines(inputStream, UTF_8.name()).toArrayList();
    }
    Manifest patchManifest;
    try (InputStream inputStream = PatchInfo.class.getResourceAsStream("/" + MANIFEST_FILE_PATH)) {
      if (inputStream == null)
        throw new IOException("Missing '" + MANIFEST_FILE_PATH + "' in patch file");
      patchManifest = new Manifest(inputStream);
    }
    Properties releaseTags = new Properties();
    // Release tags are optional here, but a missing commands file, manifest or build releases
    // entry throws IOException.
    try (InputStream inputStream = PatchInfo.class.getResourceAsStream("/" + RELEASE_TAGS_FILE_PATH)) {
      if (inputStream != null)
        releaseTags.load(inputStream);
    }
    TreeSet<BuildRelease> buildReleases = new TreeSet<>();
    try (InputStream inputStream = PatchInfo.class.getResourceAsStream("/" + BUILD_RELEASES)) {
      if (inputStream == null)
        throw new IOException("Missing '" + BUILD_RELEASES + "' in patch file");
      // Unlike the stream loader, this does not catch exceptions from BuildRelease.valueOf, so a
      // line it rejects ends the load with that exception.
      lines(inputStream, UTF_8.name()).forEach(line -> {
        if (is(line)) {
          buildReleases.add(BuildRelease.valueOf(line));
        }
      });
    }
    return createFromManifestAndCSV(patchManifest, commandLines, releaseTags, buildReleases);
  }

  //---------------------------------------------------------------------------------------------

  private static final Set<PatchItem.Action> RESOURCE_COPY_ACTIONS = Set.of(NewFile, ReplaceFile, UpdateJar);
  /**
   * Prefix of the application and patch name attributes in the manifest. createFromManifestAndCSV
   * strips exactly this many characters to parse the id.
   */
  public static final String PATCH_PREFIX = "Abacus Patch ";

  public void updatePatchFile(@Nonnull String sourceAbac, @Nonnull String targetFolder) throws IOException {
    // The file name is derived as "<targetFolder>/<patch name>.patch.jar".
    updatePatchFile(sourceAbac, getPatchFilePath(targetFolder));
  }

  public void updatePatchFile(@Nonnull String sourceAbac, @Nonnull Path patchFile) throws IOException {
    updatePatchFile(sourceAbac, patchFile, true);
  }

  /**
   * Counts the resource-carrying items, or UpdateJar archive items, for which no release/platform
   * combination has an entry in the patch jar. A missing file returns 0 after a warning. An
   * IOException is logged and the count reached so far is returned.
   */
  public int checkResources(@Nonnull Path patchFile) {
    int notFoundCount = 0;
    LOG.info(valueOf(patchFile));
    if (!Files.exists(patchFile))
      LOG.warning(patchFile + " does not exist");
    else {
      try (FileSystem zipFs = newJarFileSystem(patchFile)) {
        for (PatchItem patchItem : patches) {
          // Items without a relative source path never had a resource copied, so they are not
          // expected in the jar.
          if (patchItem.isRelativeSourcePathAvailable() && RESOURCE_COPY_ACTIONS.contains(patchItem.getAction())) {
            if (patchItem.getAction() == UpdateJar) {
              for (String archiveItem : patchItem.getArchiveItems()) {
                MutableBoolean any = new MutableBoolean();
                // A pattern with "*" is resolved by isAnyPathAvailable under each combination's
                // resource path. A plain name is checked as one exact path per combination.
                if (archiveItem.contains("*")) {
                  patchItem.forEachReleasePlatformCombination((r, p) -> {
                    Path resourcePath = zipFs.getPath(patchItem.getResourcePath(r, p));
                    if (isAnyPathAvailable(resourcePath, List.of(archiveItem), false))
                      any.set(true);
                  });
                } else {
                  patchItem.forEachReleasePlatformCombination((r, p) -> {
                    Path resourcePath = zipFs.getPath(patchItem.getResourceRelPath(r, p, archiveItem));
                    if (Files.exists(resourcePath))
                      any.set(true);
                  });
                }
                // An UpdateJar item adds one to the count for each archive item that is missing,
                // not once per item.
                if (!any.is()) {
                  notFoundCount++;
                  // Logs the item's text up to the first "[" plus "#archiveItem", to name the
                  // exact archive entry that is missing.
                  LOG.warning("No resource found for: " + StringUtil.leftOf(patchItem.toString(), "[").trim() + "#" + archiveItem);

                }
              }
            } else {
              // Other copy actions count as found when any release/platform combination has its
              // resource path in the jar.
              MutableBoolean any = new MutableBoolean();
              patchItem.forEachReleasePlatformCombination((r, p) -> {
                Path resourcePath = zipFs.getPath(patchItem.getResourcePath(r, p));
                if (Files.exists(resourcePath))
                  any.set(true);
              });
              if (!any.is()) {
                notFoundCount++;
                LOG.warning("No resource found for: " + patchItem);
              }
            }
          }
        }
      } catch (IOException e) {
        LOG.log(Level.WARNING, "Checking resources failed", e);
      }
    }
    return notFoundCount;
  }

  /**
   * The Resources will be stored IN resources/buildTag/
   *
   * @param sourceAbac absolute path to the install directory
   * @param patchFile     target filename to be created
   */
  public void updatePatchFile(@Nonnull String sourceAbac, @Nonnull Path patchFile, boolean includeResources) throws IOException {
    // Both branches write the same metadata entries in the same order: commands CSV, manifest,
    // info link if present, release tags, build releases, then affected and fixed build tags when
    // non-empty.
    LOG.info(valueOf(patchFile));
    if (!Files.exists(patchFile)) {
      try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(patchFile.toString())))) {
        if (includeResources) {
          for (PatchItem patchItem : patches) {
            if (patchItem.isRelativeSourcePathAvailable() && RESOURCE_COPY_ACTIONS.contains(patchItem.getAction())) {
              if (patchItem.getAction() == UpdateJar) {
                // For UpdateJar, the relative source path names a jar inside the install
                // directory, and the archive items are entries of that jar. A missing source jar
                // aborts with IOException.
                Path path = Path.of(sourceAbac, patchItem.getRelativeSourcePath());
                if (!Files.exists(path))
                  throw new IOException("'" + path + "' not found");
                try (FileSystem sourceJar = newJarFileSystem(path)) {
                  for (String archiveItem : patchItem.getArchiveItems()) {
                    // Each archive item is copied once per filtered entry name from
                    // getPatchEntryFilteredNames. For example, two names and one archive item give
                    // two zip entries with the same content under different "resources/<name>/"
                    // folders.
                    for (String pe : patchItem.getPatchEntryFilteredNames(null, null, null, getAllBuildReleasesFromPatches(), getAffectedVersions())) {
                      // putNextEntry closes the previous entry, so the stream must be written in
                      // sequence. Each copy follows its own putNextEntry directly.
                      zipOutputStream.putNextEntry(new ZipEntry(PatchInfo.RES_ROOT_PATH + pe + "/" + archiveItem));
                      Files.copy(sourceJar.getPath(archiveItem), zipOutputStream);
                    }
                  }
                }
              } else {
                // Other actions store a single resource under the entry name given by
                // getPatchEntryName(null, null), copied from the install directory by the item.
                zipOutputStream.putNextEntry(new ZipEntry(PatchInfo.RES_ROOT_PATH + patchItem.getPatchEntryName(null, null)));
                patchItem.copyItemToStream(sourceAbac, zipOutputStream);
              }
            }
          }
        }
        zipOutputStream.putNextEntry(new ZipEntry(COMMANDS_FILE_PATH));
        writeCSV(zipOutputStream);
        zipOutputStream.putNextEntry(new ZipEntry(MANIFEST_FILE_PATH));
        writeToManifest(zipOutputStream);
        if (infoLink != null) {
          zipOutputStream.putNextEntry(new ZipEntry(INFO_URI_FILE_PATH));
          zipOutputStream.write(infoLink.toString().getBytes(UTF_8));
        }
        zipOutputStream.putNextEntry(new ZipEntry(RELEASE_TAGS_FILE_PATH));
        // Stored with the patch name as the properties comment. It is read back by Properties.load
        // in the loaders.
        getReleaseTagsProperties().store(zipOutputStream, getPatchName());
        zipOutputStream.putNextEntry(new ZipEntry(BUILD_RELEASES));
        // Lines are written with BuildRelease.toString and read back with BuildRelease.valueOf, so
        // the two must stay in step.
        for (BuildRelease br : getAllUsedBuildReleases())
          zipOutputStream.write((br + "\n").getBytes(UTF_8));
        if (!getAllBuildReleasesFromPatches().isEmpty()) {
          zipOutputStream.putNextEntry(new ZipEntry(AFFECTED_BUILD_TAGS));
          for (BuildRelease br : getAllBuildReleasesFromPatches())
            zipOutputStream.write((br.buildTag() + "\n").getBytes(UTF_8));
        }
        if (!releaseTags().isEmpty()) {
          zipOutputStream.putNextEntry(new ZipEntry(FIXED_BUILD_TAGS));
          for (BuildRelease br : releaseTags().values())
            zipOutputStream.write((br.buildTag() + "\n").getBytes(UTF_8));
        }
      }
    } else {
      // UPDATE
      try (FileSystem zipFs = newJarFileSystem(patchFile)) {
        // When the version is unknown, it is taken from the class file of the Patcher main class
        // already in the jar. An empty result leaves the field null.
        if (javaClassVersion == null) {
          Path root = zipFs.getRootDirectories().iterator().next();
          Path patcherMainClass = root.resolve("ch/abacus/abapatch/Patcher.class");
          if (Files.exists(patcherMainClass)) {
            try (InputStream in = Files.newInputStream(patcherMainClass)) {
              Version classVersion = JavaClassVersion.fromStream(in);
              if (!classVersion.isEmpty())
                javaClassVersion = classVersion;
            }
          } else
            LOG.warning("Could not resolve javaClassVersion because Patcher class not found");
        }
        if (includeResources) {
          for (PatchItem patchItem : patches) {
            if (patchItem.isRelativeSourcePathAvailable() && RESOURCE_COPY_ACTIONS.contains(patchItem.getAction())) {
              if (patchItem.getAction() == UpdateJar) {
                Path path = Path.of(sourceAbac, patchItem.getRelativeSourcePath());
                if (!Files.exists(path))
                  throw new IOException("'" + path + "' not found");
                try (FileSystem sourceJar = newJarFileSystem(path)) {
                  for (String archiveItem : patchItem.getArchiveItems()) {
                    for (String pe : patchItem.getPatchEntryFilteredNames(null, null, null, getAllBuildReleasesFromPatches(), getAffectedVersions())) {
                      Path newEntryPath = zipFs.getPath(PatchInfo.RES_ROOT_PATH + pe + "/" + archiveItem);
                      // The zip file system needs parent directories to exist before
                      // newOutputStream can create an entry in a new folder.
                      Files.createDirectories(newEntryPath.getParent());
                      // Files.newOutputStream replaces an existing entry of the same name, so
                      // running the update again overwrites rather than duplicates.
                      try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
                        Files.copy(sourceJar.getPath(archiveItem), zipOutputStream);
                      }
                    }
                  }
                }
              } else {
                Path newEntryPath = zipFs.getPath(PatchInfo.RES_ROOT_PATH + patchItem.getPatchEntryName(null, null));
                Files.createDirectories(newEntryPath.getParent());
                try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
                  patchItem.copyItemToStream(sourceAbac, zipOutputStream);
                }
              }
            }
          }
        }
        // The metadata entries are rewritten in full on every update. The entries and directories
        // shown are created before each write.
        Path newEntryPath = zipFs.getPath(COMMANDS_FILE_PATH);
        Files.createDirectories(newEntryPath.getParent());
        try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
          writeCSV(zipOutputStream);
        }
        newEntryPath = zipFs.getPath(MANIFEST_FILE_PATH);
        Files.createDirectories(newEntryPath.getParent());
        try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
          writeToManifest(zipOutputStream);
        }
        if (infoLink != null) {
          newEntryPath = zipFs.getPath(INFO_URI_FILE_PATH);
          Files.createDirectories(newEntryPath.getParent());
          try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
            zipOutputStream.write(infoLink.toString().getBytes(UTF_8));
          }
        }
        newEntryPath = zipFs.getPath(RELEASE_TAGS_FILE_PATH);
        Files.createDirectories(newEntryPath.getParent());
        try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
          getReleaseTagsProperties().store(zipOutputStream, getPatchName());
        }
        newEntryPath = zipFs.getPath(BUILD_RELEASES);
        Files.createDirectories(newEntryPath.getParent());
        try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
          for (BuildRelease br : getAllUsedBuildReleases())
            zipOutputStream.write((br + "\n").getBytes(UTF_8));
        }
        if (!getAllBuildReleasesFromPatches().isEmpty()) {
          newEntryPath = zipFs.getPath(AFFECTED_BUILD_TAGS);
          Files.createDirectories(newEntryPath.getParent());
          try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
            for (BuildRelease br : getAllBuildReleasesFromPatches())
              zipOutputStream.write((br.buildTag() + "\n").getBytes(UTF_8));
          }
        }
        if (!releaseTags().isEmpty()) {
          newEntryPath = zipFs.getPath(FIXED_BUILD_TAGS);
          Files.createDirectories(newEntryPath.getParent());
          try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
            for (BuildRelease br : releaseTags().values())
              zipOutputStream.write((br.buildTag() + "\n").getBytes(UTF_8));
          }
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------

  public static final String COMMANDS_FILE_PATH = "META-INF/patch.commands.csv";
  public static final String RELEASE_TAGS_FILE_PATH = "META-INF/release.tags.properties";
  public static final String MANIFEST_FILE_PATH = "META-INF/MANIFEST.MF";
  public static final String BUILD_RELEASES = "META-INF/available.build.releases.txt";
  public static final String AFFECTED_BUILD_TAGS = "META-INF/affected.build.tags.txt";
  public static final String FIXED_BUILD_TAGS = "META-INF/fixed.build.tags.txt";
  public static final String INFO_URI_FILE_PATH = "META-INF/info.link.txt";

  /**
   * Formats a collection as "[a,b]" and returns "" for null or empty. Items containing a comma are
   * rejected because listFromString splits on every comma without quoting.
   */
  public static String toString(Collection<?> set) {
    if (set != null) {
      if (set.isEmpty())
        return "";
      // for comma free CSV simplification !!!
      set.forEach(o -> {
        if (String.valueOf(o).contains(","))
          throw new IllegalArgumentException(", in items is not supported");
      });
      return CollectionUtil.toString(set, "[", ",", "]");
    } else
      return "";
  }

  /**
   * Writes only the build tags of the releases, in the set's iteration order, as "[tag1,tag2]".
   * Null or empty gives "".
   */
  public static String toStringBuildReleases(Collection<BuildRelease> set) {
    if (set != null && !set.isEmpty())
      return CollectionUtil.toString(set.stream().map(BuildRelease::buildTag).toList(), "[", ",", "]");
    else
      return "";
  }

  /**
   * Uses name(), not toString(), so Enum.valueOf and PatchItem.Action.valueOf can parse the text
   * back.
   */
  private static String toString(Enum<?> e) {
    return e.name();
  }

  /**
   * Inverse of toString(Collection). An empty string gives an empty list, "[A,B]" gives A and B,
   * and anything without both brackets throws IllegalArgumentException.
   */
  private static List<String> listFromString(String s) {
    if (StringUtil.isEmpty(s))
      return emptyList();
    if (s.startsWith("[") && s.endsWith("]")) {
      s = s.substring(1, s.length() - 1);
      return StringUtil.split(s, ',');
    }
    throw new IllegalArgumentException("Not a list");
  }

  @Nonnull
  private static <T extends Enum<T>> Set<T> enumsFromList(List<String> list, @Nonnull Class<T> cls) {
    // A TreeSet sorts enums by declaration order and merges duplicates. For example, "B,A,B" gives
    // A and B when A is declared first.
    TreeSet<T> result = new TreeSet<>();
    if (list != null)
      list.forEach(s -> {
        try {
          result.add(Enum.valueOf(cls, s));
        } catch (IllegalArgumentException e) {
          // clients must be able to handle new enumeration values, that are not known
        }
      });
    return result;
  }


  @Nonnull
  private static Set<BuildRelease> buildReleasesFromList(@Nullable Set<BuildRelease> usedBuildReleases, List<String> cdReleaseList, List<String> buildReleaseList) {
    TreeSet<BuildRelease> result = new TreeSet<>();
    if (buildReleaseList != null) {
      buildReleaseList.forEach(s -> {
        BuildRelease buildRelease = BuildRelease.getBuild(usedBuildReleases, s);
        if (buildRelease != null)
          result.add(buildRelease);
      });
    }
    if ((buildReleaseList == null || buildReleaseList.isEmpty()) && cdReleaseList != null)
      cdReleaseList.forEach(s -> {
        BuildRelease buildRelease = BuildRelease.getBuild(usedBuildReleases, s);
        if (buildRelease != null)
          result.add(buildRelease);
      });
    return result;
  }

  /**
   * Writes one CSV line per patch item with columns action, platforms, CD releases, relative
   * source path, archive items and releases. createFromManifestAndCSV reads these by index 0 to 5,
   * so the order must stay the same.
   */
  public void writeCSV(OutputStream outStream) throws IOException {
    for (PatchItem patchItem : patches) {
      outStream.write(StringUtil.toCSVLine(CollectionUtil.trimEmptyItemsAtEnd(
          List.of(
              toString(patchItem.getAction()),
              toString(patchItem.getPlatforms()),
              toString(patchItem.getCDReleases()),
              patchItem.isRelativeSourcePathAvailable() ? patchItem.getRelativeSourcePath() : "",
              toString(patchItem.getArchiveItems()),
              toString(patchItem.getReleases())
          ))).getBytes(UTF_8));
      // Each record is terminated by a single newline, which the loaders split into lines.
      outStream.write('\n');
    }
  }

  //---------------------------------------------------------------------------------------------

  private void writeToManifest(OutputStream outStream) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(CREATED_BY, "Abacus Patch Builder 1.0");
    String jdk = null;
    // Inside the IDE, a missing class version is taken from this class's own bytecode, and "n/a"
    // is used when no JDK matches. Outside the IDE, a missing version or an unresolvable JDK
    // throws IllegalStateException.
    if (IDEUtil.isInIdeaRunning()) {
      if (javaClassVersion == null) {
        // resource path without "/"
        javaClassVersion = JavaClassVersion.fromStream(PatchInfo.class.getResourceAsStream(PatchInfo.class.getSimpleName() + ".class"));
        jdk = getJDK(javaClassVersion);
        if (StringUtil.isEmpty(jdk)) {
          LOG.warning("Cannot resolve class version of: " + PatchInfo.class.getName() + " (" + javaClassVersion + ")");
          jdk = "n/a"; // for testing within IDEA
        }
      }
    } else {
      if (javaClassVersion == null)
        throw new IllegalStateException("Missing java class version");
      jdk = getJDK(javaClassVersion);
      if (StringUtil.isEmpty(jdk)) {
        throw new IllegalStateException("Cannot resolve JDK from class version: " + javaClassVersion);
      }
    }
    manifest.getMainAttributes().put(BUILD_SPEC, jdk);
    manifest.getMainAttributes().put(JAVA_CLASS_VERSION, valueOf(javaClassVersion));
    // Both name attributes carry the prefix plus the id. Loading strips the prefix from the patch
    // name attribute to parse the id again.
    manifest.getMainAttributes().put(APPLICATION_NAME, PATCH_PREFIX + getId());
    manifest.getMainAttributes().put(ABA_PATCH_NAME, PATCH_PREFIX + getId());
    manifest.getMainAttributes().put(PERMISSIONS, "all-permissions");
    manifest.getMainAttributes().put(TRUSTED_ONLY, "true");
    if (is(getSourcePatchPath()))
      manifest.getMainAttributes().put(SOURCE_PATCH_PATH, this.getSourcePatchPath());

    // Writes the union of declared and derived CD releases, so a reloaded patch declares every
    // release its items reference.
    manifest.getMainAttributes().put(AFFECTED_VERSIONS, toString(getAllAffectedVersions()));
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ch.abacus.abapatch.Patcher");
    if (infoLink != null)
      manifest.getMainAttributes().put(PATCH_INFO_LINK, infoLink.toString());
    manifest.write(outStream);
  }

  //---------------------------------------------------------------------------------------------

  @Nonnull
  public static PatchInfo createFromManifestAndCSV(@Nonnull Manifest manifest, List<String> commandLines, Properties releaseTags, TreeSet<BuildRelease> usedBuildReleases) {
    // Builds a PatchInfo from already read patch parts. The manifest must carry the patch name
    // attribute starting with PATCH_PREFIX, since the id is parsed from it.
    ArrayList<PatchItem> patchItems = new ArrayList<>();
    for (String commandLine : commandLines) {
      // Any failure on a line, such as an unknown action or a malformed list, is logged as severe
      // and only that line is skipped. The patch then loads with fewer items.
      try {
        List<String> record = parseCSV(commandLine, new ArrayList<>());
        PatchItem patchItem = new PatchItem(
            PatchItem.Action.valueOf(CollectionUtil.get(record, 0)),
            enumsFromList(listFromString(CollectionUtil.get(record, 1)), PatchItem.Platform.class),
            buildReleasesFromList(usedBuildReleases, listFromString(CollectionUtil.get(record, 2)), listFromString(CollectionUtil.get(record, 5))));
        // Column 3 is the relative source path and column 4 the optional archive item list. An
        // empty column 4 leaves the item's archive items unset.
        patchItem.setRelativeSourcePath(CollectionUtil.get(record, 3));
        String archiveItems = CollectionUtil.get(record, 4);
        if (!StringUtil.isEmpty(archiveItems))
          patchItem.archiveItems(listFromString(archiveItems));
        patchItems.add(patchItem);
      } catch (Throwable t) {
        LOG.severe(t.getMessage() + " while parsing:\n" + commandLine);
      }
    }

    TreeMap<CDRelease, BuildRelease> releaseTagsMap = new TreeMap<>();
    // Each property maps a CD release name to a build tag. The tag is looked up in the used set
    // first and otherwise approximated from the tag. Pairs where either side cannot be resolved
    // are left out.
    for (String name : releaseTags.stringPropertyNames()) {
      CDRelease cdRelease = CDRelease.vof(name);
      BuildRelease buildRelease = BuildRelease.getBuild(usedBuildReleases, releaseTags.getProperty(name));
      if (buildRelease == null)
        buildRelease = BuildRelease.approximateFromBuildTag(releaseTags.getProperty(name));
      if (buildRelease != null && cdRelease != null)
        releaseTagsMap.put(cdRelease, buildRelease);
    }

    // The version comes from the manifest as written by writeToManifest, so a reloaded patch keeps
    // the class version it was built with.
    Version javaClassVersion = Version.of(manifest.getMainAttributes().getValue(JAVA_CLASS_VERSION));
    return new PatchInfo(
        PatchId.parse(manifest.getMainAttributes().getValue(ABA_PATCH_NAME).substring(PATCH_PREFIX.length())),
        enumsFromList(listFromString(manifest.getMainAttributes().getValue(AFFECTED_VERSIONS)), CDRelease.class),
        patchItems, releaseTagsMap, javaClassVersion, usedBuildReleases, parseURI(manifest.getMainAttributes().getValue(PATCH_INFO_LINK)));
  }

  //---------------------------------------------------------------------------------------------

  @Nullable
  public static URI parseURI(String uri) {
    // Empty or malformed text gives null instead of throwing, so a bad link never blocks loading a
    // patch.
    if (StringUtil.isEmpty(uri))
      return null;
    try {
      return URI.create(uri);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  //---------------------------------------------------------------------------------------------

  @Nonnull
  public PatchId getId() {
    return id;
  }

  @Nonnull
  public Set<CDRelease> getAffectedVersions() {
    return affectedVersions;
  }

  /**
   * Returns all affected versions (AffectedVersions plus Versions from BuildReleases)
   */
  @Nonnull
  public Set<CDRelease> getAllAffectedVersions() {
    // Starts from the declared versions and adds the CD release of every used build release and
    // every item build release. For example, a declared A plus an item build in B gives A and B.
    TreeSet<CDRelease> result = new TreeSet<>(affectedVersions);
    if (usedBuildReleases != null)
      usedBuildReleases.forEach(br -> result.add(br.cdRelease()));
    if (patches != null)
      patches.forEach(pi -> pi.getBuildReleases().forEach(br -> result.add(br.cdRelease())));
    return result;

  }

  @Nonnull
  public List<PatchItem> getPatches() {
    return patches;
  }

  @Nonnull
  public String getPatchName() {
    return id.toString();
  }

  public Path getPatchFilePath(@Nonnull String targetFolder) {
    // For example, target "/out" gives "/out/<patch name>.patch.jar".
    return Paths.get(targetFolder, getPatchName() + ".patch.jar");
  }

  private void setSourcePatchPath(String sourcePatchPath) {
    this.sourcePatchPath = sourcePatchPath;
  }

  @Nullable
  public String getSourcePatchPath() {
    return this.sourcePatchPath;
  }

  //---------------------------------------------------------------------------------------------

  @Override
  public boolean equals(Object o) {
    // Equality uses the id, release tags and patch items only. The affected versions, source path,
    // class version and cleanup settings do not take part.
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    PatchInfo patchInfo = (PatchInfo) o;
    if (!id.equals(patchInfo.id))
      return false;
    if (!releaseTags.equals(patchInfo.releaseTags))
      return false;
    return patches.equals(patchInfo.patches);
  }

  @Override
  public int hashCode() {
    // The same fields as equals: affectedVersions is left out there too.
    int result = id.hashCode();
    result = 31 * result + releaseTags.hashCode();
    result = 31 * result + patches.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Short form "id(affectedVersions)#itemCount", also used in applicability log messages.
    return id + "(" + affectedVersions + ")#" + patches.size();
  }

  public Map<CDRelease, BuildRelease> releaseTags() {
    return releaseTags;
  }

  @Nonnull
  public Properties getReleaseTagsProperties() {
    Properties result = new Properties();
    // Each entry becomes the CD release name mapped to the build tag. This is the form parsed back
    // by createFromManifestAndCSV.
    if (releaseTags != null)
      releaseTags.forEach((key, value) -> result.setProperty(key.name(), value.buildTag()));
    return result;
  }

  @Deprecated
  public boolean isPatchItemApplicable(PatchItem patchItem, @Nullable CDRelease installationCDRelease, String installationBuildTag) {
    // The CD release argument is ignored. The result depends only on the item, the build tag and
    // the current platform.
    return isPatchItemApplicable(patchItem, installationBuildTag, Level.INFO);
  }

  public boolean isPatchItemApplicable(PatchItem patchItem, String installationBuildTag) {
    return isPatchItemApplicable(patchItem, installationBuildTag, Level.INFO);
  }

  @Deprecated
  public boolean isPatchItemApplicable(PatchItem patchItem, @Nullable CDRelease installationCDRelease, String installationBuildTag, @Nullable Level logLevel) {
    return isPatchItemApplicable(patchItem, installationBuildTag, logLevel);
  }

  /**
   * Test whether a combination of BuildRelease together with current operating system matches the patch item
   */
  public boolean isPatchItemApplicable(PatchItem patchItem, String installationBuildTag, @Nullable Level logLevel) {
    boolean result = false;
    StringBuilder logInfo = new StringBuilder();
    logInfo.append(patchItem);
    if (patchItem.isChangeAction()) {
      logInfo.append("\nPlatform supported: ").append(patchItem.isCurrentPlatformSupported());
      if (patchItem.isCurrentPlatformSupported()) {
        if (patchItem.isBuildTagSupported(installationBuildTag)) {
          return true;
        }
      }
      // At this point result is still false, because a matching item has already returned.
      logInfo.append("\nResult: ").append(result);
    }
    if (logLevel != null)
      LOG.log(logLevel, logInfo.toString());
    return result;
  }

  public void setJavaClassVersion(Version javaClassVersion) {
    this.javaClassVersion = javaClassVersion;
  }

  @Nullable
  public Version javaClassVersion() {
    return this.javaClassVersion;
  }

  //------------------------------------------------------------------------------------------------

  /**
   * Rewrites the resources of all updatable patch items within the given patch file.
   *
   * @param targetFilePath      patch file to be updated
   * @param updateItemInterface decides which items are updated and writes their new content
   */
  public void updateItems(@Nonnull Path targetFilePath, @Nonnull UpdateItemInterface updateItemInterface) throws IOException {
    try (FileSystem zipFs = newJarFileSystem(targetFilePath)) {
      for (PatchItem patchItem : patches) {
        if (updateItemInterface.isUpdatable(patchItem)) {
          Path newEntryPath = zipFs.getPath(patchItem.getResourcePath(null, null));
          Files.createDirectories(newEntryPath.getParent());
          try (OutputStream zipOutputStream = Files.newOutputStream(newEntryPath)) {
            updateItemInterface.update(patchItem, zipOutputStream);
          }
        }
      }
    }
  }

  /**
   * True when at least one item is a change action, regardless of platform or build tag.
   */
  public boolean hasSomethingToPatch() {
    for (PatchItem pi : patches)
      if (pi.isChangeAction())
        return true;
    return false;
  }

  /**
   * A null release, or a release whose CD release is null, gives false.
   */
  public static boolean isSHFSupported(@Nullable BuildRelease buildRelease) {
    return buildRelease != null && isSHFSupported(buildRelease.cdRelease());
  }

  public static boolean isSHFSupported(@Nullable CDRelease cdRelease) {
    if (cdRelease == null)
      return false;
    // Years from 2026 are always supported and years before 2023 never are. Within 2023 to 2025,
    // the release must be at least the listed minimum, so a 2024 release below v2024_01_r4 gives
    // false.
    if (cdRelease.getYear() >= 2026)
      return true;
    if (cdRelease.getYear() < 2023)
      return false;
    return switch (cdRelease.getYear()) {
      case 2023 -> !cdRelease.isLessThan(CDRelease.v2023_01_r6);
      case 2024 -> !cdRelease.isLessThan(CDRelease.v2024_01_r4);
      case 2025 -> !cdRelease.isLessThan(CDRelease.v2025_00_r1);
      default -> false;
    };
  }

  @Deprecated
  public boolean isApplicable(@Nullable CDRelease installationCDRelease, String installationBuildTag, @Nullable Level logLevel) {
    return isApplicable(installationBuildTag, logLevel);
  }

  /**
   * Manual patches skip all checks and always apply. Otherwise every item is tested, so each match
   * is logged, and at least one must match the build tag and platform.
   */
  public boolean isApplicable(String installationBuildTag, @Nullable Level logLevel) {
    if (!getId().isManualPatch()) {
      boolean isAnyPatchItemSupported = false;
      for (PatchItem patchItem : getPatches()) {
        if (isPatchItemApplicable(patchItem, installationBuildTag, logLevel)) {
          if (logLevel != null) {
            LOG.log(logLevel, this + " -> patch to apply found\n  BuildTag: " + installationBuildTag + "\n  Platform: " + PatchItem.getCurrentPlatform());
          }
          isAnyPatchItemSupported = true;
        }
      }
      if (!isAnyPatchItemSupported) {
        if (logLevel != null)
          LOG.log(logLevel, "No patch item found for the current installation. [" + PatchItem.getCurrentPlatform() + "]");

        return false;
      }
    } else {
      if (logLevel != null)
        LOG.log(logLevel, "Manual Patch -> checks omitted");
    }
    return true;
  }

  public boolean cleanUpDuplicates() {
    return cleanUpDuplicates;
  }

  public void setCleanUpDuplicates(boolean cleanUpDuplicates) {
    this.cleanUpDuplicates = cleanUpDuplicates;
  }

  public int cleanUpCacheDays() {
    return cleanUpCacheDays;
  }

  public void setCleanUpCacheDays(int cleanUpCacheDays) {
    this.cleanUpCacheDays = cleanUpCacheDays;
  }

  /**
   * Returns the stored set itself when the patch was loaded with build releases. Otherwise it
   * builds a new set from the release tag values plus every item's build releases.
   */
  public TreeSet<BuildRelease> getAllUsedBuildReleases() {
    if (usedBuildReleases != null)
      return usedBuildReleases;
    TreeSet<BuildRelease> result = new TreeSet<>(releaseTags().values());
    getPatches().forEach(pi -> result.addAll(pi.getBuildReleases()));
    return result;
  }

  /**
   * Unlike getAllUsedBuildReleases, this ignores release tags and the stored set. It is the source
   * of the affected build tags entry and of resource entry filtering.
   */
  public TreeSet<BuildRelease> getAllBuildReleasesFromPatches() {
    TreeSet<BuildRelease> result = new TreeSet<>();
    getPatches().forEach(pi -> result.addAll(pi.getBuildReleases()));
    return result;
  }

  public URI getInfoLink() {
    return infoLink;
  }
}
