/*
 * Immutable identifier written as "[prefix:attributes]path"; for example "[res:ro]docs/a.txt" has
 * prefix "res", attributes "ro" and path "docs/a.txt". Instances come from parse, parseSafe,
 * create and createRoot, and every path operation (parent, child, extension, normalize, absolute)
 * returns a new instance with the same prefix and attributes. The slash-split path elements and
 * the string form are computed lazily and cached. Equality, hashing and ordering use prefix,
 * attributes and path, while the ignore-case variants still compare the prefix case-sensitively.
 */
package ch.abacus.java.io;

import ch.abacus.java.IntUtil;
import ch.abacus.java.StringCache;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("dp")
public final class VirtualFileId implements Comparable<VirtualFileId> {

    /**
     * Has no prefix, attributes or path, and prints as "[]".
     */
    public static final VirtualFileId EMPTY = new VirtualFileId("", "", "");

    private static final String PATH_ELEMENT_SEPARATOR = "/";

    private static final char PATH_ELEMENT_SEPARATOR_CHAR = PATH_ELEMENT_SEPARATOR.charAt(0);
    private static final String PREFIX_ATTRIBUTES_SEPARATOR = ":";
    private static final char PREFIX_ATTRIBUTES_SEPARATOR_CHAR = PREFIX_ATTRIBUTES_SEPARATOR.charAt(0);
    private static final String PREFIX_START = "[";
    private static final char PREFIX_START_CHAR = PREFIX_START.charAt(0);
    private static final String PREFIX_END = "]";
    private static final char PREFIX_END_CHAR = PREFIX_END.charAt(0);

    private final String mPrefix;
    private final String mAttributes;
    private final String mPath;

    /**
     * Racing threads may each build these caches, but the result is the same, so volatile
     * publication is enough.
     */
    private transient volatile String mIdString;
    private transient volatile List<String> mPathElements;

    /**
     * The separators are stripped so that the string form parses back to the same parts: prefix
     * "a:b" is stored as "ab", and attributes "[x]" as "x".
     */
    private VirtualFileId(@Nonnull String prefix, @Nonnull String attributes, @Nonnull String path) {
        mPrefix = StringCache.internValue(StringUtil.removeChar(prefix, PREFIX_ATTRIBUTES_SEPARATOR_CHAR));
        mAttributes = StringCache.internValue(StringUtil.removeChar(StringUtil.removeChar(attributes, PREFIX_END_CHAR), PREFIX_START_CHAR));  // so we can use this directly in toString without leading/trailing [ ]
        mPath = StringCache.internValue(path);
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getAttributes() {
        return mAttributes;
    }

    private String getPrefixAndAttributes() {
        return hasAttributes() ? mPrefix + PREFIX_ATTRIBUTES_SEPARATOR + mAttributes : mPrefix;
    }

    public boolean hasAttributes() {
        return !mAttributes.isEmpty();
    }

    public String getPath() {
        return mPath;
    }

    public boolean isRoot() {
        return mPath.trim().isEmpty();
    }

    /**
     * StringTokenizer already skips empty tokens, so "/a//b/" yields [a, b]; the cached list is
     * unmodifiable.
     */
    public List<String> getPathElements() {
        if (mPathElements == null) {

            ArrayList<String> elements = new ArrayList<>();

            StringTokenizer st = new StringTokenizer(mPath, PATH_ELEMENT_SEPARATOR);
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (!s.isEmpty()) {
                    elements.add(s);
                }
            }

            mPathElements = Collections.unmodifiableList(elements);
        }
        return mPathElements;
    }

    @Override
    public String toString() {
        if (mIdString == null) {
            mIdString = PREFIX_START + getPrefixAndAttributes() + PREFIX_END + mPath;
            // The string always starts with '[', so trim only removes trailing whitespace of the
            // path: path "a " gives "[p]a".
            mIdString = mIdString.trim();
        }
        return mIdString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VirtualFileId that = (VirtualFileId) o;

        if (!mAttributes.equals(that.mAttributes)) {
            return false;
        }
        if (!mPath.equals(that.mPath)) {
            return false;
        }
        if (!mPrefix.equals(that.mPrefix)) {
            return false;
        }

        return true;
    }

    /**
     * The prefix stays case-sensitive. hashCode does not follow this relation, so it cannot drive
     * hash lookups.
     */
    public boolean equalsIgnoreCase(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VirtualFileId that = (VirtualFileId) o;

        if (!mAttributes.equalsIgnoreCase(that.mAttributes)) {
            return false;
        }
        if (!mPath.equalsIgnoreCase(that.mPath)) {
            return false;
        }
        if (!mPrefix.equals(that.mPrefix)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = mPrefix.hashCode();
        result = 31 * result + mAttributes.hashCode();
        result = 31 * result + mPath.hashCode();
        return result;
    }

    /**
     * Splits at the first ']' and then at the first ':' inside the brackets: "[res:ro:x]a]b" gives
     * prefix "res", attributes "ro:x" and path "a]b". Returns defaultValue when id does not start
     * with '[' or has no ']'.
     */
    public static VirtualFileId parse(@Nonnull String id, @Nullable VirtualFileId defaultValue) {

        if (!id.startsWith(PREFIX_START)) {
            return defaultValue;
        }

        int pos = id.indexOf(PREFIX_END_CHAR);
        if (pos == -1) {
            return defaultValue;
        }

        String prefix = id.substring(1, pos);
        String path = id.substring(pos + 1);
        String attributes = "";
        pos = prefix.indexOf(PREFIX_ATTRIBUTES_SEPARATOR);
        if (pos != -1) {
            attributes = prefix.substring(pos + 1);
            prefix = prefix.substring(0, pos);
        }

        return new VirtualFileId(prefix, attributes, path);
    }

    /**
     * Checks only the bracket shape that parse needs; an id that passes always parses.
     */
    public static boolean isIDString(String id) {
        return id != null && id.startsWith(PREFIX_START) && id.indexOf(PREFIX_END_CHAR) > 0;
    }

    /**
     * Same split as parse, but a malformed id throws instead of returning a default.
     */
    public static VirtualFileId parseSafe(@Nonnull String id) throws IllegalArgumentException {

        if (!id.startsWith(PREFIX_START)) {
            throw new IllegalArgumentException("Missing prefix: " + id);
        }

        int pos = id.indexOf(PREFIX_END_CHAR);
        if (pos == -1) {
            throw new IllegalArgumentException("Illegal prefix: " + id);
        }

        String prefix = id.substring(1, pos);
        String path = id.substring(pos + 1);
        String prefixExtension = "";
        pos = prefix.indexOf(PREFIX_ATTRIBUTES_SEPARATOR);
        if (pos != -1) {
            prefixExtension = prefix.substring(pos + 1);
            prefix = prefix.substring(0, pos);
        }

        return new VirtualFileId(prefix, prefixExtension, path);
    }

    public static VirtualFileId createRoot(@Nonnull String prefix) {
        return create(prefix, null, "");
    }

    public static VirtualFileId create(@Nonnull String prefix, @Nullable String prefixAttributes, @Nonnull String path) {
        return new VirtualFileId(prefix, prefixAttributes != null ? prefixAttributes : "", path);
    }

    /**
     * Returns "" for a root id.
     */
    public String getLastPathElement() {
        Collection<String> e = getPathElements();
        String result = "";
        if (e.isEmpty()) {
            return result;
        }

        for (String s : e) {
            result = s;
        }

        return result;
    }

    /**
     * Returns null when the path is empty or has no elements (such as "/"). A single element gives
     * the root; otherwise all but the last element are joined, so "/a//b/c" becomes "a/b".
     */
    @Nullable
    public VirtualFileId createParent() {
        if (mPath.isEmpty()) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        Collection<String> e = getPathElements();
        if (e.isEmpty()) {
            return null;
        }
        if (e.size() == 1) {
            return new VirtualFileId(mPrefix, mAttributes, "");
        }
        Iterator<String> it = e.iterator();
        for (int i = 0; i < e.size() - 1; i++) {
            if (!path.isEmpty()) {
                path.append(PATH_ELEMENT_SEPARATOR_CHAR);
            }
            path.append(it.next());
        }
        return new VirtualFileId(mPrefix, mAttributes, path.toString());
    }

    /**
     * Orders by prefix, then attributes, then path, and passes the result through IntUtil.signum.
     */
    @Override
    public int compareTo(VirtualFileId o) {
        int result = mPrefix.compareTo(o.mPrefix);
        if (result == 0) {
            result = mAttributes.compareTo(o.mAttributes);
            if (result == 0) {
                result = mPath.compareTo(o.mPath);
            }
        }
        return IntUtil.signum(result);
    }

    public int compareToIgnoreCase(VirtualFileId o) {
        int result = mPrefix.compareTo(o.mPrefix);
        if (result == 0) {
            result = mAttributes.compareToIgnoreCase(o.mAttributes);
            if (result == 0) {
                result = mPath.compareToIgnoreCase(o.mPath);
            }
        }
        return IntUtil.signum(result);
    }

    /**
     * Names are joined with '/' and appended: child "b", "c" of "a" gives "a/b/c", and of a root
     * gives "b/c". Null or no names return this.
     */
    public VirtualFileId createChild(String... names) {
        if (names == null || names.length == 0) {
            return this;
        }
        return isRoot() ?
                new VirtualFileId(mPrefix, mAttributes, StringUtil.concatWithDelimiter("/", names)) :
                new VirtualFileId(mPrefix, mAttributes, StringUtil.concat2WithDelimiter(mPath, "/", StringUtil.concatWithDelimiter("/", names)));
    }

    /**
     * Text after the last '.' of the last element, such as "gz" for "a/b.tar.gz", and "" when
     * there is none.
     */
    public String getExtension() {
        return StringUtil.rightOfLast(getLastPathElement(), ".", "");
    }

    /**
     * Example: "a/b.txt" with "gz" gives "a/b.txt.gz"; this requires at least one path element.
     */
    public VirtualFileId addExtension(String extension) {
        String lastElement = getLastPathElement();
        lastElement = StringUtil.concat2WithDelimiter(lastElement, ".", extension);
        return replaceLastPathElement(lastElement);
    }

    public VirtualFileId replaceExtension(String extension) {
        String lastElement = getLastPathElement();
        lastElement = StringUtil.leftOfLast(lastElement, ".");
        lastElement = StringUtil.concat2WithDelimiter(lastElement, ".", extension);
        return replaceLastPathElement(lastElement);
    }

    public boolean hasExtension() {
        return getLastPathElement().indexOf('.') != -1;
    }

    public int getPathElementCount() {
        return getPathElements().size();
    }

    public String getPathElement(int index) {
        return getPathElements().get(index);
    }

    public String getFirstPathElement() {
        List<String> e = getPathElements();
        return !e.isEmpty() ? e.get(0) : "";
    }

    public int findPathElement(String pattern, boolean ignoreCase) {
        List<String> elements = getPathElements();
        for (int i = 0; i < elements.size(); i++) {
            String element = elements.get(i);
            if (StringUtil.strLike(element, pattern, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    public boolean matchPath(VirtualFileId id, boolean ignoreCase) {
        List<String> patterns = getPathElements();
        List<String> elements = id.getPathElements();
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = patterns.get(i);
            if ("**".equals(pattern)) {
                return true;  // match all
            }
            if (i >= elements.size()) {
                return false;
            }
            String element = elements.get(i);
            if (!StringUtil.strLike(element, pattern, ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * index must be a valid element position; the path is rebuilt from the elements, so leading
     * and doubled slashes vanish.
     */
    public VirtualFileId replacePathElement(int index, String element) {
        ArrayList<String> elements = new ArrayList<>(getPathElements());
        elements.set(index, element);
        return new VirtualFileId(getPrefix(), getAttributes(), StringUtil.concatWithDelimiter("/", elements));
    }

    /**
     * A root id has no elements, so set(-1) throws IndexOutOfBoundsException.
     */
    public VirtualFileId replaceLastPathElement(String element) {
        ArrayList<String> elements = new ArrayList<>(getPathElements());
        elements.set(elements.size() - 1, element);
        return new VirtualFileId(getPrefix(), getAttributes(), StringUtil.concatWithDelimiter("/", elements));
    }

    /**
     * Backslashes become '/' and empty segments are dropped by the split and rejoin: "\a\\b\"
     * becomes "a/b".
     */
    public VirtualFileId normalize() {
        VirtualFileId normalized = new VirtualFileId(mPrefix, mAttributes, mPath.replace('\\', '/'));
        ArrayList<String> elements = new ArrayList<>(normalized.getPathElements());
        return new VirtualFileId(getPrefix(), getAttributes(), StringUtil.concatWithDelimiter("/", elements));
    }

    /**
     * Null segments are appended as "null". An empty first segment adds no separator, so ("", "a")
     * gives "a".
     */
    public static String segmentsToPath(@Nullable String... segments) {
        if (segments == null || segments.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            if (!sb.isEmpty()) {
                sb.append("/");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Unlike createParent this never returns null: a root is its own parent.
     */
    @Nonnull
    public VirtualFileId getParent() {
        VirtualFileId result = createParent();
        return result != null ? result : this;
    }


    /**
     * Resolves "." and ".." after normalize() and trims each element: "a/./b/../c" gives "a/c". A
     * ".." at the root stays at the root, so "../x" gives "x".
     */
    @Nonnull
    public VirtualFileId getAbsoluteFileId() {
        VirtualFileId result = new VirtualFileId(mPrefix, mAttributes, "");
        for (String pe : normalize().getPathElements()) {
            pe = pe.trim();
            if ("..".equals(pe)) {
                result = result.getParent();
            } else if (!".".equals(pe)) {
                result = result.createChild(pe);
            }
        }
        return result;
    }

    /**
     * True only for a strict ancestor with the same prefix and attributes; an id is not its own
     * parent.
     */
    public boolean isParentOf(VirtualFileId vid) {
        VirtualFileId parent = vid.createParent();
        while (parent != null) {
            if (parent.equals(this)) {
                return true;
            }
            parent = parent.createParent();
        }
        return false;
    }

    @Nonnull
    public VirtualFileId clearAttributes() {
        // The constructor strips the brackets, so "[]" ends up as empty attributes.
        return new VirtualFileId(mPrefix, "[]", mPath);
    }
}
