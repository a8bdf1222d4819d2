/*
 * Holds the keys of localized texts as constants whose values equal their own names. An I18n
 * created for an object in this package looks them up in the package's Strings bundle, and its
 * two-argument getString formats the text with MessageFormat. The keys are grouped by prefix:
 * caller failures, dialer errors, direct and proxy caller descriptions, and playback connector
 * errors.
 */
package com.dormelio.jinx.client;

/**
 * The keys of the texts in this package's Strings.properties.
 */
public class StringsProperties
{
   /**
    * Each value must match an entry in the Strings bundle, since ResourceBundle.getString throws
    * MissingResourceException for a missing key.
    */
   public static final String CALLER_UNKNOWNHOST = "CALLER_UNKNOWNHOST";
   public static final String CALLER_NOROUTE = "CALLER_NOROUTE";
   public static final String CALLER_TIMEDOUT = "CALLER_TIMEDOUT";
   public static final String CALLER_NOTJINX = "CALLER_NOTJINX";
   public static final String CALLER_REDIRECTED = "CALLER_REDIRECTED";
   public static final String DIALER_EMPTYHOST = "DIALER_EMPTYHOST";
   public static final String DIALER_EMPTYPATH = "DIALER_EMPTYPATH";
   public static final String DIALER_CONNECTIONFAILED = "DIALER_CONNECTIONFAILED";
   public static final String DIRECTCALLER_METHOD = "DIRECTCALLER_METHOD";
   public static final String DIRECTCALLER_TARGET = "DIRECTCALLER_TARGET";
   public static final String DIRECTCALLER_SUCCESSDESC = "DIRECTCALLER_SUCCESSDESC";
   public static final String DIRECTCALLER_FAILEDDESC = "DIRECTCALLER_FAILEDDESC";
   public static final String DIRECTCALLER_WORKINGDESC = "DIRECTCALLER_WORKINGDESC";
   public static final String PROXYCALLER_TARGET = "PROXYCALLER_TARGET";
   public static final String PROXYCALLER_SUCCESSDESC = "PROXYCALLER_SUCCESSDESC";
   public static final String PROXYCALLER_FAILEDDESC = "PROXYCALLER_FAILEDDESC";
   public static final String PROXYCALLER_WORKINGDESC = "PROXYCALLER_WORKINGDESC";
   /**
    * The value repeats the whole constant name, so renaming the constant without its bundle entry
    * breaks the lookup.
    */
   public static final String PLAYBACKCONNECTOR_CANNOTOPENWITHMSG =
      "PLAYBACKCONNECTOR_CANNOTOPENWITHMSG";
   public static final String PLAYBACKCONNECTOR_CANNOTOPEN = "PLAYBACKCONNECTOR_CANNOTOPEN";
   public static final String PLAYBACKCONNECTOR_BADVERSON = "PLAYBACKCONNECTOR_BADVERSON";
}
