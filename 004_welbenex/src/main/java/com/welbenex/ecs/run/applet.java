/*
 * Runs a program class inside a browser applet, finding the class's lifecycle hooks by reflection.
 * The class is named by applet parameters, or typed or chosen by the user. The init, start, stop
 * and destroy calls all go through validateState, which steps a four-state cycle and runs doInit,
 * doStart, doStop or doDestroy for each state it passes. doInit reads the parameters and builds a
 * title, name-entry and progress-bar screen. doStart may wait for a name, then loads the class
 * while the bar animates, removes that screen and calls the hooks it found, running the main
 * method on its own thread. Any failure replaces the applet content with a read-only text report
 * built by giveError.
 */
package com.welbenex.ecs.run;

import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.IEnvironment;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.exec.Utilities;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class applet extends Applet implements ActionListener, IEnvironment
{
	/**
	 * Default for the stack-trace switch that parseParameters may override. When true, giveError
	 * appends the full stack trace to its report.
	 */
	private static final boolean DEFAULT_PROGRAM_STACKTRACE = true;
	private static final boolean DEFAULT_PROGRESS_BAR = true;
	/**
	 * The four states are consecutive values 0 to 3, so validateState can step through them with
	 * an increment and a two-bit mask.
	 */
	private static final int STATE_DESTROY = 0;
	private static final int STATE_INIT = 1;
	private static final int STATE_START = 2;
	private static final int STATE_STOP = 3;
	
	/**
	 * Prefix of the no-argument hook names looked up on the program class, such as applet_init and
	 * applet_start.
	 */
	private static final String applet_prefix = "applet"; 
	/**
	 * Returned by getParameterInfo. It lists only the main dotted names, while parseParameters
	 * also accepts underscore and legacy spellings.
	 */
	private static final String [][] parameterInfo = {
		{"program", "Program class name"},
		{"program.name","User visible program name"},
		{"program.description","Short description of program"},
		{"program.license", "License text"},
		{"program.progress", "Progress bar while loading, yes or no"},
		{"program.progress.stripe", "Color of stripe #RRGGBB"},
		{"program.progress.base", "Color of base #RRGGBB"},
		{"program.progress.border", "Color of border #RRGGBB"},
		{"program.stacktrace", "Display stack trace upon error"},
	};
	
	// Vector of program names
	private boolean programVectorUsed = false;
	/**
	 * Holds the class names read from program.1, program.2 and so on. Its index matches the index
	 * of the matching entry in enterProgramChoice.
	 */
	private final Vector<String> programVector = new Vector<String>();
	
	// Read program.1= ..., program.2= ..., etc. 
	private void fillVector()
	{
		// Cleared before reading, because doInit can run again after a destroy and must not keep
		// an old list.
		programVectorUsed = false;
		programVector.removeAllElements();
		int element = 1;
		// The list ends at the first missing number. If only program.1 and program.3 are set, only
		// program.1 is read.
		while(true)
		{
			String check = getSafeParameter("program." + element);
			if (check == null)
				return;
			programVectorUsed = true;
			programVector.addElement(check);
			element++;
		}	
	}
	
	// Fill in Choice from Vector if needed
	private void fillChoiceFromVector()
	{
		// Does nothing until addGraphics has created the Choice, which it does only when a list
		// was read and no program name was given directly.
		if (enterProgramChoice == null)
			return;
		if (!programVectorUsed)
			return;
		int size = programVector.size();
		for(int i=0;i<size;i++)
		{
			String visibleName = programVector.elementAt(i);
			// Each entry can have a visible label in program.name.N, where N is one-based. Without
			// one, the class name itself is shown.
			String check = getSafeParameter("program.name." + (i+1));
			if (check != null)
				visibleName = check;
			if (visibleName == null)
				visibleName = "Empty Slot";
			enterProgramChoice.add(visibleName);
		}
	}
	
	/**
	 * Kept per applet instance, so each applet steps through its own lifecycle position.
	 */
	private int currentState = STATE_DESTROY;
	/**
	 * Set when any applet_* lifecycle hook is found. doStart, doStop and doDestroy call the init,
	 * start, stop and destroy hooks only while this is true.
	 */
	private boolean specialAppletMethods;
	private Method applet_init; 
	private Method applet_init_old; 
	private Method applet_start; 
	private Method applet_stop; 
	private Method applet_destroy;
	private Method applet_setup;
	private Method applet_run;
	private Method applet_runBegin;
	private Method applet_runEnd;
	private String programName;
	private Class<?> programClass;
	/**
	 * The program instance. call creates it lazily on the first hook call and keeps it until
	 * reinitialize clears it.
	 */
	private Object program;
	
	private String program_name;
	private String program_description;
	private String program_license;
	private String program_image;
	private boolean progressBar = DEFAULT_PROGRESS_BAR;
	private boolean program_stacktrace = DEFAULT_PROGRAM_STACKTRACE;
	private boolean  alreadySetup;
	private Color progress_border;
	private Color progress_red;
	private Color progress_white;
	
	private Panel nameAndDescription;
	private Panel enterProgramName;
	private Panel enterProgramPanel;
	private Panel progressAndLicense;
	private Label programLabel;
	private Label programDescription;
	private Label enterProgramLabel;
	private Label licenseLabel;
	
	private TextField enterProgramField;
	private Choice enterProgramChoice;
	private Button enterProgramButton;
	private BarberProgress progressBarComponent;
	private BarberTick tick;
	private Image image;
	
	/**
	 * When non-null, paint draws a raised border and getInsets returns this value. removeGraphics
	 * sets it to null and giveError restores it.
	 */
	private Insets insets = new Insets(4, 4, 4, 4);
	private final Object waitForProgramName = new Object();
	private boolean programNameGiven; // set by actionPerformed, guarded by waitForProgramName
	private boolean programNameReleased; // set by stop and destroy, guarded by waitForProgramName
 	
	/**
	 * Gives other threads, such as the AWT painter, a chance to run between teardown steps. Any
	 * Throwable is ignored.
	 */
	private static void yield() {
		try { Thread.yield(); } catch (Throwable t) {}
	}
	
	// Reinitialize member variables to null/default if they aren't already.
	private void reinitialize()
	{
		// low level work
		specialAppletMethods = false;
		applet_init = null; 
		applet_init_old = null; 
		applet_start = null; 
		applet_stop = null; 
		applet_destroy = null;
		applet_setup = null;
		applet_run = null;
		applet_runBegin = null;
		applet_runEnd = null;
		
		// Values read from applet itself
		programName = null;
		// Both wait flags are reset here, so a stop or destroy from an earlier cycle does not end
		// the next name prompt early.
		programNameGiven = false;
		programNameReleased = false;
		programClass = null;
		program = null;
		program_name = null;
		program_description = null;
		program_license = null;
		program_image = null;
		progressBar = DEFAULT_PROGRESS_BAR;
		program_stacktrace = DEFAULT_PROGRAM_STACKTRACE;
		alreadySetup = false;
		progress_border = null;
		progress_red = null;
		progress_white = null;
		
		// Low-level GUI	
		nameAndDescription = null;
		enterProgramName = null;
		enterProgramPanel = null;
		progressAndLicense = null;
		programLabel = null;
		programDescription = null;
		enterProgramLabel = null;
		enterProgramField = null;
		enterProgramButton = null;
		progressBarComponent = null;
		tick = null;
		licenseLabel = null;
		
		// Program list
		fillVector();
	}
		
	// This sets up the program if not done already.
	// It assumes that the graphics are already available.
	private boolean initialize()
	{
		// A class that is already loaded is never loaded again. Only reinitialize, which runs
		// during doInit, sets programClass back to null.
		if (programClass == null)
		{			
			// prompt for program name if necessary
			promptForProgramName();
			// stop or destroy ended the wait before a name was given
			if (enterProgramPanel != null && !programNameGiven)
				return false;
		
			//Initialize it
			programName = massage(programName);
			
			Throwable loadException = null;
			try
			{
				beginProgressBar();
				try
				{
					// Tries Class.forName first and falls back to this applet's own class loader.
					// When the fallback finds the class, it is set up and the original exception
					// is discarded.
					programClass = Class.forName(programName);
					setupProgram(programClass);
				}
				catch (ClassNotFoundException cnfe1)
				{
					loadException = cnfe1;
					Class<?> thisClass = this.getClass();              
					ClassLoader thisClassLoader = thisClass.getClassLoader();
					// If this loadClass call also fails, loadException keeps the first
					// ClassNotFoundException. The outer catch does not replace it, so that first
					// failure is the one reported.
					programClass = thisClassLoader.loadClass(programName);
					loadException = null;
					setupProgram(programClass);
				}
			}
			catch (Throwable t)
			{
				// This covers failures outside the first lookup, such as the fallback loader being
				// null, or errors other than ClassNotFoundException.
				if (loadException == null)
					loadException = t;
			}
			
			// Stop the progress bar regardless of whether there was an error or not.
			endProgressBar();
						
			// The loading screen is removed whether or not the load worked, so that giveError or
			// the program gets an empty applet.
			removeGraphics();
			if (loadException != null)
				giveError(loadException);
		}
		// The class was found by one of the two loaders. setupProgram has already recorded its
		// hooks at this point.
		return programClass != null;
	}

	// Parse program parameters
	private void parseParameters()
	{
		parseParameters("");
	}
	
	/**
	 * With an empty suffix, this reads the applet-wide settings, including the program class name.
	 * With a suffix such as ".2", chosen in actionPerformed, it reads only the display and
	 * progress settings for that list entry, and programName keeps the chosen class.
	 */
	private void parseParameters(String append)
	{
		// Get program id name
		if (append == null)
			append = "";
		if (append.length() == 0)
		{	
			// Tries the accepted spellings in order, and the first one present wins. Blank values
			// count as absent because getSafeParameter returns null for them.
			programName = getSafeParameter("program.class" + append);
			if (programName == null)
				programName = getSafeParameter("program" + append);
			if (programName == null) // Also accept applet.class
				programName = getSafeParameter("applet.class" + append);
			if (programName == null) // Also accept applet
				programName = getSafeParameter("applet" + append);
			if (programName == null) // Also accept program-id
				programName = getSafeParameter("program-id" + append);
			if (programName == null) // Also accept program_id
				programName = getSafeParameter("program_id" + append);
		}
		
		// Check for more information to display
		program_name        = getSafeParameter("program.name" + append);
		if (program_name == null)
			program_name = getSafeParameter("program_name" + append); // Also accept underscore_name var
		program_description = getSafeParameter("program.description" + append);
		if (program_description == null)
			program_description = getSafeParameter("program_description" + append); // Also accept underscore_description var
		program_license     = getSafeParameter("program.license" + append);
		if (program_license == null)
			program_license = getSafeParameter("program_license" + append); // and underscore_license var
		if (program_license == null)
			program_license = getSafeParameter("program.copyright" + append); // and .copyright var
		if (program_license == null)
			program_license = getSafeParameter("program_copyright" + append); // and underscore_copyright var
		program_image       = getSafeParameter("program.image" + append);
		if (program_image == null)
			program_image = getSafeParameter("program_image" + append); // and underscore_image var
		
		String temp;
		
		// Are we going to have a progress bar work indicator
		temp = getSafeParameter("program.progress" + append);
		if (temp == null)
			temp = getSafeParameter("program_progress" + append);
		// Matched on the upper-cased value, so "yes", "true" and "1" turn the bar on. Any other
		// value, such as "no", turns it off. An absent parameter keeps the current value.
		if (temp != null)
		{
			temp = temp.toUpperCase();
			progressBar = (temp.startsWith("Y") || temp.startsWith("T") || temp.startsWith("1"));
		}
	
		// Check stack trace parameter
		temp = getSafeParameter("program.stacktrace" + append);
		if (temp == null)
			temp = getSafeParameter("program_stacktrace" + append); // Also accept underscore_stacktrace var
		// Only the first character counts. For example, "Yes" and "1" turn stack traces on, while
		// "false" turns them off.
		if (temp != null && temp.length() > 0)
		{
			char c = temp.charAt(0);
			switch(c)
			{
			case 'Y':
			case 'y':
			case 'T':
			case 't':
			case '1':
				program_stacktrace = true;
				break;
			default:
				program_stacktrace = false;
			}
		}
		
		// Set colors 
		temp = getSafeParameter("program.progress.stripe" + append);
		if (temp == null)
			temp = getSafeParameter("program_progress_stripe" + append);
		// The older red and white names are read only when the stripe and base names are both
		// absent.
		if (temp == null)
			temp = getSafeParameter("program.progress.red" + append); // also accept backward compatible
		if (temp == null)
			temp = getSafeParameter("program_progress_red" + append); // also accept underscored backward compatible
		if (temp != null)
			progress_red = ColorProvider.getColor(temp);

		temp = getSafeParameter("program.progress.base" + append);
		if (temp == null)
			temp = getSafeParameter("program_progress_base" + append);
		if (temp == null)
			temp = getSafeParameter("program.progress.white" + append); // also accept backward compatible
		if (temp == null)
			temp = getSafeParameter("program_progress_white" + append); // also accept underscored backward compatible
		if (temp != null)
			progress_white = ColorProvider.getColor(temp);

		temp = getSafeParameter("program.progress.border" + append);
		if (temp == null)
			temp = getSafeParameter("program_progress_border" + append);
		if (temp != null)
			progress_border = ColorProvider.getColor(temp);
	}
	
	/**
	 * Throws NoSuchMethodException when programClass has no public method with this name and
	 * parameter list. Each caller in setupProgram catches it.
	 */
	private final Method getMethod(String name,Class<?> [] params) throws NoSuchMethodException
	{
		return programClass.getMethod(name, params);
	}
	
	// Analyze a specific class for applet methods
	public void setupProgram(Class<?> clazz)
	{
		// When the class is handed in directly rather than loaded by name, its own name becomes
		// the program name.
		if (programName == null)
			programName = clazz.getName();

		programClass = clazz;
		Class<?> [] params = new Class[0];

		//Check for low-level runner methods
		try
		{
			applet_init = getMethod(applet_prefix + "_init",params); // applet_init()
			if (applet_init != null)
				specialAppletMethods = true;
		}
		catch(Exception e) {}


		try
		{
			applet_init_old = getMethod(applet_prefix + "_init_old",params); // applet_init_old()
			if (applet_init_old != null)
				specialAppletMethods = true;
		}
		catch(Exception e) {}


		try
		{
			applet_start = getMethod(applet_prefix + "_start",params); // applet_start()
			if (applet_start != null)
				specialAppletMethods = true;
		}
		catch(Exception e) {}


		try
		{
			applet_stop = getMethod(applet_prefix + "_stop",params); // applet_stop()
			if (applet_stop != null)
				specialAppletMethods = true;
		}
		catch(Exception e) {}


		try
		{
			applet_destroy = getMethod(applet_prefix + "_destroy",params); // applet_destroy()
			if (applet_destroy != null)
				specialAppletMethods = true;
		}
		catch(Exception e) {}

		
		// Find real applet proc
		
		try
		{
			// The setup hook takes a single Context parameter. call later invokes it once with a
			// null argument.
			params = new Class[1];
			params[0] = Context.class;
			applet_setup = programClass.getMethod("setup",params); // 'setup(Context)'
		}
		catch(Exception e) {}
		
		try
		{
			// The underscore form is tried only when the plain name was not found. run, runBegin
			// and runEnd use the same rule below.
			if (applet_setup == null) {
				params = new Class[1];
				params[0] = Context.class;
				applet_setup = programClass.getMethod("_setup",params); // '_setup(Context)'
			}
		}
		catch(Exception e) {}
		
		try
		{
			params = new Class[0];
			applet_run = programClass.getMethod("run",params); // 'public void run()'
		}
		catch(Exception e) {}
	
		try
		{
			if (applet_run == null) {
				params = new Class[0];
				applet_run = programClass.getMethod("_run",params); // '_run()'
			}
		}
		catch(Exception e) {}
		
		try
		{
			params = new Class[0];
			applet_runBegin = programClass.getMethod("runBegin",params); // 'runBegin()'
		}
		catch(Exception e) {}
	
		try
		{
			if (applet_runBegin == null) {
				params = new Class[0];
				applet_runBegin = programClass.getMethod("_runBegin",params); // '_runBegin()'
			}
		}
		catch(Exception e) {}
		
		try
		{
			params = new Class[0];
			applet_runEnd = programClass.getMethod("runEnd",params); // 'runEnd()'
		}
		catch(Exception e) {}
	
		try
		{
			if (applet_runEnd == null) {
				params = new Class[0];
				applet_runEnd = programClass.getMethod("_runEnd",params); // '_runEnd()'
			}
		}
		catch(Exception e) {}
		
		
		// Otherwise look for any public method whose name starts with an applet_* prefix
		if (!specialAppletMethods)
		{
			Method [] methods = programClass.getMethods();
			if (methods != null)
			{
				int methodsLength = methods.length;
				Method check = null;
				String name = null;
				for(int i=0;i<methodsLength;i++)
				{
					check = methods[i];
					name = check.getName();
					// Methods without the prefix are skipped here. Prefixed names that match none
					// of the four hooks are ignored as well.
					if (!name.startsWith(applet_prefix))
						continue;
					if (name.startsWith(applet_prefix + "_init"))
					{
						if (applet_init == null)
							applet_init = check;
						specialAppletMethods = true;
						continue;
					}
					if (name.startsWith(applet_prefix + "_start"))
					{
						if (applet_start == null)
							applet_start = check;
						specialAppletMethods = true;
						continue;
					}
					if (name.startsWith(applet_prefix + "_stop"))
					{
						if (applet_stop == null)
							applet_stop = check;
						specialAppletMethods = true;
						continue;
					}
					if (name.startsWith(applet_prefix + "_destroy"))
					{
						if (applet_destroy == null)
							applet_destroy = check;
						specialAppletMethods = true;
						continue;
					}
				}
			}
		}
	}

	/**
	 * Builds a plain-text report in this order: a suggestion for the error type, a line describing
	 * the OS and JVM, a one-line summary, and the stack trace if enabled. It then replaces the
	 * whole applet with a read-only TextArea holding that report. The method is also called from
	 * the main program thread when run throws.
	 */
	private void giveError(Throwable t)
	{
		String cure = null;
		try
		{
			// The stack trace is always captured, but it is shown only when program_stacktrace is
			// set.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			PrintWriter writer = new PrintWriter(bos);
			t.printStackTrace(writer);
			writer.flush();
			writer.close();
	
			// Restores the insets that removeGraphics cleared, so the raised border is drawn
			// around the report again.
			insets = new Insets(4, 4, 4, 4);
			repaint();
			String message = "";
			String lineSep = "\r\n"; 
			// Keeps the CRLF fallback if the line.separator property cannot be read.
			try { lineSep = System.getProperty("line.separator"); } catch (Exception e) {}
			if (t instanceof RuntimeException)
				message = "Runtime Exception loading '" + programName + "': " + t + lineSep;
			else if (t instanceof Exception)
				message = "Exception loading '" + programName + "': " + t + lineSep;
			else if (t instanceof Error)
				message = "Error loading '" + programName + "': " + t + lineSep;
			else if (t instanceof Throwable)
				message = "General Exception loading '" + programName + "': " + t + lineSep;
			if (cure == null)
			{
				// Failures from Method.invoke arrive wrapped in InvocationTargetException, so they
				// fall through to the general message below.
				if (t instanceof ClassCastException)
				{
					cure = "The code attempted to cast an object to a subclass of which it is not an instance.";
				}
				else if (t instanceof ClassCircularityError)
				{
					cure = "A circularity error has been detected while initializing a class." + lineSep +
							"This means that Class A is referring to Class B, and Class B to Class A in a manner which cannot be resolved by this JVM.";
				}
				else if (t instanceof ClassFormatError)
				{
					cure = "The Java Virtual Machine attempted to read a class file but has determined that the file is malformed" + lineSep +
							"or otherwise cannot be interpreted as a class file.";
				}
				else if (t instanceof ClassNotFoundException)
				{
					cure = "An attempt has been made to load a class by name, but the named class could not be found." + lineSep +
							"Check the name of the the class '" + programName + "' against the actual .class file." + lineSep +
							"Check that the file is in the correct location on the server.";
				}
				else if (t instanceof SecurityException)
				{
					cure = "The program has attempted to perform an action which" + lineSep +
							"was disallowed by the Java security manager.";
				}
				else
					cure = "No general suggestions are available for this error.";
			}
			String environment = "";
			try
			{
				environment = lineSep + "Environment " + System.getProperty("os.name") + " " + System.getProperty("os.version") +
											" / " + System.getProperty("os.arch") + " using " + System.getProperty("java.vendor") + " JVM " + 
											System.getProperty("java.version") + lineSep;
			}
			catch(Exception e) {}
			String bosString = "";
			if (this.program_stacktrace)
				bosString = bos.toString();
			bosString = cure + lineSep + environment + lineSep + message + lineSep + bosString;
			removeGraphics();
			removeAll();
			TextArea textArea = new TextArea(20,60);
			textArea.setText(bosString);
			textArea.setEditable(false);
			setLayout(new BorderLayout());
			add("Center",textArea);
			validate();
		}
		catch (Throwable logError)
		{
			logError.printStackTrace(System.out);
		}
}
	/**
	 * Moves forward one state at a time and runs that state's handler, until currentState equals
	 * desiredState. For example, from STATE_STOP a call to init runs doDestroy and then doInit. A
	 * start while already started runs stop, destroy, init and start in turn. Every transition
	 * therefore passes through each step in between.
	 */
	private synchronized void validateState(int desiredState)
	{
		do
		{
			currentState++;
			// Masking with 0x03 turns 4 into 0, so the step after STOP is DESTROY and the cycle
			// repeats.
			currentState = (currentState & 0x03); // Make STATE_DESTROY follow STATE_STOP
			switch(currentState)
			{
			case STATE_DESTROY:
				doDestroy();
				break;
			case STATE_INIT:
				doInit();
				break;
			case STATE_START:
				doStart();
				break;
			case STATE_STOP:
				doStop();
				break;
			}
		}
		while(currentState != desiredState);
	}
	
	public synchronized void init()
	{
		validateState(STATE_INIT);
	}
	
	public synchronized void start()
	{
		validateState(STATE_START);
	}
	
	/**
	 * Not synchronized, like destroy. It relies on validateState holding the monitor.
	 */
	public void stop()
	{
		// Must run before validateState. doStart may be waiting for a name while holding this
		// object's monitor, and validateState could not get the monitor until that wait ends.
		releaseProgramNameWait();
		validateState(STATE_STOP);
	}
	
	/**
	 * Not synchronized, unlike init and start. It relies on validateState holding the
	 * monitor.
	 */
	public void destroy()
	{
		releaseProgramNameWait();
		validateState(STATE_DESTROY);
	}
	
	/**
	 * A start that waits for a program name holds the monitor, so stop and destroy end that wait
	 * before they take it. The next start runs init again, which asks for the name anew.
	 */
	private void releaseProgramNameWait()
	{
		synchronized(waitForProgramName)
		{
			programNameReleased = true;
			waitForProgramName.notifyAll();
		}
	}
	
	private void doInit()
	{
		// Thread tracking begins here. doDestroy's stopAllThreads and resetThreadGroup are the
		// matching teardown.
		ThreadQueue.trackThreads();
		reinitialize();
		parseParameters();
		// Parameters must be parsed first, because addGraphics chooses its labels, the entry
		// widget and the progress bar from them.
		addGraphics();
	}
	
	/**
	 * Registers this applet as the global runtime environment before loading. This call blocks
	 * until a program name is known, or until stop or destroy ends the wait.
	 */
	private void doStart()
	{
		RuntimeEnvironment.setGlobalRuntimeEnvironment(this);
		Utilities.startApplet(this);
		initialize();
		// programClass is still null when the load failed or the name prompt was released. In that
		// case no hooks run, and any error report is already on screen.
		if (programClass != null)
		{
			Utilities.startApplet(this);
			if (specialAppletMethods)
			{
				// The init and start hooks run synchronously on this thread. Only run is handed to
				// its own thread by call.
				call(applet_init);
				call(applet_start);
			}
			// Run main program
			call(applet_run);
		}
	}
	
	private void doStop()
	{
		// Nothing runs if no program was loaded, so a stop after a failed start only moves the
		// state.
		if (programClass != null)
		{
			if (specialAppletMethods)
				call(applet_stop);
			Utilities.stopApplet(this);
		}
	}
	
	private void doDestroy()
	{
		if (programClass != null && specialAppletMethods)
			call(applet_destroy);
		// The applet content is cleared and reset to a BorderLayout, so the next doInit's
		// addGraphics starts from an empty container.
		removeAll();
		repaint();
		setLayout(new BorderLayout());	
		
		// Utilities
		ThreadQueue.stopAllThreads();
		ThreadQueue.resetThreadGroup();
	}
	
	public String getAppletInfo()
	{
		
		String footer = "Elastic COBOL Applet started " + new Date() +
			"\nElastic COBOL Runtime Copyright (C) 2010-2017 Example Systems Ltd.\nAll Rights Reserved.\n";
					
		// The header uses program_name when set, otherwise the class name, followed by the
		// description and license when present. If neither name is known, only the footer is
		// returned.
		String header = null;
		String linesep = "\n";
		try { linesep = System.getProperty("line.separator"); } catch (Exception e) {}
		if (program_name != null)
			header = program_name;
		else
			header = programName;
		if (header != null)
		{
			header += linesep;
			if (program_description != null)
				header += program_description + linesep;
			if (program_license != null)
				header += program_license + linesep;
			header += linesep;
		}
		if (header == null)
			header = "";
				
		return header + footer;
	}
	
	public String [][] getParameterInfo()
	{
		return parameterInfo;
	}
	
	/**
	 * Tries the exact name first, then its upper-case form. For example, "program.name" falls back
	 * to "PROGRAM.NAME". The value is trimmed, and blank values or any exception give null.
	 */
	private String getSafeParameter(String name)
	{
		try
		{
			String result = getParameter(name);
			if (result == null)
				result = getParameter(name.toUpperCase());
			if (result == null)
				return null;
			result = result.trim();
			if (result.length() == 0)
				return null;
			return result;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private void updateProgramDescription()
	{
		// The configured description takes priority. Otherwise it shows "Welcome" while no name is
		// known, or "Loading..." once one is.
		programDescription.setText(
			(program_description != null) ? program_description :
			(programName == null) ? "Welcome" : "Loading..."
		);
	}
	/**
	 * The layout is North for the name and description, Center for the name entry (only when no
	 * class name was configured), and South for the progress bar and the license or session line.
	 */
	private void addGraphics()
	{
		removeAll();
		setupImage();
		setLayout(new BorderLayout());
		
		nameAndDescription = new Panel();
		nameAndDescription.setName("nameAndDecscription");
		nameAndDescription.setLayout(new BorderLayout());
		
		if (program_name != null)
			programLabel = new Label(program_name);
		else if (programName != null)
			programLabel = new Label(programName);
		else
			programLabel = new Label("Applet Runner");
		programLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 24));
		programLabel.setAlignment(Label.CENTER);
		// updateProgramDescription sets this label's final text right away. This initial text is
		// only a placeholder.
		programDescription = new Label((program_description != null) ? program_description : " ");
		
		updateProgramDescription();
		programDescription.setFont(new Font("Serif", Font.PLAIN, 16));
		programDescription.setAlignment(Label.CENTER);
		
		nameAndDescription.add("North", programLabel);
		nameAndDescription.add("South", programDescription);
		
		add("North",nameAndDescription);
		if (programName == null)
		{
			enterProgramPanel = new Panel();
			enterProgramPanel.setName("enterProgramPanel");
			enterProgramPanel.setLayout(new BorderLayout(10,10));
			
			enterProgramName = new Panel();
			enterProgramName.setName("enterProgramName");
			enterProgramName.setLayout(new BorderLayout(20,20));		
			
			enterProgramLabel = new Label("Enter program name:");
			// A list from program.1 onward gets a Choice. Otherwise the user types the name into a
			// text field, where pressing Enter also fires actionPerformed.
			if (programVectorUsed)
			{
				enterProgramChoice = new Choice();
				fillChoiceFromVector();
			}
			else
				enterProgramField = new TextField(64);
			enterProgramButton = new Button("Start");
			enterProgramName.add("North",enterProgramLabel);
			Panel enterProgramInner = new Panel();
			enterProgramInner.setName("enterProgramInner");
			enterProgramInner.setLayout(new BorderLayout(10,10));
			if (programVectorUsed)
				enterProgramInner.add("Center",enterProgramChoice);
			else
				enterProgramInner.add("Center",enterProgramField);
			enterProgramInner.add("East",enterProgramButton);
			enterProgramName.add("Center",enterProgramInner);
			enterProgramPanel.add("North",enterProgramName);
			
			add("Center",enterProgramPanel);
			enterProgramButton.addActionListener(this);
			if (!programVectorUsed)
				enterProgramField.addActionListener(this);
		}
		
		progressAndLicense = new Panel();
		progressAndLicense.setName("progressAndLicense");
		progressAndLicense.setLayout(new BorderLayout());
		
		if (progressBar)
		{
			progressBarComponent = new BarberProgress();
			if (progress_border != null)
				progressBarComponent.setBorderColor(progress_border);
			if (progress_red != null)
				progressBarComponent.setRed(progress_red);
			if (progress_white != null)
				progressBarComponent.setWhite(progress_white);
			tick = new BarberTick(progressBarComponent);
			progressAndLicense.add("Center",progressBarComponent);
			// Disabled until beginProgressBar. BarberProgress paints all in the background colour
			// while it is disabled, so the bar is invisible at first.
			progressBarComponent.setEnabled(false);
		}
		
		String defaultText =
			"Session Started " + new Date() +
			" on " + System.getProperty("os.name") + " " + System.getProperty("os.version") +
			" / " + System.getProperty("os.arch") + " using " + System.getProperty("java.vendor") +
			" JVM " + System.getProperty("java.version");
			
		licenseLabel = new Label((program_license != null) ? program_license : defaultText);
		licenseLabel.setAlignment(Label.CENTER);
		licenseLabel.setFont(new Font("Serif",Font.ITALIC,10));
		progressAndLicense.add("South", licenseLabel);
		add("South", progressAndLicense);
		setVisible(true);
		
		if (enterProgramField != null)
			enterProgramField.requestFocus();
		else if (enterProgramChoice != null)
			enterProgramChoice.requestFocus();
		else
			this.requestFocus();
	}
	
	/**
	 * Does nothing when no entry panel was built, for example when the name came from parameters.
	 * Otherwise it waits, then shows the chosen name with each word capitalised and dashes and
	 * underscores turned into spaces.
	 */
	public void promptForProgramName()
	{
		if (enterProgramPanel != null)
		{
			synchronized(waitForProgramName)
			{
				// Blocks the calling thread until actionPerformed has taken a non-empty name, even
				// one taken before the wait began, or until stop or destroy ends the wait.
				while (!programNameGiven && !programNameReleased)
					try { waitForProgramName.wait(); } catch (Exception e) {}
			}
			if (programName != null && programLabel != null)
			{
				int length = programName.length();
				StringBuffer visibleName = new StringBuffer(length);
				
				// Nice capitalization of program name
				boolean cap = true;
				for(int i=0;i<length;i++)
				{
					char c = programName.charAt(i);
					if (cap)
						c = Character.toUpperCase(c);
					// The next character is capitalised after any non-letter. For example,
					// "my-prog_2x" becomes "My Prog 2X", because the test uses the character
					// before any dash or underscore is replaced.
					cap = (c < 'a' || c > 'z') && (c < 'A' || c > 'Z');
					if (c == '-' || c == '_')
						c = ' ';
					visibleName.append(c);
				}
				programLabel.setText(visibleName.toString());
				updateProgramDescription();
			}
		}
	}
	/**
	 * Takes the name from whichever widget exists. Blank input is ignored, and the listeners stay
	 * attached so the user can try again.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (enterProgramField != null)
			programName = enterProgramField.getText();
		else if (enterProgramChoice != null)
		{
			int index = enterProgramChoice.getSelectedIndex();
			if (index >= 0 && index < enterProgramChoice.getItemCount() && index < programVector.size())
			{
				// The Choice index maps straight to programVector. The per-entry settings then use
				// the one-based suffix, so index 0 reads ".1".
				programName = programVector.elementAt(index);
				index++;
				parseParameters("." + index);
			}
		}
		if (programName != null)
		{
			programName = programName.trim();
			if (programName.length() > 0)
			{
				// Listeners are removed once a name is accepted, so later clicks cannot change
				// programName while the class loads.
				enterProgramButton.removeActionListener(this);
				if (enterProgramField != null)
					enterProgramField.removeActionListener(this);
				enterProgramPanel.setVisible(false);
				synchronized(waitForProgramName)
				{
					// Set while holding the lock, so promptForProgramName sees it whether it is
					// already waiting or has not begun waiting yet.
					programNameGiven = true;
					try { waitForProgramName.notifyAll(); } catch (Exception e) {}
				}
			}
		}
	}
	
	public Insets getInsets()
	{
		Insets insets = this.insets;
		if (insets != null)
			return insets;
		return super.getInsets();
	}
	
	/**
	 * Stretches the image to the applet size minus a 2-pixel margin on each side. On a 200x100
	 * applet, it is drawn at (2,2) with size 196x96.
	 */
	public void drawImage(Graphics g)
	{
		if (image != null)
		{
			Dimension size = getSize();
			int imageBorderWidth=2;
			int imageBorderHeight=2;
			g.drawImage(image,
				imageBorderWidth,imageBorderHeight,
				size.width-imageBorderWidth * 2, size.height-imageBorderHeight * 2,
				this
				);
			g.setColor(getForeground());
		}
	}
	
	/**
	 * Calls paint directly, without the default background clear before painting.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		try
		{
			super.paint(g);
			Insets insets = this.insets;
			if (insets != null) 
			{        
				Color fore = getForeground();
				Color back = getBackground();
		
				// The border colour is the channel-wise average of foreground and background.
				// Black on white gives (127,127,127), which is then brightened for the top and
				// left lines and darkened for the bottom and right lines.
				Color base = new Color((fore.getRed()+back.getRed())/2,(fore.getGreen()+back.getGreen())/2,(fore.getBlue()+back.getBlue())/2);
				Color bright = base.brighter();
				Color dark = base.darker();
		
				Dimension d = getSize();
				int w = d.width - 1;
				int h = d.height - 1;
		
				// Draw raised border
		
				g.setColor(bright);
				g.drawLine(0, 0, w, 0);
				g.drawLine(1, 1, w-1, 1);
				g.drawLine(0, 0, 0, h);
				g.drawLine(1, 1, 1, h-1);
		
				g.setColor(dark);
				g.drawLine(0, h, w, h);
				g.drawLine(1, h-1, w-1, h-1);
				g.drawLine(w, 0, w, h);
				g.drawLine(w-1, 1, w-1, h-1);
				g.setColor(fore);
			}
		}
		catch(Throwable e) {
			// intentional
		}
	}
	
	/**
	 * Hides the panels before removing them, with yields in between so the painter can catch up.
	 * It also stops the progress thread, clears every widget field so later code sees no screen,
	 * and frees the image.
	 */
	private void removeGraphics()
	{
		if (nameAndDescription != null)
			nameAndDescription.setVisible(false);
		if (enterProgramPanel != null)
			enterProgramPanel.setVisible(false);
		if (progressAndLicense != null)
			progressAndLicense.setVisible(false);
		
		applet.yield();
		
		if (nameAndDescription != null)
		{
			remove(nameAndDescription);
			nameAndDescription = null;
		}
		if (enterProgramPanel != null)
		{
			remove(enterProgramPanel);
			enterProgramPanel = null;
		}
		if (progressAndLicense != null)
		{
			remove(progressAndLicense);
			progressAndLicense = null;
		}
		
		// The tick thread exits after its current sleep ends, since it checks its flag only once
		// per loop.
		if (tick != null)
			tick.kill();
			
		programLabel = null;
		programDescription = null;
		enterProgramLabel = null;
		enterProgramField = null;
		enterProgramChoice = null;
		enterProgramButton = null;
		progressBarComponent = null;
		licenseLabel = null;
		
		// A null insets value makes paint skip the border and getInsets fall back to the
		// superclass value.
		insets = null;
		
		if (image != null)
		{
			image.flush();
			image = null;
		}
		applet.yield();
		
		removeAll();
		applet.yield();
		
		setLayout(new BorderLayout());
		applet.yield();
		
		repaint();
		applet.yield();
	}
	
	private void beginProgressBar()
	{
		if (!progressBar)
			return;
		if (progressBarComponent != null)
		{
			progressBarComponent.setEnabled(true);
		}
		if (tick != null)
		{
			try
			{
				// Animates the bar on a separate thread while the class loads. endProgressBar or
				// removeGraphics stops it.
				new ThreadQueue(tick).start();
			}
			catch(Throwable t)
			{}
		}
	}
	
	private void endProgressBar()
	{
		if (!progressBar)
			return;
		if (tick != null)
			tick.kill();
	}
	
	/**
	 * A null method does nothing. The first real call creates the program with its no-argument
	 * constructor and runs setup once. run is started on a new thread, while any other hook runs
	 * in place between runBegin and runEnd. Every failure goes to giveError.
	 */
	private void call(final Method m)
	{
		if (m == null)
			return;
			
		try
		{
			if (program == null)
				program = programClass.newInstance();
			
			Object context = null;
			// alreadySetup is reset only by reinitialize, so setup runs once per init cycle no
			// matter which hook comes first.
			if (!alreadySetup)
			{
				alreadySetup = true;
				if (applet_setup != null && context == null)
					context = applet_setup.invoke(program, new Object [] { (Object)null });	
			}
			// run is not wrapped by runBegin and runEnd. Its exceptions are reported from the new
			// thread, because this call returns at once.
			if (m == applet_run)
			{
				// The main program runs on its own thread
				new ThreadQueue("Main Cobol Applet Thread (" + m + ")")
				{
					public void run()
					{
						try
						{
							m.invoke(applet.this.program);
						}
						catch (Throwable t)
						{
							applet.this.giveError(t);
						}
					}
				}.start();
			}
			else
			{
				if (applet_runBegin != null)
					applet_runBegin.invoke(program);
				m.invoke(program);
				if (applet_runEnd != null)
					applet_runEnd.invoke(program);
			}
		}
		catch (Throwable t)
		{
			giveError(t);
		}
	}

	public void message(String message)
	{
		showStatus(message);
	}
	
	/**
	 * Turns path-like input into a class name. For example, "games/Tetris-2.class" becomes
	 * "games.Tetris_2": the slash becomes a dot, the dash becomes an underscore, and the suffix is
	 * removed without regard to case.
	 */
	protected String massage(String program)
	{
		if (program == null)
			return "default";
		program = program.replace('/', '.');
		program = program.replace('\\', '.');
		// Also covers the platform's own separator character, after the two common ones above.
		program = program.replace(File.separatorChar, '.');
		program = program.replace('-', '_');
		String programCompare = program.toUpperCase();
		if (programCompare.endsWith(".CLASS"))
			program = program.substring(0, program.length() - ".CLASS".length());
		else if (programCompare.endsWith(".JAVA"))
			program = program.substring(0, program.length() - ".JAVA".length());
		return program;
	}

	protected void begin()
	{
	}

	protected void end()
	{
	}
	private static void help(String s)
	{
		System.out.println(s);
	}
	/**
	 * Prints usage text only. Running the applet needs a browser host that calls init and start.
	 */
	public static void main(String [] args)
	{
		help("com.welbenex.ecs.run.applet");
		help("");
		help("This class sets up the Elastic COBOL environment to run under the applet");
		help("environment.  It should be the main program for an applet, with");
		help("the Elastic COBOL program specified in the 'program' init parameter");
		help("for the main applet.");
		help("");
	}

	/**
	 * The image is loaded before the panels are built, and repaint then shows it.
	 */
	private void setupImage()
	{
		image = loadImage();
		repaint();
	}
	
	// Loads the program image relative to the document base; null if none is configured.
	public Image loadImage()
	{
		if (program_image == null)
			return null;
		Image result = null;
		try
		{
			// waitForAll blocks until the image has loaded or failed. If the URL is malformed, the
			// method returns null, and an interrupted wait returns the image as it is.
			MediaTracker tracker = new MediaTracker(this);
			URL url = new URL(getDocumentBase(),program_image);
			result = getImage(url);
			tracker.addImage(result,0);
			try
			{
				tracker.waitForAll();
			}
			catch(InterruptedException ie) {}
		}
		catch(Exception e) {}
		return result;
	}

	/**
	 * Runnable that advances a BarberProgress once per timer interval, in milliseconds, until kill
	 * is called. pause and unpause skip ticks without ending the thread.
	 */
	public class BarberTick implements Runnable
	{
		private boolean alive = true;
		private boolean pause = false;
		private BarberProgress progress;
		private int timer;
		public BarberTick(BarberProgress progress)
		{
			// The default interval is 200 ms, which gives about five stripe steps per second.
			this(progress,200);
		}
		public BarberTick(BarberProgress progress,int timer)
		{
			this.progress = progress;
			this.timer = timer;
		}
		public void run()
		{
			while(alive)
			{
				try
				{
					Thread.sleep(timer);
				}
				catch(Exception e) {}
				// The loop sleeps first, so the first tick comes one interval after the thread
				// starts.
				if (pause != true)
					progress.tick();
			}
		}
		public void kill()
		{
			alive = false;
		}
		public void pause()
		{
			pause = true;
		}
		public void unpause()
		{
			pause = false;
		}
	}

	/**
	 * Canvas that draws moving diagonal stripes. Each tick increases counter, which shifts the
	 * stripe pattern by one line on the next paint.
	 */
	public class BarberProgress extends Canvas
	{
		private int counter = 0;
		private int width = 2;
		/**
		 * With size 7, countdown runs from 7 down to 0, so the pattern repeats every 8 lines. The
		 * width value sets where the stripe colour starts inside that cycle.
		 */
		private int size=7;
		private Color red = Color.red;
		private Color white = Color.white;
		private Color borderColor = Color.black;
		public void setRed(Color c)
		{
			red = c;
		}
		public void setWhite(Color c)
		{
			white = c;
		}
		public void setBorderColor(Color c)
		{
			borderColor = c;
		}
		public void setEnabled(boolean state)
		{
			super.setEnabled(state);
			repaint();
		}
		public void paint(Graphics g)
		{
			Dimension d = getSize();
			Color back = getBackground();
			Color red = this.red;
			Color white = this.white;
			Color borderColor = this.borderColor;
			// When disabled, the border and stripes are drawn in the background colour, so the bar
			// cannot be seen.
			if (!isEnabled())
			{
				red = back;
				white = back;
				borderColor = back;
			}
			int w = d.width-1;
			int h = d.height-1;
			g.setColor(borderColor);
			g.drawRect(0,0,w,h);
			g.clipRect(1,1,w-1,h-1);
			// The starting phase comes from counter, so each tick moves the pattern by one line.
			int countdown = (counter % size);
			h--;
			g.setColor(white);
			// Each line runs from (i+slant, 1) to (i, h), so it leans by slant pixels. Starting i
			// at 1-slant and widening w by slant fills the left and right edges inside the clip.
			int slant = (h-1);
			w+=slant;
			for(int i=(1-slant);i<w;i++)
			{
				// In each 8-line cycle, countdown values 7 to 3 draw the base colour and values 2
				// to 0 draw the stripe colour. That gives 5 base lines and then 3 stripe lines.
				if (--countdown < 0)
				{
					countdown = size;
					g.setColor(white);
				}
				if (countdown == width)
					g.setColor(red);
				g.drawLine(i+slant,1,i,h);
			}
		}
		public void update(Graphics g)
		{
			paint(g);
		}
		public void tick()
		{
			counter++;
			repaint();
		}
		
		/**
		 * Both the minimum and preferred sizes are 640x10, so a BorderLayout gives the bar a
		 * height of 10 pixels.
		 */
		private Dimension d = new Dimension(640,10);
		
		public Dimension getMinimumSize()
		{
			return d;
		}
		
		public Dimension getPreferredSize()
		{
			return d;
		}
		
	}
}
