package com.dormelio.jinx;

/**
 * A client that is attached to the transceiver of a joined conference.
 */
public abstract class AttachableClient extends Client
{
   /**
    * Take the conference from the transceiver.
    */
   public void attach(NetworkTransceiver tx)
   {
      connector = tx;
      tx.addMessageListener((byte) 0, this);
      tx.addConnectionListener(this);
   }

   /**
    * Break the connection with the server.
    */
   public void hangup()
   {
      if (connector != null)
      {
         connector.disconnect();
         connector = null;
      }
   }
}
