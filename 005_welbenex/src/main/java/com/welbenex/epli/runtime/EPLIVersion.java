/*
 * Reports the runtime version, product line and build stamp, and checks that the runtime is new
 * enough for a caller. Version builds "v" plus major, minor and subminor unless the major constant
 * starts with '@', when today's date in yy.MM.dd form is used instead. ProductVersion and
 * ProductVersionAndCopyright each add text around Version's result. Requires compares the three
 * parts as integers and passes the result to EPLI.Assert.
 */
package com.welbenex.epli.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Return EPLI version information.
 */
public class EPLIVersion {
	// The values embedded in this class may be unfiltered placeholder values that start with @

	private static final String BUILD_VERSION_MAJOR = "21";
	private static final String BUILD_VERSION_MINOR = "2";
	private static final String BUILD_VERSION_SUBMINOR = "17";
	
	private static final String BUILD_DATE_TIME = "2021-02-17_13:37:22_UTC on buildhost.example by ";
	
	private static final String PRODUCT_NAME = "Elastic PL/I";
	
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2020 Example Software Inc.";

	public static String Version() {
		// With the constants as they stand this yields "v21.2.17", and the date branch is never
		// reached.
		if (!BUILD_VERSION_MAJOR.startsWith("@")) {
			return "v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR;
		}
			
		SimpleDateFormat dfmt = new SimpleDateFormat("yy.MM.dd");
		return "v" + dfmt.format(new Date());
	}
	
	public static String ProductVersion() {
		return PRODUCT_NAME + " " + Version();
	}
	
	public static String ProductVersionAndCopyright() {
		String nl = System.getProperty("line.separator");
		if (nl == null) {
			nl = "\n";		// shouldn't happen
		}
		
		return ProductVersion() + nl + PRODUCT_COPYRIGHT;
	}
	
	public static String BuildDateAndTime() {
		// An unfiltered stamp gives an empty string rather than a "Build" line.
		if (BUILD_DATE_TIME.charAt(0) == '@') {		// If it wasn't filtered.
			return "";
		}

		return "Build " + BUILD_DATE_TIME;
	}
	
	public static void Requires(String checkMajor, String checkMinor, String checkSubminor) {
		try {
			int ourMajorInt = Integer.parseInt(BUILD_VERSION_MAJOR);
			int ourMinorInt = Integer.parseInt(BUILD_VERSION_MINOR);
			int ourSubminorInt = Integer.parseInt(BUILD_VERSION_SUBMINOR);
			
			int checkMajorInt = Integer.parseInt(checkMajor);
			int checkMinorInt = Integer.parseInt(checkMinor);
			int checkSubminorInt = Integer.parseInt(checkSubminor);
			
			// Parts are compared in order and a lower part counts only on a tie above it: required
			// 21.3.0 fails since minor 2 < 3, while 20.9.99 passes on major alone.
			EPLI.Assert(
				(ourMajorInt > checkMajorInt) || 
				((ourMajorInt == checkMajorInt) && (ourMinorInt > checkMinorInt)) || 
				((ourMajorInt == checkMajorInt) && (ourMinorInt == checkMinorInt) && (ourSubminorInt >= checkSubminorInt)),
				"Runtime library eplirt.jar out of date", 
				"Current Version " + "v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR,
				"Required Version " + "v" + checkMajor + "." + checkMinor + "." + checkSubminor);
		} catch (NumberFormatException e) {
			// starts with @
		} catch (NullPointerException f) {
			// missing version argument
		}
	}
	
	// test use
	public static void main(String[] args) {
		System.out.println(ProductVersionAndCopyright());
		System.out.println(BuildDateAndTime());

		// Equal versions pass because subminor uses >=.
		Requires("21", "2", "17");
	}
}
