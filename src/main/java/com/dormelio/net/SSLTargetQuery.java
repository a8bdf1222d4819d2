package com.dormelio.net;

import java.security.cert.Certificate;

/**
 * Decides whether a secure connection may go on to a peer whose certificate
 * does not name the host that was dialed.
 */
public interface SSLTargetQuery
{
   /**
    * @return true to accept the peer
    */
   boolean acceptTarget(String host, Certificate[] peerCertificates);
}
