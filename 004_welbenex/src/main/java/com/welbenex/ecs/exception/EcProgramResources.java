package com.welbenex.ecs.exception;

/**
 * EC-PROGRAM-RESOURCES: a called program could not get the resources it needs.
 */
public class EcProgramResources extends EcAll {
    static final long serialVersionUID = 1L;

    public EcProgramResources() {
        // Every instance carries the same fixed message, the condition name.
        super("EC-PROGRAM-RESOURCES");
    }
}
