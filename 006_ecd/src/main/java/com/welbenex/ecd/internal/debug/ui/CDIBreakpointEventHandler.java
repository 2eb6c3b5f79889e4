/*
 * Keeps Cobol line breakpoints and Cobol watchpoints in step with the Java line breakpoints and
 * runtime objects behind them, inside the Eclipse debug platform. startup registers the handler
 * with the breakpoint manager and for POST_BUILD workspace events, and shutdown removes both
 * registrations. Removals cascade between the Cobol and Java sides. Property changes on a Java
 * breakpoint are copied onto its Cobol counterpart on a background thread once builds finish.
 * After a build, a lazily created delta visitor maps added or replaced .java files back to Cobol
 * sources, and the Cobol breakpoints of those sources get their missing Java breakpoints
 * re-created on the display thread.
 */
package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;

public class CDIBreakpointEventHandler implements IBreakpointListener, IResourceChangeListener, ICobolRuntime {

	/**
	 * Created on first use by getResourceDeltaVisitor and reused for every later POST_BUILD delta.
	 */
	private IResourceDeltaVisitor resourceDeltaVisitor;
	
	public CDIBreakpointEventHandler() {
		
	}
			
	/**
	 * The resource listener is filtered to POST_BUILD, which is the only event type
	 * resourceChanged acts on.
	 */
	public void startup() {
		
		// register as a breakpoint issue change listener
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		// register as a resource change listener for builds
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
		
	}
	
	public void shutdown() {
		
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		
	}
	
	/**
	 * Only Cobol line breakpoints are handled. If the backing Java breakpoint doesn't exist yet,
	 * nothing is attached here, and inner_refreshBreakpoints attaches the listener once it creates
	 * one.
	 */
	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		
		// caught when a breakpoint is added into the Breakpoints view
		
		if (breakpoint instanceof ICobolLineBreakpoint) {
			try {
				ICobolLineBreakpoint clb = (ICobolLineBreakpoint)breakpoint;
				IJavaLineBreakpoint jlb = clb.getJavaLineBreakpoint();
				if (jlb != null)
					jlb.addBreakpointListener("CobolLineBreakpointListener");
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		// Removal goes one of three ways: a Cobol line breakpoint deletes its Java breakpoint, a
		// Cobol watchpoint is cleared in each running debug target, and a Java breakpoint marked
		// as Cobol deletes its Cobol breakpoint.
		IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
		
		if (breakpoint instanceof ICobolLineBreakpoint)  {
			try {
				ICobolLineBreakpoint cobolBp = (ICobolLineBreakpoint)breakpoint;
				IBreakpoint jbreakpoint = cobolBp.getJavaLineBreakpoint();
				if(jbreakpoint != null) {
					((IJavaLineBreakpoint)jbreakpoint).removeBreakpointListener("CobolLineBreakpointListener");
					IMarker jmarker = jbreakpoint.getMarker(); // corresponding java marker
					// The Java breakpoint is deleted only while its marker still exists, so one
					// whose marker is already gone is not removed a second time.
					if(jmarker != null && jmarker.exists()) {
						bm.removeBreakpoint(jbreakpoint, true); // don't persist the java breakpoint if the user deletes the cobol one
					}
				}
			} catch (CoreException e) {
				CDIDebugUIPlugin.log(e);
			}
			
			return;
		} else if (breakpoint instanceof CobolWatchpoint) {
			CobolWatchpoint cobolWpoint = (CobolWatchpoint)breakpoint;
			// removeFromIDE allows one removeFromLaunch message per debug target and is reset at
			// the top of each target. removeJava allows a single runtime-side removal across all
			// targets, made at the first frame whose program matches.
			boolean removeFromIDE = true;
			boolean removeJava = true;
			IDebugTarget[] debugTargets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
			for(int i = 0; i < debugTargets.length; i++) {
				// the IDE side is cleared once per debug target
				removeFromIDE = true;
				IDebugTarget target = debugTargets[i];
				if(target instanceof CDIDebugTarget) {
					CDIDebugTarget cdiTarget = (CDIDebugTarget)target;
					IThread threads[];
					try {
						
						threads = target.getThreads();
						
			            IStackFrame frames[];
			            frames = null;
						
						for(int j = 0; j < threads.length; j++)
				        {
							if(!(threads[j] instanceof CDIThread))
				              continue;
				            CDIThread thread = (CDIThread)threads[j];
				            frames = thread.getStackFrames();
				            
				            for(int k = 0; k < frames.length;k++)
				            {
				              if(!(frames[k] instanceof CDIStackFrame))
				                continue;
				              CDIStackFrame frame = (CDIStackFrame)frames[k];
				              
				              if(removeFromIDE) {
				            	  removeFromIDE = false;
				            	  // Program name, variable name and index string are passed as the
				            	  // three String arguments named in the signature of the
				            	  // removeFromLaunch call.
				            	  IJavaValue argvar1 = cdiTarget.newValue(cobolWpoint.getProgramName());
				            	  IJavaValue argvar2 = cdiTarget.newValue(cobolWpoint.getVariableName());
				            	  IJavaValue argvar3 = cdiTarget.newValue(cobolWpoint.getIndexVals());
				            	  
				            	  IJavaValue[] args = new IJavaValue[] {argvar1, argvar2, argvar3};
				            	  
				            	  cdiTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", frame, cdiTarget.getWatchpointSet(), "removeFromLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", args);
				              }
				              
				              if (removeJava) {
				            	  // The part of the declaring type name before the first "_Prc_"
				            	  // must equal the watchpoint's program name, so a type
				            	  // "PAY_Prc_2" matches program "PAY".
				            	  String bpLabel = frame.getDeclaringTypeName().split("_Prc_")[0];
				            	  if (bpLabel.equals(cobolWpoint.getProgramName())) {
				            		  removeJava = false;
				            		  // The top variable's value is the object that receives
				            		  // _debug_getCobolHoverVariable, called with the watchpoint
				            		  // variable name and an empty string, which returns the
				            		  // runtime variable object.
				            		  CDIVariable var = (CDIVariable) frame.getTopVariable();
				            		  frame.getCobolThread().getJavaThread();
					            	  IJavaValue argvar1 = (IJavaValue) var.getValue();
					            	  IJavaValue argvar2 = cdiTarget.newValue(cobolWpoint.getVariableName());
					            	  IJavaValue argvar3 = cdiTarget.newValue("");
					            	  
					            	  IJavaValue retVal;
					            	  retVal = cdiTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", frame, (IJavaObject) argvar1, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", 
					            			  new IJavaValue[] {argvar2, argvar3});
					            	  
					            	  // A null result ends the whole method, so no later frame or
					            	  // target is tried.
					            	  if (retVal instanceof JDINullValue || retVal == null) {
					            		  return; //never going to be able to remove this breakpoint in java
					            	  }
					            	  
					            	  argvar1 = (IJavaObject)retVal;
					            	  
					            	  // For an indexed watchpoint, idx first narrows the variable
					            	  // to the element named by the index string, and
					            	  // removeWatchpointBreak is then sent to that element.
					            	  if(!cobolWpoint.getIndexVals().isEmpty()) {
					            		  argvar2 = cdiTarget.newValue(cobolWpoint.getIndexVals());
					            		  retVal = cdiTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", frame, (IJavaObject) argvar1, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", 
						            			  new IJavaValue[] {argvar2});
						            	  
						            	  if (retVal instanceof JDINullValue || retVal == null) {
						            		  return; //never going to be able to remove this breakpoint in java
						            	  }
						            	  
						            	  argvar1 = (IJavaObject)retVal;
					            	  }
					            	  
					            	  // removeWatchpointBreak takes no arguments, so null is
					            	  // passed as the argument array.
					            	  retVal = cdiTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", frame, (IJavaObject) argvar1, "removeWatchpointBreak", "()V", 
					            			  null);
				            	  }
				              }
				            } //frames
				        } //threads
					} catch (DebugException e) {
						// A DebugException abandons only the current target; the outer loop goes
						// on with the next one.
						e.printStackTrace();
					}
				}
			}
			return;
		} else { // assume IJavaLineBreakpoint
			try {
				if(breakpoint instanceof IJavaLineBreakpoint) {
					// Only Java breakpoints whose marker carries ATTR_COBOL are treated as backing
					// a Cobol breakpoint. Removing that Cobol breakpoint re-enters this method
					// through the first branch.
					if(breakpoint.getMarker().getAttribute(ICobolBreakpoint.ATTR_COBOL) != null) {
						ICobolLineBreakpoint cLBP = CDIDebugModel.getExistingCobolBreakpoint((IJavaLineBreakpoint) breakpoint);
						bm.removeBreakpoint(cLBP, true);
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	// Copies changed Java breakpoint properties to the Cobol breakpoint once pending builds are done
	private void notifyOfJavaBreakpointChange(final ICobolLineBreakpoint cobolBreakpoint, final IJavaLineBreakpoint jlb, final IMarkerDelta delta) {

		// The work runs on its own thread because joining the build job families blocks until all
		// builds end, and that must not hold up the listener callback.
		Thread thread = new Thread( new Runnable() {
			
			public void run() {
				
				int retries = 0;
				// With MAX_RETRIES at 0 and the unconditional break at the end of the body, the
				// loop body runs exactly once.
				int MAX_RETRIES = 0;
				
				while (retries <= MAX_RETRIES) {

					try {
			        	// wait for builds so the jlb/clb properties are in sync
			        	Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);						
						Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
						
					} catch (InterruptedException e) {					
						CDIDebugUIPlugin.log(e);
						return;
					} catch (OperationCanceledException e) {
						CDIDebugUIPlugin.log(e);
						return;
					}
					
			        try {
			        	
			            // A property within the marker changed for the Java breakpoint,
			            // reflect the change in the Cobol breakpoint                			            
									
						boolean enabled = jlb.isEnabled();
						
						// The delta holds the marker's ENABLED value from before the change,
						// defaulting to false. The state is copied only when enabled itself
						// changed and the Cobol breakpoint doesn't already match: old true, Java
						// now false, Cobol true, so Cobol is set to false.
						if (delta.getAttribute(IBreakpoint.ENABLED, false) != enabled && cobolBreakpoint.isEnabled() != enabled) 
							cobolBreakpoint.setEnabled(enabled);
						
			            // update hit count
						if (jlb.getHitCount() != cobolBreakpoint.getHitCount())
							cobolBreakpoint.setHitCount(jlb.getHitCount());
					            
					    // update suspend policy
					    if (jlb.getSuspendPolicy() != cobolBreakpoint.getSuspendPolicy())
					    	cobolBreakpoint.setSuspendPolicy(jlb.getSuspendPolicy());
					        
					     // update condition enabled
					    if (jlb.isConditionEnabled() != cobolBreakpoint.isConditionEnabled())
					    	cobolBreakpoint.setConditionEnabled(jlb.isConditionEnabled());					            	
					            
					     // update condition
				        if (!Objects.equals(jlb.getCondition(), cobolBreakpoint.getCondition()))
				        	cobolBreakpoint.setCondition(jlb.getCondition());					        
			        
			        } catch (CoreException e) { 
			        	CDIDebugUIPlugin.log(e);			        
			        }
			        
			        break;
	            	
				}
		
	        }
			
		});
		
		thread.start();
		
	}

	// synchronize ICobolLineBreakpoint and corresponding getJavaLineBreakpoint
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		
		// Only changes to existing markers are acted on. Additions and removals arrive through the
		// other callbacks, and a null delta is ignored.
		if (delta == null || delta.getKind() != IResourceDelta.CHANGED)
			return;
	     
		// We are interested in modifying the corresponding cobol breakpoint, if any	            
        if (breakpoint instanceof IJavaLineBreakpoint) {                
        	
            // A Java breakpoint with no Cobol counterpart yields null and is ignored.
            ICobolLineBreakpoint clb = CDIDebugModel.getExistingCobolBreakpoint((IJavaLineBreakpoint)breakpoint);
            if (clb != null)
            	notifyOfJavaBreakpointChange(clb, (IJavaLineBreakpoint)breakpoint, delta);
            	
        } 
        
    }
	
	// lazily creates the visitor that refreshes breakpoints for added or changed .java files
	private IResourceDeltaVisitor getResourceDeltaVisitor() {
		
		if (resourceDeltaVisitor == null) {
			resourceDeltaVisitor = new IResourceDeltaVisitor() {
				
				// Always returning true lets the visitor descend into every child delta, while
				// only IFile resources are acted on.
				public boolean visit(IResourceDelta delta) {
					
					int kind = delta.getKind();
					int flags = delta.getFlags();
					IResource res = delta.getResource();
					
					if (res instanceof IFile) {
						switch (kind) {
							case IResourceDelta.ADDED:
								// Files that arrive through a move, in either direction, are
								// skipped; only genuinely new .java files lead to a refresh.
								if ((flags & (IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO)) == 0) { // don't care about move
									String extension = res.getFileExtension();
									if ("java".equals(extension)) {
										IProject project = res.getProject();
										if (CobolCore.isCobolProject(project)) {
											CobolProjectInfo pInfo = CobolCore.getProjectInfo(project);
											if (pInfo != null) {
												// Maps the generated Java file back to its Cobol
												// source. When there is no Cobol source, nothing is
												// refreshed.
												IResource cobolFile = pInfo.getCobolFileResource(res);
												if (cobolFile != null) {
													CDIBreakpointEventHandler.this.refreshBreakpoints(cobolFile);
												}
											}
										}
									}
								}
								break;
							case IResourceDelta.CHANGED:
								// Both CONTENT and REPLACED must be set, so an in-place edit that
								// sets only CONTENT does not trigger a refresh.
								if ((flags & IResourceDelta.CONTENT) == IResourceDelta.CONTENT) {
									if ((flags & IResourceDelta.REPLACED) == IResourceDelta.REPLACED) {
										String extension = res.getFileExtension();
										if ("java".equals(extension)) {
											IProject project = res.getProject();
											if (CobolCore.isCobolProject(project)) {
												CobolProjectInfo pInfo = CobolCore.getProjectInfo(project);
												if (pInfo != null) {
													IResource cobolFile = pInfo.getCobolFileResource(res);
													if (cobolFile != null) {
														CDIBreakpointEventHandler.this.refreshBreakpoints(cobolFile);
													}
												}
											}
										}
									}
								}
								break;
						}
					}
					return true;
				}
			};
		}
		
		return resourceDeltaVisitor;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {		
		switch (event.getType()) {
		case IResourceChangeEvent.POST_BUILD: {
			
			IResourceDelta delta = event.getDelta();
			
			if (delta == null)
				return;
			
			IResourceDeltaVisitor visitor = getResourceDeltaVisitor();
			try {
				// Any exception from the visitor is logged here rather than passed back to the
				// workspace notification.
				delta.accept(visitor);
			} catch (Exception e) {
				CDIDebugUIPlugin.log(e);
			}
			break;
		}				
		}
	}
	
	// waits for pending builds, then refreshes the breakpoints of res on the UI thread
	private void refreshBreakpoints(final IResource res) {
		
		// The build joins run off the notifying thread. asyncExec then queues
		// inner_refreshBreakpoints on the display thread, so the refresh happens after builds
		// without blocking POST_BUILD delivery.
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
		
				try {
					
					Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
					Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);				
				} catch (InterruptedException e) {	
					CDIDebugUIPlugin.log(e);
					return;
				} catch (OperationCanceledException e) {
					CDIDebugUIPlugin.log(e);
					return;
				}
				
				CDIDebugUIPlugin.getStandardDisplay().asyncExec(new Runnable() {
					
					public void run() {
						
						CDIBreakpointEventHandler.this.inner_refreshBreakpoints(res);
					}
					
				});
				
			}
			
		});
		
		thread.start();
		
	}

	/**
	 * For each Cobol line breakpoint whose marker is on res, or whose file lists res among its
	 * copyfile sources, the Java breakpoint is re-created when it is missing or its marker no
	 * longer exists. The condition, listener and hit count are then restored.
	 */
	private void inner_refreshBreakpoints(IResource res) {
		
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		
		IBreakpoint breakpoints[] = breakpointManager.getBreakpoints(CDIDebugModel.getPluginIdentifier());
		
		if (breakpoints != null) {
			
			for (IBreakpoint breakpoint : breakpoints) {
				
				if (breakpoint instanceof ICobolLineBreakpoint) {
					
					ICobolLineBreakpoint clb = (ICobolLineBreakpoint)breakpoint;
					
					int lineNumber = -1;
					
					// see if breakpoint is for res // casing may come into play here
					IMarker marker = clb.getMarker();
					
					if (marker != null) {
						
						IResource resToCompare = marker.getResource();
						// The breakpoint belongs to another file. It is refreshed only if that
						// file's copyfile sources, looked up through the project info of res's
						// project, include res; a file with no sources is skipped.
						if (!res.equals(resToCompare)) {
							
							IProject project = res.getProject();
							
							CobolProjectInfo pInfo = CobolCore.getProjectInfo(project);
							if (pInfo == null) 
								continue;
							
							// otherwise only refresh if res is one of the breakpoint resource's copyfile sources
							String[] copyfileSources = pInfo.getCopyfileSourcesAsStrings(resToCompare);

							if (copyfileSources != null && copyfileSources.length != 0) {
								ArrayList<String> al = new ArrayList<String>(Arrays.asList(copyfileSources));
								// res is resolved to an OS path string and must equal one of the
								// stored source strings exactly, since ArrayList.contains uses
								// String.equals.
								IPath resolvedPath = URIUtil.toPath(res.getLocationURI());
								if (!al.contains(resolvedPath.toOSString()))
									continue;
								
							} else 
								continue;
							
						}
												
						try {
							IJavaLineBreakpoint jlbCorresponding = clb.getJavaLineBreakpoint();
							IMarker jlbMarker = null;
							if (jlbCorresponding != null)
								jlbMarker = jlbCorresponding.getMarker();
								
							if (jlbMarker == null || !jlbMarker.exists()) {
								
								// Condition, condition-enabled flag and hit count are read before
								// addLineBreakpoint and written back after it, so the Cobol
								// breakpoint keeps the values it had before the Java breakpoint
								// was re-created.
								lineNumber = clb.getLineNumber();
								
								// The raw marker attribute is read with a null default. A null
								// condition leaves the condition settings untouched below.
								String condition = clb.getMarker().getAttribute("com.welbenex.ecd.debug.core.condition", null);
								boolean conditionEnabled = clb.isConditionEnabled();
								
								int hit = clb.getHitCount();
								
								// When the add fails, the Cobol breakpoint is deleted only if
								// getJavaElements returns non-null for its file; otherwise it is
								// kept.
								if (CDIDebugUIPlugin.getDefault().addLineBreakpoint(resToCompare, lineNumber, clb) == false) {
									// remove breakpoint from breakpoint manager if the Java breakpoint has nothing to hook onto
									if (CobolCore.getJavaElements(resToCompare, true) != null)
										breakpointManager.removeBreakpoint(clb, true);										
								}
								
								if (condition != null) { // ensure .condition and .enabled attribute are set. 
									clb.setConditionEnabled(conditionEnabled);
									clb.setCondition(condition);
								}
								
								// After a failed add this may be null, so the listener is only
								// added when a Java breakpoint exists.
								IJavaLineBreakpoint jbreakpoint = clb.getJavaLineBreakpoint();
								if (jbreakpoint != null)
									jbreakpoint.addBreakpointListener("CobolLineBreakpointListener");	
								
								// The hit count is restored last, after the listener is attached
								// to any new Java breakpoint.
								clb.setHitCount(hit);
							}
							
						} catch (CoreException e) {
							CDIDebugUIPlugin.log(e);
						} catch (BadLocationException e) {
							CDIDebugUIPlugin.log(e);
						}
					}
				}
			}	
		}
	}
}
