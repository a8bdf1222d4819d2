package com.dormelio.jinx;

/**
 * The server has no such conference.
 */
public class JinxConferenceNotFoundException extends JinxConnectionException
{
   public JinxConferenceNotFoundException(String msg)
   {
      super(msg);
   }
}
