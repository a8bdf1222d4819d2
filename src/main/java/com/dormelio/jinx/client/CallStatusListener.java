package com.dormelio.jinx.client;

/**
 * Told of the progress of a call.
 */
public interface CallStatusListener
{
   void callStatusChanged(CallStatusEvent evt);
}
