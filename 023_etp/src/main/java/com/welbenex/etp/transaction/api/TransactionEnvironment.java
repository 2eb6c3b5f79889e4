package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.Context;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

/**
 * Transaction environment interface providing access to the entire
 * transaction run-time environment.  It is the main point of entry
 * into the Transaction run-time environment.
 */
public interface TransactionEnvironment
    extends TransactionConstants
{
    /**
     * Gets the Environment.
     * @return environment associated with the transaction.
     */
    public Environment getEnvironment();
    
    
    /**
     * Obtains a AcquireTerminal transaction service using service name parameter.
     * @param name Name of the service
     */
    AcquireTerminal obtainServiceAcquireTerminal(String name);
    
    /**
     * Obtains a Activity transaction service using service name parameter.
     * @param name Name of the service
     */
    Activity obtainServiceActivity (String name); 
    	
    
    
	/**
     * Obtains a AutoInstallModel transaction service using service name parameter.
     * @param name Name of the service
     */
    AutoInstallModel obtainServiceAutoInstallModel (String name);
    
    
    /**
	 * Obtains a BasicMappingSupport transaction service using service name parameter.
	 * @param name Name of the service
	 */
    BasicMappingSupport obtainServiceBasicMappingSupport (String name); 	
    
    /**
	 * Obtains a Bts transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Bts obtainServiceBts (String name); 
    
    /**
	 * Obtains a BtsEvent transaction service using service name parameter.
	 * @param name Name of the service
	 */
    BtsEvent obtainServiceBtsEvent(String name); 
    
    /**
	 * Obtains a BuiltInFunction transaction service using service name parameter.
	 * @param name Name of the service
	 */
    BuiltInFunction obtainServiceBuiltInFunction(String name);
    
    
    /**
	 * Obtains a CfdtPool transaction service using service name parameter.
	 * @param name Name of the service
	 */
    CfdtPool obtainServiceCfdtPool(String name);
    
    /**
	 * Obtains a Connection transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Connection obtainServiceConnection(String name);
    
    
    /**
	 * Obtains a Container transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Container obtainServiceContainer(String name);
    
    /**
	 * Obtains a Counter transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Counter obtainServiceCounter(String name);
    
    
    /**
	 * Obtains a Creation transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Creation obtainServiceCreation(String name);
    
    /**
	 * Obtains a DatabaseManagement transaction service using service name parameter.
	 * @param name Name of the service
	 */
    DatabaseManagement obtainServiceDatabaseManagement(String name);
    
    /**
	 * Obtains a DateTime transaction service using service name parameter.
	 * @param name Name of the service
	 */
    DateTime obtainServiceDateTime(String name);
    
    
    /**
	 * Obtains a DistributedProcessing transaction service using service name parameter.
	 * @param name Name of the service
	 */
    DistributedProcessing obtainServiceDistributedProcessing(String name);
    
    
    /**
	 * Obtains a DocTemplate transaction service using service name parameter.
	 * @param name Name of the service
	 */
    DocTemplate obtainServiceDocTemplate (String name);
    
    /**
	 * Obtains a Document transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Document obtainServiceDocument (String name);
    
    /**
   	 * Obtains a DsName transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    DsName obtainServiceDsName (String name);
    
    /**
   	 * Obtains a DumpControl transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    DumpControl obtainServiceDumpControl (String name);
    
    /**
   	 * Obtains a DumpManagement transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    DumpManagement obtainServiceDumpManagement (String name);
    
    /**
   	 * Obtains a DLI transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Dli obtainServiceDLI (String name);
       
    /**
     * Obtains a Ejb transaction service using service name parameter.
     * @param name Name of the service
     */
    Ejb obtainServiceEjb(String name);
    
    /**
   	 * Obtains a Exci transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Exci obtainServiceExci (String name);
    
    /**
	 * Obtains a ExecuteInterfaceProgram transaction service using service name parameter.
	 * @param name Name of the service
	 */
    ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram (String name);
    
    /**
   	 * Obtains a Exit transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Exit obtainServiceExit (String name);

    /**
	 * Obtains a Fepi transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Fepi obtainServiceFepi(String name);
    
    /**
	 * Obtains a File transaction service using service name parameter.
	 * @param name Name of the service
	 */
    File obtainServiceFile (String name);
    
    /**
	 * Obtains a FileControl transaction service using service name parameter.
	 * @param name Name of the service
	 */
    FileControl obtainServiceFileControl (String name);
    
    
    /**
   	 * Obtains a Gds transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Gds obtainServiceGds (String name);
    
    
    /**
	 * Obtains a InquireReqId transaction service using service name parameter.
	 * @param name Name of the service
	 */
    InquireReqId obtainServiceInquireReqId (String name);
    
    /**
   	 * Obtains a IntervalControl transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    IntervalControl obtainServiceIntervalControl (String name);
    
    /**
   	 * Obtains a Irc transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Irc obtainServiceIrc (String name);
    
    /**
   	 * Obtains a Journal transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Journal obtainServiceJournal (String name);
    
    /**
   	 * Obtains a JournalManagement transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    JournalManagement obtainServiceJournalManagement (String name);
    
    /**
   	 * Obtains a JournalModel transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    JournalModel obtainServiceJournalModel (String name);
    
    /**
   	 * Obtains a Mail transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Mail obtainServiceMail (String name);
    
    /**
   	 * Obtains a MessageQueue transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    MessageQueue obtainServiceMessageQueue (String name);
    
    /**
	 * Obtains a ModeName transaction service using service name parameter.
	 * @param name Name of the service
	 */
    ModeName obtainServiceModeName(String name);
    
    
    /**
   	 * Obtains a Operator transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Operator obtainServiceOperator(String name);
    
    /**
   	 * Obtains a BatchDataInterchange transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    BatchDataInterchange obtainServiceBatchDataInterchange(String name);
    
    
    /**
	 * Obtains a Partner transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Partner obtainServicePartner (String name);
    
    
    /**
	 * Obtains a Profile transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Profile obtainServiceProfile (String name);
    
	/**
     * Obtains a Program transaction service using service name parameter.
     * @param name Name of the service
     */
    Program obtainServiceProgram(String name);
    
    /**
	 * Obtains a Program Control transaction service using service name parameter.
	 * @param name Name of the service
	 */
    ProgramControl obtainServiceProgramControl(String name);
   
    /**
	 * Obtains a Recovery transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Recovery obtainServiceRecovery(String name);
    
    /**
	 * Obtains a RequestModel transaction service using service name parameter.
	 * @param name Name of the service
	 */
    RequestModel obtainServiceRequestModel(String name);
    
    
    /**
	 * Obtains a ResetTime transaction service using service name parameter.
	 * @param name Name of the service
	 */
    ResetTime obtainServiceResetTime(String name);
    
    /**
   	 * Obtains a Security transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Security obtainServiceSecurity (String name);
    
   
    /**
	 * Obtains a Shutdown transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Shutdown obtainServiceShutdown(String name);
    
    
    /**
   	 * Obtains a Spool transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Spool obtainServiceSpool (String name);
    
    
    /**
	 * Obtains a Statistics transaction service using service name parameter.
	 * @param name Name of the service
	 */
    Statistics obtainServiceStatistics (String name);
    
    
    /**
   	 * Obtains a StorageControl transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    StorageControl obtainServiceStorageControl (String name);
    
    
    /**
	 * Obtains a SystemManagement transaction service using service name parameter.
	 * @param name Name of the service
	 */
    SystemManagement obtainServiceSystemManagement(String name);
    
    
    /**
   	 * Obtains a TaskControl transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    TaskControl obtainServiceTaskControl (String name);
    
    
    /**
   	 * Obtains a TaskManagement transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    
    TaskManagement obtainServiceTaskManagement (String name);
    
    /**
	 * Obtains a TCPIP transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TcpIp obtainServiceTcpIp (String name);

	/**
	 * Obtains a TCPIP_Service transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TcpIpService obtainServiceTcpIpService(String name);

    /**
	 * Obtains a TDQueueManagement transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TDQueueManagement obtainServiceTDQueueManagement(String name);
	
	/**
	 * Obtains a TemporaryStorageControl transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TemporaryStorageControl obtainServiceTemporaryStorageControl(String name);
	
	/**
	 * Obtains a Terminal transaction service using service name parameter.
	 * @param name Name of the service
	 */
	Terminal obtainServiceTerminal(String name);
	
	/**
	 * Obtains a TraceControl transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TraceControl obtainServiceTraceControl(String name);
	
   /**
	 * Obtains a TraceManagement transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TraceManagement obtainServiceTraceManagement(String name);
    
    /**
	 * Obtains a Transaction transaction service using service name parameter.
	 * @param name Name of the service
	 */
	Transaction obtainServiceTransaction(String name);
	
   /**
	 * Obtains a TransientDataControl transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TransientDataControl obtainServiceTransientDataControl(String name);
	
	/**
	 * Obtains a TSManagement transaction service using service name parameter.
	 * @param name Name of the service
	 */
	TSManagement obtainServiceTSManagement(String name);
	
	/**
	 * Obtains a Unit of Work transaction service using service name parameter.
	 * @param name Name of the service
	 */
	Uow obtainServiceUow(String name);
	
	
	/**
   	 * Obtains a Volume transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Volume obtainServiceVolume(String name);
    
    /**
   	 * Obtains a Vtam transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Vtam obtainServiceVtam(String name);
    
    /**
   	 * Obtains a Web transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    Web obtainServiceWeb(String name);
    
	/**
   	 * Obtains a WriteMessage transaction service using service name parameter.
   	 * @param name Name of the service
   	 */
    WriteMessage obtainServiceWriteMessage(String name);
    
	
    
    /**
     * Obtains a service entity based upon the passed service entity Name. This
     * is not a set or get behavior, rather an obtains behavior as the name and
     * service entity is set in the name service when this is called.
     * 
     * @param name
     *            Name of the service to obtain.
     * 
     * @return By default, or upon failure the service entity null will be
     *         returned.
     */
    public TransactionService obtainService(String name);
    
    /**
	 * Gets an enumeration of all of the started transaction services.
	 * 
	 * @return enumeration of all transaction services started from this
	 *         transaction environment.
	 */
	public Enumeration<TransactionService> getActiveTransactionServices();

    /**
	 * Obtain a naming context based on the environment properties.
	 * 
	 * @param properties
	 *            Properties of the environment.
	 * @return naming context
	 */
	public Context getNamingContext(Hashtable<?, ?> properties);
    
    /**
	 * Retrieve a parameter in the current session for the given ID.
	 * 
	 * @param keyName
	 *            The key that identifies the given parameter.
	 */
	public String getParameter(String keyName);
	
    /**
	 * Set a parameter in the current session for the given ID.
	 * 
	 * @param keyName
	 *            The key that identifies the given parameter.
	 * @param value
	 *            The value associated with the key.
	 */
	public void setParameter(String keyName, String value);
	
	/**
	 * This is for debug reasons.
	 * 
	 * @return dump of the environment
	 */
	public String getAllEnvironmentKeyValuePairs();

	/**
	 * This method returns an object from the environment for the given key.
	 * 
	 * @param keyName
	 * 		The key that identifies the given object.
	 * @return the object; null if it is not found.
	 */
	public Object getObject(String keyName);

	/**
	 * This method stores an object in the environment associated with the given key.
	 * 
	 * @param keyName
	 * 		The key that identifies the given object.
	 * @param o
	 * 		The value associated with the key.
	 */
	public void setObject(String keyName, Object o);

    /**
     * Obtain an output stream for a resource.  Some services like
     * CICS use this for async STDOUT type operations.  Requesting output
     * stream multiple times will result in the same outout stream.  Closing
     * the output stream removes the output stream from the environment.
     * 
     * @param resource
     * @return OutputStream
     * 
     */
    public OutputStream getOutputStream(String resource)
    	throws IOException;
    
    /**
     * Obtain an input stream for a resource.  Some services like
     * CICS use this for async STDIN type operations.  Requesting input
     * stream multiple times will result in the same input stream.  Closing
     * the input stream removes the input stream from the environment.
     * 
     * @param resource
     * @return InputStream
     * 
     */
    public InputStream getInputStream(String resource)
    	throws IOException;
    
    /**
     * Close a resource.  This will also remove from the environment
     * the input and/or output stream specified by the resource.
     * 
     * @param resource
     * 
     */
    public void close(String resource)
    	throws IOException;
    
    /**
     * Read from a resource into a byte array.  
     * 
     * @param resource
     * @return byte[]
     * 
     */
    public byte[] getInputBytes(String resource)
    	throws IOException;

    /**
	 * Get the Task Start Time.
	 * 
	 * @return Calendar date of start time.
	 */
	public Calendar getTaskStartTime();
	
    /**
	 * Get the Transaction ID.
	 * 
	 * @return Transaction ID string
	 */
	public String getTransactionId();

	/**
	 * Set the Transaction ID.
	 * 
	 * @param transactionID
	 *            - Transaction ID string
	 */
	public void setTransactionId(String transactionID);

	 /**
	 * Returns the principal facility associated with this environment.
	 * 
	 * @return the principal facility associated with this environment
	 */
	public BridgeFacility getPrincipalFacility();
	
	/**
	 * Retrieve a Java Object from the Instance Data Map
	 * 
	 * @param keyId
	 *            key of the object
	 * @return Object from the transaction key value pairs identified by the key
	 *         parameter.
	 */
	public Object getInstanceData(Object keyId);

	/**
	 * Set a Java Object to the Instance Data Map
	 * 
	 * @param keyId
	 *            key of the object
	 * @param value
	 *            value Object
	 */
	public void setInstanceData(Object keyId, Object value);
	
	 /**
     * Adds an initialization class to the task associated with the transaction environment.
     * 
     * @param initializationClass the class of the initialization class
     */
    public void addInitializationClass(Class<?> initializationClass);

	/**
     * Removes an initialization class to the task associated with the transaction environment.
     * 
     * @param initializationClass the class of the initialization class
     */
    public void removeInitializationClass(Class<?> initializationClass);

	
	/**
	 * prepare the transaction for commit.
	 */
	public void prepare() throws TransactionException;
	
	/**
	 * abort the transaction
	 */
	public void abort() throws TransactionException;
	
	/**
	 * commit the transaction and tasks in XA commit.
	 */
	public void commit() throws TransactionException;
	
	/**
	 * rollback the transaction.
	 */
	public void rollback() throws TransactionException;
	
	/**
	 * Dump a specific transaction.
	 * @throws TransactionException 
	 */
	public void dump(TransactionTags transactionTags, Object[] objects) throws TransactionException;
	
	/**
	 * Dump a specific transaction.
	 */
	public void dump();
	
	/**
	 * Dump a specific transaction.
	 * @param object object to be dumped
	 * @throws TransactionException 
	 */
	public void dump(Object object) throws TransactionException;
	
	/**
	 * Dump a specific transaction.
	 * 
	 * @param throwable
	 *            throwable to be dumped
	 * @throws TransactionException
	 */
	public void dump(Throwable throwable) throws TransactionException;
	
	/**
	 * Dump a specific transaction.
	 * 
	 * @param dumpTag
	 *            tag of the dump
	 * @param object
	 *            object to be dumped
	 * @throws TransactionException
	 */
	public void dump(String dumpTag, Object object) throws TransactionException;
	
	/**
	 * Dump a specific transaction.
	 * 
	 * @param dumpTag
	 *            tag of the dump
	 * @param throwable
	 *            throwable to be dumped
	 * @throws TransactionException
	 */
	public void dump(String dumpTag, Throwable throwable) throws TransactionException;
	
	/**
	 * Writes a trace entry.
	 * 
	 * @param id
	 * @param tag
	 * @param datas
	 * @param immediate
	 * @throws TransactionException 
	 */
	public void trace(int id, String tag, String datas, boolean immediate) throws TransactionException;
	
	/**
	 * Traces an object.
	 * 
	 * @param object
	 * @throws TransactionException 
	 */
	public void trace(Object object) throws TransactionException;
	
	/**
	 * Traces the entry into a method.
	 * 
	 * @param id
	 * @param tag
	 * @param datas
	 * @throws TransactionException 
	 */
	public void traceEntry(String id, TransactionTags tag, Object[] datas) throws TransactionException;

	/**
	 * Traces the exit from a method.
	 * 
	 * @param id
	 * @param tag
	 * @param datas
	 * @throws TransactionException 
	 */
	public void traceExit(String id, TransactionTags tag, Object[] datas) throws TransactionException;

	/**
	 * Puts String trace into a trace file.
	 * 
	 * @param msg
	 * @param e
	 */
	public void trace(String msg, Throwable e);
	
	/**
	 * Abends a transaction with a dump and a transaction exception.
	 */
	public void abend(Throwable exception, boolean dump, String abendID);
	
	/**
	 * Abend a transaction
	 */
	public void abend();
	
	/**
	 * Ends a transaction.
	 */
	public void end();
	
	/**
	 * Transaction monitor transaction number for this transaction
	 */
	public int getTransactionNumber();

	/**
	 * This method is responsible for returning the
	 * transaction queue that is identified by the queue name.
	 * 
	 * @param queueName
	 * 			the transaction queue identifier
	 * @return
	 * 		the transaction queue
	 */
	public TransactionQueue obtainTransactionQueue(String queueName);
	
	/**
	 * This method is responsible for returning the existance in the system of the
	 * property that is identifed by the property name
	 * 
	 * @param propertyName
	 * 		  the property name
	 * @return
	 * 		  true if it exists and false if it doesn't
	 */
	public boolean exists(String propertyName);
	
	/**
	 * This method is responsible for returning the protocol handler registered
	 * in the service registry.  The protocol is identified by the specified protocol.
	 * 
	 * @param protocol
	 * 			the protocol
	 * @param host
	 * 			the host name or null
	 * @return
	 * 			the protocol handler
	 */
	public ProtocolHandler getProtocolHandler(String protocol, String host);
	
	/**
	 * This method is responsible for returning the protocol handler registered
	 * in the service registry.  The protocol is identified by the specified protocol.
	 * 
	 * @param protocol
	 * 			the protocol
	 * @param host
	 * 			the host name or null
	 * @param resource
	 * 			the resource or null
	 * @return
	 * 			the protocol handler
	 */
	public ProtocolHandler getProtocolHandler(String protocol, String host, String resource);
	
	/**************************************************
	 * These items are for tracing and diagnostics
	 ***************************************************/

	/**
	 * Returns true if system tracing has been turned on.
	 * 
	 * @return
	 */
	public boolean isTraceSystem();

	/**
	 * Returns true if system only tracing has been turned on.  System only
	 * tracing traces html data but uses the getSystemLogger.
	 * 
	 * @return
	 */
	public boolean isTraceSystemOnly();
	
	/**
	 * Returns true if user tracing has been turned on.
	 * 
	 * @return
	 */
	public boolean isTraceUser();
	
	/**
	 * Returns true if master tracing has been turned on.  Master
	 * tracing traces user and system trace data.
	 * 
	 * @return
	 */
	public boolean isTraceMaster();
	
	/**
	 * Turns trace on or off for the given trace type.
	 * 
	 * @param traceType
	 * @param flag
	 */
	public void setTrace(int traceType, boolean flag);
	
	/**
	 * Returns default protocols to check for a given service
	 * 
	 * @return
	 */
	public String[] getDefaultProtocols();
	
    /**
	 * Get a connection from the connection manager.
	 * 
	 * @param dsName
	 *            of connection to find.
	 * @return connection or null if name is not found.
	 * @throws SQLException 
	 */
	public java.sql.Connection getSqlConnection(String dsName) throws SQLException;
	
    /**
	 * Set an existing SQL connection as the default SQL connection.
	 * 
	 * @param connection
	 *            existing connection to use.
	 * @return previous default connection or null
	 */
	public java.sql.Connection setSqlConnection(Object connection);

    /**
     * Overload of setSqlConnection(Object) that also takes a data source name; it returns a
     * java.sql.Connection just as the single-argument form does.
     */
    public java.sql.Connection setSqlConnection(String dsName, Object connection);

	/**
	 * Obtain the User Transaction
	 * 
	 * @return UserTransaction
	 * @throws IllegalAccessError
	 *             if the container does not allow the bean provider to demarcate
	 *             transactions programmatically.
	 */
	public UserTransaction getUserTransaction() throws IllegalAccessError;
	
	/**
	 * Modify the program level.  This method is called when a program
	 * is linked to.
	 * 
	 * @param step int
	 * @param programName name of the program
	 */
	public void modifyProgramLevel(int step, String programName);
	
	/**
	 * Get the program level.
	 * 
	 * @return - program level
	 */
	public int getProgramLevel();
	
	/**
	 * Get the name of the currently executing program.
	 * 
	 * @return - program name
	 */
	public String getCurrentProgramName();
	
	/**
	 * Assign a value to a special environment attribute.
	 * 
	 * @param type type of assign command (String)
	 * @param value the value for the attribute
	 * @return true if valid else false.
	 */
	public boolean assign(String type, Object value);
	
	/**
	 * Set initial environment parameters.
	 * 
	 * @param initialParameters ([key1=value1,key2=value2...]|inline data)
	 */
	public void setInitialParameters(String initialParameters);
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS CWA
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded CWA address
	 */
	public byte[] getCWA();
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS CSA
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded CSA address
	 */
	public byte[] getCSA();
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS TCTUA
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded TCTUA address
	 */
	public byte[] getTCTUA();
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS ACEE
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded ACEE address
	 */
	public byte[] getACEE();
	
	/**
	 * Takes the EIB as a raw byte array. getEIB below is documented to return a 4-byte encoded
	 * address, so these bytes are not simply what getEIB hands back.
	 */
	public void setEIB(byte[] eib);
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS EIB
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded EIB address
	 */
	public byte[] getEIB();
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS TWA
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded TWA address
	 */
	public byte[] getTWA();
	
	/**
	 * This method is responsible for returning an encoded EXEC CICS COMMAREA
	 * address.  The address is always returned in 4 bytes.
	 * 
	 * @return
	 * 		the encoded COMMAREA address
	 */
	public byte[] getCOMMAREA();
	
	/**
	 * Sets the CommArea object for the task. This differs from getCOMMAREA, which returns only a
	 * 4-byte encoded address.
	 */
	public void setCommArea(CommArea ca);
	
	/**
	 * Returns the CommArea object set through setCommArea, not the encoded address from
	 * getCOMMAREA.
	 */
	public CommArea getCommArea();
	
	/**
	 * This method is responsible for returning the CommChannel.  If the CommChannel does
	 * not exist an exception is thrown unless the create flag is set to true.
	 * 
	 * @param id
	 * 		the identifier of the CommChannel to return
	 * @param create
	 * 		if true then creates channel and returns
	 * @return
	 * 		the CommChannel instance
	 */
	public CommChannel getChannel(String id, boolean create);
	
	/**
	 * This method is responsible for setting the current communications channel identified by the
	 * channel parameter
	 * 
	 * @param channel
	 * 		the channel identifier
	 */
	public void setChannel(CommChannel channel);
	
	/**
	 * First Abend the running program and then execute the new program specified 
	 * in the named parameter.
	 * 
	 * @param programName
	 */
	public void abendProgram(String programName);
	
	/**
	 * Takes a resource name, a resource prefix and a transaction prefix, all as plain strings. The
	 * result is a String in the same family as getSysId.
	 */
	public String getBaseSysidName(String resourceName, String resourcePrefix, String transactionPrefix);

	/**
     * Get the sysid for the transaction.
     * 
     * @return sysid
     */
	public String getSysId(String prefix);
     
	/**
	 * Gets the terminal Id. 
	 * @return the terminal Id;  otherwise, an empty string
	 */
	public String getTerminalId();
	
	/**
	 * The cursor position is returned as a plain int.
	 */
	public int getCursorPosition();
    
	/**
	 * The attention identifier is returned as a single char.
	 */
	public char getAID();
	
	/**
	 * The session context is held as a plain Object, so callers must cast it to their own type.
	 */
	public void setSessionContext(Object sessionContext);
	
	/**
	 * Returns the Object given to setSessionContext, with no type check applied.
	 */
	public Object getSessionContext();
	
	/**
	 * The EJB object is held as a plain Object, so callers must cast it to their own type.
	 */
	public void setEJBObject(Object ejbObject);
	
	/**
	 * Returns the Object given to setEJBObject, with no type check applied.
	 */
	public Object getEJBObject();
	
	/**
     * Gets the HTTP session within this transaction 
     * 
     * @return the HTTP session or null
     */
	public HttpSession getHttpSession();
	
	/**
	 * Sets the HTTP session within this transaction
	 * 
	 * @param httpSession
	 */
	public void setHttpSession(HttpSession httpSession);
     
    /**
     * Removes all local references to objects (namely the environment table and the protocol handler)
     */
    public void cleanse();
    
    /**
     * Gets the external thread scheduler of the transaction engine.
     * 
     * @return ScheduledExecutorService
     */
    public ScheduledExecutorService getThreadScheduler();
    
    /**
     * Started transactions are keyed by String and map to the Thread that runs each one.
     */
    public Map<String, Thread> getStartedTransactions();

}
