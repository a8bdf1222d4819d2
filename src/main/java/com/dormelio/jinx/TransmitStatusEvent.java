package com.dormelio.jinx;

/**
 * The progress of sending a message.
 */
public class TransmitStatusEvent
{
   private boolean complete = false;

   public void setTransmitComplete()
   {
      complete = true;
   }

   public boolean isTransmitComplete()
   {
      return complete;
   }
}
