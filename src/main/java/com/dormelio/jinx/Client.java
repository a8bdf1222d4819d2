package com.dormelio.jinx;

/**
 * A client of a conference. It listens to its connector and hands every
 * message and status change on to the listeners added on the client.
 */
public abstract class Client implements MessageListener, ConnectionListener
{
   /**
    * The connector the client gets its conference from.
    */
   protected Connector connector = null;

   private ConferenceName conferenceName = null;

   // the listeners added on the client, held and fired as a connector holds its own
   private final Connector listeners = new Connector()
   {
      public void disconnect()
      {
      }
   };

   public void setConferenceName(ConferenceName name)
   {
      conferenceName = name;
   }

   public ConferenceName getConferenceName()
   {
      return conferenceName;
   }

   public void addMessageListener(byte type, MessageListener l)
   {
      listeners.addMessageListener(type, l);
   }

   public void addConnectionListener(ConnectionListener l)
   {
      listeners.addConnectionListener(l);
   }

   public void onMessage(MessageEvent msg)
   {
      listeners.fireOnMessage(msg);
   }

   public void onTransmitStatus(TransmitStatusEvent evt)
   {
      listeners.fireOnTranmitStatus(evt);
   }

   public void connectionStatusChanged(short address, String name, byte state, byte oldState,
      byte flags, Object data)
   {
      listeners.fireConnectionStatusChanged(address, name, state, oldState, flags, data);
   }
}
