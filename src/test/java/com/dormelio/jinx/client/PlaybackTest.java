/*
 * Tests PlaybackClient and PlaybackConnector on a small recording built in memory, either written
 * to a temp file or served once over loopback HTTP. Player opens a recording and notes each
 * message with its arrival time, each connection state and each playback event. It can wait for
 * the download, for a number of messages, or for state 4, which the tests treat as stopped. Timing
 * tests compare the gaps between arrivals with expected values to within 250 ms. Other tests cover
 * pause and reset, rate and gap compression, the index, progressive download, stopping a waiting
 * worker, replacing a source, and exception reports through ExTRASupport.
 */
package com.dormelio.jinx.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.log.ExTRASupport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlaybackTest
{
   /**
    * Message times in ms, giving gaps of 500, 1000 and 4500.
    */
   private static final long[] TIMES = { 0, 500, 1500, 6000 };

   /**
    * The test recording: Demo, obfuscated names, two index entries, messages "m0".."m3" at
    * TIMES, a disconnect at 6500 ms.
    */
   static byte[] recording(int version) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Header: magic, version, total length 6500 ms, then a count of two properties written as
      // UTF name and value pairs.
      out.writeInt(VCRFile.MAGIC);
      out.writeInt(version);
      out.writeLong(6500);
      out.writeInt(2);
      out.writeUTF(" conferenceName ");
      out.writeUTF("Demo");
      out.writeUTF("com.dormelio.vclass.obfuscateNames");
      out.writeUTF("1");
      // Index: a count, then a time and a title for each entry.
      out.writeInt(2);
      out.writeLong(0);
      out.writeUTF("Start");
      out.writeLong(1500);
      out.writeUTF("Middle");
      // Each message entry is the time (8 bytes), a byte 0, a short 2, a byte 1, a length int 2
      // and the two text bytes: 18 bytes in all. The cut offsets in the tests below count on this
      // size.
      for (int i = 0; i < TIMES.length; i++)
      {
         out.writeLong(TIMES[i]);
         out.writeByte(0);
         out.writeShort(2);
         out.writeByte(1);
         out.writeInt(2);
         out.writeBytes("m" + i);
      }
      // The closing entry, time 6500 and byte 1, takes 9 bytes. So data.length - k * 18 - 9 cuts
      // the file just before the last k messages.
      out.writeLong(6500);
      out.writeByte(1);
      return bytes.toByteArray();
   }

   static URL file(byte[] data) throws Exception
   {
      // The temp file is deleted when the JVM exits.
      File f = File.createTempFile("recording", ".vcr");
      f.deleteOnExit();
      Files.write(f.toPath(), data);
      return f.toURI().toURL();
   }

   /**
    * A client of the recording whose listeners note each message with its arrival time, and
    * each connection state.
    */
   static class Player implements MessageListener
   {
      final PlaybackClient client = new PlaybackClient();
      /**
       * Lists filled from listener threads are synchronized. The playback list is copy-on-write,
       * so it can be streamed without a lock while events arrive.
       */
      final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
      final List<Long> arrivals = Collections.synchronizedList(new ArrayList<Long>());
      final List<Byte> states = Collections.synchronizedList(new ArrayList<Byte>());
      final List<PlaybackEvent> playback = new CopyOnWriteArrayList<PlaybackEvent>();
      /**
       * Released when a connection listener sees state 4.
       */
      final CountDownLatch stopped = new CountDownLatch(1);

      Player(URL url) throws Exception
      {
         client.play(url, null);
         client.addMessageListener((byte) 0, this);
         client.addConnectionListener((address, name, state, old, flags, data) ->
         {
            states.add(state);
            if (state == 4)
            {
               stopped.countDown();
            }
         });
         client.addPlaybackListener(e -> playback.add(e));
      }

      public void onMessage(MessageEvent msg)
      {
         arrivals.add(System.currentTimeMillis());
         // The bytes are decoded with the platform charset; "m0" to "m3" are plain ASCII.
         messages.add(new String(msg.getData()));
      }

      /**
       * Required by MessageListener; transmit status plays no part in these tests.
       */
      public void onTransmitStatus(TransmitStatusEvent evt)
      {
      }

      /**
       * Play once the whole recording has downloaded: a recording still downloading starts by
       * buffering, and its timing is another test's.
       */
      void playDownloaded() throws InterruptedException
      {
         // Waits up to 5 s for a playback event whose last time is 6500, the closing entry's time,
         // then plays whether or not one came.
         for (int i = 0; i < 100 && playback.stream().noneMatch(e -> e.getLastTime() == 6500); i++)
         {
            Thread.sleep(50);
         }
         client.play();
      }

      void awaitMessages(int n) throws InterruptedException
      {
         // Up to 200 polls of 50 ms each, about 10 s.
         for (int i = 0; i < 200 && messages.size() < n; i++)
         {
            Thread.sleep(50);
         }
         assertTrue(messages.toString(), messages.size() >= n);
      }

      /**
       * Play to the end and give the gaps between the messages.
       */
      long[] playToEnd() throws InterruptedException
      {
         playDownloaded();
         assertTrue(stopped.await(20, TimeUnit.SECONDS));
         assertEquals(List.of("m0", "m1", "m2", "m3"), messages);
         // Three gaps from four arrivals: gap i is arrival i+1 minus arrival i.
         long[] gaps = new long[3];
         for (int i = 0; i < 3; i++)
         {
            gaps[i] = arrivals.get(i + 1) - arrivals.get(i);
         }
         return gaps;
      }
   }

   static void assertGaps(long[] expected, long[] gaps)
   {
      for (int i = 0; i < gaps.length; i++)
      {
         // Each gap must be within 250 ms of its expected value: 480 passes for 500, 760 fails.
         assertTrue(Arrays.toString(gaps), Math.abs(gaps[i] - expected[i]) < 250);
      }
   }

   @Test
   public void playsTheRecordingOnSchedule() throws Exception
   {
      Player p = new Player(file(recording(1)));
      assertEquals("Demo", p.client.getConferenceName().toString());
      assertTrue(p.client.isObfuscatingNames());
      // the 4.5 s gap is compressed to 2 s
      assertGaps(new long[] { 500, 1000, 2000 }, p.playToEnd());
      // States 1 to 4 come once each, ending at 4, the state the latch waits for.
      assertEquals(List.of((byte) 1, (byte) 2, (byte) 3, (byte) 4), p.states);
      PlaybackEvent last = p.playback.get(p.playback.size() - 1);
      // 6500 is the length written both in the header and in the closing entry.
      assertEquals(6500, last.getTotalTime());
   }

   @Test
   public void pauseStopAndReset() throws Exception
   {
      Player p = new Player(file(recording(1)));
      p.playDownloaded();
      p.awaitMessages(1);
      // m1 is due 500 ms after m0, so a full second with only m0 shows that the pause holds.
      p.client.pause();
      Thread.sleep(1000);
      assertEquals(List.of("m0"), p.messages);
      p.client.play();
      p.awaitMessages(2);

      // stop must lead to state 4. reset then starts over from the beginning, so m0 is heard
      // again.
      p.client.stop();
      assertTrue(p.stopped.await(5, TimeUnit.SECONDS));
      p.messages.clear();
      p.client.reset();
      p.awaitMessages(1);
      assertEquals("m0", p.messages.get(0));
      p.client.stop();
   }

   @Test
   public void listenersMayWaitWhenTheRecordingEnds() throws Exception
   {
      Player p = new Player(file(recording(1)));
      CountDownLatch slept = new CountDownLatch(1);
      // This second connection listener must be able to sleep 10 ms on state 4; the latch counts
      // only if that sleep was not interrupted.
      p.client.addConnectionListener((address, name, state, old, flags, data) ->
      {
         try
         {
            if (state == 4)
            {
               Thread.sleep(10);
               slept.countDown();
            }
         }
         catch (InterruptedException ex)
         {
            // the stop at the end interrupted its own worker
         }
      });
      // Rate 8 shortens playback so the end comes soon.
      p.client.setRate(8.0f);
      p.playDownloaded();
      assertTrue(slept.await(10, TimeUnit.SECONDS));
   }

   @Test
   public void rateAndCompressionChangeTheGaps() throws Exception
   {
      Player fast = new Player(file(recording(1)));
      // Rate 2 halves each compressed gap: 500, 1000 and 2000 become 250, 500 and 1000.
      fast.client.setRate(2.0f);
      assertGaps(new long[] { 250, 500, 1000 }, fast.playToEnd());

      Player uncompressed = new Player(file(recording(1)));
      // With compression off, the 4500 ms gap between 1500 and 6000 is kept whole.
      uncompressed.client.setCompressionEnabled(false);
      assertGaps(new long[] { 500, 1000, 4500 }, uncompressed.playToEnd());
   }

   @Test
   public void recordingIndex() throws Exception
   {
      PlaybackClient client = new PlaybackClient();
      client.play(file(recording(1)), null);
      // The two entries written in the header; the index provider's data must hold equal entries
      // in the same order.
      VCRFile.IndexEntry[] index = client.getRecordingIndex();
      assertEquals(2, index.length);
      assertEquals(1500, index[1].getTime());
      assertEquals("Middle", index[1].getTitle());
      assertArrayEquals(index, (Object[]) client.getRecordingIndexProvider().getData());
   }

   /**
    * Serve the recording once over loopback HTTP: the first part of it, then the rest once
    * released, or with no release, nothing more.
    */
   static URL serve(byte[] data, int part, CountDownLatch release) throws Exception
   {
      // Backlog 1 on loopback. Only one connection is accepted, and the try block then closes both
      // sockets.
      ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Thread t = new Thread(() ->
      {
         try (ServerSocket ss = server; Socket s = ss.accept())
         {
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Reads and drops the request lines up to the blank line that ends the headers.
            while (request.readLine().length() > 0)
            {
            }
            OutputStream out = s.getOutputStream();
            // Content-Length always gives the full size, even when only part is sent.
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
            out.write(data, 0, part);
            out.flush();
            // With no latch the thread leaves the try block after part bytes, closing the
            // connection and cutting the download short.
            if (release != null)
            {
               release.await();
               out.write(data, part, data.length - part);
            }
         }
         catch (Exception ex)
         {
         }
      });
      // A daemon thread, so a server still waiting on its latch does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
      return new URL("http://127.0.0.1:" + server.getLocalPort() + "/recording.vcr");
   }

   @Test
   public void progressiveDownloadWaitsForData() throws Exception
   {
      byte[] data = recording(1);
      CountDownLatch release = new CountDownLatch(1);
      // the header, m0 and m1 come first
      Player p = new Player(serve(data, data.length - 2 * 18 - 9, release));
      p.client.play();
      // too little is downloaded to play on: playback buffers
      Thread.sleep(1500);
      // Not even m0 is played while the rest is held back.
      assertEquals(List.of(), p.messages);
      release.countDown();
      // Once released, the rest arrives and all four messages play through to the end.
      assertTrue(p.stopped.await(10, TimeUnit.SECONDS));
      assertEquals(List.of("m0", "m1", "m2", "m3"), p.messages);
   }

   @Test
   public void stopEndsAWorkerWaitingForData() throws Exception
   {
      byte[] data = recording(1);
      CountDownLatch release = new CountDownLatch(1);
      // the header and half of the first entry's time
      Player p = new Player(serve(data, data.length - 4 * 18 - 9 + 4, release));
      // Threads alive before play are noted, so the worker found below is the one this play
      // started.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      p.client.play();
      Thread.sleep(500);
      // The new live thread named "Playback queue" is taken as the worker.
      Thread worker = Thread.getAllStackTraces().keySet().stream()
         .filter(t -> t.getName().equals("Playback queue") && !before.contains(t)).findFirst().get();
      p.client.stop();
      // stop must return only after the worker has ended, although the worker was waiting for
      // bytes that never came.
      assertFalse(worker.isAlive());
      // Releasing afterwards lets the server thread finish.
      release.countDown();
   }

   @Test
   public void aNewSourceClosesTheOldOne() throws Exception
   {
      byte[] data = recording(1);
      CountDownLatch release = new CountDownLatch(1);
      // the first has every message but the disconnect; the second, its header alone
      URL first = serve(data, data.length - 9, release);
      PlaybackConnector pc = new PlaybackConnector();
      // Sets two sources on one connector; the second must close the first.
      pc.setSource(first, null);
      CountDownLatch hold = new CountDownLatch(1);
      pc.setSource(serve(data, data.length - 4 * 18 - 9, hold), null);
      List<Long> times = new CopyOnWriteArrayList<Long>();
      // The listener is added after the second source is set, so the first source's entries, which
      // run to 6000, must never reach it.
      pc.addPlaybackListener(e -> times.add(e.getLastTime()));
      // once its server goes on, the first download ends and is heard no more
      release.countDown();
      Thread.sleep(500);
      // No thread named "Download " plus the first URL may still be running.
      assertFalse(Thread.getAllStackTraces().keySet().stream()
         .anyMatch(t -> t.getName().equals("Download " + first)));
      // A single event with last time -1 must be all that is heard.
      assertEquals(List.of(-1L), times);
      hold.countDown();
   }

   @Test
   public void cutDownloadIsReported() throws Exception
   {
      List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
      List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
      ExTRASupport.ExceptionListener l = ev -> reports.add(new HashMap<String, String>(ev.getExtraFields()));
      byte[] data = recording(1);
      PlaybackClient client = new PlaybackClient();
      // Cutting 30 bytes drops the 9-byte closing entry, all 18 bytes of m3 and the last 3 bytes
      // of m2. With no latch, the server then closes the connection.
      client.play(serve(data, data.length - 30, null), (url, error) -> errors.add(error));
      // ExTRASupport listeners are added through a static method, so this one is removed in
      // finally and does not stay registered for later tests.
      ExTRASupport.addExceptionListener(l);
      try
      {
         client.play();
         for (int i = 0; i < 100 && reports.isEmpty(); i++)
         {
            Thread.sleep(50);
         }
      }
      finally
      {
         ExTRASupport.removeExceptionListener(l);
         client.dispose();
      }
      // Exactly one error reaches the handler, and the exception report carries a vcrDownloadTrace
      // field.
      assertEquals(1, errors.size());
      assertNotNull(reports.get(0).get("vcrDownloadTrace"));
   }

   @Test
   public void openErrorsAndExceptionReports() throws Exception
   {
      try
      {
         new PlaybackClient().play(new URL("file:/no/such/recording.vcr"), null);
         fail();
      }
      catch (PlaybackException ex)
      {
         // A file that does not exist: the message wraps the cause's message.
         assertEquals("Cannot open the recording: " + ex.getCause().getMessage(), ex.getMessage());
      }
      try
      {
         // A recording written as version 2 must be refused on opening.
         new PlaybackClient().play(file(recording(2)), null);
         fail();
      }
      catch (PlaybackException ex)
      {
         assertEquals("The recording is of another version; version 1 is expected", ex.getMessage());
      }

      List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
      ExTRASupport.ExceptionListener l = ev -> reports.add(new HashMap<String, String>(ev.getExtraFields()));
      PlaybackClient client = new PlaybackClient();
      client.play(file(recording(1)), null);
      ExTRASupport.addExceptionListener(l);
      try
      {
         // The listener throws whenever it is called. Since the report is checked after the
         // listener is removed and before dispose, it must be called and its exception reported
         // while it is being added.
         client.addPlaybackListener(e ->
         {
            throw new IllegalStateException("a faulty listener");
         });
      }
      finally
      {
         ExTRASupport.removeExceptionListener(l);
         client.dispose();
      }
      assertTrue(reports.get(0).keySet().containsAll(List.of("vcrhistory", "vcrfile", "vcrheader", "vcrdump")));
   }
}
