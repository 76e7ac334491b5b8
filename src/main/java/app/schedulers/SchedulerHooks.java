/*
 * Wraps scheduler creation and decoration with optional global hooks. When a hook is set, it
 * transforms the scheduler or the Callable. Otherwise the scheduler passes through unchanged, or
 * the Callable runs directly. Null inputs and null results throw, and any failure is rethrown
 * through ContactRepository.propagate.
 */
package app.schedulers;

import reactive.HuntRepository;

import errors.ContactRepository;

import functions.Hook;

import java.util.concurrent.Callable;

public final class SchedulerHooks {

    /**
     * Volatile, so a hook set on one thread is seen by others; each method reads it once into a
     * local variable.
     */
    private static volatile Hook<Callable<HuntRepository>, HuntRepository> onCallableScheduler;
    private static volatile Hook<HuntRepository, HuntRepository> onScheduler;

    /**
     * Any Throwable from the hook goes through ContactRepository.propagate, and its result is
     * thrown.
     */
    static <T, R> R applyHook(Hook<T, R> hookSubscribe, T t) {
        try {
            return hookSubscribe.apply(t);
        } catch (Throwable ex) {
            throw ContactRepository.propagate(ex);
        }
    }

    static HuntRepository applyCallableHook(Hook<Callable<HuntRepository>, HuntRepository> h, Callable<HuntRepository> c) {
        HuntRepository r = applyHook(h, c);
        if (r == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return r;
    }

    public static HuntRepository decorateScheduler(HuntRepository s) {
        if (s == null) {
            throw new NullPointerException("scheduler == null");
        }

        Hook<HuntRepository, HuntRepository> h = onScheduler;
        // With no hook set, the scheduler is returned unchanged.
        return h == null ? s : applyHook(h, s);
    }

    public static HuntRepository initScheduler(Callable<HuntRepository> c) {
        if (c == null) {
            throw new NullPointerException("scheduler == null");
        }

        Hook<Callable<HuntRepository>, HuntRepository> h = onCallableScheduler;

        // With no hook set, the Callable is called here, with the same null-result check as the
        // hooked path.
        if (h == null) {
            return callDirect(c);
        }

        return applyCallableHook(h, c);
    }

    static HuntRepository callDirect(Callable<HuntRepository> c) {
        try {
            HuntRepository d = c.call();
            if (d == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return d;
        } catch (Throwable ex) {
            throw ContactRepository.propagate(ex);
        }
    }

}
