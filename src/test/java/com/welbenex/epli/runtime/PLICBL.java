package com.welbenex.epli.runtime;

import com.welbenex.ecs.exec.*;
import com.welbenex.ecs.api.ICallTarget;

/*
 * A COBOL program that a PL/I program CALLs (ENTRY OPTIONS(COBOL)), written the way a generated
 * program is. It records what it was given, adds 1 to the count and changes the name.
 *
 *     LINKAGE SECTION.
 *     01 LS-COUNT PIC S9(9) BINARY.
 *     01 LS-NAME  PIC X(8).
 *     01 LS-DELTA PIC S9(18) BINARY.
 *     PROCEDURE DIVISION USING LS-COUNT LS-NAME LS-DELTA.
 *         ADD 1 TO LS-COUNT.
 *         MOVE "CHANGED" TO LS-NAME.
 *         GOBACK.
 */
public class PLICBL extends CobolBase implements ICobolProgram, ICallTarget {

/**
 * Holds the values before and after the change, so a test can check what came in and what went
 * back.
 */
static String seen;

// ============= BEGIN USER GENERATED CODE =============

public class Lnk extends Section {
public Numeric LS_COUNT;
public Variable LS_NAME;
public Numeric LS_DELTA;
}
public Lnk lnk = new Lnk();

public void plicbl() {
// Before the change, the form is "count,name,delta".
seen = lnk.LS_COUNT.toInt() + "," + lnk.LS_NAME.toText() + "," + lnk.LS_DELTA.toLong();
lnk.LS_COUNT.move(lnk.LS_COUNT.toInt() + 1);
lnk.LS_NAME.move("CHANGED");
// After the ';' come the count and the name as the caller should now see them.
seen += ";" + lnk.LS_COUNT.toInt() + "," + lnk.LS_NAME.toText();
}

// ============== END USER GENERATED CODE ==============

public Context _context = null;
private static final long serialVersionUID = -1;

@Override
public String redirectCall() {
return null;
}
@Override
public void cancel() {
}
@Override
public Context setup(Context _passContext) {
_context = _passContext;
if (_context==null) {
_context = new Context(_passContext,"PLICBL",this);
} else {
_context.setupContext(_passContext,"PLICBL",this);
}
return _context;
}
@Override
public Object call(Context _passContext) {
setup(_passContext);
return callGiving();
}
@Override
public Object call(Context _passContext,parameterList _param) {
setup(_passContext);
return callGiving(_param);
}
@Override
public void call() {
setup(_context);
_context.setProgramCalled();
run(-1,0);
}
@Override
public Object callGiving(parameterList _param) {
call(_param);
return _context.getReturnCode();
}
@Override
public Object callGiving() {
call();
return _context.getReturnCode();
}
@Override
public void call(parameterList _param) {
// setup(null) creates a new Context when none was set up before.
if (_context==null) {
setup(_context);
}
// Parameters bind by position in USING order. A shorter list throws ArrayIndexOutOfBoundsException
// and a wrong type throws ClassCastException.
Object[] _using = _param.toObjectArray();
lnk.LS_COUNT = (Numeric) _using[0];
lnk.LS_NAME = (Variable) _using[1];
lnk.LS_DELTA = (Numeric) _using[2];
_context.fillLnk(lnk);
_context.setProgramCalled();
run(-1,0);
}
@Override
public void run(int start, int stop) {
// Every entry point runs the whole procedure, and start and stop are ignored.
plicbl();
}
@Override
public void perform(int start, int stop) {
run(start, stop);
}
@Override
public void run() {
run(-1,0);
}

@Override
public Object call(boolean[] _byRef,java.lang.Object[] _param) {
return callGiving(new parameterList(_byRef,_param));
}
}
