package com.dormelio.jinx;

/**
 * Kinds of connection to a conference.
 */
public interface Connection
{
   enum Type
   {
      PLAYBACK_CLIENT
   }
}
