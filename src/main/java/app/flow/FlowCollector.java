package app.flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
   void emit(Object obj);

   /**
    * Same as emit, but takes a continuation argument as well.
    */
   Object emitSuspend(Object obj, Continuation<? super Unit> continuation);
}
