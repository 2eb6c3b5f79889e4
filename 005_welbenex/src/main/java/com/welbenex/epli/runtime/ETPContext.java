package com.welbenex.epli.runtime;

import com.welbenex.ecs.exec.Context;
import com.welbenex.etp.transaction.api.BasicMappingSupport;
import com.welbenex.etp.transaction.api.Journal;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.Recovery;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;

/**
 * Allows access to the cobol runtime control blocks.
*/
public class ETPContext {
	/** The transaction environment this context is attached to, or null. */
	public TransactionEnvironment _transenv;
	/** The cobol runtime context. */
	public Context _cobcontext;
	/** The program control service obtained from the transaction environment, or null. */
	public ProgramControl _programControl;
	/** The journal service obtained from the transaction environment, or null. */
	public Journal _journal;
	/** The recovery service obtained from the transaction environment, or null. */
	public Recovery _recovery;
	/** The basic mapping support service obtained from the transaction environment, or null. */
	public BasicMappingSupport _basicMappingSupport;
	/** the name of the "program" in which the code executes */
	public String _programId;

	/**
	 * No args constructor
	 */
	public ETPContext() {
		_transenv = null;
		_cobcontext = null;
		_programControl = null;
		_journal = null;
		_recovery = null;
		_basicMappingSupport = null;	
		_programId = null;	
	}
	
	/**
	 * Always returns null.
	 */
	public static ETPContext Lnk(){
		return null;
	}

	/**
	 * set up the structures needed to access basic cobol.
	 * The passed context may change between calls, so the context in use is returned.
	 */
	public Context setup(Context _passContext) {
		// _cobcontext is first set to the passed context. A fresh Context is created only when
		// none was passed; otherwise the passed one is set up again with this program id.
		_cobcontext = _passContext;
		if (_cobcontext == null) {
			_cobcontext = new Context(_passContext, _programId, this);
		}
		else {
			_cobcontext.setupContext(_passContext, _programId, this);
		}
		
		// Only a passed context can supply a transaction environment; with null, the current
		// environment is kept.
		if (_passContext != null) {
			_setTransactionEnvironment((TransactionEnvironment)_passContext.getTransactionEnvironment());
		}
	
		return _cobcontext;
	}

	// attach to a transaction environment and obtain its services
	public void _setTransactionEnvironment(TransactionEnvironment environment) {
	
		// Attaching the same environment again, or a null one, is ignored, so services are
		// obtained once per environment.
		if (environment == _transenv || environment == null) {
			return;
		}
		
		// setup(null) makes sure a Context exists before the environment is handed to it at the
		// end. It does not recurse, because a null context attaches nothing.
		if (_cobcontext == null) {
			setup(null);
		}
		
		_transenv = environment;
		_programControl = _transenv.obtainServiceProgramControl(null);
		_journal = _transenv.obtainServiceJournal(null);
		_recovery = _transenv.obtainServiceRecovery(null);
		_basicMappingSupport = _transenv.obtainServiceBasicMappingSupport(null);
		_cobcontext.setTransactionEnvironment(_transenv);
	}
	
	public void _setProgramCalled(String programId) {
		_programId = programId;
		// Requires setup to have run, since _cobcontext is used directly.
		_cobcontext.setProgramCalled();
	}

	public void _setCommArea(CommArea commArea) {
		// Requires an attached transaction environment.
		_transenv.setCommArea(commArea);
	}
	
	/**
	 * Close any open cursors associated with this context.
	 */
	public void close() {
		// Requires setup to have run.
		if (_cobcontext.getExistingSqlContext() != null) {
			_cobcontext.getExistingSqlContext().getCursors().closeAll();
		}
	}
}
