package ch.abacus.java.build;

import javax.annotation.Nonnull;

/** patch information for a source file, identified by its relative path */
public class BaseSourcePatchInfo {
	public static final String OLD_SIGNED_ATK_ULC_CLIENT_JAR_PATTERN	= "http_root/ulc/lib/signed_atk_ulc_client_*.jar";
	public static final String SIGNED_ATK_ULC_CLIENT_JAR				= "http_root/ulc/lib/signed_atk_ulc_client.jar";
	public static final String ATK_ULC_CLIENT_JAR						= "java/atk_ulc_client.jar";

	private final String mRelativePath;

	public BaseSourcePatchInfo(@Nonnull String relativePath) {
		this(relativePath, false);
		}

	public BaseSourcePatchInfo(@Nonnull String relativePath, boolean directPatch) {
		mRelativePath = relativePath;
		}

	public String relativePath() {
		return mRelativePath;
		}

	/** @return true if the file is the ATK ULC client jar */
	public final boolean isATK_ULC_ClientJar() {
		// This is an exact, case-sensitive match on relativePath(), so a subclass overriding that
		// method changes the result.
		return ATK_ULC_CLIENT_JAR.equals(relativePath());
		}

	@Override
	public String toString() {
		// The "SRC " prefix marks this as a source entry in logs and lists.
		return "SRC "+mRelativePath;
		}
	}
