package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.Symbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PL/I built-in functions as the compiler knows them: their parameters and result (a
 * Symbol with one child per parameter), and the Java each call becomes (Idiom), mostly a call of
 * the runtime's com.welbenex.epli.runtime.Builtin. Pseudovariables are looked up as "PV" + name.
 * <p>A template names the arguments {0}, {1}, ..., all of them {*}, the arguments from the second
 * on {*1}, the Java result type {R}, the size of the first argument {N}, the ADDR subject {T} and
 * the CONTROLLED stack of the first argument (without its .peek()) {C}.
 */
public class Builtin {

	// name, result (GENERIC: that of the first argument), parameters separated by ';', Java
	private static final String[][] TABLE = {
		{"ABS", "GENERIC", "GENERIC", "Builtin.ABS({0})"},
		{"MOD", "GENERIC", "GENERIC;GENERIC", "(({R}) Builtin.MOD({0}, {1}))"},
		{"REM", "GENERIC", "GENERIC;GENERIC", "(({R}) Builtin.REM({0}, {1}))"},
		{"MAX", "GENERIC", "GENERIC;GENERIC ORMORE", "(({R}) Builtin.MAX({0}, {*}))"},
		{"MIN", "GENERIC", "GENERIC;GENERIC ORMORE", "(({R}) Builtin.MIN({0}, {*}))"},
		{"CEIL", "GENERIC", "GENERIC", "(({R}) Builtin.CEIL({0}))"},
		{"FLOOR", "GENERIC", "GENERIC", "(({R}) Builtin.FLOOR({0}))"},
		{"TRUNC", "FIXED BIN(31)", "GENERIC", "Builtin.TRUNC({0})"},
		{"ROUND", "GENERIC", "GENERIC;FIXED BIN(31) OPTIONAL INIT(0)", "(({R}) Builtin.ROUND({0}, {1}))"},
		{"SIGN", "FIXED BIN(31)", "GENERIC", "Builtin.SIGN({0})"},
		{"SQRT", "FLOAT BIN(53)", "GENERIC", "Double.valueOf(Math.sqrt(((Number) {0}).doubleValue()))"},
		{"SIN", "FLOAT BIN(53)", "GENERIC", "Double.valueOf(Math.sin(((Number) {0}).doubleValue()))"},
		{"COS", "FLOAT BIN(53)", "GENERIC", "Double.valueOf(Math.cos(((Number) {0}).doubleValue()))"},
		{"TAN", "FLOAT BIN(53)", "GENERIC", "Double.valueOf(Math.tan(((Number) {0}).doubleValue()))"},
		{"ATAN", "FLOAT BIN(53)", "GENERIC", "Double.valueOf(Math.atan(((Number) {0}).doubleValue()))"},
		{"EXP", "FLOAT BIN(53)", "GENERIC", "((Double) Builtin.EXP({0}))"},
		{"LOG", "FLOAT BIN(53)", "GENERIC", "((Double) Builtin.LOG({0}))"},
		{"RANDOM", "FLOAT BIN(53)", "FIXED BIN(31) OPTIONAL", "Builtin.RANDOM()"},
		{"SUBSTR", "CHAR VAR", "CHAR VAR;FIXED BIN(31);FIXED BIN(31) OPTIONAL INIT(-123)", "Builtin.SUBSTR({0}, {1}, {2})"},
		{"LENGTH", "FIXED BIN(31)", "CHAR VAR", "Integer.valueOf(({0}).length())"},
		{"INDEX", "FIXED BIN(31)", "CHAR VAR;CHAR VAR;FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.INDEX({0}, {1}, {2})"},
		{"INDEXR", "FIXED BIN(31)", "CHAR VAR;CHAR VAR;FIXED BIN(31) OPTIONAL INIT(0)", "Builtin.INDEXR({0}, {1}, {2})"},
		{"VERIFY", "FIXED BIN(31)", "CHAR VAR;CHAR VAR;FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.VERIFY({0}, {1}, {2})"},
		{"TRANSLATE", "CHAR VAR", "CHAR VAR;CHAR VAR;CHAR VAR OPTIONAL", "Builtin.TRANSLATE({0}, {1}, {2})"},
		{"REPEAT", "CHAR VAR", "CHAR VAR;FIXED BIN(31)", "Builtin.REPEAT({0}, {1})"},
		{"COPY", "CHAR VAR", "CHAR VAR;FIXED BIN(31)", "Builtin.REPEAT({0}, ({1}) - 1)"},
		{"TRIM", "CHAR VAR", "CHAR VAR", "({0}).trim()"},
		{"UPPERCASE", "CHAR VAR", "CHAR VAR", "({0}).toUpperCase()"},
		{"LOWERCASE", "CHAR VAR", "CHAR VAR", "({0}).toLowerCase()"},
		{"HIGH", "CHAR VAR", "FIXED BIN(31)", "\"\\u00FF\".repeat({0})"},
		{"LOW", "CHAR VAR", "FIXED BIN(31)", "\"\\u0000\".repeat({0})"},
		{"CHARACTER", "CHAR VAR", "GENERIC;FIXED BIN(31) OPTIONAL INIT(0)", "Builtin.CHARACTER({0}, {1})"},
		{"CHAR", "CHAR VAR", "GENERIC;FIXED BIN(31) OPTIONAL INIT(0)", "Builtin.CHARACTER({0}, {1})"},
		{"STRING", "CHAR VAR", "GENERIC", "Builtin.STRING({0})"},
		{"HEX", "CHAR VAR", "GENERIC", "Builtin.HEX({0}, null)"},
		{"UNSPEC", "BIT", "GENERIC", "Builtin.UNSPEC({0})"},
		{"DATE", "CHAR(6)", "", "Builtin.DATE()"},
		{"TIME", "CHAR(9)", "", "Builtin.TIME()"},
		{"DATETIME", "CHAR(17)", "CHAR VAR OPTIONAL", "Builtin.DATETIME({0})"},
		{"COLLATE", "CHAR VAR", "", "Builtin.COLLATE()"},
		{"COUNTER", "CHAR VAR", "", "Builtin.COUNTER()"},
		{"ONCHAR", "CHAR(1)", "", "Builtin.ONCHAR()"},
		{"ONSOURCE", "CHAR VAR", "", "Builtin.ONSOURCE()"},
		{"PLIRETV", "FIXED BIN(31)", "", "Builtin.PLIRETV()"},
		{"PLIRETC", "FIXED BIN(31)", "FIXED BIN(31)", "Builtin.PLIRETC({0})"},
		{"PLIDUMP", "CHAR VAR", "GENERIC ORMORE", "Builtin.PLIDUMP({*})"},
		{"SYSTEM", "FIXED BIN(31)", "CHAR VAR", "Builtin.SYSTEM({0})"},
		{"HBOUND", "FIXED BIN(31)", "GENERIC DIM(*);FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.HBOUND({0}, {1})"},
		{"LBOUND", "FIXED BIN(31)", "GENERIC DIM(*);FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.LBOUND({0}, {1})"},
		{"DIMENSION", "FIXED BIN(31)", "GENERIC DIM(*);FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.DIMENSION({0}, {1})"},
		{"DIM", "FIXED BIN(31)", "GENERIC DIM(*);FIXED BIN(31) OPTIONAL INIT(1)", "Builtin.DIMENSION({0}, {1})"},
		{"SIZE", "FIXED BIN(31)", "GENERIC", "Builtin.SIZE({0}, {N})"},
		{"STORAGE", "FIXED BIN(31)", "GENERIC", "Builtin.SIZE({0}, {N})"},
		{"CURRENTSIZE", "FIXED BIN(31)", "GENERIC", "Builtin.CURRENTSIZE({0})"},
		{"ALLOCATION", "FIXED BIN(31)", "GENERIC CTL", "Builtin.ALLOCATION({C})"},
		{"NULL", "PTR", "", "null"},
		{"SYSNULL", "PTR", "", "null"},
		{"ADDR", "PTR", "GENERIC", "((Pointer<{T}>) Builtin.ADDR({0}, {T}.class, this))"},
		{"PVONCHAR", "CHAR(1)", "", "Builtin.ONCHAR(%rhs)"},
		{"PVONSOURCE", "CHAR VAR", "", "Builtin.ONSOURCE(%rhs)"},
		{"PVSUBSTR", "CHAR VAR", "CHAR VAR;FIXED BIN(31);FIXED BIN(31) OPTIONAL INIT(-123)", "{0} = Builtin.SUBSTR({0}, {1}, {2}, %rhs)"},
	};

	private static final Map<String, String[]> BUILTINS = new HashMap<String, String[]>();
	static {
		for (String[] b : TABLE)
			BUILTINS.put(b[0], b);
	}

	private static String addrSubjectType = null;

	public static Symbol Lookup(String name) {
		return Lookup(name, true);
	}

	/**
	 * The built-in function name (any case), or null. Without arguments (withArguments false)
	 * only the functions that take none are found.
	 */
	public static Symbol Lookup(String name, boolean withArguments) {
		String[] b = BUILTINS.get(name.toUpperCase());
		if (b == null)
			return null;
		List<Attributes> parms = new ArrayList<Attributes>();
		for (String p : b[2].split(";")) {
			if (p.trim().isEmpty())
				continue;
			Attributes a = new Attributes();
			for (String one : p.trim().split(" (?![^(]*\\))"))
				a.addAttribute(one);
			parms.add(a);
		}
		if (!withArguments)
			for (Attributes p : parms)
				if (!p.isOptional())
					return null;
		Attributes attrs = new Attributes().addAttribute("BUILTIN").addAttribute("ENTRY");
		Attributes ret = new Attributes();
		for (String one : b[1].split(" (?![^(]*\\))"))
			ret.addAttribute(one);
		if (!ret.isGeneric())
			ret.calculateStorage();
		attrs.addReturns(ret);
		attrs.addMisc("IDIOM", b[3]);
		if (!ret.isGeneric())
			attrs.setJavaType(ret.getJavaType());
		return Symbol.newBuiltin(b[0], attrs, parms);
	}

	/** The Java class ADDR returns a Pointer to (null: that of its argument). */
	public static void SetAddrSubjectType(String type) {
		addrSubjectType = type;
	}

	/**
	 * The Java of a call of the built-in sym with the (Java) arguments args, its result of Java
	 * type returnType, firstArgSize the size of the first argument.
	 */
	public static String Idiom(Symbol sym, Object[] args, String returnType, int firstArgSize, Attributes targetType) {
		String t = sym.getAttributes().getMisc("IDIOM");
		if (t == null)
			t = "Builtin." + sym.getName().toUpperCase() + "({*})";
		StringBuilder all = new StringBuilder(), rest = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			String a = String.valueOf(args[i]);
			all.append(i > 0 ? ", " : "").append(a);
			if (i > 0)
				rest.append(i > 1 ? ", " : "").append(a);
		}
		t = t.replace("{*}", all).replace("{*1}", rest).replace("{R}", returnType == null ? "Object" : returnType)
				.replace("{N}", Integer.toString(firstArgSize)).replace("{T}", addrSubjectType == null ? "Object" : addrSubjectType)
				.replace("{C}", String.valueOf(args.length > 0 ? args[0] : null).replaceFirst("\\.peek\\(\\)$", ""));
		for (int i = 0; i < 4; i++)
			t = t.replace("{" + i + "}", i < args.length && args[i] != null ? String.valueOf(args[i]) : "null");
		return t;
	}
}
