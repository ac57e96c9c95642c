/*
 * An AtomicReference<String> with null and emptiness checks, each working on one read of the
 * current value.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
@Reviewed("CR-ATK-207")
public final class AtomicString
        extends AtomicReference<String>
{
    public AtomicString(String initialValue) {
        super(initialValue);
    }

    public AtomicString() {
        super();
    }

    public boolean isNull() {
        return (get() == null);
    }

    public boolean isEmpty() {
        // Emptiness is decided by StringUtil.isEmpty on a single snapshot, so another thread may
        // change the value right after this returns.
        return StringUtil.isEmpty(get());
    }
}
