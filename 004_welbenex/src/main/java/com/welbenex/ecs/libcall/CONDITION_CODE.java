package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.parameterList;

/**
 * CALL "CONDITION_CODE" [USING value]: sets the condition code to the value, and gives the
 * condition code. After a program called from Java returns, the context copies this value into
 * its condition code.
 */
public class CONDITION_CODE implements ICallableProgramGiving {

    /**
     * A single value for the whole JVM, shared by every caller and instance.
     */
    private static int conditionCode;

    public static int getConditionCodeValue() {
        return conditionCode;
    }

    @Override
    public Object callGiving() {
        return conditionCode;
    }

    @Override
    public Object callGiving(parameterList params) {
        // Without a parameter, the code is left unchanged and only reported.
        if (params != null && params.size() > 0)
            conditionCode = params.getInt(0);
        return conditionCode;
    }

    @Override
    public void call() {
    }

    @Override
    public void call(parameterList params) {
        // The same as callGiving, with the result dropped.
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
