package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.net.ProxyUtils;

import java.io.IOException;

/**
 * A proxy endpoint caller.
 */
public class ProxyCaller extends DirectCaller
{
   /**
    * A response timeout period in milliseconds used while establishing the connection.
    */
   public static final int RESPONSE_TIMEOUT = 10 * 1000;

   // The proxy host, port and options used for the tunnel.
   private String proxyHost = null;
   /**
    * Stays -1 until a port is configured or given.
    */
   private int proxyPort = -1;
   private String proxyOptions = null;

   /**
    * Construct a proxy caller using the settings configured for the given proxy method.
    * @param method the proxy method
    */
   public ProxyCaller(String method)
   {
      this(method, null);      
   }
   
   /**
    * Construct a proxy caller using the settings configured for the given proxy method.
    * @param method the proxy method
    * @param options the proxy options, or null to use the configured ones
    */
   public ProxyCaller(String method, String options)
   {
      this.method = method;
      proxyHost = ProxyUtils.getHostForProxyType(method);
      proxyPort = ProxyUtils.getPortForProxyType(method);
      // A null options argument falls back to the options configured for this proxy method; host
      // and port always come from that configuration.
      proxyOptions = options != null ? options : ProxyUtils.getOptionsForProxyType(method);
   }
   
   /**
    * Construct a proxy caller using the given proxy settings.
    * @param method the proxy method
    * @param host the proxy host
    * @param port the proxy port
    * @param opts the proxy options
    */
   public ProxyCaller(String method, String host, int port, String opts)
   {
      this.method = method;
      this.proxyHost = host;
      this.proxyOptions = opts;
      this.proxyPort = port;
   }
   
   /**
    * Connect to the server through the proxy tunnel and greet it.
    */
   public void run()
   {
      Endpoint ep = null;
      
      try
      {
         // The tunnel goes to host and port through the proxy. When TLS is used, it runs inside
         // the tunnel to the url's host and port.
         ep = EndpointCaller.tunnel(host, port, proxyHost, proxyPort, method, proxyOptions);
      
         // Limit how long we wait for responses while connecting.
         ep.setSoTimeout(RESPONSE_TIMEOUT);
         
         // Only the ssljinx scheme gets TLS and destination verification.
         if (url.getProtocol().equals("ssljinx"))
         {
            ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
            EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
         }

         sayHello(ep);
         // connected: later reads wait as long as they need
         ep.setSoTimeout(0);
         finish(ep, null);
      }
      catch (IOException ex)
      {
         if (ep != null)
         {
            // A partly built endpoint is force-closed before the failure is reported.
            ep.closeForce();
         }
         
         finish(ex);
      }
   }

   /**
    * Provide a destination description that can be used in process descriptions.
    * @return destination description
    */
   @Override
   public String getTarget()
   {
      // Returns "none" when no destination host is set; without a proxy host the direct
      // description is used.
      if (host == null)
      {
         return "none";
      }
      
      if (proxyHost == null)
      {
         return super.getTarget();
      }
      else
      {
         return i18n.getString(StringsProperties.PROXYCALLER_TARGET, 
               new Object[] {method, host, port, proxyHost, proxyPort});
      }
   }
   
   /**
    * @see Object#toString()
    */
   public String toString()
   {
      String desc;

      // Done state, endpoint and reason are read under the caller's lock so the description
      // reflects one consistent state.
      synchronized (getLock())
      {
         if (isDone())
         {
            if (getEndpoint() != null)
            {
               desc = i18n.getString(StringsProperties.PROXYCALLER_SUCCESSDESC, 
                     new Object[] { getTarget()});
            }
            else
            {
               desc = i18n.getString(StringsProperties.PROXYCALLER_FAILEDDESC,
                  new Object[] { getTarget(), getReason()});
            }
         }
         else
         {
            desc = i18n.getString(StringsProperties.PROXYCALLER_WORKINGDESC,
               new Object[] { getTarget()});
         }
      }

      return desc;
   }
}
