package ch.abacus.java.net;

import ch.abacus.java.FileUtil;
import ch.abacus.java.New;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps MIME types to file extensions and back, loaded once in the static block from a resource
 * next to this class.
 */
public class MimeUtil {

    private static final Logger LOG = Logger.getLogger(MimeUtil.class.getSimpleName());

    private static final String MIME_TYPES_RESOURCE = "mime.types.txt";

    /** mime type to list of file extensions */
    private static final HashMap<String, ArrayList<String>> MIME_TYPE_EXT_MAP;

    /** file extension to list of mime types */
    private static final HashMap<String, ArrayList<String>> EXT_MIME_TYPE_MAP;

    static {
        MIME_TYPE_EXT_MAP = new HashMap<>();
        EXT_MIME_TYPE_MAP = new HashMap<>();

        // If the resource is missing, or reading fails part way, this is only logged. The maps
        // then hold whatever was read, possibly nothing, and lookups return empty lists or null.
        InputStream in = MimeUtil.class.getResourceAsStream(MIME_TYPES_RESOURCE);
        if (in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            try {
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    if (StringUtil.isEmpty(line)) {
                        continue;
                    }
                    // A line whose first non-blank character is '#' is skipped.
                    if (line.trim().startsWith("#")) {
                        continue; // comment
                    }

                    // Tabs become spaces, so either separates fields. "image/jpeg\tjpeg jpg" gives
                    // type image/jpeg with extensions jpeg and jpg. A line with a type but no
                    // extension is skipped.
                    List<String> ls = StringUtil.removeEmpty(StringUtil.split(line.replace('\t', ' '), ' '));
                    if (ls.size() < 2) {
                        continue;
                    }
                    // Keys are stored lower-case. The lookup methods lower-case their argument
                    // with Locale.ROOT, so matching ignores case.
                    String mimeType = StringUtil.toLowerCase(ls.get(0));
                    ArrayList<String> extensions = MIME_TYPE_EXT_MAP.computeIfAbsent(mimeType, k -> new ArrayList<>());
                    for (int i = 1; i < ls.size(); i++) {
                        String ext = StringUtil.toLowerCase(ls.get(i));
                        // Lines naming the same type or extension are merged without duplicates,
                        // keeping the order first seen. The first extension of a type and the
                        // first type of an extension are the defaults returned by
                        // getDefaultExtensionForContentType and getContentTypeForExtension.
                        if (!extensions.contains(ext)) {
                            extensions.add(ext);
                        }
                        ArrayList<String> mimeTypes = EXT_MIME_TYPE_MAP.computeIfAbsent(ext, k -> new ArrayList<>());
                        if (!mimeTypes.contains(mimeType)) {
                            mimeTypes.add(mimeType);
                        }
                    }
                }

            } catch (IOException e) {
                LOG.severe("Could not read " + MimeUtil.class.getResource(MIME_TYPES_RESOURCE) + " => " + e);
            } finally {
                StreamUtil.close(br);
            }
        } else {
            LOG.severe("'" + MIME_TYPES_RESOURCE + "'" + " not found in '" + StringUtil.getPackageNameFromClass(MimeUtil.class) + "'");
        }

        // The lists do not grow after loading, so spare capacity is released.
        for (ArrayList<String> al : MIME_TYPE_EXT_MAP.values()) {
            al.trimToSize();
        }

        for (ArrayList<String> al : EXT_MIME_TYPE_MAP.values()) {
            al.trimToSize();
        }

    }

    /**
     * Return file extension for mimeType
     *
     * @param mimeType mime type
     * @return List of all associated extensions. The order is the same as
     *         defined in the file. The default type is at the first position.
     *         If no extensions are registered an empty List is returned. Never
     *         null.
     */
    @Nonnull
    public static List<String> getExtensionsForMimeType(@Nullable String mimeType) {
        if (StringUtil.isEmpty(mimeType)) {
            return Collections.emptyList();
        }

        String mimeTypeName = mimeType.toLowerCase(Locale.ROOT);
        if (mimeTypeName.endsWith("/*")) {

            // image/* => image/png, image/jpg, ....

            String[] mimeTypeNameSplit = mimeTypeName.split("/");
            if (mimeTypeNameSplit.length != 2) {
                return Collections.emptyList();
            }

            String type = mimeTypeNameSplit[0] + "/";

            List<String> extensions = New.arrayList();
            for (Map.Entry<String, ArrayList<String>> entry : MIME_TYPE_EXT_MAP.entrySet()) {
                if (entry.getKey().startsWith(type)) {
                    extensions.addAll(entry.getValue());
                }
            }

            return extensions;

        } else {
            // This is an exact lookup. Parameters are not stripped, so "text/html;charset=UTF-8"
            // finds nothing here; getExtensionsForContentType strips them first.
            List<String> result = MIME_TYPE_EXT_MAP.get(mimeTypeName);

            return result != null ? Collections.unmodifiableList(result) : Collections.emptyList();
        }
    }

    /**
     * @param contentType maybe an mime type (fast path) or a content type
     * @return List of all associated extensions. If no extensions are registered
     *         an empty List is returned. Never null. The first entry is the default.
     *         If the extracted mimeType  is "image/*" then all extension associated to mime
     *         types starting with "image/" are returned.
     */
    public static List<String> getExtensionsForContentType(String contentType) {
        return MimeUtil.getExtensionsForMimeType(MimeUtil.extractMimeTypeFromContentType(contentType));
    }

    /**
     * @param contentType maybe a mime type (fast path) or a content type
     * @return the default extension from the registered extension associated with
     *         the extracted mime type.
     */
    @Nullable
    public static String getDefaultExtensionForContentType(@Nullable String contentType) {
        if (StringUtil.isEmpty(contentType)) {
            return null;
        }
        List<String> result = MimeUtil.getExtensionsForMimeType(MimeUtil.extractMimeTypeFromContentType(contentType));
        return result != null && result.size() > 0 ? result.get(0) : null;
    }
    
    /**
     * Return mime types for extension.
     *
     * @param extension filename extension without '.'
     * @return List of all associated mime types. The order of the mime types is
     *         the same as defined in the file. The
     *         default type is at the first location. If no extensions are
     *         registered an empty List is returned. Never null.
     */
    public static List<String> getMimeTypesForExtension(String extension) {
        if (StringUtil.isEmpty(extension)) {
            return Collections.emptyList();
        }

        ArrayList<String> result = EXT_MIME_TYPE_MAP.get(extension.toLowerCase(Locale.ROOT));
        return result != null ? Collections.unmodifiableList(result) : Collections.emptyList();
    }

    /**
     * Extract and return mime type for extension
     *
     * @param extension file extension without '.'
     * @return MIME-type or null if no mime types are registered for the file
     *         extension. The default type is returned if there are multiple.
     */
    @Nullable
    public static String getContentTypeForExtension(String extension) {
        if (StringUtil.isEmpty(extension)) {
            return null;
        }

        ArrayList<String> result = EXT_MIME_TYPE_MAP.get(extension.toLowerCase(Locale.ROOT));

        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Return mime type for filename.
     *
     * @param filename
     * @return content type or MIME type. Null if file extension not registered
     */
    @Nullable
    public static String getContentTypeForFilename(String filename) {
        return MimeUtil.getContentTypeForExtension(FileUtil.getExtensionFromName(filename));
    }

    /**
     * Extract mime type from content type string. The mime type is everything before
     * the first semicolon character. If no semicolon is found contentType is returned.
     *
     * @param contentType for example image/png;charset=utf-8
     * @return mime type
     */
    @Nullable
    public static String extractMimeTypeFromContentType(@Nullable String contentType) {
        if (StringUtil.isEmpty(contentType)) {
            return null;
        }
        // "image/png;charset=utf-8" gives "image/png". Nothing is trimmed, so "image/png ;x" keeps
        // the trailing space and then matches no type.
        int semicolon = contentType.indexOf(';');
        return semicolon != -1 ? contentType.substring(0, semicolon) : contentType;
    }

    /**
     * Returns the value of the charset parameter.
     * For example if the contentType is text/html;charset=UTF-8
     * then "UTF-8" is returned.
     *
     * @param contentType contentType
     * @return the charset or null if contentType is empty or has no charset parameter
     */
    @Nullable
    public static String extractEncodingFromContentType(@Nullable String contentType) {
        if (StringUtil.isEmpty(contentType)) {
            return null;
        }
        for (String param : contentType.split(";")) {
            int eq = param.indexOf('=');
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                return param.substring(eq + 1).trim();
            }
        }
        return null;
    }

}
