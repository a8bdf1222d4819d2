package com.dormelio.jinx;

/**
 * Told of the messages of a conference and of the progress of sending.
 */
public interface MessageListener
{
   void onMessage(MessageEvent msg);

   void onTransmitStatus(TransmitStatusEvent evt);
}
