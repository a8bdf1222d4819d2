package com.dormelio.util;

import java.beans.PropertyChangeSupport;

/**
 * Property change support for the given source bean.
 */
public class CPropertyChangeSupport extends PropertyChangeSupport
{
   public CPropertyChangeSupport(Object source)
   {
      super(source);
   }
}
