/*
 * Marks rejections by a poisoned job queue, so they can be told apart from other
 * RejectedExecutionExceptions.
 */
package ch.abacus.java.concurrent.jobs;

import java.util.concurrent.RejectedExecutionException;

public class JobQueueRejectedExecutionException extends RejectedExecutionException {

}
