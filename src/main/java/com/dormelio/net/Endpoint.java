/*
 * Wraps one connected socket and passes each call through to it, so the rest of the library reads,
 * writes, tunes and closes a connection without holding the socket itself. Package code reaches
 * the raw socket through getSocket, which EndpointSecurity uses to layer TLS over it and to read
 * the peer's certificates.
 */
package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * One connected socket, plain or secure.
 */
public class Endpoint
{
   private final Socket socket;

   public Endpoint(Socket socket)
   {
      this.socket = socket;
   }

   /**
    * Package-private, so only com.dormelio.net code sees the socket.
    */
   Socket getSocket()
   {
      return socket;
   }

   public InputStream getInputStream() throws IOException
   {
      return socket.getInputStream();
   }

   public OutputStream getOutputStream() throws IOException
   {
      return socket.getOutputStream();
   }

   public void close() throws IOException
   {
      socket.close();
   }

   /**
    * Close, ignoring any error.
    */
   public void closeForce()
   {
      // The IOException is swallowed so cleanup code can close without a try block of its own.
      try
      {
         socket.close();
      }
      catch (IOException ex)
      {
         // closing anyway
      }
   }

   /**
    * A timeout of 0 lets reads block without limit; a positive value makes a blocked read throw
    * SocketTimeoutException.
    */
   public void setSoTimeout(int millis) throws SocketException
   {
      socket.setSoTimeout(millis);
   }

   public void setTcpNoDelay(boolean on) throws SocketException
   {
      socket.setTcpNoDelay(on);
   }

   public void setSendBufferSize(int size) throws SocketException
   {
      socket.setSendBufferSize(size);
   }

   public void setRecvBufferSize(int size) throws SocketException
   {
      socket.setReceiveBufferSize(size);
   }

   public InetAddress getInetAddress()
   {
      return socket.getInetAddress();
   }

   public int getPort()
   {
      return socket.getPort();
   }
}
