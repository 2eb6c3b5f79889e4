package com.welbenex.epli.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/** 
 * value-based entry variable implementation using Java reflection
 */
public class Entry {
	Object base;	// the object that defines the entry
	String name;	// name of the entry within that object
	boolean isEntryVariable;
	
	Method method;	// only the first public method with that name is used
	// TODO support methods with specified return types
	// TODO support OPTIONAL arguments
	
	public Entry() {
		base = null;
		name = null;
		// The no-argument form is an unbound entry variable. invoke raises NAME until assign gives
		// it a target.
		isEntryVariable = true;
		
		method = null;
	}

	// constructs an entry "label constant" variable
	public Entry(Object base, String name) {		
		this.base = base;
		this.name = name;
		isEntryVariable = false;
		
		Class<?> klass = base.getClass();
		// getMethods includes inherited public methods in no fixed order, so when a name is
		// overloaded the method chosen is arbitrary. base must not be null.
		for (Method aMethod : klass.getMethods()) {
			if (aMethod.getName().equals(name)) {
				method = aMethod;
				break;
			}
		}
		if (method == null) {
			Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.NOTENTRY, (Condition) null, name);
		}	
	}
	
	public void assign(Entry cpy) {
		this.base = cpy.base;
		this.name = cpy.name;		
		isEntryVariable = true;
		
		this.method = cpy.method;
	}
	/**
	 * The caller should catch {@link java.lang.Throwable} since the method may throw any type of exception.
	 */
	public Object invoke(Object ... actuals) throws Throwable {
		if ((base == null) || (method == null)) {
			Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.NOTENTRY, (Condition) null, name);
			return null;
		}
	
		Parameter[] formals = method.getParameters();
		Class<?>[] types = method.getParameterTypes();

		// Formals and actuals must match in count; varargs methods get no special handling.
		if (actuals.length != formals.length) {	// check argument count
			Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.ENTRYPARMCOUNT, (Condition) null, name);
			return null;
		}
		// a mismatch is raised when a reference-type formal cannot accept its actual
		for (int i = 0; i < types.length; i++) {
			// Each actual must be non-null, since its class is read here.
			if (!types[i].equals(actuals[i].getClass())) {
				if (!types[i].isPrimitive() && !types[i].isInstance(actuals[i])) {
					Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.ENTRYPARMMISMATCH, (Condition) null, name);
					return null;
				}
			
			}
		}
		try {
			return method.invoke(base, actuals);
		} catch (IllegalAccessException e) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ENTRYINVOCATION, (Condition) null, name, e.getMessage());
		} catch (IllegalArgumentException e) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ENTRYINVOCATION, (Condition) null, name, e.getMessage());
		} catch (InvocationTargetException e) {
			// The callee's own exception is rethrown unwrapped, so a Goto thrown inside it reaches
			// the caller unchanged.
			throw e.getCause();
		}
		// Reached only if RaiseCondition returns after an access or argument failure.
		return null;
	}
}
