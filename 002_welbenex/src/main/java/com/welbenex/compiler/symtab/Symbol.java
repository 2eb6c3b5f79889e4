/*
 * Records one declared name with its single data-type specifier, a list of declarators, a
 * structure level and an enclosing structure. Most type questions delegate to the specifier and
 * answer false while none is set. The declarator questions scan the list for the first entry of a
 * given class. getFullyQualifiedName walks parent links upward to build a dotted name, which
 * toString reuses.
 */
package com.welbenex.compiler.symtab;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.symtab.decl.ArrayDeclarator;
import com.welbenex.compiler.symtab.decl.DefinedDeclarator;
import com.welbenex.compiler.symtab.decl.InitDeclarator;
import com.welbenex.compiler.symtab.decl.ProcedureDeclarator;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.compiler.symtab.spec.MultiSpecifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A declared name: its data type (specifier), its declarators and, for a structure member, its
 * level and the structure it belongs to.
 */
public class Symbol {
	private final Position start;
	private final Position stop;
	private final String name;
	private SymbolTypeSpecifier specifier;
	private final List<SymbolType> declarators = new ArrayList<>();
	/**
	 * Starts at 1 for a top-level item; members get their level through setLevel, and
	 * GroupSpecifier.insertField compares levels to decide where to nest them.
	 */
	private int level = 1;
	private String module;
	private Symbol parent;

	private Symbol(Position start, Position stop, String name) {
		this.start = start;
		this.stop = stop;
		this.name = name;
	}

	public static Symbol create(Position start, Position stop, String name) {
		return new Symbol(start, stop, name);
	}

	public String getName() {
		return name;
	}

	public Position getStart() {
		return start;
	}

	public Position getStop() {
		return stop;
	}

	/**
	 * Replaces any earlier specifier; a symbol keeps only the last one given.
	 */
	public void addSpecifier(SymbolTypeSpecifier specifier) {
		this.specifier = specifier;
	}

	public SymbolType getSpecifier() {
		return specifier;
	}

	/**
	 * Declarators accumulate in order, so if two of the same class are added, the getters find
	 * only the first.
	 */
	public void addDeclarator(SymbolType declarator) {
		declarators.add(declarator);
	}

	/**
	 * Returns the first declarator that is an instance of kind, or null; instances of subclasses
	 * of kind match too.
	 */
	private SymbolType declarator(Class<? extends SymbolType> kind) {
		for (SymbolType d : declarators) {
			if (kind.isInstance(d))
				return d;
		}
		return null;
	}

	/**
	 * isInstance is false for a null specifier, so this returns null before addSpecifier is
	 * called.
	 */
	private SymbolType specifier(Class<? extends SymbolType> kind) {
		return kind.isInstance(specifier) ? specifier : null;
	}

	public SymbolType getArrayDeclarator() {
		return declarator(ArrayDeclarator.class);
	}

	public SymbolType getInitDeclarator() {
		return declarator(InitDeclarator.class);
	}

	public SymbolType getDefinedDeclarator() {
		return declarator(DefinedDeclarator.class);
	}

	public SymbolType getProcedureDeclarator() {
		return declarator(ProcedureDeclarator.class);
	}

	public SymbolType getGroupSpecifier() {
		return specifier(GroupSpecifier.class);
	}

	public SymbolType getMultiSpecifier() {
		return specifier(MultiSpecifier.class);
	}

	public SymbolType getStringSpecifier() {
		return specifier != null && specifier.isString() ? specifier : null;
	}

	public SymbolType getPictureSpecifier() {
		return specifier != null && specifier.isPicture() ? specifier : null;
	}

	public SymbolType getFILESpecifier() {
		return specifier != null && specifier.isFILE() ? specifier : null;
	}

	public SymbolType getPointerSpecifier() {
		return specifier != null && specifier.isPointer() ? specifier : null;
	}

	public boolean isMulti() {
		return specifier != null && specifier.isMulti();
	}

	/**
	 * A name without a data type: a structure (or a scalar the PL/I defaults would complete).
	 */
	public boolean isStrucutre() {
		// A group specifier alone is not enough: a symbol that also has a procedure declarator
		// answers false.
		return specifier != null && specifier.isGroup() && !isProcedure();
	}

	public boolean isArray() {
		return getArrayDeclarator() != null;
	}

	public boolean isString() {
		return specifier != null && specifier.isString();
	}

	public boolean isBit() {
		return specifier != null && specifier.isBit();
	}

	public boolean isPicture() {
		return specifier != null && specifier.isPicture();
	}

	public boolean isFILE() {
		return specifier != null && specifier.isFILE();
	}

	public boolean isPointer() {
		return specifier != null && specifier.isPointer();
	}

	public boolean isAritmetic() {
		return specifier != null && specifier.isArithmetic();
	}

	public boolean isBuiltin() {
		return specifier != null && specifier.isBuiltin();
	}

	public boolean isLabel() {
		return specifier != null && specifier.isLabel();
	}

	public boolean isProcedure() {
		return getProcedureDeclarator() != null;
	}

	/**
	 * A BASED item that is no structure: it lives where its pointer points.
	 */
	public boolean isPointed() {
		GroupSpecifier group = (GroupSpecifier) getGroupSpecifier();
		// True only when BASED is set and no fields were inserted; a based structure with members
		// answers false.
		return group != null && group.isBased() && group.getFields().isEmpty();
	}

	public boolean hasInitializers() {
		// Before SymbolTable.resolve fills the initializers, this answers false even if INITIAL
		// items were recorded.
		InitDeclarator init = (InitDeclarator) getInitDeclarator();
		return init != null && !init.getInitializers().isEmpty();
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Symbol getParent() {
		return parent;
	}

	public void setParent(Symbol parent) {
		this.parent = parent;
	}

	/**
	 * The name qualified with the structures that hold it, e.g. REC.KEY.PART.
	 */
	public String getFullyQualifiedName() {
		// Each level adds its own name after its parent's qualified name: PART with parent KEY,
		// whose parent is REC, gives REC.KEY.PART.
		return parent == null ? name : parent.getFullyQualifiedName() + "." + name;
	}

	@Override
	public String toString() {
		return getFullyQualifiedName();
	}
}
