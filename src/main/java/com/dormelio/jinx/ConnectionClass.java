package com.dormelio.jinx;

/**
 * A class of network connection and the bandwidths, in bytes a second, it allows.
 */
public class ConnectionClass
{
   /**
    * A local network: 10 Mbit/s each way.
    */
   public static final ConnectionClass LAN = new ConnectionClass(1250000, 1250000);

   private final int recv;
   private final int xmit;

   public ConnectionClass(int recvBandwidth, int xmitBandwidth)
   {
      recv = recvBandwidth;
      xmit = xmitBandwidth;
   }

   public int getRecvBandwidth()
   {
      return recv;
   }

   public int getXmitBandwidth()
   {
      return xmit;
   }
}
