package com.welbenex.epli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.Token;

/**
 * A declared PL/I name: a procedure, entry, label, block, variable, structure member or (for the
 * macro preprocessor) a preprocessor variable. Symbols form a tree under {@link #Top()}: blocks
 * hold their declarations, structures their members. Level "0" marks procedures, entries and
 * labels, "1" a level-1 declaration and higher levels structure members.
 */
public class Symbol {

	/**
	 * The set includes the literals true, false and null and the contextual names var, record and
	 * yield; javaSafe adds "_" to any of them.
	 */
	private static final Set<String> JAVAKEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean",
		"break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum",
		"extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
		"interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short", "static",
		"strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
		"volatile", "while", "true", "false", "null", "var", "record", "yield"));

	private static Symbol top = new Symbol("0", "", new Attributes(), null, 0, 0, null);
	private static Stack<Symbol> blocks = new Stack<Symbol>();
	private static Symbol currentProc = null;
	private static List<Symbol> all = new ArrayList<Symbol>();
	private static Symbol lastDeclared = null;
	private static Symbol lastProc = null;

	private String name;
	private String level;
	private Attributes attributes;
	private Symbol parent;
	private List<Symbol> children = new ArrayList<Symbol>();
	private String dclLoc;
	private int blockNumber;
	private int depth;
	private Token token;
	private String qualifier;
	private Symbol alias;
	private boolean generated;
	private List<String> used = new LinkedList<String>();
	private Set<Symbol> uses = new LinkedHashSet<Symbol>();
	private List<Symbol> associates = new ArrayList<Symbol>();
	private int fileId;
	private int trueLine;
	private Object value;
	private int groupOffset;

	private Symbol(String level, String name, Attributes attributes, String loc, int blockNumber, int depth, Token token) {
		this.level = level;
		this.name = name;
		this.attributes = attributes != null ? attributes : new Attributes();
		this.dclLoc = loc;
		this.blockNumber = blockNumber;
		this.depth = depth;
		this.token = token;
	}

	/** A copy of sym (its attributes copied too), outside the table. */
	public Symbol(Symbol sym) {
		// The children list is copied, but the child symbols are shared. The copy is in neither
		// the table nor its parent's children.
		this(sym.level, sym.name, new Attributes(sym.attributes), sym.dclLoc, sym.blockNumber, sym.depth, sym.token);
		parent = sym.parent;
		children.addAll(sym.children);
	}

	/** A built-in function or pseudovariable: attrs, with one child per parameter. */
	public static Symbol newBuiltin(String name, Attributes attrs, List<Attributes> parms) {
		Symbol sym = new Symbol("0", name, attrs, null, 0, 0, null);
		int i = 1;
		for (Attributes p : parms) {
			// Parameters are named name_1, name_2 and so on.
			Symbol parm = new Symbol("1", name + "_" + i++, p, null, 0, 0, null);
			parm.parent = sym;
			sym.children.add(parm);
		}
		return sym;
	}

	// ---- the symbol table ----

	/** Empties the table for a new compile unit. */
	public static void Reset() {
		// A new top object is made, so earlier symbols still point to the old tree.
		top = new Symbol("0", "", new Attributes(), null, 0, 0, null);
		blocks.clear();
		currentProc = null;
		all.clear();
		lastDeclared = null;
		lastProc = null;
	}

	public static Symbol Top() {
		return top;
	}

	/** The innermost block entered (procedure, BEGIN or DO), or the top. */
	public static Symbol CurrentBlock() {
		return blocks.isEmpty() ? top : blocks.peek();
	}

	/** The procedure being compiled: the one set with CurrentProc(Symbol), else the innermost entered. */
	public static Symbol CurrentProc() {
		if (currentProc != null)
			return currentProc;
		// BEGIN and DO blocks are passed over in favour of the innermost procedure.
		for (int i = blocks.size() - 1; i >= 0; i--)
			if (blocks.get(i).attributes.isProcedure())
				return blocks.get(i);
		return top;
	}

	public static void CurrentProc(Symbol proc) {
		currentProc = proc;
	}

	public static void Enter(Symbol block) {
		blocks.push(block);
		// Clearing lastDeclared keeps a level-2 declaration in a new block from joining a
		// structure declared before it.
		lastDeclared = null;
	}

	public static void Leave() {
		if (!blocks.isEmpty())
			blocks.pop();
		lastDeclared = null;
	}

	/**
	 * Declares name (or adds attrs to the declaration of the same name already in the block, such
	 * as a parameter). A level above 1 makes a member of the nearest enclosing structure declared
	 * before it.
	 */
	public static Symbol createOrMergeSymbol(String level, String name, Attributes attrs, String loc, int blockNumber, int depth, Token token) {
		// A null level counts as 1. A level that is not a number throws NumberFormatException.
		int lvl = level == null ? 1 : Integer.parseInt(level);
		Symbol parent = CurrentBlock();
		// the parameters of a procedure statement belong to the procedure just declared
		if (attrs != null && attrs.isParameter() && lastProc != null)
			parent = lastProc;
		if (lvl > 1) {
			Symbol s = lastDeclared;
			// With 1 A, 2 B, 3 C, then 2 D: the walk goes from C past B (2 >= 2) to A, so D
			// becomes a member of A.
			while (s != null && s.getLevel() >= lvl)
				s = s.parent;
			// When no structure is found, or the walk reaches a level-0 symbol, the parent stays
			// the block.
			if (s != null && s.getLevel() > 0)
				parent = s;
		}
		for (Symbol c : parent.children)
			if (c.name.equalsIgnoreCase(name) && c.blockNumber == blockNumber && c.getLevel() == lvl && lvl > 0
					&& (c.attributes.isParameter() || attrs == null || c.attributes.isUnspecified())) {
				if (attrs != null)
					c.attributes.merge(attrs);
				c.dclLoc = loc;
				if (token != null)
					c.token = token;
				lastDeclared = c;
				return c;
			}
		Symbol sym = new Symbol(Integer.toString(lvl), name, attrs, loc, blockNumber, depth, token);
		sym.parent = parent;
		parent.children.add(sym);
		all.add(sym);
		// Only a procedure or entry becomes lastProc; a label does not.
		if (lvl == 0 && (sym.attributes.isProcedure() || sym.attributes.isEntry()))
			lastProc = sym;
		// A level-0 symbol leaves lastDeclared alone, so members after a label still join the open
		// structure.
		if (lvl > 0)
			lastDeclared = sym;
		return sym;
	}

	public static void Remove(Symbol sym) {
		if (sym.parent != null)
			sym.parent.children.remove(sym);
		all.remove(sym);
	}

	/** Drops the preprocessor symbols declared in block blockNumber. */
	public static void UndeclareAll(int blockNumber) {
		// The loop walks a copy because Remove changes all.
		for (Symbol s : new ArrayList<Symbol>(all))
			if (s.blockNumber == blockNumber)
				Remove(s);
	}

	/** The name as seen from the current block: its own declarations, then those of the enclosing blocks, then any. */
	public static Symbol Lookup(String name) {
		if (name == null)
			return null;
		// "A.B" goes to the qualified lookup; a name starting with '.' does not.
		if (name.indexOf('.') > 0)
			return Lookup(Arrays.asList(name.split("\\.")));
		for (Symbol b = CurrentBlock(); b != null; b = b.parent) {
			Symbol s = b.find(name);
			if (s != null)
				return s;
		}
		// Last resort: any symbol of that name, in declaration order, including one from an
		// unrelated block.
		for (Symbol s : all)
			if (s.name.equalsIgnoreCase(name))
				return s;
		return null;
	}

	/** A qualified name: A.B.C, each part a member of the one before (or a member further down). */
	public static Symbol Lookup(List<String> qualified) {
		Symbol s = Lookup(qualified.get(0));
		for (int i = 1; s != null && i < qualified.size(); i++)
			s = s.lookupWithin(qualified.get(i), true);
		return s;
	}

	/** The name with the given qualifier (null: any), searched as Lookup(String) does. */
	public static Symbol Lookup(String qualifier, String name) {
		if (qualifier == null)
			return Lookup(name);
		for (Symbol s : all)
			if (s.name.equalsIgnoreCase(name) && qualifier.equals(s.qualifier))
				return s;
		return null;
	}

	/** A name declared at the given level (0: procedures, entries, labels; 1: level-1 declarations). */
	public static Symbol Lookup(int level, String name) {
		for (Symbol s : all)
			if (s.getLevel() == level && s.name.equalsIgnoreCase(name))
				return s;
		return null;
	}

	/** The latest preprocessor symbol of that name declared at block depth depth or outside it. */
	public static Symbol Lookup(String name, int depth) {
		// The search runs backwards, so the latest declaration wins.
		for (int i = all.size() - 1; i >= 0; i--) {
			Symbol s = all.get(i);
			if (s.depth <= depth && s.name.equalsIgnoreCase(name))
				return s;
		}
		return null;
	}

	public static Symbol LookupWithinCurrentProc(String name) {
		return CurrentProc().find(name);
	}

	/** The data declared in block (and its structures), without the nested procedures. */
	public static List<Symbol> AllWithinScope(Symbol block) {
		List<Symbol> ret = new ArrayList<Symbol>();
		for (Symbol c : block.children)
			if (!c.attributes.isProcedure() && !c.attributes.isEntry() && !c.attributes.isLabel() && !c.attributes.isBeginBlock()) {
				ret.add(c);
				ret.addAll(c.descendants());
			}
		return ret;
	}

	/** The attribute (xref false) or cross-reference (xref true) listing of the unit. */
	public static void Dump(String unitName, boolean xref) {
		if (ErrorHandler.ListingStream == null)
			return;
		ErrorHandler.ListingStream.printf("%-30s %-6s %s%n", "Name", "Line", xref ? "Attributes / referenced at" : "Attributes");
		dump(top, xref);
	}

	private static void dump(Symbol sym, boolean xref) {
		for (Symbol s : sym.children) {
			// The line shown is trueLine if set, otherwise the declaration line mapped through the
			// listing's %LINE numbering.
			ErrorHandler.ListingStream.printf("%-30s %-6s %s%s%n", s.pliName(), s.trueLine > 0 ? s.trueLine : ErrorHandler.SourceLineNumber(s.getDclLocLineNumber()), s.attributes.declareString(),
					xref && !s.used.isEmpty() ? "  " + String.join(" ", s.used) : "");
			dump(s, xref);
		}
	}

	// ---- one symbol ----

	private Symbol find(String n) {
		for (Symbol c : children)
			if (c.name.equalsIgnoreCase(n))
				return c;
		// Direct children come first; after them, members of the block's structures at any depth,
		// so an unqualified member name is found.
		for (Symbol c : children)
			if (c.isGroup() && !c.attributes.isProcedure()) {
				Symbol m = c.lookupWithin(n, true);
				if (m != null)
					return m;
			}
		return null;
	}

	private List<Symbol> descendants() {
		List<Symbol> ret = new ArrayList<Symbol>();
		for (Symbol c : children) {
			ret.add(c);
			ret.addAll(c.descendants());
		}
		return ret;
	}

	/** A member of this structure (deep: at any depth). */
	public Symbol lookupWithin(String n, boolean deep) {
		// a structure declared LIKE another has the other's members
		Symbol like = children.isEmpty() ? getLike() : null;
		if (like != null && like != this)
			return like.lookupWithin(n, deep);
		for (Symbol c : children)
			if (c.name.equalsIgnoreCase(n))
				return c;
		if (deep)
			for (Symbol c : children) {
				Symbol m = c.lookupWithin(n, true);
				if (m != null)
					return m;
			}
		return null;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public Attributes addAttribute(String attr) {
		return attributes.addAttribute(attr);
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return Integer.parseInt(level);
	}

	public int getDepth() {
		return depth;
	}

	public Symbol getParent() {
		// The top symbol is returned as null.
		return parent == top ? null : parent;
	}

	public List<Symbol> getChildren() {
		return children;
	}

	/** A procedure's parameters, in order. */
	public List<Symbol> getParameters() {
		List<Symbol> ret = new ArrayList<Symbol>();
		if (attributes.getParmList() != null)
			for (Object o : attributes.getParmList())
				if (o instanceof Symbol)
					ret.add((Symbol) o);
		return ret;
	}

	/** The elements of a structure (its members), or of a scalar the symbol itself. */
	public List<Symbol> getElements() {
		return children.isEmpty() ? Arrays.asList(this) : children;
	}

	public boolean isGroup() {
		// && binds before ||, so attributes.isGroup() alone is enough to make a group.
		return !children.isEmpty() && !attributes.isProcedure() && !attributes.isBeginBlock() && !attributes.isLabel()
				|| attributes.isGroup();
	}

	/** A structure member (level 2 and up). */
	public boolean isMember() {
		// A level-2 symbol whose parent is a block (level 0) is not a member.
		return getLevel() > 1 && parent != null && parent.getLevel() > 0;
	}

	public boolean isTopLevel() {
		return !isMember();
	}

	/** The level-1 structure this member belongs to (or the symbol itself). */
	public Symbol topLevel() {
		Symbol s = this;
		while (s.isMember())
			s = s.parent;
		return s;
	}

	/** The procedure the symbol is declared in. */
	public Symbol inProc() {
		Symbol s = parent;
		while (s != null && s != top && !s.attributes.isProcedure())
			s = s.parent;
		return s == top ? null : s;
	}

	public boolean isBased() {
		return attributes.isBased() || (isMember() && parent.isBased());
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated() {
		generated = true;
	}

	/** A preprocessor variable that is active (not DEACTIVATEd). */
	public boolean isAttrActive() {
		return attributes.getMisc("DEACTIVATED") == null;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public Symbol getAlias() {
		return alias;
	}

	public boolean hasAlias() {
		return alias != null;
	}

	/** This symbol is declared with the type of the DEFINE ALIAS aliasSym. */
	public void setAliasFor(Symbol aliasSym) {
		alias = aliasSym;
	}

	/** The structure named in LIKE, if any. */
	public Symbol getLike() {
		String like = attributes.getMisc("LIKE");
		return like == null ? null : Lookup(like);
	}

	/** The BASED structure this pointer locates, if exactly one is based on it. */
	public Symbol getLocates() {
		for (Symbol s : associates)
			if (s.attributes.isBased())
				return s;
		return null;
	}

	public void addAssociates(List<Symbol> syms) {
		associates.addAll(syms);
	}

	public List<String> getUsed() {
		return used;
	}

	public void usedAt(String loc) {
		used.add(loc);
	}

	/** This procedure calls proc. */
	public void using(Symbol proc) {
		uses.add(proc);
	}

	/** This procedure calls proc, directly or through others. */
	public boolean uses(Symbol proc) {
		return uses(proc, new HashSet<Symbol>());
	}

	private boolean uses(Symbol proc, Set<Symbol> seen) {
		// seen stops a call cycle: once A has been visited, a path back to A returns false instead
		// of recursing.
		if (!seen.add(this))
			return false;
		for (Symbol u : uses)
			if (u == proc || u.uses(proc, seen))
				return true;
		return false;
	}

	public String getDclLoc() {
		return dclLoc;
	}

	public String getDclLocFileName() {
		return EPLICompiler.inputfileList.getOrDefault(fileId, EPLICompiler.CurrentName);
	}

	public int getDclLocLineNumber() {
		if (trueLine > 0)
			return trueLine;
		if (token != null)
			return token.getLine();
		// A dclLoc such as "L12_x" gives 12; any other form gives 0.
		return dclLoc != null && dclLoc.matches("L\\d+_.*") ? Integer.parseInt(dclLoc.replaceAll("^L(\\d+)_.*", "$1")) : 0;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public void setTrueLine(int line) {
		trueLine = line;
	}

	public Token endToken() {
		return token;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The name of an ordinal constant as its Java enum constant, or of a file as its DD name. */
	public String ordinalValue() {
		return name.toUpperCase();
	}

	/** The storage size in bytes. */
	public int getSize() {
		return attributes.getStorage();
	}

	/** The offset of the member in its level-1 structure. */
	public int getGroupOffset() {
		// Relative offsets are summed up to level 1: B at 4 in A and C at 2 in B puts C at 6.
		return isMember() ? parent.getGroupOffset() + groupOffset : 0;
	}

	/** The offset of the member in its parent structure. */
	public int getRelativeOffset() {
		return groupOffset;
	}

	/** Lays out the members of this structure one after the other; returns the size. */
	public int layout() {
		// Members are placed back to back with no padding: sizes 4 and 2 give 6.
		int off = 0;
		for (Symbol c : children) {
			c.groupOffset = off;
			if (!c.children.isEmpty())
				c.attributes.setStorage(c.layout() * Math.max(1, c.attributes.getElementCount()));
			off += c.getSize();
		}
		return off;
	}

	// ---- Java names ----

	private static String javaSafe(String s) {
		return JAVAKEYWORDS.contains(s) ? s + "_" : s;
	}

	/** The PL/I name, qualified by its structures: REC.NAME. */
	public String pliName() {
		return isMember() ? parent.pliName() + "." + name : name;
	}

	/** The Java name of the field or variable. */
	public String declaredName() {
		return javaSafe(Utils.CamelBack(name));
	}

	public String fieldName() {
		return declaredName();
	}

	/** The Java class of a procedure, structure or ON unit. */
	public String className() {
		Symbol like = children.isEmpty() ? getLike() : null;
		return like != null && like != this ? like.className() : Utils.CamelCase(name);
	}

	/** The Java instance of a procedure class. */
	public String instanceName() {
		return "_" + declaredName();
	}

	public String packageName() {
		return EPLICompiler.CurrentPackageName == null ? "" : EPLICompiler.CurrentPackageName;
	}

	/** The Java enum of an ordinal type. */
	public String ordinalName() {
		return className();
	}

	/** The Java expression naming the variable: members through their structures, internal procedures through their class's instance. */
	public String referencedName() {
		if (isMember())
			return parent.referencedName() + "." + declaredName();
		// an internal procedure is reached through its class's instance only from the procedure that holds it
		if (qualifier != null && getLevel() == 0 && attributes.isProcedure() && inProc() != null && inProc() != CurrentProc())
			return declaredName();
		return qualifier != null && getLevel() == 0 ? qualifier + "." + declaredName() : declaredName();
	}

	public String referencedComponentName() {
		return referencedName();
	}

	/** The variable a pointer or based reference points at; the value itself where no Pointer holds it. */
	public String dereferencedName() {
		String t = attributes.getFullType();
		// Decided only by the full type starting with "Pointer<".
		return t != null && t.startsWith("Pointer<") ? referencedName() + ".ref()" : referencedName();
	}

	@Override
	public String toString() {
		return pliName();
	}
}
