package encryptionTest;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized messages in the application's resource bundle.
 */
public class Messages
{
  /**
   * Not final, because setResourceBundle replaces both the name and the bundle.
   */
  private static String BUNDLE_NAME = "resources.messages_en_US";  //$NON-NLS-1$

  private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  /**
   * Returns the message for the key, or the key wrapped in '!' if it cannot be read.
   */
  public static String getString(String key)
  {
    try
    {
      // the runtime reads a properties bundle as UTF-8 (ISO-8859-1 if it is not valid UTF-8)
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      // A missing key yields "!key!", so untranslated text is visible in the UI instead of
      // failing.
      return "!" + key + '!';
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return "!" + key + '!';
    }
  }




  /**
   * Returns the message for the key, or defaultValue if it cannot be read.
   */
  public static String getString(String key, String defaultValue)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      // Logs the missing key but returns the caller's default.
      System.out.println("!" + key + '!');  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return defaultValue;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("!" + key + '!');  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return defaultValue;
    }
  }



  /**
   * Loads the bundle for the given language and region, falling back to en_US.
   */
  public static void setResourceBundle(String language, String region)
  {
    //get the requested language
    try
    {
      BUNDLE_NAME = "resources.messages_" + language + "_" + region;
      // If this bundle cannot be loaded, the catch falls back to en_US; a failure there is not
      // caught.
      RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    catch (Exception e)
    {
      System.out.println(BUNDLE_NAME + "not found.");
      BUNDLE_NAME = "resources.messages_en_US";
      RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
      System.out.println("messages_en_US loaded.");
    }
  }
}
