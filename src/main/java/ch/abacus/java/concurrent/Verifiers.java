/*
 * Wraps objects in dynamic proxies whose Handler brackets every interface call with a Verifier's
 * pre and post, so misuse throws IllegalStateException at the call. The verify overloads wrap only
 * while TESTING is true and otherwise return the object itself; all combines several verifiers
 * into one.
 */
package ch.abacus.java.concurrent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 To verify concurrency requirements for not thread-safe classes. The following kinds of verification
 are supported:

 <ul>
 <li>{@code serialized()} requires that a wrapped object is not accessed concurrently by another thread.</li>
 <li>{@code same(ContextProvider)} ensures that a wrapped object is always accessed in the same context.
 It's up to the {@link ContextProvider} to decide on what it returns as context. Contexts are compared
 by reference.</li>
 <li>{@code Invariant} allows to add a check that runs before and after each call.</li>
 </ul>

 The {@code verify} methods only wrap when {@link #TESTING} is set.
 */
public final class Verifiers
{
    public static volatile boolean TESTING = false;

    private Verifiers() {}

    static
    {
        // The assignment sits inside assert, so it runs only when assertions are enabled for this
        // class, which turns TESTING on under -ea; the assert passes because the assigned value is
        // true.
        assert TESTING = true;
    }

    public static final ContextProvider THREAD = new ContextProvider()
    {
        @Override
        public Object currentContext()
        {
            return Thread.currentThread();
        }
    };

    public static Object wrap(Object wrap, Verifier with, Class<?>... intfs)
    {
        // The proxy implements only the given interfaces, so callers must use it through them, and
        // those interfaces must be visible from the wrapped object's class loader.
        return Proxy.newProxyInstance(wrap.getClass().getClassLoader(), intfs, new Handler(wrap, with));
    }

    public static <T> T wrap(T wrap, Class<T> intf, Verifier with)
    {
        return (T) wrap(wrap, with, intf);
    }

    public static <T> T wrap(T wrap, Class<T> intf, Verifier... with)
    {
        return wrap(wrap, intf, all(with));
    }

    public static Object verify(Object wrap, Verifier with, Class<?>... intfs)
    {
        return TESTING
                ? wrap(wrap, with, intfs)
                : wrap;
    }

    public static <T> T verify(T wrap, Class<T> intf, Verifier with)
    {
        return TESTING
                ? wrap(wrap, intf, with)
                : wrap;
    }

    public static <T> T verify(T wrap, Class<T> intf, Verifier... with)
    {
        return TESTING
                ? wrap(wrap, intf, all(with))
                : wrap;
    }

    public static Verifier all(final Verifier... verifiers)
    {
        return new Verifier()
        {
            @Override
            public void pre()
            {
                // pre runs in list order and post in reverse, nesting like brackets: for [a, b] a
                // call sees a.pre, b.pre, the call, b.post, a.post.
                for (int i = 0, n = verifiers.length; i < n; i++) verifiers[i].pre();
            }

            @Override
            public void post()
            {
                for (int i = verifiers.length - 1; i >= 0; i--) verifiers[i].post();
            }
        };
    }

    public static Verifier serialized()
    {
        return new Verifier()
        {
            // Counts nested entries so that the owning thread may re-enter the object, for example
            // through a callback.
            private final AtomicInteger useCount = new AtomicInteger();
            private volatile Thread inUseBy = null;

            @Override
            protected void pre()
            {
                final Thread current = Thread.currentThread();
                final int useCount = this.useCount.getAndIncrement();
                // For example, thread T enters: the count goes from 0 to 1 and inUseBy becomes T.
                // T re-enters: the count becomes 2, which is allowed. Thread U then finds count 2
                // with owner T and fails.
                if (0 == useCount) inUseBy = current;
                else if (current != inUseBy)
                {
                    // Undoes this call's increment before throwing, because Handler runs pre
                    // outside its try, so no post will balance it.
                    this.useCount.decrementAndGet();
                    throw new IllegalStateException("Not serialized." +
                                                    " In use by " + inUseBy +
                                                    ", but concurrently accessed by " + current);
                }
            }

            @Override
            protected void post()
            {
                // The last exit clears the owner so that any thread may enter next.
                if (0 == useCount.decrementAndGet()) inUseBy = null;
            }
        };
    }

    /**
     Ensures that in the given domain the context never changed.
     */
    public static Verifier same(final ContextProvider context)
    {
        return new Verifiers.Invariant()
        {
            // Stays null until the first non-null context is seen, so calls made in a null context
            // before that are accepted.
            private Object desiredContext = null;

            @Override
            public void check()
            {
                final Object currentContext = context.currentContext();

                if (desiredContext != currentContext)
                {
                    if (null != desiredContext)
                    {
                        throw new IllegalStateException("Not in same context." +
                                                        " First used in " + desiredContext +
                                                        ", but now accessed in " + currentContext);
                    }
                    else desiredContext = currentContext;
                }
            }
        };
    }

    public interface ContextProvider
    {
        Object currentContext();
    }

    /**
     Returns the current value of a given {@link ThreadLocal}.
     */
    public static final class ThreadLocalContext
            implements ContextProvider
    {
        private final ThreadLocal<?> mThreadLocal;

        public ThreadLocalContext(final ThreadLocal<?> pThreadLocal)
        {
            mThreadLocal = pThreadLocal;
        }

        @Override
        public Object currentContext()
        {
            // The context is this thread's value of the ThreadLocal, so each thread may see a
            // different one.
            return mThreadLocal.get();
        }
    }

    public static abstract class Verifier
    {
        protected abstract void pre();

        protected abstract void post();
    }

    public static abstract class Invariant
            extends Verifier
    {
        @Override
        protected final void pre()
        {
            check();
        }

        @Override
        protected final void post()
        {
            check();
        }

        protected abstract void check();
    }

    static final class Handler
            implements InvocationHandler
    {
        private final Object mWrapped;
        private final Verifier mWrapper;

        public Handler(final Object wrap, final Verifier with)

        {
            mWrapped = wrap;
            mWrapper = with;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            mWrapper.pre();
            try
            {
                // Reflection wraps exceptions thrown by the target; unwrapping rethrows the
                // target's own exception, so callers see what they would see without the proxy.
                return method.invoke(mWrapped, args);
            }
            catch (InvocationTargetException te)
            {
                throw te.getCause();
            }
            finally
            {
                // Runs in finally so post happens even when the target throws.
                mWrapper.post();
            }
        }
    }
}
