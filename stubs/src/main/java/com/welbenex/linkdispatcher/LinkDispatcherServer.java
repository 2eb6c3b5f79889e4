package com.welbenex.linkdispatcher;

import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.services.TransactionEnvironment;

import java.io.FileInputStream;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Stand-in (stubs/) for the link dispatcher bean of the EE server that _LinkDispatcherRemote_Stub
 * calls over IIOP; no such server can be had here. It is served by a plain ORB (glassfish-corba)
 * on 127.0.0.1, reads each call in the order the stub writes it, and runs the named program of
 * its one transaction environment through the project's ProgramManager. The transaction calls
 * (prepare, commit, ...) have nothing to coordinate here and only answer.
 */
public class LinkDispatcherServer extends Servant implements InvokeHandler, LinkDispatcherRemote
{
	private static final String[] IDS = { "RMI:com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote:0000000000000000" };
	private static final String LINK = "link__CORBA_WStringValue__CORBA_WStringValue__com_welbenex_etp_transaction_link_CommArea__";

	private final Environment environment;

	public LinkDispatcherServer(Environment environment)
	{
		this.environment = environment;
	}

	/** ORB properties for the glassfish-corba ORB, listening on 127.0.0.1 at the port (0: any). */
	public static Properties orbProperties(int port)
	{
		Properties props = new Properties();
		props.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.ee.impl.orb.ORBSingleton");
		props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		props.setProperty("com.sun.corba.ee.ORBServerPort", Integer.toString(port));
		// its management beans can't be described on Java 17 (gmbal's type library refuses)
		props.setProperty("com.sun.corba.ee.ORBRegisterMBeans", "false");
		return props;
	}

	/**
	 * <pre>java com.welbenex.linkdispatcher.LinkDispatcherServer port settings.properties</pre>
	 * serves the dispatcher on 127.0.0.1 at the port over the transaction environment of the front
	 * end's settings file, and prints its object reference (IOR) for the clients.
	 */
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args[1])) {
			settings.load(in);
		}
		Environment environment = new Environment();
		environment.putAll(settings);
		ORB orb = ORB.init(new String[0], orbProperties(Integer.parseInt(args[0])));
		System.out.println(new LinkDispatcherServer(environment).serve(orb));
		orb.run();
	}

	/** Serves the dispatcher on the ORB and answers its object reference (IOR). */
	public String serve(ORB orb) throws Exception
	{
		POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		root.the_POAManager().activate();
		return orb.object_to_string(root.servant_to_reference(this));
	}

	@Override
	public String[] _all_interfaces(POA poa, byte[] objectId)
	{
		return IDS.clone();
	}

	@Override
	public OutputStream _invoke(String method, InputStream input, ResponseHandler handler)
	{
		org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) input;
		if (method.startsWith(LINK)) {
			String etpEnvName = (String) in.read_value(String.class);
			String programName = (String) in.read_value(String.class);
			CommArea commArea = (CommArea) in.read_value(CommArea.class);
			CommChannel commChannel = method.endsWith("CommChannel__boolean") ? (CommChannel) in.read_value(CommChannel.class) : null;
			CommArea result = link(etpEnvName, programName, commArea, commChannel, in.read_boolean());
			org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
			out.write_value(result, CommArea.class);
			return out;
		}
		switch (method) {
		case "prepare": case "abort": case "commit": case "end": case "rollback": case "abend":
			return handler.createReply();
		default:
			throw new BAD_OPERATION(method);
		}
	}

	public CommArea link(String etpEnvName, String programName, CommArea commArea, CommChannel commChannel, boolean newTransaction)
	{
		DefaultBridgeFacility facility = new DefaultBridgeFacility((String) environment.get("applid"),
				(String) environment.get("sysid"), null, null, null, null, "D ");
		TransactionEnvironment transactionEnvironment = new TransactionEnvironment(facility, environment, null, null);
		facility.initialize(transactionEnvironment);
		Program program = new ProgramManager().getProgram(null, programName, transactionEnvironment);
		if (program == null) throw new TransactionException("Program " + programName + " not found", 27);
		program.link(commArea);
		return commArea;
	}

	public CommArea link(String etpEnvName, String programName, CommArea commArea, boolean newTransaction)
	{
		return link(etpEnvName, programName, commArea, null, newTransaction);
	}

	public void prepare() {}

	public void abort() {}

	public void commit() {}

	public void end() {}

	public void rollback() {}

	public void abend() {}
}
