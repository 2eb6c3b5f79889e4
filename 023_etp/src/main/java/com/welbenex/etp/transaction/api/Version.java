package com.welbenex.etp.transaction.api;

/**
 * Interface defining all the different version numbers and information
 * for the ETP product.  This includes service pack and hot fix versions.
 */
public interface Version
{
    /**
     * The name of the product.
     */
    public static final String PRODUCT_NAME = "Elastic Transaction Platform (ETP)";
    
    /**
     * The name of the company.
     */
    public static final String COMPANY_NAME = "Sample Systems Ltd";
    
    /**
     * The copyright of the product.
     */
    public static final String COPYRIGHT = "Copyright (C) 2010-2018 Sample Systems Ltd.  All Rights Reserved.";
    
    /**
     * The major version number.
     */
    public static final int MAJOR_VERSION = 14;
    
    /**
     * The minor version number or Service Pack version.
     */
    public static final int MINOR_VERSION = 1;
    
    /**
     * The service version number or Hot fix version.
     */
    public static final int SERVICE_VERSION = 1;

}
