/*
 * Walks a directory tree and gathers Java start parameters from ".conf" and ".lap" files into a
 * JavaStartParams holder. The holder keeps a sorted set of --add-opens options and, for each
 * upper-cased file base name, a set of class path strings. collect uses Files.walk to pick each
 * file by extension and hands it to parseConfFile or parseLapFile. resolve can then replace each
 * class path set with the canonical paths of the files it matches under a base directory. The
 * holder's collections are changed in place, so one instance can gather the results of several
 * collect calls.
 */
package ch.abacus.java.build;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Collects start parameters from various configuration files like lap or conf files. */
public class StartParamCollector
{
    /**
     * addOpens holds option strings, and classPaths maps an item name to its class path entries;
     * createDefault backs both with sorted collections, so iteration order is stable.
     */
    public record JavaStartParams(Set<String> addOpens, Map<String, Set<String>> classPaths) {
        public Set<Path> classPathPaths(String id) {
            Set<String> stringPaths = classPaths().get(id);
            // Returns an empty set for an unknown id rather than null; otherwise each stored
            // string becomes a Path, which before resolve may still be an unexpanded pattern.
            return (stringPaths != null) ? stringPaths.stream().map(stringPath -> Path.of(stringPath)).collect(Collectors.toSet()) : Set.of();
        }
    }

    @Nonnull
    public static JavaStartParams createDefault() {
        return new JavaStartParams(new TreeSet<String>(), new TreeMap<String, Set<String>>());
    }

    @Nonnull
    public static JavaStartParams collect(Path path)
    {
        // The holder is created here and filled by the overload below, which callers can also use
        // to add to an existing holder.
        JavaStartParams result = createDefault();
        collect(path, result);
        return result;
    }

    public static void collect(Path path, @Nonnull JavaStartParams params)
    {
        // Files.walk includes the start path itself, so a single file can be passed as well as a
        // directory; try-with-resources closes the walk.
        try (Stream<Path> singleFiles = Files.walk(path)) {
            singleFiles.forEach((Path p) -> {
                String name = p.getFileName().toString();
                if (name.endsWith(".conf")) {
                    parseConfFile(p, params);
                } else if (name.endsWith(".lap")) {
                    parseLapFile(p, params);
                }});
        } catch (IOException e) {
            // A failed walk is rethrown unchecked, with the path handed to ExceptionUtil.
            throw ExceptionUtil.toUnchecked(e, path);
        }
    }

    public static void resolve(Path path, @Nonnull JavaStartParams params) {
        for (Map.Entry<String, Set<String>> me : params.classPaths.entrySet()) {
            TreeSet<String> resolved = new TreeSet<>();
            me.getValue().forEach((String pattern) -> {
                // Each pattern is matched relative to path by FileUtil.filesRel, and every
                // matching file is added to a fresh set for this entry.
                FileUtil.filesRel(path.toFile(), pattern).forEach((File file) -> {
                    try {
                        // resolved is a set, so a file reached by two patterns through different
                        // relative forms is kept once; a file whose canonical path fails is
                        // dropped.
                        resolved.add(file.getCanonicalPath());
                    } catch (IOException e) {
                        // ok, should really never happen
                    }
                });
            });
            // Replacing the value through the entry changes no keys, so the map can be changed
            // during its own iteration.
            me.setValue(resolved);
        }
    }

    public static void parseLapFile(Path p, @Nonnull JavaStartParams params) {
        // The key is the upper-cased name without its extension, so a .lap file and a .conf file
        // with the same base name add to the same class path set.
        String itemName = FileUtil.removeExtensionFromName(p.getFileName().toString()).toUpperCase();
        FileUtil.lines(p.toFile()).forEach((String line) -> {
            line = line.trim();
            // Trimming comes first, so an indented "#" comment is skipped too.
            if (!line.startsWith("#")) {
                // A prefix match, so any key that begins with janel.classpath counts.
                if (line.startsWith("janel.classpath")) {
                    String cp = StringUtil.parseKeyValue(line).getValue();
                    // Only values that StringUtil.is accepts are stored.
                    if (StringUtil.is(cp)) {
                        params.classPaths.computeIfAbsent(itemName, i -> new TreeSet<>()).add(cp);
                    }
                } else if (line.startsWith("--add-opens=")) {
                    // The whole trimmed line is kept, including its "--add-opens=" prefix.
                    params.addOpens.add(line);
                }
            }
        });
    }

    public static void parseConfFile(Path p, @Nonnull JavaStartParams params) {
        String itemName = FileUtil.removeExtensionFromName(p.getFileName().toString()).toUpperCase();
        FileUtil.lines(p.toFile()).forEach((String line) -> {
            line = line.trim();
            if (!line.startsWith("#")) {
                if (line.startsWith("wrapper.java.classpath")) {
                    String cp = StringUtil.parseKeyValue(line).getValue();
                    if (StringUtil.is(cp)) {
                        params.classPaths.computeIfAbsent(itemName, i -> new TreeSet<>()).add(cp);
                    }
                } else if (line.startsWith("wrapper.java.additional")) {
                    String ao = StringUtil.parseKeyValue(line).getValue();
                    // Only additional JVM options whose value is itself an --add-opens option are
                    // kept; every other option is ignored.
                    if (StringUtil.is(ao) && ao.startsWith("--add-opens=")) {
                        params.addOpens.add(ao);
                    }
                }
            }
        });
    }

    /**
     * Reads only the service's wrapper conf file: for service "Server" this is
     * abacPath/system/wrapper/server.conf, and its class paths are stored under the key "SERVER".
     */
    public static JavaStartParams createFromAbacService(@Nonnull Path abacPath, @Nonnull String serviceName) {
        Path systemDir = abacPath.resolve("system");
        Path wrapperDir = systemDir.resolve("wrapper");
        JavaStartParams params = createDefault();
        parseConfFile(wrapperDir.resolve(serviceName.toLowerCase() + ".conf"), params);
        return params;
    }
}
