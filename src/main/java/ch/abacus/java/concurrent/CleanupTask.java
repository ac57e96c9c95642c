package ch.abacus.java.concurrent;

/**
 * A task that can be serialized based on a category.*/
interface CleanupTask
        extends Task
{
    CleanupTaskCategory category();

    /**
     * Upper bound for one run. The executor's watchdog uses the smaller of this and its own limit.
     */
    long maxExpectedRuntimeMs();
}
