package ch.abacus.java.concurrent;

import ch.abacus.java.Cleanups;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ThreadUtil;
import ch.abacus.java.ValueRunnable;
import ch.abacus.java.ValueTask;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

/**
 * Container für ein ressourcen-begrenztes Objekt, das erst erzeugt werden
 * muß, um intern in Verarbeitungen eingesetzt werden zu können. Es soll nicht
 * mehrfach gleichzeitig erzeugt werden, jedoch eine Mehrfach-Nutzung ermöglichen.
 * <p>
 * Derer Nutzung soll <b>synchron</b> geschehen, damit feststeht, wann das
 * Objekt zur Mehrfachnutzung wiederum zur Verfügung steht.
 * <p>
 * Es wird in {@link #releaseItem(Object)} freigegeben, falls es von keinem
 * anderen Thread beansprucht wird.
 * <p>
 * <b>Vorsicht!</b> Es muß beachtet werden, ein {@link SynchronousCachedItem}
 * nicht in beliebigem Output verwenden, daß außerhalb des Programms
 * erzeugt wird, wenn Deadlocks drohen.
 * <p>
 * {@link SynchronousLines} ist eine Datenstruktur, die synchronisiert und z.B.
 * mit {@link SynchronousLines#addAll(java.util.Collection)} mit einem beliebigen Output String-Lines einspeisen
 * kann. Daher ist sie mit gewisser Vorsicht in
 * {@link SynchronousCachedItem SynchronousCachedItems} verwendbar.
 */
public abstract class SynchronousCachedItem<E> {

	/**
	 * Instances that currently hold a resident item, so the shutdown hook can free them.
	 */
	private static final ConcurrentLinkedQueue<SynchronousCachedItem>
			mShutdownItems = new ConcurrentLinkedQueue<>();

	static {
		Cleanups.afterShutdown().add(new Runnable() {
			@Override
			public void run() {
				try {
					// Iterates over a snapshot because tryFree removes entries from the queue.
					for (SynchronousCachedItem cci : new ArrayList<>(mShutdownItems)) {
						// Waits at most one second per item. An item still locked by a running use
						// is left unfreed.
						cci.tryFree(1, TimeUnit.SECONDS);
					}
				}
				catch (InterruptedException ex) {
					LogUtil.strange(ex);
				}
			}
		});
	}

	private final ReentrantLock mLock = new ReentrantLock();

	private E mItem;

	/**
	 * Wird gesetzt, sobald diese Instanz in {@link #mShutdownItems} eingetragen wurde,
	 * damit sie bei der Freigabe des Items wieder entfernt wird.
	 */
	private boolean mRemoveFromShutdownItems;

	/**
	 * @return eine neues, das gekapselt vermittelt wird.
	 */
	protected abstract E createItem();

	/**
	 * Erzeugt das Item bei Bedarf und registriert diese Instanz für die Freigabe
	 * nach dem Shutdown.
	 */
	private void createResidentItem() {
		if (null == mItem) {
			mItem = createItem();
			// Registered only when a new resident item is created, never for temporary items.
			mShutdownItems.add(this);
			mRemoveFromShutdownItems = true;
		}
	}


	private void release(@Nullable E item) {
		if (null != item) {
			releaseItem(item); // leert NICHT nachträglich mItem
			if (mRemoveFromShutdownItems) {
				mShutdownItems.remove(this);
			}
		}
	}

	/**
	 * @param obj darf {@code null} sein.
	 */
	protected abstract void releaseItem(E obj);

	/**
	 * Aufruf nach jeder Benutzung, mit der Anzahl der dafür verwendeten Nanosekunden.
	 */
	protected void done(long durationNano) {
		// Override gewünscht
	}

	/**
	 * Freigabe des Items.
	 */
	public void free() {
		E current;
		mLock.lock();
		try {
			current = mItem;
			// The item is taken under the lock and released outside it, so releaseItem never runs
			// while the lock is held.
			mItem = null;
		}
		finally {
			mLock.unlock();
		}
		release(current);
	}

	/**
	 * Freigabe des Items - unterbrechbar.
	 */
	public void freeInterruptibly() throws InterruptedException {
		E current;
		mLock.lockInterruptibly();
		try {
			current = mItem;
			mItem = null;
		}
		finally {
			mLock.unlock();
		}
		release(current);
	}

	/**
	 * Timeout für {@link #run(ValueRunnable)} usw. Werte {@code <= 0} bedeuten: unbegrenzt warten.
	 */
	public long getTimeout() {
		// After 10 ms without the lock, callers fall back to a temporary item instead of waiting
		// longer.
		return 10;
	}

	/**
	 * Timeunit für {@link #run(ValueRunnable)} usw.
	 */
	public TimeUnit getTimeUnit() {
		return TimeUnit.MILLISECONDS;
	}


	private boolean lock() throws InterruptedException {
		long timeout = getTimeout();
		if (timeout <= 0) {
			mLock.lockInterruptibly();
			return true;
		}
		else {
			return mLock.tryLock(getTimeout(), getTimeUnit());
		}
	}

	private void exceptionUnlock(boolean exception) {
		// Must be called by the thread holding mLock.
		E current = mItem;
		if (exception && (null != current)) {
			mItem = null;
		}
		mLock.unlock();
		// Nach einer Exception wird das Item nicht mehr gebraucht und außerhalb des Locks freigegeben.
		if (exception) {
			release(current);
		}
	}

	/**
	 * Versucht, das Item, wenn es gerade nicht in Nutzung ist, zu schließen.
	 * @param timeout max. Wartezeit bis das Objekt zur Syncronisation reserviert wird.
	 * @return {@code true}: Freigabe war erfolgreich.
	 */
	boolean tryFree(long timeout, TimeUnit unit) throws InterruptedException {
		if (mLock.tryLock(timeout, unit)) {
			E current;
			try {
				current = mItem;
				mItem = null;
			}
			finally {
				mLock.unlock();
			}
			release(current);
			return true;
		}
		return false;
	}

	/**
	 * Wenn {@link #lock()} fehlschlägt, wird nach {@link #createItem()} {@link #releaseItem(Object)}
	 * durchgeführt.
	 * Andernfalls verbleibt das bereitgestellte Objekt in diesem Container.
	 * Es wird weiterhin nach jedem Durchlauf {@link #done(long)} aufgerufen.
	 */
	public void run(@Nullable ValueRunnable<E> vr) throws InterruptedException {
		if (null != vr) {
			if (lock()) {
				// Stays true if createItem or the use throws, so the resident item is dropped and
				// released.
				boolean exception = true;
				try {
					// Created under the lock, so only one thread at a time can create the resident
					// item.
					createResidentItem();
					long start = System.nanoTime();
					try {
						vr.run(mItem);
					}
					finally {
						// Runs even if the use throws, so every use is reported.
						done(System.nanoTime() - start);
					}
					exception = false;
				}
				finally {
					exceptionUnlock(exception);
				}
			}
			else {
				// Lock not obtained in time: a fresh item is used once and released at once. It is
				// never cached or registered.
				E current = createItem();
				try {
					long start = System.nanoTime();
					try {
						vr.run(current);
					}
					finally {
						done(System.nanoTime() - start);
					}
				}
				finally {
					releaseItem(current);
				}
			}
		}
	}

	public <X extends Exception> void runTask(@Nullable ValueTask<E,X> vt) throws X, InterruptedException {
		if (null != vt) {
			if (lock()) {
				boolean exception = true;
				try {
					createResidentItem();
					long start = System.nanoTime();
					try {
						vt.runValue(mItem);
					}
					finally {
						done(System.nanoTime() - start);
					}
					exception = false;
				}
				finally {
					exceptionUnlock(exception);
				}
			}
			else {
				E current = createItem();
				try {
					long start = System.nanoTime();
					try {
						vt.runValue(current);
					}
					finally {
						done(System.nanoTime() - start);
					}
				}
				finally {
					releaseItem(current);
				}
			}
		}
	}




	public void runRuntime(@Nullable ValueRunnable<E> vr) {
		if (null != vr) {
			boolean sc;
			try {
				// Unlike run, this method turns an interrupt while waiting for the lock into an
				// unchecked exception.
				sc = lock();
			}
			catch (InterruptedException ex) {
				throw new ThreadUtil.InterruptedRuntimeException(ex);
			}
			if (sc) {
				boolean exception = true;
				try {
					createResidentItem();
					long start = System.nanoTime();
					try {
						vr.run(mItem);
					}
					finally {
						done(System.nanoTime() - start);
					}
					exception = false;
				}
				finally {
					exceptionUnlock(exception);
				}
			}
			else {
				E current = createItem();
				try {
					long start = System.nanoTime();
					try {
						vr.run(current);
					}
					finally {
						done(System.nanoTime() - start);
					}
				}
				finally {
					releaseItem(current);
				}
			}
		}
	}

}
