package ch.abacus.java.shell;

import ch.abacus.java.IntUtil;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * This class provides helper classes to include a set of images into your java application.
 * Three predefined modes ar available:
 * <ul>
 *         <li>ClasspathRepository, to get images from classpath</li>
 *         <li>ZipFileRepository, to get images from a jar-file</li>
 *         <li>IconRepository, to get images from a directory</li>
 * </ul>
 * Furthermore you can specify your own repository, add them to the IconFactory and call getIcon.
 * 
 */
public class IconFactory {

    /**
     * Searched in the order added; the first repository that yields a readable image wins.
     */
    private List<Repository> mRepositories;

    /**
     * initialized the repository list
     */
    public IconFactory() {
        if (mRepositories == null) {
            mRepositories = new ArrayList<>();
        }
    }

    /**
     * Adds a jar-file from where to fetch images
     *
     * @param path path to jar-file
     * @return true if jar-file could be opened
     */
    public boolean addJar(String path) {
        try {
            // The ZipFile is opened here and stays open for the life of the repository.
            mRepositories.add(new ZipFileRepository(path));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds a directory to search for images
     *
     * @param path path to a directory of expected structure.
     * @return true if directory of expected structure exist
     */
    public boolean addRepository(String path) {
        try {
            // The directory must exist when added; the sizes inside are discovered later.
            mRepositories.add(new IconRepository(path));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Registers a repository object where to search for icons
     *
     * @param repository Repository object
     */
    public void addRepository(Repository repository) {
        mRepositories.add(repository);
    }


    /**
     * Gets the image with the target name and preferred width. Scaling is allowed.
     *
     * @param name  name of image file
     * @param width target width of image
     * @return the icon of given size
     */
    public ImageIcon getIcon(String name, int width) {
        return getIcon(name, width, true);
    }

    /**
     * Gets the image with the target name and preferred width.
     *
     * @param name     name of image file
     * @param width    target width of image
     * @param canScale scaling is allowed.
     * @return the icon of given size
     */
    public ImageIcon getIcon(String name, int width, boolean canScale) {
        BufferedImage image = null;
        Iterator iter = mRepositories.iterator();
        // An IOException from one repository, or a stream ImageIO cannot decode, moves on to the
        // next repository.
        while (image == null && iter.hasNext()) {
            try (InputStream picture = ((Repository) iter.next()).getImage(name, width)) {
                if (picture != null) {
                    image = ImageIO.read(picture);
                }
            } catch (IOException ignore) {
            }
        }
        // Null when no repository has the image.
        if (image == null) {
            return null;
        }
        // The result is always a width x width square scaled by the width ratio. A 16x32 source
        // asked for 32 gets ratio 2, becomes 32x64, and its lower half is cut off.
        if (canScale && image.getWidth() != width) {
            // ARGB so any area the scaled image does not cover stays transparent.
            BufferedImage tmp = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);

            double ratio = (double) width / (double) image.getWidth();

            Graphics2D g = (Graphics2D) tmp.getGraphics();
            AffineTransform transform = AffineTransform.getScaleInstance(ratio, ratio);
            g.setTransform(transform);
            g.drawImage(image, 0, 0, null);
            image = tmp;
        }

        return new ImageIcon(image);
    }

    /**
     * A source of images for the IconFactory.
     */
    public interface Repository {

        /**
         * Gets an image for a given name from the repository.
         * <p/>
         * The IconFactory asks all Repositories in the order they were added to the
         * by the addRepository-method and returns the first stream found.
         * A null stream leads to another question in the next repository.
         * <p/>
         * InputStream may occure in the formats .png, .gif or .jpg.
         *
         * @param name  Name of image to find as a relative qualified path with dots
         * @param width the prefered size of the image
         * @return the images as a byte stream
         * @throws IOException when anything is read wrong
         */
        InputStream getImage(String name, int width) throws IOException;

    }

    /**
     * This is a implemnetaion of the Repository interface and retrives images from a local directory.
     * <p/>
     * Sizeable images are looked for in the directory with the size using a mask like this:
     * sizexsize + path
     * e.g. 32x32/user.png
     * <p/>
     * If the size cannot be found, the best matching size according to {@link SizeComperator} is used.
     */
    protected static class IconRepository implements Repository {

        /**
         * Name passed to getImage is used as a relative path as is, without converting dots.
         */
        private String mBaseDir;
        /**
         * Built once from the subdirectory names and re-sorted on every request. Directories added
         * later are not seen.
         */
        private List<Integer> mIconSizes;

        /**
         * Creates a Repository to search for images in a baseDir/size directory
         *
         * @param baseDir path to directory
         * @throws IOException Thrown, if the directory can not be found.
         */
        public IconRepository(String baseDir) throws IOException {
            // Existence is only checked here; an unusable directory fails at construction.
            mBaseDir = baseDir;
            File base = new File(baseDir);
            if (base.exists() && base.isDirectory()) {
                return;
            } else
                throw new IOException("Dir is not an existing directory: " + baseDir);
        }

        @Override
        public InputStream getImage(String name, int width) throws IOException {
            // Orders the known sizes by closeness to the requested width, best first.
            resort(width);
            Iterator<Integer> sizeDirs = mIconSizes.iterator();
            File picture = null;
            // Walks the sizes in ranked order. Within one size, png is tried before gif, then jpg.
            while (picture == null && sizeDirs.hasNext()) {
                Integer subdir = sizeDirs.next();
                // E.g. size 32 and name "user" give "32x32/user" plus an extension.
                String dirName = subdir + "x" + subdir + File.separator + name;
                picture = new File(mBaseDir, dirName + ".png");
                if (!picture.exists()) {
                    picture = new File(mBaseDir, dirName + ".gif");
                }
                if (!picture.exists()) {
                    picture = new File(mBaseDir, dirName + ".jpg");
                }
                if (!picture.exists()) {
                    picture = null;
                }
            }
            if (picture == null) {
                return null;
            }
            return new FileInputStream(picture);
        }


        private void resort(int size) {
            initSize();
            Collections.sort(mIconSizes, new SizeComperator(size));
        }

        private void initSize() {
            if (mIconSizes != null) {
                return;
            }

            // Only the first number is kept, and lookups rebuild the name as NxN from it.
            final Pattern SIZE_DIR = Pattern.compile("^(\\d+)x\\d+$");
            mIconSizes = new ArrayList<>();

            // The filter is run only to collect sizes into mIconSizes; the returned array is not
            // used.
            new File(mBaseDir).listFiles(new FilenameFilter() {
                                             @Override
                                             public boolean accept(File dir, String name) {
                                                 Matcher m = SIZE_DIR.matcher(name);
                                                 if (m.matches()) {
                                                     mIconSizes.add(Integer.parseInt(m.group(1)));
                                                     return true;
                                                 } else {
                                                     return false;
                                                 }
                                             }
                                         }
            );
        }
    }

    /**
     * This is a implemnetaion of the Repository interface and retrives images from a zip or jar file.
     * The name is converted to a path by replacing dots by slashes ('.' -> '/')
     * <p/>
     * Sizeable images are looked for with the size appended to the path, e.g. user32.png
     * <p/>
     * If the size cannot be found, the best matching size according to {@link SizeComperator} is used.
     */
    protected static class ZipFileRepository implements Repository {

        private ZipFile mSourceFile;


        /**
         * Creates a Repository to search for images in a zip file
         *
         * @param baseDir path to the zip file
         * @throws IOException Thrown, if the zip file can not be opened.
         */
        public ZipFileRepository(String baseDir) throws IOException {
            mSourceFile = new ZipFile(baseDir);
        }

        @Override
        public InputStream getImage(String name, int width) throws IOException {
            // "icons.user" becomes "icons/user", so a file extension must not be part of the name.
            name = name.replace('.', '/');

            // Wraps the size as a Number so SizeComperator can rank it. toString gives the matched
            // suffix, e.g. "32.png".
            class Extension extends Number {

                int mSize;
                String mName;

                Extension(String size, String name) {
                    mSize = Integer.parseInt(size);
                    mName = name;
                }

                public String toString() {
                    return mName;
                }

                public int intValue() {
                    return mSize;
                }

                public double doubleValue() {
                    return mSize;
                }

                public float floatValue() {
                    return mSize;
                }

                public long longValue() {
                    return mSize;
                }
            }

            ArrayList<Extension> possibleHits = new ArrayList<>();

            // The name is inserted as a regular expression, so regex characters in it are
            // interpreted rather than matched literally. "icons/user" matches "icons/user32.png"
            // with suffix "32.png" and size 32. Entries without a numeric size never match.
            Pattern filenameHit = Pattern.compile(name + "((\\d+)\\.(gif|png|jpg))");
            Enumeration e = mSourceFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry file = (ZipEntry) e.nextElement();
                Matcher m = filenameHit.matcher(file.getName());
                if (m.matches()) {
                    possibleHits.add(new Extension(m.group(2), m.group(1)));
                }
            }
            if (possibleHits.size() == 0) {
                return null;
            }
            // Best matching size first.
            Collections.sort(possibleHits, new SizeComperator(width));
            for (Extension possibleHit : possibleHits) {
                // The entry name is rebuilt from the name and the matched suffix.
                ZipEntry imageEntry = mSourceFile.getEntry(name + possibleHit.toString());
                if (imageEntry != null) {
                    return mSourceFile.getInputStream(imageEntry);
                }
            }
            return null;
        }
    }

    /**
     * This is an implemnetation of the Repository interface and retrives images from a classpath.
     * The name is converted to a path by replacing dots by slashes ('.' -> '/')
     */
    public static class ClasspathRepository implements Repository {

        private String[] mExtentions;
        private String[] mPrefixes;
        private List<ClassLoader> mClassloaders = new ArrayList<>();


        /**
         * Creates Repository with no directory preffix. name.gif, name.png and name are used as ressource names.
         */
        public ClasspathRepository() {
            mExtentions = new String[]{".gif", ".png", ""};
            mPrefixes = new String[0];
            // Starts with the loader of this object's class; more can be added.
            addClassloader(getClass().getClassLoader());
        }

        /**
         * Creates a Repository to search for images in the classpath
         *
         * @param extentions an array with file extensions
         */
        public ClasspathRepository(String[] extentions) {
            mPrefixes = new String[0];
            mExtentions = new String[extentions.length];
            System.arraycopy(extentions, 0, mExtentions, 0, extentions.length);
            addClassloader(getClass().getClassLoader());
        }

        /**
         * Creates a Repository to search for images in the classpath.
         *
         * @param extentions an array with possible file extensions
         * @param prefixes   an array with prefixes
         */
        public ClasspathRepository(String[] prefixes, String[] extentions) {
            mPrefixes = new String[prefixes.length];
            for (int i = 0; i < prefixes.length; i++) {
                mPrefixes[i] = prefixes[i];
                // A slash is appended to non-empty prefixes. An empty prefix means the classpath
                // root.
                if (prefixes[i].length() > 0) {
                    mPrefixes[i] += '/';
                }
            }
            mExtentions = new String[extentions.length];
            System.arraycopy(extentions, 0, mExtentions, 0, extentions.length);
            addClassloader(getClass().getClassLoader());
        }


        /**
         * adds a classloader to the repository
         *
         * @param cl the classloader
         */
        public void addClassloader(ClassLoader cl) {
            if ((cl == null) || mClassloaders.contains(cl)) {
                return;
            }
            mClassloaders.add(cl);
        }

        /**
         * creates a list of all possible resource paths from a filename and calls it from any classloader. Returns the first one
         * found.
         */
        public InputStream getImage(String name, int width) throws IOException {
            name = name.replace('.', '/');
            String[] paths = expand(name);
            // Every path is tried in one loader before moving on to the next loader.
            for (Object mClassloader : mClassloaders) {
                ClassLoader cl = (ClassLoader) mClassloader;
                for (String path : paths) {
                    InputStream in = cl.getResourceAsStream(path);
                    if (in != null) {
                        return in;
                    }
                }
            }
            return null;
        }

        /**
         * creates a list of all possible resource paths from a filename
         */
        private String[] expand(String name) {
            // The array holds max(1, extensions) * max(1, prefixes) names, and the loops fill it
            // in order until it is full. With no prefixes and {".gif", ".png", ""}, the names are
            // "name.gif", "name.png" and "name". With {"img/"} and {".png"}, only "img/name.png"
            // fits.
            String[] answer = new String[Math.max(1, mExtentions.length) * Math.max(1, mPrefixes.length)];
            int count = 0;
            for (int i = 0; i < Math.max(1, mPrefixes.length); i++) {
                for (int j = 0; j < Math.max(1, mExtentions.length); j++) {
                    // Stops once the array is full.
                    if (count >= answer.length) {
                        return answer;
                    }
                    answer[count++] = (i < mPrefixes.length ? mPrefixes[i] : "") + name
                            + (j < mExtentions.length ? mExtentions[j] : "");
                }
            }
            return answer;
        }

    }


    /**
     * This implementation of the comperator interface finds the best matching size.
     * Equal sized Icons are best. If an exact size cannot be found, bigger sizes are preferred over smaller sizes
     * of the same distance.
     * The scaling behaviour is optimized for icons. You should reimplement it to achive you'r behavior.
     */
    public static class SizeComperator implements Comparator, Serializable {
        private int size;

        public SizeComperator(int preferredSize) {
            size = preferredSize;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Reversed order: a higher rating sorts earlier.
            return rate(((Number) o2).intValue()) - rate(((Number) o1).intValue());
        }

        /**
         * For target 32: 32 rates 1000, and a larger size d pixels away rates 5 - d, so 48 rates
         * -11. A smaller size rates -8/5 of its distance, so 22 rates -16. This ranks 48 above 22.
         */
        private int rate(int in) {
            if (in == size) {
                return 1000;
            }
            int result = size - in;
            if (result > 0) {
                result = IntUtil.mulDiv(result, -8, 5);
            }
            if (in > size) {
                result += 5;
            }
            return result;
        }
    }

    /**
     * This implemnations of the Repository interface retrieves images from class loaders.
     * It stores prefixes and postfixes and enables the selection of the preferred size by size hints of the postfixes.
     * The ClassLoader is specified by using a class to get the classloader from.
     */
    public static class PathRepository implements Repository {

        /**
         * Empty lists are each tried once with a default: the loader of IconRepository, an empty
         * prefix, and an empty postfix.
         */
        private List<SizeExtension> mExtentions = new ArrayList<>();
        private List<String> mPrefixes = new ArrayList<>();
        private List<ClassLoader> mClassLoaders = new ArrayList<>();

        /**
         * Adds a prefix to the path-list. The prefixes are used to format the path to the file.
         * The value is appended to the full class-path. The file is searched in all possible pairs of
         * prefix / extension. "/" should be the separator in all cases.
         * e.g. "/images/" results in /images/com/ten/lebrowser/help.png
         *
         * @param prefix the prefix, starting with '/'
         */
        public void addPrefix(String prefix) {
            // A prefix must be non-empty and begin with '/'. An empty string throws from charAt.
            if (prefix.charAt(0) != '/') {
                throw new IllegalArgumentException("Please specify prefixes including a root path");
            }
            mPrefixes.add(prefix);
        }

        /**
         * Adds a postfix to the postfix-list. The postfixes are used to format the filename.
         * The value is appended to the full class-path. The file is searched in all possible pairs of
         * prefix / extension.
         * e.g. ".png" results in /images/com/ten/lebrowser/help.png
         *
         * @param post the postfix
         */
        public void addPostfix(String post) {
            // Size hint 0 ranks such postfixes below sized ones for any normal width.
            mExtentions.add(new SizeExtension(post, 0));
        }

        /**
         * Adds a postfix to the postfix-list. The postfixes are used to format the filename.
         * The value is appended to the full class-path. The file is searched in all possible pairs of
         * prefix / extension. If the size-hint is 0, this extension is used as a last attempt. The problem
         * with using extension without a Hint is, that it will probably sort out sized once.
         * e.g. ".png" results in /images/com/ten/lebrowser/help.png
         *
         * @param post     the postfix
         * @param sizeHint the size of the images found with this postfix
         */
        public void addPostfix(String post, int sizeHint) {
            mExtentions.add(new SizeExtension(post, sizeHint));
        }


        /**
         * adds the classloader of a class to the classloaders to search for.
         *
         * @param classForClassLoader the class to get the classloader from.
         */
        public void addClassLoader(Class classForClassLoader) {
            // Each class loader is kept only once.
            if (mClassLoaders.contains(classForClassLoader.getClassLoader())) {
                return;
            }
            mClassLoaders.add(classForClassLoader.getClassLoader());
        }

        /**
         * Gets an image for a given name from the repository.
         * <p/>
         * The IconFactory asks all Repositories in the order they were added to the
         * by the addRepository-method and returns the first stream found.
         * A null stream leads to another question in the next repository.
         * <p/>
         * InputStream may occure in the formats .png, .gif or .jpg.
         *
         * @param name  Name of image to find as a relative qualified path with dots
         * @param width the prefered size of the image
         * @return the images as a byte stream
         * @throws IOException when anything is read wrong
         */
        public InputStream getImage(String name, int width) throws IOException {
            name = name.replace('.', '/');
            ArrayList<Potential> potentials = new ArrayList<>();
            // empty lists are tried once with a default value
            Iterator<ClassLoader> classLoaders = mClassLoaders.iterator();
            // The do-while runs the body once even when the list is empty. With entries, it visits
            // each entry exactly once and never falls back to the default.
            do {
                ClassLoader cl;
                if (classLoaders.hasNext()) {
                    cl = classLoaders.next();
                } else {
                    cl = IconRepository.class.getClassLoader();
                }
                Iterator<String> prefixes = mPrefixes.iterator();
                do {
                    String prefix;
                    if (prefixes.hasNext()) {
                        prefix = prefixes.next();
                    } else {
                        prefix = "";
                    }
                    Iterator<SizeExtension> postFixes = mExtentions.iterator();
                    do {
                        SizeExtension ext;
                        if (postFixes.hasNext()) {
                            ext = postFixes.next();
                        } else {
                            ext = new SizeExtension("", 0);
                        }
                        String path = prefix + name + ext.getName();
                        // Leading slashes are stripped because ClassLoader.getResource takes names
                        // without a leading '/'.
                        while (path.charAt(0) == '/') {
                            path = path.substring(1);
                        }
                        // Only existence is recorded here; the URL is resolved again when the
                        // stream is opened.
                        if (cl.getResource(path) != null) {
                            potentials.add(new Potential(path, cl, ext.getSize()));
                        }
                    } while (postFixes.hasNext());
                } while (prefixes.hasNext());
            } while (classLoaders.hasNext());
            // Collections.sort is stable, so equal ratings keep loader, prefix and postfix order.
            Collections.sort(potentials, new SizeComperator(width));
            for (Potential potential : potentials) {
                URL url = potential.getURL();
                if (url != null) {
                    return url.openStream();
                }
            }
            return null;
        }

        private static class SizeExtension {

            private int size;
            private String name;

            public SizeExtension(String name, int size) {
                this.name = name;
                this.size = size;
            }

            public int getSize() {
                return size;
            }

            public String getName() {
                return name;
            }
        }

        /**
         * A Number only so SizeComperator can rank it by intValue; the floating point values are
         * always 0.
         */
        private static class Potential extends Number {

            private int size;
            private String path;
            private ClassLoader cl;

            public Potential(String path, ClassLoader cl, int size) {
                this.path = path;
                this.size = size;
                this.cl = cl;
            }

            public URL getURL() {
                return cl.getResource(path);
            }

            public double doubleValue() {
                return 0.0;
            }

            public float floatValue() {
                return 0.0f;
            }

            public int intValue() {
                return size;
            }

            public long longValue() {
                return size;
            }
        }
    }


}
