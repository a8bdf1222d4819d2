package com.dormelio.jinx;

/**
 * The server denied access.
 */
public class JinxAccessDeniedException extends JinxConnectionException
{
   public JinxAccessDeniedException(String msg)
   {
      super(msg);
   }
}
