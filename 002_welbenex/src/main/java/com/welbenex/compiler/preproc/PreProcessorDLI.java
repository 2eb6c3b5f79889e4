package com.welbenex.compiler.preproc;

import com.welbenex.compiler.CompilerOptions;
import com.welbenex.compiler.CompilerSettings;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.dlipp.DLIPP;
import com.welbenex.epli.dlipp.DLIPPActions;
import com.welbenex.epli.dlipp.DLIPPT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * A by file name DLI preprocessor.  Pass in the file to preprocess, get back its output generated filename.
 * 
 */

public class PreProcessorDLI implements PreProcessor {

	private Charset InputCharset;
	private File OutputDirectory;

	/**
	 * The settings must hold a Charset and a File under these options, or the casts throw
	 * ClassCastException.
	 */
	public PreProcessorDLI(CompilerSettings settings) {
		InputCharset = (Charset) settings.getOption(CompilerOptions.InputCharset); 
		OutputDirectory = (File) settings.getOption(CompilerOptions.OutputDirectory); 
	}

	@Override
	public String process(String sourceFilePath) throws IOException {
		// A suffix of its own, so the DLI output does not overwrite the ETP stage's ".etppp".
		String CompilerStage = "dlipp";
		File tempGeneratedFile1 = null;
	 	PrintStream OutputStream = null;
	 	String preprocessedSource = "";
	 	
		ErrorHandler.Error(-1, null,  11, "PL/I DLI Preprocessing '" + "'...");
			
		CharStream in = CharStreams.fromFileName(sourceFilePath, InputCharset);

		DLIPPT pplexer = new DLIPPT(in);
		// Swaps ANTLR's console listener so lexer and parser errors go to ErrorHandler.
		pplexer.removeErrorListeners();
		pplexer.addErrorListener(ErrorHandler.INSTANCE);
		CommonTokenStream pptokens = new CommonTokenStream(pplexer);
		DLIPP ppparser = new DLIPP(pptokens);
		ppparser.removeErrorListeners();
		ppparser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree pptree = ppparser.compilationUnit();
		// Cuts at the first dot of the file name, so "lib.v2/prog.pli" gives "lib.v2/prog". A
		// name with no dot is kept whole.
		String[] parts = sourceFilePath.split("\\.(?=[^/\\\\]*$)");
		String CurrentBase = parts[0];
		// If there is no tree, no file is written and an empty string is returned.
		if (pptree != null) {
			// With "." the output sits beside the source. Otherwise only the file name is kept:
			// "lib/prog.pli" with "/tmp/out" gives "/tmp/out/prog.dlipp".
			if (OutputDirectory.getName().equals("."))
				preprocessedSource = CurrentBase + "." + CompilerStage;
			else {
				Path path = Paths.get(CurrentBase);
				String file = path.getFileName().toString();
				
				preprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + file + "." + CompilerStage;
			}
			tempGeneratedFile1 = new File(preprocessedSource);
			// If the file already exists this returns false, and FileOutputStream then truncates
			// it.
			tempGeneratedFile1.createNewFile();
			OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
			DLIPPActions preproc = new DLIPPActions(OutputStream);
			preproc.visit(pptree);
			// The file is flushed and closed before its name is returned, so the next stage reads
			// the complete output.
			OutputStream.flush();
			OutputStream.close();
			OutputStream = null;
		}
	    	
		return preprocessedSource;
	}
}
