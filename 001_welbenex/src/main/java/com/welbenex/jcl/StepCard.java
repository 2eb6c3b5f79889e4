package com.welbenex.jcl;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * Represents a EXEC Statement executable step in a JCL (Job Control Language).
 * This class manages the details of a JCL step, including step name, program/procedure,
 * conditions, parameters, and associated {@link DDCard} statements.
 * <p>
 * It handles both inline steps and steps that invoke external procedures via {@link ProcCard}.
 * </p>
 */
public class StepCard extends Statement {
	public String stepName;
	public String stepPgm;
	public String stepProc;
	public String stepParm;
	public ProcCard expandedProc;
	public StepCardCond stepCond;
	public Integer stepTime;
	public NameValue stepSymbols;
	public int stepProcParmCount;
	public Integer stepRC;
	public DDCard stepLib;
	public LinkedList<DDCard> stepDDs;
	public LinkedList<CNTLGroup> stepCntlGroups;
	public LinkedList<IncludeCard> stepIncludes;
	public LinkedList<OutputCard> stepOutputs;
	public JobCard inJob;

	/**
	 * Represents the EVEN/ONLY modifiers used in StepCard conditions.
	 */
	public enum StepCardCondOperator { DONTCARE, EVEN, ONLY };

	/**
	 * Represents a single condition check within an EXEC statement.
	 * Conditions determine if a step should be bypassed based on previous return codes.
	 */
	public class StepCardCond {
		public StepCardCondOperator stepCardCondOperator1;
		public Expression.RelationalOperator stepCardCondOperator2;
		public int stepCardCondReturnCode;
		public String stepCardCondStepName;
		public String stepCardCondProcStepName;
		public StepCardCond next;

		/**
		 * Evaluates this condition against a return code.
		 * 
		 * @param testRC The return code of a previously run step.
		 * @return true if the step should be bypassed (RC check passed), false otherwise.
		 */
		public boolean ifBypass(int testRC) {
			boolean pleaseBypass = false ;
			// Bypass happens when "code op testRC" holds, e.g. GT with code 4 bypasses when testRC
			// is 0-3. A null or unlisted operator never bypasses.
			if (this.stepCardCondOperator2 == Expression.RelationalOperator.EQ) {
				pleaseBypass = (this.stepCardCondReturnCode == testRC) ;
			} else if (this.stepCardCondOperator2 == Expression.RelationalOperator.NE) {
				pleaseBypass = (this.stepCardCondReturnCode != testRC) ;
			} else if (this.stepCardCondOperator2 == Expression.RelationalOperator.GT) {
				pleaseBypass = (this.stepCardCondReturnCode > testRC) ;
			} else if (this.stepCardCondOperator2 == Expression.RelationalOperator.GE) {
				pleaseBypass = (this.stepCardCondReturnCode >= testRC) ;
			} else if (this.stepCardCondOperator2 == Expression.RelationalOperator.LT) {
				pleaseBypass = (this.stepCardCondReturnCode < testRC) ;
			} else if (this.stepCardCondOperator2 == Expression.RelationalOperator.LE) {
				pleaseBypass = (this.stepCardCondReturnCode <= testRC) ;
			}
			return pleaseBypass ;
		}

		/**
		 * Checks if any condition in this list is the 'EVEN' operator.
		 * 
		 * @return true if 'EVEN' is present, false otherwise.
		 */
		public boolean anyEVEN() {
			StepCardCond aCond ;
			// The whole chain is checked, starting at this node.
			for (aCond = this ; aCond != null ; aCond = aCond.next) {
				if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN) {
					return true ;
				}
			}
			return false ;
		}
	}

	/**
	 * Constructs an empty {@code StepCard}.
	 * 
	 * @param ifThenElseCard The enclosing IF/THEN/ELSE card.
	 * @param jobid          The job id (unused).
	 */
	public StepCard(IfThenElseCard ifThenElseCard, int jobid) {
		super(ifThenElseCard) ;
		this.stepName = "";
		this.stepPgm = null;
		this.stepProc = null;
		this.stepOutputs = null;
		this.stepParm = null;
		this.stepLib = null ;
		this.stepRC = null;
		this.stepSymbols = null;
		this.stepCond = null ;
		this.stepDDs = new LinkedList<DDCard>() ;
		this.stepCntlGroups = null ;
		this.stepIncludes = null ;
		this.expandedProc = null ;
		this.stepTime = null ;
		this.inJob = null ;
		this.stepProcParmCount = 0 ;
	}

	/**
	 * Constructs a {@code StepCard} by cloning an existing one.
	 * 
	 * @param oldSC The step card to clone.
	 */
	public StepCard(StepCard oldSC) {
		super(oldSC) ;
		this.stepName = oldSC.stepName ;
		this.stepPgm = oldSC.stepPgm ;
		this.stepProc = oldSC.stepProc ;

		if (oldSC.stepOutputs != null) {
			this.stepOutputs = new LinkedList<OutputCard>() ;
			for (OutputCard oc : oldSC.stepOutputs) {
				this.stepOutputs.add(new OutputCard(oc)) ;
			}
		} else {
			this.stepOutputs = null ;
		}
		this.stepParm = oldSC.stepParm ;
		// The expanded procedure is never copied; the new step has to be expanded again.
		this.expandedProc = null ;
		// The condition list is shared with oldSC, so a change to a node affects both steps.
		this.stepCond = oldSC.stepCond ;
		this.stepTime = oldSC.stepTime ;
		this.stepRC = oldSC.stepRC ;
		if (oldSC.stepSymbols != null) {
			// Each copied NameValue is added to the front of the new list, so the copy holds the
			// symbols in reverse order.
			for (NameValue nv = oldSC.stepSymbols ; nv != null ; nv = nv.next()) {
				stepSymbols = (new NameValue(nv)).add(stepSymbols) ;
			}
		} else {
			stepSymbols = null ;
		}
		if (oldSC.stepDDs != null) {
			DDCard prior = null ;
			stepDDs = new LinkedList<DDCard>() ;
			for (DDCard dc : oldSC.stepDDs) {
				DDCard current = new DDCard(dc) ;
				// resolve UNIT=AFF= to the referenced DD's unit
				if (current.ddUnit == null && current.ddUnitAff != null) {
					// UNIT=AFF= is looked up among the original DDs by name; the first match wins,
					// and if none matches ddUnit stays null.
					for (DDCard ec : oldSC.stepDDs) {
						if (ec.ddName != null && ec.ddName.equals(current.ddUnitAff)) {
							current.ddUnit = ec.ddUnit ;
							break ;
						}
					}
				}
				this.stepDDs.add(current) ;
				// A DD with no name continues the concatenation of the DD before it, so the links
				// are rebuilt between the new copies.
				if ((current.ddName == null) && (prior != null)) {
					prior.concatenatedNext = current ;
					current.concatenatedPrior = prior ;
				}
				// If several DDs are named STEPLIB, the last one becomes stepLib.
				if ("STEPLIB".equals(current.ddName)) {
					this.stepLib = current ;
				}
				prior = current ;
			}
		} else {
			this.stepDDs = null ;
		}
		if (oldSC.stepCntlGroups != null) {
			stepCntlGroups = new LinkedList<CNTLGroup>() ;
			for (CNTLGroup cg : oldSC.stepCntlGroups) {
				stepCntlGroups.add(new CNTLGroup(cg)) ;
			}
		} else {
			stepCntlGroups = null ;
		}
		if (oldSC.stepIncludes != null) {
			stepIncludes = new LinkedList<IncludeCard>() ;
			for (IncludeCard ic : oldSC.stepIncludes) {
				stepIncludes.add(new IncludeCard(ic)) ;
			}
		} else {
			stepIncludes = null ;
		}
		this.stepProcParmCount = oldSC.stepProcParmCount ;
	}

	/**
	 * Constructs a new {@code StepCard} from step oldSC, applying the replacement
	 * var/value pairs to the step's names, parameters and DD cards.
	 * 
	 * @param oldSC       The original step card to copy from.
	 * @param replacement A list of symbolic parameter replacements to apply.
	 */
	public StepCard(StepCard oldSC, NameValue replacement) {
		super(oldSC) ;
		boolean combinelists = true ;

		if (replacement == null) {
			// no replacements given: use a placeholder and don't merge symbol lists
			replacement = new NameValue("$$UNDEFINED$$") ;
			combinelists = false ;
		}

		this.inJob = oldSC.inJob ;
		this.stepName = replacement.replace(oldSC.stepName) ;
		this.stepPgm = replacement.replace(oldSC.stepPgm) ;
		this.stepProc = replacement.replace(oldSC.stepProc) ;
		// Outputs, CNTL groups and includes are shared with oldSC here, while the copy constructor
		// copies them element by element.
		this.stepOutputs = oldSC.stepOutputs ;
		this.expandedProc = null ;
		this.stepParm = replacement.replace(oldSC.stepParm) ;
		this.stepCond = oldSC.stepCond ;
		this.stepLib = oldSC.stepLib ;
		this.stepRC = oldSC.stepRC;
		this.stepTime = oldSC.stepTime ;
		if (oldSC.stepSymbols != null) {
			// newNV receives the replacements and is added to stepSymbols; this loop also reverses
			// the order.
			for (NameValue nv : oldSC.stepSymbols) {
				NameValue newNV = (new NameValue(nv)) ;
				replacement.replace(newNV) ;	
				stepSymbols = newNV.add(stepSymbols) ;
			}
			if (combinelists) {
				// Replacement pairs are placed ahead of the step's own symbols, so a lookup that
				// takes the first match sees the replacement value.
				stepSymbols = replacement.duplicate().append(stepSymbols) ;
			}
		} else if (combinelists) {
			stepSymbols = replacement.duplicate() ;
		}
		this.stepCond = oldSC.stepCond ;
		stepDDs = new LinkedList<DDCard>() ;
		DDCard prior = null ;
		// Unlike the copy constructor, this assumes oldSC.stepDDs is non-null.
		for (DDCard sdd : oldSC.stepDDs) {
			DDCard current = new DDCard(sdd, replacement) ;
			if (current.ddUnit == null && current.ddUnitAff != null) {
				for (DDCard ec : oldSC.stepDDs) {
					if (ec.ddName != null && ec.ddName.equals(current.ddUnitAff)) {
						current.ddUnit = ec.ddUnit ;
						break ;
					}
				}
			}
			this.stepDDs.add(current) ;
			if ((current.ddName == null) && (prior != null)) {
				prior.concatenatedNext = current ;
				current.concatenatedPrior = prior ;
			}
			if ("STEPLIB".equals(current.ddName)) {
				this.stepLib = current ;
			}
			prior = current ;
		}
		this.stepCntlGroups = oldSC.stepCntlGroups ;
		this.stepIncludes = oldSC.stepIncludes ;
		this.expandedProc = null ;
		this.stepProcParmCount = oldSC.stepProcParmCount ;
	}

	// String Representation of this java.lang.Object
	/**
	 * Returns a human-readable summary of this step.
	 */
	@Override
	public String toString() {
		String result = "EXEC Card: NAME=" + this.stepName + " PGM/PROC=" +
				(this.stepPgm == null ? this.stepProc : this.stepPgm) ;
		return result ;
	}

	/**
	 * Checks if this step has run.
	 * 
	 * @return true if the step has a return code other than -1 or -3.
	 */
	public boolean hasRun() {
		// A null stepRC, -1 or -3 counts as not run; any other value, including -2 (abend), counts
		// as run.
		return (this.stepRC != null && this.stepRC != -1 && this.stepRC != -3)  ;
	}

	/**
	 * Checks if this step abended (Abnormal End).
	 * 
	 * @return true if the step's return code is -2.
	 */
	public boolean hasAbended() {
		return (this.stepRC != null && (this.stepRC == -2)) ;
	}

	/**
	 * add a new DDCard statement line to this stepcard -- this is different than the
	 * other add() methods in that this may be a concatenated DD card (no DD name) and we
	 * have to mark it as the "next" concatenation of the previous one.
	 * 
	 * @param dd
	 * @return true if concatenation not possible, false otherwise
	 */
	public boolean add(DDCard dd) {
		if (dd.ddName == null) {
			// this is a concatenated DD card
			if (this.stepDDs.isEmpty()) {
				// A nameless DD with no DD before it has nothing to join, so it is rejected and
				// not added.
				return true ;
			}
			DDCard prior = this.stepDDs.getLast() ;
			dd.concatenatedPrior = prior ;
			prior.concatenatedNext = dd ;
		}
		dd.inStep = this ;
		this.stepDDs.add(dd) ;
		if ("STEPLIB".equals(dd.ddName)) {
			this.stepLib = dd ;
		}
		return false ;
	}

	/**
	 * Adds a control group/statement to this step.
	 * 
	 * @param cg The CNTLGroup to add.
	 */
	public void add(CNTLGroup cg) {
		if (this.stepCntlGroups == null) {
			this.stepCntlGroups = new LinkedList<CNTLGroup>() ;
		}
		this.stepCntlGroups.add(cg) ;
	}

	/**
	 * Adds an include statement to this step.
	 * 
	 * @param ic The IncludeCard to add.
	 */
	public void add(IncludeCard ic) {
		if (this.stepIncludes == null) {
			this.stepIncludes = new LinkedList<IncludeCard>() ;
		}
		this.stepIncludes.add(ic) ;
	}

	/**
	 * Adds a symbolic parameter definition.
	 * 
	 * @param item The NameValue pair to add.
	 */
	public void add(NameValue item) {
		if (item == null) {
			return ;
		}
		stepSymbols = item.add(stepSymbols) ;
		// This count limits how many symbols generate() prints, so symbols added to stepSymbols by
		// other paths do not raise it.
		this.stepProcParmCount++ ;
	}

	/**
	 * set step name.
	 * 
	 * @param stepName the stepName to set
	 */
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	/**
	 * get step name.
	 * 
	 * @return the stepName
	 */
	public String getStepName() {
		return stepName;
	}

	/**
	 * Adds an OUTPUT JCL card reference to the step.
	 * 
	 * @param item The OutputCard to add.
	 */
	public void add(OutputCard item) {
		if (this.stepOutputs == null) {
			this.stepOutputs = new LinkedList<OutputCard>() ;
		}
		this.stepOutputs.add(item) ;
	}

	// Step Program to be exec'ed
	/**
	 * set step PGM.
	 * 
	 * @param pgm the PGM value to set
	 */
	public void setStepPgm(String pgm) {
		stepPgm = pgm;
	}
	//Step Program Proc to be exec'ed
	/**
	 * set step proc.
	 * 
	 * @param proc the proc value to set
	 */
	public void setStepProc(String proc) {
		stepProc = proc;
	}
	// Step PARMs
	/**
	 * set step parm; a non-null value is appended to an existing one, null clears it.
	 * 
	 * @param parm the parm to set
	 */
	public void setStepParm(String parm) {
		if (parm == null) {
			stepParm = parm ;
		} else if (stepParm == null) {
			stepParm = parm ;
		} else {
			// Successive PARM pieces are joined with one space, e.g. "A" then "B" gives "A B".
			stepParm = stepParm + " " + parm ;
		}
	}
	// Step COND=
	/**
	 * set step cond.
	 * 
	 * @param relOperator the relational operator to set
	 * @param returnCode the returnCode value to set
	 * @param stepName the step name value to set
	 * @param procStepName the proc step name value to set
	 */
	public void setStepCond(Expression.RelationalOperator relOperator, String returnCode, String stepName, String procStepName) {
		if (relOperator == null) {
			return ;
		}
		StepCardCond tmp = new StepCard.StepCardCond() ;
		tmp.next = this.stepCond ;
		this.stepCond = tmp ;
		this.stepCond.stepCardCondOperator2 = relOperator ;
		if (returnCode != null) {
			// A null returnCode leaves the code at 0; text that is not a number throws
			// NumberFormatException.
			this.stepCond.stepCardCondReturnCode = Integer.parseInt(returnCode) ;
		}
		this.stepCond.stepCardCondStepName = stepName ;
		this.stepCond.stepCardCondProcStepName = procStepName ;
	}

	/**
	 * Sets the step condition using EVEN/ONLY specifiers.
	 * @param op The condition operator (EVEN or ONLY).
	 */
	public void setStepCond(StepCardCondOperator op) {
		if (op == null) {
			return ;
		}
		StepCardCond tmp = new StepCard.StepCardCond() ;
		tmp.next = this.stepCond ;
		this.stepCond = tmp ;
		// Clears the link just set on the line above, so an EVEN or ONLY call replaces any earlier
		// conditions rather than chaining to them.
		this.stepCond.next = null ;
		this.stepCond.stepCardCondOperator1 = op ;
		this.stepCond.stepCardCondReturnCode = 0 ;
		this.stepCond.stepCardCondStepName = null ;
		this.stepCond.stepCardCondProcStepName = null ;
	}

	// Step TIME=
	/**
	 * set step time in seconds.
	 * 
	 * @param minutes the minutes part
	 * @param seconds the seconds part
	 */
	public void setStepTime(String minutes, String seconds) {
		if (minutes == null) {
			return ;
		}
		// Minutes are scaled to seconds, e.g. "2" and "30" give 150; a null seconds with non-null
		// minutes throws.
		this.stepTime = (Integer.parseInt(minutes) * 60) + Integer.parseInt(seconds) ;
	}

	/**
	 * Find a particular CNTLGroup in this step
	 * 
	 * @param cntlLabel Label of the group to find
	 * @return CNTLGroup or null if not found
	 */
	public CNTLGroup findCntlGroup(String cntlLabel) {
		if (this.stepCntlGroups == null) {
			return null ;
		}
		for (CNTLGroup oneCntl : this.stepCntlGroups) {
			// cntlLabel must be non-null, because equals is called on it.
			if (cntlLabel.equals(oneCntl.cntlLabel)) {
				return oneCntl ;
			}
		}
		return null ;
	}

	/**
	 * Find a particular OutputCard in this step
	 * 
	 * @param outputName Name of the output to find
	 * @return OutputCard or null if not found
	 */
	public OutputCard findOutput(String outputName) {
		if (this.stepOutputs == null) {
			return null ;
		}
		for (OutputCard oneOutput : this.stepOutputs) {
			// outputName must be non-null, because equals is called on it.
			if (outputName.equals(oneOutput.outputName)) {
				return oneOutput ;
			}
		}
		return null ;
	}

	/**
	 * Generates JCL cards for a step card.
	 * 
	 * @param ps      PrintStream to write to
	 * @param asJCL
	 */
	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		// Only the last dotted part of the name is printed, e.g. "PROCSTEP.STEP1" prints //STEP1.
		String[] stepNames = this.stepName.split("\\.") ;
		ps.print("//" + stepNames[stepNames.length - 1]) ;
		// If both PGM and PROC are set, both EXEC clauses are printed.
		if (this.stepPgm != null) {
			ps.print("   EXEC PGM=" + this.stepPgm) ;
		}
		if (this.stepProc != null) {
			ps.print("   EXEC PROC=" + this.stepProc) ;
		}
		if (this.stepCond != null) {
			ps.println(",") ;
			ps.print("//   COND=(") ;
			StepCardCond aCond = this.stepCond ;
			for (; aCond != null ;) {
				// The EVEN/ONLY test reads each entry in turn.
				if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN) {
					ps.print("EVEN") ;
				} else if (aCond.stepCardCondOperator1 == StepCardCondOperator.ONLY) {
					ps.print("ONLY") ;
				} else {
					ps.print("(" + aCond.stepCardCondReturnCode + "," + aCond.stepCardCondOperator2.toString()) ;
					if (aCond.stepCardCondProcStepName != null) {
						ps.print(aCond.stepCardCondProcStepName + ".") ;
					}
					ps.print(aCond.stepCardCondStepName + ")") ;
				}
				aCond = aCond.next ;
				if (aCond != null) {
					ps.print(",") ;
				}
			}
			ps.print(")") ;
		}
		if (this.stepParm != null) {
			ps.println(",") ;
			ps.print("//   PARM='" + this.stepParm + "'") ;
		}
		if (this.stepSymbols != null) {
			int count = this.stepProcParmCount ;
			for (NameValue aNV : this.stepSymbols) {
				// Only the first stepProcParmCount symbols are printed, in list order.
				if (count-- <= 0) {
					break ;
				}
				ps.println(",") ;
				ps.print("//   " + aNV.name + "='" + aNV.evaluate(this.stepSymbols) + "'") ;
			}
		}
		ps.println("") ;
	}
}
