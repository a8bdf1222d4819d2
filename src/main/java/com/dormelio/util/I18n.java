package com.dormelio.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized texts from the Strings bundle of a class's package.
 */
public class I18n
{
   private final ResourceBundle bundle;

   private I18n(ResourceBundle bundle)
   {
      this.bundle = bundle;
   }

   /**
    * Create the translations for the package of the given object's class.
    */
   public static I18n create(Object owner)
   {
      Class<?> cls = owner.getClass();
      return new I18n(ResourceBundle.getBundle(cls.getPackageName() + ".Strings",
         Locale.getDefault(), cls.getClassLoader()));
   }

   public String getString(String key)
   {
      return bundle.getString(key);
   }

   /**
    * Format the text for the key with the given arguments.
    */
   public String getString(String key, Object[] args)
   {
      return new MessageFormat(bundle.getString(key), Locale.getDefault()).format(args);
   }
}
