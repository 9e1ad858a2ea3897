package app.flow;

import o2.t_2;

import q2.d_2;

public interface FlowCollector {
   void emit(Object obj);

   /**
    * Same as emit, but takes a continuation argument as well.
    */
   Object emitSuspend(Object obj, d_2<? super t_2> continuation);
}
