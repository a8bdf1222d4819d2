package com.dormelio.net;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for endpoints, trusting what the JVM's trust store trusts.
 */
public class EndpointSecurity
{
   /**
    * Start TLS as the client over the endpoint's connection.
    */
   public static Endpoint secureClient(Endpoint ep, String host, int port) throws IOException
   {
      SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
         .createSocket(ep.getSocket(), host, port, true);
      ssl.startHandshake();
      return new Endpoint(ssl);
   }

   /**
    * Check that the peer's certificate names the host; if it does not, the
    * query, when given, decides.
    *
    * @throws IOException if the endpoint is not secure or the peer is refused
    */
   public static void verifyDestination(Endpoint ep, String host, SSLTargetQuery query)
      throws IOException
   {
      if (!(ep.getSocket() instanceof SSLSocket))
      {
         throw new IOException("Connection to " + host + " is not secure");
      }
      Certificate[] certs = ((SSLSocket) ep.getSocket()).getSession().getPeerCertificates();
      if (names((X509Certificate) certs[0], host))
      {
         return;
      }
      if (query == null || !query.acceptTarget(host, certs))
      {
         throw new IOException("The server's certificate does not name " + host);
      }
   }

   /**
    * @return true when a DNS name or IP address among the certificate's
    *         subject alternative names is the host
    */
   private static boolean names(X509Certificate cert, String host) throws IOException
   {
      try
      {
         Collection<List<?>> alts = cert.getSubjectAlternativeNames();
         if (alts != null)
         {
            for (List<?> alt : alts)
            {
               int type = (Integer) alt.get(0);
               if ((type == 2 || type == 7) && host.equalsIgnoreCase((String) alt.get(1)))
               {
                  return true;
               }
            }
         }
         return false;
      }
      catch (CertificateParsingException ex)
      {
         throw new IOException(ex);
      }
   }
}
