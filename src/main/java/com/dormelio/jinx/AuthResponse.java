package com.dormelio.jinx;

/**
 * A server's reply line, "NNN text".
 */
public class AuthResponse
{
   private int code = 0;
   private String message;

   /**
    * A line without a three-digit code gives code 0 and the whole line as its message.
    */
   public AuthResponse(String line)
   {
      message = line;
      if (line.matches("\\d{3}( .*)?"))
      {
         code = Integer.parseInt(line.substring(0, 3));
         message = line.length() > 3 ? line.substring(4) : "";
      }
   }

   public int getResponseCode()
   {
      return code;
   }

   public String getResponseMessage()
   {
      return message;
   }
}
