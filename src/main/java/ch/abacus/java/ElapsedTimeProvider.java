package ch.abacus.java;

/**
 * Source of the current time in nanoseconds, e.g. for {@link TimeLine}. Values of one provider can
 * be compared and subtracted; values of different providers cannot.
 */
@FunctionalInterface
public interface ElapsedTimeProvider {

    /**
     * The wall clock ({@link System#currentTimeMillis()}) in nanoseconds since the epoch, so with a
     * resolution of one millisecond. It jumps when the system clock is set.
     */
    ElapsedTimeProvider SYSTEM = () -> System.currentTimeMillis() * 1_000_000L;

    /**
     * {@link System#nanoTime()}: high resolution and never set back, but with an arbitrary origin.
     */
    ElapsedTimeProvider SYSTEM_NANOS = System::nanoTime;

    /**
     * @return the current time in nanoseconds
     */
    long currentTimeNanos();
}
