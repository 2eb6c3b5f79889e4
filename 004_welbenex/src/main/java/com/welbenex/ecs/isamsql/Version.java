/*
 * Holds fixed product identity strings and a three-part version number, which main prints as
 * major.minor.service.
 */
package com.welbenex.ecs.isamsql;

public final class Version
{
	public static final String PRODUCT_NAME = "Elastic COBOL VSAM-SQL BRIDGE";
	public static final String COMPANY_NAME = "Example Software";
	public static final String COPYRIGHT = "Copyright (C) 2010-2017 Example Software.  All Rights Reserved.";
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;
	public static final int SERVICE_VERSION = 3;

	public static void main(String[] args)
	{
		// With the current constants this prints V1.0.3 after the bridge name.
		System.out.println("VSAM-SQL Bridge (aka ISAM-SQL Bridge) V" + MAJOR_VERSION + "." + MINOR_VERSION + "." + SERVICE_VERSION);
	}
}
