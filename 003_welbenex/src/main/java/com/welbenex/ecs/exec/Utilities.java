package com.welbenex.ecs.exec;

import com.welbenex.ecs.jfc.LWindow;
import com.welbenex.term.ScreenHandler;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.RootPaneContainer;

/** Static utilities class used to manage naming and associations
    of user objects as GUI components such as windows and applets. */

public class Utilities
{
    /** default console dimensions */
    private final static int DEFAULT_COLUMNS = 80, DEFAULT_LINES = 25;
    
    private static Window mainWindow; // main application window, if any
    private static Applet applet; // if known user applet
    private static Frame trackFrame; // available for settitle in case an Applet runs as Application and sets the title
    private static Frame defaultFrame; // may be same as track frame or an intended window parent for some runtimes or a JFrame in the multi-window Swing runtime
    private static Container trackPanel; // applet or frame container where default window will be added
    private static boolean createTrackPanel = true; // one time "flag" for tracking of panels, configurations etc.
    private static Container mainConsole; // AWTApplet/net.TnPanel or Swing JPanel, etc. for the "physical terminal"
    private static Image iconImage; // for code or developemnt communicated icon-images
    private static boolean isApplet, isMainApplication; // whether running in applet mode
    private static boolean standardBackgroundIntensity = true; // default background intensity is high
    private static basicFile lastUsedFile;  // tracked for fstatus
    
    private static String defaultTitle; // calculated values as needs to accept program names which may be used in default window frame titles

    private static int preferredColumns = -1, preferredLines = -1;  // console sizing, stored or obtained from global environment context settings

    private static UtilitiesJFC uJFC; // Swing
    private static boolean isJFC, checkedJFC; // ditto
    
    private static Handle mainWindowHandle; // a LWindow Handle, if known
    
    private static ClassLoader classLoader = Utilities.class.getClassLoader(); // use class loader, when known, as preferred
    
    private static boolean developmentMode; // development mode flag
    
    public static void setDevelopmentMode(boolean state)
        {
        developmentMode = state;
        }
    
    public static boolean isDevelopmentMode()
        {
        return developmentMode;
        }
        
    public static void debugOutput(String s)
        {
        System.err.printf("%s\n", s);
        }

    /** Set the default background intensity to bold (true) - as this is
        the default of this utility system. */
    public static void setBackgroundIntensity(boolean state)
        {
    	standardBackgroundIntensity = state;
        }

    public final static boolean isStandardBackgroundHigh()
        {
    	return standardBackgroundIntensity;
        }

    /** Create a simple generic window using passed user component
        and with the passed title */
    public static void createGenericWindow(String useTitle, Container textPane, boolean useWindowColor)
        {
        setMainWindow(new UtilitiesAwtFrame(useTitle, textPane, useWindowColor), true, getIconImage());
        }

    /** Create a simple generic window using the passed user component
        and with the passed title, without window color */
    public static void createGenericWindow(String useTitle, Container textPane)
        {
        createGenericWindow(useTitle, textPane, false);
        }

    /** Set any concept of a main window for the user program.
        Might be an applet context. */
    public static boolean setMainWindow(Window passMainWindow, boolean initial, Image iconImage)
        {
        boolean boolStatus = false;

        // A new window is taken only when none is recorded, or when null is passed. Passing null
        // with initial set to true clears the main window and still returns true. A second
        // non-null window is refused (false) and gets no close listener.
        if (mainWindow == null || passMainWindow == null)
            {
            if (initial)
                {
                mainWindow = passMainWindow;
                }

            if (passMainWindow != null)
                {
                passMainWindow.addWindowListener(new CloseProgramListener(initial));
                // Only an initial Frame can become the default and tracking frame, and only for
                // whichever of them is still unset.
                if (initial && passMainWindow instanceof Frame)
                    {
                    if (defaultFrame == null)
                        {
                        defaultFrame = (Frame) passMainWindow;
                        }
                    if (trackFrame == null)
                        {
                        trackFrame = (Frame) passMainWindow;
                        }
                    }
                }
            boolStatus = true;
            }
        
        // The icon is applied even when the window was refused above. Failures while setting it
        // are ignored.
        try
            {
            if (iconImage != null)
                {
                if (passMainWindow instanceof Frame)
                    ((Frame) passMainWindow).setIconImage(iconImage);
                }
            }
        catch (Throwable t)
            {
            }

        return boolStatus;
        }

    public static void resetMainWindow()
        {
        mainWindow = null;
        }

    public static Window getMainWindow()
        {
        return mainWindow;
        }

    /** is there a known main window for this instance */
    public static boolean hasMainWindow()
        {
        return mainWindow != null;
        }

    /** return the AWT Frame (Window) to act is default container for
        any user dialog that needs to associate some window with the
        runtime executable */
    public static Object getDefaultAppletFrame()
        {
        try
            {
            if (mainWindow == null)
                {
                createGenericWindow();
                }
            return mainWindow;
            }
        catch (Exception t)
            {
            }

        return null;
        }

    /** The class loader used for this application.  Stored to use
        <code>getResourceAsStream</code> against the classpath. */
    public static final ClassLoader getClassLoader()
        {
        return classLoader;
        }

    /** set this class for resource loading */
    public static final void setClassLoader(Object o)
        {
        // A null argument throws here and leaves the previous loader in place. A class with no
        // loader of its own sets the loader to null.
        try
            {
            classLoader = o.getClass().getClassLoader();
            }
        catch (Throwable t)
            {
            // ignore
            }
        }

    /** If this process is running as an applet, then this method returns
        the applet instance of the applet. */
    public static final Applet getApplet()
        {
        return applet;
        }

    /** obtain the host <code>Container</code>, into which the
        console display component, such as an <code>AWTApplet</code>
        or a <code>Panel</code>, was added.
    This is the parent panel in an AWT/Swing <code>Component</code> sense. */
    public static final Container getTrackPanel()
        {
        return getTrackPanel(createTrackPanel);
        }

    /** obtain the host <code>Container</code>, into which the
        console display component, such as an <code>AWTApplet</code>
        or a <code>Panel</code>, was added.
    This is the parent panel in an AWT/Swing <code>Component</code> sense. */
    public static final Container getTrackPanel(boolean createIfNecessary)
        {
        // An empty Applet with BorderLayout is created at most once per enable. Any call, even one
        // that finds a panel, turns default creation off until initializeRuntime turns it back on.
        if (trackPanel == null && createIfNecessary)
            {
            trackPanel = new Applet(); // may change in future but this is hell on pluggable look and feel for now...
            trackPanel.setLayout(new BorderLayout());
            }
        
        // getTrackPanelContentPane and the no-argument getTrackPanel pass through here, so they
        // also switch creation off.
        createTrackPanel = false; // once calls have been made, default creation is no longer offered
        
        return trackPanel;
        }

    /** we might need to start over and we might want to remove the console
        (if not in an applet context) and the basic window as needed */
    public static final Component eliminateConsole()
        {
        Component console = mainConsole;
        try
            {
            if (console != null && trackPanel != null)
                {
                Container panel = getTrackPanelContentPane();
                panel.remove(console);
                }
            }
        catch (Exception t)
            {
            }
        
        // Creation stays off, so getTrackPanel returns null until a later start or initialize call
        // supplies a panel. The console reference itself is kept and returned so a caller can add
        // it back.
        trackPanel = null;
        createTrackPanel = false;
        trackFrame = null;
        // set this free...either add back in via a controlling binary or call userGoBack...
        resetMainWindow();
        
        return console;
        }

    /** tell runtime support to begin an applet */
    public final static void startApplet(Applet userApplet)
        {
        ThreadQueue.resetAppletExit();
        isApplet = true;
        applet = userApplet;
        // trackPanel already points at the new applet when reset runs below, so an existing
        // console is added into this applet before mainConsole is dropped.
        trackPanel = userApplet;
        createTrackPanel = false;
        trackFrame = null;
        if (mainConsole != null)
            reset();
        mainWindow = null;
        mainWindowHandle = null;
        mainConsole = null; // should we also clean, much harder in some cases?
        setClassLoader(userApplet);
        try
            {
            LNF.setNativeLookAndFeel();
            }
        catch (Throwable t)
            {
            }
        Shutdown.addShutdownHook();
        }
    
    /** tell runtime support to begin an applet */
    public final static void startApplet(Object setApplet)
        {
        try // not fool-proof but we're not writing JVM bytecode for this...	
            {
            // An argument that is not an Applet fails the cast and the whole call has no effect.
            startApplet((Applet) setApplet);
            }
        catch (Throwable t)
            {
            }
        }

    public final static void stopApplet(Object currentApplet)
        {
        ThreadQueue.initiateAppletExit();
        // Each teardown step has its own try, so a failure in one still lets the later ones run.
        try
            {
            eliminateConsole();
            }
        catch (Exception t)
            {
            }
        try
            {
            Handle.resetHandles(); // any Handle threads need to be shut down
            }
        catch (Exception t)
            {
            }
        try
            {
            IO.resetStaticData(); // reset calculated static data
            }
        catch (Exception t)
            {
            }
        try
            {
            LNF.resetName();
            }
        catch (Throwable t)
            {
            }
        }

    /** whether a main console has been associated */
    public final static boolean consoleExists()
        {
        return mainConsole != null;
        }

    public final static void setTitle(String title)
        {
        // The title is stored first, so it is kept for later windows even when no applet or frame
        // exists yet.
        defaultTitle = title; // saving this value lets us use the most recently set title when processes end and start matters
        try
            {
            if (applet != null)
                applet.showStatus(title);
            }
        catch (Exception t)
            {
            }
        try
            {
            // getFrame may copy trackFrame into the default frame as a side effect.
            Frame f = getFrame();
            if (f != null)
                f.setTitle(title);
            }
        catch (Exception t)
            {
            }
        }

    /** Return the default frame, falling back to the tracked frame */
    public final static Frame getFrame()
        {
        // The first read with no default frame copies trackFrame in. After that the copied value
        // stays even when trackFrame is later cleared or replaced.
        return defaultFrame == null ? (defaultFrame = trackFrame) : defaultFrame;
        }

    public static final void setFrame(Frame param)
        {
        // due to Swing oddity with RootPaneContainer, we can have a different Frame
        //  also called "trackFrame", which may be needed as "anything but runtime"...
        defaultFrame = param;
        }

    public final static boolean isApplet()
        {
        return isApplet;
        }

    /** introduced so that we can deal with applications that may also be
        applet-like */
    public final static boolean isApplication()
        {
        // True until an applet is started, so it is also true before any runtime setup.
        return !isApplet;
        }
    
    /** introduced so that we can deal with applications that may also be
     applet-like
    */
 public final static boolean isMainApplication()
     {
     return isMainApplication;
     }
    
    /** Return the codeBase URL for an applet, or null. */
    public final static URL getCodeBase()
        {
        try
            {
            // Null outside applet mode. It is also null when the applet call throws, as it does
            // for an applet with no stub.
            if (applet == null)
                return null;
            return applet.getCodeBase();
            }
        catch (Exception t)
            {
            }

        return null;
        }

    /** Return the document URL for an applet, or null. */
    public final static URL getDocumentBase()
        {
        try
            {
            if (applet == null)
                return null;
            return applet.getDocumentBase();
            }
        catch (Exception t)
            {
            }

        return null;
        }
    
    /** Return the value <code>n</code> left-filled with zeros in a field
        of <code>digits</code>, truncated when it is longer. */
    public static final String format(int n, int digits)
        {
        // Zero or negative widths give an empty string. For example, format(42, 5) gives "00042",
        // and format(123456, 3) keeps the leading digits, "123".
        if (digits <= 0)
            return "";
        
        String result = String.valueOf(n);
        if (result.length() == digits)
            return result;
        if (result.length() > digits) // unlikely
            return result.substring(0, digits);
        
        int deficitDigits = digits - result.length();
        
        char deficit[] = new char[deficitDigits];
            for (int i = 0; i < deficitDigits; i++)
                {
                deficit[i] = '0';
                }
                
        return new StringBuffer(digits).append(deficit).append(result).toString();
        }

    /** This method is called in cases where we're running
        an <code>Applet</code> as an <code>Application</code>.  In applet
        cases then we need to use registration from the applet framework
        to map the instance creation of the applet class to this <code>Applet</code>
        runtime so that methods like <code>getParameter()</code> function as expected. */
    public static void initializeAppletAsApplication(Object panel, Object frame)
        {
        // A recorded main window overrides the passed frame. With neither, nothing is initialized.
        if (mainWindow != null)
            {
            frame = mainWindow;
            }

        if (frame == null)
            {
            return;
            }

        /* We don't want to presume that "Applet" is equivalent
            to "Panel" here. */
        try
            {
            if (panel instanceof Container && (frame == null || frame instanceof Frame))
                {
                trackPanel = (Container) panel;
                createTrackPanel = false;
                trackFrame = (Frame) frame;
                }
            }
        catch (Exception e1)
            {
            }
        try
            {
            // The cast throws for a non-Applet panel, and the catch skips all applet setup. When
            // the first block did not store the panel, getTrackPanel may create a default panel
            // here, and that panel is kept instead of setApplet.
            Applet setApplet = (Applet) panel;
            if (setApplet != null)
                {
                setClassLoader(setApplet);
                applet = setApplet;
                if (getTrackPanel() == null)
                    {
                    trackPanel = setApplet;
                    }
                applet.setLayout(new BorderLayout());
                }
            }
        catch (Throwable e2)
            {
            }

        if (frame instanceof Component)
            {
            if (frame instanceof Frame)
                {
                setFrame((Frame) frame);
                }
            Component cframe = (Component) frame;
            cframe.setBackground(Color.white);
            cframe.setForeground(Color.black);
            cframe.setVisible(true);//TODO should include frame size (if set...)...
            }
        }

    public static int copy(String source, String dest)
        {
        source = smartFile.convertFilename(source);
        dest = smartFile.convertFilename(dest);

        int result = 0;

        try
            {
            FileInputStream fin = null;
            FileOutputStream fout = null;
        
            try
                {
                try
                    {
                    // Returns 0 after a copy and 1 when either stream cannot be opened.
                    fin = new FileInputStream(source);
                    fout = new FileOutputStream(dest);
                    }
                catch (Exception infe)
                    {
                    result = 1;
                    if (fin != null)
                        fin.close(); // closing if needed isn't the same as opening...
                    if (fout != null) // ...and can be confused by not knowing that it never opened
                        fout.close();
                    }

                byte[] buffer = new byte[4096];
                int data;

                try
                    {
                    do
                        {
                        data = fin.read(buffer);
                        if (data != -1)
                            {
                            fout.write(buffer, 0, data);
                            }
                        }
                    while (data != -1);
                    }
                catch (Exception ioex)
                    {
                    result = 1;
                    }

                fin.close();
                fin = null;
                fout.close();
                fout = null;
                }
            catch (Exception e)
                {
                try
                    {
                    if (fin != null)
                        fin.close();
                    }
                catch (Exception dex)
                    {
                    fin = null;
                    }
                try
                    {
                    if (fout != null)
                        fout.close();
                    }
                catch (Exception dex)
                    {
                    fout = null;
                    }
                }
            }
        catch (Throwable t)
            {
            result = 1;
            }

        return result;
        }
    
    public static basicFile setLastUsedFile(basicFile file)
        {
        lastUsedFile = file;
        return file;
        }
    
    public static String getLastUsedFileName()
        {
        return lastUsedFile != null ? lastUsedFile.getFilename() : null;
        }
    
    public static String getLastUsedFileStatus()
        {
        return lastUsedFile != null ? lastUsedFile.getFileStatus() : null;
        }
    
    /** obtain an InputStream for a filename.
        This presently supports only locating files
        in applets and applications.
        use classLoader.getResourceAsStream(filename) */
    public static InputStream getInputStream(String filename)
        {
        return getInputStream(classLoader, filename); // this class only has one classLoader per instance, works for all cases, so far...
        }
    
    /**
     * Lookup order: the given loader, then the system loader, then a URL (in applet mode or when
     * the name contains "://"), then a plain file. The result is null when every step fails. A
     * null loader skips the first step, as for bootstrap-loaded classes.
     */
    public static InputStream getInputStream(ClassLoader classLoader, String filename)
        {
        InputStream fis = null;
        URL location = null;
        
        if (classLoader != null)
            {
            try
                {
                fis = classLoader.getResourceAsStream(filename);
                if (fis != null)
                    return fis;
                }
            catch (Exception e)
                {
                // ignore
                }
            }
            
        try
            {
            // use system class loader to find resource
            fis = ClassLoader.getSystemResourceAsStream(filename);
            if (fis != null)
                return fis;
            }
        catch (Exception e)
            {
            // ignore
            }
            
        try
            {
            // check to see if it's real, try for Applet or Application case
            if (isApplet || filename.indexOf("://") >= 0) // legacy applet behavior first
                {
                try
                    {
                    if (filename.indexOf("://") >= 0)
                        {
                        location = new URL(filename); // legacy applet behavior first, invoke from server, for debug mostly
                        }
                    else
                        {
                        // getDocumentBase() sometimes reports directory, sometimes window, depending on Java implementation
                        // getCodeBase() appears to be consistent, returning source code directory
                        // so we check the document base first, and failing that the code base,...
                        // the least rigorous but most flexible approach in this case...which also absorbs the
                        // behaviors of a couple of JRE's...
                        try
                            {
                            // new URL with a null context throws for a relative name, so a missing
                            // document base falls through to the code base, then to the name as an
                            // absolute URL.
                            location = new URL(getDocumentBase(), filename); // document relative
                            }
                        catch (Exception unavailDocBase)
                            {
                            try
                                {
                                location = new URL(getCodeBase(), filename); // code relative
                                }
                            catch (Exception unavailCodeBase)
                                {
                                location = new URL(filename); // embedded URL 
                                }
                            }
                        }
                    }
                catch (Exception t1)
                    {
                    }
                if (location != null)
                    fis = location.openStream();
                }
            }
        catch (Exception t)
            {
            }
  
        if (fis != null)
            return fis;        

        try // it's plain and we want it...we don't know why we would ever get here...but we still want to
            {
            fis = new FileInputStream(filename);
            if (fis == null)
                {
                return fis;
                }
            }
        catch (Exception e) // expected in some cases, as we're probably searching for "file.ext" where "file.ext.class" is what we want
            {
            }
        
        return fis;
        }
    
    /** Prepare the ICobolApplication or ICobolApplet object for
        use in a non-Applet environment. */
    public static void initializeRuntime(ICobolProgram userProgram, String[] args)
        {
        try
            {
            isMainApplication = true; // we can have a main method yet operate as if an applet, in browser context
            isApplet = false;
            Shutdown.exitWhenFinished(true);
            setClassLoader(userProgram);
            createTrackPanel = true;
           
            if (userProgram != null)
                {
                // An earlier setTitle wins, because the class name is only used when no title is
                // stored yet.
                if (defaultTitle == null)
                    {
                    defaultTitle = userProgram.getClass().getName();
                    if (defaultTitle != null)
                        {
                        // The package prefix is dropped unless the name ends in a dot. Separators
                        // then become spaces and the first letter is capitalized, e.g.
                        // "pkg.my_prog-main" gives "My prog main". Names of one character are left
                        // unchanged.
                        int index = defaultTitle.lastIndexOf('.');
                        if (index >= 0 && index < defaultTitle.length() - 1)
                            {
                            defaultTitle = defaultTitle.substring(index + 1);
                            }
                        if (defaultTitle.length() > 1)
                            {
                            defaultTitle = // capitalized, with separators as spaces
                                Character.toUpperCase(defaultTitle.charAt(0)) + 
                                defaultTitle.substring(1).replace('_', ' ').replace('-', ' ').replace('.', ' ');
                            }
                        }
                    }
                if (userProgram instanceof Container)
                {
                    trackPanel = (Container) userProgram;
                    createTrackPanel = false;
                    if (applet == null)
                        {
                        if (userProgram instanceof Applet)
                            {
                            applet = (Applet) userProgram;
                            applet.setLayout(new BorderLayout());
                            }
                        }
                    }
                }
            }
        catch(Throwable t)
            {
            }

        // This runs even when the setup above threw, so the global environment and shutdown hook
        // are always registered.
        RuntimeEnvironment.setGlobalRuntimeEnvironment(userProgram, args);
        Shutdown.addShutdownHook();
        }

    /** Return the WINDOW-TITLE global parameter if set, otherwise
        the title preserved from the last name used, otherwise
        "Application". */
    public static String getDefaultTitle(String basicDefault)
        {
        String windowTitle = RuntimeEnvironment.getGlobalParameter("WINDOW-TITLE");
            
        if (windowTitle != null)
            {
            return windowTitle;
            }

        if (defaultTitle != null)
            return defaultTitle;
            
        return "Application";
        }

    /** Provide convenient access to column width of initial console */
    public static int getColumns()
        {
        // A cached value of zero or more is returned without checking the COLUMNS parameter again.
        // setColumns(-1) re-enables the lookup.
        if (preferredColumns >= 0)
            return preferredColumns;
            
        String check = RuntimeEnvironment.getGlobalParameter("COLUMNS");
        if (check != null)
            {
            // A parsed value of zero or less is replaced by 80 and cached. A missing parameter
            // returns 80 uncached, so a later COLUMNS setting is still seen.
            preferredColumns = ConvertData.parseInt(check);
            if (preferredColumns <= 0)
                {
                return preferredColumns = DEFAULT_COLUMNS;
                }
            return preferredColumns;
            }
        else
            {
            return DEFAULT_COLUMNS;
            }
        }

    /** set preferred columns: probably only if ACCEPT FROM COL is used or
    while initializing some dialog */
    public static void setColumns(int val)
        {
        preferredColumns = val; // if it's changed, then something might need to reset
        }

    /** Provide convenient access to line height of initial console */
    public static int getLines()
        {
        // Same rules as getColumns: the LINES parameter is read until a value is cached, and zero
        // or less becomes 25.
        if (preferredLines >= 0)
            return preferredLines;
            
        String check = RuntimeEnvironment.getGlobalParameter("LINES");
        if (check != null)
            {
            preferredLines = ConvertData.parseInt(check);
            if (preferredLines <= 0)
                {
                return preferredLines = DEFAULT_LINES;
                }
            return preferredLines;
            }
        else
            {
            return DEFAULT_LINES;
            }
        }

    public static void setLines(int val)
        {
        preferredLines = val; // if it's changed after a screen actually appears, then we'll have to
        // force something else...
        }
    
    /** Return the icon image, creating the default icon when none is set.
     */
    public static Image getIconImage()
        {
        // Creation is retried on each call while the default icon cannot be built, so null may be
        // returned.
        if (iconImage == null)
            iconImage = getDefaultIcon();
        return iconImage;
        }
    
    public static void setIconImage(Image icon)
        {
        iconImage = icon;
        }
    
    /** set the icon image for use on the frames of all runtimes
    */
    public static void setIconImage(String value)
        {
        if (value == null)
            return;
        try
            {
            value = value.trim();
            // A null result clears the icon, so getIconImage falls back to the default icon.
            iconImage = MediaImage.getImage(value);
            if (iconImage != null)
                setIconImage(iconImage);
            }
        catch (Throwable t)
            {
            // presume image not used
            }
        }
    
    private static Image getDefaultIcon()
        {
        try
            {
            // Each string below is one row. There must be 16 rows of 16 characters to match the
            // size given here.
            StringToIcon icon = new StringToIcon(16, 16);
            icon.setPixels("BBBBBBBBBBWBBBBB");
            icon.setPixels("BBBBBBBBBBWBBBBB");
            icon.setPixels("BBBBBBBBBBWBBBBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWWWWWWWWWBB");
            icon.setPixels("BBWWWWWWWWWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBWWWWBBBBWWWWBB");
            icon.setPixels("BBBBBWBBBBBBBBBB");
            icon.setPixels("BBBBBWBBBBBBBBBB");
            icon.setPixels("BBBBBWBBBBBBBBBB");
            return icon.createImage();
            }
        catch (Throwable t)
            {
            }

        return null;
        }

    /** Whether the console is a JFC (Swing) component rather than
        an AWT <code>Panel</code>. */
    public static boolean isJFC()
        {
        return isJFC;
        }
    
    /** Sets the <code>LWindow Handle</code>, if known.
    */
    public static void setMainWindowHandle(Handle h)
        {
        mainWindowHandle = h;
        }
    
    /** gets the <code>LWindow Handle</code>, if known.
    */
    public static Handle getMainWindowHandle()
        {
        return mainWindowHandle;
        }
    
    /** initiate the argument text Console into the track panel,
        primarily the system console or the console for an application. */
    static boolean associateNewTextPaneWithWindow(ScreenHandler term, String defaultTitle, boolean useWindowColor)
        {
        return associateNewTextPaneWithWindow(term, defaultTitle, null, null, useWindowColor);
        }
    
    /** initiate the argument text Console into the track panel,
        primarily for a window of an applet for thru-network presentation */
    static boolean associateNewTextPaneWithWindow(ScreenHandler term, String defaultTitle, Color defaultFG, Color defaultBG)
        {
        return associateNewTextPaneWithWindow(term, defaultTitle, defaultFG, defaultBG, false);
        } 
    
    private static boolean associateNewTextPaneWithWindow(ScreenHandler term, String defaultTitle, Color defaultFG, Color defaultBG, boolean useWindowColor)
        {
        Container textPane = term.getPanelForWindow();
        if (textPane == null)
            return false;
        
        term.setDefaultColors(defaultFG, defaultBG);
        
        // The first pane ever associated becomes the main console. Later panes leave it in place
        // and are told the console already exists.
        boolean mainConsoleExists = mainConsole != null;
        
        if (!mainConsoleExists)
            {
            mainConsole = textPane;
            }
        
        // The Swing check is made once, from the first pane. Anything that is not an AWT Panel
        // counts as Swing for the rest of the run.
        if (!checkedJFC)
            {
            // we need to determine if this is a JFC context
            try
                {
                isJFC = !(textPane instanceof Panel);
                }
            catch (Throwable t)
                {
                isJFC = false;
                }
            checkedJFC = true;
            }
        
        if (isJFC)
            {
            try
                {
                if (uJFC == null)
                    {
                    uJFC = new UtilitiesJFC();
                    }
                // Any failure in the Swing helper, including errors while loading it, falls
                // through to the AWT handling below.
                return uJFC.addTextPaneToSomething(defaultTitle, term, textPane, mainConsoleExists, useWindowColor);
                }
            catch (Throwable t)
                {
                // fall back to the AWT handling below
                }
            }
        
        return addTextPaneToSomething(defaultTitle, term, textPane, mainConsoleExists, useWindowColor);
        }
        
    
    /** use this to create a GenericWindow, via JFC when available, otherwise AWT */
    static void createGenericWindow()
        {
        // Swing is tried first. Any Throwable, including class loading errors, falls back to the
        // AWT frame.
        try
            {
            if (uJFC == null)
                {
                uJFC = new UtilitiesJFC();
                }
            uJFC.createGenericWindow("Applet", applet); // for JFC, note that there is no "null" support for this, err, maybe...
            }
        catch (Throwable t)
            {
            createGenericWindow("Applet", applet); // for no-JFC, note that there is no "null" support for this, err, maybe...
            }
        }
    
    public static Container getTrackPanelContentPane()
        {
        Container container = getTrackPanel();
        try
            {
            // Swing root pane containers give their content pane. Any other container fails the
            // cast and is returned as is, and a null panel stays null.
            return ((RootPaneContainer) container).getContentPane();
            }
        catch (Throwable t)
            {
            return container;
            }
        }
    
    /**
     * Synchronized so two threads cannot add or re-lay out the console at once. Without a main
     * console this does nothing.
     */
    public static synchronized void reset()
        {
        try
            {
            Container panel = mainConsole;
            if (panel == null)
                return;
            // The Swing reset path needs both a known LWindow handle and a Swing console.
            // Otherwise the console is added to the BorderLayout center of the track panel.
            if (mainWindowHandle != null && isJFC)
                {
                if (uJFC == null)
                    {
                    uJFC = new UtilitiesJFC();
                    }
                Container container = getTrackPanelContentPane();
                if (container != null)
                    uJFC.reset(mainConsole, container);
                }
            else
                {
                Container container = getTrackPanelContentPane();
                if (container != null)
                    {
                    container.add("Center", panel);
                    }
                if (!isApplet())
                    {
                    // we only seek to pack a Frame...and for most
                    //  purposes we don't want a main-thread frame
                    //  in the non-applet cases...so we find the
                    //  parent Frame of a current context and pack
                    //  according to same...don't try to surmise
                    //  that the parent always exists...
                    Component parent;
                    // Walks up from the track panel to the nearest enclosing Frame. Without one
                    // nothing is packed or shown.
                    for (parent = getTrackPanel(); parent != null; parent = parent.getParent())
                        {
                        if (parent instanceof Frame)
                            {
                            break;
                            }
                        }
                    if (parent != null)
                        {
                        Frame f = (Frame) parent;
                        // The frame is made visible before pack and made non-resizable after it,
                        // so its size is fixed to the packed console.
                        f.setVisible(true);
                        try
                            {
                            f.pack();
                            }
                        catch (Exception e)
                            {
                            }
                        Container trackContainer = getTrackPanel();
                        if (!trackContainer.isVisible())
                            {
                            trackContainer.setVisible(true);
                            }
                        if (trackFrame != null)
                            {
                            if (!trackContainer.isVisible())
                                {
                                trackFrame.setVisible(true);
                                }
                            }
                        f.setResizable(false);
                        }
                    }
                else
                    {
                    Container trackContainer = getTrackPanel();
                    if (trackContainer != null) // need to have the same colors like the (parent) track panel has
                        {
                        // In applet mode the console takes on the host panel's colors instead of
                        // packing a frame.
                        panel.setForeground(trackContainer.getForeground());
                        panel.setBackground(trackContainer.getBackground());
                        }
                    }
                }
            }
        catch (Exception e)
            {
            }
        }
    
    public static boolean addTextPaneToSomething(String defaultTitle, ScreenHandler term, Container textPane, boolean mainConsoleExists, boolean useWindowColor)
        {
        //additional setup of Console and "reset" for term as a GBC-oriented thing is defined elsewhere
        if (isApplet())// this check may be superfluous
            {
            reset();
            return true; // we think
            }

        if (!mainConsoleExists && (mainConsoleExists || isApplet()))
            {
            reset();
            }
        else
            {
        	// A blank title falls back to WINDOW-TITLE, then the last stored title, then
        	// "Application".
        	String useTitle = defaultTitle;
        	if (useTitle == null || useTitle.trim().length() == 0)
        	    {
        	    useTitle = Utilities.getDefaultTitle("Application");
        	    }
            createGenericWindow(useTitle, textPane, useWindowColor);
            }
        
        return true;
        }

    static class CloseProgramListener implements WindowListener
        {
        private boolean initial;
        
        public CloseProgramListener(boolean initial)
            {
            this.initial = initial;
            }
    
        /**
         * Depth-first search for the first LWindow that is not a secondary window. Swing root
         * panes are searched through their content pane. A secondary LWindow is not returned, but
         * its children are still searched.
         */
        private LWindow findLWindow(Container component)
            {
            LWindow lwindow = null;
            Component components[] = component.getComponents();
            for (int i = 0; i < components.length; i++)
                {
                Component comp = components[i];
                if (comp instanceof RootPaneContainer) // JFC compatibility code
                    {
                    comp = ((RootPaneContainer) comp).getContentPane();
                    }
                if (comp instanceof Container)
                    {
                    if (comp instanceof LWindow)
                        {
                        if (!((LWindow) comp).isSecondaryWindow())
                            {
                            return (LWindow) comp; // this lwindow is responsible for the frame
                            }
                        }
                    lwindow = findLWindow((Container) comp);
                    if (lwindow != null)
                        {
                        return lwindow;
                        }
                    }
                }
                
            return lwindow;
            }
        
        public void windowClosed(WindowEvent event) { } //allow dispose...
    
        public void windowDeactivated(WindowEvent event) { }
    
        public void windowDeiconified(WindowEvent event) { }
    
        public void windowIconified(WindowEvent event) { }
    
        public void windowOpened(WindowEvent event) { }
    
        public void windowClosing(WindowEvent event)
            {
            try // for some vm's...
                {
                Window window = null;
                try
                    {
                    window = (Window) event.getSource();
                    LWindow lwindow = findLWindow(window);
                    if (lwindow != null)
                        {
                        // A non-system LWindow handles its own close, so the window is left open
                        // here and is neither hidden nor disposed.
                        if (!lwindow.isSystemFrame()) // user exit apparatus, we conform
                            {
                            return; // this isn't the system window
                            }
                        // If the window accepts this first event, the close is abandoned and the
                        // window stays up. Otherwise the second event below is sent and the window
                        // closes anyway.
                        if (lwindow.processAcceptEvent(new AcceptEvent(lwindow.getHandle(), 0, 16415, event)))
                            {
                            return; // we didn't do anything, so we leave and possibly re-prompt the user by processing nothing (or rather something else entirely...) 
                            }
                        else
                            {
                            if (lwindow.processAcceptEvent(new AcceptEvent(lwindow.getHandle(), 0, 1, event)))
                                {
                                }
                            }
                        }
                    }
                catch (Throwable unexpected)
                    {
                    // anything could happen here...a handle exception probably, otherwise SecureException in some cases...
                    }
                    
                // This is reached after the second accept event, or when the window has no LWindow
                // or the lookup threw. If getSource was not a Window, window is null and the outer
                // catch ends the handler.
                window.setVisible(false); // whatever else, we're going down!
                window.dispose(); // make us smaller, faster...
                
                Object checkMain = Utilities.getMainWindow();
                // Program exit follows only when the closed window is the main window, or when no
                // main window is known outside applet mode, and only for a listener registered
                // with initial set to true. Closing any other window just hides and disposes it.
                if (!(checkMain == window || (checkMain == null && !Utilities.isApplet)))
                    {
                    return; // event was not for the main window
                    }
                if (!initial)
                    {
                    return; // is this just for Applets?
                    }
                Shutdown.userExit();
                }
            catch (Throwable t)
                {
                // ignore
                }
            }
    
        public void windowActivated(WindowEvent event)
            {
            try
                {
                // notify a modeless window with an event procedure of its activation
                Window window = (Window) event.getSource();
                LWindow lwindow = findLWindow(window);
                activate(lwindow, event);
                }
            catch (Throwable t1)
                {
                }
            }
        
        private void activate(LWindow lwindow, WindowEvent event)
            {
            if (lwindow == null)
                {
                return; // it's not something that we either created or managed
                }
            // A thread-bound window is only signalled from its own controlling thread. In both
            // branches only modeless windows with an event procedure get the activation event.
            if (lwindow.isBindToThread())
                {
                Thread controllingThread = lwindow.getControllingThread();
                if (controllingThread == null)
                    {
                    return; // no controlling thread, nothing to signal
                    }
                if (controllingThread == Thread.currentThread())
                    {
                    if (lwindow.hasEventProcedure() && lwindow.isModeless())
                        {
                        Handle.signalAccept(new AcceptEvent(lwindow.getHandle(), 0, 6, event));
                        }
                    }
                }
            else if (lwindow.hasEventProcedure() && lwindow.isModeless())
                {
                Handle.signalAccept(new AcceptEvent(lwindow.getHandle(), 0, 6, event));
                }
            }
        }
    }
