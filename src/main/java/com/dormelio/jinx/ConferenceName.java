package com.dormelio.jinx;

/**
 * The name of a conference.
 */
public class ConferenceName
{
   private final String name;

   public ConferenceName(String name)
   {
      this.name = name;
   }

   public String toString()
   {
      return name;
   }
}
