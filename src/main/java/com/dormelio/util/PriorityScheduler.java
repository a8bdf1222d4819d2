package com.dormelio.util;

/**
 * Decides when the entries of an {@link MTPriorityQueue} are due.
 */
public interface PriorityScheduler
{
   /**
    * @return milliseconds to wait before the entry is processed; 0 or less
    *         processes it now
    */
   long getProcessDelay(int pri, Object obj, long now);

   /**
    * Told after an entry has been processed.
    */
   void processingNotify(Object obj);
}
