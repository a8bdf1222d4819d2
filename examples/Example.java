/*
 * An example program that uses the library: it joins a conference, or plays a recording.
 *
 *    java -cp target/classes examples/Example.java call jinx://localhost:2187/room alice secret
 *    java -cp target/classes examples/Example.java play file:examples/sample.vcr
 */

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.CallStatusListener;
import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.util.net.URLString;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

public class Example
{
   /**
    * Indexed by a connection state byte: 1 connecting, 2 connected, 3 disconnected and 4 stopped,
    * with 0 printed as "?". A state outside 0 to 4 would throw ArrayIndexOutOfBoundsException
    * inside a listener.
    */
   static final String[] STATES = { "?", "connecting", "connected", "disconnected", "stopped" };

   public static void main(String[] args) throws Exception
   {
      // The mode is chosen by the argument count and the first word. Any other input prints the
      // usage and exits with status 2.
      if (args.length == 4 && args[0].equals("call"))
      {
         call(URI.create(args[1]), args[2], args[3]);
      }
      else if (args.length == 2 && args[0].equals("play"))
      {
         play(new URL(args[1]));
      }
      else
      {
         System.err.println("usage: Example call jinx://HOST:PORT/CONFERENCE NAME PASSWORD"
            + "\n       Example play RECORDING-URL");
         System.exit(2);
      }
      // System.exit ends the program even while threads started by the clients are still running.
      System.exit(0);
   }

   static void call(URI uri, String name, String password) throws Exception
   {
      // the stand-in server's rule: the hex SHA-256 of the challenge followed by the password
      ClientAuthenticator auth = new ClientAuthenticator()
      {
         public String getName()
         {
            return name;
         }

         // The version, user and device are ignored. A platform without SHA-256 surfaces as an
         // unchecked IllegalStateException.
         public String getResponse(int version, String user, String challenge, String device)
         {
            try
            {
               return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                  .digest((challenge + password).getBytes(StandardCharsets.UTF_8)));
            }
            catch (Exception ex)
            {
               throw new IllegalStateException(ex);
            }
         }
      };
      // The first call and the redial share this listener. When getCaller() is null, no target is
      // printed.
      CallStatusListener status = e -> System.out.println("call status " + e.getState()
         + (e.getCaller() != null ? " through " + e.getCaller().getTarget() : ""));

      OnlineClient client = new OnlineClient();
      client.addConnectionListener((address, member, state, old, flags, data) ->
         System.out.println("member " + member + " at address " + address + ": " + STATES[state]));
      // A URI without an explicit port passes -1 here, because URI.getPort returns -1 in that
      // case.
      URLString url = new URLString(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
      Caller caller = client.call(url, null, -1, -1, status, auth, null);
      System.out.println("joined " + client.getConferenceName() + ": " + caller);
      // The one-second pause lets membership frames arrive before the interval is read and the
      // call ends.
      Thread.sleep(1000);
      System.out.println("last message " + client.getLastMessageInterval() + " ms ago");
      client.hangup();
      System.out.println("hung up; redialing");
      // The redial reuses the same status listener and is also hung up after one second.
      client.redial(status, null);
      Thread.sleep(1000);
      client.hangup();
   }

   static void play(URL url) throws Exception
   {
      PlaybackClient client = new PlaybackClient();
      client.play(url, (u, error) -> System.out.println("download failed: " + error));
      System.out.println("conference " + client.getConferenceName() + ", names obfuscated: "
         + client.isObfuscatingNames());
      for (VCRFile.IndexEntry e : client.getRecordingIndex())
      {
         System.out.println("index " + e.getTime() + " ms: " + e.getTitle());
      }

      // start is taken just before playback, so each printed message shows the wall-clock
      // milliseconds since then.
      long start = System.currentTimeMillis();
      // The latch is released when the recorder reports state 4 (stopped), and main waits on it.
      CountDownLatch end = new CountDownLatch(1);
      // Type 0 asks for the messages of every type.
      client.addMessageListener((byte) 0, new MessageListener()
      {
         public void onMessage(MessageEvent msg)
         {
            // The payload is decoded as UTF-8 whatever it holds, so invalid byte sequences print
            // as replacement characters.
            System.out.println((System.currentTimeMillis() - start) + " ms: " + msg + ": "
               + new String(msg.getData(), StandardCharsets.UTF_8));
         }

         // Left empty, so only incoming messages are printed.
         public void onTransmitStatus(TransmitStatusEvent evt)
         {
         }
      });
      client.addConnectionListener((address, member, state, old, flags, data) ->
      {
         System.out.println("recorder " + STATES[state]);
         if (state == 4)
         {
            end.countDown();
         }
      });
      client.addPlaybackListener(e -> System.out.println("playback at " + e.getMessageTime()
         + " of " + e.getTotalTime() + " ms"));
      client.play();
      // This blocks until a stopped state is reported. If none ever arrives, main never returns.
      end.await();
   }
}
