package com.welbenex.epli.debug.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * Contains the underlying JDT layer java value too, inside to expose specific
 * data that is only asked for by the user view part.
 */
public class EPLIValue extends PlatformObject implements IEPLIValue, IValue {
	
	/**
	 * Refresh flag for the list of children of this value.
	 */
	private boolean fRefreshVariables = true;
	private IDebugTarget fDebugTarget;

	/**
	 * Backward pointer to the variable holding this value, and the java value
	 * behind it.
	 */
	private IEPLIVariable epliVariable;
	private IJavaValue javaValue;
	private List<IEPLIVariable> fVariables = Collections.emptyList();

	/**
	 * Constructs a new proxy for the given underlying value and our new variable as created for it.
	 * 
	 * @param epliVariable higher-echelon variable as being worked on
	 * @param value value as being interpreted
	 */
	public EPLIValue(EPLIVariable epliVariable, IJavaValue value) {
		// The cast assumes the variable's debug target is always an EPLIDebugTarget.
		setDebugTarget((EPLIDebugTarget) epliVariable.getDebugTarget());
		this.epliVariable = epliVariable;
		javaValue = value;
	}

	/**
	 * Sets the debug target for this proxy.
	 * 
	 * @param debugTarget debug target as desired.
	 */
	private void setDebugTarget(IDebugTarget debugTarget) {
		fDebugTarget = debugTarget;
	}

	/**
	 * Return known adapter classes this proxy can supply.
	 */
	public Object getAdapter(Class adapter) {

		if (adapter == IEPLIValue.class || adapter == IJavaValue.class || adapter == IDebugElement.class) {
			return this;
		}

		return super.getAdapter(adapter);
	}

	/**
	 * Find the list of EPLI variables for the children of this value.
	 * 
	 * @return list of packaged up values as desired.
	 * @throws DebugException if a problem took place.
	 */
	private List<IEPLIVariable> getEPLIVariablesList() throws DebugException {
		return getEPLIVariablesList(false);
	}

	/**
	 * Gets the Eclipse glue variables for the variables.
	 * 
	 * @param refreshVariables whether to go through with refreshing
	 * @return list of EPLI variables to be displayed
	 * @exception a "DebugException" on problems
	 */
	private List<IEPLIVariable> getEPLIVariablesList(boolean refreshVariables) throws DebugException {
		IVariable[] javaVariables;
		List<IEPLIVariable> variables;
		int size;

		if (fRefreshVariables || refreshVariables) {
			
			/*
			 * Query the reference type of this value first; a failure aborts with a DebugException.
			 */
			getReferenceTypeName();
			
			javaVariables = javaValue.getVariables();
			// An empty or null child array resets to the shared empty list but leaves the refresh
			// flag set, so the children are queried again on the next call.
			if (javaVariables == null || javaVariables.length == 0) {
				fVariables = Collections.emptyList();
				return fVariables;
			}

			variables = new ArrayList<IEPLIVariable>();
			size = 0;

			if (javaVariables != null)
				size = javaVariables.length;

			for (int i = 0; i < size; i++) {

				IJavaVariable javaVariable = (IJavaVariable) javaVariables[i];

				// skip children whose reference type cannot be determined
				String typeName = null;

				try {
					typeName = javaVariable.getReferenceTypeName();
				} 
				catch (DebugException e) {
					typeName = null;
				}
				// Children whose type name is null or cannot be read are left out of the list.
				if (typeName == null) {
					continue;
				}
				
				// Proxies from the previous list are reused so each child keeps the same EPLI
				// object across refreshes.
				IEPLIVariable proxy = findEPLIVariable(javaVariable, fVariables);
				if (proxy == null) {
					proxy = EPLIVariable.createEPLIVariable(this, javaVariable);
				}
				if (proxy != null) {
					variables.add(proxy);
				}
			}
			fVariables = variables;
			// After a successful rebuild the list is cached for good; only an explicit refresh
			// request rebuilds it.
			fRefreshVariables = false;
		}

		return fVariables;
	}

	/**
	 * Finds the EPLI variable wrapping the given java variable.
	 * 
	 * @return equivalent variable in the current list or null if none found
	 */
	private IEPLIVariable findEPLIVariable(IVariable variable, List<IEPLIVariable> list) {

		IEPLIVariable value;

		if (list == null)
			return null;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			value = list.get(i);
			if (value.getJavaVariable().equals(variable)) {
				return value;
			}
		}
		return null;
	}	

	public String getGenericSignature() throws DebugException {
		return javaValue.getGenericSignature();
	}

	public IJavaType getJavaType() throws DebugException {
		return javaValue.getJavaType();
	}

	public String getSignature() throws DebugException {
		return javaValue.getSignature();
	}

	public boolean isNull() {
		// A missing java value is reported as null.
		if (javaValue != null) {
			return javaValue.isNull();
		}
		return true;
	}

	public String getModelIdentifier() {
		return EPLIPlugin.getUniqueIdentifier();
	}

	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public ILaunch getLaunch() {
		// Takes the launch from the debug target set in the constructor.
		return getDebugTarget().getLaunch();
	}

	public String getReferenceTypeName() throws DebugException {
		return javaValue.getReferenceTypeName();
	}

	public String getValueString() throws DebugException {
		return javaValue.getValueString();
	}

	public boolean isAllocated() throws DebugException {
		return javaValue.isAllocated();
	}

	public IVariable[] getVariables() throws DebugException {
		List variables = getEPLIVariablesList();
		return (IVariable[]) variables.toArray(new IVariable[variables.size()]);
	}

	public boolean hasVariables() throws DebugException {
		return getEPLIVariablesList().size() > 0;
	}

	public IJavaValue getJavaValue() {
		return javaValue;
	}

	public IEPLIVariable getEPLIVariable() {
		return epliVariable;
	}

}
