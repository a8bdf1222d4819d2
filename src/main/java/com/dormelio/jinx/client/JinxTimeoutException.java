package com.dormelio.jinx.client;

import com.dormelio.jinx.JinxConnectionException;

/**
 * The server gave up waiting for the call.
 */
public class JinxTimeoutException extends JinxConnectionException
{
   public JinxTimeoutException(String msg)
   {
      super(msg);
   }
}
