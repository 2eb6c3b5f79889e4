/*
 * Routes a task's terminal commands to a BMS controller. Commands built by the controller are
 * sent, received, purged or routed there, and any other command falls back to the inherited
 * facility. When the controller reports failure, by returning false or a null result, failure()
 * turns its current BMS status into a TransactionException and that exception is thrown.
 */
package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveCommand;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveResult;
import com.welbenex.etp.presentation.controller.bms.BMSRouteCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendCommand;
import com.welbenex.etp.presentation.controller.bms.BMSStatus;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * The principal facility of a task started from a terminal: its terminal commands run in the
 * terminal's BMS controller, whose presenter shows them.  A command the controller fails raises
 * the condition its status names.
 */
public class DefaultTerminalBridgeFacility extends DefaultBridgeFacility implements TerminalBridgeFacility
{
	private final BMSController controller;
	private final TerminalInfo terminalInformation = new TerminalInfo();

	public DefaultTerminalBridgeFacility(String applId, String systemId, String terminalId, String userId,
			String transactionId, BMSController controller)
	{
		// Passes a fixed "TD" and null or 0 for the base constructor's other trailing arguments.
		super(applId, systemId, terminalId, userId, transactionId, null, null, "TD", 0, null);
		this.controller = controller;
	}

	public BMSController getController()
	{
		return controller;
	}

	public TerminalInfo getTerminalInformation()
	{
		return terminalInformation;
	}

	public int getCursorPosition()
	{
		return controller.getCursorPosition();
	}

	public char getAID()
	{
		return controller.getAID();
	}

	/** The BMS form of the command where the controller has one, else the facility's own. */
	@Override
	public BridgeCommand createBridgeCommand(int commandId)
	{
		// The controller's result is used only when it is not null; it must be a BridgeCommand, or
		// the cast throws ClassCastException.
		Object command = BMSController.createBMSCommand(commandId);
		return command != null ? (BridgeCommand) command : super.createBridgeCommand(commandId);
	}

	private TransactionException failure()
	{
		BMSStatus status = controller.getBMSStatus();
		// An abend code takes precedence: the exception then carries the abend code, the message
		// and the first response code. Otherwise it carries the message and both response codes.
		if (status.getAbendCode() != null)
			return new TransactionException(status.getAbendCode(), status.getStatusMessage(), status.getResponseCode());
		return new TransactionException(status.getStatusMessage(), status.getResponseCode(), status.getResponseCode2());
	}

	@Override
	public BridgeCommandResult send(BridgeSendCommand command)
	{
		if (!(command instanceof BMSSendCommand)) return super.send(command);
		if (!controller.send((BMSSendCommand) command)) throw failure();
		// A send returns no data, only the controller's AID and cursor position after the send.
		return new BridgeCommandResult(null, getAID(), getCursorPosition());
	}

	@Override
	public BridgeCommandResult receive(BridgeReceiveCommand command)
	{
		if (!(command instanceof BMSReceiveCommand)) return super.receive(command);
		BMSReceiveResult result = controller.receive((BMSReceiveCommand) command);
		if (result == null) throw failure();
		return result;
	}

	public boolean purgeMessage()
	{
		// Returns true only on success; a false from the controller becomes an exception.
		if (!controller.purgeMessage()) throw failure();
		return true;
	}

	public boolean route(BridgeRouteCommand command)
	{
		// The command must be a BMSRouteCommand, or the cast throws ClassCastException.
		if (!controller.route((BMSRouteCommand) command)) throw failure();
		return true;
	}
}
