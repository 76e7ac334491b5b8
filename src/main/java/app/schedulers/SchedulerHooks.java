/*
 * Wraps scheduler creation and decoration with optional global hooks. When a hook is set, it
 * transforms the scheduler or the Callable. Otherwise the scheduler passes through unchanged, or
 * the Callable runs directly. Null inputs and null results throw, and any failure is rethrown
 * through ExceptionHelper.wrapOrThrow.
 */
package app.schedulers;

import io.reactivex.Scheduler;

import io.reactivex.internal.util.ExceptionHelper;

import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public final class SchedulerHooks {

    /**
     * Volatile, so a hook set on one thread is seen by others; each method reads it once into a
     * local variable.
     */
    private static volatile Function<Callable<Scheduler>, Scheduler> onCallableScheduler;
    private static volatile Function<Scheduler, Scheduler> onScheduler;

    /**
     * Any Throwable from the hook goes through ExceptionHelper.wrapOrThrow, and its result is
     * thrown.
     */
    static <T, R> R applyHook(Function<T, R> hookSubscribe, T t) {
        try {
            return hookSubscribe.apply(t);
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    static Scheduler applyCallableHook(Function<Callable<Scheduler>, Scheduler> h, Callable<Scheduler> c) {
        Scheduler r = applyHook(h, c);
        if (r == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return r;
    }

    public static Scheduler decorateScheduler(Scheduler s) {
        if (s == null) {
            throw new NullPointerException("scheduler == null");
        }

        Function<Scheduler, Scheduler> h = onScheduler;
        // With no hook set, the scheduler is returned unchanged.
        return h == null ? s : applyHook(h, s);
    }

    public static Scheduler initScheduler(Callable<Scheduler> c) {
        if (c == null) {
            throw new NullPointerException("scheduler == null");
        }

        Function<Callable<Scheduler>, Scheduler> h = onCallableScheduler;

        // With no hook set, the Callable is called here, with the same null-result check as the
        // hooked path.
        if (h == null) {
            return callDirect(c);
        }

        return applyCallableHook(h, c);
    }

    static Scheduler callDirect(Callable<Scheduler> c) {
        try {
            Scheduler d = c.call();
            if (d == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return d;
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

}
