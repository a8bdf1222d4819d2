/*
 * Carries the URL of a recording that could not be played, with the failure's message and cause.
 */
package com.dormelio.jinx.client;

import java.net.URL;

/**
 * A recording could not be played.
 */
public class PlaybackException extends Exception
{
   private final URL url;

   public PlaybackException(URL url, String msg, Throwable cause)
   {
      super(msg, cause);
      this.url = url;
   }

   public URL getURL()
   {
      return url;
   }
}
