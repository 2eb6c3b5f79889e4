package com.welbenex.ecd.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command <code>com.welbenex.ecd.ui.commands.buildOnSave</code>: turns building on save on or
 * off (the command's toggle state, read by the editor when it saves).
 */
public class BuildOnSaveHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Only flips the command's stored toggle state; the editor reads that state when it saves.
		HandlerUtil.toggleCommandState(event.getCommand());
		return null;
	}
}
