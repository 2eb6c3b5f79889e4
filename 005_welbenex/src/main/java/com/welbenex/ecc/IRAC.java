package com.welbenex.ecc;

import java.util.List;
import java.util.Properties;

/**
 * Security back end used for authentication and resource authorization checks.
 */
public interface IRAC {
	
	// Resource types
	public static final int RESOURCETYPE_DATASET = 0;
	public static final int RESOURCETYPE_JOBCLASS = 1;
	public static final int RESOURCETYPE_SYSOUTCLASS = 2;
	public static final int RESOURCETYPE_TRANSACTION = 3;
	public static final int RESOURCETYPE_PROGRAM = 4;
	
	// Resource rights
	public static final String RESOURCERIGHT_READ = "read";
	public static final String RESOURCERIGHT_UPDATE = "update";
	public static final String RESOURCERIGHT_ALTER = "alter";  // Right to alter attributes/status
	public static final String RESOURCERIGHT_SUBMIT = "submit";
	public static final String RESOURCERIGHT_CANCEL = "cancel"; 
	public static final String RESOURCERIGHT_RESTART = "restart";
	public static final String RESOURCERIGHT_CHECKPOINT = "checkpoint";
	public static final String RESOURCERIGHT_VIEW = "view";
	public static final String RESOURCERIGHT_PURGE = "purge";
	public static final String RESOURCERIGHT_EXECUTE = "execute";
	public static final String RESOURCERIGHT_ALL = "all";
	public static final String RESOURCERIGHT_RELEASE = "release";


	
	/**
	 * 
	 * @param config Properties object of configuration parameters
	 * @return Returns true on success or false on failure.
	 */
	public boolean Setup(Properties config);
	public void TearDown();
	public boolean IsRACon();
	
	/**
	 * 
	 * @param userName The name of the user whose groups are to be queried.
	 * @return Returns a list of groups to which the user belongs or null on failure.
	 */
	public List<String> GetGroupsForUser(String userName);
	
	/**
	 * 
	 * @param userName The name of the user whose password is to be verified.
	 * @param password The password to be verified.
	 * @return Returns a list of groups the user belongs to if the password is valid and null otherwise.
	 */
	public List<String> Authenticate(String userName, String password);
	
	/**
	 * 
	 * @param userName The name of the user requesting authorization.
	 * @param groups The list of groups the user belongs to.
	 * @param resourceType The type of the resource for which access is being sought.
	 * @param resourceName The resource for which access is being sought.
	 * @param resourceRight The right for which authorization is requested.
	 * @return Returns true if authorized and false otherwise.
	 */
	public boolean Authorize(String userName,
							 List<String> groups,
							 int resourceType,
							 String resourceName,
							 String resourceRight);
	
	/**
	 * 
	 * @param resourceName The resource/profile whose attribute is being queried.
	 * @param attributeName The attribute name.
	 * @return Returns the named attribute for the resource/profile or null on error.
	 */
	public String Attribute(String resourceName,
							String attributeName);
}
