package com.welbenex.compiler.preproc;

import com.welbenex.compiler.CompilerOptions;
import com.welbenex.compiler.CompilerSettings;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.MarginsInputStream;
import com.welbenex.epli.mpp.EPLPPhase1;
import com.welbenex.epli.mpp.EPLPPhase2;
import com.welbenex.epli.mpp.PLP;
import com.welbenex.epli.mpp.PLPT;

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
 * A by file name EPL preprocessor.  Pass in the file to preprocess, get back its output generated filename.
 * 
 */

public class PreProcessorMPP implements PreProcessor {

	private boolean UseStdinAsInput;
	private Charset InputCharset;
	private File OutputDirectory;
	private int FixedWidth;
	
	/**
	 * FixedWidth is unboxed into an int, so a null value there throws NullPointerException.
	 * InputCharset and OutputDirectory must be a Charset and a File.
	 */
	public PreProcessorMPP(final CompilerSettings settings) {

		UseStdinAsInput = settings.hasOption(CompilerOptions.UseStdinAsInput);
		InputCharset = (Charset) settings.getOption(CompilerOptions.InputCharset); 
		FixedWidth = (Integer) settings.getOption(CompilerOptions.FixedWidth); 
		OutputDirectory = (File) settings.getOption(CompilerOptions.OutputDirectory); 
	}

	@Override
	public String process(String sourceFilePath) throws IOException {
		
		File tempGeneratedFile1 = null;
	 	PrintStream OutputStream = null;
	 	String preprocessedSource = "";

	 	// The source is read through MarginsInputStream with FixedWidth and the input charset,
	 	// from stdin or from the file.
	 	CharStream in = null;
	 	
		// read from stdin or a file?
	 	if (UseStdinAsInput) {			
			in = CharStreams.fromStream(new MarginsInputStream(System.in, InputCharset, FixedWidth, EPLICompiler.MODES.INSOURCELISTING));
	 	} else {
			in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, FixedWidth, EPLICompiler.MODES.INSOURCELISTING));
	 	}

	 	// This stage's output ends in ".mpp", unlike the ".etppp" and ".dlipp" of the ETP and DLI stages.
	 	String CompilerStage = "mpp";
	 	// Lex/Parse/PreProcess step
		ErrorHandler.Error(-1, null,  11, "PL/I Macro Preprocessing '" + "'...");
		PLPT pplexer = new PLPT(in);
		// Lexer and parser errors go to ErrorHandler rather than ANTLR's console listener.
		pplexer.removeErrorListeners();
		pplexer.addErrorListener(ErrorHandler.INSTANCE);
		CommonTokenStream pptokens = new CommonTokenStream(pplexer);
		PLP ppparser = new PLP(pptokens);
		ppparser.removeErrorListeners();
		ppparser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree pptree = ppparser.compilationUnit();
		// The output name comes from sourceFilePath even when the source was read from stdin. It
		// is cut at the first dot of its file name: "lib.v2/prog.pli" gives "lib.v2/prog".
		String[] parts = sourceFilePath.split("\\.(?=[^/\\\\]*$)");
		String CurrentBase = parts[0];
		if (pptree != null) {

			// With "." the output is written beside the source. Otherwise it becomes, for example,
			// "/tmp/out/prog.mpp".
			if (OutputDirectory.getName().equals("."))
				preprocessedSource = CurrentBase + "." + CompilerStage;
			else {
				Path path = Paths.get(CurrentBase);
				String file = path.getFileName().toString();
			
				preprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + file + "." + CompilerStage;
			}
			tempGeneratedFile1 = new File(preprocessedSource);
			// An existing file is not an error; FileOutputStream below truncates it.
			tempGeneratedFile1.createNewFile();
			OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
			// Two passes over one tree. Phase 1 must run first because phase 2 is built from the
			// statementLabels it returns, and only phase 2 writes to the stream.
			EPLPPhase1 ppphase1 = new EPLPPhase1();
			Object statementLabels = ppphase1.visit(pptree);
			EPLPPhase2 ppphase2 = new EPLPPhase2(statementLabels, OutputStream);
			ppphase2.visit(pptree);
			// Flushed and closed so the returned file is complete when the next stage opens it.
			OutputStream.flush();
			OutputStream.close();
		}
			    	
		return preprocessedSource;
	}
}
