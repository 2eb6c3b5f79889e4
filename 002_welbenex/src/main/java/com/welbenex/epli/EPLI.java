package com.welbenex.epli;

import com.welbenex.epli.EPLICompiler.MODES;
import com.welbenex.epli.EPLICompiler.SUBMODES;

/**
 * Command-line start of the PL/I compiler:
 * <pre>java -jar epli.jar [options] file.pli ...</pre>
 * Options are {@code -group:sub [value]} (for example {@code -out:dir classes}, {@code -listing:all},
 * {@code -source:margins "2,72,1"}, {@code -pp:macro}, {@code -eclipse result.txt}) or
 * {@code -mode[:value]} for any {@link EPLICompiler.MODES} name. A value is the next token unless
 * that token starts with '-' or looks like NAME(..).
 */
public class EPLI {

	/**
	 * Prints the banner, records the command line, applies the options and compiles each file in
	 * turn. Load, Link and Go then run once for all units, and the process ends with the highest
	 * return code.
	 */
	public static void main(String[] args)
	{
		System.out.println(EPLIVersion.ProductVersionAndCopyright());
		StringBuilder sb = new StringBuilder();
		for (String a : args)
			sb.append(sb.length() == 0 ? "" : " ").append(a);
		// Args holds the whole command line, options included, joined by single spaces. For
		// example {"-listing:all", "a.pli"} gives "-listing:all a.pli".
		EPLICompiler.Args = sb.toString();
		int first = Process(args);
		if (first < 0)
			Exit(16);
		sb.setLength(0);
		for (int i = first; i < args.length; i++)
			sb.append(sb.length() == 0 ? "" : " ").append(args[i]);
		EPLICompiler.FileNames = sb.toString();
		// Options with no file name after them give message 105 and return code 16.
		if (first >= args.length)
		{
			ErrorHandler.Error(16, (String)null, 0, 0, 105);
			Exit(16);
		}
		EPLICompiler.sanityCheck();
		for (int i = first; i < args.length; i++)
		{
			ErrorHandler.StatsReset(); // as Compile begins a unit, so Select's messages carry no earlier %LINE
			EPLICompiler.CompUnitPush(args[i]);
			// A unit that Select turns down is skipped, and the units after it are still compiled.
			if (EPLICompiler.Select(args[i]))
				EPLICompiler.Compile(args[i]);
		}
		// Load, Link and Go run after every unit, whatever messages the units produced.
		EPLICompiler.Load();
		EPLICompiler.Link();
		EPLICompiler.Go();
		Exit(EPLICompiler.GetMaxRC());
	}

	/**
	 * Applies the options at the front of args through EPLICompiler.SetMode/RemoveMode and returns
	 * the index of the first file name, or -1 after an unknown option (error 154).
	 */
	public static int Process(String[] args)
	{
		int i = 0;
		// Options end at the first argument that is null or does not start with '-'. Every
		// argument after that is a file name, even one starting with '-'.
		while (i < args.length && args[i] != null && args[i].startsWith("-"))
		{
			// i has already moved on, so args[i] is now the token after the option.
			String opt = args[i++].substring(1);
			String value = null;
			// Only a VALUEOPTIONS entry takes a value. "-out:dir classes" takes "classes", but
			// "-out:dir -listing:all" leaves out:dir with no value, and option() then reports it
			// as unknown.
			if (i < args.length && args[i] != null && needsValue(opt) && !args[i].startsWith("-")
					&& !EPLICompiler.NAMEPARENPATTERN2.matcher(args[i]).matches())
				value = args[i++];
			// The switch cases are lower case, while message 154 shows the option as it was typed.
			if (!option(opt.toLowerCase(), value))
			{
				ErrorHandler.Error(4, (String)null, 0, 0, 154, "-" + opt);
				return -1;
			}
		}
		return i;
	}

	/**
	 * Each entry is compared, ignoring case, with the whole option: group, colon and sub together.
	 */
	private static final String[] VALUEOPTIONS = {"eclipse", "out:dir", "out:package", "listing:dir", "source:incpath",
		"source:margins", "source:system", "source:charset", "source:fixed", "classpath", "javac", "jar", "java", "locale",
		"msglocale", "run:args", "run:dir", "run:port", "copyright", "deletetemp", "maxloops", "xfd"};

	private static boolean needsValue(String opt)
	{
		for (String v : VALUEOPTIONS)
			if (v.equalsIgnoreCase(opt))
				return true;
		return false;
	}

	private static boolean option(String opt, String value)
	{
		int colon = opt.indexOf(':');
		String group = colon < 0 ? opt : opt.substring(0, colon);
		// "source:margins" splits into group "source" and sub "margins"; "quiet" splits into
		// "quiet" and "".
		String sub = colon < 0 ? "" : opt.substring(colon + 1);
		switch (group)
		{
		case "eclipse":
			// The ECLIPSE return-code style is set even when the value is missing and the option
			// fails.
			EPLICompiler.SetMode(MODES.RC, SUBMODES.ECLIPSE);
			// option() reports success only when SetMode returns false, which is why every SetMode
			// call here is negated.
			return value != null && !EPLICompiler.SetMode(MODES.ECLIPSE, value);
		case "listing":
			switch (sub)
			{
			case "all": return !EPLICompiler.SetMode(MODES.ALLLISTING);
			case "no": return !EPLICompiler.SetMode(MODES.NOLISTING);
			case "cross": return !EPLICompiler.SetMode(MODES.XREFLISTING);
			case "java": return !EPLICompiler.SetMode(MODES.PLIINJAVA);
			case "dir": return value != null && !EPLICompiler.SetMode(MODES.LISTINGDIR, value);
			}
			break;
		case "out":
			switch (sub)
			{
			case "noexecops": return !EPLICompiler.SetMode(MODES.NOEXECOPS);
			case "class": return !EPLICompiler.SetMode(MODES.GENERATECLASS);
			// The non-short-circuit & makes RemoveMode run even when SetMode fails.
			case "java": return !EPLICompiler.SetMode(MODES.GENERATEJAVA) & !EPLICompiler.RemoveMode(MODES.GENERATECLASS);
			case "jar": return !EPLICompiler.SetMode(MODES.GENERATEJAR);
			case "syntax": return !EPLICompiler.SetMode(MODES.CHECKSYNTAX);
			case "smap": return !EPLICompiler.SetMode(MODES.GENERATESMAP);
			case "run": return !EPLICompiler.SetMode(MODES.EXECUTEPROGRAM);
			case "transaction": return !EPLICompiler.SetMode(MODES.TRANSACTION);
			case "dir": return value != null && !EPLICompiler.SetMode(MODES.OUTPUTDIR, value);
			case "package": return value != null && !EPLICompiler.SetMode(MODES.PACKAGE, value);
			}
			break;
		case "source":
			switch (sub)
			{
			case "nomargins": return !EPLICompiler.SetMode(MODES.NOMARGINS);
			case "stdin": return !EPLICompiler.SetMode(MODES.USESTDIN);
			case "incpath": return value != null && !EPLICompiler.SetMode(MODES.INCLUDEPATHS, value);
			case "margins": return value != null && !EPLICompiler.SetMode(MODES.MARGINS, value);
			case "system": return value != null && !EPLICompiler.SetMode(MODES.SYSTEM, value);
			case "charset": return value != null && !EPLICompiler.SetMode(MODES.CHARSET, value);
			case "fixed": return value != null && !EPLICompiler.SetMode(MODES.FIXED, value);
			}
			break;
		case "pp":
			return subMode(MODES.PPMACRO, sub);
		case "sql":
			return subMode(MODES.PPSQL, sub);
		case "dt":
			// "-dt:x" takes x as a SUBMODES name if one matches, and otherwise passes x to DT as a
			// string value.
			return subMode(MODES.DT, sub) || !EPLICompiler.SetMode(MODES.DT, sub);
		default:
			// Any MODES name, ignoring case. After a colon the sub is tried first as a SUBMODES
			// name, then as a string value; without a colon the separate value is used, or no
			// value at all.
			for (MODES m : MODES.values())
				if (m.name().equalsIgnoreCase(group))
				{
					if (colon >= 0 && subMode(m, sub))
						return true;
					String arg = colon >= 0 ? sub : value;
					return arg == null ? !EPLICompiler.SetMode(m) : !EPLICompiler.SetMode(m, arg);
				}
		}
		// An unknown group, or an unknown sub of listing, out or source, ends here.
		return false;
	}

	private static boolean subMode(MODES mode, String sub)
	{
		for (SUBMODES s : SUBMODES.values())
			if (s.name().equalsIgnoreCase(sub))
				return !EPLICompiler.SetMode(mode, s);
		return false;
	}

	/**
	 * Ends the compiler. The Eclipse and NONE return-code styles always end with 0 (the IDE reads
	 * the result file instead); the command-line and EBP styles end with the return code.
	 */
	public static void Exit(int rc)
	{
		System.out.flush();
		System.err.flush();
		if (EPLICompiler.is(MODES.RC, SUBMODES.ECLIPSE) || EPLICompiler.is(MODES.RC, SUBMODES.NONE))
			System.exit(0);
		System.exit(rc);
	}

	public static void Assert(boolean condition)
	{
		if (!condition)
			Assert(condition, "internal error");
	}

	/**
	 * Reports a broken internal assumption as message 16 and ends the compile with 16.
	 */
	public static void Assert(boolean condition, String... text)
	{
		if (condition)
			return;
		// Frames of EPLI are skipped, so "at" names the code that called Assert. It is null when
		// no such frame exists.
		StackTraceElement at = StackWalker.getInstance().walk(s -> s.filter(f -> !f.getClassName().equals(EPLI.class.getName()))
				.findFirst().map(StackWalker.StackFrame::toStackTraceElement).orElse(null));
		// For example, Assert(false, "bad", "type") reports "bad type at" followed by the caller's
		// class, method, file and line.
		ErrorHandler.Error(16, (String)null, 0, 0, 16, (text.length > 0 ? String.join(" ", text) : "") + " at " + at);
		Exit(16);
	}
}
