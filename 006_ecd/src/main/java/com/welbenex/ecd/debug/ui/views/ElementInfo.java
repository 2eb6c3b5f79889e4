package com.welbenex.ecd.debug.ui.views;

import java.util.ArrayList;

/**
 * Flags and positions for one debugger tree element, with a comma-separated text form produced by
 * serialize and read back by deserialize.
 */
public class ElementInfo {

	public boolean isInit;
	public boolean isCobol;
	public boolean isVariable;
	public boolean isGroup; //a collection of variable like container
	public boolean isOccurs;
	public boolean isEdit;
	public boolean isIndexed;
	public String name;
	public Object varData;
	public int dim; //0 for unknown
	public ArrayList<Integer> idxVal; //index value
	public long lastUpdate; 
	public boolean isCluster;
	public int start;
	public int end;
	public boolean isFileHeader;
	public String fileName;
	public boolean isObject;
	public boolean isFile;
	public int occursVal;
	public boolean is88;

	public static String dataPointerId = "DataPointer";
	
	public ElementInfo(){
		dim = 0;
		lastUpdate = 0;
		idxVal = new ArrayList<Integer>();
		name = "";
		fileName = "";
		occursVal = 0;
	}
	
	public ElementInfo(Object varData){
		this.varData = varData; 
		dim = 0;
		lastUpdate = 0;
		idxVal = new ArrayList<Integer>();
		name = "";
		fileName = "";
		occursVal = 0;
	}

	public ElementInfo(final ElementInfo ei) {
		this.name = ei.name;
		this.varData = ei.varData;
		this.dim = ei.dim;
		// The copy starts with an empty list of flags apart from these fields; only returnMonitor
		// carries the boolean flags, range and occurs value across.
		this.lastUpdate = 0; // the copy's last update is not carried over
		this.idxVal = cloneObject(ei.idxVal);
		this.fileName = ei.fileName;
	}
	
	// Returns a copy of this ElementInfo for use as a monitor entry
	public ElementInfo returnMonitor() {
		
		ElementInfo monitorInfo = new ElementInfo();
		
		monitorInfo.isInit = this.isInit;
		monitorInfo.isCobol = this.isCobol;
		monitorInfo.isVariable = this.isVariable;
		monitorInfo.isGroup = this.isGroup;
		monitorInfo.isOccurs = this.isOccurs;
		monitorInfo.isEdit = this.isEdit;
		monitorInfo.isIndexed = this.isIndexed;
		monitorInfo.name = this.name;
		monitorInfo.varData = this.varData;
		monitorInfo.dim = this.dim;
		// The index list is cloned so adding indexes to the monitor entry leaves this element's
		// list unchanged; the Integer elements themselves are shared.
		monitorInfo.idxVal = cloneObject(this.idxVal);
		monitorInfo.lastUpdate = 0;
		monitorInfo.isCluster = this.isCluster;
		monitorInfo.start = this.start;
		monitorInfo.end = this.end;
		monitorInfo.isFileHeader = this.isFileHeader;
		monitorInfo.fileName = this.fileName;
		monitorInfo.occursVal = this.occursVal;
		monitorInfo.is88 = this.is88;

		return monitorInfo;
	}

	/**
	 * Shallow copy: the new list holds the same Integer objects, which is harmless since Integer
	 * is immutable. A null original throws NullPointerException.
	 */
	public static ArrayList<Integer> cloneObject(final ArrayList<Integer> original) {
		return (ArrayList<Integer>) original.clone();
	}

	// Reads the fields back from the format written by serialize and returns the var data name
	public String deserialize(String serializedStr) {
		//first split the idxVal from the rest
		//map the fields, immediately return if not valid
		//then add idxVal components to list
		String varDataName = null;

		// Only the first "::" splits the record; everything after it is the index list. Without
		// "::", indexOf returns -1 and substring throws.
		int splitIndex = serializedStr.indexOf("::");
		String serializedVarInfo = serializedStr.substring(0, splitIndex);
		String serializedIndex = serializedStr.substring(splitIndex+2);
		// Exactly 18 fields are required, so a name, var data name or file name containing a comma
		// shifts the count and the record is rejected with "" instead of null.
		String[] splitVarString = serializedVarInfo.split(",");
		if (splitVarString.length != 18) {
			return "";
		}

		this.isInit = Boolean.parseBoolean(splitVarString[0]);
		this.isCobol = Boolean.parseBoolean(splitVarString[1]);
		this.isVariable = Boolean.parseBoolean(splitVarString[2]);
		this.isGroup = Boolean.parseBoolean(splitVarString[3]);
		this.isOccurs = Boolean.parseBoolean(splitVarString[4]);
		this.isEdit = Boolean.parseBoolean(splitVarString[5]);
		this.isIndexed = Boolean.parseBoolean(splitVarString[6]);
		// Periods in the name are harmless here because only commas separate fields.
		this.name = splitVarString[7]; //not the same as the variable name, may have periods in it
		varDataName = splitVarString[8];
		this.dim = Integer.parseInt(splitVarString[9]);
		this.lastUpdate = Long.parseLong(splitVarString[10]);
		this.isCluster = Boolean.parseBoolean(splitVarString[11]);
		this.start = Integer.parseInt(splitVarString[12]);
		this.end = Integer.parseInt(splitVarString[13]);
		this.isFileHeader = Boolean.parseBoolean(splitVarString[14]);
		this.fileName = splitVarString[15];
		this.occursVal = Integer.parseInt(splitVarString[16]);
		this.is88 = Boolean.parseBoolean(splitVarString[17]);

		// Indexes are appended to whatever idxVal already holds, so deserializing into a fresh
		// instance is what gives an exact list. An empty tail means no indexes.
		if (serializedIndex.length() > 0) {
			splitVarString = serializedIndex.split(",");
			for (int index = 0; index < splitVarString.length; index++) {
				// A non-numeric index throws NumberFormatException after the earlier fields have
				// already been overwritten.
				this.idxVal.add(Integer.parseInt(splitVarString[index]));
			}
		}

		return varDataName;
	}

	/**
	 * Field order must match the indexes read in deserialize. For example, with indexes 2 and 5
	 * the record ends "...,false::2,5", and with none it ends "...,false::".
	 */
	public String serialize(String varDataName) {
		String retVal = "";
		String serializedIndexes = "";
		
		retVal += Boolean.toString(this.isInit); //0
		retVal += ",";
		retVal += Boolean.toString(this.isCobol); //1
		retVal += ",";
		retVal += Boolean.toString(this.isVariable); //2
		retVal += ",";
		retVal += Boolean.toString(this.isGroup); //3
		retVal += ",";
		retVal += Boolean.toString(this.isOccurs); //4
		retVal += ",";
		retVal += Boolean.toString(this.isEdit); //5
		retVal += ",";
		retVal += Boolean.toString(this.isIndexed); //6
		retVal += ",";
		retVal += this.name; //not the same as the variable name, may have periods in it //7
		retVal += ",";
		retVal += varDataName; //8
		retVal += ",";
		retVal += Integer.toString(this.dim); //9
		retVal += ",";
		retVal += Long.toString(0); //lastUpdate is always written as 0 //10
		retVal += ",";
		retVal += Boolean.toString(this.isCluster); //11
		retVal += ",";
		retVal += Integer.toString(this.start); //12
		retVal += ",";
		retVal += Integer.toString(this.end); //13
		retVal += ",";
		retVal += Boolean.toString(this.isFileHeader); //14
		retVal += ",";
		retVal += this.fileName; //15
		retVal += ",";
		retVal += Integer.toString(this.occursVal); //16
		retVal += ",";
		retVal += Boolean.toString(this.is88); //17
		
		//now add all explicit indexes, if any, to the string
		for (int index = 0; index < this.idxVal.size(); index++) {
			if (index != 0) {
				serializedIndexes += ",";
			}
			serializedIndexes += idxVal.get(index);
		}
		
		// The "::" separator is always written, even with no indexes, because deserialize needs it
		// to find where the fields end.
		retVal += "::" + serializedIndexes;
		
		return retVal;
	}

}
