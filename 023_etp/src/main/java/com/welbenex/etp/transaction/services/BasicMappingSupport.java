/*
 * Implements the basic mapping support commands (map, text, control and page output, map and
 * partition input, partition sets, routing and message purging) by turning a tag list and a
 * parallel parameter array into bridge command objects and handing them to the environment's
 * principal facility. Every option is found by taking a tag's position from aTags.indexOf and
 * reading aParams at that same index, so both must stay aligned. Results come back by replacing
 * entries of aParams or filling the IDatatype values held there. sendMap, sendText and sendControl
 * all run through send, and receiveInto and receiveSet through receiveMap.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeReceivePartitionCommand;
import com.welbenex.etp.transaction.bridge.BridgeRouteCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendControlCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendPageCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendPartitionSetCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendTextCommand;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.AIDException;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class contains default implementations for those commands relating to BMS
 * (Basic Mapping Support) functions.
 *
 * @see BasicMappingSupport
 * @see DefaultTransactionService
 */
public class BasicMappingSupport
    extends DefaultTransactionService
    implements com.welbenex.etp.transaction.api.BasicMappingSupport {

    /**
     * Reads input from a named partition into either an INTO area or a SET slot, then copies the
     * AID and cursor position into EIBAID and EIBCPOSN targets when those tags are present. Unlike
     * receiveMap it returns normally instead of raising an AIDException.
     */
    public void receivePartn
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);

        BridgeReceivePartitionCommand rc =
            (BridgeReceivePartitionCommand)tFac.createBridgeCommand(19);
        int pInd = aTags.indexOf("PARTN");
        // A PARTN tag is required; without it the call fails with code 65 before anything is sent
        // to the facility.
        if (pInd < 0) throw new TransactionException(65);
        rc.setName(ParameterParser.toString(aParams[pInd]));
        rc.setASIS(aTags.contains("ASIS"));

        BridgeCommandResult res = tFac.receive(rc);

        // Retrieve receive data, and access input parameters if specified.
        byte[] data = res.getData();
        // When the facility returns no data, neither INTO nor SET is touched, but the EIB fields
        // below are still updated.
        if (data != null) {
            int setInd = aTags.indexOf("SET");
            int lenInd = aTags.indexOf("LENGTH");
            // The allowed length starts as the INTO area's own length and is replaced by LENGTH
            // when given. For example, INTO of 80 bytes with LENGTH 100 accepts 90 bytes of data,
            // while INTO of 80 bytes alone rejects them.
            int totLen = -1;
            int tInd = aTags.indexOf("INTO");
            IDatatype into = null;
            if (tInd >= 0) {
                into = (IDatatype)aParams[tInd];
                totLen = into.getLength();
            }
            if (lenInd >= 0) totLen = ParameterParser.toInt(aParams[lenInd]);
            // INTO wins over SET when both tags are present; SET just receives the raw byte array.
            if (tInd >= 0) {
                // Data longer than the allowed length raises code 22 and leaves the INTO area
                // unchanged.
                if (data.length > totLen) throw new TransactionException(22);
                into.fromByteArray(data);
            } else if (setInd >= 0) {
                aParams[setInd] = data;
            }
        }
        int eibInd = aTags.indexOf("EIBAID");
        if (eibInd >= 0) ((IDatatype)aParams[eibInd]).fromChar(res.getAID());
        eibInd = aTags.indexOf("EIBCPOSN");
        if (eibInd >= 0) ((IDatatype)aParams[eibInd]).fromInt(res.getCursorPosition());
    }

    /**
     * Delegates unchanged to receiveMap, which decides from the tags whether the result goes to
     * INTO or SET.
     */
    public void receiveInto
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {

        this.receiveMap(aEnv, aTags, aParams);
    }

    public void receiveSet
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {

        this.receiveMap(aEnv, aTags, aParams);
    }

    /**
     * Builds a receive-map command from MAP, MAPPINGDEV and MAPSET, takes its input from a FROM
     * buffer or the terminal, stores the returned data in SET or INTO, and then always ends by
     * throwing an AIDException carrying the attention identifier. Callers get the AID through that
     * exception, after the EIBAID and EIBCPOSN targets have been filled.
     */
    public void receiveMap
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
        TransactionTags aTags, Object[] aParams) {

        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);

        // Get name parameter if any.
        int nameInd = aTags.indexOf("MAP");
        String mapName;
        // Without a MAP tag the command's name is set to null rather than left unset.
        if (nameInd < 0) mapName = null;
        else mapName = ParameterParser.toString(aParams[nameInd]);

        BridgeReceiveMapCommand rc = null;
        String mapSet = null;

        // MAPPINGDEV selects command code 18 and carries the device name, while every other case
        // uses code 17.
        nameInd = aTags.indexOf("MAPPINGDEV");
        if (nameInd >= 0) {
            rc = (BridgeReceiveMapCommand)tFac.createBridgeCommand(18);
            rc.setMappingDev(ParameterParser.toString(aParams[nameInd]));
        } else {
            rc = (BridgeReceiveMapCommand)tFac.createBridgeCommand(17);
        }
        rc.setName(mapName);

        nameInd = aTags.indexOf("MAPSET");
        if (nameInd >= 0) {
            mapSet = ParameterParser.toString(aParams[nameInd]);
            rc.setMapSet(mapSet);
        }

        // For receive from data area.
        int fromInd = aTags.indexOf("FROM");
        // FROM takes priority over TERMINAL, so a receive from a data area ignores TERMINAL,
        // INPARTN and ASIS.
        if (fromInd >= 0) {
            byte[] totBuf;
            // A LENGTH that is absent or negative means "use the buffer's own length", and a null
            // FROM with no length becomes an empty array.
            int len = -1;
            int lenInd = aTags.indexOf("LENGTH");
            if (lenInd >= 0) len = ParameterParser.toInt(aParams[lenInd]);
            totBuf = ParameterParser.toByteArray(aParams[fromInd]);
            if (totBuf == null) {
                if (len < 0) len = 0;
                totBuf = new byte[len];
            } else {
                if (len < 0) len = totBuf.length;
            }
            // The buffer is cut or zero-padded to exactly len bytes, so the command's data and
            // length always agree. With 10 bytes of FROM, LENGTH 4 sends the first 4 bytes and
            // LENGTH 12 sends all 10 followed by 2 zero bytes.
            if (len < totBuf.length) {
                byte[] fitted = new byte[len];
                System.arraycopy(totBuf, 0, fitted, 0, len);
                totBuf = fitted;
            } else if (len > totBuf.length) {
                byte[] fitted = new byte[len];
                System.arraycopy(totBuf, 0, fitted, 0, totBuf.length);
                totBuf = fitted;
            }
            rc.setFrom(totBuf);
            rc.setLength(len);
        } else {
            nameInd = aTags.indexOf("TERMINAL");
            if (nameInd >= 0) {
                rc.setTerminal(true);
                rc.setASIS(aTags.contains("ASIS"));
                nameInd = aTags.indexOf("INPARTN");
                if (nameInd >= 0) {
                    String pName = ParameterParser.toString(aParams[nameInd]).trim();
                    rc.setInPartition(pName);
                }
            } else {
                rc.setASIS(aTags.contains("ASIS"));
            }
        }

        BridgeCommandResult res = tFac.receive(rc);

        // Retrieve receive data, and access input parameters if specified.
        byte[] data;
        // SET is checked before INTO, so when both are present only SET is filled.
        int setInd = aTags.indexOf("SET");
        int intoInd = aTags.indexOf("INTO");
        int lenInd = aTags.indexOf("LENGTH");

        if (setInd >= 0) {
            data = res.getData();
            // Set INTO address of expected data area; a program's plain value (PL/I) is replaced
            // by the data, as GETMAIN does.
            if (!(aParams[setInd] instanceof IDatatype)) {
                // A plain, non-IDatatype SET entry is replaced even when data is null, so it may
                // end up null; an IDatatype entry is left alone when no data came back.
                aParams[setInd] = data;
            } else if (data != null) {
                ((IDatatype)aParams[setInd])
                    .fromDataPointer(data);
            }
            // Update length data.
            if (lenInd >= 0 && data != null) {
                // LENGTH is written back only when data arrived; a plain entry is replaced by a
                // boxed int, while an IDatatype is filled in place.
                if (!(aParams[lenInd] instanceof IDatatype)) aParams[lenInd] = data.length;
                else ((IDatatype)aParams[lenInd]).fromInt(data.length);
            }
        } else {
            if (intoInd >= 0) {
                data = res.getData();
                // Set INTO data area; a program's plain value (PL/I) is replaced by the data's
                // text, as file control does.
                if (!(aParams[intoInd] instanceof IDatatype)) {
                    // A plain INTO entry keeps its old value when no data came back.
                    if (data != null) aParams[intoInd] = ParameterParser.toString(data);
                } else if (data != null) {
                    ((IDatatype)aParams[intoInd]).fromByteArray(data);
                }

                // Update length data.
                if (lenInd >= 0 && data != null) {
                    if (!(aParams[lenInd] instanceof IDatatype)) aParams[lenInd] = data.length;
                    else ((IDatatype)aParams[lenInd]).fromInt(data.length);
                }

                // The INTO contents are logged at FINER level only when logging is on and the
                // target is a Variable.
                if (LogSetup.IS_LOGGING && aParams[intoInd] instanceof Variable)
                    LogSetup.LOGGER.finer("intoIndex=" + intoInd + ". INTO: " +
                        ((Variable)aParams[intoInd]).toDisplayString() + "<<< ");
            }
        }
        char aid = res.getAID();
        int eibInd = aTags.indexOf("EIBAID");
        if (eibInd >= 0) ((IDatatype)aParams[eibInd]).fromChar(aid);
        eibInd = aTags.indexOf("EIBCPOSN");
        if (eibInd >= 0) ((IDatatype)aParams[eibInd]).fromInt(res.getCursorPosition());
        // Every path through receiveMap reaches this throw, including calls where the receive
        // returned no data.
        throw new AIDException(aid);
    }

    /**
     * Sends a partition-set selection. Unlike the other commands it returns silently when there is
     * no principal facility.
     */
    public void sendPartnSet
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) return;

        int pInd = aTags.indexOf("PARTNSET");
        // A missing PARTNSET tag fails with code 64.
        if (pInd < 0) throw new TransactionException(64);

        BridgeSendPartitionSetCommand sc = (BridgeSendPartitionSetCommand)
            tFac.createBridgeCommand(5);
        String name = ParameterParser.toString(aParams[pInd]);
        // The name is trimmed only when the conversion yields a value, so a null name is passed
        // through as null.
        if (name != null) name = name.trim();
        sc.setName(name);

        tFac.send(sc);
    }

    public void sendMap(com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
        TransactionTags aTags, Object[] aParams) {
        this.send(aEnv, aTags, aParams);
    }

    public void sendText
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        this.send(aEnv, aTags, aParams);
    }

    public void sendControl
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        this.send(aEnv, aTags, aParams);
    }

    /**
     * Builds a page command from the AUTOPAGE, RETAIN, RELEASE, TRAILER and related tags, sends
     * it, and copies any returned data into SET or INTO.
     */
    public void sendPage
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {

        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);
        BridgeSendPageCommand command =
            (BridgeSendPageCommand)tFac.createBridgeCommand(4);
        if (aTags.contains("AUTOPAGE")) {
            // Within AUTOPAGE, CURRENT is checked before ALL and plain AUTOPAGE gets 1. NOAUTOPAGE
            // (4) only counts when AUTOPAGE is absent, and with neither tag the setting is left as
            // the command created it.
            if (aTags.contains("CURRENT")) command.setAutopage(2);
            else if (aTags.contains("ALL")) command.setAutopage(3);
            else command.setAutopage(1);
        }
        else if (aTags.contains("NOAUTOPAGE"))
            command.setAutopage(4);
        command.setRetain(aTags.contains("RETAIN"));
        command.setRelease(aTags.contains("RELEASE"));
        // TRANSID is read only when RELEASE is present, so it is ignored for a page that is just
        // retained.
        if (command.isRelease()) {
            int tInd = aTags.indexOf("TRANSID");
            if (tInd >= 0) command.setTransId(ParameterParser.toString(aParams[tInd]));
        }
        int tNdx = aTags.indexOf("TRAILER");
        if (tNdx >= 0) command.setTrailer(ParameterParser.toByteArray(aParams[tNdx]));
        int tInd = aTags.indexOf("SET");
        int iInd = aTags.indexOf("INTO");
        boolean procIO = false;
        if (tInd >= 0 || iInd >= 0) {
            procIO = true;
        }
        // Either SET or INTO switches the command to mode 5 and causes returned data to be copied
        // back after the send.
        if (procIO) command.setMode(5);
        command.setOperPurge(aTags.contains("OPERPURGE"));
        tNdx = aTags.indexOf("FMHPARM");
        if (tNdx >= 0) command.setFmhParm(ParameterParser.toString(aParams[tNdx]));
        command.setLast(aTags.contains("LAST"));

        BridgeCommandResult res = tFac.send(command);

        if (procIO) {
            // Extract return data if any.
            byte[] rObj = null;
            if (res != null) rObj = res.getData();

            // Update parameter values.
            if (tInd >= 0) aParams[tInd] = rObj;
            else if (iInd >= 0) {
                // With INTO and no returned data, the area is filled from a single zero byte
                // instead of null.
                if (rObj == null) rObj = new byte[1];
                ((IDatatype)aParams[iInd]).fromByteArray(rObj);
            }
        }
    }

    /**
     * Purges the current message, but only for a task started from a terminal. Both a missing
     * facility and a task not started from a terminal raise code 16.
     */
    public void purgeMessage
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);

        if (!tFac.getCurrentTaskInformation().isTerminalInitiatedTask())
            throw new TransactionException(16);

        TerminalBridgeFacility term = (TerminalBridgeFacility)tFac;
        term.purgeMessage();
    }

    /**
     * Builds a route command with an optional delivery time and the LDC, LIST, OPCLASS, REQID,
     * TITLE and ERRTERM options, then passes it to the terminal facility. The same
     * terminal-initiated-task check as purgeMessage applies.
     */
    public void route
        (com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
         TransactionTags aTags, Object[] aParams) {
        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);

        if (!tFac.getCurrentTaskInformation().isTerminalInitiatedTask())
            throw new TransactionException(16);

        Calendar tCal = null;
        int hours = 0;
        int mins = 0;
        int secs = 0;

        // INTERVAL and TIME values are given as hhmmss.
        int tInd = aTags.indexOf("INTERVAL");
        // INTERVAL is used first, then TIME, then separate HOURS, MINUTES and SECS. Digits are
        // split two at a time from the right, so 13045 gives 45 seconds, 30 minutes and 1 hour.
        // Digits above the sixth are dropped, so 1234567 gives 67 seconds, 45 minutes and 23
        // hours.
        if (tInd >= 0) {
            tCal = new GregorianCalendar();
            int val = ParameterParser.toInt(aParams[tInd]);
            secs = val % 100;
            val /= 100;
            mins = val % 100;
            val /= 100;
            hours = val % 100;
        } else {
            tInd = aTags.indexOf("TIME");
            if (tInd >= 0) {
                tCal = new GregorianCalendar();
                int val = ParameterParser.toInt(aParams[tInd]);
                secs = val % 100;
                val /= 100;
                mins = val % 100;
                val /= 100;
                hours = val % 100;
            } else {
                // proc records whether any separate time field was given; if none was, tCal stays
                // null and the route command gets no time.
                boolean proc = false;

                hours = 0;
                tInd = aTags.indexOf("HOURS");
                if (tInd >= 0) {
                    hours = ParameterParser.toInt(aParams[tInd]);
                    proc = true;
                }
                mins = 0;
                tInd = aTags.indexOf("MINUTES");
                if (tInd >= 0) {
                    mins = ParameterParser.toInt(aParams[tInd]);
                    proc = true;
                }
                secs = 0;
                tInd = aTags.indexOf("SECS");
                if (tInd >= 0) {
                    secs = ParameterParser.toInt(aParams[tInd]);
                    proc = true;
                }
                if (proc) tCal = new GregorianCalendar();
            }
        }

        if (tCal != null) {
            if (aTags.contains("AT")) {
                // With AT the value is an absolute clock time, so fields are set rather than
                // added; the hour is stored as given, so AT 100000 sets HOUR_OF_DAY to
                // 10. A zero field leaves the current clock value in place.
                if (hours > 0) tCal.set(Calendar.HOUR_OF_DAY, hours);
                if (mins > 0) tCal.set(Calendar.MINUTE, mins);
                if (secs > 0) tCal.set(Calendar.SECOND, secs);
            } else {
                // Without AT the values are offsets added to the current time, so INTERVAL 13045
                // means now plus 1 hour, 30 minutes and 45 seconds. Calendar carries overflow into
                // the next field, and zero fields are skipped.
                if (hours > 0) tCal.add(Calendar.HOUR_OF_DAY, hours);
                if (mins > 0) tCal.add(Calendar.MINUTE, mins);
                if (secs > 0) tCal.add(Calendar.SECOND, secs);
            }
        }

        BridgeRouteCommand command = (BridgeRouteCommand)tFac.createBridgeCommand(48);
        command.setRouteTime(tCal);
        command.setRouteTime(tCal);
        command.setNlEom(aTags.contains("NLEOM"));
        tInd = aTags.indexOf("LDC");
        if (tInd >= 0) command.setLogicalDeviceCode
            (ParameterParser.toString(aParams[tInd]));
        tInd = aTags.indexOf("LIST");
        if (tInd >= 0) command.setList(ParameterParser.toString(aParams[tInd]));
        tInd = aTags.indexOf("OPCLASS");
        if (tInd >= 0) command.setOpClass(ParameterParser.toString(aParams[tInd]));
        tInd = aTags.indexOf("REQID");
        if (tInd >= 0) command.setReqId(ParameterParser.toString(aParams[tInd]));
        tInd = aTags.indexOf("TITLE");
        if (tInd >= 0) command.setTitle(ParameterParser.toString(aParams[tInd]));
        tInd = aTags.indexOf("ERRTERM");
        if (tInd >= 0) command.setErrorTerm(ParameterParser.toString(aParams[tInd]));

        TerminalBridgeFacility term = (TerminalBridgeFacility)tFac;
        term.route(command);
    }

    /**
     * Shared body of sendMap, sendText and sendControl. It picks a command code from the tags,
     * sets the options common to all of them, then map- or text-specific ones, sends the command,
     * and writes any returned data into SET or INTO.
     */
    protected void send(com.welbenex.etp.transaction.api.TransactionEnvironment aEnv,
        TransactionTags aTags, Object[] aParams) {

        BridgeFacility tFac = aEnv.getPrincipalFacility();
        if (tFac == null) throw new TransactionException(16);

        // Determine the type of command.
        int cType = 0;
        // Tags are tested in a fixed order: MAP beats CONTROL, which beats TEXT, then PAGE, then a
        // bare FROM. MAP with MAPPINGDEV gives 3, and TEXT gives 8 with NOEDIT, 7 with MAPPED,
        // else 6. With none of these tags the call fails with code 16.
        if (aTags.contains("MAP")) {
            if (aTags.contains("MAPPINGDEV")) cType = 3;
            else cType = 2;
        } else if (aTags.contains("CONTROL")) {
            cType = 1;
        } else if (aTags.contains("TEXT")) {
            if (aTags.contains("NOEDIT")) cType = 8;
            else if (aTags.contains("MAPPED")) cType = 7;
            else cType = 6;
        } else if (aTags.contains("PAGE")) {
            cType = 4;
        } else if (aTags.contains("FROM")) {
            cType = 6;			// Assume this as default.
        } else throw new TransactionException(16);

        // The cast requires that the object created for every code be a BridgeSendControlCommand;
        // the switch below narrows it further to the map or text subtype.
        BridgeSendControlCommand command = (BridgeSendControlCommand)
            tFac.createBridgeCommand(cType);

        // Process common arguments.
        int tInd = aTags.indexOf("CURSOR");
        if (tInd >= 0) {
            // A CURSOR tag with a null parameter passes -2 instead of a position.
            if (aParams[tInd] != null) command.setCursor
                (ParameterParser.toInt(aParams[tInd]));
            else command.setCursor(-2);
        }
        // Each flag tag adds its own bit, so FREEKB with ALARM gives 0x18 (24), and with none of
        // these tags the control code is 0.
        int ctlSetting = 0;
        if (aTags.contains("PRINT")) ctlSetting |= 4;
        if (aTags.contains("FREEKB")) ctlSetting |= 8;
        if (aTags.contains("ALARM")) ctlSetting |= 0x10;
        if (aTags.contains("FRSET")) ctlSetting |= 0x20;
        command.setControlCode(ctlSetting);
        // ERASE takes priority over ERASEAUP. Within ERASE, ALTERNATE is tested before DEFAULT,
        // and plain ERASE gives 1.
        if (aTags.contains("ERASE")) {
            if (aTags.contains("ALTERNATE")) command.setErase(2);
            else if (aTags.contains("DEFAULT")) command.setErase(3);
            else command.setErase(1);
        } else if (aTags.contains("ERASEAUP")) {
            command.setErase(4);
        }
        tInd = aTags.indexOf("MSR");
        if (tInd >= 0) command.setMSR(ParameterParser.toByteArray(aParams[tInd]));
        // When LDC is given, OUTPARTN and ACTPARTN are not read at all.
        tInd = aTags.indexOf("LDC");
        if (tInd >= 0) command.setLogicalDeviceCode
            (ParameterParser.toString(aParams[tInd]));
        else {
            tInd = aTags.indexOf("OUTPARTN");
            if (tInd >= 0) command.setOutPartition(ParameterParser.toString(aParams[tInd]));
            tInd = aTags.indexOf("ACTPARTN");
            if (tInd >= 0) command.setPartitionToActivate(ParameterParser.toString(aParams[tInd]));
        }

        // Process AccumulateMode
        command.setAccumulate(aTags.contains("ACCUM"));

        // Process destination mode.
        boolean procIO = false;

        int sInd = -1;
        int iInd = -1;
        // TERMINAL takes priority over SET, INTO and PAGING; since sInd and iInd then stay -1, no
        // returned data is copied back. TERMINAL with neither WAIT nor LAST leaves the mode as
        // created.
        if (aTags.contains("TERMINAL")) {
            if (aTags.contains("WAIT")) {
                if (aTags.contains("LAST")) command.setMode(3);
                else command.setMode(1);
            } else if (aTags.contains("LAST")) {
                command.setMode(2);
            }
        } else {
            sInd = aTags.indexOf("SET");
            iInd = aTags.indexOf("INTO");
            // Either SET or INTO selects mode 5 and turns on the copy-back of returned data after
            // the send; PAGING gives mode 4 only when neither is present.
            if (sInd >= 0 || iInd >= 0) {
                command.setMode(5);
                procIO = true;
            } else if (aTags.contains("PAGING")) {
                command.setMode(4);
            }
        }

        // Process command-specific arguments.
        tInd = aTags.indexOf("REQID");
        if (tInd >= 0) command.setReqId(ParameterParser.toString(aParams[tInd]));

        // Optional parameters.

        if (aTags.contains("HONEOM")) {
            ctlSetting |= 0;
        } else if (aTags.contains("L40")) {
            ctlSetting |= 1;
        } else if (aTags.contains("L64")) {
            ctlSetting |= 2;
        } else if (aTags.contains("L80")) {
            ctlSetting |= 3;
        }

        switch (cType) {
        case 1:
            break;
        case 3:
        case 2:
            // Handle send map-specific arguments.
            BridgeSendMapCommand mc = (BridgeSendMapCommand)command;
            tInd = aTags.indexOf("MAP");
            if (tInd >= 0) {
                mc.setName(ParameterParser.toString(aParams[tInd]));
            }

            tInd = aTags.indexOf("MAPPINGDEV");
            if (tInd >= 0) {
                mc.setMappingDev(ParameterParser.toString
                    (aParams[tInd]).trim());
            }

            tInd = aTags.indexOf("MAPSET");
            if (tInd >= 0) {
                mc.setMapSet(ParameterParser.toString(aParams[tInd]));
            }

            mc.setMapOnly(aTags.contains("MAPONLY"));
            // DATAONLY is set for an explicit DATAONLY tag and also whenever ERASE is absent, so a
            // SEND MAP without ERASE is marked data-only.
            mc.setDataOnly(aTags.contains("DATAONLY") ||
                !aTags.contains("ERASE"));

            tInd = aTags.indexOf("FROM");
            if (tInd >= 0) {
                byte[] totBuf;
                int len = -1;
                int lenInd = aTags.indexOf("LENGTH");
                if (lenInd >= 0) len = ParameterParser.toInt(aParams[lenInd]);
                totBuf = ParameterParser.toByteArray(aParams[tInd]);
                if (totBuf == null) {
                    if (len < 0) len = 0;
                    totBuf = new byte[len];
                } else {
                    if (len < 0) len = totBuf.length;
                }
                // Same fitting rule as receiveMap: LENGTH wins when non-negative, shorter data is
                // padded with zero bytes and longer data is cut.
                if (totBuf.length < len) {
                    byte[] fitted = new byte[len];
                    System.arraycopy(totBuf, 0, fitted, 0, totBuf.length);
                    totBuf = fitted;
                } else if (totBuf.length > len) {
                    byte[] fitted = new byte[len];
                    System.arraycopy(totBuf, 0, fitted, 0, len);
                    totBuf = fitted;
                }
                mc.setFrom(totBuf);
                mc.setLength(len);
            }
            mc.setNlEom(aTags.contains("NLEOM"));
            tInd = aTags.indexOf("FMHPARM");
            if (tInd >= 0) mc.setFmhParm(ParameterParser.toString(aParams[tInd]));
            mc.setNoFlush(aTags.contains("NOFLUSH"));
            break;
        default:
            // Page and text commands.
            BridgeSendTextCommand tc = (BridgeSendTextCommand)command;
            tInd = aTags.indexOf("FROM");
            if (tInd >= 0) {
                String sData = ParameterParser.toString(aParams[tInd]);
                int len = -1;
                int lenInd = aTags.indexOf("LENGTH");
                if (lenInd >= 0) len = ParameterParser.toInt(aParams[lenInd]);
                if (sData == null) {
                    if (len < 0) len = 0;
                    // A null FROM becomes blanks of the requested length; the 40-space string
                    // doubles until it is long enough, so a length of 100 grows it 40, 80, 160 and
                    // then cuts it to 100.
                    String blanks = "                                        ";
                    while (blanks.length() < len) blanks += blanks;
                    sData = blanks.substring(0, len);
                } else {
                    if (len < 0) len = sData.length();
                }
                if (sData.length() < len) {
                    StringBuffer tBuffer = new StringBuffer(sData);
                    tBuffer.setLength(len);
                    sData = tBuffer.toString();
                } else if (sData.length() > len) {
                    sData = sData.substring(0, len);
                }
                tc.setFrom(sData);
                tc.setLength(len);
            }
            tc.setNlEom(aTags.contains("NLEOM"));
            tInd = aTags.indexOf("FMHPARM");
            if (tInd >= 0) tc.setFmhParm(ParameterParser.toString(aParams[tInd]));
            tInd = aTags.indexOf("HEADER");
            if (tInd >= 0) tc.setHeader(ParameterParser.toByteArray(aParams[tInd]));
            tInd = aTags.indexOf("TRAILER");
            if (tInd >= 0) tc.setTrailer(ParameterParser.toByteArray(aParams[tInd]));
            tInd = aTags.indexOf("JUSTIFY");
            // An explicit JUSTIFY value beats JUSFIRST (-1), which beats JUSLAST (-2).
            if (tInd >= 0) tc.setJustify(ParameterParser.toInt(aParams[tInd]));
            else if (aTags.contains("JUSFIRST")) tc.setJustify
                (-1);
            else if (aTags.contains("JUSLAST")) tc.setJustify
                (-2);
            break;
        }

        BridgeCommandResult res = tFac.send(command);

        // With SET the slot is replaced by the returned bytes, even when that is null; with INTO
        // and no data, the area is filled from a single zero byte.
        if (procIO) {
            // Extract return data if any.
            byte[] rObj = null;
            if (res != null) rObj = res.getData();

            // Update parameter values.
            if (sInd >= 0) aParams[sInd] = rObj;
            else if (iInd >= 0) {
                if (rObj == null) rObj = new byte[1];
                ((IDatatype)aParams[iInd]).fromByteArray(rObj);
            }
        }
    }

}
