package com.dormelio.util;

/**
 * A named daemon thread, so background work never keeps the program alive.
 */
public class WorkerThread extends Thread
{
   public WorkerThread(Runnable task, String name)
   {
      super(task, name);
      setDaemon(true);
   }
}
