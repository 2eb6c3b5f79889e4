package com.welbenex.examples.call;

import com.welbenex.ecs.exec.*;
import com.welbenex.ecs.api.ICallTarget;

/*
 * Example: the program that CALLMAIN calls, written the way a generated program is. It adds 1
 * to the item passed BY REFERENCE (the caller sees it), changes the item passed BY CONTENT (the
 * caller does not see it) and sets RETURN-CODE.
 *
 *     LINKAGE SECTION.
 *     01 LS-COUNT PIC 9(4).
 *     01 LS-NAME  PIC X(8).
 *     PROCEDURE DIVISION USING LS-COUNT LS-NAME.
 *         ADD 1 TO LS-COUNT.
 *         MOVE "CHANGED" TO LS-NAME.
 *         MOVE 7 TO RETURN-CODE.
 *         GOBACK.
 */
public class CALLSUB extends CobolBase implements ICobolProgram, ICallTarget {

// ============= BEGIN USER GENERATED CODE =============

public class Lnk extends Section {
public Display LS_COUNT;
public Variable LS_NAME;
}
public Lnk lnk = new Lnk();

public void callsub() {
// LS_COUNT is the caller's BY REFERENCE item, so CALLMAIN's 41 becomes 42 in its own storage.
lnk.LS_COUNT.move(lnk.LS_COUNT.toInt() + 1);
lnk.LS_NAME.move("CHANGED");
// CALLMAIN reads this back as RETURN-CODE and ends with exit code 7.
_context.setReturnCode(7);
}

// ============== END USER GENERATED CODE ==============

// CobolBase class fields
public Context _context = null;
private static final long serialVersionUID = -1;

// ICallable interface methods - callable from COBOL
@Override
public String redirectCall() {
// no redirection to a class of a different name
return null;
}
@Override
public void cancel() {
// cancel async transaction operations
}
@Override
public Context setup(Context _passContext) {
_context = _passContext;
if (_context==null) {
_context = new Context(_passContext,"CALLSUB",this);
} else {
_context.setupContext(_passContext,"CALLSUB",this);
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
if (_context==null) {
setup(_context);
}
// Linkage items are bound in USING order before fillLnk and run; callsub would dereference null
// without them. A null list, fewer than two items or other types fail here.
Object[] _using = _param.toObjectArray();
lnk.LS_COUNT = (Display) _using[0];
lnk.LS_NAME = (Variable) _using[1];
_context.fillLnk(lnk);
_context.setProgramCalled();
run(-1,0);
}
@Override
public void run(int start, int stop) {
callsub();
}
@Override
public void perform(int start, int stop) {
run(start, stop);
}
@Override
public void run() {
run(-1,0);
}

// ICallTarget - callable from Java
@Override
public Object call(boolean[] _byRef,java.lang.Object[] _param) {
return callGiving(new parameterList(_byRef,_param));
}
}
