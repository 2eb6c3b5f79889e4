/*
 * Tree node for COBOL data items: it holds a parent link, a child list created on first use, a
 * name, a second name, a picture string and two flags.
 */
package com.welbenex.ecd.ui.contentassist;

import java.util.ArrayList;

public class CobolVariableElement {
	CobolVariableElement parent;
	ArrayList<CobolVariableElement> children;
	char[] name;
	char[] javaName;
	char[] picString;
	boolean _isFiller;
	boolean _isUnused;
	
	public CobolVariableElement() {
		
	}
	public CobolVariableElement(CobolVariableElement pa, char[] na) {
		parent = pa; name = na;
	}

	public CobolVariableElement(CobolVariableElement pa, char[] na, char[] jnam, char[] pic, boolean fill, boolean use) {
		parent = pa;
		name = na;
		javaName = jnam;
		picString = pic;
		_isFiller = fill;
		this._isUnused = use;
	}
	
	public void addChild(CobolVariableElement n) {
		// The list is created on the first add, so getChildren returns null and hasChildren
		// returns false until then.
		if (children == null)
			children = new ArrayList<CobolVariableElement>(0);
		children.add(n);
	}
	
	public CobolVariableElement[] getChildren() {
		if (children == null)
			return null;
		// Returns a new array, so changing it does not change the node's children.
		return children.toArray(new CobolVariableElement[0]);
	}
	
	public CobolVariableElement getParent() {
		return parent;
	}
	
	public void setParent(CobolVariableElement p) {
		parent = p;
	}
	public char[] getName() {
		return name;
	}
	public char[] getjavaName() {
		return javaName;
	}
	public char[] getPicString() {
		return picString;
	}
	public boolean isFiller() {
		return _isFiller;
	}
	public boolean isUnused() {
		return _isUnused;
	}
	public boolean hasChildren() {		
		if (children == null || children.size() == 0)
			return false;
		return true;
	}
}
