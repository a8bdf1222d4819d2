package com.dormelio.util.log;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exception reporting: before an exception is logged, its listeners may add
 * extra fields that describe what the program was doing.
 */
public class ExTRASupport
{
   private static final List<ExceptionListener> listeners =
      new CopyOnWriteArrayList<ExceptionListener>();

   public static void addExceptionListener(ExceptionListener l)
   {
      listeners.add(l);
   }

   public static void removeExceptionListener(ExceptionListener l)
   {
      listeners.remove(l);
   }

   /**
    * Let every listener add its fields to a report of the exception.
    *
    * @return the report
    */
   static ExceptionEvent report(Object src, Throwable t)
   {
      ExceptionEvent ev = new ExceptionEvent(src, t);

      for (ExceptionListener l : listeners)
      {
         l.exceptionReported(ev);
      }
      return ev;
   }

   /**
    * Told of each reported exception.
    */
   public interface ExceptionListener
   {
      void exceptionReported(ExceptionEvent ev);
   }

   /**
    * A reported exception with the extra fields added to it.
    */
   public static class ExceptionEvent extends EventObject
   {
      private final Throwable throwable;
      private final Map<String, String> extra = new LinkedHashMap<String, String>();

      public ExceptionEvent(Object src, Throwable t)
      {
         super(src);
         throwable = t;
      }

      public Throwable getThrowable()
      {
         return throwable;
      }

      public Map<String, String> getExtraFields()
      {
         return extra;
      }
   }
}
