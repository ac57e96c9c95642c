/*
 * Runtime exception that carries the HTTP status code next to its message, so handlers can branch
 * on getStatus instead of parsing the text.
 */
package ch.abacus.java.net;

/**
 * Unchecked exception for a web request that ended with an unexpected HTTP status.
 */
public class WebRuntimeException extends RuntimeException {
    private final int mStatus;

    /**
     * @param status the HTTP status code of the response
     * @param message the detail message
     */
    public WebRuntimeException(int status, String message) {
        super(message);
        mStatus = status;
    }

    /** The HTTP status code of the response. */
    public int getStatus() {
        return mStatus;
    }
}
