/*
 * Keeps a process-wide list of callbacks that each get a URLConnection before it connects.
 * register appends under a lock on the list, and beforeConnect runs the callbacks in registration
 * order.
 */
package ch.abacus.java.net;

import ch.abacus.java.LogUtil;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("dp")
public class LocalHttpConnectionHandlers {

    private static final Logger LOG = LogUtil.getLogger("ch.abacus.java.net.LocalHttpConnectionHandlers");

    private static final ArrayList<Consumer<URLConnection>> HANDLERS = new ArrayList<>();

    public static void beforeConnect(@Nullable URLConnection conn) {
        if (conn == null) {
            return;
        }
        ArrayList<Consumer<URLConnection>> handlers;
        synchronized (HANDLERS) {
            // The copy lets callbacks run without holding the lock, so a register during the loop
            // is seen only on the next call.
            handlers = new ArrayList<>(HANDLERS);
        }
        handlers.forEach(c -> {
            // register adds whatever it is given, so a null entry is skipped here.
            if (c == null) {
                return;
            }
            // A Throwable from one handler is logged and swallowed, so later handlers still run
            // and the caller never sees it.
            try {
                c.accept(conn);
            } catch (Throwable t) { // NOSONAR Illegal Catch
                LOG.log(Level.WARNING, c.getClass().getName(), t);//NOSONAR
            }
        });
    }

    /**
     * Registers a new handler. Duplicate registrations are not checked and
     * handlers are never deregistered.
     *
     * @param handler may not be null.
     */
    @RestrictedTo("ch.abacus.ulc.client.LocalClientAuthCookieStore")
    public static void register(@Nonnull Consumer<URLConnection> handler) {
        synchronized (HANDLERS) {
            HANDLERS.add(handler);
        }
    }

}
