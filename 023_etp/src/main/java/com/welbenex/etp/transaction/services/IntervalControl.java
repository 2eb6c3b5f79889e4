/*
 * Handles interval-control commands: delayed or immediate transaction starts, timed delays, timed
 * event posts and waits, and retrieval of the data a start carried. START turns its options into a
 * TaskRetrieveData and a delay in milliseconds through parseDurationFromTags. It then either holds
 * the request until commit (PROTECT) or passes it to performStart, which runs a background thread.
 * That thread sends a JMS bytes message to the system queue, or runs the transaction locally, or
 * hands it to a terminal. The environment's started-transactions map links request ids to threads
 * and is shared by start, delay, post and cancel. Cancel interrupts the registered thread, and a
 * thread whose key was replaced treats itself as cancelled. JMS objects are opened for each send
 * and closed afterwards, switching to the queue/topic API once a LinkageError is seen.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.mqi.jms.module.StandardJMSModule;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

public class IntervalControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.IntervalControl {
  /**
   * Millisecond units used when converting HOURS, MINUTES and SECONDS into a delay.
   */
  private static final long SECOND = 1000;
  private static final long MINUTE = SECOND * 60;
  private static final long HOUR = MINUTE * 60;
  /**
   * Base name of the system queue. It is used in lowercase as the JNDI destination name and
   * parameter-key part, and in uppercase as the queue-name prefix in findConnectionFactory.
   */
  private static final String ETPSYSQ = "etpsysq";
  /**
   * PROTECT starts held until commit. Created on first use; commit and rollback both empty it.
   */
  private List<StartAfterSyncpointCommand> startAfterSyncpointList;
  /**
   * Set by initialize. commit and findDestination read it because they take no environment
   * argument, so initialize must run before either of them.
   */
  private TransactionEnvironment env;
  /**
   * Post-increment counter behind genReqId; the first generated id is REQ0.
   */
  private int genReqIdCounter;
  /**
   * Request id of the latest post. A cancel without REQID uses it once and then clears it.
   */
  private String postReqId;
  /**
   * Set by initEtpSysQ and cleared by findConnectionFactory when no factory is found and no queue
   * is configured. The start thread reads it to choose the queue path.
   */
  private boolean isEtpSysqEnabled;
  /**
   * Static, so one JMS naming module serves every instance.
   */
  private static StandardJMSModule heirloomJms;
  /**
   * start calls it with the TRANSID before any other option is parsed.
   */
  private final ProgramManager programManager = new ProgramManager();
  /**
   * Identity map keyed by the very operand object post received, not by equals. The value is the
   * 4-byte event area that post put in the operand's place and that waitEvent inspects.
   */
  private final Map<Object, byte[]> postedEvents = new IdentityHashMap<Object, byte[]>();

  /**
   * Returns the current counter value, then increments it: REQ0, REQ1, REQ2 and so on.
   */
  private String genReqId() {
    return "REQ" + genReqIdCounter++;
  }

  /**
   * TIME gives a packed hhmmss time of day, and INTERVAL a packed hhmmss delay. Otherwise the
   * separate HOURS, MINUTES, SECONDS and MILLISECS options are combined. The result is a delay in
   * milliseconds and is never negative.
   */
  private static long parseDurationFromTags(
    TransactionEnvironment environment,
    TransactionTags tags,
    Object[] operands
  ) {

    // UNTIL or AT turns the separate fields into a time of day rather than a delay.
    boolean isWallClock = tags.contains("UNTIL") || tags.contains("AT");
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    int milliseconds = 0;
    long timeval = 0;
    int p = tags.indexOf("TIME");
    if (p >= 0) {
      isWallClock = true;
      timeval = ParameterParser.toLong(operands[p]);
    } else {
      p = tags.indexOf("INTERVAL");
      if (p >= 0) {
        timeval = ParameterParser.toLong(operands[p]);
      } else {
        int set = 0;
        p = tags.indexOf("HOURS");
        if (p >= 0) {
          hours = ParameterParser.toInt(operands[p]);
          set++;
          // The hours range is checked whatever other fields are present.
          if (hours < 0 || hours > 99)
            throw new TransactionException(16, 4);
        }
        p = tags.indexOf("MINUTES");
        if (p >= 0) {
          minutes = ParameterParser.toInt(operands[p]);
          set++;
        }
        p = tags.indexOf("SECONDS");
        if (p >= 0) {
          seconds = ParameterParser.toInt(operands[p]);
          set++;
        }
        p = tags.indexOf("MILLISECS");
        if (p >= 0) {
          milliseconds = ParameterParser.toInt(operands[p]);
          set++;
        }
        // A field given alone may cover the whole range of about 99 hours, for example MINUTES up
        // to 5999 (99h59m). When several fields are given, each is held to its clock range.
        if (set == 1) {
          if (minutes < 0 || minutes > 5999) {
            throw new TransactionException("MINUTES 0..5999", 16, 5);
          }
          if (seconds < 0 || seconds > 359999) {
            throw new TransactionException("SECONDS 0..359999", 16, 6);
          }
          if (milliseconds < 0 || milliseconds > 359999999) {
            throw new TransactionException("MILLISECS 0..0-359999999", 16, 6);
          }
        } else {
          if (minutes < 0 || minutes > 59) {
            throw new TransactionException("MINUTES 0..59", 16, 5);
          }
          if (seconds < 0 || seconds > 59) {
            throw new TransactionException("SECONDS 0..59", 16, 6);
          }
          if (milliseconds < 0 || milliseconds > 999) {
            throw new TransactionException("MILLISECS 0..999", 16, 6);
          }
        }
      }
    }
    // Unpacks hhmmss. For example, 123045 gives seconds 45, minutes 30 and hours 12; the hundreds
    // above six digits are dropped by the % 100. A zero value leaves every field at zero.
    if (timeval != 0) {
      seconds = (int)(timeval % 100);
      minutes = (int)((timeval / 100) % 100);
      hours = (int)((timeval / 10000) % 100);
    }
    long ms = 0;
    if (isWallClock) {
      GregorianCalendar today = new GregorianCalendar();
      int year = today.get(Calendar.YEAR);
      int month = today.get(Calendar.MONTH);
      int day = today.get(Calendar.DATE);

      // Target time today minus now; if that time has passed, the same time tomorrow is used.
      // GregorianCalendar rolls day + 1 into the next month. Example: at 14:00, TIME 093000 is
      // already past, so the delay is about 19.5 hours.
      ms = new GregorianCalendar(year, month, day, hours, minutes, seconds).getTime().getTime() - new Date().getTime();
      if (ms < 0) {
        ms = new GregorianCalendar(year, month, day + 1, hours, minutes, seconds).getTime().getTime() - new Date().getTime();
      }
    } else {
      // Example: HOURS 1 MINUTES 30 gives 3,600,000 + 1,800,000 = 5,400,000 ms. Each product is
      // computed in long arithmetic.
      ms = (hours * IntervalControl.HOUR + minutes * IntervalControl.MINUTE + seconds * IntervalControl.SECOND + milliseconds);
    }
    // Clamps so callers never pass a negative sleep time.
    if (ms < 0)
      ms = 0;
    return ms;
  }

  /**
   * Snapshot of a PROTECT start waiting for commit. queuedTime lets commit subtract the time
   * already spent waiting from duration.
   */
  private class StartAfterSyncpointCommand {
    String transid;
    String reqid;
    String termid;
    String userid;
    String sysid;
    boolean nocheck;
    TaskRetrieveData retrieveData;
    long duration;
    long queuedTime;

  }

  /**
   * Only records the request; nothing starts until commit calls performStart for it.
   */
  private void performStartAfterSyncpoint(
    String transid,
    String reqid,
    String termid,
    String userid,
    String sysid,
    boolean nocheck,
    TaskRetrieveData retrieveData,
    long duration
  ) {
    if (startAfterSyncpointList == null) {
      startAfterSyncpointList = new ArrayList<StartAfterSyncpointCommand>();
    }
    StartAfterSyncpointCommand ec = new StartAfterSyncpointCommand();
    ec.queuedTime = (new Date()).getTime();
    ec.transid = transid;
    ec.reqid = reqid;
    ec.termid = termid;
    ec.userid = userid;
    ec.sysid = sysid;
    ec.nocheck = nocheck;
    ec.retrieveData = retrieveData;
    ec.duration = duration;
    startAfterSyncpointList.add(ec);
  }

  private void performStart(TransactionEnvironment environment,
                            StartAfterSyncpointCommand ec) {
    // Remaining delay is duration minus time queued. Example: a 10000 ms delay committed 3000 ms
    // later becomes 7000. A negative result skips the sleep in the start thread.
    performStart(environment, ec.transid, ec.reqid, ec.termid, ec.userid, ec.sysid, ec.nocheck, ec.retrieveData, ec.duration - ((new Date()).getTime() - ec.queuedTime));
  }

  private void performStart(
    TransactionEnvironment env,
    String transid,
    String reqid,
    String termid,
    String userid,
    String sysid,
    boolean nocheck,
    TaskRetrieveData retrieveData,
    long duration
  ) {

	// Runs before setupForPerformStart, which may turn the queue path back off when no factory is
	// found.
	initEtpSysQ();
	final String key = reqid != null ? reqid.trim() : null;
	// Runs on the caller's thread, so a missing facility or a misconfigured queue fails the START
	// itself. A null result, meaning no factory, sends the thread down the local path.
	final IntervalControlProperties props = setupForPerformStart(env, transid, termid, userid, sysid, nocheck, 
			retrieveData, null);
	
    // For a terminal start, the principal facility is given the next transaction id. A terminal
    // bridge facility also has a terminal id assignment and a ready handler injected into its HTML
    // form presenter.
    if (termid != null) {
      BridgeFacility principalFacility = env.getPrincipalFacility();
      principalFacility.setNextTransactionId(transid, false);
      if (principalFacility instanceof DefaultTerminalBridgeFacility) {
        HTMLFormPresenter formPresenter = (HTMLFormPresenter)((DefaultTerminalBridgeFacility)principalFacility).getController().getFormPresenter();
        formPresenter.inject(null, "termId = \"" + termid + "\";\n");
        formPresenter.inject(null, "$(document).ready(init);");
      }
    }
// Create a thread to start the transaction once the delay has passed

    Thread t = new Thread() {
      @Override
      public void run() {
        boolean isCancelled = false;
        // A zero delay skips the sleep. An interrupt during the sleep, as sent by cancel, ends the
        // thread without starting anything.
        if (duration > 0) {
          try {
            Thread.sleep(duration);
          } catch (InterruptedException ex) {
            return;
          }
        }
        // The key still maps to this thread only if no cancel removed it and no later request with
        // the same REQID replaced it. Otherwise the start is dropped.
        if (key != null) {
          Thread owner = env.getStartedTransactions().get(key);
          if (owner == this) {
            env.getStartedTransactions().remove(key);
          } else {
            isCancelled = true;
          }
        }
        if (isCancelled == false) {
          try {
        	// Queue path: the start is sent as a message to the system queue.
        	if(isEtpSysqEnabled && props != null){
        		performStartImmediately(props, transid, termid, userid, nocheck, 
        				retrieveData, null);
        	} else {
	            // Local path: a new bridge facility and task info are built for the started task,
	            // using applid and sysid from the environment.
	            Environment environment = env.getEnvironment();
	    	    String applid = (String)environment.get("applid");
	            String sysid = (String)environment.get("sysid");
	            String token = null;
	            // A fresh ProgramManager local to this thread, separate from the field.
	            ProgramManager programManager = new ProgramManager();
	            Context mqiContext = new InitialContext();
	            UserTransaction txn = null;
	            // A failed lookup leaves txn null, and null is what is passed to getTransaction.
	            try {
	              txn = (UserTransaction)mqiContext.lookup("java:comp/UserTransaction");
	            } catch (NamingException nex) {
	            }
	            DefaultTaskInfo taskInfo = null;
	
	
	          // Generate an new task number and task start time
	          TaskRetrieveData[] rds = new TaskRetrieveData[1];
	          // hasInto is true only for non-empty data. Empty data is replaced by a one-byte
	          // placeholder, while a null retrieveData leaves into null.
	          boolean hasInto = false;
	          byte[] into = null; 
	          if (retrieveData != null) {
	            into = retrieveData.getInto();
	            if (into != null && into.length > 0) {
	              hasInto = true;
	            } else {
	              into = new byte[]{0x3f}; // Question mark
	            }
	          }
	          rds[0] = retrieveData != null ? new TaskRetrieveData(into, retrieveData.getQueue(), retrieveData.getRTransId(),
	              retrieveData.getRTermId(), retrieveData.hasFunctionManagementHeaders()) : new TaskRetrieveData(into);
	          // start code is "SD" when the start carries data, "S " otherwise
	          String startCode = (hasInto) ? "SD" : "S ";
	          BridgeFacility facility = new DefaultBridgeFacility(applid, sysid, userid, transid, token, rds, startCode);
	          taskInfo = (DefaultTaskInfo)facility.getCurrentTaskInformation();
	          // The task number comes from the JNDI counter named etp_TaskCounter.
	          taskInfo.initializeTaskNumberUsingJNDI(mqiContext, "etp_TaskCounter");
	  
	          taskInfo.setTaskStartTime(new GregorianCalendar());
	          CommArea commArea = new CommArea(new byte[0]);
	  
	          // Without a terminal, the program is linked right here with an empty comm area. A
	          // null program raises code 27, which the catch below prints.
	          if (termid == null) {
	            Program p = programManager.getTransaction(transid, environment, facility, mqiContext, txn);
	            if (p == null)
	              throw new TransactionException(27);
	            p.link(commArea);
	          } else {
	            // With a terminal, the transid and retrieve data are stored for that terminal. The
	            // terminal is notified over the websocket server when one exists.
	            Map retrieveDataMap = new HashMap();
	            retrieveDataMap.put("transactionId", transid);
	            retrieveDataMap.put("retrieveData", rds);
	            RetrieveDataHolder.putTransidForTerminal(termid, retrieveDataMap);
	            TerminalWebSocketServer server = TerminalWebSocketServer.getInstance();
	            if (server != null) {
	              server.sendToTerminal(termid, transid);
	            }
	          }
	        }
	        } catch (Exception ex) {
	          // The START caller has already returned, so failures are only printed to standard
	          // output.
	          ex.printStackTrace(System.out);
	        }
	      }
      }
    };
    // Registered before start() so the thread's ownership check finds itself. Any earlier thread
    // under the same key is replaced and will later treat itself as cancelled.
    if (key != null) {
      env.getStartedTransactions().put(key, t);
    }
    t.start();

    return;
  }

  /**
   * The JMS module is made once per class, since heirloomJms is static; later instances find it
   * made and enable the queue path too (findConnectionFactory disables it when no factory is found).
   */
  private void initEtpSysQ() {
	if(heirloomJms == null){
      try {
    	heirloomJms = new StandardJMSModule();
    	heirloomJms.initNamingContext();
  		setEtpSysqEnabled(true);
      } catch(Exception e){
		setEtpSysqEnabled(false);
	  }
	} else {
	  setEtpSysqEnabled(true);
	}
  }

  /**
   * START ATTACH variant: no delay and no REQID; with the system queue available the message is
   * sent on a background thread.
   */
  private void performStart(
    TransactionEnvironment environment,
    String transid,
    String termid,
    String userid,
    String sysid,
    boolean nocheck,
    TaskRetrieveData retrieveData,
    String startcode
  ) {

	initEtpSysQ();
	final IntervalControlProperties props = setupForPerformStart(environment, transid, termid, userid, sysid, nocheck, 
			retrieveData, startcode);
	// Without the system queue the attached transaction runs through the local path at once.
	if (props == null) {
	  // No REQID is passed, so cancel cannot reach this start, and the delay is zero.
	  performStart(environment, transid, null, termid, userid, sysid, nocheck, retrieveData, 0L);
	  return;
	}

    // Send failures on this thread are printed, not raised to the START ATTACH caller.
    new Thread(){
		public void run(){
			try {
				performStartImmediately(props, transid, termid, 
						userid, nocheck, retrieveData, startcode);
			} catch(Exception ex) { 
				ex.printStackTrace(System.out);
			}
		}
	}.start();
	
  }
  
  public IntervalControl() {
  }

  public void initialize(TransactionEnvironment environment) {
    // Kept for commit and findDestination, which have no environment parameter.
    env = environment;
  }

  
  /**
   * The REQID option is used when given; otherwise the id saved by the last post is used, once.
   * Removing the map entry before interrupting makes the woken thread fail its ownership check
   * even if it had already finished sleeping.
   */
  public void cancel(TransactionEnvironment environment, TransactionTags tags, Object[] operands) {
    String reqid = null;
    int p = tags.indexOf("REQID");
    if (p >= 0) {
      reqid = ParameterParser.toString(operands[p]);
      p = tags.indexOf("SYSID");
      if (p >= 0) {
        environment.getSysId(ParameterParser.toString(operands[p]));
      }
      // TRANSID is accepted but not used
      p = tags.indexOf("TRANSID");
    }
    if (reqid == null) {
      reqid = postReqId;
      postReqId = null;
    }
    if (reqid != null) {
      String key = reqid.trim();
      Thread owner = environment.getStartedTransactions().get(key);
      environment.getStartedTransactions().remove(key);
      if (owner != null) {
        owner.interrupt();
      } else {
        // Code 13 carries the key when no thread is registered under it.
        throw new TransactionException(key, 13);
      }
    } else {
      // Reached when there is no REQID and no earlier post id is left.
      throw new TransactionException("No valid REQID available", 13);
    }
  }

  /**
   * With REQID, the sleep runs on a helper thread registered under the key and the caller joins
   * it, so cancel can cut the delay short. Without REQID the caller sleeps itself.
   */
  public void delay(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
    long duration = parseDurationFromTags(env, tags, operands);
    String reqid = null;

    int p = tags.indexOf("REQID");
    if (p >= 0) {
      reqid = ParameterParser.toString(operands[p]);
    }
    String key = null;
    if (reqid != null)
      key = reqid.trim();
    if (key != null) {

      if (duration >= 0) {

        final String keyValue = key;
        Thread t = new Thread() {
          public void run() {
            try {
              Thread.sleep(duration);
            } catch (InterruptedException ex) {
            }
            Thread owner = env.getStartedTransactions().get(keyValue);
            // The entry is removed only if this helper still owns it, so a newer request under the
            // same key is left in place.
            if (owner == this) {
              env.getStartedTransactions().remove(keyValue);
            }
          }
        };
        env.getStartedTransactions().put(keyValue, t);
        t.start();
        try {
          // Returns when the helper ends, either after the full delay or after cancel interrupts
          // it.
          t.join();
        } catch (InterruptedException ex) {}
      }
    } else {
      try {
        Thread.sleep(duration);
      } catch (InterruptedException ex) {
        // If this occurs, let the statement return.
      }
    }

  }

  /**
   * The request id comes from REQID or is generated into EIBREQID, and is saved for a later cancel
   * without REQID. Without SET, the method returns here and no timer is started.
   */
  public void post(final TransactionEnvironment env, TransactionTags tags, Object[] operands) {
    long duration = parseDurationFromTags(env, tags, operands);
    String reqid = null;

    int p = tags.indexOf("REQID");
    if (p >= 0) {
      reqid = ParameterParser.toString(operands[p]);
    } else {
      p = tags.indexOf("EIBREQID");
      if (p >= 0) {
        reqid = genReqId();
        ((IDatatype)operands[p]).fromText(reqid);
      }
    }
    final String keyValue = reqid != null ? reqid.trim() : null;
    postReqId = keyValue;

    p = tags.indexOf("SET");
    if (p < 0) {
      return;
    }
    // The caller's SET operand is swapped for a fresh zeroed 4-byte area. The original object is
    // mapped to that area so waitEvent, given the same object, can find it.
    final Object notifyIdentifier = operands[p];
    final byte[] notifyData = new byte[4];
    operands[p] = notifyData;
    synchronized (postedEvents) {
      postedEvents.put(notifyIdentifier, notifyData);
    }

    try {
      Thread t = new Thread() {
        public void run() {
          boolean isCancelled = false;
          try {
            Thread.sleep(duration);
          } catch (InterruptedException ex) {
            // Cancel interrupts the sleep; the area is then left unmarked and no waiter is
            // notified.
            isCancelled = true;
          }
          if (keyValue != null) {
            Thread owner = env.getStartedTransactions().get(keyValue);
            if (owner == this) {
              env.getStartedTransactions().remove(keyValue);
            } else {
              isCancelled = true;
            }
          }
          if (isCancelled == false) {
            // Copies into the shared array rather than replacing it, so the area already handed
            // out and stored in postedEvents sees the change. Waiters are then woken on the
            // original object's monitor.
            byte[] complete = new byte[]{(byte)0x40, (byte)0x00, (byte)0x80, (byte)0x00};
            System.arraycopy(complete, 0, notifyData, 0, 4);
            synchronized (notifyIdentifier) {
              notifyIdentifier.notifyAll();
            }
          }
        }
      };
      // Registered before start() for the same ownership reason as in performStart.
      if (keyValue != null) {
        env.getStartedTransactions().put(keyValue, t);
      }
      t.start();
    } catch (Exception ex) {
      throw new TransactionException(ex);
    }

  }

  /**
   * Waits on the ECADDR object's monitor until the area post created for it has bit 0x40 set in
   * its first byte.
   */
  public void waitEvent(TransactionEnvironment environment, TransactionTags tags, Object[] operands) {

    int p = tags.indexOf("ECADDR");
    if (p < 0) {
      throw new TransactionException("Missing ECADDR", 16);
    }
    Object waitIdentifier = operands[p];

    p = tags.indexOf("NAME");

    // NAME ignored

    if (waitIdentifier == null) {
      throw new TransactionException(16, 2);
    }

    byte[] eventData;
    synchronized (postedEvents) {
      eventData = postedEvents.get(waitIdentifier);
    }
    synchronized (waitIdentifier) {
      try {
        // An object unknown to post gets a single wait, ended by the first notify on that object.
        if (eventData == null) {
          waitIdentifier.wait();
        }
        // An event area already marked complete by its POST needs no wait.
        while (eventData != null && (eventData[0] & 0x40) == 0) {
          waitIdentifier.wait();
        }
      } catch (InterruptedException ex) {
      }
    }
  }

  public void retrieve(TransactionEnvironment environment, TransactionTags tags, Object[] operands) {
    // Needs the principal facility (code 16 otherwise). A null result from retrieve(wait) raises
    // code 29.
    BridgeFacility facility = environment.getPrincipalFacility();
    if (facility == null) {
      throw new TransactionException(16);
    }
    boolean wait = tags.contains("WAIT");
    boolean isProblem = false;
    String problem = null;
    TaskRetrieveData data = facility.getCurrentTaskInformation().retrieve(wait);
    if (data == null)
      throw new TransactionException(29);


    // LENGTH on input caps the data delivered to INTO; -1 means no cap was given.
    int length = -1;
    int p = tags.indexOf("LENGTH");
    if (p >= 0) {
      length = ParameterParser.toInt(operands[p]);
    }

    // Options the START did not supply are filled with blanks and recorded. Names join without a
    // separator, for example QUEUERTERMID. Code 56 is raised only after every output has been
    // written.
    p = tags.indexOf("QUEUE");
    if (p >= 0) {
      String queueName = data.getQueue();
      if (queueName == null) {
        isProblem = true;
        problem = "QUEUE";
        queueName = " ";
      }
      ((IDatatype)operands[p]).fromText(queueName);
    }

    p = tags.indexOf("RTERMID");
    if (p >= 0) {
      String rtermid = data.getRTermId();
      if (rtermid == null) {
        isProblem = true;
        if (problem == null) {
          problem = "RTERMID";
        } else {
          problem = problem + "RTERMID";
        }
        rtermid = "    ";
      }
      ((IDatatype)operands[p]).fromText(rtermid);
    }

    p = tags.indexOf("RTRANSID");
    if (p >= 0) {
      String rtransid = data.getRTransId();
      if (rtransid == null) {
        isProblem = true;
        if (problem == null) {
          problem = "RTRANSID";
        } else {
          problem = problem + "RTRANSID";
        }
        rtransid = "    ";
      }
      ((IDatatype)operands[p]).fromText(rtransid);
    }

    boolean toobig = false;
    int bigInto = 0;
    p = tags.indexOf("INTO");
    if (p >= 0) {
      byte[] dta = data.getInto();
      // With no cap, the length is the data's own length. Missing data gives a zero-filled buffer
      // of that length.
      if (length < 0)
        length = dta != null ? dta.length : 0;
      if (dta == null)
        dta = new byte[length];
      // Longer data is cut to the cap and flagged. Example: 100 bytes with LENGTH 80 delivers 80
      // bytes, writes 80 back to LENGTH, and then raises code 22.
      if (dta.length > length) {
        byte[] shortDta = new byte[length];
        System.arraycopy(dta, 0, shortDta, 0, length);
        dta = shortDta;
        toobig = true;
        bigInto = dta.length;
      }
      // a program's plain value (PL/I) is replaced by the data's text, as file control does
      if (operands[p] instanceof IDatatype)
        ((IDatatype)operands[p]).fromByteArray(dta);
      else
        operands[p] = ParameterParser.toString(dta);
      length = dta.length;
    } else {
      p = tags.indexOf("SET");
      // SET receives the data array itself, and LENGTH reports its size (0 when there is none).
      if (p >= 0) {
        byte[] dta = data.getInto();
        operands[p] = dta;
        if (dta != null) {
          length = dta.length;
        } else {
          length = 0;
        }
      }
    }
    p = tags.indexOf("LENGTH");
    if (p >= 0) {
      // Written back only to a modifiable operand. A -1 left over when neither INTO nor SET was
      // given is reported as 0.
      if (ParameterParser.isModifiable(operands[p])) {
        if (length < 0)
          length = 0;
        ((IDatatype)operands[p]).fromInt(length);
      }
    }

    p = tags.indexOf("EIBFMH");
    if (p >= 0) {
      // (char)-1 yields 0xFFFF when function management headers were flagged, otherwise 0.
      int value = 0;
      if (data.hasFunctionManagementHeaders())
        value = -1;
      ((IDatatype)operands[p]).fromChar((char)value);
    }

    // Code 56 takes precedence when both a missing option and truncation apply.
    if (isProblem) {
      // No problem was specified in the start, but RETRIEVE needed it
      throw new TransactionException(problem + " requested by RETRIEVE, not specified by START", 56);
    }

    if (toobig) {
      throw new TransactionException("RETRIEVE attempting length of " + bigInto, 22);
    }
  }


  public void start(final TransactionEnvironment env, TransactionTags tags, Object[] operands) {
    int p = tags.indexOf("TRANSID");
    if (p < 0) {
      throw new TransactionException("Missing TRANSID", 28);
    }
    String transid = ParameterParser.toString(operands[p]);
    programManager.getTransaction(transid, env);

    boolean hasFmh = false;
    byte[] from = null;
    p = tags.indexOf("FROM");
    if (p >= 0) {
      from = ParameterParser.toByteArray(operands[p]);
      if (from != null) {
        int length = -1;
        p = tags.indexOf("LENGTH");
        if (p >= 0) {
          length = ParameterParser.toInt(operands[p]);
          if (length < 0)
            throw new TransactionException("LENGTH < 0", 22);
          // LENGTH fits FROM to exactly that size. Example: 5 bytes with LENGTH 8 gains 3 zero
          // bytes; with LENGTH 3 only the first 3 bytes are kept.
          if (length < from.length) {
            byte[] fitted = new byte[length];
            System.arraycopy(from, 0, fitted, 0, length);
            from = fitted;
          } else if (length > from.length) {
            byte[] fitted = new byte[length];
            System.arraycopy(from, 0, fitted, 0, from.length);
            from = fitted;
          }
        } else {
          length = from.length;
        }
      }
      hasFmh = tags.contains("FMH");
    }
    String queue = null;
    String rtransid = null;
    String rtermid = null;

    p = tags.indexOf("QUEUE");
    if (p >= 0)
      queue = ParameterParser.toString(operands[p]);

    p = tags.indexOf("RTRANSID");
    if (p >= 0)
      rtransid = ParameterParser.toString(operands[p]);

    p = tags.indexOf("RTERMID");
    if (p >= 0)
      rtermid = ParameterParser.toString(operands[p]);

    String sysid = null;
    p = tags.indexOf("SYSID");
    if (p >= 0) {
      sysid = ParameterParser.toString(operands[p]);
      // The SYSID operand is replaced by whatever the environment maps it to.
      sysid = env.getSysId(sysid);
    }

    boolean nocheck = tags.contains("NOCHECK");
    String reqid = null;
    p = tags.indexOf("REQID");
    if (p >= 0) {
      reqid = ParameterParser.toString(operands[p]);
    } else {
      // NOCHECK suppresses generating an id into EIBREQID.
      if (nocheck == false) {
        p = tags.indexOf("EIBREQID");
        if (p >= 0) {
          reqid = genReqId();
          ((IDatatype)operands[p]).fromText(reqid);
        }
      }
    }


    String userid = null;
    String termid = null;
    p = tags.indexOf("USERID");
    if (p >= 0) {
      userid = ParameterParser.toString(operands[p]);
    } else {
      // TERMID can only be specified if USERID is not.
      p = tags.indexOf("TERMID");
      if (p >= 0) {
        termid = ParameterParser.toString(operands[p]);
      }
    }


    boolean protect = tags.contains("PROTECT");

    // Parsed after every other option, so a duration range error fails the START before anything
    // is queued or started.
    long duration = parseDurationFromTags(env, tags, operands);

    TaskRetrieveData retrieveData = new TaskRetrieveData(from, queue, rtransid, rtermid, hasFmh);

    // PROTECT holds the start until commit; otherwise the delay timer begins now.
    if (protect) {
      performStartAfterSyncpoint(transid, reqid, termid, userid, sysid, nocheck, retrieveData, duration);
    } else {
      performStart(env, transid, reqid, termid, userid, sysid, nocheck, retrieveData, duration);
    }
  }

  /**
   * FROM and LENGTH are fitted exactly as in start. No REQID, queue, reply ids or delay are taken,
   * and the start code is "U ".
   */
  public void startAttach(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
    String transid = null;
    int p = tags.indexOf("TRANSID");
    if (p < 0)
      throw new TransactionException("Missing TRANSID parameter", 28);

    transid = ParameterParser.toString(operands[p]);

    boolean hasFmh = false;
    byte[] from = null;
    p = tags.indexOf("FROM");
    if (p >= 0) {
      from = ParameterParser.toByteArray(operands[p]);
      if (from != null) {
        int length = -1;
        p = tags.indexOf("LENGTH");
        if (p >= 0) {
          length = ParameterParser.toInt(operands[p]);
          if (length < 0)
            throw new TransactionException("LENGTH < 0", 22);
          if (length < from.length) {
            byte[] fitted = new byte[length];
            System.arraycopy(from, 0, fitted, 0, length);
            from = fitted;
          } else if (length > from.length) {
            byte[] fitted = new byte[length];
            System.arraycopy(from, 0, fitted, 0, from.length);
            from = fitted;
          }
        } else {
          length = from.length;
        }
      }
      hasFmh = tags.contains("FMH");
    }
    performStart(env, transid, null, null, null, false, new TaskRetrieveData(from, null, null, null, hasFmh), "U ");
  }

  public void startBrExit(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
    // Always fails with code 132.
    throw new TransactionException("START BREXIT not supported", 132);
  }

  public void commit() throws TransactionException {
    // Queued starts run in the order they were issued. The finally clears the list even when one
    // throws, so the starts after it are dropped.
    if (startAfterSyncpointList != null) {
      try {
        int size = startAfterSyncpointList.size();
        for (int p = 0; p < size; p++) {
          StartAfterSyncpointCommand command = startAfterSyncpointList.get(p);
          performStart(env, command);
        }
      } finally {
        startAfterSyncpointList.clear();
      }
    }
  }

  public void rollback() throws TransactionException {
    // Discards every held PROTECT start without running it.
    if (startAfterSyncpointList != null) {
      startAfterSyncpointList.clear();
    }
  }

  /**
   * Resolves the sysid, then finds the factory, destination and credentials. It opens and closes a
   * connection, session and producer once, so a bad configuration fails on the caller's thread.
   * The returned props are reused for the later send; null means no factory.
   */
  private IntervalControlProperties setupForPerformStart(
    TransactionEnvironment environment,
    String transid,
    String termid,
    String userid,
    String sysid,
    boolean nocheck,
    TaskRetrieveData retrieveData,
    String startcode
  ) {
    IntervalControlProperties props = new IntervalControlProperties();
    // if no sysid is given, use system id of bridge facility.
    if (sysid == null) {
      // Without SYSID, the principal facility's system id is used, and a missing facility raises
      // code 16.
      BridgeFacility facility = environment.getPrincipalFacility();
      if (facility == null)
        throw new TransactionException("No bridge facility, required for START without SYSID", 16);
      sysid = facility.getCurrentTaskInformation().getSystemId();
    }
    if (sysid != null) {
      // Trimmed and lowercased so parameter keys such as queue.<sysid>.etpsysq are built in
      // lowercase.
      sysid = sysid.trim();
      sysid = sysid.toLowerCase();
    }
    props.setSysid(sysid); 
    
    Connection con = null; 
    Session s = null;
    MessageProducer messageProducer = null;
    try {
	    // Find the connection factory to use
		ConnectionFactory cf = findConnectionFactory(environment, props.getSysid(), props);
		if (cf == null) 
		  return null; 
		props.setConnectionFactory(cf);
	
		// Find the destination to use
		Destination dest = findDestination(props.getSysid());
		props.setDestination(dest);
	    
		// Open the connection
		con = openJmsConnection(props.getConnectionFactory(), props);
	    
	    // Open the session
	    s = openJmsSession(con, props);
	    
	    // Create a message producer or publisher 
	    messageProducer = openJmsProducer(dest, s, props);
    } catch(Exception ex){
    	throw ex;
    } finally {
    	// The test objects are closed whether or not opening succeeded. A close failure is raised
    	// as code 17.
    	closeJmsResources(messageProducer,s,con);
    }
	return props;
  }

  /**
   * Opens new JMS objects for this single message and closes them in the finally, so props is the
   * only state kept between sends.
   */
  private void performStartImmediately(
		IntervalControlProperties props,
		String transid,
		String termid,
		String userid, 
		boolean nocheck,	
  	    TaskRetrieveData retrieveData, 
	    String startcode 
  		) 
  {
	  
	// Open the connection
	final Connection con = openJmsConnection(props.getConnectionFactory(), props);
	    
    // Open the session
    final Session s = openJmsSession(con, props);
    
    // Create a message producer or publisher 
    final MessageProducer messageProducer = openJmsProducer(props.getDestination(), s, props);
    
	try {
      // Create the message
      final BytesMessage message = s.createBytesMessage();
  
      // Set message properties
      if (transid != null) message.setStringProperty("transid", transid);
      if (termid != null) message.setStringProperty("termid", termid);
      if (userid != null) message.setStringProperty("userid", userid);
      if (props.getSysid() != null) message.setStringProperty("sysid", props.getSysid());
      message.setBooleanProperty("nocheck", nocheck);
      if (startcode != null) message.setStringProperty("startcode", startcode);
  
      // Write the Task Retrieve data as a trailing byte array
      final int dataVersion = 1;
      // Body layout: an int version (1), an int byte count, then the bytes. The count is 0 when
      // toByteArray returns null.
      message.writeInt(dataVersion);
      try {
        final byte[] dta = retrieveData.toByteArray();
        if (dta != null) {
          message.writeInt(dta.length);
          message.writeBytes(dta);
        } else {
          message.writeInt(0);
        }
      } catch (IOException iex) {
        throw new TransactionException(iex, 17);
      }
      // Send the message 
      boolean sent = false;
      // Tries the JMS 1.1 send. A LinkageError records in props that only the older API works, so
      // later calls on these props go straight to the queue or topic send.
      if (!props.isjMS102()) {
	      try {
	        messageProducer.send(message);
	        sent = true;
	      } catch(LinkageError e) {
	    	props.setjMS102(true);  
	      }
      }
      if (!sent) {
    	if(messageProducer instanceof QueueSender){
	      QueueSender sender = (QueueSender)messageProducer;
	      sender.send(message);
    	} else if(messageProducer instanceof TopicPublisher){
		  TopicPublisher publisher = (TopicPublisher)messageProducer;
		  publisher.send(message);
      	}
      }
    } catch (Exception ex) {
      throw new TransactionException(ex, 17);
    } finally {

      // A transacted session is committed in the finally even when the send failed; commit errors
      // are dropped.
      if (props.isTransacted()) {
        try {
          s.commit();
        } catch (JMSException jmse) {
        }
      }
      closeJmsResources(messageProducer, s, con);
    }


  }

  private ConnectionFactory findConnectionFactory(TransactionEnvironment environment, String sysid, IntervalControlProperties props) {
    // Example with sysid abc: keys queue.abc.etpsysq and then queue.etpsysq are read. A value such
    // as x:MY.Q keeps only the text after the colon, MY.Q, which becomes both queueName and
    // defaultQueueName. Without a value, queueName stays ETPSYSQ_abc.
    String defaultQueueName = ETPSYSQ.toUpperCase();
    String sysIdQueueName = sysid != null ? defaultQueueName + "_" + sysid : defaultQueueName + "_";
    String queueName = sysIdQueueName;
    String queue = null;
    if (sysid != null)
      queue = environment.getParameter("queue." + sysid + "." + ETPSYSQ + "");

    if (queue == null)
        queue = environment.getParameter("queue." + ETPSYSQ + "");

	if (queue != null) {
 	  int ix = queue.indexOf(':');
	  if (ix >= 0) {
	    queue = queue.substring(ix+1);
	  }
      queue = queue.trim();
	  if (queue.length() > 0) {
	    queueName = queue;
	    defaultQueueName = queueName;
	  }
    }
		
    // Lookup order for the factory: <queueName>.factory, queue.<sysIdQueueName>.factory,
    // queue.<defaultQueueName>.factory, then jms.default.factory. A missing or empty result falls
    // back to "default".
    String factoryName = null;
    factoryName = environment.getParameter(queueName + ".factory");
    if (factoryName == null)
      factoryName = environment.getParameter("queue." + sysIdQueueName + ".factory");
    if (factoryName == null)
      factoryName = environment.getParameter("queue." + defaultQueueName + ".factory");
    if (factoryName == null)
      factoryName = environment.getParameter("jms.default.factory");
    if (factoryName == null || factoryName.isEmpty()) 
    	factoryName = "default";

    Object factory = null;
    try {
		factory = heirloomJms.lookupConnectionFactoryFromContext(factoryName);
	} catch (Exception e) {
	    // Without a configured queue, a failed lookup disables the queue path and returns null, so
	    // starts run locally. With a configured queue it is reported as code 44.
	    if(queue == null){
	  		setEtpSysqEnabled(false);
	  		return null;
	  	}
		throw new TransactionException(e, "Error: connection factory " + factoryName + 
				" is not found for " + ETPSYSQ + ".  " + 
				"Please configure in deployment settings.",
				44);
	}

    // User and password use the same three-key order as the factory. Both being null means
    // connecting without credentials.
    String nm = environment.getParameter(queueName + ".name");
    if (nm == null)
      nm = environment.getParameter("queue." + sysIdQueueName + ".name");
    if (nm == null)
      nm = environment.getParameter("queue." + defaultQueueName + ".name");
    props.setUser(nm);

    String pw = environment.getParameter(queueName + ".password");
    if (pw == null)
      pw = environment.getParameter("queue." + sysIdQueueName + ".password");
    if (pw == null)
      pw = environment.getParameter("queue." + defaultQueueName + ".password");
    props.setPass(pw);

    return (ConnectionFactory)factory;
  }
  
  private Connection openJmsConnection(ConnectionFactory factory, IntervalControlProperties props) {
    // FIRST: Attempt to open the JMS connection
    
    Connection con = null;
    try {
    	
    	// Credentials are passed when either the user or the password is set.
    	boolean noCredentials = props.getUser() == null && props.getPass() == null;
    	if (!props.isjMS102()) {
    		// Try the JMS 1.1 method; a linkage error means only JMS 1.0.2 is available
    		try {
	      		if(noCredentials){
	      			con = factory.createConnection();      			
	      		} else {
	      			con = factory.createConnection(props.getUser(), props.getPass());
	      		}
    		} catch(LinkageError e) {
    			props.setjMS102(true);
	      	}
    	}
	  	// In the fallback, a factory that is neither a queue nor a topic factory leaves the result
	  	// null.
	  	if (con == null) {
			if (factory instanceof QueueConnectionFactory) {
				if(noCredentials){
					con = ((QueueConnectionFactory)factory).createQueueConnection();
				} else {
					con = ((QueueConnectionFactory)factory).createQueueConnection(props.getUser(), props.getPass());
				}
			} else if (factory instanceof TopicConnectionFactory) {
				if(noCredentials){
					con = ((TopicConnectionFactory)factory).createTopicConnection();
				} else {
					con = ((TopicConnectionFactory)factory).createTopicConnection(props.getUser(), props.getPass());
				}
			}
		}
		
    } catch (JMSException ex) {
      throw new TransactionException(ex, 44);
    }
    return con;
  }
  
  private Session openJmsSession(Connection con, IntervalControlProperties props) {
    Session s = null;
    try {
    	// Sessions are auto-acknowledged; whether they are transacted comes from props.
    	int acknowledgeType = Session.AUTO_ACKNOWLEDGE;
        if (!props.isjMS102()) {
    		// Try the JMS 1.1 method; a linkage error means only JMS 1.0.2 is available
    		try {
	      		s = con.createSession(props.isTransacted(), acknowledgeType);         
	      	} catch(LinkageError e) {
	    		props.setjMS102(true);
	      	}
        }
		if (s == null) {
			if (con instanceof QueueConnection) {
				s = ((QueueConnection)con).createQueueSession(props.isTransacted(), acknowledgeType);
			} else if (con instanceof TopicConnection) {
				s = ((TopicConnection)con).createTopicSession(props.isTransacted(), acknowledgeType);
			}
		}
      
    } catch (JMSException ex) {
      throw new TransactionException(ex, 44);
    }
    return s;
  }
  
  private Destination findDestination(String sysid) {
    String dest = null;
    Object retVal = null;
    // First looks up the plain name etpsysq. If that fails, it looks up the name held in
    // queue.<sysid>.etpsysq.jndiname. A second failure raises code 44 with the first exception.
    dest = ETPSYSQ;
    try {
		retVal = heirloomJms.lookupDestinationFromContext(dest);
	} catch (Exception e) {
	    try {
	    	dest = env.getParameter("queue." + sysid + "." + ETPSYSQ +  "." + "jndiname");
			retVal = heirloomJms.lookupDestinationFromContext(dest);
		} catch (Exception e1) {
			throw new TransactionException(e, "Error: queue " + dest + " error.", 44);
		}
	}
    return (Destination)retVal;
  }
  
  private MessageProducer openJmsProducer(Destination dest, Session s, IntervalControlProperties props) {
    MessageProducer messageProducer = null;
    try {
        if (!props.isjMS102()) {
    		// Try the JMS 1.1 method; a linkage error means only JMS 1.0.2 is available
    		try {
	      		messageProducer = s.createProducer(dest);         
	      	} catch(LinkageError e) {
	    		props.setjMS102(true);
	      	}
        }
    	// The fallback casts the destination to Queue or Topic to match the session kind.
    	if (messageProducer == null) {
			if (s instanceof QueueSession) {
				messageProducer = ((QueueSession)s).createSender((Queue)dest);
			} else if (s instanceof TopicSession) {
				messageProducer = ((TopicSession)s).createPublisher((Topic)dest);
			}
	    }
    } catch (JMSException ex) {
      throw new TransactionException(ex, 17);
    }
    return messageProducer;
  }
  
  /**
   * Closes producer, session and connection in that order. Each close is tried even if an earlier
   * one failed, and the last failure is raised as code 17 once all three have been attempted.
   */
  private void closeJmsResources(MessageProducer p, Session s, Connection con) {
	  
	TransactionException theOneToThrow = null;  
    if (p != null) {
      try {
        p.close();
        p = null;
      } catch (JMSException ex) {
    	theOneToThrow = new TransactionException(ex, 17);
      }
    }
    if (s != null) {
      try {
        s.close();
        s = null;
      } catch (JMSException ex) {
    	theOneToThrow = new TransactionException(ex, 17);
      }
    }
    if (con != null) {
      try {
        con.close();
        con = null;
      } catch (JMSException ex) {
    	theOneToThrow = new TransactionException(ex, 17);
      }
    }
    if(theOneToThrow != null){
    	throw theOneToThrow;
    }
  }

  public boolean isEtpSysqEnabled() {
	return isEtpSysqEnabled;
  }

  public void setEtpSysqEnabled(boolean isEtpSysqEnabled) {
	this.isEtpSysqEnabled = isEtpSysqEnabled;
  }

}
