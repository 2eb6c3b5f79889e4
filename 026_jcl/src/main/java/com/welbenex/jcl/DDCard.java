/*
 * Models one DD statement of a JCL job step. The setters fill it in while the statement is parsed,
 * and symbolic values that cannot be parsed yet are parked in ddSymbols. The (DDCard, NameValue)
 * constructor later builds a per-step copy with those symbols substituted. At run time
 * carryOutDisposition picks the NEW/OLD/MOD/SHR status or the normal/abnormal end disposition and
 * dispatches to one of the *DSN methods. Those methods map the dataset name onto a file under a
 * configured datalib or the job's working directory, sharing absolutePath, ddGDGorPDS and ddDCB,
 * and most boolean methods here return true on failure and false on success.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.Resource;
import com.welbenex.ecs.isamsql.DCB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DD information about a dataset.  We deeply copy these for each step to make symbolic substitution easier.
 *
 */
public class DDCard extends Statement {
	/**
	 * Matches a bare generation file name and captures its four-digit generation and two-digit
	 * version, e.g. "G0012V03" gives "0012" and "03"; files that do not match are ignored by the
	 * GDG scans.
	 */
	private static final Pattern GDGPattern1 = Pattern.compile("G([0-9]{4})V([0-9]{2})");
	/**
	 * Matches a whole dataset name whose last qualifier is an absolute generation, e.g.
	 * "PAY.MASTER.G0004V00"; the result is passed as the nodefault flag to
	 * EBP.alternativeDSNPaths.
	 */
	private static final Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");
	/**
	 * A symbolic reference in inline data: '&', an uppercase letter, then uppercase letters,
	 * digits or underscores, so "&HLQ1" matches but "&1" does not.
	 */
	private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
	/**
	 * Decides whether ddGDGorPDS is a relative generation: "+1", "0" and "-2" match, a member name
	 * such as "PAYROLL" does not.
	 */
	private static final Pattern GDGGenerationNumber = Pattern.compile("[+-]?[0-9]+");
	
	public String ddName;
	public String ddProcStep;
	public DDCard concatenatedNext;
	public DDCard concatenatedPrior;
	public boolean ddDummy;
	public boolean ddImmediate;
	public boolean ddIntrdr;
	public boolean ddTemp;
	public boolean ddReferBack;
	/**
	 * Inline data lines, filled by setDDInlineData and written out by createImmediateDataset and
	 * generate.
	 */
	public LinkedList<String> ddImmediateData;
	/**
	 * Output references from addDDOutput; each array holds one to three qualifiers depending on
	 * which were given.
	 */
	public LinkedList<String[]> ddOutput;
	public LinkedList<OutputCard> ddOutputCards;
	/**
	 * Permission bits built up by setDDPathMode, in octal, e.g. 0640.
	 */
	public int ddPathMode;
	/**
	 * A single blank marks a DD that is not SYSOUT; isSysout and the disposition methods test only
	 * its first character, so it must not be empty.
	 */
	public String ddSysout;
	/**
	 * The symbolic SYSOUT class as written (starting with '&'), resolved by the substitution
	 * constructor.
	 */
	public String ddSysoutVariable;
	public String ddSysoutWriter;
	public String ddSysoutForm;
	public boolean ddImmedSymSub;
	private String ddImmedDelim;
	public String ddDSN;
	public String ddUnit;
	public String ddUnitAff;
	public String ddVolSer;
	public String ddLabel;
	public String ddRetpdExpdt;
	/**
	 * Volume reference parts in the order step, procedure step, DD name, dataset name, member or
	 * generation, as stored by setDDVolRef.
	 */
	public String[] ddVolRef;
	/**
	 * Model DCB reference parts: dataset name, step, procedure step, DD name.
	 */
	public String[] ddModelDCB;
	/**
	 * Either a PDS member name or a signed relative generation number, taken from the parentheses
	 * after the dataset name; hasPDS and hasGDG tell the two apart.
	 */
	public String ddGDGorPDS;
	public DSNType ddDSNType;	// USS specific stuff follows
	public EnumSet<PathOpt> ddPathOpt;
	/**
	 * Deferred attributes: each entry's name is one of the DISP/DCB keys below and its id holds
	 * the unparsed value to resolve later.
	 */
	public NameValue ddSymbols;
	
	public static enum DSNType {
		LIBRARY, HFS, PDS, PIPE, EXTREQ, EXTPREF, LARGE, BASIC,
	}
	public static enum PathOpt {
		ORDONLY, OWRONLY, ORDWR, OAPPEND, OCREAT, OEXCL, ONOCTTY, ONONBLOCK, OSYNC, OTRUNC,
	}
	
	/**
	 * SPACE parameter. setDDSpace sets at most one of the TRK, CYL and BLK flags; the extents stay
	 * as raw strings and allocationSize parses only the initial one.
	 */
	public class DdSpace {
		protected boolean dsSpaceTRK;
		protected boolean dsSpaceCYL;
		protected boolean dsSpaceBLK = false;
		protected String initialextent;
		protected String nextextent;
		protected String maxextent;
		/**
		 * Block length for BLK allocation; 0 makes allocationSize take it from the DCB instead.
		 */
		public int dsSpaceBlkSize;
		public DdSpace() {
			dsSpaceCYL = false;
			dsSpaceTRK = false;
			maxextent = "0";
			nextextent = "0";
			initialextent = "0";
			dsSpaceBlkSize = 0;
		}
	}
	public DdSpace ddSpace;
	public String ddCntlLabel;
	public String ddCntlStep;
	public String ddCntlProc;
	/**
	 * failures collects, comma-separated, the paths createDSN could not create, or holds the
	 * message newDSN builds when no datalib qualifies.
	 */
	public String absolutePath, failures;
	public String lastErrorMessage;
	/**
	 * Owning step; the substitution constructor and the JCS checks reach the job through it.
	 */
	public StepCard inStep;
	public boolean ddSticky;
	private int jobID;
	/**
	 * Keys of the deferred entries in ddSymbols; the setters store them and the substitution
	 * constructor matches on them, so both sides must use the same strings.
	 */
	private static final String DISPSTATUS = "dispstatus";
	private static final String DISPNORMAL = "dispnormal";
	private static final String DISPABNORMAL = "dispabnormal";
	private static final String DCBLRECL = "dcblrecl";
	private static final String DCBBLKSIZE = "dcbblksize";
	private static final String DCBBUFNO = "dcbbufno";
	private static final String DCBRECFM = "dcbrecfm";
	private static final String DCBORGANIZATION = "dcborganization";
	private static final String DCBPROTOCOL = "dcbprotocol";
	public enum Disp {
		NEW, OLD, SHR, MOD, KEEP, DELETE, PASS, CATLG, UNCATLG;
	}
	public Disp ddDispStatus;
	public Disp ddDispNormal;
	public Disp ddDispAbnormal;
	public DCB ddDCB;
	/**
	 * The defaults describe a plain existing dataset, shared, kept at normal and abnormal end,
	 * with no SYSOUT and a fresh DCB.
	 */
	public DDCard(IfThenElseCard in, int jobid) {
		super(in);
		ddName = null;
		ddProcStep = null;
		ddSysout = " ";
		ddSysoutVariable = null;
		ddSysoutWriter = null;
		ddSysoutForm = null;
		ddOutput = null;
		ddOutputCards = null;
		ddIntrdr = false;
		ddDummy = false;
		ddTemp = false;
		ddReferBack = false;
		ddImmediate = false;
		ddDSN = null;
		ddGDGorPDS = null;
		ddUnit = null;
		ddUnitAff = null;
		ddVolSer = null;
		ddVolRef = null;
		ddModelDCB = null;
		ddLabel = null;
		ddRetpdExpdt = null;
		ddDispStatus = Disp.SHR;
		ddDispNormal = Disp.KEEP;
		ddDispAbnormal = Disp.KEEP;
		ddDCB = new DCB();
		ddSpace = null;
		ddCntlLabel = null;
		ddCntlStep = null;
		ddCntlProc = null;
		ddImmediateData = null;
		ddSticky = false;
		absolutePath = "";
		failures = null;
		concatenatedNext = null;
		concatenatedPrior = null;
		lastErrorMessage = null;
		ddSymbols = null;
		jobID = jobid;
		ddPathMode = 0;
		ddPathOpt = null;
		ddDSNType = null;
		ddImmedSymSub = false;
		ddImmedDelim = "/*";
		// A TempSpoolDir that starts neither with '/' nor with a drive letter and colon is taken
		// as relative to EBP's home, so it needs at least two characters unless it begins with
		// '/'. For example "spool" with job 42 gives <home>/spool/JOB42.
		if( JCLJobInterpreter.TempSpoolDir.charAt(0) != '/' && JCLJobInterpreter.TempSpoolDir.charAt(1) != ':' )
			workingDirectory = EBP.getHome() + File.separator + JCLJobInterpreter.TempSpoolDir;
		else
			workingDirectory = JCLJobInterpreter.TempSpoolDir;
		// Per-job working directory; temporary datasets, the "." datalib and inline files are
		// placed relative to it.
		workingDirectory = workingDirectory + File.separator + "JOB" + jobID;
		inStep = null;
	}
	
	/**
	 * Plain copy constructor, no symbolic substitution
	 * @param cpy card to copy
	 */
	public DDCard(DDCard cpy) {
		// Most values are copied as references, so ddOutput, ddSpace, ddVolRef, ddModelDCB,
		// ddImmediateData and ddPathOpt are shared with the source card; only the DCB and the
		// symbol list are rebuilt here.
		super(cpy);
		ddName = cpy.ddName;
		ddProcStep = cpy.ddProcStep;
		ddSysout = cpy.ddSysout;
		ddSysoutVariable = cpy.ddSysoutVariable;
		ddSysoutWriter = cpy.ddSysoutWriter;
		ddSysoutForm = cpy.ddSysoutForm;
		ddOutput = cpy.ddOutput;
		// Output cards and concatenation links are not carried over; they have to be attached to
		// the copy again.
		ddOutputCards = null;
		ddIntrdr = cpy.ddIntrdr;
		ddDummy = cpy.ddDummy;
		ddTemp = cpy.ddTemp;
		ddReferBack = cpy.ddReferBack;
		ddImmediate = cpy.ddImmediate;
		ddDSN = cpy.ddDSN;
		ddGDGorPDS = cpy.ddGDGorPDS;
		ddUnit = cpy.ddUnit;
		ddUnitAff = cpy.ddUnitAff;
		ddVolSer = cpy.ddVolSer;
		ddVolRef = cpy.ddVolRef;
		ddModelDCB = cpy.ddModelDCB;
		ddLabel = cpy.ddLabel;
		ddRetpdExpdt = cpy.ddRetpdExpdt;
		ddDispStatus = cpy.ddDispStatus;
		ddDispNormal = cpy.ddDispNormal;
		ddDispAbnormal = cpy.ddDispAbnormal;
		ddDCB = new DCB(cpy.ddDCB);
		ddSpace = cpy.ddSpace;
		ddCntlLabel = cpy.ddCntlLabel;
		ddCntlStep = cpy.ddCntlStep;
		ddCntlProc = cpy.ddCntlProc;
		if( null == cpy.ddSymbols ) 
			ddSymbols = null;
		else
			ddSymbols = cpy.ddSymbols.duplicate();
		ddImmediateData = cpy.ddImmediateData;
		absolutePath = cpy.absolutePath;
		concatenatedNext = null;
		concatenatedPrior = null;
		lastErrorMessage = cpy.lastErrorMessage;
		jobID = cpy.jobID;
		ddPathMode = cpy.ddPathMode;
		ddDSNType = cpy.ddDSNType;
		ddPathOpt = cpy.ddPathOpt;
		ddImmedSymSub = cpy.ddImmedSymSub;
		ddImmedDelim = cpy.ddImmedDelim;
		ddSticky = cpy.ddSticky;
		workingDirectory = cpy.workingDirectory;
		inStep = cpy.inStep;
	}
	/**
	 * Copy constructor that applies the symbolic parameters
	 * @param oldDD card to copy
	 * @param pd symbolic parameters to substitute
	 */
	public DDCard(DDCard oldDD,NameValue pd) {
		super(oldDD);
		// A missing parameter list is replaced by one holding only a placeholder name, so every
		// pd.replace call below has a list to run against.
		if( pd == null )
			pd = new NameValue("$$UNDEFINED$$");
		
		inStep = oldDD.inStep;
		ddName = pd.replace(oldDD.ddName);
		ddProcStep = pd.replace(oldDD.ddProcStep);
		ddSysoutVariable = oldDD.ddSysoutVariable;
		// A symbolic SYSOUT class is resolved here; if it resolves to nothing the DD falls back to
		// the single blank and is no longer treated as SYSOUT.
		if( ddSysoutVariable == null )
			ddSysout = oldDD.ddSysout;
		else {
			String x = pd.replace(ddSysoutVariable);
			if( x != null && x.length() > 0 )
				ddSysout = x;
			else
				ddSysout = " ";
		}
		ddSysoutWriter = pd.replace(oldDD.ddSysoutWriter);
		ddSysoutForm = pd.replace(oldDD.ddSysoutForm);
		ddOutput = pd.replace(oldDD.ddOutput);
		ddOutputCards = null;
		ddIntrdr = oldDD.ddIntrdr;
		ddDummy = oldDD.ddDummy;
		ddReferBack = oldDD.ddReferBack;
		ddImmediate = oldDD.ddImmediate;
		ddSticky = oldDD.ddSticky;
		inStep = oldDD.inStep;
		// Enters for "&&NAME", or for "&NAME" when its substituted form is a suffix of it; a '&'
		// in the third position keeps the name out. This branch dereferences inStep.inJob, so a
		// card reaching it needs its step set.
		if( oldDD.ddDSN != null && oldDD.ddDSN.length() > 2 && 
	        oldDD.ddDSN.charAt(0) == '&' && oldDD.ddDSN.charAt(2) != '&' && 
	         ((oldDD.ddDSN.charAt(1) != '&' && 
	          oldDD.ddDSN.endsWith(pd.replace(oldDD.ddDSN))) ||
		    	oldDD.ddDSN.charAt(1) == '&')    ) {
			String tmp;
			// "&&TEMP" is reduced to "&TEMP" so both spellings are handled alike below.
			if( oldDD.ddDSN.charAt(1) == '&' )
				tmp = oldDD.ddDSN.substring(1);
			else
				tmp = oldDD.ddDSN;
			// A name whose substituted form is still a suffix of it gets a generated temporary
			// name and NEW,PASS,DELETE; otherwise the source dispositions are kept.
			if( tmp.endsWith(pd.replace(tmp)) ) {
				// Example: tmp "&WORK.DATA" gives name "WORK"; with job 42 the value looks like
				// SYS00042.T<random>.RA000.WORK.H01, which the pattern test below recognises as
				// temporary.
				String name = tmp.substring(1);
				int j = name.indexOf('.');
				if( j > 0 ) name = name.substring(0, j);
				String value = String.format("SYS%05d.T%06d.RA000.%s.H01", 
						                     inStep.inJob.getJobID(), 
						                     Rand.nextInt(999999), 
						                     name);
				// The generated name is registered in the job's symbols under the bare name before
				// ddDSN is substituted below.
				inStep.inJob.jobJCLSymbols.append(new NameValue(name).set(value));
				ddDispStatus = Disp.NEW;
				ddDispNormal = Disp.PASS;
				ddDispAbnormal = Disp.DELETE;
			} else {
				ddDispStatus = oldDD.ddDispStatus;
				ddDispNormal = oldDD.ddDispNormal;
				ddDispAbnormal = oldDD.ddDispAbnormal;
			}
			ddDSN = pd.replace(tmp);
		} else {
			ddDSN = pd.replace(oldDD.ddDSN);
			ddDispStatus = oldDD.ddDispStatus;
			ddDispNormal = oldDD.ddDispNormal;
			ddDispAbnormal = oldDD.ddDispAbnormal;
		}
		// If we're still in JCS mode, spruce up the DSN piece
		if( ddDSN != null && inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS )
			ddDSN = EBP.replaceDynam(ddDSN);
		// A name of the generated temporary form marks the dataset temporary even when the source
		// card was not; otherwise the source flag is kept.
		if( !ddTemp && ddDSN != null && 
		    ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z]+\\.H01.*") )
			ddTemp = true;
		else
		    ddTemp = oldDD.ddTemp;
		// A trailing parenthesis is split off: "LIB.SRC(MEM)" leaves "LIB.SRC" with member "MEM",
		// and "PAY.GDG(+1)" leaves "+1" as the relative generation.
		if( ddDSN != null && ddDSN.endsWith(")") ) {
			int parenIdx = ddDSN.indexOf('(');
			ddGDGorPDS = ddDSN.substring(parenIdx + 1, ddDSN.length() - 1);
			ddDSN = ddDSN.substring(0, parenIdx);
		} else
			ddGDGorPDS = pd.replace(oldDD.ddGDGorPDS);
		ddUnit = pd.replace(oldDD.ddUnit);
		ddUnitAff = pd.replace(oldDD.ddUnitAff);
		ddVolSer = pd.replace(oldDD.ddVolSer);
		// Each reference part is substituted separately into a fresh five-slot array.
		if( oldDD.ddVolRef != null ) {
			ddVolRef = new String[5];
			int cnt = 0;
			for( String volRef: oldDD.ddVolRef ) {
				ddVolRef[cnt++] = pd.replace(volRef);
			}
		} else
			ddVolRef = null;
		if( oldDD.ddModelDCB != null ) {
			ddModelDCB = new String[5];
			int cnt = 0;
			for( String modelRef: oldDD.ddModelDCB ) {
				ddModelDCB[cnt++] = pd.replace(modelRef);
			}
		} else
			ddModelDCB = null;
		ddLabel = pd.replace(oldDD.ddLabel);
		ddRetpdExpdt = pd.replace(oldDD.ddRetpdExpdt);
		// The DCB is rebuilt from the source and given the substituted name before the deferred
		// attributes below are applied to it.
		ddDCB = new DCB(oldDD.ddDCB);
		ddDCB.setDatasetName(ddDSN);
		if( oldDD.ddSymbols == null )
			ddSymbols = null;
		else {  
			// Deferred entries are consumed, not copied, so the new card starts without any. For
			// each one the id prefixed by '&' is run through pd; a non-empty result goes to the
			// setter named by the entry, and a value the setter rejects is dropped by the empty
			// catch.
			ddSymbols = null;
			for( NameValue special: oldDD.ddSymbols ) {
				String val = null;
				if( special.idValue != null ) {
					val = pd.replace("&" + special.idValue);
				}
				if( val != null && !val.isEmpty() ) {
					try {
						if( special.name.equals(DISPSTATUS) )
							setDDDispStatus(val);
						else if( special.name.equals(DISPNORMAL) )
							setDDDispNormal(val);
						else if( special.name.equals(DISPABNORMAL) )
							setDDDispAbnormal(val);
						else if( special.name.equals(DCBLRECL) )
							ddDCB.setLrecl(toInt(val));
						else if( special.name.equals(DCBBLKSIZE) )
							ddDCB.setBlksize(toInt(val));
						else if( special.name.equals(DCBBUFNO) )
							ddDCB.setBufno(toInt(val));
						else if( special.name.equals(DCBRECFM) )
							ddDCB.setRecordFormat(val);
						else if( special.name.equals(DCBORGANIZATION) )
							ddDCB.setOrganization(val);
						else if( special.name.equals(DCBPROTOCOL) )
							ddDCB.setProtocol(val);
					} catch( DCB.InvalidDCBException e ) {}
				}
			}
		}
		ddSpace = oldDD.ddSpace;
		// The charset may itself be symbolic (setDDCCSID lets a leading '&' through), so it is
		// substituted after the DCB copy.
		if( oldDD.ddDCB.getCharset() != null )
			ddDCB.setCharset(pd.replace(oldDD.ddDCB.getCharset()));
		ddCntlLabel = oldDD.ddCntlLabel;
		ddCntlStep = oldDD.ddCntlStep;
		ddCntlProc = oldDD.ddCntlProc;
		ddImmediateData = oldDD.ddImmediateData;
		absolutePath = pd.replace(oldDD.absolutePath);
		concatenatedNext = null;
		concatenatedPrior = null;
		lastErrorMessage = oldDD.lastErrorMessage;
		jobID = oldDD.jobID;
		ddPathMode = oldDD.ddPathMode;
		ddPathOpt = oldDD.ddPathOpt;
		ddDSNType = oldDD.ddDSNType;
		ddImmedSymSub = oldDD.ddImmedSymSub;
		ddImmedDelim = oldDD.ddImmedDelim;
		workingDirectory = oldDD.workingDirectory;
	}
	
	public String getSysout() { return ddSysout; }
	/**
	 * True when any SYSOUT class other than the single blank was set.
	 */
	public boolean isSysout() { return (ddSysout.charAt(0) != ' '); }
	public String toString() {
		return "DD Card: NAME=" +
				((ddName == null)?"":ddName) +
				((ddDSN == null)?
				" SYSOUT=" +
				ddSysout:
				" DSN=" +
				ddDSN) +
				(ddDummy?" DUMMY":"") +
				(ddImmediate ? " *" : "") +
				"\nDISP=(" +
				ddDispStatus.toString() + "," +
				ddDispNormal.toString() + "," +
				ddDispAbnormal.toString() + ")" +
				((ddDCB == null)?"":"\n" + ddDCB.toString());
	}
	/**
	 * Get the DD name, or that of the first named DD in a concatenation
	 * @return the DD name or "(MISSING)"
	 */
	public String getDDName() {
		if( ddName != null ) return ddName;
		// An unnamed DD continues a concatenation; the loop walks back through the prior links to
		// the first card that has a name.
		DDCard prior = this;
		while( prior.ddName == null && null != prior.concatenatedPrior )
			prior = prior.concatenatedPrior;
		if( prior.ddName == null ) return "(MISSING)";
		return prior.ddName;
	}
	/**
	 * NameValue.add links the item into the existing list and returns the new list head, which
	 * replaces ddSymbols.
	 */
	public NameValue add(NameValue item) {
		ddSymbols = item.add(ddSymbols);
		return item;
	}

	/**
	 * Points a DUMMY DD at the platform's null device, chosen by the file separator. It returns
	 * false in every case, so it never reports an error.
	 */
	public boolean createDummyDataset() {
		if( ddDummy ) {
			ddDSN = "DUMMY";
			if( File.separator.charAt(0) == '\\' )
				absolutePath = "NUL";
			else
				absolutePath = "/dev/null";
		}
		return false;
	}
	
	/**
	 * Writes the inline lines to a new file and points the DD at it; returns true on failure.
	 */
	public boolean createImmediateDataset(NameValue symbolics) {
		try {
			// The file name is the working directory path plus "_DDNAME_INLINE" and a unique id,
			// e.g. .../JOB42_SYSIN_INLINE7, so the file sits beside the job directory rather than
			// inside it.
			File f = new File(workingDirectory + "_" + ddName + "_INLINE" + EBP.acquireUniqueId());
			f.createNewFile();
			ddDSN = "INLINE";
			absolutePath = f.getCanonicalPath();
			// The file exists before the step runs and is deleted at both normal and abnormal end.
			ddDispStatus = Disp.OLD;
			ddDispNormal = Disp.DELETE;
			ddDispAbnormal = Disp.DELETE;
			PrintStream fos = new PrintStream(f);
			// Substitution runs when the global property is "yes" (any case) or this DD turned it
			// on with setDDImmedSymSub.
			boolean immediatesymbolreplacement = "yes".equalsIgnoreCase(EBP.getPropertyString("immediatesymbolreplacement"));
			for( String line: ddImmediateData) {
				if( immediatesymbolreplacement || ddImmedSymSub ) {
					int lookForIdx = 0;
					Matcher m = SymbolicPattern.matcher(line);
					// A known name is replaced, and one '.' right after it is dropped when more
					// text follows, so "DSN=&HLQ..DATA" with HLQ=PROD becomes "DSN=PROD.DATA". The
					// search resumes after the inserted value, so a value is not rescanned, and
					// the matcher is rebuilt because the line changed. Unknown names stay as
					// written and the search moves past them.
					while( m.find(lookForIdx) ) {
						String name = line.substring(m.start() + 1, m.end());
						NameValue found = symbolics.get(name);
						if( found != null ) {
							String value = found.evaluate(symbolics);
							int trimTo = m.end();
							if( line.length() > trimTo + 1 && line.charAt(trimTo) == '.' ) 
								++trimTo;
							line = line.substring(0,m.start()) + value + line.substring(trimTo);
							lookForIdx = m.start() + value.length();
							m = SymbolicPattern.matcher(line);
						} else {
							lookForIdx = m.end();
						}
					}
				}
				// In JCS jobs a "+INC name" line is replaced by the content of the named dataset;
				// one that cannot be found or read makes the whole method fail.
				if( line.startsWith("+INC ") && inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS ) {
					if( includeImmediateDataset(line.substring(5), fos) )
						throw new IOException(EBP.log(false,"HCI187E",new Object[]{line}));
				} else
					fos.println(line);
			}
			fos.flush();
			fos.close();
			// Returns false on success and true after any IOException, including the one raised
			// for a failed include.
			return false;
		} catch( IOException e ) {
		}
		return true;
	}
	
	/**
	 * Returns true when the lock cannot be taken (another job holds the dataset). DUMMY, inline,
	 * SYSOUT and nameless datasets are never locked.
	 */
	public boolean lock(Resource.LockType locktype) {
		// Don't lock DUMMY, immediate or SYSOUT datasets
		if( !ddDummy && !ddImmediate && ddSysout.charAt(0) == ' ' && ddDSN != null ) {
			// Only a named dataset that is not DUMMY, inline or SYSOUT reaches
			// Resource.lockResource, keyed by dataset name and this job's id; the return value
			// follows that call, and skipped datasets give false.
			if( !Resource.lockResource(ddDSN, locktype, jobID) ) 
				return false;
			return true;
		} else
			return false;
	}
	public boolean locked() { return Resource.isLockedResource(ddDSN); }
	public void unlock() { if( ddDSN != null ) Resource.unlockResource(ddDSN, jobID); }
	/**
	 * Job-specific directory computed in the first constructor and copied by the others.
	 */
	private String workingDirectory;
	
	/**
	 * Determine the GDG file name for a generation relative to the current base generation of the GDG.
	 * @param path GDG directory
	 * @param relativeGeneration generation number relative to the base
	 * @return the GDG file name, or null if path is not a directory
	 */
	public String mapGDG(String path, Integer relativeGeneration) {
		File g = new File(path);
		if( !g.isDirectory() ) return null;
		// The base is cached per GDG directory in the job's jobGDGs map, so DDs of the same job
		// that name the same GDG see the same base, even after new generations are created.
		Integer baseGenerationVersion = null;
		HashMap<String,Integer> jobGDGs = null;
		if( inStep != null && inStep.inJob != null && inStep.inJob.jobGDGs != null ) {
			jobGDGs = inStep.inJob.jobGDGs;
			baseGenerationVersion = jobGDGs.get(path);
		}
		boolean lookForVersion = true;
		// The highest generation found becomes the base, kept as generation * 100 + version: files
		// G0003V00 and G0005V02 give 502.
		if( baseGenerationVersion == null ) {
			baseGenerationVersion = 0;
			for( File h: g.listFiles() ) {
				if( h.isFile() ) {
					String fName = h.getName();
					Matcher M = GDGPattern1.matcher(fName);
					// Base is kept as generation * 100 + version
					if( M.matches() ) {
						int generation = toInt(M.group(1));
						// Only a higher generation replaces the base. When such a file has a
						// nonzero version, it is added and the lookup scan below is skipped, so
						// the name is built from the base.
						if( generation > baseGenerationVersion/100 ) {
							baseGenerationVersion = generation * 100;
							if( toInt(M.group(2)) > 0 ) {
								baseGenerationVersion += toInt(M.group(2));
								lookForVersion = false;
							}
						}
					}
				}
			}
			if( jobGDGs != null )
				jobGDGs.put(path, baseGenerationVersion);
		}
		// Returns the first existing file whose generation equals base + relative, whatever its
		// version: with base 500 and relative -1 any G0004Vnn file.
		if( lookForVersion ) {
			for( File h: g.listFiles() ) {
				if( h.isFile() ) {
					String fName = h.getName();
					Matcher M = GDGPattern1.matcher(fName);
					if( M.matches() ) {
						int generation = toInt(M.group(1));
						if( generation == baseGenerationVersion/100 + relativeGeneration)
							return fName;
					}
				}
			}
		}
		// Used when no file matches. The name is built with version 00, except that generation 0
		// keeps the version held in the base.
		return String.format("G%04dV%02d", baseGenerationVersion/100 + relativeGeneration,
		                     relativeGeneration == 0 ? baseGenerationVersion%100 : 0);
	}

	/**
	 * Shared random source for generated temporary, scratch and tape names.
	 */
	private static Random Rand = new Random();
	/**
	 * Fills in a name only when the DD gives none and has no model DCB or volume reference. A
	 * VOLSER gives a tape name such as "VOL001.L0001" (label defaults to 1, SCRATCH or PRIVATE get
	 * a random "SCnnnn" volume); otherwise a random SYSEBP.TEMP name with sequential organization.
	 * A named DD on unit TAPE only gets tape organization, and the retention value reaches the DCB
	 * either way.
	 */
	public void fixUpDSN() {
		String dsn = ddDSN;
		if( dsn == null || dsn.isEmpty() ) {
			if( null == ddModelDCB && null == ddVolRef ) {
				if( ddVolSer != null ) {
					if( ddVolSer.equals("SCRATCH") || ddVolSer.equals("PRIVATE") )
						dsn = String.format("SC%04d", Rand.nextInt(9999));
					else
						dsn = ddVolSer;
					if( ddLabel == null ) ddLabel = "1";
					dsn += String.format(".L%04d", toInt(ddLabel));
					ddDCB.setOrganization(DCB.Organization.TAPE);
					ddDCB.setLabel(toInt(ddLabel));
				} else {
					dsn = String.format("SYSEBP.TEMP%04d.T%07d.DAT", Rand.nextInt(9999), Rand.nextInt(9999999));
					ddDCB.setOrganization(DCB.Organization.PS);
				}
			}
			ddDCB.setDatasetName(dsn);
		} else if( "TAPE".equals(ddUnit) )
			ddDCB.setOrganization(DCB.Organization.TAPE);
		ddDCB.setExpdt(ddRetpdExpdt);
		ddDSN = dsn;
	}
	
	/**
	 * Compute the size in bytes required for the space allocation parameters in as shown in the JCL.  Since 
	 * units may be hard to parse in the absence of device language tables, just use a fixed number like '1M'
	 * if we can't figure it out...
	 * @return required size in bytes
	 */
	public long allocationSize() {
		// Without SPACE the size is one 80-byte record.
		long totalBytes = 80L;
		if( ddSpace != null ) {
			long extent;
			// A missing or non-numeric primary extent counts as 10 units.
			if( ddSpace.initialextent != null )
				try {
					extent =  Long.parseLong(ddSpace.initialextent);
				} catch( NumberFormatException e ) {
					extent = 10;
				}
			else
				extent = 10;
			// Example: SPACE=(800,(20)) gives 800 * 20 = 16000 bytes. A block length of 0 falls
			// back to the DCB block size, then LRECL, then 80.
			if( ddSpace.dsSpaceBLK ) {
				Integer blksize = ddSpace.dsSpaceBlkSize;
				if( ddDCB != null && blksize == 0 ) {
					blksize = ddDCB.getBlksize();
					if( blksize == null ) {
						blksize = ddDCB.getLrecl();
						if( blksize == null )
							blksize = 80;
					}
				}
				totalBytes = blksize * extent;
			} else if( ddSpace.dsSpaceTRK ) {
				// Tracks and cylinders use fixed byte counts for the device type named in UNIT:
				// CYL with UNIT=3390 and primary 5 gives 849960 * 5 = 4249800 bytes. Other units
				// use 100000 per track and 1000000 per cylinder.
				if( "3350".equals(ddUnit) )
					totalBytes = 19069L * extent;
				else if( "3380".equals(ddUnit) )
					totalBytes = 47476L * extent;
				else if( "3390".equals(ddUnit) )
					totalBytes = 56664L * extent;
				else if( "9345".equals(ddUnit) )
					totalBytes = 46456L * extent;
				else
					totalBytes = 100000L * extent;
			} else if( ddSpace.dsSpaceCYL ) {
				if( "3350".equals(ddUnit) )
					totalBytes = 572070L * extent;
				else if( "3380".equals(ddUnit) )
					totalBytes = 712140L * extent;
				else if( "3390".equals(ddUnit) )
					totalBytes = 849960L * extent;
				else if( "9345".equals(ddUnit) )
					totalBytes = 696840L * extent;
				else
					totalBytes = 1000000L * extent;
			} else
				totalBytes = 1000000L * extent;
		}
		return totalBytes;
	}

	public String[] preferredDataLibs() {
		// Lower-cased for the path match against datalib names below.
		String unit = ddUnit;
		if( ddUnit != null )
			unit = ddUnit.toLowerCase();
		long spaceRequired = allocationSize();
		ArrayList<String> al = new ArrayList<String>();
		int preferredIdx = 0;
	 	// Keeps only datalibs that are writable and have more free space than allocationSize.
	 	// Those whose lower-cased path contains the lower-cased UNIT move to the front in
	 	// configured order and the rest follow: with UNIT=SSD, ["/d/hdd", "/d/ssd1"] becomes
	 	// ["/d/ssd1", "/d/hdd"].
	 	for( String oneDataLib: JCLJobInterpreter.DataLib ) {
	 		long spaceAvailable;
	 		boolean writable;
			try {
				File d = new File(oneDataLib);
				spaceAvailable = d.getFreeSpace();
				writable = d.canWrite();
			} catch( Exception e ) {
				// A directory whose space or access cannot be checked counts as not writable, so
				// it is left out.
				spaceAvailable = 1*1000*1000;
				writable = false;
			}
	 		if( writable && spaceAvailable > spaceRequired ) {
				if( unit != null && oneDataLib.toLowerCase().contains(unit) )
					al.add(preferredIdx++, oneDataLib);
				else
					al.add(oneDataLib);
	 		}
	 	}
		return al.toArray(new String[0]);
	}
	
	/**
	 * Look for a dataset that has a DCB entry but no file, such as a database-backed dataset.  A stale
	 * DCB entry for a plain file is removed.
	 * @param phantomOrZombieDSN dataset name
	 * @param phantomOrZombiePath expected file path
	 * @return true when such a dataset was found and its DCB merged into this one
	 */
	private boolean checkForPhantomFiles(String phantomOrZombieDSN, String phantomOrZombiePath) {
		if( phantomOrZombieDSN == null || phantomOrZombiePath == null )
			return false;
		File f = new File(phantomOrZombiePath);
		// A real file wins; only a missing file can be a phantom.
		if( f.exists() ) return false;
		// With no catalog entry at all, a DD that itself declares VSQL still counts as found.
		if( !DCB.exists(phantomOrZombieDSN, phantomOrZombiePath) ) {
			if( ddDCB.hasProtocol(DCB.Protocol.VSQL) ) return true;
			return false;
		}
		DCB tmpDCB = new DCB();
		tmpDCB.setDatasetNamePath(phantomOrZombiePath);
		tmpDCB.loadDCB(true);
		// loadDCB reports through the static LastError, so any error means no phantom.
		if( !DCB.LastError.isEmpty() )
			return false;
		// An entry that is neither VDB nor VSQL, and is not a related MF8 or EC dataset, belongs
		// to a plain file that no longer exists, so it is deleted and unlocked.
		if( !tmpDCB.hasProtocol(DCB.Protocol.VDB) && !tmpDCB.hasProtocol(DCB.Protocol.VSQL) &&
		    (tmpDCB.getRelate() == null || ( !tmpDCB.hasProtocol(DCB.Protocol.MF8) && !tmpDCB.hasProtocol(DCB.Protocol.EC))) ) {
			tmpDCB.deleteDCB();
			tmpDCB.unlockDCB();
			tmpDCB.setDatasetNamePath(null);
			return false;
		}
		tmpDCB.unlockDCB();
		// A kept entry is unlocked before its attributes and orientation are merged into this DD.
		ddDCB.merge(tmpDCB);
		if( tmpDCB.getOrientation() != null )
			ddDCB.setOrientation(tmpDCB.getOrientation());
		return true;
	}
	
	private void createNewFile(String path) throws IOException {
		// PIPE datasets are created with mkfifo; a nonzero exit falls back to a plain empty file,
		// and an interrupted wait leaves whatever mkfifo made. If mkfifo cannot be started, the
		// IOException from start reaches the caller.
		if( ddDSNType == DSNType.PIPE ) {
			Process p = new ProcessBuilder("mkfifo", path)
							.inheritIO()
							.start();
			try {
				if( p.waitFor() != 0 )
					new File(path).createNewFile();
			} catch( InterruptedException e ) {}
		} else
			new File(path).createNewFile();
	}
	
	/**
	 * Returns false on success with absolutePath set and failures cleared. On an IOException the
	 * attempted path is appended to failures, which must be non-null (newDSN sets it to ""), and
	 * true is returned.
	 */
	private boolean createDSN(String dataLib, String entry) {
		// Temporary datasets live in the job's working directory
		if( dataLib.equals(".") || ddTemp )
			dataLib = workingDirectory;
		// The direct access name
		String path = dataLib + File.separator + entry;
		// The DCB is tied to the dataset path itself, not to a member or generation file inside
		// it.
		String dirpath = path;
		File f = new File(path);
		try {
			// PDS: the dataset is a directory and the member, if given, an empty file in it.
			if( ddDCB.isOrganization(DCB.Organization.PO) || hasPDS() ) {
				if( f.getParent() != null )
					f.mkdirs();
				if( ddGDGorPDS != null ) {
					path = path + File.separator + ddGDGorPDS;
					createNewFile(path);
				}
				ddDCB.setOrganization(DCB.Organization.PO);
			} else if( ddDCB.isOrganization(DCB.Organization.GDG) || hasGDG() ) {
				// A relative generation must be positive to create anything: "+1" becomes file
				// P0001V00, which catlgDSN later renames to its G name; 0 or a negative one
				// returns failure.
				int ddGDG = toInt(ddGDGorPDS);
				if( ddGDG <= 0 )	// Maybe the SCRATCH replacement is coming later?
					return true;
				if( f.getParent() != null )
					f.mkdirs();
				path = path + File.separator + String.format("P%04dV00", ddGDG);
				createNewFile(path);
				ddDCB.setOrganization(DCB.Organization.GDG);
			} else {
				// A sequential dataset is recreated empty, replacing any existing file.
				if( f.exists() )
					f.delete();
				createNewFile(path);
			}
			// The protocol read before the path change is set again afterwards; a value the DCB
			// rejects is ignored.
			String proto = ddDCB.getProtocol();
			ddDCB.setDatasetNamePath(dirpath);
			try {
				ddDCB.setProtocol(proto);
			} catch( DCB.InvalidDCBException e ) {}
			// the defaults go in before loadDCB gives its own (V, ISO-8859-1) to what is still unset
			ddDCB.mergeDefaultAttributes(EBP.getDCBProperties());
			if( !ddDCB.isOpen() ) {
				ddDCB.loadDCB(true);
				if( !DCB.LastError.isEmpty() )	// loadDCB reports errors through LastError, so check
					throw new IOException(DCB.LastError);
			}
			ddDCB.saveDCB();
			absolutePath = path;
			failures = null;
			return false;
		} catch(IOException e) {
			if( !failures.isEmpty() ) failures += ", ";
			failures += path;
		}
		return true;
	}
	
	
	/**
	 * Allocates a NEW dataset. Returns false on success or when nothing needs creating.
	 */
	public boolean newDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		// Database-backed datasets need no file
		if( ddDCB != null && ( ddDCB.hasProtocol(DCB.Protocol.VDB) || ddDCB.hasProtocol(DCB.Protocol.VSQL)) )
			return false;
		// An explicit path is created directly, together with its parent directories.
		if( null != absolutePath && absolutePath.length() > 0 ) {
			File f = new File(absolutePath);
			if( null != f.getParentFile() )
				f.getParentFile().mkdirs();
			try {
				createNewFile(absolutePath);
			} catch (IOException e) {
				return true;
			}
			return false;
		} else {
			failures = "";
			// From here ddDSN must be non-null because it is matched against GDGPattern2.
			boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
			String[] preferredDataLibs = preferredDataLibs();
			if( preferredDataLibs.length == 0 ) {
				failures = "No writable datalib.1..9 directories configured";
				if( ddUnit != null ) failures += " containing the UNIT/STORCLAS/DATACLAS/MGMTCLAS='" + ddUnit + "' in its path";
				failures += " or devices underlying the datalibs do not contain enough space as given by the SPACE parameter";
			}
			// Every alternative name is tried in every preferred datalib: a phantom catalog entry
			// is taken over first, otherwise createDSN is tried, and the first success ends the
			// search. VDB datasets keep a file path, others use the dataset name itself as
			// absolutePath.
			for( String alts : EBP.alternativeDSNPaths(ddDSN, nodefault) ) {
				for( String oneDataLib: preferredDataLibs ) {
					if( checkForPhantomFiles(ddDSN, oneDataLib + File.separator + ddDSN) ) {
						if( ddDCB.hasProtocol(DCB.Protocol.VDB) )
							absolutePath = oneDataLib + File.separator + ddDSN;
						else
							absolutePath = ddDSN;
						return false;
					}
					if( !createDSN(oneDataLib, alts) )
						return false;
				}
			}
			return true;
		}
	}
	
	
	public boolean oldDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
        /*
         * Algorithm:
        / (1) If the absolutePath has been set, if we can see it return false, else true...
        / (2) If not, we must search the various datalib paths for a match
        / (3) If we don't find one then see if there's an entry in the catalog (either direct or via generic)
        */
		if( null != absolutePath && absolutePath.length() > 0 ) {
			File f = new File(absolutePath);
			if( f.exists() && f.canWrite() )
				return false;
			// A relative path (no leading '/' and no drive colon) is looked up under each datalib,
			// or the working directory for temporary datasets and the "." datalib; the first
			// writable match becomes absolutePath.
			if( absolutePath.length() > 2 && (absolutePath.charAt(0) != '/' && absolutePath.charAt(1) != ':') )
				for( String oneDataLib: JCLJobInterpreter.DataLib ) {
					if( oneDataLib.equals(".") || ddTemp )
						oneDataLib = workingDirectory;
					String ap = oneDataLib + File.separator + absolutePath;
					f = new File(ap);
					if( f.exists() && f.canWrite() ) {
						absolutePath = ap;
						return false;
					}
				}
			return true;
		} else {
			// The search accepts only a path that is both readable and writable, then loads its
			// DCB without creating one.
			boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
			for( String alts : EBP.alternativeDSNPaths(ddDSN, nodefault) ) {
				for( String oneDataLib: JCLJobInterpreter.DataLib ) {
					if( oneDataLib.equals(".") || ddTemp )
						oneDataLib = workingDirectory;
					String path = oneDataLib + File.separator + alts;
					File f = new File(path);
					if( f.canRead() && f.canWrite() ) {
						ddDCB.setDatasetNamePath(path);
						ddDCB.loadDCB(false);
						// We have a directory, but the file is missing and we allow it to be created
						if( ddGDGorPDS != null ) {
							// A missing PDS member is created; a generation is resolved with
							// mapGDG and must already exist and be writable.
							if( ddDCB.isOrganization(DCB.Organization.PO) ) {
								path = path + File.separator + ddGDGorPDS;
								f = new File(path);
								if( !f.exists() )
									try {
										createNewFile(path);
									} catch (IOException e1) {
										return true;
									}
							} else if ( ddDCB.isOrganization(DCB.Organization.GDG) && hasGDG() ) {
								int ddGDG = toInt(ddGDGorPDS);
								if( ! f.isDirectory() ) return true;
								path = path + File.separator + mapGDG(path, ddGDG);
								f = new File(path);
								if( !f.canRead() || !f.canWrite() )
									return true;
							}
						}
						absolutePath = path;
						return false;
					} else if( checkForPhantomFiles(ddDSN, path) ) {
						if( ddDCB.hasProtocol(DCB.Protocol.VDB) )
							absolutePath = path;
						else
							absolutePath = ddDSN;
						return false;
					}
				}
			}
			// With no file or phantom found, the DD still succeeds if the catalog has an entry for
			// the name or a DEFAULT entry.
			if( !DCB.exists(ddDSN, ddDSN) && !DCB.exists("DEFAULT", "") )
				return true;
			return false;
		}
	}
	
	
	/**
	 * Opens for MOD: an existing writable dataset is used as is, a missing one is created. Returns
	 * true on failure.
	 */
	public boolean modDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		if( null != absolutePath && absolutePath.length() > 0 ) {
			File f = new File(absolutePath);
			if( f.exists() && f.canWrite() )
				return false;
			try {
				createNewFile(absolutePath);
			} catch (IOException e) {
				return true;
			}
			return false;
		} else {
			boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
			// The first writable path among the alternative names and datalibs wins; if none is
			// writable the request falls through to newDSN.
			for( String alts : EBP.alternativeDSNPaths(ddDSN, nodefault) ) {
				for( String oneDataLib: JCLJobInterpreter.DataLib ) {
					if( oneDataLib.equals(".") || ddTemp )
						oneDataLib = workingDirectory;
					String path = oneDataLib + File.separator + alts;
					String dirpath = path;
					File f = new File(path);
					if( f.canWrite() ) {
						// We have a directory, maybe create the file if missing
						if( hasPDS() ) {
							path = path + File.separator + ddGDGorPDS;
							f = new File(path);
							if( !f.exists() )
								try {
									createNewFile(path);
									ddDCB.setOrganization(DCB.Organization.PO);
								} catch (IOException e1) {
									return true;
								}
						} else if( hasGDG() ) {
							if( f.getParent() != null )
								f.mkdirs();
							// A relative generation that maps to an existing file is reused;
							// otherwise a P-named file is created and the status becomes NEW, so
							// catlgDSN later gives it its G name and applies the limit.
							int ddGDG = toInt(ddGDGorPDS);
							String existingPath = path + File.separator + mapGDG(path, ddGDG);
							File h = new File(existingPath);
							if( h.exists() )
								path = existingPath;
							else {
								// Generation does not exist yet, so it is created as new
								ddDispStatus = Disp.NEW;
								path = path + File.separator + String.format("P%04dV00", ddGDG);
								try {
									createNewFile(path);
								} catch (IOException e1) {
									return true;
								}
							}
							ddDCB.setOrganization(DCB.Organization.GDG);
						} else if( !f.exists() ) {
							// A missing plain dataset is first checked as a phantom entry,
							// otherwise created as an empty file.
							String existingPath = path + File.separator + ddDSN;
							if( checkForPhantomFiles(ddDSN, existingPath) ) {
								if( ddDCB.hasProtocol(DCB.Protocol.VDB) )
									absolutePath = existingPath;
								else
									absolutePath = ddDSN;
								return false;
							}
							try {
								createNewFile(path);
							} catch (IOException e1) {
								return true;
							}
						}
						// As in createDSN, the DCB entry is tied to the dataset path, loaded if
						// not open, and saved.
						ddDCB.setDatasetNamePath(dirpath);
						if( !ddDCB.isOpen() ) {
							ddDCB.loadDCB(true);
							if( !DCB.LastError.isEmpty() )	// loadDCB reports errors through LastError, so check
								return true;
						}
						ddDCB.saveDCB();
						absolutePath = path;
						return false;
					}
				}
			}
			return newDSN();
		}
	}
	
	
	/**
	 * For SHR the file only has to be readable. Returns true when nothing readable and no catalog
	 * entry is found.
	 */
	public boolean shrDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		if( null != absolutePath && absolutePath.length() > 0 ) {
			File f = new File(absolutePath);
			if( f.exists() && f.canRead() ) 
				return false;
			return true;
		} else {
			if( ddDSN != null ) {
				boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
				for( String alts : EBP.alternativeDSNPaths(ddDSN, nodefault) ) {
					for( String oneDataLib: JCLJobInterpreter.DataLib ) {
						if( oneDataLib.equals(".") || ddTemp )
							oneDataLib = workingDirectory;
						String path = oneDataLib + File.separator + alts;
						File f = new File(path);
						if( f.canRead() ) {
							ddDCB.setDatasetNamePath(path);
							ddDCB.loadDCB(false);
							// A member path is built without checking that the member exists; a
							// generation is resolved through mapGDG and must be readable.
							if( ddGDGorPDS != null ) {
								if( hasPDS() ) {
									path = path + File.separator + ddGDGorPDS;
								} else {
									if( ! f.isDirectory() ) return true;
									path = path + File.separator + mapGDG(path,toInt(ddGDGorPDS));
									File g = new File(path);
									if( !g.canRead() ) return true;
								}
							}
							absolutePath = path;
							return false;
						} else {
							if( checkForPhantomFiles(ddDSN, path) ) {
								if( ddDCB.hasProtocol(DCB.Protocol.VDB) )
									absolutePath = path;
								else
									absolutePath = ddDSN;
								return false;
							}
						}
					}
				}
			}
			if( !DCB.exists(ddDSN, ddDSN) && !DCB.exists("DEFAULT", "") )
				return true;
			return false;
		}
	}

	
	/**
	 * Deletes the dataset's file, or for a directory dataset its direct children and then the
	 * directory, and then its DCB entry. A phantom catalog entry is left alone, and any exception,
	 * e.g. from a null absolutePath, gives true.
	 */
	public boolean delDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		if( checkForPhantomFiles(ddDSN, absolutePath) )
			return false;
		try {
			File f = new File(absolutePath);
			if( f.isDirectory() )
				for( File g: f.listFiles() )
					g.delete();
			f.delete();
			ddDCB.deleteDCB();
			return false;
		} catch( Exception e ) {
			return true;
		}
	}
	/**
	 * Returns false in every case; the only action is for a NEW dataset whose ddGDGorPDS is a
	 * generation number.
	 */
	public boolean keepDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		if( ddGDGorPDS != null && ddDispStatus == Disp.NEW ) {
			if( hasGDG() ) {
				// A kept but uncataloged new generation goes away when the run ends
				File g = new File(absolutePath);
				g.deleteOnExit();
			}
		}
		return false;
	}

	
	/**
	 * Only NEW datasets are changed here; any other status returns false untouched.
	 */
	public boolean catlgDSN() {
		// Nothing special for these
		if( ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' )
			return false;
		//
		// Drop the other versions of this GDG generation, or give a new generation its GDG name
		//
		File g = new File(absolutePath);
		Matcher M = GDGPattern1.matcher(g.getName());
		if( ddDispStatus == Disp.NEW ) {
			// A new file already named GnnnnVnn with a version other than 00 replaces its
			// generation: for G0007V03, files G0007V00 and G0007V01 in the same directory are
			// deleted.
			if( ddGDGorPDS == null && M.matches() && !M.group(2).equals("00") ) {
				String thisGeneration = M.group(1);
				String thisVersion = M.group(2);
				for( File o: g.getParentFile().listFiles() ) {
					Matcher N = GDGPattern1.matcher(o.getName());
					if( N.matches() && N.group(1).equals(thisGeneration) && !N.group(2).equals(thisVersion) ) {
						o.delete();
					}
				}
			} else if( ddGDGorPDS != null && hasGDG() && !M.matches() ) {
				// A new generation still under its P name (from createDSN or modDSN) is renamed to
				// the name mapGDG gives for its relative generation, replacing any file of that
				// name.
				absolutePath = g.getParent() + File.separator + mapGDG(g.getParent(), toInt(ddGDGorPDS));
				File h = new File(absolutePath);
				if( h.exists() )
					h.delete();
				g.renameTo(h);
				g = h;
			}
			// With a LIMIT in the DCB, the G-named files are counted and those with the lowest
			// names, which sort first in the TreeMap, are deleted until the count equals the
			// limit: limit 3 with 5 files deletes 2.
			Integer Limits = ddDCB.getLimit();
			if( null != Limits ) {
				Integer count = 0;
				TreeMap<String,File> tm = new TreeMap<String,File>();
				for( File j: g.getParentFile().listFiles() ) {
					Matcher N = GDGPattern1.matcher(j.getName());
					if( N.matches() ) {
						++count;
						tm.put(j.getName(), j);
					}
				}
				count -= Limits;
				if( count > 0 ) {
					for( String fn: tm.keySet() ) {
						File j = tm.get(fn);
						j.delete();
						if( --count == 0) break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uncataloging removes the dataset the same way DELETE does.
	 */
	public boolean uncatlgDSN() {
		return delDSN();
	}

	/**
	 * PASS is handled like KEEP.
	 */
	public boolean passDSN() {
		return keepDSN();
	}

	/**
	 * Initial processing uses the status (SHR if unset), normal end the normal disposition (CATLG
	 * if unset), abnormal end the abnormal one, which defaults to DELETE for NEW datasets and KEEP
	 * otherwise. The matching *DSN method runs and its error flag is returned.
	 */
	public boolean carryOutDisposition( boolean initial, boolean normal ) {
		Disp disp;
		// Finish up the statement by carrying the disposition out
		if( initial ) {
			if( ddDispStatus == null )
				disp = Disp.SHR;
			else
				disp = ddDispStatus;
		} else if( normal ) {
			if( ddDispNormal == null )
				disp = Disp.CATLG;
			else
				disp = ddDispNormal;
		} else {
			if( ddDispAbnormal == null )
				if( ddDispStatus == Disp.NEW )
					disp = Disp.DELETE;
				else
					disp = Disp.KEEP;
			else
				disp = ddDispAbnormal;
		}
		switch( disp ) {
		case NEW:
			return newDSN();
		case OLD:
			return oldDSN();
		case MOD:
			return modDSN();
		case SHR:
			return shrDSN();
		case DELETE:
			return delDSN();
		case KEEP:
			return keepDSN();
		case PASS:
			return passDSN();
		case CATLG:
			return catlgDSN();
		case UNCATLG:
			return uncatlgDSN();
		default:
			return false;
		}
	}
	
	public void setDDName(String item) {
		// A null name is ignored, so an earlier name survives.
		if( null == item ) return;
		ddName = item;
	}
	public void setDDProcStep(String item) {
		ddProcStep = item;
	}
	
	public void setDDDummy() {
		ddDummy = true;
	}
	
	public void setDDDynam() {
		// Dynamic allocation is not supported, so there is nothing to do
	}
	
	public void setDDTemp() {
		ddTemp = true;
	}
	
	public void setDDReferBack() {
		ddReferBack = true;
	}
	
	public boolean setDDInlineData(String item) {
		// The first call marks the DD as inline even when item is null, so an empty inline block
		// still gets a data file.
		if( null == ddImmediateData ) {
			ddImmediate = true;
			ddImmediateData = new LinkedList<String>();	
		}
		if( item == null )
			return false;
		// Each leading newline becomes an empty line
		while( item.length() > 0 && item.charAt(0) == '\n' ) {
			ddImmediateData.add("");
			item = item.substring(1);
		}
		// A line starting with the delimiter ends the data and is not stored. Example: "\n\nABC"
		// stores "", "" and "ABC".
		if( item.startsWith(ddImmedDelim) )
			return false;
		ddImmediateData.add(item);
		return false;
	}
	
	/**
	 * Copies the first readable and writable file found for any alternative name into the inline
	 * stream. Returns true when nothing was copied, including after a read error, which also stops
	 * the search.
	 */
	private boolean includeImmediateDataset(String includeDatasetName, PrintStream immediateFOS) {
		boolean found = false;
		String[] ss = EBP.alternativeDSNPaths(includeDatasetName, false);
 		// The label lets a single break leave both loops.
 		datalibs: { 
 			for( String alts : ss ) {
	 			for( String oneDataLib: JCLJobInterpreter.DataLib ) {
					// Here only the "." datalib maps to the working directory; ddTemp does not
					// redirect the search.
					if( oneDataLib.equals(".") )
						oneDataLib = workingDirectory;
		 			String path = oneDataLib + File.separator + alts;
					File f = new File(path);
					if( f.canRead() && f.canWrite() ) {
						try {
							BufferedReader brf = new BufferedReader(new FileReader(f));
							String item;
							while( (item = brf.readLine()) != null )
								immediateFOS.println(item);
							brf.close();
							found = true;
							break datalibs;
						} catch( IOException e ) {
							found = false;
							break datalibs;
						}
					}
	 			}
 			}
 		}
		return !found;
	}

	public void setDDUnit(String unit) {
		ddUnit = unit;
	}
	
	public void setDDUnitAff(String unitAff) {
		ddUnitAff = unitAff;
	}
	
	public void setDDVolSer(String volser) {
		ddVolSer = volser;
	}
	
	/**
	 * Remember the information that was used in a reference but look that information up only once we
	 * have a datalib name in mind
	 */
	public void setDDVolRef(String stepName,String procStepName, String ddName, String dsName, String pdsgdgName) {
		// Five slots, which the substitution constructor substitutes one by one.
		ddVolRef = new String[5];
		ddVolRef[0] = stepName;
		ddVolRef[1] = procStepName;
		ddVolRef[2] = ddName;
		ddVolRef[3] = dsName;
		ddVolRef[4] = pdsgdgName;
	}
	
	public void setDDModelDCB(String modelDSN, String modelStepName, String modelProcStepName, String modelDDName) {
		// Four parts: model dataset, step, procedure step, DD name.
		ddModelDCB = new String[4];
		ddModelDCB[0] = modelDSN;
		ddModelDCB[1] = modelStepName;
		ddModelDCB[2] = modelProcStepName;
		ddModelDCB[3] = modelDDName;
	}
	
	public void setDDLabel(String label, String retpdExpdt) {
		// Null or empty values leave the earlier label and retention unchanged.
		if( label != null && !label.isEmpty() ) ddLabel = label;
		if( retpdExpdt != null && !retpdExpdt.isEmpty() ) ddRetpdExpdt = retpdExpdt;
	}
	
	/**
	 * Set the SYSOUT parameters
	 * @param item1 SYSOUT Name
	 * @param item2 Writer Name or null
	 * @param item3 Forms Name or null
	 */
	public void setDDSysout(String item1, String item2, String item3) {
		// An omitted class becomes "Z"; a symbolic class is kept in ddSysoutVariable with "*" as a
		// placeholder until substitution. A writer named INTRDR, in any case, marks the DD for the
		// internal reader.
		if( item1 == null || item1.length() == 0 ) ddSysout = "Z";
		else if( item1.charAt(0) == '&' ) {
			ddSysoutVariable = item1;
			ddSysout = "*";
		} else
			ddSysout = item1;
		ddSysoutWriter = item2;
		if( ddSysoutWriter != null ) ddIntrdr = ddSysoutWriter.equalsIgnoreCase("INTRDR");
		ddSysoutForm = item3;
	}
	
	public void addDDOutput(String procstepname, String stepname, String name) {
		if( null == ddOutput )
			ddOutput = new LinkedList<String[]>();
		// The stored array has 3, 2 or 1 elements depending on which qualifiers are present, so
		// readers must check its length.
		if( null != procstepname )
			ddOutput.add(new String[] { procstepname, stepname, name });
		else if( null != stepname )
			ddOutput.add(new String[] { stepname, name });
		else
			ddOutput.add(new String[] { name });
	}
	
	public void setDDPath(String path) {
		// Get rid of path quotes up front and check beginning part for path substitution
		path = path.substring(1, path.length() - 1);
		// The value is expected in quotes, whose first and last characters are dropped above.
		// "./x" becomes the working directory plus "/x", and "$HOME/x" EBP's home plus "/x".
		if( path.startsWith("." + File.separator) )
			absolutePath = workingDirectory + path.substring(1);
		else if( path.startsWith("$HOME") )
			absolutePath = EBP.getHome() + path.substring(5);
		else if( path.startsWith("&") )
			// Symbolic paths are left unresolved here
			absolutePath = "";
		else
			absolutePath = path;
		// Without a DSN the upper-cased file name stands in: "/u/app/data.txt" gives "DATA.TXT".
		if( ddDSN == null ) {
			File f = new File(absolutePath);
			ddDSN = f.getName().toUpperCase();
		}
	}

	public void setDDDSN(String dsn, String pdsOrGdg) {
		if( dsn == null ) return;
		// Runs of blanks between qualifiers become single dots: "PAY  MASTER" gives "PAY.MASTER".
		if( dsn.indexOf(' ') >= 0 )
			dsn = dsn.replaceAll(" +", ".");
		ddDSN = dsn;
		ddDCB.setDatasetName(ddDSN);
		// A parenthesized qualifier such as "(+1)" is stored without its parentheses.
		if( pdsOrGdg != null && !pdsOrGdg.isEmpty() )
			if( pdsOrGdg.charAt(0) == '(' )
				ddGDGorPDS = pdsOrGdg.substring(1, pdsOrGdg.length()-1);
			else
				ddGDGorPDS = pdsOrGdg;
	}
	
	public String getDDDSN() { return ddDSN; }
	
	public void setDDDispStatus(String status) throws DCB.InvalidDCBException {
		// Null means SHR and empty means NEW; any other unknown text throws, which setDDDisp turns
		// into a deferred entry.
		if( status == null )
			ddDispStatus = Disp.SHR;
		else if( status.isEmpty() )
			ddDispStatus = Disp.NEW;
		else if( status.equals("SHR") )
			ddDispStatus = Disp.SHR;
		else if( status.equals("NEW") )
			ddDispStatus = Disp.NEW;
		else if( status.equals("OLD") )
			ddDispStatus = Disp.OLD;
		else if( status.equals("MOD") )
			ddDispStatus = Disp.MOD;
		else throw (new DCB()).new InvalidDCBException();
	}
	
	public void setDDDispNormal(String normal) throws DCB.InvalidDCBException {
		// Null or empty defaults to CATLG.
		if( normal == null || normal.isEmpty() )
			ddDispNormal = Disp.CATLG;
		else if( normal.equals("DELETE") )
			ddDispNormal = Disp.DELETE;
		else if( normal.equals("KEEP") )
			ddDispNormal = Disp.KEEP;
		else if( normal.equals("PASS") )
			ddDispNormal = Disp.PASS;
		else if( normal.equals("CATLG") )
			ddDispNormal = Disp.CATLG;
		else if( normal.equals("UNCATLG") )
			ddDispNormal = Disp.UNCATLG;
		else throw (new DCB()).new InvalidDCBException();
	}
	

	public void setDDDispAbnormal(String abnormal) throws DCB.InvalidDCBException {
		// Without a value, DELETE is chosen for NEW datasets or when the abnormal disposition was
		// already DELETE or UNCATLG, else KEEP, so the status must be set first.
		if( abnormal == null ) {
			if( ddDispStatus == Disp.NEW || ddDispAbnormal == Disp.DELETE || ddDispAbnormal == Disp.UNCATLG ) 
				ddDispAbnormal = Disp.DELETE;
			else
				ddDispAbnormal = Disp.KEEP;
		} else if( abnormal.isEmpty() )
			ddDispAbnormal = Disp.DELETE;
		else if( abnormal.equals("DELETE") )
			ddDispAbnormal = Disp.DELETE;
		else if( abnormal.equals("KEEP") )
			ddDispAbnormal = Disp.KEEP;
		else if( abnormal.equals("CATLG") )
			ddDispAbnormal = Disp.CATLG;
		else if( abnormal.equals("UNCATLG") )
			ddDispAbnormal = Disp.UNCATLG;
		else throw (new DCB()).new InvalidDCBException();
	}
	
	/**
	 * Status is set first so the abnormal default can see it. Each part that is not a known
	 * keyword, such as a symbolic one, is stored as a deferred entry for the substitution
	 * constructor.
	 */
	public void setDDDisp(String status, String normal, String abnormal) {
		try {
			setDDDispStatus(status);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DISPSTATUS).setID(status));
		}
		try {
			setDDDispNormal(normal);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DISPNORMAL).setID(normal));
		}
		try {
			setDDDispAbnormal(abnormal);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DISPABNORMAL).setID(abnormal));
		}
	}
	
	/**
	 * A value starting with '&' is deferred; any other goes through toInt, so non-numeric text
	 * becomes 0. Block size and BUFNO below follow the same rule.
	 */
	public void setDDDCBLrecl(String lrecl) {
		if( lrecl != null ) {
			if( !lrecl.isEmpty() && lrecl.charAt(0) == '&' ) add(new NameValue(DCBLRECL).setID(lrecl));
			else ddDCB.setLrecl(toInt(lrecl));
		}
	}
	
	public void setDDDCBBlksize(String blksize) {
		if( blksize != null ) {
			if( !blksize.isEmpty() && blksize.charAt(0) == '&' ) add(new NameValue(DCBBLKSIZE).setID(blksize));
			else ddDCB.setBlksize(toInt(blksize));
		}
	}
	
	public void setDDDCBBufno(String bufno) {
		if( bufno != null ) {
			if( !bufno.isEmpty() && bufno.charAt(0) == '&' ) add(new NameValue(DCBBUFNO).setID(bufno));
			else ddDCB.setBufno(toInt(bufno));
		}
	}
	
	/**
	 * Values the DCB rejects, symbolic ones included, are deferred.
	 */
	public void setDDDCBRecfm(String recfm) {
		try {
			ddDCB.setRecordFormat(recfm);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DCBRECFM).setID(recfm));
		}
	}
	
	public void setDDDCBDsorg(String dsorg) {
		try {
			ddDCB.setOrganization(dsorg);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DCBORGANIZATION).setID(dsorg));
		}
	}
	
	public void addDDDCBProtocol(String protocol) {
		try {
			ddDCB.addProtocol(protocol);
		} catch (DCB.InvalidDCBException e) {
			add(new NameValue(DCBPROTOCOL).setID(protocol));
		}
	}
	
	public void setDDSpace(String alloc, String init, String next, String max) {
		// Nothing is recorded without both the unit and the primary extent. A unit other than TRK
		// or CYL is a block length: "800" gives BLK with 800, while non-numeric text gives 0,
		// which allocationSize resolves from the DCB.
		if( alloc == null || init == null ) return;
		ddSpace = new DdSpace();
		if( "TRK".equals(alloc) )
			ddSpace.dsSpaceTRK = true;
		else if( "CYL".equals(alloc) )
			ddSpace.dsSpaceCYL = true;
		else {
			ddSpace.dsSpaceBLK = true;
			ddSpace.dsSpaceBlkSize = toInt(alloc);
		}
		ddSpace.initialextent = init;
		ddSpace.nextextent = next;
		ddSpace.maxextent = max;
	}
	
	public boolean setDDCCSID(int ccsid) {
		String charSet;	
		// Codes below 100 get a leading zero: 37 gives "IBM037", 1047 gives "IBM1047".
		if( ccsid < 100 ) charSet = "IBM0" + ccsid; else charSet = "IBM" + ccsid;
		return setDDCCSID(charSet);
	}
	public boolean setDDCCSID(String charset) {
		// Returns true for an empty or unsupported charset. Quotes are stripped first, and a
		// symbolic value starting with '&' skips the check so the substitution constructor can
		// resolve it.
		if( charset.length() == 0 ) return true;
		if( charset.charAt(0) == '\'' )	// Strip the quotes
			charset = charset.substring(1, charset.length()-1);
		if( charset.charAt(0) != '&' && !Charset.isSupported(charset) ) return true;
		ddDCB.setCharset(charset);
		return false;
	}
	public void setDDCntl(String label, String stepname, String procstepname) {
		ddCntlLabel = label;
		ddCntlStep = stepname;
		ddCntlProc = procstepname;
	}

	public void add(OutputCard oc) {
		if( null == ddOutputCards )
			ddOutputCards = new LinkedList<OutputCard>();
		ddOutputCards.add(oc);
		// Links back so the output card knows which DD holds it.
		oc.setContainedIn(this);
	}

	/**
	 * PATHMODE=(modespec[, modespec]...)
	 * @param mode one of:
	    SIRWXU
	    SIRUSR
	    SIWUSR
	    SIXUSR
	    SIRWXG
	    SIRGRP
	    SIWGRP
	    SIXGRP
	    SIRWXO
	    SIROTH
	    SIWOTH
	    SIXOTH
	    SISUID
	    SISGID
	 * @return error indicator
	 */
	public boolean setDDPathMode(String mode) {
		// Each keyword ORs its octal bits into ddPathMode, so calls accumulate: SIRUSR, SIWUSR and
		// SIRGRP give 0640. An unknown keyword returns true and leaves the mode unchanged.
		if( mode.equalsIgnoreCase("SIRUSR") )
			ddPathMode |= 0400;
		else if( mode.equalsIgnoreCase("SIWUSR") )
			ddPathMode |= 0200;
		else if( mode.equalsIgnoreCase("SIXUSR") )
			ddPathMode |= 0100;
		else if( mode.equalsIgnoreCase("SIRWXU") )
			ddPathMode |= 0700;
		else if( mode.equalsIgnoreCase("SIRGRP") )
			ddPathMode |= 0040;
		else if( mode.equalsIgnoreCase("SIWGRP") )
			ddPathMode |= 0020;
		else if( mode.equalsIgnoreCase("SIXGRP") )
			ddPathMode |= 0010;
		else if( mode.equalsIgnoreCase("SIRWXG") )
			ddPathMode |= 0070;
		else if( mode.equalsIgnoreCase("SIROTH") )
			ddPathMode |= 0004;
		else if( mode.equalsIgnoreCase("SIWOTH") )
			ddPathMode |= 0002;
		else if( mode.equalsIgnoreCase("SIXOTH") )
			ddPathMode |= 0001;
		else if( mode.equalsIgnoreCase("SIRWXO") )
			ddPathMode |= 0007;
		else if( mode.equalsIgnoreCase("SISUID") )
			ddPathMode |= 01000;
		else if( mode.equalsIgnoreCase("SISGID") )
			ddPathMode |= 02000;
		else return true;
		return false;
	}
	/**
	 * PATHOPTS=(openopt[, openopt]...)
	 * @param mode one of:
	    ORDONLY
	    OWRONLY
	    ORDWR
	    OAPPEND
	    OCREAT
	    OEXCL
	    ONOCTTY
	    ONONBLOCK
	    OSYNC
	    OTRUNC
	 * @return error indicator
	 */
	public boolean setDDPathOpt(String mode) {
		// Options accumulate in one set created on first use; an unknown keyword returns true, but
		// the set has still been created.
		if( ddPathOpt == null )
			ddPathOpt = EnumSet.noneOf(PathOpt.class);
		if( mode.equalsIgnoreCase("ORDONLY") )
			ddPathOpt.add(PathOpt.ORDONLY);
		else if( mode.equalsIgnoreCase("OWRONLY") )
			ddPathOpt.add(PathOpt.OWRONLY);
		else if( mode.equalsIgnoreCase("ORDWR") )
			ddPathOpt.add(PathOpt.ORDWR);
		else if( mode.equalsIgnoreCase("OAPPEND") )
			ddPathOpt.add(PathOpt.OAPPEND);
		else if( mode.equalsIgnoreCase("OCREAT") )
			ddPathOpt.add(PathOpt.OCREAT);
		else if( mode.equalsIgnoreCase("OEXCL") )
			ddPathOpt.add(PathOpt.OEXCL);
		else if( mode.equalsIgnoreCase("ONOCTTY") )
			ddPathOpt.add(PathOpt.ONOCTTY);
		else if( mode.equalsIgnoreCase("ONONBLOCK") )
			ddPathOpt.add(PathOpt.ONONBLOCK);
		else if( mode.equalsIgnoreCase("OSYNC") )
			ddPathOpt.add(PathOpt.OSYNC);
		else if( mode.equalsIgnoreCase("OTRUNC") )
			ddPathOpt.add(PathOpt.OTRUNC);
		else return true;
		return false;
	}
	
	public void setDDDSNType(String type) {
		// LIBRARY and PDS also force partitioned organization; unknown types are ignored.
		if( type.equalsIgnoreCase("LIBRARY") || type.equalsIgnoreCase("PDS") ) {
			ddDSNType = DSNType.LIBRARY;
			ddDCB.setOrganization(DCB.Organization.PO);
		} else if( type.equalsIgnoreCase("HFS") )
			ddDSNType = DSNType.HFS;
		else if( type.equalsIgnoreCase("PIPE") )
			ddDSNType = DSNType.PIPE;
		else if( type.equalsIgnoreCase("EXTREQ") )
			ddDSNType = DSNType.EXTREQ;
		else if( type.equalsIgnoreCase("EXTPREF") )
			ddDSNType = DSNType.EXTPREF;
		else if( type.equalsIgnoreCase("LARGE") )
			ddDSNType = DSNType.LARGE;
		else if( type.equalsIgnoreCase("BASIC") )
			ddDSNType = DSNType.BASIC;
	}

	public DSNType getDDDSNType() { return ddDSNType; }
	
	public void setDDImmedSymSub(String sym) {
		// Any non-null value, even an empty one, turns substitution on.
		ddImmedSymSub = sym != null;
	}
	
	public void setDDImmediateDelimeter(String delimeter) {
		// A quoted delimiter loses its quotes; the value must not be empty.
		if( delimeter.charAt(0) == '\'' )
			ddImmedDelim = delimeter.substring(1,delimeter.length()-1);
		else
			ddImmedDelim = delimeter;
	}
	public void setDDExtent(String extlu, String extsn, String exttype,
	                          String extseqno, String extblkno, String exttracks) {
		// A sequence number, block number or track count makes the dataset NEW unless it is opened
		// MOD; the unit, serial and type are not stored.
		if( ddDispStatus != Disp.MOD && 
		    ((extseqno != null && !extseqno.isEmpty()) ||
		     (extblkno != null && !extblkno.isEmpty()) ||
		     (exttracks != null && !exttracks.isEmpty()))
		              ) 
			try {
				setDDDispStatus("NEW");
			} catch (DCB.InvalidDCBException e) {}
	}
	
	/**
	 * Mark this DD as sticky
	 */
	public void setDDSticky() {
		ddSticky = true;
	}
	
	/**
	 * Set the step this DD belongs to
	 * @param stepCard owning step
	 */
	public void setInStep(StepCard stepCard) {
		inStep = stepCard;
	}
	
	public StepCard getInStep() { return inStep; }
	
	@Override
	public boolean isExecutable(NameValue localVars) {
		// Output cards whose conditions fail are removed before the DD's own check, so later
		// processing sees only the ones that apply.
		if( null != ddOutputCards ) {
			for( Iterator<OutputCard> oci = ddOutputCards.iterator(); oci.hasNext(); ) {
				OutputCard oc = oci.next();
				if( !oc.isExecutable(localVars) ) oci.remove();
			}
		}
		return super.isExecutable(localVars);
	}

	public boolean hasGDG() {
		// hasGDG and hasPDS never both hold, and both are false when no member or generation is
		// given.
		if( ddGDGorPDS == null || ddGDGorPDS.isEmpty() ) return false;
		return GDGGenerationNumber.matcher(ddGDGorPDS).matches();
	}
	
	public boolean hasPDS() {
		if( ddGDGorPDS == null || ddGDGorPDS.isEmpty() ) return false;
		return !GDGGenerationNumber.matcher(ddGDGorPDS).matches();
	}
	
	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		// Writes the DD back as JCL text: the name (blanks when unnamed), then DUMMY, inline data,
		// or the DISP, DSN and DCB clauses plus deferred entries.
		ps.print("//");
		if( ddName != null )
			ps.print(ddName);
		else
			ps.print("       ");
		ps.print("  DD");
		if( ddDummy ) {
			ps.print(" DUMMY");
		} else if( ddImmediate ) {
			ps.println(" *");
			// Inline lines are echoed up to, not including, the first one starting with "* ".
			for( String aLine: ddImmediateData ) {
				if( aLine.startsWith("* ") ) break;
				ps.println(aLine);
			}
			ps.print("/*");
		} else if( ddDSN != null ) {
			if( ddDispNormal != null ) {
				ps.print(" DISP=(" + ddDispStatus.toString() + ",");
				ps.print(ddDispNormal.toString());
			}
			ps.print(",");
			if( ddDispAbnormal != null )
				ps.print(ddDispAbnormal.toString());
			ps.println("),");
			ps.print("//   DSN=" + ddDSN);
			// A DCB clause is written only when the organization is not VS or one of RECFM, LRECL,
			// BLKSIZE or PROTOCOL is set; only the set attributes are listed, with commas between
			// them.
			if( ddDCB != null && 
					( ddDCB.getOrganization() != DCB.Organization.VS ||
					  ddDCB.getRecordFormat() != null || ddDCB.getLrecl() != null ||
					  ddDCB.getBlksize() != null || (ddDCB.getProtocol() != null && !ddDCB.getProtocol().isEmpty()) ) ) {
				String comma = "";
				ps.println(",");
				ps.print("//   DCB=(");
				if( ddDCB.getRecordFormat() != null ) {
					ps.print("RECFM=" + ddDCB.getRecordFormat());
					comma = ",";
				}
				if( ddDCB.getLrecl() != null ) {
					ps.print(comma + "LRECL=" + ddDCB.getLrecl());
					comma = ",";
				}
				if( ddDCB.getBlksize() != null ) {
					ps.print(comma + "BLKSIZE=" + ddDCB.getBlksize());
					comma = ",";
				}
				if( ddDCB.getProtocol() != null && !ddDCB.getProtocol().isEmpty() ) {
					ps.print(comma + "PROTOCOL=" + ddDCB.getProtocol());
					comma = ",";
				}
				ps.print(")");
			}
			// Each deferred entry goes on its own continuation line as name=value.
			if( ddSymbols != null ) {
				for( NameValue aNV: ddSymbols ) {
					ps.println(",");
					ps.print("//   " + aNV.name + "=" + aNV.evaluate(ddSymbols));
				}
			}
		}
		ps.println("");
	}
	private int toInt(String str) {
		// Null, empty or non-numeric text gives 0, which callers treat as "not given".
		if( null == str || str.isEmpty() ) return 0;
		try {
			return Integer.parseInt(str);
		} catch( NumberFormatException e ) {}
		return 0;
	}
}
