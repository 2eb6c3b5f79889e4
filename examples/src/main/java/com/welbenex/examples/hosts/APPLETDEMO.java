package com.welbenex.examples.hosts;

import com.welbenex.ecs.exec.*;
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.term.ScreenHandler;

/*
 * Example: a program written the way a generated program is, for the applet runners
 * com.welbenex.ecs.run.applet and japplet (AppletHost shows them in a frame). The runner calls
 * its APPLET_INIT and APPLET_START sections, then runs the program on a thread of its own.
 *
 *     WORKING-STORAGE SECTION.
 *     01 WS-STEPS PIC X(20) VALUE SPACES.
 *     PROCEDURE DIVISION.
 *     APPLET_INIT SECTION.
 *         MOVE "INIT" TO WS-STEPS.
 *         DISPLAY "APPLET-INIT" UPON SYSOUT.
 *     APPLET_START SECTION.
 *         STRING WS-STEPS DELIMITED BY SPACE " START" DELIMITED BY SIZE INTO WS-STEPS.
 *         DISPLAY "APPLET-START" UPON SYSOUT.
 *     MAIN-PROGRAM SECTION.
 *         DISPLAY "HELLO FROM COBOL IN AN APPLET" LINE 2 COL 3.
 *         DISPLAY "SECTIONS RUN BEFORE: " WS-STEPS LINE 4 COL 3.
 *         DISPLAY "RUN AFTER " WS-STEPS UPON SYSOUT.
 *         GOBACK.
 */
public class APPLETDEMO extends CobolBase implements ICobolProgram, ICallTarget {

// ============= BEGIN USER GENERATED CODE =============

public class Wrk extends Section {
public Variable WS_STEPS = new Variable("X(20)", "");
}
public Wrk wrk = new Wrk();

public void applet_init() {
wrk.WS_STEPS.move("INIT");
System.out.println("APPLET-INIT");
}

public void applet_start() {
// Trimmed first: X(20) pads "INIT" to 20 characters, so appending " START" untrimmed would give 26
// and START would be cut off. The result is "INIT START".
wrk.WS_STEPS.move(wrk.WS_STEPS.toText().trim() + " START");
System.out.println("APPLET-START");
}

public void appletdemo() {
_context.fillWrk(wrk);
ScreenHandler screen = IO.current().getScreenHandler("APPLETDEMO");
screen.move(1, 2);
screen.print("HELLO FROM COBOL IN AN APPLET");
screen.move(3, 2);
screen.print("SECTIONS RUN BEFORE: " + wrk.WS_STEPS.toText());
// Nothing printed above shows until the screen is refreshed.
screen.refresh();
// The runner calls applet_init and applet_start first, so this prints RUN AFTER INIT START.
System.out.println("RUN AFTER " + wrk.WS_STEPS.toText().trim());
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
_context = new Context(_passContext,"APPLETDEMO",this);
} else {
_context.setupContext(_passContext,"APPLETDEMO",this);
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
// Only the main section runs here; the runner calls applet_init and applet_start itself.
appletdemo();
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
