/*
 * Web exception whose message is built from the status code alone, so a status of 404 gives "HTTP
 * status 404".
 */
package ch.abacus.java.net;

/**
 * A web request answered with an HTTP status the caller does not accept; the message names the
 * status.
 */
public class HttpStatusRuntimeException extends WebRuntimeException {

    /**
     * @param status the HTTP status code of the response
     */
    public HttpStatusRuntimeException(int status) {
        super(status, "HTTP status " + status);
    }
}
