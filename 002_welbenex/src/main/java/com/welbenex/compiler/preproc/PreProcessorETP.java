/*
 * Runs the ETP preprocessing stage on one source file: the file is read with the configured
 * charset, lexed and parsed by PLETPT and PLETP, and the resulting tree is visited by
 * EPLETPActions, which is handed a stream on a new ".etppp" file. The output file is placed beside
 * the source when the output directory is "." and in that directory otherwise. process returns the
 * path of that file, or "" when no tree was produced.
 */
package com.welbenex.compiler.preproc;

import com.welbenex.compiler.CompilerOptions;
import com.welbenex.compiler.CompilerSettings;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.etppp.EPLETPActions;
import com.welbenex.epli.etppp.PLETP;
import com.welbenex.epli.etppp.PLETPT;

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

public class PreProcessorETP implements PreProcessor {

	private boolean UseStdinAsInput;
	private Charset InputCharset;
	private File OutputDirectory;
	private int FixedWidth;

	
	public PreProcessorETP(CompilerSettings settings) {

		UseStdinAsInput = settings.hasOption(CompilerOptions.UseStdinAsInput);
		InputCharset = (Charset) settings.getOption(CompilerOptions.InputCharset); 
		// The value is unboxed from Integer, so if getOption returned null here the constructor
		// would throw NullPointerException.
		FixedWidth = (Integer) settings.getOption(CompilerOptions.FixedWidth); 
		OutputDirectory = (File) settings.getOption(CompilerOptions.OutputDirectory); 
	}

	@Override
	public String process(String sourceFilePath) throws IOException {
		// ".etppp" marks this stage's output; the DLI stage that may follow writes ".dlipp".
		String CompilerStage = "etppp";
		File tempGeneratedFile1 = null;
		PrintStream OutputStream = null;
		String preprocessedSource = "";

		ErrorHandler.Error(-1, null,  11, "PL/I ETP Preprocessing '" + "'...");

		CharStream in = CharStreams.fromFileName(sourceFilePath, InputCharset);

		PLETPT pplexer = new PLETPT(in);
		// The default ANTLR console listener is replaced, so lexer and parser errors both go to
		// the shared ErrorHandler instead of being printed on their own.
		pplexer.removeErrorListeners();
		pplexer.addErrorListener(ErrorHandler.INSTANCE);
		CommonTokenStream pptokens = new CommonTokenStream(pplexer);
		PLETP ppparser = new PLETP(pptokens);
		ppparser.removeErrorListeners();
		ppparser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree pptree = ppparser.compilationUnit();
		// Splits at the first dot of the file name: "src.v1/app.pli" gives "src.v1/app", and a name
		// with no dot stays whole.
		String[] parts = sourceFilePath.split("\\.(?=[^/\\\\]*$)");
		String CurrentBase = parts[0];
		// With no tree, nothing is written and the "" set above is returned, which callers see as
		// no output file.
		if (pptree != null) {
			// getName is the last element of the directory path, so both "." and "x/." keep the
			// output beside the source: "src/app.pli" gives "src/app.etppp", while with "/tmp/out"
			// it becomes "/tmp/out/app.etppp".
			if (OutputDirectory.getName().equals("."))
				preprocessedSource = CurrentBase + "." + CompilerStage;
			else {
				Path path = Paths.get(CurrentBase);
				String file = path.getFileName().toString();

				// getCanonicalPath resolves a relative output directory against the working
				// directory and may throw IOException, which process passes on.
				preprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + file + "." + CompilerStage;
			}
			tempGeneratedFile1 = new File(preprocessedSource);
			// If the file already exists, createNewFile returns false and the FileOutputStream
			// below truncates it, so a previous run's output is replaced.
			tempGeneratedFile1.createNewFile();
			OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
			EPLETPActions preproc = new EPLETPActions(OutputStream);
			preproc.visit(pptree);
			// Flushing and closing after the visit makes whatever EPLETPActions printed reach the
			// file before its path is returned.
			OutputStream.flush();
			OutputStream.close();
			OutputStream = null;
		}

		return preprocessedSource;
	}
}
