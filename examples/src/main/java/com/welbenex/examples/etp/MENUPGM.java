package com.welbenex.examples.etp;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.BasicMappingSupport;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.AIDException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

/*
 * Example: a pseudo-conversational transaction (MENU), written the way the transaction
 * preprocessor's generated code calls the services.
 *
 *     IF EIBCALEN = 0
 *        EXEC CICS SEND MAP('MENUMAP') MAPSET('MENUSET') MAPONLY ERASE END-EXEC
 *     ELSE
 *        EXEC CICS RECEIVE MAP('MENUMAP') MAPSET('MENUSET') INTO(MENUMAPI) END-EXEC
 *        IF EIBAID = DFHPF3
 *           EXEC CICS SEND TEXT FROM('GOODBYE') ERASE END-EXEC
 *           EXEC CICS RETURN END-EXEC
 *        MOVE 'HELLO, ' NAMEI TO MSGO
 *        EXEC CICS SEND MAP('MENUMAP') MAPSET('MENUSET') FROM(MENUMAPO) DATAONLY END-EXEC
 *     EXEC CICS RETURN TRANSID('MENU') COMMAREA(WS-STATE) END-EXEC.
 *
 * Run: java -cp <class path> com.welbenex.etp.transaction.web.TransactionServer
 * (examples/src/main/resources on the class path), then open http://127.0.0.1:8080/?transid=MENU
 */
public class MENUPGM implements Linkable
{
	/** MENUMAPI/MENUMAPO: 12 bytes TIOA prefix, NAME (L, A, 10 bytes), MSG (L, A, 40 bytes). */
	private final Variable menumap = new Variable("X(68)", " ");
	/**
	 * Returned as the COMMAREA, so the next input arrives with length 1 and takes the receive
	 * branch.
	 */
	private final Variable wsState = new Variable("X(1)", "1");

	private void exec(String verb, TransactionEnvironment env, String[] tags, Object[] operands)
	{
		BasicMappingSupport bms = env.obtainServiceBasicMappingSupport(null);
		ProgramControl pc = env.obtainServiceProgramControl(null);
		TransactionTags transactionTags = TransactionTags.valueOf(tags);
		switch (verb) {
		case "sendMap": bms.sendMap(env, transactionTags, operands); break;
		case "receiveMap": bms.receiveMap(env, transactionTags, operands); break;
		case "sendText": bms.sendText(env, transactionTags, operands); break;
		default: pc.returnProgram(env, transactionTags, operands); break;
		}
	}

	public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
	{
		// A first entry has no COMMAREA, or an empty one: only the map is sent.
		if (commArea == null || commArea.getLength() == 0) {
			exec("sendMap", env, new String[] { "MAP", "MAPSET", "MAPONLY", "ERASE" }, new Object[] { "MENUMAP", "MENUSET", null, null });
		} else {
			// The AID from the environment, replaced by the key an AIDException reports.
			char eibaid = env.getAID();
			try {
				exec("receiveMap", env, new String[] { "MAP", "MAPSET", "INTO" }, new Object[] { "MENUMAP", "MENUSET", menumap });
			} catch (AIDException e) {
				eibaid = e.getAID();
			} catch (TransactionException e) {
				// MAPFAIL: nothing entered, the greeting stays empty
			}
			// '3' stands for PF3 here.
			if (eibaid == '3') {
				exec("sendText", env, new String[] { "FROM", "ERASE" }, new Object[] { "GOODBYE", null });
				exec("return", env, new String[0], new Object[0]);
			}
			byte[] map = menumap.toByteArray();
			// Layout: 12-byte prefix, NAME length at 12-13, attribute at 14, data at 15-24; MSG
			// length at 25-26, attribute at 27, data at 28-67.
			String name = new String(map, 15, 10).trim();
			// Padded to 40 characters: "HELLO, ANN" followed by 30 spaces. Only 40 bytes are
			// copied.
			byte[] msg = String.format("%-40s", "HELLO, " + name).getBytes();
			System.arraycopy(msg, 0, map, 28, 40);
			// Clears NAME's attribute byte before the map goes back.
			map[14] = 0;
			menumap.fromByteArray(map);
			exec("sendMap", env, new String[] { "MAP", "MAPSET", "FROM", "DATAONLY" }, new Object[] { "MENUMAP", "MENUSET", menumap, null });
		}
		exec("return", env, new String[] { "TRANSID", "COMMAREA" }, new Object[] { "MENU", wsState });
	}
}
