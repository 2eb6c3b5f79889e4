package com.welbenex.ecs.exec;

import com.welbenex.debug.DataWatchPoint;
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IModule;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.exception.EcAll;
import com.welbenex.ecs.exception.EcFlowImpStopInvalid;
import com.welbenex.ecs.exception.EcProgramPtrNull;
import com.welbenex.ecs.exception.EcProgramResources;
import com.welbenex.ecs.ezasoket.EzasoketContext;
import com.welbenex.ecs.libcall.CONDITION_CODE;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <code>Context</code> is an anonymous context or environment.  It is
 * useful for discovering the current configuration settings in effect
 * at this point in execution.
 */
public class Context implements IProgramEnvironment, ISpecialNames
{
  // This class has dual purpose, to establish a hierarchy of program
  // invocation information and to provide methods for manipulating and
  // accessing this information.

  // Application return code when program ends
  public static int appReturnCode = 0;
  public static final String LIBCALL_PACKAGE = "com.welbenex.ecs.libcall.";
  public static final String CALL_MESSAGE_VERIFY = "Corrupted class file.  Check for paragraph >64K or bad file transfer.";
  public static final String CALL_MESSAGE_MEMORY = "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB.";
  public static final int CALL_OK = 0;
  public static final int CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE = 1;
  public static final int CALL_FILE_NOT_A_COBOL_PROGRAM = 2;
  public static final int CALL_CORRUPTED_PROGRAM_FILE = 3;
  public static final int CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM = 4;
  public static final int CALL_UNSUPPORTED_OBJECT_CODE_VERSION_NUMBER = 5;
  public static final int CALL_RECURSIVE_CALL_OF_A_PROGRAM = 6;

  public static final int PARAMS_RIGHT_TO_LEFT = 0;
  public static final int PARAMS_LEFT_TO_RIGHT = 1;
  public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLER = 0;
  public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLED = 2;
  public static final int RETURN_CODE_UPDATED_ON_EXIT = 0;
  public static final int RETURN_CODE_NOT_UPDATED_ON_EXIT = 4;

  public static final int NORMAL_LINKING_BEHAVIOR = 0;
  public static final int CALL_RESOLVED_AT_LINK_TIME = 8;
  public static final int OS2_OPTLINK = 16;
  public static final int THUNKED_TO_16_BIT = 32;
  public static final int NT_STDCALL = 64;
  public static final int CC_UNSAFE = 128;

  public static final int THREAD = 256;                // 0x100
  public static final int SESSION = 512;               // 0x200
  public static final int EVENT = 1024;                // 0x400
  public static final int INTRINSIC = 2048;            // 0x800
  public static final int PROGRAM = 4096;              // 0x1000
  public static final int SERVICE = 8192;              // 0x2000
  public static final int EJB_CLIENT = 16384;          // 0x4000
  public static final int COM_CLIENT = 32768;          // 0x8000
  public static final int CICS_CLIENT = 65536;         // 0x10000
  public static final int IMS_CLIENT = 131072;         // 0x20000
  public static final int RPC_CLIENT = 262144;         // 0x40000

  public static final int MAX_THREADS = 128;

  private static final String EXTERNAL_IDENTIFIER_KEY = "*~~*";
  private static final String EXTERNAL_FILE_IDENTIFIER_KEY = "*!!*";

  private static final TreeSet<String> forbidden = new TreeSet<String>(Arrays.asList(
    "abstract", "assert",
    "baseline", "boolean", "break", "byte", "byvalue", "case", "cast", "catch",
    "char", "class", "clone", "", "", "const", "continue", "default",
    "define", "delegate", "destroy", "", "double", "else", "enum",
    "enumerate", "equals", "extends", "false", "", "final",
    "finalize", "finally", "float", "for", "future", "generic", "goto", "",
    "implements", "import", "init", "inner", "instanceof", "int", "interface", "interrupt", "interrupted",
    "join", "", "", "long", "main", "multicast", "native", "new",
    "notify", "null", "operator", "outer", "package", "param", "private",
    "protected", "public", "rest", "resume", "return", "",
    "run", "", "self", "service", "setup", "short",
    "", "sleep", "stackable", "start", "static", "stop", "strictfp",
    "super", "suspend", "switch", "synchronized", "this", "throw", "throws", "transient",
    "true", "", "ubyte", "var", "void", "volatile", "wait", "widefp",
    "while", "", ""
    ));

  private static final TreeSet<String> libcall = new TreeSet<String>(Arrays.asList(
    "", "", "", "C$ASYNCPOLL", "C$ASYNCRUN", "C$BITMAP", "",
    "C$CALLEDBY", "C$CALLERR", "", "C$CENTURY", "C$CHAIN", "C$CHDIR",
    "C$CLEARDEVELOPMENTMODE", "", "C$DELAY",
    "C$DELETE", "C$EXCEPINFO", "C$FILEINFO", "C$FILESYS", "C$FORGET", "C$FULLNAME", "",
    "C$GETENV", "C$GETEVENTDATA", "C$GETEVENTPARAM", "C$GETLASTFILENAME", "C$GETLASTFILEOP",
    "C$GETRMINFO", "C$GETSYN", "C$GETSYSINFO", "", "C$JUSTIFY", "C$KEYMAP", "C$KEYPROGRESS",
    "C$LOCALPRINT", "C$LOCKPID", "C$MAKEDIR", "C$MBAR", "", "C$MEMORYALLOCATE", "C$MEMORYDEALLOCATE",
    "C$NARG", "C$OPENSAVEBOX", "C$OSLOCKINFO", "C$PARAMSIZE", "C$PLAYSOUND",
    "C$RBMENU","C$RECOVER", "C$RERR","C$RERRNAME","C$RESOURCE", "", "C$SBAR",
    "", "", "C$SETDEVELOPMENTMODE", "C$SETENV", "C$SETEVENTDATA", "C$SETEVENTPARAM", "C$SETSYN", "C$SHOW",
    "C$SHOWARGS", "C$SLEEP", "C$SYSTEM", "C$TBAR", "C$TBAREN", "C$TBARSEQ", "C$TITLE",
    "C$TOLOWER", "C$TOUPPER", "", "", "", "", "CBL_CHANGE_DIR",
    "CBL_CHECK_FILE_EXIST", "CBL_CLOSE_FILE", "CBL_COPY_FILE", "CBL_CREATE_DIR",
    "CBL_CREATE_FILE", "CBL_DELETE_DIR", "CBL_DELETE_FILE", "", "CBL_ERROR_PROC",
    "CBL_EXIT_PROC", "CBL_FLUSH_FILE", "", "", "CBL_GET_PROGRAM_INFO", "",
    "CBL_JOIN_FILENAME", "CBL_LOCATE_FILE", "", "CBL_OPEN_FILE", "", "CBL_READ_DIR",
    "CBL_READ_FILE", "CBL_RENAME_FILE", "CBL_TOLOWER", "CBL_TOUPPER", "CBL_WRITE_FILE", "", "",
    "CICSEXTERNALCALL", "CONDITION_CODE", "DBNTRY", "DISPLAY", "DSNTIAR", "", "",
    "EZACIC08", "EZASOKET", "", "HH", "", "", "LIB", "M$ALLOC", "", "", "", "MQBACK",
    "", "MQCLOSE", "", "MQCONN", "", "", "", "", "MQOPEN", "", "", "", "",
    "P$CHANGEDEVICEMODES", "P$CLEARDIALOG", "P$CLEARDIALOG", "P$CLEARFONT", "P$CLOSE", "P$COMMAND",
    "P$COMPONENTOUT", "P$CONNECTOR", "P$CONNECTORTHICKNESS", "P$DISABLEDIALOG", "P$DISABLEESCAPESEQUENCES",
    "P$DISPLAYDIALOG", "P$DISPLAYDIALOG", "P$DRAWBITMAP", "", "P$DRAWLINE", "P$DRAWOVAL", "P$EJECT", "P$ENABLEDIALOG", "P$ENABLEESCAPESEQUENCES",
    "P$GETDEVICECAPABILITIES", "P$GETDIALOG", "P$GETHANDLE", "P$GETPOSITION", "P$GETPRINTERINFO",
    "P$GETTEXTEXTENT", "P$GETTEXTMETRICS", "P$GETTEXTPOSITION", "P$LINETO", "P$MOVETO", "", "P$SETBOTTOMMARGIN", "P$SETBOXSHADE",
    "P$SETDEFAULTALIGNMENT", "P$SETDEFAULTMODE", "P$SETDEFAULTUNITS", "P$SETDIALOG", "P$SETDRIVER",
    "P$SETFONT", "P$SETHANDLE", "P$SETLEFTMARGIN", "P$SETLINEEXTENDMODE", "P$SETPAINTMODE", "P$SETPEN",
    "P$SETPITCH", "P$SETPOSITION", "P$SETRAWMODE", "P$SETTABSTOPS", "P$SETTEXTCOLOR",
    "P$SETTEXTPOSITION", "P$SETTOPMARGIN", "P$TEXTOUT",
    "RENAME", "SYSTEM",
    "WIN$PRINTER", "WIN$VERSION", "WIN$PLAYSOUND",
    "W$BITMAP", "", "W$FORGET", "", "", "", "W$MESSAGEBOX", "W$MOUSE", "W$PALETTE", "W$TEXTSIZE",
    "W$WINHELP",
    "_CODESET"));

  private static final String FILES_KEY = ".files.";

  private static final Map<String,Class<?>> stringToClassMap = new Hashtable<String,Class<?>>();
  // cache the recently seen names and their classes

  static final Map<String,Object> instancesLoadMap = new Hashtable<String,Object>();
  // cache the recently seen names and their objects

  private static final Numeric performResult = new Numeric( 1 );

  static final Vector<Integer> uniqueThreadNumbers = new Vector<Integer>( 32 );
  // thread ids that have been returned to the pool and can be reused

  static final Map<String,String> quickMatch = new Hashtable<String,String>();
  // maps requested program names to the class names that resolved them
  static final Map<String,Class<?>> classesLoad = new Hashtable<String,Class<?>>();
  // used by getInstance to speed up loading runtime classes

  static final Map<String,MPEIntrinsic> mpeIntrinsics = new Hashtable<String,MPEIntrinsic>();

  /** Highest unique thread number allocated.  Initially 1. */
  static int highestAllocatedUnique = 1;

  private static boolean isOnAS400;
  private static boolean checkedForAS400;
  private static String codeSuffix;
  private static boolean codeSuffixIsAcu;
  private static boolean supportsCodeMapping;
  private static int codeCase;

  /**
   * The DEFSYS parameter is used by the ACCEPT/DISPLAY splitting
   * support so that an unadorned ACCEPT or DISPLAY operation
   * has the appropriate meaning.
   */
  private static boolean defsys;

  private static Map<String,Class<?>> contextCallClasses = new Hashtable<String,Class<?>>();

  /* Incoming data */

  private static Variable SHIFT_OUT;
  private static Variable SHIFT_IN;
  private static Variable SORT_CONTROL;
  private static Variable SORT_MESSAGE;
  private static Binary SORT_CORE_SIZE;
  private static Binary SORT_FILE_SIZE;
  private static Binary SORT_MODE_SIZE;
  private static Binary SORT_RETURN;
  private static Binary TALLY;

  private Map<String,Object> programContextInSession;
  private static Map<String,Object> globalExternalIdentifiers = new Hashtable<String,Object>();
  private Map<String,Object> externalIdentifiers;
  private Map<String,Object> externalFileIdentifiers;
  protected Context parent;
  protected Object program;
  protected String programName;
  protected boolean entryPointsDeclared;
  private Object transactionEnvironment;      // if non-null, this is the EtpTranEnv
  private Hashtable<String,Object> jmsConnections;
  private Object currentJmsConnection;
  private SqlContext sqlContext;
  private EzasoketContext ezasoketContext;

  @Override
  public EzasoketContext getEzasoketContext()
  {
    if (LogSetup.IS_LOGGING)
      LogSetup.LOGGER.finer("ezasoketContext=" + ezasoketContext + ".");

    return ezasoketContext != null ? ezasoketContext : (ezasoketContext = new EzasoketContext());
  }

  public SqlContext getExistingSqlContext()
  {
    if (LogSetup.IS_LOGGING)
      LogSetup.LOGGER.finer("sqlContext=" + sqlContext + ".");

    return sqlContext != null ? sqlContext : null;
  }

  public SqlContext getSqlContext()
  {
    if (LogSetup.IS_LOGGING)
      LogSetup.LOGGER.finer("sqlContext=" + sqlContext + ".");

    return sqlContext != null ? sqlContext : (sqlContext = new SqlContext());
  }

  /**
   * Define the connection used by the EXEC SQL statement.
   * 
   * @param connectionName The name of the connection, or null for the default connection.
   * @param con The strongly-typed connection object as defined in java.

   * @throws SQLException When driver manager gets an error getting connection
   */
  public void setSqlConnection(String connectionName, Connection con) throws SQLException
  {
    if (connectionName != null)
      getSqlContext().connect(connectionName, con, null, null, null, null);

    else setSqlConnection(con);
  }

  /**
   * Define the connection used by the EXEC SQL statement.
   * 
   * @param con The strongly-typed connection object as defined in java.

   * @throws SQLException When driver manager gets an error getting connection
   */
  public void setSqlConnection(Connection con) throws SQLException
  {
    getSqlContext().setConnection(con);
  }

  /**
   * Obtain the connection used by the EXEC SQL statement.
   * 
   * @return The strongly-typed connection object as defined in java.sql.Connection or null if not connected
   */
  public Connection getSqlConnection()
  {
    try
    {
      return getSqlContext().getConnection();
    }
    catch(Exception e)
    {
      if (LogSetup.IS_LOGGING_INFO)
        LogSetup.LOGGER.info("catch(Exception e) " + e.getMessage());

      return null;
    }
  }

  /**
   * Obtain the defaults sqldriver setting.
   * 
   * @return The defaults sqldriver setting as a string.
   */
  public String getDefaultSqlDriver()
  {
    return getParameter("sqldriver") == null ? "" : getParameter("sqldriver");
  }

  /**
   * Determine the ThreadQueue object that is going to be used to run a particular
   * invocation of a program.
   */
  public ThreadQueue getAssociatedThreadQueue()
  {
    if (associatedThread == null)
      associatedThread = new ThreadQueue(null, (Runnable) program, programName);

    return associatedThread;
  }

  private boolean programIsCalled;
  private ThreadQueue associatedThread;

  private int entryParagraph;
  /**
   * The paragraph where execution of a PROGRAM-ID method commences.  This is
   * an internal method, and is set prior to running the entry.  This should
   * not be used by any user application.
   */
  public final int getEntryParagraph() {return entryParagraph;}

  /**
   * Identify a change in the paragraph where PROGRAM-ID execution commences.  This is
   * an internal method, and is set from within the program, but outside of any
   * paragraph invocation code.  This should not be used by any user application.
   *
   * @param value The number of the paragraph (entry #) where execution is
   *             ready to start.
   */
  public void setEntryParagraph( int value ) {entryParagraph = value;}

  private Throwable lastThrowable;
  private Throwable exceptionObject;

  private ClassLoader classLoader;
  private boolean classLoaderDiscovered;

  protected ClassLoader getClassLoader()
  {
    if (classLoaderDiscovered)
      return classLoader;

    try
    {
      if( program == null )
        return classLoader = getClass().getClassLoader();

      synchronized( program )
      {
        classLoaderDiscovered = true;
        classLoader = program.getClass().getClassLoader();
      }

      return classLoader;
    }

    catch( Exception t )
    {
      try
      {
        return classLoader = getClass().getClassLoader();
      }

      catch( Exception t2 ){}
    }

    classLoaderDiscovered = true;
    return classLoader = null;
  }

  protected Class<?> forName( String name )
  throws ClassNotFoundException, LinkageError
  {
    try
    {
      return Class.forName( name, false, getClassLoader() );
    }

    catch( NoSuchMethodError noSuchMethodError )
    {
      return Class.forName( name );
    }
  }

  /**
   * Obtain the Throwable object from the last thrown exception.
   */
  public Throwable getThrowable()
  {
    return lastThrowable;
  }

  /**
   * Obtain the Throwable object from the last thrown exception.
   */
  public Object getThrowableObject()
  {
    return lastThrowable;
  }

  /**
   * Insert a Throwable object into the context.
   */
  public void setThrowable( Throwable t )
  {
    lastThrowable = t;

    CobolException.dumpCobolStack( t );
    t.printStackTrace();
  }

  /**
   * Insert a Throwable object into the context.  Only the name "last"
   * stores the object.
   */
  public void setThrowable( String name, Throwable t )
  {
    if( name.equalsIgnoreCase("last") )
      lastThrowable = t;

    CobolException.dumpCobolStack( t );
    t.printStackTrace();
  }

  /**
   * Obtain a previously-stored Throwable object.  Only the name "last"
   * returns a value.
   */
  public Throwable getThrowable(String name)
  {
    if( name.equalsIgnoreCase("last") )
      return lastThrowable;

    return null;
  }

  /**
   * Obtain the last (most recent) unhandled exception object possibly in the
   * process of being propogated.
   */
  public Throwable getExceptionObject()
  {
    return exceptionObject;
  }

  /**
   * Insert an exception object into the stream.
   */
  public void setExceptionObject(Throwable t)
  {
    exceptionObject = t;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean openFailure( boolean enable )
  {
    if( !enable )
      enable = isParameter( "DIALOG.OPENFAIL" );

    if( enable )
      return openFailure();

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.open_failure" or to the default "Error opening file".
   */
  public boolean openFailure()
  {
    return openFailure( (String) null );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.  The potential
   * message text modifier is set using the resource "dialog.open_failure" or to
   * the default "Error opening file".
   */
  public boolean openFailure( boolean enable, String message )
  {
    if( !enable )
      enable = isParameter( "DIALOG.OPENFAIL" );

    if( enable )
      return openFailure( message );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.open_failure" or the supplied message text modifier the
   * default "Error opening file".
   */
  public boolean openFailure( String message )
  {
    if( message == null )
    try
    {
      message = ResourceManager.get( "dialog.open_failure", "Error opening file" );
    }

    catch( Exception formingErrorMessage ){message = "Error opening file";}

    if( transactionEnvironment != null ) CobolException.runtimeError( message, null );

    else
    try
    {
      CobolException.runtimeError( message, null );
    }

    catch( Exception anyException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception anyException)");
        anyException.printStackTrace();
      }

      return true;
    }

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.  The potential
   * message text modifier is set using the resource "dialog.open_failure" or the
   * supplied message text modifier the default "Error opening file".
   */
  public boolean openFailure( boolean enable, Object object )
  {
    if( !enable )
      enable = isParameter( "DIALOG.OPENFAIL" );

    if( enable )
      return openFailure( object );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.open_failure" or the supplied message text modifier the
   * default "Error opening file".
   */
  public boolean openFailure( Object object )
  {
    String message;

    try
    {
      message =
        ResourceManager.get( "dialog.open_failure", "Error opening file" );

      if( object != null )
        message = message + " " + object;
    }

    catch( Exception formingErrorMessage ){message = "Error opening file";}

    return openFailure( message );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.  The potential
   * message text modifier is set using the resource "dialog.open_failure" or the
   * supplied message text modifier the default "Error opening file".
   */
  public boolean openFailure( boolean enable, basicFile file )
  {
    if( !enable )
      enable = isParameter( "DIALOG.OPENFAIL" );

    if( enable )
      return openFailure( file );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.open_failure" followed by the file name, or to the
   * default "Error opening file".
   */
  public boolean openFailure( basicFile file )
  {
    String message;

    try
    {
      message =
        ResourceManager.get( "dialog.open_failure", "Error opening file" );

      if( file != null )
        message = message + " '" + file.getFilename() + "'";
    }

    catch( Exception formingErrorMessage ){message = "Error opening file";}

    return openFailure( message );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean callFailure( boolean enable, ProcedurePointer procPointer )
  {
    if( !enable )
      enable = isParameter( "DIALOG.CALLFAIL" );

    String lProgramName = procPointer.getName();
    if( enable )
      return callFailure( lProgramName );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR FILENAME, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean callFailure( boolean enable, String calledProgramName )
  {
    if( !enable )
      enable = isParameter( "DIALOG.CALLFAIL" );

    if( enable )
      return callFailure( calledProgramName );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.error_calling" or to the default "Error calling".
   */
  public boolean callFailure( String calledProgramName )
  {
    return callFailure( lastThrowable, calledProgramName );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean callFailure( boolean enable, String calledProgramName, String message )
  {
    if( !enable )
      enable = isParameter( "DIALOG.CALLFAIL" );

    if( enable )
      return callFailure( calledProgramName, message );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.error_calling" or the supplied message text modifier and the
   * default text "Error calling".
   */
  public boolean callFailure( String calledProgramName, String message )
  {
    return callFailure( lastThrowable, calledProgramName, message );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean callFailure( boolean enable, Throwable exception, String calledProgramName )
  {
    if( !enable )
      enable = isParameter( "DIALOG.CALLFAIL" );

    if( enable )
      return callFailure( exception, calledProgramName );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.error_calling" or the supplied message text modifier and the
   * default text "Error calling".
   */
  public boolean callFailure( Throwable exception, String calledProgramName )
  {
    return callFailure( exception, calledProgramName, null );
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it if 'enable' parameter is true.  If true, always invoke it.
   */
  public boolean callFailure(
    boolean enable, Throwable throwable, String calledProgramName, String message
  )
  {
    if( !enable )
      enable = isParameter( "DIALOG.CALLFAIL" );

    if( enable )
      return callFailure( throwable, calledProgramName, message );

    return false;
  }

  /**
   * If currently performing a USE PROCEDURE AFTER EXCEPTION/ERROR PROGRAM, invoke
   * it.  Always invoke it.  The potential message text modifier is set using the
   * resource "dialog.error_calling" or the supplied message text modifier and the
   * default text "Error calling".
   */
  public boolean callFailure( Throwable throwable, String calledProgramName, String message )
  {
    if( calledProgramName == null )
      calledProgramName = "COBOL Program";

    if( message == null )
      message =
        ResourceManager.get( "dialog.error_calling", "Error calling" ) +
        " '" + calledProgramName + "'";

    if( throwable instanceof IPCException )
    {
      IPCException ipcException = (IPCException) throwable;
      String ipcMessage = ipcException.getMessage();

      if( ipcMessage != null )
        message = message + ": " + ipcMessage;

      Throwable nestedException = ipcException.getIPCException();

      if( nestedException != null )
        throwable = nestedException;
    }

    if( transactionEnvironment != null ) CobolException.runtimeError( message, throwable );

    else
    try
    {
      CobolException.runtimeError( message, throwable );
    }

    catch( Exception anyException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception anyException)");
        anyException.printStackTrace();
      }

      return true;
    }

    return false;
  }

  private int currentThread = -1;
  private String packageName;

  /**
   * Return the current thread number.  Every thread has a number associated
   * with it.  The numbers can be reused by ending one thread, and then starting
   * another.
   * @return The thread number.
   */
  public int getCurrentThread() { return currentThread; }

  /**
   * Set the current thread number.  Every thread has a number associated
   * with it.  The numbers can be reused by ending one thread, and then starting
   * another.
   */
  public void setCurrentThread( int value ){currentThread = value;}

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();

    try
    {
      String linesep = System.getProperty( "line.separator" );
      if( linesep == null ) linesep = "\n";

      result.append( linesep ).append( linesep );
      if( programIsCalled )
        result.append( "PROGRAM IS CALLED SUBPROGRAM" ).append( linesep );

      if( returnCode != null )
        result.append( "RETURN-CODE = " ).
          append( returnCode.toInt() ).append( linesep );

      if( conditionCode != null )
        result.append( "CONDITION-CODE = " ).
          append( conditionCode.toInt() ).append( linesep );

      try
      {
        if( eventData != null && !eventData.equals("") )
          result.append( "EVENT DATA = {" ).append( eventData ).append( "}" ).append( linesep );

        if( eventObject != null )
          result.append( "EVENT OBJECT = {" ).append( eventObject ).append( "}" ).append( linesep );
      }

      catch( Exception eventException)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception eventException)");
          eventException.printStackTrace();
        }
      }

      if( xmlCode != null )
        result.append( "XML-CODE: " ).
          append( xmlCode.toInt() ).append( linesep );

      if( xmlEvent != null )
        result.append( "XML-EVENT: '" ).append( xmlEvent ).append( '\'' ).append( linesep );

      if( xmlText != null )
        result.append( "XML-TEXT: '" ).append( xmlText ).append( '\'' ).append( linesep );

      if( xmlNText != null )
        result.append( "XML-NTEXT: " ).
          append( xmlNText ).append( '\'' ).append( linesep );

      result.append( linesep );
      if( shr != null )
        result.append( "HAS SHARED-STORAGE SECTION" ).append( linesep );

      if( fil != null )
        result.append( "HAS FILE SECTION" ).append( linesep );

      if( wrk != null || wrks != null )
        result.append( "HAS WORKING-STORAGE SECTION" ).append( linesep );

      if( scr != null )
        result.append( "HAS SCREEN SECTION" ).append( linesep );

      if( lcl != null )
        result.append( "HAS LOCAL-STORAGE SECTION" ).append( linesep );

      if( lnk != null || lnks != null )
        result.append( "HAS LINKAGE SECTION" ).append( linesep );

      if( cns != null )
        result.append( "HAS CONSTANT SECTION" ).append( linesep );
    }

    catch ( Exception e )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }

    return result.toString();
  }

  public Context()
  {
    this( null, "default", null );
  }

  public Context( String calledProgramName )
  {
    this( null, calledProgramName, null );
  }

  public Context( Context baseContext )
  {
    this( baseContext, baseContext.programName, baseContext.program );
  }

  public Context( Context baseContext, String calledProgramName )
  {
    this( baseContext, calledProgramName, baseContext.program );
  }

  public Context(
    Context baseContext, String calledProgramName, Object calledProgram
  )
  {
    populateFromParent( baseContext, calledProgramName, calledProgram );
  }

  public void populateFromParent( Context baseContext )
  {
    populateFromParent( baseContext, baseContext.programName, baseContext.program );
  }

  public void populateFromParent(
    Context baseContext, String calledProgramName, Object calledProgram
  )
  {
    program = calledProgram;

    // Basic parameter section
    if( baseContext != null )
    {
      returnCode = baseContext.returnCode;
      programIsCalled = baseContext.programIsCalled;
      programContextInSession = baseContext.programContextInSession;
      externalFileIdentifiers = baseContext.externalFileIdentifiers;
      setParent( baseContext );
      packageName = baseContext.packageName;
      sqlContext = baseContext.sqlContext;
      entryPointsDeclared = baseContext.entryPointsDeclared;
      lnkPointerMemory = baseContext.lnkPointerMemory;
      lnkArrayTable = baseContext.lnkArrayTable;
      shr = baseContext.shr;
      shrTable = baseContext.shrTable;
      fil = baseContext.fil;
      filTable = baseContext.filTable;
      wrk = baseContext.wrk;
      wrkTable = baseContext.wrkTable;
      cns = baseContext.cns;
      cnsTable = baseContext.cnsTable;
      scr = baseContext.scr;
      scrTable = baseContext.scrTable;
      cmn = baseContext.cmn;
      cmnTable = baseContext.cmnTable;
      rpt = baseContext.rpt;
      rptTable = baseContext.rptTable;
      lcl = baseContext.lcl;
      lclTable = baseContext.lclTable;
      lnk = baseContext.lnk;
      lnkTable = baseContext.lnkTable;
      wrks = baseContext.wrks;
      wrksTable = baseContext.wrksTable;
      lnks = baseContext.lnks;
      lnksTable = baseContext.lnksTable;
      transactionEnvironment = baseContext.transactionEnvironment;
      if( transactionEnvironment != null )
        RuntimeEnvironment.setGlobalParameter( "JVM-ERROR-EXIT", "0" );

      if( calledProgramName == null ) programName = baseContext.programName;

      else programName = calledProgramName;
    }

    else
    {
      programName = calledProgramName;
      programContextInSession = new Hashtable<String,Object>();
      externalFileIdentifiers = new Hashtable<String,Object>();
      returnCode = new Display( "99999", "0" );
    }

    resolveTransactionEnvironmentSqlConnection();

    handleVariable = new Numeric( "9(10)", Integer.toString( hashCode() ) );
  }

  public void setupContext(
    Context baseContext, String calledProgramName, Object calledProgram
  )
  {
    program = calledProgram;

    // Basic parameter section
    if( baseContext != null )
    {
      returnCode = baseContext.returnCode;
      programIsCalled = baseContext.programIsCalled;
      programContextInSession = baseContext.programContextInSession;
      externalFileIdentifiers = baseContext.externalFileIdentifiers;
      if( baseContext != this ) setParent( baseContext );
      sqlContext = baseContext.sqlContext;
      entryPointsDeclared = baseContext.entryPointsDeclared;
      lnkPointerMemory = baseContext.lnkPointerMemory;
      lnkArrayTable = baseContext.lnkArrayTable;
      shr = baseContext.shr;
      shrTable = baseContext.shrTable;
      fil = baseContext.fil;
      filTable = baseContext.filTable;
      wrk = baseContext.wrk;
      wrkTable = baseContext.wrkTable;
      cns = baseContext.cns;
      cnsTable = baseContext.cnsTable;
      scr = baseContext.scr;
      scrTable = baseContext.scrTable;
      cmn = baseContext.cmn;
      cmnTable = baseContext.cmnTable;
      rpt = baseContext.rpt;
      rptTable = baseContext.rptTable;
      lcl = baseContext.lcl;
      lclTable = baseContext.lclTable;
      lnk = baseContext.lnk;
      lnkTable = baseContext.lnkTable;
      wrks = baseContext.wrks;
      wrksTable = baseContext.wrksTable;
      lnks = baseContext.lnks;
      lnksTable = baseContext.lnksTable;
      transactionEnvironment = baseContext.transactionEnvironment;
      if( transactionEnvironment != null )
        RuntimeEnvironment.setGlobalParameter( "JVM-ERROR-EXIT", "0" );

      if( calledProgramName == null ) programName = baseContext.programName;

      else programName = calledProgramName;
    }

    else
    {
      programName = calledProgramName;
      programIsCalled = false;
      programContextInSession = new Hashtable<String,Object>();
      externalFileIdentifiers = new Hashtable<String,Object>();
      setParent( null );
    }

    resolveTransactionEnvironmentSqlConnection();
  }

  private void resolveTransactionEnvironmentSqlConnection()
  {
    if( transactionEnvironment != null )
    {
      try
      {
        Connection con =
          ((TransactionEnvironmentLean)
            transactionEnvironment).getSqlConnection( "default" );

        setSqlConnection( "default", con );
      }

      catch( Exception e ) {}
    }
  }

  /**
   * Obtain a new context instance that inherits parameters and
   * the like from the current parameter.
   */
  public Context create( Context context )
  {
    return new Context( context );
  }

  /**
   * Obtain a new context instance that does not inherit values
   * from any other context.
   */
  public Context create()
  {
    return new Context();
  }

  /**
   * Set the package name where the Java class files will execute.
   * Values such as "java.lang" or "java.lang." are both valid.
   */
  public void setPackage(String packageName)
  {
    if( packageName == null ) return;

    if( !packageName.endsWith(".") ) packageName += ".";
    this.packageName = packageName;
  }

  /**
   * Obtain the program object of a parent program.
   * @param name The name of the program, compared by reference.
   * @return The program object or null if no such program.
   */
  public Object program( String name )
  {
    Context find;

    for( find = parent; find != null; find = find.parent )
      if( find.programName == name ) return find.program;

    return null;
  }

  /**
   * Obtain the program object of a parent program.
   * @param name The case-sensitive name of the program.
   * @return The program object or null if no such program.
   */
  public Object programEquals( String name )
  {
    Context find;

    for( find = parent; find != null; find = find.parent )
      if( find.programName.equals(name) ) return find.program;

    return null;
  }

  /**
   * Obtain the program object of a parent program.
   * @param name The case-insensitive name of the program.
   * @return The program object or null if no such program.
   */
  public Object programEqualsIgnoreCase( String name )
  {
    Context find;

    for( find = parent; find != null; find = find.parent )
      if( find.programName.equalsIgnoreCase(name) ) return find.program;

    return null;
  }

  /**
   * Set the transaction environment within this context.  Whenever this value is
   * not null, it indicates that this context is operating in the transactional
   * environment.
   */
  public void setTransactionEnvironment( Object transactionEnvironment )
  {
    this.transactionEnvironment = transactionEnvironment;

    if( transactionEnvironment != null )
      RuntimeEnvironment.setGlobalParameter( "JVM-ERROR-EXIT", "0" );
  }

  /**
   * Obtain the transaction environment within this context.  This will be null
   * unless the operations occur within a transactional context and a value
   * has been established using the setTransactionEnvironment() method.
   */
  public Object getTransactionEnvironment()
  {
    return transactionEnvironment;
  }

  /**
   * Determine if the current program is executing in a Transaction API
   * environment.
   * 
   * @return True if we are in a Transaction API environment, false otherwise.
   */
  @Override
  public boolean isExecutingInTransactionEnvironment()
  {
    return transactionEnvironment != null;
  }

  /**
   * Obtain the current program.
   */
  public Object getProgram()
  {
    return program;
  }

  /**
   * Identifies whether the current context is a CALLED subprogram.
   * @return True if the program has been called.
   */
  public boolean isProgramCalled() {return programIsCalled;}

  /**
   * Mark the current context as a called context.
   * (It is now possible to execute GOBACK rather than STOP RUN.)
   */
  public void setProgramCalled(boolean state) {programIsCalled = state;}

  /**
   * Mark the current context as a called context.
   * (It is now possible to execute GOBACK rather than STOP RUN.)
   */
  public void setProgramCalled() {programIsCalled = true;}

  public Context defaultThread()
  {
    lcl = null;
    lclTable = null;
    return this;
  }

  public Context defaultInvoke()
  {
    lcl = null;
    lclTable = null;
    return this;
  }

  public Context defaultSession()
  {
    fil = null;
    filTable = null;
    wrk = null;
    wrkTable = null;
    cns = null;
    cnsTable = null;
    scr = null;
    scrTable = null;
    cmn = null;
    cmnTable = null;
    rpt = null;
    rptTable = null;
    lcl = null;
    lclTable = null;
    lnk = null;
    lnkTable = null;
    wrks = null;
    wrksTable = null;
    lnks = null;
    lnksTable = null;
    return this;
  }

  public Context defaultData()
  {
    lnkPointerMemory = null;
    lnkArrayTable = null;
    shr = null;
    shrTable = null;
    fil = null;
    filTable = null;
    wrk = null;
    wrkTable = null;
    cns = null;
    cnsTable = null;
    scr = null;
    scrTable = null;
    cmn = null;
    cmnTable = null;
    rpt = null;
    rptTable = null;
    lcl = null;
    lclTable = null;
    lnk = null;
    lnkTable = null;
    wrks = null;
    wrksTable = null;
    lnks = null;
    lnksTable = null;

    return this;
  }

  public Context defaultCall()
  {
    // when a CALL happens, it is by default the same as invoke.
    lcl = null;
    lclTable = null;
    return this;
  }

  public Context defaultRecursive()
  {
    // a recursive CALL is by default the same as invoke.
    lcl = null;
    lclTable = null;
    return this;
  }

  /**
   * Obtain the name of the current program.
   */
  public String getProgramName()
  {
    return programName;
  }

  /**
   * Specify the parent context.
   */
  public void setParent( Context parent )
  {
    this.parent = parent;
  }

  /**
   * Identify the environment that is active when the current program starts.
   */
  public Context getParent()
  {
    return parent;
  }

  /**
   * Identify the ancestor with the specified hash code.
   */
  public static Context getAncestorFromHash( Context c, int h )
  {
    if( c == null ) return c;
    if( c.hashCode() == h ) return c;

    return getAncestorFromHash( c.getParent(), h );
  }

  /**
   * Identify the ancestor with the specified program name.
   */
  public static Context getAncestorFromName( Context c, String n )
  {
    if( c == null ) return c;
    if( c.getProgramName().equalsIgnoreCase(n) ) return c;

    return getAncestorFromName( c.getParent(), n );
  }

  /**
   * Retrieve a "-D" parameter stored in the runtime environment.
   * @param name The case-sensitive name of the parameter
   */
  public String getParameter( String name )
  {
    return RuntimeEnvironment.getGlobalParameter( name );
  }

  /**
   * Retrieve the value of the command-line parameter with the specified
   * number.
   * @param number The number of the parameter
   */
  public String getParameter( int number )
  {
    return RuntimeEnvironment.getGlobalRuntimeEnvironment().
      getParameter( number );
  }

  private void setParameterInternal( String name, String value )
  {
    currentEnvironmentName = name;
    currentEnvironmentValue = value;

    if( name != null )
    {
      if( name.startsWith("log.") )
        setLogging( name.substring(4), value );

      String normalizedName = name.toUpperCase().replace( '_', '-' );
      if( "CODE-MAPPING".equals( normalizedName ) )
        supportsCodeMapping = RuntimeEnvironment.isParameterValue( value );

      if( "CODE-SUFFIX".equals( normalizedName ) )
      {
        codeSuffix = value;
        if( codeSuffix != null && codeSuffix.length() > 0 )
        {
          if( codeSuffix.charAt( 0 ) != '.' )
            codeSuffix = "." + codeSuffix;

          codeSuffixIsAcu = codeSuffix.equalsIgnoreCase( "" );
        }

        else codeSuffixIsAcu = false;
      }

      if( "CODE-CASE".equals( normalizedName ) )
      {
        if( value != null )
          codeCase = ConvertData.parseInt( value );

        else codeCase = 0;
      }
    }

    RuntimeEnvironment.setGlobalParameter( name, value );
  }

  /**
   * Set a "-D" parameter stored in the runtime environment.  Note that
   * the name and values are case sensitive.
   */
  public void setParameter( String name, String value )
  {
    if( name != null ) name = name.trim();
    if( value != null ) value = value.trim();

    try  // this might fail from security restrictions
    {
      Properties p = System.getProperties();
      if( value != null )
        p.put( name, value );
      else
        p.remove( name );
    }

    catch( Exception securityException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal( name, value );

    Variable.reconfig();
  }

  /**
   * Test if a "-D" parameter stored in the runtime environment has a
   * value that indicates true.
   */
  public boolean isParameter( String name )
  {
    String value = getParameter( name );

    return RuntimeEnvironment.isParameterValue( value );
  }

  /**
   * Set an environment setting within the local scope
   */
  public void setEnvironment( String name, String value )
  {
    if( name != null ) name = name.trim();
    if( value != null ) value = value.trim();

    try  // this might fail from security restrictions
    {
      Properties p = System.getProperties();
      if( value != null )
        p.put( name, value );
      else
        p.remove( name );
    }

    catch( Exception securityException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal( name, value );
  }

  /**
   * True if the current context can run nested programs as threads.
   */
  public boolean canThread()
  {
    return transactionEnvironment == null;
  }

  /**
   * True if the current context can run as a session.
   */
  public boolean canSession()
  {
    return transactionEnvironment == null;
  }

  /**
   * True if the current context can be called.
   */
  public boolean canCall()
  {
    return true;
  }

  /**
   * True if the current context can be cancelled.
   */
  public boolean canCancel()
  {
    return true;
  }

  /**
   * True if the current context has unrestricted ability to exit.
   */
  public boolean canExit()
  {
    return transactionEnvironment == null;
  }

  private Section shr;
  private Section fil;
  private Section wrk;
  private Section cns;
  private Section scr;
  private Section cmn;
  private Section rpt;
  private Section lcl;
  private Section lnk;
  private Section prc;

  private Vector<Section> wrks;
  private Vector<Section> lnks;

  public Section getShr()
  {
    return shr;
  }

  public Section getFil()
  {
    return fil;
  }

  public Section getWrk()
  {
    return wrk;
  }

  public Section getCns()
  {
    return cns;
  }

  public Section getScr()
  {
    return scr;
  }

  public Section getCmn()
  {
    return cmn;
  }

  public Section getRpt()
  {
    return rpt;
  }

  public Section getLcl()
  {
    return lcl;
  }

  public Section getLnk()
  {
    return lnk;
  }

  public Section getPrc()
  {
    return prc;
  }

  public Section getWrk( int n )
  {
    if( wrks == null || wrks.size() < n + 1 ) return null;

    return wrks.get( n );
  }

  public Section getLnk( int n )
  {
    if( lnks == null || lnks.size() < n + 1 ) return null;

    return lnks.get( n );
  }

  public void setShr( Section val )
  {
    shr = val;
  }

  public void setFil( Section val )
  {
    fil = val;
  }

  public void setWrk( Section val )
  {
    wrk = val;
  }

  public void setCns( Section val )
  {
    cns = val;
  }

  public void setScr( Section val )
  {
    scr = val;
  }

  public void setCmn( Section val )
  {
    cmn = val;
  }

  public void setRpt( Section val )
  {
    rpt = val;
  }

  public void setLcl( Section val )
  {
    lcl = val;
  }

  public void setLnk( Section val )
  {
    lnk = val;
  }

  public void setPrc( Section val )
  {
    prc = val;
  }

  public void setWrk( Section val, int n )
  {
    if( wrks == null ) wrks = new Vector<Section>();
    if( wrks.size() < n + 1 ) wrks.setSize( n + 64 );

    wrks.set(n, val);
  }

  public void setLnk( Section val, int n )
  {
    if( lnks == null ) lnks = new Vector<Section>();
    if( lnks.size() < n + 1 ) lnks.setSize( n + 64 );

    lnks.set(n, val);
  }

  public void fillShr( Section val )
  {
    if( shr == null ) setShr( val );
  }

  public void fillFil( Section val )
  {
    if( fil == null ) setFil( val );
  }

  public void fillWrk( Section val )
  {
    if( wrk == null ) setWrk( val );
  }

  public void fillCns( Section val )
  {
    if( cns == null ) setCns( val );
  }

  public void fillScr( Section val )
  {
    if( scr == null ) setScr( val );
  }

  public void fillCmn( Section val )
  {
    if( cmn == null ) setCmn( val );
  }

  public void fillRpt( Section val )
  {
    if( rpt == null ) setRpt( val );
  }

  public void fillLcl( Section val )
  {
    if( lcl == null ) setLcl( val );
  }

  public void fillLnk( Section val )
  {
    if( lnk == null ) setLnk( val );
  }

  public void fillWrk( Section val, int n )
  {
    if( wrks == null || wrks.size() < n + 1 || wrks.get(n) == null )
      setWrk( val, n );
  }

  public void fillLnk( Section val, int n )
  {
    if( lnks == null || lnks.size() < n + 1 || lnks.get(n) == null )
      setLnk( val, n );
  }

  public boolean isShr()
  {
    return shr != null;
  }

  public boolean isFil()
  {
    return fil != null;
  }

  public boolean isWrk()
  {
    return wrk != null;
  }

  public boolean isCns()
  {
    return cns != null;
  }

  public boolean isScr()
  {
    return scr != null;
  }

  public boolean isCmn()
  {
    return cmn != null;
  }

  public boolean isRpt()
  {
    return rpt != null;
  }

  public boolean isLcl()
  {
    return lcl != null;
  }

  public boolean isLnk()
  {
    return lnk != null;
  }

  public boolean isWrk( int n ){return wrks.get( n ) != null;}

  public boolean isLnk( int n ){return lnks.get( n ) != null;}

  private Hashtable<String,Object> shrTable;
  private Hashtable<String,Object> filTable;
  private Hashtable<String,Object> wrkTable;
  private Hashtable<String,Object> cnsTable;
  private Hashtable<String,Object> scrTable;
  private Hashtable<String,Object> cmnTable;
  private Hashtable<String,Object> rptTable;
  private Hashtable<String,Object> lclTable;
  private Hashtable<String,Object> lnkTable;

  private Map<Object,Object> lnkArrayTable;
  private String lnkPointerMemory;

  private Vector<Hashtable<String,Object>> wrksTable;
  private Vector<Hashtable<String,Object>> lnksTable;

  /**
   * Obtain the table of arrays that are sub-arrays of LINKAGE SECTION arrays.
   */
  public Map<Object,Object> getlnkArrayTable()
  {
    if( lnkArrayTable != null ) return lnkArrayTable;

    lnkArrayTable = new HashMap<Object,Object>();
    return lnkArrayTable;
  }

  /**
   * Obtain the LINKAGE SECTION pointer memory string.
   */
  public String getlnkPointerMemory()
  {
    if( lnkPointerMemory != null ) return lnkPointerMemory;

    lnkPointerMemory = "";
    return lnkPointerMemory;
  }

  /**
   * Obtain the hash table used to maintain shared-storage section properties.
   */
  public Hashtable<String,Object> getShrData()
  {
    if( shrTable != null ) return shrTable;

    shrTable = new Hashtable<String,Object>();
    return shrTable;
  }

  /**
   * Obtain the hash table used to maintain file section properties.
   */
  public Hashtable<String,Object> getFilData()
  {
    if( filTable != null ) return filTable;

    filTable = new Hashtable<String,Object>();
    return filTable;
  }

  /**
   * Obtain the hashtable used to maintain working-storage section properties.
   */
  public Hashtable<String,Object> getWrkData()
  {
    if( wrkTable != null ) return wrkTable;

    wrkTable = new Hashtable<String,Object>();
    return wrkTable;
  }

  /**
   * Obtain the hash table used to maintain constant section properties.
   */
  public Hashtable<String,Object> getCnsData()
  {
    if( cnsTable != null ) return cnsTable;

    cnsTable = new Hashtable<String,Object>();
    return cnsTable;
  }

  /**
   * Obtain the hash table used to maintain screen section properties.
   */
  public Hashtable<String,Object> getScrData()
  {
    if( scrTable != null ) return scrTable;

    scrTable = new Hashtable<String,Object>();
    return scrTable;
  }

  /**
   * Obtain the hash table used to maintain common section properties.
   */
  public Hashtable<String,Object> getCmnData()
  {
    if( cmnTable != null ) return cmnTable;

    cmnTable = new Hashtable<String,Object>();
    return cmnTable;
  }

  /**
   * Obtain the hash table used to maintain report section properties.
   */
  public Hashtable<String,Object> getRptData()
  {
    if( rptTable != null ) return rptTable;

    rptTable = new Hashtable<String,Object>();
    return rptTable;
  }

  /**
   * Obtain the hash table used to maintain local-storage section properties.
   */
  public Hashtable<String,Object> getLclData()
  {
    if( lclTable != null ) return lclTable;

    lclTable = new Hashtable<String,Object>();
    return lclTable;
  }

  /**
   * Obtain the hash table used to maintain linkage section properties.
   */
  public Hashtable<String,Object> getLnkData()
  {
    if( lnkTable != null ) return lnkTable;

    lnkTable = new Hashtable<String,Object>();
    return lnkTable;
  }

  /**
   * Obtain the cached hash table used to maintain working-storage
   * section properties at the stipulated offset.
   */
  public Hashtable<String,Object> getWrkData( int n )
  {
    if( wrksTable == null ) wrksTable = new Vector<Hashtable<String,Object>>( n + 64, 64 );
    if( wrksTable.size() < n + 1 ) wrksTable.setSize( n + 64 );
    if( wrksTable.get( n ) == null ) wrksTable.set( n, new Hashtable<String,Object>() );

    return wrksTable.get( n );
  }

  /**
   * Obtain the cached hash table used to maintain linkage section properties.
   */
  public Hashtable<String,Object> getLnkData( int n )
  {
    if( lnksTable == null ) lnksTable = new Vector<Hashtable<String,Object>>( n + 64, 64 );
    if( lnksTable.size() < n + 1 ) lnksTable.setSize( n + 64 );
    if( lnksTable.get( n ) == null ) lnksTable.set( n, new Hashtable<String,Object>() );

    return lnksTable.get( n );
  }

  /**
   * Obtain a value from the shared-storage section properties.
   */
  public Object getShrData( String name )
  {
    return shrTable != null ? shrTable.get( name ) : null;
  }

  /**
   * Obtain a value from the file section properties.
   */
  public Object getFilData( String name )
  {
    return filTable != null ? filTable.get( name ) : null;
  }

  /**
   * Obtain a value from the working-storage section properties.
   */
  public Object getWrkData( String name )
  {
    return wrkTable != null ? wrkTable.get( name ) : null;
  }

  public Object getCnsData( String name )
  {
    return cnsTable != null ? cnsTable.get( name ) : null;
  }

  public Object getScrData( String name )
  {
    return scrTable != null ? scrTable.get( name ) : null;
  }

  public Object getCmnData( String name )
  {
    return cmnTable != null ? cmnTable.get( name ) : null;
  }

  public Object getRptData( String name )
  {
    return rptTable != null ? rptTable.get( name ) : null;
  }

  public Object getLclData( String name )
  {
    return lclTable != null ? lclTable.get( name ) : null;
  }

  public Object getLnkData( String name )
  {
    return lnkTable != null ? lnkTable.get( name ) : null;
  }

  public Object getWrkData( String name, int n )
  {
    if( wrksTable == null || wrksTable.size() < n + 1 || wrksTable.get( n ) == null ) return null;

    return wrksTable.get( n ).get( name );
  }

  public Object getLnkData( String name, int n )
  {
    if( lnksTable == null || lnksTable.size() < n + 1 || lnksTable.get( n ) == null ) return null;

    return lnksTable.get( n ).get( name );
  }

  /**
   * Record an array as a sub-array of a LINKAGE SECTION array.
   */
  public void setlnkArrayTable( Object child, Object parent )
  {
    if( lnkArrayTable == null ) lnkArrayTable = new Hashtable<Object,Object>();

    lnkArrayTable.put( child, parent );
  }

  /**
   * Set the LINKAGE SECTION pointer memory string.
   */
  public void setlnkPointerMemory( String str )
  {
    lnkPointerMemory = str;
  }

  public void setShrData( String name, Object val )
  {
    if( shrTable == null ) shrTable = new Hashtable<String,Object>();

    shrTable.put( name, val );
  }

  public void setFilData( String name, String val )
  {
    if( filTable == null ) filTable = new Hashtable<String,Object>();

    filTable.put( name, val );
  }

  public void setWrkData( String name, String val )
  {
    if( wrkTable == null ) wrkTable = new Hashtable<String,Object>();

    wrkTable.put( name, val );
  }

  public void setCnsData( String name, String val )
  {
    if( cnsTable == null ) cnsTable = new Hashtable<String,Object>();

    cnsTable.put( name, val );
  }

  public void setScrData( String name, String val )
  {
    if( scrTable == null ) scrTable = new Hashtable<String,Object>();

    scrTable.put( name, val );
  }

  public void setCmnData( String name, String val )
  {
    if( cmnTable == null ) cmnTable = new Hashtable<String,Object>();

    cmnTable.put( name, val );
  }

  public void setRptData( String name, String val )
  {
    if( rptTable == null ) rptTable = new Hashtable<String,Object>();

    rptTable.put( name, val );
  }

  public void setLclData( String name, String val )
  {
    if( lclTable == null ) lclTable = new Hashtable<String,Object>();

    lclTable.put( name, val );
  }

  public void setLnkData( String name, String val )
  {
    if( lnkTable == null ) lnkTable = new Hashtable<String,Object>();

    lnkTable.put( name, val );
  }

  public void setWrkData( String name, String val, int n )
  {
    if( wrksTable == null ) wrksTable = new Vector<Hashtable<String,Object>>( 64, 64 );
    if( wrksTable.size() < n + 1 ) wrksTable.setSize( n + 64 );

    getWrkData( n ).put( name, val );
  }

  public void setLnkData( String name, String val, int n )
  {
    if( lnksTable == null ) lnksTable = new Vector<Hashtable<String,Object>>( 64, 64 );
    if( lnksTable.size() < n + 1 ) lnksTable.setSize( n + 64 );

    getLnkData( n ).put( name, val );
  }

  /**
   * Retrieve the items from the base context into the current
   * context.
   *
   * @param baseContext The source context
   */
  public void setBaseContext(Context baseContext )
  {
    if( baseContext == null ) return;

    setParent( baseContext );

    returnCode = baseContext.returnCode;
    sqlContext = baseContext.sqlContext;
    entryPointsDeclared = baseContext.entryPointsDeclared;
    programName = baseContext.programName;
    program = baseContext.program;
    programIsCalled = baseContext.programIsCalled;
    programContextInSession = baseContext.programContextInSession;
    lnkPointerMemory = baseContext.lnkPointerMemory;
    lnkArrayTable = baseContext.lnkArrayTable;
    shr = baseContext.shr;
    shrTable = baseContext.shrTable;
    fil = baseContext.fil;
    filTable = baseContext.filTable;
    wrk = baseContext.wrk;
    wrkTable = baseContext.wrkTable;
    cns = baseContext.cns;
    cnsTable = baseContext.cnsTable;
    scr = baseContext.scr;
    scrTable = baseContext.scrTable;
    cmn = baseContext.cmn;
    cmnTable = baseContext.cmnTable;
    rpt = baseContext.rpt;
    rptTable = baseContext.rptTable;
    lcl = baseContext.lcl;
    lclTable = baseContext.lclTable;
    lnk = baseContext.lnk;
    lnkTable = baseContext.lnkTable;
    wrks = baseContext.wrks;
    wrksTable = baseContext.wrksTable;
    lnks = baseContext.lnks;
    lnksTable = baseContext.lnksTable;
  }

  /**
   * Retrieve a special, built-in object from the current context.
   * <p>
   * Special Context Objects<br>
   *
   * <ul>
   * <li>"context" - The current Context object
   * <li>"applet" - the root applet
   * <li>"appletcontext" - the associated AppletContext object.
   * <li>"sql" - the associated SQL Connection
   * <li>"sqlcontext" - the SqlContext object used to process SQL
   * </ul>
   *
   * @param name The id of the data value.
   *
   * @return The data object.
   */
  public Object getObject( String name )
  {
    name = name.toUpperCase();
    if( name.equals("CONTEXT") )
    {
      return this;
    }

    if( name.equals("SQLCONTEXT") )
    {
      return getSqlContext();
    }

    if( name.equals("SQL") )
    {
      try
      {
        return getSqlContext().getConnection();
      }

      catch( Exception e )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }
    }

    if( name.equals("APPLET") )
    {
      return Utilities.getApplet();
    }

    if( name.equals("APPLETCONTEXT") )
    {
      return Utilities.getApplet().getAppletContext();
    }

    return null;
  }

  /**
   * Take the lazily-established session values (the SQL context) from
   * the caller's context when this context has none yet.
   *
   * @param callContext The caller's context.
   */
  public void restoreLazySessionValues( Context callContext )
  {
    if( sqlContext == null )
      sqlContext = callContext.sqlContext;
  }

  private static String normalizeName( String name )
  {
    return
      name != null ? name.trim().toLowerCase().replace( '-', '_' ) : null;
  }

  /**
   * Store a copy of the specified context in the session for the
   * particular name.  Then, if accessed from a lower level,
   * the current context can be quickly retrieved and used to
   * invoke the particular program.
   *
   * @param name The name of the program CALL parameter.
   * @param context The context object to store into the session.
   */
  public void putProgramContextInSession( String name, Context context )
  {
    programContextInSession.put( normalizeName(name), context );
  }

  /**
   * Store a copy of the specified context in the session for the
   * particular name.  Then, if accessed from a lower level,
   * the current context can be quickly retrieved and used to
   * invoke the particular program.
   *
   * @param name The name of the program CALL parameter.
   */
  public void putProgramContextInSession( String name )
  {
    programContextInSession.put( normalizeName(name), this );
  }

  private static String getGlobalProgramByName(
    String localName, String[][] localNameConverter
  )
  {
    if( localNameConverter == null ) return localName;

    String normalName = normalizeName( localName );
    for( int i = 0; i < localNameConverter.length; ++i )
      if( normalName.equals(localNameConverter[i][0]) )
        return localNameConverter[i][1];

    return localName;
  }

  private Class<?> getClassByName( String name ) throws IPCException
  {
    String attempt = null;
    String priorAttempt = null;
    IPCException ipcException = null;
    Class<?> c = null;

    // speed guard

    try
    {
      c = stringToClassMap.get( name );
      if( c != null ) return c;
    }

    catch( Exception exception )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finest("catch(Exception exception): name=" +
          name + ". ");
    }

    if( name == null ) return null;

    // Java reserved words get a trailing underscore
    String initialAttempt;
    if( forbidden.contains( name.toLowerCase() ) )
      initialAttempt = name + '_';

    else initialAttempt = name;

    int startAt;
    if( packageName == null ) startAt = 3;

    else startAt = 0;

    for( int pass = startAt; pass < 6; ++ pass )
    {
      switch( pass )
      {
        case 0:
          attempt = packageName + normalizeName( initialAttempt );
          break;
        case 1: attempt = packageName + initialAttempt; break;
        case 2:
          attempt =
            packageName + initialAttempt.toUpperCase().replace('-', '_');

          break;
        case 3: attempt = normalizeName( initialAttempt ); break;
        case 4: attempt = initialAttempt; break;
        case 5:
          attempt = initialAttempt.toUpperCase().replace('-', '_'); break;
      }

      if( attempt.equals( priorAttempt ) ) continue;
      priorAttempt = attempt;

      try
      {
        c = forName( attempt );

        try
        {
          stringToClassMap.put( name, c );
        }

        catch( Exception bufferedClassException )
        {
          if( LogSetup.IS_LOGGING )
            LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
        }

        if( c == null ) continue;

        return c;
      }

      catch( VerifyError verifyError )
      {
        setCallFailCode( CALL_CORRUPTED_PROGRAM_FILE );
        ipcException =
          new IPCException(
            verifyError, CALL_MESSAGE_VERIFY
          );
      }

      catch( ClassCastException classCastException )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finest(
            "catch(ClassCastException classCastException): attempt=" +
            attempt + "" + c + ". ");
      }

      catch( OutOfMemoryError outOfMemoryError )
      {
        setCallFailCode( CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM );

        // This will allow control to return when it is possible.
        ipcException =
          new IPCException( outOfMemoryError, CALL_MESSAGE_MEMORY );
      }

      catch( Exception plainName )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.fine("catch(Exception plainName): attempt=" +
            attempt + "" + c + ". ");

        continue;
      }

      catch( LinkageError linkageError )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finest("catch(LinkageError linkageError): attempt=" +
            attempt + "" + c + ". ");
      }
    }

    String utilityName = name.toUpperCase().replace('#', 'H');
    if( libcall.contains( utilityName ) )
    {
      try
      {
        utilityName = LIBCALL_PACKAGE + utilityName;
        c = forName( utilityName );

        try
        {
          stringToClassMap.put( name, c );
        }

        catch( Exception bufferedClassException )
        {
          if( LogSetup.IS_LOGGING )
            LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
        }

        return c;
      }

      catch( VerifyError verifyError )
      {
        setCallFailCode( CALL_CORRUPTED_PROGRAM_FILE );
        ipcException =
          new IPCException(
            verifyError, CALL_MESSAGE_VERIFY
          );
      }

      catch( ClassCastException classCastException )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finest(
            "catch(ClassCastException classCastException)");
      }

      catch( OutOfMemoryError outOfMemoryError )
      {
        setCallFailCode( CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM );

        // This will allow control to return when it is possible.
        ipcException =
          new IPCException( outOfMemoryError, CALL_MESSAGE_MEMORY );
      }

      catch( Exception internalName )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finest("catch(Exception internalName)");
      }

      catch( LinkageError linkageError )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
      }
    }

    try
    {
      if(
        name.length() == 1 &&
        name.charAt( 0 ) >= '\u0080'
      )
      {
        String hexName =
          "HexCall" +
          Integer.toHexString( name.charAt( 0 ) & 0x00ff )
          .toUpperCase();

        c = forName( LIBCALL_PACKAGE + hexName );
        try
        {
          stringToClassMap.put( name, c );
        }

        catch( Exception bufferedClassException )
        {
          if( LogSetup.IS_LOGGING )
            LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
        }

        return c;
      }
    }

    catch( VerifyError verifyError )
    {
      setCallFailCode( CALL_CORRUPTED_PROGRAM_FILE );
      ipcException =
        new IPCException( verifyError, CALL_MESSAGE_VERIFY );
    }

    catch( ClassCastException classCastException )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finest(
          "catch(ClassCastException classCastException)");

    }

    catch( OutOfMemoryError outOfMemoryError )
    {
      setCallFailCode( CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM );

      // This will allow control to return when it is possible.
      ipcException = new IPCException( outOfMemoryError, CALL_MESSAGE_MEMORY );
    }

    catch( Exception internalName )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finest("catch(Exception internalName)");

    }

    catch( LinkageError linkageError )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
    }

    if( ipcException != null ) throw ipcException;

    // this will cause a call failure
    if( LogSetup.IS_LOGGING )
      LogSetup.LOGGER.finest("Program name is not found. name=" + name + ". ");

    return null;
  }

  /*
   * Locate and instantiate the program named by the variable's value.
   * Returns null if it cannot be found or is not callable.
   */
  public ICallableProgram getEntryByVariable(
    Variable var, String[][] localNameConverter
  )
  {
    try
    {
      return (ICallableProgram)
        getInstanceByName( var.toString(), localNameConverter );
    }

    catch( Exception t )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }

      return null;
    }
  }

  /*
   * Locate and instantiate the named program.  Returns null if it
   * cannot be found or is not callable.
   */
  public ICallableProgram getEntryByName(
    String name, String[][] localNameConverter
  )
  {
    try
    {
      return (ICallableProgram)
        getInstanceByName( name, localNameConverter );
    }

    catch( Exception t )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }

      return null;
    }
  }

  private Object getInstanceByName(
    String programName, String[][] localNameConverter
  ) throws IPCException
  {
    if( localNameConverter == null )
    {
      Class<?> c = getClassByName( programName );

      if( c != null )
      try
      {
        Object returnInstance = c.newInstance();

        instancesLoadMap.put(
          getGlobalProgramByName(
            normalizeName( programName ), localNameConverter
          ),
          returnInstance
        );

        return returnInstance;
      }

      catch( Exception instantiationException )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception instantiationException)");
          instantiationException.printStackTrace();
        }

        return null;
      }

      else return null;
    }

    Class<?> c =
      getClassByName(
        getGlobalProgramByName( programName, localNameConverter )
      );

    if( c != null )
    try
    {
      Object instance = c.newInstance();

      try
      {
        if( instance instanceof ICallableProgram )
        {
          String redirect = ((ICallableProgram) instance).redirectCall();
          if( redirect != null )
            instance = getInstanceByName( redirect, localNameConverter );
        }
      }

      catch( Exception notCallableProgram )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception notCallableProgram)");
          notCallableProgram.printStackTrace();
        }
      }

      instancesLoadMap.put(
        getGlobalProgramByName( normalizeName(programName), localNameConverter ),
        instance
      );

      return instance;
    }

    catch( Exception instantiationException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception instantiationException)");
        instantiationException.printStackTrace();
      }

      return null;
    }

    else return null;
  }

  /** Identify if there are any entry paragraphs in this program */
  public boolean getEntryPointsDeclared() {return entryPointsDeclared;}

  /** Identify that there are one or more entry paragraphs */
  public void setEntryPointsDeclared() {entryPointsDeclared = true;}

  /** Identify whether there are one or more entry paragraphs */
  public void setEntryPointsDeclared( boolean state )
  {entryPointsDeclared = state;}

  public void setEntryPoints( String[] names )
  {
    int length;
    entryPointsDeclared = true;

    if( names == null ) return;

    length = names.length;
    for( int i = 0; i < length; ++i )
      if( names[i] != null )
        putProgramContextInSession( names[i] );
  }

  /*
   * Identify the vector containing entry names
   */
  public void setEntryPoints( Vector<String> names )
  {
    entryPointsDeclared = true;

    if( names == null ) return;
    int length = names.size();

    String name = null;
    for( int i = 0; i < length; ++i )
    {
      name = names.elementAt( i );
      if( name != null )
        putProgramContextInSession( name );
    }
  }

  private static Class<?> getContextCall( String asName )
  {
    Class<?> c = null;

    asName = asName.toUpperCase();

    try
    {
      c = contextCallClasses.get( asName );
    }

    catch( Exception t )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }
    }

    try
    {
      if( c == null )
      {
        c = Class.forName( "com.welbenex.ecs.exec.IContextCall" + asName );
        if( c != null ) contextCallClasses.put( asName, c );
      }
    }

    catch( ClassNotFoundException e )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(ClassNotFoundException e)");
        e.printStackTrace();
      }
    }

    catch( LinkageError linkageError )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(LinkageError linkageError)");
        linkageError.printStackTrace();
      }
    }

    return c;
  }

  /**
   * Perform the code identified by a procedure pointer.
   *
   * @param p The procedure pointer identifying the program.
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   *
   * @return The result of the call.
   *
   * @throws EcProgramPtrNull Thrown when the programPointer is null.
   */
  public Object call(
    ProcedurePointer p, int callingConvention,
    String[][] localNameConverter, parameterList params
  )
  {
    if( p == null ) throw new EcProgramPtrNull();

    p.perform();

    return null;
  }
  
  /**
   * Call the program whose object is identified by a procedure pointer,
   * by its class name.
   *
   * @param p The procedure pointer identifying the program.
   * @param normalizeName The name of the program after preprocessing
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   *
   * @return The result of the call.
   *
   * @throws EcProgramPtrNull Thrown when the programPointer is null.
   */
  public Object call(
    ProcedurePointer p, String normalizeName, int callingConvention,
    String[][] localNameConverter, parameterList params
  )
  {
    if( p == null ) throw new EcProgramPtrNull();

    if( LogSetup.IS_LOGGING )
      LogSetup.LOGGER.finest(
      "call(pp,s,i,s[][],localNameconverter,params): p.getProgramObject().getClass().getName()=" +
      p.getProgramObject().getClass().getName() + ". p.getString()=" +
      p.getString() + ". p.getIdentifier()=" + p.getIdentifier() +
      ". p.getName()=" + p.getName() + ""+p.toDebugString2() + ". ");

    try
    {
      call(
        p.getProgramObject().getClass().getName(), null,
        // this assumes static compile with no METHOD-ID
        -1, localNameConverter, null, getReturnCode()
      );
    }

    catch( Throwable e )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Throwable e)");
        e.printStackTrace();
      }

      if( e instanceof RuntimeException ) throw (RuntimeException) e;
      if( e instanceof Error ) throw (Error) e;
      throw new IPCException( e, "Cannot call " + p.getString() );
    }

    return null;
  }
  
  /**
   * Perform the code identified by a procedure pointer.
   *
   * @param p The procedure pointer identifying the program.
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   * @param returnCode The returnCode parameter
   *
   * @return The result of the call.
   *
   * @throws EcProgramPtrNull Thrown when the programPointer is null.
   */
  public Object call(
    ProcedurePointer p, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode
  )
  {
    if( p == null ) throw new EcProgramPtrNull();
    return call( p, callingConvention, localNameConverter, params );
  }
  
  /**
   * Call the program whose object is identified by a procedure pointer,
   * by its class name.
   *
   * @param p The procedure pointer identifying the program.
   * @param normalizeName The name of the program after preprocessing
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   * @param returnCode The returnCode parameter
   *
   * @return The result of the call.
   *
   * @throws EcProgramPtrNull Thrown when the programPointer is null.
   */
  public Object call(
    ProcedurePointer p, String normalizeName, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode
  )
  {
    if( p == null ) throw new EcProgramPtrNull();
    return call( p, normalizeName, callingConvention, localNameConverter, params );
  }

  /**
   * Call the named program.
   *
   * @param programName The name of the program.
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   *
   * @return The result of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object call(
    String programName, int callingConvention,
    String[][] localNameConverter, parameterList params
  ) throws Throwable
  {
    return call(
      programName, callingConvention, localNameConverter, params, null
    );
  }

  /**
   * Call the named program.
   *
   * @param programName The name of the program.
   * @param normalName Normalized programName
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   *
   * @return The result of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object call(
    String programName, String normalName, int callingConvention,
    String[][] localNameConverter, parameterList params
  ) throws Throwable
  {
    return call(
      programName, normalName, callingConvention, localNameConverter, params, null
    );
  }

  /**
   * Call the named program.
   *
   * @param programName The name of the program.
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   * @param returnCode The returnCode parameter
   *
   * @return The result of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object call(
    String programName, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode
  ) throws Throwable
  {
    return call(
      programName, null, callingConvention, localNameConverter, params, returnCode
    );
  }

  // Find the nearest context in the parent chain running the named program.
  private Context findRecursiveContext( String normalName )
  {
    try
    {
      Context currentContext = this;
      int counter = 0;

      do
      {
        if( currentContext.programName.equals(normalName) )
          // Found the recursive context.  Note that we
          // only search 255 levels.
          return currentContext;

        if( currentContext.parent == currentContext )
          // prevent endless loop
          return null;

        if( ++counter > 255 )
          return null;

        currentContext = currentContext.parent;
      }

      while( currentContext != null );
    }

    catch( Exception noRecursiveContextExceptionAllowed )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception noRecursiveContextExceptionAllowed)");
        noRecursiveContextExceptionAllowed.printStackTrace();
      }
    }

    return null;
  }

  private static void initializeCallTransformationSettings()
  {
    supportsCodeMapping = RuntimeEnvironment.isGlobalParameter( "CODE_MAPPING" );
    codeSuffix = RuntimeEnvironment.getGlobalParameter( "CODE-SUFFIX" );
    if( codeSuffix != null && codeSuffix.length() > 0 )
    {
      if( codeSuffix.charAt( 0 ) != '.' )
        codeSuffix = "." + codeSuffix;

      codeSuffixIsAcu = codeSuffix.equalsIgnoreCase( "" );
    }

    else codeSuffixIsAcu = false;

    try
    {
      String codeCaseString = RuntimeEnvironment.getGlobalParameter( "CODE-CASE" );
      if( codeCaseString != null )
        codeCase = ConvertData.parseInt( codeCaseString );

      else codeCase = 0;
    }

    catch( Exception e )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }
  }

  private Map<Variable,String> contextWatchpointMap = null;
  public void storeWatchPointInfo()
  {
    if (DataWatchPoint.watchPointMap != null
        && DataWatchPoint.watchPointMap.size() > 0)
    {
      contextWatchpointMap = new HashMap<Variable, String>();
      Iterator<Variable> iter = DataWatchPoint.watchPointMap.iterator();
      Variable var;
      while (iter.hasNext())
      {
        var = iter.next();
        if (var instanceof Numeric)
        {
          contextWatchpointMap.put(var, ((Numeric) var).toNumericString());
        }
        else if (var instanceof DataPointer)
        {
          contextWatchpointMap.put(var, null);
        }
        else
        {
          contextWatchpointMap.put(var, var.toString());
        }
      }
      DataWatchPoint.watchPointMap.clear();
    }
    return;
  }

  public void restoreWatchPointInfo()
  {
    if (DataWatchPoint.watchPointMap != null && contextWatchpointMap != null
        && contextWatchpointMap.size() > 0)
    {
      Iterator<Map.Entry<Variable, String>> iter = contextWatchpointMap.entrySet()
          .iterator();
      Variable var;
      int breakType;
      String preValue, newValue;
      boolean result = false;

      while (iter.hasNext())
      {
        Map.Entry<Variable, String> entry = iter.next();
        var = entry.getKey();
        breakType = entry.getKey().watchpointBreakType;
        preValue = entry.getValue();

        // Must set back, since it is removed before invoking the sub-program.
        DataWatchPoint.watchPointMap.add(var);

        // break type 1 fires on any change, 2 fires when the watched value is reached
        if (var instanceof Numeric)
        {
          if (breakType == 1
              && ((Numeric) var).compare(new Numeric(preValue)) != 0)
          {
            result = true;
            var.watchpointValue = ((Numeric) var).toNumericString();
          }
          else if (breakType == 2
              && new Numeric(preValue).compare(new Numeric(
                var.watchpointValue)) != 0
              && ((Numeric) var).compare(new Numeric(var.watchpointValue)) == 0)
          {
            result = true;
          }
        }
        else
        {
          newValue = var.toString();
          if (breakType == 1
              && newValue.compareTo(preValue) != 0)
          {
            result = true;
            var.watchpointValue = newValue;
          }
          else if (breakType == 2
              && !preValue.equals(var.watchpointValue)
              && newValue.compareTo(var.watchpointValue) == 0)
            result = true;
        }
      }
      if (result)
      {
        DataWatchPoint.watchBreakEventFired = true;
        DataWatchPoint.fireWatchBreakEvent();
      }
      contextWatchpointMap.clear();
    }
    return;
  }

  /**
   * Call the named program.
   *
   * @param calledProgramName The name of the program.
   * @param normalName The preprocessed programName.
   * @param callingConvention Information as described in the Class API manual.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param params The parameters to the program.
   * @param returnCode The returnCode parameter
   *
   * @return The result of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object call(
    String calledProgramName, String normalName, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode
  ) throws Throwable
  {
    if( LogSetup.IS_LOGGING )
      LogSetup.LOGGER.finer(
        "call(s,s,i,s[][],parameterList,Ojbect): 0 calledProgramName=" +
        calledProgramName + ". normalName=" + normalName +
        ". callingConvention=" + callingConvention +
        ". localNameConverter=" + localNameConverter +
        ". params=" + params + ". returnCode=" + returnCode + ". ");

    Object result = null;

    Context callContext = null;

    Object calledProgram = null;
    String normalNameForLookup = normalizeName( calledProgramName );
    normalNameForLookup =
      getGlobalProgramByName( normalNameForLookup, localNameConverter );

    boolean chainingParm = callingConvention!=-1 &&
      (callingConvention & 0x1000) == 0x1000;

    if( calledProgramName != null )
      calledProgram = instancesLoadMap.get( normalNameForLookup );

    if( calledProgram != null )
    {
      if( NativeCall.class.isInstance(calledProgram) && !chainingParm )
      {
        NativeCall nativeProgram = (NativeCall) calledProgram;
        int cc = nativeProgram.getCallingConvention();

        result =
          callNative(
            calledProgramName, normalNameForLookup, cc,
            localNameConverter, params, returnCode,
            chainingParm, nativeProgram
          );

        if( result != null )
          return result;
      }

      else
      {
        if( callContext == null &&
          programContextInSession != null &&
          normalNameForLookup != null )
            callContext = (Context) programContextInSession.get( normalNameForLookup );

        if( callContext != null )
        {
          callContext.defaultCall();
          callContext.setParent( this );
          callContext.setProgram( calledProgram );
          callContext.setProgramName( normalNameForLookup );

          result = callContext.performCall( chainingParm, params );
          return result;
        }
      }
    }

    // No matched instance, call default style.

    result =
      callDefaultStyle(
        calledProgramName, normalName, callingConvention,
        localNameConverter, params, returnCode
      );

    return result;
  }

  private Object callDefaultStyle(
    String calledProgramName, String normalName, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode
  ) throws Throwable
  {
    if( calledProgramName == null )
    {
      setCallFailCode( CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE );
      throw new EcProgramPtrNull();
    }

    calledProgramName = calledProgramName.trim();
    if( supportsCodeMapping )
    {
      // The program name may be mapped to another name by a parameter.
      String name = getParameter( calledProgramName );
      if( name != null )
      {
        calledProgramName = name.trim();
        normalName = null;
      }
    }

    if( calledProgramName.length() == 0 )
    {
      setCallFailCode( CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE );
      throw new IPCException( "Cannot call empty program" );
    }

    setCallFailCode( CALL_OK );

    if( normalName == null )
    {
      // Check to see if the name is qualified.  If so, then this
      // can be used specially.

      int colonIndex = calledProgramName.indexOf( ':' );
      if( colonIndex > 0 )
      {
        Throwable protocolExceptionHolder = null;

        try
        {
          String protocolName =
            calledProgramName.substring( 0, colonIndex ).trim();

          IContextCall contextCall = null;
          if( protocolName != null )
          {
            Class<?> c = getContextCall( protocolName.toUpperCase() );

            if( c != null )
            try
            {
              contextCall = (IContextCall) c.newInstance();
              Object result =
                contextCall.call(
                  calledProgramName.substring(colonIndex+1),
                  callingConvention,
                  params, returnCode
                );

              setReturnObject( returnCode, result );
              if( LogSetup.IS_LOGGING )
                LogSetup.LOGGER.finer(
                  "call(s,s,i,s[][],parameterList,Ojbect): return 1: calledProgramName=" +
                  calledProgramName + ". normalName=" + normalName +
                  ". callingConvention=" + callingConvention +
                  ". localNameConverter=" + localNameConverter +
                  ". params=" + params + ". returnCode=" + returnCode + ". ");

              return result;
            }

            catch( Throwable protocolException )
            {
              protocolExceptionHolder = protocolException;
            }
          }
        }

        catch( Exception notProtocolException )
        {
          if (LogSetup.IS_LOGGING_INFO)
          {
            LogSetup.LOGGER.info("catch(Exception notProtocolException)");
            notProtocolException.printStackTrace();
          }
        }

        if( protocolExceptionHolder != null )
          throw
            new IPCException(
              protocolExceptionHolder, "Cannot call specialized function"
            );

        // else... qualified name is ignored.
      }

      normalName = normalizeName( calledProgramName );
    }

    normalName = getGlobalProgramByName( normalName, localNameConverter );

    boolean chaining = callingConvention!=-1 &&
      (callingConvention & 0x1000) == 0x1000;

    try
    {
      // Before looking for native calls, check to see if this is a somehow
      // registered program call.

      Object connectProgram = getConnectProgramByName( calledProgramName );
      Object calledProgram = connectProgram == null ?
        getInstanceByName( calledProgramName, localNameConverter ) :
        connectProgram;

      if( calledProgram != null )
      {
        Object result;

        Context callContext =
          findRecursiveContext( normalName );

        if( callContext != null )
        {
          callContext = create( callContext );
          callContext.defaultRecursive();
          callContext.setParent( this );
          callContext.setProgram( calledProgram );
          callContext.setProgramName( normalName );
          result = callContext.performCall( chaining, params );
        }

        else
        {
          callContext =
            (Context) programContextInSession.get( normalName );

          if( callContext != null )
          {
            callContext = create( callContext );
            callContext.defaultCall();
            callContext.setParent( this );
            callContext.setProgram( calledProgram );
            callContext.setProgramName( normalName );
            result = callContext.performCall( chaining, params );
          }

          else
          {
            callContext = create( this );
            callContext.defaultData();
            callContext.setParent( this );
            callContext.setProgram( calledProgram );
            callContext.setProgramName( normalName );

            if( calledProgram instanceof IInitialProgram )
              result = callContext.performCall( chaining, params );

            else
            {
              putProgramContextInSession( normalName, callContext );
              result = callContext.performCall( chaining, params );
            }
          }
        }

        restoreLazySessionValues( callContext );

        setReturnObject( returnCode, result );
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): return 2: calledProgramName=" +
            calledProgramName + ". normalName=" + normalName +
            ". callingConvention=" + callingConvention +
            ". localNameConverter=" + localNameConverter +
            ". params=" + params + ". returnCode=" + returnCode + ". ");

        return result;
      }
    }

    catch( EcAll cobolException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(EcAll cobolException)");
        cobolException.printStackTrace();
      }

      throw cobolException;
    }

    // else... subroutine not found so check for another way to call it
    if( !chaining )
    {
      ICallableProgramGiving nativeCall =
        getNativeCall( calledProgramName, localNameConverter, callingConvention );

      Object resultTemp =
        callNative(
          calledProgramName, normalName, callingConvention,
          localNameConverter, params, returnCode, chaining, nativeCall
        );

      if( resultTemp != null ) return resultTemp;
    }

    // We are not a local subprogram and there is no DLL with this name
    // where we can find the entry point.  Try locating it on the AS/400.

    if( !isOnAS400 && !checkedForAS400 )
    {
      checkedForAS400 = true;
      String OS = getParameter( "os.name" );

      if ( OS != null && OS.indexOf("400") >= 0 )
        isOnAS400 = true;
    }

    if( isOnAS400 )
    {
      if(
        calledProgramName.length() <= 6 || calledProgramName.charAt( 5 ) != ':' ||
        (
          !calledProgramName.startsWith("") &&
          !calledProgramName.startsWith("")
        )
      )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): return 3: calledProgramName=" +
            calledProgramName + ". normalName=" + normalName +
            ". callingConvention=" + callingConvention +
            ". localNameConverter=" + localNameConverter +
            ". params=" + params + ". returnCode=" + returnCode + ". ");

        return call( "" + calledProgramName, callingConvention, localNameConverter, params );
      }

      try
      {
        calledProgramName = calledProgramName.substring( 6 );
      }

      catch( Exception e )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }
    }

    // look for an intrinsic with a source specification
    int exclamation = calledProgramName.indexOf( '!' );
    if( exclamation >= 0 )
    {
      String name = null;
      String source = null;

      try
      {
        name = calledProgramName.substring( 0, exclamation );
        source = calledProgramName.substring( exclamation + 1 );
      }

      catch( Exception e )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }

      // attempt to locate specialized intrinsic program
      ICallableProgramGiving intrinsic = source == null ?
        getIntrinsicByName( name, localNameConverter ) :
        getIntrinsicByName( name, source, localNameConverter );

      if( intrinsic != null )
      {
        if( LogSetup.IS_LOGGING )
          LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): return 4: calledProgramName=" +
            calledProgramName + ". normalName=" + normalName +
            ". callingConvention=" + callingConvention +
            ". localNameConverter=" + localNameConverter +
            ". params=" + params + ". returnCode=" + returnCode + ". ");

        return intrinsic.callGiving( params );
      }
    }

    try
    {
      if( LogSetup.IS_LOGGING )
      {
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 7: calledProgramName=" +
          calledProgramName + ". params=" + params + ". ");

        if( params != null )
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 8: params.getLength()=" +
          params.getLength() + ". params.getDisplayString(0)=" +
          params.getDisplayString(0) + ". ");
      }

      List<String> list = new ArrayList<String>();
      list.add(calledProgramName);
      if (params!=null)
      for ( int i=0;i<params.getLength();i++ )
        list.add(params.getDisplayString(i));

      ProcessBuilder proc = new ProcessBuilder(list);
      proc.redirectErrorStream(true);
      Process p = proc.start();

      InputStream is = p.getInputStream();
      BufferedInputStream bis = new BufferedInputStream( is );
      byte[] bytes = new byte[ 1024 ];
      int count = 0;

      while( count > -1 )
      {
        count = bis.read( bytes );
        if( count != -1)
          System.out.print( new String( bytes, 0, count ));
      }

      bis.close();
      int exitValue = p.waitFor();
      Numeric numeric = new Numeric( exitValue );
      setReturnObject( returnCode, numeric );

      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 4: calledProgramName=" +
          calledProgramName + ". normalName=" + normalName +
          ". callingConvention=" + callingConvention +
          ". localNameConverter=" + localNameConverter +
          ". params=" + params + ". returnCode=" + returnCode +
          ". exitValue=" + exitValue + ". ");

      return numeric;
    }

    catch( Exception e )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.fine(
          "Caught Exception in ProcessBuilder. Error executing native program such as *.EXE or *.BAT.");
    }

    StringBuffer commandLine = new StringBuffer( calledProgramName );

    if( params != null )
    {
      int size = params.size();
      for( int i = 0; i < size; ++i )
        commandLine.append( ' ' ).append( params.getDisplayString(i) );
    }

    try
    {
      return new Integer( Exec.execWait( commandLine.toString() ) );
    }

    catch( EcAll cobolException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(EcAll cobolException)");
        cobolException.printStackTrace();
      }

      setCallFailCode( CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE );
      throw cobolException;
    }

    catch( Exception e )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }

      setCallFailCode( CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE );
      throw
      new IPCException(
        "Cannot find callable program '" + calledProgramName + "'." );
    }
  }

  private Object callNative(
    String calledProgramName, String normalName, int callingConvention,
    String[][] localNameConverter, parameterList params, Object returnCode,
    boolean chaining, ICallableProgramGiving nativeCall
  ) throws Throwable
  {
    Object result = null;

    try
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 6: calledProgramName=" +
          calledProgramName + ". chaining=" + chaining +
          ". nativeCall=" + nativeCall + ". params=" + params + ". ");

      if( nativeCall == null ) return result;
      result = nativeCall.callGiving( params );
      setReturnObject( returnCode, result );

      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 9: calledProgramName=" +
          calledProgramName + ". chaining=" + chaining +
          ". nativeCall=" + nativeCall + ". result=" + result + ". ");

      if( result == null ) return result;

      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): return 8: calledProgramName=" +
          calledProgramName + ". normalName=" + normalName +
          ". callingConvention=" + callingConvention +
          ". localNameConverter=" + localNameConverter +
          ". params=" + params + ". returnCode=" + returnCode + ". ");

      return result;
    }

    catch( Exception nativeException )
    {
      if( LogSetup.IS_LOGGING )
        LogSetup.LOGGER.finer("catch(Exception nativeException)");
    }

    return result;
  }

  private static void setReturnObject( Object returnCode, Object result )
  {
    if (result == null || returnCode == null) return;

    if (result != null && returnCode != null && returnCode instanceof Variable)
    {
      if (returnCode instanceof Numeric)
      {
        if (result instanceof Numeric)
          ((Numeric) returnCode).move((Numeric) result);
        else if (result instanceof Variable)
          ((Numeric) returnCode).move((Variable) result);
        else if (result instanceof Number)
          ((Numeric) returnCode).move(((Number) result).intValue());
      }
      else
      {
        if (result instanceof Numeric)
          ((Variable) returnCode).move((Numeric) result);
        else if (result instanceof Variable)
          ((Variable) returnCode).move((Variable) result);
        else if (result instanceof Number)
          ((Variable) returnCode).move(((Number) result).intValue());
      }
    }
  }

  /**
   * Starts this context running its current program in a new thread.
   *
   * @return False if the thread was started, true otherwise.
   */
  public boolean thread() {return thread( 0, -1 );}

  /**
   * Starts this context running its current program in a new thread.
   *
   * @param from Lowest paragraph of program to execute.
   *
   * @return False if the thread was started, true otherwise.
   */
  public boolean thread( int from ) {return thread( from, -1 );}

  /**
   * Starts this context running its current program in a new thread.
   *
   * @param from Lowest paragraph of program to execute.
   * @param to Highest paragraph of program to execute.
   *
   * @return False if the thread was started, true otherwise.
   */
  public boolean thread( int from, int to )
  {
    try
    {
      Thread thread = null;
      if( program instanceof Thread )
        thread = (Thread) program;

      else if( program instanceof Runnable )
        thread = new ThreadQueue( (Runnable) program );

      Context callContext = create( this );    // Create a separate context
      callContext.setParent( this );
      callContext.defaultThread();

      thread.start();                // Execute

      return false;
    }

    catch( Exception noSuchJavaProgram )
    {
      return true;
    }
  }

  /**
   * Cancels the named program.
   *
   * @param programName Name of program to cancel.
   * @param localNameConverter Name converter from a list of containers.
   *
   * @return True if the cancel fails, false otherwise.
   */
  public boolean cancel( String programName, String[][] localNameConverter )
  {
    return cancel( programName );
  }

  private static int getConditionCodeValue()
  {
    try
    {
      return CONDITION_CODE.getConditionCodeValue();
    }

    catch( Throwable t ){return 0;}
  }

  /**
   * Cancels the named program.
   *
   * @param name Name of program to cancel.
   *
   * @return True if the cancel fails, false otherwise.
   */
  public boolean cancel( String name )
  {
    if( name == null ) return true;

    String normalName = normalizeName( name );

    Context currentContext = this;
    Context previousContext = null;

    while(
      currentContext != null &&
      !currentContext.programName.equals(normalName)
    )
    {
      previousContext = currentContext;
      currentContext = currentContext.parent;
    }

    if( currentContext == null )
      currentContext = (Context) programContextInSession.get( normalName );

    if( currentContext != null )
    {
      Object program = currentContext.getProgram();

      if( program instanceof IResidentProgram ) return true;

      programContextInSession.remove( normalName );

      if( program instanceof ICallableProgram )
      try
      {
        ((ICallableProgram) program).cancel();
      }

      catch( Exception t )
      {
        return true;
      }

      if( program instanceof ICancelTarget )
        ((ICancelTarget) program).cancel();

      currentContext.defaultData();
      if( previousContext != null && previousContext.parent != currentContext )
        currentContext.setParent( previousContext.parent );

      else currentContext.setParent( null );

      return false;
    }

    return true;
  }

  /**
   * Runs the program associated with this context.  Blocks until finished.
   *
   * @param chaining If true, run the program through its main method
   * @param params The parameter block
   *
   * @return The return value of the call
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object performCall( boolean chaining, parameterList params )
  throws Throwable
  {
    if( chaining ) return performProgram( params );
    else
      return perform( params );
  }

  /**
   * Runs the program associated with this context.  Blocks until finished.
   *
   * @return The return value of the call
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object perform()
  throws Throwable
  {
    if( program == null )
      throw new EcProgramPtrNull();

    else if( program instanceof ICallable )
      return ((ICallable)program).call(this);

    else if( program instanceof ICallableProgram )
    {
      if( program instanceof ICallableProgramGiving )
        return ((ICallableProgramGiving) program).callGiving();

      ((ICallableProgram)program).call();
      return performResult;
    }

    else if( program instanceof ICallTarget )
    {
      // This is to force the AWT to run screen interactions on its own thread.

      if( program.getClass().getName().endsWith("VOPENFORMF") )
        IO.attachScreenHandler( program );

      Object result = ((ICallTarget) program).call( null, null );

      getConditionCode().move( getConditionCodeValue() );
      return result;
    }

    else if( program instanceof ICallTarget2 )
    {
      // This is to force the AWT to run screen interactions on its own thread.

      if( program.getClass().getName().endsWith("VOPENFORMF") )
        IO.attachScreenHandler( program );

      Object result = ((ICallTarget2) program).call( this, null, null );

      getConditionCode().move( getConditionCodeValue() );
      return result;
    }

    else
    {
      Class<?> objectClass = program.getClass();

      Class<?>[] paramClasses = new Class[1];
      paramClasses[0] = String[].class;
      Method m = objectClass.getMethod( "main", paramClasses );

      if( m == null )
        throw new EcProgramPtrNull();

      String[] mainParams = new String[0];
      return m.invoke( program, new Object[] { mainParams } );
    }
  }

  /**
   * Runs the program associated with this context.  Blocks until finished.
   *
   * @param params The parameter block.
   *
   * @return The return value from the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object perform( parameterList params )
  throws Throwable
  {
    if( program == null )
      throw new EcProgramPtrNull();

    if( params == null ) return perform();

    else if( program instanceof ICallable )
      return ((ICallable)program).call(this,params);

    else if( program instanceof ICallableProgram )
    {
      if( program instanceof ICallableProgramGiving )
        return ((ICallableProgramGiving) program).callGiving(params);

      ((ICallableProgram)program).call(params);
      return performResult;
    }

    else if( program instanceof ICallTarget )
    {
      // This is to force the AWT to run screen interactions on its own thread.

      if( program.getClass().getName().endsWith("VOPENFORMF") )
        IO.attachScreenHandler( program );

      Object result =
        ((ICallTarget)program).call( params.toConventionArray(), params.toObjectArray() );

      getConditionCode().move( getConditionCodeValue() );
      return result;
    }

    else if( program instanceof ICallTarget2 )
    {
      // This is to force the AWT to run screen interactions on its own thread.

      if( program.getClass().getName().endsWith("VOPENFORMF") )
        IO.attachScreenHandler( program );

      Object result =
        ((ICallTarget2) program).call( this, params.toConventionArray(), params.toObjectArray() );

      getConditionCode().move( getConditionCodeValue() );
      return result;
    }

    else
    {
      Class<?> objectClass = program.getClass();

      Class<?>[] paramClasses = new Class[1];
      paramClasses[0] = String[].class;
      Method m = objectClass.getMethod( "main", paramClasses );

      if( m == null )
        throw new EcProgramPtrNull();

      int size = params.size();
      String[] mainParams = new String[size];
      for( int i = 0; i < size; ++i )
        mainParams[i] = params.getDisplayString( i );

      return m.invoke( program, new Object[] { mainParams } );
    }
  }

  /**
   * Runs the program associated with this context.
   *
   * @return The return value of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object performProgram()
  throws Throwable
  {
    if( program == null )
      throw new EcProgramPtrNull();

    Class<?> objectClass = program.getClass();

    Class<?>[] paramClasses = new Class[1];
    paramClasses[0] = String[].class;
    Method m = objectClass.getMethod( "main", paramClasses );

    if( m == null )
      throw new EcProgramPtrNull();

    String[] mainParams = new String[0];
    return m.invoke( program, new Object[] { mainParams } );
  }

  /**
   * Runs the program associated with this context.
   *
   * @param params The parameter block for use by the program.
   *
   * @return The result of the call.
   *
   * @throws Throwable An exception is rarely thrown.
   */
  public Object performProgram( parameterList params )
  throws Throwable
  {
    if( program == null )
      throw new EcProgramPtrNull();

    if( params == null ) return performProgram();

    Class<?> objectClass = program.getClass();

    Class<?>[] paramClasses = new Class[1];
    paramClasses[0] = String[].class;
    Method m = objectClass.getMethod( "main", paramClasses );

    if( m == null )
      throw new EcProgramPtrNull();

    int size = params.size();
    String[] mainParams = new String[size];
    for( int i = 0; i < size; ++i )
      mainParams[i] = params.getDisplayString( i );

    return m.invoke( program, new Object[] { mainParams } );
  }

  /**
   * Set the program associated with this context.
   *
   * @param program The program object.
   */
  public void setProgram( Object program )
  {
    this.program = program;
  }

  /**
   * Set the program associated with this context.
   *
   * @param program The program object.
   */
  public void setProgram( ICobolInterface program )
  {
    this.program = program;
  }

  /**
   * Set the name of the current program.
   *
   * @param programName The program name
   */
  public void setProgramName( String programName )
  {
    this.programName = programName;
  }

  /**
   * Generate an MPE Intrinsic bound to the specified program.
   */
  public final static ICallableProgramGiving getIntrinsicByName(
    String programName, String[][] localNameConverter
  )
  {
    try
    {
      MPEIntrinsic intrinsic = mpeIntrinsics.get( programName.toUpperCase() );
      if( intrinsic != null )
        return intrinsic;

      intrinsic = new MPEIntrinsic( programName );
      mpeIntrinsics.put( programName.toUpperCase(), intrinsic );
      return intrinsic;
    }

    catch( Exception t )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }

      return null;
    }
  }

  /**
   * Generate an MPE Intrinsic bound to the specified program.
   */
  public final static ICallableProgramGiving getIntrinsicByName(
    String programName, String source, String[][] localNameConverter
  )
  {
    try
    {
      MPEIntrinsic intrinsic = mpeIntrinsics.get(
        (programName + "!" + source).toUpperCase()
      );

      if( intrinsic != null )
        return intrinsic;

      intrinsic = new MPEIntrinsic( programName, source );
      mpeIntrinsics.put( (programName + "!" + source).toUpperCase(), intrinsic );
      return intrinsic;
    }

    catch( Exception t )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }

      return null;
    }
  }

  private final ICallableProgramGiving getConnectProgramByName( String calledProgramName )
  {
    try
    {
      int programNameLength = calledProgramName.length();
      if( !codeSuffixIsAcu && calledProgramName.charAt( 0 ) != '*' )
      {
        if( programNameLength < 4 ) return null;

        // Check for 8.3 name
        if(
          calledProgramName.charAt( programNameLength - 4 ) == '.' &&
          calledProgramName.toUpperCase().endsWith("")
        )
        {
          String acuName = calledProgramName;
          if( codeCase == 1 )
            acuName = calledProgramName.toLowerCase();

          else if( codeCase == 2 )
            acuName = calledProgramName.toUpperCase();

          return AConnect.getProgramByName( this, acuName );
        }

        if( programNameLength < 7 ) return null;

        // else...
        if(
          calledProgramName.charAt( 5 ) == ':' &&
          (
            calledProgramName.startsWith( "" ) ||
            calledProgramName.startsWith( "" )
          )
        )
        {
          try
          {
            String as400Name = calledProgramName.substring( 6 );

            // Names that still contain ':' are prefixed with '*'.

            if( as400Name.indexOf( ':' ) >= 0 )
              as400Name = "*" + as400Name;

            return AS400Connect.getProgramByName( this, as400Name );
          }

          catch( Throwable t )
          {
            if (LogSetup.IS_LOGGING_INFO)
            {
              LogSetup.LOGGER.info("catch(Throwable t)");
              t.printStackTrace();
            }
          }
        }

        // C$ASYNCRUN and C$ASYNCPOLL are always routed through AConnect.

        if(
          calledProgramName.charAt( 1 ) == '$' &&
          (
          "C$ASYNCRUN".equalsIgnoreCase(calledProgramName) ||
          "C$ASYNCPOLL".equalsIgnoreCase(calledProgramName)
          )
        )
          return AConnect.getProgramByName( this, calledProgramName );

        // else...
        return null;
      }

      String acuName = calledProgramName;
      if( codeCase == 1 )
        acuName = calledProgramName.toLowerCase();

      else if( codeCase == 2 )
        acuName = calledProgramName.toUpperCase();

      if( codeSuffix != null && acuName.indexOf( '.' ) < 0 )
        acuName = acuName + codeSuffix;

      return AConnect.getProgramByName( this, acuName );
    }

    catch( Exception neverThrowAnExceptionFromThisMethod )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception neverThrowAnExceptionFromThisMethod)");
        neverThrowAnExceptionFromThisMethod.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Generate an entry-point interface for execution of Java code as if it were a
   * COBOL program.
   *
   * @param calledProgramName The class name of the program to call.  If the name
   *                    is not found, variants of it and the libcall package are
   *                    tried.
   * @param localNameConverter A list of special name conversions.  The first
   *                           entry is the key and the second is the value.
   * @param callingConvention Information as described in the Class API manual.
   *
   * @return The program requested, or null if not found.
   */

  public final static ICallableProgram getProgramByName(
    String calledProgramName, String[][] localNameConverter,
    int callingConvention
  )
  {
    try
    {
      String betterName = quickMatch.get( calledProgramName );
      if( betterName != null )
      {
        setCallFailCode( CALL_OK );
        return getInstance( betterName );
      }
    }

    catch( Exception betterNameException )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception betterNameException)");
        betterNameException.printStackTrace();
      }
    }

    catch( LinkageError linkageError )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(LinkageError linkageError)");
        linkageError.printStackTrace();
      }
    }

    ICallableProgram result = null;

    try
    {
      result =
        getProgramByNameInner(
          calledProgramName, localNameConverter
        );
    }

    catch( IPCException exception )
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(IPCException exception))");
        exception.printStackTrace();
      }
    }

    if( result == null )
    {
      // Attempt to call this as a dynamic call (libcall).

      try
      {
        result =
          getProgramByNameInner(
            LIBCALL_PACKAGE + calledProgramName.toUpperCase(),
            localNameConverter
          );
      }

      catch( IPCException exception )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(IPCException exception)");
          exception.printStackTrace();
        }
      }
    }

    if( result != null ) setCallFailCode( CALL_OK );

    else if( getCallFailCode() == CALL_OK )
      setCallFailCode( CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE );

    return result;
  }

  private final static ICallableProgramGiving getNativeCall(
    String calledProgramName, String[][] localNameConverter, int callingConvention
  )
  {
    if( !NativeCall.isSupported() )
      return null;

    if( NativeCall.isFound( calledProgramName, callingConvention ) )
    {
      NativeCall returnNc = new NativeCall( calledProgramName, callingConvention );
      instancesLoadMap.put(
        getGlobalProgramByName( normalizeName(calledProgramName),
          localNameConverter ),
        returnNc
      );

      return returnNc;
    }

    return null;
  }

  private final static ICallableProgram getInstance( String calledProgramName )
  throws Exception, LinkageError
  {
    Class<?> c = classesLoad.get( calledProgramName );

    if( c == null )
    {
      c = Class.forName( calledProgramName );
      classesLoad.put( calledProgramName, c );
    }

    return
      (ICallableProgram) c.newInstance();
  }

  private final static ICallableProgram getProgramByNameInner(
    String calledProgramName, String[][] localNameConverter
  )
  {
    String redirectName = null;
    String originalProgramName = calledProgramName;
    calledProgramName = calledProgramName.replace( '-', '_' );
    EcAll ipcException = null;

    // Try the name as given, then in lower case, then with a leading underscore.
    for( int pass = 0; pass < 3; ++pass )
    {
      if( pass == 1 )
        calledProgramName = calledProgramName.toLowerCase();

      if( pass == 2 )
        calledProgramName = "_" + calledProgramName;

      try
      {
        ICallableProgram program;

        do
        {
          program = getInstance( calledProgramName );
          if( program != null )
          {
            quickMatch.put( originalProgramName, calledProgramName );

            redirectName = program.redirectCall();
            if( redirectName != null )
              calledProgramName = redirectName;
          }
        }

        while( redirectName != null );
        if( program != null ) return program;
      }

      catch( VerifyError verifyError )
      {
        setCallFailCode( CALL_CORRUPTED_PROGRAM_FILE );
        ipcException =
          new IPCException(
            verifyError, CALL_MESSAGE_VERIFY
          );
      }

      catch( ClassCastException classCastException )
      {
        setCallFailCode( CALL_FILE_NOT_A_COBOL_PROGRAM );
      }

      catch( OutOfMemoryError outOfMemoryError )
      {
        setCallFailCode( CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM );
        ipcException = new EcProgramResources();
      }

      catch( Exception e )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }

      catch( LinkageError linkageError )
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(LinkageError linkageError)");
          linkageError.printStackTrace();
        }
      }

      String result =
        pass == 0 ? null :
            getGlobalProgramByName( calledProgramName, localNameConverter );

      if( result != null )
      {
        try
        {
          calledProgramName = result;
          ICallableProgram program;

          do
          {
            program = getInstance( calledProgramName );
            if( program != null )
            {
              quickMatch.put( originalProgramName, calledProgramName );

              redirectName = program.redirectCall();
              if( redirectName != null )
                calledProgramName = redirectName;
            }
          }

          while( redirectName != null );
          if( program != null ) return program;
        }

        catch( VerifyError verifyError )
        {
          setCallFailCode( CALL_CORRUPTED_PROGRAM_FILE );
          ipcException =
            new IPCException(
              verifyError, CALL_MESSAGE_VERIFY
            );
        }

        catch( ClassCastException classCastException )
        {
          setCallFailCode( CALL_FILE_NOT_A_COBOL_PROGRAM );
        }

        catch( OutOfMemoryError outOfMemoryError )
        {
          setCallFailCode( CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM );
          ipcException = new EcProgramResources();
        }

        catch( Exception e )
        {
          if (LogSetup.IS_LOGGING_INFO)
          {
            LogSetup.LOGGER.info("catch(Exception e)");
            e.printStackTrace();
          }
        }

        catch( LinkageError linkageError )
        {
          if (LogSetup.IS_LOGGING_INFO)
          {
            LogSetup.LOGGER.info("catch(LinkageError linkageError)");
            linkageError.printStackTrace();
          }
        }
      }
    }

    if( ipcException != null ) throw ipcException;

    return null;
  }

  public final void runBegin( int thread )
  {
    currentThread = thread;
    runBegin();
  }

  public final void runBegin()
  {
    if( currentThread == -1 ) currentThread = uniqueID();
  }

  public void runEnd()
  {
    Integer addition = new Integer( currentThread );

    if( uniqueThreadNumbers.indexOf(addition) >= 0 ) return;
    uniqueThreadNumbers.addElement( addition );
  }

  private static final synchronized int uniqueID()
  {
    if( uniqueThreadNumbers.isEmpty() ) return ++ highestAllocatedUnique;

    int n = uniqueThreadNumbers.firstElement().intValue();
    uniqueThreadNumbers.removeElementAt( 0 );

    return n;
  }

  public void setCurrency( char c )
  {
    Memory.setGlobalCurrency( c );
  }

  public void setComma( char c )
  {
    Memory.setGlobalComma( c );
  }

  public void setDecimal( char c )
  {
    Memory.setGlobalDecimal( c );
  }

  public void setCollatingSequence( String s )
  {
    Memory.setGlobalCollatingSequence( s );
  }

  public void setCollatingSequence( byte[] ba )
  {
    String s = new String(ba, Variable.defaultCharset);

    for (int i = 0; i < s.length() - 2; i++)
    {
      if ((byte) s.charAt(i) == -8
      &&  (byte) s.charAt(i+1) == -1)
        s = s.substring(0,i) + "" + s.substring(i+2);
    }
    Memory.setGlobalCollatingSequence( s );
  }

  /**
   * Information supplied and received by the USE PROCEDURE FOR EVENT facility.
   */
  public String eventData = "";

  /**
   * Information related to the event USE PROCEDURE.  Generally null unless
   * it has been set.
   */
  public Object eventObject;

  /**
   * Get the event data associated with the current program.  Note that the
   * eventData object is a <code>String</code>.
   */
  public String getEventData(){return eventData;}

  /**
   * Set the <code>eventData</code> object associated with the running
   * context.  Note that the eventData object supplied here
   * will be represented as a <code>String</code> on subsequent calls to
   * <code>getEventData()</code>.
   *
   * @param value The object that is going to be associated with this
   *                   operation.
   */
  public void setEventData( Object value ){eventData = String.valueOf(value);}

  /**
   * Get the associated event object.  Generally, this is null unless it has been
   * explicitly set by the user.
   */
  public Object getEventObject(){return eventObject;}

  /**
   * Set the <code>eventObject</code> object associated with the running
   * context.
   */
  public void setEventObject( Object value ){eventObject = value;}

  /**
   * Transfer the "EVENT-DATA" and "EVENT-OBJECT" special registers
   * within this context from another context.
   * <p>
   * This call has no effect if the baseContext is null.
   */
  public void moveEvent( Context baseContext )
  {
    if( baseContext == null ) return;

    eventData = baseContext.eventData;
    eventObject = baseContext.eventObject;
  }

  public Display getReturnCode()
  {
    if( returnCode != null ) return returnCode;

    returnCode = new Display( "99999", "0" );
    return returnCode;
  }

  /**
   * Return the return code.
   */
  public int getReturnInt()
  {
    return returnCode != null ? returnCode.toInt() : 0;
  }

  /**
   * Return the exit code
   */
  public long getReturnLong()
  {
    return returnCode != null ? returnCode.toLong() : 0L;
  }

  /**
   * Set the return code.
   */
  public void setReturnCode( int value )
  {
    if( returnCode != null ) returnCode.move( value );

    else if( value != 0 ) getReturnCode().move( value );
  }

  /**
   * Set the return code.
   */
  public void setReturnCode( long value )
  {
    if( returnCode != null ) returnCode.move( value );

    else if( value != 0L ) getReturnCode().move( value );
  }

  /**
   * Set the return code
   */
  public void setReturnCode( Display value ) {returnCode = value;}

  /**
   * Set the return code
   */
  public void setReturnCode( Numeric value ) {getReturnCode().move( value );}

  /**
   * Set the return code
   */
  public void setReturnCode( Variable value ) {getReturnCode().move( value );}

  /**
   * Get the condition code which can possibly be used by libcalls.
   */
  public Numeric getConditionCode()
  {
    if (conditionCode != null) return conditionCode;

    if (parent != null)
    {
      conditionCode = parent.conditionCode;
      if (conditionCode == null)
      {
        conditionCode = new Numeric();
        parent.conditionCode = conditionCode;
      }

      return conditionCode;
    }

    conditionCode = new Numeric();

    return conditionCode;
  }

  /**
   * Get the condition code value which can possibly be used by libcalls.
   */
  public int getConditionInt()
  {
    return conditionCode != null ? conditionCode.toInt() : 0;
  }

  /**
   * Get the condition code value which can possibly be used by libcalls.
   */
  public long getConditionLong()
  {
    return conditionCode != null ? conditionCode.toLong() : 0L;
  }

  /**
   * Set the condition code.
   */
  public void setConditionCode( int value )
  {
    if( conditionCode != null ) conditionCode.move( value );

    else if( value != 0 ) getConditionCode().move( value );
  }

  /**
   * Set the condition code.
   */
  public void setConditionCode( long value )
  {
    if( conditionCode != null ) conditionCode.move( value );

    else if( value != 0L ) getConditionCode().move( value );
  }

  /**
   * Set the condition code
   */
  public void setConditionCode( Numeric value )
    {getConditionCode().move( value );}

  /**
   * Set the condition code
   */
  public void setConditionCode( Variable value )
    {getConditionCode().move( value );}

  @Override
  public int getCC(){return getConditionInt();}

  @Override
  public void setCC(int value){
    setConditionCode(value);
  }

  /* Outgoing data */
  private Display returnCode;
  private Numeric conditionCode;

  private int argumentPosition = 1;

  private String currentEnvironmentValue;
  private String currentEnvironmentName;

  private static char globalFileCharacter;

  /** Marker stored in the exception handler table for ignored conditions. */
  public static final Object IGNORE_CONDITION_OBJECT;

  private Hashtable<String,Object> exceptionHandler;
  private Vector<Hashtable<String,Object>> exceptionHandlers;
  private String abcode;
  private String abendProgram;
  private boolean abendHandlerCancelled;

  private ProcedurePointer abendHandlerLabel;
  private String abendHandlerLink;
  private int handlingAbend;

  /** Abend by design */
  public static final boolean ABEND_HANDLER = false;

  /** Abend by design */
  public static final boolean NO_ABEND_HANDLER = true;

  /** Abend by design */
  public static final boolean DUMP = true;

  /** Abend by design */
  public static final boolean NO_DUMP = false;

  /** EBCDIC Alphabet function operand.  */
  public static final String ALPHABET_EBCDIC = "";

  /** EBCDIC alphabet as used by implementation.  */
  public static final String ALPHABET_IMPLEMENTATION_EBCDIC = "";

  private Numeric xmlCode;
  private Variable xmlEvent;
  private Variable xmlText;
  private Variable xmlNText;

  private static int callLastFailed;
  private static int callPriorFailed;

  static
  {
    initializeCallTransformationSettings();
    setDefaultIO();

    globalFileCharacter = 0xFFFF;

    IGNORE_CONDITION_OBJECT = new Object();
  }

  /**
   * Obtain an argument from the command-line.  Arg #1 is the first
   * actual user-specified argument.
   * @param number The number of the argument
   * @return The value of the argument, or null.
   */
  public String getArgument( int number )
  {
    return getParameter( "parameter" + Utilities.format(number,2) );
  }

  /**
   * Obtain the number of arguments associated with executing the command.
   */
  public String acceptArgumentNumber()
  {
    String result = getParameter( "parameters" );
    return result == null ? "0" : result;
  }

  /**
   * Set the position of the next argument that is going to be
   * read by acceptArgumentValue().  This is the argument number.
   *
   * @param x The argument position number
   *
   * @return True unless the position is invalid (empty string or NaN)
   */
  public boolean displayArgumentNumber( String x )
  {
    argumentPosition = 1;

    try
    {
      argumentPosition = ConvertData.parseInt( x );
    }

    catch( Exception e )
    {
      return false;
    }

    if( argumentPosition < 0 ) argumentPosition = 1;

    return true;
  }

  /**
   * Obtain the value of the argument at the current position.  The
   * argument at the current position is automatically advanced upon
   * each call so no two argument values are ever duplicated.
   *
   * @return The argument value or the empty string.
   */
  public String acceptArgumentValue()
  {
    String result = getArgument( argumentPosition );

    ++argumentPosition;
    return result == null ? "" : result;
  }

  /**
   * Obtain the value of the environment variable with the " -D" setting
   * identified as the last call to displayEnvironmentName.
   *
   * @return The parameter value, or null.
   */
  public String acceptEnvironmentValue()
  {
    currentEnvironmentValue = getParameter( currentEnvironmentName );

    return currentEnvironmentValue;
  }

  /**
   * Set the name of the environment variable used by the next
   * environment value operation.
   *
   * @param name The name of the variable referenced in displayEnvironmentValue
   *
   * @return True unless the name is invalid.
   */
  public boolean displayEnvironmentName( String name )
  {
    if( name != null )
    {
      currentEnvironmentName = name.trim();

      return true;
    }

    return false;
  }

  /**
   * Place data into the qualified environment variable name in the
   * same way that -D variables are specified on the command-line.
   *
   * @param value The value to store.
   *
   * @return True always.
   */
  public boolean displayEnvironmentValue( String value )
  {
    if( value == null ) value = "";
    if( currentEnvironmentName == null )
      currentEnvironmentName = "default.property";

    setParameter( currentEnvironmentName, value );

    return true;
  }

  /**
   * Obtain the command line for the program.
   *
   * @return A line of text describing how the program was initiated.
   */
  public String getCommandLine()
  {
    return RuntimeEnvironment.getGlobalRuntimeEnvironment().getCommandLine();
  }

  /**
   * Set the command line for the program.
   * 
   * @param value A line of text describing how the program was initiated.
   */
  public void setCommandLine( String value )
  {
    RuntimeEnvironment.getGlobalRuntimeEnvironment().setCommandLine( value );
  }

  /**
   * Get the list of files kept with the file section data, creating it
   * if absent.
   */
  public Vector<basicFile> getFiles()
  {
    Vector<basicFile> files = (Vector<basicFile>) getFilData().get( FILES_KEY );

    if( files == null )
      {files = new Vector<basicFile>(); getFilData().put( FILES_KEY, files );}

    return files;
  }

  /**
   * Get the list of files kept with the file section data, or null if
   * there is none.
   */
  public Vector<basicFile> getFilesReadOnly()
  {
    return (Vector<basicFile>) getFilData().get( FILES_KEY );
  }

  static class ShutdownFiles extends Thread
  {
    private Vector<basicFile> files;

    public ShutdownFiles( Vector<basicFile> files ) {this.files = files;}

    @Override
    public void run()
    {
      if( files == null ) return;

      int size = files.size();
      basicFile f = null;

      for( int i = size - 1; i >= 0; -- i )
      {
        f = files.elementAt( i );

        try
        {
          f.init();
        }

        catch( RuntimeException e )
        {
          if (LogSetup.IS_LOGGING_INFO)
          {
            LogSetup.LOGGER.info("catch(RuntimeException e)");
            e.printStackTrace();
          }
        }
      }

      files.clear();
    }
  }

  /**
   * Define a parameter as if it was a master runtime environment
   * object.  This is the same as setting it on the command-line.
   * @param name The name of the parameter
   * @param value The value of the parameter
   */
  public static void setApplicationParameter( String name, String value )
  {
    RuntimeEnvironment.setGlobalParameter( name, value );
  }

  /**
   * Method to support the fact that <code>main()</code> is called to
   * execute the class' code.  This method
   * initializes and starts the program.
   *
   * @param programObject The object that implements <code>ICobolProgram</code>
   * @param args The command line arguments.
   */
  public static void initializeApplication( ICobolProgram programObject, String[] args )
  {
    Utilities.initializeRuntime( programObject, args );

    programObject.setup( null );
  }

  /**
   * Method to inform caller that this process is the
   * main application thread.
   *
   * @return True if the current thread is the main entry point.
   */
  public static final boolean isMainApplication()
  {
    return Utilities.isMainApplication();
  }

  private void forbidExit( String msg )
  {
    throw new EcFlowImpStopInvalid();
  }

  /**
   * Exit the application without processing subsequent instructions.
   * Resources are returned in accordance with the Java shutdown
   * rules.  This method is recommended for controlled shutdown on
   * servers and other non-terminal applications.
   */
  public static void applicationExit()
  {
    Shutdown.appReturnCode =
      CobolException.getEnvReturnCode( appReturnCode );

    Shutdown.requestExit();
  }

  /**
   * Exit the application without processing subsequent instructions.
   * Resources are returned in accordance with the Java shutdown
   * rules.  This method is recommended for controlled shutdown on
   * servers and other non-terminal applications.
   */
  public void requestExit()
  {
    exitContext();

    if( !canExit() ) forbidExit( "request exit" );
    Shutdown.requestExit();
  }

  /**
   * Exit the application with a stop message.  This method is very
   * destructive.
   */
  public void exit( String stopLiteral, int param )
  {
    exitContext();

    if( !canExit() )
      forbidExit(
        "exit with stop literal='" + stopLiteral + '\'' +
        ", exit code=" + param
      );

    Shutdown.exit( stopLiteral, param );
  }

  /**
   * Exit the application, returning control to the underlying OS.
   * This method is very destructive.
   */
  public void exit( int param )
  {
    exitContext();

    if( !canExit() ) forbidExit( "exit code " + param );
    Shutdown.exit( param );
  }

  /**
   * Exit the application, returning control to the underlying OS.
   * This method is very destructive.
   */
  public void exit()
  {
    int retnCode = getReturnInt();

    exitContext();

    if( !canExit() ) forbidExit( "" );
    Shutdown.exit( retnCode );
  }

  /**
   * Exit the application, returning control to the underlying OS.
   * This method is very destructive.
   */
  public void exit( Numeric param )
  {
    exitContext();

    if( !canExit() ) forbidExit( "exit code " + param.toInt() );
    Shutdown.exit( param );
  }

  /**
   * Exit the application, returning control to the underlying OS.
   * This method is very destructive.
   */
  public void exit( Variable param )
  {
    exitContext();

    if( !canExit() ) forbidExit( "exit code " + param.toInt() );
    Shutdown.exit( param );
  }

  /**
   * Queue an exit to the application for when it is dispatched.
   * This method is recommended for controlled shutdown on
   * servers and other non-terminal applications.
   */
  public void exitWhenFinished( boolean status )
  {
    exitContext();

    if( !canExit() ) forbidExit( null );
    Shutdown.exitWhenFinished( status );
  }

  private void exitContext()
  {
    if( sqlContext != null ) sqlContext.exit();
  }

  /**
   * Has no effect in this context.
   *
   * @param v The value to associate with the identifier.
   * @param name The name of the identification.
   */
  public void setIdentifiedBy( Variable v, String name ) {}

  /**
   * Has no effect in this context.
   *
   * @param v The value to associate with the identifier.
   * @param name The name of the identification.
   * @param defaultValue The object to associate with the identifier if it
   * is not already set.
   */
  public void setIdentifiedBy(
    Variable v, String name, String defaultValue
  ){}

  /**
   * Record the exception value for the identifier.
   */
  public void setExceptionValue( int exceptionValue, String identifier )
  {
    Handle.setExceptionValue( exceptionValue, identifier );
  }

  private String externalName( String name )
  {
    if( name == null ) return null;
    return name.toUpperCase().
      replace( '_', '-' );
  }

  @Override
  public Object getExternal( String name )
  {
    establishExternal();
  
    name = externalName(name);

    if( externalIdentifiers != null )
    {
      Object externalIdentifier = externalIdentifiers.get( name );

      if( externalIdentifier != null ) return externalIdentifier;
    }

    // else...
    return null;
  }

  /**
   * EXTERNAL items kept per session (true) or shared by the whole JVM (false).
   */
  public static void setSessionSafe( boolean state )
  {
    globalExternalIdentifiers = state ? null : new Hashtable<String,Object>();
  }

  private void establishExternal()
  {
    if( externalIdentifiers == null ) externalIdentifiers = globalExternalIdentifiers;
    if( externalIdentifiers == null )
    {
      synchronized( programContextInSession )
      {
        externalIdentifiers = (Hashtable) programContextInSession.
          get( EXTERNAL_IDENTIFIER_KEY );

        if( externalIdentifiers == null )
        {
          synchronized( programContextInSession )
          {
            externalIdentifiers = (Hashtable) programContextInSession.
              get( EXTERNAL_IDENTIFIER_KEY );

            if( externalIdentifiers == null )
            {
              externalIdentifiers = new Hashtable<String,Object>();

              programContextInSession.
                put( EXTERNAL_IDENTIFIER_KEY, externalIdentifiers );
            }
          }
        }

        externalFileIdentifiers = (Hashtable) programContextInSession.
          get( EXTERNAL_FILE_IDENTIFIER_KEY );

        if( externalFileIdentifiers == null )
        {
          synchronized( programContextInSession )
          {
            externalFileIdentifiers = (Hashtable) programContextInSession.
              get( EXTERNAL_FILE_IDENTIFIER_KEY );

            if( externalFileIdentifiers == null )
            {
              externalFileIdentifiers = new Hashtable<String,Object>();

              programContextInSession.
                put( EXTERNAL_FILE_IDENTIFIER_KEY, externalFileIdentifiers );
            }
          }
        }
      }
    }
  }

  public Object getExternal( Object identifier, String name )
  {
    establishExternal();
  
    name = externalName(name);

    if( externalIdentifiers.containsKey( name ) )
      return externalIdentifiers.get( name );

    externalIdentifiers.put( name, identifier );
    return null;
  }

  public Object getExternalFile( Object identifier, String name )
  {
    establishExternal();
  
    name = externalName(name);

    if( externalFileIdentifiers.containsKey( name ) )
      return externalFileIdentifiers.get( name );

    externalFileIdentifiers.put( name, identifier );
    return null;
  }

  private static void setDefaultIO()
  {
    defsys = RuntimeEnvironment.isGlobalParameter( "DEFSYS" );
  }

  /**
   * Connect to and return the console associated with the current
   * run of the application.
   *
   * @return The console I/O stream.
   */
  public IO console()
  {
    return IO.console();
  }

  /**
   * Connect to and return the system I/O stream.
   *
   * @return The system I/O-like object associated with this program.
   */
  public IO system()
  {
    return IO.system();
  }

  /**
   * Access the user error stream.
   *
   * @return The user-error I/O-like object associated with this program.
   */
  public IO syserr()
  {
    return IO.syserr();
  }

  /**
   * Connect to and return the printer associated with the current
   * run of the application.
   *
   * @return The printer I/O stream.
   */
  public IO printer()
  {
    return IO.printer();
  }

  /**
   * Connect to and return the most recently connected I/O stream.
   *
   * @return The last I/O-like object associated with this program.
   */
  public IO current()
  {
    return IO.current();
  }

  /**
   * Connect to and return the servlet integrator for
   * the current context.
   */
  public IO servlet()
  {
    return IO.servlet();
  }

  /**
   * Connect to and return the servlet integrator for
   * the current context.
   */
  public IO session()
  {
    return IO.servlet();
  }

  /**
   * Return system() when the DEFSYS parameter is set, otherwise current().
   *
   * @return The default ACCEPT/DISPLAY device.
   */
  public IO defaultio()
  {
    return defsys ? system() : current();
  }

  /**
   * Obtain the current terminal information.
   *
   * @return a string containing terminal information
   */
  public String acceptTerminalInfo()
  {
    return AcceptSpecial.acceptTerminalInfo( IO.getCurrentIONoCreate() );
  }

  /**
   * Get an exception status code.  This routine is here so that
   * the support for Accept from "exception-status" can be
   * provided.
   */
  public String acceptExceptionStatus()
  {
    return AcceptSpecial.acceptExceptionStatus();
  }

  /**
   * Obtain the current system information.
   *
   * @return System information.
   */
  public String acceptSystemInfo()
  {
    return AcceptSpecial.acceptSystemInfo();
  }

  /**
   * Obtain the current input status.
   */
  public String acceptInputStatus()
  {
    return AcceptSpecial.acceptInputStatus();
  }

  /**
   * <p>The value is used to determine the number of columns on the platform's
   * output screen.
   *
   * @param columns The number of columns on the screen.
   */
  public void setColumns( int columns )
  {
    Utilities.setColumns( columns );
  }

  /**
   * Specify the number of screen lines.
   *
   * @param lines Set the number of lines to use when ran in a console.
   */
  public void setLines( int lines )
  {
    Utilities.setLines( lines );
  }

  public IO ioFeedback()
  {
    return IO.ioFeedback();
  }

  public IO openFeedback()
  {
    return IO.openFeedback();
  }
  
  public IO dataArea()
  {
    return IO.dataArea();
  }
  
  public IO localData()
  {
    return IO.localData();
  }

  public IO pipData()
  {
    return IO.pipData();
  }

  public IO attributeData()
  {
    return IO.attributeData();
  }

  /**
   * Obtain the SHIFT-OUT system register.
   *
   * @return The variable representing SHIFT-OUT
   */
  public final Variable shiftOut()
  {
    return SHIFT_OUT != null ? SHIFT_OUT :
      (SHIFT_OUT = new Variable( "" ));
  }

  /**
   * Obtain the SHIFT-IN system register.
   *
   * @return The variable representing SHIFT-IN
   */
  public final Variable shiftIn()
  {
    return SHIFT_IN != null ? SHIFT_IN :
      (SHIFT_IN = new Variable( "" ));
  }

  /**
   * Obtain a reference to the SORT-CONTROL field.
   *
   * @return A variable with the SORT-CONTROL contents.
   */
  public final Variable sortControl()
  {
    return SORT_CONTROL != null ?
      SORT_CONTROL :
      (SORT_CONTROL = new Variable(""));
  }

  /**
   * Obtain the SORT-CORE-SIZE.
   *
   * @return The SORT-CORE-SIZE register.
   */
  public final Binary sortCoreSize()
  {
    return SORT_CORE_SIZE != null ?
      SORT_CORE_SIZE :
      (SORT_CORE_SIZE = new Binary(0L, true, 4, 8));
  }

  /**
   * Obtain the SORT-FILE-SIZE.
   *
   * @return The SORT-FILE-SIZE register.
   */
  public final Binary sortFileSize()
  {
    return SORT_FILE_SIZE != null ?
      SORT_FILE_SIZE :
      (SORT_FILE_SIZE = new Binary(0L, true, 4, 8));
  }

  /**
   * Obtain the SORT-MESSAGE.
   *
   * @return The SORT-MESSAGE field.
   */
  public final Variable sortMessage()
  {
    return SORT_MESSAGE != null ?
      SORT_MESSAGE :
      (SORT_MESSAGE = new Variable("SYSOUT"));
  }

  /**
   * Obtain the SORT-MODE-SIZE.
   *
   * @return The SORT-MODE-SIZE register.
   */
  public final Binary sortModeSize()
  {
    return SORT_MODE_SIZE != null ?
      SORT_MODE_SIZE :
      (SORT_MODE_SIZE = new Binary(0L, true, 4, 5));
  }

  /**
   * Obtain the SORT-RETURN.
   *
   * @return The SORT-RETURN register.
   */
  public final Binary sortReturn()
  {
    return SORT_RETURN != null ? SORT_RETURN :
      (SORT_RETURN = new Binary(0L, true, 2, 4));
  }

  /**
   * Obtain the TALLY.
   *
   * @return The TALLY register.
   */
  public final Binary tally()
  {
    return TALLY != null ? TALLY :
      (TALLY = new Binary(0L, false, 4, 5));
  }

  /**
   * Clear SORT-RETURN if it exists.
   */
  public final void initializeSort()
  {
    if( SORT_RETURN != null )
    {
      sortReturn().move( 0 );
    }
  }

  /**
   * Mark the sort as cancelled by setting SORT-RETURN to 16.
   */
  public final void cancelSort()
  {
    sortReturn().move( 0x10 );
  }

  /**
   * Has no effect.
   */
  public final void cancelAll()
  {
  }

  /**
   * Determine if the current sort process has been cancelled.
   */
  public final boolean isSortCancelled()
  {
    if( SORT_RETURN == null )
      return false;

    return sortReturn().compare( 0x10 ) == 0;
  }

  /**
   * Determine if the current sort process can perform another
   * sort operation.  This returns true if there has been no
   * cancel operations.
   */
  public final boolean isSortReady()
  {
    if( SORT_RETURN == null )
      return true;

    return sortReturn().compare( 0x10 ) != 0;
  }

  /**
   * Identify the category and state of logging.
   *
   * @param category The classname or functional area being tested
   * @param enabled True to turn logging on or false to turn it off.
   */
  public void setLogging( String category, boolean enabled )
  {
    setLogging( category, (enabled ? 1 : 0) );
  }

  /**
   * Identify the category and state of logging.
   *
   * @param category The classname or functional area being tested
   * @param output The logging level information.
   */
  public void setLogging( String category, Object output )
  {
    if( output == null )
    {
      setLogging( category, false );
      return;
    }

    if( output instanceof String )
    {
      String outputString = (String) output;
      setLogging( category, Integer.parseInt(outputString.trim()) );
      return;
    }

    if( output instanceof Number )
    {
      setLogging( category, ((Number) output).intValue() );
      return;
    }
  }

  /**
   * Logging levels are not configured through the context; this call
   * has no effect.
   *
   * @param category The classname or functional area being tested
   * @param level The logging level information.
   */
  public void setLogging( String category, int level ) {}

  /**
   * Identify the character that is replaced by the file separator in
   * filenames.
   *
   * @param s0 The first character of this string is used.
   */
  public static final void setGlobalFileCharacter( String s0 )
  {
    if( s0 == null || s0.length() <= 0 ) return;
    setGlobalFileCharacter( s0.charAt( 0 ) );
  }

  /**
   * Identify the character that is replaced by the file separator in
   * filenames.
   *
   * @param c0 The character that is going to be replaced in filenames.
   */
  public static final void setGlobalFileCharacter( char c0 )
  {
    globalFileCharacter = c0;
  }

  /**
   * Reset the fileCharacter to the default state.
   */
  public static final void setGlobalFileCharacter()
  {
    globalFileCharacter = 0xFFFF;
  }

  /**
   * Obtain the globally-held filename character.
   */
  public static final char getGlobalFileCharacter()
  {
    return globalFileCharacter;
  }

  /**
  * This method performs the path transform specified with setGlobalFileCharacter.
  */
  public static final String globalConvertFilename( String filename )
  {
    return globalFileCharacter == 0xFFFF ? filename :
      filename.replace( globalFileCharacter, File.separatorChar );
  }

  /**
  * This method performs the path transform specified with setGlobalFileCharacter.
  */
  public final String convertFilename( String filename )
  {
    return globalConvertFilename( filename );
  }

  private void handlingAbend( boolean state )
  {
    synchronized( this ) {handlingAbend += state ? 1 : -1;}
  }

  /**
   * Save off the current context's
   * exception handler so it can be used for later references.  The
   * current exception handler is cleared.
   *
   * @return True.
   */
  public boolean pushHandle()
  {
    if( parent != null )
    {
      exceptionHandler = null;
      return parent.pushHandle();
    }

    if( exceptionHandlers == null )
      exceptionHandlers = new Vector<Hashtable<String,Object>>();

    if( exceptionHandler == null )
      exceptionHandler = new Hashtable<String,Object>();

    exceptionHandlers.addElement( exceptionHandler );

    exceptionHandler = null;
    return true;
  }

  /**
   * Restore the current exception handler to the one
   * at the top of the stack.
   *
   * @return True if the use of popHandle() returns properly.  False
   *              if there is nothing to pop off of the stack.
   */
  public boolean popHandle()
  {
    if( parent != null )
    {
      exceptionHandler = null;
      return parent.popHandle();
    }

    if( exceptionHandlers == null ) return false;

    int size = exceptionHandlers.size();
    if( size <= 0 ) return false;

    exceptionHandler = exceptionHandlers.elementAt( size - 1 );
    exceptionHandlers.removeElementAt( size - 1 );

    return true;
  }

  private Hashtable<String,Object> getExceptionHandler()
  {
    if( parent != null ) return parent.getExceptionHandler();

    if( exceptionHandler != null ) return exceptionHandler;

    // else...
    exceptionHandler = new Hashtable<String,Object>();
    return exceptionHandler;
  }

  /**
   * Register one exception object type with one paragraph.
   *
   * @param exception Exception object with the type of the desired condition
   * @param entryLabel The paragraph to execute.
   */
  public void registerHandler(
    Object exception, int entryLabel
  )
  {
    if( exception == null ) return;
    registerHandler( exception.getClass(), entryLabel );
  }

  /**
   * Register one exception object type with one <code>ProcedurePointer</code>.
   *
   * @param exception Exception object with the type of the desired condition
   * @param entryLabel The ProcedurePointer object to execute.
   */
  public void registerHandler(
    Object exception, ProcedurePointer entryLabel
  )
  {
    if( exception == null ) return;
    registerHandler( exception.getClass(), entryLabel );
  }

  /**
   * Register one exception class with one paragraph.
   *
   * @param exception The class of the desired condition
   * @param entryLabel The paragraph to execute.
   */
  public void registerHandler(
    Class<?> exception, int entryLabel
  )
  {
    if( exception == null ) return;
    registerHandler( exception.getName(), entryLabel );
  }

  /**
   * Register one exception class with one <code>ProcedurePointer</code>.
   *
   * @param exception The class of the desired condition
   * @param entryLabel The ProcedurePointer object to execute.
   */
  public void registerHandler(
    Class<?> exception, ProcedurePointer entryLabel
  )
  {
    if( exception == null ) return;
    registerHandler( exception.getName(), entryLabel );
  }

  /**
   * Register one exception name with one paragraph of the current program.
   *
   * @param exception The name of the desired condition
   * @param entryLabel The paragraph to execute.
   */
  public void registerHandler(
    String exception, int entryLabel
  )
  {
    if( exception == null ) return;

    getExceptionHandler().put(
      exception.toUpperCase(),
      new ProcedurePointer( program, this, entryLabel )
    );
  }

  /**
   * Register one exception name with one <code>ProcedurePointer</code>.
   * If <code>entryLabel</code> is null, the mapping is removed.
   *
   * @param exception The name of the desired condition
   * @param entryLabel The ProcedurePointer object to execute.
   */
  public void registerHandler(
    String exception, ProcedurePointer entryLabel
  )
  {
    if( exception == null ) return;

    if( entryLabel == null )
      getExceptionHandler().remove( exception.toUpperCase() );

    else
      getExceptionHandler().put( exception.toUpperCase(), entryLabel );
  }

  /**
   * Ignore one exception object type.
   *
   * @param exception Exception object with the type of the desired condition
   */
  public void ignoreHandler(
    Object exception
  )
  {
    if( exception == null ) return;
    ignoreHandler( exception.getClass() );
  }

  /**
   * Ignore one exception class.
   *
   * @param exception The class of the desired condition
   */
  public void ignoreHandler(
    Class<?> exception
  )
  {
    if( exception == null ) return;
    ignoreHandler( exception.getName() );
  }

  /**
   * Ignore one exception name.
   *
   * @param exception The name of the desired condition
   */
  public void ignoreHandler(
    String exception
  )
  {
    if( exception == null ) return;

    getExceptionHandler().put( exception.toUpperCase(), IGNORE_CONDITION_OBJECT );
  }

  /**
   * Register a paragraph of the current program as the abend handler.
   *
   * @param entryLabel The paragraph to use as the dynamic system exit handler.
   */
  public void registerHandlerAbend( int entryLabel )
  {
    abendHandlerLabel = new ProcedurePointer( program, this, entryLabel );
    abendHandlerLink = null;
  }

  /**
   * Register a copy of the procedure pointer as the abend handler.
   *
   * @param entryLabel The paragraph to use as the dynamic system exit handler.
   */
  public void registerHandlerAbend( ProcedurePointer entryLabel )
  {
    abendHandlerLabel = new ProcedurePointer( entryLabel );
    abendHandlerLink = null;
  }

  /**
   * Register a program name as the abend handler.  When an abend
   * occurs, the name is returned to the caller of abend().
   *
   * @param linkProgram The program to use as the dynamic system exit handler.
   */
  public void registerHandlerAbend( String linkProgram )
  {
    abendHandlerLabel = null;
    abendHandlerLink = linkProgram;
  }

  /**
   * Cancel any pre-registered abend handler.
   */
  public void registerHandlerAbendCancel()
  {
    if( parent != null ) parent.registerHandlerAbendCancel();
    else
      abendHandlerCancelled = true;
  }

  /**
   * Reactivate any pre-registered abend handler.
   */
  public void registerHandlerAbendReset()
  {
    if( parent != null ) parent.registerHandlerAbendReset();
    else
      abendHandlerCancelled = false;
  }

  private boolean isAbendHandlerAvailable()
  {
    if( parent != null ) return parent.isAbendHandlerAvailable();

    if( abendHandlerCancelled ) return false;

    if( abendHandlerLink != null ) return true;

    if( abendHandlerLabel != null ) return true;

    return false;
  }

  /**
   * Initiate an abend.
   *
   * @param message The string to display explaining the reason
   *              for the abend.
   * @param longMessage The extended string to explain the condition.
   * @param exception The exception object that caused the abend (if any)
   * @param abcode The ABend code.
   * @param ignoreHandler If true, any registered abend handler is ignored.
   * @param dump If false, no abend dump will be taken.
   *
   * @see #registerHandlerAbend
   * @see com.welbenex.ecs.exec.AbendException
   *
   * @return The handler paragraph number, the handler program name, or an
   *         Integer result; otherwise an AbendException is thrown.
   */
  public Object abend(
    String message, String longMessage,
    Throwable exception, String abcode,
    boolean ignoreHandler, boolean dump
  )
  {
    if( exception instanceof AbendException )
    {
      AbendException abendException = (AbendException) exception;

      ignoreHandler |= abendException.isIgnoreHandler();

      if( abcode == null ) abcode = abendException.getAbcode();

      if( !dump )
        abendException.setDump( false );
    }

    this.abcode = abcode;
    abendProgram = programName;

    if( !ignoreHandler )
    {
      if( !abendHandlerCancelled && handlingAbend <= 0 )
      {
        if( abendHandlerLabel != null )
        {
          if( abendHandlerLabel.getContext() == this )
            return new Integer( abendHandlerLabel.getParagraph() );

          abendHandlerLabel.getContext().handlingAbend( true );
          abendHandlerLabel.run();
          abendHandlerLabel.getContext().handlingAbend( false );

          return new Integer( 0 );
        }

        else
        if( abendHandlerLink != null )
        {
          String returnAbendHandlerLink = abendHandlerLink;
          abendHandlerLink = null;

          return returnAbendHandlerLink;
        }
      }

      if( parent == null || !isAbendHandlerAvailable() )
        switch(
          CobolException.abend(
            message, longMessage, exception
          )
        )
        {
          case 0:
            return new Integer( 0 );

          case 2:
            return new Integer( -1 );
        }
    }

    AbendException abendException;
    if( exception instanceof AbendException )
      abendException = (AbendException) exception;

    else
    {
      abendException =
        new AbendException(
          message, longMessage, exception, abcode, ignoreHandler
        );

      abendException.setProgramName( programName );
    }

    if( !dump )
      abendException.setDump( false );

    throw abendException;
  }

  /**
   * Initiate a programmatic abend with the given abend code.
   *
   * @param abcode The abend code.
   * @param ignoreHandler If true, the abend handler is ignored.
   * @param dump If false, no dump is taken.
   *
   * @return The result of the abend handling.
   *
   * @see #registerHandlerAbend
   * @see com.welbenex.ecs.exec.AbendException
   */
  public Object abend( Object abcode, boolean ignoreHandler, boolean dump )
  {
    String abcodeString = "????";

    StringBuffer longDescription = new StringBuffer( 64 );
    if( abcode != null )
    try
    {
      if( abcode instanceof IDatatype )
        abcodeString = ((IDatatype) abcode).toText();

      else abcodeString = String.valueOf( abcode );
    }

    catch( Exception abcodeException )
    {
      if( LogSetup.IS_LOGGING_INFO )
      {
        LogSetup.LOGGER.info("catch(Exception abcodeException)");
        abcodeException.printStackTrace();
      }
    }

    try
    {
      longDescription.append( "PROGRAMMATIC ABEND\n\n" ).append(
        "ABCODE ").append( abcodeString ).append( ": " ).
        append( (dump ? "DUMP" : "NO DUMP") ).append( ", " ).
        append( ignoreHandler ? "CANCEL EXITS" : "USE EXITS" );
    }

    catch( Exception longDescriptionException )
    {
      if( LogSetup.IS_LOGGING_INFO )
      {
        LogSetup.LOGGER.info("catch(Exception longDescriptionException)");
        longDescriptionException.printStackTrace();
      }
    }

    return
      abend(
        abcodeString, longDescription.toString(), (Throwable) null,
        abcodeString, ignoreHandler, dump
      );
  }

  /**
   * Initiate an abend with a message and the exception that caused it.
   *
   * @param message The main description in the abend message
   * @param exception The actual exception that caused the problem.
   */
  public Object abend( String message, Throwable exception )
  {
    return abend( message, null, exception, null, false, true );
  }

  /**
   * Initiate an abend with a message.
   *
   * @param message The main description in the abend message
   */
  public Object abend( String message )
  {
    return abend( message, null, null, null, false, true );
  }

  /**
   * Initiate an abend for the exception that caused it.
   *
   * @param exception The actual exception that caused the problem.
   */
  public Object abend( Throwable exception )
  {
    return abend( null, null, exception, null, false, true );
  }

  /**
   * Handle an exception.  Returns 0 to continue, or the paragraph
   * number of a registered handler; otherwise an exception is thrown.
   *
   * @param exception The object that caused the exception
   * @param ignoreByDefault If true, ignore the exception if no
   *                       matching handler is provided.  If
   *                       false, generate an exception.
   */
  public int handleException(
    Object exception, boolean ignoreByDefault, String abendCode
  )
  {
    if( exception == null ) return 0;

    if( exception instanceof Throwable )
      return handleException(
        (Throwable) exception, ignoreByDefault, abendCode );

    if( exception instanceof String )
      return handleException(
        (String) exception, ignoreByDefault, abendCode );

    return handleException(
      exception.getClass(), ignoreByDefault, abendCode );
  }

  /**
   * Handle an exception.  Returns 0 to continue, or the paragraph
   * number of a registered handler; otherwise an exception is thrown.
   *
   * @param exception The classtype of object that caused the exception
   * @param ignoreByDefault If true, ignore the exception if no
   *                       matching handler is provided.  If
   *                       false, generate an exception.
   */
  public int handleException(
    Class<?> exception, boolean ignoreByDefault, String abendCode
  )
  {
    if( exception == null ) return 0;

    return
      handleException(
        exception.getName(), ignoreByDefault, abendCode
      );
  }

  /**
   * Handle an exception.  Returns 0 to continue, or the paragraph
   * number of a registered handler; otherwise an exception is thrown.
   *
   * @param exception The name-text of the class that caused the exception
   * @param ignoreByDefault If true, ignore the exception if no
   *                       matching handler is provided.  If
   *                       false, generate an exception.
   */
  public int handleException(
    String exception, boolean ignoreByDefault, String abendCode
  )
  {
    if( exception == null ) return 0;

    String exceptionText = exception.toString().toUpperCase();
    Object o = getExceptionHandler().get( exceptionText );

    if( o != null )
    {
      if( o == IGNORE_CONDITION_OBJECT ) return 0;

      if( o instanceof Number )
        return ((Number) o).intValue();

      if( o instanceof ProcedurePointer )
      {
        ProcedurePointer procPointer = (ProcedurePointer) o;

        if( procPointer.getContext() == this )
          return procPointer.getParagraph();

        throw new UnwindException( procPointer );
      }

      // else prepare for an error
    }

    if( ignoreByDefault ) return 0;

    throw
      new AbendException(
        "Unhandled Exception", exception.toString(),
        null, abendCode, false
      );
  }

  /**
   * Handle an exception.  Returns 0 to continue, or the paragraph
   * number of a registered handler; otherwise an exception is thrown.
   *
   * @param exception The exception that caused the problem
   * @param ignoreByDefault If true, ignore the exception if no
   *                       matching handler is provided.  If
   *                       false, generate an exception.
   */
  public int handleException(
    Throwable exception, boolean ignoreByDefault, String abendCode
  ) throws AbendException
  {
    if( exception == null ) return 0;

    Object o = getExceptionHandler().get( exception );
    if( o != null )
    {
      if( o == IGNORE_CONDITION_OBJECT ) return 0;

      if( o instanceof Number )
        return ((Number) o).intValue();

      if( o instanceof ProcedurePointer )
      {
        ProcedurePointer procPointer = (ProcedurePointer) o;

        if( procPointer.getContext() == this )
          return procPointer.getParagraph();

        throw new UnwindException( procPointer );
      }

      // else prepare for an error
    }

    if( exception instanceof AbendException )
      throw (AbendException) exception;

    // if the specific object with no exceptions,
    // then get the general class handler.

    String exceptionText = exception.getClass().getName().toUpperCase();
    Object o2 = getExceptionHandler().get( exceptionText );
    if( o2 != null )
    {
      if( o2 == IGNORE_CONDITION_OBJECT ) return 0;

      if( o2 instanceof Number )
        return ((Number) o2).intValue();

      if( o2 instanceof ProcedurePointer )
      {
        ProcedurePointer procPointer = (ProcedurePointer) o2;

        if( procPointer.getContext() == this )
          return procPointer.getParagraph();

        throw new UnwindException( procPointer );
      }

      // else prepare for an error
    }

    if( ignoreByDefault ) return 0;

    throw
      new AbendException(
        "Unhandled Exception", exception.getMessage(),
        exception, abendCode, false
      );
  }

  /**
   * This assigns values to special (ABEND-related) transition fields.
   *
   * @return True if the name is a special field, false if not.
   */
  public boolean assign( String name, Object dataArea )
  {
    if( name == null )
      return false;

    else if( name.equals("ABCODE") )
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }

    else if( name.equals("ORGABCODE") )
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }

    else if( name.equals("ABDUMP") )
    {
      byte[] data = {(byte) (abcode != null && abcode.trim().length() != 0 ? 255 : 0)};
      ((IDatatype)dataArea).fromByteArray(data);
      return true;
    }

    else if( name.equals("ABPROGRAM") )
    {
      ((IDatatype)dataArea).fromText(abendProgram != null ? abendProgram : "        ");
      return true;
    }

    else
      return false;
  }

  /**
   * Return a pre-defined standard collating sequence.
   *
   * @param name The name of the alphabet
   *
   * @return The collating sequence, or null if the name is not known.
   */
  public static final String getStandardAlphabet( String name )
  {
    if( name == null ) return null;
    if( name.equalsIgnoreCase( ALPHABET_EBCDIC ) )
      return ALPHABET_IMPLEMENTATION_EBCDIC;

    return null;
  }

  /**
   * Wrapper method to permit use in reports.
   *
   * @return True.
   */
  public static final boolean always()
  {
    return true;
  }

  /**
   * Wrapper method to permit use in reports.
   *
   * @return False.
   */
  public static final boolean never()
  {
    return false;
  }

  /**
   * Set the XML-EVENT special register.
   */
  public void setXmlEvent( String value )
  {
    xmlEvent = new Variable( value );
  }

  /**
   * Set the XML-TEXT special register.  XML-NTEXT refers to the
   * same variable.
   */
  public void setXmlText( String value )
  {
    xmlText = new Variable( value );
    xmlNText = xmlText;
  }

  /**
   * XML PARSE: parse the document, performing the processing procedure for
   * each XML event with the XML special registers set.
   *
   * @param document The XML document.
   * @param processingProcedure The PROCESSING PROCEDURE.
   * @param options The parser options, or null.
   * @param data The text of the START-OF-DOCUMENT event, or null.
   */
  public void xmlParse(
    java.io.Reader document, ProcedurePointer processingProcedure,
    String options, String data
  )
  {
    new XmlParseAction( document, processingProcedure, options, data ).parse();
  }

  /**
   * XML PARSE of a document given as bytes.
   */
  public void xmlParse(
    InputStream document, ProcedurePointer processingProcedure,
    String options, String data
  )
  {
    new XmlParseAction( document, processingProcedure, options, data ).parse();
  }

  void resetXmlSpecialRegisters()
  {
    xmlCode = null;
    xmlEvent = null;
    xmlText = null;
    xmlNText = null;
  }

  /**
   * Determine if the error code indicates that XML processing
   * should continue.
   *
   * @return True if XML-CODE is unset or zero.
   */
  boolean shouldContinueXmlProcessing()
  {
    if( xmlCode == null )
      return true;

    if( xmlCode.toInt() == 0 )
      return true;

    // else...
    return false;
  }

  /**
   * Obtain the XML-CODE special register, creating it if needed.
   */
  public Numeric getXmlCode()
  {
    return xmlCode != null ? xmlCode : (xmlCode = new Numeric());
  }

  /**
   * Obtain the numeric value of the XML-CODE special register.
   */
  public int getXmlInt()
  {
    return xmlCode != null ? xmlCode.toInt() : 0;
  }

  /**
   * Obtain the XML-EVENT special register, creating it if needed.
   */
  public Variable getXmlEvent()
  {
    return xmlEvent != null ? xmlEvent : (xmlEvent = new Variable());
  }

  /**
   * Obtain the length of the xml-event variable.
   *
   * @return The length of the xml-event object.
   */
  public int getXmlEventLength()
  {
    return xmlEvent != null ? xmlEvent.length() : 0;
  }

  /**
   * Obtain the XML-TEXT special register, creating it if needed.
   */
  public Variable getXmlText()
  {
    return xmlText != null ? xmlText : (xmlText = new Variable());
  }

  /**
   * Obtain the length of the xml-text variable.
   *
   * @return The length of the xml-text object.
   */
  public int getXmlTextLength()
  {
    return xmlText != null ? xmlText.length() : 0;
  }

  /**
   * Obtain the XML-NTEXT special register, creating it if needed.
   */
  public Variable getXmlNText()
  {
    return xmlNText != null ? xmlNText : (xmlNText = new Variable());
  }

  /**
   * Obtain the length of the xml-ntext variable.
   *
   * @return The length of the xml-ntext object.
   */
  public int getXmlNTextLength()
  {
    return xmlNText != null ? xmlNText.length() : 0;
  }

  /**
   * Obtain error status associated with the last CALL
   * operation.
   *
   * @return Integer corresponding to whether or not the CALL succeeded.
   */
  public static final int getCallFailCode()
  {
    return callLastFailed;
  }

  /**
   * Obtain error status associated with the *prior* CALL
   * operation.
   *
   * @return Integer corresponding to whether or not the prior CALL succeeded.
   */
  public static final int getCallPriorFailCode()
  {
    return callPriorFailed;
  }

  /**
   * Set the error status of the last CALL operation, keeping the
   * previous status as the prior one.
   */
  public static final void setCallFailCode( int value )
  {
    callPriorFailed = callLastFailed;
    callLastFailed = value;
  }

  /**
   * Obtain error message associated with the last CALL
   * operation.
   *
   * @return The message text.
   */
  public static final String getCallFailMessage()
  {
    return getCallFailMessage( getCallFailCode() );
  }

  /**
   * Obtain error message associated with the specified failure
   * code number.
   *
   * <ul>
   * <LI> 1: Program file missing or inaccessible
   * <LI> 2: File not a COBOL program
   * <LI> 3: Corrupted program file
   * <LI> 4: Inadequate memory available to load program
   * <LI> 5: Unsupported object code version number
   * <LI> 6: Recursive call of a program
   * </ul>
   *
   * @param callLastFailed Integer to be mapped
   *
   * @return The message text.
   */
  public static final String getCallFailMessage( int callLastFailed )
  {
    switch( callLastFailed )
    {
      case CALL_OK:
        return "";
      case CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE:
        return "Program file missing or inaccessible";
      case CALL_FILE_NOT_A_COBOL_PROGRAM:
        return "File not a COBOL program";
      case CALL_CORRUPTED_PROGRAM_FILE:
        return "Corrupted program file";
      case CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM:
        return "Inadequate memory available to load program";
      case CALL_UNSUPPORTED_OBJECT_CODE_VERSION_NUMBER:
        return "Unsupported object code version number";
      case CALL_RECURSIVE_CALL_OF_A_PROGRAM:
        return "Recursive call of a program";

      default:
        return "Unknown Error";
    }
  }

  @Override
  public Object get(Object key) 
  {
    Object result = null;

    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).get(key);

    else
      result = RuntimeEnvironment.getGlobalParameter(String.valueOf(key).trim());
  
    return result;
  }

  @Override
  public Object put(Object key, Object value) 
  {
    Object result = null;

    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).put(key, value);
      return result;
    }

    else
    {
      String valueString = value != null ? String.valueOf(value).trim() : null;

      RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), valueString);
    }

    return value;
  }

  @Override
  public Object remove(Object key) 
  {
    Object result = null;

    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).remove(key);
      return result;
    }

    else
      RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), null);
  
    return null;
  }

  @Override
  public Object getJDBCConnection(String name) 
  {
    if (transactionEnvironment != null)
    {
      try 
      {
        Method m = transactionEnvironment.getClass().getDeclaredMethod("getSqlConnection", String.class);
        Object jdbcConnection = m.invoke(transactionEnvironment, name);
        if (jdbcConnection != null)
        {
          try 
          {
            this.getSqlContext().setConnection(name, jdbcConnection);
          }
          catch (SQLException e2)
          {
            if (LogSetup.IS_LOGGING_INFO)
            {
              LogSetup.LOGGER.info("catch (SQLException e2)");
              e2.printStackTrace();
            }        
          }

          return jdbcConnection;
        }
      } 

      catch (SecurityException e1) 
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (SecurityException e1)");
          e1.printStackTrace();
        }        
      } 

      catch (IllegalArgumentException e1) 
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalArgumentException e1)");
          e1.printStackTrace();
        }        
      } 

      catch (NoSuchMethodException e1) 
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (NoSuchMethodException e1)");
          e1.printStackTrace();
        }        
      } 

      catch (IllegalAccessException e1) 
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalAccessException e1)");
          e1.printStackTrace();
        }        
      } 

      catch (InvocationTargetException e1) 
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (InvocationTargetException e1)");
          e1.printStackTrace();
        }        
      }
    }

    try 
    {
      return this.getSqlContext().getConnection(name);
    }

    catch(SQLException e)
    {
    }

    return null;
  }

  @Override
  public void setJDBCConnection(String name, Object con) throws Exception 
  {
    if (name == null)
      this.getSqlContext().setConnection(con);
    else
      this.getSqlContext().connect(name, con, null, null, null, null);
  }

  @Override
  public Object getJMSConnection(String name)
  {
    if (name == null)
      return currentJmsConnection;

    else if (jmsConnections == null)
      return null;

    else
      return jmsConnections.get(name);
  }

  @Override
  public void setJMSConnection(String name, Object con) throws Exception 
  {
    if (name == null)
      currentJmsConnection = con;

    else if (jmsConnections == null)
    {
      jmsConnections = new Hashtable<String, Object>();

      if (con != null)
        jmsConnections.put(name, con);
    }

    else
    {
      if (con == null)
        jmsConnections.remove(name);

      else
        jmsConnections.put(name, con);
    }
  }

  @Override
  public IDatatype getCursor() 
  {
    return (IDatatype) getWrkData().get( "cursor" );
  }

  public void setCursor(IDatatype cursor) 
  {
    getWrkData().put("cursor", cursor);
  }

  public IDatatype getCursor( int n )
  {
    return (IDatatype) getWrkData( n ).get( "cursor" );
  }

  public void setCursor(IDatatype cursor, int n)
  {
    getWrkData( n ).put("cursor", cursor);
  }

  @Override
  public IDatatype getCrtStatus() 
  {
    return (IDatatype) getWrkData().get( "crt_status" );
  }

  public void setCrtStatus(IDatatype crtStatus) 
  {
    getWrkData().put("crt_status", crtStatus);
  }

  public IDatatype getCrtStatus( int n )
  {
    return (IDatatype) getWrkData().get( "crt_status" );
  }

  public void setCrtStatus(IDatatype crtStatus, int n)
  {
    getWrkData().put("crt_status", crtStatus);
  }

  @Override
  public IDatatype getEventStatus() 
  {
    return (IDatatype) getWrkData().get( "event_status" );
  }

  public void setEventStatus(IDatatype eventStatus) 
  {
    getWrkData().put("event_status", eventStatus);
  }

  public IDatatype getEventStatus( int n )
  {
    return (IDatatype) getWrkData( n ).get( "event_status" );
  }

  public void setEventStatus(IDatatype eventStatus, int n)
  {
    getWrkData( n ).put("event_status", eventStatus);
  }

  @Override
  public IDatatype getScreenControl() 
  {
    return (IDatatype) getWrkData().get( "screen_control" );
  }

  public void setScreenControl(IDatatype screenControl) 
  {
    getWrkData().put("screen_control", screenControl);
  }

  public IDatatype getScreenControl( int n )
  {
    return (IDatatype) getWrkData( n ).get( "screen_control" );
  }

  public void setScreenControl( IDatatype screenControl, int n )
  {
    getWrkData( n ).put( "screen_control", screenControl );
  }

  @Override
  public IModule getModule(String moduleName) 
  {
    return null;
  }

  private Numeric handleVariable;

  /**
   * Obtain the handle variable associated with this context.  It holds
   * the context object's hash-code and can later be used to identify
   * the context object.
   */
  public Numeric getHandleVariable()
  {
    return handleVariable;
  }

  /**
   * Set the handle variable associated with the context.
   */
  public void setHandleVariable(Numeric handleVariable)
  {
    this.handleVariable = handleVariable;
  }
}
