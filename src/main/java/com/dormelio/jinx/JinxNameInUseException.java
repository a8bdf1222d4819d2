package com.dormelio.jinx;

/**
 * The name is already in use in the conference.
 */
public class JinxNameInUseException extends JinxConnectionException
{
   public JinxNameInUseException(String msg)
   {
      super(msg);
   }
}
