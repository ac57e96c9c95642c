/*
 * Anything that can report an approximate count of jobs still pending.
 */
package ch.abacus.java.concurrent.jobs;

public interface JobQueueContainer {
	int approximateNumberOfPendingJobs();
}
