package com.welbenex.epli.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.Vector;

//----------------------------------------------------------------------------
//Invokes the epli.jar compiler from this plugin.
//----------------------------------------------------------------------------
public class EPLICompilerNative
//----------------------------------------------------------------------------
{
    private static final String COMPILER_NATIVE_LIBRARY = "EPLICompilerNative";
    private static class StreamGobbler extends Thread
    {
        InputStream stream;
        String type;

        StreamGobbler(final InputStream stream, final String type)
        {
            this.stream = stream;
            this.type = type;
        }

        @Override
        public void run()
        {
            try {
                final InputStreamReader streamReader = new InputStreamReader(this.stream);
                final BufferedReader reader = new BufferedReader(streamReader);
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

	// Layout of the array returned by compile()
    public static final int ARRAY_SIZE = 4 ;
	public static final int INDEX_DEPENDENCY = 0 ;
	public static final int INDEX_ERROR = 1 ;
	public static final int INDEX_OUTPUT = 2 ;
	public static final int INDEX_MAIN = 3 ;

    static
    {
        // Failure to load the native library is ignored because compile() always runs the jar
        // through a separate java process.
        try {
        	// Fails unless java.library.path contains the EPLICompilerNative library
            System.loadLibrary(COMPILER_NATIVE_LIBRARY);
        } catch (final Throwable t) {
            // Ignored; compilation goes through the epli.jar compiler
        }
    }

	//----------------------------------------------------------------------------
    // Runs the epli.jar compiler on _src_ with the given epli compiler options.
    // _options_ may be null. Returns null on failure, otherwise an array whose
    // elements are interpreted as follows:
	// [INDEX_DEPENDENCY] = dependency list
	// [INDEX_ERROR]      = error list
	// [INDEX_OUTPUT]     = output list (Java output files)
	// [INDEX_MAIN]       = main name
    //----------------------------------------------------------------------------
    public static String[][] compile(final String src, String options, final String[] envp)
    //----------------------------------------------------------------------------
	{
		final List<String> results = new Vector<String>() ;
		if (src == null)
			return null ;
		if (options == null)
			options = "" ;

		int rc = -1 ;

		// Invoke jar file
		String cmd = EPLIPlugin.getPluginDir() + File.separatorChar + "elastic_pli" + File.separatorChar + "epli.jar"; //$NON-NLS-1$
		// Put quotes around command if EPLI is in a directory that contains spaces
		if (cmd != null && cmd.length() > 0 && cmd.charAt(0) != '\"' && cmd.indexOf(' ') >= 0)
			cmd = "\"" + cmd + "\"" ;
		cmd = "java -Dfile.encoding=UTF-8 -jar " + cmd;
		rc = execEpli(src, options, results, cmd, envp);
		// Any non-zero exit code, or -1 when the process could not be run, is reported as failure
		// with a null result.
		if (rc != 0)
			return null ;

		// Parse result list into fields
		final int n = results.size() ;
		final String[] dependArray = null ;
		final String[] errArray = null ;
		final String[] outputArray = null ;
		final Vector<String> depend = new Vector<String>() ;
		final Vector<String> err = new Vector<String>() ;
		final Vector<String> output = new Vector<String>() ;
		String main = null ;

		// Get PLI file name in case anything matches
		String pname = src ;
		try
		{
			// A quoted source name is unquoted so that a dependency line naming the source itself
			// can be recognised and left out.
			if (pname.charAt(0) == '\"')
				pname = pname.substring(1, pname.length() - 1) ;
		}
		catch (Exception e)
		{
		}

		// Fill dependency, error, main method and output file fields
		for (int i = 0; i < n; i++)
		{
			final Object oentry = results.get(i);
			String entry = null;
			if (oentry instanceof String) {
				entry = (String) oentry;
			} else if (oentry instanceof byte[]) {
				entry = new String((byte[])oentry);
			} else if (oentry instanceof char[]) {
				entry = new String((char[])oentry);
			} else {
				entry = oentry.toString();
			}

			// Every useful line is one type character followed by a value, so lines of length 0 or
			// 1 are skipped.
			if( entry == null || entry.length() <= 1 )
			{
				continue;
			}
			char type = entry.charAt(0);
			// For example, "<a.inc" becomes a dependency entry "a.inc", while a line with no
			// recognised prefix is dropped.
			entry = entry.substring(1);
			switch( type ){
				case '<' :
					// Duplicate dependencies and the source file itself are left out.
					if( !pname.equals(entry) && !depend.contains(entry))
						depend.addElement(entry);
					break;
				case '>' :
					if( entry.endsWith(".java") )
						output.addElement(entry);
					break;
				case '!' :
					err.addElement(entry);
					break;
				case '*' :
					main = entry;
					break;
				default :
					// Ignore
			}
		}

		// Lists with no entries stay null instead of empty arrays, while INDEX_MAIN is always a
		// one-element array that may hold null.
		final String[][] fieldArray = new String[ARRAY_SIZE][] ;

		// DEPENDENCY
		int len = depend.size() ;
		if (len > 0)
		{
			fieldArray[INDEX_DEPENDENCY] = new String[len] ;
			depend.copyInto(fieldArray[INDEX_DEPENDENCY]) ;
		}
		// ERROR
		len = err.size() ;
		if (len > 0)
		{
			fieldArray[INDEX_ERROR] = new String[len] ;
			err.copyInto(fieldArray[INDEX_ERROR]) ;
		}
		// OUTPUT
		len = output.size() ;
		if (len > 0)
		{
			fieldArray[INDEX_OUTPUT] = new String[len] ;
			output.copyInto(fieldArray[INDEX_OUTPUT]) ;
		}
		// MAIN
		fieldArray[INDEX_MAIN] = new String[] {main} ;
		return fieldArray ;
	}

	//----------------------------------------------------------------------------
	private static int execEpli(final String src, final String options, final List<String> results,
			String compiler, final String[] envp)
	//----------------------------------------------------------------------------
	{
		ensureExecutable(compiler);
		// A random UUID in the file name keeps parallel compiles from writing over each other's
		// results.
		final String resultfile = System.getProperty("java.io.tmpdir") + File.separator + "epli-compiler-results-" + UUID.randomUUID() + ".txt";
		// Quote the result file only on the command line; it is read back unquoted
		String quotedResultfile = resultfile ;
		if (resultfile.charAt(0) != '\"' && resultfile.indexOf(' ') >= 0)
			quotedResultfile = "\"" + resultfile + "\"" ;
		compiler += " -eclipse " + quotedResultfile + " " + options + " " + src ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final Runtime rt = Runtime.getRuntime();
		int rc = 0 ;	// return code
		try
		{
			final Process p = rt.exec(splitCommand(compiler), envp) ;
			final StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
			final StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT");
			errorGobbler.start();
			outputGobbler.start();
			// The results file is read only after the process has exited, so the compiler has
			// finished writing it.
			rc = p.waitFor() ;

			// Copy results
			final File file = new File(resultfile);
			final Scanner scanner = new Scanner(file);
			while (scanner.hasNextLine())
			{
				results.add(scanner.nextLine());
			}
			scanner.close();

			// The file is deleted only if it was read without error; an exception leaves it in the
			// temp directory.
			file.delete();
		}
		catch (final Throwable t)
		{
			t.printStackTrace() ;
			rc = -1 ;
		}
		return rc ;
	}

	// Splits a command line on whitespace, keeping double-quoted parts together without the quotes.
	private static String[] splitCommand(final String command) {
		final List<String> args = new Vector<String>();
		final StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (final char c : command.toCharArray()) {
			if (c == '\"') {
				quoted = !quoted;
				inArg = true;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (inArg) {
					args.add(arg.toString());
					arg.setLength(0);
					inArg = false;
				}
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		if (inArg)
			args.add(arg.toString());
		return args.toArray(new String[args.size()]);
	}

	private static void ensureExecutable(final String compiler) {
		final File executable = new File(compiler);
		if (executable.exists()) {
			if (!executable.canExecute()) {
				try {
					executable.setExecutable(true);
				} catch (final SecurityException e) {
				}
			}
		}
	}
}
