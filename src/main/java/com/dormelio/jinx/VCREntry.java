package com.dormelio.jinx;

/**
 * One entry of a recording: its time, its index (1 for the first entry), where
 * it lies in the file, and its marker (0 message, 1 disconnect) or message.
 */
public class VCREntry
{
   private final long time;
   private final long index;
   private final long offset;
   private final long length;
   private final byte marker;
   private final MessageEvent message;

   public VCREntry(long time, long index, long offset, long length, byte marker)
   {
      this(time, index, offset, length, marker, null);
   }

   public VCREntry(long time, long index, long offset, long length, MessageEvent message)
   {
      this(time, index, offset, length, (byte) 0, message);
   }

   private VCREntry(long time, long index, long offset, long length, byte marker,
      MessageEvent message)
   {
      this.time = time;
      this.index = index;
      this.offset = offset;
      this.length = length;
      this.marker = marker;
      this.message = message;
   }

   public long getTime()
   {
      return time;
   }

   public long getIndex()
   {
      return index;
   }

   public byte getMarker()
   {
      return marker;
   }

   public MessageEvent getMessage()
   {
      return message;
   }

   public String toString()
   {
      return "entry " + index + " at " + offset + " (" + length + " bytes), time " + time
         + ", marker " + marker;
   }
}
