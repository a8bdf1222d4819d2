package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;

import java.net.URL;

/**
 * Client that plays back a recorded session through a playback connector.
 */
public class PlaybackClient
   extends Client {
   private static final String   OBFUSCATE_ANNO = "com.dormelio.vclass.obfuscateNames";
   private boolean               active         = false;
   private boolean				 obfuscateNames = false;
 
   private PlaybackConnector      pc             = new PlaybackConnector();

   public Connection.Type getConnectionType() {
      return Connection.Type.PLAYBACK_CLIENT;
   }

   /**
    * Dispose internal objects for cleanup
    */
   public void dispose() {
      // After dispose, pc is null and every method that checks it becomes a no-op or returns
      // null/false.
      if (pc != null) {
         ExTRASupport.removeExceptionListener(pc);
         pc.dispose();
         pc = null;
      }
   }

   /**
    * Playback client is always in playback mode.
    */
   public boolean isPlayback() {
      return true;
   }

   /**
    * Returns true if identifying names should be replaced
    * with substitue identifiers that are more anonymous.
    */
   public boolean isObfuscatingNames() {
      return obfuscateNames;
   }
   
   /**
    * Enables obfuscation of names.
    */
   public void setObfuscatingNames() {
      // This is one-way; a later play(URL) recomputes the flag from the recording's annotation and
      // overwrites it.
      obfuscateNames = true;
   }

   /**
    * Plays the specified source URL. Does nothing if playback is already
    * active.
    * 
    * @param source
    * @param ufel    an error listener passed to the playback connector
    * 
    * @throws PlaybackException
    */
   public void play(URL source, URLFillErrorListener ufel)
      throws PlaybackException {

      // Only the first successful play(URL) takes effect; once active is set, later sources are
      // ignored.
      if (active) {
         return;
      }

      pc.setSource(source, ufel);
      connector = pc;

      // Registered before the message listener; if that step fails, this registration stays and
      // only connector is cleared.
      ExTRASupport.addExceptionListener(pc);

      setConferenceName(pc.getConferenceName());
      
      String obfuscateStr = pc.getAnnotation(OBFUSCATE_ANNO);
      obfuscateNames = obfuscateStr != null;

      try {
         connector.addMessageListener((byte) 0, this);
      } catch (Exception ex) {
         // On failure active stays false, so play(URL) may be tried again.
         LogSupport.exception(this, "play", ex, true);
         connector = null;
         return;
      }

      connector.addConnectionListener(this);

      // Set only after both listeners are registered.
      active = true;
   }

   /**
    * Starts playing the current recording.
    */
   public void play() {
      // A local copy keeps a concurrent dispose, which nulls pc, from causing a null dereference
      // between the check and the call.
      PlaybackConnector con = pc;

      if (con != null) {
         con.play();
      }
   }

   /**
    * Pauses the current playback.
    */
   public void pause() {
      PlaybackConnector con = pc;

      if (con != null) {
         con.pause();
      }
   }

   /**
    * Stops the current playback.
    */
   public void stop() {
      PlaybackConnector con = pc;

      if (con != null) {
         con.stop();
      }
   }

   /**
    * Resets the playback.
    */
   public void reset() {
      PlaybackConnector con = pc;

      if (con != null) {
         con.reset();
      }
   }

   /**
    * Sets the playback rate.
    * 
    * @param rate    the rate to play at. A rate of 1.0 will play at the 
    *    original recorded rate, a rate of 2.0 will play back at twice
    *    the recorded rate, and a rate of 0.5 will play back at half the
    *    recorded rate
    */
   public void setRate(float rate) {
      PlaybackConnector con = pc;

      if (con != null) {
         con.setRate(rate);
      }
   }

   /**
    * Specifies whether data compression is used on the data during the
    * playback.
    */
   public void setCompressionEnabled(boolean enabled) {
      PlaybackConnector con = pc;

      if (con != null) {
         con.setCompression(enabled);
      }
   }

   /**
    * Returns current state of message compression on the playback connector.
    */
   public boolean isCompressionEnabled() {
      PlaybackConnector con = pc;

      // Reports false once the connector has been disposed.
      if (con == null) {
         return false;
      }

      return con.isCompressing();
   }

   /**
    * Returns the provider for the recording index data, or null if there
    * is no playback connector.
    */
   public DataProvider getRecordingIndexProvider() {
      PlaybackConnector con = pc;

      if (con == null) {
         return null;
      }
      
      return con.getRecordingIndexProvider();
   }

   /**
    * Returns the recording index as an array of index entries. This
    * method will return null if there is no playback connector.
    */
   public VCRFile.IndexEntry[] getRecordingIndex() {
      PlaybackConnector con = pc;

      if (con == null) {
         return null;
      }

      return con.getRecordingIndex();
   }

   /**
    * Adds a listener to the playback connector to receive notifications
    * when a content error occurs with a URL.
    */
   public void addURLFillErrorListener(URLFillErrorListener l) {
      PlaybackConnector con = pc;

      if (con != null) {

         con.addURLFillErrorListener(l);
      }
   }

   /**
    * Removes a listener to the playback connector that was previously
    * added.
    */
   public void removeURLFillErrorListener(URLFillErrorListener l) {
      PlaybackConnector con = pc;

      if (con != null) {
         con.removeURLFillErrorListener(l);
      }
   }

   /**
    * Gets an annotation value from the playback connector.
    */
   public String getAnnotation(String name) {
      PlaybackConnector con = pc;

      if (con == null) {
         return null;
      }

      return con.getAnnotation(name);
   }

   /**
    * Adds a playback listener to the playback connector.
    */
   public void addPlaybackListener(PlaybackListener lst) {
      PlaybackConnector con = pc;

      if (con != null) {
         con.addPlaybackListener(lst);
      }
   }

   /**
    * Removes a playback listener from the playback connector. This should
    * have been previously added.
    */
   public void removePlaybackListener(PlaybackListener lst) {
      PlaybackConnector con = pc;

      if (con != null) {
         con.removePlaybackListener(lst);
      }
   }
}
