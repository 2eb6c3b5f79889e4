package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

/**
 * An online program: what LINK, XCTL and a starting transaction call.
 */
public interface Linkable
{
	/**
	 * Runs once on a fresh instance for each link; RETURN or XCTL may end it with
	 * ExitProgramException.
	 */
	public void link(TransactionEnvironment transactionEnvironment, CommArea commArea,
			BridgeFacility facility, Environment environment);
}
