/*
 * Hands out one lazily created AutoCloseable and closes it once get() has not been called for the
 * configured seconds, so the next get() creates a fresh one. A supplier holding an item is
 * registered in a shared set that a periodic task scans. Scan and close both lock the supplier,
 * close unregisters it, and a shutdown hook closes whatever is still registered.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.Cleanups;
import ch.abacus.java.annotation.Reviewed;

import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eine Supplier-Instanz für eine 'cached' AutoCloseable-Instanz. Wird sie
 * {@code secondsToLife} Sekunden lang nicht abgefragt, wird sie geschlossen;
 * der nächste Aufruf von {@link #get()} erzeugt eine neue.
 */
@Reviewed("rv")
public class TimedSupplier<T extends AutoCloseable> implements Supplier<T>, AutoCloseable {

	private final static Logger LOG = Logger.getLogger(TimedSupplier.class.getSimpleName());

	private final static ConcurrentHashSet<TimedSupplier<?>>
			mSuppliersToCheck = new ConcurrentHashSet<>();

	static {
		PeriodicTaskExecutor.global().repeatWithPause(1000, () -> {
			if (!Cleanups.isCleanupStarted()) {
				for (TimedSupplier<?> ts : new ArrayList<>(mSuppliersToCheck)) {
					synchronized (ts) {
						// With secondsToLife 30, an item last fetched 30001 ms ago is closed. The
						// 1000L makes the product a long, so large second values do not overflow
						// int.
						if ((System.currentTimeMillis() - ts.mLastAccess) > (ts.mSecondsToLife * 1000L)) {
							ts.close();
						}
					}
				}
			}
		});
		// beim Shutdown alle noch offenen Items schließen
		Cleanups.onShutdown().add(() -> {
			for (TimedSupplier<?> ts : new ArrayList<>(mSuppliersToCheck)) {
				ts.close();
			}
		});
	}

	private final Supplier<T> mSupplier;

	private final int mSecondsToLife;

	private T mItem;

	private long mLastAccess;

	public TimedSupplier(Supplier<T> supplier, int secondsToLife) {
		mSupplier = supplier;
		mSecondsToLife = secondsToLife;
	}

	@Override
	public synchronized T get() {
		mLastAccess = System.currentTimeMillis();
		if (null == mItem) {
			mItem = mSupplier.get();
			// A null result is returned but not registered, so the next get() calls the supplier
			// again.
			if (null != mItem) {
				mSuppliersToCheck.add(this);
			}

		}
		return mItem;
	}

	@Override
	public synchronized void close() {
		if (null != mItem) {
			mSuppliersToCheck.remove(this);
			try {
				mItem.close();
			}
			catch (Exception e) {
				LOG.log(Level.WARNING, "", e);
			}
			mItem = null;
		}
	}

}
