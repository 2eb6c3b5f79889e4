package com.welbenex.ecs.exec;

/**
 * A CALL of an MPE intrinsic ("name!source"). The MPE operating system's intrinsics are not
 * available to this runtime, so a call reports that the intrinsic cannot be called.
 */
public class MPEIntrinsic implements ICallableProgramGiving {

    private final String name;
    private final String source;

    public MPEIntrinsic(String name) {
        this(name, null);
    }

    public MPEIntrinsic(String name, String source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public Object callGiving() {
        return callGiving(null);
    }

    @Override
    public Object callGiving(parameterList params) {
        throw new IPCException("MPE intrinsic not available: " + name + (source != null ? "!" + source : ""));
    }

    @Override
    public void call() {
        callGiving(null);
    }

    @Override
    public void call(parameterList params) {
        callGiving(params);
    }

    @Override
    public void cancel() {
    }

    @Override
    public String redirectCall() {
        return null;
    }
}
