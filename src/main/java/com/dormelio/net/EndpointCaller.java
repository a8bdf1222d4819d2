package com.dormelio.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Opens endpoints, directly or through a proxy.
 */
public class EndpointCaller
{
   public static Endpoint direct(String host, int port) throws IOException
   {
      return new Endpoint(new Socket(host, port));
   }

   /**
    * Open a tunnel to host and port through a proxy. The method "http" asks
    * the proxy for it with an HTTP CONNECT.
    *
    * @param options   further options of the method; "http" takes none
    */
   public static Endpoint tunnel(String host, int port, String proxyHost, int proxyPort,
      String method, String options) throws IOException
   {
      if (!"http".equals(method))
      {
         throw new IOException("Unsupported proxy method: " + method);
      }
      if (proxyHost == null || proxyPort <= 0)
      {
         throw new IOException("No proxy configured for method " + method);
      }
      Socket socket = new Socket(proxyHost, proxyPort);
      try
      {
         OutputStream out = socket.getOutputStream();
         String target = host + ":" + port;
         out.write(("CONNECT " + target + " HTTP/1.0\r\nHost: " + target + "\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
         out.flush();

         // read the reply through its blank line, a byte at a time so nothing of the tunnel is taken
         InputStream in = socket.getInputStream();
         ByteArrayOutputStream reply = new ByteArrayOutputStream();
         while (!reply.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
         {
            int chr = in.read();
            if (chr < 0)
            {
               throw new IOException("Proxy closed the connection");
            }
            reply.write(chr);
         }
         String status = reply.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
         if (!status.matches("HTTP/\\d\\.\\d 200( .*)?"))
         {
            throw new IOException("Proxy refused the tunnel: " + status);
         }
         return new Endpoint(socket);
      }
      catch (IOException ex)
      {
         socket.close();
         throw ex;
      }
   }
}
