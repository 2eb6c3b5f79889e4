package com.welbenex.compiler.symtab;

/**
 * What a symbol is: its specifier (the data type) or one of its declarators (array, INITIAL,
 * DEFINED, procedure). Each kind answers true to its own question only.
 */
public abstract class SymbolType {

	/**
	 * Every test is false here; each subclass overrides only the one that names its kind.
	 */
	public boolean isArithmetic() {
		return false;
	}

	public boolean isBit() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isPicture() {
		return false;
	}

	public boolean isPointer() {
		return false;
	}

	public boolean isFILE() {
		return false;
	}

	public boolean isBuiltin() {
		return false;
	}

	public boolean isEntry() {
		return false;
	}

	public boolean isGroup() {
		return false;
	}

	public boolean isMulti() {
		return false;
	}

	public boolean isLabel() {
		return false;
	}

	public boolean isArray() {
		return false;
	}

	public boolean isInit() {
		return false;
	}

	public boolean isDefined() {
		return false;
	}

	public boolean isProcedure() {
		return false;
	}
}
