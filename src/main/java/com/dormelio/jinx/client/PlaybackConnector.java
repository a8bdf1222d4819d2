package com.dormelio.jinx.client;

import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRBufferEvent;
import com.dormelio.jinx.VCRBufferListener;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRException;
import com.dormelio.jinx.VCRFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Play back an existing VCR file by simulating a connector.
 *
 * @see     VCRFile
 */
public class PlaybackConnector extends Connector
   implements PriorityScheduler, VCRBufferListener,
      ExTRASupport.ExceptionListener
{
   /**
    * The compression threshold in milliseconds
    */
   public static final long COMPRESS_THRESHOLD = 2000L;

   /**
    * The default buffer milliseconds
    */
   public static final long BUFFER_MILLIS = 15 * 1000L; // 15 second buffers

   /**
    * The default buffer message count
    */
   public static final long BUFFER_MSGS = 100L; // 100 message buffers

   /**
    * The time in millis below which we will induce a buffering delay
    */
   public static final long MIN_MILLIS = 1500L; // 1 1/2 seconds

   /**
    * The message count below which we will induce a buffering delay
    */
   public static final long MIN_MSGS = 10L; // 10 messages

   /**
    * The backlog we will accept when behind schedule in millis
    */
   private static final long MAX_BACKLOG = 100L;

   // a Runnable that does nothing, used to ensure that pending Swing events
   // all get flushed before we proceed with other tasks.
   private static final Runnable NO_OPERATION = new Runnable()
   {
      public void run()
      {
         // nothing here
      }
   };

   // special entry indicating file should be reset
   private static final VCREntry RESET_ENTRY =
      new VCREntry(0, 0, 0, 0, (byte) 0);

   /**
    * Cached translations
    */
   I18n i18n = I18n.create(this);

   /**
    * The URL we are opening
    */
   private URL url = null;

   /**
    * The prioity queue that disposes all playback timer events
    */
   private MTPriorityQueue queue = null;

   /**
    * The VCR file beeing played
    */
   private VCRFile vcr = null;

   /**
    * The time base that simulates real-time in millis
    */
   private volatile long timeBase = 0L;

   /**
    * True if this connector is currently paused
    */
   private volatile boolean paused = false;

   /**
    * When suspended, what time (in system millis) did that suspension happen
    */
   private volatile long suspendTime = 0L;

   /**
    * If true, time base will be reset on next access
    */
   private volatile boolean resetTimeBase = false;

   /**
    * Current scale (multiplier) used to increase or decrease playback rate
    */
   private float rateScale = 1.0f;

   /**
    * True when using a linear scale of playback rate
    */
   private volatile boolean linear = true;

   /**
    * True if not paused and has been connected (initial card seen)
    */
   private boolean connected = false;

   /**
    * When were we connected? in system millis.
    */
   private long connectedTime = -1L;

   /**
    * The current group ID
    */
   private short group = 0;

   /**
    * The current minimum buffer time in millis
    */
   private long bufferMillis = BUFFER_MILLIS;

   /**
    * The current message buffer count
    */
   private long bufferMsgs = BUFFER_MSGS;

   /**
    * The total time of the recording in system millis.
    */
   private long totalTime = -1L;

   /**
    * The last read time in VIRTUAL millis since midnight 1/1/1970
    */
   private long lastTime = -1L;

   /**
    * Last read message index
    */
   private long lastIdx = -1L;

   /**
    * Time at which we reach our desired buffer
    */
   private long bufferTime = -1L;

   /**
    * Message index where we reach our desired buffer
    */
   private long bufferIdx = -1L;

   /**
    * Time of the last played message
    */
   private long msgTime = -1L;

   /**
    * True if reading is complete
    */
   private volatile boolean complete = false;

   /**
    * Should playback wait for more data when we run low
    */
   private volatile boolean buffering = false;

   /**
    * Update to the next record and rewind the file for replay
    */
   private boolean doRewind = false;

   /**
    * True if compression of long pauses is enabled
    */
   private volatile boolean compressing = true;

   /**
    * Object used for lock syncronization
    */
   private Object lock = new Object();

   /**
    * Set of registered listeners for our playback connector events
    */
   private List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();

   /**
    * Set the name URL of the VCR file to play back.
    *
    * @param  vcrURL    The name of the VCR file to read
    * @param errorListener
    *                   The URLFile.URLFillErrorListener to notify of errors
    *                   encountered during download and parsing of this file.
    * @throws  PlaybackException If the VCR file cannot be opened
    */
   public void setSource(URL vcrURL, URLFillErrorListener errorListener)
      throws PlaybackException
   {
      // Every playback counter is reset here so a second source starts clean; lastIdx starts at 0
      // rather than -1.
      url = vcrURL;

      // the previous recording, if any, is closed and heard no more
      dispose();
      vcr = new VCRFile(url);
      vcr.addVCRBufferListener(this);
      vcr.addURLFillErrorListener(errorListener);

      lastTime = -1L;
      lastIdx  =  0L;
      bufferMillis = BUFFER_MILLIS;
      bufferMsgs   = BUFFER_MSGS;
      bufferTime = -1L;
      bufferIdx  = -1L;
      msgTime = -1L;
      complete = false;

      try
      {
         // On the event dispatch thread an IOException is only logged and setSource returns
         // normally with the file left unopened; on any other thread it is thrown to the caller.
         vcr.open('r');
      }
      catch (IOException ex)
      {
         String msg = ex.getLocalizedMessage();
         // The message-bearing text is used only when the cause has a non-blank message; otherwise
         // the generic cannot-open text is used.
         PlaybackException px =
            ((msg != null) && (msg.trim().length() != 0))
               ? new PlaybackException(
                  url,
                  i18n.getString(StringsProperties.PLAYBACKCONNECTOR_CANNOTOPENWITHMSG,
                                 new Object[] { msg }),
                  ex)
               : new PlaybackException(
                  url,
                  i18n.getString(StringsProperties.PLAYBACKCONNECTOR_CANNOTOPEN),
                  ex);

         LogSupport.message(this, "setSource",
            "Aborting playback: " + Debug.getStackTrace(px));

         // The exception is only propagated when we're not on the EDT.
         if (!SwingUtilities.isEventDispatchThread())
         {
            throw px;
         }
      }
      catch (VCRException ex)
      {
         throw new PlaybackException(url,
            i18n.getString(StringsProperties.PLAYBACKCONNECTOR_BADVERSON,
                           new Object[] { VCRFile.getExpectedVersion() }),
            ex);
      }
   }

   /**
    * Get the conference name for this connector.
    *
    * @return  The conference name.
    */
   public ConferenceName getConferenceName()
   {
      if (vcr == null)
      {
         return null;
      }

      // The annotation key includes the surrounding spaces; a missing annotation gives a null name
      // rather than an empty one.
      String nm = vcr.getAnnotation(" conferenceName ");

      if (nm == null)
      {
         return null;
      }

      return new ConferenceName(nm);
   }

   /**
    * Is this connector currently buffering?
    *
    * @return  True if this connector is currently buffering.
    */
   public boolean isBuffering()
   {
      return buffering;
   }

   /**
    * Is this connector currently paused?
    *
    * @return  True if this connector is currently paused.
    */
   public boolean isPaused()
   {
      return paused;
   }

   /**
    * Set time compression on this connector.
    *
    * @param comp  Indicates that playback should compress long spans of apparent
    *              inactivty in the input file.
    */
   public void setCompression(boolean comp)
   {
      compressing = comp;
   }

   /**
    * Does this connector apply time compression.
    *
    * @return  True if time compression is enabled.
    */
   public boolean isCompressing()
   {
      return compressing;
   }

   /**
    * Set the playback rate scale of this connector.
    *
    * @param   rate The playback rate scale.
    *
    * WARNING: This method is synchronized to be sure that the setting remains
    * consistent, the increased overhead happens infrequently.
    */
   public void setRate(float rate)
   {
      Debug.lockEnter(this, "setRate", null, this);

      synchronized(this)
      {
         rateScale = rate;

         // linear is true only at exactly 1.0. It switches off the rate division in
         // getProcessDelay. Any other rate also forces gap compression even when compression is
         // disabled.
         linear = (rateScale == 1.0f);
      }

      Debug.lockLeave(this, "setRate", null, this);
   }

   /**
    * Get the playback rate scale of this connector.
    *
    * @return  The playback rate scale.
    */
   public float getRate()
   {
      return rateScale;
   }

   /**
    * Get the recording index data provider. Metadata describing the recoding
    * can be extracted from this object.
    *
    * @return The provider.
    */
   public DataProvider getRecordingIndexProvider()
   {
      if (vcr == null)
      {
         return null;
      }

      return vcr.getRecordingIndexProvider();
   }

   /**
    * Returns the current recording index, for display purposes.
    *
    * @return An array of all the indices in the recording file.
    */
   public VCRFile.IndexEntry[] getRecordingIndex()
   {
      if (vcr == null)
      {
         return null;
      }

      return vcr.getRecordingIndex();
   }

   /**
    * Adds an URLFiel.URLFillErrorListener to receive error reports from
    * an asynchronous download during playback.
    *
    * @param l URLFile.URLFillErrorListener to add.
    */
   public void addURLFillErrorListener(URLFillErrorListener l)
   {
      if (vcr == null)
      {
         return;
      }

      vcr.addURLFillErrorListener(l);
   }

   /**
    * Removes an URLFile.URLFillErrorListener.
    *
    * @param l URLFile.URLFillErrorListener to remove.
    */
   public void removeURLFillErrorListener(URLFillErrorListener l)
   {
      if (vcr == null)
      {
         return;
      }

      vcr.removeURLFillErrorListener(l);
   }

   /**
    * Retrieve a named annotation from the VCR file we're playing.
    *
    * @param  name     The annotation name.
    *
    * @return  The annotation value if successful, null if not.
    *
    * @see     VCRFile#getAnnotation
    */
   public String getAnnotation(String name)
   {
      if (vcr == null)
      {
         return null;
      }

      return vcr.getAnnotation(name);
   }

   /**
    * Begin to replay the chosen VCR file.
    *
    * @exception  IllegalStateException If play is invoked with
    *             no source file defined.
    */
   public void play()
   {
      if (vcr == null)
      {
         throw new IllegalStateException("Play with no source defined.");
      }

      // Resuming rebases timing on the next entry, so the paused interval is not treated as a
      // backlog to catch up on.
      if (paused)
      {
         paused = false;
         resetTimeBase = true;
      }
      else if (!isEnabled())
      {
         // A queue is built only when none exists; calling play() while already playing and not
         // paused does nothing.
         QueuedProcessor proc = new QueuedProcessorAdapter()
            {
               public void process(Object data, Object userdata)
               {
                  PlaybackConnector.this.doProcess(data);
               }
            };

         queue = new MTPriorityQueue("Playback queue", proc, this);
         resetTimeBase = true;
         msgTime = 0L;

         // This first entry has time 0 and marker -1, so doProcess rewinds the file and then reads
         // the first real entry through queueNext.
         queue.process(new VCREntry(0, 0, 0, 0, (byte) -1));
      }
   }

   /**
    * Stop the replay of the chosen recording.  After stop() has
    * completed one must call reset() to rewind the recording file before
    * attempting to call play() again.
    */
   public void stop()
   {
      MTPriorityQueue q = queue;

      if (q != null)
      {
         // The field is cleared before the queue is stopped so isEnabled() turns false at once and
         // queueNext stops posting to it.
         queue = null;

         q.clearAndInterrupt();
         // Waits at most 2000 ms for the processing thread to finish.
         q.stop(false, 2000L);

         disconnect();

         fireConnectionStatusChanged((short) 1, " recorder",
            (byte) 4, (byte) 2, (byte) 0, null);

         // Restores the pre-play timing state so a later play() or reset() starts with a fresh
         // time base.
         msgTime = 0L;
         paused = false;
         suspendTime = 0L;
         resetTimeBase = true;

         firePlaybackStatus();
      }
   }

   /**
    * Pause the replay of the chosen recording.
    */
   public void pause()
   {
      paused = true;
      // suspendTime freezes getConnectedMillis at this moment until the time base is next reset.
      suspendTime = Platform.currentTimeMillis();
   }

   /**
    * Reset playback to the start of the recording
    */
   public void reset()
   {
      MTPriorityQueue q = queue;

      if (q != null)
      {
         synchronized (lock)
         {
            // Ignore further reset requests until the pending rewind has
            // been handled.
            if (!doRewind)
            {
               doRewind = true;

               // Pending entries are dropped so the reset entry is handled next; getProcessDelay
               // gives it zero delay.
               q.clear();
               q.process(RESET_ENTRY);
            }
         }
      }
      else
      {
         // With no queue, play() already starts at the top of the file.
         play();
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Utilities
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Raise an internal connection event to start up this connector.
    *
    * @param    timestamp   The VCR time at which to connect.
    */
   private void connect(long timestamp)
   {
      if (!connected)
      {
         fireConnectionStatusChanged((short) 1, " recorder",
            (byte) 1, (byte) 3, (byte) 0, null);
         fireConnectionStatusChanged((short) 1, " recorder",
            (byte) 2, (byte) 1, (byte) 0, null);
         connected = true;
         // connectedTime is the system time at which the connecting entry was due: timeBase plus
         // its VCR time.
         connectedTime = timeBase + timestamp;
      }
   }

   /**
    * Raise an internal connection event to disconnect us.
    */
   public void disconnect()
   {
      if (connected)
      {
         fireConnectionStatusChanged((short) 1, " recorder",
            (byte) 3, (byte) 2, (byte) 0, null);
         connected = false;
         connectedTime = -1L;
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Implementation of Connector
   ///////////////////////////////////////////////////////////////////////////
   public short getAddress()
   {
      return (!connected) ? (short) -32767 : (short) 1;
   }

   public short getGroupID()
   {
      return group;
   }

   public void setGroupID(short grp)
   {
      group = grp;
   }

   public String getName()
   {
      return " recorder";
   }

   public boolean isEnabled()
   {
      return (queue != null);
   }

   /**
    * Obtain the number of milliseconds since the connection was established.
    *
    * @return  The number of milliseconds since the connection was established.
    */
   public long getConnectedMillis()
   {
      // Returns zero before any connection and after disconnect, since connectedTime is then -1.
      if (connectedTime <= 0)
      {
         return 0L;
      }

      if (suspendTime > 0)
      {
         return suspendTime - connectedTime;
      }

      return Platform.currentTimeMillis() - connectedTime;
   }

   /**
    * Update any registered listeners about an incoming message.
    *
    * @param    msg     The source and contents of the message.
    */
   public void onMessage(MessageEvent msg)
   {
      // nothing to do here
   }

   /**
    * Generates a fake TransmitStatusEvent with the transmit-complete flag set.
    *
    * @param evt   The transmit status event.
    */
   public void onTransmitStatus(TransmitStatusEvent evt)
   {
      // No data is actually sent during playback, so every transmit is reported complete at once.
      evt.setTransmitComplete();

      fireOnTranmitStatus(evt);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Implementation of PlaybackConnector interface
   ///////////////////////////////////////////////////////////////////////////
   /**
    * Add a playback listener to this playback connector. When the listener is
    * newly added, a status event is fired to all playback listeners.
    *
    * @param l  The playback listener to be added.
    */

   public void addPlaybackListener(PlaybackListener l)
   {
      // Copy-on-write: the list is replaced and never changed in place, so firePlaybackStatus can
      // iterate its snapshot while listeners are added or removed.
      List<PlaybackListener> newListeners =
         new ArrayList<PlaybackListener>(listeners);

      if (!newListeners.contains(l))
      {
         newListeners.add(l);

         listeners = newListeners;

         firePlaybackStatus();
      }
   }

   /**
    * Remove a playback listener from this playback connector.
    *
    * @param l  The playback listener to be removed.
    */
   public void removePlaybackListener(PlaybackListener l)
   {
      List<PlaybackListener> newListeners =
            new ArrayList<PlaybackListener>(listeners);

      newListeners.remove(l);

      listeners = newListeners;
   }

   /**
    * Fire a status update playback event to all known listeners.
    */
   protected void firePlaybackStatus()
   {
      firePlaybackStatus(false);
   }

   /**
    * Fire a playback event to all known listeners.
    *
    * @param newSource  True if playback has been reset to its start.
    */
   protected void firePlaybackStatus(boolean newSource)
   {
      PlaybackEvent e = new PlaybackEvent(this, totalTime, lastTime,
            msgTime, newSource);

      for (PlaybackListener l : listeners)
      {
         // A failing listener is logged and does not stop delivery to the others.
         try
         {
            l.playbackStatus(e);
         }
         catch (Exception ex)
         {
            LogSupport.exception(this, "firePlaybackStatus", ex, true);
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // PriorityScheduler Methods
   ///////////////////////////////////////////////////////////////////////////


   /**
    * Return the delay in millis before the next action should occur for the
    * given object at the given priority.
    *
    * @param    pri     The priority of the entry
    * @param    obj     The data object for which we seek the delay.
    * @param    now     The current system time in millis.
    *
    * @return  The delay in millis after which the next action should be taken.
    */
   public long getProcessDelay(int pri, Object obj, long now)
   {
      // Maps VCR time to system time as timeBase + entry time. Example: after a reset, now = 10000
      // and entry time 3000 give timeBase = 7000 and delay 0; a next entry at 3500 is then due 500
      // ms later.
      VCREntry ve = (VCREntry) obj;

      // skip everything if we're rewinding
      if (ve == RESET_ENTRY)
      {
         // The reset entry bypasses every timing rule and runs at once.
         return 0L;
      }

      if (resetTimeBase)
      {
         // if there was a connect event timestamp, adjust it in order to
         // preserve skew from the VCR-file timestamp
         long connectDelta = connectedTime - timeBase;

         // The offset of connectedTime from timeBase is kept across the rebase, so
         // getConnectedMillis does not jump.
         timeBase = now - ve.getTime();

         if (connectedTime >= 0)
         {
            connectedTime = timeBase + connectDelta;
         }

         resetTimeBase = false;
         suspendTime = 0L;
      }
      else if (buffering || paused)
      {
         // While buffering or paused, the entry is retried every MAX_BACKLOG ms without touching
         // the time base.
         return MAX_BACKLOG;
      }

      long delay = (timeBase + ve.getTime()) - now;

      // for high loads we may be very behind schedule. If we are MORE
      // than MAXBACKLOG behind schedule, reset the time base
      if (delay < -MAX_BACKLOG)
      {
         // More than 100 ms late abandons the schedule: this entry plays now, and later ones are
         // timed from it instead of being rushed out to catch up.
         timeBase = now - ve.getTime();
         delay = 0;
      }

      // compress gaps and correct for the resulting time change
      if ((compressing || !linear) && (delay > COMPRESS_THRESHOLD))
      {
         // ...correct the time base by subtracting the excess delay
         timeBase -= (delay - COMPRESS_THRESHOLD);
         // connectedTime shifts with timeBase so the connection clock skips the same compressed
         // gap. Example: delay 5000 becomes 2000, and both move back 3000 ms.
         connectedTime -= (delay - COMPRESS_THRESHOLD);
         // ...change the delay value returned
         delay = COMPRESS_THRESHOLD;
      }

      // adjust the playback rate as indicated
      if (!linear && (delay > 0L))
      {
         long delta = delay;

         // Example: delay 1000 at rate 2.0 becomes 500, and delta 500 moves timeBase back so the
         // next entry is measured from the shortened schedule. Rates below 1 give a negative delta
         // and stretch the schedule.
         delay = (long) (delay / getRate());
         delta -= delay;

         // correct the loss of time caused by playback rate adjustment
         timeBase -= delta;
         connectedTime -= delta;
      }

      return delay;
   }

   public void processingNotify(Object obj)
   {
      // nothing to do here
   }

   /**
    * This method is invoked by the playback queue whenever a new object
    * is ready for dispatch with the event system.
    *
    * @param    data    The object to dispatch to all listeners.
    */
   private void doProcess(Object data)
   {
      VCREntry ve = (VCREntry) data;
      // Marker -1 is the reset posted by play(), 1 is a disconnect and 0 is a message. Any other
      // marker is not dispatched but still advances playback.
      byte marker = ve.getMarker();
      boolean reset;

      synchronized (lock)
      {
         // The flag is read once under the lock so the whole entry is handled in one mode even if
         // reset() sets it meanwhile.
         reset = doRewind;
      }

      // A negative time is the sentinel queueNext posts on end of file or read failure. The
      // position is reported as the total time, then playback stops.
      if (ve.getTime() < 0L)
      {
         // we're at the end of the file, make it look "done"
         msgTime = totalTime;

         firePlaybackStatus();

         stop();

         return;
      }

      // if we're rewinding, don't actually dispatch anything
      if (!reset)
      {
         msgTime = ve.getTime();

         switch (marker)
         {
            case -1: // reset playback
               try
               {
                  if (vcr != null)
                  {
                     vcr.reset();
                  }

                  firePlaybackStatus(true);
               }
               catch (Throwable t)
               {
                  LogSupport.exception(this, "doProcess", t, true,
                     "Resetting VCR file: " + vcr);
               }

            break;

            case 1: // disconnect
               if (DebugFlags.PLAYBACK.show())
               {
                  LogSupport.message(this, "doProcess", "Disconnect");
               }

               // After a recorded disconnect the next entry rebases timing, so the gap until the
               // reconnect is not played out.
               resetTimeBase = true;
               disconnect();
               break;

            case 0:

               // The first message entry raises the connection events, using its own VCR time.
               if (!connected)
               {
                  connect(msgTime);
               }

               MessageEvent msg = ve.getMessage();

               if (DebugFlags.PLAYBACK.show())
               {
                  LogSupport.message(this, "doProcess", "message - " + msg);
               }

               if (msg != null)
               {
                  fireOnMessage(msg);
               }

            break;
         }

         firePlaybackStatus();
      }

      // The next entry is queued before the EDT wait below. With reset set, queueNext rewinds the
      // file and clears the queue first.
      queueNext(reset);

      // If we're resetting the playback, ensure that any pending EDT actions
      // are complete before resetting playback.
      if (reset)
      {
         try
         {
            // Running an empty task synchronously makes every event already posted to the EDT
            // finish before listeners see the disconnect and the reset.
            SwingRunnerSupport.invokeAndWait(NO_OPERATION);
         }
         catch (InterruptedException intx)
         {
            // The interrupt status is restored so the queue thread can still see it.
            Thread.currentThread().interrupt();
         }

         disconnect();

         synchronized (lock)
         {
            // Only from here on are further reset() requests accepted.
            doRewind = false;
         }

         // notify playback listeners AFTER we've processed all the requests before this reset
         firePlaybackStatus(true);
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // VCRBufferListener Metheds
   ///////////////////////////////////////////////////////////////////////////
   public void bufferStatus(VCRBufferEvent e)
   {
      totalTime = e.getTotalTime();

      // The download is complete when the whole length has been read. Buffering then ends for
      // good, because queueNext never starts it once complete is set.
      if (e.getCurrentLength() == e.getTotalLength())
      {
         buffering = false;
         complete = true;
         bufferTime = -1L;
         bufferIdx  = -1L;
      }

      // restart live playback
      if (buffering &&
         (e.getCurrentTime() > bufferTime) &&
         (e.getLastMessageIndex() > bufferIdx))
      {
         // Buffering ends only when both the time target and the message target are passed. The
         // time base is rebased so the stall is not treated as backlog.
         bufferTime = -1L;
         bufferIdx  = -1L;
         buffering = false;
         resetTimeBase = true;
      }

      // These mark how far the download has reached; queueNext compares each entry read against
      // them.
      lastTime = e.getCurrentTime();
      lastIdx  = e.getLastMessageIndex();

      firePlaybackStatus();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Implementation Utilities
   ///////////////////////////////////////////////////////////////////////////
   private void queueNext(boolean rewind)
   {
      // Once the file is closed or disposed, no further entry is queued.
      if ((vcr != null) && vcr.isOpen())
      {
         VCREntry entry;

         try
         {
            if (rewind)
            {
               vcr.reset();
            }

            // t0 and t1 are the virtual playback time just before and just after the read.
            long t0 = Platform.currentTimeMillis() - timeBase;

            entry = vcr.read();


            long t1 = Platform.currentTimeMillis() - timeBase;

            // Buffering starts when fewer than MIN_MSGS messages, or less than MIN_MILLIS of
            // recording, lie downloaded beyond the entry just read. Example: entry index 95 with
            // lastIdx 100 is only 5 messages ahead.
            if (!buffering && !complete &&
               ((lastIdx - entry.getIndex()) < MIN_MSGS ||
                (lastTime - entry.getTime()) < MIN_MILLIS))
            {
               buffering = true;
               suspendTime = Platform.currentTimeMillis();
               // Targets are the current buffer sizes past this entry. Each amount that ran short
               // doubles for next time, e.g. 15 s, 30 s, 60 s or 100, 200, 400 messages.
               bufferTime = entry.getTime() + bufferMillis;
               bufferIdx = entry.getIndex() + bufferMsgs;

               if ((lastIdx - entry.getIndex()) < MIN_MSGS)
               {
                  bufferMsgs <<= 1;
               }

               if ((lastTime - entry.getTime()) < MIN_MILLIS)
               {
                  bufferMillis <<= 1;
               }
            }
            // if we took too long to read the message, jump to it!
            else if ((entry.getTime() > t0) && (entry.getTime() < t1))
            {
               // An entry that fell due while it was being read would count as late; rebasing
               // plays it now.
               resetTimeBase = true;
            }
            else if (!buffering && (suspendTime > 0))
            {
               // A suspension was recorded but buffering is not active; rebasing keeps the
               // suspended time out of the schedule.
               resetTimeBase = true;
            }
         }
         catch (Throwable t)
         {
            if (!(t instanceof EOFException) &&
                !(t instanceof InterruptedException) &&
                !(t instanceof InterruptedIOException))
            {
               LogSupport.exception(this, "queueNext", t, true,
                  "Reading " + vcr);
            }

            // Any failure, end of file included, becomes the negative-time sentinel that ends
            // playback in doProcess. EOF and interrupts are not logged.
            entry = new VCREntry(-1, -1, -1, -1, null);
         }

         // A local copy is taken because stop() may clear the field concurrently; after stop the
         // entry is dropped.
         MTPriorityQueue q = queue;

         if (q != null)
         {
            if (rewind)
            {
               // On rewind the queue is emptied before the first entry is posted, so no stale
               // entry from before the reset plays.
               q.clear();
            }

            q.process(entry);
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // ExceptionListener Methods
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Contribute VCR file details to exception events.  The details
    * contributed here are auxiiary information intended to help understand
    * the source of VCR format or I/O errors.    Added extra fields
    * contributed here are:
    *
    * <ul>
    *   <li>vcrheader - A hex dump of the initial bytes of the VCR file header.</li>
    *   <li>vcrdump  a dump containing the most recently read chunk
    *    of data from the VCR file.</li>
    *   <li>vcrfile A summary of VCR file read progress.</li>
    *   <li>vcrhistory A descriptive log of I/O operations performed on the
    *       the VCR file by the VCR reader.</li>
    *   <li>vcrDownloadTrace A Java stack trace of errors encountered while
    *   downloading VCR file content.</li>
    * </ul>
    *
    * <p> See {@link com.dormelio.jinx.VCRFile#dumpFileData(long, int)} and
    * {@link com.dormelio.jinx.VCRFile#dumpReadRegion(int, int)} for details
    * on the format of data dumped by this method.
    * See {@link com.dormelio.jinx.VCRFile#getReaderStatus()} for details of
    * the reader statis summary format.
    *
    * @param ev Describes the Throwable that triggered this event.
    */
   public void exceptionReported(ExTRASupport.ExceptionEvent ev)
   {
      if (vcr != null)
      {
         String history = vcr.getReaderHistory();

         // Each extra field is added only when there is something to report.
         if (history.length() > 0)
         {
            ev.getExtraFields().put("vcrhistory", history);
         }

         String status = vcr.getReaderStatus();

         if (status.length() > 0)
         {
            ev.getExtraFields().put("vcrfile", status);
         }

         // The first 64 bytes of the file, covering the header.
         String dump = vcr.dumpFileData(0L, 64);

         if (dump != null)
         {
            ev.getExtraFields().put("vcrheader", dump);
         }

         dump = vcr.dumpReadRegion(16, 1024);

         if (dump != null)
         {
            ev.getExtraFields().put("vcrdump", dump);
         }

         Throwable ioErr = vcr.getReaderError();

         if (ioErr != null)
         {
            ev.getExtraFields().put("vcrDownloadTrace",
               Debug.getStackTrace(ioErr));
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Disposable Utilities
   ///////////////////////////////////////////////////////////////////////////
   /**
    * Reclaim any resources held by this object.
    */
   public void dispose()
   {
      if (vcr != null)
      {
         // Afterwards the accessors return null and play() throws IllegalStateException until
         // setSource is called again.
         vcr.removeVCRBufferListener(this);
         vcr.close();
         vcr = null;
      }
   }
}
