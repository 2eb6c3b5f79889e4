/*
 * Carries a block of Java source text as one string; the node does not parse or check it, and the
 * generator reads it back with getCode.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * EXEC JAVA: the Java code between EXEC JAVA and END EXEC.
 */
public class NodeExecJava extends Node {
	private String code;

	private NodeExecJava(Position start, Position stop, Token token, String code) {
		super(start, stop, token);
		this.code = code;
	}

	public static NodeExecJava create(Position start, Position stop, Token token, String code) {
		return new NodeExecJava(start, stop, token, code);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getCode() {
		return code;
	}
}
