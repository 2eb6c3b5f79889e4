package com.welbenex.epli;

import java.text.SimpleDateFormat;

/** Encapsulation class for versioning information.
 */
public class EPLIVersion {

	/* *******************
	 * Software versions and official product name 
	 ******************** */
	/** the major version number of this product */
	private static final String BUILD_VERSION_MAJOR = "19";

	/** the minor version number of this product */
	private static final String BUILD_VERSION_MINOR = "8";

	/** the subminor version number of this product */
	private static final String BUILD_VERSION_SUBMINOR = "21";

	private static final String PRODUCT_NAME = "Elastic PL/I";

	private static final String VENDOR_NAME = "Sample Vendor Corp.";

	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2019 Sample Vendor Corp.";

	/**
	 * Method returns the string representation of the vendor name.
	 */
	public static String VendorName() {

		return (VENDOR_NAME);
	}
	
	/**
	 * Method returns the string representation of the product name.
	 */
	public static String ProductName() {
		return (PRODUCT_NAME);
	}
	
	/**
	 * Method returns the string representation of the major version.
	 */
	public static String MajorVersion() {

		// A value starting with "@" means the field was never filled in, so the two-digit year of
		// the current date is used instead.
		if (BUILD_VERSION_MAJOR.startsWith("@")) {
			SimpleDateFormat fmt = new SimpleDateFormat("yy");
			return fmt.format(new java.util.Date());
		} else {

			return BUILD_VERSION_MAJOR;
		}
	}

	/**
	 * Method returns the string representation of the minor version.
	 */
	public static String MinorVersion() {

		if (BUILD_VERSION_MINOR.startsWith("@")) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM");
			return fmt.format(new java.util.Date());
		} else {

			return BUILD_VERSION_MINOR;
		}
	}

	/**
	 * Method returns the string representation of the subminor version.
	 */
	public static String ServiceVersion() {

		if (BUILD_VERSION_SUBMINOR.startsWith("@")) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd");
			return fmt.format(new java.util.Date());
		} else {

			return BUILD_VERSION_SUBMINOR;
		}
	}

	/**
	 * Method returns the string representation of the version information.
	 */
	public static String Version() {
		// Only the major field is tested here: if it starts with "@", all three parts come from
		// today's date in one format call, so a build run on 5 March 2024 reports "v24.03.05" even
		// if the minor and service fields hold real numbers.
		if (BUILD_VERSION_MAJOR.startsWith("@")) {
			SimpleDateFormat fmt = new SimpleDateFormat("yy.MM.dd");
			return 'v' + fmt.format(new java.util.Date());
		} else {
			// The char literals promote to String here because each is joined onto a String
			// operand, giving for example "v19.8.21".
			return 'v' + MajorVersion() + '.' + MinorVersion() + '.'
					+ ServiceVersion();
		}
	}
	
	/**
	 * Method returns the string representation of the product name and version.
	 */
	public static String ProductVersion() {
		
		return ProductName() + ' ' + Version();
	}
	
	/**
	 * Method returns the string representation of the copyright.
	 */
	public static String Copyright() {
		return (PRODUCT_COPYRIGHT);
	}

	/**
	 * Method returns the string representation of the product name, version,
	 * and copyright.
	 */
	public static String ProductVersionAndCopyright() {
		String nl = System.getProperty("line.separator");
		// The "\n" fallback keeps null from being printed when the property is unset.
		if (nl == null)
			nl = "\n";
		return ProductVersion() + nl + Copyright() + nl;
	}
}
