/*
 * Presents a suspended or stepping JVM thread as a Cobol debug thread, passing most thread queries
 * straight to the wrapped IJavaThread and translating stack frames and steps into Cobol terms.
 * computeStackFrames turns the Java frames into CDIStackFrame wrappers, keeping frames whose SMAP
 * source path maps back to a Cobol line and hiding the runtime's own frames. Each step entry point
 * fires a resume event on the caller's thread, then starts a worker thread. The worker issues
 * Java-level steps, waiting after each through the debug target, until the top frame reaches a new
 * Cobol line, and then fires the step-end events. The flags isStepping, isException,
 * clearMonitorBreak and fRefreshChildren are shared between the UI-side calls and these worker
 * threads, and cached frames are rebuilt only after fRefreshChildren is set.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolBreakpointUtils;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.debug.core.IEvaluationRunnable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * A Cobol debug thread wrapping an execution thread on the Java Virtual Machine.
 */
public class CDIThread extends PlatformObject implements ICobolThread {
			
   /**
    * Stack frames of this thread.
    */
   private List<CDIStackFrame> fStackFrames = Collections.emptyList();	

   /**
    * Whether the contents of this thread's stack needs to be refreshed
    */
   private boolean fRefreshChildren = true;

   /**
    * Within this class it is only read and reset: resetDataWatchpoint turns it back to false after
    * sending resetWatchpointBreak, and while it is true the step-return and step-to-frame loops do
    * not start another pass.
    */
   public boolean clearMonitorBreak = false; // a watchpoint break is pending reset; also stops step return loops
   /**
    * Cleared to an empty string together with clearMonitorBreak in resetDataWatchpoint; nothing
    * else in this class reads it.
    */
   public String currentWatchpointVar = ""; // track what variable the current watchpoint is on

   /**
    * Java Thread
    */
   private IJavaThread javaThread;
	
   private static final boolean debugMode = false;
   private static final String PGM = "CDIThread";
   private static final void debug(String s) {
      System.out.println(PGM + ": " + s);
   }

   /**
    * Supplies the pieces of the debug session that all threads share: the JDI target used to
    * create values in the VM, the watchpoint set object, the last reported source file id and the
    * wait for step completion.
    */
   private CDIDebugTarget fDebugTarget;
   
   // intramodule step values
   int cobolInitialize = 1;
   /**
    * These codes are compared with element 7 of the reverse-mapped line info: 1 and 2 make a step
    * jump past the whole statement through skipToLine, 5 makes step over jump to the end of an
    * in-line perform, and 7 sends the step to doExecReturn.
    */
   int cobolExec = 2;
   int cobolPerform = 3;
   int cobolEndPerform = 4;
   int cobolInlinePerform = 5;
   int cobolExecLink = 6;
   int cobolExecReturn = 7;

   /**
    * List of current breakpoints that this thread hit in addition to the ones
    * reported by the underlying Java thread.
    */
   private List<IBreakpoint> fCurrentBreakpoints = new ArrayList<IBreakpoint>(2);

   /**
    * Set by fireStepInto, fireStepOver and fireStepReturn before the worker starts, and cleared by
    * fireStepEnd, by an exception pause found during a step, and lazily by isStepping() once the
    * Java thread runs or ends.
    */
   private boolean isStepping = false;
   /**
    * Once set by setException or by a step that lands on an exception pause breakpoint, nothing in
    * this class clears it, so canStep refuses all steps and getTopStackFrame rebuilds the frames
    * on every call.
    */
   private boolean isException = false;

   /**
    * Creates a Cobol thread on the underlying Java thread.
    *
    * @param target the debug target
    * @param thread underlying Java thread
    */
   public CDIThread(CDIDebugTarget target, IJavaThread thread) {
      if (CobolCore.debugMode)
         CobolCore.debug("CDIThread.CDIThread() constructor. "
               + "target=" + target + ". "
               + "javaThread=" + thread + ". "
               + "javaThread.getDebugTarget()=" + thread.getDebugTarget( )+ ". "
               + "javaThread.getDebugTarget().getDebugTarget()=" + thread.getDebugTarget().getDebugTarget() + ". "
               + "target.getDebugTarget()=" + target.getDebugTarget() + ". "
               + "target.getJavaDebugTarget()=" + target.getJavaDebugTarget() + ". "
               );
      // Both references are fixed here; nearly every method dereferences javaThread, so the
      // wrapper depends on a non-null thread.
      setDebugTarget(target);
      setJavaThread(thread);
   }

   /**
    * Return underlying Java thread
    *
    * @return IJavaThread
    */
   public IJavaThread getJavaThread() {
      return javaThread;
   }

   /**
    * Set the underlying Java thread
    *
    * @param javaThread the underlying Java thread
    */
   public void setJavaThread(IJavaThread javaThread) {
      // Replacing the thread does not reset the cached frames, current breakpoints or stepping
      // flags that belong to the previous one.
      this.javaThread = javaThread;
   }

   /**
    * IJavaThread - isSystemThread()
    */
   public boolean isSystemThread() throws DebugException {
      // This and the following IJavaThread queries go directly to the wrapped thread with no Cobol
      // filtering or mapping.
      return javaThread.isSystemThread();
   }

   /**
    * IJavaThread - isOutOfSynch()
    */
   public boolean isOutOfSynch() throws DebugException {
      return javaThread.isOutOfSynch();
   }

   /**
    * IJavaThread - mayBeOutOfSynch()
    */
   public boolean mayBeOutOfSynch() throws DebugException {
      return javaThread.mayBeOutOfSynch();
   }

   /**
    * IJavaThread - isPerformingEvaluation()
    */
   public boolean isPerformingEvaluation() {
      return javaThread.isPerformingEvaluation();
   }

   /**
    * IJavaThread - getThreadGroupName()
    */
   public String getThreadGroupName() throws DebugException {
      return javaThread.getThreadGroupName();
   }

   /**
    * IJavaThread - findVariable(targetAddress)
    */
   public IJavaVariable findVariable(String targetAddress) throws DebugException {
      // The search runs over the Java thread's own frames, not over the filtered Cobol frames held
      // in fStackFrames.
      return javaThread.findVariable(targetAddress);
   }

   /**
    * Notifies this thread that it has been terminated.
    */
   public void terminated() {
      // Only the extra breakpoints are dropped; the cached frames stay, but computeStackFrames
      // returns an empty list once the Java thread reports it is terminated.
      clearCurrentBreakpoints();
   }

   /**
    * IJavaThread - runEvaluation()
    */
   public void runEvaluation(IEvaluationRunnable evaluation, 
         IProgressMonitor monitor, 
         int evaluationDetail, 
         boolean hitBreakpoints) throws DebugException {

      // The evaluation runs on the Java thread directly, so it is not counted by this wrapper's
      // isStepping flag.
      javaThread.runEvaluation(evaluation, monitor, evaluationDetail, hitBreakpoints);
   }

   /**
    * IJavaThread - queueRunnable()
    */
   public void queueRunnable(Runnable runnable) {
      javaThread.queueRunnable(runnable);
   }

   /**
    * IJavaThread - terminateEvaluation()
    */
   public void terminateEvaluation() throws DebugException {
      javaThread.terminateEvaluation();
   }

   /**
    * IJavaThread - canTerminateEvaluation()
    */
   public boolean canTerminateEvaluation() {
      return javaThread.canTerminateEvaluation();
   }

   /**
    * Forces this thread to re-calc the frames of the stack.
    */
   public void refreshStackFrames() {
      // Nothing is recomputed here; the next computeStackFrames call made while the thread is
      // suspended rebuilds the list.
      fRefreshChildren = true;
   }

   /**
    * Recomputes the stack frames.
    * 
    * Recalculate only if the thread has been suspended.
    *
    * @exception DebugException if unable to compute stack frames
    **/
   public synchronized List<CDIStackFrame> computeStackFrames() throws DebugException {
      // With extra false the cached list is reused unless a refresh was requested, which keeps
      // repeated view queries cheap.
      return computeStackFrames(false);
   }
   public void setException(){
	   // No method in this class resets the flag, so after this call stepping stays disabled for
	   // this thread.
	   isException = true;
   }
   public boolean isException(){
	   return isException;
   }
   /**
    * When extra is true the frames are rebuilt even if no refresh was requested; the step-return
    * loops rely on this to count fresh frames after every Java step.
    */
   public synchronized List<CDIStackFrame> computeStackFrames(boolean extra) throws DebugException {
	  // A local copy of the exception flag, because it is switched off part-way through the frame
	  // walk without touching the field.
	  boolean exception = false;
	  if(isException){
		 exception = true; 
	  }
      if (CobolCore.debugMode)
         CobolCore.debug("CDIThread.computeStackFrames(b): start. ");
      // Frames can only be read from a suspended thread, so a running thread yields a new empty
      // list and the cache and fRefreshChildren are left unchanged.
      if (javaThread.isSuspended()) {
         if (isTerminated()) {
            fStackFrames = Collections.emptyList();
         } else if (fRefreshChildren || extra) {

            // The JDI frames come top first, and the loop keeps that order, so index 0 of the
            // result is always the top frame.
            IStackFrame[] frames = javaThread.getStackFrames();
            if (frames == null || frames.length == 0) {
               fStackFrames = Collections.emptyList();
               // Returning here leaves fRefreshChildren set, so the next call tries to rebuild
               // again.
               return fStackFrames;
            }

            List<CDIStackFrame> newFrames = new ArrayList<CDIStackFrame>();
            int len = frames.length;
            // Becomes true once a Cobol frame has been kept, and from then on reflective invoke
            // frames below it are hidden.
            boolean inCobol = false;
            for (int i = 0; i < len; i++) {
               IJavaStackFrame stackFrame = (IJavaStackFrame)frames[i];
               // reuse the wrapper of a frame that is already known
               CDIStackFrame newFrame = findStackFrame(stackFrame, fStackFrames);
               if (newFrame== null) {
                  // A null SMAP path means the frame has no Cobol mapping and can only become a
                  // plain Java frame.
                  String smapSourcePath1 = CDIDebugModel.getSMAPSourcePath(stackFrame);
                  if (smapSourcePath1 == null) {
                     String receivingTypeName = null;
                     try {
                        receivingTypeName = stackFrame.getReceivingTypeName();      
                     } catch (DebugException de) {
                        // A frame whose receiving type cannot be read is dropped instead of
                        // failing the whole stack.
                        continue;
                     }
                     // hide the runtime's own frames
                     if (receivingTypeName != null && receivingTypeName.startsWith("com.welbenex")) 
                        continue;
                     // Below a Cobol frame, frames of java.lang.reflect.Method are kept only when
                     // the method is not invoke or invokeObject, so the reflective call chain
                     // between Cobol programs is hidden.
                     if (!inCobol || !receivingTypeName.equals("java.lang.reflect.Method")) {
                        newFrame = new CDIStackFrame(this, stackFrame, false);
                     } else {
                        String methodName = stackFrame.getMethodName();
                        if (!"invoke".equals(methodName) && !"invokeObject".equals(methodName)) {
                           newFrame = new CDIStackFrame(this, stackFrame, false);
                        }
                     }
                  } else if (CDIDebugModel.getReverseMappedLine(stackFrame, smapSourcePath1) != null || exception) {
                     inCobol = true;
                     newFrame = new CDIStackFrame(this, stackFrame, smapSourcePath1);
                  }
               } else if (newFrame.isCobolSource()) {
                  // A reused Cobol wrapper also switches on hiding of reflective frames below it,
                  // exactly as a newly made one does.
                  inCobol = true;
               }
               if (newFrame != null)
                  newFrames.add(newFrame);
               // Example: in exception mode, with unmapped Cobol frames A and B on top and B
               // having variables, both are kept, and after B every further frame again needs a
               // mapped line.
               if(exception && newFrame != null && newFrame.hasVariables())
             	  exception = false;
            }
            // The whole list is replaced, so wrappers whose Java frame vanished are dropped and
            // unmatched frames get new wrappers.
            fStackFrames = newFrames;
         }
         // Cleared on the terminated path too, so a later call returns the empty list without
         // rebuilding.
         fRefreshChildren = false;
         return fStackFrames;
      }
      return Collections.emptyList();
   }

   /**
    * Linear search comparing the wrapped Java frames with equals; a null list simply yields no
    * match.
    */
   private CDIStackFrame findStackFrame(IJavaStackFrame jsf, List<CDIStackFrame> frames) {
      if (frames == null)
         return null;
      int size = frames.size();
      for (int i=0; i<size; ++i) {
         CDIStackFrame cdisf = frames.get(i);
         if (cdisf.getJavaStackFrame().equals(jsf)) {
            return cdisf;
         }
      }
      return null;
   }

   /**
    * IThread - getStackFrames()
    */
   public IStackFrame[] getStackFrames() throws DebugException {
      // Each call may rebuild the frames if a refresh was requested, so the array can differ from
      // the previous call's.
      List<CDIStackFrame> list = computeStackFrames();
      return list.toArray(new IStackFrame[list.size()]);
   }

   /**
    * IThread - hasStackFrames()
    */
   public boolean hasStackFrames() throws DebugException {
      try {
         // Computing the frames is the only way to tell, since hidden runtime frames can leave a
         // suspended Java thread with no Cobol-visible frame.
         return computeStackFrames().size()  > 0; 
      } catch (DebugException de) {
         // A thread that is not suspended is reported as having no frames instead of raising an
         // error; any other failure is passed on.
         if (de.getStatus().getCode() == IJavaThread.ERR_THREAD_NOT_SUSPENDED) {
            return false;
         }
         throw de;
      }
   }

   /**
    * IThread - getPriority()
    */
   public int getPriority() throws DebugException {
      return javaThread.getPriority();
   }

   /**
    * IThread - getTopStackFrame()
    */
   public IStackFrame getTopStackFrame() throws DebugException {
      // In exception mode the list is rebuilt on every call, because a refreshed filtered stack
      // can change while the thread stays on the exception.
      List<CDIStackFrame> frames; 
      if(isException){
    	  frames = computeStackFrames(true);
      } else{
    	  frames = computeStackFrames();
      }
      if (frames.isEmpty())
         return null;
      // The top is taken from the filtered list, so it may differ from the Java thread's own top
      // frame.
      return frames.get(0);
   }

   /**
    * Builds a fresh, uncached wrapper for the Java thread's real top frame without filtering, so
    * step loops can inspect each Java position even when it is a hidden runtime frame.
    */
   private IStackFrame calculateTopStackFrame() throws DebugException {
      if (javaThread.isSuspended()) {
         if (isTerminated()) {
            return null;
         } else {
            // Null is returned when the thread is not suspended, is terminated, or its top frame
            // is not a Java frame.
            IStackFrame aStackFrame = javaThread.getTopStackFrame();
            if (aStackFrame == null) {
               return null;
            } else if (aStackFrame instanceof IJavaStackFrame) {
               IJavaStackFrame stackFrame = (IJavaStackFrame)aStackFrame;
               String smapSourcePath = CDIDebugModel.getSMAPSourcePath(stackFrame);
               // Without a SMAP path the frame is wrapped as plain Java; otherwise as a Cobol
               // frame with that path.
               if (smapSourcePath == null)
                  return new CDIStackFrame(this, stackFrame, false);
               return new CDIStackFrame(this, stackFrame, smapSourcePath);
            }
         }
      }
      return null;
   }


   /**
    * IThread - getName()
    */
   public String getName() {
      // The name falls back first to the thread group name and then to the Java thread's model
      // identifier when the VM cannot supply a name.
      try {
         return javaThread.getName();
      } catch (DebugException e) {
      }
      try {
         return javaThread.getThreadGroupName();
      } catch (DebugException e) {
      }
      return javaThread.getModelIdentifier();
   }

   /**
    * Adds the given breakpoint as a current breakpoint
    *
    * @param breakpoint the breakpoint
    */
   protected void addCurrentBreakpoint(IBreakpoint breakpoint) {
      // Duplicates are allowed, as this is a plain list.
      fCurrentBreakpoints.add(breakpoint);
   }

   /**
    * Removes the given breakpoint as a current breakpoint
    *
    * @param breakpoint the breakpoint
    */
   protected void removeCurrentBreakpoint(IBreakpoint breakpoint) {
      // Only the first matching entry is removed.
      fCurrentBreakpoints.remove(breakpoint);
   }

   /**
    * IThread - getBreakpoints()
    */
   public IBreakpoint[] getBreakpoints() {
      // The result combines breakpoints that the Java thread reports with those this wrapper
      // recorded itself.
      IBreakpoint[] bkpts = javaThread.getBreakpoints();

      // With no Java breakpoints the recorded ones are returned alone, possibly as an empty array.
      if (bkpts == null)
         return fCurrentBreakpoints.toArray(new IBreakpoint[fCurrentBreakpoints.size()]);

      // We are merging two lists, the javaThread breakpoints and our
      // current Cobol thread breakpoints.
      int javaLen = bkpts.length;
      int cobolLen = fCurrentBreakpoints.size();
      // With nothing recorded the Java array is returned as is, without copying.
      if (cobolLen == 0)
         return bkpts;

      // Recorded breakpoints come first, then the Java ones: with 2 recorded and 3 from Java the
      // array has 5 slots, 0 to 1 recorded and 2 to 4 from Java.
      IBreakpoint[] merged = new IBreakpoint[cobolLen + javaLen];
      fCurrentBreakpoints.toArray(merged);
      System.arraycopy(bkpts, 0, merged, cobolLen, javaLen);
      bkpts = merged;

      return bkpts;
   }

   /**
    * Clears list of current breakpoints associated with this thread
    */
   public void clearCurrentBreakpoints() {
      // Called at the start of every user step and on termination, so a breakpoint is only
      // reported for the stop that hit it.
      fCurrentBreakpoints.clear();
   }

   /**
    * Implementers can use this method to find out the identification of the model within which they are executing.
    * If an element plays a role in several models it can redirect the caller to the appropriate
    * model via this id.
    * <p>
    * The ID returned by this method is also used by action and menu contributions to determine whether
    * they should appear when this element is selected. 
    *
    * @return the plugin identifier of the debug model this element belongs to
    */
   public String getModelIdentifier() {
      // Returns the Cobol debug model's plugin id, not the Java one, so Cobol actions and
      // presentations apply to this thread.
      return CDIDebugModel.getPluginIdentifier(); 
   }

   /**
    * Answers the debug target this element is contained in.
    *
    * @return the debug target containing this element.
    */
   public IDebugTarget getDebugTarget() {
      // The stored CDIDebugTarget is returned, not the underlying Java debug target.
      return fDebugTarget;
   }

   private void setDebugTarget(CDIDebugTarget target) {
      fDebugTarget = target;
   }

   /**
    * Answers the launch the element is contained in.
    *
    * @return the launch the element is contained in.
    */
   public ILaunch getLaunch() {
      // The launch comes from the Java thread, which is shared with the Java debug target.
      return javaThread.getLaunch();
   }

   /**
    * IThread.canResume()
    */
   public boolean canResume() {
      // disabled while one of our own step operations is running
      if (isStepping()) return false;
      // The Java thread sits suspended between the internal steps of a Cobol step, so resume must
      // be refused or it would break into a step already running.
      return javaThread.canResume();
   }

   /**
    * IThread.canSuspend()
    */
   public boolean canSuspend() {
      return javaThread.canSuspend();
   }

   /**
    * IThread.isSuspended()
    */
   public boolean isSuspended() {
      // For the same reason the thread counts as running for the whole multi-step operation, even
      // while the Java thread is briefly suspended.
      if (isStepping()) return false;
      return javaThread.isSuspended();
   }

   /**
    * IThread.resume()
    */
   public void resume() throws DebugException {
      // Resuming does not clear the recorded breakpoints or the stepping flag; isStepping() clears
      // the flag once the Java thread is seen running.
      javaThread.resume();
   }
   
   /* Call the Java side watchpoint reset operation.
   * Invoked by the stepInto, stepOver, and stepReturn operations.
   */
   public void resetDataWatchpoint()  {
	   // Called before stepInto and stepOver decide whether a step is allowed, and on the worker
	   // at the start of step return and step to frame, so a pending watchpoint break is reset
	   // even if the step is refused.
	   if ((fDebugTarget != null) && (javaThread != null)) {
		   try {
			   CDIVariable cvar;
			   // The value of the top frame's top variable is the program object that receives the
			   // calls in the VM.
			   cvar = (CDIVariable)((CDIStackFrame)getTopStackFrame()).getTopVariable();
			   IJavaObject jobj = (IJavaObject)cvar.getValue();

			   IJavaValue jval1, jval2;
			   // Values are created in the target VM because sendMessage needs remote values; the
			   // signature takes a boolean and a String and returns void.
			   jval1 = fDebugTarget.getJavaDebugTarget().newValue(false);
			   jval2 = fDebugTarget.getJavaDebugTarget().newValue("");
			   
			   // The last false argument to sendMessage asks for a normal virtual call, not a
			   // super call; a DebugException from any step here is ignored.
			   if (jval1 != null && jval2 != null && jobj != null)
				   jobj.sendMessage("returnCobolExcepToIDE", "(ZLjava/lang/String;)V", new IJavaValue[]{jval1,jval2}, this.javaThread,false);
		   }catch(DebugException e){
		   }

		   // The watchpoint reset runs only while a watchpoint break is marked pending.
		   if (clearMonitorBreak) {
			   clearMonitorBreak = false;
			   currentWatchpointVar = "";

			   try {
				   // watchpointSet is the remote object that inner_stepToMainUponSuspend fetches
				   // and fills with the workspace's Cobol watchpoints.
				   fDebugTarget.watchpointSet.sendMessage("resetWatchpointBreak", "()V", (IJavaValue[])null, this.javaThread,false);
			   } catch (DebugException e) {
				   e.printStackTrace();
			   }
		   }
	   }
	   else return;
	   
   }

   /**
    * IThread.suspend()
    */
   public void suspend() throws DebugException {
      javaThread.suspend();
   }

   /** 
    * After a suspend, moves the thread onto the first Cobol frame of the stack,
    * stepping into the Cobol code when that frame has no mapped line yet.
    */
   public void adjustAfterSuspend() throws DebugException {
       // Locks on this thread, as the step methods do, before isStepping locks the Java thread.
       synchronized (this) {
	   // The filtered stack is walked from the top down to the first Cobol frame; with no Cobol
	   // frame nothing happens.
	   if (javaThread.isTerminated())
	      return;

	   if (javaThread.isSuspended()) {
	      IStackFrame[] frames = getStackFrames();
	      if (frames != null) {
		 int size = frames.length;
		 for (int i=0; i<size; ++i) {
		    CDIStackFrame cdisf = (CDIStackFrame)frames[i];
		    if (cdisf.isCobolSource()) {
		       // A Cobol frame with a mapped line is where execution should show, so when it is
		       // not on top the thread steps out to it without firing user step events.
		       if (CDIDebugModel.getReverseMappedLine(cdisf.getJavaStackFrame(), cdisf.getSMAPSourcePath()) != null) {
			  if (i != 0)
			     stepToFrame(cdisf, false);
			  return;
		       }
		       // no mapped line yet; step into the Cobol code. Below the top, both steps run on one
		       // worker, the step into after the frame is on top, so they don't step the Java thread
		       // at the same time.
		       if (i != 0) {
			  // Both worker steps need stepping to be allowed, so nothing is started when a step
			  // return would be refused.
			  if (!canStepReturn()) return;
			  new Thread(new Runnable() {
			     public void run() {
				try {
				   inner_stepToFrame(cdisf, false);
				   inner_stepInto(false);
				} catch (DebugException e) {
				   // A failed step leaves the cached frames marked stale so the next query
				   // rebuilds them.
				   fRefreshChildren = true;
				   CDIDebugPlugin.log(e);
				}
			     }
			  }).start();
			  return;
		       }
		       // The top frame is Cobol but unmapped, so an internal step into moves it onto a
		       // mapped line without clearing breakpoints or firing a step-into event.
		       stepInto(false);
		       return;
		    }
		 }
	      }
	   }
       }
   }

   /**
    * IThread.canStep()
    */
   protected boolean canStep() {
      // Any exception on this thread or on the target disables all three step kinds.
      if (isException || fDebugTarget.exceptionOccured()) return false;
      try {
         // The top-frame check uses the filtered stack, so a suspended thread showing only hidden
         // runtime frames cannot be stepped.
         return (javaThread.isSuspended())&&(!isStepping())&&(getTopStackFrame() != null);
      } catch (DebugException de) {
         return false;
      }
   }

   /**
    * IStep.canStepInto()
    */
   public boolean canStepInto() {
      // All three step kinds share canStep, so any one of them is allowed exactly when the others
      // are.
      return canStep();
   }

   /**
    * IStep.canStepOver()
    */
   public boolean canStepOver() {
      return canStep();
   }

   /**
    * IStep.canStepReturn()
    */
   public boolean canStepReturn() {
      return canStep();
   }

   /**
    * IStep.isStepping()
    */
   public boolean isStepping() {
      // our own stepping flag is cleared once the Java thread has terminated
      // or is neither stepping nor suspended
      synchronized (javaThread) {
	 // Locks on the Java thread; a Java-level step in progress always counts, whatever the wrapper
	 // flag says.
	 if (javaThread.isStepping()) return true;
	 // The flag is only cleared lazily here: between internal steps the Java thread is suspended,
	 // so the flag stays set until it runs freely or terminates.
	 if (isStepping && (javaThread.isTerminated() || ((!javaThread.isStepping()) && (!javaThread.isSuspended())) )) {
	    isStepping = false;
	 }

	 return isStepping;
      }
   }

   /**
    * IStep.stepInto()
    */
   public synchronized void stepInto() throws DebugException {
      // The watchpoint reset happens before the step-into checks, so it runs even when the step is
      // refused.
      resetDataWatchpoint();
      stepInto(true);
   }
   /**
    * The synchronized block covers only starting the worker; the real work runs on the new thread
    * and takes the lock again there.
    */
   synchronized void stepToMainUponSuspend(final boolean main, final boolean fStep) {
      Runnable r = new Runnable() {
          public void run() {
              try {
		  inner_stepToMainUponSuspend(main, fStep);
              } catch (DebugException e) {
		  CDIDebugPlugin.log(e);
              }
          }
      };

      Thread t = new Thread(r);
      t.start();
       
   }
   
   /**
    * Holds this thread's lock for the whole walk, so other synchronized calls on this thread,
    * including the step entry points and computeStackFrames, wait until it ends.
    */
   private synchronized void inner_stepToMainUponSuspend(boolean main, boolean fStep) throws DebugException {
   	   // Any step already issued must finish before the top frame is read.
   	   waitUntilDoneStepping();
	   if (!javaThread.isSuspended()) {
			// When the thread is still running, one step return followed by a suspend makes sure
			// the frames can be read.
			javaThread.stepReturn();
			waitUntilDoneStepping();
			javaThread.suspend();
		}
   	   CDIStackFrame cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
   	   
   	   // Placeholder only: when the Cobol branch runs, the first loop pass reads a Cobol frame and
   	   // overwrites it.
   	   int[] lineInfo = new int[10];
   	   if(cdiStackFrame != null && cdiStackFrame.isCobolSource()){
		   
		   String smapSourcePath = null;
		   // Firing step-into sets isStepping, so views treat the thread as running while the walk
		   // steps on.
		   fireStepInto();
		   // Walks until a Cobol frame maps to a line, stepping out of unmapped Java frames when
		   // possible and stepping in otherwise.
		   while (cdiStackFrame != null) {
			   boolean isCobol = cdiStackFrame.isCobolSource();
			   if (isCobol) {
				   smapSourcePath = cdiStackFrame.getSMAPSourcePath();
				   lineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame.getJavaStackFrame(), smapSourcePath);
				   if (lineInfo != null)
					   break;
			   }

			   // step out of the exception report call
			   if (!cdiStackFrame.getJavaStackFrame().getMethodName().equals("returnCobolExcepToIDE")) {
				   // When the Java thread cannot step into, the walk stops with whatever line info
				   // it last found, possibly null.
				   if (javaThread.canStepInto()) {
					   IJavaStackFrame jsf = cdiStackFrame.getJavaStackFrame();
					   if (jsf != null && !isCobol && jsf.canStepReturn())
						   javaThread.stepReturn();
					   else 
						   javaThread.stepInto();
					   waitUntilDoneStepping();
					   cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
				   } else
					   break;
			   } else {
				   // Inside returnCobolExcepToIDE the thread steps out and is suspended again
				   // before the next frame is read.
				   javaThread.stepReturn();
				   waitUntilDoneStepping();
				   javaThread.suspend();
				   cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
			   }
		   }
		   
		   if (lineInfo != null) {
			   // Recording the file id lets later steps notice when execution moves into another
			   // source file.
			   fDebugTarget.setPrevFileID(lineInfo[0]);
			   boolean trc=false;
			   try {
				   // The launch configuration's trace attribute, default true, is passed to
				   // setTraceSwitch on the top variable's object; any failure is printed and
				   // ignored.
				   trc= (fDebugTarget.getLaunch().getLaunchConfiguration()).getAttribute("trace", true);
				   CDIVariable firstVar =  (CDIVariable)cdiStackFrame.getTopVariable();
				   IJavaThread jt = cdiStackFrame.getCobolThread().getJavaThread();
				   IJavaObject jobj = (IJavaObject)firstVar.getValue();
				   IJavaValue jval = fDebugTarget.newValue(trc);
				   jobj.sendMessage("setTraceSwitch","(Z)V",new IJavaValue[]{jval} , jt, false);
				   
			   } catch (Exception  e) {
				   e.printStackTrace();
			   }
		   } 

		   // update our stack frames only as needed
		   fRefreshChildren = true;
   		   
   		   if (lineInfo != null) {
   		      // Only the main program with fStep set keeps stepping into while element 3 of the
   		      // line info is past the current Java line and the Cobol line is valid.
   		      if (main && fStep) {
   		    	  while (lineInfo != null) {
	     			 int currLine = cdiStackFrame.getLineNumber();
	     			 int javaLine = cdiStackFrame.getJavaStackFrame().getLineNumber();
	     			 if (lineInfo[3] > javaLine && currLine != -1)
	     				 inner_stepInto(false);
	     			 else
	     				break;
   		    	  } 
   		      }
   		}
   		
   		// Step end is fired before the watchpoint setup, so the setup below runs while views
   		// already show the thread as suspended.
   		fireStepEnd();
   		// The setup runs only while the target has no watchpoint set yet.
   		if(fDebugTarget.watchpointSet == null) {
			try {
				CDIStackFrame csf = (CDIStackFrame)getTopStackFrame();
				if(csf != null){
					CDIVariable firstVar =  (CDIVariable)csf.getTopVariable();
					IJavaObject jobj0 = (IJavaObject)firstVar.getValue();
					// The watchpoint set object is fetched from the top variable's object and
					// stored on the target for all threads.
					IJavaValue jval = jobj0.sendMessage("_debug_getWatchpointSet",  "()Ljava/lang/Object;", null, csf.getCobolThread().getJavaThread(), false);
					fDebugTarget.watchpointSet = (IJavaObject)jval;
					// Every Cobol watchpoint in the breakpoint manager is sent to addToLaunch,
					// with its enabled state passed as the string true or false and its break type
					// as an int.
					IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
					for (int i = 0; i < breakpoints.length; i++) {
						if(breakpoints[i] instanceof CobolWatchpoint){
							CobolWatchpoint wpts = (CobolWatchpoint)breakpoints[i];
							IJavaValue resPgm = fDebugTarget.newValue(wpts.getProgramName());
							IJavaValue varname = fDebugTarget.newValue(wpts.getVariableName());
							IJavaValue indexes = fDebugTarget.newValue(wpts.getIndexVals());
							IJavaValue breakWhenChanged = fDebugTarget.newValue(wpts.isEnabled()+"");
							IJavaValue breakCond = fDebugTarget.newValue(wpts.getBreakType());
							IJavaValue breakValue = fDebugTarget.newValue(wpts.getBreakValue()); 
							fDebugTarget.watchpointSet.sendMessage("addToLaunch",  "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
								new IJavaValue[]{resPgm,varname,indexes,breakWhenChanged,breakCond, breakValue}, this.javaThread, false);
						}

					}
					IJavaValue progid = fDebugTarget.newValue(csf.getProgName());
					// After registering them, the top frame's program name is passed to
					// _debug_loadWatchpoints; DebugException and CoreException are printed and
					// ignored.
					jobj0.sendMessage("_debug_loadWatchpoints", "(Ljava/lang/String;)V", new IJavaValue[]{progid}, this.javaThread, false);
				}
			} catch (DebugException e) {
				e.printStackTrace();
			} catch (CoreException e){
				e.printStackTrace();
			}
		}
   	   }else{
   		   // A top frame that is missing or not Cobol ends the method without any step event or
   		   // refresh flag.
   		   return;
   	   }
   }
   
   /**
    * A user step clears recorded breakpoints and fires step-into first; the internal call from
    * adjustAfterSuspend does neither, so isStepping stays as it was.
    */
   private synchronized void stepInto(final boolean isUserStepInto) throws DebugException {
      if (!canStepInto()) return;
      
      if (isUserStepInto) {
	      clearCurrentBreakpoints();
	      fireStepInto();
      }
      Runnable r = new Runnable() {
	    	  public void run() {
	    		  try {
	    			  inner_stepInto(isUserStepInto);
	    		  } catch (DebugException e) {
	    			  CDIDebugPlugin.log(e);
	    		  }
	    	  }
      };

      // The stepping runs off the caller's thread so the caller returns at once; a DebugException
      // on the worker is only logged.
      Thread t = new Thread(r);
      t.start();
   }
   
   //A skip is implemented by setting a Java temp breakpoint on the given java line
   //and then doing a resume. After hitting that breakpoint, move on
   //with a stepInto() operation.
   private void skipToLine(int line, boolean fireEvent) throws DebugException{
	   
		// The top frame is captured before the resume; its SMAP path gives the wrapper file that
		// receives the temporary breakpoint.
		CDIStackFrame cdiStackFrame = (CDIStackFrame)getTopStackFrame();
		String fqn = CDIDebugModel.getSourceFileName(cdiStackFrame.getSMAPSourcePath());

		// The line is a Java line in the generated file; callers pass element 3 plus element 4 of
		// the line info, for example 200 plus 3 gives 203, the first Java line after the
		// statement.
		if (CobolBreakpointUtils.stopAtJavaLine(
				cdiStackFrame.getLaunch().getLaunchConfiguration(), fqn,
				fDebugTarget.getJavaDebugTarget(),
				line) == null){
			// When no breakpoint can be set the step ends at once and the thread is not resumed.
			MessageDialog.openError(null, "CDIThread", "Unable to set internal breakpoint for skip. Debugger action ignored");
			if (fireEvent) {
				fireStepEnd();
			}
			return;
		}
		javaThread.resume();
		// The poll waits 5, 15, 25... ms, growing by 10 each pass, until the temporary breakpoint
		// suspends the thread or the thread terminates; there is no upper bound.
		int i=5;
		while(!javaThread.isSuspended() && !javaThread.isTerminated()){
			try {
				Thread.sleep(i);
				i+=10;
			} catch (InterruptedException e) {}
		}
		// A terminated thread ends the skip, firing step end only if requested.
		if (javaThread.isTerminated()) {
			if (fireEvent)
				fireStepEnd();
			return;
		}
		// After stopping on the temporary breakpoint, one step into moves onto the next
		// statement's code.
		javaThread.stepInto();
		waitUntilDoneStepping();

		// The frame captured before the resume is queried again; a Cobol line of -1 there leads to
		// one more step over.
		if (javaThread.canStepReturn() && cdiStackFrame.getLineNumber() == -1){
			javaThread.stepOver();
			waitUntilDoneStepping();
		}
		
		fRefreshChildren = true;
		if (fireEvent)
			fireStepEnd();
	   
   }
   
   /**
    * Steps out of the current program, then onto the next Cobol line of its caller.
    */
   private void doExecReturn(CDIStackFrame cdiStackFrame) throws DebugException {
	   String progid = cdiStackFrame.getProgName();

	   // Each pass steps out of one Java frame; the loop ends once the filtered top frame is
	   // missing, not Cobol, or belongs to another program name.
	   do {
		   javaThread.stepReturn();
		   waitUntilDoneStepping();
		   fRefreshChildren = true;
		   cdiStackFrame = (CDIStackFrame)getTopStackFrame();
	   } while (cdiStackFrame != null && cdiStackFrame.isCobolSource()
			   && cdiStackFrame.getProgName().equals(progid));

	   // if we get to the end of the main program, resume
	   if (cdiStackFrame == null || !cdiStackFrame.isCobolSource()) {
		   // No Cobol caller remains, so the program is resumed and, on the UI thread, the active
		   // editor's selection moves to offset 0.
		   javaThread.resume();
		   Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					((ITextEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.getActiveEditor()).selectAndReveal(0,0);
				}});
		   fireStepEnd();
		   return;
	   }

	   // otherwise return until the Java thread is in the method of the top frame, then step off the current line
	   for (;;) {
		   // Steps out until the Java thread's top method matches the method of the Cobol frame,
		   // so stepping resumes in the caller's own frame.
		   if (cdiStackFrame.getMethodName().equals(javaThread.getTopStackFrame().getName()))
			   break;
		   javaThread.stepReturn();
		   waitUntilDoneStepping();
		   fRefreshChildren = true;
		   cdiStackFrame = (CDIStackFrame)getTopStackFrame();
	   }
	   int initLine = cdiStackFrame.getLineNumber(), initFile = cdiStackFrame.getFileId();
	   // Steps over until either the Cobol line or the file id changes, so the caller moves off
	   // the line holding the call.
	   while (initLine == cdiStackFrame.getLineNumber() && initFile == cdiStackFrame.getFileId()) {
		   javaThread.stepOver();
		   waitUntilDoneStepping();
		   fRefreshChildren = true;
		   cdiStackFrame = (CDIStackFrame)getTopStackFrame();
	   }
	   // A content change on the new frame lets views reload source when the file changed.
	   fireEvent(new DebugEvent(cdiStackFrame, DebugEvent.CHANGE, DebugEvent.CONTENT));
	   fireStepEnd();
	   return;
   }

   /**
    * Each pass issues at most one Java step, waits, and reads the raw top frame; stepping stops on
    * a new Cobol line of the same file, on Java code with source, or when a call is handed to a
    * temporary breakpoint.
    */
   private void inner_stepInto(boolean fireEvent) throws DebugException {
      int[] lineInfo = null;	// [0] = fileNumber; [1] = sourceLine; [2] = langCode; [3] = startIndex; [4] = linesSize; [5] = startLine; [6] = endLine; [7] = ep type
      boolean firstJump = false;	// whether the thread has already been stepped for the next loop pass

      CDIStackFrame cdiStackFrame = (CDIStackFrame)getTopStackFrame();
      // Starting outside Cobol, one Java step into is tried; if it does not land in Cobol the step
      // ends there.
      if (!cdiStackFrame.isCobolSource()) {
	 if (CobolCore.debugMode)
	    CobolCore.debug("CDIThread.inner_stepInto(). ");
	 javaThread.stepInto();
	 waitUntilDoneStepping();
	 cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
	 if (cdiStackFrame == null || !cdiStackFrame.isCobolSource()) {
            fRefreshChildren = true;
            if (fireEvent)
               fireStepEnd();
            return;
	 }
	 // The Java thread has already moved, so the first loop pass examines the frame before
	 // stepping again.
	 firstJump = true;
      }
      int initLine = cdiStackFrame.getLineNumber();
      int initJavaLine = cdiStackFrame.getJavaStackFrame().getLineNumber();
      // jSL holds the highest Java line seen so far on the starting statement, so a move back down
      // can be told apart.
      int jSL = initJavaLine;
      String smapSourcePath = cdiStackFrame.getSMAPSourcePath();
      String progID = cdiStackFrame.getProgName();
      // The regex removes _Prc_ and everything up to the next dot, so PGM_Prc_A.x and PGM.x
      // compare as the same program.
      progID = progID.replaceFirst("_Prc_[^.]*","");
      lineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame.getJavaStackFrame(), smapSourcePath);
      if(lineInfo != null){
    	  fDebugTarget.setPrevFileID(lineInfo[0]);
    	   // INITIALIZE and EXEC statements are skipped as a whole
    	   if(fireEvent && (lineInfo[7] == cobolInitialize || lineInfo[7] == cobolExec)){
    		   skipToLine(lineInfo[3]+lineInfo[4],fireEvent);
    		   return;
    	   } 
  		   else if (fireEvent && lineInfo[7] == cobolExecReturn){
  			   doExecReturn(cdiStackFrame);
  			   return;
  		   }
      }
      // The loop ends through the final break unless a branch chooses to continue.
      while (true) {
         if (!firstJump) {
            if (!javaThread.canStepInto()) {
               break;
            }
            javaThread.stepInto();
         }
         waitUntilDoneStepping();
         cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
         if (cdiStackFrame == null)
	    break; 

         // Frames count as the same Cobol source when their SMAP paths match after removing the
         // _Prc_ part.
         if (cdiStackFrame.isCobolSource() && smapSourcePath != null &&
	     smapSourcePath.replaceFirst("_Prc_[^.]*","").equals(cdiStackFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*","")) ) {

            smapSourcePath = cdiStackFrame.getSMAPSourcePath();
            progID = cdiStackFrame.getProgName();
            progID = progID.replaceFirst("_Prc_[^.]*","");
            int curLine = cdiStackFrame.getLineNumber();

            // A different valid Cobol line ends the step, with a content change only when its file
            // id differs from the starting one.
            if (curLine >= 0 && initLine != curLine) {
               // reached a new Cobol line; announce a change of source file
               int[] newLineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame, smapSourcePath);
               if (lineInfo != null && newLineInfo[0] != lineInfo[0]) {
                  fDebugTarget.setPrevFileID(newLineInfo[0]);
                  CDIStackFrame stackFrame = (CDIStackFrame)getTopStackFrame();
                  fireEvent(new DebugEvent(stackFrame, DebugEvent.CHANGE, DebugEvent.CONTENT));
               }
            } else {
               // The Cobol line is unchanged or -1, so the Java position is mapped again to see
               // where the thread stands.
               IJavaStackFrame js = cdiStackFrame.getJavaStackFrame();
               lineInfo = CDIDebugModel.getReverseMappedLine(js, smapSourcePath);
               // An unmapped position is stepped through, unless the thread is stopped on an
               // exception pause breakpoint.
               if (lineInfo == null) {
                  if (javaThread.canStepInto()) {
                     if ( javaThread.isSuspended() ) {
                        IBreakpoint[] bkpoints = javaThread.getBreakpoints();
                        // Only a single reported breakpoint whose marker has the exception-pause
                        // attribute counts; it sets exception mode and returns without step end.
                        if ((bkpoints != null) && (bkpoints.length == 1)) {
                           IBreakpoint aBreakpoint = bkpoints[0];
                           try{
                              // stopped on an exception pause breakpoint
                              if (aBreakpoint.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null ) {
                                 isException=true; 
                                 isStepping=false;
                                 fireEvent(new DebugEvent(cdiStackFrame, DebugEvent.CHANGE, DebugEvent.STATE));
                                 return;
                              }
                           } catch (CoreException ce) {
                           }
                        }
                     }
                     javaThread.stepInto();
                     firstJump = true;
                     continue;
                  }
               } else if ( fDebugTarget.getPrevFileID() != lineInfo[0]) {
                  CDIStackFrame stackFrame = (CDIStackFrame)getTopStackFrame();
                  fDebugTarget.setPrevFileID(lineInfo[0]);
                  fireEvent(new DebugEvent(stackFrame, DebugEvent.CHANGE, DebugEvent.CONTENT));
               } else {
                  int rmcl = curLine - lineInfo[1];                                   // cobol relative linenumb in the ep map thru curline
                  int reverseMappedJavaLine = lineInfo[3] + lineInfo[4] * rmcl;       // java wrapper line this cobol row maps to

                  // keep stepping while still inside the java lines of the starting cobol line
                  if (initJavaLine >= reverseMappedJavaLine &&
		      initJavaLine < reverseMappedJavaLine + lineInfo[4] ) {
                     int jsln=js.getLineNumber();
                     // Stepping continues while the Java line does not go down; a drop ends the
                     // step unless a step was just issued.
                     if (jsln >= jSL) {
                        jSL = jsln;
                        if (firstJump)
                           firstJump = false;
                        continue;
                     } else if (firstJump) {
                        jSL = jsln;
                        firstJump = false;
                        continue;
                     }
                  }
               }
            }
         } else {
            if (!cdiStackFrame.isCobolSource()) {
               // Leaving Cobol into Java code with workspace source ends the step there.
               if (hasSourceCode(cdiStackFrame.getJavaStackFrame())) {
                  break;
               }
               // CALL, LINK and OO invocations are recognized by their method and declaring type
               String methodName = cdiStackFrame.getMethodName();
               String declTyp = cdiStackFrame.getDeclaringTypeName();
               boolean hackLink = false;
               if ("link".equals(methodName) && "com.welbenex.etp.transaction.services.ProgramControl".equals(declTyp))
                  hackLink = true;
               boolean hackCall = false;
               if ( !hackLink && "call".equals(methodName) && "com.welbenex.ecs.exec.Context".equals(declTyp))
                  hackCall = true;
               boolean hackOO = false;
               if ( !hackCall && ("invoke".equals(methodName) || "invokeObject".equals(methodName)) && "com.welbenex.cobol.ecs.OO".equals(declTyp))
                  hackOO = true;

               // For one of those calls the thread steps into the runtime and follows it to the
               // called Cobol code.
               if (hackLink || hackCall || hackOO) {
                  if (!javaThread.canStepInto()) {
                     break;
                  }
                  javaThread.stepInto();
                  waitUntilDoneStepping();
                  while (true) {
                     CDIStackFrame cdiStackFrame2 = (CDIStackFrame) calculateTopStackFrame(); 
                     if (cdiStackFrame2 == null) 
                        break;
                     declTyp = cdiStackFrame2.getDeclaringTypeName();
                     // Frames still inside the runtime types of that call kind are stepped through
                     // instead of being shown.
                     boolean inEcs = (hackCall && "com.welbenex.ecs.exec.Context".equals(declTyp)) ||
                           (hackOO && "com.welbenex.ecs.exec.OO".equals(declTyp)) ||
                           (hackLink && (
                                   "com.welbenex.etp.transaction.services.ProgramControl".equals(declTyp) ||
                                   "com.welbenex.etp.transaction.link.Program".equals(declTyp) ||
                                   "com.welbenex.etp.transaction.link.ProgramDEFAULT".equals(declTyp) ) );
                     if (inEcs) {
                        //step into if a CALL or LINK (in other words: not if its a PERFORM in a CALL or LINK)
                        methodName = cdiStackFrame2.getMethodName();
                        // For CALL, runtime methods named neither link nor call and not starting
                        // with perform or callDefaultStyle are stepped out of, and the rest are
                        // stepped into.
                        if (hackCall && (!("link".equals(methodName) || "call".equals(methodName)))
                              && !methodName.startsWith("perform") && !methodName.startsWith("callDefaultStyle") ) {
                           //step out from current method
                           if (!javaThread.canStepReturn()) 
                              break;
                           javaThread.stepReturn();
                        } else {
                           if (!javaThread.canStepInto())
                              break;
                           javaThread.stepInto();
                        }
                        waitUntilDoneStepping();
                        continue;
                     }
                     if (cdiStackFrame2.isCobolSource()) {
                        // A matching file name means the same source, so the current SMAP path is
                        // adopted.
                        if (smapSourcePath.replaceFirst("_Prc_[^.]*","").equals(cdiStackFrame2.getSMAPSourcePath().replaceFirst("_Prc_[^.]*","")) ) {
                           smapSourcePath = cdiStackFrame2.getSMAPSourcePath();
                        }
                        // Same file and same program with a mapped line ends the walk on that
                        // Cobol line.
                        if (smapSourcePath.replaceFirst("_Prc_[^.]*","").equals(cdiStackFrame2.getSMAPSourcePath().replaceFirst("_Prc_[^.]*","")) &&
                              progID.equals(cdiStackFrame2.getProgName().replaceFirst("_Prc_[^.]*",""))) {
                           if (CDIDebugModel.getReverseMappedLine(cdiStackFrame2.getJavaStackFrame(), cdiStackFrame2.getSMAPSourcePath()) != null)
                              break;
                        } else {
                           methodName = cdiStackFrame2.getMethodName();
                           if (methodName != null) {
                              //If method name is not call, then we are in some PERFORM code, so just step in.
                              if (!methodName.equalsIgnoreCase("call") && !methodName.equalsIgnoreCase("link")) {
                                 boolean noJump = false;
                                 while (true) {
                                    if (!noJump) {
                                       if (!javaThread.canStepInto()) 
                                          break;
                                       javaThread.stepInto();
                                    } else
                                       noJump = false;
                                    waitUntilDoneStepping();
                                    CDIStackFrame cdiStackFrame3 = (CDIStackFrame) calculateTopStackFrame();
                                    if (cdiStackFrame3 == null) 
                                       break;
                                    if (!cdiStackFrame3.isCobolSource()) {
                                       if ( hasSourceCode(cdiStackFrame3.getJavaStackFrame()) || !javaThread.canStepReturn() ) 
                                          break;
                                       javaThread.stepReturn();
                                       noJump = true;
                                    } else if (CDIDebugModel.getReverseMappedLine(cdiStackFrame3.getJavaStackFrame(), cdiStackFrame3.getSMAPSourcePath()) != null) {
                                       // On finding the mapped line, one more step into is taken
                                       // before the walk ends.
                                       javaThread.stepInto();
                                       waitUntilDoneStepping();
                                       break;
                                    }
                                 }
                                 break;
                              }
                              // set a temporary breakpoint in the called program and run to it
                              if (cdiStackFrame2.getProgName().contains("$")){ 
                                 CobolBreakpointUtils.stopInCallMain_A(cdiStackFrame2.getProgName(), fDebugTarget.getJavaDebugTarget());
                              }else{
                                 String fName = CDIDebugModel.getSourceFileName(cdiStackFrame2.getSMAPSourcePath()).replaceFirst("_Prc_[^.]*","");
                                 if(methodName.equalsIgnoreCase("call"))
                                    CobolBreakpointUtils.stopInCallMain(cdiStackFrame2.getLaunch().getLaunchConfiguration(), 
                                          fName, cdiStackFrame2.getSourceName(), fDebugTarget.getJavaDebugTarget());
                                 else
                                    CobolBreakpointUtils.stopInCallMain_A(cdiStackFrame2.getProgName(), fDebugTarget.getJavaDebugTarget());
                              }
                              // The step ends while the thread runs on toward that breakpoint.
                              javaThread.resume();
                              break;
                           }
                        }
                     } else if (hasSourceCode(cdiStackFrame2.getJavaStackFrame())) {
                        break;
                     }
                     // Any other frame is stepped out of and the walk reads the top again.
                     if (!javaThread.canStepReturn()) 
                        break;
                     javaThread.stepReturn();
                     waitUntilDoneStepping();
                  }
                  break;
               }
            }
            // Other frames, such as another Cobol file or unsourced Java code, are stepped out of
            // and checked again.
            if (javaThread.canStepReturn()) {
               javaThread.stepReturn();
               firstJump = true;
               continue;
            }
         }
         break;
      }
      // The stack is marked stale before the events so the views rebuild it when they react.
      fRefreshChildren = true;
      if (fireEvent)
	    fireStepEnd();
   }

   /**
    * IStep.stepOver()
    */
   public synchronized void stepOver() throws DebugException {
      // Runs before the check on stepping, so a refused step still resets a pending watchpoint
      // break.
      resetDataWatchpoint();
      if (CobolCore.debugMode)
         CobolCore.debug("CDIThread.stepOver(): hello. ");

      if (!canStepOver()) return;

      clearCurrentBreakpoints();
      fireStepOver();
      Runnable r = new Runnable() {
         public void run() {
            try {
               inner_stepOver();
            } catch (DebugException e) {
               CDIDebugPlugin.log(e);
            }
         }
      };

      Thread t = new Thread(r);
      t.start();
   }

   /**
    * Mirrors inner_stepInto with Java step over, so calls made by the current statement run
    * without stopping.
    */
   private void inner_stepOver() throws DebugException {
      int[] lineInfo = null;	// [0] = fileNumber; [1] = sourceLine; [2] = langCode; [3] = startIndex; [4] = linesSize; [5] = startLine; [6] = endLine; [7] = ep type
      boolean firstJump = false;	// whether the thread has already been stepped for the next loop pass
      // Set once the same file reports a Cobol line of -1, which makes a later move into another
      // file be handled as leaving the end of a frame.
      boolean maybeLastFrame = false;	// whether a frame without a Cobol line was reached

      CDIStackFrame cdiStackFrame = (CDIStackFrame)getTopStackFrame();
      if (!cdiStackFrame.isCobolSource()) {
	 if (!javaThread.canStepOver()) {
            fRefreshChildren = true;
            fireStepEnd();
            return;
	 }
	 javaThread.stepOver();
         waitUntilDoneStepping();
	 cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
         if (cdiStackFrame == null || !cdiStackFrame.isCobolSource()) {
            fRefreshChildren = true;
            fireStepEnd();
            return;
         }
	 firstJump = true;
      }
      int initLine = cdiStackFrame.getLineNumber();
      int initJavaLine = cdiStackFrame.getJavaStackFrame().getLineNumber();
      String smapSourcePath = cdiStackFrame.getSMAPSourcePath();
      lineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame.getJavaStackFrame(), smapSourcePath);
      if(lineInfo != null){
    	  fDebugTarget.setPrevFileID(lineInfo[0]);
	   // an in-line perform is stepped over as a whole
	   if(lineInfo[7] == cobolInlinePerform){
		   int cobol_EIP_line = CDIDebugModel.getCobolEndInLinePerform(initLine, smapSourcePath);
		   if(cobol_EIP_line != -1){

			   skipToLine(cobol_EIP_line,true);
			   return;
		   }
	   }
       else if(lineInfo[7] == cobolInitialize || lineInfo[7] == cobolExec){
    	   // INITIALIZE and EXEC are skipped as a whole, here for every step over, not just user
    	   // steps.
    	   skipToLine(lineInfo[3]+lineInfo[4],true);
    	   return;
       } 
       else if(lineInfo[7] == cobolExecReturn){
    	   doExecReturn(cdiStackFrame);
    	   return;
       }
      }

      while (true) {
	 if (!firstJump) {
	    if (!javaThread.canStepOver()) {
	       break;
	    }
	    javaThread.stepOver();
	 }
         waitUntilDoneStepping();
	 cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();

	 if (cdiStackFrame == null) {
            break;
         }

         if (cdiStackFrame.isCobolSource()) {
	    //compare only file names, program name is not guaranteed to be same
	    if (smapSourcePath.replaceFirst("_Prc_[^.]*","").equals(cdiStackFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*","")) ) {
	       smapSourcePath = cdiStackFrame.getSMAPSourcePath();
               int curLine = cdiStackFrame.getLineNumber();

               if (curLine == -1)
                  maybeLastFrame = true;

               if (curLine >= 0 && initLine != curLine) {
                  int[] newLineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame, smapSourcePath);
                  // A null start line info also fires the content change, unlike step into.
                  if (lineInfo == null || newLineInfo[0] != lineInfo[0]) {
                     CDIStackFrame sf = (CDIStackFrame)getTopStackFrame();
                     fDebugTarget.setPrevFileID(newLineInfo[0]);
                     fireEvent(new DebugEvent(sf, DebugEvent.CHANGE, DebugEvent.CONTENT));
                  }
               } else {
                  IJavaStackFrame js = cdiStackFrame.getJavaStackFrame();
                  lineInfo = CDIDebugModel.getReverseMappedLine(js, smapSourcePath);
                  // Unmapped positions are stepped through with step into, unless the thread is
                  // stopped on an exception pause breakpoint.
                  if (lineInfo == null) {
                     if (javaThread.canStepInto()) {
                        if (javaThread.isSuspended()) {
                           IBreakpoint[] bkpoints = javaThread.getBreakpoints();
                           if ((bkpoints != null) && (bkpoints.length == 1)) {
                              IBreakpoint aBreakpoint = bkpoints[0];
                              try{
                                 // stopped on an exception pause breakpoint
                                 if (aBreakpoint.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null ) {
                                    isException=true; 
                                    isStepping=false;
                                    fireEvent(new DebugEvent(cdiStackFrame, DebugEvent.CHANGE, DebugEvent.STATE));
                                    return;
                                 }
                              } catch (CoreException ce) {}
                           }
                        }
                        javaThread.stepInto();
                        firstJump = true;
                        continue;
                     }
                  } else if((fDebugTarget.getPrevFileID() != lineInfo[0])){
		     fDebugTarget.setPrevFileID(lineInfo[0]);
		     CDIStackFrame sf = (CDIStackFrame)getTopStackFrame();
                     fireEvent(new DebugEvent(sf, DebugEvent.CHANGE, DebugEvent.CONTENT));
                  } else {
                     // Same arithmetic as step into: the current row's first Java line is element
                     // 3 plus element 4 times the row offset.
                     int rmcl = curLine - lineInfo[1];			// cobol relative linenumb in the ep map thru curline
                     int reverseMappedJavaLine = lineInfo[3] + lineInfo[4] * rmcl;    // java wrapper line this cobol row maps to

                     // keep stepping while still inside the java lines of the starting cobol line
                     if (initJavaLine >= reverseMappedJavaLine &&
		         initJavaLine < reverseMappedJavaLine + lineInfo[4] ) {
                        js.getLineNumber();
                        if (firstJump)
                           firstJump = false;
                        continue;
                     }
                  }
               }
            } else if (maybeLastFrame) {
               // moved into another module after a frame without a Cobol line
               int curLine = cdiStackFrame.getLineNumber();
               // Steps into until a Cobol frame reports a valid line, then on until that line
               // changes.
               while (curLine == -1 && javaThread.canStepInto()) {
                  javaThread.stepInto();
                  waitUntilDoneStepping();
                  CDIStackFrame nextFrame = (CDIStackFrame)calculateTopStackFrame();
                  if (nextFrame != null && nextFrame.isCobolSource()) {
                     curLine = nextFrame.getLineNumber();
                  }
               }
               int newLine;
               for (newLine = curLine; newLine == curLine && javaThread.canStepInto(); ) {
                  javaThread.stepInto();
                  waitUntilDoneStepping();
                  IStackFrame nextFrame = calculateTopStackFrame();
                  newLine = (nextFrame == null) ? -1 : nextFrame.getLineNumber();
               }
               // Reaching line -1 or losing the frame means the program has nothing left to show,
               // so it is resumed.
               if (newLine == -1) {
                  javaThread.resume();
               }
            }
         } else if (!hasSourceCode(cdiStackFrame.getJavaStackFrame()) && javaThread.canStepReturn()) {
	    javaThread.stepReturn();
	    firstJump = true;
	    continue;
         }
         break;
      }
      fRefreshChildren = true;
      fireStepEnd();
   }
   
   /**
    * IStep.stepReturn()
    */
   public synchronized void stepReturn() throws DebugException {
      // The watchpoint reset is done on the worker, not here, so a refused step return leaves a
      // pending break in place.
      if (!canStepReturn()) return;

      clearCurrentBreakpoints();
      fireStepReturn();
      Runnable r = new Runnable() {
	    	  public void run() {
	    		  try {
	    			  inner_stepReturn();
	    		  } catch (DebugException e) {
	    			  CDIDebugPlugin.log(e);
	    		  }
	    	  }
      };

      Thread t = new Thread(r);
      t.start();
   }

   private void inner_stepReturn() throws DebugException {
      // Clears clearMonitorBreak if set, so a break pending before this step does not stop the
      // loop below at once.
      resetDataWatchpoint();
      int[] lineInfo = null;	// [0] = fileNumber; [1] = sourceLine; [2] = langCode; [3] = startIndex; [4] = linesSize; [5] = startLine; [6] = endLine; [7] = ep type
      boolean firstJump = false;	// whether the thread has already been stepped for the next loop pass

      CDIStackFrame cdiStackFrame = (CDIStackFrame)getTopStackFrame();
      if (!cdiStackFrame.isCobolSource()) {
	 if (!javaThread.canStepReturn()) {
            fRefreshChildren = true;
            fireStepEnd();
            return;
	 }
	 javaThread.stepReturn();
         waitUntilDoneStepping();
	 cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();
         if (cdiStackFrame == null || !cdiStackFrame.isCobolSource()) {
            fRefreshChildren = true;
            fireStepEnd();
            return;
         }
	 firstJump = true;
      }
      // The filtered stack height at the start decides later whether a new line is still in the
      // returning code.
      int stackHeight =  this.computeStackFrames().size();
      int initLine = cdiStackFrame.getLineNumber();
      int initJavaLine = cdiStackFrame.getJavaStackFrame().getLineNumber();
      int jSL = initJavaLine;
      String smapSourcePath = cdiStackFrame.getSMAPSourcePath();
      lineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame.getJavaStackFrame(), smapSourcePath);
      if(lineInfo != null){
	   fDebugTarget.setPrevFileID(lineInfo[0]);
	   if(lineInfo[7] == cobolExecReturn){
		   doExecReturn(cdiStackFrame);
		   return;
	   }
      }
      // A watchpoint break marked pending while the loop runs stops it before the next step.
      while (!clearMonitorBreak) {
	 if (!firstJump) {
	    if (!javaThread.canStepReturn()) 
	       break;
	    javaThread.stepReturn();
	 }
         waitUntilDoneStepping();
	 cdiStackFrame = (CDIStackFrame)calculateTopStackFrame();

	 if (cdiStackFrame == null) {
	    break;
	 }

	 if (cdiStackFrame.isCobolSource()) {
	    if ((smapSourcePath.replaceFirst("_Prc_[^.]*","")).equals(  cdiStackFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*",""))) {
	       smapSourcePath = cdiStackFrame.getSMAPSourcePath();
               int curLine = cdiStackFrame.getLineNumber();

               if (curLine >= 0 && initLine != curLine) {
                  // a new line at the same stack height is still inside the returning paragraph
                  if (stackHeight == computeStackFrames(true).size()) {
                     if (firstJump)
                        firstJump = false;
                     continue;
                  }
               } else {
	          IJavaStackFrame js = cdiStackFrame.getJavaStackFrame();
	          int[] newLineInfo = CDIDebugModel.getReverseMappedLine(js, smapSourcePath);
	          if (newLineInfo == null) {
		     if (javaThread.canStepInto()) {
		        if (javaThread.isSuspended()) {
			   IBreakpoint[] bkpoints = javaThread.getBreakpoints();
			   if ((bkpoints != null) && (bkpoints.length == 1)) {
			      IBreakpoint aBreakpoint = bkpoints[0];
			      try{
			         // stopped on an exception pause breakpoint
			         if (aBreakpoint.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null ) {
				    isException=true; 
				    isStepping=false;
				    // Unlike the other steps, the exception pause here fires step end before the
				    // state-change event.
				    fireStepEnd();
				    fireEvent(new DebugEvent(cdiStackFrame, DebugEvent.CHANGE, 8));
				    return;
			         }
			      } catch (CoreException ce) {}
			   }
		        }
		        javaThread.stepInto();
		        firstJump = true;
		        continue;
		     }
	          } else if(fDebugTarget.getPrevFileID() != newLineInfo[0]){
                     fDebugTarget.setPrevFileID(newLineInfo[0]);
		     CDIStackFrame stackFrame = (CDIStackFrame)getTopStackFrame();
		     fireEvent(new DebugEvent(stackFrame, DebugEvent.CHANGE, DebugEvent.CONTENT));
	          } else {
		     int rmcl = curLine - newLineInfo[1];			// cobol relative linenumb in the ep map thru curline
		     int reverseMappedJavaLine = newLineInfo[3] + newLineInfo[4] * rmcl;    // java wrapper line this cobol row maps to

		     // keep stepping while still inside the java lines of the starting cobol line
		     if (initJavaLine >= reverseMappedJavaLine &&
		         initJavaLine < reverseMappedJavaLine + newLineInfo[4] ) {
		        int jsln=js.getLineNumber();
		        if (jsln >= jSL) {
			   jSL = jsln;
			   if (firstJump)
			      firstJump = false;
			   continue;
                        } else if (firstJump) {
                           jSL = jsln;
                           firstJump = false;
                           continue;
		        }
		     }
	          }
	       }
	    }
	 } else if ( !hasSourceCode(cdiStackFrame.getJavaStackFrame()) && javaThread.canStepReturn() ) {
	    javaThread.stepReturn();
	    firstJump = true;
	    continue;
	 }
	 break;
      }
      fRefreshChildren = true;
      fireStepEnd();
   }

   //step return until the given frame is on top
   synchronized void stepToFrame(CDIStackFrame cdiStackFrame) throws DebugException {
      // This form fires the user step-return events and clears recorded breakpoints.
      stepToFrame(cdiStackFrame, true);
   }
   synchronized void stepToFrame(final CDIStackFrame cdiStackFrame, final boolean fireEvent) throws DebugException {
      // Without firing events the worker still runs, and isStepping is only set if something else
      // set it.
      if (!canStepReturn()) return;

      if (fireEvent) {
	      clearCurrentBreakpoints();
	      fireStepReturn();
      }
      Runnable r = new Runnable() {
	    	  public void run() {
	    		  try {
	    			  inner_stepToFrame(cdiStackFrame, fireEvent);
	    		  } catch (DebugException e) {
	    			  fRefreshChildren = true;
	    			  CDIDebugPlugin.log(e);
	    		  }
	    	  }
      };

      Thread t = new Thread(r);
      t.start();
   }

   private void inner_stepToFrame(final CDIStackFrame cdiStackFrame, final boolean fireEvent) throws DebugException	{
      resetDataWatchpoint();
      // The starting file id is recorded so later steps can detect a change of source file.
      CDIStackFrame cdiStackFrame_0 = (CDIStackFrame)getTopStackFrame();
      String smapSourcePath = cdiStackFrame_0.getSMAPSourcePath();
      int[] lineInfo = CDIDebugModel.getReverseMappedLine(cdiStackFrame_0.getJavaStackFrame(), smapSourcePath);
      if(lineInfo != null){
    	  fDebugTarget.setPrevFileID(lineInfo[0]);
      }
      List<CDIStackFrame> stackFrames = computeStackFrames();
      int size = stackFrames.size();

      // steps is the number of frames from the target down to the bottom: with 6 frames and the
      // target at index 2 it is 4.
      int destFrame = stackFrames.indexOf(cdiStackFrame);
      // If the frame is no longer in the list, indexOf gives -1, steps becomes size plus one and
      // no step is made.
      int steps = size - destFrame;

      //step return until we have the correct number of frames
      while (!clearMonitorBreak && size > steps && javaThread.canStepReturn() ) {
	 javaThread.stepReturn();
         waitUntilDoneStepping() ;
	 // The frames are rebuilt after every step so the count reflects the new stack.
	 size = computeStackFrames(true).size();
      }

      fRefreshChildren = true;
      if (fireEvent)
	    fireStepEnd();
   }

   /**
    * IThread.canTerminate()
    */
   public boolean canTerminate() {
      return javaThread.canTerminate();
   }

   /**
    * IThread.isTerminated()
    */
   public boolean isTerminated() {
      return javaThread.isTerminated();
   }
   
   /**
    * IThread.terminate()
    */
   public void terminate() throws DebugException {
      // Terminating does not clear the wrapper's flags; isStepping() drops its flag once the Java
      // thread reports termination.
      javaThread.terminate();
   }

   /**
    * @see org.eclipse.core.runtime.PlatformObject#getAdapter(java.lang.Class)
    */
   public Object getAdapter(Class adapter) {
      // Adapting to IDebugElement returns this wrapper and to ILaunch returns the Java thread's
      // launch; other types go to the platform adapter lookup.
      if (adapter == IDebugElement.class)
         return this;
      if (adapter == ILaunch.class)
         return getLaunch();
      return super.getAdapter(adapter);
   }

   /**
    * IThread.hasOwnedMonitors()
    */
   public boolean hasOwnedMonitors() throws DebugException {
      return javaThread.hasOwnedMonitors();
   }

   /**
    * Returns the monitors this thread currently owns.
    *  
    * @return list of monitors
    *  
    * @exception DebugException on failure. Reasons include:
    * JDIDebugModel.ERR_NOT_AVAILABLE - underlying VM does not
    * support retrieval of owned monitors
    */
   public IJavaObject[] getOwnedMonitors() throws DebugException {
      return javaThread.getOwnedMonitors();
   }

   /**
    * Returns the monitor this thread is currently blocked on
    * waiting for, or <code>null</code> if this thread is not
    * blocked.
    * 
    * @return monitor this thread is waiting for, or <code>null</code>
    * if this thread is not blocked
    *
    * @exception DebugException on failure. Reasons include:
    * JDIDebugModel.ERR_NOT_AVAILABLE - underlying VM does not support
    * retrieval of blocking monitor.
    */
   public IJavaObject getContendedMonitor() throws DebugException {
      return javaThread.getContendedMonitor();
   }

   /**
    * ICDIThread.canStepWithFilters() 
    */
   public boolean canStepWithFilters() {
      // Filtered stepping is not offered, so the matching stepWithFilters does nothing.
      return false;	
   }
   /**
    * ICDIThread.stepWithFilters()
    */
   public void stepWithFilters() throws DebugException {
   }

   /**
    * Notify listeners of stepping into event
    *
    */
   protected void fireStepInto() {
      // The flag is set before the event is fired, so listeners reacting to the resume already see
      // the thread as stepping.
      isStepping = true;
      fireResumeEvent(DebugEvent.STEP_INTO);
   }

   /**
    * Notify listeners of stepping over event
    *
    */
   protected void fireStepOver() {
      isStepping = true;
      fireResumeEvent(DebugEvent.STEP_OVER);
   }

   /**
    * Notify listeners of step return event
    *
    */
   protected void fireStepReturn() {
      isStepping = true;
      fireResumeEvent(DebugEvent.STEP_RETURN);
   }

   /**
    * Notify listeners of end step event
    *
    */
   protected void fireStepEnd() throws DebugException {
      // The flag is cleared first, so views reacting to the suspend event see the thread as
      // suspended and steppable.
      isStepping = false;
      // let the views refresh the top frame
      IStackFrame stackFrame = calculateTopStackFrame();
      if (stackFrame != null)
         fireEvent(new DebugEvent(stackFrame, DebugEvent.CHANGE, DebugEvent.STATE));
      // The suspend event is sent for the thread itself, after the frame change event.
      fireSuspendEvent(DebugEvent.STEP_END);
   }
   public void fireResumeEvent(int detail) {
      fireEvent(new DebugEvent(this, DebugEvent.RESUME, detail));
   }
   private void fireSuspendEvent(int detail) {
      fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
   }
   protected void fireTerminateEvent() {
      fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
   }
   /**
    * Each event is sent as its own one-element set through the debug plugin.
    */
   private void fireEvent(DebugEvent event) {
      DebugEvent[] events = new DebugEvent[1];
      events[0] = event;
      DebugPlugin.getDefault().fireDebugEventSet(events);
   }
	
   /**
    * Blocks the calling thread until this thread has stepped to its destination.
    */
   protected void waitUntilDoneStepping() {
      // Every internal Java step is followed by this wait before the top frame is read, since
      // frames can only be read once the step has ended.
      fDebugTarget.waitForStepEnd(javaThread);
   }

   /**
    * True only when the launch's source locator maps the frame to a JDT compilation unit, meaning
    * Java source the stepping should stop in.
    */
   private boolean hasSourceCode(IJavaStackFrame stackFrame) {
      ILaunch launch = stackFrame.getLaunch();
      if (launch == null) 
         return false;
      ISourceLocator locator = launch.getSourceLocator();
      if (locator == null) 
         return false;
      Object sourceElement = locator.getSourceElement(stackFrame);
      return sourceElement instanceof ICompilationUnit;
   }

   /**
    * @see Object#equals(Object)
    */
   public boolean equals(Object obj) {
      if (obj instanceof CDIThread) {
         // Two wrappers are equal when they wrap equal Java threads; other objects are compared by
         // PlatformObject identity.
         return javaThread.equals(((CDIThread) obj).getJavaThread());
      }
      return super.equals(obj);
   }

   public void stop(IJavaObject exception) throws DebugException {
      javaThread.stop(exception);
   }

   public int getFrameCount() throws DebugException {
      // Returns the size of the cached list without recomputing, so it is 0 before the first
      // computation and may lag behind the stack.
      return fStackFrames.size();
   }

   public IJavaThreadGroup getThreadGroup() throws DebugException {
      return javaThread.getThreadGroup();
   }

   public boolean isDaemon() throws DebugException {
      return javaThread.isDaemon();
   }
	
   /**
    * Returns the thread scheduling rule for this element
    */
   public ISchedulingRule getThreadRule() {
      // A new rule object is made on each call; rules made for the same thread still conflict.
      return new SerialPerObjectRule(this);
   }

   /**
    * Jobs holding these rules run one at a time for the same wrapped object, compared by identity.
    */
   class SerialPerObjectRule implements ISchedulingRule {
      private Object fObject = null;
      public SerialPerObjectRule(Object object) {
	 fObject = object;
      }
      public boolean contains(ISchedulingRule rule) {
	 // A rule contains only itself, so it cannot be nested inside another rule.
	 return rule == this;
      }
      public boolean isConflicting(ISchedulingRule rule) {
	 if (rule instanceof SerialPerObjectRule) {
	    SerialPerObjectRule other = (SerialPerObjectRule) rule;
	    return fObject == other.fObject;
	 }
	 return false;
      }
   }

   public synchronized void resumedFromClassPrepare() {
            // Since isSuspended reports false while stepping, no resume event is fired during a
            // Cobol step.
            if (isSuspended()) {
                fireResumeEvent(DebugEvent.CLIENT_REQUEST);
            }
   }

   public IJavaObject getThreadObject() throws DebugException{
      return javaThread.getThreadObject() ;
   }

}
