package com.welbenex.epli.etppp;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;

import java.io.PrintStream;

//
// Parser actions class
//
public class EPLETPActions extends EPLETPActionsB
{
	// Constructor
	public EPLETPActions(PrintStream outputStream)
	{
		super();
		ppOut = outputStream;
		
		ErrorHandler.SourceReset();
	}
	
	@Override public Object visitNonPreprocessorInput(PLETP.NonPreprocessorInputContext ctx)
	{
		// The offset is taken before anything is printed, so the source-map entry points at the
		// start of this text.
		int newOffset = EPLICompiler.outCntr;
		String str = ctx.getText().trim();				// Trimmed version for comparison
		// passThru is true only while the pass-through children are visited.
		passThru = true;
		visit(ctx.passThrough());
		passThru = false;
		print(ctx.getText());					// Untrimmed version for output (preserve white space)
		
		// See if we need a source map entry here
		if(EPLICompiler.GenerateSMAP && str!=null && !str.isEmpty() && !str.matches(System.lineSeparator()))
			updateSourceToken(ctx.getStart(), newOffset);
		return null;
	}
}
