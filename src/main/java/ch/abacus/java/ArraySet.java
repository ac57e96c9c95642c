package ch.abacus.java;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This class is not the most performant class!
 * <p>
 * The elements are kept in an {@link ArrayList}, so lookups are linear.
 * </p>
 */
public class ArraySet<T> extends AbstractSet<T> {

    private final ArrayList<T> mList = new ArrayList<>();

    /**
     * Duplicates are detected with equals() through a linear scan, so add() costs O(n); an equal
     * element already present is kept and false is returned.
     */
    @Override
    public boolean add(T t) {
        if (mList.contains(t)) {
            return false;
        }
        mList.add(t);
        return true;
    }

    @Nonnull
    @Override
    public Iterator<T> iterator() {
        return mList.iterator();
    }

    @Override
    public int size() {
        return mList.size();
    }
}
