/*
 * Runs a program class inside a Swing applet. Applet life-cycle calls all go through
 * validateState, which walks a four-state cycle so each init, start, stop and destroy handler runs
 * in order. Init builds a panel from the applet parameters, holding the name, an optional name
 * prompt, a progress bar and a license line. Start loads the class, waiting on the prompt when no
 * class parameter was given, and finds optional hook methods by reflection. It then calls the
 * hooks and starts run on its own thread. The waitForProgramName monitor and its two flags link
 * the event thread, the waiting start and stop or destroy; load and call failures replace the
 * content with an error text area.
 */
package com.welbenex.ecs.run;

import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.IEnvironment;
import com.welbenex.ecs.exec.LNF;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.exec.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * <p>
 * An applet which provides a minimal GUI in front of an Elastic COBOL
 * application. This class is used to permit Elastic COBOL programs to run as
 * Java applets. The program class is taken from the applet parameters or, if
 * none is given, entered by the user.
 * </p>
 *
 * <p>
 * The top level is made up of:
 * </p>
 * <ul>
 * <li>JPanel - program name and description</li>
 * <li>JPanel - program name prompt</li>
 * <li>JPanel - progress area and license</li>
 * <li>BarberProgress - JComponent - pretty animated progress bar</li>
 * </ul>
 *
 * @see com.welbenex.ecs.run.applet
 */
public class japplet extends JApplet implements ActionListener, IEnvironment {
	/**
	 * The default value for displaying a stack trace when errors occur
	 */
	private static final boolean DEFAULT_PROGRAM_STACKTRACE = true;

	/**
	 * The default value for displaying a progress bar during program load
	 */
	private static final boolean DEFAULT_PROGRESS_BAR = true;

	/**
	 * The values are chosen so that adding one and masking with 3 cycles DESTROY, INIT, START,
	 * STOP and back to DESTROY; renumbering them breaks validateState.
	 */
	private static final int STATE_DESTROY = 0;
	private static final int STATE_INIT = 1;
	private static final int STATE_START = 2;

	private static final int STATE_STOP = 3;
	/**
	 * Prefix of the applet life cycle methods looked up in the program
	 */
	private static final String applet_prefix = "applet";

	/**
	 * Returned as is by getParameterInfo; it lists only the main spellings, while parseParameters
	 * also accepts underscore forms and other aliases.
	 */
	private static final String parameterInfo[][] = { { "program", "Program class name", }, { "program.name", "User visible program name", }, { "program.description", "Short description of program", },
			{ "program.license", "License text", }, { "program.progress", "Progress bar while loading, yes or no", }, { "program.progress.stripe", "Color of stripe #RRGGBB", },
			{ "program.progress.base", "Color of base #RRGGBB", }, { "program.progress.border", "Color of border #RRGGBB", }, { "program.image", "Background image while loading", },
			{ "program.stacktrace", "Display stack trace upon error", }, };

	/**
	 * True only when a program.1 parameter exists; addGraphics then offers a dropdown instead of a
	 * text field.
	 */
	private boolean programVectorUsed = false;
	/**
	 * Holds the values of program.1, program.2 and so on in order, so dropdown index i maps to
	 * element i and to parameter suffix i + 1.
	 */
	private final Vector<String> programVector = new Vector<String>();
	/**
	 * Kept per applet instance, so each applet steps through its own life-cycle position. Its
	 * starting value of 0 is STATE_DESTROY, so the first init() takes exactly one step.
	 */
	private int currentState = 0;
	/**
	 * Set when any applet_ hook is found; it gates the init, start, stop and destroy hooks but not
	 * run.
	 */
	private boolean specialAppletMethods;
	/**
	 * Hook fields stay null when the program class lacks the method, and call() returns at once
	 * for a null method.
	 */
	private Method applet_init;
	private Method applet_init_old;
	private Method applet_start;
	private Method applet_stop;
	private Method applet_destroy;

	/**
	 * Takes a Context argument and is invoked at most once per init, before the first hook call.
	 */
	private Method applet_setup;
	private Method applet_run;
	/**
	 * runBegin and runEnd wrap every hook call except run.
	 */
	private Method applet_runBegin;
	private Method applet_runEnd;
	/**
	 * The class name from the parameters or the prompt; null after init means the prompt panel is
	 * built and start waits for user input.
	 */
	private String programName;

	/**
	 * Non-null only after a successful load, and doStop and doDestroy check it before calling any
	 * hook.
	 */
	private Class<?> programClass;

	/**
	 * Created lazily by call() on the first hook invocation and discarded by reinitialize.
	 */
	private Object program;

	private String program_name;

	private String program_description;

	private String program_license;
	private String program_image;
	private boolean progressBar = DEFAULT_PROGRESS_BAR;

	private boolean program_stacktrace = DEFAULT_PROGRAM_STACKTRACE;

	/**
	 * Keeps setup from running more than once between two inits.
	 */
	private boolean alreadySetup;

	/**
	 * A null color leaves BarberProgress with its own default of black, red or white.
	 */
	private Color progress_border;
	private Color progress_red;
	private Color progress_white;

	private JPanel nameAndDescription;
	private JPanel enterProgramName; // Prompt label with the name entry and
										// Start button
	private JPanel enterProgramPanel; // Holds the program name prompt
	private JPanel progressAndLicense; // Progress bar and program licensing
	private JLabel programLabel;
	private JLabel programDescription;
	private JLabel enterProgramLabel;
	private JLabel licenseLabel;
	private JTextField enterProgramField;
	private JComboBox<String> enterProgramChoice;
	private JButton enterProgramButton;

	private BarberProgress progressBarComponent;
	private BarberTick tick;
	private Image image;

	/**
	 * While non-null, getInsets returns it and paint draws the bevel border; removeGraphics sets
	 * it to null so the loaded program gets the whole area, and giveError sets it again.
	 */
	private Insets insets = new Insets(4, 4, 4, 4);

	/**
	 * Monitor shared by promptForProgramName, actionPerformed and releaseProgramNameWait; both
	 * flags below are read and written only while holding it.
	 */
	private final Object waitForProgramName = new Object();;
	private boolean programNameGiven; // set by actionPerformed, guarded by waitForProgramName
	private boolean programNameReleased; // set by stop and destroy, guarded by waitForProgramName

	/**
	 * Any Throwable from Thread.yield is swallowed so the UI teardown in removeGraphics keeps
	 * going.
	 */
	private static void yield() {
		try {
			Thread.yield();
		} catch (Throwable e) {
		}
	}

	private static void LNF() {
		try {
			LNF.setNativeLookAndFeel();
		} catch (Throwable e) {
		}
	}

	/**
	 * Resets all state before the applet is (re)initialized.
	 */
	private void reinitialize() {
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
		programName = null;
		// Cleared here so that a new init waits for a fresh name even if an earlier wait was given
		// or released.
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
		// Run before parseParameters and addGraphics, so programVectorUsed is known when
		// addGraphics chooses between dropdown and text field.
		fillVector();
		return;
	}

	/**
	 * Loads the program class, prompting for its name if needed
	 */
	private boolean initialize() {
		// Loading runs at most once per init. promptForProgramName blocks until actionPerformed
		// supplies a name, so this can wait on user input inside start(), or until stop or
		// destroy ends the wait.
		if (programClass == null) {
			// Returns at once when no prompt panel exists, that is when a class parameter was
			// given.
			promptForProgramName();
			// The panel still exists but no name was given, so stop or destroy ended the wait;
			// nothing is loaded and no error is shown.
			if (enterProgramPanel != null && !programNameGiven) {
				return false;
			}

			// Turns a path or file name into a class name; a null name becomes "default".
			programName = massage(programName);
			Throwable loadException = null;
			try {

				// The bar animates only while loading; endProgressBar below stops it whatever the
				// outcome.
				beginProgressBar();
				try {
					// Class.forName without a loader argument uses the defining loader of this
					// method's class, so the fallback below tries the loader of the runtime class
					// instead.
					programClass = Class.forName(programName);
					setupProgram(programClass);
				} catch (ClassNotFoundException classNotFoundException) {
					/*
					 * Fall back to the class loader of this class
					 */
					loadException = classNotFoundException;
					Class<? extends japplet> thisClass = this.getClass();
					ClassLoader thisClassLoader = thisClass.getClassLoader();
					// If this second attempt also throws, loadException still holds the first
					// ClassNotFoundException, and the outer catch keeps it as the reported error.
					programClass = thisClassLoader.loadClass(programName);
					// Cleared only after the fallback succeeds, so a working fallback shows no
					// error.
					loadException = null;
					setupProgram(programClass);
				}
			} catch (Throwable throwable) {
				// Keeps the first recorded failure rather than a later one.
				if (loadException == null) {
					loadException = throwable;
				}
			}

			endProgressBar();
			// The loading UI is removed on success and failure alike; on failure giveError then
			// fills the emptied pane.
			removeGraphics();

			if (loadException != null) {
				giveError(loadException);
			}
		}
		// True only when a class was loaded, by either route.
		return programClass != null;
	}

	private void parseParameters() {
		parseParameters("");
	}

	/**
	 * An empty suffix reads the main parameters including the class name; actionPerformed passes
	 * ".N" to read per-entry overrides such as program.name.2. Name, description, license and
	 * image are overwritten even with null when the suffixed parameter is absent, while the
	 * progress, stack trace and color settings keep their earlier values.
	 */
	private void parseParameters(String append) {
		if (append == null) {
			append = "";
		}
		if (append.length() == 0) {
			// Aliases are tried in order and the first non-blank one wins, so program.class
			// overrides program.
			programName = getSafeParameter("program.class" + append);
			if (programName == null) {
				programName = getSafeParameter("program" + append);
			}
			if (programName == null) {
				programName = getSafeParameter("applet.class" + append);
			}
			if (programName == null) {
				programName = getSafeParameter("applet" + append);
			}
			if (programName == null) {
				programName = getSafeParameter("program-id" + append);
			}
			if (programName == null) {
				programName = getSafeParameter("program_id" + append);
			}
		}
		program_name = getSafeParameter("program.name" + append);
		if (program_name == null) {
			program_name = getSafeParameter("program_name" + append);
		}
		program_description = getSafeParameter("program.description" + append);
		if (program_description == null) {
			program_description = getSafeParameter("program_description" + append);
		}
		program_license = getSafeParameter("program.license" + append);
		if (program_license == null) {
			program_license = getSafeParameter("program_license" + append);
		}
		if (program_license == null) {
			program_license = getSafeParameter("program.copyright" + append);
		}
		if (program_license == null) {
			program_license = getSafeParameter("program_copyright" + append);
		}
		program_image = getSafeParameter("program.image" + append);
		if (program_image == null) {
			program_image = getSafeParameter("program_image" + append);
		}
		String temp = getSafeParameter("program.progress" + append);
		if (temp == null) {
			temp = getSafeParameter("program_progress" + append);
		}
		if (temp != null) {
			temp = temp.toUpperCase();
			// Only the first letter counts after upper-casing: "yes", "true" and "1" enable the
			// bar, "no" or "0" disable it.
			progressBar = temp.startsWith("Y") || temp.startsWith("T") || temp.startsWith("1");
		}
		temp = getSafeParameter("program.stacktrace" + append);
		if (temp == null) {
			temp = getSafeParameter("program_stacktrace" + append);
		}
		// Any first character other than y, t or 1 in either case turns traces off; when no
		// parameter is given the default of true stays.
		if (temp != null && temp.length() > 0) {
			switch (temp.charAt(0)) {
			case 'y':
			case 'Y':
			case 't':
			case 'T':
			case '1':
				program_stacktrace = true;
				break;
			default:
				program_stacktrace = false;
			}
		}
		temp = getSafeParameter("program.progress.stripe" + append);
		if (temp == null) {
			temp = getSafeParameter("program_progress_stripe" + append);
		}
		if (temp == null) {
			temp = getSafeParameter("program.progress.red" + append);
		}
		if (temp == null) {
			temp = getSafeParameter("program_progress_red" + append);
		}
		if (temp != null) {
			// Stored for addGraphics, which passes it to BarberProgress.setRed when it builds the
			// bar.
			progress_red = ColorProvider.getColor(temp);
		}
		temp = getSafeParameter("program.progress.base" + append);
		if (temp == null) {
			temp = getSafeParameter("program_progress_base" + append);
		}
		if (temp == null) {
			temp = getSafeParameter("program.progress.white" + append);
		}
		if (temp == null) {
			temp = getSafeParameter("program_progress_white" + append);
		}
		if (temp != null) {
			progress_white = ColorProvider.getColor(temp);
		}
		temp = getSafeParameter("program.progress.border" + append);
		if (temp == null) {
			temp = getSafeParameter("program_progress_border" + append);
		}
		if (temp != null) {
			progress_border = ColorProvider.getColor(temp);
		}
	}

	/*
	 * Collects the program.N parameters offered in a dropdown
	 */
	private void fillVector() {
		// Reset first so a repeated init does not append to the previous list.
		programVectorUsed = false;
		programVector.removeAllElements();
		int element = 1;
		String check;
		// Stops at the first missing index, so program.1, program.2 and program.4 yield only two
		// entries.
		while ((check = getSafeParameter("program." + element)) != null) {
			programVectorUsed = true;
			programVector.addElement(check);
			element++;
		}
	}

	/*
	 * Fills the dropdown, using program.name.N as visible name where given
	 */
	private void fillChoiceFromVector() {
		// The dropdown exists only when addGraphics built the prompt with program.N entries.
		if (enterProgramChoice == null) {
			return;
		}
		if (!programVectorUsed) {
			return;
		}
		int size = programVector.size();
		String visibleName;
		String check;
		for (int i = 0; i < size; i++) {
			visibleName = programVector.elementAt(i);
			// Parameters are numbered from 1 while the vector is indexed from 0.
			check = getSafeParameter("program.name." + (i + 1));
			if (check != null) {
				visibleName = check;
			}
			if (visibleName == null) {
				visibleName = "Empty Slot";
			}
			enterProgramChoice.addItem(visibleName);
		}
	}

	/**
	 * Class.getMethod finds only public methods, inherited ones included, and throws
	 * NoSuchMethodException when none matches.
	 */
	private final Method getMethod(String name, Class<?>[] params) throws NoSuchMethodException {
		return programClass.getMethod(name, params);
	}

	public void setupProgram(Class<?> clazz) {
		/*
		 * Attempts to set the programName automatically.
		 */
		if (programName == null) {
			// The name is filled in only when missing, so a parameter or user entry is kept.
			programName = clazz.getName();
		}
		programClass = clazz;
		Class<?>[] params = new Class[0];
		try {
			// An absent hook makes getMethod throw; the empty catch leaves the field null and the
			// flag unchanged.
			applet_init = getMethod(applet_prefix + "_init", params);
			if (applet_init != null) {
				specialAppletMethods = true;
			}
		} catch (Exception exception) {
		}
		try {
			applet_init_old = getMethod(applet_prefix + "_init_old", params);
			if (applet_init_old != null) {
				specialAppletMethods = true;
			}
		} catch (Exception exception) {
		}
		try {
			applet_start = getMethod(applet_prefix + "_start", params);
			if (applet_start != null) {
				specialAppletMethods = true;
			}
		} catch (Exception exception) {
		}
		try {
			applet_stop = getMethod(applet_prefix + "_stop", params);
			if (applet_stop != null) {
				specialAppletMethods = true;
			}
		} catch (Exception exception) {
		}
		try {
			applet_destroy = getMethod(applet_prefix + "_destroy", params);
			if (applet_destroy != null) {
				specialAppletMethods = true;
			}
		} catch (Exception exception) {
		}

		try {
			// The plain name is preferred and the underscore form is tried only when it is absent;
			// run, runBegin and runEnd follow the same pattern.
			applet_setup = programClass.getMethod("setup", new Class[] { Context.class });
		} catch (Exception exception) {
		}
		try {
			if (applet_setup == null) {
				applet_setup = programClass.getMethod("_setup", new Class[] { Context.class });
			}
		} catch (Exception exception) {
		}
		try {
			applet_run = programClass.getMethod("run", params);
		} catch (Exception exception) {
		}
		try {
			if (applet_run == null) {
				applet_run = programClass.getMethod("_run", params);
			}
		} catch (Exception exception) {
		}
		try {
			applet_runBegin = programClass.getMethod("runBegin", params);
		} catch (Exception exception) {
		}
		try {
			if (applet_runBegin == null) {
				applet_runBegin = programClass.getMethod("_runBegin", params);
			}
		} catch (Exception exception) {
		}
		try {
			applet_runEnd = programClass.getMethod("runEnd", params);
		} catch (Exception exception) {
		}
		try {
			if (applet_runEnd == null) {
				applet_runEnd = programClass.getMethod("_runEnd", params);
			}
		} catch (Exception exception) {
		}

		// Fallback used only when no exact hook name matched: any public method whose name starts
		// with a hook name is taken, so a method called applet_start_main would serve as the start
		// hook. The first match in getMethods order wins for each slot.
		if (specialAppletMethods == false) {
			Method[] methods = programClass.getMethods();
			if (methods != null) {
				int methodsLength = methods.length;
				Method check = null;
				String name = null;
				for (int i = 0; i < methodsLength; i++) {
					check = methods[i];
					name = check.getName();
					if (name.startsWith(applet_prefix)) {
						if (name.startsWith(applet_prefix + "_init")) {
							if (applet_init == null) {
								applet_init = check;
							}
							specialAppletMethods = true;
						} else if (name.startsWith(applet_prefix + "_start")) {
							if (applet_start == null) {
								applet_start = check;
							}
							specialAppletMethods = true;
						} else if (name.startsWith(applet_prefix + "_stop")) {
							if (applet_stop == null) {
								applet_stop = check;
							}
							specialAppletMethods = true;
						} else if (name.startsWith(applet_prefix + "_destroy")) {
							if (applet_destroy == null) {
								applet_destroy = check;
							}
							specialAppletMethods = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the error, a suggestion for why it failed and optionally the stack
	 * trace in the applet
	 */
	private void giveError(Throwable t) {
		String cure = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			PrintWriter writer = new PrintWriter(bos);
			t.printStackTrace(writer);
			writer.flush();
			writer.close();
			// Restored so paint draws the bevel border around the error text.
			insets = new Insets(4, 4, 4, 4);
			// cure is still null at the check below, so a suggestion is always chosen from the
			// exception type.
			repaint();
			String message = "";
			String lineSep = "\r\n";
			try {
				lineSep = System.getProperty("line.separator");
			} catch (Exception exception) {
			}
			// RuntimeException is tested before Exception because it is a subclass and would
			// otherwise get the general label.
			if (t instanceof RuntimeException) {
				message = "Runtime Exception loading '" + programName + "': " + t + lineSep;
			} else if (t instanceof Exception) {
				message = "Exception loading '" + programName + "': " + t + lineSep;
			} else if (t instanceof Error) {
				message = "Error loading '" + programName + "': " + t + lineSep;
			} else if (t instanceof Throwable) {
				message = "General Exception loading '" + programName + "': " + t + lineSep;
			}
			if (cure == null) {
				if (t instanceof ClassCastException) {
					cure = "The code attempted to cast an object to a subclass of which it is not an instance.";
				} else if (t instanceof ClassCircularityError) {
					cure = "A circularity error has been detected while initializing a class." + lineSep
							+ "This means that Class A is referring to Class B, and Class B to Class A in a manner which cannot be resolved by this JVM.";
				} else if (t instanceof ClassFormatError) {
					cure = "The Java Virtual Machine attempted to read a class file but has determined that the file is malformed" + lineSep
							+ "or otherwise cannot be interpreted as a class file.";
				} else if (t instanceof ClassNotFoundException) {
					cure = "An attempt has been made to load a class by name, but the named class could not be found." + lineSep + "Check the name of the the class '"
							+ programName + "' against the actual .class file." + lineSep + "Check that the file is in the correct location on the server.";
				} else if (t instanceof SecurityException) {
					cure = "The program has attempted to perform an action which" + lineSep + "was disallowed by the Java security manager.";
				} else {
					cure = "No general suggestions are available for this error.";
				}
			}
			String environment = "";
			try {
				environment = lineSep + "Environment " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " / " + System.getProperty("os.arch") + " using "
						+ System.getProperty("java.vendor") + " JVM " + System.getProperty("java.version") + lineSep;
			} catch (Exception exception) {
			}
			String bosString = "";
			// The trace text is captured either way but shown only when program.stacktrace allows
			// it, which is the default.
			if (program_stacktrace) {
				bosString = bos.toString();
			}
			// The text is laid out as suggestion, environment, the loading message and then the
			// optional trace.
			bosString = cure + lineSep + environment + lineSep + message + lineSep + bosString;
			removeGraphics();
			// All previous content is dropped and replaced by one read-only, scrollable text area.
			getContentPane().removeAll();
			JTextArea textArea = new JTextArea(20, 60);
			textArea.setText(bosString);
			textArea.setEditable(false);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add("Center", new JScrollPane(textArea));
			validate();
		} catch (Throwable logError) {
			// A failure while reporting is printed to standard output and not rethrown.
			logError.printStackTrace(System.out);
		}
	}

	/**
	 * Steps currentState forward modulo 4 through DESTROY(0), INIT(1), START(2), STOP(3), running
	 * each step's handler until the requested state is reached, so no life-cycle step is skipped.
	 * For example, start() from DESTROY runs doInit then doStart, and init() from START runs
	 * doStop, doDestroy, doInit. The do-while always takes at least one step, so requesting the
	 * current state runs a full cycle of four steps. The method is synchronized, so a start() that
	 * is waiting for a program name holds the lock; stop() and destroy() end that wait, then wait
	 * until it returns.
	 */
	private synchronized void validateState(int state) {
		do {
			currentState++;
			// Masking with 3 equals modulo 4 for these non-negative values, so STOP(3) plus one
			// becomes DESTROY(0).
			currentState &= 3;
			switch (currentState) {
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
			default:
				break;
			}
		} while (currentState != state);
	}

	/**
	 * The funnel implementation for the state model and the recognition of the
	 * applet_methods
	 */
	public synchronized void init() {
		// init and start lock the applet and reenter the same lock in validateState, so a start
		// waiting for a program name keeps both from running again until the wait ends.
		validateState(STATE_INIT);
	}

	public synchronized void start() {
		validateState(STATE_START);
	}

	/**
	 * stop and destroy do not lock first; they end any pending name wait and only then block on
	 * the lock inside validateState.
	 */
	public void stop() {
		releaseProgramNameWait();
		validateState(STATE_STOP);
	}

	public void destroy() {
		releaseProgramNameWait();
		validateState(STATE_DESTROY);
	}

	/**
	 * A start that waits for a program name holds the lock, so stop and destroy end that wait
	 * before they take it. The next start runs init again, which asks for the name anew.
	 */
	private void releaseProgramNameWait() {
		synchronized (waitForProgramName) {
			programNameReleased = true;
			waitForProgramName.notifyAll();
		}
	}

	// ================================================================
	// Implementing the validateState things
	// ================================================================
	private void doInit() {
		ThreadQueue.trackThreads();
		reinitialize();
		// Parameters are parsed after the reset so defaults apply, and before addGraphics, which
		// needs programName to decide whether to show the prompt.
		parseParameters();
		addGraphics();
	}

	private void doStart() {
		/*
		 * Set globally available environment
		 */
		RuntimeEnvironment.setGlobalRuntimeEnvironment(this);
		Utilities.startApplet(this);

		// May block here until a name is entered, or until stop or destroy releases the wait.
		initialize();
		if (programClass != null) {
			Utilities.startApplet(this);
			// The init and start hooks run only when some hook was found, but run is called
			// whenever it exists.
			if (specialAppletMethods) {
				call(applet_init);
				call(applet_start);
			}
			// call() starts run on a separate thread, so start returns without waiting for the
			// program.
			call(applet_run);
		}
	}

	private void doStop() {
		if (programClass != null) {
			if (specialAppletMethods) {
				// Only a loaded program gets its stop hook.
				call(applet_stop);
			}
			Utilities.stopApplet(this);
		}
	}

	private void doDestroy() {
		if (programClass != null) {
			if (specialAppletMethods) {
				call(applet_destroy);
			}
		}
		// The pane is emptied so the next init rebuilds the interface from scratch.
		getContentPane().removeAll();
		repaint();
		getContentPane().setLayout(new BorderLayout());
		ThreadQueue.stopAllThreads();
		ThreadQueue.resetThreadGroup();
	}

	/**
	 * Returns information about the applet. Should return a multi-line String
	 * with newlines separating each line.
	 */
	public String getAppletInfo() {
		String footer = "Elastic COBOL Applet started " + new Date() + "\nElastic COBOL Runtime Copyright (C) 2010-2017 Example Software Inc.\nAll Rights Reserved.\n";
		String header = null;
		String linesep = "\n";
		try {
			linesep = System.getProperty("line.separator");
		} catch (Exception exception) {
		}
		// The display name is preferred over the class name; with neither, only the footer is
		// returned.
		if (program_name != null) {
			header = program_name;
		} else {
			header = programName;
		}
		if (header != null) {
			header = header + linesep;
			if (program_description != null) {
				header = header + program_description + linesep;
			}
			if (program_license != null) {
				header = header + program_license + linesep;
			}
			header = header + linesep;
		}
		if (header == null) {
			header = "";
		}
		return header + footer;
	}

	/**
	 * Returns parameter information, which consists of pairs of the parameter
	 * name and a description of what the parameter means.
	 */
	public String[][] getParameterInfo() {
		return parameterInfo;
	}

	// ---==== Section: GUI Stuff ====---================================

	private String getSafeParameter(String name) {
		try {
			// The exact name is tried, then its upper-case form, so program.name also matches
			// PROGRAM.NAME.
			String result = getParameter(name);
			if (result == null) {
				result = getParameter(name.toUpperCase());
			}
			if (result == null) {
				return null;
			}
			// Values are trimmed and a blank value counts as absent; any exception from
			// getParameter also yields null.
			result = result.trim();
			if (result.length() != 0) {
				return result;
			}
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	private void updateProgramDescription() {
		// Shows the description when given, otherwise "Welcome" while no class name is known and
		// "Loading..." once one is.
		programDescription.setText(program_description != null ? program_description : (programName == null ? "Welcome" : "Loading..."));
	}

	private void addGraphics() {
		getContentPane().removeAll();
		// The background image is loaded before the components are added and drawn behind them by
		// paint.
		setupImage();
		getContentPane().setLayout(new BorderLayout());

		nameAndDescription = new JPanel();
		nameAndDescription.setName("nameAndDecscription");
		nameAndDescription.setLayout(new BorderLayout());
		if (program_name != null) {
			programLabel = new JLabel(program_name);
		} else if (programName != null) {
			programLabel = new JLabel(programName);
		} else {
			programLabel = new JLabel("Applet Runner");
		}
		programLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 24));
		programLabel.setHorizontalAlignment(SwingConstants.CENTER);
		programDescription = new JLabel(program_description != null ? program_description : " ");
		updateProgramDescription();
		programDescription.setFont(new Font("Serif", Font.PLAIN, 16));
		programDescription.setHorizontalAlignment(SwingConstants.CENTER);
		nameAndDescription.add("North", programLabel);
		nameAndDescription.add("South", programDescription);
		getContentPane().add("North", nameAndDescription);
		// The prompt exists only when no class parameter was given; it uses a dropdown when
		// program.N entries exist and a text field otherwise.
		if (programName == null) {
			enterProgramPanel = new JPanel();
			enterProgramPanel.setName("enterProgramPanel");
			enterProgramPanel.setLayout(new BorderLayout(10, 10));

			enterProgramName = new JPanel();
			enterProgramName.setName("enterProgramName");
			enterProgramName.setLayout(new BorderLayout(20, 20));

			enterProgramLabel = new JLabel("Enter program name:");
			if (programVectorUsed) {
				enterProgramChoice = new JComboBox<String>();
				fillChoiceFromVector();
			} else {
				enterProgramField = new JTextField(64);
			}
			enterProgramButton = new JButton("Start");
			enterProgramName.add("North", enterProgramLabel);
			JPanel enterProgramInner = new JPanel();
			enterProgramInner.setName("enterProgramInner");
			enterProgramInner.setLayout(new BorderLayout(10, 10));
			if (programVectorUsed) {
				enterProgramInner.add("Center", enterProgramChoice);
			} else {
				enterProgramInner.add("Center", enterProgramField);
			}
			enterProgramInner.add("East", enterProgramButton);
			enterProgramName.add("Center", enterProgramInner);
			enterProgramPanel.add("North", enterProgramName);
			getContentPane().add("Center", enterProgramPanel);

			// The button always triggers actionPerformed, and pressing Enter in the text field
			// does too; the dropdown answers only through the button.
			enterProgramButton.addActionListener(this);
			if (!programVectorUsed) {
				enterProgramField.addActionListener(this);
			}
		}
		progressAndLicense = new JPanel();
		progressAndLicense.setName("progressAndLicense");
		progressAndLicense.setLayout(new BorderLayout());
		// The bar starts disabled, which paintComponent draws entirely in the background color
		// until beginProgressBar enables it.
		if (progressBar) {
			progressBarComponent = new BarberProgress();
			if (progress_border != null) {
				progressBarComponent.setBorderColor(progress_border);
			}
			if (progress_red != null) {
				progressBarComponent.setRed(progress_red);
			}
			if (progress_white != null) {
				progressBarComponent.setWhite(progress_white);
			}
			tick = new BarberTick(progressBarComponent);
			progressAndLicense.add("Center", progressBarComponent);
			progressBarComponent.setEnabled(false);
		}
		String defaultText = "Session Started " + new Date() + " on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " / "
				+ System.getProperty("os.arch") + " using " + System.getProperty("java.vendor") + " JVM " + System.getProperty("java.version");
		licenseLabel = new JLabel(program_license != null ? program_license : defaultText);
		licenseLabel.setHorizontalAlignment(SwingConstants.CENTER);
		licenseLabel.setFont(new Font("Serif", Font.ITALIC, 10));
		progressAndLicense.add("South", licenseLabel);
		getContentPane().add("South", progressAndLicense);
		setVisible(true);
		/*
		 * Set keyboard focus to where it needs to be
		 */
		if (enterProgramField != null) {
			enterProgramField.requestFocus();
		} else if (enterProgramChoice != null) {
			enterProgramChoice.requestFocus();
		} else {
			requestFocus();
		}
	}

	public void promptForProgramName() {
		// The loop covers spurious wakeups and a name entered before the wait began; it ends when
		// a name is given or stop or destroy releases it.
		if (enterProgramPanel != null) {
			synchronized (waitForProgramName) {
				// Also when actionPerformed took the name before the wait began.
				while (!programNameGiven && !programNameReleased) {
					try {
						waitForProgramName.wait();
					} catch (Exception exception) {
					}
				}
			}
			// After a release without any entry the name is still null and the label is left as it
			// was.
			if (programName != null) {
				if (programLabel != null) {
					/*
					 * formatting for program name - Capitalize
					 */
					int length = programName.length();
					// Letters that follow a non-letter, or begin the name, are capitalized and
					// dashes or underscores become spaces: "pay-roll" gives "Pay Roll", and "a1b"
					// gives "A1B".
					StringBuffer visibleName = new StringBuffer(length);
					boolean cap = true;
					for (int i = 0; i < length; i++) {
						char c = programName.charAt(i);
						if (cap) {
							c = Character.toUpperCase(c);
						}
						cap = (c < 'a' || c > 'z') && (c < 'A' || c > 'Z');
						if (c == '-' || c == '_') {
							c = ' ';
						}
						visibleName.append(c);
					}
					programLabel.setText(visibleName.toString());
					updateProgramDescription();
				}
			}
		}
	}

	/**
	 * Runs on the event thread: it takes the typed text, or maps the dropdown index to its vector
	 * entry and reads that entry's ".N" parameters with the 1-based index.
	 */
	public void actionPerformed(ActionEvent event) {
		if (enterProgramField != null) {
			programName = enterProgramField.getText();
		} else if (enterProgramChoice != null) {
			int index = enterProgramChoice.getSelectedIndex();
			// The index must lie within both the dropdown and the vector before it is used.
			if (index >= 0 && index < enterProgramChoice.getItemCount() && index < programVector.size()) {
				programName = programVector.elementAt(index);
				index++;
				parseParameters("." + index);
			}
		}
		// A blank entry is ignored and the prompt stays open for another try.
		if (programName != null) {
			programName = programName.trim();
			if (programName.length() > 0) {
				// Listeners are removed so a further click or Enter cannot signal again.
				enterProgramButton.removeActionListener(this);
				if (enterProgramField != null) {
					enterProgramField.removeActionListener(this);
				}
				enterProgramPanel.setVisible(false);
				// The flag is set while holding the monitor before notifyAll, so the waiting start
				// sees it when it wakes.
				synchronized (waitForProgramName) {
					programNameGiven = true;
					try {
						waitForProgramName.notifyAll();
					} catch (Exception exception) {
					}
				}
			}
		}
	}

	public Insets getInsets() {
		// Read into a local so one value is used for both the test and the return.
		Insets insets = this.insets;
		if (insets != null) {
			return insets;
		}
		return super.getInsets();
	}

	public void drawImage(Graphics g) {
		if (image != null) {
			Dimension size = getSize();
			int imageBorderWidth = 2;
			int imageBorderHeight = 2;
			// The image is stretched to fill the applet minus a two-pixel margin on each side,
			// inside the bevel.
			g.drawImage(image, imageBorderWidth, imageBorderHeight, size.width - imageBorderWidth * 2, size.height - imageBorderHeight * 2, this);
			g.setColor(getForeground());
		}
	}

	public void paint(Graphics g) {
		/*
		 * Painting failures are ignored
		 */
		try {
			// The image is drawn first, the child components over it, and the bevel last on top.
			drawImage(g);
			super.paint(g);
			Insets insets = this.insets;
			if (insets != null) {
				Color fore = getForeground();
				Color back = getBackground();
				// The base color is the average of foreground and background, so black on white
				// gives (127, 127, 127).
				Color base = new Color((fore.getRed() + back.getRed()) / 2, (fore.getGreen() + back.getGreen()) / 2, (fore.getBlue() + back.getBlue()) / 2);

				Color bright = base.brighter();
				Color dark = base.darker();

				Dimension d = getSize();
				int w = d.width - 1;
				int h = d.height - 1;
				g.setColor(bright);
				// A two-pixel frame with bright top and left edges and dark bottom and right edges
				// gives a raised look.
				g.drawLine(0, 0, w, 0);
				g.drawLine(1, 1, w - 1, 1);
				g.drawLine(0, 0, 0, h);
				g.drawLine(1, 1, 1, h - 1);

				g.setColor(dark);
				g.drawLine(0, h, w, h);
				g.drawLine(1, h - 1, w - 1, h - 1);
				g.drawLine(w, 0, w, h);
				g.drawLine(w - 1, 1, w - 1, h - 1);
				g.setColor(fore);
			}
		} catch (Throwable throwable) {
		}
	}

	private void removeGraphics() {
		// Panels are hidden first, then removed after a yield, and their references are cleared.
		if (nameAndDescription != null) {
			nameAndDescription.setVisible(false);
		}
		if (enterProgramPanel != null) {
			enterProgramPanel.setVisible(false);
		}
		if (progressAndLicense != null) {
			progressAndLicense.setVisible(false);
		}
		/*
		 * Give other threads a chance to run between the UI changes
		 */
		japplet.yield();
		if (nameAndDescription != null) {
			getContentPane().remove(nameAndDescription);
			nameAndDescription = null;
		}
		if (enterProgramPanel != null) {
			getContentPane().remove(enterProgramPanel);
			enterProgramPanel = null;
		}
		if (progressAndLicense != null) {
			getContentPane().remove(progressAndLicense);
			progressAndLicense = null;
		}
		if (tick != null) {
			// Ends the ticker loop after its current sleep.
			tick.kill();
		}
		programLabel = null;
		programDescription = null;
		enterProgramLabel = null;
		enterProgramField = null;
		enterProgramChoice = null;
		enterProgramButton = null;
		progressBarComponent = null;
		licenseLabel = null;
		// Clearing insets removes the border and gives the loaded program the full applet area.
		insets = null;
		if (image != null) {
			image.flush();
			image = null;
		}
		japplet.yield();
		getContentPane().removeAll();
		japplet.yield();
		getContentPane().setLayout(new BorderLayout());
		japplet.yield();
		repaint();
		japplet.yield();
	}

	private void beginProgressBar() {
		if (progressBar == false) {
			return;
		}
		// Enabling repaints the bar in its stripe colors instead of the background.
		if (progressBarComponent != null) {
			progressBarComponent.setEnabled(true);
		}
		if (tick != null) {
			// The ticker runs on its own ThreadQueue thread, and a failure to start it is ignored,
			// leaving a still bar.
			try {
				(new ThreadQueue(tick)).start();
			} catch (Throwable throwable) {
			}
		}
	}

	private void endProgressBar() {
		if (progressBar == false) {
			return;
		}
		if (tick != null) {
			tick.kill();
		}
	}

	private void call(Method m) {
		if (m == null) {
			return;
		}
		try {
			if (program == null) {
				// newInstance needs an accessible no-argument constructor; a failure here is
				// reported by giveError.
				program = programClass.newInstance();
			}
			Object context = null;
			// Setup runs once, with a null Context, before the first hook of this init.
			if (!alreadySetup) {
				alreadySetup = true;
				if (applet_setup != null) {
					if (context == null) {
						context = applet_setup.invoke(program, new Object[] { null });
					}
				}
			}
			/*
			 * run() is started on its own thread
			 */
			if (m == applet_run) {
				(new ThreadQueue("Main Cobol Applet Thread (" + m + ")") {
					// run is invoked on this thread without runBegin or runEnd, and its failures
					// are reported through giveError.
					public void run() {
						try {
							m.invoke(japplet.this.program);
						} catch (Throwable runException) {
							japplet.this.giveError(runException);
						}
					}
				}).start();
			} else {
				// Every other hook runs on the caller's thread between runBegin and runEnd.
				if (applet_runBegin != null) {
					applet_runBegin.invoke(program);
				}
				m.invoke(program);
				if (applet_runEnd != null) {
					applet_runEnd.invoke(program);
				}
			}
		} catch (Throwable callException) {
			// Failures in a hook arrive wrapped by Method.invoke and are shown in the error panel.
			giveError(callException);
		}
	}

	/**
	 * Shows a message in the applet status line.
	 */
	public void message(String message) {
		showStatus(message);
	}

	/**
	 * Converts a file or path style program name to a class name
	 */
	protected String massage(String program) {
		if (program == null) {
			return "default";
		}
		// Separators become dots and dashes underscores before a .class or .java suffix is
		// dropped, case-insensitively: "lib/pay-roll.class" gives "lib.pay_roll".
		program = program.replace('/', '.');
		program = program.replace('\\', '.');
		program = program.replace(File.separatorChar, '.');
		program = program.replace('-', '_');
		String programCompare = program.toUpperCase();
		if (programCompare.endsWith(".CLASS")) {
			program = program.substring(0, program.length() - 6);
		} else if (programCompare.endsWith(".JAVA")) {
			program = program.substring(0, program.length() - 5);
		}
		return program;
	}

	/**
	 * Does nothing.
	 */
	protected void begin() {
	}

	/**
	 * Does nothing.
	 */
	protected void end() {
	}

	private static void help(String s) {
		System.out.println(s);
		return;
	}

	// ================================================================
	// Section: Application (main)
	// ================================================================
	public static void main(String[] args) {
		// Prints usage text only; the class is meant to run as an applet.
		help("com.welbenex.ecs.run.applet");
		help("");
		help("This class sets up the Elastic COBOL environment to run under the applet");
		help("environment.  It should be the main program for an applet, with");
		help("the Elastic COBOL program specified in the 'program' init parameter");
		help("for the main applet.");
		help("");
	}

	/**
	 * Progress bar drawn as diagonal stripes whose phase moves one step on each tick, giving a
	 * barber-pole animation.
	 */
	public class BarberProgress extends JComponent {
		private int counter = 0;
		private int width = 2;
		private int size = 7;
		private Color red = Color.red;
		private Color white = Color.white;

		private Color borderColor = Color.black;

		public void setRed(Color c) {
			red = c;
		}

		public void setWhite(Color c) {
			white = c;
		}

		public void setBorderColor(Color c) {
			borderColor = c;
		}

		public void setEnabled(boolean state) {
			super.setEnabled(state);
			repaint();
		}

		public void paintComponent(Graphics g) {
			Dimension d = getSize();
			Color back = getBackground();
			Color red = this.red;
			Color white = this.white;
			Color borderColor = this.borderColor;
			// When disabled every color is the background, so the bar is invisible.
			if (!isEnabled()) {
				red = back;
				white = back;
				borderColor = back;
			}
			int w = d.width - 1;
			int h = d.height - 1;
			g.setColor(borderColor);
			g.drawRect(0, 0, w, h);
			// Drawing is clipped to the inside of the one-pixel border.
			g.clipRect(1, 1, w - 1, h - 1);
			// Starting the countdown from the counter shifts the stripe phase by one column per
			// tick.
			int countdown = counter % size;
			h -= 1;
			g.setColor(white);
			// Each line runs from (i + slant, 1) down to (i, h), a diagonal as wide as it is tall;
			// starting at 1 - slant and extending w by slant fills both corners.
			int slant = h - 1;
			w += slant;
			for (int i = 1 - slant; i < w; i++) {
				// Each cycle spans size + 1 = 8 columns: countdown values 7 to 3 draw five
				// base-colored lines, then 2 to 0 draw three stripe-colored lines.
				if (--countdown < 0) {
					countdown = size;
					g.setColor(white);
				}
				if (countdown == width) {
					g.setColor(red);
				}
				g.drawLine(i + slant, 1, i, h);
			}
		}

		public void tick() {
			counter++;
			repaint();
		}

		/**
		 * Fixed 640 by 10 size, returned as both minimum and preferred size.
		 */
		private Dimension d = new Dimension(640, 10);

		public Dimension getMinimumSize() {
			return d;
		}

		public Dimension getPreferredSize() {
			return d;
		}
	}

	/**
	 * Calls tick on its progress bar every timer milliseconds (200 by default) until kill is
	 * called; pause skips ticks but keeps the loop running.
	 */
	public class BarberTick implements Runnable {
		private boolean alive = true;
		private boolean pause = false;
		private BarberProgress progress;
		private int timer;

		public BarberTick(BarberProgress progress) {
			this(progress, 200);
		}

		public BarberTick(BarberProgress progress, int timer) {
			this.progress = progress;
			this.timer = timer;
		}

		public void run() {
			while (alive) {
				try {
					Thread.sleep(timer);
				} catch (Exception exception) {
				}
				if (!pause) {
					progress.tick();
				}
			}
		}

		public void kill() {
			alive = false;
		}

		public void pause() {
			pause = true;
		}

		public void unpause() {
			pause = false;
		}
	}

	private void setupImage() {
		// Loaded before the components are built; a null result leaves no background image.
		image = loadImage();
		repaint();
	}

	public Image loadImage() {
		if (program_image == null) {
			return null;
		}
		Image result = null;
		try {
			MediaTracker tracker = new MediaTracker(this);
			// The image path is resolved against the page's document base, and waitForAll blocks
			// init until the image finishes loading or fails.
			URL url = new URL(getDocumentBase(), program_image);
			result = getImage(url);
			tracker.addImage(result, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException interruptedException) {
			}
		} catch (Exception exception) {
		}
		return result;
	}

}
