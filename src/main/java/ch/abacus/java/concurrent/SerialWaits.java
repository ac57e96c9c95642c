package ch.abacus.java.concurrent;

import ch.abacus.java.IntUtil;

import java.util.concurrent.TimeUnit;

/**
 * Prozessiert nacheinander {@link InterruptedException}-werfende
 * blockierende Operationen, die sich eine gemeinsame, ab Erzeugung der Instanz
 * laufende Gesamtwartezeit teilen. Ist diese aufgebraucht, liefert
 * {@link #await(Waitable)} {@code false}, ohne zu warten.
 */
public class SerialWaits {

	private final long mWaitTime;

	private final long mStartedAt = System.currentTimeMillis();

	public SerialWaits(long waitTimeMillis) {
		mWaitTime = waitTimeMillis;
	}

	public boolean await(Waitable waitable) throws InterruptedException {
		long now = System.currentTimeMillis();
		long elapsed = IntUtil.distanceLong(mStartedAt, now);
		// The budget runs from construction and is shared across calls: with 500 ms total and 200
		// ms already gone, the next wait gets at most 300 ms.
		long remaining = mWaitTime - elapsed;
		// Exactly zero remaining still calls the waitable, with a zero timeout.
		return remaining < 0
				? false
				: waitable.await(remaining, TimeUnit.MILLISECONDS);
	}
}
