package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * FIXED or FLOAT, BINARY or DECIMAL, with precision and scale. Unset values take the PL/I
 * defaults: DECIMAL, FIXED DEC(5,0), FIXED BIN(15), FLOAT DEC(6), FLOAT BIN(21).
 */
public class ArithmeticSpecifier extends SymbolTypeSpecifier {

	public enum Base {FIXED, FLOAT}

	public enum Scale {BINARY, DECIMAL}

	private final Base base;
	private Scale scale = Scale.DECIMAL;
	/**
	 * -1 means unset; getPrecision then supplies the default for base and scale.
	 */
	private int precision = -1;
	private int decimals = 0;

	public ArithmeticSpecifier(Base base) {
		this.base = base;
	}

	@Override
	public boolean isArithmetic() {
		return true;
	}

	public Base getBase() {
		return base;
	}

	public Scale getScale() {
		return scale;
	}

	public void setScale(Scale scale) {
		this.scale = scale;
	}

	public int getPrecision() {
		if (precision >= 0)
			return precision;
		// Example: FIXED BINARY with no precision gives 15, FLOAT DECIMAL gives 6.
		if (base == Base.FIXED)
			return scale == Scale.BINARY ? 15 : 5;
		return scale == Scale.BINARY ? 21 : 6;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
}
