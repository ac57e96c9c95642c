package ch.abacus.java;

/**
 * isLoaded lets callers check without triggering the load that get may perform.
 */
public interface LazyLoaded<T> extends Lazy<T>
{
	/**
	 * @return true if the value is already loaded.
	 */
	public boolean isLoaded();
}
