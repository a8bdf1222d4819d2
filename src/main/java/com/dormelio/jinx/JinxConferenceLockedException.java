/*
 * Exception that reports a call refused because the conference is locked.
 */
package com.dormelio.jinx;

/**
 * The conference is locked.
 */
public class JinxConferenceLockedException extends JinxConnectionException
{
   public JinxConferenceLockedException(String msg)
   {
      super(msg);
   }
}
