/*
 * Wraps the Lines list so every read and write runs under one reentrant lock that records its
 * owning thread. Ordinary methods lock, delegate to the superclass and unlock in finally.
 * Traversal methods instead ask isInSync() whether the caller already holds the lock; if not, they
 * hand out a view of clone(). Because the lock is reentrant, an action passed to forEach that
 * touches this list nests without blocking, and only the outermost unlock clears the recorded
 * owner.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.Lines;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class synchronises all {@link List} operations of {@link Lines}
 * on one {@link ReentrantLock}.
 * Iterators, spliterators, streams and sub lists work on a {@link #clone()}
 * unless they are requested by the thread currently holding the lock.
 */
public class SynchronousLines extends Lines {

	/** Records the thread holding it in {@link #mCurrentSyncThread}. */
	private final ReentrantLock SYNC = new ReentrantLock() {

		@Override
		public void lock() {
			super.lock();
			// This is set only after super.lock() returns, so the field names a thread only while
			// that thread owns the lock. A reentrant lock just writes the same value again.
			mCurrentSyncThread = Thread.currentThread();
		}

		@Override
		public void unlock() {
			// Cleared before the last release, while the field still belongs to this thread.
			if (getHoldCount() == 1) {
				// With reentry the hold count climbs. If forEach holds the lock once and its
				// action calls size(), the count becomes 2, so size()'s unlock sees 2 and keeps
				// the owner; forEach's own unlock then sees 1 and clears it.
				mCurrentSyncThread = null;
			}
			super.unlock();
		}
	};

	/**
	 * The thread currently holding {@link #SYNC}; lets overriding methods skip cloning.
	 */
	private Thread mCurrentSyncThread;

	/**
	 * Whether the current thread holds {@link #SYNC}.
	 */
	private boolean isInSync() {
		// This is read without locking. A thread finds its own reference here only between its own
		// lock and its final unlock, since it wrote and cleared the value itself, so any other
		// thread gets false.
		return mCurrentSyncThread == Thread.currentThread();
	}

	@Override
	public void addLines(@Nullable String text) {
		SYNC.lock();
		try { super.addLines(text); }
		finally {  SYNC.unlock();  }
	}

	@Override
	public boolean addNonEmpty(@Nullable String s) {
		SYNC.lock();
		try {
			return super.addNonEmpty(s);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void trimToSize() {
		SYNC.lock();
		try {
			super.trimToSize();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void ensureCapacity(int minCapacity) {
		SYNC.lock();
		try { super.ensureCapacity(minCapacity); }
		finally { SYNC.unlock(); }
	}

	@Override
	public int size() {
		// The value is current only while the lock is held; once this returns, other threads may
		// already have changed the size.
		SYNC.lock();
		try {
			return super.size();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean isEmpty() {
		SYNC.lock();
		try {
			return super.isEmpty();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {
		SYNC.lock();
		try {
			return super.contains(o);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public int indexOf(Object o) {
		SYNC.lock();
		try {
			return super.indexOf(o);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public int lastIndexOf(Object o) {
		SYNC.lock();
		try {
			return super.lastIndexOf(o);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public SynchronousLines clone() {
		SYNC.lock();
		try {
			// The cast throws ClassCastException unless super.clone() returns an instance of this
			// class. Holding the lock keeps writers out while super.clone() reads the list.
			return (SynchronousLines) super.clone();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	@Nonnull
	public Object[] toArray() {
		SYNC.lock();
		try {
			return super.toArray();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	@Nonnull
	public <T> T[] toArray(T[] a) {
		SYNC.lock();
		try { return super.toArray(a); }
		finally { SYNC.unlock(); }
	}

	@Override
	public String get(int index) {
		SYNC.lock();
		try {
			return super.get(index);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public String set(int index, String element) {
		SYNC.lock();
		try {
			return super.set(index, element);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean add(String s) {
		SYNC.lock();
		try {
			return super.add(s);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void add(int index, String element) {
		SYNC.lock();
		try { super.add(index, element); }
		finally { SYNC.unlock(); }
	}

	@Override
	public String remove(int index) {
		SYNC.lock();
		try {
			return super.remove(index);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		SYNC.lock();
		try {
			return super.remove(o);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void clear() {
		SYNC.lock();
		try {
			super.clear();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		SYNC.lock();
		try {
			return super.addAll(c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends String> c) {
		SYNC.lock();
		try {
			return super.addAll(index, c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		SYNC.lock();
		try {
			// A call from code that already holds SYNC only raises the hold count instead of
			// blocking.
			super.removeRange(fromIndex, toIndex);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		SYNC.lock();
		try {
			return super.removeAll(c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		SYNC.lock();
		try {
			return super.retainAll(c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	@Nonnull
	public ListIterator<String> listIterator(int index) {
		// A lock holder, such as an action inside forEach, gets the live iterator. Any other
		// caller gets one over clone(), which is taken under the lock and then used without it.
		return isInSync() ? super.listIterator(index) : clone().listIterator(index);
	}

	@Override
	@Nonnull
	public ListIterator<String> listIterator() {
		return isInSync() ? super.listIterator() : clone().listIterator();
	}

	@Override
	@Nonnull
	public Iterator<String> iterator() {
		return isInSync() ? super.iterator() : clone().iterator();
	}

	@Override
	@SuppressWarnings("SuspiciousSubListMethodCall")
	@Nonnull
	public List<String> subList(int fromIndex, int toIndex) {
		// This makes the same choice as the iterators. Outside the lock, the range is applied to
		// clone(), made at this call, so the indices are checked against the size at that moment.
		return isInSync()
				? super.subList(fromIndex, toIndex)
				: clone().subList(fromIndex, toIndex);
	}

	@Override
	public void forEach(Consumer<? super String> action) {
		// The lock is held for the whole traversal, so the action runs as the lock holder. Calls
		// it makes on this list re-enter, and iterator() or subList() inside it return live views.
		SYNC.lock();
		try {
			super.forEach(action);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public Spliterator<String> spliterator() {
		return isInSync() ? super.spliterator() : clone().spliterator();
	}

	@Override
	public boolean removeIf(Predicate<? super String> filter) {
		SYNC.lock();
		try {
			return super.removeIf(filter);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void replaceAll(UnaryOperator<String> operator) {
		SYNC.lock();
		try {
			super.replaceAll(operator);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public void sort(Comparator<? super String> c) {
		SYNC.lock();
		try {
			super.sort(c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean equals(Object o) {
		SYNC.lock();
		try {
			return super.equals(o);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public int hashCode() {
		SYNC.lock();
		try {
			return super.hashCode();
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public boolean containsAll(@Nonnull Collection<?> c) {
		SYNC.lock();
		try {
			return super.containsAll(c);
		}
		finally {
			SYNC.unlock();
		}
	}

	@Override
	public String toString() {
		SYNC.lock();
		try { return super.toString(); }
		finally { SYNC.unlock(); }
	}

	@Override
	public Stream<String> stream() {
		// spliterator() is called here, so for a thread outside the lock the clone is taken when
		// stream() is invoked, not when the terminal operation runs.
		return StreamSupport.stream(spliterator(), false);
	}

	@Override
	public Stream<String> parallelStream() {
		return StreamSupport.stream(spliterator(), true);
	}


	@SuppressWarnings("unused")
	@Nonnull
	public static SynchronousLines fromString(String string) {
		// The new instance is not yet shared, yet any overridden methods that
		// Lines.parseLinesString calls on it still take SYNC.
		SynchronousLines result = new SynchronousLines();
		Lines.parseLinesString(string, result);
		return result;
	}
}
