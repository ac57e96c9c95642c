/*
 * Sums the approximate pending-job counts of a changeable group of containers, so that several
 * queues or environments can be watched as one, for example by a size throttle; an empty group
 * reports zero.
 */
package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.New;

import java.util.Arrays;
import java.util.Collection;

public final class JobQueueContainers implements JobQueueContainer {
	private final Collection<JobQueueContainer> mContainers = New.collection();
	
	public JobQueueContainers() {}
	
	public JobQueueContainers(JobQueueContainer... containers) {
		mContainers.addAll(Arrays.asList(containers));		
	}
	
	public void add(JobQueueContainer container) {
		mContainers.add(container);
	}
	
	public void remove(JobQueueContainer container) {
		mContainers.remove(container);
	}
	
	@Override
	public int approximateNumberOfPendingJobs() {
		int sum = 0;
		for (JobQueueContainer c : mContainers) {
			sum += c.approximateNumberOfPendingJobs();
		}
		return sum;
	}
}
