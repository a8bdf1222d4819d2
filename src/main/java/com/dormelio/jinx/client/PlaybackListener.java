package com.dormelio.jinx.client;

/**
 * Told of the progress of a playback.
 */
public interface PlaybackListener
{
   void playbackStatus(PlaybackEvent evt);
}
