package com.dormelio.jinx;

/**
 * A call to a Jinx server failed.
 */
public class JinxConnectionException extends Exception
{
   public JinxConnectionException(String msg)
   {
      super(msg);
   }
}
