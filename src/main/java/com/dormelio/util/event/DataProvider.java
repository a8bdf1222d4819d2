package com.dormelio.util.event;

/**
 * Provides a piece of data.
 */
public interface DataProvider
{
   Object getData();
}
