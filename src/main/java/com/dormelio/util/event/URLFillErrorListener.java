package com.dormelio.util.event;

import java.net.URL;

/**
 * Told when filling data from a URL fails.
 */
public interface URLFillErrorListener
{
   void urlFillError(URL url, Throwable error);
}
