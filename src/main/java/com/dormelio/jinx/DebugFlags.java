package com.dormelio.jinx;

/**
 * Debug output switches, each on when its system property
 * com.dormelio.debug.NAME is "true".
 */
public class DebugFlags
{
   public static final DebugFlags CALLER = new DebugFlags("caller");
   public static final DebugFlags CONNECTION = new DebugFlags("connection");
   public static final DebugFlags PLAYBACK = new DebugFlags("playback");

   private final String property;

   private DebugFlags(String name)
   {
      property = "com.dormelio.debug." + name;
   }

   public boolean show()
   {
      return Boolean.getBoolean(property);
   }
}
