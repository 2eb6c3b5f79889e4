/*
 * Holds one value per CompilerOptions key in an EnumMap. The constructor fills it with defaults,
 * and parseCommandLine or setOption overwrite them. Callers read with getOption and cast to the
 * type the key was stored with. parseCommandLine consumes the leading dash arguments and returns
 * where the file names start. sanityCheck then creates the output directory when absent, and usage
 * only prints help to standard error.
 */
package com.welbenex.compiler;

import com.welbenex.epli.ErrorHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings of a CompilerPLI run. parseCommandLine reads the same option spellings as
 * EPLI.Process; every option has a value from the start, so getOption never needs a null test
 * where the callers unbox it.
 */
public class CompilerSettings {

	/**
	 * Options that take the following argument as their value; any option not listed here never
	 * consumes one. Some, such as locale or maxloops, are consumed and then ignored by the switch.
	 */
	private static final String[] VALUEOPTIONS = {"eclipse", "out:dir", "out:package", "listing:dir", "source:incpath",
		"source:margins", "source:system", "source:charset", "source:fixed", "classpath", "javac", "jar", "java", "locale",
		"msglocale", "run:args", "run:dir", "run:port", "copyright", "deletetemp", "maxloops", "xfd"};

	private final EnumMap<CompilerOptions, Object> options = new EnumMap<>(CompilerOptions.class);

	/**
	 * Gives defaults for most keys; ClassPath, ExecuteDirectory, MainClass and UseStdinAsInput get
	 * no entry, so getOption returns null for them until they are set.
	 */
	public CompilerSettings() {
		options.put(CompilerOptions.ClassFiles, new Vector<String>());
		options.put(CompilerOptions.JarFiles, new Vector<String>());
		options.put(CompilerOptions.ExecuteArgs, new Vector<String>());
		options.put(CompilerOptions.ExecuteEnvs, new Vector<String>());
		options.put(CompilerOptions.ExecuteProperties, new Properties());
		options.put(CompilerOptions.Debugging, false);
		options.put(CompilerOptions.ExecuteDebug, false);
		options.put(CompilerOptions.ExecuteProgram, false);
		options.put(CompilerOptions.ExecuteSuspend, false);
		options.put(CompilerOptions.ExecutePort, 8000);
		options.put(CompilerOptions.GenerateClass, false);
		options.put(CompilerOptions.GenerateJar, false);
		options.put(CompilerOptions.PreprocessMacro, false);
		options.put(CompilerOptions.PreprocessSQL, false);
		options.put(CompilerOptions.PreprocessETP, false);
		options.put(CompilerOptions.PreprocessDLI, false);
		options.put(CompilerOptions.FixedWidth, 0);
		options.put(CompilerOptions.InputCharset, Charset.defaultCharset());
		options.put(CompilerOptions.OutputDirectory, new File("."));
		options.put(CompilerOptions.JavaC, "javac");
		options.put(CompilerOptions.Jar, "jar");
		options.put(CompilerOptions.Java, "java");
		options.put(CompilerOptions.CurrentPackageName, "");
	}

	/**
	 * Returns the stored object; callers cast it to the type put under that key by the constructor
	 * or parseCommandLine.
	 */
	public Object getOption(CompilerOptions option) {
		return options.get(option);
	}

	public void setOption(CompilerOptions option, Object value) {
		options.put(option, value);
	}

	/**
	 * True when the option is set to anything but null or false.
	 */
	public boolean hasOption(CompilerOptions option) {
		Object value = options.get(option);
		// Only null and Boolean.FALSE count as unset: FixedWidth with its default 0, the empty
		// vectors and ExecutePort 8000 all count as set.
		return value != null && !Boolean.FALSE.equals(value);
	}

	/**
	 * Reads the options at the front of args and returns the index of the first file name.
	 * Options this compiler has no setting for are left to EPLI.Process.
	 */
	@SuppressWarnings("unchecked")
	public int parseCommandLine(String[] args) {
		int i = 0;
		// Scanning stops at the first argument that is null or does not begin with "-"; everything
		// from there on is left to the caller.
		while (i < args.length && args[i] != null && args[i].startsWith("-")) {
			// The leading dash is dropped and the rest lower-cased, so -OUT:DIR and -out:dir are
			// the same option.
			String opt = args[i++].substring(1).toLowerCase();
			String value = null;
			// A value is taken only for a listed option, and only when a next argument exists that
			// is not itself an option; otherwise value stays null. For example
			// {"-out:dir","gen","-trace","a.pli"} sets OutputDirectory to gen, sets Debugging and
			// returns 3.
			if (i < args.length && Arrays.asList(VALUEOPTIONS).contains(opt) && !args[i].startsWith("-")) {
				value = args[i++];
			}
			switch (opt) {
			case "out:class": setOption(CompilerOptions.GenerateClass, true); break;
			case "out:java": setOption(CompilerOptions.GenerateClass, false); break;
			// -out:jar and -out:run also set GenerateClass, as -out:class does.
			case "out:jar": setOption(CompilerOptions.GenerateClass, true); setOption(CompilerOptions.GenerateJar, true); break;
			case "out:run": setOption(CompilerOptions.GenerateClass, true); setOption(CompilerOptions.ExecuteProgram, true); break;
			case "out:dir": setOption(CompilerOptions.OutputDirectory, new File(value)); break;
			case "out:package": setOption(CompilerOptions.CurrentPackageName, value); break;
			case "source:charset": setOption(CompilerOptions.InputCharset, Charset.forName(value)); break;
			case "source:fixed": setOption(CompilerOptions.FixedWidth, Integer.parseInt(value)); break;
			case "source:stdin": setOption(CompilerOptions.UseStdinAsInput, true); break;
			case "pp:macro": setOption(CompilerOptions.PreprocessMacro, true); break;
			case "pp:nomacro": setOption(CompilerOptions.PreprocessMacro, false); break;
			case "ppsql": case "sql": case "sql:all": setOption(CompilerOptions.PreprocessSQL, true); break;
			case "ppetp": setOption(CompilerOptions.PreprocessETP, true); break;
			case "ppdli": setOption(CompilerOptions.PreprocessDLI, true); break;
			case "classpath": setOption(CompilerOptions.ClassPath, value); break;
			case "javac": setOption(CompilerOptions.JavaC, value); break;
			case "jar": setOption(CompilerOptions.Jar, value); break;
			case "java": setOption(CompilerOptions.Java, value); break;
			// Splits on runs of spaces and adds to the arguments already collected, so repeated
			// -run:args options accumulate.
			case "run:args": ((Vector<String>) getOption(CompilerOptions.ExecuteArgs)).addAll(Arrays.asList(value.split(" +"))); break;
			case "run:dir": setOption(CompilerOptions.ExecuteDirectory, new File(value)); break;
			case "run:port": setOption(CompilerOptions.ExecutePort, Integer.parseInt(value)); break;
			case "executedebug": setOption(CompilerOptions.ExecuteDebug, true); break;
			case "executesuspend": setOption(CompilerOptions.ExecuteSuspend, true); break;
			case "trace": setOption(CompilerOptions.Debugging, true); break;
			// Unknown options are ignored without a message.
			default: break;
			}
		}
		return i;
	}

	/**
	 * Makes sure the output directory exists.
	 */
	public void sanityCheck() {
		File dir = (File) getOption(CompilerOptions.OutputDirectory);
		// An existing directory is left as it is. When the path is missing and can't be created,
		// for example because a file holds that name, the failure is reported through
		// ErrorHandler.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			ErrorHandler.Error(16, (String) null, 0, 0, 107, dir.getPath());
		}
	}

	/**
	 * Prints how to start the compiler; the caller ends the run with rc.
	 */
	public void usage(int rc) {
		// Writes to standard error and returns; rc is only printed.
		System.err.println("Usage: java com.welbenex.compiler.CompilerPLI [options] file.pli ...");
		System.err.println("  -out:java | -out:class | -out:jar | -out:run   what to build (default: Java source)");
		System.err.println("  -out:dir <dir>  -out:package <name>             where the output goes");
		System.err.println("  -pp:macro  -ppsql  -ppetp  -ppdli                 run the pre-processors");
		System.err.println("  -classpath <path>  -javac <cmd>  -jar <cmd>  -java <cmd>");
		System.err.println("  -run:args <args>  -run:dir <dir>  -run:port <n>  -executedebug");
		System.err.println("  -source:charset <cs>  -source:fixed <n>  -source:stdin  -trace");
		System.err.println("Return code: " + rc);
	}
}
