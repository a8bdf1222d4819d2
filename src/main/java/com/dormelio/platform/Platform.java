package com.dormelio.platform;

/**
 * Facts about the device the library runs on.
 */
public class Platform
{
   /**
    * @return one word naming this device, such as "Linux-amd64"
    */
   public static String getDeviceCode()
   {
      String code = System.getProperty("os.name") + "-" + System.getProperty("os.arch");
      return code.replaceAll("\\s+", "");
   }

   public static long currentTimeMillis()
   {
      return System.currentTimeMillis();
   }
}
