/*
 * Represents a PL/I ON unit: a subclass supplies handler, while the instance records which
 * condition it handles, plus an optional file or user Condition, info strings and a snap flag.
 * onStatement registers it through Condition.Activate, revertStatement removes it with
 * Condition.Revert, and signalStatement raises its condition through Condition.RaiseCondition.
 */
package com.welbenex.epli.runtime;

/**
 * Identifies the scope of ON Unit, which is a Condition Handler
 */
public abstract class OnUnit {
	private Condition.CONDITION theCONDITION;
	private Condition theCondition;
	private IPLIFile theFile;
	private String[] info;
	private boolean snap;

	/**
	 * Each constructor sets at most one of theFile and theCondition, which decides the branch
	 * signalStatement takes and what toString shows in brackets.
	 */
	public OnUnit(Condition.CONDITION theCONDITION, String...info) {
		this.theCONDITION=theCONDITION;
		this.theFile=null;
		this.theCondition=null;
		this.info=info;
		this.snap=false;
	}

	public OnUnit(Condition.CONDITION theCONDITION, IPLIFile theFile, String...info) {
		this.theCONDITION=theCONDITION;
		this.theFile=theFile;
		this.theCondition=null;
		this.info=info;
		this.snap=false;
	}

	public OnUnit(Condition.CONDITION theCONDITION, Condition theCondition, String...info) {
		this.theCONDITION=theCONDITION;
		this.theFile=null;
		this.theCondition=theCondition;
		this.info=info;
		this.snap=false;
	}


	public final OnUnit onStatement(boolean snap) {
		// snap is stored before Activate so the unit is registered already carrying the requested
		// flag.
		this.snap=snap;
		Condition.Activate(this);
		return this;
	}
	public final OnUnit revertStatement() {
		Condition.Revert(this);
		return this;
	}
	public final OnUnit signalStatement() {
		if(theFile!=null)
			Condition.RaiseCondition(theCONDITION,Condition.MessagesAndCodes.SIGNALEDUSER,theFile);
		else if(theCondition!=null)
			Condition.RaiseCondition(theCONDITION,Condition.MessagesAndCodes.SIGNALEDUSER,theCondition);
		else
			Condition.RaiseCondition(theCONDITION,Condition.MessagesAndCodes.SIGNALEDUSER);
		return this;
	}
	public final OnUnit resignalStatement() {
		// Calls handler directly without going through Condition; theCondition is null unless the
		// third constructor supplied it.
		this.handler(theCondition);
		return this;
	}

	public abstract void handler(Condition theCondition);

	/**
	 * condition captured
	 * @return
	 */
	public Condition.CONDITION getCondition() {
		return this.theCONDITION;
	}

	/**
	 * if a file condition then this is define other null
	 * @return
	 */
	public IPLIFile getFile() {
		return this.theFile;
	}

	/**
	 * information supplied when the OnUnit was created
	 * @return
	 */
	public String[] getInfo() {
		return this.info;
	}

	/**
	 * if a user signal condition then this is define other null
	 * @return
	 */
	public Condition getUserCondition() {
		return this.theCondition;
	}

	public boolean getSnap() {
		return this.snap;
	}


	/**
	 * For condition ERROR with info "a","b" and no file or user condition the result is
	 * OnUnit[condition: ERROR a b].
	 */
	@Override public String toString() {
		StringBuilder ret=new StringBuilder();
		ret.append("OnUnit[condition: ");
		ret.append(this.theCONDITION.name());
		if(this.theFile!=null) {
			ret.append("(");
			ret.append(this.theFile.getDDName());
			ret.append(")");
		} else if(this.theCondition!=null) {
			ret.append("(");
			ret.append(this.theCondition.condition());
			ret.append(")");
		}
		if(this.info!=null && this.info.length>0)
			for(String anInfo : this.info) {
				ret.append(' ');
				ret.append(anInfo);
			}
		ret.append("]");
		return ret.toString();
	}


}
