package com.dormelio.jinx.client;

import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TooManyListenersException;

/**
 * Extends the <code>AttachableClient</code> class to provide low level
 * access to the Jinx Online network services.
 */
public class OnlineClient
   extends AttachableClient {

   private ConnectionClass       cls        = ConnectionClass.LAN;
   private NetworkTransceiver    tx         = null;
   private Dialer                redialer   = null;

   /**
    * Specifies the current connection class. This limits the maximum speed for
    * sending and receiving data over the network.
    */
   public void setConnectionClass(ConnectionClass cls) {
      // The new class is pushed to a live transceiver and to the saved redialer; later calls pick
      // it up at dialer setup.
      if (tx != null) {
         tx.setConnectionSpeed(cls.getXmitBandwidth(), cls.getRecvBandwidth());
      }

      if (redialer != null) {
         redialer.setConnectionClass(cls);
      }

      this.cls = cls;
   }

   /**
    * Returns the current connection class
    */
   public ConnectionClass getConnectionClass() {
      return cls;
   }

   /**
    * Returns the last message interval reported by the transceiver,
    * or <code>-1</code> if there is no connection.
    */
   public long getLastMessageInterval() {
      // -1 means no transceiver, either before the first call or after hangup.
      if (tx == null) {
         return -1L;
      }

      return tx.getLastMessageInterval();
   }

   /**
    * Call a url host.
    */
   public void call(URLString url, ClientAuthenticator auth)
      throws MalformedURLException, IOException, JinxConnectionException {
      // The -1 timeouts fail the check in the full call, so the dialer keeps its own timeouts.
      call(url, null, -1L, -1L, null, auth, null);
   }

   /**
    * Call a url host with caller objects specified.
    */
   public Caller call(URLString url, Caller callers[], long bestTimeout, long anyTimeout,
         CallStatusListener listener, ClientAuthenticator auth, SSLTargetQuery query)
      throws MalformedURLException, IOException, JinxConnectionException {

      Dialer dialer = new Dialer();
      ConferenceName cName = new ConferenceName(url.getName());
      // The conference name is set before connecting, so it stays changed even if the connect
      // fails.
      setConferenceName(cName);

      dialer.setURL(url);
      dialer.setAuthenticator(auth);
      dialer.setConnectionClass(cls);
      dialer.setTargetQuery(query);

      if (listener != null) {
         // A listener that can't be added is only logged; the call goes ahead without status
         // events.
         try {
            dialer.addCallStatusListener(listener);
         } catch (TooManyListenersException ex) {
            LogSupport.exception(this, "call", ex, true);
         }
      }

      // Timeouts apply only if bestTimeout is positive and anyTimeout is strictly larger, e.g.
      // 5000/20000 is applied, 5000/5000 is ignored.
      if ((bestTimeout > 0) && (anyTimeout > bestTimeout)) {
         dialer.setTimeouts(bestTimeout, anyTimeout);
      }

      try {
         connect(dialer, callers);
         // Only a dialer that connected is kept for redial; a failed call leaves the previous
         // redialer in place.
         redialer = dialer;
      } finally {
         // The listener is removed even on failure, so it never stays on a dialer that is reused
         // by redial.
         if (listener != null) {
            dialer.removeCallStatusListener(listener);
         }
      }

      return dialer.getCaller();
   }

   /**
    * Returns true if the client has been previously used to dial.
    */
   public boolean canRedial() {

      return redialer != null;
   }

   public void redial(CallStatusListener listener, Caller callers[])
      throws MalformedURLException, IOException, JinxConnectionException {

      // Redial needs an earlier successful call.
      if (redialer == null) {
         throw new JinxConnectionException("No previous connection to reconnect.");
      }

      if (listener != null) {
         try {
            redialer.addCallStatusListener(listener);
         } catch (TooManyListenersException ex) {
            LogSupport.exception(this, "call", ex, true);
         }
      }

      try {
         connect(redialer, callers);
      } finally {
         if (listener != null) {
            redialer.removeCallStatusListener(listener);
         }
      }
   }

   /**
    * Connects using the given dialer and attaches the resulting transceiver.
    */
   private void connect(Dialer dialer, Caller callers[])
      throws IOException, JinxConnectionException {
      // The transceiver is attached first and enabled only afterward.
      tx = dialer.connect(callers);

      attach(tx);

      tx.enable();
   }

   /**
    * Break the connection with the Jinx server.
    */
   public void hangup() {
      super.hangup();
      // Clearing tx makes getLastMessageInterval return -1; the redialer is kept, so canRedial
      // stays true.
      tx = null;
   }
}
