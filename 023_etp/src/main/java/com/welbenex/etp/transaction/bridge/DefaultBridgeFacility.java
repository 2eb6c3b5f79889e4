package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;
import com.welbenex.etp.transaction.security.SecurityJAAS;
import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * CICS emulation of a bridge facility.  It is used
 * as a facility for the EXEC services.  The bridge facility is not bound 
 * to any specific protocol.  Concrete implementations are provided to handle
 * different protocols.
 */
public class DefaultBridgeFacility extends DefaultTransactionService
	implements BridgeFacility
{
    //
	// Members
	//
	
	/**
	 * Console dump Stack Trace.
	 */
	private PrintStream dumpDevice = System.err;
	
	/**
	 * External security interface.
	 */
	protected SecurityJAAS externalSecurityManager;
	
	/**
	 * Current task information.
	 */
	protected DefaultTaskInfo currentTaskInfo;
	
	/**
	 * Identifier of the bridge facility.  It is the terminal id given
	 * when the DefaultBridgeFacility is created.
	 */
	protected String facilityId;
	
	/**
	 * Facility Control Instruction.
	 */
	protected int FCI;
	
	/**
	 * The last receive result.
	 */
	protected BridgeCommandResult receiveResult;
	
	/**
	 * The next transaction id.  If this id is null then the task 
	 * is a pseudo-conversation.
	 */
	protected String nextTransactionId;
	
	/**
	 * If the next transaction is immediate.  Only true if transaction
	 * is immediate and transaction id is not null. 
	 */
	protected boolean immediate;
	
	/**
	 * The next commarea.
	 */
	protected CommArea nextCommArea;
	
	/**
	 * The next comm channel. 
	 */
	protected CommChannel nextCommChannel;
	
	/**
	 * The XCTL program.
	 */
	protected Program xctlProgram;
	
	//
	// Constructors
	//
	public DefaultBridgeFacility(String applId, String systemId, String userId, 
			String transactionId, String queueName, TaskRetrieveData[] retrieveData,
			String startCode)
	{
		// This public form passes a null terminal id, an FCI of 0 and a null term code. As a
		// result, facilityId is null for facilities built this way.
		this(applId, systemId, null, userId, transactionId, queueName, retrieveData,
				startCode, 0, null);
	}	
	
	/**
	 * Create a default bridge facility instance.  This does not get attached
	 * to anything since it is server side.
	 * 
	 * @param applId
	 * @param systemId
	 * @param terminalId
	 * @param userId
	 * @param transactionId
	 * @param queueName
	 * @param retrieveData
	 * @param startCode
	 * @param fci
	 * @param termCode
	 */
	protected DefaultBridgeFacility(String applId, String systemId, String terminalId, 
			String userId, String transactionId, String queueName,
			TaskRetrieveData[] retrieveData, String startCode, int fci, byte[] termCode)
	{
		// The instanceof test runs on the runtime class even though it is inside the base
		// constructor. A subclass therefore marks its task as terminal-initiated before any
		// subclass field is set.
		boolean isRequest = this instanceof TerminalBridgeFacility;
		// The test excludes the terminal case, so the terminal-initiated and
		// conversation-initiated flags are never both true.
		boolean isStart = !isRequest && (this instanceof ConversationBridgeFacility);
		
		// Create the task instance.
		this.currentTaskInfo = new DefaultTaskInfo();
		currentTaskInfo.setApplId(applId);
		currentTaskInfo.setSystemId(systemId);
		currentTaskInfo.setTerminalId(terminalId);
		currentTaskInfo.setUserId(userId);
		currentTaskInfo.setTransactionId(transactionId);
		currentTaskInfo.setQueueName(queueName);
		// The whole array is handed to the task info as it is. The single-item overload below adds
		// one entry at a time.
		currentTaskInfo.addTaskRetrieveData(retrieveData);
		currentTaskInfo.setStartCode(startCode);
		currentTaskInfo.setTerminalInitiatedTask(isRequest);
		currentTaskInfo.setConversationInitiatedTask(isStart);
		currentTaskInfo.setTermCode(termCode);
		// A field assignment only; no value check is made on fci.
		this.FCI = fci;
		
		// The facility id is the terminal id passed in. It may be null, as with the public
		// constructor.
		this.facilityId = terminalId;
	}
	
	//
	// Getters and Setters
	//
	/**
	 * Add task retrieve data to the task instance.
	 *  
	 * @param retrieveData
	 */
	public void addTaskRetrieveData(TaskRetrieveData retrieveData)
	{
		this.currentTaskInfo.addTaskRetrieveData(retrieveData);
	}
	
	/**
	 * Get the current task for the bridge facility.
	 * 
	 * @return task
	 */
	public TaskInfo getCurrentTaskInformation()
	{
		return this.currentTaskInfo;
	}
	
	/**
	 * Get the user security interface.
	 * 
	 * @return SecurityInterface
	 */
	public SecurityInterface getUserSecurityInterface()
	{
		return this.externalSecurityManager;
	}
	
	/**
	 * Get Facility Control Instruction.
	 * 
	 * @return FCI instruction
	 */
	public int getFCI()
	{
		return FCI;
	}
	
	/**
	 * Get the facility id.
	 * 
	 * @return facility id
	 */
	public String getFacilityId()
	{
		return this.facilityId;
	}
	
	//
	// Bridge part of the program manager interface.
	//
	public BridgeCommandResult converse(BridgeConversationCommand command)
	{
		// The base facility does not support converse and always throws. Subclasses that support
		// it must override this.
		throw new TransactionException(16);
	}
	
	public BridgeCommandResult send(BridgeSendCommand command)
	{
		// Send is likewise unsupported here and always throws.
		throw new TransactionException(16);
	}
	
	/**
	 * Set the last receive result.
	 */
	public void setReceiveResult(BridgeCommandResult result)
	{
		this.receiveResult = result;
	}
	
	/**
	 * Get the next transaction Id.
	 * 
	 * @return String
	 */
	public String getNextTransactionId()
	{
		return this.nextTransactionId;
	}
	
	/**
	 * Set the next transaction id.  If null then this
	 * is a real psuedo-conversation.  If not null,
	 * then the next transaction will be started.
	 * 
	 * @param nextTransactionId - Next transaction id
	 * @param isImmediate - If the next transaction is immediate.
	 */
	public void setNextTransactionId(String nextTransactionId, boolean isImmediate)
	{
		this.nextTransactionId = nextTransactionId;
		// Keeps the rule that immediate is never true while there is no next transaction. A null
		// id forces it to false, whatever isImmediate was.
		if (nextTransactionId == null)
		{
			this.immediate = false;
		}
		else
		{
			this.immediate = isImmediate;
		}
	}
	
	/**
	 * Returns immediate boolean.  The value is true
	 * only when the next transaction id is not null
	 * and the immediate is true.
	 * 
	 * @return immediate where next transaction id is not null.
	 */
	public boolean isNextTransactionImmediate()
	{
		return this.immediate;
	}
	
	/**
	 * This method is responsible for allowing anything that is part of this
	 * activity to cleanup before the next task is started. The default
	 * implementation does nothing.
	 */
	public void endActivity()
	{
	}
	
	/**
	 * Get the next commarea.
	 * 
	 * @return commarea
	 */
	public CommArea getNextCommArea()
	{
		return this.nextCommArea;
	}
	
	/**
	 * Set the next commarea.
	 * 
	 * @param nextCommArea - Next commarea.
	 */
	public void setNextCommArea(CommArea nextCommArea)
	{
		this.nextCommArea = nextCommArea;
	}
	
	/**
	 * Get the next comm channel.
	 * 
	 * @return channel
	 */
	public CommChannel getNextCommChannel()
	{
		return this.nextCommChannel;
	}
	
	/**
	 * Set the next comm channel.
	 * 
	 * @param nextCommChannel - Next comm channel.
	 */
	public void setNextCommChannel(CommChannel nextCommChannel)
	{
		this.nextCommChannel = nextCommChannel;
	}
	
	/**
	 * Get the xctl program.
	 * 
	 * @return program
	 */
	public Program getXCTLProgram()
	{
		return this.xctlProgram;
	}
	
	/**
	 * Set the XCTL program.
	 * 
	 * @param xctlProgram - XCTL program.
	 */
	public void setXCTLProgram(Program xctlProgram)
	{
		this.xctlProgram = xctlProgram;
	}
	
	//
	// Bridge part of the Program Manager interface.
	//

	public BridgeCommandResult receive(BridgeReceiveCommand command)
	{
		// Receive is unsupported in the base facility and always throws.
		throw new TransactionException(16);
	}
	
	//
	// Bridge part of the PIPEManager interface.
	//
	
	public BridgeCommandResult allocate(String attachId, String transactionId, 
			String subpool, String userid, boolean timestamp)
	{
		// All the methods in this group always throw the same exception in the base facility.
		throw new TransactionException(132);
	}
	
	public ConversationBridgeFacility getConversation(String sysid, String netname)
	{
		throw new TransactionException(132);
	}
	
	public void buildAttach(String key, BridgeAttachHeaderControlBlock bah)
	{
		throw new TransactionException(132);
	}

	public BridgeAttachHeaderControlBlock extractAttach(String sysid, String netname, String userid)
	{
		throw new TransactionException(132);
	}
	
	public void waitSignal()
	{
		throw new TransactionException(132);
	}

	//
	// Bridge part of the converse manager interface.
	//
	
	public int free()
	{
		// Free always throws, so the int result is never returned here.
		throw new TransactionException(61);
	}


	//
	// Bridge part of the service mapping manager interface.
	//
	
	public void issueCopy(String mapName, char mapset, boolean map)
	{
		throw new TransactionException(132);
	}
	
	public void issueDisconnect()
	{
		// Disconnect clears the next transaction. Through setNextTransactionId this also resets
		// immediate to false.
		this.setNextTransactionId(null, false);
	}
	
	public void issuePrint()
	{
		throw new TransactionException(61);
	}
	
	public void issueEnd(boolean inhibit, boolean seconds)
	{
		throw new TransactionException(61);
	}
	
	public void issueEODS()
	{
		throw new TransactionException(61);
	}
	
	public void issueEraseAllUnprotectedFields(boolean inhibit)
	{
		throw new TransactionException(61);
	}
	
	public void issueLoad(String mapName, boolean euallusing)
	{
		throw new TransactionException(61);
	}
	
	public void issuePass(String channel, byte[] containers, boolean conversing, String terminalId, boolean trans)
	{
		throw new TransactionException(61);
	}

	
	/*
	 * Bridge command factory used to create Bridge Commands.  The commands
	 * correspond to CICS Bridge Facility commands.
	 */
	public BridgeCommand createBridgeCommand(int commandId)
	{
		BridgeCommand bridgeCommand = null;
		
		// Only the listed ids create a command; the numbering has gaps (9 to 15, 20 to 31, and so
		// on). Any other id falls to default and returns null, so callers must check the result.
		switch (commandId)
		{
			case 0:
				bridgeCommand = new BridgeSendTerminalControlCommand();
				break;	
			case 1:
				bridgeCommand = new BridgeSendControlCommand();
				break;
			case 2:
				bridgeCommand = new BridgeSendMapCommand();
				break;	
			case 3:
				// This is the same command class as case 2, built with its flag set to true. Cases
				// 18, 7 and 8 follow the same pattern.
				bridgeCommand = new BridgeSendMapCommand(true);
				break;	
			case 4:
				bridgeCommand = new BridgeSendPageCommand();
				break;	
			case 5:
				bridgeCommand = new BridgeSendPartitionSetCommand();
				break;	
			case 6:
				bridgeCommand = new BridgeSendTextCommand();
				break;	
			case 7:
				bridgeCommand = new BridgeSendTextCommand(true, false);
				break;	
			case 8:
				bridgeCommand = new BridgeSendTextCommand(false, true);
				break;	
			case 16:
				bridgeCommand = new BridgeReceiveTerminalControlCommand();
				break;	
			case 17:
				bridgeCommand = new BridgeReceiveMapCommand();
				break;	
			case 18:
				bridgeCommand = new BridgeReceiveMapCommand(true);
				break;	
			case 19:
				bridgeCommand = new BridgeReceivePartitionCommand();
				break;	
			case 32:
				bridgeCommand = new BridgeConversationCommand();
				break;	
			case 48:
				bridgeCommand = new BridgeRouteCommand();
				break;	
			default:
				bridgeCommand = null;
				break;									

		}
		return bridgeCommand;
	}
	
	/**
	 * Initialize the Default bridge facility.  This means to
	 * setup the transaction service as well as create the
	 * external security manager if none is set.
	 * 
	 * @param environment
	 */
	public void initialize(TransactionEnvironment environment)
	{
		// The base service is set up first, so the environment is available before the security
		// manager is built.
		super.initialize(environment);
		
		// A manager that is already set is kept. A new SecurityJAAS is created only when none
		// exists.
		if (externalSecurityManager == null)
		{
			externalSecurityManager = new SecurityJAAS(environment);
		}
	}
	
	/**
	 * Get the console error stream.  Default Implementation do nothing.
	 * 
	 * @return null
	 */
	public OutputStream getConsoleErrorStream()
		throws IOException
	{
		return null;
	}
	
	/**
	 * Get the console output stream.  This is the stream where console
	 * puts can go.  Default Implementation do nothing.
	 * 
	 * @return null
	 */
	public OutputStream getConsoleOutputStream()
		throws IOException
	{
		return null;
	}
	
	/**
	 * Get the console input stream.  Default implemenation does nothing
	 * 
	 * @return returns null
	 */
	public InputStream getConsoleInputStream()
		throws IOException
	{
		return null;
	}
	
	/**
	 * Put an object to the console.
	 * 
	 * @param object
	 */
	public void dump(Object object)
	{
		// A null tag means the output line gets no prefix.
		dump(null, object);
	}
	
	public void dump(String dumpTag, Object object)
	{
		try
		{
			if (dumpTag != null)
			{
				dumpDevice.print(dumpTag + ": ");
			}
			
			// Throwables are printed with their stack trace instead of their toString.
			if (object instanceof Throwable)
			{
				dumpDevice.println("Exception Stack Trace:");
				((Throwable)object).printStackTrace(dumpDevice);
			}
			else
			{
				String string = null;
				if (object instanceof byte[])
				{
					// Attempt to convert it.
					try
					{
						// Byte arrays are decoded with the platform default charset, so the text
						// shown depends on the JVM's settings.
						string = new String((byte[])object);
					}
					catch (RuntimeException e)
					{
						// If decoding fails, the array's default string form is used instead.
						string = String.valueOf(object);
					}
				}
				else
				{
					string = String.valueOf(object);
				}
				// Every failure in this method is swallowed by the outer catch, so dump never
				// throws to its caller, even if the print stream fails.
				dumpDevice.println(string);
			}
		}
		catch (Throwable ignored)
		{
		}
	}
}
