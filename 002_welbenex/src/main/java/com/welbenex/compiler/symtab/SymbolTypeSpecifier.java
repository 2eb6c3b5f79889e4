package com.welbenex.compiler.symtab;

/**
 * The data type of a symbol; a symbol has one.
 */
public abstract class SymbolTypeSpecifier extends SymbolType {
}
