package com.dormelio.jinx;

/**
 * Told how the download of a recording goes.
 */
public interface VCRBufferListener
{
   void bufferStatus(VCRBufferEvent e);
}
