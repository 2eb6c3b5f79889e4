package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import java.util.HashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;

/**
 * Watchpoint state lives entirely in marker attributes; the accessors read them back with empty
 * string or zero defaults, so an unset attribute never yields null.
 */
public class CobolWatchpoint extends Breakpoint implements IBreakpoint {
	/**
	 * Marker attribute keys for the break condition, break value, variable name,
	 * program name, index values and variable type of the watchpoint.
	 */
	public static final String BREAK_WHEN      = "com.welbenex.ecd.debug.core.breakWhen";
	public static final String BREAK_VALUE     = "com.welbenex.ecd.debug.core.breakValue";
	public static final String BREAK_VAR_NAME  = "com.welbenex.ecd.debug.core.breakVarName";
	public static final String BREAK_VAR_PGMNAME  = "com.welbenex.ecd.debug.core.breakPgmName";
	public static final String BREAK_VAR_IDX   = "com.welbenex.ecd.debug.core.breakVarIdx";
	public static final String BREAK_VAR_TYPE  = "com.welbenex.ecd.debug.core.breakVarType";
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.model.Breakpoint#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) throws CoreException {
		super.setEnabled(enabled);
				
		// Both branches resend the stored break type and value; only the on or off flag differs,
		// which decides whether the break is set or removed on the variable.
		if(enabled == true) {
			applyToWatchpoint(getBreakType(), getBreakValue(), true);
		} else {
			applyToWatchpoint(getBreakType(), getBreakValue(), false);
		}
	}
	

	public CobolWatchpoint() {}
	
	private final static String COBOL_WATCHPOINT = "com.welbenex.ecd.debug.cobolWatchpointMarker";
	
	/*
	 * Creates a watchpoint with the COBOL watchpoint marker type. 
	 */
	public CobolWatchpoint(IResource resourceObj) {
		this(resourceObj, COBOL_WATCHPOINT);
	}


	public void setProgramName(String programName) {
		try {
			//Simply sets the name of the program (to monitor)
			setAttribute(BREAK_VAR_PGMNAME, programName);
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}
	public String getProgramName(){
		//What program to search for the variable to add to the watchpoint
		String pgmName = "";
		try {
			pgmName = ensureMarker().getAttribute(BREAK_VAR_PGMNAME, "");
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return pgmName;
	}
	
	public void setVarType(String varType) {
		try {
			//Sets the variable type
			setAttribute(BREAK_VAR_TYPE, varType); 
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}
	public String getVarType(){
		//Gets the type of the variable
		String varType = "";
		try {
			varType = ensureMarker().getAttribute(BREAK_VAR_TYPE, "");
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return varType;
	}
	
	public void setIndexVals(String indexVals) {
		try {
			//Sets the variable indexes
			setAttribute(BREAK_VAR_IDX, indexVals); 
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}
	public String getIndexVals(){
		//Gets the index values of the variable
		String indexVals = "";
		try {
			indexVals = ensureMarker().getAttribute(BREAK_VAR_IDX, "");
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return indexVals;
	}	

	/**
	 ***********************************************************************************
	 * <method>
	 * <h1><description> <name> setVariableName </name> </description> </h1>
	 * 
	 * <h1> <fruit> public void </fruit> </h1>
	 * 
	 * <h1> <purpose> 
	 * Saves the variable name in the CobolWatchpoint object.
	 * A name enclosed in quotes has its first and last characters removed.
	 * </purpose> </h1>
	 * 
	 * <h1> <params> <desc> </desc> </h1>
	 * <h1> <ctx context="m setVariableName">   String          <desc>         </desc> </h1>
	 ***********************************************************************************
	 */
	public void setVariableName(String varName) {
		// Throws on an empty name. Only a leading quote is checked, yet the last character is
		// dropped too, so "ABC" becomes ABC.
		if(varName.charAt(0) == '"'){
			//Strip the surrounding quotes
			varName = varName.substring(1, varName.length()-1);
		} 
		
		try {
			//Sets the variable name
			setAttribute(BREAK_VAR_NAME, varName); 
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}
	public String getVariableName(){
		//Gets the name of the variable to add to the watchpoint
		String varName = "";
		try {
			varName = ensureMarker().getAttribute(BREAK_VAR_NAME, "");
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return varName;
	}

	/**
	 * @see IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		//Gets the CDI debug ID
		return CDIDebugModel.getPluginIdentifier();
	}
		
	public int getBreakType() {
		//Gets the condition on which the watchpoint breaks
		int break_type = 0;
		try {
			// Marker attributes for BREAK_WHEN are stored as an int; a missing attribute reads as
			// 0, the same default the constructor writes.
			break_type = Integer.valueOf(ensureMarker().getAttribute(BREAK_WHEN, 0));
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return break_type;
	}
	public void setBreakType(int breakType) {
		try {
			//Sets what type of break the watchpoint is
			setAttribute(BREAK_WHEN, breakType); 
			
			// The new type is pushed to running targets at once with the breakpoint's enabled state.
			applyToWatchpoint(breakType, getBreakValue(), isEnabled());
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}

	public String getBreakValue() {
		//Gets the value used by the break condition
		String value = "";
		try {
			value = ensureMarker().getAttribute(BREAK_VALUE,"");
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return value;
	}
	public void setBreakValue(String value) {
		try {
			//Sets the value used by the break condition
			setAttribute(BREAK_VALUE, value);
			
			applyToWatchpoint(getBreakType(),value, isEnabled());
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * Registers the watchpoint with each CDI debug target and sets or removes
	 * the break on the watched variable of the first frame of its program.
	 */
	public void applyToWatchpoint(int breakType, String breakValue, boolean turnOn){
		//Adds the watchpoint to the target
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		boolean varFound = false;
		// varFound spans all targets, so the break is placed on a variable in only the first
		// matching frame overall; firstPass is per target, so every CDI target registers the
		// watchpoint.
		for (int a=0; a<targets.length; a++) {
			boolean firstPass = true;
			IDebugTarget next_target = targets[a];
			if ( next_target instanceof CDIDebugTarget ) {
				CDIDebugTarget cdiDbgTarget = (CDIDebugTarget) next_target;
				
				
				try {
					IThread [] threads = next_target.getThreads();
					CDIStackFrame currentFrame = null;
					for(int b = 0; b<threads.length;b++){
						if(threads[b] instanceof CDIThread){
							CDIThread cdiThread = (CDIThread) threads[b];
							IStackFrame[] frames = cdiThread.getStackFrames();
							for(int c=0;c<frames.length;c++){
								if(frames[c] instanceof CDIStackFrame){
									CDIStackFrame cdiFrame = (CDIStackFrame) frames[c];
									// Registration uses the first CDI frame found in the target,
									// whatever its program, and sends the stored enabled state,
									// not the turnOn argument.
									if(firstPass){
										//Saving the new watchpoint
										IJavaValue pgmNameParam = cdiDbgTarget.newValue(getProgramName());
										IJavaValue varNameParam = cdiDbgTarget.newValue(getVariableName());
										IJavaValue indexValsParam = cdiDbgTarget.newValue(getIndexVals());
										IJavaValue turnOnParam = cdiDbgTarget.newValue("" + isEnabled());
										IJavaValue breakTypeParam = cdiDbgTarget.newValue(getBreakType());
										IJavaValue breakValParam = cdiDbgTarget.newValue(getBreakValue());
										IJavaValue[] params = {pgmNameParam, varNameParam, indexValsParam, turnOnParam, breakTypeParam, breakValParam};
										IJavaValue cs = cdiDbgTarget.getWatchpointSet();
										// The JNI signature must match addToLaunch(String, String,
										// String, String, int, String) in the debuggee; the params
										// array follows that order.
										cdiDbgTarget.sendMessageIDE("CobolWatchPoint", cdiFrame, cs, "addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", params);
										
										firstPass = false;
									}
									
									//Adding the new watchpoint to a variable
									if(!varFound){
										// The frame's declaring type, up to the first "_Prc_",
										// must equal the stored program name; for example a type
										// PAYROLL_Prc_MAIN matches program PAYROLL.
										if(cdiFrame.getDeclaringTypeName().split("_Prc_")[0].equals(getProgramName())){
											varFound = true;
											currentFrame = cdiFrame;
											//Need CDIVariable to find the root variable
											CDIVariable treeId = (CDIVariable) cdiFrame.getTopVariable();
											
											//Need object to send message to
											IJavaObject target = null;
											target = (IJavaObject) treeId.getValue();
											
											IJavaValue varNameParam = cdiDbgTarget.newValue(getVariableName());
											IJavaValue idNameParam = cdiDbgTarget.newValue("");
											Object obj = cdiDbgTarget.sendMessageIDE("CobolWatchPoint", cdiFrame, target, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue [] {varNameParam, idNameParam});
											// A null result means the debuggee has no such
											// variable, and the whole method returns, so later
											// targets are not visited.
											if ( obj instanceof JDINullValue || obj == null) {
												return; 
											}
											IJavaObject currentVar = (IJavaObject) obj;
											
											//If we would like to track a sub variable. Otherwise, we track the root variable.
											if(!getIndexVals().isEmpty()){
												IJavaValue idx = cdiDbgTarget.newValue(getIndexVals());
												obj = cdiDbgTarget.sendMessageIDE("CobolWatchPoint", cdiFrame, currentVar, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue [] {idx});
												if ( obj instanceof JDINullValue || obj == null) {
													return; 
												}
												currentVar = (IJavaObject) obj;
											}
											
											// Uses the arguments passed in, not the stored marker
											// values, so callers can apply a value before it is
											// read back.
											if(turnOn){
												IJavaValue valueParam = cdiDbgTarget.newValue(breakType);
												IJavaValue breakParameterParam = cdiDbgTarget.newValue(breakValue);
												cdiDbgTarget.sendMessageIDE("CobolWatchPoint", cdiFrame, currentVar, "setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue [] {valueParam, breakParameterParam});
											} else {
												IJavaValue[] noParams = null;
												cdiDbgTarget.sendMessageIDE("CobolWatchPoint", cdiFrame, currentVar, "removeWatchpointBreak", "()V", noParams);
											}
										}
									}
									
									
								}
							}
						}
					}
				} catch (Exception ex){
					// Any failure in one target is printed and the loop moves on to the next
					// target.
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the marker type of the COBOL watchpoint.
	 */
	static public String getMarkerType() {
		//Gets the marker type identifier
		return COBOL_WATCHPOINT;
	}

	public CobolWatchpoint(final IResource resourceObj, final String hlWpId) {
		super();
		//Creates a new Watchpoint that is an Eclipse breakpoint
		try {
			//Start with a new object for an eclipse marker
			IMarker result = resourceObj.createMarker(hlWpId);
			
			// The marker must be attached before addBreakpoint and setAttributes, since both work
			// through it.
			super.setMarker(result);
			
			//Assigns the newly created breakpoint to the manager
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
			
			//Bundle up the default break type, break value, model id and enabled state into the marker structure
			HashMap map = new HashMap();
			// Defaults give break type 0 with an empty break value, enabled, under this debug
			// model's identifier.
			map.put(BREAK_WHEN, 0 );
			map.put(BREAK_VALUE, "");
			
			map.put(IBreakpoint.ID, getModelIdentifier() );
			map.put(IBreakpoint.ENABLED, true);
			
			//Attach marker (tag) structure to the work space resource
			ensureMarker().setAttributes(map);
			
			//Start with an empty marker message
			this.setAttribute(IMarker.MESSAGE, "");
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		
	}
}
