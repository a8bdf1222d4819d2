package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * A step of a call: 1 dialing, 2 connected (with the caller that won),
 * 3 starting TLS, 4 TLS up, 5 protocol negotiated, 6 joined.
 */
public class CallStatusEvent extends EventObject
{
   private final int state;
   private final Caller caller;

   public CallStatusEvent(Dialer source, int state, Caller caller)
   {
      super(source);
      this.state = state;
      this.caller = caller;
   }

   public int getState()
   {
      return state;
   }

   public Caller getCaller()
   {
      return caller;
   }
}
