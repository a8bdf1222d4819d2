package com.dormelio.util;

/**
 * Processes the entries taken from a queue.
 */
public interface QueuedProcessor
{
   void process(Object data, Object userdata);
}
