/*
 * Supplies the inherited resource properties page with the default ExecutionOptions and a fixed
 * page id, so that page edits the execution settings.
 */
package com.welbenex.epli.ui;

import com.welbenex.epli.core.ExecutionOptions;
import com.welbenex.epli.core.ResourceOptions;

public class EPLIExecutionProperties extends ResourceProperties 
{
	private static final String PAGE_ID =  "EPLIExecutionProperties"; //$NON-NLS-1$
	
	protected ResourceOptions getResourceOptions()  
	{
		return ExecutionOptions.getDefault(); 
	}
	
	  protected String getPageId()  
	  {
	    return PAGE_ID;
	  }

}
