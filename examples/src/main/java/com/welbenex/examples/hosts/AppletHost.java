package com.welbenex.examples.hosts;

import com.welbenex.ecs.run.applet;
import com.welbenex.ecs.run.japplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Example: the browser's part for the applet runners com.welbenex.ecs.run.applet (AWT) and
 * japplet (Swing). A frame holds the applet, an AppletStub hands it the page's parameters, an
 * AppletContext prints its status line; then init() and start() run as a browser runs them.
 *
 * Run (with a display, e.g. under xvfb-run):
 *   java -cp <class path> com.welbenex.examples.hosts.AppletHost [japplet] \
 *        program=com.welbenex.examples.hosts.APPLETDEMO program.name=Demo "program.description=An applet"
 * Without program=, the applet asks for the program: a name to type, or the list that
 * program.1=..., program.name.1=..., program.2=... give. Closing the window stops the applet.
 */
public class AppletHost implements AppletStub, AppletContext {

	public final Applet applet;
	public final Frame frame;
	private final Map<String, String> parameters = new HashMap<String, String>();

	/** args: [japplet] name=value ... */
	public AppletHost(String[] args) {
		// Only the first argument can pick Swing. "japplet" has no '=', so the loop below never
		// takes it as a parameter.
		boolean swing = args.length > 0 && args[0].equals("japplet");
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// The name ends at the first '=', so "a=b=c" gives a with value "b=c". An argument
			// with no '=', or one starting with '=', is skipped. A repeated name keeps its last
			// value.
			if (eq > 0)
				parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		applet = swing ? new japplet() : new applet();
		// The stub is set before init(), so init() can already reach the parameters and this
		// context.
		applet.setStub(this);
		frame = new Frame(swing ? "japplet" : "applet");
		frame.add(applet);
		frame.setSize(720, 480);
		frame.setVisible(true);
		// init() runs once the frame is visible. validate() afterwards lays out whatever init()
		// added.
		applet.init();
		frame.validate();
	}

	/** start() waits while the user picks the program, so it runs on a thread of its own. */
	public Thread start() {
		Thread t = new Thread(applet::start, "applet start");
		t.start();
		return t;
	}

	public static void main(String[] args) {
		final AppletHost host = new AppletHost(args);
		host.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Stop comes before destroy, as a browser does it, and both come before the JVM
				// exits.
				host.applet.stop();
				host.applet.destroy();
				System.exit(0);
			}
		});
		host.start();
	}

	// AppletStub

	@Override
	public boolean isActive() {
		// There is no page to leave, so the applet is always active.
		return true;
	}

	@Override
	public URL getDocumentBase() {
		try {
			// The document base is the working directory as a file: URL, or null if no URL can be
			// formed.
			return new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public URL getCodeBase() {
		return getDocumentBase();
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		// A resize request resizes the whole frame, including its borders.
		frame.setSize(width, height);
	}

	// AppletContext

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
		// With no browser, a document request is only printed. The target frame is ignored.
		System.out.println("document: " + url);
	}

	@Override
	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
