package com.welbenex.examples.call;

import com.welbenex.ecs.exec.*;
import com.welbenex.ecs.api.ICallTarget;

/*
 * Example: a main program, written the way a generated program is, that CALLs CALLSUB with one
 * item BY REFERENCE and one BY CONTENT and reads back the RETURN-CODE that CALLSUB sets.
 *
 *     WORKING-STORAGE SECTION.
 *     01 WS-COUNT PIC 9(4) VALUE 41.
 *     01 WS-NAME  PIC X(8) VALUE "MAIN".
 *     PROCEDURE DIVISION.
 *         CALL "CALLSUB" USING BY REFERENCE WS-COUNT BY CONTENT WS-NAME.
 *         DISPLAY "COUNT=" WS-COUNT " NAME=" WS-NAME " RETURN-CODE=" RETURN-CODE.
 *         STOP RUN.
 *
 * Run: java -cp <class path> com.welbenex.examples.call.CALLMAIN
 * prints COUNT=0042 NAME=MAIN     RETURN-CODE=00007 and ends with exit code 7.
 */
public class CALLMAIN extends CobolBase implements ICobolProgram, ICallTarget {

// ============= BEGIN USER GENERATED CODE =============

public class Wrk extends Section {
public Display WS_COUNT = new Display("9(4)", "41");
public Variable WS_NAME = new Variable("X(8)", "MAIN");
}
public Wrk wrk = new Wrk();

public void callmain() throws Throwable {
_context.fillWrk(wrk);
// CALLSUB is in this package, and the call names it without a package.
_context.setPackage("com.welbenex.examples.call");
// true passes WS_COUNT BY REFERENCE and false passes WS_NAME BY CONTENT, in USING order. CALLSUB
// adds 1, so COUNT prints 0042 (41 + 1 in 9(4)) while NAME stays MAIN.
_context.call("CALLSUB", 0, null,
new parameterList(new boolean[] {true, false}, new Object[] {wrk.WS_COUNT, wrk.WS_NAME}));
System.out.println("COUNT=" + wrk.WS_COUNT.toText() + " NAME=" + wrk.WS_NAME.toText()
+ " RETURN-CODE=" + _context.getReturnCode().toText());
}

// ============== END USER GENERATED CODE ==============

/*
 * Main Entry Point
 */
static public void main(String[] _args) {
CALLMAIN _programInstance = new CALLMAIN();
try {
Context.initializeApplication(_programInstance, _args);
_programInstance.callmain();
_programInstance._context.exit();
} catch(Throwable _throwableException) {
// Any failure leaves return code 1, unless a nonzero code was already set, which is kept.
// applicationExit runs in both cases.
if (_programInstance != null && _programInstance._context != null && _programInstance._context.getReturnInt() == 0) {
_programInstance._context.setReturnCode(1);
}
}
Context.applicationExit();
}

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
// With no context passed, the program makes its own; otherwise it registers the passed one under
// this program's name.
if (_context==null) {
_context = new Context(_passContext,"CALLMAIN",this);
} else {
_context.setupContext(_passContext,"CALLMAIN",this);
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
_context.setProgramCalled();
run(-1,0);
}
@Override
public void run(int start, int stop) {
// callmain declares Throwable. Runtime exceptions and errors pass through unchanged, and any other
// throwable is wrapped in IPCException naming this program.
try {
callmain();
} catch (RuntimeException | Error e) {
throw e;
} catch (Throwable t) {
throw new IPCException(t, "CALLMAIN");
}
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
// Entry point for Java callers: each flag says whether the matching parameter is passed by
// reference.
return callGiving(new parameterList(_byRef,_param));
}
}
