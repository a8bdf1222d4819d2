package com.dormelio.jinx;

/**
 * Told when a member's connection changes state: 1 connecting, 2 connected,
 * 3 disconnected, 4 stopped.
 */
public interface ConnectionListener
{
   void connectionStatusChanged(short address, String name, byte state, byte oldState,
      byte flags, Object data);
}
