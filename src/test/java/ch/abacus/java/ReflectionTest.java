/*
 * Tests reflection helpers, class loading and listing, and jar manifests. The nested classes are
 * the targets: Bean has getter/setter pairs and a private field inherited from Base, Holder
 * supplies class bytes to copy into a jar and a class folder, and WithMain writes its arguments
 * into the shared MAIN_ARGS list. All files are written under temp directories.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reflection helpers, class loading and manifests.
 */
class ReflectionTest {

    public static class Base {
        /**
         * Private and declared in the superclass, so reading it through a Bean means searching up
         * the hierarchy and making the field accessible.
         */
        private int hidden = 3;
    }

    public static class Bean extends Base {
        /**
         * The comma in this default makes the CSV output quote the value.
         */
        private String name = "a,b";
        private int num = 7;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getNum() { return num; }
        /**
         * Rejects negative values so a test can make the setter fail on purpose.
         */
        public void setNum(int num) { if (num < 0) throw new IllegalArgumentException(); this.num = num; }
    }

    /**
     * Has no members; only its class file bytes are used, copied into a jar and into a class
     * folder.
     */
    public static class Holder {
    }

    /**
     * Static, so WithMain.main can hand its arguments back to the test. It is never cleared, so
     * only one call may add to it for the exact comparison below to hold.
     */
    static final List<String> MAIN_ARGS = new ArrayList<>();

    public static class WithMain {
        public static void main(String[] args) {
            MAIN_ARGS.addAll(List.of(args));
        }
    }

    @Test
    void callsStaticsAndMainByName() {
        // Integer.valueOf is looked up by name and called with "12", returning 12 boxed.
        assertEquals(12, ReflectionUtil.callStaticP("java.lang.Integer", "valueOf", "12"));
        // main is found by class name and receives the array, which lands in MAIN_ARGS.
        ReflectionUtil.callMain(WithMain.class.getName(), new String[]{"x", "y"});
        // A class that does not exist is only logged.
        ReflectionUtil.callMain("no.such.Main", new String[]{"z"});
        assertEquals(List.of("x", "y"), MAIN_ARGS);
        assertEquals("7", Run.mainArgString("java.lang.Integer.parseInt", "7"));
    }

    @Test
    void fieldsGettersAndCsv() {
        Bean bean = new Bean();
        assertEquals(3, ReflectionUtil.getAccessibleFieldValue(bean, "hidden"));
        // A missing field used to come back as the exception object itself.
        assertThrows(UncheckedException.class, () -> ReflectionUtil.getAccessibleFieldValue(bean, "nope"));

        // Properties come from the getter/setter pairs and are named with a capital first letter.
        // The Class entry from getClass is removed, and the rest are sorted for a stable order.
        List<ReflectionUtil.FieldProperty> props = ReflectionUtil.getPropertyNamesAndMethods(Bean.class);
        props.removeIf(p -> p.Name.equals("Class"));
        props.sort((a, b) -> a.Name.compareTo(b.Name));
        assertEquals("Name,Num", ReflectionUtil.toCSVHeaders(props));
        // The name a,b is quoted because it contains the separator, and the int is written as is.
        assertEquals("\"a,b\",7", ReflectionUtil.toCSV(props, bean));

        PojoClass.Field num = new PojoClass(Bean.class).getFieldByName("num");
        num.setValue(bean, 9);
        assertEquals(9, num.getValue(bean));
        // The error names the setter that failed, not the getter.
        UncheckedException e = assertThrows(UncheckedException.class, () -> num.setValue(bean, -1));
        assertTrue(e.getMessage().contains("setNum"), e.getMessage());
    }

    @Test
    void listsClassesOfPackageFromDirectoryAndJar() {
        List<String> own = new ArrayList<>();
        // Lists the top-level classes of a package on the class path; this one holds a single
        // class.
        ClassLoaderUtil.listClassesInPackage("ch.abacus.java.zip", own::add);
        assertEquals(List.of("ch.abacus.java.zip.ZipInputStream"), own);
        // From a jar, nested classes are left out as they are for a directory.
        List<String> fromJar = new ArrayList<>();
        // This package is read from the JUnit jar, so the jar branch of the listing is exercised.
        ClassLoaderUtil.listClassesInPackage("org.junit.jupiter.api.io", fromJar::add);
        assertTrue(fromJar.contains("org.junit.jupiter.api.io.TempDir"), fromJar.toString());
        assertTrue(fromJar.stream().noneMatch(n -> n.contains("$")), fromJar.toString());
    }

    @Test
    void exportsSystemClassPath(@TempDir Path dir) throws Exception {
        // On JDK 9+ the system loader is no URLClassLoader; this used to throw ClassCastException.
        File out = dir.resolve("cp.txt").toFile();
        // The only check is that the first java.class.path entry appears in the written file.
        ClassLoaderUtil.exportSystemClassPathFile(out);
        String text = FileUtil.readStringFromFileUTF8(out.getPath());
        String first = System.getProperty("java.class.path").split(File.pathSeparator)[0];
        assertTrue(text.contains(new File(first).getPath()), text);
    }

    @Test
    void manifestOfNestedClassInJar(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("lib.jar").toFile();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.5.6");
        // The entry path follows the binary name, with $ for the nested class, so a loader can
        // find it by class name.
        String entry = Holder.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(ClassLoaderUtil.getClassBytes(Holder.class));
        }
        // With a null parent, Holder can only come from this jar, so its version must be read from
        // that jar's manifest.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            Class<?> nested = loader.loadClass(Holder.class.getName());
            assertEquals("4.5.6", ManifestUtil.getVersionForClass(nested));
        }

        File cpJar = dir.resolve("cp.jar").toFile();
        // One entry has a space in its name, so writing and reading the class path must keep it
        // intact.
        List<File> entries = List.of(dir.resolve("a.jar").toFile(), dir.resolve("b dir").toFile());
        ManifestUtil.writeClasspathJar(cpJar, entries);
        try (java.util.jar.JarFile jf = new java.util.jar.JarFile(cpJar)) {
            assertEquals(entries, ManifestUtil.getClassPath(jf.getManifest()));
        }
    }

    @Test
    void loadersAndMapper(@TempDir Path dir) throws Exception {
        // Child-first for matching names: the class comes from the given path, not the parent.
        Path classes = dir.resolve("classes");
        String entry = Holder.class.getName().replace('.', '/') + ".class";
        FileUtil.writeFile(classes.resolve(entry).toFile(), ClassLoaderUtil.getClassBytes(Holder.class));
        // Only the names in the last set load child-first from the classes folder; the loader is
        // closed by the try.
        try (OverridingClassLoader loader = OverridingClassLoader.create(Set.of(classes), getClass().getClassLoader(), Set.of(Holder.class.getName()))) {
            Class<?> c = loader.loadClass(Holder.class.getName());
            assertSame(loader, c.getClassLoader());
            // Bean is not in that set, so it comes from the parent and is the same Class object
            // the test uses.
            assertSame(Bean.class, loader.loadClass(Bean.class.getName()));
        }

        assertThrows(IllegalArgumentException.class, () -> new TempClassLoader("tmp").defineTempClass("other.X", new byte[0]));

        File list = dir.resolve("classes.txt").toFile();
        // The list holds String twice, a blank line, the primitive int and a class that does not
        // exist.
        FileUtil.writeStringToFileUTF8(list.getPath(), "java.lang.String\n\nint\njava.lang.String\nno.Such\n");
        // The first resource points at a zip that does not exist, so every name comes from the
        // second, a stream over the list file.
        ClassMapper mapper = new ClassMapper(List.of(ClassResource.create(list.toPath().getParent().resolve("none.zip"), "x"),
                () -> new java.io.ByteArrayInputStream(FileUtil.readStringFromFileUTF8(list.getPath()).getBytes())));
        // Of the five lines, the blank one and the repeated String drop out, leaving three names.
        assertEquals(3, mapper.getStringToClassMap().size());
        // Mapping a class to its key and back gives the same Class object.
        String key = mapper.getClassToStringMapper().apply(String.class);
        assertSame(String.class, mapper.getStringToClassMapper().apply(key));
        assertNull(mapper.getStringToClassMapper().apply(mapper.getClassToStringMap().get("no.Such")));
    }
}
