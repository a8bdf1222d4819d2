package com.dormelio.jinx;

/**
 * A message from a member of a conference: its source address, type and payload.
 */
public class MessageEvent
{
   private final short source;
   private final byte type;
   private final byte[] data;

   public MessageEvent(short source, byte type, byte[] data)
   {
      this.source = source;
      this.type = type;
      this.data = data;
   }

   public short getSource()
   {
      return source;
   }

   public byte getType()
   {
      return type;
   }

   public byte[] getData()
   {
      return data;
   }

   public String toString()
   {
      return "message type " + type + " from " + source + ", " + data.length + " bytes";
   }
}
