package com.welbenex.ecs.exec;

/**
 * Holds the product name and version of the runtime.
 */

public class Version 
{
   /**
    * A failed parse leaves that number and every later one at 0; numbers already parsed keep their
    * values.
    */
   private static final String PRODUCT_NAME = "Elastic COBOL";
   private static final String BUILD_VERSION_MAJOR = "17";
   private static final String BUILD_VERSION_MINOR = "5";
   private static final String BUILD_VERSION_SUBMINOR = "3";
   	
   private static int VERSION_MAJOR = 0;
   private static int VERSION_MINOR = 0;
   private static int VERSION_SUBMINOR = 0;
   static
   {
      try
      {
         VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
         VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
         VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
      } 
      catch (Exception e) 
      {
         // ignore
      }
   }

   /**
    * The main for the class, prints the version of the runtime
    * @param args command line arguments
    */
   public static void main(String[] args)
   {
   	  outputVersion();
   }
      
   /**
    * Outputs the version of the runtime
    */
   public static void outputVersion()
   {
   	  System.out.println(getVersion());
   }

   /**
    * Gets the full version string
    * @return full version string
    */
   public static String getVersion()
   {
   	  // With the values above this gives "Elastic COBOL V17.5.3".
   	  return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
   }

   /**
    * Gets the major version 
    * @return major version number
    */
   public static int getMajor()
   {
   	  return VERSION_MAJOR;
   }
   
   /**
    * Gets the minor version
    * @return minor version number
    */

   public static int getMinor()
   {
   	  return VERSION_MINOR;
   }

   /**
    * Gets the subminor version
    * @return subminor version number
    */

   public static int getSubMinor()
   {
   	  return VERSION_SUBMINOR;
   }}
