package com.welbenex.ecd.ui.handlers;

/**
 * A handler that generates code for a chosen database system.
 */
public interface IGenerateHandler {
	/**
	 * Chooses the database system the generated code is written for.
	 */
	void setDbms(String dbms);

	void setUseVarchar(boolean useVarchar);
}
