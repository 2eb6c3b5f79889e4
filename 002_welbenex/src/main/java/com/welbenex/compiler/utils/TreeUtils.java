package com.welbenex.compiler.utils;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.Trees;

/**
 * Parse tree helpers.
 */
public class TreeUtils {

	/**
	 * An indented text form of a parse tree, one rule or token per line.
	 */
	public static String toPrettyTree(ParseTree tree, List<String> ruleNames) {
		StringBuilder sb = new StringBuilder();
		pretty(tree, ruleNames, 0, sb);
		return sb.toString();
	}

	private static void pretty(ParseTree tree, List<String> ruleNames, int level, StringBuilder sb) {
		for (int i = 0; i < level; i++)
			sb.append("  ");
		sb.append(Trees.getNodeText(tree, ruleNames)).append('\n');
		for (int i = 0; i < tree.getChildCount(); i++)
			pretty(tree.getChild(i), ruleNames, level + 1, sb);
	}
}
