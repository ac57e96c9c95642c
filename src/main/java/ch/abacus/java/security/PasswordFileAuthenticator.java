package ch.abacus.java.security;

import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.annotation.Nonnull;

/**
 * abstract class to handle password files for https or logins with curl
 *
 */
public abstract class PasswordFileAuthenticator extends Authenticator {

    /**
     * Null only when built from a ready-made PasswordAuthentication; the file is then never read.
     */
    private final File mPasswordFile;
    /**
     * Filled lazily on the first request and kept for the life of the object, so later edits to
     * the file are not picked up.
     */
    private PasswordAuthentication mPasswordAuthentication;

    /**
     * Create an authenticator with an own shadow format. Overwrite {@link PasswordFileAuthenticator#readPasswordAuthentication(java.io.File)
     * }.
     *
     * @param passwordFile readPasswordAuthentication location
     */
    public PasswordFileAuthenticator(String passwordFile) {
        mPasswordFile = new File(passwordFile);
    }

    /**
     * Create an authenticator with an own shadow format. Overwrite {@link PasswordFileAuthenticator#readPasswordAuthentication(java.io.File)
     * }.
     *
     * @param passwordFile readPasswordAuthentication location
     */
    public PasswordFileAuthenticator(File passwordFile) {
        mPasswordFile = passwordFile;
    }

    /**
     * Create an authenticator from a readily instanced PasswordAuthentication.
     *
     * @param passwordAuthentication the authentication information
     */
    public PasswordFileAuthenticator(@Nonnull PasswordAuthentication passwordAuthentication) {
        mPasswordAuthentication = passwordAuthentication;
        mPasswordFile = null;
    }

    @Nonnull
    private PasswordAuthentication readPasswordAuthentication() {
        // Reached only when no file was given, for example a null File or a null ready-made
        // authentication.
        if (mPasswordFile == null) {
            throw new IllegalStateException("Missing password file name.");
        }
        return readPasswordAuthentication(mPasswordFile);
    }

    /**
     * read password authentication from file
     *
     * @param passwordFile file path
     * @return the credentials read
     */
    @Nonnull
    protected abstract PasswordAuthentication readPasswordAuthentication(@Nonnull File passwordFile);

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The file is read on first use only. If reading throws, the field stays null and the next
        // request reads again.
        if (mPasswordAuthentication == null) {
            mPasswordAuthentication = readPasswordAuthentication();
        }
        return mPasswordAuthentication;
    }

    /**
     * Create an authenticator that uses a file in curl -K format.
     *
     * @param passwordFile password file used with curl -K
     * @return the authenticator
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public static PasswordFileAuthenticator createForCurlPwdFile(String passwordFile) {
        // Anonymous subclass that plugs the curl format into the lazy loading of the base class.
        return new PasswordFileAuthenticator(passwordFile) {
            @Override
            @Nonnull
            protected PasswordAuthentication readPasswordAuthentication(@Nonnull File passwordFile) {
                return readCurlPasswordAuthentication(passwordFile);
            }
        };
    }

    /**
     * read curl password file
     *
     * @param passwordFile file path
     * @return the credentials read
     */
    @Nonnull
    public static PasswordAuthentication readCurlPasswordAuthentication(@Nonnull File passwordFile) {
        // Missing, empty and unparsable files each fail with their own message that names the
        // file.
        if (!passwordFile.exists()) {
            throw new IllegalStateException("Missing: " + passwordFile);
        }
        String upwd = FileUtil.readStringFromFile(passwordFile);
        if (StringUtil.isEmpty(upwd)) {
            throw new IllegalStateException("Empty: " + passwordFile);
        }
        // Surrounding whitespace, such as a trailing line break, is stripped so it does not end up
        // in the password.
        upwd = upwd.trim();
        PasswordAuthentication result = StringUtil.getCurlUserPwd(upwd);
        // A null result means the parser did not accept the text.
        if (result == null) {
            throw new IllegalStateException("Cannot read: " + passwordFile);
        }
        return result;
    }

    /**
     * write a password file in cUrl format
     *
     * @param passwordFile the destination
     * @param user         the user name
     * @param pwd          the password
     * @throws IOException thrown on IO error
     */
    public static void writeCurlPasswordAuthentication(@Nonnull File passwordFile, String user, char[] pwd)
        throws IOException {
        // Any existing file is removed before the new content is written.
        if (passwordFile.exists()) {
            FileUtil.delete(passwordFile);
        }
        // Written as user:password, the form readCurlPasswordAuthentication reads back.
        FileUtil.writeStringToFile(passwordFile.getAbsolutePath(), user + ":" + new String(pwd));
    }
}
