package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.util.LinkedList;

/**
 * A queue whose worker thread takes the entries in order, each when its
 * {@link PriorityScheduler} says it is due.
 */
public class MTPriorityQueue implements Runnable
{
   private final LinkedList<Object> entries = new LinkedList<Object>();
   private final QueuedProcessor processor;
   private final PriorityScheduler scheduler;
   private final Thread thread;
   private boolean stopped = false;
   private boolean drain = false;

   /**
    * Create the queue and start its worker thread.
    */
   public MTPriorityQueue(String name, QueuedProcessor processor, PriorityScheduler scheduler)
   {
      this.processor = processor;
      this.scheduler = scheduler;
      thread = new WorkerThread(this, name);
      thread.start();
   }

   /**
    * Add an entry at the end of the queue.
    */
   public synchronized void process(Object data)
   {
      entries.add(data);
      notifyAll();
   }

   /**
    * Drop every pending entry.
    */
   public synchronized void clear()
   {
      entries.clear();
      notifyAll();
   }

   /**
    * Drop every pending entry and interrupt the worker. Called from the
    * worker itself it does not interrupt.
    */
   public synchronized void clearAndInterrupt()
   {
      clear();
      if (Thread.currentThread() != thread)
      {
         thread.interrupt();
      }
   }

   /**
    * Stop the worker, waiting at most millis for it to end. Called from the
    * worker itself it does not wait.
    *
    * @param drain  true to process the pending entries first
    */
   public void stop(boolean drain, long millis)
   {
      synchronized (this)
      {
         stopped = true;
         this.drain = drain;
         notifyAll();
      }
      if (Thread.currentThread() != thread)
      {
         try
         {
            thread.join(millis);
         }
         catch (InterruptedException ex)
         {
            Thread.currentThread().interrupt();
         }
      }
   }

   public void run()
   {
      while (true)
      {
         Object data;
         synchronized (this)
         {
            try
            {
               while (true)
               {
                  if (stopped && (!drain || entries.isEmpty()))
                  {
                     return;
                  }
                  if (entries.isEmpty())
                  {
                     wait();
                     continue;
                  }
                  long delay = scheduler.getProcessDelay(0, entries.getFirst(),
                     Platform.currentTimeMillis());
                  if (delay <= 0)
                  {
                     break;
                  }
                  wait(delay);
               }
            }
            catch (InterruptedException ex)
            {
               continue;
            }
            data = entries.removeFirst();
         }
         processor.process(data, null);
         scheduler.processingNotify(data);
      }
   }
}
