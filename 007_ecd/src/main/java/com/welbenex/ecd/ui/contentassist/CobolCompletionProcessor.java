/*
 * Supplies content-assist proposals for a COBOL editor, including $SET and $XFD directives, their
 * parameter values, copybooks, called programs, paragraphs, files and records, and opens pickers
 * and small dialogs that write text straight into the document. The constructor finds the
 * program's .smap file in the build intermediate folder and has CobolEditor load variable data
 * from it. The $XFD and program-structure lists need that file. computeCompletionProposals either
 * starts a list from the word before the caret or, while a list is showing, filters it or chains
 * to a follow-up list. State shared across calls is held in insertionOffset, proposalPrefix,
 * lastProposal and proposals, and the completion listener resets it.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;

public class CobolCompletionProcessor implements IContentAssistProcessor {

	/**
	 * Title passed to every ECErrorDialog opened from this class, including the ones raised inside
	 * ParamsDialog.
	 */
	static String winTitle = "Content Assist Processor:";
	/**
	 * False when the editor input is not an IFileEditorInput; computeCompletionProposals then
	 * returns null at once.
	 */
	boolean isWkspResource = true;
	/**
	 * True for any workspace file that is not both under a project path containing cobol_source
	 * and accepted by CobolCore.isCobolFile; such files take their .smap from the program they
	 * were last compiled with.
	 */
	boolean isCopyFile = false;

	// From ctor
	CobolEditor cobolEditor;
	/**
	 * Assistant this processor reports to: queried for isProposalActive and used for the status
	 * line, the empty-list message and listener registration.
	 */
	CobolContentAssistant assistant;

	/**
	 * Loaded .smap file, or null when none was found. Null stops computeCompletionProposals before
	 * the $XFD and program-structure lists. Its absolute path is the key for CobolEditor's smap
	 * data.
	 */
	File smapFile = null;
	/**
	 * Alternative .smap with a _Prc_ suffix; when it exists as a regular file it replaces
	 * smapFile.
	 */
	File smapPrcFile = null;
	/**
	 * OS path of the editor file, set only for copy files and used to look up the program that
	 * last compiled them.
	 */
	String fileName;
	CobolProjectInfo projectInfo;
	/**
	 * OS path of the project's build intermediate folder, where both .smap names are looked for.
	 */
	String smapFolder;
	IProject proj;
	/**
	 * When true, the typed word is upper-cased before filtering so lower-case input matches the
	 * upper-case directive tables. Each fresh invocation sets it true, and the CALL and COPY lists
	 * set it false so program and copybook names match case-sensitively.
	 */
	boolean caseIgnore = false;
	/**
	 * Set by the CALL list so filtered matches are rewrapped in double quotes like the original
	 * proposals; cleared on each fresh invocation.
	 */
	boolean addQuotes = false;

	Thread loadvarInfo;
	boolean stopLoad = false;
	/**
	 * Variable picker last opened by getVariableProposals; it inserts the chosen name itself.
	 */
	CobolVariableContentAssist cvca;
	/**
	 * Directive picker last opened by getDirectiveProposals.
	 */
	CobolDirectivesContentAssist cdca;
	boolean varInfoAvail = false;
	boolean listDatanames = false;
	/**
	 * Offset where the current session's text goes. It is -1 from session start until the first
	 * computeCompletionProposals call records the caret. It is then kept for filtering and chained
	 * calls, so every replacement starts at the same anchor.
	 */
	int insertionOffset;
	/**
	 * Plain strings of the list last built, matched by prefix while the popup is showing; the CALL
	 * list stores names here without their quotes.
	 */
	String proposals[];

	/**
	 * Marker the constructor writes into description text in place of each space that does not
	 * follow a word character.
	 */
	char ch = (char) 0x1a; /* Ctrl Z */
	String spaceInd = String.valueOf(ch);
	/**
	 * Replacement strings of proposals chained with a space in this session, joined by single
	 * spaces, e.g. SOURCEFORMAT. List builders fold it into their values and clear it, and session
	 * end clears it too.
	 */
	String proposalPrefix = "";
	/**
	 * Proposal currently selected in the popup, tracked by the listener; the chaining branch reads
	 * its replacement and display strings.
	 */
	CobolCompletionProposal lastProposal = null;

	/**
	 * Display strings of the two WHEN rows in XFD_PROPOSALS. Both rows insert WHEN, so only these
	 * strings tell which follow-up a chained WHEN gets: operators for the first format, the
	 * variable picker for the second.
	 */
	static String whenFormat1 = "$XFD WHEN <Operator> Operand1 [Operand2]";
	static String whenFormat2 = "$XFD WHEN <data-name><Operator> Operand1 [Operand2]";
 	/**
 	 * Status line text; while chaining it is shown after the accumulated proposal.
 	 */
 	static String defStatus = "\nPress [Enter] or Double Click to Insert proposal, [Space] to view next proposal if available.";
 	/**
 	 * Empty-list message shown when the smap data is still loading and the requested list came
 	 * back empty.
 	 */
 	static String loadStatus = "IntelliSense is loading...  Try again in a few clicks";

 	/**
 	 * Display strings of the $SET rows. Chaining compares lastProposal's display string with
 	 * these, so each must stay equal to column 1 of its row.
 	 */
 	static String compilerDirective = "DIRECTIVE";
 	static String runtimeDirective =  "RUNTIME";
 	static String seqDirective = "SEQUENTIAL";
 	static String constDirective = "CONSTANT";
 	static String formatDirective = "SOURCEFORMAT";
 	static String assignDirective =  "ASSIGN";
 	static String optionalDirective = "OPTIONAL-FILE";
 	static String noOptionalDirective = "NOOPTIONAL-FILE";
 	static String stdErrDirective = "STDERR";	
 	static String noStdErrDirective =  "NOSTDERR";
 	static String keyCompressDirective =  "KEYCOMPRESS";
 	static String noKeyCompressDirective =  "NOKEYCOMPRESS";
 	static String dataCompressDirective = "DATACOMPRESS";
 	static String noDataCompressDirective = "NODATACOMPRESS";
 	static String idxFormatDirective =  "IDXFORMAT";
 	static String defByteDirective =  "DEFAULTBYTE";
 	static String stickyPerfDirective = "STICKY-PERFORM";
 	static String noStickyPerfDirective = "NOSTICKY-PERFORM";
 	static String alterDirective =  "ALTER";
 	static String noAlterDirective =  "NOALTER";
 	static String apostDirective =  "APOST";
 	static String quoteDirective =  "QUOTE";
 	static String traceDirective =  "TRACE";
 	static String noTraceDirective =  "NOTRACE";
 	static String abendDirective =  "ABEND";
 	static String noabendDirective =  "NOABEND";
 	static String datatypeDirective =  "DATATYPE";
 	static String signDirective =  "SIGN";
 	static String packageDirective =  "PACKAGE";
 	static String odoslideDirective =  "ODOSLIDE";
 	static String noodoslideDirective =  "NOODOSLIDE";
 	static String jdbcDirective =  "JDBC";
 	static String modeDirective =  "MODE";
 	static String cicsDirective = "CICSECM";
 	/**
 	 * Display string of the compilation-switch row, whose replacement is empty; chaining on it
 	 * opens the switch dialog.
 	 */
 	static String hpswitchDirective = "HP Compilation Switches";
 	
	/**
	 * Rows of {replacement, display string, description}; the order here is the order shown in the
	 * popup. Descriptions use simple HTML tags and are rewritten in place by the constructor.
	 */
	static String[][] $SET_PROPOSALS = {
			{ "DIRECTIVE", "DIRECTIVE", 
				"<b>$SET DIRECTIVE</b></p>"
					+ "Elastic COBOL Compiler Directives" },
			{ "RUNTIME", runtimeDirective, 
				"<b>$SET RUNTIME \"-Dname=value\"</b></p>"
					+ "Elastic COBOL Runtime Directives" },
			{ "SEQUENTIAL",seqDirective,
				"<b>$SET SEQUENTIAL LINE | RECORD</b></p>"
   					+ "The SEQUENTIAL Compiler directive determines whether, by "
   					+ "default, files with an explicit or implicit ORGANIZATION "
   					+ "IS SEQUENTIAL clause in the SELECT statement are "
   					+ "record sequential or line sequential."},
			{ "CONSTANT",constDirective, "<b>$SET CONSTANT 123 | \"ABC\"</b>" },
			{ "SOURCEFORMAT",formatDirective,
				"<b>$SET SOURCEFORMAT FREE | FIXED | VARIABLE | TANDEM</b></p>"
					+ "The SOURCE FORMAT directive indicates that the source "
					+ "text or library text following the directive and "
					+ "continuing through a subsequent SOURCE FORMAT directive "
					+ "shall be treated as fixed form if FIXED is specified, "
					+ "or as free form if FREE is specified, "
					+ "or variable form if VARIABLE is specified." },
			{ "ASSIGN",assignDirective,
				"<b>$SET ASSIGN DYNAMIC | EXTERNAL</b></p>"
					+ "The ASSIGN Compiler directive specifies whether the default "
					+ "file assignment is dynamic or external.</p>"
					+ "If ASSIGN\"EXTERNAL\" is specified as a directive, and the "
					+ "SELECT statement is coded like this:</p>"
					+ "   select fd-name</p>        assign to var1</p>"
					+ "then COBOL treats the SELECT as if it were coded like this:</p>"
					+ "   select fd-name</p>        assign to external var1" }, 
			{ "OPTIONAL-FILE",optionalDirective,
				"<b>$SET OPTIONAL-FILE</b></p>"
					+ "If OPTIONAL-FILE is specified, all file assignments from "
					+ "that point onwards are treated as if OPTIONAL were "
					+ "specified." },
			{ "NOOPTIONAL-FILE",noOptionalDirective,
				"<b>$SET NOOPTIONAL-FILE</b></p>"
					+ "If NOOPTIONAL-FILE is specified, all file assignment "
					+ "from that point onwards is treated in standard fashion, "
					+ "using OPTIONAL only if specified." },
			{ "STDERR",stdErrDirective,
				"<b>$SET STDERR</b></p>"
					+ "STDERR sets the compiler error output to be "
					+ "standard error." },
			{ "NOSTDERR",noStdErrDirective,
				"<b>$SET NOSTDERR</b></p>"
					+ "STDERR sets the compiler error output to be "
					+ "standard output." },
			{ "KEYCOMPRESS",keyCompressDirective,
				"<b>$SET KEYCOMPRESS &lt;value&gt;</b></p>"
					+ "Set the keycompression value. This value is made "
					+ "available to the indexed file runtimes, "
					+ "but may only be used in certain file systems." },
			{ "NOKEYCOMPRESS",noKeyCompressDirective, 
				"<b>$SET NOKEYCOMPRESS</b></p>"
					+ "Disable keycompression" },
			{ "DATACOMPRESS",dataCompressDirective,
				"<b>$SET DATACOMPRESS &lt;value&gt;</b></p>"
					+ "Set the datacompression value. This value is made "
					+ "available to the indexed file runtimes, "
					+ "but may only be used in certain file systems." },
			{ "NODATACOMPRESS", noDataCompressDirective, 
				"<b>$SET NODATACOMPRESS</b></p>"
					+ "Disable datacompression" },
			{ "IDXFORMAT",idxFormatDirective,
				"<b>$SET IDXFORMAT &lt;value&gt;</b></p>"
					+ "Set the idxformat value. This value is made available "
					+ "to the indexed file runtimes, but may only be used "
					+ "in certain file systems." },
			{ "DEFAULTBYTE",defByteDirective,
				"<b>$SET DEFAULTBYTE \"integer-1\"</b></p>"
					+ "DEFAULTBYTE sets the default byte with which to fill "
					+ "memory. Integer-1 is the ASCII value (0-255) to use. "
					+ "The default is 0. The most common alternative is 32 (space). "
					+ "To ensure that this directive takes effect, use it before "
					+ "the identification division, or use the command line "
					+ "compiler option." },
			{ "STICKY-PERFORM",stickyPerfDirective,
				"<b>$SET STICKY-PERFORM</b></p>"
					+ "STICKY-PERFORM is the ANSI described manner of "
					+ "PERFORM, but not the manner of PERFORM that most "
					+ "programmers expect; its use is discouraged. "
					+ "NOSTICKY-PERFORM allows more flexibility in the "
					+ "usage of PERFORM and is the form of PERFORM most "
					+ "programmers expect, allowing recursive PERFORM calls." },
			{ "NOSTICKY-PERFORM",noStickyPerfDirective,
				"<b>$SET NOSTICKY-PERFORM</b></p>"
					+ "NOSTICKY-PERFORM allows more flexibility in the "
					+ "usage of PERFORM and is the form of PERFORM most "
					+ "programmers expect, allowing recursive PERFORM calls." },
			{ "ALTER",alterDirective,
				"<b>$SET ALTER</b></p>"
					+ "Allows the ALTER verb in the COBOL program. Certain "
					+ "optimizations may be made if there is a guarantee "
					+ "that no ALTER will be done." }, 
					{ "NOALTER",noAlterDirective,
				"<b>$SET NOALTER</b></p>"
					+ "Does not allow the ALTER verb in the COBOL program. Certain "
					+ "optimizations may be made if there is a guarantee "
					+ "that no ALTER will be done." }, 
					{ "APOST",apostDirective,
				"<b>$SET APOST</b></p>"
					+ "APOST sets the QUOTES figurative constant to be the "
					+ "apostrophe (')." }, 
					{ "QUOTE",quoteDirective,
				"<b>$SET QUOTE</b></p>"
					+ "QUOTE sets the QUOTES figurative constant to be the "
					+ "double quotation marks (\")." }, 
					{ "TRACE",traceDirective,
				"<b>$SET TRACE</b></p>"
					+ "TRACE turns on tracing" }, 
					{ "NOTRACE",noTraceDirective,
				"<b>$SET NOTRACE</b></p>"
					+ "NOTRACE turns off tracing" }, 
					{ "ABEND",abendDirective,
				"<b>$SET ABEND</b></p>"
					+ "ABEND enables CICS transaction ABEND processing" }, 
					{ "NOABEND",noabendDirective,
				"<b>$SET NOABEND</b></p>"
					+ "NOABEND disables CICS transaction ABEND processing" }, 
					{ "DATATYPE",datatypeDirective,
				"<b>$SET DATATYPE(&lt;value&gt;)</b></p>"
					+ "value=ELASTICCOBOL|ASCII|NEWASCII|ACU|EBCDIC|NEWEBCDIC|HP|MF|RM|AIX</b>" }, 
					{ "SIGN",signDirective,
				"<b>$SET SIGN(&lt;value&gt;)</b></p>"
					+ "value=ELASTICCOBOL|ASCII|NEWASCII|ACU|EBCDIC|NEWEBCDIC|HP|MF|RM|AIX</b>" }, 
					{ "PACKAGE",packageDirective,
				"<b>$SET PACKAGE&lt;value&gt;</b></p>"
					+ "Specify package name" }, 
					{ "ODOSLIDE",odoslideDirective,
				"<b>$SET ODOSLIDE</b></p>"
					+ "Generate OCCURS arrays exactly the size specifies in the "
					+ "DEPENDING ON variable within enclosing groups" }, 
					{ "NOODOSLIDE",noodoslideDirective,
				"<b>$SET NOODOSLIDE</b></p>"
					+ "Generate OCCURS arrays such that they allocate the "
					+ "maximum size within enclosing groups (default)" }, 
					{ "JDBC",jdbcDirective,
				"<b>$SET JDBC 1|2|3|4</b></p>"
					+ "SQL JDBC level to parameter (1,2,3,4)" }, 
					{ "MODE",modeDirective,
				"<b>$SET MODE ANSI|ORACLE|DB2</b></p>"
					+ "SQL Process statements and return results in given "
					+ "parameter mode (ANSI, ORACLE, DB2). DB2 mode simulates "
					+ "DB2 for z/OS on other databases such that error "
					+ "DB2 SQLCODEs are translated from SQLSTATEs "
					+ "and SAVEPOINT-protected INSERT/UPDATE/DELETE "
					+ "statements do not abort transactions upon error" }, 
					{ "CICSECM",cicsDirective,
				"<b>$SET CICSECM(option...)</b></p>"
					+ "CICS preprocessor directives</p>"
					+ "<b>LINKAGE=YES|NO</b>  The CICS preprocessor LINKAGE "
					+ "option enables you to control whether or not the "
					+ "preprocessor inserts the DFHEIBLK and COMMAREA into a "
					+ "program's Linkage Section and updates the USING "
					+ "clause of the PROCEDURE DIVISION header." },
			{ "",hpswitchDirective,
				
				"<b>$SET [Xn={ON|OFF } [, Xr={ON|OFF }]...]</b></p>"
				+"where Xn and Xr are compilation switches. The ten software "
				+"switches are of the form, Xn, where n is an integer in the range 0 through 9."}
			};

	/**
	 * Pairs of {operator, meaning} offered after $XFD WHEN; the operator is inserted and the
	 * meaning shown as its description.
	 */
	static String[][] xfdOperators = {
			{ "<=", "IS LESS THAN OR EQUAL TO" },
			{ "<", "IS LESS THAN" }, 
			{ "=", "IS EQUAL TO" },
			{ ">=", "IS GREATER THAN OR EQUAL TO" },
			{ ">", "IS GREATER THAN" },
			{ "><", "IS BETWEEN" },
			{ "!<=", "NOT LESS OR EQUAL TO" },
			{ "!<", "NOT LESS THAN" },
			{ "!=", "NOT EQUAL TO" },
			{ "!>=", "NOT GREATER THAN OR EQUAL TO" },
			{ "!>", "NOT GREATER THAN" },
			{ "!><", "NOT BETWEEN" } };

	/**
	 * Operator table appended to the first WHEN description; angle brackets are written as
	 * entities so they show as text.
	 */
	static String xfdWhenParams = "<b>Operator</b>     <b>Desc</b></p>"
			+ "   &lt;=              IS LESS THAN OR EQUAL TO</p>"
			+ "   &lt;                 IS LESS THAN</p>"
			+ "   =                 IS EQUAL TO</p>"
			+ "   &gt;=              IS GREATER THAN OR EQUAL TO</p>"
			+ "   &gt;                 IS GREATER THAN</p>"
			+ "   &gt;&lt;              IS BETWEEN</p>"
			+ "   !&lt;=             NOT LESS OR EQUAL TO</p>"
			+ "   !&lt;                NOT LESS THAN</p>"
			+ "   !=                NOT EQUAL TO</p>"
			+ "   !&gt;=             NOT GREATER THAN OR EQUAL TO</p>"
			+ "   !&gt;                NOT GREATER THAN</p>"
			+ "   !&gt;&lt;             NOT BETWEEN</p>"
			+ "</p><b>Operand1</b> value to be used in condition.</p>"
			+ "<b>Operand2</b> value to be used in condition.";

	/**
	 * Same {replacement, display, description} layout as $SET_PROPOSALS, offered after $XFD.
	 */
	static String[][] XFD_PROPOSALS = {
			{ "ALPHA", "ALPHA",
				"<b>$XFD ALPHA</b></p>"
					+ "The ALPHA directive treats a data item as "
					+ "alphanumeric, even when it is declared as "
					+ "numeric in the COBOL program." },
			{ "BINARY", "BINARY",
				"<b>$XFD BINARY</b></p>"
					+ "The BINARY directive is used to specify that the data "
					+ "in the field could be alphanumeric data of any "
					+ "classification." },
			{ "DATE=", "DATE=<date-format>",
				"<b>$XFD DATE=...</b></p>"
					+ "The DATE directive differentiates dates from other datatypes.</p>"
					+ "For e.g.</p>"
					+ "   $XFD DATE=YYMMDD</p>"
					+ "        05 date-field pic 9(6)." },
			{ "FILE=", "FILE=\"<filename>\"",
				"<b>$XFD FILE=\"&lt;filename&gt;\"</b></p>"
					+ "The FILE directive supplies a name from which the XFD "
					+ "file name is formed. This directive is required only "
					+ "when the default file name obtained from the 01 "
					+ "starting field in the COBOL code is non specific."
					+ "For e.g.</p>"
					+ "   $XFD FILE=\"ACCOUNTS.xml\"</p>"
					+ "    01 ACC-01-CRD.</p>"
					+ "       05 PAY-CC PIC X(05)." },
			{ "MULTI", "MULTI",
				"<b>$XFD MULTI FILE=\"myfile.xml\"</b></p>"
					+ "When specified in the FILE section of the COBOL program, the MULTI "
					+ "directive automatically includes all 01 record layouts for a specific "
					+ "file within a single XFD file</p>"
					+ "For e.g.</p></p>"
					+ " FILE SECTION.</p>"
					+ "$XFD MULTI FILE=\"file.xml\"</p>"
					+ " FD MYFILE.</p>"
					+ " 01 FILE-REC1...</p>"
					+ " 01 FILE-REC2...</p>"
					+ " 01 FILE-REC3...</p></p>"
					+ "The resultant XFD file will contain all 3 layouts." },
			{ "NAME=", "NAME=<field-name>",
				"<b>$XFD NAME=&lt;field-name&gt;</b></p>"
					+ "The NAME directive assigns a new field name to the data "
					+ "item. You can use the NAME directive to prevent duplicate "
					+ "field names.</p>"
					+ "For e.g.</p>"
					+ "   $XFD NAME=MISC-DATA</p>"
					+ "        05 FILLER pic X(30)." },
			{ "USE GROUP", "USE GROUP",
				"<b>$XFD USE GROUP</b></p>"
					+ "The USE GROUP directive combines elements contained in a group "
					+ "data item into the XFD as a single field, instead of using the "
					+ "individual elements contained in the group." },
			{ "USE OCCURS", "USE OCCURS",
				"<b>$XFD USE OCCURS</b></p>"
					+ "The USE OCCURS directive generates XFD information that gets used "
					+ "by the RecordEditor to represent each occurs value as a column, "
					+ "instead of representing the occurs field as a single column which "
					+ "is the default behavior.</p> Note: Occurs fields that have a dependency clause will "
					+ "always be flattened to the max possible value irrespective of any directives specified.</p>"
					+ "For e.g.</p>"
					+ " 01 A.</p>"
					+ "$XFD USE OCCURS</p>"
					+ "   03 B pic x occurs 2 times.</p>"
					+ "$XFD USE OCCURS</p>"
					+ "   03 C occurs 2 times.</p>"
					+ "         05 D pic x(2).</p></p>"
					+ "translates to the following columns and (lengths) in the table.</p>"
					+ "B_1(1), B_2(1), D_1(2), D_2(2)</p>"
					+ "The resultant occurs columns get created with the index as prefix values.ie fieldname_<idx>" },
			{ "WHEN", whenFormat1,
				"<b>$XFD WHEN &lt;Operator&gt; Operand1 [Operand2]</b></p>"
					+ "Use this format of the WHEN directive in the FILE section with "
					+ "files that have multiple 01 record layouts.The directive generates "
					+ "into the XFD information that identifies the field and the "
					+ "condition to be satisfied in order to use the layout.It can be used "
					+ "on multiple fields so as to create a complex condition.</p>"
					+ "Do not use this format of the WHEN directive on fields that are "
					+ "part of a redefined/redefines structure.Also this directive can "
					+ "only be used on fields that will be represented as individual "
					+ "columns in the output xml.</p>"
					+ "For e.g.</p></p>"
					+ "   01  FILE1-REC1.</p>"
					+ "  $XFD WHEN = \"1\"</p>"
					+ "       05 F11-FIELD1 PIC X(1).</p>"
					+ "  $XFD WHEN != \"A\"</p>"
					+ "       05 F11-FIELD2 PIC X(1).</p>"
					+ "       05 F11-FIELD3 PIC X(1).</p>"
					+ "       05 F11-FIELD4 PIC X(27).</p>"
					+ "</p>"
					+ "   01  FILE1-REC2.</p>"
					+ "  $XFD WHEN = \"2\"</p>"
					+ "       05 F12-FIELD1 PIC X(1).</p>"
					+ "  $XFD WHEN != \"B\"</p>"
					+ "       05 F12-FIELD2 PIC X(1).</p>"
					+ "       05 F12-FIELD3 PIC X(1).</p>"
					+ "       05 F12-FIELD4 PIC X(27).</p></p>"
					+ xfdWhenParams },
			{ "WHEN", whenFormat2,
				"<b>$XFD WHEN &lt;data-name&gt; &lt;Operator&gt; Operand1 [Operand2]</b></p>"
					+ "Use this format of the WHEN directive to include redefined "
					+ "structures.Specify this directive before the redefines you "
					+ "wish to include in the xfd output. The conditional operation "
					+ "is enforced upon the <data-name> field.The <data-name> "
					+ "field should be a column output in the xfd and should "
					+ "not be part of a redefined/redefines structure.</p>"
					+ "The xfd xml output represents the data-name field as "
					+ "attribute xfdvar.</p></p>"
					+ "For e.g.</p>"
					+ "$XFD </p>"
					+ " 01 GROUP3.</p>"
					+ "    05 SUB-GROUP30 PIC X.</p>"
					+ "    05 SUB-GROUP31.</p>"
					+ "       10 SUB-GROUP311 PIC X.</p>"
					+ "       10 SUB-GROUP312 PIC X.</p>"
					+ "$XFD  WHEN SUB-GROUP30 = \"A\"     </p>"
					+ "    05 SUB-GROUP32 REDEFINES SUB-GROUP31.</p>"
					+ "       10 SUB-GROUP321 PIC X.</p>"
					+ "       10 SUB-GROUP322 PIC X.</p>" },
			{ "VAR-LENGTH", "VAR-LENGTH",
				"<b>$XFD VAR-LENGTH</b></p>"
					+ "The VAR-LENGTH directive when used in combination with either "
					+ "ALPHA or BINARY directives,requests that the data item that "
					+ "immediately follows the directive be assigned a type that implies "
					+ "variable length." }, };

	/**
	 * Document, viewer and caret offset of the latest computeCompletionProposals call; helper
	 * methods and ParamsDialog read these fields instead of taking parameters.
	 */
	IDocument document;
	ITextViewer viewer;
	int offset;

	/**
	 * Values offered after SOURCEFORMAT. The arrays below serve SEQUENTIAL, ASSIGN, DATATYPE and
	 * SIGN, JDBC, MODE and CICSECM in the same way.
	 */
	String SOURCEFORMAT_PROPOSALS[] = { "FREE", "FIXED", "VARIABLE", "TANDEM" };
	String SEQUENTIAL_PROPOSALS[] = { "LINE", "RECORD" };
	String ASSIGN_PROPOSALS[] = { "DYNAMIC", "EXTERNAL" };	
	String DATATYPE_PROPOSALS[] = { "ELASTICCOBOL","ASCII","NEWASCII","ACU","EBCDIC","NEWEBCDIC","HP","MF","RM","AIX" };
	String JDBC_PROPOSALS[] = { "1","2","3","4" };
	String MODE_PROPOSALS[] = { "ANSI","ORACLE","DB2" };
	String CICS_PROPOSALS[] = { "LINKAGE=YES","LINKAGE=NO" };
	/**
	 * Prefix printed by printOutlineElement, lengthened by four spaces while a child level is
	 * printed.
	 */
	String indent;

	/**
	 * Lets the user tie a copy file to one of the programs that compiled it, then loads that
	 * program's .smap. With no recorded programs, or exactly one, it only shows a message and
	 * returns, leaving smapFile as it was. With several it asks through a Swing dialog, and a
	 * cancelled or empty choice also returns with nothing changed.
	 */
	public void setCobolCompletionProgram() {

		IFileEditorInput fei = (IFileEditorInput) cobolEditor.getEditorInput();
		String[] copyfileSrcs = projectInfo
				.getCopyfileSourcesAsStrings(fei.getFile());
		if (copyfileSrcs == null || copyfileSrcs.length == 0) {
			JOptionPane
					.showMessageDialog(
							null,
							"This copyfile is currently not associated with a COBOL program that has been compiled");
			return;
		}
		if (copyfileSrcs.length == 1) {
			JOptionPane
					.showMessageDialog(
							null,
							"This copyFile can currently be only associated with the following COBOL program:\n"
									+ copyfileSrcs[0]);
			return;
		}

		String selCopyfileSrc = (String) JOptionPane
				.showInputDialog(
						null,
						"The ContentAssist feature requires the copyfile to be associated with a program:\n"
								+ "Select a program from the list below",
						"ContentAssist program selection",
						JOptionPane.PLAIN_MESSAGE, null, copyfileSrcs, null);
		if (selCopyfileSrc == null || selCopyfileSrc.isEmpty()) {
			return;
		}

		// Get the ".smap" info
		String smapName = selCopyfileSrc.substring(selCopyfileSrc
				.lastIndexOf(File.separatorChar) + 1);
		// Drop the last extension, if any. For a chosen path ending in PAY-CALC.cbl, the last
		// segment PAY-CALC gives PAY_CALC.java.smap and PAY_CALC_Prc_.java.smap.
		if (smapName.lastIndexOf('.') != -1)
			smapName = smapName.substring(0, smapName.lastIndexOf('.'));
		smapFile = new File(smapFolder + File.separator
				+ smapName.replace('-', '_') + ".java.smap");
		smapPrcFile = new File(smapFolder + File.separator
				+ smapName.replace('-', '_') + "_Prc_.java.smap");

		// The _Prc_ variant wins when it exists as a regular file.
		if (smapPrcFile != null && smapPrcFile.isFile()
				&& smapPrcFile.exists())
			smapFile = smapPrcFile;

		// Register the file's variable data with CobolEditor; otherwise clear smapFile so the
		// structure-based lists are skipped.
		if (smapFile != null && smapFile.isFile() && smapFile.exists()) {
			CobolEditor.createSmapVarInfo(smapFile.getAbsolutePath());
		} else {		
			smapFile = null;
		}
	}

	// --------------------------------------------------------------------------------
	public CobolCompletionProcessor(CobolEditor editor,
			CobolContentAssistant assistant) {
		// keep spaces that follow a word boundary, mark all other spaces

		String bel = String.valueOf((char) 0x7);
		// Rewrite each description in place. Spaces after a word character are parked as bel,
		// every remaining space becomes the spaceInd marker, and bel then turns back into a space.
		// In '</p>   $XFD DATE=YYMMDD' the three spaces after '>' become markers while the one
		// after $XFD stays. A repeat pass by a later processor finds only spaces after word
		// characters and leaves the text unchanged.
		for (int j = 0; j < XFD_PROPOSALS.length; ++j) {
			String xfdcsObj = XFD_PROPOSALS[j][2].replaceAll("\\b ", bel);
			xfdcsObj = xfdcsObj.replaceAll(" ", spaceInd);
			xfdcsObj = xfdcsObj.replaceAll(bel, " ");
			XFD_PROPOSALS[j][2] = xfdcsObj;
		}

		// Same conversion for the $SET descriptions.
		for (int j = 0; j < $SET_PROPOSALS.length; ++j) {
			String $setObj = $SET_PROPOSALS[j][2].replaceAll("\\b ", bel);
			$setObj = $setObj.replaceAll(" ", spaceInd);
			$setObj = $setObj.replaceAll(bel, " ");
			$SET_PROPOSALS[j][2] = $setObj;
		}

		this.assistant = assistant;
		// The listener keeps per-session state: it tracks the selected proposal and resets the
		// chain when a session starts and ends.
		assistant.addCompletionListener(new ICompletionListener() {

			@Override
			public void assistSessionEnded(ContentAssistEvent event) {
				// Drop the chain so the next session starts without a prefix or a remembered
				// selection.
				proposalPrefix = "";
				lastProposal = null;
				CobolCompletionProcessor.this.assistant.setStatusMessage(defStatus);

			}

			@Override
			public void assistSessionStarted(ContentAssistEvent event) {
				// Let the first computeCompletionProposals call of this session record the caret
				// as insertionOffset. Empty lists stay hidden unless a list method reports
				// loading.
				insertionOffset = -1;
				CobolCompletionProcessor.this.assistant
						.setShowEmptyList(false);
				CobolCompletionProcessor.this.assistant.setEmptyMessage("");
				CobolCompletionProcessor.this.assistant
						.setStatusMessage(defStatus);
			}

			@Override
			public void selectionChanged(ICompletionProposal proposal,
					boolean smartToggle) {
				// Only CobolCompletionProposal selections are kept, because chaining needs their
				// replacement and display strings.
				if (proposal instanceof CobolCompletionProposal) {
					lastProposal = (CobolCompletionProposal) proposal;
				}
			}

		});

		// The status line shows defStatus until a chain adds the accumulated proposal to it.
		this.assistant.setStatusLineVisible(true);
		this.assistant
				.setStatusMessage(defStatus);

		isWkspResource = true;
		isCopyFile = false;

		cobolEditor = editor;
		// Only workspace files get assist; any other input clears isWkspResource and leaves the
		// smap fields null.
		if (cobolEditor.getEditorInput() instanceof IFileEditorInput) {
			isWkspResource = true;
			IFileEditorInput fei = (IFileEditorInput) cobolEditor.getEditorInput();
			proj = fei.getFile().getProject();
			// A file counts as a program only if its project-relative path contains cobol_source
			// and CobolCore accepts it as COBOL; anything else is handled as a copy file.
			if (fei.getFile().getProjectRelativePath()
					.toOSString().contains("cobol_source")
					&& CobolCore.isCobolFile(fei.getFile())) {
				isCopyFile = false;
			} else {
				isCopyFile = true;
			}

			// Resolve the build intermediate folder to an OS path; both .smap names below are
			// built inside it.
			smapFolder = URIUtil.toPath(CobolCore
					.getFolderResource(proj,
							CobolCore.getBuildIntermediateFolder(proj))
					.getLocationURI()).toOSString();
			
			projectInfo = CobolCore.getProjectInfo(proj);

			if (isCopyFile) {

				fileName = URIUtil.toPath(fei.getFile().getLocationURI())
						.toOSString();
				// A copy file uses the program it was last compiled with. An empty result leaves
				// smapFile null until setCobolCompletionProgram picks a program.
				String copyFileLastCompileSrc = projectInfo.getCopyFileLastCompileSrc(fileName);
				if (!copyFileLastCompileSrc.isEmpty()) {
						// Same name derivation as for a program: last path segment, extension
						// dropped, hyphens turned into underscores.
						String smapName = copyFileLastCompileSrc
								.substring(copyFileLastCompileSrc
										.lastIndexOf(File.separatorChar) + 1);
						if (smapName.lastIndexOf('.') != -1)
							smapName = smapName.substring(0,
									smapName.lastIndexOf('.'));
						smapFile = new File(smapFolder + File.separator
								+ smapName.replace('-', '_') + ".java.smap");
						smapPrcFile = new File(smapFolder
								+ File.separator
								+ smapName.replace('-', '_')
								+ "_Prc_.java.smap");
					}				
			} else {
				// A program's .smap is named after the file itself. ORDER-ENTRY.cbl gives
				// ORDER_ENTRY.java.smap, or ORDER_ENTRY_Prc_.java.smap when that file exists.
				String smapName = fei.getFile().getName();

				if (smapName.lastIndexOf('.') != -1) {

					smapName = smapName.substring(0, smapName.lastIndexOf('.'));

				}
				smapFile = new File(smapFolder + File.separator
						+ smapName.replace('-', '_') + ".java.smap");
				smapPrcFile = new File(smapFolder + File.separator
						+ smapName.replace('-', '_') + "_Prc_.java.smap");

			}	
			
			// Prefer the _Prc_ file when present.
			if (smapPrcFile != null && smapPrcFile.isFile()
					&& smapPrcFile.exists())
				smapFile = smapPrcFile;

			// Load variable data for the chosen file, or set smapFile to null so the
			// structure-based lists are skipped.
			if (smapFile != null && smapFile.isFile() && smapFile.exists()) {
				
				CobolEditor.createSmapVarInfo(smapFile.getAbsolutePath());
			} else {
				smapFile = null;
			}
			
		} else {
			isWkspResource = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals
	 * (org.eclipse.jface.text.ITextViewer, int)
	 */

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer v,
			int ofs) {

		// This control is for all resources in ECE eclipse workspace
		if (isWkspResource == false)
			return null;

		// Fix the anchor on the first call of a session. Later calls while the popup is showing,
		// whether filtering or chaining, keep replacing from this same offset.
		if (insertionOffset == -1) {
			insertionOffset = ofs;		
		}
		// Stored for the helper methods, which read these fields instead of parameters.
		viewer = v;
		offset = ofs;
		document = viewer.getDocument();
		
		// With a list already showing, this call comes from further typing. A space or line break
		// chains to a follow-up; any other character filters the current list.
		if (assistant.isProposalActive()) {			
			String typedChar = "";
			try {
				// Character just typed; at offset 0 there is none and typedChar stays empty.
				typedChar = document.get(offset - 1, 1);
			} catch (BadLocationException e) {
				// no character before the caret
			}
			// getLastWord returns the word ending at the typed character plus the character at the
			// caret, so the result is trimmed before use.
			String drivingChar = getLastWord(document, offset -1);
			if(typedChar.equals(" ") || typedChar.equals("\r") || typedChar.equals("\n")) { //successive invocations of context assist
				// Step back over the typed space so helpers that read offset, such as picker
				// placement, use the position before it.
				--offset;
				
				// Add the selected proposal to the chain. After picking SOURCEFORMAT the prefix is
				// SOURCEFORMAT, and the next list offers 'SOURCEFORMAT FREE' and the other values,
				// inserted from insertionOffset. The status line shows the chain so far.
				proposalPrefix += (proposalPrefix.isEmpty()?"":" ") + lastProposal.getReplacementString();				
				assistant.setStatusMessage("Proposal=> " + proposalPrefix + defStatus);								
				// The follow-up is chosen by display string, not replacement, because the two WHEN
				// rows share one replacement; the first equal match returns.
				if(lastProposal.getDisplayString().equals( hpswitchDirective )) {
					return getHPSwitchProposals();					
				}
				
				if(lastProposal.getDisplayString().equals( cicsDirective )) {
					return getCICSProposals();					
				}
				
				if(lastProposal.getDisplayString().equals( modeDirective )) {
					return getmodeProposals();					
				}
				
				if(lastProposal.getDisplayString().equals( jdbcDirective )) {
					return getjdbcProposals();					
				}
				
				// DATATYPE and SIGN take the same value list.
				if(lastProposal.getDisplayString().equals( datatypeDirective) || 
						lastProposal.getDisplayString().equals( signDirective)
						) {
					return getDataTypeProposals();					
				}
				
				if(lastProposal.getDisplayString().equals(assignDirective)) {
					return getAssignProposals();
				}
				
				if(lastProposal.getDisplayString().equals(formatDirective)) {
					return getFormatProposals();
				}
				
				if(lastProposal.getDisplayString().equals(constDirective)) {
					return getConstantProposals();
				}
				
				if(lastProposal.getDisplayString().equals( seqDirective)) {
					return getSequentialProposals();					
				}
				if(lastProposal.getDisplayString().equals(runtimeDirective)) {
					return getRuntimeProposals();
				}
				
				if(lastProposal.getDisplayString().equals( compilerDirective)) {
					return getDirectiveProposals();
				}
				
				// In the first WHEN format operators come straight after WHEN. The second format
				// expects a data-name first, so it opens the variable picker.
				if(lastProposal.getDisplayString().equals( whenFormat1)) {
					return getXFDConditionalOps();
				}
				
				if(lastProposal.getDisplayString().equals( whenFormat2)) {
					return getVariableProposals(null);
				}
				
				// No follow-up exists, so write the chain over everything from insertionOffset to
				// the caret, including the typed space. With the anchor at 10 and the caret at 14,
				// four characters are replaced by the prefix.
				if(!proposalPrefix.isEmpty()) {
					try {
						document.replace(insertionOffset, ofs - insertionOffset, proposalPrefix );
					} catch (BadLocationException e) {						
						  ECErrorDialog.openError(winTitle, "Location Error", e);	
						
					}
				} else {
					//Replace directly in the document the last char replaced and the space
					lastProposal.apply(document); 
				}
				// Returning null shows no new list, because the text is already in the document.
				return null;
			}

			// filter the current proposals by the word typed so far
			if (proposals == null || proposals.length == 0)
				return null;

			// Filter this.proposals, the plain strings of the list on screen, by the typed word; a
			// blank word gives null.
			if (drivingChar.trim().isEmpty())
				return null;

			drivingChar = drivingChar.trim();
			// Upper-case the typed word when caseIgnore is set, so typing sou after $SET matches
			// SOURCEFORMAT.
			if (caseIgnore)
				drivingChar = drivingChar.toUpperCase();

			// Matches replace from insertionOffset over the typed word's length. They are built
			// with the four-argument constructor, without the display string and description the
			// original rows carried.
			ArrayList<CobolCompletionProposal> matches = new ArrayList<CobolCompletionProposal>();
			for (int i = 0; i < proposals.length; ++i) {
				if (proposals[i].startsWith(drivingChar)) {
					// CALL names were stored without quotes, so each match is wrapped again: PAY
					// becomes "PAY", and its length counts the quotes.
					if (addQuotes) {
						String s = "\"" + proposals[i] + "\"";
						matches.add(new CobolCompletionProposal(s, insertionOffset,
								drivingChar.length(), s.length()));
					} else {
						matches.add(new CobolCompletionProposal(proposals[i], insertionOffset,
								drivingChar.length(), proposals[i].length()));
					}
				}
			}
			return matches.toArray(new CobolCompletionProposal[matches.size()]);
		}

		// Fresh invocation. If the document has no partitioner yet, create one from the plugin's
		// text tools and connect it so content types can be read.
		CobolTextTools tk = CobolPlugin.getDefault().getCobolTextTools();
		IDocumentPartitioner dp = document.getDocumentPartitioner();
		if (dp == null) {
			dp = tk.createDocumentPartitioner();
			dp.connect(document);
			document.setDocumentPartitioner(dp);
		}

		// No proposals inside the ignore area, comments or string literals.
		String partType = dp.getContentType(offset);

		if (partType.equals("__cobol_ignore_area")
				|| partType.equals("__cobol_single_line_comment")
				|| partType.equals("__cobol_multi_line_comment")
				|| partType.equals("__cobol_string")
				|| partType.equals("__cobol_string"))
			return null;

		// determine the word before the insertion point
		String word = getLastWord(document, offset - 2).trim();
		// ( trim the leading space )

		if (word.trim().isEmpty())
			return null;

		// about the current line
		IRegion lineRegion;
		// The activation space sits at offset - 1, so the word was read from offset - 2.
		// getLastWord's span runs one character past its start, so 'MOVE ' comes back with the
		// space, hence the trim. adjacentWK is true when the character before the caret is not a
		// space, meaning assist was invoked directly after a partial word.
		boolean adjacentWK = false;
		try {
			if (document.getChar(offset - 1) != ' ') {
				adjacentWK = true;
			}
			// Line holding the caret; the pattern checks below read from its start up to the
			// caret.
			lineRegion = document.getLineInformationOfOffset(offset);
		} catch (BadLocationException e) {
			  ECErrorDialog.openError(winTitle, "Location Error", e);
			return null;
		}

		// Reset the matching flags for a new list; the CALL and COPY builders change them.
		caseIgnore = true;
		addQuotes = false;

		// $SET, in any case, opens the directive list.
		if (word.equalsIgnoreCase("$SET"))
			return get$SetProposals();
		try {
			 // Each pattern matches the line up to the caret when it ends in $set, one or more
			 // spaces, the keyword and exactly one space, in any case; \Q and \E keep the $
			 // literal. '      $SET sourceformat ' matches the SOURCEFORMAT pattern, while a
			 // second space after the keyword matches none. Hand-typed text reaches the same
			 // follow-ups as chaining.
			 if (document
					.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
					"(?i).*\\Q$set\\E +directive ")) 
				return getDirectiveProposals();
			 if (document
					.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
					"(?i).*\\Q$set\\E +runtime ")) 
				return getRuntimeProposals();
			 if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +sequential ")) 
					return getSequentialProposals();
			 if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +constant ")) 
					return getConstantProposals();
			 if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +sourceformat ")) 
					return getFormatProposals();
			 if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +assign ")) 
					return getAssignProposals();
			 if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +datatype ")) 
					return getDataTypeProposals();
				if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +jdbc " )) 
					return getjdbcProposals();
				if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +mode " )) 
					return getmodeProposals();
				if (document
						.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
						"(?i).*\\Q$set\\E +CICSECM " )) 
					return getCICSProposals();
			
		} catch (BadLocationException e) {
			  ECErrorDialog.openError(winTitle, "Location Error", e);
			return null;
		}
		
		// COPY offers copybooks only when invoked by the space after it, not directly after the
		// word.
		if (word.equalsIgnoreCase("COPY") && !adjacentWK)
			return getCopyBookProposals();

		// Everything below reads program data from the .smap.
		if (smapFile == null)
			return null;

		// $XFD, in any case, opens the XFD directive list.
		if (word.equalsIgnoreCase("$XFD"))
			return getXFDProposals();

		try {
			// Operators follow either '$xfd when ' or '$xfd when' plus one word and a space, in
			// any case.
			if (document
					.get(lineRegion.getOffset(), offset - lineRegion.getOffset()).matches(
							"(?i).*\\Q$xfd\\E +when ")
					|| document
							.get(lineRegion.getOffset(), offset - lineRegion.getOffset())
							.matches("(?i).*\\Q$xfd\\E +when +\\S+ "))
				return getXFDConditionalOps();
		} catch (BadLocationException e) {
			  ECErrorDialog.openError(winTitle, "Location Error", e);
			return null;
		}
		// Invoked right after a partial word: open the variable picker to complete it. After a
		// space, the keyword before it picks the list: PERFORM lists paragraphs, READ lists files,
		// WRITE lists records, and MOVE or = opens the variable picker.
		if (adjacentWK) {
			return getVariableProposals(word);
		} else {
			if (word.equalsIgnoreCase("CALL")) {
				return getCallProgramProposals();
			} else if (word.equalsIgnoreCase("PERFORM")) {
				return getParaSectionProposals();
			} else if (word.equalsIgnoreCase("INPUT")
					|| word.equalsIgnoreCase("I-O")
					|| word.equalsIgnoreCase("EXTEND")
					|| word.equalsIgnoreCase("OUTPUT")
					|| word.equalsIgnoreCase("READ")
					|| word.equalsIgnoreCase("CLOSE")
					|| word.equalsIgnoreCase("DELETE")
					|| word.equalsIgnoreCase("START")) {
				return getFileNameProposals();
			} else if (word.equalsIgnoreCase("WRITE")
					|| word.equalsIgnoreCase("REWRITE")) {
				return getRecordProposals();
			} else if (word.equalsIgnoreCase("ACCEPT")
					|| word.equalsIgnoreCase("ADD")
					|| word.equalsIgnoreCase("BY")
					|| word.equalsIgnoreCase("AND")
					|| word.equalsIgnoreCase("COMPUTE")
					|| word.equalsIgnoreCase("CORR")
					|| word.equalsIgnoreCase("CORRESPONDING")
					|| word.equalsIgnoreCase("DISPLAY")
					|| word.equalsIgnoreCase("DIVIDE")
					|| word.equalsIgnoreCase("EQUAL")
					|| word.equalsIgnoreCase("FROM")
					|| word.equalsIgnoreCase("GIVING")
					|| word.equalsIgnoreCase("IF")
					|| word.equalsIgnoreCase("INSPECT")
					|| word.equalsIgnoreCase("INTO")
					|| word.equalsIgnoreCase("MOVE")
					|| word.equalsIgnoreCase("MULTIPLY")
					|| word.equalsIgnoreCase("OF")
					|| word.equalsIgnoreCase("OR")
					|| word.equalsIgnoreCase("REDEFINES")
					|| word.equalsIgnoreCase("REMAINDER")
					|| word.equalsIgnoreCase("RENAMES")
					|| word.equalsIgnoreCase("RETURNING")
					|| word.equalsIgnoreCase("SEARCH")
					|| word.equalsIgnoreCase("SET")
					|| word.equalsIgnoreCase("STRING")
					|| word.equalsIgnoreCase("SUBTRACT")
					|| word.equalsIgnoreCase("TALLYING")
					|| word.equalsIgnoreCase("THAN")
					|| word.equalsIgnoreCase("TO")
					|| word.equalsIgnoreCase("UNSTRING")
					|| word.equalsIgnoreCase("INITIALIZE")
					|| word.equalsIgnoreCase("=") || word.equalsIgnoreCase(">")
					|| word.equalsIgnoreCase("<")
					|| word.equalsIgnoreCase(">=")
					|| word.equalsIgnoreCase("<="))
				return getVariableProposals(null);
		}

		// Any other word gives no proposals.
		return null;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] get$SetProposals() {
		// Each $SET row becomes a proposal that inserts column 0 at insertionOffset and shows
		// column 1, with column 2 as its description. Column 0 also goes to this.proposals for
		// filtering; the compilation-switch row inserts an empty string.
		CobolCompletionProposal[] proposals = new CobolCompletionProposal[$SET_PROPOSALS.length];
		this.proposals = new String[$SET_PROPOSALS.length];
		for (int i = 0; i < $SET_PROPOSALS.length; ++i) {
			this.proposals[i] = $SET_PROPOSALS[i][0];

			// show default assumptions as proposals
			proposals[i] = new CobolCompletionProposal($SET_PROPOSALS[i][0],
					insertionOffset, 0, $SET_PROPOSALS[i][0].length(), null,
					$SET_PROPOSALS[i][1], null, $SET_PROPOSALS[i][2]);

		}

		return proposals;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getVariableProposals(String existingWord) {

		// Variable data is looked up by the smap path registered earlier; null means nothing is
		// registered and nothing is shown.
		CobolSmapProgInfo progInfo = CobolEditor
				.getSmapProgInfo(smapFile.getAbsolutePath());
		if (progInfo == null)
			return null;

		CobolVariableElement node = progInfo.getVariableStack();

		// No variable tree yet. While loading, show loadStatus as the empty-list message instead
		// of returning silently.
		if (node == null) {
			if (progInfo.isLoading()) {
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}

			return null;
		}

		// Convert the caret's widget-relative location to display coordinates to place the picker.
		Display disp = Display.getDefault();
		Point p = disp.map(viewer.getTextWidget(), null, viewer
				.getTextWidget().getLocationAtOffset(offset));

		cvca = null;

		// With a partial word the picker starts at the word's first character, offset minus its
		// length, so it can replace it. Otherwise it starts at insertionOffset. Either way it
		// receives proposalPrefix.
		if (existingWord != null)
			cvca = new CobolVariableContentAssist(viewer, p, node, document,
					offset - existingWord.length(), existingWord, proposalPrefix);

		else
			cvca = new CobolVariableContentAssist(viewer, p, node, document,
					insertionOffset, proposalPrefix);

		// The picker inserts the chosen name itself, so no proposals are returned.
		cvca.open();
		return null;
	}


	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getParaSectionProposals() {

		// Paragraph and section names from the smap data, one proposal each, inserted at
		// insertionOffset. An empty list shows loadStatus while loading. The file-name and
		// record-name builders below work the same way.
		CobolSmapProgInfo progInfo = CobolEditor
				.getSmapProgInfo(smapFile.getAbsolutePath());
		if (progInfo == null)
			return null;
		ArrayList<String> comps = progInfo.getParaNames();
		if (comps == null || comps.size() == 0) {
			if (progInfo.isLoading()) {
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;// consume input
		}
		CobolCompletionProposal[] proposals = new CobolCompletionProposal[comps
				.size()];
		this.proposals = new String[comps.size()];
		for (int i = 0; i < comps.size(); ++i) {
			proposals[i] = new CobolCompletionProposal(comps.get(i),
					insertionOffset, 0, comps.get(i).length());
			this.proposals[i] = comps.get(i);
		}

		return proposals;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getFileNameProposals() {

		// File names offered after the OPEN modes, READ, CLOSE, DELETE and START, built like the
		// paragraph list.
		CobolSmapProgInfo progInfo = CobolEditor
				.getSmapProgInfo(smapFile.getAbsolutePath());
		if (progInfo == null) {
			return null;
		}
		ArrayList<String> comps = progInfo.getFileNames();
		if (comps == null || comps.size() == 0) {
			if (progInfo.isLoading()) {
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;// consume input
		}

		CobolCompletionProposal[] proposals = new CobolCompletionProposal[comps
				.size()];
		this.proposals = new String[comps.size()];
		for (int i = 0; i < comps.size(); ++i) {
			proposals[i] = new CobolCompletionProposal(comps.get(i),
					insertionOffset, 0, comps.get(i).length());
			this.proposals[i] = comps.get(i);
		}

		return proposals;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getRecordProposals() {

		// Record names offered after WRITE and REWRITE, built like the paragraph list.
		CobolSmapProgInfo progInfo = CobolEditor
				.getSmapProgInfo(smapFile.getAbsolutePath());
		if (progInfo == null) {
			return null;
		}
		ArrayList<String> comps = progInfo.getRecordNames();
		if (comps == null || comps.size() == 0) {
			if (progInfo.isLoading()) {
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;// consume input
		}

		CobolCompletionProposal[] proposals = new CobolCompletionProposal[comps
				.size()];
		this.proposals = new String[comps.size()];
		for (int i = 0; i < comps.size(); ++i) {
			proposals[i] = new CobolCompletionProposal(comps.get(i),
					insertionOffset, 0, comps.get(i).length());
			this.proposals[i] = comps.get(i);
		}

		return proposals;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getCallProgramProposals() {
		// Program names from the smap data, merged below with the regular files directly inside
		// the project's cobol_source folder.
		CobolSmapProgInfo progInfo = CobolEditor
				.getSmapProgInfo(smapFile.getAbsolutePath());
		if (progInfo == null)
			return null;
		ArrayList<String> comps = progInfo.getPgmNames();
		if (comps == null || comps.size() == 0) {
			if (progInfo.isLoading()) {
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;// consume input
		}
		// Names are matched case-sensitively, and filtered matches keep their quotes.
		caseIgnore = false;
		addQuotes = true;

		ArrayList<String> progNames = new ArrayList<String>();
		if (comps.size() > 0)
			progNames.addAll(comps);

		try {
						
			// Each file adds its name before the first dot, so PAYROLL.cbl and PAYROLL.bak both
			// give PAYROLL; names already present are skipped.
			IResource[] resources = proj.getFolder("cobol_source").members(false);
			for (IResource resource : resources) {
				if (resource instanceof IFile) {
					String s = resource.getName();
					int dot = resource.getName().indexOf('.');
					if (dot != -1)
						s = resource.getName().substring(0, dot);
					if (!progNames.contains(s)) {
						progNames.add(s);
					}
				}
			}

		} catch (CoreException e) {
			// A failure reading the folder shows an error and returns no list.
			ECErrorDialog.openError(winTitle, "Error", e);
			return null;
		}


		if (progNames == null || progNames.isEmpty())
			return null;

		// Sorted names are kept unquoted in this.proposals for filtering, while the proposals
		// insert them quoted.
		Collections.sort(progNames);

		this.proposals = progNames.toArray(new String[progNames.size()]);

		CobolCompletionProposal[] proposals = new CobolCompletionProposal[progNames
				.size()];
		for (int i = 0; i < progNames.size(); ++i) {
			// Quote each name, e.g. PAYROLL is inserted as "PAYROLL".
			String s = "\"" + this.proposals[i] + "\"";
			proposals[i] = new CobolCompletionProposal(s, insertionOffset, 0,
					s.length());
		}

		return proposals;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getXFDProposals() {

		// Same layout as the $SET list, taken from XFD_PROPOSALS; both WHEN rows insert WHEN but
		// show their own format string.
		CobolCompletionProposal[] proposals = new CobolCompletionProposal[XFD_PROPOSALS.length];
		this.proposals = new String[XFD_PROPOSALS.length];
		for (int i = 0; i < XFD_PROPOSALS.length; ++i) {
			this.proposals[i] = XFD_PROPOSALS[i][0];
			proposals[i] = new CobolCompletionProposal(XFD_PROPOSALS[i][0],
					insertionOffset, 0, XFD_PROPOSALS[i][0].length(), null,
					XFD_PROPOSALS[i][1], null, XFD_PROPOSALS[i][2]);
		}

		return proposals;

	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getXFDConditionalOps() {
		// Each operator is inserted after the chained prefix, so prefix WHEN gives 'WHEN <='. The
		// prefix is cleared because every replacement already contains it, and a later chain adds
		// the selected replacement back.
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[xfdOperators.length];

		for (int i = 0; i < xfdOperators.length; ++i) {
			String rstr = ( proposalPrefix.isEmpty()?"": proposalPrefix +" ") + xfdOperators[i][0] ;
			proposals[i] = new CobolCompletionProposal(rstr,
					insertionOffset, 0, 
					rstr.length(), // length to display in
									// dropdown
					null, 

					xfdOperators[i][0], null,
					xfdOperators[i][1]);
					
		}
		
		proposalPrefix = "";
		
		return proposals;
	}

	
	/**
	 * Opens the switch dialog. open runs its own event loop, so this returns only after OK or
	 * Cancel, with any text already written by the dialog.
	 */
	private ICompletionProposal[] getHPSwitchProposals() {
		Shell dialog = Display.getCurrent().getActiveShell();
		ParamsDialog chooseDialog = new ParamsDialog(dialog, SWT.NONE);
		chooseDialog.open( proposalPrefix , "HPSWITCHES");
		return null;
	}
	
	/**
	 * The runtime dialog inserts the prefix followed by a quoted -D pair, e.g. RUNTIME
	 * "-Dfoo=bar".
	 */
	private ICompletionProposal[] getRuntimeProposals() {
		Shell dialog = Display.getCurrent().getActiveShell();
		ParamsDialog chooseDialog = new ParamsDialog(dialog, SWT.NONE);
		chooseDialog.open( proposalPrefix , "RUNTIME");
		return null;
	}

	/**
	 * Options are attached to the prefix in parentheses without a space, e.g.
	 * CICSECM(LINKAGE=YES). The length given, 7 + 11 + 2 = 20, equals the replacement's own
	 * length. With no prefix the proposal starts one character before insertionOffset.
	 */
	private ICompletionProposal[] getCICSProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[CICS_PROPOSALS.length];
		for (int i = 0; i < CICS_PROPOSALS.length; ++i) {
		proposals[i] = new CobolCompletionProposal(proposalPrefix + "(" + CICS_PROPOSALS[i] + ")",
					
					(proposalPrefix.isEmpty()? insertionOffset -1: insertionOffset), 0, proposalPrefix.length() + CICS_PROPOSALS[i].length() +2, 
					null, CICS_PROPOSALS[i], null,null );
		}
		proposalPrefix = "";
		return proposals;		
	}
	
	/**
	 * Prefix, a space and the value, e.g. MODE DB2. The prefix is then cleared because each
	 * replacement contains it.
	 */
	private ICompletionProposal[] getmodeProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[MODE_PROPOSALS.length];
		for (int i = 0; i < MODE_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + MODE_PROPOSALS[i];
			proposals[i] = new CobolCompletionProposal(val,
					insertionOffset, 0, val.length(), 
					null, MODE_PROPOSALS[i], null,null );
		}
		proposalPrefix = "";
		return proposals;		
	}
	
	/**
	 * Same shape as the MODE list, e.g. JDBC 4.
	 */
	private ICompletionProposal[] getjdbcProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[JDBC_PROPOSALS.length];
		for (int i = 0; i < JDBC_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + JDBC_PROPOSALS[i];
			proposals[i] = new CobolCompletionProposal(val, insertionOffset, 0, val.length(), 
					null, JDBC_PROPOSALS[i], null,null );
		}
		proposalPrefix = "";
		return proposals;		
	}
	/**
	 * The value goes in parentheses after a space, e.g. SIGN (EBCDIC); with no prefix just
	 * (EBCDIC).
	 */
	private ICompletionProposal[] getDataTypeProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[DATATYPE_PROPOSALS.length];
		for (int i = 0; i < DATATYPE_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + "(" + DATATYPE_PROPOSALS[i] + ")";
			proposals[i] = new CobolCompletionProposal(val, insertionOffset, 0, val.length(), 
					null, DATATYPE_PROPOSALS[i], null,null );
		}
		
		proposalPrefix = "";
		return proposals;		
	}
	
	/**
	 * Prefix, a space and the value, e.g. ASSIGN EXTERNAL.
	 */
	private ICompletionProposal[] getAssignProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[ASSIGN_PROPOSALS.length];
		for (int i = 0; i < ASSIGN_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + ASSIGN_PROPOSALS[i];
			proposals[i] = new CobolCompletionProposal(val, insertionOffset, 0, val.length(), 
					null, ASSIGN_PROPOSALS[i], null,null );
		}
		
		proposalPrefix = "";
		return proposals;
	}
	


	/**
	 * Prefix, a space and the value, e.g. SEQUENTIAL LINE.
	 */
	private ICompletionProposal[] getSequentialProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[SEQUENTIAL_PROPOSALS.length];
		for (int i = 0; i < SEQUENTIAL_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + SEQUENTIAL_PROPOSALS[i];
			proposals[i] = new CobolCompletionProposal(val, insertionOffset, 0, val.length(), 
					null, SEQUENTIAL_PROPOSALS[i], null,null );
		}
		proposalPrefix = "";
		return proposals;
	}
	
	/**
	 * Prefix, a space and the value, e.g. SOURCEFORMAT FIXED.
	 */
	private ICompletionProposal[] getFormatProposals() {
		CobolCompletionProposal[] proposals = new  CobolCompletionProposal[SOURCEFORMAT_PROPOSALS.length];
		for (int i = 0; i < SOURCEFORMAT_PROPOSALS.length; ++i) {
			String val = proposalPrefix + (proposalPrefix.isEmpty()? "":" ") + SOURCEFORMAT_PROPOSALS[i];
			
			proposals[i] = new CobolCompletionProposal(val,
					insertionOffset, 0, val.length(), 
					null, SOURCEFORMAT_PROPOSALS[i], null,null );
		}
		proposalPrefix = "";
		return proposals;		
	}
	
	/**
	 * The constant dialog inserts the prefix, name and value separated by spaces, e.g. CONSTANT
	 * MAXLEN 80.
	 */
	private ICompletionProposal[] getConstantProposals() {
		Shell dialog = Display.getCurrent().getActiveShell();
		ParamsDialog chooseDialog = new ParamsDialog(dialog, SWT.NONE);
		chooseDialog.open( proposalPrefix, "CONSTANT");
		return null;
	}
	
	private ICompletionProposal[] getDirectiveProposals() {		
		try {
			
			IRegion lineRegion = document.getLineInformationOfOffset(offset);
			document.get(lineRegion.getOffset(),
					lineRegion.getLength()).toUpperCase();
		
			
		// The directive picker opens only when CobolCore has a compiler directive list. It is
		// placed at the caret's display position and inserts from insertionOffset itself, so null
		// is returned either way.
		if (CobolCore.getCompilerDirectives() != null) {
			Display disp = Display.getDefault();
			Point p = disp.map(viewer.getTextWidget(), null, viewer
					.getTextWidget().getLocationAtOffset(offset));
			cdca = null;

			cdca = new CobolDirectivesContentAssist(
					  Display.getCurrent().getActiveShell(), p, document,
					insertionOffset, proposalPrefix);

			cdca.open();
		}
		}catch (BadLocationException e) {
			ECErrorDialog.openError(winTitle, "Location Error", e);			
		}

		return null;
	}

	// --------------------------------------------------------------------------------

	private ICompletionProposal[] getCopyBookProposals() {
		// collect the copybook names from the copy folders
		caseIgnore = false;
		// Folders searched are the project's copylib folder first, then any folders named by
		// -source:copypath in the project's compiler options.
		List<String> sourceFiles = new ArrayList<String>();

		// Calculate the list of copy folders
		String[] comps = null;

		// default copylib folder
		sourceFiles.add(URIUtil.toPath(proj.getLocationURI())
				.append("copylib").toOSString());

		// the compiler options may add further folders
		String copts = CompilerOptions.getDefault().getParameters(proj, proj);

		// copypath may have part of the folder list
		if (copts.contains("-source:copypath")) {
			// Take what follows the first -source:copypath. A value in double or single quotes is
			// read up to its closing quote, otherwise up to the next space, and entries are
			// separated by ';'. -source:copypath "lib1;lib2" -x gives lib1 and lib2.
			String search = copts.split("-source:copypath")[1].trim();
			try {
				if (search.startsWith("\"")) {
					String[] parts = search.split("\"", 3);
					search = parts[1];
				} else if (search.startsWith("'")) {
					String[] parts = search.split("'", 3);
					search = parts[1];
				} else {
					String[] parts = search.split(" ", 2);
					search = parts[0];
				}

				comps = search.split(";");
			} catch (ArrayIndexOutOfBoundsException ex) {
				// A value that cannot be read is logged and shown, and no list is returned.
				CobolCore
						.log("ContentAssist:- -source:copypath could not be extracted from the Project compiler Options below\n"
								+ copts);
				  ECErrorDialog.openError(winTitle, "ContentAssist:- -source:copypath could not be extracted from the Project compiler Options below\n"+copts, ex);			
				return null;
			}
			// Folders already listed are not added twice.
			for (String s : comps) {
				if (!sourceFiles.contains(s)) {
					sourceFiles.add(s);
				}
			}

		}

		// Now calculate the visible copybook list
		List<String> copybooks = new ArrayList<String>();

		// Missing or non-directory entries are skipped. Each regular file contributes its full
		// name, extension included, once across all folders.
		for (String s : sourceFiles) {
			File f = new File(s);
			// ensure directory exists
			if (!f.exists() || !f.isDirectory())
				continue;
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {

				for (File file : files) {
					if (file.isFile()) {
						if (!copybooks.contains(file.getName()))
							copybooks.add(file.getName());

					}
				}
			}
		}

		// Return the list of proposals
		if (copybooks.isEmpty())
			return null;

		// Sorted names double as the filter list and are inserted unchanged at insertionOffset.
		Collections.sort(copybooks);
		this.proposals = copybooks.toArray(new String[copybooks.size()]);
		CobolCompletionProposal[] cbprops = new CobolCompletionProposal[copybooks
				.size()];
		for (int i = 0; i < copybooks.size(); ++i) {
			cbprops[i] = new CobolCompletionProposal(this.proposals[i],
					insertionOffset, 0, this.proposals[i].length());

		}

		return cbprops;
	}

	public void outputModel() {
	}

	// --------------------------------------------------------------------------------

	void printOutlineElement(CobolVariableElement element) {

		// Prints the tree depth-first to standard output, one name per line after the current
		// indent.
		if (element == null)
			return;

		System.out.print(indent);
		System.out.println(element.getName());

		if (element.hasChildren()) {
			for (int j = 0; j < element.children.size(); ++j) {
				// Indent grows by four spaces for a child and loses four after it, so siblings
				// print at the same depth.
				indent += "    ";
				printOutlineElement(element.children.get(j));
				indent = indent.substring(4);
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation
	 * (org.eclipse.jface.text.ITextViewer, int)
	 */
	public IContextInformation[] computeContextInformation(ITextViewer v,
			int ofs) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#getCompletionProposalAutoActivationCharacters
	 * ()
	 */

	public char[] getCompletionProposalAutoActivationCharacters() {
		// A space triggers assist only while no list is showing.
		if (assistant.isProposalActive())
			return null;
		return new char[] { ' ' };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationAutoActivationCharacters
	 * ()
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator
	 * ()
	 */
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.IContentAssistProcessor#getErrorMessage
	 * ()
	 */
	public String getErrorMessage() {
		return "pop goes the weasel";
	}

	public void dispose() {

		// Raise stopLoad and unregister the smap data under the same path key used when it was
		// created.
		stopLoad = true;

		if (smapFile != null && smapFile.isFile() && smapFile.exists())
			CobolEditor.removeSmapVarInfo(smapFile.getAbsolutePath());
	}

	// --------------------------------------------------------------------------------

	private String getLastWord(IDocument document, int offset) {

		try {
			// Scans left from offset over Java identifier characters and hyphens, so WS-TOTAL
			// stays one word. counter includes the character that stops the scan, so the span
			// starts after that character and runs one past the starting offset. In 'X MOVE ' with
			// offset on E the result is 'MOVE '. Reaching the document start ends the loop without
			// that extra count, so the span ends at offset. Any bad location gives an empty
			// string.
			int counter = 0;

			while (offset >= 0) {
				counter++;
				char c = document.getChar(offset);

				if (Character.isJavaIdentifierPart(c) || (c == '-')) {
					--offset;
				} else {
					break;
				}
			}

			return document.get(offset + 1, counter);

		} catch (BadLocationException e) {
			// no word available at this offset
		}

		return "";
	}

	// --------------------------------------------------------------------------------
	class ParamsDialog extends Dialog {

		protected Object result;
		protected Shell paramsShell;
		/**
		 * Name field: runtime parameter name or constant name.
		 */
		private Text field1;
		/**
		 * Value field for the runtime parameter or constant.
		 */
		private Text field2;
		/**
		 * Title of the error box shown for empty input.
		 */
		String dialogTitle = "Runtime Parameters:";

		public ParamsDialog(Shell parent, int style) {
			// Both dialog shells take their style from getStyle, which returns the value passed to
			// super here.
			super(parent, 16842800);
			
		}

		/**
		 * Builds the switch grid for HPSWITCHES, otherwise the two-field form. It then runs the
		 * display's event loop until OK or Cancel disposes the shell, so the caller blocks until
		 * then.
		 */
		public Object open(String prop, String type) {
						
			if(type.equals("HPSWITCHES")) {
				createHpSwitchContents();
			}
			else {
				createContents(prop, type);	
			}
			paramsShell.open();
			paramsShell.layout();
			Display display = getParent().getDisplay();
			while (!paramsShell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			return result;
		}

		private void createHpSwitchContents() {
			paramsShell = new Shell(getParent(), getStyle());
			paramsShell.setSize(132, 390);
			paramsShell.setText( "HP Compiler Switches");
			paramsShell.setLayout(new GridLayout(2, false));
			
			// Each toggle flips its own label between ON and OFF; that label is what goes into the
			// inserted text.
			SelectionListener opListener = new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					if(((Button)e.widget).getText().equals("ON"))
							((Button)e.widget).setText("OFF");
					else
						((Button)e.widget).setText("ON");
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			};
			// Ten rows, X0 to X9. Each has a check box naming the switch and a toggle whose data
			// holds the same name, pairing the two across the grid's two columns.
			for(int i = 0; i < 10; ++i) {
			Button  btnSwitch = new Button(paramsShell, SWT.CHECK);
			btnSwitch.setText("X"+i);
			Button  btnltr = new Button(paramsShell, SWT.TOGGLE);
			btnltr.setText("OFF");
			btnltr.addSelectionListener(opListener);
			btnltr.setData("X"+i);
			} 
			Button button = new Button(paramsShell, SWT.NONE);
			button.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,
					true, 1, 1));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					try {							
						
						// First pass collects the names of checked boxes, found by a label
						// starting with X.
						ArrayList<String> switches = new ArrayList<String>();
						
						for(Control ctl : paramsShell.getChildren()	) {
							if(ctl instanceof Button) {
								if(((Button) ctl).getText().startsWith("X") ) {
									if(((Button) ctl).getSelection()) {									
										switches.add( ((Button) ctl).getText());									
									}
								}								
							}
						}
						// Second pass takes, in creation order, toggles found by a label starting
						// with O (ON or OFF) whose data names a checked box. The OK button also
						// starts with O but has no data, so it never matches. X0 checked and ON
						// with X3 checked and OFF gives 'X0=ON, X3=OFF'.
						String param = "";						
						for(Control ctl : paramsShell.getChildren()	) {
							if(ctl instanceof Button) {
								if(((Button) ctl).getText().startsWith("O") ) {
									if(switches.contains(((Button) ctl).getData())) {									
										param += (param.isEmpty()?"":", ") + ((Button) ctl).getData() +"="+((Button) ctl).getText();									
									}
								}								
							}
						}
						
						// Insert at insertionOffset without replacing anything; with nothing
						// checked the document is left alone.
						if(!param.isEmpty()) {
							document.replace(
									insertionOffset, 0,
									param );
						}
											} catch (BadLocationException e1) {
												  ECErrorDialog.openError(winTitle, "Location Error", e1);	
					}
											
					// Disposing the shell ends open's event loop.
					paramsShell.dispose();
				}
			});
			button.setText("OK");

			Button button_1 = new Button(paramsShell, SWT.CENTER);
			button_1.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,
					true, 1, 1));
			button_1.setText("Cancel");
			// Cancel closes the dialog without writing anything.
			button_1.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					paramsShell.dispose();
				}
			});
		}
		/**
		 * Creates contents of the message box.
		 */
		private void createContents(String prop, String type) {
			// Two label-and-text rows, titled and labelled for runtime directives or constants
			// according to type.
			paramsShell = new Shell(getParent(), getStyle());
			paramsShell.setSize(463, 133);
			paramsShell.setLayout(new GridLayout(2, false));
			if(type.equals("RUNTIME"))
				paramsShell.setText("Runtime Directives");
			else
				paramsShell.setText("Constant Declarations:");

			Label lblNewLabel = new Label(paramsShell, SWT.NONE);
			lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
					false, false, 1, 1));			
			if(type.equals("RUNTIME"))
				lblNewLabel.setText("COBOL Runtime Parameter:");
			else
				lblNewLabel.setText("Constant Name:");
				
			
			field1 = new Text(paramsShell, SWT.BORDER);
			field1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false, 1, 1));

			Label lblNewLabel_1 = new Label(paramsShell, SWT.NONE);
			
			if(type.equals("RUNTIME"))
				lblNewLabel_1.setText("COBOL Runtime Value:");
			else
				lblNewLabel_1.setText("Constant Value:");
			field2 = new Text(paramsShell, SWT.BORDER);
			field2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false, 1, 1));
			// Empty cell filling the first column so the button row lands in the second.
			Label lbl = new Label(paramsShell, SWT.NONE);
			GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			data.heightHint = 24;
			lbl.setLayoutData(data);

			Composite composite = new Composite(paramsShell, SWT.NONE);
			composite.setLayout(new GridLayout(3, false));
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
					1, 1));
			// Wide blank label that pushes OK and Cancel to the right within the three-column row.
			Label lb = new Label(composite, SWT.NONE);
			GridData data1 = new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1);
			data1.widthHint = 190;
			lb.setLayoutData(data1);
			lb.setText("                               ");

			Button button = new Button(composite, SWT.NONE);
			button.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,
					true, 1, 1));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					// Both fields are required; if either is empty an error box appears and the
					// dialog stays open.
					if (field1.getText().isEmpty()
							|| field2.getText().isEmpty())
						MessageDialog.openError(Display.getCurrent()
								.getActiveShell(), dialogTitle,
								"Empty values not allowed");
					else {
						try {
							// RUNTIME inserts the prefix, a space and the quoted -D pair; the
							// constant form inserts the prefix, name and value separated by
							// spaces. Text goes in at insertionOffset without replacing anything,
							// and an empty prefix leaves a leading space.
							if(type.equals("RUNTIME")) {
							document.replace(
									insertionOffset, 0,
									prop + " "
											+ "\"-D"
											+ field1.getText() + "="
											+ field2.getText() + "\"");
							} else {
								document.replace(
										insertionOffset, 0,
										prop + " "
												+ field1.getText() + " " + field2.getText() );
							}
						} catch (BadLocationException e1) {
							  ECErrorDialog.openError(winTitle, "Location Error", e1);	
						}
						paramsShell.dispose();
					}
				}
			});
			button.setText("OK");

			Button button_1 = new Button(composite, SWT.CENTER);
			button_1.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,
					true, 1, 1));
			button_1.setText("Cancel");
			button_1.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					paramsShell.dispose();
				}
			});
		}

	}

}
