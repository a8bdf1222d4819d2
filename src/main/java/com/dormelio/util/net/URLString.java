package com.dormelio.util.net;

/**
 * A URL held as its parts: protocol, host, port and path.
 */
public class URLString
{
   private final String protocol;
   private final String host;
   private int port;
   private final String path;

   public URLString(String protocol, String host, int port, String path)
   {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.path = path;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public String getHost()
   {
      return host;
   }

   public int getPort()
   {
      return port;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   public String getPath()
   {
      return path;
   }

   /**
    * @return the name the path gives, without its leading "/"; null when empty
    */
   public String getName()
   {
      String name = (path != null && path.startsWith("/")) ? path.substring(1) : path;
      return (name == null || name.length() == 0) ? null : name;
   }
}
