package com.welbenex.ecs.exec;

/**
 * A handler for a qualified CALL name "protocol:name"; the class is found by the name
 * IContextCall&lt;PROTOCOL&gt;.
 */
public interface IContextCall {

    Object call(String name, int callingConvention, parameterList params, Object returnCode) throws Throwable;
}
