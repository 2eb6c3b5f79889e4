/*
 * A node of an outline tree built from an .omap file. Each node keeps its parent, a lazily created
 * child list, a 1-based source line, a type code, a name and an optional extraInfo, which for CP
 * nodes is the path of a copied file. Equality and hash use only type and name.
 */
package com.welbenex.ecd.ui.outline;

import java.util.ArrayList;

public class CobolOutlineElement{
	ArrayList<CobolOutlineElement> children;
	CobolOutlineElement parent;
	int line;
	String type;
	String extraInfo;
	String name;
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof CobolOutlineElement && ((CobolOutlineElement)obj).type.equals(type) && ((CobolOutlineElement)obj).name.equals(name) ){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return type.hashCode() + name.hashCode();
	}
	
	
	public CobolOutlineElement(CobolOutlineElement parent,String name, int line,String type) {
		this.parent = parent;
		this.line = line;
		this.type = type;
		this.name = name;
	}
	
	public CobolOutlineElement(CobolOutlineElement parent,String name, int line,String type,String extraInfo) {
		this.parent = parent;
		this.line = line;
		this.type = type;
		this.extraInfo = extraInfo;
		this.name = name;
	}
	
	public void addChild(CobolOutlineElement child) {
		if(children == null) children = new ArrayList<CobolOutlineElement>(0);
		children.add(child);
	}
	
	/**
	 * Returns null rather than an empty array for a node that never had a child, and the content
	 * provider checks for it.
	 */
	public CobolOutlineElement[] getChildren(){
		if(children == null) return null;
		return children.toArray(new CobolOutlineElement[0]);
	}
	
	public CobolOutlineElement getParent(){
		return parent;
	}
	
	public void setParent(CobolOutlineElement parent){
		this.parent = parent;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public int getLine(){
		return line;
	}
	
	public String getType(){
		return type;
	}
	
	public String getExtraInfo(){
		return extraInfo;
	}
	
	public String getName(){
		return name;
	}
	
	
	public boolean hasChildren() {
		if(children == null || children.size() == 0) return false;
		return true;
	}

}
