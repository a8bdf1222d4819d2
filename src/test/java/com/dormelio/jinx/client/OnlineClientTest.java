/*
 * Runs OnlineClient against the shared StandIn server process over loopback. It checks
 * member-state events, redialing, which caller wins among several, the TLS upgrade, the fall back
 * to protocol 1.0, the mapping of error replies to exceptions, and that a ConnectionClass slows
 * delivery. Clients joined through join record every state change as "name state address", and
 * await polls those records. State 2 is a member connected and 3 a member disconnected, as the
 * server frames them. All tests share one server, so each uses its own member names and hangs up
 * its clients.
 */
package com.dormelio.jinx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxAccessDeniedException;
import com.dormelio.jinx.JinxConferenceNotFoundException;
import com.dormelio.jinx.JinxNameInUseException;
import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class OnlineClientTest
{
   /**
    * Started once per JVM by StandIn.shared() and reused by every test here.
    */
   private static final StandIn server = StandIn.shared();

   /**
    * A client of the room whose listener notes "name state address" for each status change.
    */
   private static OnlineClient join(String name, List<String> events) throws Exception
   {
      OnlineClient client = new OnlineClient();
      // Only the address, the member name and the new state are kept; the old state, flags and
      // data are ignored.
      client.addConnectionListener((address, member, state, old, flags, data) ->
         events.add(member + " " + state + " " + address));
      client.call(server.url("jinx", server.port, "/room"), new StandIn.Auth(name, "secret"));
      return client;
   }

   private static void await(List<String> events, String prefix) throws InterruptedException
   {
      // Polls every 50 ms, at most 100 times (about 5 s), then asserts, so a missing event fails
      // with the whole list in the message.
      for (int i = 0; i < 100 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++)
      {
         Thread.sleep(50);
      }
      assertTrue(prefix + " in " + events, events.stream().anyMatch(e -> e.startsWith(prefix)));
   }

   @Test
   public void membersComeAndGoAndRedialRejoins() throws Exception
   {
      List<String> events = new CopyOnWriteArrayList<String>();
      OnlineClient alice = join("alice", events);
      await(events, "alice 2 ");
      // alice's first event is her own join, so its third word is the address the server gave her.
      String address = events.get(0).split(" ")[2];
      // While connected the interval is non-negative; after hangup it must read -1.
      assertTrue(alice.getLastMessageInterval() >= 0);

      OnlineClient bob = join("bob", new ArrayList<String>());
      await(events, "bob 2 ");
      // bob's hangup reaches alice's listener as state 3, because the server tells the remaining
      // members when a connection ends.
      bob.hangup();
      await(events, "bob 3 ");

      alice.hangup();
      await(events, "alice 3 ");
      assertEquals(-1L, alice.getLastMessageInterval());
      assertTrue(alice.canRedial());
      events.clear();
      // redial with nulls reuses the previous target. The server log must show a rejoin asking for
      // the old address, and alice must get that address back.
      alice.redial(null, null);
      await(events, "alice 2 " + address);
      assertTrue(server.lines.contains("recv rejoin " + address + "@room"));
      alice.hangup();
   }

   @Test
   public void dialerKeepsTheMostPreferredCaller() throws Exception
   {
      int closed;
      try (ServerSocket free = new ServerSocket(0))
      {
         closed = free.getLocalPort();
      }
      // Three callers on the same URL: TLS on tlsPort, plain on port, and plain on a closed port.
      // The URL's port 1 is overridden by each.
      Caller[] callers = Caller.getCallers(server.tlsPort + "/ssljinx," + server.port + "/jinx,"
         + closed + "/jinx", null);
      OnlineClient client = new OnlineClient();
      // The first, most preferred caller must be the one returned, even when the plain caller
      // connects too.
      assertSame(callers[0], client.call(server.url("jinx", 1, "/room"), callers, 2000, 10000, null,
         new StandIn.Auth("carol", "secret"), null));
      Endpoint other = callers[1].getEndpoint();
      // The second caller's endpoint is checked only when it has one, and then it must have been
      // closed.
      if (other != null)
      {
         assertClosed(other);
      }
      client.hangup();

      // With both callers on a closed port, the call must throw IOException. Its message starts
      // with a fixed sentence and includes each caller's own text.
      Caller[] failing = Caller.getCallers(closed + "/jinx," + closed + "/ssljinx", null);
      try
      {
         new OnlineClient().call(server.url("jinx", 1, "/room"), failing, 2000, 10000, null,
            new StandIn.Auth("carol", "secret"), null);
         fail();
      }
      catch (IOException ex)
      {
         assertTrue(ex.getMessage(), ex.getMessage().startsWith("No call could be connected."));
         assertTrue(ex.getMessage(), ex.getMessage().contains(failing[0].toString()));
         assertTrue(ex.getMessage(), ex.getMessage().contains(failing[1].toString()));
      }
   }

   @Test
   public void jinxsslStartsTls() throws Exception
   {
      List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
      OnlineClient client = new OnlineClient();
      client.call(server.url("jinx", 1, "/room"), Caller.getCallers(server.port + "/jinxssl", null),
         -1, -1, e -> states.add(e.getState()), new StandIn.Auth("dave", "secret"), null);
      // A jinxssl caller must report progress states 1 to 6, once each and in order.
      assertEquals(List.of(1, 2, 3, 4, 5, 6), states);
      client.hangup();
   }

   @Test
   public void oldServerGetsProtocol10() throws Exception
   {
      try (StandIn old = new StandIn("room=secret", "--v1"))
      {
         StandIn.Auth auth = new StandIn.Auth("erin", "secret");
         OnlineClient client = new OnlineClient();
         // The server started with --v1 answers "protocol 2.0" with 303. The client must then use
         // 1.0: getResponse is called once, with AUTH_VERSION_1_0, and the server logs a plain
         // "protocol jinx".
         client.call(old.url("jinx", old.port, "/room"), auth);
         assertEquals(List.of(ClientAuthenticator.AUTH_VERSION_1_0), auth.versions);
         assertTrue(old.lines.contains("recv protocol jinx"));
         client.hangup();
      }
   }

   @Test
   public void errorRepliesMapToExceptions() throws Exception
   {
      // The server answers a wrong password with 403, an unknown conference with 404 and a taken
      // name with 402, and each must surface as its own exception type.
      expect(JinxAccessDeniedException.class, "/room", new StandIn.Auth("frank", "wrong"));
      expect(JinxConferenceNotFoundException.class, "/nowhere", new StandIn.Auth("frank", "secret"));
      // grace stays joined so that the next join under her name is refused.
      OnlineClient grace = join("grace", new ArrayList<String>());
      expect(JinxNameInUseException.class, "/room", new StandIn.Auth("grace", "secret"));
      grace.hangup();
      try
      {
         new OnlineClient().call(server.url("jinx", server.port, "/"), new StandIn.Auth("x", "y"));
         fail();
      }
      catch (MalformedURLException ex)
      {
         assertEquals("The URL names no conference", ex.getMessage());
      }
   }

   private static void expect(Class<?> type, String path, StandIn.Auth auth) throws Exception
   {
      Caller[] callers = Caller.getCallers(server.port + "/jinx", null);
      try
      {
         // Passing the callers, rather than using the two-argument call, lets the test reach the
         // caller's endpoint afterwards and check that a refused join closed it.
         new OnlineClient().call(server.url("jinx", 1, path), callers, -1, -1, null, auth, null);
         fail(type.getName());
      }
      catch (Exception ex)
      {
         // Comparing classes with assertSame means a subclass of the expected type fails too.
         assertSame(ex.toString(), type, ex.getClass());
      }
      assertClosed(callers[0].getEndpoint());
   }

   /**
    * Treats an endpoint as closed when getOutputStream throws IOException; a returned stream fails
    * the test.
    */
   private static void assertClosed(Endpoint ep)
   {
      try
      {
         ep.getOutputStream();
         fail("the connection is open");
      }
      catch (IOException ex)
      {
         // closed
      }
   }

   @Test
   public void connectionClassPacesTheTransceiver() throws Exception
   {
      List<String> events = new CopyOnWriteArrayList<String>();
      OnlineClient heidi = join("heidi", events);
      await(events, "heidi 2 ");
      // 5 bytes a second: ivan's 9-byte frame takes about 1.8 s
      heidi.setConnectionClass(new ConnectionClass(5, 5));
      long start = System.currentTimeMillis();
      OnlineClient ivan = join("ivan", new ArrayList<String>());
      await(events, "ivan 2 ");
      // ivan's join frame is 2 bytes of address, 2 of UTF length plus 4 for "ivan", and 1 of
      // state: 9 bytes. Pacing must therefore hold it back at least 1500 ms.
      assertTrue(System.currentTimeMillis() - start >= 1500);
      ivan.hangup();
      heidi.hangup();
   }

   @Test
   public void nothingIsHeardAfterHangingUp() throws Exception
   {
      List<String> events = new CopyOnWriteArrayList<String>();
      OnlineClient al = join("al", events);
      await(events, "al 2 ");
      // 5 bytes a second: bo's 7-byte frame is pending for 1.4 s
      al.setConnectionClass(new ConnectionClass(5, 5));
      OnlineClient bo = join("bo", new ArrayList<String>());
      // al hangs up while bo's 7-byte frame (2 + 2 + 2 + 1) is still being paced in. After a
      // longer wait, the last event must still be al's own disconnect, so nothing pending is
      // delivered after hangup.
      al.hangup();
      Thread.sleep(2000);
      assertTrue(events.toString(), events.get(events.size() - 1).startsWith("al 3 "));
      bo.hangup();
   }
}
