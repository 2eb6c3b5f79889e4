package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The PICTURE attribute; the picture string is kept without its quotes.
 */
public class PictureSpecifier extends SymbolTypeSpecifier {
	private final String picture;

	public PictureSpecifier(String picture) {
		this.picture = picture.length() > 1 && (picture.charAt(0) == '\'' || picture.charAt(0) == '"')
				? picture.substring(1, picture.length() - 1) : picture;
	}

	@Override
	public boolean isPicture() {
		return true;
	}

	public String getPicture() {
		return picture;
	}
}
