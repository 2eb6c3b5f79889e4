package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.request.DuplicateRequestException;
import com.sun.jdi.request.InvalidRequestStateException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventFilter;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdi.hcr.OperationRefusedException;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class CDIDebugTarget extends PlatformObject
	implements ICobolDebugTarget, IDebugEventSetListener, IDebugEventFilter, 
	ILaunchListener {
	
	private ArrayList<CDIThread> fThreads;
	private boolean threadsChanged = true;
	
	//COBOL Integration
	protected IJavaObject watchpointSet;
	private IJavaDebugTarget javaDebugTarget;	
	
	/**
	 * Temporary breakpoints used for running to a line; deleted on the next breakpoint suspend.
	 */
	public ArrayList<IJavaLineBreakpoint> runToLine = new ArrayList<IJavaLineBreakpoint>();
	
	//File id of the last reported stack frame, so a source change event is only fired
	//when execution moves to a different file.
	private int prevFileId = 0;  
	
	public IJavaObject getWatchpointSet() {
		return watchpointSet;
	}
	
	public void setPrevFileID(int i) {
		prevFileId = i;
	}
	
	public int getPrevFileID() {
		return prevFileId; 
	}
	
	/**
	 * Indicates whether terminate is supported
	 */
	private boolean fSupportsTerminate;

	/**
	 * Indicates whether disconnect is supported
	 */
	private boolean fSupportsDisconnect;
	
	/**
	 * Registered breakpoints
	 */
	private List<IBreakpoint> fBreakpoints;
	
	/**
	 * A list of CDI exceptions to filter out.
	 */
	private static List<Class<?>> fgCDIExceptions = new ArrayList<Class<?>>(15);
	
	static {
		fgCDIExceptions.add(ClassNotPreparedException.class);
		fgCDIExceptions.add(InconsistentDebugInfoException.class);
		fgCDIExceptions.add(InternalException.class);
		fgCDIExceptions.add(InvalidStackFrameException.class);				
		fgCDIExceptions.add(NativeMethodException.class);
		fgCDIExceptions.add(ObjectCollectedException.class);		
		fgCDIExceptions.add(TimeoutException.class);
		fgCDIExceptions.add(VMDisconnectedException.class);
		fgCDIExceptions.add(VMMismatchException.class);
		fgCDIExceptions.add(VMOutOfMemoryException.class);
		fgCDIExceptions.add(DuplicateRequestException.class);		
		fgCDIExceptions.add(InvalidRequestStateException.class);
		fgCDIExceptions.add(OperationRefusedException.class);				
	}
		
	public CDIDebugTarget(IJavaDebugTarget proxyTarget, boolean supportsTerminate,
			boolean supportsDisconnect) {
		super();
		// The proxy target must be set first. getLaunch, isAvailable and initializeBreakpoints all
		// call through it.
		setJavaDebugTarget(proxyTarget);
		fThreads = new ArrayList<CDIThread>(5);

		setSupportsTerminate(supportsTerminate);
		setSupportsDisconnect(supportsDisconnect);
		setBreakpoints(new ArrayList<IBreakpoint>(5));
		// Loads breakpoints already registered before this target listens for debug events, so the
		// cache is filled before any suspend is filtered.
		initializeBreakpoints();
		
		DebugPlugin.getDefault().addDebugEventFilter(this);
		DebugPlugin.getDefault().addDebugEventListener(this);

		threadsChanged = true;
		// The target is added to the launch and announces CREATE only after setup, so listeners
		// never see it half built.
		getLaunch().addDebugTarget(this);
		fireCreationEvent();
		
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}
	
	/**
	 * Fires a debug created event
	 */
	protected void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}
	
	/**
	 * Fires the given debug event.
	 *
	 * @param event debug event to fire
	 */
	protected void fireEvent(DebugEvent event) {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{event});
	}
	
	/**
	 * Sets the Proxy Target.
	 * 
	 * @param proxyTarget The Proxy Target to set
	 */
	public void setJavaDebugTarget(IJavaDebugTarget proxyTarget) {
		javaDebugTarget = proxyTarget;
	}

	/**
	 * @return Returns the Proxy Target.
	 */
	public IJavaDebugTarget getJavaDebugTarget() {
		return javaDebugTarget;
	}
		
	/**
	 * Initialize the breakpoints that are already registered with the breakpoint
	 * manager.
	 */
	protected void initializeBreakpoints() {
		IBreakpointManager manager= DebugPlugin.getDefault().getBreakpointManager();
		manager.addBreakpointListener(this);
		IBreakpoint[] breakpoints= manager.getBreakpoints(CDIDebugModel.getPluginIdentifier());
		for (int i = 0, length = breakpoints.length; i < length; i++) {
			if (breakpoints[i] instanceof ICobolBreakpoint) {
				breakpointAdded((ICobolBreakpoint)breakpoints[i]);
			}
		}
	}

	/**
	 * Returns the breakpoints this target is interested in.
	 * 
	 * @return breakpoints this target is interested in
	 */
	protected List<IBreakpoint> getBreakpoints() {
		return fBreakpoints;
	}

	/**
	 * Sets the breakpoints this target is interested in.
	 * 
	 * @param breakpoints breakpoints this target is interested in
	 */
	private void setBreakpoints(List<IBreakpoint> breakpoints){
		fBreakpoints= breakpoints;
	}
	
	/**
	 * Returns whether this target supports terminate.
	 * 
	 * @return whether this target supports terminate
	 */
	protected boolean supportsTerminate() {
		return fSupportsTerminate;
	}
	
	/**
	 * Sets whether this target supports terminate.
	 * 
	 * @param supportsTerminate whether this target supports terminate
	 */
	private void setSupportsTerminate(boolean supportsTerminate) {
		fSupportsTerminate = supportsTerminate;
	}
	
	/**
	 * Returns whether this target supports disconnect.
	 * 
	 * @return whether this target supports disconnect
	 */	
	protected boolean supportsDisconnect() {
		return fSupportsDisconnect;
	}
	
	/**
	 * Sets whether this target supports disconnect.
	 * 
	 * @param supportsDisconnect whether this target supports disconnect
	 */	
	private void setSupportsDisconnect(boolean supportsDisconnect) {
		fSupportsDisconnect = supportsDisconnect;
	}	
	
	//begin IJavaDebugTarget methods
	public IJavaVariable findVariable(String name) throws DebugException {
		return javaDebugTarget.findVariable(name);
	}

	public IJavaType[] getJavaTypes(String name) throws DebugException {
		return javaDebugTarget.getJavaTypes(name);
	}

	public IJavaValue newValue(boolean value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(byte value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(char value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(double value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(float value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(int value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(long value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(short value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(String value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue nullValue() {
		return javaDebugTarget.nullValue();
	}

	public IJavaValue voidValue() {
		return javaDebugTarget.voidValue();
	}

	public boolean isOutOfSynch() throws DebugException {
		return javaDebugTarget.isOutOfSynch();
	}

	public boolean mayBeOutOfSynch() throws DebugException {
		return javaDebugTarget.mayBeOutOfSynch();
	}

	public boolean supportsHotCodeReplace() {
		return javaDebugTarget.supportsHotCodeReplace();
	}

	public boolean supportsInstanceBreakpoints() {
		return javaDebugTarget.supportsInstanceBreakpoints();
	}

	public boolean isStepFiltersEnabled() {
		return javaDebugTarget.isStepFiltersEnabled();
	} 

	public void setStepFiltersEnabled(boolean enabled) {
		// Step filtering is forced on whatever value is passed.
		javaDebugTarget.setStepFiltersEnabled(true); //Always True	
	}

	public boolean isFilterSynthetics() {
		return javaDebugTarget.isFilterSynthetics();
	} 

	public void setFilterSynthetics(boolean enabled) {
		javaDebugTarget.setFilterSynthetics(enabled);
	}
	
	public boolean isFilterStaticInitializers() {
		return javaDebugTarget.isFilterStaticInitializers();
	} 

	public void setFilterStaticInitializers(boolean enabled) {
		javaDebugTarget.setFilterStaticInitializers(enabled);		
	}
	
	public boolean isFilterConstructors() {
		return javaDebugTarget.isFilterConstructors();
	} 

	public void setFilterConstructors(boolean enabled) {
		javaDebugTarget.setFilterConstructors(enabled);		
	}
	
	public boolean isFilterGetters() {
		return false; //Always disabled.
	} 

	public void setFilterGetters(boolean enabled) {
		//Always disabled.
	}
	
	public boolean isFilterSetters() {
		return false; //Always disabled.
	} 

	public void setFilterSetters(boolean enabled) {
		//Always disabled.
	}
	
	public String[] getStepFilters() {
		return javaDebugTarget.getStepFilters();
	}
	public void setStepFilters(String[] classNames) {
		javaDebugTarget.setStepFilters(classNames);
	}
	
	public boolean supportsRequestTimeout() {
		return javaDebugTarget.supportsRequestTimeout();
	}
	public int getRequestTimeout() {
		return javaDebugTarget.getRequestTimeout();
	}
	public void setRequestTimeout(int timeout) {
		javaDebugTarget.setRequestTimeout(timeout);		
	}
	//----------------end IJavaDebugTarget methods ------------------------------------------------
		  
	public IProcess getProcess() {
		return javaDebugTarget.getProcess();
	}
	
	private int exceptionJavaLineNum = 0;
	private int exceptionCobolLineNum = 0;
	private CDIStackFrame exceptionFrame;
	
	public boolean exceptionOccured() {
		if (isException) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public CDIStackFrame getExceptionFrame() {
		return exceptionFrame;
	}
	

	private boolean isException;
	
	/**
	 * Returns a list of all current threads
	 * (<code>ICDIThread</code>) contained in the debug  
	 * target.
	 * 
	 * @return list of threads
	 */
	protected ArrayList<CDIThread> getThreadList() {
		//The backing list of CDIThreads is only re-set to a new ArrayList if the most recent
		//CDI notification effects the thread list of the CDI target.
		if (threadsChanged) {
			// The rebuild starts from an empty list and reuses existing CDIThreads by identity.
			// Wrappers are created only for new Java threads. Passing null to createThread keeps
			// them out of the old list while it is being read.
			ArrayList list= new ArrayList(5);
			IThread[] threads = new IThread[0];
			try {
				threads = javaDebugTarget.getThreads();
				if (null != threads){
					int threadCount = threads.length;
					for (int i = 0; i < threadCount; i++) {
						IJavaThread thread = (IJavaThread)threads[i];
						//-- assume add and not already present
				
						CDIThread cdiThread = findThread(thread, fThreads);
						if (cdiThread == null) {
							cdiThread = createThread(thread, null);
						}
						if (cdiThread != null) {
							list.add(cdiThread);
						}
					}
				}
				// The cache is marked fresh only when the fetch succeeds. On DebugException the
				// flag stays set, so the next call tries again, but fThreads is still replaced by
				// the partial list.
				threadsChanged = false;
			} catch (DebugException e) {
				CDIDebugPlugin.log(e);
			}
			// Replaces the list rather than changing it in place. Threads that have exited drop
			// out, and a reference held by a caller is never modified.
			fThreads = list;
		}
		return fThreads;
	}

	/**	
	 * Returns the threads currently contained in this target (<code>ICDIThread</code>). 
	 * 
	 * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
	 */
	public IThread[] getThreads() {
		List threadList= getThreadList();
		return (IThread[]) threadList.toArray(new IThread[threadList.size()]);
	}	
	
	/**
	 * Create an <code>CDIThread</code> in the associated
	 * VM and return its corresponding <code>CDIThread</code>.
	 */
	protected CDIThread createThread(IJavaThread thread) {
		return createThread(thread, fThreads);
	}	
	
	/**
	 * Create an <code>CDIThread</code> in the associated
	 * VM and return its corresponding <code>CDIThread</code>.
	 */
	protected CDIThread createThread(IJavaThread thread, ArrayList<CDIThread> threads) {
		CDIThread t;
		try {
			// The wrapper is built before the disconnect check. A thread that exits during
			// construction throws ObjectCollectedException, and null is returned so callers skip
			// it.
			t = new CDIThread(this, thread);
		} catch (ObjectCollectedException x) { // the underlying thread has exited
			return null;
		}
		// don't create or add it, if the target got terminated
		// in between.
		if (isDisconnected()) {
			return null;
		}
		if (null != threads) {
			threads.add(t);
		}
		return t;
	}
	
	
    /**
     * Returns the <code>CDIThread</code> corresponding to the
     * given <code>IJavaThread</code>, or <code>null</code> if
     * there is none.
     */ 
    public CDIThread findThread(IJavaThread thread) {
		return findThread(thread, getThreadList());
    }
    
	/**
	 * Finds and return the <code>CDIThread</code> corrsponding to the
	 * given thread.
	 */
	private CDIThread findThread(IJavaThread thread, List<CDIThread> threads) {
		if (null == threads) {
			return null;
		}
		for(int i = 0; i < threads.size(); i++) {
			CDIThread t = threads.get(i);
			if (t.getJavaThread().equals(thread)) {
				return t;
			}
		}
		return null;
	}
	
	
	public boolean hasThreads() throws DebugException {
		return javaDebugTarget.hasThreads();
	}

	/**
	 * Returns the name of this target on the underlying VM
	 * 
	 * @see org.eclipse.debug.core.model.IDebugElement# getName()
	 */
	public String getName() throws DebugException {
		return javaDebugTarget.getName();
	}
	
	public String getNameID() {
		try {
			// Keeps the part of the name from the first ':' onward, with the colon. If the name
			// has no ':', indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
			// That exception is not caught here.
			return javaDebugTarget.getName().substring(javaDebugTarget.getName().indexOf(':'));
		} catch(DebugException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns whether this target can handle the specified breakpoint.
	 * COBOL breakpoints are always supported; Java line breakpoints that belong
	 * to a COBOL line breakpoint are not.
	 * 
	 * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(org.eclipse.debug.core.model.IBreakpoint)
	 */
	
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		if (breakpoint instanceof ICobolBreakpoint) {
			return true;
		}
		else if (breakpoint instanceof IJavaLineBreakpoint) {
			// A Java line breakpoint that serves as the backing breakpoint of a COBOL line
			// breakpoint is refused. The COBOL breakpoint handles it instead. Breakpoints of other
			// kinds in the list fail the cast and are skipped.
			IBreakpoint[] breakpoints= DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugPlugin.getUniqueIdentifier());		
			if (breakpoints == null) {
				return javaDebugTarget.supportsBreakpoint(breakpoint);
			}
			int length = breakpoints.length;
			for (int i= 0; i < length; i++) {
				try {
					if (((ICobolLineBreakpoint)breakpoints[i]).getJavaLineBreakpoint() == breakpoint) { 
						return false;
					}
				} catch (CoreException ce) {
					CDIDebugPlugin.log(ce);
					
				} catch (ClassCastException e) {
				}			
			}
		}
		return javaDebugTarget.supportsBreakpoint(breakpoint);
	}
	/**
	 * @see org.eclipse.debug.core.model.IDebugElement# getModelIdentifier()
	 */
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement# getDebugTarget()
	 */
	public IDebugTarget getDebugTarget() {
		return this;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement# getLaunch()
	 */
	public ILaunch getLaunch() {
		return javaDebugTarget.getLaunch();
	}
	
	/**
	 * @see org.eclipse.debug.core.model.ITerminate# canTerminate()
	 */
	public boolean canTerminate() {
		return javaDebugTarget.canTerminate();
	}	
	
	/**
	 * @see org.eclipse.debug.core.model.ITerminate# isTerminated()
	 */
	public boolean isTerminated() {
		return javaDebugTarget.isTerminated();
	}

	/**
	 * @see org.eclipse.debug.core.model.ITerminate# terminate()
	 */
	public void terminate() throws DebugException {
		if (javaDebugTarget.canTerminate()) {
			javaDebugTarget.terminate();
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume# canResume()
	 */
	public boolean canResume() {
		return javaDebugTarget.canResume();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume# canSuspend()
	 */
	public boolean canSuspend() {
		return javaDebugTarget.canSuspend();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume# isSuspended()
	 */
	public boolean isSuspended() {
		return javaDebugTarget.isSuspended();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume# resume()
	 */
	public void resume() throws DebugException {
		javaDebugTarget.resume();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume# suspend()
	 */ 
	public void suspend() throws DebugException {
		javaDebugTarget.suspend();
	}
	
	/**
	 * Returns whether this debug target is available for
	 * interaction
	 * 
	 * @return whether this debug target is available for
	 * interaction
	 */
	public boolean isAvailable() {
		return !(isTerminated() || isDisconnected());
	}

	/**
	 * Returns <code>true</code> if it is safe to send a message to the target JVM: the target
	 * is available and none of its threads is stepping.
	 */
	public boolean canIDESendMessage() {
		if (!isAvailable())
			return false;
		for (CDIThread t : fThreads) {
			if (t.isStepping())
				return false;
		}
		return true;
	}

	/**
	 * Sends a message to an object of the target VM in the thread of the given frame. A request
	 * refused because the thread is not suspended yet (status code 100) is tried again, up to
	 * 50 times; any other failure is printed and gives null.
	 * 
	 * @param caller the name of the caller, for the error output
	 */
	public IJavaValue sendMessageIDE(String caller, CDIStackFrame frame, IJavaValue receiver, String selector,
			String signature, IJavaValue[] args) {
		for (int tries = 0; tries < 50; tries++) {
			try {
				return ((IJavaObject) receiver).sendMessage(selector, signature, args,
						frame.getCobolThread().getJavaThread(), false);
			} catch (DebugException e) {
				if (e.getStatus().getCode() != IJavaThread.ERR_THREAD_NOT_SUSPENDED) {
					System.out.println("Error:-" + caller + ":" + selector);
					e.printStackTrace();
					return null;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The names of the program's top-level data items from <code>highKey</code> on, in the
	 * runtime's order (<code>_debug_getCobolNames</code> of the program of the top COBOL frame).
	 */
	public IJavaValue[] getTopLevelVariables(String highKey) {
		try {
			for (CDIThread t : fThreads) {
				if (!t.isSuspended() || !(t.getTopStackFrame() instanceof CDIStackFrame))
					continue;
				CDIStackFrame frame = (CDIStackFrame) t.getTopStackFrame();
				ICobolVariable top = frame.getTopVariable();
				if (top == null || !(top.getValue() instanceof IJavaObject))
					continue;
				IJavaValue names = sendMessageIDE("getTopLevelVariables", frame, (IJavaValue) top.getValue(),
						ICobolRuntime._debug_getCobolNames_Method, ICobolRuntime._debug_getCobolNames_Sign,
						new IJavaValue[] { newValue(highKey) });
				if (names instanceof IJavaArray)
					return ((IJavaArray) names).getValues();
			}
		} catch (DebugException e) {
			CDIDebugPlugin.log(e);
		}
		return new IJavaValue[0];
	}
	//--------------END DEBUG TARGET STUFF --------------------------------------------
	
	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public void breakpointAdded(IBreakpoint breakpoint) {
		if (!isAvailable()) {
			return;
		}
		// The breakpoint list holds each COBOL breakpoint once. Adds are ignored while the target
		// is terminated or disconnected.
		if ((breakpoint instanceof ICobolBreakpoint) && !getBreakpoints().contains(breakpoint)) {
			getBreakpoints().add(breakpoint);
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (isAvailable()) {
			if ((breakpoint instanceof ICobolBreakpoint)) {
				//COBOL breakpoint possible referenced by a current breakpoint list for a thread
				//that can be purged as necessary.	
			}			
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint,
	 * org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (!isAvailable()) {
			return;
		}
		if ((breakpoint instanceof ICobolBreakpoint)) {
			// Also clears the breakpoint from every thread's current breakpoints, so a removed
			// breakpoint is not shown as hit.
			getBreakpoints().remove(breakpoint);
			ArrayList<CDIThread> threads = getThreadList();
			for(CDIThread thread : threads) {
				thread.removeCurrentBreakpoint(breakpoint);
			}
		}		
	}
		
	//------------------------------------------------------------------------
	//@adapter begin
	public boolean canDisconnect(){
		return javaDebugTarget.canDisconnect();
	}	
	
	public void disconnect() throws DebugException{
		javaDebugTarget.disconnect();
	}
	
	public boolean isDisconnected(){
		return javaDebugTarget.isDisconnected();	
	}		
	
	public boolean supportsStorageRetrieval(){
		return javaDebugTarget.supportsStorageRetrieval();
	}
	
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException{
		return javaDebugTarget.getMemoryBlock(startAddress, length);
	}
	//@adapter end
	
	/**
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		// Adapting to IJavaDebugTarget returns the wrapped Java target, not this object.
		if (adapter == IJavaDebugTarget.class) {
			return javaDebugTarget;			
		}
				
		if (adapter == ICobolDebugTarget.class || adapter == IDebugElement.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}
	
	
	private static final Object lockObject = new Object();

	public void waitForStepEnd(IJavaThread thread) {
		synchronized (lockObject) {
			// Polls with a growing timeout, 10 ms, then 110, then 210 and so on, until the thread
			// stops stepping, suspends or ends. filterDebugEvents calls notifyAll on the same lock
			// at STEP_END, which ends the wait early. An interrupt is swallowed and the loop keeps
			// waiting.
			int wait = 10;
			while (!thread.isTerminated() && (thread).isStepping() && !(thread).isSuspended()) {
				try {
					lockObject.wait(wait);
					wait += 100;
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	
	public int getJavaExceptionLineNum() {
		return exceptionJavaLineNum;
	}
	
	public int getCobolExceptionLineNum() {
		return exceptionCobolLineNum;
	}
	
	/**
	 * Filters breakpoint 'STEP_END' events based on thread suspension before
	 * they are passed to the higher levels
	 * 
	 * @param events The events to be filtered.
	 */
	public DebugEvent[] filterDebugEvents(DebugEvent[] events) {
		// Works on a snapshot of the thread cache. getThreadList may swap fThreads for a new list
		// while events are being handled, and the snapshot keeps that from changing the lookups
		// made here. The snapshot is null only if fThreads is null.
		ArrayList<CDIThread> threads = null;
		if (null != fThreads) {
			threads = (ArrayList<CDIThread>)fThreads.clone();
		}

		int length= events.length;
		ArrayList<DebugEvent> alist = new ArrayList<DebugEvent>();
		for (int i = 0; i < length; i++) {
			DebugEvent event = events[i];
			Object source= event.getSource();
			int detail;
			int kind;
			CDIThread cdiThread= null;
			if (source instanceof IDebugElement) {
				IDebugElement de = (IDebugElement) source;
				// Events from elements of another debug target pass through unchanged. Only events
				// from the wrapped Java target and its threads are rewritten.
				if (de.getDebugTarget() != javaDebugTarget) {
					//Debug element doesn't belong to us. Ignore.
					alist.add(event);
					continue;
				}
				detail= event.getDetail();
				kind= event.getKind();
		
				// An event from the Java target itself is sent again with this target as its
				// source. On TERMINATE the original event is kept as well, after cleanup has run,
				// so listeners of both the COBOL and the Java model see the termination.
				if (de == javaDebugTarget) {
					alist.add(new DebugEvent(this, kind, detail));
					if ((kind & DebugEvent.TERMINATE) > 0) {
						terminated();
						alist.add(event);
					}
					continue;
				} else if (de instanceof IJavaThread) {
					// Any thread event marks the thread cache stale, so the next getThreadList
					// call rebuilds it from the Java target.
					threadsChanged = true;
					if ((kind & (DebugEvent.RESUME | DebugEvent.TERMINATE)) > 0) {
						isException = false;
					}
					boolean suspendEvent= false;
					boolean runToMainEvent = false;
					CDIThread thread = null;
					if (kind == (DebugEvent.SUSPEND)) {
						// STEP_END suspends are dropped here. They only wake callers blocked in
						// waitForStepEnd, which waits on the same lock.
						if ((detail & DebugEvent.STEP_END) > 0) {
							synchronized(lockObject) {
								lockObject.notifyAll();
							}
							continue;
						} else if ((detail & DebugEvent.CLIENT_REQUEST) > 0) {
							suspendEvent = true;
						} else if ((detail & DebugEvent.BREAKPOINT) > 0) {
							//Check Breakpoints to see if this was due to a run to Line or if this was due
							//to an Internal Watchpoint issue
							IBreakpoint[] breakpoints = ((IJavaThread)source).getBreakpoints();
							// Only the first breakpoint the thread reports decides how the suspend
							// is handled. Any others at the same location are ignored.
							if ((breakpoints != null) && (breakpoints.length >= 1)) {
								IBreakpoint bkpt = breakpoints[0];
								try {
									// Every suspend at a breakpoint deletes all pending
									// run-to-line breakpoints, whichever breakpoint was hit. They
									// live only until the next breakpoint stop.
									for (IJavaLineBreakpoint b : runToLine) {
										b.delete();
									}
									runToLine.clear();

									// Internal watchpoint stop. The name of the watchpoint that
									// fired is read through the watchpoint set in the debuggee.
									// The thread then steps past the stop and waits for the step
									// to finish. The event is then swallowed, so no suspend
									// reaches the UI here.
									if (bkpt.getMarker().getAttribute(ICobolBreakpoint.ATTR_WATCHPOINT_BREAK) != null) {
										if (null == thread) {
											// Looks in the snapshot first, then falls back to the
											// live list. The live list rebuilds the cache when it
											// is stale.
											thread = findThread((IJavaThread) source, threads);
										}
										if (thread == null) {
											thread = findThread((IJavaThread) source);
										}
										if (thread != null) {
											IJavaValue lineBreakVar = watchpointSet.sendMessage("getCurrentWatchpointBreak", "()Ljava/lang/String;", null, ((CDIStackFrame)thread.getTopStackFrame()).getCobolThread().getJavaThread(), false);
											thread.currentWatchpointVar = lineBreakVar.getValueString();
											thread.refreshStackFrames();
											thread.computeStackFrames(true);
											thread.stepOver();
											thread.waitUntilDoneStepping();
											thread.clearMonitorBreak = true;
											continue;
										} 
									} else if (bkpt.getMarker().getAttribute(ICobolBreakpoint.ATTR_SQL_BREAK) != null){
										// An SQL break fires once. Its breakpoint is removed
										// before stepping on. Unlike the watchpoint case, the
										// event is not swallowed and falls through to the normal
										// handling below.
										DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(bkpt, false); //No need for this breakpoint anymore
										if (null == thread) {
											thread = findThread((IJavaThread) source, threads);
										}
										if (thread == null) {
											thread = findThread((IJavaThread) source);
										}										
										if (thread != null) {
											thread.refreshStackFrames();
											thread.computeStackFrames(true);
											thread.getJavaThread().stepOver();
											thread.waitUntilDoneStepping();
										} 
									} else if (bkpt.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null) {
										// Only sets the flag here. The exception frame and line
										// numbers are worked out further down, once the CDIThread
										// has been found. The flag is cleared again when a thread
										// resumes or terminates.
										isException = true;
									} else { 
										// A stop-in-main breakpoint makes the thread step to main
										// after the suspend is passed on. Method entry breakpoints
										// are removed after their first hit.
										if (bkpt.getMarker().getAttribute(ICobolBreakpoint.ATTR_STOP_IN_MAIN) != null) {
											runToMainEvent = true;
										}
										if (bkpt instanceof IJavaMethodEntryBreakpoint) {
											DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(bkpt, false); //No need for this breakpoint anymore
										}
									}
								} catch (CoreException e) { }
							}
						}
					} else if (((kind & DebugEvent.RESUME) > 0)
							&& ((detail & (DebugEvent.STEP_INTO | DebugEvent.STEP_OVER | DebugEvent.STEP_RETURN)) > 0)) {
						//Resumes for a step are not passed on
						continue;
					}
				
					if (cdiThread == null) {
						cdiThread= findThread((IJavaThread)source, threads);
					}
					if (cdiThread == null) {
						cdiThread= findThread((IJavaThread)source);
					}
					// A thread that could not be found or wrapped, for example one whose thread
					// object was already collected, gets its original Java event passed on
					// unchanged.
					if (null == cdiThread) {
						alist.add(event);
						continue;
					}
					// Make sure that the thread no longer references stale stack frames.
					cdiThread.refreshStackFrames();
					
					String sourcePath;
					if (isException) {
						cdiThread.setException();
						try {
							cdiThread.computeStackFrames(true);
							exceptionFrame = (CDIStackFrame)cdiThread.getTopStackFrame();
							if (exceptionFrame != null) {
								exceptionFrame.setException();
								IJavaObject topObject = (IJavaObject)((CDIVariable)exceptionFrame.getTopVariable()).getValue();
								IJavaThread jthread = exceptionFrame.getCobolThread().getJavaThread();

								IJavaValue lineBreakVar = null;
								try {
									// Asks the top variable's object in the debuggee for the Java
									// line of the exception. The reply is parsed as an int, so a
									// non-numeric reply throws NumberFormatException. That
									// exception is not caught here.
									lineBreakVar = topObject.sendMessage("_debug_getException", "()I", null, jthread, false);
									exceptionJavaLineNum = Integer.parseInt(lineBreakVar.toString());
									
									sourcePath = exceptionFrame.getSMAPSourcePath();
									
									// Maps the Java line back to COBOL through the SMAP source
									// path. Index 1 of the result holds the COBOL line. If the
									// mapping returns null, the previous COBOL line number is
									// kept.
									int[] tmpLines = CDIDebugModel.getReverseMappedExceptionLine(exceptionFrame.getJavaStackFrame(), sourcePath, exceptionJavaLineNum);
									if (tmpLines != null) {
										exceptionCobolLineNum = tmpLines[1];
									}			
									
									// On the exception path the thread fires its own step end plus
									// a STATE change on the frame. The rewritten thread event is
									// not added to the returned list.
									cdiThread.fireStepEnd();
									DebugEvent de2 = new DebugEvent(exceptionFrame, DebugEvent.CHANGE, DebugEvent.STATE);
									fireEvent(de2);
								} catch (DebugException e) {
									e.printStackTrace();
								}
							}
						} catch (DebugException e) {
							e.printStackTrace();
						}
					} else {
						if (suspendEvent) {
							// Client request suspend should adjust the thread's stack frames.
							try {
								cdiThread.adjustAfterSuspend();
							} catch (DebugException ex) {
								// Just ignore
							}
						}
						if ((kind & DebugEvent.RESUME) > 0) {
							cdiThread.clearCurrentBreakpoints();
						} else if ((kind & DebugEvent.TERMINATE) > 0) {
							cdiThread.terminated();
						} else if ((detail & DebugEvent.BREAKPOINT) > 0) {
							try {
								IStackFrame stackFrame = cdiThread.getTopStackFrame();
								if(( stackFrame != null) 
										&& (stackFrame instanceof ICobolStackFrame)) {
									// A CONTENT change is fired only when the stop lands in a
									// different file than the last one. A file id of -1 is skipped
									// and leaves prevFileId as it is. Example: stops in files 3,
									// 3, 5 fire a change at the first stop and at the third.
									int fileId = ((CDIStackFrame)stackFrame).getFileId();
									if ((fileId != -1) 
											&& (prevFileId != fileId)) {
										DebugEvent changeEvent = new DebugEvent(cdiThread.getTopStackFrame(), DebugEvent.CHANGE, DebugEvent.CONTENT);
										fireEvent(changeEvent);
										prevFileId = fileId;
									}
								}
							} catch (DebugException e) {
								e.printStackTrace();
							}
						}

						// Thread events are re-sourced to the CDIThread, so listeners see the
						// COBOL model element and not the Java thread.
						alist.add(new DebugEvent(cdiThread, kind, detail));
						if (runToMainEvent) {
							// Runs after the suspend event has been queued, so the stop is
							// reported before the thread moves on to main.
							cdiThread.stepToMainUponSuspend(true, true);
						}
					}
					continue;
				}
				
			}
			alist.add(event);
		}
		DebugEvent[] events2 = new DebugEvent[alist.size()];
		alist.toArray(events2);
		return events2;
	}
	
	/**
	 * Convenience method to log errors
	 */
	protected void logError(Exception e) {
		// When the target is gone, disconnect errors are expected and are not logged. This covers
		// both a plain VMDisconnectedException and one wrapped in a CoreException status.
		if (!((CDIDebugTarget)getDebugTarget()).isAvailable()) {
			if (e instanceof VMDisconnectedException) {
				return;
			} else if (e instanceof CoreException) {
				if (((CoreException)e).getStatus().getException() instanceof VMDisconnectedException) {
					return;
				}
			}
		}
		CDIDebugPlugin.log(e);
	}
	
	public void handleDebugEvents(DebugEvent[] events) {

	}

// ILaunchListener implementation
	
	/**
	 * @see org.eclipse.debug.core.ILaunchListener#launchRemoved(org.eclipse.debug.core.ILaunch)
	 */
	public void launchRemoved(ILaunch launch) {
		if (!isAvailable()) {
			return;
		}
		// Only removal of this target's own launch triggers cleanup. The event is still passed on
		// to the Java target if it is a launch listener. If it is not, the ClassCastException is
		// caught and ignored.
		if (launch.equals(getLaunch())) {
			//If the launch is removed, we go away.
			disconnected();
		}
		try {
			((ILaunchListener)javaDebugTarget).launchRemoved(launch);
		} catch (Exception e) {
			//ignore any exceptions that might happen from the adapter
		}
	}
	
	private void disconnected() {
		cleanup();
	}

	private void terminated() {
		cleanup();
	}
	
	public void launchAdded(ILaunch launch) {
		//Do nothing when a new launch gets added
	}

	public void launchChanged(ILaunch launch) {
		//Do nothing when an existing launch gets changed
	}
// ILaunchListener implementation
		
	//Cleanup Objects
	protected void removeAllThreads() {
		// Takes the iterator before emptying fThreads. Every thread cached so far is still told it
		// has ended, while new lookups already see no threads.
		Iterator iterator = getThreadList().iterator();
		fThreads = new ArrayList<CDIThread>(0);
		while (iterator.hasNext()) {
			CDIThread thread= (CDIThread)iterator.next();
			thread.terminated();
		}
	}
	
	/**
	 * Remove all the cached breakpoints from the list.
	 */
	protected void removeAllBreakpoints() {
		getBreakpoints().clear();
	}
	
	/**
	 * The target is terminating. Do all necessary cleanup.
	 */
	protected void cleanup() {
		removeAllThreads();		
		// Keeps a later getThreadList call from rebuilding threads from the Java target after
		// cleanup.
		threadsChanged = false;
		
		DebugPlugin plugin= DebugPlugin.getDefault();
		// Unregisters from every plugin service the constructor and initializeBreakpoints
		// registered with. After this the target gets no more events or breakpoint and launch
		// callbacks. cleanup can run more than once, for example through terminate and then
		// shutdown, and each run repeats these removals.
		plugin.getBreakpointManager().removeBreakpointListener(this);	
		plugin.getLaunchManager().removeLaunchListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().removeDebugEventFilter(this);			
		
		removeAllBreakpoints();
	}

	public void internalError(RuntimeException e) {
		// Only the listed JDI and debugger exceptions are logged. Any other runtime exception is
		// thrown again to the caller. The match uses the exact class, so subclasses of the listed
		// ones are thrown.
		if (fgCDIExceptions.contains(e.getClass())) {
			logError(e);
		} else {
			throw e;
		}
	}
	
	public void shutdown() {
		try {
			// Prefers terminate over disconnect. Cleanup runs even if neither is supported or the
			// call fails.
			if (supportsTerminate()) {
				terminate();
			} else if (supportsDisconnect()) {
				disconnect();
			}
		} catch (DebugException e) {
			CDIDebugPlugin.log(e);
		}
		cleanup();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof CDIDebugTarget) {
			// Two wrappers are equal when they wrap equal Java targets. hashCode is not overridden
			// to match.
			return javaDebugTarget.equals(((CDIDebugTarget)obj).getJavaDebugTarget());
		}
		return super.equals(obj);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#supportsMonitorInformation()
	 */
	public boolean supportsMonitorInformation() {
		return javaDebugTarget.supportsMonitorInformation();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#supportsForceReturn()
	 */
	public boolean supportsForceReturn() {
		return javaDebugTarget.supportsForceReturn();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#isPerformingHotCodeReplace()
	 */
	public boolean isPerformingHotCodeReplace() {
		return javaDebugTarget.isPerformingHotCodeReplace();
	}

	public boolean supportsModificationWatchpoints() {
		return false;
	}

	public boolean supportsAccessWatchpoints() {
		return false;
	}

	public boolean supportsStepFilters() {
		// Step filters are reported as supported only while the target is neither terminated nor
		// disconnected.
		return isAvailable();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#setDefaultStratum(java.lang.String)
	 */
	public void setDefaultStratum(String stratum) {
		javaDebugTarget.setDefaultStratum(stratum);
		
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#getDefaultStratum()
	 */
	public String getDefaultStratum() {
		return javaDebugTarget.getDefaultStratum();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#getAllThreadGroups()
	 */
	public IJavaThreadGroup[] getAllThreadGroups() throws DebugException {
		return javaDebugTarget.getAllThreadGroups();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#getRootThreadGroups()
	 */
	public IJavaThreadGroup[] getRootThreadGroups() throws DebugException {
		return javaDebugTarget.getRootThreadGroups();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#getVMName()
	 */
	public String getVMName() throws DebugException {
		return javaDebugTarget.getVMName();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#getVersion()
	 */
	public String getVersion() throws DebugException {
		return javaDebugTarget.getVersion();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#supportsInstanceRetrieval()
	 */
	public boolean supportsInstanceRetrieval() {
		return javaDebugTarget.supportsInstanceRetrieval();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#supportsSelectiveGarbageCollection()
	 */
	public boolean supportsSelectiveGarbageCollection() {
		return javaDebugTarget.supportsSelectiveGarbageCollection();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#addHotCodeReplaceListener(org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener)
	 */
	public void addHotCodeReplaceListener(IJavaHotCodeReplaceListener listener) {
		javaDebugTarget.addHotCodeReplaceListener(listener);		
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#isStepThruFilters()
	 */
	public boolean isStepThruFilters() {
		return javaDebugTarget.isStepThruFilters();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#refreshState()
	 */
	public void refreshState() throws DebugException {
		javaDebugTarget.refreshState();
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#removeHotCodeReplaceListener(org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener)
	 */
	public void removeHotCodeReplaceListener(IJavaHotCodeReplaceListener listener) {
		javaDebugTarget.removeHotCodeReplaceListener(listener);
		
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#sendCommand(byte, byte, byte[])
	 */
	public byte[] sendCommand(byte cmdSet, byte cmd, byte[] data) throws DebugException {
		return javaDebugTarget.sendCommand(cmdSet, cmd, data);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaDebugTarget#setStepThruFilters(boolean)
	 */
	public void setStepThruFilters(boolean stepThruFilters) {
		javaDebugTarget.setStepThruFilters(stepThruFilters);
		
	}
}
