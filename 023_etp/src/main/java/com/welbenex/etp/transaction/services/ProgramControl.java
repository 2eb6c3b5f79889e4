package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.ExitProgramException;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;

/**
 * LINK, XCTL, RETURN and ABEND.  The programs are found through the ProgramManager (PGMIDERR when a
 * program is not defined); XCTL and RETURN leave the program (ExitProgramException) after
 * leaving the next program, or the next transaction, with the facility.
 */
public class ProgramControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.ProgramControl
{
	/**
	 * One ProgramManager serves every LINK and XCTL made through this service.
	 */
	private final ProgramManager programManager = new ProgramManager();

	/**
	 * The COMMAREA operand fitted to LENGTH, or null without COMMAREA; a program's own
	 * communication area is handed on as it is.
	 */
	private static CommArea commArea(TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("COMMAREA");
		if (index < 0) return null;
		int lengthIndex = tags.indexOf("LENGTH");
		// Without LENGTH a CommArea operand is handed on as the same object; with LENGTH even a
		// CommArea is rebuilt at that length.
		if (operands[index] instanceof CommArea && lengthIndex < 0) return (CommArea) operands[index];
		byte[] data = ParameterParser.toByteArray(operands[index]);
		if (lengthIndex >= 0) {
			int length = ParameterParser.toInt(operands[lengthIndex]);
			// LENGTH must lie in 0..32763; anything else raises 22 before any area is built.
			if (length < 0 || length > 32763) throw new TransactionException(22, 11);
			// An operand that yields no bytes still gets an area of LENGTH, built from an empty
			// array.
			return new CommArea(data == null ? new byte[0] : data, length);
		}
		return new CommArea(data);
	}

	private Program program(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("PROGRAM");
		if (index < 0) throw new TransactionException("Missing PROGRAM", 27);
		String name = ParameterParser.toString(operands[index]).trim();
		int sysid = tags.indexOf("SYSID");
		Program program = programManager.getProgram(sysid < 0 ? null : ParameterParser.toString(operands[sysid]), name, environment);
		if (program == null) throw new TransactionException("Program " + name + " is not defined", 27, 1);
		return program;
	}

	/** LINK PROGRAM [COMMAREA [LENGTH]]: runs the program and gives the COMMAREA back changed. */
	public void link(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		Program program = program(environment, tags, operands);
		CommArea commArea = commArea(tags, operands);
		program.link(commArea);
		int index = tags.indexOf("COMMAREA");
		// Only a data item takes the changed bytes back; a plain value or a CommArea operand is
		// left as it is.
		if (commArea != null && operands[index] instanceof IDatatype) {
			IDatatype area = (IDatatype) operands[index];
			byte[] data = commArea.toByteArray();
			// Longer data is cut to the area, e.g. 100 bytes back into an 80-byte area keeps the
			// first 80; shorter data goes to fromByteArray as it is.
			if (data.length > area.getLength()) {
				byte[] cut = new byte[area.getLength()];
				System.arraycopy(data, 0, cut, 0, cut.length);
				data = cut;
			}
			area.fromByteArray(data);
		}
	}

	/** XCTL PROGRAM [COMMAREA [LENGTH]]: ends this program; the named one runs in its place. */
	public void xctl(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		Program program = program(environment, tags, operands);
		BridgeFacility facility = environment.getPrincipalFacility();
		// The facility must hold the COMMAREA and program before the throw, since nothing after it
		// in this method runs.
		facility.setNextCommArea(commArea(tags, operands));
		facility.setXCTLProgram(program);
		throw new ExitProgramException();
	}

	/**
	 * RETURN [TRANSID [COMMAREA [LENGTH]] [IMMEDIATE]]: ends this program; TRANSID (only from the
	 * program the task began with, else INVREQ) names the terminal's next transaction and the
	 * COMMAREA it gets.
	 */
	public void returnProgram(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("TRANSID");
		if (index >= 0) {
			// A level above 1 means this program was LINKed to; only the first level may name the
			// next transaction.
			if (environment.getProgramLevel() > 1) throw new TransactionException("RETURN TRANSID from a linked program", 16, 1);
			BridgeFacility facility = environment.getPrincipalFacility();
			facility.setNextTransactionId(ParameterParser.toString(operands[index]).trim(), tags.contains("IMMEDIATE"));
			facility.setNextCommArea(commArea(tags, operands));
		} else if (tags.contains("COMMAREA")) {
			throw new TransactionException("RETURN COMMAREA without TRANSID", 16, 2);
		}
		throw new ExitProgramException();
	}

	/**
	 * ABEND [ABCODE] [CANCEL] [NODUMP]: ends the task abnormally with the abend code; CANCEL
	 * passes over the abend handler.
	 */
	public void abend(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("ABCODE");
		String abcode = index < 0 ? null : ParameterParser.toString(operands[index]).trim();
		// Without ABCODE the message is just "ABEND " and the abend code is null.
		AbendException abend = new AbendException("ABEND " + (abcode == null ? "" : abcode), null, null, abcode, tags.contains("CANCEL"));
		// A dump is taken unless NODUMP is given.
		abend.setDump(!tags.contains("NODUMP"));
		throw abend;
	}
}
