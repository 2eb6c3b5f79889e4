/*
 * Puts a Java variable into the COBOL debug model. Every query and change of name, type, value or
 * modifiers is passed straight to the Java variable. The model identifier, debug target and launch
 * come from the COBOL stack frame instead, so the variable appears under the COBOL target.
 * createCobolVariable picks the concrete class according to the kind of Java variable.
 */
package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolVariable;

/**
 * A variable of a COBOL stack frame: the Java variable of the frame, belonging to the COBOL
 * debug target. Its values are the Java values.
 */
public class CDIVariable extends PlatformObject implements ICobolVariable {

	/**
	 * Source of the debug target and launch this variable reports.
	 */
	private final CDIStackFrame frame;
	/**
	 * Receives every value, type and modifier call.
	 */
	private final IJavaVariable javaVariable;

	public CDIVariable(CDIStackFrame frame, IJavaVariable javaVariable) {
		this.frame = frame;
		this.javaVariable = javaVariable;
	}

	/**
	 * Field variables become CDIFieldVariable; locals and any other kind become a plain
	 * CDIVariable.
	 */
	public static ICobolVariable createCobolVariable(CDIStackFrame frame, IJavaVariable javaVariable) {
		if (javaVariable instanceof IJavaFieldVariable)
			return new CDIFieldVariable(frame, javaVariable);
		return new CDIVariable(frame, javaVariable);
	}

	public IJavaVariable getJavaVariable() {
		return javaVariable;
	}

	/**
	 * Returns its argument unchanged, so a COBOL value is the Java value itself.
	 */
	public IJavaValue createCobolValue(IJavaValue value) {
		return value;
	}

	/**
	 * The Java value is returned as it is, without going through createCobolValue.
	 */
	public IValue getValue() throws DebugException {
		return javaVariable.getValue();
	}

	public String getName() throws DebugException {
		return javaVariable.getName();
	}

	public String getReferenceTypeName() throws DebugException {
		return javaVariable.getReferenceTypeName();
	}

	public boolean hasValueChanged() throws DebugException {
		return javaVariable.hasValueChanged();
	}

	public String getSignature() throws DebugException {
		return javaVariable.getSignature();
	}

	public String getGenericSignature() throws DebugException {
		return javaVariable.getGenericSignature();
	}

	public IJavaType getJavaType() throws DebugException {
		return javaVariable.getJavaType();
	}

	public boolean isLocal() throws DebugException {
		return javaVariable.isLocal();
	}

	public boolean isPublic() throws DebugException {
		return javaVariable.isPublic();
	}

	public boolean isPrivate() throws DebugException {
		return javaVariable.isPrivate();
	}

	public boolean isProtected() throws DebugException {
		return javaVariable.isProtected();
	}

	public boolean isPackagePrivate() throws DebugException {
		return javaVariable.isPackagePrivate();
	}

	public boolean isFinal() throws DebugException {
		return javaVariable.isFinal();
	}

	public boolean isStatic() throws DebugException {
		return javaVariable.isStatic();
	}

	public boolean isSynthetic() throws DebugException {
		return javaVariable.isSynthetic();
	}

	public void setValue(String expression) throws DebugException {
		javaVariable.setValue(expression);
	}

	/**
	 * The Java variable validates and applies both forms of setValue, so the same rules hold as in
	 * the Java debug model.
	 */
	public void setValue(IValue value) throws DebugException {
		javaVariable.setValue(value);
	}

	public boolean supportsValueModification() {
		return javaVariable.supportsValueModification();
	}

	public boolean verifyValue(String expression) throws DebugException {
		return javaVariable.verifyValue(expression);
	}

	public boolean verifyValue(IValue value) throws DebugException {
		return javaVariable.verifyValue(value);
	}

	/**
	 * The COBOL model identifier is reported even though the values belong to the Java model.
	 */
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * Taken from the frame rather than the Java variable, so this variable is listed under the
	 * COBOL debug target.
	 */
	public IDebugTarget getDebugTarget() {
		return frame.getDebugTarget();
	}

	public ILaunch getLaunch() {
		return frame.getLaunch();
	}
}
