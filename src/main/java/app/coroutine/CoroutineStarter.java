/*
 * Starts a coroutine by wrapping its continuation with Suspensions.intercepted and passing it to
 * e_2, with a unit outcome as the first resumption value. Any throwable raised while starting is
 * delivered to a completion as a failure outcome and then rethrown unchecked.
 * startCoroutineCancellableWithDefaults resolves a defaulted cancellation callback through a bit
 * mask before delegating to startCoroutineCancellable.
 */
package app.coroutine;

import continuation.Resumable;

import functions.BinaryFunction;
import functions.UnaryFunction;

import kotlinx.coroutines.internal.e_2;

import results.Outcome;
import results.Outcomes;
import results.UnitValue;

import suspension.Suspensions;

public final class CoroutineStarter {
    /**
     * Completes the continuation with a failure, then rethrows the same throwable through
     * sneakyThrow so that checked throwables escape without a throws clause; if resumeWith itself
     * throws, that throwable is rethrown instead.
     */
    private static final void resumeWithException(Resumable<?> completion, Throwable cause) {
        try {
            completion.resumeWith(Outcome.of(Outcomes.failure(cause)));
            throw cause;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void startCoroutine(Resumable<? super UnitValue> continuation, Resumable<?> fatalCompletion) {
        try {
            Resumable intercepted = Suspensions.intercepted(continuation);
            e_2.c(intercepted, Outcome.of(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable cause) {
            resumeWithException(fatalCompletion, cause);
        }
    }

    /**
     * The block is first bound to receiver and completion as a fresh continuation; a failure while
     * creating or starting it reaches completion as a failure and is also rethrown to the caller.
     */
    public static final <R, T> void startCoroutineCancellable(BinaryFunction<? super R, ? super Resumable<? super T>, ? extends Object> block, R receiver, Resumable<? super T> completion, UnaryFunction<? super Throwable, UnitValue> onCancellation) {
        try {
            Resumable intercepted = Suspensions.intercepted(Suspensions.createUnintercepted(block, receiver, completion));
            e_2.b(intercepted, Outcome.of(UnitValue.INSTANCE), onCancellation);
        } catch (Throwable cause) {
            resumeWithException(completion, cause);
        }
    }

    public static void startCoroutineCancellableWithDefaults(BinaryFunction block, Object receiver, Resumable completion, UnaryFunction onCancellation, int mask, Object unused) {
        // Bit value 4 in mask marks onCancellation as omitted, so it becomes null: mask 4 or 6
        // drops the passed callback, mask 2 keeps it. The last argument is never read.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
