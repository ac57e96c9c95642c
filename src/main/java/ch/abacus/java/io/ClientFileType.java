package ch.abacus.java.io;

import ch.abacus.java.StringUtil;

import java.io.File;

/**
 * One of these enums represent a type of client-side files/folders.<br>
 * To use in the {@link VirtualFileId}, there are a few special cases where
 * the prefix will be client where the type will determine the algorithm to get the file.
 */
public enum ClientFileType {
	/** Windows drive letter */
	Windows(false),
	/** POSIX root directory */
	POSIX(false),
	/** UNC starting path */
	UNC(false),
	/** Temp-folder */
	Temp(true),
	/** UserHome-folder */
	UserHome(true),
	/** Desktop-folder */
	Desktop(true);

	/** Actually all enums starting with client will be somehow client-related files. */
	public static final String PREFIX_CLIENT = "Client";

	/** Virtual group sticks to some invisible root level without any reference to where the 'real' file position is. */
	private final boolean mVirtual;

	/**
	 * Virtual group sticks to some invisible root level without any reference to where the 'real' file position is.
	 *
	 * @param virtual see above
	 */
	ClientFileType(final boolean virtual) {
		mVirtual = virtual;
	}

	/**
	 * Virtual group sticks to some invisible root level without any reference to where the 'real' file position is.
	 *
	 * @return see above
	 */
	public boolean isVirtual() {
		return mVirtual;
	}

	/**
	 * @param id given virtual id
	 * @return if the vid references a client-file, then the {@link ClientFileType} is returned, else null
	 */
	public static ClientFileType parseFromId(final VirtualFileId id) {
		// Only ids with the prefix "Client" qualify; their attributes hold the root: "/",
		// "//server", a drive such as "C:" or a virtual folder name.
		if (PREFIX_CLIENT.equals(id.getPrefix())) {
			final String root = id.getAttributes();
			if ("/".equals(root)) {
				return POSIX;
			}
			else if (root.startsWith("//")) {
				return UNC;
			}
			else if (root.length() == 2 && root.charAt(1) == ':') {
				return Windows;
			}
			else {
				// case might by vital in POSIX !
				if ("Temp".equals(root)) {
					return Temp;
				}
				if ("UserHome".equals(root)) {
					return UserHome;
				}
				if ("Desktop".equals(root)) {
					return Desktop;
				}
			}
		}
		return null;
	}

	/**
	 * @param file given file
	 * @return if the file path is a client-side path, then the {@link ClientFileType} is returned, else null
	 */
	public static ClientFileType parseFromFile(final File file) {
		return parseFromFile(file.getAbsolutePath());
	}

	/**
	 * @param file given file
	 * @return if the file path is a client-side path, then the {@link ClientFileType} is returned, else null
	 */
	public static ClientFileType parseFromFile(final String file) {
		// UNC is recognised here only with backslashes; a path starting with "//" returns POSIX.
		if (file.startsWith("\\\\")) {
			return UNC;
		}
		else if (file.length() > 1 && file.charAt(1) == ':') {
			return Windows;
		}
		else if (file.startsWith("/")) {
			return POSIX;
		}
		return null;
	}

	/**
	 * @param file client file
	 * @return virtual id reference for the given client-file or null if it not client-related
	 */
	public static VirtualFileId getVirtualFileIdFromFile(File file) {
		return getVirtualFileIdFromFile(file.getAbsolutePath());
	}

	/**
	 * @param filePath client file
	 * @return virtual id reference for the given client-file or null if it not client-related
	 */
	public static VirtualFileId getVirtualFileIdFromFile(String filePath) {
		// Backslashes become '/'; the first separator after the leading two splits server from
		// path, e.g. \\srv\share\a.txt gives "//srv" and "share/a.txt".
		if (filePath.startsWith("\\\\") || filePath.startsWith("//")) {
			filePath = filePath.replace('\\', '/');
			final int sepPos = filePath.indexOf('/', 2);
			if (sepPos == -1) {
				return VirtualFileId.create(PREFIX_CLIENT, filePath, "");
			}
			return VirtualFileId.create(PREFIX_CLIENT, filePath.substring(0, sepPos), filePath.substring(sepPos + 1));
		}
		else if (filePath.length() > 1 && filePath.charAt(1) == ':') {
			// The drive, e.g. "C:", is the root; the rest has '\' replaced by '/' before trimming.
			return VirtualFileId.create(PREFIX_CLIENT, filePath.substring(0, 2), StringUtil.trim(
					filePath.substring(2).replace('\\', '/'), '/'));
		}
		else if (filePath.startsWith("/")) {
			return VirtualFileId.create(PREFIX_CLIENT, "/", StringUtil.trim(filePath.substring(1), '/'));
		}
		return null;
	}

	/**
	 * Transforms a virtual id into a (mainly graphical representation with) a complete client file
	 *
	 * @param vid given client related file
	 * @return String representation for this vid
	 * @throws IllegalArgumentException if vid not related to the client
	 */
	public static String getDisplayStringFromVirtualFileId(final VirtualFileId vid) {
		final ClientFileType cft = parseFromId(vid);
		if (cft == null) {
			throw new IllegalArgumentException("Not a client file");
		}
		// The POSIX root "/" already ends in a separator; other roots get "/" added, e.g. "C:" and
		// "dir/a.txt" give "C:/dir/a.txt".
		if (cft == POSIX) {
			return vid.getAttributes() + vid.getPath();
		}
		return vid.getAttributes() + "/" + vid.getPath();
	}
}
