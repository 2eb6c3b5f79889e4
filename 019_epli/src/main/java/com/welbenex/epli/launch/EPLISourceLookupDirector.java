/*
 * Java source lookup director whose single override simply delegates to the inherited
 * getSourceElement.
 */
package com.welbenex.epli.launch;

import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;

public class EPLISourceLookupDirector extends JavaSourceLookupDirector {
	public Object getSourceElement(Object element) {
		return super.getSourceElement(element);
	}
}
