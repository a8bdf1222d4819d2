package com.dormelio.util.net;

/**
 * Proxy settings from the system properties com.dormelio.proxy.type (the
 * current method, "direct" when unset) and com.dormelio.proxy.METHOD.host,
 * .port and .options.
 */
public class ProxyUtils
{
   private static final String PREFIX = "com.dormelio.proxy.";

   public static String getCurrentProxyType()
   {
      return System.getProperty(PREFIX + "type", "direct");
   }

   public static String getHostForProxyType(String type)
   {
      return System.getProperty(PREFIX + type + ".host");
   }

   /**
    * @return the configured port, or -1
    */
   public static int getPortForProxyType(String type)
   {
      return Integer.getInteger(PREFIX + type + ".port", -1);
   }

   public static String getOptionsForProxyType(String type)
   {
      return System.getProperty(PREFIX + type + ".options");
   }
}
