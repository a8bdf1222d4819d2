package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.platform.Platform;
import com.dormelio.util.WorkerThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The connector of a joined conference. It reads the server's membership
 * frames (address, UTF name, state byte), paced to the receive bandwidth,
 * and fires each as a connection status change.
 */
public class NetworkTransceiver extends Connector implements Runnable
{
   private Endpoint endpoint = null;
   private short address;
   private String name;
   private volatile int recvBandwidth;
   private volatile long lastFrame = -1L;
   private volatile boolean closed = false;

   // bytes read since paceStart, to keep reading within the receive bandwidth
   private long paceStart;
   private long paceBytes;

   /**
    * @param listener  a connection listener to add, or null
    */
   public NetworkTransceiver(ConnectionListener listener)
   {
      if (listener != null)
      {
         addConnectionListener(listener);
      }
   }

   /**
    * Take over the endpoint of a joined conference.
    *
    * @param address   the address the server gave this member
    * @param recv      receive bandwidth in bytes a second
    * @param xmit      send bandwidth in bytes a second
    */
   public void connect(Endpoint ep, short address, String name, int recv, int xmit)
      throws IOException
   {
      ep.setSoTimeout(0);
      endpoint = ep;
      this.address = address;
      this.name = name;
      lastFrame = Platform.currentTimeMillis();
      setConnectionSpeed(xmit, recv);
   }

   /**
    * Set the bandwidths in bytes a second. A transceiver sends nothing, so only recv is used.
    */
   public synchronized void setConnectionSpeed(int xmit, int recv)
   {
      recvBandwidth = recv;
      paceStart = Platform.currentTimeMillis();
      paceBytes = 0;
   }

   /**
    * Start reading the conference.
    */
   public void enable()
   {
      new WorkerThread(this, "Transceiver " + name).start();
   }

   /**
    * @return milliseconds since the last frame arrived, -1 once disconnected
    */
   public long getLastMessageInterval()
   {
      return closed ? -1L : Platform.currentTimeMillis() - lastFrame;
   }

   public void run()
   {
      try
      {
         DataInputStream in = new DataInputStream(endpoint.getInputStream());
         while (true)
         {
            short from = in.readShort();
            String member = in.readUTF();
            byte state = in.readByte();
            pace(5 + member.getBytes(StandardCharsets.UTF_8).length);
            if (closed)
            {
               return;
            }
            lastFrame = Platform.currentTimeMillis();
            // a member that connects leaves the disconnected state, one that disconnects the connected
            fireConnectionStatusChanged(from, member, state, (byte) (state == 2 ? 3 : 2), (byte) 0,
               null);
         }
      }
      catch (IOException | InterruptedException ex)
      {
         disconnect();
      }
   }

   /**
    * Wait until reading the bytes keeps within the receive bandwidth.
    */
   private void pace(int bytes) throws InterruptedException
   {
      long due;
      synchronized (this)
      {
         paceBytes += bytes;
         due = paceStart + paceBytes * 1000L / recvBandwidth;
      }
      long wait = due - Platform.currentTimeMillis();
      if (wait > 0)
      {
         Thread.sleep(wait);
      }
   }

   /**
    * Close the connection, and tell the listeners once.
    */
   public void disconnect()
   {
      synchronized (this)
      {
         if (closed || endpoint == null)
         {
            return;
         }
         closed = true;
      }
      endpoint.closeForce();
      fireConnectionStatusChanged(address, name, (byte) 3, (byte) 2, (byte) 0, null);
   }
}
