/*
 * Event passed to EPLIBuildCompletionListener.buildComplete, carrying the resource whose build
 * finished alongside the EventObject source.
 */
package com.welbenex.epli.core;

import java.util.EventObject;

import org.eclipse.core.resources.IResource;

/**
 * An event object that describes a build being completed.
 */
public class EPLIBuildCompleteEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private IResource builtResource;

	public EPLIBuildCompleteEvent(Object source, IResource builtResource) {
		
		super(source);
		this.builtResource = builtResource;
	}
	
	public IResource getBuiltResource() {
		return this.builtResource;
	}
}
