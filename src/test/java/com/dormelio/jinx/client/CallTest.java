/*
 * Exercises Caller against a shared StandIn server: a plain direct call, a TLS call whose
 * certificate check a target query can override, a call tunnelled through a tinyproxy process
 * started for the test, and failures that must report their reasons. Each test drives a caller
 * through the call helper, which records STATE_PROPERTY changes as old>new strings and polls until
 * two have arrived. The test then checks the endpoint, the reason and the description.
 */
package com.dormelio.jinx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.net.Endpoint;
import com.dormelio.util.net.URLString;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CallTest
{
   private static final StandIn server = StandIn.shared();

   /**
    * Start the caller to the target and wait until it has fired its result.
    *
    * @return the state changes it fired
    */
   static List<String> call(Caller c, URLString target) throws InterruptedException
   {
      // Synchronized because the polling below reads the list while the listener adds to it,
      // possibly from another thread.
      List<String> states = Collections.synchronizedList(new ArrayList<String>());
      c.addPropertyChangeListener(Caller.STATE_PROPERTY,
         e -> states.add(e.getOldValue() + ">" + e.getNewValue()));
      c.start(target, new Object());
      // Polls up to 100 times at 100 ms, about 10 seconds, for two changes such as idle>working
      // then working>connected; a caller that never finishes yields fewer states instead of
      // hanging the test.
      for (int i = 0; i < 100 && states.size() < 2; i++)
      {
         Thread.sleep(100);
      }
      return states;
   }

   @Test
   public void directCallConnects() throws Exception
   {
      Caller c = Caller.getCaller(server.port + "/jinx");
      List<String> states = call(c, server.url("jinx", 1, "/room"));
      // The reason serves as the assertion message, so a failed call shows why no endpoint came
      // back.
      assertNotNull(c.getReason(), c.getEndpoint());
      assertEquals(List.of("idle>working", "working>connected"), states);
      assertEquals("Connected to localhost:" + server.port + " (direct)", c.toString());

      // aborting a finished call changes nothing
      Endpoint ep = c.getEndpoint();
      c.abort();
      assertSame(ep, c.getEndpoint());
      assertNull(c.getReason());
      ep.close();
   }

   @Test
   public void secureCallVerifiesTheDestination() throws Exception
   {
      Caller c = Caller.getCaller(server.tlsPort + "/ssljinx");
      call(c, server.url("jinx", 1, "/room"));
      assertNotNull(c.getReason(), c.getEndpoint());
      c.getEndpoint().close();

      // the certificate names localhost, not 127.0.0.1
      URLString byAddress = new URLString("jinx", "127.0.0.1", 1, "/room");
      Caller refused = Caller.getCaller(server.tlsPort + "/ssljinx");
      // Without a target query, a certificate that does not name the dialed address fails the
      // call.
      assertEquals(List.of("idle>working", "working>failed"), call(refused, byAddress));
      assertTrue(refused.getReason(), refused.getReason().contains("does not name 127.0.0.1"));

      Caller accepted = Caller.getCaller(server.tlsPort + "/ssljinx");
      accepted.setTargetQuery((host, certs) -> host.equals("127.0.0.1") && certs.length > 0);
      call(accepted, byAddress);
      assertNotNull(accepted.getReason(), accepted.getEndpoint());
      accepted.getEndpoint().close();
   }

   @Test
   public void proxyCallTunnelsThroughTinyproxy() throws Exception
   {
      int proxyPort;
      // Binding port 0 and closing at once yields a port that was free a moment ago, on which
      // tinyproxy is told to listen.
      try (ServerSocket free = new ServerSocket(0))
      {
         proxyPort = free.getLocalPort();
      }
      File dir = Files.createTempDirectory("tinyproxy").toFile();
      File log = new File(dir, "tinyproxy.log");
      File conf = new File(dir, "tinyproxy.conf");
      Files.writeString(conf.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 30\n"
         + "LogFile \"" + log + "\"\nLogLevel Connect\nMaxClients 10\nAllow 127.0.0.1\n");
      // The -d flag keeps tinyproxy in the foreground so destroy stops it; its output goes to a
      // file so the pipe never fills.
      Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
         .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
      System.setProperty("com.dormelio.proxy.type", "http");
      System.setProperty("com.dormelio.proxy.http.host", "127.0.0.1");
      System.setProperty("com.dormelio.proxy.http.port", Integer.toString(proxyPort));
      try
      {
         // Waits up to 50 times 100 ms, about 5 seconds, for tinyproxy to accept connections.
         for (int i = 0; i < 50 && !canConnect(proxyPort); i++)
         {
            Thread.sleep(100);
         }
         Caller c = Caller.getCaller("");
         assertTrue(c instanceof ProxyCaller);
         call(c, server.url("jinx", server.port, "/room"));
         assertNotNull(c.getReason(), c.getEndpoint());
         c.getEndpoint().close();
         // A CONNECT in the proxy log shows the call went through the tunnel and not straight to
         // the server.
         assertTrue(Files.readString(log.toPath()).contains("CONNECT"));
         assertEquals("Connected to localhost:" + server.port + " through the http proxy 127.0.0.1:"
            + proxyPort, c.toString());

         // With the proxy stopped, a new caller still picks the proxy and must fail with a refused
         // connection.
         proxy.destroy();
         proxy.waitFor();
         Caller down = Caller.getCaller("");
         assertEquals(List.of("idle>working", "working>failed"),
            call(down, server.url("jinx", server.port, "/room")));
         assertTrue(down.getReason(), down.getReason().contains("refused"));
      }
      finally
      {
         // Stops the proxy and clears the properties so later tests in the same JVM fall back to
         // the direct default.
         proxy.destroy();
         System.clearProperty("com.dormelio.proxy.type");
         System.clearProperty("com.dormelio.proxy.http.host");
         System.clearProperty("com.dormelio.proxy.http.port");
      }
   }

   /**
    * Any exception, such as a refused connection, counts as not ready yet.
    */
   private static boolean canConnect(int port)
   {
      try (Socket s = new Socket("127.0.0.1", port))
      {
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }
   }

   @Test
   public void failuresCarryTheirReasons() throws Exception
   {
      Caller unknown = Caller.getCaller("");
      assertEquals(List.of("idle>working", "working>failed"),
         call(unknown, new URLString("jinx", "no-such-host.invalid", 2187, "/room")));
      // The .invalid top-level name never resolves, so the call fails at the host lookup.
      assertTrue(unknown.getReason(), unknown.getReason().startsWith("Unknown host: no-such-host.invalid"));

      // a peer that answers the hello with something else
      try (ServerSocket fake = new ServerSocket(0))
      {
         // The fake peer writes an HTTP error line, then blocks on read so the socket stays open
         // while the caller reads the reply; its errors are ignored.
         Thread peer = new Thread(() ->
         {
            try (Socket s = fake.accept())
            {
               s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
               s.getInputStream().read();
            }
            catch (Exception ex)
            {
            }
         });
         peer.start();
         Caller notJinx = Caller.getCaller("");
         call(notJinx, server.url("jinx", fake.getLocalPort(), "/room"));
         // The reason must end with the peer's first line, quoted after the Not a Jinx server
         // text.
         assertTrue(notJinx.getReason(),
            notJinx.getReason().endsWith("Not a Jinx server: HTTP/1.0 400 Bad Request"));
      }

      int closed;
      // The port is released before dialing, so no one listens there and the connection is
      // refused.
      try (ServerSocket free = new ServerSocket(0))
      {
         closed = free.getLocalPort();
      }
      Caller refused = Caller.getCaller("");
      call(refused, server.url("jinx", closed, "/room"));
      assertNull(refused.getEndpoint());
      assertTrue(refused.getReason(), refused.getReason().contains("refused"));
   }
}
