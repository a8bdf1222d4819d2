package com.dormelio.util.log;

import com.dormelio.util.Debug;

import java.util.Map;

/**
 * Writes log messages to the standard error stream.
 */
public class LogSupport
{
   public static void message(Object src, String method, String msg)
   {
      System.err.println(source(src) + "." + method + ": " + msg);
   }

   public static void exception(Object src, String method, Throwable t, boolean trace)
   {
      exception(src, method, t, trace, null);
   }

   /**
    * Log an exception with the extra fields that the ExTRASupport listeners
    * add to it.
    *
    * @param trace  true to log the stack trace too
    * @param msg    what was being done, or null
    */
   public static void exception(Object src, String method, Throwable t, boolean trace,
      String msg)
   {
      StringBuilder text = new StringBuilder(msg != null ? msg : t.toString());
      for (Map.Entry<String, String> field : ExTRASupport.report(src, t).getExtraFields().entrySet())
      {
         text.append("\n  ").append(field.getKey()).append(": ").append(field.getValue());
      }
      if (trace)
      {
         text.append('\n').append(Debug.getStackTrace(t));
      }
      message(src, method, text.toString());
   }

   private static String source(Object src)
   {
      return (src instanceof Class) ? ((Class<?>) src).getName() : src.getClass().getName();
   }
}
