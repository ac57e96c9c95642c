package ch.abacus.java.concurrent;

/**
 * Implements a generic pool.
 *
 * @param <E> The element type.*/
public interface BlockingPool<E>
{
    /**
     * Borrow an element from this pool.
     *
     * @return An element.
     * @throws InterruptedException When wait for an element was interrupted.*/
    public E borrow()
            throws InterruptedException;

    /**
     * Hand over an element to this pool.
     *
     * @param e An element.*/
    public void giveBack(E e);
}
