/*
 * Serves one running transaction as its runtime context: it hands programs their services,
 * parameters, work areas, streams, SQL connections, trace output and ASSIGN values, and drives
 * sync points over everything it has handed out. Services, protocol handlers, queue factories and
 * queues are created lazily by reflection and kept in one instance cache. The prepare, commit,
 * rollback, end, abend and tag-table dump calls each walk that cache, then reach the bridge
 * facility and the SQL connections in a fixed order. Settings come from the Environment map first
 * and from JVM system properties second, including sizes, class names, JNDI names and connection
 * settings. The CWA, the started-transaction map and optional SQL data sources live in the naming
 * context, while the EIB, TWA, channels and program-name stack belong to this environment. A
 * typical life is construction, service and connection use, commit or rollback at sync points,
 * then end or abend to release streams, the naming context and queues.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IEnvironment;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.SqlContext;
import com.welbenex.etp.transaction.api.AcquireTerminal;
import com.welbenex.etp.transaction.api.Activity;
import com.welbenex.etp.transaction.api.AutoInstallModel;
import com.welbenex.etp.transaction.api.BasicMappingSupport;
import com.welbenex.etp.transaction.api.BatchDataInterchange;
import com.welbenex.etp.transaction.api.Bts;
import com.welbenex.etp.transaction.api.BtsEvent;
import com.welbenex.etp.transaction.api.BuiltInFunction;
import com.welbenex.etp.transaction.api.Container;
import com.welbenex.etp.transaction.api.CfdtPool;
import com.welbenex.etp.transaction.api.Connection;
import com.welbenex.etp.transaction.api.Counter;
import com.welbenex.etp.transaction.api.Creation;
import com.welbenex.etp.transaction.api.DatabaseManagement;
import com.welbenex.etp.transaction.api.DateTime;
import com.welbenex.etp.transaction.api.DistributedProcessing;
import com.welbenex.etp.transaction.api.Dli;
import com.welbenex.etp.transaction.api.DocTemplate;
import com.welbenex.etp.transaction.api.Document;
import com.welbenex.etp.transaction.api.DsName;
import com.welbenex.etp.transaction.api.DumpControl;
import com.welbenex.etp.transaction.api.DumpManagement;
import com.welbenex.etp.transaction.api.Ejb;
import com.welbenex.etp.transaction.api.Exci;
import com.welbenex.etp.transaction.api.ExecuteInterfaceProgram;
import com.welbenex.etp.transaction.api.Exit;
import com.welbenex.etp.transaction.api.Fepi;
import com.welbenex.etp.transaction.api.File;
import com.welbenex.etp.transaction.api.FileControl;
import com.welbenex.etp.transaction.api.Gds;
import com.welbenex.etp.transaction.api.InquireReqId;
import com.welbenex.etp.transaction.api.IntervalControl;
import com.welbenex.etp.transaction.api.Irc;
import com.welbenex.etp.transaction.api.Journal;
import com.welbenex.etp.transaction.api.JournalManagement;
import com.welbenex.etp.transaction.api.JournalModel;
import com.welbenex.etp.transaction.api.Mail;
import com.welbenex.etp.transaction.api.MessageQueue;
import com.welbenex.etp.transaction.api.ModeName;
import com.welbenex.etp.transaction.api.Operator;
import com.welbenex.etp.transaction.api.Partner;
import com.welbenex.etp.transaction.api.Profile;
import com.welbenex.etp.transaction.api.Program;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.ProtocolHandler;
import com.welbenex.etp.transaction.api.Recovery;
import com.welbenex.etp.transaction.api.RequestModel;
import com.welbenex.etp.transaction.api.ResetTime;
import com.welbenex.etp.transaction.api.Security;
import com.welbenex.etp.transaction.api.Shutdown;
import com.welbenex.etp.transaction.api.Spool;
import com.welbenex.etp.transaction.api.Statistics;
import com.welbenex.etp.transaction.api.StorageControl;
import com.welbenex.etp.transaction.api.SystemManagement;
import com.welbenex.etp.transaction.api.TDQueueManagement;
import com.welbenex.etp.transaction.api.TSManagement;
import com.welbenex.etp.transaction.api.TaskControl;
import com.welbenex.etp.transaction.api.TaskManagement;
import com.welbenex.etp.transaction.api.TcpIp;
import com.welbenex.etp.transaction.api.TcpIpService;
import com.welbenex.etp.transaction.api.TemporaryStorageControl;
import com.welbenex.etp.transaction.api.Terminal;
import com.welbenex.etp.transaction.api.TraceControl;
import com.welbenex.etp.transaction.api.TraceManagement;
import com.welbenex.etp.transaction.api.Transaction;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.api.TransientDataControl;
import com.welbenex.etp.transaction.api.Uow;
import com.welbenex.etp.transaction.api.Volume;
import com.welbenex.etp.transaction.api.Vtam;
import com.welbenex.etp.transaction.api.Web;
import com.welbenex.etp.transaction.api.WriteMessage;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.ConversationBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalInfo;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Implements three environment interfaces at once, so the same object is passed as context to
 * services, protocol handlers, queue factories, programs and the bridge facility. The deprecation
 * suppression covers the Class.newInstance calls used throughout for reflective creation of
 * services, protocol handlers and JDBC drivers.
 */
@SuppressWarnings("deprecation")
public final class TransactionEnvironment 
   implements com.welbenex.etp.transaction.api.TransactionEnvironment, 
              IEnvironment, 
              TransactionEnvironmentLean
   {
   /**
    * JNDI name under which getStartedTransactions looks up the map of started transaction threads,
    * and binds a new one when the lookup fails; every environment using the same naming context
    * asks for this same name.
    */
   private static final String STARTED_TRANSACTIONS_JNDI = "startedTransactions";


   /**
    * Built-in mapping from keys of the form protocol.<facility>.<protocol> to handler class names,
    * used by protocolHandler only when the parameters have no entry for the same key. It is static
    * and filled once. It must be declared above the static block, because static initializers run
    * in textual order and the block writes into it.
    */
   private static final Hashtable<String,String> protocolCacheClassesDefaults = new Hashtable<String,String>();

// Initializer Block

   static
     {
     // Runs once when the class is loaded, before any environment exists, so every instance sees
     // the full default handler table.
     staticInitializer();
     }

// Constants   

   private static final String DEFAULT_QUEUE_PROTOCOL    = "SESSION";
   /**
    * Queue factories keyed by uppercased protocol name, such as SESSION, filled by
    * findTransactionQueueFactory and emptied by end and abend so the next unit of work resolves
    * them afresh.
    */
   private final Hashtable<String,TransactionQueueFactory> transactionQueueFactories = new Hashtable<String,TransactionQueueFactory>(); 
   /**
    * Queues obtained in this environment, keyed by the full name as requested, including any
    * protocol prefix; emptied by end and abend together with the factories.
    */
   private final Hashtable<String,TransactionQueue>        transactionQueues = new Hashtable<String,TransactionQueue>(); 

   /**
    * Key in instanceData whose value is a colon-separated list of fully qualified class names, for
    * example a.B:c.D, maintained by the add and remove methods and read by initializeClasses.
    */
   private static final String        INITIALIZATION_CLASSES = "initialization.classes"; 
   /**
    * Size of programNames. modifyProgramLevel still counts levels at or beyond 32 but records no
    * name for them, so ASSIGN PROGRAM and RETURNPROG then report eight blanks.
    */
   public static final int            MAXIMUM_TRACKED_PROGRAM_NAMES = 32; 

   /**
    * Connection name used when getSqlConnection gets a null or blank name, which gives the
    * parameter keys sql.default.url, sql.default.user and so on.
    */
   public static final String         DEFAULT_SQL_CONNECTION_NAME = "default"; 

// Fields
   
   private static Boolean SQL_RECONNECT_FLAG = null;
   /**
    * Bridge facility that supplies task information, console streams and terminal data. It may be
    * null; the sync-point methods, the dump methods and most ASSIGN names test for that before
    * use.
    */
   private BridgeFacility  facility;
   private        Environment        parameters;
   private        Context            namingContext;
   /**
    * True when the naming context came from the constructor. close only closes a context this
    * environment created itself in getNamingContext, but it clears the reference either way.
    */
   private        boolean            externalNamingContext;
   private final ScheduledExecutorService sched;
   /**
    * Map of started transaction threads, fetched lazily from the naming context by
    * getStartedTransactions and then kept for the life of this environment.
    */
   private HashMap<String, Thread> startedTransactions;
   /**
    * Single cache for everything created reflectively. Services are keyed by full class name or by
    * the simple name of the default obtainService path, protocol handlers by type.name, queues by
    * their requested name and queue factories by their full class name. Every value in it is
    * reached by the prepare, commit, rollback, end, abend and tag-table dump walks, in Hashtable
    * enumeration order.
    */
   private final Hashtable<String,TransactionService> instanceCache = new Hashtable<String,TransactionService>();
   /**
    * Free-form per-environment data; because a Hashtable rejects null values, setInstanceData
    * turns a null into a removal.
    */
   private final Hashtable<Object,Object>             instanceData = new Hashtable<Object,Object>();
   /**
    * JTA transaction supplied by the caller. When it is null, the commit and rollback paths drive
    * the connections in sqlConnections directly instead.
    */
   private        UserTransaction    userTransaction;
   private        String             initParm;
   /**
    * Default service instances, one field per service interface. Each is filled on the first
    * obtainServiceX(null) call and then reused; a call with a non-null reference bypasses these
    * fields.
    */
   private        AcquireTerminal    _acquireTerminal;
   private        Activity           _activity;
   private        AutoInstallModel   _autoInstallModel;
   private        BasicMappingSupport _basicMappingSupport;
   private        Bts                _bts;
   private        BtsEvent           _btsEvent;
   private        BuiltInFunction    _builtInFunction;        
   private        CfdtPool           _cfdtPool;
   private        Connection         _connection;
   private        Container          _container;
   private        Counter            _counter;
   private        Creation           _creation;
   private        DatabaseManagement _databaseManagement;
   private        DateTime           _dateTime;
   private        DistributedProcessing _distributedProcessing;
   private        DocTemplate        _docTemplate;
   private        Document           _document;
   private        DsName             _dsName;
   private        DumpControl        _dumpControl;
   private        DumpManagement     _dumpManagement;
   private        Dli                _dli;
   private        Ejb                _ejb;
   private        Object             _ejbObject;
   private        Exci               _exci;
   private        ExecuteInterfaceProgram _executeInterfaceProgram;
   private        Exit               _exit;
   private        Fepi               _fepi;
   private        File               _file;
   private        FileControl        _fileControl;
   private        Gds                _gds;
   private        InquireReqId       _inquireReqId;
   private        IntervalControl    _intervalControl;
   private        Irc                _irc;
   private        Journal            _journal;
   private        JournalManagement  _journalManagement;
   private        JournalModel       _journalModel;
   private        Mail               _mail;
   private        MessageQueue       _messageQueue;
   private        ModeName           _modeName;
   private        Object             _sessionContext;
   private        HttpSession        _httpSession;
   private        Operator           _operator;
   /**
    * Besides its getter, this field is read directly by ASSIGN DESTID and DESTIDLENG, which throw
    * unless obtainServiceBatchDataInterchange(null) has already filled it.
    */
   private        BatchDataInterchange _batchDataInterchange;
   private        Partner            _partner;
   private        Profile            _profile;
   private        Program            _program;
   private        ProgramControl     _programControl;
   private        Recovery           _recovery;
   private        RequestModel       _requestModel;
   private        ResetTime          _resetTime;
   private        Security           _security;
   private        Shutdown           _shutdown;
   private        Spool              _spool;
   private        Statistics         _statistics;
   private        StorageControl     _storageControl;
   private        SystemManagement   _systemManagement;
   private        TaskControl        _taskControl;
   private        TaskManagement     _taskManagement;
   private        TcpIp              _tcpIp;
   private        TcpIpService       _tcpIpService;
   private        TDQueueManagement  _tdQueueManagement;
   private        TemporaryStorageControl     _temporaryStorageControl;
   private        Terminal           _terminal;
   private        TraceControl       _traceControl;
   private        TraceManagement    _traceManagement;
   private        Transaction        _transaction;
   private        TransientDataControl _transientDataControl;
   private        TSManagement       _tsManagement;
   private        Uow                _uow;
   private        Volume             _volume;
   private        Vtam               _vtam;
   private        Web                _web;
   private        WriteMessage       _writeMessage;
   /**
    * Connections that are XAConnection instances, keyed by normalized connection name. A null
    * value marks a name that was tried with no data source or URL configured, and the commit and
    * rollback loops skip such entries.
    */
   private        HashMap<String,java.sql.Connection> sqlConnections;
   /**
    * Connections that are not XAConnection instances, keyed the same way; they are committed or
    * rolled back one by one after the services and the facility have done their work.
    */
   private        HashMap<String,java.sql.Connection> nonXASqlConnections;
   /**
    * Connection stored by setSqlConnection. getSqlConnection(null) returns it ahead of any named
    * lookup while it is open, and clearSqlConnections drops it.
    */
   private        java.sql.Connection setSqlConnection;
   /**
    * Journal handler for trace output, resolved once by getTraceProtocol and reused by every trace
    * method.
    */
   private        JournalProtocol    trace;
   /**
    * Open file output streams by name, created on first use by getOutputStream; console names
    * never enter this map.
    */
   private        Hashtable<String,OutputStream> outputStreams;
   private        Hashtable<String,InputStream>  inputStreams;
   /**
    * Handler classes already resolved by protocolHandler, keyed protocol.<facility>.<protocol>, so
    * each class is loaded at most once per environment.
    */
   private final Hashtable<String,Class<?>>      protocolCacheClasses = new Hashtable<String,Class<?>>();
   /**
    * Trace switches read from trace.system, trace.user and trace.master in the constructor and
    * changed later by setTrace.
    */
   private        boolean            traceSystem;
   private        boolean            traceUser;
   private        boolean            traceMaster;
   /**
    * Parsed value of the environment parameter, built lazily by getDefaultProtocols; it is an
    * empty array once the parameter is known to be absent.
    */
   private        String[]           defaultProtocols;

   /**
    * Current program nesting depth, moved by modifyProgramLevel. It starts at 0 and is not
    * clamped, so it may run past the end of programNames or below zero.
    */
   private        int                programLevel                                  =  0;
   /**
    * Name at the level that was current just before the last modifyProgramLevel call, or eight
    * blanks; reported by ASSIGN INVOKINGPROG.
    */
   private        String             invokingProgram                               = "        ";
   /**
    * Program name per nesting level, indexed by programLevel. Slots are written only for
    * non-negative steps and keep their old names when the level drops.
    */
   private final  String[]           programNames                                  = new String[MAXIMUM_TRACKED_PROGRAM_NAMES]; 
   /**
    * EIB buffer, allocated once by getEIB and overwritten in place by setEIB.
    */
   private        byte[]             eib;
   /**
    * CWA as last looked up or created by getCWA. end passes it to rebindCWA, which publishes it
    * again if it changed and then clears it.
    */
   private        byte[]             cwa;
   /**
    * Copy of the CWA taken right after lookup, so rebindCWA can detect changes made in place, byte
    * by byte.
    */
   private        byte[]             originalCwa;
   /**
    * TWA for this environment. It is also stored in the parameters under twa_data, so a later
    * getTWA that finds this field empty can reuse it.
    */
   private        byte[]             twa;
   private        CommArea           commArea;                                        // Current Communication Area (passed to last called program to a subprogram)
   private        HashMap<String,CommChannel> commChannels;                              // Map of available communication channels (passed between subprograms)
   private        CommChannel        currentChannel;
   /**
    * Counts retries of the CWA bind after NameAlreadyBoundException. It is only ever incremented,
    * so one retry is allowed per environment.
    */
   private        int                retryCnt                                      =  0;
   /**
    * Whole contents of named inputs read by getInputBytes, cached so each name is read only once.
    */
   private        Hashtable<String,byte[]> 	inputBytes;
   /**
    * Transaction id as set by setTransactionId; getTransactionId uppercases it in place.
    */
   private        String             transactionId;

/**
*
* Returns the appropriate protocol handler to handle journal operations.
* To determine what the destination should be, the following sequence of
* events is attempted:
* <br>1) An environment parameter named 'trace' is located.  If found, its
* value is utilized as the journal reference if the environment parameter
* is found and is not null; if the environment parameter is not found or
* the value is null, then ...
* <br>2) The default 'trace' reference value is utilized (in effect, specifying
* an environment parameter named 'trace' with value 'trace').
* <br>3) The default protocol model is utilized to configure a protocol handler
* for the 'trace' reference value.
* <br>4) If failing the above, the 'syserr:' journal protocol handler is utilized.
* <br>
* @return               The active JournalProtocol Object that will be used to
* perform journal operations.
* @exception            TransactionException if no journal handling can be accomplished.
* @see                  com.welbenex.etp.transaction.journal.JournalProtocol#writeJournal
*/
private JournalProtocol getTraceProtocol() 
   { 
   // The handler is resolved once and cached, so later calls skip the lookup entirely even if the
   // trace parameter changes afterwards.
   if (trace != null) return trace;
   JournalProtocol protocol = null; 
   try
      {
      protocol = null; 
      String tempName="trace"; 
      // A trace parameter redirects journaling to another name: trace=audit makes the lookup key
      // journal.audit, and without it the key is journal.trace.
      String environmentName = getParameter(tempName); 
      if (environmentName == null) environmentName = tempName; 
      // getProtocolHandler tries the journal.<name> parameter, then the default protocols, then
      // syserr: as the last fallback. Any exception on the way is swallowed and leaves protocol
      // null.
      protocol = (JournalProtocol) getProtocolHandler("journal", environmentName, "syserr:"); 
      }
      catch (Throwable t) {}
      if (protocol == null)
         {
         // Reached only when even the syserr: fallback produced no handler.
         throw new TransactionException("No trace destination is available.", 16, 2);
         }
      trace = protocol;
      return(protocol); 
      }

   /**
    * Describes a connection from its metadata for the finer-level log lines. A metadata failure or
    * a null connection gives a fixed placeholder instead of an exception, so logging never
    * interrupts connection handling.
    */
   private static String toString(final java.sql.Connection con) 
      {
      if (con != null)
         {
         try 
            {
            return "DB Connection for product='" + con.getMetaData().getDatabaseProductName()
               + "', version='" + con.getMetaData().getDatabaseProductVersion() 
               + "', driver='"  + con.getMetaData().getDriverName() 
               + "', version='" + con.getMetaData().getDriverVersion() 
               + "', URL='"     + con.getMetaData().getURL() 
               + "', user='"    + con.getMetaData().getUserName() + "' "; 
            }
      catch (SQLException e)  {}
         return "[DB Connection info unavailable]"; 
         }
      return "[DB Connection is null]"; 
      }


	/**
	 * Stores the collaborators, reads the three trace switches, lets a
	 * DefaultTerminalBridgeFacility bind itself to this environment and creates the scheduler.
	 * parameters is assigned before getParameter runs, because getParameter reads it; if it is
	 * null, the exception is swallowed and all trace switches stay false.
	 */
	public TransactionEnvironment(final BridgeFacility  facility,              // Public constructor
										   final Environment     parameters,
									      final Context         namingContext,
									      final UserTransaction userTransaction
									   )
	   {
      this.facility             = facility;
      this.parameters           = parameters;
      this.namingContext        = namingContext;
      // A supplied context is marked external here, so close leaves it open for its owner.
      this.externalNamingContext = namingContext != null;
      this.userTransaction
		   	= userTransaction;
      try
         {
      		// A switch is on when its value starts with 1, Y, T, y or t: yes, true and 1 turn it
      		// on, while no, false, 0 or an empty value leave it off.
      		traceMaster = false;
            String tempValue = getParameter("trace.master");
            if (tempValue != null && tempValue.length() >= 1)
               {
               switch (tempValue.charAt(0))
                  {
                  case '1':
                  case 'Y':
                  case 'T':
                  case 'y':
                  case 't':
                     {
                     traceMaster = true;
                     break;
                     }
      			   } 
               }
		      traceSystem = false;
            tempValue = getParameter("trace.system");
            if (tempValue != null && tempValue.length() >= 1)
               {
               switch (tempValue.charAt(0))
                  {
                  case '1':
                  case 'Y':
                  case 'T':
                  case 'y':
                  case 't':
                     {
                     traceSystem = true;
                     break;
                     }
      			   } 
               }
		      traceUser   = false;
            tempValue = getParameter("trace.user");
            if (tempValue != null && tempValue.length() >= 1)
               {
               switch (tempValue.charAt(0))
                  {
                  case '1':
                  case 'Y':
                  case 'T':
                  case 'y':
                  case 't':
                     {
                     traceUser = true;
                     break;
                     }
      			   } 
               }
         }
      catch (Throwable t) {}
      // Only the default terminal facility is initialized here; other facility types are used as
      // given.
      if (facility instanceof DefaultTerminalBridgeFacility) facility.initialize(this);
      // Core pool size 0 keeps no idle core threads. The thread factory builder is given a name
      // prefix for the threads it creates.
      sched = Executors.newScheduledThreadPool(0 ,
         new TransactionEnvironmentThreadFactoryBuilder()
         .setNamePrefix("TransactionEnvironment-Thread")
         .build());
      }

   /**
    * Returns the same Environment object that getParameter, setObject and get, put and remove work
    * on.
    */
   public Environment getEnvironment()
     {
   	return this.parameters;
   	}

   /**
    * Live enumeration over every value in instanceCache, which holds protocol handlers, queues and
    * queue factories as well as services; the sync-point methods use it to reach each entry.
    */
   public Enumeration<TransactionService> getActiveTransactionServices() 
      { 
      return instanceCache.elements(); 
      }

   /**
    * Loads a service by fully qualified class name, creating it with its no-argument constructor
    * the first time and returning the cached instance afterwards. A null name makes the Hashtable
    * throw NullPointerException, which the first try absorbs, and Class.forName then fails as
    * well. Any failure, including a class that is not a TransactionService, returns null and
    * caches nothing, so the next call tries again.
    */
   private final Object forName(final String serviceClass)
     {
     try
        { 
        final Object active= instanceCache.get(serviceClass);
  		  if (active != null)
           { 
         return active; 
         	}
        }
     catch (Throwable t) { }
     try
        {
        final Class<?> serviceObject 
           = Class.forName(serviceClass);
		  if (serviceObject == null)
           { 
           return null; 
		     }
		  final TransactionService instance
           = (TransactionService) serviceObject.newInstance(); 
        // Cached under the full class name. This is a different key from the simple name used by
        // the two-argument overload, so one class reached both ways yields two instances.
        instanceCache.put(serviceClass, instance);		
        return instance;
		  }
     catch (Throwable t)
        { 
		  return null; 
		  }
     }

   /**
    * Same as the one-argument form, but the name is a simple class name inside
    * com.welbenex.etp.transaction.services: Bts loads com.welbenex.etp.transaction.services.Bts.
    * The second argument is not used.
    */
   private final Object forName(final String className,
                                final String ignore)
     {
     try
        {
        Object active
           = instanceCache.get(className);
        if (active != null)
           {
           return active;
           }
        }
     catch (Throwable t) { }
     try
        {
        Class<?> activeTemp
           = Class.forName("com.welbenex.etp.transaction.services."+className);
		  if (activeTemp == null)
           {
           return null;
		     }
		  TransactionService temp
           = (TransactionService) activeTemp.newInstance();
        // Cached under the simple name, so each default service is created once per environment.
        instanceCache.put(className,temp);
        return(temp);
		  }
     catch (Throwable t)
        {
		  return null;
		  }
     }

   /**
    * Returns the service named by a fully qualified class name and runs initialize(this) on it
    * every time, even when the instance came from the cache. Returns null when the name is null or
    * the class cannot be loaded or created.
    */
   public TransactionService obtainService(final String reference)
      {
      if (reference == null) return null;
      TransactionService active = (TransactionService) forName(reference);
      if (active != null) active.initialize(this);
      return active;
      }

   /**
    * Default-service variant. The descriptor strings passed by the obtainServiceX methods reach
    * forName but do not affect which class is loaded.
    */
   private final TransactionService obtainService(final String activeObjectName, final String descriptor)
      {
      TransactionService active = (TransactionService) forName(activeObjectName, descriptor);
      if (active != null) active.initialize(this);
      return active;
      }

   /**
    * Each obtainServiceX method follows this shape. A non-null reference is resolved by full class
    * name on every call and is not remembered in the field. A null reference returns the field,
    * filling it on first use with the default class of the same simple name. If the default cannot
    * be created, the field stays null and the next call tries again.
    */
   public AcquireTerminal obtainServiceAcquireTerminal(final String reference) 
      {
      if (reference != null) return (AcquireTerminal) obtainService(reference);
      if (_acquireTerminal == null) _acquireTerminal = (AcquireTerminal) obtainService("AcquireTerminal", "service.acquireterminal");
      return _acquireTerminal;
      }

   public Activity obtainServiceActivity(final String reference) 
      {
      if (reference != null) return (Activity) obtainService(reference);
      if (_activity == null) _activity = (Activity) obtainService("Activity", "service.activity");
      return _activity;
      }

   public AutoInstallModel obtainServiceAutoInstallModel(final String reference) 
      {
      if (reference != null) return (AutoInstallModel) obtainService(reference);
      if (_autoInstallModel == null) _autoInstallModel = (AutoInstallModel) obtainService("AutoInstallModel", "service.autoinstallmodel");
      return _autoInstallModel;
      }

   public BasicMappingSupport obtainServiceBasicMappingSupport(final String reference) 
      {
      if (reference != null) return (BasicMappingSupport) obtainService(reference);
      if (_basicMappingSupport == null) _basicMappingSupport = (BasicMappingSupport) obtainService("BasicMappingSupport", "service.bms");
      return _basicMappingSupport;
      }

   public Bts obtainServiceBts(final String reference) 
      {
      if (reference != null) return (Bts) obtainService(reference);
      if (_bts == null) _bts = (Bts) obtainService("Bts", "service.bts");
      return _bts;
      }

   public BtsEvent obtainServiceBtsEvent(final String reference) 
      {
      if (reference != null) return (BtsEvent) obtainService(reference);
      if (_btsEvent == null) _btsEvent = (BtsEvent) obtainService("BtsEvent", "service.btsevent");
      return _btsEvent;
      }

   public BuiltInFunction obtainServiceBuiltInFunction(final String reference) 
      {
      if (reference != null) return (BuiltInFunction) obtainService(reference);
      if (_builtInFunction == null) _builtInFunction = (BuiltInFunction) obtainService("BuiltInFunction", "service.bif");
      return _builtInFunction;
      }
      
   public CfdtPool obtainServiceCfdtPool(final String reference) 
      {
      if (reference != null) return (CfdtPool) obtainService(reference);
      if (_cfdtPool == null) _cfdtPool = (CfdtPool) obtainService("CfdtPool", "service.cfdtpool");
      return _cfdtPool;
      }

   public Connection obtainServiceConnection(final String reference) 
      {
      if (reference != null) return (Connection) obtainService(reference);
      if (_connection == null) _connection = (Connection) obtainService("Connection", "service.connection");
      return _connection;
      }

   public Container obtainServiceContainer(final String reference) 
      {
      if (reference != null) return (Container) obtainService(reference);
      if (_container == null) _container = (Container) obtainService("Container", "service.container");
      return _container;
      }

   public Counter obtainServiceCounter(final String reference) 
      {
      if (reference != null) return (Counter) obtainService(reference);
      if (_counter == null) _counter = (Counter) obtainService("Counter", "service.counter");
      return _counter;
      }

   public Creation obtainServiceCreation(final String reference)
      {
      if (reference != null) return (Creation) obtainService(reference);
      if (_creation == null) _creation = (Creation) obtainService("Creation", "service.creation");
      return _creation;
      }

   public DatabaseManagement obtainServiceDatabaseManagement(final String reference) 
      {
      if (reference != null) return (DatabaseManagement) obtainService(reference);
      if (_databaseManagement == null) _databaseManagement = (DatabaseManagement) obtainService("DatabaseManagement", "service.databasemanagement");
      return _databaseManagement;
      }

   public DateTime obtainServiceDateTime(final String reference) 
      {
      if (reference != null) return (DateTime) obtainService(reference);
      if (_dateTime == null) _dateTime = (DateTime) obtainService("DateTime", "service.datetime");
      return _dateTime;
      }

   public DistributedProcessing obtainServiceDistributedProcessing(final String reference) 
      {
      if (reference != null) return (DistributedProcessing) obtainService(reference);
      if (_distributedProcessing == null) _distributedProcessing = (DistributedProcessing) obtainService("DistributedProcessing", "service.dp");
      return _distributedProcessing;
      }

   public DocTemplate obtainServiceDocTemplate(final String reference) 
      {
      if (reference != null) return (DocTemplate) obtainService(reference);
      if (_docTemplate == null) _docTemplate = (DocTemplate) obtainService("DocTemplate", "service.doctemplate");
      return _docTemplate;
      }

   public Document obtainServiceDocument(final String reference) 
      {
      if (reference != null) return (Document) obtainService(reference);
      if (_document == null) _document = (Document) obtainService("Document", "service.doc");
      return _document;
      }

   public DsName obtainServiceDsName(final String reference) 
      {
      if (reference != null) return (DsName) obtainService(reference);
      if (_dsName == null) _dsName = (DsName) obtainService("DsName", "service.dsname");
      return _dsName;
      }

   public DumpControl obtainServiceDumpControl(final String reference) 
      {
      if (reference != null) return (DumpControl) obtainService(reference);
      if (_dumpControl == null) _dumpControl = (DumpControl) obtainService("DumpControl", "service.dump");
      return _dumpControl;
      }

   public DumpManagement obtainServiceDumpManagement(final String reference) 
      {
      if (reference != null) return (DumpManagement) obtainService(reference);
      if (_dumpManagement == null) _dumpManagement = (DumpManagement) obtainService("DumpManagement", "service.dumpmanagement");
      return _dumpManagement;
      }

   public Dli obtainServiceDLI(final String reference) 
      {
      if (reference != null) return (Dli) obtainService(reference);
      // The default class looked up here is named DLI, not Dli, so the services package must
      // contain a class with that exact name.
      if (_dli == null) _dli = (Dli) obtainService("DLI", "service.dli");
      return _dli;
      }

   public Exci obtainServiceExci(final String reference) 
      {
      if (reference != null) return (Exci) obtainService(reference);
      if (_exci == null) _exci = (Exci) obtainService("Exci", "service.exci");
      return _exci;
      }

   public Ejb obtainServiceEjb(final String reference) 
      {
      if (reference != null) return (Ejb) obtainService(reference);
      if (_ejb == null) _ejb = (Ejb) obtainService("Ejb", "service.ejb");
      return _ejb;
      }

   public ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram(final String reference) 
      {
      if (reference != null) return (ExecuteInterfaceProgram) obtainService(reference);
      if (_executeInterfaceProgram == null) _executeInterfaceProgram = (ExecuteInterfaceProgram) obtainService("ExecuteInterfaceProgram", "service.eip");
      return _executeInterfaceProgram;
      }

   public Exit obtainServiceExit(final String reference) 
      {
      if (reference != null) return (Exit) obtainService(reference);
      if (_exit == null) _exit = (Exit) obtainService("Exit", "service.exit");
      return _exit;
      }

   public Fepi obtainServiceFepi(final String reference) 
      {
      if (reference != null) return (Fepi) obtainService(reference);
      if (_fepi == null) _fepi = (Fepi) obtainService("Fepi", "service.fepi");
      return _fepi;
      }

   public File obtainServiceFile(final String reference) 
      {
      if (reference != null) return (File) obtainService(reference);
      if (_file == null) _file = (File) obtainService("File", "service.file");
      return _file;
      }

   public FileControl obtainServiceFileControl(final String reference) 
      {
      if (reference != null) return (FileControl) obtainService(reference);
      // Passes the same descriptor as obtainServiceFile. That has no effect, because the loaded
      // class is chosen by the first argument, FileControl.
      if (_fileControl == null) _fileControl = (FileControl) obtainService("FileControl", "service.file");
      return _fileControl;
      }

   public Gds obtainServiceGds(final String reference) 
      {
      if (reference != null) return (Gds) obtainService(reference);
      if (_gds == null) _gds = (Gds) obtainService("Gds", "service.gds");
      return _gds;
      }

   public InquireReqId obtainServiceInquireReqId(final String reference) 
      {
      if (reference != null) return (InquireReqId) obtainService(reference);
      if (_inquireReqId == null) _inquireReqId = (InquireReqId) obtainService("InquireReqId", "service.inquirereqid");
      return _inquireReqId;
      }

   public IntervalControl obtainServiceIntervalControl(final String reference) 
      {
      if (reference != null) return (IntervalControl) obtainService(reference);
      if (_intervalControl == null) _intervalControl = (IntervalControl) obtainService("IntervalControl", "service.interval");
      return _intervalControl;
      }

   public Irc obtainServiceIrc(final String reference) 
      {
      if (reference != null) return (Irc) obtainService(reference);
      if (_irc == null) _irc = (Irc) obtainService("Irc", "service.irc");
      return _irc;
      }

   public Journal obtainServiceJournal(final String reference) 
      {
      if (reference != null) return (Journal) obtainService(reference);
      if (_journal == null) _journal = (Journal) obtainService("Journal", "service.journal");
      return _journal;
      }

   public JournalManagement obtainServiceJournalManagement(final String reference) 
      {
      if (reference != null) return (JournalManagement) obtainService(reference);
      if (_journalManagement == null) _journalManagement = (JournalManagement) obtainService("JournalManagement", "service.journalmanagement");
      return _journalManagement;
      }

   public JournalModel obtainServiceJournalModel(final String reference) 
      {
      if (reference != null) return (JournalModel) obtainService(reference);
      if (_journalModel == null) _journalModel = (JournalModel) obtainService("JournalModel", "service.journalmodel");
      return _journalModel;
      }

   public Mail obtainServiceMail(final String reference) 
      {
      if (reference != null) return (Mail) obtainService(reference);
      if (_mail == null) _mail = (Mail) obtainService("Mail", "service.mail");
      return _mail;
      }

	public MessageQueue obtainServiceMessageQueue(final String reference) 
	   {
      if (reference != null) return (MessageQueue) obtainService(reference);
      if (_messageQueue == null) _messageQueue = (MessageQueue) obtainService("MessageQueue", "service.mq");
		return _messageQueue;
		}

   public ModeName obtainServiceModeName(final String reference) 
      {
      if (reference != null) return (ModeName) obtainService(reference);
      if (_modeName == null) _modeName = (ModeName) obtainService("ModeName", "service.modename");
      return _modeName;
      }

   public Operator obtainServiceOperator(final String reference)
      {
      if (reference != null) return (Operator) obtainService(reference);
      if (_operator == null) _operator = (Operator) obtainService("Operator", "service.op");
      return _operator;
      }

   public BatchDataInterchange obtainServiceBatchDataInterchange(final String reference) 
      {
      if (reference != null) return (BatchDataInterchange) obtainService(reference);
      if (_batchDataInterchange == null) _batchDataInterchange = (BatchDataInterchange) obtainService("BatchDataInterchange", "service.bdi");
      return _batchDataInterchange;
      }

   public Partner obtainServicePartner(final String reference) 
      {
      if (reference != null) return (Partner) obtainService(reference);
      if (_partner == null) _partner = (Partner) obtainService("Partner", "service.partner");
      return _partner;
      }

   public Profile obtainServiceProfile(final String reference) 
      {
      if (reference != null) return (Profile) obtainService(reference);
      if (_profile == null) _profile = (Profile) obtainService("Profile", "service.profile");
      return _profile;
      }

   public Program obtainServiceProgram(final String reference) 
	   {
      if (reference != null) return (Program) obtainService(reference);
      if (_program == null) _program = (Program) obtainService("Program", "service.program");
	   return _program;
	   }

   public ProgramControl obtainServiceProgramControl(final String reference) 
      {
      if (reference != null) return (ProgramControl) obtainService(reference);
      if (_programControl == null) _programControl = (ProgramControl) obtainService("ProgramControl", "service.prg");
      return _programControl;
      }

   public Recovery obtainServiceRecovery(final String reference) 
	   {
      if (reference != null)
				{ 
         return (Recovery) obtainService(reference);
				}
      if (_recovery == null)
		  { 
         _recovery = (Recovery) obtainService("Recovery", "service.recovery");
		  }
		return _recovery;
		}

   public RequestModel obtainServiceRequestModel(final String reference) 
      {
      if (reference != null) return (RequestModel) obtainService(reference);
      if (_requestModel == null) _requestModel = (RequestModel) obtainService("RequestModel", "service.requestmodel");
      return _requestModel;
      }

   public ResetTime obtainServiceResetTime(final String reference) 
      {
      if (reference != null) return (ResetTime) obtainService(reference);
      if (_resetTime == null) _resetTime = (ResetTime) obtainService("ResetTime", "service.resettime");
      return _resetTime;
      }

   public Security obtainServiceSecurity(final String reference) 
      {
      if (reference != null) return (Security) obtainService(reference);
      if (_security == null)
  		   { 
         _security = (Security) obtainService("Security", "service.security");
 			   }
	  		return _security;
		  	}

	public Shutdown obtainServiceShutdown(final String reference) 
		   {
       if (reference != null) return (Shutdown) obtainService(reference);
       if (_shutdown == null) _shutdown = (Shutdown) obtainService("Shutdown", "service.shutdown");
		   return _shutdown;
		   }

   public Spool obtainServiceSpool(final String reference) 
      {
      if (reference != null) return (Spool) obtainService(reference);
      if (_spool == null) _spool = (Spool) obtainService("Spool", "service.spool");
      return _spool;
      }

   public Statistics obtainServiceStatistics(final String reference)
		   {
		   if (reference != null) return (Statistics) obtainService(reference);
      if (_statistics == null) _statistics = (Statistics) obtainService("Statistics", "service.stats");
		   return _statistics;
		   }

   public StorageControl obtainServiceStorageControl(final String reference) 
      {
      if (reference != null) return (StorageControl) obtainService(reference);
      if (_storageControl == null) _storageControl = (StorageControl) obtainService("StorageControl", "service.storage");
      return _storageControl;
      }

   public SystemManagement obtainServiceSystemManagement(final String reference) 
      {
      if (reference != null) return (SystemManagement) obtainService(reference);
      if (_systemManagement == null) _systemManagement = (SystemManagement) obtainService("SystemManagement", "service.systemmanagement");
      return _systemManagement;
      }

   public TaskControl obtainServiceTaskControl(final String reference) 
      {
      if (reference != null)
         {
         return (TaskControl) obtainService(reference);
         }
      if (_taskControl == null) _taskControl = (TaskControl) obtainService("TaskControl", "service.taskcontrol");
      return _taskControl;
      }

   public TaskManagement obtainServiceTaskManagement(final String reference) 
      {
      if (reference != null) return (TaskManagement) obtainService(reference);
      if (_taskManagement == null) _taskManagement = (TaskManagement) obtainService("TaskManagement", "service.taskmanage");
      return _taskManagement;
      }

   public TcpIp obtainServiceTcpIp(final String reference) 
      {
      if (reference != null) return (TcpIp) obtainService(reference);
      if (_tcpIp == null) _tcpIp = (TcpIp) obtainService("TcpIp", "service.tcpip");
      return _tcpIp;
      }

   public TcpIpService obtainServiceTcpIpService(final String reference) 
      {
      if (reference != null) return (TcpIpService) obtainService(reference);
      if (_tcpIpService == null) _tcpIpService = (TcpIpService) obtainService("TcpIpService", "service.tcpipservice");
      return _tcpIpService;
      }

   public TDQueueManagement obtainServiceTDQueueManagement(final String reference) 
      {
      if (reference != null) return (TDQueueManagement) obtainService(reference);
      if (_tdQueueManagement == null) _tdQueueManagement = (TDQueueManagement) obtainService("TDQueueManagement", "service.tdqueuemanagement");
      return _tdQueueManagement;
      }

   public TemporaryStorageControl obtainServiceTemporaryStorageControl(final String reference) 
      {
   	if (reference != null) return (TemporaryStorageControl) obtainService(reference);
   	if (_temporaryStorageControl == null) _temporaryStorageControl = (TemporaryStorageControl) obtainService("TemporaryStorageControl", "service.ts");
   	return _temporaryStorageControl;
    	}

   public Terminal obtainServiceTerminal(final String reference) 
      {
   	if (reference != null) return (Terminal) obtainService(reference);
   	if (_terminal == null) _terminal = (Terminal) obtainService("Terminal", "service.terminal");
   	return _terminal;
    	}

   public TraceControl obtainServiceTraceControl(final String reference) 
      {
   	if (reference != null) return (TraceControl) obtainService(reference);
   	if (_traceControl == null) _traceControl = (TraceControl) obtainService("TraceControl", "service.trace");
   	return _traceControl;
  		}

   public TraceManagement obtainServiceTraceManagement(final String reference) 
      {
   	if (reference != null) return (TraceManagement) obtainService(reference);
   	if (_traceManagement == null) _traceManagement = (TraceManagement) obtainService("TraceManagement", "service.tracemanagement");
   	return _traceManagement;
  		}

   public Transaction obtainServiceTransaction(final String reference) 
      {
      if (reference != null) return (Transaction) obtainService(reference);
      if (_transaction == null) _transaction = (Transaction) obtainService("Transaction", "service.transaction");
      return _transaction;
      }

   public TransientDataControl obtainServiceTransientDataControl(final String reference) 
      {
      if (reference != null) return (TransientDataControl) obtainService(reference);
      if (_transientDataControl == null) _transientDataControl = (TransientDataControl) obtainService("TransientDataControl", "service.td");
      return _transientDataControl;
      }

   public TSManagement obtainServiceTSManagement(final String reference) 
      {
   	if (reference != null) return (TSManagement) obtainService(reference);
   	if (_tsManagement == null) _tsManagement = (TSManagement) obtainService("TSManagement", "service.tsmanagement");
   	return _tsManagement;
    	}

   public Uow obtainServiceUow(final String reference) 
      {
      if (reference != null) return (Uow) obtainService(reference);
      if (_uow == null) _uow = (Uow) obtainService("Uow", "service.uow");
      return _uow;
      }

   public Volume obtainServiceVolume(final String reference) 
      {
      if (reference != null) return (Volume) obtainService(reference);
      if (_volume == null) _volume = (Volume) obtainService("Volume", "service.volume");
      return _volume;
      }

   public Vtam obtainServiceVtam(final String reference) 
      {
      if (reference != null) return (Vtam) obtainService(reference);
      if (_vtam == null) _vtam = (Vtam) obtainService("Vtam", "service.vtam");
      return _vtam;
      }

   public Web obtainServiceWeb(final String reference) 
      {
      if (reference != null) return (Web) obtainService(reference);
      if (_web == null) _web = (Web) obtainService("Web", "service.web");
      return _web;
      }

   public WriteMessage obtainServiceWriteMessage(final String reference) 
      {
      if (reference != null) return (WriteMessage) obtainService(reference);
      if (_writeMessage == null) _writeMessage = (WriteMessage) obtainService("WriteMessage", "service.writemessage");
      return _writeMessage;
      }

	/**
	 * Returns the context given to the constructor or made earlier. Otherwise it makes an
	 * InitialContext, using the given properties when there are any, and marks it as owned so
	 * close will close it. If creation throws NamingException, the field stays null, null is
	 * returned and the next call tries again.
	 */
	public Context getNamingContext(Hashtable<?,?>   initialProperties)
	   {
		if (LogSetup.IS_LOGGING)
		  {
        LogSetup.LOGGER.finer("initialProperties="+ initialProperties);
     		}
		if (this.namingContext != null)
		  { 
			return this.namingContext; 
			}
		try
			{   
			// Cleared before creation so that a context made here, rather than supplied, is closed
			// by close.
			this.externalNamingContext = false;
         if (initialProperties != null && !initialProperties.isEmpty())
			  {
			  this.namingContext = new InitialContext(initialProperties);
			  }
			else
			  {	
	        this.namingContext = new InitialContext();
		     }
      } 
	   catch (NamingException e) {} 
		return this.namingContext;
		}
	
	/**
	 * Looks the name up in the parameters first and falls back to a JVM system property of the
	 * same name, so -Dtrace.user=y applies when the parameters lack that key. A null name gives
	 * null. A system property lookup that throws, for example under a security manager, also gives
	 * null.
	 */
	public String getParameter(final String name)
		{
		if (name == null) return null;
		Object tempText = this.parameters.get(name);
		// A non-string value stored through setObject under this name makes the cast throw
		// ClassCastException.
		if (tempText != null) return (String) tempText;
		try 
		  {
				String property = System.getProperty(name);
				if(property == null) return null;
			return property;
			}
		catch(Exception e) { return null; }
		}

	/**
	 * A null value removes the key instead of storing it, so getParameter then falls back to
	 * system properties.
	 */
	public void setParameter(final String name, final String value)
		{
		if (value == null)
			{ 
			this.parameters.remove(name);
			}
		else
			{	
			this.parameters.put(name, value);
			}
		}

	public String getAllEnvironmentKeyValuePairs()
		{
		return this.parameters.getAllEnvironmentKeyValuePairs();
		}

	public Object getObject(final String name)
		{
		return this.parameters.get(name);
  		}

	/**
	 * Same removal rule as setParameter, for arbitrary objects such as the twa_data buffer.
	 */
	public void setObject(final String name, final Object value)
		{
		if (value == null)
			{ 
			this.parameters.remove(name);
			}
		else
			{	
			this.parameters.put(name, value);
			}
		}

	public Calendar getTaskStartTime()
		{
		// Needs a facility; with a null facility this throws NullPointerException.
		return getPrincipalFacility().getCurrentTaskInformation().getTaskStartTime();
		}

	public BridgeFacility getPrincipalFacility()
		{
		return this.facility;
		}

	/**
	 * Maps a name to an output stream. null, system: and sysout: go to System.out, syserr: to
	 * System.err, facility: and facilityerr: to the facility console streams, and any other name
	 * is treated as a file path. Console names are compared ignoring case and never cached, so
	 * close on them does nothing.
	 */
	public OutputStream getOutputStream(final String name) throws IOException
		{
		if (name == null)
   		{
   		return System.out;
   		}
		if ("facility:".equalsIgnoreCase(name))
		  {
		  return this.facility.getConsoleOutputStream();
		  }
		if ("facilityerr:".equalsIgnoreCase(name))
		  {
		  return this.facility.getConsoleErrorStream();
		  }
		if ("system:".equalsIgnoreCase(name))
   		{
   		return System.out;
   		}
		if ("sysout:".equalsIgnoreCase(name))
   		{
   		return System.out;
   		}
		if ("syserr:".equalsIgnoreCase(name))
   		{
   		return System.err;
   		}
		// Created lazily. Files opened here stay open until close(name) or until closeStreams runs
		// at end or abend.
		if (this.outputStreams == null)
			{ 
			this.outputStreams = new Hashtable<String,OutputStream>();
			}
		// The lock on the map makes two threads asking for the same file share one stream rather
		// than both opening and truncating it.
		synchronized (this.outputStreams)
			{
			try
				{ 
				OutputStream found = this.outputStreams.get(name);
				if (found != null)
					{ 
					return found; 
					}
				// FileOutputStream truncates an existing file. This happens only on the first
				// request for a name in this environment; later requests reuse the cached stream
				// and continue after what was already written.
				FileOutputStream temp
					= new FileOutputStream(name);
				this.outputStreams.put(name,temp);
				return temp;
				}
			catch (FileNotFoundException e) { return null; }
			}
		}

	/**
	 * Reads a named input to its end once and caches the bytes. Later calls return the same array
	 * without touching the stream, so changes a caller makes to the array are seen by later
	 * callers.
	 */
	public byte[] getInputBytes(final String name) throws IOException
		{
		byte[] bytes = null;
		
		if (this.inputBytes == null)
		{
			this.inputBytes = new Hashtable<String,byte[]>();
		}else{
			bytes = this.inputBytes.get(name);
			if (bytes != null) return bytes;
		}
		
		InputStream in = this.getInputStream(name);
		// available() only sizes the initial buffer. The loop reads until read returns -1,
		// appending each chunk of up to 16384 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
		byte[] buffer = new byte[16384];
		int count = 0;
		while (true)
		{
			count = in.read(buffer);
			if (count < 0)				
				break;
			out.write(buffer,0, count);				
	        buffer = new byte[16384];
		}
		// The source stream is not closed here; a file stream stays cached in inputStreams until
		// close(name) or end.
		bytes = out.toByteArray();	
		out.close();
		this.inputBytes.put(name, bytes);
		return bytes;
		}
	
	/**
	 * Resolves a name to an input stream. null, system: and sysin: give System.in and facility:
	 * gives the facility console. Any other name is tried as a class-loader resource, then as a
	 * system resource, then as a file path, so a class-path resource wins over a file with the
	 * same relative name.
	 */
	public InputStream getInputStream(final String name) throws IOException
		{
		if (name == null)
   		{
   		return System.in;
   		}
		if ("facility:".equalsIgnoreCase(name))
		  {
		  return this.facility.getConsoleInputStream();
		  }
		if ("system:".equalsIgnoreCase(name))
   		{
   		return System.in;
   		}
		if ("sysin:".equalsIgnoreCase(name))
   		{
   		return System.in;
   		}
		if (this.inputStreams == null)
			{ 
			this.inputStreams = new Hashtable<String,InputStream>();
			}
		InputStream found = null;
		synchronized (this.inputStreams)
			{ 
			// Only file streams are cached, so a name already opened as a file is returned without
			// checking the class path again.
			found = this.inputStreams.get(name);
			if (found != null)
				{ 
				return found; 
				}
			try
			  {
              // Resource streams are returned without caching. Each call opens a new stream, and
              // neither close(name) nor closeStreams closes it, so the caller must.
              found = this.getClass().getClassLoader().getResourceAsStream(name);
			  if (found != null)
			    {
				return found;
				}
			  }
			catch (RuntimeException ig) { }
			try
			  {
              found = ClassLoader.getSystemResourceAsStream(name);
			  if (found != null)
			    {
			    return found;
				}
			  }
			catch (RuntimeException ig) { }
			// A missing file gives null rather than an exception.
			try
				{ 
				FileInputStream temp
					= new FileInputStream(name);
				this.inputStreams.put(name,temp);
				return temp;
				}
			catch (FileNotFoundException e) { return null; }
			}
		}

	/**
	 * Closes and forgets the input and output streams cached under the name; console and resource
	 * streams are not in the maps and are left alone. An IOException from close propagates and
	 * leaves that entry in its map.
	 */
	public void close(final String name) throws IOException
		{
		if (this.inputStreams != null)
			{
			InputStream found
				= this.inputStreams.get(name);
			if (found != null)
		   	{ 
				found.close();
				this.inputStreams.remove(name);
				}
			}
		if (this.outputStreams != null)
			{
			OutputStream found 
				= this.outputStreams.get(name);
			if (found != null)
			{ 
				found.close();
				this.outputStreams.remove(name);
			}
		}
		}

	public Object getInstanceData(final Object name)
		{
		return this.instanceData.get(name);
		}

	/**
	 * A Hashtable cannot hold null, so a null data value becomes a removal of the key.
	 */
	public void setInstanceData(final Object name, final Object data)
		{
		if (data == null)
			{ 
			this.instanceData.remove(name);
			}
		else
			{	
			this.instanceData.put(name,data);
			}
		}

   /**
    * Drops the default FileControl service and obtains it again. Because forName still finds the
    * instance in instanceCache, the effect is a fresh initialize(this) on the same object. Nothing
    * happens if FileControl was never obtained.
    */
   public void cleanse() 
      { 
      if (_fileControl != null) 
         { 
         _fileControl = null; 
         obtainServiceFileControl(null); 
         } 
      } 


	/**
	 * Adds the class name to the initialization list. A class added twice appears twice, and
	 * initializeClasses then initializes the same cached instance twice.
	 */
	public void addInitializationClass(Class<?> initializer)
		{
		addInitializationClass(initializer.getName());
		}

	public void removeInitializationClass(Class<?> initializer)
		{
		removeInitializationClass(initializer.getName());
		}

	/**
	 * Walks the colon-separated initialization list and obtains each class as a service, which
	 * loads, caches and initializes it. For a.B:c.D the loop initializes a.B, then c.D, and stops
	 * when no colon is left. Classes that cannot be loaded are skipped silently, because
	 * obtainService returns null for them.
	 */
	protected void initializeClasses()
		{
		String all = (String) getInstanceData(INITIALIZATION_CLASSES);
		if (all == null)
			{
			return;
			}
		String single  = null;
		int colon = -1;
		do
			{
			colon = all.indexOf(':');
			if (colon >= 0)
				{
				single = all.substring(0,colon);
				all = all.substring(colon + 1);
				}
			else
				{
				single = all;
				}
			// An empty segment, as in a::b, becomes an empty class name that fails to load and is
			// skipped.
			initializeClass(single);
			}
		while (colon >= 0);
		}

	private void initializeClass(String className)
		{
		obtainService(className);
		}

	private void addInitializationClass(String className)
		{
		// Read straight from the map, then the new name is appended after a colon: A followed by B
		// gives A:B.
		Object value = this.instanceData.get(INITIALIZATION_CLASSES);
		if (value == null)
			{ 
			setInstanceData(INITIALIZATION_CLASSES,className);
			}
		else
			{	
			String buffer = String.valueOf(value) + ":" + className;
			setInstanceData(INITIALIZATION_CLASSES,buffer);
			}
		}

	/**
	 * Removes one occurrence of the name from the colon list by checking, in order, for an exact
	 * match, a middle :name:, a leading name: and a trailing :name. With A:B:C, removing B finds
	 * :B: at index 1 and joins A with :C, giving A:C; removing A gives B:C; removing C gives A:B.
	 * A name that is not present leaves the list unchanged, and removing the only entry deletes
	 * the key.
	 */
	private void removeInitializationClass(String className)
		{
		Object iobjects = this.instanceData.get(INITIALIZATION_CLASSES);
		if (iobjects == null)
			{
			return;
			}
		if (className == null)
			{
			return;
			}
		String all = String.valueOf(iobjects);
		if (all.equals(className))
			{
			all = null;	
			}
		else	
			{
			int length = className.length();
			int found = all.indexOf(":" + className + ":");
			if (found >= 0)
			  {
			  all = all.substring(0,found) + all.substring(found + length + 1);
			  }
			else
			  {
			  if (all.startsWith(className + ":"))
			    {
				all = all.substring(length + 1);
				}
			  else
			    {
				if (all.endsWith(":" + className))
				  {
				  all = all.substring(0,all.length() - length - 1);
				  }
				}
			  }
			}
		setInstanceData(INITIALIZATION_CLASSES,all);
		}

	/**
	 * Lets every cached object prepare, then the facility. An exception stops the walk, so later
	 * services and the facility are not prepared.
	 */
	public void prepare() throws TransactionException
		{
		Enumeration<TransactionService> temp = getActiveTransactionServices();
		while (temp.hasMoreElements())
			{
			temp.nextElement().prepare();
			}
		if (this.facility != null)
		  {
		  this.facility.prepare();
 	     }
		}

	/**
	 * Same order and failure rule as prepare, calling abort instead.
	 */
	public void abort() throws TransactionException
		{
		Enumeration<TransactionService> temp = getActiveTransactionServices();
		while (temp.hasMoreElements())
		  {
			temp.nextElement().abort();
			}
		if (this.facility != null)
		  {
		  this.facility.abort();
		  }
		}

	/**
	 * Commits each open non-XA connection that is not in auto-commit mode. Auto-commit connections
	 * have nothing pending, and closed ones are skipped because commit on them would fail. The
	 * first SQLException stops the loop and is rethrown wrapped.
	 */
	private void commitNonXASqlConnections()
		{
		if (this.nonXASqlConnections != null)
			{
			Iterator<java.sql.Connection> temp =
			   this.nonXASqlConnections.values().iterator();
			while (temp.hasNext())
				{
				java.sql.Connection next = temp.next();
				if (next == null)
					{ 
					continue; 
					}
				try
					{
					if (next.isClosed())
					   {
					   continue;	
					   }
					if (!next.getAutoCommit())
					   {
					   next.commit();
					   }
					}
				catch (SQLException e)
                   {
				   throw new TransactionException(e);
				   }
				}
			}
		}

	/**
	 * Rolls back every non-null non-XA connection and ignores SQLException, so one failed rollback
	 * does not stop the rest.
	 */
	private void rollbackNonXASqlConnections()
		{
		if (this.nonXASqlConnections != null)
			{
			Iterator<java.sql.Connection> temp
				= this.nonXASqlConnections.values().iterator();
			while (temp.hasNext())
				{
				java.sql.Connection next = temp.next();
				if (next == null)
					{ 
					continue; 
					}
				try
					{ 
					next.rollback();
					}
				catch (SQLException e) { }
				}
			}
		}

	/**
	 * Commits the XA side of the work. Without a UserTransaction it commits the sqlConnections
	 * entries directly, with the same skip rules as the non-XA loop. With one it calls commit and
	 * wraps rollback and heuristic outcomes with code 82, security failures with 70 and system
	 * failures with 16. IllegalStateException, which JTA raises when no transaction is associated,
	 * is ignored. The UserTransaction, possibly null, is returned.
	 */
	private UserTransaction commitUserTransaction()
		{
		UserTransaction active = getUserTransaction();
		if (active == null)
			{
			if (this.sqlConnections != null)
				{
				Iterator<java.sql.Connection> temp = this.sqlConnections.values().iterator();
				while (temp.hasNext())
					{
					java.sql.Connection next
						= temp.next();
					if (next == null)
						{ 
					   continue; 
						}
					try
						{
						if (next.isClosed())
						   { 
						   continue; 
						   }
						if (!next.getAutoCommit())
						   { 
					   	next.commit(); 
						   }
					   }
					catch (SQLException e)
					   {
					   throw new TransactionException(e);
					   }
					}
				}
			}
		else
			{	
			try
				{	
				// A JTA commit that finishes also ends the association, and nothing here begins a
				// new one; rollback, by contrast, does begin one.
				active.commit();
				}
		    catch (RollbackException e) 
				{
            throw new TransactionException(e,82);
				}
			catch (HeuristicMixedException e)
		       {
               throw new TransactionException(e,82);
		       }
			catch (HeuristicRollbackException e)
		       {
               throw new TransactionException(e,82);
               }
			catch (IllegalStateException e) { }
			catch (SecurityException e)
		       {
               throw new TransactionException(e,70);
               }
			catch (SystemException e) 
			   {
               throw new TransactionException(e,16);
 	           }
				}
			return active;
			}
	
	/**
	 * Commit order: the JTA or XA work first, then every cached service, then the facility, then
	 * the non-XA connections, and last clearSqlConnections. An exception at any step leaves the
	 * later steps undone.
	 */
	public void commit() throws TransactionException
		{
		commitUserTransaction();
		Enumeration<TransactionService> temp = getActiveTransactionServices();
		while (temp.hasMoreElements())
			{
			temp.nextElement().commit();
			}
		if (this.facility != null)
			{
			this.facility.commit();
			}
		// Non-XA connections are committed after everything else, so a failure in the services or
		// the facility propagates before these local commits happen.
		commitNonXASqlConnections();
		clearSqlConnections();
		}      
		
   /**
    * When the reconnect flag is on, closes every open connection in both maps, empties the maps
    * and forgets the set connection, so the next getSqlConnection opens fresh ones. With the flag
    * off, connections stay open and are reused across sync points. The first SQLException from a
    * close ends the pass, wrapped in TransactionException, with the maps only partly cleared.
    */
   private void clearSqlConnections() throws TransactionException 
     { 
         if (is_SQL_RECONNECT_FLAG())
             {
             try
                {
                if (this.sqlConnections != null)
                    {
                    Iterator<Entry<String,java.sql.Connection>> temp = this.sqlConnections.entrySet().iterator();
                    while (temp.hasNext())
                       {
                       Entry<String,java.sql.Connection> next = temp.next();
                       if (next.getValue() != null && !next.getValue().isClosed())
                           {
                           if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.clearSqlConnections() closing '" + next.getKey() + "' XA " + toString(next.getValue()));
                           next.getValue().close();
                           }
                       }
                    this.sqlConnections.clear();
                    }
                if (this.nonXASqlConnections != null)
                   {
                   Iterator<Entry<String,java.sql.Connection>> temp = this.nonXASqlConnections.entrySet().iterator();
                   while (temp.hasNext())
                      {
                      Entry<String,java.sql.Connection> next = temp.next();
                      if (next.getValue() != null && !next.getValue().isClosed())
                          {
                          if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.clearSqlConnections() closing '" + next.getKey() + "' non-XA " + toString(next.getValue()));
                          next.getValue().close();
                          }
                      }
                   this.nonXASqlConnections.clear();
                   }        		 
                this.setSqlConnection = null;
                }
            catch (SQLException e)
		          {
           	  throw new TransactionException(e);
		          }
             }
         } 
		
	/**
	 * Rolls back the XA side. Without a UserTransaction, each non-null sqlConnections entry is
	 * rolled back and a failure is rethrown wrapped. With one, begin is tried first and
	 * NotSupportedException, which JTA throws when a transaction is already active, is ignored.
	 * rollback then has an active transaction to act on rather than failing with
	 * IllegalStateException.
	 */
	private UserTransaction rollbackUserTransaction()
	   {
		UserTransaction active = getUserTransaction();
		if (active == null)
			{
			if (this.sqlConnections != null)
				{
				Iterator<java.sql.Connection> temp = this.sqlConnections.values().iterator();
				while (temp.hasNext())
					{
					java.sql.Connection next = temp.next();
					if (next == null)
						{ 
						continue; 
						}
					try
						{ 
						next.rollback(); 
						}
					catch (SQLException e)
						{
 					   throw new TransactionException(e);
               }
					}
				}
			}
		else
			{	
			try
				{
				try
				   {	
					active.begin();
					}
				catch (NotSupportedException ig) { }
			   active.rollback(); 
			   }
			catch (IllegalStateException e)
            {
            throw new TransactionException(e);
		      }
			catch (SecurityException e)
            {
            throw new TransactionException(e,70);
            } 
			catch (SystemException e)
            {
            throw new TransactionException(e,16);
            }
			}
		return(active);
		}
	
	/**
	 * Rolls back the XA side, then begins a new JTA transaction so later work in this environment
	 * runs inside one. It then rolls back every cached service, the facility and the non-XA
	 * connections, and finally clears connections according to the reconnect flag.
	 */
	public void rollback() throws TransactionException
		{
		UserTransaction active = rollbackUserTransaction();
		if (active != null)
			{
			try
				{	
				// This begin follows the rollback just completed; a failure is wrapped and stops
				// the remaining steps.
				active.begin();
				}
			catch (NotSupportedException e)
		      {
            throw new TransactionException(e);
		      }
			catch (SystemException e) 
			   {
            throw new TransactionException(e);
   	        }
			}
		Enumeration<TransactionService> temp = getActiveTransactionServices();
		while (temp.hasMoreElements())
			{
			temp.nextElement().rollback();
			}
		if (this.facility != null)
			{
			this.facility.rollback();
			}
		rollbackNonXASqlConnections();
		clearSqlConnections();
		}
		
	/**
	 * Closes every cached input and output stream and ignores each failure, so one bad stream does
	 * not keep the others open; the maps keep their entries.
	 */
	private void closeStreams()
		{
		if (this.inputStreams != null)
			{
			Enumeration<InputStream> temp = this.inputStreams.elements();
			while (temp.hasMoreElements())
				{
				try
					{ 
					temp.nextElement().close(); 
				   }
              catch (Throwable t) { }
				}
			}
		if (this.outputStreams != null)
			{
			Enumeration<OutputStream> temp = this.outputStreams.elements();
			while (temp.hasMoreElements())
				{
				try
					{ 
					temp.nextElement().close(); 
				   }
              catch (Throwable t) { }
				}
			}
		}
	
	/**
	 * Closes the streams, and closes the naming context only when this environment created it.
	 * Both naming fields are reset, so a later getNamingContext makes a new context.
	 */
	private void close()
		{
		closeStreams();
		if (this.namingContext != null && !this.externalNamingContext)
			{
			try
				{ 
				this.namingContext.close(); 
			   }
         catch (NamingException e) { }
			}
		this.externalNamingContext = false;	
		this.namingContext         = null;
		}
	
	/**
	 * Normal end of the environment: commit the JTA or XA work with errors ignored, end each
	 * cached service with errors ignored, close streams and the naming context, end the facility,
	 * drop queues and factories, remove the TWA from the parameters and publish a changed CWA.
	 */
	public void end()
		{
		try
			{ 
			commitUserTransaction(); 
		   }
      catch (Throwable t) { }
		Enumeration<TransactionService> all = getActiveTransactionServices();
		while (all.hasMoreElements())
  			{
  			TransactionService temp = all.nextElement();	
			try
				{ 
			temp.end(); 
				}
      catch (Throwable t) { }
			}
		// close runs before facility.end and rebindCWA and has set namingContext to null, so when
		// the CWA changed, rebindCWA obtains a new InitialContext through getNamingContext.
		close();
		if (this.facility != null)
			{
			this.facility.end();
			}
		this.transactionQueues.clear();
		this.transactionQueueFactories.clear();
		// Removes the twa_data parameter, so a later getTWA that finds its field empty allocates a
		// fresh area.
		setObject("twa_data", null);
		// Publishes the CWA if it differs from the copy taken at lookup, then forgets both
		// buffers, so the next getCWA looks it up again.
		rebindCWA();
		}
	
	/**
	 * The throwable, dump flag and abend id are not used; this behaves exactly like abend().
	 */
	public void abend(final Throwable exception, 
							final boolean   dump, 
							final String    abendID
							)	
		{
		abend(); 
		}
	
	/**
	 * Failure end: rollback with errors ignored, abend each cached service with errors ignored,
	 * close streams and the naming context, abend the facility, and drop queues and factories.
	 * Unlike end, it neither removes twa_data nor calls rebindCWA, so CWA changes are not
	 * published.
	 */
	public void abend()
		{ 
		try
		  {
		  rollbackUserTransaction();
 		  }
      catch (Throwable t) { }
		Enumeration<TransactionService> temp = getActiveTransactionServices(); 
		while (temp.hasMoreElements())
			{
			TransactionService service = temp.nextElement();	
			try
				{ 
				service.abend(); 
			   }
         catch (Throwable t) { }
			}
		close();
		if (this.facility != null)
		  {
		  this.facility.abend();
		  }
		this.transactionQueues.clear();
		this.transactionQueueFactories.clear();
		}
	
	/**
	 * Asks every cached service to dump itself with the tag table and data. A failing service is
	 * skipped, so the rest still dump.
	 */
	public void dump(TransactionTags tagTableInformation, 
						  Object[]        tagTableData
						 ) throws TransactionException
		{
		Enumeration<TransactionService> temp = getActiveTransactionServices();
		while (temp.hasMoreElements())
			{
			TransactionService nextService     = temp.nextElement();
			try
				{ 
				nextService.dump(this, tagTableInformation, tagTableData); 
			   }
         catch (Throwable t) { }
			}
		}
	
	public void dump()
		{
		dump((TransactionTags) null, (Object[]) null);
		}

	/**
	 * Hands the object to the facility when there is one. Otherwise it prints to System.err,
	 * showing a byte array as text in the platform default charset and anything else through
	 * String.valueOf.
	 */
	public void dump(final Object any)
	   {
		if (this.facility != null)
			{
			this.facility.dump(any);
			return;
			}
		System.err.println("*** NO FACILITY PRESENT");
		System.err.println("");
		if (any instanceof byte[])
			{
			try
				{ 
				String temp  = new String((byte[]) any);
				System.err.println(temp);
				}
         catch (RuntimeException r) { System.err.println(String.valueOf(any)); }
			}
		else
			{	
			System.err.println(String.valueOf(any));
			}
		}
	
	/**
	 * With no facility, prints the throwable and its full stack trace to System.err.
	 */
	public void dump(final Throwable any)
	   {
		if (this.facility != null)
			{
			this.facility.dump(any);
			return;
			}
		System.err.println("*** NO FACILITY PRESENT");
		System.err.println("");
		System.err.println("Exception Trace: " + any);
      any.printStackTrace(System.err);
		}
	
	/**
	 * Named variant of the object dump with the same fallback, printing name: value on one line.
	 */
	public void dump(final String  name,
                    final Object  any
					    ) 
		{
		if (this.facility != null)
			{
			this.facility.dump(name,any);
			return;
			}
		System.err.println("*** NO FACILITY PRESENT");
		System.err.println("");
		String temp = null;
		if (any instanceof byte[])
			{
			try
				{ 
				temp = new String((byte[]) any);
				}
         catch (RuntimeException r) { temp = String.valueOf(any); }
			}
		else
			{	
			temp = String.valueOf(any);
			}
		System.err.println(name + ": " + temp);
		}

	public void dump(final String    name,
                    final Throwable any
					    )
		{
		if (this.facility != null)
		  {
		  this.facility.dump(name,any);
		  return;
		  }
		System.err.println("*** NO FACILITY PRESENT");
		System.err.println("");
		System.err.println(name + ": Exception Trace: " + any);
      any.printStackTrace(System.err);
		}
	
	/**
	 * Writes a user trace record through getTraceProtocol, which throws if no handler can be
	 * found. The header line, tagged ++, carries the identifier and is marked *EXCU when DEBUG is
	 * set. FROM and RESOURCE lines follow only for a non-null program name and source line.
	 */
	public void trace(final int    userIdentifier, 
							final String programName, 
							final String sourceLineNumber,
							final boolean DEBUG
                    )
	   {
	   JournalProtocol destination = getTraceProtocol();
      if (DEBUG)
         { 
		   destination.writeJournal(this,"++",String.valueOf(userIdentifier),"User Trace Id *EXCU",true,true); 
         }
		else
		   { 
		   destination.writeJournal(this,"++",String.valueOf(userIdentifier),"User Trace Id",true,true); 
		   }
		if (programName != null)
		  { 
		  destination.writeJournal(this,"  ",programName,"FROM",true,true); 
		  }
		if (sourceLineNumber != null)
		  { 
		  destination.writeJournal(this,"  ",sourceLineNumber,"RESOURCE",true,true); 
		  }
	   }
	
	/**
	 * Writes arbitrary trace data. null is ignored. An Object[] becomes a Trace Data Table header
	 * followed by one Trace Element n line per slot. A byte[] goes to the byte-level writeJournal,
	 * and anything else is written as its String.valueOf text.
	 */
	public void trace(final Object any)
	   {
		if (any == null)
		  {
		  return;
		  }
		JournalProtocol destination = getTraceProtocol();
		if (any instanceof Object[])
		  {
		  destination.writeJournal(this,"xx",String.valueOf(any),"Trace Data Table",true,true);
		  Object[] array = (Object[]) any;
		  int length     = array.length;
		  Object slot = null;
		  // For the array {null, bytes, 7} this writes Trace Element 0 with null text, Trace
		  // Element 1 through the byte overload and Trace Element 2 with the text 7.
		  for (int lx = 0; lx < length; lx++)
		    {
			 slot = array[lx];
			 if (slot == null)
			  {
			  destination.writeJournal(this,"  ",(String) null,"Trace Element " + lx,true,true);
			  }
			else
			if (slot instanceof byte[])
			  {
			  destination.writeJournal(this,"  ",(byte[]) slot,("Trace Element " + lx).getBytes(),true,true);
              }
			else
			  {
			  destination.writeJournal(this,"  ",String.valueOf(slot),"Trace Element " + lx,true,true);
			  }
			}
    	  }
		else
		if (any instanceof byte[])
		  {
		  destination.writeJournal(this,"xx",(byte[]) any,"Trace".getBytes(),true,true);
		  }
		else
		  {
		  destination.writeJournal(this,"xx",String.valueOf(any),"Trace",true,true);
		  }
	   }
	
	/**
	 * Writes an E> entry line for a command and, when info is given, a PV line listing its options
	 * by tag. With tags T0, T1, T2 and info {null, ABC, an IDatatype}, the list is T0 T1('ABC')
	 * T2(VARIABLE) and the label is Parameter List (2), because only non-null slots are counted.
	 * table must supply a tag for every index of info.
	 */
	public void traceEntry(String              id,
                          TransactionTags     table,
                          Object[]            info
                          )
		{
	  int count  = 0;
	  StringBuffer workspace = null;
		JournalProtocol destination = getTraceProtocol();
		if (info != null)
		  {
		  destination.writeJournal(this,"E>",id,"Entering EXEC TRANSACTION",true,true);
		  workspace = new StringBuffer();
		  for (int px = 0; px < info.length; px++)
		    {
			 if (info[px] != null)
			   {
			   count++;
			   workspace.append(table.getTag(px)).append('(');
			   if (info[px] instanceof IDatatype)
			     {
				  workspace.append("VARIABLE) ");
				  }
			   else
			     {
				   workspace.append('\'').append(info[px] + "') ");
				   }
			   }
		     else
		       {
			    workspace.append(table.getTag(px)).append(' ');
			    }
			} // for loop
		  // The PV line is skipped when every slot is null, even though the bare tag names were
		  // collected.
		  if (count > 0)
		    { 
     	 	destination.writeJournal(this,"PV",workspace.toString(),"Parameter List (" + count + ")",true,true);
		    }
		  }
		else
		  {
		  destination.writeJournal(this,"E>",id,"Entering EXEC TRANSACTION",true,true);
		  }
		}
	
	/**
	 * Only the id is written; table and info are not used.
	 */
	public void traceExit(String          id,
						      TransactionTags table,
						      Object[] 	     info
						      )
		{
		JournalProtocol destination = getTraceProtocol();
		destination.writeJournal(this,"E<",id,"Exiting EXEC TRANSACTION",true,true);
		}

	/**
	 * Writes an EX line with the exception message, then the stack trace split at the line
	 * separator. Each piece is tagged +X except the last, which is tagged -X. With INFO logging
	 * on, the same text also goes to the logger and the stack trace to System.err.
	 */
	public void trace(final String    name, 
							final Throwable exception
							)
	   {
	   JournalProtocol protocol = getTraceProtocol();
	   String text = "Exception: " + exception.getMessage();
	   protocol.writeJournal(this,"EX",name,text,true,true);
      try
		  {
		  StringWriter sw1 = new StringWriter();
		  exception.printStackTrace( new PrintWriter( sw1 ) );
		  String temp        = sw1.toString( );
        String result      = null;
		  if (temp == null)
		    {
		    return;	
			}
		 result = temp.trim();
		 sw1.close(  );
		 int stage   = -1;
		 int oldStage= -1;
		 String separator = System.getProperty("line.separator");
		 do
		   {
		   oldStage = stage;
		   // Each search starts two characters past the previous separator, and the text of each
		   // piece begins one character after it.
		   stage   = result.indexOf(separator, oldStage + 2);
		   if (stage < 0)
		     {
			  protocol.writeJournal(this,"-X",name,result.substring(oldStage + 1),true,true);
			  break;
			  }
		   protocol.writeJournal(this,"+X",name,result.substring(oldStage + 1,stage),true,true);
		   }
		while (stage >= 0); 

      if (LogSetup.IS_LOGGING_INFO)
        { 
	    LogSetup.LOGGER.info("trace(String systemCommand,Throwable exception): systemCommand="+
	    	    name+". exception message is "+text+". stack trace is result=\n"+result
		+".\n  PRINT STACK TRACE FOLLOWS:\n");
	    exception.printStackTrace();
        }

  		}
		catch (IOException e) {}
	   }

	/**
	 * Task number from the facility's current task information, or 0 when no facility is present.
	 */
	public int getTransactionNumber()
		{
		if (this.facility != null)
		  {
		  return this.facility.getCurrentTaskInformation().getTaskNumber();
		  }
		return 0;
		}

	/**
	 * Takes the queue protocol from a prefix before a colon, but only when the colon is past index
	 * 2, so the prefix has at least three characters: disk:ORDERQ selects DISK, while AB:Q and
	 * plain names use SESSION. The factory class is TransactionQueueFactory followed by the
	 * uppercased protocol, in the queue package, loaded by forName, which also caches it in
	 * instanceCache. An unknown protocol throws with codes 44 and 3. name must not be null.
	 */
	public TransactionQueueFactory findTransactionQueueFactory(String name)
	   {
	   String protocol  = DEFAULT_QUEUE_PROTOCOL;
	   int colon        = name.indexOf(':');
      if (colon > 2) { protocol = name.substring(0,colon).toUpperCase(); }
      TransactionQueueFactory factory = this.transactionQueueFactories.get(protocol);
      if (factory == null)
         {
   	   factory = (TransactionQueueFactory) forName("com.welbenex.etp.transaction.queue.TransactionQueueFactory" + protocol);
   	   if (factory == null)
   	      {
         	throw new TransactionException("Transaction queue protocol '" + protocol + "' unknown",44,3);
   		   }
         // Cached per environment until end or abend clears the map.
         this.transactionQueueFactories.put(protocol,factory);
         }
	   return factory;
      }	
   
	/**
	 * Returns a queue by name, first from instanceCache, otherwise from the protocol's factory
	 * with the prefix removed, so disk:ORDERQ is requested from the factory as ORDERQ. The result
	 * is cached under the full name given, so disk:ORDERQ and ORDERQ are separate entries. A null
	 * result from the factory is not cached and is returned as null.
	 */
	public TransactionQueue obtainTransactionQueue(final String name)
	   {
      if (name == null)
         { 
         return null; 
         }
      TransactionQueue cached = (TransactionQueue) this.instanceCache.get(name);
   	if (cached != null)
   	   {
   	   return cached;
   	   }
   
      TransactionQueueFactory factory = findTransactionQueueFactory(name);
	   String alternateName = name;
	   int colon            = name.indexOf(':');
      if (colon > 2) { alternateName = name.substring(colon + 1); }
   
   	TransactionQueue active
   	   = factory.obtainTransactionQueue(alternateName,this);
   	if (active != null)
   	   { 
   	   this.transactionQueues.put(name,active);
   	   this.instanceCache.put(name,active);
   		}
	   return active;
   	}
	
   /**
   *
   * This method is used to indicate whether a transaction queue
   * already exists.  Depending on the transaction queue protocol
   * in effect, extra-system references to the transaction queue
   * may be countenanced.
   * @param  name    Transaction Queue Name
   * @exception      TransactionException if the queue protocol is unknown
   * @return         true if the transaction queue already exists,
   * false if not.
   */
	public boolean exists(final String name)
	   {
      if (name == null)
         { 
         return false; 
         }
      if ((TransactionQueue) this.instanceCache.get(name) != null)
         { 
         return true; 
         }
   
      TransactionQueueFactory factory = findTransactionQueueFactory(name);
	   String alternateName = name;
	   int colon            = name.indexOf(':');
      // Same prefix rule as obtainTransactionQueue; for names not yet cached here, the factory
      // decides whether the queue exists.
      if (colon > 2) { alternateName = name.substring(colon + 1); }
      return factory.exists(alternateName,this);      
      }
	
	/**
	 * Fills the static defaults. Every protocol also has an alias, so protocol.journal.stderr and
	 * protocol.journal.syserr name the same class, for example.
	 */
	private static void staticInitializer()
	  {
     protocolCacheClassesDefaults.put("protocol.journal.file",      "com.welbenex.etp.transaction.journal.BinaryFile");  
     protocolCacheClassesDefaults.put("protocol.journal.textfile",  "com.welbenex.etp.transaction.journal.TextFile");  
     protocolCacheClassesDefaults.put("protocol.journal.weblogic",  "com.welbenex.etp.transaction.journal.WebLogic");  
     protocolCacheClassesDefaults.put("protocol.journal.log4j",     "com.welbenex.etp.transaction.journal.Log4J");    
     protocolCacheClassesDefaults.put("protocol.journal.sysout",    "com.welbenex.etp.transaction.journal.Sysout");   
     protocolCacheClassesDefaults.put("protocol.journal.syserr",    "com.welbenex.etp.transaction.journal.Syserr");   
     protocolCacheClassesDefaults.put("protocol.journal.dialog",    "com.welbenex.etp.transaction.journal.Dialog");
     protocolCacheClassesDefaults.put("protocol.journal.queue",     "com.welbenex.etp.transaction.journal.Queue");    
     protocolCacheClassesDefaults.put("protocol.journal.binary",    "com.welbenex.etp.transaction.journal.BinaryFile");  
     protocolCacheClassesDefaults.put("protocol.journal.text",      "com.welbenex.etp.transaction.journal.TextFile");  
     protocolCacheClassesDefaults.put("protocol.journal.bea",       "com.welbenex.etp.transaction.journal.WebLogic");  
     protocolCacheClassesDefaults.put("protocol.journal.apache",    "com.welbenex.etp.transaction.journal.Log4J");    
     protocolCacheClassesDefaults.put("protocol.journal.stdout",    "com.welbenex.etp.transaction.journal.Sysout");   
     protocolCacheClassesDefaults.put("protocol.journal.stderr",    "com.welbenex.etp.transaction.journal.Syserr");   
	  }
	  
	/**
	 * Short form with no final fallback reference, so it returns null when neither the parameters
	 * nor the default protocols produce a handler.
	 */
	public ProtocolHandler getProtocolHandler(String  type,
                                              String  name
										                  )
		{
      return getProtocolHandler(type, name, null); 
	   }

	/**
	 * Finds or builds a protocol handler and caches it in instanceCache under type.name, or under
	 * type alone when name is null. Lookup order: the cache, then a specification in the parameter
	 * with that same key, then each default protocol in order, then defaultReference. For type
	 * journal, name trace and journal.trace=textfile:trace.log, the class comes from
	 * protocol.journal.textfile and the reference is trace.log. A null result is not cached.
	 */
	public ProtocolHandler getProtocolHandler(String type,
			                                    String name,
                                         			   String defaultReference
									                     )
	{ 
	String     findName = null;	
	String     nameToUse = name;
	if (name != null)
		{
		findName = type + "." + name;
		}
	else
		{
		findName = type;
		nameToUse = type;
		}
	ProtocolHandler temp = (ProtocolHandler) this.instanceCache.get(findName);
	if (temp != null)
		{ 
		return temp; 
		}    
	String protocolSpecification
	   = null;
	try
		{
	   protocolSpecification
	     = getParameter(findName);
   	}
   catch (RuntimeException e) {}
	if (protocolSpecification != null)
		{
		temp = protocolHandler(protocolSpecification,
			                    nameToUse,
      								    type
							   		     );
		if (temp != null)
			{
			this.instanceCache.put(findName,temp);
			return temp;
	 		}
		}      
	// Defaults are tried in the order listed in the environment parameter; the first one that
	// yields a handler wins and is cached under the same key.
	String[] possibilities = getDefaultProtocols();
	if (possibilities != null)
		{
		for (int px = 0; px < possibilities.length; px++)
			{
			protocolSpecification
				= possibilities[px];
		   if (protocolSpecification != null)
				{
				temp = protocolHandler(protocolSpecification,
									   nameToUse,
      								   type
												 );
				if (temp != null)
					{
					this.instanceCache.put(findName,temp);
					return temp;
					}
		   	}	
		  } 
		}
	// protocolHandler returns null for a null defaultReference, so the two-argument form ends here
	// without a handler.
	temp = protocolHandler(defaultReference,
                          nameToUse,
      			                  type
										  );
	if (temp != null)
		{
		this.instanceCache.put(findName,temp);
		}
	return temp;
	}

   /**
    * Builds one handler from a specification of the form protocol:reference. The part before the
    * first colon picks the class through protocol.<facility>.<protocol>, taken from the
    * parameters, then from the static defaults, and cached per environment. The trimmed part after
    * it becomes the reference, or the given name when it is empty, and the handler is then
    * initialized with this environment. A specification without a colon, an unknown class or a
    * failed instantiation gives null.
    */
   private ProtocolHandler protocolHandler( String       protocolSpecification,
									                   String 		  name, 
									                   String        facility
									                 )
		{
	   int     token  =           - 1;
		Class<?>   target = null;
	ProtocolHandler temp  = null;
		String  id = null;
		if (protocolSpecification == null)
		   { 
		   return null; 
		   }
		token = protocolSpecification.indexOf(':');
		if (token >= 0)
		  {
	      String protocol 
	       = protocolSpecification.substring(0,token);
	      String environmentName
	    	  = "protocol."
	    	  + facility
	    	  + "." 
	    	  + protocol;
	      target = (Class<?>) this.protocolCacheClasses.get(environmentName );
	      if (target == null)
	        {
	        String className  = getParameter(environmentName);
          if (className == null)
            {
            // The parameters take precedence over the built-in table, so protocol.journal.textfile
            // can point at another class.
            className = protocolCacheClassesDefaults.get(environmentName);
            }
          try
             {
		       target = Class.forName(className);
		       this.protocolCacheClasses.put(environmentName,target);
		     }
		  catch (ClassNotFoundException e) { return null; }
  		  }  
		try
                {
		   temp = (ProtocolHandler) target.newInstance();
		   id   = null;
			}
		catch (InstantiationException e) 
		   {
		   return null; 
		   }
		catch (IllegalAccessException e)
		   {
		   return null;
		   }
      try
			{
         // For sysout: the remainder is empty, so the handler gets the name passed in, such as
         // trace.
         id = (protocolSpecification.substring(token + 1)).trim();
			}
		catch (Exception e) { }
      if (id != null && id.length() > 0)
			{
			temp.setReference(id);
			}
		else
			{
			temp.setReference(name);
			}
		// Every call creates a new instance; only the cache in getProtocolHandler prevents
		// repeats.
		temp.initialize(this);
		} // if token >= 0
	return temp;
	}	

     /**
	 * Returns an indication of whether only system trace information should be
	 * handled as a result of a TRACE system command.
	 *
	 * @return true in case only system trace information should be
	 * handled as a result of a TRACE system command;  false if otherwise.
	 *
	 */

     public boolean isTraceSystemOnly()
       {
         // Reports the system switch alone, without the master switch that isTraceSystem also
         // requires.
         return this.traceSystem;
       }

     /**
	 * Returns an indication of whether system trace information should be
	 * handled as a result of a TRACE system command.
	 *
	 * @return true in case system trace information should be
	 * handled as a result of a TRACE system command;  false if otherwise.
	 *
	 */

     public boolean isTraceSystem()
       {
         // System trace counts only when both the master and the system switches are on.
         return this.traceMaster && this.traceSystem;
       }

     /**
   	 * Returns an indication of whether user trace information should be
	 * handled as a result of a TRACE system command.
	 *
	 * @return true in case user trace information should be
	 * handled as a result of a TRACE system command;  false if otherwise.
	 *
	 */

     public boolean isTraceUser()
       {
         return this.traceUser;
       }

     /**
   	 * Returns an indication of whether any trace information should be
	 * handled as a result of a TRACE system command.
	 *
	 * @return true in case system trace information should be
	 * handled as a result of a TRACE system command;  false if otherwise.
	 *
	 */

     public boolean isTraceMaster()
       {
         return this.traceMaster;
       }

   	/**
	 * Sets the trace level desired for the active system (system trace, user trace
      * or master trace).
	 * @param level The trace level desired.
	 * @param enabled An indication of whether tracing will be enabled
      * (true) or disabled (false).
	 *
	 */

     public void setTrace(int level, boolean enabled)
       {
         // Levels 0 and 1 both set user trace, 2 sets system trace and 3 sets both; setTrace(3,
         // false) turns off user and system trace and leaves traceMaster unchanged. Any other
         // level throws with code 16 and changes nothing.
         switch (level)
           {
             case 0:          this.traceUser   = enabled; break;
             case 1:          this.traceUser   = enabled; break;
             case 2:          this.traceSystem = enabled; break;
             case 3:          this.traceUser   = enabled; this.traceSystem = enabled; break;
             default:         throw new TransactionException("Invalid Trace Level " + String.valueOf(level), 16); 
             }
       }

     /**
   	 * Returns an array of strings, indicating the default "protocols"
	 * used for the running system.
	 *
	 *
	 */

     public String[] getDefaultProtocols()
       {
         // Splits the environment parameter at commas into trimmed protocol specifications, adding
         // a trailing colon when it is missing so each one parses in protocolHandler. For sysout,
         // textfile the comma count gives 2 slots, holding sysout: and textfile:, and each then
         // takes the handler name as its reference. The array is built once; with no parameter, an
         // empty array is stored and returned from then on.
         if (this.defaultProtocols == null)
           {
           String value = getParameter("environment");
           if (value != null)
             {
             // Starts at 1 because n commas separate n+1 entries.
             int cx = 1;
             int cl = -1;
             while (true)
                {
                cl = value.indexOf(',',cl + 1);
                if (cl < 0)
                   {
                   break;
                   }
                cx++;
                }
             this.defaultProtocols = new String[cx];
             int first = -1;
             int last  =  0;
             for (int px = 0; px < cx; px++)
                {
                last = value.indexOf(',',(first + 1));
                if (last < 0)
                   {
                   break;
                   }
                String temp = value.substring((first + 1),last);
                temp = temp.trim();
                if (!temp.endsWith(":"))
                   {
                   temp = temp + ":";
                   }
                this.defaultProtocols[px] = temp;
                first = last;
                }
             // The last entry has no comma after it, so it runs from the final comma to the end of
             // the value.
             String temp = value.substring((first + 1));
             temp = temp.trim();
             if (!temp.endsWith(":"))
                {
                temp = temp + ":";
                }
             this.defaultProtocols[(cx - 1)] = temp;
             return this.defaultProtocols;
    	 	    }
	       this.defaultProtocols = new String[0];
	       }
       return this.defaultProtocols;
       }

   /**
    * Normalizes a connection name to trimmed lower case, so Orders and ' orders ' share one entry
    * and the parameter prefix sql.orders; a null or blank name becomes default.
    */
   private final String connectionName(String name)
      {
      if (name == null) { return DEFAULT_SQL_CONNECTION_NAME; }
      String temp = name.trim();
      if (temp.length() == 0) { return DEFAULT_SQL_CONNECTION_NAME; }
      return temp.toLowerCase();
      }
      
   /**
    * Applies connection settings from sql<key>.autocommit, .catalog, .readonly and .isolation,
    * where key is the dot-prefixed name, such as .orders. Each setting has its own try, so a
    * driver that rejects one still receives the others. When a setting is absent, auto-commit is
    * turned off, read-only and catalog are left alone and isolation is set to repeatable read.
    */
   public void applyConnectionAttribues(String environmentKey, java.sql.Connection con)
      {
      String autoCommit  = getParameter("sql" + environmentKey + ".autocommit");
      String catalog = getParameter("sql" + environmentKey + ".catalog");
      String readonly= getParameter("sql" + environmentKey + ".readonly");
      String isolation
                    = getParameter("sql" + environmentKey + ".isolation");
      boolean state  = false;
      try
         {
         if (autoCommit != null && autoCommit.length() > 0)
            {
            switch (autoCommit.charAt(0))
               {
               case '1':
               case 'T':
               case 'Y':
               case 't':
               case 'y':
                  {
                  state = true;
                  break;
                  }
               }
            }
         // Runs even when the parameter is absent, so auto-commit ends up off unless the value
         // starts with 1, T, Y, t or y.
         con.setAutoCommit(state);
         }
      catch (SQLException ig) { }
      try
         {
         if (readonly != null && readonly.length() > 0)
            {
            state = false;
            switch (readonly.charAt(0))
               {
               case '1':
               case 'T':
               case 'Y':
               case 't':
               case 'y':
                  {
                  state = true;
                  break;
                  }
               }
            con.setReadOnly(state);
            }
         }
      catch (SQLException ig) { }
      try
         {
         if (catalog != null && catalog.length() > 0)
            {
            con.setCatalog(catalog);
            }
         }
      catch (SQLException ig) { }
      try
         {
         int level = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
         if (isolation != null && isolation.length() > 0)
            {
            // uncommitted is tested before committed because read uncommitted also contains
            // committed. READ_COMMITTED, lower-cased, contains committed but not uncommitted and
            // selects TRANSACTION_READ_COMMITTED; a value matching none of the words keeps
            // repeatable read.
            if (isolation.toLowerCase().contains("uncommitted"))
               {
               level = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
               }
            else
            if (isolation.toLowerCase().contains("committed"))
               {
               level = java.sql.Connection.TRANSACTION_READ_COMMITTED;
               }
            else
            if (isolation.toLowerCase().contains("repeat"))
               {
               level = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
               }
            else
            if (isolation.toLowerCase().contains("serial"))
               {
               level = java.sql.Connection.TRANSACTION_SERIALIZABLE;
               }
            }
         con.setTransactionIsolation(level);
         }
      catch (SQLException ig) { } 
      }
   
   /**
    * Reads reconnect.sql once for the whole JVM. The flag is static, so the first environment to
    * ask decides it for all later ones, and SqlContext is told that value once. Only the exact
    * text false turns it off; FALSE, no or an absent value leave it on.
    */
   private boolean is_SQL_RECONNECT_FLAG() 
      {
      if (SQL_RECONNECT_FLAG == null) 
         {
         // Use default (true unless setting is false)
         if (!"false".equals(getParameter("reconnect.sql")))
            {
            SQL_RECONNECT_FLAG = true;
            }
         else
            {
            SQL_RECONNECT_FLAG = false;
            }
         SqlContext.setReconnectConnections(SQL_RECONNECT_FLAG);            
         }
      return SQL_RECONNECT_FLAG;
      }

   /**
    * Returns an open connection for a name, reusing one cached in either map and otherwise opening
    * one from sql.<name>.datasource, .url, .driver, .user and .password. A JNDI data source is
    * tried first, then the URL through DriverManager, then the configured Driver class. Each new
    * connection goes into the XA or non-XA map according to whether it is an XAConnection; with
    * strict.xa=true, a non-XA connection throws code 17 instead. With neither a data source nor a
    * URL, null is returned.
    */
   public java.sql.Connection getSqlConnection(String name) throws SQLException
      {
      // Called for its side effect of pushing the reconnect setting to SqlContext before any
      // connection is handed out.
      is_SQL_RECONNECT_FLAG();
      java.sql.Connection result = null;
      // Only an unnamed request gets the connection stored by setSqlConnection, and only while it
      // is open; a named request ignores it.
      if ((name == null) && (this.setSqlConnection != null) && !this.setSqlConnection.isClosed()) 
         { 
         return this.setSqlConnection; 
         }
      String     environmentName = connectionName(name);
      if (this.sqlConnections != null)
         {
      	result = this.sqlConnections.get(environmentName);
      	// A cached entry that has been closed is treated as missing and replaced by a new
      	// connection below.
      	if (result != null)
      	   {
      	   if (!result.isClosed())
      	      {
      	      return result;
      		   }
            }
         }
      else
         {
      	// The maps are created on the first request, so the commit, rollback and clear paths find
      	// them null until then and skip them.
      	this.sqlConnections = new HashMap<String,java.sql.Connection>();
      	}
      if (this.nonXASqlConnections != null)
      	{
        result = this.nonXASqlConnections.get(environmentName);
        if (result != null)
      	   {
      	   if (!result.isClosed())
      	      {
      	      return result;
      		   }
            }
         }
      else
         {
      	this.nonXASqlConnections = new HashMap<String,java.sql.Connection>();
      	}
      // Compared ignoring case, so TRUE and true both enforce strict XA.
      boolean strictXACompliance
            =  "true".equalsIgnoreCase(getParameter("strict.xa"));
      String environmentKey = environmentName;
      // environmentName is never null here, because connectionName always returns a value, so the
      // key always has a leading dot, as in .orders.
      if (environmentKey != null) { environmentKey = "." + environmentKey; }
	  else                        { environmentKey = ""; }
	   
      String user       = getParameter("sql"           + environmentKey + ".user"     );
	   String password   = getParameter("sql"           + environmentKey + ".password" );
	   String sqlDatasource
	                     = getParameter("sql"           + environmentKey + ".datasource" );
	  if (sqlDatasource != null) 
	     {
  	     try
  	        {
   	      DataSource mySqlDatasource = null;
           try
              {
              // The data source name is looked up as given first, and under java:comp/env only
              // when that fails. If both fail, a TransactionException with codes 129 and 601 is
              // thrown.
              mySqlDatasource = (DataSource) getNamingContext(null).lookup(sqlDatasource);
              }
           catch (NamingException e)
              {
              try
                 {
                 mySqlDatasource = (DataSource) ((Context) getNamingContext(null).lookup("java:comp/env")).lookup(sqlDatasource);
                 }
              catch (NamingException e2)
                 {
		           if (LogSetup.IS_LOGGING)
		              {
                    LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() problem looking up datasource '" + environmentName + "': " + e2.getMessage());
                    }
                 throw new TransactionException(e2, e2.getMessage(), 129, 601);
                 }
              }
   	      if (mySqlDatasource == null)
   	         {
		        if (LogSetup.IS_LOGGING)
		           {
                 LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() problem looking up datasource '" + environmentName + "'");
                 }
   	         throw new TransactionException("Cannot load DataSource '" + sqlDatasource + "'", 129, 601);
   	         }   
            // Credentials are passed only when a user or password is configured; with neither, the
            // data source's own defaults apply.
            result = (user == null && password == null) ? mySqlDatasource.getConnection() : mySqlDatasource.getConnection(user, password);
   	      if (result == null || result.isClosed())
   	         {
   	         throw new TransactionException("Cannot establish connection to DataSource '" + sqlDatasource + "'");
   	         }
            // Classified by runtime type: only an object that implements XAConnection goes into
            // the XA map.
            if (result instanceof XAConnection) 
               {
  		         if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' XA " + toString(result));
               this.sqlConnections.put(environmentName, result);      	
               }
            else
               {
               if (strictXACompliance) throw new TransactionException("DataSource is not XA compliant, but strict XA compliance setting is enabled (" + result + ")", 17);
		         if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' non-XA " + toString(result));
               this.nonXASqlConnections.put(environmentName, result);      	
               }
            return result;   	      
            }
         catch (SQLException e)
            {
            // An SQLException from the data source is only logged. Control falls through to the
            // URL path, or to returning null when no URL is set.
            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() failed to open connection via DriverManager to '" + sqlDatasource + "':" + e.getMessage());
            }
         }
	   String sqlDriverClass
	                     = getParameter("sql"           + environmentKey + ".driver"   );
	   String sqlUrl     = getParameter("sql"           + environmentKey + ".url"      );
	   if (sqlUrl       != null)
		   {
         Properties props = new Properties();
    	   if (user != null)     props.put("user",     user    );
		   if (password != null) props.put("password", password);
         String[] urlInfo = sqlUrl.split(";");
		   String baseURL   = urlInfo[0];
		   for (int px = 1; px < urlInfo.length; px++)
		        {
		        String[] propertyValue = urlInfo[px].split("=");
		        if (propertyValue.length == 2)
		          {
		          props.put(propertyValue[0], propertyValue[1]);
		          }
		        }
         java.sql.Connection attempt1 = null;
      try 
         {
   	   // DriverManager is tried first. A failure is only logged and leaves attempt1 null for the
   	   // driver-class fallbacks.
   	   attempt1 = DriverManager.getConnection(baseURL,props);
         }
      catch (SQLException e)
         {
		   if (LogSetup.IS_LOGGING)
		      {
             LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() failed to open connection via DriverManager to '" + baseURL + "':" + e.getMessage());
             }
         }
      // Falls back to creating the configured Driver directly, first through this class's loader
      // without running static initializers, then through Class.forName with initialization. A
      // returned, open connection is classified, configured and returned.
      if (attempt1 == null && sqlDriverClass != null)
         {
         try 
            {
	        attempt1 = ((Driver) Class.forName(sqlDriverClass,false,TransactionEnvironment.class.getClassLoader()).newInstance()).connect(baseURL, props);
            if (attempt1 != null && !attempt1.isClosed()) 
               {
               if (attempt1 instanceof XAConnection) 
                  {
		            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' XA " + toString(attempt1));
                  this.sqlConnections.put(environmentName, attempt1);      	
                  }
               else
                  {
                  if (attempt1 != null)
                     {
                     if (strictXACompliance) throw new TransactionException("DataSource is not XA compliant, but strict XA compliance setting is enabled (" + attempt1 + ")", 17);
    		            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' non-XA " + toString(attempt1));
                     this.nonXASqlConnections.put(environmentName, attempt1);      	
                     }
                  }
               if (attempt1 != null)
                  {
                  applyConnectionAttribues(environmentKey, attempt1);
                  return attempt1;
                  }
               }
            }
         catch (Exception e)
            {
			   if (LogSetup.IS_LOGGING)
			      {
                LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() failed to open connection via Driver to '" + baseURL + "':" + e.getMessage());
                }
            }
          // This second attempt also runs when the first threw or when connect returned null; by
          // the JDBC contract, connect returns null for a URL the driver does not accept.
          try 
            {
	        attempt1 = ((Driver) Class.forName(sqlDriverClass).newInstance()).connect(baseURL, props);
            if (attempt1 != null && !attempt1.isClosed()) 
               {
               if (attempt1 instanceof XAConnection) 
                  {
		            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' XA " + toString(attempt1));
                  this.sqlConnections.put(environmentName, attempt1);      	
                  }
               else
                  {
                  if (attempt1 != null)
                     {
                     if (strictXACompliance) throw new TransactionException("DataSource is not XA compliant, but strict XA compliance setting is enabled (" + attempt1 + ")", 17);
    		            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' non-XA " + toString(attempt1));
                     this.nonXASqlConnections.put(environmentName, attempt1);      	
                     }
                  }
               if (attempt1 != null)
                  {
                  applyConnectionAttribues(environmentKey, attempt1);
                  return attempt1;
                  }
               }
            }
         catch (Exception e)
            {
			   if (LogSetup.IS_LOGGING)
			      {
                LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() failed to open connection via Driver to '" + baseURL + "':" + e.getMessage());
                }
            }
         }
      // Reached with a DriverManager connection, or with a driver connection that was not returned
      // above; an open one is classified, configured and returned.
      if (attempt1 != null && !attempt1.isClosed()) 
         {
         if (attempt1 instanceof XAConnection) 
            {
            this.sqlConnections.put(environmentName, attempt1);      	
		      if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' XA " + toString(attempt1));
            }
         else
            {
            if (strictXACompliance) throw new TransactionException("DataSource is not XA compliant, but strict XA compliance setting is enabled (" + attempt1 + ")", 17);
		      if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + environmentName + "' non-XA " + toString(attempt1));
            this.nonXASqlConnections.put(environmentName, attempt1);      	
            }
         applyConnectionAttribues(environmentKey, attempt1);
         return attempt1;
         } 
 	   // The message names the data source when one was configured, otherwise the base URL.
 	   throw new TransactionException("Cannot establish connection to database " + (sqlDatasource == null ? (sqlUrl == null ? "<unknown>" : "url " + baseURL) : "datasource " + sqlDatasource));
		} 
		
	if (LogSetup.IS_LOGGING)
	   {
       LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() clearing '" + environmentName + "' from XA and non-XA connections");
       }
	// Null entries record that the name has no configuration. A later call still tries again,
	// because null entries count as missing, and the commit and rollback loops skip them.
	this.sqlConnections.put(environmentName, null);               // Denotes no connection
	this.nonXASqlConnections.put(environmentName, null);           // Denotes no connection
	return null;
	}

    /**
     * Stores a connection that unnamed getSqlConnection calls return while it stays open. It is
     * not put into either map, so the commit and rollback loops do not reach it. The argument must
     * be a java.sql.Connection, or the cast throws ClassCastException.
     */
    public java.sql.Connection setSqlConnection(Object con) 
       {
		if (LogSetup.IS_LOGGING)
		   {
           LogSetup.LOGGER.finer("TransactionEnvironment.setSqlConnection() setting [unnamed] " + toString((java.sql.Connection) con));
           }
        return this.setSqlConnection = (java.sql.Connection) con; 
        }

    /**
     * The name only appears in the log line; both overloads overwrite the same single field.
     */
    public java.sql.Connection setSqlConnection(String name, Object con) 
       {
		if (LogSetup.IS_LOGGING)
		   {
           LogSetup.LOGGER.finer("TransactionEnvironment.setSqlConnection() setting '" + name + "' " + toString((java.sql.Connection) con));
           }
        return this.setSqlConnection = (java.sql.Connection) con; 
        }

   /**
   *
   * Returns the active UserTransaction object (if any)
   * controlling this transaction.
   * <br>
   * @return               The UserTransaction object
   */
	public UserTransaction getUserTransaction() throws IllegalAccessError
		{
		return this.userTransaction;
		}
	
	/**
	 * Moves the nesting level by step and, for non-negative steps, records name at the new level;
	 * before moving, invokingProgram takes the name at the current level. From level 0, calls (1,
	 * MAIN) and then (1, SUB) leave level 2 with MAIN at slot 1, SUB at slot 2 and invokingProgram
	 * MAIN. A following (-1, any) gives level 1 and invokingProgram SUB. A step of 0 replaces the
	 * name at the current level.
	 */
	public void modifyProgramLevel(final int    step, 
								                  final String name
								                  )
		{
		if (this.programLevel >= 0 && this.programLevel < this.programNames.length)
			{
		  this.invokingProgram = this.programNames[this.programLevel];
		  if (this.invokingProgram == null) { this.invokingProgram = "        "; }
			}
		else
			{	
			this.invokingProgram = "        ";	
			}
		this.programLevel += step;
		if (step >= 0)
			{
			if (this.programLevel >= 0 && this.programLevel < this.programNames.length )
				{
          this.programNames[this.programLevel] = name;
				}
			}
		}
		
	/**
	 * Name at `which` levels below the current one, or eight blanks when out of range or unset. 0
	 * is the current program and 1 the one below it, as used by ASSIGN PROGRAM and RETURNPROG.
	 */
	private String getProgramName(final int which)
	   {
     String     name  = null;
     int programIndex = (this.programLevel - which);
     if (programIndex >= 0 && programIndex < this.programNames.length)
         {
         name = this.programNames[programIndex];
         }
     if (name == null) { name = "        "; }
	  return name;	
	  }
	
	public int getProgramLevel()
		{
		return this.programLevel;
		}
		
	/**
	 * Indexes programNames directly, so programLevel must lie between 0 and 31 or
	 * ArrayIndexOutOfBoundsException is thrown. Before any modifyProgramLevel call, it returns
	 * null for level 0.
	 */
	public String getCurrentProgramName()
		{
		return this.programNames[this.programLevel];
		}
	
	/**
	 * Writes a one-byte flag into a COBOL variable: true becomes the byte -1 (0xFF) and false
	 * becomes 0x00.
	 */
	private void assign(final Object object, final boolean positiveFlag)
		{
		int value = 0;
		if (positiveFlag)
			{ 
			value = -1;
			}
		((IDatatype) object).fromByteArray(new byte[] {(byte) value});
		}

	/**
	 * Writes a one-byte flag as text: X for true and a blank for false.
	 */
	private void assignx(final Object object, final boolean positiveFlag)
		{
		int value = 0;
		if (positiveFlag)
			{ 
			value = 'X';
			}
		else	
			{	
			value = ' ';	
			}
		((IDatatype) object).fromByteArray(new byte[] {(byte) value});
		}

	/**
	 * Fills the COBOL variable attributeValue with the named attribute and returns true, or
	 * returns false for names that are recognised but not supplied and for unknown names. Terminal
	 * attributes need a facility whose current task is terminal-initiated and throw code 16
	 * otherwise. BTS-only names blank the variable and throw with codes 16 and 6. attributeValue
	 * must be an IDatatype for every name that writes to it.
	 */
	public boolean assign(final String  attributeName, 
						  final Object  attributeValue
						 )
	   {
	   String  tempText = null;
		BridgeFacility facility = getPrincipalFacility();
		// ABCODE, ABDUMP and ABPROGRAM return false without touching the variable.
		if (attributeName.equals("ABCODE"))
		   {
		   // TODO Current implementation does not record abend code stack
		   return false;
		   }
		else
		if (attributeName.equals("ABDUMP"))
			{
			return false;
		    }
		else
		if (attributeName.equals("ABPROGRAM"))
			{
			return false;
			}
		else
		if (attributeName.equals("ACTIVITY"))
			{
			((IDatatype) attributeValue).fromText(" ");
			throw new TransactionException("ACTIVITY is BTS Only", 16, 6);
			}
		else
		if (attributeName.equals("ACTIVITYID"))
			{
			((IDatatype) attributeValue).fromText(" ");
			throw new TransactionException("ACTIVITYID is BTS Only", 16, 6);
			}
		else
		if (attributeName.equals("ALTSCRNHT"))
			{
			// This guard repeats for each terminal attribute: without a terminal-initiated task,
			// the cast to TerminalBridgeFacility is not attempted and code 16 is thrown.
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getAlternateScreenHeight());
			return true;
			}
		else
		if (attributeName.equals("ALTSCRNWD"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getAlternateScreenWidth());
			return true;
			}
		else
		if (attributeName.equals("APLKYBD"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasAPLKeyboardFeature());
			return true;
			}
		else
		if (attributeName.equals("APLTEXT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasAPLTextFeature());
			return true;
			}
		else
        if (attributeName.equals("APPLID"))
			{
			if (facility == null)
			  { 
			  throw new TransactionException(16); 
			  }
	        ((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getApplId());
			// APPLID, BRIDGE, QNAME, STARTCODE, SYSID and USERID come from the current task
			// information and need only a facility, not a terminal task.
			return true;
	        }
		else
        if (attributeName.equals("ASRAINTRPT"))
			{
			// TODO assign ASRAINTRPT
			return false;
  	        }
		else
        if (attributeName.equals("ASRAKEY"))
			{
			((IDatatype) attributeValue).fromInt(1);
			// The ASRA names get fixed values with no facility check: ASRAKEY 1, ASRAPSW 0,
			// ASRAREGS 64 zero bytes, ASRASPC 1 and ASRASTG 1.
			return true;
	        }
		else
        if (attributeName.equals("ASRAPSW"))
			{
			((IDatatype) attributeValue).fromLong(0);
			return true;
	        }
		else
        if (attributeName.equals("ASRAREGS"))
			{
			((IDatatype) attributeValue).fromByteArray(new byte[64]);
			return true;
	        }
		else
        if (attributeName.equals("ASRASPC"))
			{
			((IDatatype) attributeValue).fromInt(1);
			return true;
	        }
		else
        if (attributeName.equals("ASRASTG"))
			{
			((IDatatype) attributeValue).fromInt(1);
			return true;
 	        }
		else
        if (attributeName.equals("BRIDGE"))
			{
			if (facility == null)
			  { 
			  throw new TransactionException(16); 
			  }
			((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getBridgeMonitorTransactionId());
			return true;
 	        }
		else
		if (attributeName.equals("BTRANS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasBackgroundTransparencyCapability());
			return true;
			}
		else
		if (attributeName.equals("CHANNEL"))
			{
			// CHANNEL accepts only an IDatatype and rejects anything else with codes 16 and 200
			// before writing.
			if (!(attributeValue instanceof IDatatype))
			   {
			   throw new TransactionException("ASSIGN CHANNEL must indicate COBOL variable.", 16, 200);
			   }
			// A null name asks getChannel for the current channel; without one, the name is blank.
			// It is left-justified in 16 characters, so ORDERS becomes ORDERS followed by ten
			// blanks, and a longer name is not cut. Bytes use the platform default charset.
			tempText = null;
			if (getChannel(tempText,false) == null)
			   {
			   tempText = "";
			   }
			else
			   {
		       tempText = getChannel(tempText,false).getName();
			   }
			// Channel name padded to 16 characters.
		    ((IDatatype) attributeValue).fromByteArray(String.format("%1$-16s",tempText).getBytes());
		    return true;
			}
		else
		if (attributeName.equals("CMDSEC"))
			{
			// CMDSEC here, and RESSEC further down, write a blank flag and still return false.
			boolean enabled = false;
			if (facility != null && facility.getUserSecurityInterface() != null)
			   {
			   }
			assignx(attributeValue,enabled);
            return false;
            }
		else
        if (attributeName.equals("COLOR"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasExtendedColorCapability());
			return true;
            }
		else
		if (attributeName.equals("CWALENG"))
			{
			// Length of the CWA, which getCWA may first have to look up, or create and bind; any
			// failure reports 0.
			int size = 0;
			try
				{ 
				byte[] area = getCWA(); 
				if (area != null)
				  {
				  size = area.length;
				  }
			   }
         catch (Exception e) { }
			((IDatatype) attributeValue).fromInt(size);
			return true;
			}
		else
        if (attributeName.equals("DEFSCRNHT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDefaultScreenHeight());
			return true;
			}
		else
        if (attributeName.equals("DEFSCRNWD"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDefaultScreenWidth());
			return true;
			}
		else
		if (attributeName.equals("DELIMITER"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDelimiter());
			return true;
            }
		else
		if (attributeName.equals("DESTCOUNT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowDestinationCount());
			return true;
			}
		else
	    if (attributeName.equals("DESTID"))
			{
			// DESTID and DESTIDLENG read the cached batch data interchange service directly, so
			// they throw unless obtainServiceBatchDataInterchange(null) ran earlier. A null
			// destination gives a blank, or length 0.
			if (this._batchDataInterchange == null)
			   {
			   throw new TransactionException("No outboard destination is active.", 16, 3);
			   }
			String tempName = this._batchDataInterchange.getDestinationId();
			if (tempName == null) { tempName = " "; }
			((IDatatype) attributeValue).fromText(tempName);
			return true;
            }
		else
	    if (attributeName.equals("DESTIDLENG"))
			{
			if (this._batchDataInterchange == null)
			   {
			   throw new TransactionException("No outboard destination is active.", 16, 3);
			   }
			String tempName = this._batchDataInterchange.getDestinationId();
			if (tempName == null) { tempName = ""; }
			((IDatatype) attributeValue).fromInt(tempName.length());
			return true;
            }
		else
        if (attributeName.equals("DSSCS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isSCSDataStreamDevice());
			return true;
            }
		else
        if (attributeName.equals("DS3270"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().is3270DataStreamDevice());
			return true;
            }
		else
        if (attributeName.equals("EWASUPP"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isEraseWriteAlternativeSupported());
			return true;
			}
		else
        if (attributeName.equals("EXTDS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().is3270ExtendedDataStreamSupported());
			return true;
			}
        else
        if (attributeName.equals("FACILITY"))
			{
			if (facility == null)
			  { 
			  throw new TransactionException(16);
			  }
			// A facility without an id throws code 16 rather than reporting blanks.
			tempText = facility.getFacilityId();
			if (tempText == null)
			   { 
				throw new TransactionException(16); 
			   }
			((IDatatype) attributeValue).fromText(tempText);
			return true;
            }
		else
        if (attributeName.equals("FCI"))
			{
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromInt(facility.getFCI());
			return true;
            }
		else
        if (attributeName.equals("GCHARS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getGCHARS());
			return true;
            }
		else
        if (attributeName.equals("GCODES"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getGCODES());
			return true;
			}
		else
        if (attributeName.equals("GMMI"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasGoodMorningMessageIndicator());
			return true;
            }
		else
        if (attributeName.equals("HILIGHT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasExtendedHilightCapability());
			return true;
            }
		else
		if (attributeName.equals("INITPARM"))
			{
			// A missing initial parameter is stored as the empty string, so INITPARM gives empty
			// text and INITPARMLEN 0.
			if (this.initParm == null) { this.initParm = ""; }
			((IDatatype) attributeValue).fromText(this.initParm);
			return true;
	        }
		else
		if (attributeName.equals("INITPARMLEN"))
			{
			if (this.initParm == null) { this.initParm = ""; }
			((IDatatype) attributeValue).fromInt(this.initParm.length());
			return true;
	        }
		else
        if (attributeName.equals("INPARTN"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentInputPartition());
			return true;
            }
		else
		if (attributeName.equals("INVOKINGPROG"))
			{
			((IDatatype) attributeValue).fromText(this.invokingProgram);
			// The name recorded by modifyProgramLevel, or eight blanks before any nesting.
			return true;
            }
		else
        if (attributeName.equals("KATAKANA"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isKatakanaSupported());
			return true;
 	        }
       else
        if (attributeName.equals("LANGINUSE"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getLanguageInUse());
			return true;
            }
		else
        if (attributeName.equals("LDCMNEM"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowLDCMnemonic());
			return true;
            }
		else
        if (attributeName.equals("LDCNUM"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowLDCNumber());
			return true;
            }
		else
        if (attributeName.equals("MAPCOLUMN"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapColumn());
			return true;
            }
		else
        if (attributeName.equals("MAPHEIGHT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapHeight());
			return true;
            }
		else
        if (attributeName.equals("MAPLINE"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapLine());
			return true;
            }
		else
        if (attributeName.equals("MAPWIDTH"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapWidth());
			return true;
            }
		else
        if (attributeName.equals("MSRCONTROL"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isMSRControlSupported());
			return true;
            }
		else
        if (attributeName.equals("NATLANGINUSE"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromChar(((TerminalBridgeFacility) facility).getTerminalInformation().getNationalLanguageInUse());
			// NATLANGINUSE is a single character, written with fromChar rather than fromText.
			return true;
            }
		else
		if (attributeName.equals("NETNAME"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getNetName());
			return true;
	        }
		else
		if (attributeName.equals("NEXTTRANSID"))
			{
			if (facility == null)
			  { 
			  throw new TransactionException(16);
		     }
			((IDatatype) attributeValue).fromText(facility.getNextTransactionId());
			return true;
			}
		else
        if (attributeName.equals("NUMTAB"))
            {
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getNumberOfTabs());
			return true;
            }
		else
		if (attributeName.equals("OPCLASS"))
			{
			// TODO (LOW) --- Get operator class
			return false;
            }
		else
        if (attributeName.equals("OPERKEYS"))
            {
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
  		    ((IDatatype) attributeValue).fromLong(0);
			// OPERKEYS requires a facility but always reports 0.
			return true;
            }
		else
        if (attributeName.equals("OPID"))
            {
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getOperatorId(
			                                       			  ((TerminalBridgeFacility) facility).getUserSecurityInterface().queryAttribute(
			                                       			                                                                                "opid",
			                                       			                                                                                facility.getCurrentTaskInformation().getUserId()
			                                       			                                                                               ),
			                                       			  getParameter("dfltopid")
			                                       			 )
			                                     );
			return true;
            }
		else
		if (attributeName.equals("OPSECURITY"))
            {
			// TODO --- Get operator Security level
  		    ((IDatatype) attributeValue).fromByteArray(new byte[] {0,0,0});
			// OPSECURITY always reports three zero bytes.
			return true;
            }
		else
		if (attributeName.equals("ORGABCODE"))
			{
			// TODO (LOW) --- Get Original abend code
			return false;
            }
		else
        if (attributeName.equals("OUTLINE"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasFieldOutlineCapability());
			return true;
            }
		else
        if (attributeName.equals("PAGENUM"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowPageNumber());
			return true;
            }
		else
        if (attributeName.equals("PARTNPAGE"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowPartitionPage());
			return true;
            }
		else
        if (attributeName.equals("PARTNS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isPartitionsSupported());
			return true;
            }
		else
        if (attributeName.equals("PARTNSET"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getCurrentPartitionSet());
			return true;
            }
		else
        if (attributeName.equals("PRINSYSID"))
			{
			// PRINSYSID needs a conversation-initiated task instead, and reads from
			// ConversationBridgeFacility.
			if (facility == null || !facility.getCurrentTaskInformation().isConversationInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((ConversationBridgeFacility) facility).getPrinSysId());
			return true;
            }
		else
        if (attributeName.equals("PROCESS"))
			{
			((IDatatype) attributeValue).fromText(" ");
			throw new TransactionException("PROCESS is BTS Only", 16, 6);
            }
		else
        if (attributeName.equals("PROCESSTYPE"))
			{
			((IDatatype) attributeValue).fromText(" ");
			throw new TransactionException("PROCESSTYPE is BTS Only", 16, 6);
            }
		else
        if (attributeName.equals("PROGRAM"))
			{
			((IDatatype) attributeValue).fromText(getProgramName(0));
			// getProgramName(0) is the current nesting level; RETURNPROG below uses the level one
			// lower.
			return true;
            }
		else
        if (attributeName.equals("PS"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasProgrammedSymbolsCapability());
			return true;
            }
		else
        if (attributeName.equals("QNAME"))
			{
			if (facility == null)
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getQueueName());
			return true;
            }
		else
      if (attributeName.equals("RESSEC"))
         {
         // Top Secret Resource Security.
         assignx(attributeValue, false);
         return false;
         }
		else
        if (attributeName.equals("RESTART"))
			{
			// RESTART always reports false, as byte 0x00.
			assign(attributeValue, false);
			return true;
            }
		else
		if (attributeName.equals("RETURNPROG"))
			{
			((IDatatype) attributeValue).fromText(getProgramName(1));
			return true;
            }
		else
        if (attributeName.equals("SCRNHT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getScreenHeight());
			return true;
            }
		else
        if (attributeName.equals("SCRNWD"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getScreenWidth());
			return true;
            }
		else
        if (attributeName.equals("SIGDATA"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getSignalData());
			return true;
            }
		else
        if (attributeName.equals("SOSI"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasSOSICapability());
			return true;
            }
		else
        if (attributeName.equals("STARTCODE"))
			{
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getStartCode());
			return true;
            }
		else
        if (attributeName.equals("STATIONID"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getStationId());
			return true;
            }
        else
        if (attributeName.equals("SYSID"))
            {
            if (facility == null)
                { 
				throw new TransactionException(16); 
		         }
            ((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getSystemId());
            return true;
   	        }
        else
		if (attributeName.equals("TASKPRIORITY"))
			{
			// Scales the Java thread priority, 1 to 10, by 25.6: normal priority 5 gives 128, 1
			// gives 25 and 10 gives 256, which the clamp turns into 255.
			int priority = (int) (25.6 * Thread.currentThread().getPriority());	
			if (priority < 0)
               {
               priority = 0;
               }
            else
               if (priority > 255)
                  {
                  priority = 255;
                  }
         	((IDatatype) attributeValue).fromInt(priority);
			return true;
            }
		else
		if (attributeName.equals("TCTUALENG"))
			{
			int size = 0;
			try
				{ 
				// getTCTUA returns null for tasks that are not terminal-initiated, so TCTUALENG is
				// then 0.
				byte[] area = getTCTUA(); 
				if (area != null)
				  {
				  size = area.length;
				  }
			   }
         catch (Exception e) { }
  			((IDatatype) attributeValue).fromInt(size);
			return true;
			}
		else
        if (attributeName.equals("TELLERID"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			((IDatatype) attributeValue).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getTellerId());
			return true;
            }
		else
        if (attributeName.equals("TERMCODE"))
			{
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromByteArray(facility.getCurrentTaskInformation().getTermCode());
			// TERMCODE is copied as raw bytes from the task information, not converted from text.
			return true;
            }
		else
        if (attributeName.equals("TERMPRIORITY"))
			{
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromInt(0);
			// TERMPRIORITY, TRANPRIORITY and USERPRIORITY always report 0; only TERMPRIORITY
			// requires a facility.
			return true;
            }
		else
        if (attributeName.equals("TEXTKYBD"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isTextKeyboardSupported());
			return true;
            }
		else
        if (attributeName.equals("TEXTPRINT"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isTextPrintSupported());
			return true;
            }
		else
        if (attributeName.equals("TRANPRIORITY"))
			{
			((IDatatype) attributeValue).fromInt(0);
			return true;
            }
        else
        if (attributeName.equals("TWALENG"))
			{
			int size = 0;
			try
				{
			   // getTWA allocates the TWA on first use, so TWALENG reports its configured size
			   // even before the area is touched.
			   byte[] area = getTWA(); 
			   if (area != null)
				  { 
				  size = area.length; 
				  }
			   }
         catch (Exception e) { }
  			((IDatatype) attributeValue).fromInt(size);
			return true;
			}
		else
        if (attributeName.equals("UNATTEND"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().isTerminalUnattended());
			return true;
            }
		else
        if (attributeName.equals("USERID"))
			{
			if (facility == null)
			  {
			  throw new TransactionException(16);
			  }
			((IDatatype) attributeValue).fromText(facility.getCurrentTaskInformation().getUserId());
			return true;
            }
		else
        if (attributeName.equals("USERNAME"))
			{
			return false;
            }
		else
        if (attributeName.equals("USERPRIORITY"))
			{
			((IDatatype) attributeValue).fromInt(0);
			return true;
            }
		else
        if (attributeName.equals("VALIDATION"))
			{
			if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			   {
			   throw new TransactionException(16);
			   }
			assign(attributeValue,((TerminalBridgeFacility) facility).getTerminalInformation().hasValidationCapability());
			return true;
            }
		else
        if (attributeName.equals("VERSIONMAJOR"))
			{
			((IDatatype) attributeValue).fromInt(14);
			// VERSIONMAJOR, VERSIONMINOR, VERSIONSERVICE, VERSION and the three identification
			// texts after them are constants that need no facility.
			return true;
            }
		else
        if (attributeName.equals("VERSIONMINOR"))
			{
			((IDatatype) attributeValue).fromInt(1);
			return true;
            }
		else
        if (attributeName.equals("VERSIONSERVICE"))
			{
			((IDatatype) attributeValue).fromInt(1);
			return true;
            }
		else
        if (attributeName.equals("VERSION"))
			{
			((IDatatype) attributeValue).fromText("14.1.1");
			return true;
            }
		else
        if (attributeName.equals("COMPANY"))
			{
			((IDatatype) attributeValue).fromText("Example Software Co.");
			return true;
            }
		else
        if (attributeName.equals("COPYRIGHT"))
			{
			((IDatatype) attributeValue).fromText("Copyright (C) 2010-2018 Example Software Co.  All Rights Reserved.");
			return true;
            }
		else
        if (attributeName.equals("PRODUCT"))
			{
			((IDatatype) attributeValue).fromText("Elastic Transaction Platform (ETP)");
			return true;
            }
        // Special system properties
		try
	       {
           // Names starting with SP copy the JVM system property of the matching name; a
           // SecurityException while reading one is rethrown with code 70.
           if (attributeName.equals("SPJAVAVERSION"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.version"));
			   return true;
               }
		   else
           if (attributeName.equals("SPJAVAVENDOR"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.vendor"));
			   return true;
               }
		   else
           if (attributeName.equals("SPJAVAVENDORURL"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.vendor.url"));
			   return true;
               }
		   else
           if (attributeName.equals("SPJAVAHOME"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.home"));
			   return true;
               }
		   else
           if (attributeName.equals("SPJAVACLASSVERSION"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.class.version"));
			   return true;
               }
		   else
           if (attributeName.equals("SPJAVACLASSPATH"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("java.class.path"));
			   return true;
               }
		   else
           if (attributeName.equals("SPOSNAME"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("os.name"));
			   return true;
               }
		   else
           if (attributeName.equals("SPOSARCH"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("os.arch"));
			   return true;
               }
		   else
           if (attributeName.equals("SPOSVERSION"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("os.version"));
			   return true;
               }
		   else
           if (attributeName.equals("SPFILESEPARATOR"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("file.separator"));
			   return true;
               }
		   else
           if (attributeName.equals("SPPATHSEPARATOR"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("path.separator"));
			   return true;
               }
		   else
           if (attributeName.equals("SPLINESEPARATOR"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("line.separator"));
			   return true;
               }
		   else
           if (attributeName.equals("SPUSERNAME"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("user.name"));
			   return true;
               }
		   else
           if (attributeName.equals("SPUSERHOME"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("user.home"));
			   return true;
               }
		   else
           if (attributeName.equals("SPUSERDIR"))
			   {
			   ((IDatatype) attributeValue).fromText(System.getProperty("user.dir"));
			   return true;
               }
	      }
      catch (SecurityException e)
         {
        throw new TransactionException(e, 70);
         }
      // Unknown attribute names fall through to false.
      return false;
	  }

    /**
     * Stored as given; ASSIGN INITPARM later turns null into the empty string.
     */
    public void setInitialParameters(String initParm) 
      {
      this.initParm = initParm;
      }

/* (non-Javadoc)
*
* Returns the ACEE (Access Control Environment Element) for
* the active invocation.
* <br>
* @return         The byte[] ACEE data area, if any.
*/
	public byte[] getACEE()
		{
		try
			{ 
		    // Any failure, including a missing facility or security interface, gives null.
		    return getPrincipalFacility().getUserSecurityInterface().getACEE();
		    } 
		catch (Exception e)
			{ 
			return null;
    		}
		}

/* (non-Javadoc)
*
* Returns the COMMAREA information available to the active invocation.
* <br>
* @return		The byte[] COMMAREA data area, if any.
*/
	public byte[] getCOMMAREA() 
	   {
	   // The COMMAREA is not exposed as bytes here; the CommArea object is held through
	   // setCommArea and getCommArea.
	   return null; 
	   }

/* (non-Javadoc)
*
* Access to the CSA (Common Storage Area) is not allowed; always throws.
*/
	public byte[] getCSA() 
	   {
	    // Every call throws, with ASRD as the code.
	    throw new com.welbenex.etp.transaction.exception.TransactionException("ASRD", "Access to CSA is obsolete and not allowed; use ASSIGN instead.");
	    }

/**
 * Publishes the CWA back to JNDI when it differs from the copy taken at lookup, then forgets both
 * buffers so the next getCWA starts from the naming context. It counts as changed when exactly one
 * buffer is null, when the lengths differ or when any byte differs. For two 256-byte buffers that
 * differ only at index 10, the backward scan stops there and rebinds. A rebind failure is ignored.
 */
private void rebindCWA()
   {
   if (this.cwa != null || this.originalCwa != null)
      {
      boolean changed = false;
      if (this.cwa == null)
         {
         if (this.originalCwa != null) 
            {
            changed = true;
            }
         }
      else
         {
         if (this.originalCwa == null)
            {
            changed = true;
            }
         else
            {
            // Compare value
            if (this.cwa.length == this.originalCwa.length) 
               {
               for (int i=this.cwa.length-1; i >= 0; i-- ) 
                  {
                  if (this.cwa[i] != this.originalCwa[i])
                     {
                     changed = true;
                     break;
                     } 
                  }
               } 
            else changed = true;
            }
          }
      if (changed)
         {
         // Same JNDI name as getCWA: the cwa.jndi parameter, or cwa when it is unset.
         String dest = getParameter("cwa.jndi");
         if (dest == null) dest = "cwa";
         Context jndi = getNamingContext(null);
         try 
            {
            jndi.rebind(dest,this.cwa);
            }
         catch (NamingException e)
            { 
            // Do nothing if not able to rebind
            }
         this.originalCwa = this.cwa;
         }
      }
   this.cwa         = null;
   this.originalCwa = null;
   } 

/* (non-Javadoc)
*
* Returns the "CWA" or "Common Work Area" information available
* to the active invocation.
* <br>
* @return       The byte[] CWA data area, if any.
*/
	public byte[] getCWA()
		{
		// Returns the CWA, looking it up in JNDI under cwa.jndi, or cwa, on first use. A bound
		// byte[] is used as is, and any other bound object becomes the bytes of its String.valueOf
		// text; a clone is kept for rebindCWA. When the lookup throws NamingException, a new area
		// is made and bound: cwa.size bytes, negatives becoming 0, or 256 bytes without the
		// parameter, prefilled from cwa.value.
		if (this.cwa != null)
			{ 
			return this.cwa; 
			}
		String dest = getParameter("cwa.jndi");
		if (dest == null) dest = "cwa";
		Object bound = null;
		Context jndi = getNamingContext(null);
		try
			{	
			bound = jndi.lookup(dest);
			// A name bound to null leaves cwa null, and null is returned.
			if (bound != null)
				{
				if (bound instanceof byte[])
				   {
				   this.cwa = (byte[]) bound;
				   }
			   else
			     {
				  this.cwa = String.valueOf(bound).getBytes();
				  }
			   this.originalCwa = this.cwa.clone();
				if (this.cwa != null)
					{ 
					return this.cwa; 
					}
				}   
			return this.cwa;
			}
		catch (NamingException e)
			{	
			// Synchronized on this environment, so concurrent callers of the same environment
			// create and bind at most one area.
			synchronized (this)
				{
				if (this.cwa == null)
					{
					int size = -1;
                    String cwasize = getParameter("cwa.size");
					if (cwasize != null)
					  {
					  // A non-numeric cwa.size throws NumberFormatException out of getCWA.
					  size = Integer.parseInt(cwasize.trim());
					  if (size < 0)
					    {
					    size = 0;
						}
					  }
					else
					  {
					  if (size < 256)
					    {
					    size = 256;
						}
					  }
				    this.cwa   = new byte[size];
					String value
						= getParameter( "cwa.value" );
				    if (value != null)
						{
						byte[] access = value.getBytes();
						if (access != null)
							 {
							 int count = 0;
							 // cwa.value is copied only up to the area size: a 300-byte value
							 // fills a 256-byte area with its first 256 bytes, while a 10-byte
							 // value fills the first 10 and leaves the rest zero.
							 if (access.length <= this.cwa.length)
								{
								count = access.length;
								}
							  else
								{
								count = this.cwa.length;
								}
							 System.arraycopy(
											  access, 			// Source Array
											  0, 				// Source offset
											  this.cwa,	 	// Destination Array
											  0,				// Destination offset
											  count				// Number of bytes to copy
											 );
							}
						}
				   
					try
						{
						jndi.bind(dest,this.cwa);
						}
					catch (NameAlreadyBoundException alb)
						{
						// Another binder won the race. The retry looks the name up again and
						// adopts the area already bound; since retryCnt is per environment and
						// never reset, a second collision in the same environment throws.
						if (this.retryCnt != 0)     // Try again, only once please
							{
							throw new TransactionException("Not able to bind to JNDI.", 16, 2); 
							}
						this.retryCnt++;
						getCWA();
						}
					catch (Exception d)
						{
						// Any other bind failure throws with codes 16 and 2.
						throw new TransactionException("Not able to bind to JNDI.", 16, 2);
						}														
					}
				}
			}
		return this.cwa;
		}

/**
 * Returns returns the EIB information for the active invocation.
 *
 * @return                 The byte[] EIB data area for the active invocation.
 */
	public byte[] getEIB()
		{
		// Returns the EIB, allocating it on first use: eib.size bytes, negatives becoming 0, or
		// 4096 bytes when the parameter is absent. A non-numeric size throws
		// NumberFormatException.
		if (this.eib != null) 
			{
			return this.eib; 
			} 
		int    size = -1;
		String esize
			= getParameter("eib.size");
		if (esize != null)
			{ 
			size = Integer.parseInt(esize.trim());
			if (size < 0)
				{ 
				size = 0; 
				}
			}
		else
			{
			if (size < 4096)
				{ 
				size = 4096; 
				}
			}
		return(this.eib = new byte[size]);
		}

public void setEIB(byte[] eibData)
   {
   getEIB(); 
   // Copies eibData over the start of the EIB, allocating it first if needed. Bytes past
   // eibData.length keep their values, and eibData longer than the EIB throws
   // IndexOutOfBoundsException.
   System.arraycopy(eibData,             // Source Array
                    0,                  // Source offset
                    this.eib,           // Destination Array
                    0,                  // Destination offset
                    eibData.length      // Number of bytes to copy
                   );
   }
/* (non-Javadoc)
*
* Returns the TCTUA (terminal control table user area) for the
* active invocation.
* <br>
* @return                 The byte[] TCTUA data area, if any.
*/
	public byte[] getTCTUA()
		{
		// Returns the terminal's TCTUA, or null for a missing facility or a task that is not
		// terminal-initiated. When the terminal has none yet, an area of tctua.size bytes, or 256
		// without the parameter, is created and stored on the terminal, so later calls get the
		// same array. Any exception, including a bad size, gives null.
		BridgeFacility bridge = getPrincipalFacility(); 
		if (bridge == null) 
			{
			return null;
			}
		try
			{
			if (!bridge.getCurrentTaskInformation().isTerminalInitiatedTask()) 
				{
				return null; 
				}
			TerminalInfo terminalInformation
				= ((TerminalBridgeFacility) bridge).getTerminalInformation();
			byte[] area = terminalInformation.getTCTUA();
			if (area != null)
				{
				return area;
				}
			int size = -1;
            String tctuasize = getParameter("tctua.size");
			if (tctuasize != null)
			    {
			    size = Integer.parseInt(tctuasize.trim());				
                if (size < 0)
					{
					size = 0;
					}
				} 
			else
				{
				if (size < 256)
					{
					size = 256;
				    }
				}
			area = new byte[size];
			terminalInformation.setTCTUA(area);
			return area;
			}
		catch (Exception e) { }
		return(null);	 
		}
/*
 * Returns the task work area information
 *  for this invocation.
 *
 * @return                 The byte[] TWA data area, if any.
 */
	public byte[] getTWA() 
		{
		// Returns the TWA: the field if set, then a byte[] stored under twa_data in the
		// parameters, and otherwise a new area of twa.size bytes, or 256 without the parameter,
		// which is then stored under twa_data. A non-numeric twa.size throws
		// NumberFormatException.
		if (this.twa != null) 
			{
			return this.twa; 
			}
		Object twaData
			= getObject("twa_data");
		if (twaData instanceof byte[])
			{ 
			this.twa = (byte[]) twaData; 
			} 
		else
			{
			int    size = -1;
			String tsize
				= getParameter("twa.size");
			if (tsize != null)
				{
				size = Integer.parseInt(tsize.trim());
				if (size < 0) 
					{ 
				   size = 0;
			 		}
			}
		else
			{
			if (size < 256) 
			{ 
                size = 256;
			}
		}
		this.twa = new byte[size];
		setObject("twa_data",this.twa);
		}	
	return this.twa;
	}

/**
* Sets the Communication Area associated to the invocation
* that returned control to this program.  Use of communication areas
* helps isolate one COBOL program from another when using the LINK
* 	service.
*/
	public void setCommArea(CommArea commArea)
	   {
	   this.commArea = commArea;
	   }

/**
* Returns the Communation Area associated to the invocation that
* returned control to this program.   Use of communication areas
* helps isolate one COBOL program from another when using the LINK
* 	service.
*/
	public CommArea getCommArea() { return this.commArea; }

/**
* Sets the Communication Channel associated to the invocation
* that returned control to this program.  Use of communication channels
* helps isolate one COBOL program from another when using the LINK
* 	service, namely by allowing the creation of unique labelled
* containers associated to the COBOL program that will return
* control.
*/
	public void setChannel(CommChannel channel)
	   {
	   // null is ignored. Otherwise the channel is registered under its name, replacing any with
	   // the same name, and becomes the current channel returned by getChannel(null).
	   if (channel == null)
	      {
	      return;
	      }
	   if (this.commChannels == null) this.commChannels = new HashMap<String,CommChannel>();
	   this.commChannels.put(channel.getName(), channel);
	   this.currentChannel = channel;
	   }

/**
* Return the Communication Channel associated to the invocation
* that called (LINKed) to this program.   Use of communication channels
* helps isolate one COBOL program from another when using the LINK
* 	service, namely by allowing the creation of unique labelled
* containers associated to the COBOL program that will return
* control.
*
* @param name Name of the associated Communication Channel (may
* be null if the current Communication Channel is to be utilized).
* @param create if true, specifies a create operation: the returned
* Communication Channel is guaranteed to be created by this operation
* (if it has not already been).
* @return The associated Communication Channel, or null if not
* created (and the create option was not specified).
*/
	public CommChannel getChannel(String name, boolean create)
	   {
	   // A null name always returns the current channel, whatever create says. A named channel is
	   // looked up and, with create, made and registered, but it does not become current.
	   if (name == null) return this.currentChannel;
	   if (this.commChannels == null) this.commChannels = new HashMap<String,CommChannel>();
	   CommChannel channel = this.commChannels.get(name);
	   if (channel == null && create)
	      {
	      channel = new CommChannel(name);
	      this.commChannels.put(name, channel);
	      }
	   return channel;
	   }

/**
 * get, put and remove pass straight through to the parameters, so they see the same values as
 * getParameter and getObject.
 */
public Object get(Object name)
   {
   return this.parameters.get(name);
   }

public Object put(Object name, Object value)
   {
   return this.parameters.put(name, value);
   }

public Object remove(Object name)
   {
   return this.parameters.remove(name);
   }

   /**
    * Runs the named abend-handling program through a new ProgramManager. A null name does nothing,
    * a program that cannot be found throws with codes 27 and 1, and any exception from link
    * propagates.
    */
   public void abendProgram(String abend) 
      {
      if (abend != null)
          {
          ProgramManager pm = new ProgramManager();
          com.welbenex.etp.transaction.link.Program rutine = pm.getProgram(null, abend, this); 
          if (rutine == null)
             {
             throw new TransactionException(27, 1);
             }
          rutine.link();
          }
      }

   
   
/**
 * Returns identifying information for the base system involved in a
 * a LINK or XCTL operation
 *
 * @param      prefix      Base Environment Descriptor prefix (such as
 *                         'xctllocalprefix')
 * @param      sysid       System Identifier
 * @param      suffix      Base Environment Descriptor suffix (such as
 *                         'systemname')
 * @return                 The associated identifier information in text format.
 */
	public String getBaseSysidName(String prefix, String sysid, String suffix) 
   {
	String name, environmentName, result;
	// With an explicit sysid, the key is prefix + lower-cased trimmed sysid + . + suffix, and its
	// value, possibly null, is returned directly. With a null sysid, the facility's system id is
	// tried the same way, and when that finds nothing the key prefix + suffix is used. For prefix
	// xctl., sysid ' SYSA ' and suffix systemname the key is xctl.sysa.systemname, and the
	// fallback key is xctl.systemname.
	if (sysid == null)
        {
		// Search on parent system first, then general system second
        BridgeFacility facility = getPrincipalFacility();
		if (facility != null)
          { 
		  String parentSystemId = facility.getCurrentTaskInformation().getSystemId();
        if (parentSystemId != null)
	        {
	        name = prefix 
		        + parentSystemId.trim().toLowerCase() 
			    + "." 
			    + suffix;  
            result = getParameter(name);
		    if (result != null)
		      {
			  return result;
			  }
          }
		  }
		}
	else
        {
        name = prefix + sysid.trim().toLowerCase()
                                + "." + suffix;
        return getParameter(name);
		}
	   return getParameter(prefix + suffix);
     }

/**
 * Returns the trimmed system identifier.
 *
 * @param      sysid       System Identifier
 * @return                 The trimmed system identifier, or null.
 */

   public String getSysId(String sysid)
      {
      if (sysid == null) { return null; }
      String name   = sysid.trim();
      String result = getParameter("sysid." + name);
      if (result == null) { result = getParameter("sysid." + name.toLowerCase()); }
      return name;
      }

   public String getTerminalId()
      {
      // Facility id of the principal facility; a null facility throws NullPointerException.
      return getPrincipalFacility().getFacilityId();
      }

   public void setTransactionId(String name)
      {
      this.transactionId = name;
      }

   public String getTransactionId()
      {
      // An unset id reports ????. A set id is uppercased and stored back, so later calls return
      // the uppercased form.
      if (this.transactionId == null)
         {
         return "????";
         }
      return this.transactionId = this.transactionId.toUpperCase();
      }
	  
	  /**
	   * Cursor position for a terminal task, 0 for other tasks; the facility must not be null.
	   */
	  public int getCursorPosition()
	  {
		BridgeFacility facility = getPrincipalFacility(); 
		if (facility.getCurrentTaskInformation().isTerminalInitiatedTask())
			{	
			return((TerminalBridgeFacility)facility).getCursorPosition();
			}
	  return 0;
	  }

	  /**
	   * AID for a terminal task, the NUL character for other tasks; the facility must not be null.
	   */
	  public char getAID()
	  {
			BridgeFacility facility = getPrincipalFacility(); 
			if (facility.getCurrentTaskInformation().isTerminalInitiatedTask())
				{
				return((TerminalBridgeFacility)facility).getAID();
				}
      return '\0';	      
	  }
	  
    public void setSessionContext(Object sessionContext)
      {
      this._sessionContext = sessionContext;
      }
      
   public Object getSessionContext()
      {
      return this._sessionContext;
      }

    public void setEJBObject(Object ejbObject)
      {
      this._ejbObject = ejbObject;
      }
      
   public Object getEJBObject()
      {
      return this._ejbObject;
      }
      
    public HttpSession getHttpSession() 
       {
       return _httpSession;
       }

    public void setHttpSession(HttpSession session) 
       {
       _httpSession = session;
       }


    /**
     * The scheduler created in the constructor, returned to every caller of this environment.
     */
    public ScheduledExecutorService getThreadScheduler()
       {
       return sched;
       }
    
    /**
     * Returns the started-transaction map, kept in the field after the first call. It is looked up
     * in the naming context; on any lookup failure a new empty map is created and bound under
     * startedTransactions, so other environments using the same context can find it. A failed bind
     * throws with codes 16 and 2.
     */
    @SuppressWarnings("unchecked")
  	public Map<String, Thread> getStartedTransactions()
  	   {
  	   if(startedTransactions==null)
  		  {
  		  Context context = getNamingContext(null);
  		  try
  			  {
  		      startedTransactions = (HashMap<String, Thread>) context.lookup(STARTED_TRANSACTIONS_JNDI);
  		      }
  		   catch(Exception e)
  			  {
  			  startedTransactions = new HashMap<String, Thread>();
  			  try
  				 {
  				 context.bind(STARTED_TRANSACTIONS_JNDI, startedTransactions);
  				 }
  			  catch(Exception u)
  				 { 
  				 throw new TransactionException("Not able to bind to JNDI.", 16, 2);
  			     }
  			  }
  		  }
  	   return startedTransactions;
  	   }

	}
