package com.welbenex.ecd.internal.debug.core;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugEventHandler;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.osgi.framework.BundleContext;

/**
 * The <code>CDIDebugPlugin</code> class controls the plug-in
 * lifecycle, contains preference strings, and holds global state.
 */
public class CDIDebugPlugin extends Plugin {

	/**
	 * Fields
	 */

	// The CDI debug plugin instance
	private static CDIDebugPlugin defaultPlugin = null ;

	// The name of this class
	private final static String pgm = "CDIDebugPlugin";

	// Status code used when logging internal errors
	public static final int INTERNAL_ERROR = 120;

	// The preference key for allowing data watchpoints
	public static final String PREF_ALLOW_DATA_WATCHPOINTS =
								getUniqueIdentifier() + ".allow_watchpoints";
	
	// The stratum identifier for JSR45 source for COBOL debug
	public static final String COBOL_STRATUM_ID = "COBOL";

	// The debug event handler, created on start
	private CDIDebugEventHandler debugEventHandler;


	/**
	 ***********************************************************************************
	 * <method>
	 * <h1><description> <name> CDIDebugPlugin </name> </description> </h1>
	 * 
	 * <h1> <fruit> public constructor </fruit> </h1>
	 * 
	 * <h1> <purpose> 
	 * Construct the COBOL debug and CDI "plug-in" generator.
	 *    </purpose> </h1>
	 ***********************************************************************************
	 */
	public CDIDebugPlugin() {
		super();
		// The static instance is set here rather than in start, so getDefault works as soon as the
		// framework builds the plug-in and stays null until then.
		if ( CobolCore.debugMode ) CobolCore.debug("CDIDebugPlugin.CDIDebugPlugin() constructor. ");

		// Initialize model.
		defaultPlugin = this;
	}


	/**
	 * Returns this plugin's singleton instance.
	 * 
	 * @return  default plugin instance
	 */
	public static CDIDebugPlugin getDefault() {
		return defaultPlugin;
	}

	
	/**
	 * Gets the plug-in's identifier (from plugin.xml)
	 * @return <code>String</code> - identifier
	 */
	public static String getUniqueIdentifier() {
		// Before construction the static field is null, so the fallback identifier is returned;
		// PREF_ALLOW_DATA_WATCHPOINTS is built during class initialization, before the constructor
		// runs, and always takes this branch.
		if (getDefault() == null) {
			// If the default instance is not yet initialized,
			// return a static identifier. 
			return "com.welbenex.ecd.debug";
		}
		return getDefault().getBundle().getSymbolicName();
	}

	
	/**
	 * Convenience method which logs the given throwable.
	 */
	public static void log(Throwable e) {
		// A DebugException usually wraps the real cause in its status, so that cause is logged
		// instead; if the status has none, the DebugException itself is logged.
		if (e instanceof DebugException) {
			IStatus status = ((DebugException) e).getStatus();
			if (status.getException() != null) {
				e = status.getException();
			}
		}
		// Needs a live instance: after stop clears the static field, this dereferences null.
		log(new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(),
				INTERNAL_ERROR, "Internal error logged from CDI Debug: ", e));//$NON-NLS-1$
	}
	
	
	/**
	 * Convenience method which logs the given error status.
	 */
	public static void log(IStatus status) {
		// Also fails with a NullPointerException once stop has cleared the static instance.
		getDefault().getLog().log(status);
	}
	
	
	/**
	 ***********************************************************************************
	 * <method>
	 * <h1><description> <name> start </name> </description> </h1> 
	 * 
	 * <h1> <fruit> public void </fruit> </h1>
	 * 
	 * <h1> <purpose> 
	 * 	Override of {@link Plugin.start()}. 
	 *  <ul>   
	 *  <li> The super class method is called.
	 *  <li> Make an instance of {@link CDIDebugEventHandler} if none exists
	 *       and start it up.
	 *  </ul>                                                              
	 *  </purpose>                                                         </h1>
	 *
	 * <h1> <params>                                      <desc>          </desc> </h1>
	 * <h1> <ctx context="m start">   BundleContext       <desc> input   </desc> </h1>
	 * <h1> <throws>  Exception       <desc> not explicit </desc> </h1>
	 ***********************************************************************************
	 */
	public void start(BundleContext context) throws Exception {
		if ( CobolCore.debugMode ) CobolCore.debug("CDIDebugPlugin.start(). start. ");
		super.start(context);

		//Create a CDI aggregated event listener
		if( null == this.debugEventHandler) {
			debugEventHandler = new CDIDebugEventHandler();
		}

		debugEventHandler.startup();
	}


	/**
	 ***********************************************************************************
	 * <method>
	 * <h1><description> <name> stop </name> </description> </h1> 
	 * 
	 * <h1> <fruit> public void </fruit> </h1>
	 * 
	 * <h1> <purpose> 
	 * 	Override of {@link Plugin.stop()}. 
	 *  <ul> 
	 *  <li> Shut down all CDI debug targets in the launch manager. 
	 *  <li> Shutdown the {@link #debugEventHandler} debug listener.  
	 *  <li> Call super class {@link Plugin.stop()}.  
	 *  </ul>                                                              
	 *  </purpose>                                                         </h1>
	 *
	 * <h1> <params>                                      <desc>          </desc> </h1>
	 * <h1> <ctx context="m stop">   BundleContext        <desc> input   </desc> </h1>
	 * <h1> <throws>  Exception       <desc> not explicit </desc> </h1>
	 ***********************************************************************************
	 */	
	public void stop(BundleContext context) throws Exception {
		if ( CobolCore.debugMode ) CobolCore.debug("CDIDebugPlugin.stop(). stop. ");
		// Terminate running models.
		IDebugTarget[] debugTargets = DebugPlugin.getDefault().getLaunchManager()
		.getDebugTargets();

		// Only CDI targets are shut down; targets from other debug models in the launch manager
		// are left alone.
		for (int i = 0; i < debugTargets.length; i++) {
			IDebugTarget target = debugTargets[i];
			if (target instanceof CDIDebugTarget) {
				CDIDebugTarget cdiTarget = (CDIDebugTarget) target;
				cdiTarget.shutdown();
			}
		}
		// The handler is null when start never reached its creation step.
		if ( null != debugEventHandler) {
			debugEventHandler.shutdown();
		}
		
		// Cleared before super.stop, so later calls to getUniqueIdentifier fall back to the static
		// identifier, while log calls fail.
		defaultPlugin = null;
		super.stop(context);
	}
}
