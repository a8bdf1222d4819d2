package com.dormelio.util;

/**
 * A QueuedProcessor that ignores its entries; subclasses override what they need.
 */
public class QueuedProcessorAdapter implements QueuedProcessor
{
   public void process(Object data, Object userdata)
   {
   }
}
