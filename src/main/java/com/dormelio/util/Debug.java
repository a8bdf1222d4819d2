package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debugging helpers. Lock tracing is switched on by the system property
 * com.dormelio.debug.locks.
 */
public class Debug
{
   /**
    * Trace that a method is about to take a lock.
    */
   public static void lockEnter(Object src, String method, String name, Object lock)
   {
      traceLock(src, method, "entering", name, lock);
   }

   /**
    * Trace that a method has released a lock.
    */
   public static void lockLeave(Object src, String method, String name, Object lock)
   {
      traceLock(src, method, "left", name, lock);
   }

   private static void traceLock(Object src, String method, String what, String name, Object lock)
   {
      if (Boolean.getBoolean("com.dormelio.debug.locks"))
      {
         LogSupport.message(src, method, what + " lock " + name + " @"
            + Integer.toHexString(System.identityHashCode(lock)) + " on "
            + Thread.currentThread().getName());
      }
   }

   /**
    * @return the stack trace of the throwable as text
    */
   public static String getStackTrace(Throwable t)
   {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw, true));
      return sw.toString();
   }
}
