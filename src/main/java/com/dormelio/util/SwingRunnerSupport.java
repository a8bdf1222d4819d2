package com.dormelio.util;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks on the event dispatch thread.
 */
public class SwingRunnerSupport
{
   /**
    * Run the task on the event dispatch thread and wait until it is done;
    * on that thread it runs at once.
    */
   public static void invokeAndWait(Runnable task) throws InterruptedException
   {
      if (EventQueue.isDispatchThread())
      {
         task.run();
         return;
      }
      try
      {
         EventQueue.invokeAndWait(task);
      }
      catch (InvocationTargetException ex)
      {
         throw new RuntimeException(ex.getCause());
      }
   }
}
