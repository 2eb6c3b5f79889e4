package com.welbenex.ecd.core;

import java.util.EventObject;

import org.eclipse.core.resources.IResource;

/**
 * Sent to the {@link CobolBuildCompletionListener}s when a COBOL resource has been built.
 */
public class CobolBuildCompleteEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	/**
	 * The built file; from the background build, the event's source is the project.
	 */
	private final IResource builtResource;

	public CobolBuildCompleteEvent(Object source, IResource builtResource) {
		super(source);
		this.builtResource = builtResource;
	}

	public IResource getBuiltResource() {
		return builtResource;
	}
}
