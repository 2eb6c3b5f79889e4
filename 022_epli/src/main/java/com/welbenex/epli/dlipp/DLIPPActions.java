package com.welbenex.epli.dlipp;

import com.welbenex.epli.ErrorHandler;

import java.io.PrintStream;

//
// Parser actions class
//
public class DLIPPActions extends DLIPPBaseVisitor<Object>
{
	private PrintStream ppOut;

	// Constructor
	public DLIPPActions(PrintStream outputStream)
	{
		super();
		ppOut = outputStream;
		
		// Each new actions instance restarts the shared source tracking in ErrorHandler.
		ErrorHandler.SourceReset();
	}
	

	/**
	 * Children are visited first, then the node text is echoed unchanged.
	 */
	@Override public Object visitNonPreprocessorInput(DLIPP.NonPreprocessorInputContext ctx)
	{
		visit(ctx.passThrough());
		ppOut.print(ctx.getText());
		return null;
	}
	

	/**
	 * The directives (%LINE, %PUSH, ...) are for the compiler, so they are written unchanged.
	 */
	@Override public Object visitPreprocessorDirectives(DLIPP.PreprocessorDirectivesContext ctx)
	{
		ppOut.print(ctx.getText());
		return null;
	}

	/**
	 * EXEC statements print nothing here, so they do not appear in the output.
	 */
	@Override public Object visitExecStatement(DLIPP.ExecStatementContext ctx)
	{
		return null;
	}
}
