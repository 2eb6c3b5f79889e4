/*
 * Holds the product version as three integers parsed once, at class load, from fixed build
 * strings, and formats them with the product name into one display string that main prints to
 * standard output.
 */
package com.welbenex.ecs.exec;

public class Version
{
   private static final String BUILD_VERSION_MAJOR = "18";
   private static final String BUILD_VERSION_MINOR = "6";
   private static final String BUILD_VERSION_SUBMINOR = "7";
   private static final String PRODUCT_NAME = "Elastic COBOL";

   /**
    * Non-final so the static block can assign it; the getters and getVersion read these fields,
    * not the build strings.
    */
   private static int VERSION_MAJOR = 0;
   private static int VERSION_MINOR = 0;
   private static int VERSION_SUBMINOR = 0;

   static
   {
      try
      {
         //Integer.parseInt handles recognizing number string.
         VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
         VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
         VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
      }
      catch (Exception e)
      {
         //Any parse failure leaves the remaining version parts at 0.
      }

   }

   public static void main(String [] args)
   {
      outputVersion();
   }

    public static void outputVersion()
    {
        System.out.println(getVersion());
    }

   public static String getVersion()
   {
      // With the current build strings this yields the product name followed by " V18.6.7".
      return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
   }

   public static int getMajor()
   {
      return VERSION_MAJOR;
   }

   public static int getMinor()
   {
      return VERSION_MINOR;
   }

   public static int getSubMinor()
   {
      return VERSION_SUBMINOR;
   }
}
