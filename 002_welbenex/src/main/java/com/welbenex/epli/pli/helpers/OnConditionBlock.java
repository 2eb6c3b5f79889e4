/*
 * Describes one ON unit: its condition name, an optional file and condition reference, the
 * generated class and instance names, the statement context and SNAP, SYSTEM and builtin flags.
 * toString renders these PL/I-like, leaving out parts that are null or false. isLocal treats
 * ENDFILE, UNDEFINEDFILE and KEY as local and every other name, null included, as global. find
 * searches the generator's onConditionBlocks list for a unit that matches this one's condition and
 * file.
 */
package com.welbenex.epli.pli.helpers;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.GenerationA;
import com.welbenex.epli.runtime.BitN;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * One ON unit: its condition, the class and instance generated for it, and its block.
 */
public class OnConditionBlock {
	private GenerationA generationA;
	public int blockDepth = 0;
	public Symbol blockSymbol = null;
	public String conditionName = null;
	public Reference fileReference = null;
	public Reference conditionReference = null;
	public List<Symbol> checkCondition = null;
	public String className = null;
	public String instanceName = null;
	public ParserRuleContext statementctx = null;
	public boolean system = false;
	public boolean snap = false;
	public boolean builtin = false;
	public boolean beingHandled = false;
	public int conditionNo = 0;
	public OnConditionBlock(GenerationA generationA) {
		this.generationA = generationA;
	}
	public String toString() {
		return ("OnConditionBlock: ON "+conditionName+
				(fileReference != null ? "(file:"+fileReference.pliName()+")" : "")+
				(conditionReference != null ? "(condition:"+conditionReference.pliName()+")" : "")+
				(className != null ? " class "+className : "")+(instanceName != null ? " instance "+instanceName : "")+
				(system ? " SYSTEM " : "")+(snap ? " SNAP " : ""));
	}
	public boolean isGlobal() { return !isLocal(); }
	/**
	 * The literal is the receiver of each equals, so a null conditionName gives false here rather
	 * than an exception.
	 */
	public boolean isLocal() { return "ENDFILE".equals(conditionName) || "UNDEFINEDFILE".equals(conditionName) || "KEY".equals(conditionName); }
	public OnConditionBlock find(OnConditionBlock ocb) {
		// Scans from the end of the list, so when several units match, the most recently added one
		// is returned.
		for (int i = generationA.onConditionBlocks.size()-1; i >= 0; i--) {
			OnConditionBlock lookingAt = generationA.onConditionBlocks.get(i);
			// File references are compared by identity, so two different Reference objects for the
			// same file do not match; null matches only null.
			if (lookingAt.conditionName.equals(ocb.conditionName) && lookingAt.fileReference == ocb.fileReference) return lookingAt;
		}
		return null;
	}
}
