package com.dormelio.jinx.client;

import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Simple direct caller that attempts a normal connection to the specified
 * host:port.
 */
public class DirectCaller
   extends Caller
   implements Runnable {

   /** connection method description */
   protected String method = i18n.getString(StringsProperties.DIRECTCALLER_METHOD);

   private Thread   thread;

   /**
    * Starts attempting this call.
    */
   protected void startCall() {
      thread = new WorkerThread(this, "Caller");
      thread.start();
   }

   /**
    * Performs the work of attempting the call.
    */
   public void run() {
      Endpoint ep = null;
      String why = null;

      InetAddress addr;
      try {
         // The expected address comes from the host field, while the connection is opened from the
         // URL's host and port; they are compared below to detect redirection.
         addr = InetAddress.getByName(host);
         ep = EndpointCaller.direct(url.getHost(), url.getPort());

         if (DebugFlags.CALLER.show()) {
            LogSupport.message(this, "run", "call to " + getTarget() + " connected...");
         }

         // The connection ended up somewhere other than the requested target
         if (!ep.getInetAddress().equals(addr) || (ep.getPort() != port)) {
            // A redirected connection is closed and not used; finish then receives a null endpoint
            // with this reason.
            why =
                  i18n.getString(StringsProperties.CALLER_REDIRECTED, new Object[] { ep.getInetAddress()
                     .toString(), Integer.toString(ep.getPort()) });
            ep.close();
            ep = null;
         } else {
            // Only the "ssljinx" protocol is wrapped in TLS and has its destination checked, and
            // both happen before the hello exchange.
            if (url.getProtocol().equals("ssljinx")) {
               ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
               EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
            }
            sayHello(ep);
         }
      } catch (IOException ex) {
         // A partly opened endpoint is force-closed; the early return keeps finish(ep, why) from
         // also being called.
         if (ep != null) {
            ep.closeForce();
         }

         ep = null;
         finish(ex);
         return;
      }

      // Reached on success (why is null) or on redirect (ep is null, why is set).
      finish(ep, why);
   }

   /**
    * Get an explanation of the target of this call.
    * This description will include the connection method and host:port
    * of the call's target.
    */
   public String getTarget() {
      if (host == null) {
         return "none";
      }

      return i18n.getString(StringsProperties.DIRECTCALLER_TARGET, new Object[] { method, host, port });
   }

   /**
    * Get a short user-friendly description of what the call is doing.
    */
   public String toString() {
      String desc;

      // Holds the lock so the done state, endpoint and reason are read as one consistent snapshot.
      synchronized (getLock()) {
         if (isDone()) {
            if (getEndpoint() != null) {
               desc = i18n.getString(StringsProperties.DIRECTCALLER_SUCCESSDESC, new Object[] { getTarget() });
            } else {
               desc = i18n.getString(StringsProperties.DIRECTCALLER_FAILEDDESC, new Object[] {
                  getTarget(), getReason()
               });
            }
         } else {
            desc = i18n.getString(StringsProperties.DIRECTCALLER_WORKINGDESC, new Object[] { getTarget() });
         }
      }

      return desc;
   }

}
