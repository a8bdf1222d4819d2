package com.dormelio.jinx;

import java.util.EventObject;

/**
 * How far the download of a recording has come: bytes so far and in all,
 * and the time and index of the last whole entry downloaded.
 */
public class VCRBufferEvent extends EventObject
{
   private final long currentLength;
   private final long totalLength;
   private final long currentTime;
   private final long lastIndex;
   private final long totalTime;

   /**
    * @param totalLength   the content length, -1 when unknown, the final count once done
    */
   public VCRBufferEvent(VCRFile source, long currentLength, long totalLength, long currentTime,
      long lastIndex, long totalTime)
   {
      super(source);
      this.currentLength = currentLength;
      this.totalLength = totalLength;
      this.currentTime = currentTime;
      this.lastIndex = lastIndex;
      this.totalTime = totalTime;
   }

   public long getCurrentLength()
   {
      return currentLength;
   }

   public long getTotalLength()
   {
      return totalLength;
   }

   public long getCurrentTime()
   {
      return currentTime;
   }

   public long getLastMessageIndex()
   {
      return lastIndex;
   }

   public long getTotalTime()
   {
      return totalTime;
   }
}
