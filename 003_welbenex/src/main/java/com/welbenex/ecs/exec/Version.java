package com.welbenex.ecs.exec;

import com.welbenex.ecc.HCILicensing;

/**
 * Used to communicate the version of the product as a whole
 */
public class Version 
{
	private static final String BUILD_VERSION_MAJOR = "19";
	private static final String BUILD_VERSION_MINOR = "8";
	private static final String BUILD_VERSION_SUBMINOR = "21";
	private static final String BUILD_DATE_TIME = "2019-08-21_18:02:43_UTC on buildhost.example by ";
	private static final String COMPANY_NAME = "Sample Vendor Ltd.";
	private static final String PRODUCT_NAME = "Elastic COBOL";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2018 Sample Vendor Ltd.";

	/**
	 * These start at 0. If a parse in the static block fails, the remaining parts keep 0 and
	 * getVersion reports those zeros.
	 */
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
		}
	}
	
	public static void CheckLic() {
		String productName = "hpaas-cbl-rts";
		String msg = HCILicensing.LicenseCheck(productName, 1, false);
		// An empty message from the license check means there is nothing to report. Any other text
		// is written to standard error.
		if (msg.compareTo("") != 0) {
			System.err.println(msg);
		}
	}

	public static void main(String [] args)
	{
		outputVersion();
		CheckLic();
	}
	public static void outputVersion(){
		System.out.println(getVersion());
		System.out.println(getCopyright());
		System.out.println(getBuildDateTime());
	}
	public static String getProduct()
	{
		return PRODUCT_NAME;
	}
	
	public static String getVersion()
	{
		// Major 19, minor 8 and subminor 21 give the product name followed by " V19.8.21".
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
	}
	
	public static String getCompany()
	{
		return COMPANY_NAME;
	}
	public static String getCopyright()
	{
		return PRODUCT_COPYRIGHT;
	}
	public static String getBuildDateTime()
	{
		String builddatetime = BUILD_DATE_TIME;		
		boolean isdated = false;		
		// A stamp that starts with '@' counts as undated and yields an empty string. Any other
		// stamp gets the "Build " prefix.
		if (builddatetime.charAt(0) != '@')
			isdated = true;
		if (isdated)
			builddatetime = "Build " + BUILD_DATE_TIME;
		else
			builddatetime = "";
		return builddatetime;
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
