package com.welbenex.epli;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPLIVersion {
	private static final String BUILD_VERSION_MAJOR = "21";
	private static final String BUILD_VERSION_MINOR = "11";
	private static final String BUILD_VERSION_SUBMINOR = "16";
	private static final String PRODUCT_NAME = "Elastic PL/I";
	private static final String VENDOR_NAME = "Sample Vendor Ltd.";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2020 Sample Vendor Ltd.";

	public static String Version() {
		// With the constants shown this gives "v21.11.16"; only the major constant is tested, and
		// if it starts with '@' all three parts come from the current date.
		if(!BUILD_VERSION_MAJOR.startsWith("@")) return "v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR;
		return "v" + new SimpleDateFormat("yy.MM.dd").format(new Date());
	}

	public static String ProductVersion() {
		return new StringBuilder().append(PRODUCT_NAME).append(" ").append(Version()).toString();
	}

	public static String Copyright() {
		return PRODUCT_COPYRIGHT;
	}

	public static String ProductVersionAndCopyright() {
		String nl = System.getProperty("line.separator");
		if(nl == null) nl = "\n";
		return new StringBuilder().append(ProductVersion()).append(nl).append(Copyright()).append(nl).toString();
	}
	
	public static String VendorName() {
		return VENDOR_NAME;
	}

	public static String ProductName() {
		return PRODUCT_NAME;
	}
	
	public static String MajorVersion() {
		// Each part method tests only its own constant, unlike Version(), which decides from the
		// major constant alone.
		if(!BUILD_VERSION_MAJOR.startsWith("@")) return BUILD_VERSION_MAJOR;
		return new SimpleDateFormat("yy").format(new Date());
	}

	public static String MinorVersion() {
		if(!BUILD_VERSION_MINOR.startsWith("@")) return BUILD_VERSION_MINOR;
		return new SimpleDateFormat("MM").format(new Date());
	}

	public static String ServiceVersion() {
		if(!BUILD_VERSION_SUBMINOR.startsWith("@")) return BUILD_VERSION_SUBMINOR;
		return new SimpleDateFormat("dd").format(new Date());
	}
	
}
