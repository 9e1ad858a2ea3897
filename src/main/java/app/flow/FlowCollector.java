/*
 * Declares emitting a value directly or with a Kotlin continuation.
 */
package app.flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
   void emit(Object value);

   Object emitSuspend(Object value, Continuation<? super Unit> continuation);
}
