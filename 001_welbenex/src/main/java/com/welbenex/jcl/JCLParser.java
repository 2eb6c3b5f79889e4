/*
 * Reads a whole JCL deck into a list of lines and walks it with one cursor, turning each statement
 * into the card objects of a job or procedure. Each static entry point builds one parser and runs
 * parseJob or parseProc once. The cursor, the open IF branch and the stack of open IF/ELSE
 * branches are shared by every card builder, so each card is embedded in the branch that is open
 * when it is read. In-stream data, CNTL groups and IF continuations move the cursor themselves.
 * Card numbers are one-based line indexes plus offset.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses z/OS JCL (a job, a cataloged procedure or an INCLUDE member) into its cards: JOB, JCLLIB,
 * SET, PROC/PEND, EXEC, DD (with in-stream data), IF/THEN/ELSE/ENDIF, INCLUDE, OUTPUT and
 * CNTL/ENDCNTL. Errors go to errorList as "card:column:message".
 */
public class JCLParser {

	/**
	 * Passed to every StepCard and DDCard built here.
	 */
	private final int jobID;
	private final List<String> lines = new ArrayList<String>();
	/**
	 * Owned by the caller; error writes each entry as "card:0:message", so the column is always 0.
	 */
	private final LinkedList<String> errorList;
	/**
	 * Added to each one-based line index, so card numbers continue from where the caller places
	 * these lines; with offset 100 the first line is card 101.
	 */
	private final int offset;
	/**
	 * Index of the next unread line; nextStatement, ifThenElse, cntlGroup and ddCard all advance
	 * it.
	 */
	private int next;
	/**
	 * The IF or ELSE branch that new cards are embedded in; null outside any IF.
	 */
	private IfThenElseCard in;
	/**
	 * Open IF/ELSE branches, innermost first, since push and pop work at the head of the list.
	 */
	private final LinkedList<IfThenElseCard> ifStack = new LinkedList<IfThenElseCard>();

	/** A statement: its label, operation and operand text, and the card it starts on. */
	private static class Stmt {
		String label;
		String op;
		String operands;
		int card;
	}

	private JCLParser(int jobID, InputStream in, LinkedList<String> errorList, int offset) {
		this.jobID = jobID;
		this.errorList = errorList;
		this.offset = offset;
		if (in != null) {
			// ISO-8859-1 maps each byte to one char, so no input byte fails to decode; a read
			// failure is recorded at card 0 and the lines read so far are kept.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					lines.add(line);
				}
			} catch (IOException e) {
				error(0, e.getMessage());
			}
		}
	}

	public static JobCard processJob(int jobID, EchoInputStream eis, LinkedList<String> errorList) {
		// A null stream leaves the deck empty, so parseJob reports HCI308E at card 1 and returns
		// null.
		JCLParser p = new JCLParser(jobID, eis, errorList, 0);
		return p.parseJob();
	}

	public static ProcCard processProc(int jobID, EchoInputStream eis, LinkedList<String> errorList, int offset) {
		if (eis == null) {
			return null;
		}
		JCLParser p = new JCLParser(jobID, eis, errorList, offset);
		// Parsing starts at the first line; a leading PROC statement is optional, and parsing ends
		// at PEND or the end of the member.
		return p.parseProc(null, null, null);
	}

	/**
	 * Parses an INCLUDE member: its steps, and the DDs before its first step, which join the step
	 * the INCLUDE stands in.
	 */
	public static ProcCard processInclude(int jobID, EchoInputStream eis, LinkedList<String> errorList, int offset,
			StepCard includedMemberInStep) {
		if (eis == null) {
			return null;
		}
		JCLParser p = new JCLParser(jobID, eis, errorList, offset);
		// The step is the target for DDs that come before the member's first EXEC.
		return p.parseProc(null, null, includedMemberInStep);
	}

	private void error(int card, String message) {
		errorList.add(card + ":0:" + message);
	}

	private static boolean isStatement(String line) {
		return line.startsWith("//") && !line.startsWith("//*");
	}

	private static String field(String line) {
		// Keeps columns 1 to 72; columns 73 onward, the JCL sequence field, are dropped.
		return line.length() > 72 ? line.substring(0, 72) : line;
	}

	/**
	 * The next statement (continuations joined), or null at the end of the deck or at a "//" null
	 * statement; comments and stray data lines are passed over.
	 */
	private Stmt nextStatement() {
		while (next < lines.size()) {
			String line = field(lines.get(next));
			// Taken before next moves on, so the first line gives offset + 1.
			int card = offset + next + 1;
			next++;
			if (!isStatement(line)) {
				continue;
			}
			String body = line.substring(2);
			if (body.trim().isEmpty()) {
				// A "//" card with nothing after it is the null statement; it returns null like
				// the end of the deck, so the callers' loops stop even when lines remain.
				return null;
			}
			Stmt st = new Stmt();
			st.card = card;
			int i = 0;
			// A label exists only when column 3 is not blank: "//STEP1 EXEC PGM=X" gives label
			// STEP1, op EXEC and operands "PGM=X", while "// EXEC PGM=X" has no label.
			if (body.charAt(0) != ' ') {
				while (i < body.length() && body.charAt(i) != ' ') {
					i++;
				}
				st.label = body.substring(0, i);
			}
			String rest = body.substring(i).trim();
			int sp = rest.indexOf(' ');
			st.op = (sp < 0 ? rest : rest.substring(0, sp)).toUpperCase();
			// Anything after the first blank outside quotes is a comment and is dropped.
			String operands = sp < 0 ? "" : operandField(rest.substring(sp).trim());
			// a comment card between continuations is passed over
			while (operands.endsWith(",") && next < lines.size() && (lines.get(next).startsWith("//*")
					|| isStatement(lines.get(next)) && field(lines.get(next)).length() > 2 && field(lines.get(next)).charAt(2) == ' ')) {
				if (isStatement(lines.get(next))) {
					operands += operandField(field(lines.get(next)).substring(2).trim());
				}
				next++;
			}
			st.operands = operands;
			return st;
		}
		return null;
	}

	/**
	 * The operands up to the first blank outside quotes (what follows is a comment).
	 */
	private static String operandField(String text) {
		// A doubled quote toggles twice, so "PARM='IT''S A' X" still yields "PARM='IT''S A'".
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				return text.substring(0, i);
			}
		}
		return text;
	}

	/**
	 * Splits at the commas outside parentheses and quotes.
	 */
	static List<String> split(String text) {
		List<String> out = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		// Commas inside quotes or parentheses stay in their piece: "A,(B,C),'D,E'" gives A, (B,C)
		// and 'D,E'.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				out.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// A trailing comma adds a final "" and a leading comma a first "", which keeps omitted
		// positional parts in place; empty text gives an empty list.
		if (start < text.length() || text.endsWith(",")) {
			out.add(text.substring(start));
		}
		return out;
	}

	/**
	 * The parts of a value: "(A,B)" gives A and B, "A" gives A; an omitted part is "".
	 */
	static List<String> parts(String value) {
		// "(,KEEP)" gives "" and KEEP; a value without outer parentheses is a single part.
		if (value.startsWith("(") && value.endsWith(")")) {
			return split(value.substring(1, value.length() - 1));
		}
		List<String> one = new ArrayList<String>();
		one.add(value);
		return one;
	}

	static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			// "'O''BRIEN'" gives O'BRIEN; an unquoted value comes back as written.
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	private static String part(List<String> parts, int i) {
		// Null both for a part past the end and for an omitted one, so callers can apply their own
		// defaults.
		return i < parts.size() && !parts.get(i).isEmpty() ? parts.get(i) : null;
	}

	private static String key(String operand) {
		int eq = keyEnd(operand);
		// Only the keyword is upper-cased; value keeps the case it was written in.
		return eq < 0 ? null : operand.substring(0, eq).toUpperCase();
	}

	private static String value(String operand) {
		int eq = keyEnd(operand);
		return eq < 0 ? operand : operand.substring(eq + 1);
	}

	private static int keyEnd(String operand) {
		int eq = operand.indexOf('=');
		// A leading "=", an operand starting with a quote or a parenthesis, or no "=" at all makes
		// it positional; "'A=B'" is one positional value.
		if (eq <= 0 || operand.startsWith("'") || operand.startsWith("(")) {
			return -1;
		}
		return eq;
	}

	private JobCard parseJob() {
		JobCard job = new JobCard(jobID);
		Stmt st = nextStatement();
		// Comments and data lines before JOB were already skipped by nextStatement; with no
		// statement at all the error goes to card 1.
		if (st == null || !"JOB".equals(st.op)) {
			error(st == null ? 1 : st.card, EBP.getMessage("HCI308E"));
			return null;
		}
		job.cardNumber(st.card);
		job.jobName = st.label == null ? "" : st.label;
		List<String> ops = split(st.operands);
		int positional = 0;
		for (String op : ops) {
			String k = key(op);
			String v = value(op);
			if (k == null) {
				if (positional == 0) {
					// Outer parentheses are stripped before unquoting: "(ACCT,DEPT)" gives
					// "ACCT,DEPT".
					job.jobAcctinfo = unquote(v.startsWith("(") ? v.substring(1, v.length() - 1) : v);
				} else if (positional == 1) {
					job.jobProgrammer = unquote(v);
				}
				positional++;
			} else if (k.equals("CLASS")) {
				job.jobClass = v;
			} else if (k.equals("MSGCLASS")) {
				job.jobMsgClass = v.isEmpty() ? 'A' : v.charAt(0);
			} else if (k.equals("MSGLEVEL")) {
				List<String> p = parts(v);
				// Each MSGLEVEL part that is missing or not a number defaults to 1.
				job.jobMsglevel1 = toInt(part(p, 0), 1);
				job.jobMsglevel2 = toInt(part(p, 1), 1);
			} else if (k.equals("TIME")) {
				List<String> p = parts(v);
				// TIME=(minutes,seconds) is stored as seconds: TIME=(2,30) gives 150 and TIME=5
				// gives 300.
				job.jobTime = toInt(part(p, 0), 0) * 60 + toInt(part(p, 1), 0);
			} else if (k.equals("COND")) {
				List<String> p = parts(v);
				// The code is part 0 and the operator part 1; a missing part 1 becomes "", which
				// toOperator maps to null.
				job.setJobCond(Expression.toOperator(part(p, 1) == null ? "" : part(p, 1)), part(p, 0));
			} else if (k.equals("TYPRUN")) {
				try {
					// valueOf needs the exact enum constant name; any other value is reported with
					// the whole operand.
					job.setJobTypRun(JobCard.TypRun.valueOf(v));
				} catch (IllegalArgumentException e) {
					error(st.card, String.format(EBP.getMessage("HCI309E"), op));
				}
			} else if (k.equals("RESTART")) {
				// Only the first part counts, split at the dot: RESTART=(S2.PS1,CHECK) gives step
				// S2 and procedure step PS1.
				String[] r = unquote(v.startsWith("(") ? parts(v).get(0) : v).split("\\.");
				job.jobRestartStepname = r[0];
				job.jobRestartProcStepname = r.length > 1 ? r[1] : null;
			} else if (k.equals("USER")) {
				job.setJobUser(v);
			} else if (k.equals("PASSWORD")) {
				job.setJobPassword(unquote(v));
			}
		}
		StepCard step = null;
		// step is the last EXEC read; DD, INCLUDE, OUTPUT and CNTL attach to it, or to the job
		// before the first EXEC.
		for (st = nextStatement(); st != null; st = nextStatement()) {
			switch (st.op) {
			case "JCLLIB":
				// A second JCLLIB replaces the first list; only the ORDER= libraries are kept,
				// unquoted and in order.
				job.jobJCLLib = new LinkedList<String>();
				for (String op : split(st.operands)) {
					if ("ORDER".equals(key(op))) {
						for (String lib : parts(value(op))) {
							job.jobJCLLib.add(unquote(lib));
						}
					}
				}
				break;
			case "SET":
				job.add(setCard(st));
				break;
			case "PROC": {
				// The in-stream procedure is read up to its PEND with this same cursor, and its
				// steps point back to job.
				ProcCard pc = parseProc(st, job, null);
				if (pc != null) {
					job.add(pc);
				}
				break;
			}
			case "EXEC":
				step = execCard(st);
				job.add(step);
				break;
			case "DD": {
				DDCard dd = ddCard(st);
				if (step == null) {
					job.add(dd);
				} else if (step.add(dd)) {
					error(st.card, String.format(EBP.getMessage("HCI310E"), "DD"));
				}
				break;
			}
			case "INCLUDE": {
				IncludeCard ic = includeCard(st);
				if (step == null) {
					job.add(ic);
				} else {
					step.add(ic);
				}
				break;
			}
			case "OUTPUT":
				if (step == null) {
					job.add(outputCard(st));
				} else {
					step.add(outputCard(st));
				}
				break;
			case "CNTL":
				if (step == null) {
					job.add(cntlGroup(st));
				} else {
					step.add(cntlGroup(st));
				}
				break;
			default:
				// Anything that is not IF, ELSE or ENDIF is reported with its operation name.
				if (!ifThenElse(st)) {
					error(st.card, String.format(EBP.getMessage("HCI310E"), st.op));
				}
			}
		}
		if (!ifStack.isEmpty()) {
			// An IF still open at the end of the deck is reported at the last card number.
			error(offset + lines.size(), String.format(EBP.getMessage("HCI310E"), "IF"));
		}
		return job;
	}

	/**
	 * A procedure from its PROC statement (or, when procStmt is null, from the start of a member)
	 * to its PEND (or the end of the member).
	 */
	private ProcCard parseProc(Stmt procStmt, JobCard job, StepCard includedMemberInStep) {
		// The procedure itself is embedded in the branch open when it starts; a member has no
		// label.
		ProcCard pc = new ProcCard(in, procStmt == null ? null : procStmt.label);
		StepCard step = null;
		Stmt st = procStmt;
		if (st == null) {
			// For a member, the first statement is only peeked; when it is not PROC the cursor is
			// put back, so that statement is parsed as part of the body.
			int mark = next;
			st = nextStatement();
			if (st != null && !"PROC".equals(st.op)) {
				next = mark;
				st = null;
			}
		}
		if (st != null) {
			pc.cardNumber(st.card);
			for (String op : split(st.operands)) {
				// A positional "A" or a keyword "A=" becomes a formal with no value set; "A='X Y'"
				// gets the value X Y.
				NameValue formal = new NameValue(key(op) == null ? op : key(op));
				String v = value(op);
				if (key(op) != null && !v.isEmpty()) {
					formal.set(unquote(v));
				}
				pc.add(formal);
			}
		}
		for (st = nextStatement(); st != null; st = nextStatement()) {
			switch (st.op) {
			case "PEND":
				// Returns at PEND, leaving the following lines for the caller to read.
				return pc;
			case "SET":
				pc.add(setCard(st));
				break;
			case "EXEC":
				step = execCard(st);
				if (job != null) {
					step.inJob = job;
				}
				pc.procSteps.add(step);
				break;
			case "DD": {
				DDCard dd = ddCard(st);
				// DDs before the first EXEC go to includedMemberInStep; for a cataloged procedure
				// it is null, so they are reported.
				StepCard target = step == null ? includedMemberInStep : step;
				if (target == null || target.add(dd)) {
					error(st.card, String.format(EBP.getMessage("HCI310E"), "DD"));
				}
				break;
			}
			case "INCLUDE":
				if (step == null) {
					pc.add(includeCard(st));
				} else {
					step.add(includeCard(st));
				}
				break;
			case "OUTPUT":
				// OUTPUT and CNTL before the first step are passed over without an error.
				if (step != null) {
					step.add(outputCard(st));
				}
				break;
			case "CNTL":
				if (step != null) {
					step.add(cntlGroup(st));
				}
				break;
			default:
				if (!ifThenElse(st)) {
					error(st.card, String.format(EBP.getMessage("HCI310E"), st.op));
				}
			}
		}
		return pc;
	}

	/**
	 * IF (expression) THEN, ELSE and ENDIF.
	 * @return false when st is none of them
	 */
	private boolean ifThenElse(Stmt st) {
		switch (st.op) {
		case "IF": {
			// The raw card is read again because the operands were cut at the first blank. The
			// search for IF starts past the label: "//T1 IF RC > 4 THEN" gives " RC > 4 THEN".
			String raw = field(lines.get(st.card - offset - 1));
			String text = raw.substring(raw.toUpperCase().indexOf("IF", st.label == null ? 2 : 2 + st.label.length()) + 2);
			// Cards starting "// " are joined until THEN appears as a separate word.
			while (!text.toUpperCase().matches("(?s).*\\sTHEN(\\s.*)?") && next < lines.size() && lines.get(next).startsWith("// ")) {
				text += " " + field(lines.get(next++)).substring(2).trim();
			}
			// The text is cut at the last " THEN", so " RC > 4 THEN" leaves " RC > 4"; with no
			// THEN the statement is reported and no branch is opened.
			int then = text.toUpperCase().lastIndexOf(" THEN");
			if (then < 0) {
				error(st.card, String.format(EBP.getMessage("HCI310E"), "IF"));
				return true;
			}
			text = text.substring(0, then);
			IfThenElseCard ic = new IfThenElseCard(in, st.label, new Expression(text));
			ic.cardNumber(st.card);
			// The IF becomes the open branch, so the following cards nest in it until ELSE or
			// ENDIF.
			ifStack.push(ic);
			in = ic;
			return true;
		}
		case "ELSE":
			if (ifStack.isEmpty()) {
				error(st.card, String.format(EBP.getMessage("HCI310E"), "ELSE"));
			} else {
				// The ELSE takes the IF's place on the stack and is embedded where the IF was, so
				// later cards nest in the ELSE branch.
				IfThenElseCard ec = new IfThenElseCard(ifStack.pop());
				ec.cardNumber(st.card);
				ifStack.push(ec);
				in = ec;
			}
			return true;
		// ENDIF pops the innermost branch and reopens the one it was embedded in; an unmatched
		// ELSE or ENDIF is only reported.
		case "ENDIF":
			if (ifStack.isEmpty()) {
				error(st.card, String.format(EBP.getMessage("HCI310E"), "ENDIF"));
			} else {
				in = ifStack.pop().EmbeddedIn();
			}
			return true;
		default:
			return false;
		}
	}

	private SetCard setCard(Stmt st) {
		SetCard sc = new SetCard(in);
		sc.cardNumber(st.card);
		// Only keyword operands become symbols, with unquoted values; positional operands are
		// ignored.
		for (String op : split(st.operands)) {
			if (key(op) != null) {
				sc.add(new NameValue(key(op)).set(unquote(value(op))));
			}
		}
		return sc;
	}

	private IncludeCard includeCard(Stmt st) {
		String member = null;
		// The last MEMBER= wins; member stays null when there is none.
		for (String op : split(st.operands)) {
			if ("MEMBER".equals(key(op))) {
				member = value(op);
			}
		}
		IncludeCard ic = new IncludeCard(in, member);
		ic.cardNumber(st.card);
		return ic;
	}

	private OutputCard outputCard(Stmt st) {
		OutputCard oc = new OutputCard(in, st.label);
		oc.cardNumber(st.card);
		for (String op : split(st.operands)) {
			if (key(op) != null) {
				oc.add(new NameValue(key(op)).set(unquote(value(op))));
			}
		}
		return oc;
	}

	private CNTLGroup cntlGroup(Stmt st) {
		CNTLGroup cg = new CNTLGroup(in, st.label);
		cg.cardNumber(st.card);
		// Lines are kept raw, without the 72-column cut, up to a statement whose operation is
		// ENDCNTL, with or without a label. ENDCNTL is consumed but not stored, and without it
		// every remaining line is taken.
		while (next < lines.size()) {
			String line = lines.get(next++);
			if (isStatement(line) && line.toUpperCase().matches("//\\S*\\s+ENDCNTL.*")) {
				break;
			}
			cg.cntlCards.add(line);
		}
		return cg;
	}

	private StepCard execCard(Stmt st) {
		StepCard sc = new StepCard(in, jobID);
		sc.cardNumber(st.card);
		sc.setStepName(st.label == null ? "" : st.label);
		boolean first = true;
		for (String op : split(st.operands)) {
			String k = key(op);
			String v = value(op);
			if (k == null) {
				// Only a first positional operand names a procedure ("EXEC MYPROC"); later
				// positional ones are ignored.
				if (first) {
					sc.setStepProc(v);
				}
			} else if (k.equals("PGM")) {
				sc.setStepPgm(v);
			} else if (k.equals("PROC")) {
				sc.setStepProc(v);
			} else if (k.equals("PARM") || k.startsWith("PARM.")) {
				// PARM=(A,B) is joined back to "A,B"; PARM.stepname values also go to setStepParm.
				String parm = v.startsWith("(") ? String.join(",", parts(v)) : v;
				sc.setStepParm(unquote(parm));
			} else if (k.equals("COND") || k.startsWith("COND.")) {
				cond(sc, v);
			} else if (k.equals("TIME")) {
				List<String> p = parts(v);
				sc.setStepTime(part(p, 0) == null ? "0" : part(p, 0), part(p, 1) == null ? "0" : part(p, 1));
			} else if (k.equals("REGION") || k.equals("ADDRSPC") || k.equals("ACCT") || k.equals("DYNAMNBR")) {
				// no meaning here
			} else {
				// Any other keyword, such as a symbolic parameter for a procedure, is kept as an
				// unquoted name/value pair.
				sc.add(new NameValue(k).set(unquote(v)));
			}
			first = false;
		}
		return sc;
	}

	/**
	 * COND=(code,op[,step[.procstep]]), COND=((code,op,...),...,EVEN|ONLY), COND=EVEN|ONLY.
	 */
	private void cond(StepCard sc, String v) {
		List<String> p = parts(v);
		// Tells a single test from a list: COND=(4,LT) parts to 4 and LT and is wrapped back into
		// one test, while COND=((4,LT),EVEN) gives a test and EVEN. "(4,LT,S1.PS)" gives code 4,
		// op LT, step S1 and procedure step PS.
		if (!p.isEmpty() && !p.get(0).startsWith("(") && p.size() >= 2 && !p.get(0).equals("EVEN") && !p.get(0).equals("ONLY")) {
			p = new ArrayList<String>();
			p.add(v);
		}
		for (String one : p) {
			if (one.equals("EVEN")) {
				sc.setStepCond(StepCard.StepCardCondOperator.EVEN);
			} else if (one.equals("ONLY")) {
				sc.setStepCond(StepCard.StepCardCondOperator.ONLY);
			} else {
				List<String> t = parts(one);
				String stepName = part(t, 2);
				String procStep = null;
				if (stepName != null && stepName.indexOf('.') > 0) {
					procStep = stepName.substring(stepName.indexOf('.') + 1);
					stepName = stepName.substring(0, stepName.indexOf('.'));
				}
				sc.setStepCond(Expression.toOperator(part(t, 1) == null ? "" : part(t, 1)), part(t, 0), stepName, procStep);
			}
		}
	}

	private DDCard ddCard(Stmt st) {
		DDCard dd = new DDCard(in, jobID);
		dd.cardNumber(st.card);
		if (st.label != null) {
			int dot = st.label.indexOf('.');
			// A label "PS1.SYSIN" gives procedure step PS1 and DD name SYSIN.
			if (dot > 0) {
				dd.setDDProcStep(st.label.substring(0, dot));
				dd.setDDName(st.label.substring(dot + 1));
			} else {
				dd.setDDName(st.label);
			}
		}
		boolean inline = false;
		boolean data = false;
		String delim = "/*";
		for (String op : split(st.operands)) {
			String k = key(op);
			String v = value(op);
			if (k == null) {
				// DD * and DD DATA both start in-stream data; only DATA keeps "//" lines as data.
				if (v.equals("*")) {
					inline = true;
				} else if (v.equals("DATA")) {
					inline = true;
					data = true;
				} else if (v.equals("DUMMY")) {
					dd.setDDDummy();
				}
				continue;
			}
			switch (k) {
			case "DSN":
			case "DSNAME": {
				// "LIB.SRC(MEM)" is split into "LIB.SRC" and "(MEM)"; a name starting "&&" also
				// marks the DD temporary.
				int paren = v.indexOf('(');
				if (paren > 0 && v.endsWith(")")) {
					dd.setDDDSN(v.substring(0, paren), v.substring(paren));
				} else {
					dd.setDDDSN(v, null);
				}
				if (v.startsWith("&&")) {
					dd.setDDTemp();
				}
				break;
			}
			case "DISP": {
				List<String> p = parts(v);
				// An omitted status is "" when the value starts "(,", as in DISP=(,DELETE), and
				// null when nothing was written; DISP=SHR gives SHR, null, null.
				dd.setDDDisp(part(p, 0) == null ? (v.startsWith("(,") ? "" : null) : part(p, 0), part(p, 1),
						part(p, 2) == null ? null : part(p, 2));
				break;
			}
			case "SYSOUT": {
				List<String> p = parts(v);
				// An omitted class becomes "", so SYSOUT=(,,FORM) still gives a class.
				dd.setDDSysout(part(p, 0) == null ? "" : part(p, 0), part(p, 1), part(p, 2));
				break;
			}
			case "DCB":
				// Subparameters of DCB=(RECFM=FB,LRECL=80) are handled like the same keywords
				// written alone.
				for (String sub : parts(v)) {
					dcb(dd, key(sub), value(sub));
				}
				break;
			case "RECFM":
			case "LRECL":
			case "BLKSIZE":
			case "BUFNO":
			case "DSORG":
				dcb(dd, k, v);
				break;
			case "UNIT":
				dd.setDDUnit(parts(v).get(0));
				break;
			case "VOL":
			case "VOLUME":
				for (String sub : parts(v)) {
					if ("SER".equals(key(sub))) {
						dd.setDDVolSer(parts(value(sub)).get(0));
					}
				}
				break;
			case "SPACE": {
				List<String> p = parts(v);
				// SPACE=(CYL,(10,5,2)) gives CYL, 10, 5 and 2; without the quantity list the last
				// three are null.
				List<String> q = part(p, 1) == null ? new ArrayList<String>() : parts(part(p, 1));
				dd.setDDSpace(part(p, 0), part(q, 0), part(q, 1), part(q, 2));
				break;
			}
			case "PATH":
				// An unquoted path is wrapped in quotes.
				dd.setDDPath(v.startsWith("'") ? v : "'" + v + "'");
				break;
			case "DLM":
				dd.setDDImmediateDelimeter(v);
				// The card gets the value as written; the unquoted form is what the data loop
				// matches against.
				delim = unquote(v);
				break;
			case "SYMBOLS":
				dd.setDDImmedSymSub(v);
				break;
			case "DSNTYPE":
				dd.setDDDSNType(parts(v).get(0));
				break;
			case "OUTPUT":
				for (String ref : parts(v)) {
					// "*.S1.PS.OUT1" passes S1, PS and OUT1; "*.S1.OUT1" passes null, S1 and OUT1;
					// "*.OUT1" passes null, null and OUT1.
					String[] r = ref.startsWith("*.") ? ref.substring(2).split("\\.") : new String[] { ref };
					dd.addDDOutput(r.length > 2 ? r[0] : null, r.length > 1 ? r[r.length - 2] : null, r[r.length - 1]);
				}
				break;
			case "CNTL": {
				String[] r = v.startsWith("*.") ? v.substring(2).split("\\.") : new String[] { v };
				// "*.S1.PS.C1" passes C1, PS and S1, in the reverse order of the OUTPUT references
				// above.
				dd.setDDCntl(r[r.length - 1], r.length > 1 ? r[r.length - 2] : null, r.length > 2 ? r[0] : null);
				break;
			}
			case "CCSID":
				// A CCSID that is not a number becomes 0.
				dd.setDDCCSID(toInt(v, 0));
				break;
			default:
				// LABEL, RETPD, LIKE, ... have no meaning here
				break;
			}
		}
		if (inline) {
			dd.setDDInlineData(null);
			while (next < lines.size()) {
				String line = lines.get(next);
				if (line.startsWith(delim) || (!data && line.startsWith("/*"))) {
					next++;
					break;
				}
				if (!data && line.startsWith("//")) {
					break;
				}
				dd.setDDInlineData(line);
				next++;
			}
		}
		return dd;
	}

	private static void dcb(DDCard dd, String k, String v) {
		if (k == null) {
			return;
		}
		switch (k) {
		case "RECFM":
			dd.setDDDCBRecfm(v);
			if ("V".equals(v) || "VB".equals(v)) {
				// variable records have record descriptors; the DCB pairs V with IBMV and VB with IBMVB
				dd.addDDDCBProtocol("IBMV");
			}
			break;
		case "LRECL":
			dd.setDDDCBLrecl(v);
			break;
		case "BLKSIZE":
			dd.setDDDCBBlksize(v);
			break;
		case "BUFNO":
			dd.setDDDCBBufno(v);
			break;
		case "DSORG":
			dd.setDDDCBDsorg(v);
			break;
		default:
			break;
		}
	}

	private static int toInt(String s, int dflt) {
		try {
			// Blanks around the number are trimmed; null or a non-number gives dflt.
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
