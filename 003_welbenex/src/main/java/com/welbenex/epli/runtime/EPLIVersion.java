package com.welbenex.epli.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Elastic PL/I library version functions.
 *
 */
public class EPLIVersion {
	/**
	 * Version components filled in at build time; a leading '@' marks a development build.
	 */
	private static final String BUILD_VERSION_MAJOR = "19";
	/**
	 * These must stay numeric for Requires to compare them; an '@' value only switches Version to
	 * the date form.
	 */
	private static final String BUILD_VERSION_MINOR = "8";
	private static final String BUILD_VERSION_SUBMINOR = "12";
	private static final String BUILD_DATE_TIME = "2019-08-12_16:22:48_UTC on buildhost.example by ";
	private static final String PRODUCT_NAME = "Elastic PL/I";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2019 Example Corp.";

	/**
	 * Get the library version. During development, the version is
	 * the date. Otherwise, it is the major/minor/subminor triple.
	 * 
	 * @return the library version
	 */
	public static String Version() {
		// version is pre-filled under program control
		if (!BUILD_VERSION_MAJOR.startsWith("@")) {
			// production build
			return "v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR ;
		} else {
			// development build
			return "v" + (new SimpleDateFormat("yy.MM.dd")).format(new Date());
		}
	}
	
	/**
	 * Get the product and its version
	 * 
	 * @return the product version
	 */
	public static String ProductVersion() {
		return EPLIVersion.PRODUCT_NAME + " " + Version();
	}
	
	/**
	 * Get the product, its version and the copyright
	 * 
	 * @return the product version and copyright
	 */
	public static String ProductVersionAndCopyright() {
		// Falls back to a bare newline if the property is absent.
		String nl = System.getProperty("line.separator");
		if (nl == null) {
			nl = "\n";
		}
		return ProductVersion() + nl + EPLIVersion.PRODUCT_COPYRIGHT;
	}
	
	/**
	 * Get the library build date and time
	 * 
	 * @return the library build date and time
	 */
	public static String BuildDateAndTime() {
		// version is pre-filled under program control
		if (!EPLIVersion.BUILD_DATE_TIME.startsWith("@")) {
			// production build, otherwise development build
			return "Build " + EPLIVersion.BUILD_DATE_TIME;
		} else {
			// A development build has no build stamp, so the result is empty rather than "Build
			// @...".
			return "";
		}
	}

	/**
	 * Determine if a specific version is present. Validate the
	 * version of the Elastic PL/I library against the provided
	 * version. To continue, the current version must not be
	 * older than the required version or an exception is thrown.
	 * 
	 * @param checkMajor - the required major number
	 * @param checkMinor - the required minor number
	 * @param checkSubminor - the required subminor number
	 */
	public static void Requires(String checkMajor, String checkMinor, String checkSubminor) {
		try {
			// Any part that does not parse, including a null required part or an '@' development
			// value, throws here and is caught below, so the check is skipped and nothing is
			// raised.
			int ourMajorInt = Integer.parseInt(EPLIVersion.BUILD_VERSION_MAJOR);
			int ourMinorInt = Integer.parseInt(EPLIVersion.BUILD_VERSION_MINOR);
			int ourSubminorInt = Integer.parseInt(EPLIVersion.BUILD_VERSION_SUBMINOR);
			// Compared as a tuple: current 19.8.12 meets a requirement of 19.7.99 or 19.8.12, but
			// not 19.8.13 or 20.0.0.
			int checkMajorInt = Integer.parseInt(checkMajor);
			int checkMinorInt = Integer.parseInt(checkMinor);
			int checkSubminorInt = Integer.parseInt(checkSubminor);
			// compare
			EPLI.Assert( 
					(ourMajorInt > checkMajorInt) ||
					((ourMajorInt == checkMajorInt) && (ourMinorInt > checkMinorInt)) ||
					((ourMajorInt == checkMajorInt) && (ourMinorInt == checkMinorInt)
							&& (ourSubminorInt >= checkSubminorInt)),
					"Runtime library eplirt.jar out of date","Current Version v" +
							EPLIVersion.BUILD_VERSION_MAJOR + "." +
							EPLIVersion.BUILD_VERSION_MINOR + "." +
							EPLIVersion.BUILD_VERSION_SUBMINOR, 
							"Required Version v" +
									checkMajor + "." +
									checkMinor + "." +
									checkSubminor);
		} catch (NumberFormatException e) {
			// ignore
		} catch (NullPointerException f) {
			// ignore
		}
	}
		
	public static void main(String[] args) {
		System.out.println(ProductVersionAndCopyright());
		System.out.println(EPLIVersion.BuildDateAndTime());
		// Same triple as the build constants, so this check passes.
		EPLIVersion.Requires("19", "8", "12");
	}
}
