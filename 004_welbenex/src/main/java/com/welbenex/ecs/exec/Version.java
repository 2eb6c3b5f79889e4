/*
 * Holds a product name and version parts as string constants, parses the parts into integers once
 * at class load, and exposes them through getters, a formatted name-and-version string and a main
 * method that prints it.
 */
package com.welbenex.ecs.exec;

public class Version {
    private static final String PRODUCT_NAME = "Elastic COBOL";

    private static final String BUILD_VERSION_MAJOR = "17";
    private static final String BUILD_VERSION_MINOR = "4";
    private static final String BUILD_VERSION_SUBMINOR = "16";

    private static int VERSION_MAJOR = 0;
    private static int VERSION_MINOR = 0;
    private static int VERSION_SUBMINOR = 0;
    static {
        // If a part fails to parse, that part and any after it stay 0 and no error surfaces.
        try {
            VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
            VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
            VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
        } catch (Exception e) {
            // Ignore
        }
    }

    public static void main(String[] args) {
        Version.outputVersion();
    }

    public static void outputVersion() {
        System.out.println(Version.getVersion());
    }

    /**
     * Builds the name, a space, "V", then major, minor and subminor joined by dots.
     */
    public static String getVersion() {
        return  PRODUCT_NAME +" V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
    }

    public static int getMajor() {
        return VERSION_MAJOR;
    }

    public static int getMinor() {
        return VERSION_MINOR;
    }

    public static int getSubMinor() {
        return VERSION_SUBMINOR;
    }
}
