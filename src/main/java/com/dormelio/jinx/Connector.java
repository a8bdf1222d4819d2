package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of conference messages and connection status changes, and the
 * listeners it hands them to.
 */
public abstract class Connector
{
   private final List<TypedListener> messageListeners = new CopyOnWriteArrayList<TypedListener>();
   private final List<ConnectionListener> connectionListeners =
      new CopyOnWriteArrayList<ConnectionListener>();

   /**
    * Break the connection.
    */
   public abstract void disconnect();

   /**
    * Add a listener for the messages of one type, or of every type when type is 0.
    */
   public void addMessageListener(byte type, MessageListener l)
   {
      messageListeners.add(new TypedListener(type, l));
   }

   public void addConnectionListener(ConnectionListener l)
   {
      connectionListeners.add(l);
   }

   protected void fireOnMessage(MessageEvent msg)
   {
      for (TypedListener entry : messageListeners)
      {
         if (entry.type == 0 || entry.type == msg.getType())
         {
            try
            {
               entry.listener.onMessage(msg);
            }
            catch (RuntimeException ex)
            {
               LogSupport.exception(this, "fireOnMessage", ex, true);
            }
         }
      }
   }

   /**
    * Tell every message listener how sending goes.
    */
   protected void fireOnTranmitStatus(TransmitStatusEvent evt)
   {
      for (TypedListener entry : messageListeners)
      {
         try
         {
            entry.listener.onTransmitStatus(evt);
         }
         catch (RuntimeException ex)
         {
            LogSupport.exception(this, "fireOnTranmitStatus", ex, true);
         }
      }
   }

   protected void fireConnectionStatusChanged(short address, String name, byte state,
      byte oldState, byte flags, Object data)
   {
      for (ConnectionListener l : connectionListeners)
      {
         try
         {
            l.connectionStatusChanged(address, name, state, oldState, flags, data);
         }
         catch (RuntimeException ex)
         {
            LogSupport.exception(this, "fireConnectionStatusChanged", ex, true);
         }
      }
   }

   /**
    * A message listener and the message type it wants.
    */
   private static class TypedListener
   {
      final byte type;
      final MessageListener listener;

      TypedListener(byte type, MessageListener listener)
      {
         this.type = type;
         this.listener = listener;
      }
   }
}
