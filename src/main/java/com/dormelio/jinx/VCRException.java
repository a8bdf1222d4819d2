package com.dormelio.jinx;

/**
 * A recording is not of the format this library reads.
 */
public class VCRException extends Exception
{
   public VCRException(String msg)
   {
      super(msg);
   }
}
