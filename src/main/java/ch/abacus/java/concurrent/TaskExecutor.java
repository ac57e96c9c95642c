package ch.abacus.java.concurrent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eine angedachte Klasse, die Hilfestellungen für das Ausführen von
 * {@link Task Tasks} geben kann.     
 */
class TaskExecutor {
	
	private static final Logger 
			LOGGER = Logger.getLogger(TaskExecutor.class.getName());
			
	
	/**
	 * Führt {@link Task#run()} aus und loggt etwaige Throwables in der spezifizierten Logger-Instanz.
	 * @return ob {@link Task#run()} ohne Exception vollzogen werden konnte. 
	 */
	public static boolean tryToRun(final Logger logger, Task task) {
		// The constructor does not check its logger. A null logger only fails here, when a task is
		// run.
		if (null == logger) {
			throw new IllegalArgumentException();
		}
		try {
			task.run();
			return true;
		}
		catch (Throwable t) {
			logUncaught(logger, t);
			return false;
		}
	}

	/**
	 * Loggt Throwables in der spezifizierten Logger-Instanz.
	 */
	public static void logUncaught(final Logger logger, Throwable throwable) {
		logger.log(Level.SEVERE, "Uncaught exception in thread " + 
				Thread.currentThread().getName(), throwable);
	}
	
	
	
	private final Logger logger;
	
	/**
	 * Erzeugt die Instanz mit dem angegebenen Logger für auftretende Throwables.
	 */
	public TaskExecutor(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Zur Vereinfachung. Setzt {@link #LOGGER} als den Logger ein.
	 */
	public TaskExecutor() {
		this(LOGGER);
	}

	protected final Logger logger() {
		return logger;
	}

	/**
	 * Führt {@link Task#run()} in einem Daemon-Thread mit
	 * {@link #tryToRun(Task)} aus und lässt die Exceptions daraus in der internen Logger-Instanz protokollieren.
	 */	
	protected final void runAsDaemon(String name, final Task task) {
		Thread t = new Thread(name) {
			@Override
			public void run() {
				tryToRun(task);
			} 
		};
		// A daemon thread, so a task that is still running does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Führt den übergebenen {@link Task} aus und reicht Throwables an
	 * {@link #logUncaught(Throwable)} weiter.
	 * @return ob {@link Task#run()} ohne Exception vollzogen werden konnte.
	 */
	protected final boolean tryToRun(final Task task) {
		return tryToRun(logger, task);
	}
	
	/**
	 * Reicht {@link #logUncaught(Logger, Throwable)} an die interne
	 * Logger-Instanz weiter. 
	 */
	protected final void logUncaught(Throwable t) {
		logUncaught(logger, t);
	}
	
	
	
}
