package ch.abacus.java;

import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * This utility class provides constants and methods for mapping strings to virtual classes and vice versa.
 */
public class VirtualClassIndex {
    /** Name of the index file for class aliases. */
    public final static String INDEX_FILE_NAME = "classAliasIndex.txt";

    /**
     * Built once when the class initialises. If ch.abacus.disable.ClassMapper is set, the mapper
     * has no sources. Otherwise it gets the collector index followed by the alternative index
     * beside this class.
     */
    @Reviewed("false positive")
    private final static ClassMapper CLASS_MAPPER = new ClassMapper(PropertiesUtil.getSystemPropertyBool("ch.abacus.disable.ClassMapper") ? List.of() : List.of(createCollectorIndex(), ClassResource.create(VirtualClassIndex.class, "classAliasIndexAlt.txt")));


    /**
     * Liefert einen Mapper von Strings auf Klassen
     * @return Mapper
     */
    public static Function<String, Class<?>> getStringToClassMapper() {
        return CLASS_MAPPER.getStringToClassMapper();
    }


    /**
     * Liefert einen Mapper von Klassen auf Strings
     * @return Mapper
     */
    public static Function<Class<?>, String> getClassToStringMapper() {
        return CLASS_MAPPER.getClassToStringMapper();
    }


    /**
     * Interne Methode
     * @return ClassMapper
     */
    @RestrictedTo("ch.abacus.lib.cache.MessageKeyAliases")
    public static ClassMapper getClassMapper() {
        return CLASS_MAPPER;
    }

    private static ClassResource createCollectorIndex() {
        // The explicit properties are checked first, and fromAbac wins if both are set.
        if (SystemUtil.getSystemPropertyBool("ch.abacus.classIndex.fromAbac")) {
            return getClassResourceFromAbacJava();
        }

        if (SystemUtil.getSystemPropertyBool("ch.abacus.classIndex.fromClassPath")) {
            return getClassResourceFromClassPath();
        }

        // fall-back:  determine best source depending on the available resources
        if (BasePaths.isAbacServerLocationAvailable()) {
            return getClassResourceFromAbacJava();
        } else {
            return getClassResourceFromClassPath();
        }
    }

    @Nonnull private static ClassResource getClassResourceFromClassPath() {
        return ClassResource.create("ch.abacus.collector.CollectorIndex", INDEX_FILE_NAME);
    }

    @Nonnull private static ClassResource getClassResourceFromAbacJava() {
        // Fails with NullPointerException if no server location is known, for example when
        // fromAbac is forced. The index is read as an entry inside java/atk_classcollector.jar.
        return ClassResource.create(Objects.requireNonNull(BasePaths.getAbacServerLocation()).toPath().resolve("java").resolve("atk_classcollector.jar"), "ch/abacus/collector/" + INDEX_FILE_NAME);
    }
}
