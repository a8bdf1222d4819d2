/*
 * Checks how Caller turns a comma-separated spec into Caller objects and which specs it refuses.
 * It also checks the progress text of a caller that fails to reach a closed port, and how
 * AuthResponse splits a reply line into a code and a text.
 */
package com.dormelio.jinx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.util.net.URLString;

import java.net.ServerSocket;

import org.junit.Test;

public class CallerTest
{
   @Test
   public void specsBuildCallersWithOverrides()
   {
      Caller[] dft = { new DirectCaller(), new DirectCaller() };
      // The spec yields three callers. The first carries port 443 and protocol ssljinx, and "*" is
      // replaced by the default callers in order: the very same objects, not copies.
      Caller[] callers = Caller.getCallers("443/ssljinx,*", dft);
      assertEquals(3, callers.length);
      assertTrue(callers[0] instanceof DirectCaller);
      assertEquals(443, callers[0].getPortOverride());
      assertEquals("ssljinx", callers[0].getProtocolOverride());
      assertSame(dft[0], callers[1]);
      assertSame(dft[1], callers[2]);

      assertTrue(Caller.getCaller("2187/jinx/http:proxyhost:8080") instanceof ProxyCaller);
      // An empty spec gives a plain DirectCaller with no overrides, reported as port -1 and
      // protocol null.
      Caller plain = Caller.getCaller("");
      assertEquals(DirectCaller.class, plain.getClass());
      assertEquals(-1, plain.getPortOverride());
      assertEquals(null, plain.getProtocolOverride());
   }

   @Test
   public void badSpecsAreRefused()
   {
      // Each of these specs must throw IllegalArgumentException; "70000" is beyond the largest TCP
      // port, 65535.
      for (String spec : new String[] { "70000", "80/ftp", "1/jinx/direct/x", "*" })
      {
         try
         {
            Caller.getCallers(spec, null);
            fail(spec);
         }
         catch (IllegalArgumentException ex)
         {
            // refused
         }
      }
   }

   @Test
   public void descriptionIsLocalizedWithPlainPorts() throws Exception
   {
      // the port override wins over the target's port; a closed port has four or more digits
      int closed;
      // Binding port 0 and closing the socket at once leaves a port number nothing listens on, so
      // the connection attempt fails.
      try (ServerSocket free = new ServerSocket(0))
      {
         closed = free.getLocalPort();
      }
      Caller c = Caller.getCaller(String.valueOf(closed));
      Object lock = new Object();
      synchronized (lock)
      {
         c.start(new URLString("jinx", "localhost", 1, "/room"), lock);
         // The target's port 1 is replaced by the override, so the text names the closed port.
         assertEquals("Connecting to localhost:" + closed + " (direct)...", c.toString());
         // The loop rechecks isDone after each wait, so a wake-up that came before the wait, or
         // none at all, costs at most 5 s per round.
         while (!c.isDone())
         {
            lock.wait(5000);
         }
      }
      assertEquals("localhost:" + closed + " (direct)", c.getTarget());
      assertEquals("Could not connect to localhost:" + closed + " (direct): " + c.getReason(),
         c.toString());
   }

   @Test
   public void authResponseSplitsCodeAndText()
   {
      // A leading number becomes the code and the rest after the space the message. With no
      // leading number the code is 0 and the message is the whole line.
      AuthResponse r = new AuthResponse("302 abc def");
      assertEquals(302, r.getResponseCode());
      assertEquals("abc def", r.getResponseMessage());
      AuthResponse bare = new AuthResponse("no code here");
      assertEquals(0, bare.getResponseCode());
      assertEquals("no code here", bare.getResponseMessage());
   }
}
