package ch.abacus.java.concurrent;

import ch.abacus.java.Cleanups;
import ch.abacus.java.ValueRunnable;
import ch.abacus.java.ValueTask;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Manage a delayed initialized reusable resource.
 * <p>
 * The resource is created at first usage.
 * This class is useful for resources that are usually used but must not be
 * always active.
 *
 * With this class you can reuse an instance with the advantage of delayed
 * initialisation and without the header costs that a pool brings.
 *
 * @param <E> Resource type.*/
public abstract class ConcurrentCachedItem<E>
{
    /**
     * Holds the items that currently keep a created resource, so shutdown can free them.
     */
    private final static ConcurrentLinkedQueue<ConcurrentCachedItem> mShutdownItems;

    static
    {
        mShutdownItems = new ConcurrentLinkedQueue<>();

        // An item that is in use at that moment makes free return false and is left as is.
        Cleanups.afterShutdown().add(new Runnable()
        {
            public void run()
            {
                // iterate over a copy, free() removes from the queue
                for (ConcurrentCachedItem cci : new ArrayList<>(mShutdownItems)) {
                    cci.free();
                }
            }
        });
    }

    /**
     * mUsed is a try-lock. Whoever flips it from false to true owns the cached item until it is
     * reset.
     */
    private final AtomicBoolean mUsed;
    private final AtomicReference<E> mItem;

    public ConcurrentCachedItem()
    {
        mUsed = new AtomicBoolean();
        mItem = new AtomicReference<E>();
    }

    /**
     * Create one new Item.
     *
     * @return The new item.*/
    protected abstract E createItem();

    /**
     * Release the Item, remove all listeners.
     *
     * @param item Item to be released.*/
    protected void releaseItem(E item)
    {
    }

    /**
     * Free the instance. afterwards new references are created.
     *
     * @return true = freed, false = the instance was in use.*/
    public boolean free()
    {
        // Does not wait: if the item is in use, nothing is released and false is returned.
        if (mUsed.compareAndSet(false, true)) {
            try {
                E item = mItem.get();
                if (item != null) {
                    // The item is cleared and unregistered before releaseItem, so a failing
                    // release leaves no stale reference, and finally still resets the flag.
                    mItem.set(null);
                    mShutdownItems.remove(this);
                    releaseItem(item);
                }

                return true;
            } finally {
                mUsed.set(false);
            }
        } else {
            return false;
        }
    }

    /**
     * After a failed run the cached item is dropped, so a possibly broken resource is not reused;
     * after success it stays cached. The flag is reset before releaseItem, so a throwing release
     * cannot leave the item locked.
     */
    private void exceptionUnuse(boolean exception) {
        E item = mItem.get();
        if (exception && item != null) {
            mItem.set(null);
        }

        mUsed.set(false);

        if (exception && item != null) {
            releaseItem(item);
        }
    }

    /**
     * Run a method with a value. Important is, that no lock aside the one
     * used with a valueRunnable may be retained. So before you need to
     * do that, release this lock temporary. If not, a deadlock is possible
     * with an other thread
     *
     * @param vr Runnable to call with the item.*/
    public void run(@Nullable ValueRunnable<E> vr)
    {
        if (vr != null) {
            // Only one caller at a time uses the cached item. Concurrent callers get a temporary
            // item, created and released per call, so they never wait.
            if (mUsed.compareAndSet(false, true)) {
                boolean exception = true;
                try {
                    E item = mItem.get();
                    if (item == null) {
                        // If createItem throws, nothing is cached and finally resets the flag.
                        item = createItem();

                        // object has to be in official
                        // if someone gets the item.
                        mShutdownItems.add(this);
                        mItem.set(item);
                    }

                    vr.run(item);

                    // Reached only when vr returns normally. Any exception or error leaves the
                    // flag true and drops the cached item.
                    exception = false;
                } finally {
                    exceptionUnuse(exception);
                }
            } else {
                // cached item is in use: work on a temporary one
                E item = createItem();
                try {
                    vr.run(item);
                } finally {
                    releaseItem(item);
                }
            }
        }
    }

    /**
     * Run a method with a value. Important is, that no lock aside the one
     * used with a valueRunnable may be retained. So before you need to
     * do that, release this lock temporary. If not, a deadlock is possible
     * with an other thread
     *
     * @param vt Task to be invoked with the item reference.*/
    public <X extends Exception> void runTask(@Nullable ValueTask<E, X> vt)
            throws X
    {
        if (vt != null) {
            // Same protocol as run. A checked exception from vt propagates after the cached item
            // has been dropped.
            if (mUsed.compareAndSet(false, true)) {
                boolean exception = true;
                try {
                    E item = mItem.get();
                    if (item == null) {
                        item = createItem();

                        // object has to be in official
                        // if someone gets the item.
                        mShutdownItems.add(this);
                        mItem.set(item);
                    }

                    vt.runValue(item);

                    exception = false;
                } finally {
                    exceptionUnuse(exception);
                }
            } else {
                // cached item is in use: work on a temporary one
                E item = createItem();
                try {
                    vt.runValue(item);
                } finally {
                    releaseItem(item);
                }
            }
        }
    }
}
