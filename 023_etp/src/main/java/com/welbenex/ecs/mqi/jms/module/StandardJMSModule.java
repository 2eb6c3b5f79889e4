package com.welbenex.ecs.mqi.jms.module;

import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds JMS objects (connection factories, queues and topics) by name in the JNDI context the
 * JVM is set up with (java.naming.factory.initial and the jndi.properties it reads), and consumes
 * the START messages that interval control sends to the system queue (etpsysq).
 */
public class StandardJMSModule
{
	private Context namingContext;

	public void initNamingContext() throws NamingException
	{
		// This must run before any lookup or consumeStarts, which all use this context.
		namingContext = new InitialContext();
	}

	public Object lookupConnectionFactoryFromContext(String name) throws NamingException
	{
		return namingContext.lookup(name);
	}

	public Object lookupDestinationFromContext(String name) throws NamingException
	{
		return namingContext.lookup(name);
	}

	/**
	 * Starts consuming the queue: each message starts its transaction as a new task whose
	 * RETRIEVE gets the message's data. The returned connection stops the consumer when closed.
	 */
	public Connection consumeStarts(String factoryName, String queueName, final Environment environment)
			throws NamingException, JMSException
	{
		Connection con = ((ConnectionFactory) lookupConnectionFactoryFromContext(factoryName)).createConnection();
		// With AUTO_ACKNOWLEDGE a message is acknowledged when the listener returns. Since every
		// exception is caught, a failed start is acknowledged too and not delivered again.
		con.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
				.createConsumer((Destination) lookupDestinationFromContext(queueName))
				.setMessageListener(message -> {
					try {
						startTransaction(message, environment);
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				});
		// No message is delivered until start, so the listener is in place before the first one
		// arrives.
		con.start();
		return con;
	}

	private void startTransaction(Message message, Environment environment) throws JMSException, IOException
	{
		// Only a BytesMessage is accepted. Any other type fails here and is reported by the
		// listener.
		BytesMessage bytes = (BytesMessage) message;
		// The body is an int version, which is skipped, then the length of the data that follows.
		bytes.readInt(); // data version
		byte[] data = new byte[bytes.readInt()];
		bytes.readBytes(data);
		TaskRetrieveData retrieveData = readRetrieveData(data);
		byte[] into = retrieveData.getInto();
		String startCode = message.getStringProperty("startcode");
		// Without a startcode property, the start code is "SD" when there is INTO data and "S "
		// (with a blank) when there is none.
		if (startCode == null) startCode = into != null && into.length > 0 ? "SD" : "S ";
		String transid = message.getStringProperty("transid");
		String sysid = message.getStringProperty("sysid");
		// An upper-cased sysid property wins over the environment's sysid.
		DefaultBridgeFacility facility = new DefaultBridgeFacility((String) environment.get("applid"),
				sysid != null ? sysid.toUpperCase() : (String) environment.get("sysid"),
				message.getStringProperty("userid"), transid, null, new TaskRetrieveData[] { retrieveData }, startCode);
		// The task is linked with an empty commarea; its data comes only through RETRIEVE.
		new ProgramManager().getTransaction(transid, environment, facility, namingContext, null)
				.link(new CommArea(new byte[0]));
	}

	/** Reads the retrieve data in the form TaskRetrieveData.toByteArray writes it. */
	private static TaskRetrieveData readRetrieveData(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int length = in.readInt();
		byte[] into = null;
		// A negative length means there is no INTO data (null), while 0 gives an empty array.
		if (length >= 0) {
			into = new byte[length];
			in.readFully(into);
		}
		// Three strings follow, each after a presence flag, then a final flag. Their order must
		// match the writer's.
		String[] names = new String[3];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readBoolean() ? in.readUTF() : null;
		return new TaskRetrieveData(into, names[0], names[1], names[2], in.readBoolean());
	}
}
