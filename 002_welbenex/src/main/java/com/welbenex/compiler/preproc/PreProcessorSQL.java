/*
 * Runs the SQL preprocessing stage on one PL/I source file in two passes. First the shared
 * compiler parses the file and records its symbols; then the file is read again from disk and
 * parsed with the SQL lexer and parser, PLSQLT and PLSQL. The resulting tree is visited by
 * EPLSQLActions, which is given a stream on a ".sqlpp" output file and the compiler's symbol
 * table. That order matters, because the table must already be filled when it is handed to the
 * visitor. The output path is returned, or "" when no tree was produced.
 */
package com.welbenex.compiler.preproc;

import com.welbenex.compiler.CompilerOptions;
import com.welbenex.compiler.CompilerPLI;
import com.welbenex.compiler.CompilerSettings;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.sqlpp.EPLSQLActions;
import com.welbenex.epli.sqlpp.PLSQL;
import com.welbenex.epli.sqlpp.PLSQLT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * A by file name SQL preprocessor.  Pass in the file to preprocess, get back its output generated filename.
 * 
 */

public class PreProcessorSQL implements PreProcessor {

	private Charset InputCharset;
	private File OutputDirectory;
	/**
	 * Shared with the caller; the symbol table built by its parse is read later in process, so one
	 * instance carries state from the first pass to the second.
	 */
	private final CompilerPLI compiler;
	
	public PreProcessorSQL(CompilerSettings settings, final CompilerPLI compiler) {
		InputCharset = (Charset) settings.getOption(CompilerOptions.InputCharset); 
		OutputDirectory = (File) settings.getOption(CompilerOptions.OutputDirectory); 
		this.compiler = compiler;
	}

	@Override
	public String process(final String sourceFilePath) throws Exception {
		// Its own ".sqlpp" suffix keeps this stage's file apart from the other preprocessors'
		// outputs for the same base name.
		final String CompilerStage = "sqlpp";
		File tempGeneratedFile1 = null;
	 	PrintStream OutputStream = null;
	 	String preprocessedSource = "";
	 	
		ErrorHandler.Error(-1, null,  11, "PL/I SQL Preprocessing '" + "'...");
	
		// The tree from the compiler's parse below is used only to record symbols; the SQL grammar
		// needs its own tree, so the file is read a second time.
		ErrorHandler.Error(-1, null,  11, "PL/I SQL Preprocessing Symbol Table'...");
		// Parse the source
		ParseTree tree = compiler.parseTree(sourceFilePath);
		// Parse the symbols
		compiler.parseSymbols(tree, sourceFilePath);
		
		// Reparse for our needs
		CharStream in;
		in = CharStreams.fromFileName(sourceFilePath, InputCharset);
		PLSQLT pplexer = new PLSQLT(in);
		// Both the SQL lexer and the SQL parser report to ErrorHandler.INSTANCE in place of
		// ANTLR's default console listener.
		pplexer.removeErrorListeners();
		pplexer.addErrorListener(ErrorHandler.INSTANCE);
		CommonTokenStream pptokens = new CommonTokenStream(pplexer);
		PLSQL ppparser = new PLSQL(pptokens);
		ppparser.removeErrorListeners();
		ppparser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree pptree = ppparser.compilationUnit();
		// Cuts the path at the first dot of its file name: "app.v2/acct.pli" gives "app.v2/acct".
		String[] parts = sourceFilePath.split("\\.(?=[^/\\\\]*$)");
		String CurrentBase = parts[0];
		if (pptree != null) {
			// "db/acct.pli" with output directory "." gives "db/acct.sqlpp"; with "out" it gives
			// the canonical path of out followed by the separator and "acct.sqlpp".
			if (OutputDirectory.getName().equals("."))
				preprocessedSource = CurrentBase + "." + CompilerStage;
			else {
				Path path = Paths.get(CurrentBase);
				String file = path.getFileName().toString();
				
				preprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + file + "." + CompilerStage;
			}
			tempGeneratedFile1 = new File(preprocessedSource);
			// An existing file is not an error: createNewFile then returns false and the
			// FileOutputStream truncates it.
			tempGeneratedFile1.createNewFile();
			OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
			// getSymbolTable is read only now, after the parse and parseSymbols calls at the start
			// of process have filled it.
			EPLSQLActions preproc = new EPLSQLActions(OutputStream, compiler.getSymbolTable());
			preproc.visit(pptree);
			OutputStream.flush();
			OutputStream.close();
			OutputStream = null;
		}
	    	
		// Any exception from the compiler passes or from file I/O leaves process through its
		// throws clause instead of producing a path.
		return preprocessedSource;
	}
}
