/*
 * Forwards every published log record to a process-wide list of Publisher callbacks, which any
 * code can add or remove through the static methods. A static lock guards the list. publish copies
 * the list under the lock and calls the publishers outside it, so a publisher may add or remove
 * itself during delivery without disturbing the loop.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.annotation.concurrent.GuardedBy;

/**
 * This handler just passes LogRecords to the registered Publishers.
 */
@Reviewed("dummy")
public class LogInterceptorHandler extends StreamHandler {

    private static final ReentrantLock            LOCK              = new ReentrantLock();
    private final        SimpleFormatter mFormatter = new SimpleFormatter();
    @GuardedBy("LOCK")
    private static       ArrayList<Publisher>     mPublishers;

    @Override
    public Formatter getFormatter() {
        // Always returns this handler's own SimpleFormatter, whatever setFormatter was given.
        return mFormatter;
    }

    @Override
    public void publish(LogRecord record) {
        // resolves the source class and method in the logging thread
        record.getSourceClassName();

        ArrayList<Publisher> publishers = null;
        LOCK.lock();
        try {
            if (mPublishers != null) {
                publishers = new ArrayList<>();
                publishers.addAll(mPublishers);
            }
        } finally {
            LOCK.unlock();
        }
        if (publishers != null) {
            for (Publisher publisher : publishers) {
                publisher.publish(record);
            }
        }
    }

    public static void add(final Publisher publisher) {
        if (publisher != null) {
            LOCK.lock();
            try {
                if (mPublishers == null) {
                    mPublishers = new ArrayList<>();
                }
                mPublishers.add(publisher);
            } finally {
                LOCK.unlock();
            }
        }
    }

    public static void remove(final Publisher publisher) {
        if (publisher != null) {
            LOCK.lock();
            try {
                if (mPublishers != null) {
                    mPublishers.remove(publisher);
                }
            } finally {
                LOCK.unlock();
            }
        }
    }

    public interface Publisher {
        void publish(LogRecord record);
    }
}
