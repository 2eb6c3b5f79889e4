package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.Scope;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTypeSpecifier;
import com.welbenex.epli.pli.PLII.ReferenceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure: its fields in declaration order, with BASED and LIKE when given.
 */
public class GroupSpecifier extends SymbolTypeSpecifier {
	private final Scope scope;
	private final List<Symbol> fields = new ArrayList<>();
	private ReferenceContext based;
	private String like;

	public GroupSpecifier(Scope scope) {
		this.scope = scope;
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	public List<Symbol> getFields() {
		return fields;
	}

	/**
	 * Adds a member under root: below the last field that is a structure of a lower level, else
	 * directly to root.
	 */
	public void insertField(Symbol member, Symbol root) {
		if (!fields.isEmpty()) {
			Symbol last = fields.get(fields.size() - 1);
			// Only a lower-level structure can hold the member; an equal or higher level closes
			// it.
			if (last.isStrucutre() && last.getLevel() < member.getLevel()) {
				((GroupSpecifier) last.getGroupSpecifier()).insertField(member, last);
				return;
			}
		}
		// The parent link is what getFullyQualifiedName walks.
		member.setParent(root);
		fields.add(member);
	}

	/**
	 * The field of that name, looked for in this structure and the structures inside it.
	 */
	public Symbol getField(String name) {
		// Direct fields are searched first, so they win over a same-named nested field.
		for (Symbol field : fields) {
			if (field.getName().equalsIgnoreCase(name))
				return field;
		}
		// Then substructures depth-first; the first match in declaration order is returned.
		for (Symbol field : fields) {
			if (field.isStrucutre()) {
				Symbol found = ((GroupSpecifier) field.getGroupSpecifier()).getField(name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public boolean isBased() {
		return based != null;
	}

	public ReferenceContext getBased() {
		return based;
	}

	public void setBased(ReferenceContext based) {
		this.based = based;
	}

	public void setLike(String like) {
		this.like = like;
	}
}
