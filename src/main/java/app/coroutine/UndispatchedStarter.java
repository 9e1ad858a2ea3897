/*
 * Runs a suspending block directly on the calling thread instead of dispatching it.
 * startUndispatchedCoroutine invokes the block with a probed completion inside a context state set
 * by a0_2 and restored afterwards, then resumes that completion unless the block reported
 * suspension. startUndispatchedResult invokes the block with the scope as its continuation and
 * turns an immediate result into a returned value, a thrown exception or the suspended marker.
 */
package app.coroutine;

import checks.TypeChecks;

import continuation.ExecutionContext;
import continuation.Resumable;

import debug.Probes;

import functions.BinaryFunction;

import jobs.ExceptionalCompletion;
import jobs.JobStates;

import kotlinx.coroutines.internal.a0_2;
import kotlinx.coroutines.internal.v_2;

import results.Outcome;
import results.Outcomes;

import suspension.Suspensions;

public final class UndispatchedStarter {
    public static final <R, T> void startUndispatchedCoroutine(BinaryFunction<? super R, ? super Resumable<? super T>, ? extends Object> block, R receiver, Resumable<? super T> completion) {
        Object result;
        Resumable probed = Probes.probeCreated(completion);
        try {
            ExecutionContext context = completion.getContext();
            // The returned state is handed back in the finally block, so the context is restored
            // even when the block throws.
            Object oldState = a0_2.c(context, null);
            try {
                result = ((BinaryFunction) TypeChecks.checkFunctionArity(block, 2)).invoke(receiver, probed);
            } finally {
                a0_2.a(context, oldState);
            }
        } catch (Throwable cause) {
            // A throwable from the block or from the context calls completes the continuation with
            // a failure; returning here avoids a second resume below.
            result = Outcomes.failure(cause);
            probed.resumeWith(Outcome.of(result));
            return;
        }
        // The suspended marker means the block resumes the continuation itself later, so only a
        // direct result is delivered now.
        if (result != Suspensions.suspendedMarker()) {
            probed.resumeWith(Outcome.of(result));
        }
    }

    public static final <T, R> Object startUndispatchedResult(v_2<? super T> scope, R receiver, BinaryFunction<? super R, ? super Resumable<? super T>, ? extends Object> block) {
        Object result;
        try {
            result = ((BinaryFunction) TypeChecks.checkFunctionArity(block, 2)).invoke(receiver, scope);
        } catch (Throwable cause) {
            // A throwing block is wrapped as an exceptional completion so it passes through the
            // same scope.Z handling as a normal result.
            result = new ExceptionalCompletion(cause, false, 2, null);
        }
        if (result != Suspensions.suspendedMarker()) {
            Object state = scope.Z(result);
            // PENDING from scope.Z means no result can be returned yet, so the caller gets the
            // suspended marker; an exceptional state is rethrown unchecked and any other state is
            // unboxed and returned.
            if (state != JobStates.PENDING) {
                if (state instanceof ExceptionalCompletion) {
                    throw sneakyThrow(((ExceptionalCompletion) state).cause);
                }
                return JobStates.unbox(state);
            }
        }
        return Suspensions.suspendedMarker();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
