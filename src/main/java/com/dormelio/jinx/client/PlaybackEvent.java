package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * The state of a playback: the recording's total time, the time downloaded
 * so far and the time of the message last played, in milliseconds.
 */
public class PlaybackEvent extends EventObject
{
   private final long totalTime;
   private final long lastTime;
   private final long msgTime;
   private final boolean newSource;

   public PlaybackEvent(PlaybackConnector source, long totalTime, long lastTime, long msgTime,
      boolean newSource)
   {
      super(source);
      this.totalTime = totalTime;
      this.lastTime = lastTime;
      this.msgTime = msgTime;
      this.newSource = newSource;
   }

   public long getTotalTime()
   {
      return totalTime;
   }

   public long getLastTime()
   {
      return lastTime;
   }

   public long getMessageTime()
   {
      return msgTime;
   }

   /**
    * @return true when playback has gone back to the start of the recording
    */
   public boolean isNewSource()
   {
      return newSource;
   }
}
