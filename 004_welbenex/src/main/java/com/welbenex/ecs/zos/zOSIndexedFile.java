/*
 * Provides a COBOL indexed file for the runtime on z/OS, keeping each record in a key-sequenced
 * data set reached through ZFile. Setup runs in a fixed order: a declare overload first, then
 * alternateKey once for each alternate key, then endDeclare; together they set up the parallel key
 * arrays, the record buffer into and the resolved system name. open then builds the ZFile name and
 * options from that name and the open mode bits. START and keyed READ put the key at its offset in
 * a record image for ZFile.locate, READ NEXT continues from the current position, and WRITE,
 * REWRITE and DELETE check or locate the primary key first. Outcomes go through setIOStatus into
 * the FILE STATUS variable and priorErrorCode, priorCommand steers readNetwork and sequential
 * DELETE, and once settingExternalFile links another instance, most record operations are
 * forwarded to it.
 */
package com.welbenex.ecs.zos;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.IndexedFile;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;

import java.util.Arrays;

/**
 * The assignTo field read below is not declared here; it comes from idxFile.
 */
public class zOSIndexedFile extends idxFile {

    private static final String PGM = "com.welbenex.ecs.zos.zOSIndexedFile";
    private static final boolean on = true;
    private boolean isOpen = false; // otherwise, is closed
    /**
     * The raw mode bits passed to the last open, kept only for toString.
     */
    private int openIOMode;
    /**
     * These flags are derived from the mode bits in open. start and the reads need isOpenInput or
     * isOpenIO, write needs isOpenOutput or isOpenIO, and rewrite and delete need isOpenIO.
     */
    private boolean isOpenIO;
    private boolean isOpenInput;
    private boolean isOpenOutput;
    private boolean isOpenOExtend;
    private boolean isOpenIExtend;
    private boolean readable;
    private boolean writeable;
    private boolean extend;

    /**
     * Holds the positive status stored by setIOStatus, such as 23 after a missing key;
     * getPriorError hands it out negated.
     */
    private int priorErrorCode = 0;

    private enum Command {
        DECLARE,
        OPEN,
        CLOSE,
        START,
        START_NEXT,
        READ,
        READ_NEXT,
        READ_PREVIOUS,
        WRITE,
        REWRITE,
        DELETE
    }

    /**
     * The last command that completed. Most operations set it only on success, but open sets it
     * whatever the outcome. readNetwork uses it to choose between a sequential and a keyed read,
     * and sequential DELETE requires READ or READ NEXT here.
     */
    private Command priorCommand;
    /**
     * Once set by settingExternalFile, open, close, the public record operations and the prior
     * error are handed to this shared instance.
     */
    private zOSIndexedFile externalFile;
    /**
     * Set by filterFilename, either to ACON for '@' names or to the text before a colon; toString
     * reports it.
     */
    private String protocol = null;
    /**
     * remote, site and port are filled by setRemote for 'remote:' names and are shown by toString.
     */
    private boolean remote = false;
    private int port;
    private String site;
    /**
     * A second IndexedFile that init and the transaction methods forward to when it is present;
     * settingExternalFile copies it from the shared file.
     */
    private IndexedFile file = null;

    // Variables assembled from the execution environment: SELECT clause
    private Variable filenameVariable = null;
    private boolean optional;
    private int reserve;
    private Variable fileStatus;
    /**
     * 1 is SEQUENTIAL, 2 RANDOM and 4 DYNAMIC, as toString prints them; open, start, rewrite and
     * delete branch on these values.
     */
    private int accessMode;

    // Variables assembled from the execution environment: Data Labels
    private int blockFrom;
    private int blockTo;
    private boolean isRecords;              // Relevant if blockFrom or blockTo are not zero
    private int recordFrom;
    private int recordTo;
    /**
     * Sized once in declare. Every read fills this same array and returns it, so a returned record
     * is overwritten by the next read.
     */
    private byte[] into;                    // buffer for bytes
    private Variable dependingOn;
    private int newModes = 0;

    // VSAM key stuff
    private int numberOfKeys = 0;
    private String keyNameArray[] = new String[256];
    private Variable keyArray[] = new Variable[256];
    private boolean isKeyDuplicates[] = new boolean[256];

    /**
     * Computed by endDeclare. open calls contains on it, so endDeclare must run before the first
     * open.
     */
    private String filteredFilename;

    private int fileMarkerKeyOffset = 0; // the offset location of the file marker-based key (START or READ). DEFAULT is PRIMARY KEY. 0=primary, 1=AK1, 2=AK2, etc.

    Class<?> zFileClass = null;
    /**
     * Created by each successful open; every record operation goes through it.
     */
    ZFile zFile = null;

    // Filename:
    @Override
    public String getFilename() {
        // The current value of filenameVariable is preferred over assignTo, so a change to that
        // variable at run time is picked up. The result is trimmed, or null when both sources are
        // null.
        String filename = "";

        if (filenameVariable != null) {
            filename = filenameVariable.toString();
        } else {
            filename = assignTo;
        }

        if (filename != null) {
            filename = filename.trim();
        }

        return filename;
    }

    // System Filename:
    private String getFilteredFilename() {
        // Uses the same source as getFilename, untrimmed, then runs filterFilename, which also
        // sets protocol and, for remote names, remote, site and port.
        String filename = "";

        if (filenameVariable != null) {
            filename = filenameVariable.toString();
        } else {
            filename = assignTo;
        }

        return filterFilename(filename);
    }

    private String getAConnectFilename(String filename) {
        if ((filename == null) || (filename.trim().length() == 0)) {
            return null;
        }
        if (filename.trim().charAt(0) == '@') {
            return filename;
        }
        String name = RuntimeEnvironment.getGlobalParameter(filename);
        if ((name == null) || (name.trim().length() == 0)) {
            return null;
        }
        if (name.trim().charAt(0) == '@') {
            return name;
        }
        return null;
    }

    // Filesystem Filename:
    private String filterFilename(String filename) {
        // An '@' name wins outright and skips all other filtering. Otherwise 'env:' is resolved
        // first, then 'remote:', then a protocol prefix, so an environment value may itself carry
        // either prefix.
        if (filename != null) {
            filename = filename.trim();
        }

        String temp = getAConnectFilename(filename);
        if (temp != null) {
            filename = temp;
            protocol = "ACON";
        } else {
            // 'env:CUST' looks up the global parameter CUST. If it is unset, the text CUST itself
            // becomes the name.
            if (filename.startsWith("env:")) {
                String envname = filename.substring(4);

                filename = RuntimeEnvironment.getGlobalParameter(envname);

                if (filename == null) {
                    // fall back to the variable name itself
                    filename = envname;
                }
            }

            filename = filterRemote(filename);
            filename = filterProtocol(filename);

        }

        return filename;
    }

    private String filterProtocol(String filename) {
        if (filename == null) {
            return null;
        }

        // Cleared first, so a name without a prefix does not keep the protocol from an earlier
        // call.
        protocol = null;

        int index;

        index = filename.indexOf(':');
        // A colon only counts from index 2 on, so a one-letter drive such as 'C:' stays in the
        // name. 'ftp:a.b' gives protocol 'ftp' and name 'a.b', while 'ab:' gives protocol 'ab' and
        // an empty name.
        if (index >= 2) {
            protocol = filename.substring(0, index);

            if (index < (filename.length() - 1)) {
                filename = filename.substring(index + 1);
            } else {
                filename = "";
            }
        }

        return filename;
    }

    private String filterRemote(String filename) {
        if (filename == null) {
            return null;
        }

        filename = filename.trim();

        // The prefix match ignores case. 'remote:' with nothing after it returns an empty name
        // without calling setRemote, so remote is left as it was.
        if ((filename.toLowerCase()).startsWith("remote:")) {
            int index = "remote:".length();

            if (index >= filename.length()) {
                return "";
            }

            filename = filename.substring(index);

            filename = setRemote(filename);
        }

        return filename;
    }

    private String setRemote(String filename) {
        if (filename == null) {
            return null;
        }

        // if HOST: and PORT: were specified, just remove them from FILENAME and leave the filename as is.
        int index;

        // Dropping filenameVariable makes getFilename and getFilteredFilename fall back to
        // assignTo from now on.
        remote = true;
        filenameVariable = null;

        site = null;

        // Text before the first colon is the host: 'host:path:7000' gives site 'host' and leaves
        // 'path:7000'.
        index = filename.indexOf(':');
        if (index >= 0) {
            site = filename.substring(0, index);

            if (index < (filename.length() - 1)) {
                filename = filename.substring(index + 1);
            } else {
                filename = "";
            }
        }

        // Host fallback order is the code base, then the REMOTEHOST global parameter, then
        // 127.0.0.1. An exception from getCodeBase is swallowed and the next source is tried.
        if (site == null) {
            try {
                site = Utilities.getCodeBase().toString();
            } catch (Exception e) {
            }
        }

        if (site == null) {
            site = RuntimeEnvironment.getGlobalParameter("REMOTEHOST");
        }

        if (site == null) {
            site = "127.0.0.1";
        }

        // A further colon splits off the port: 'path:7000' gives port 7000 and name 'path'.
        // Integer.decode also takes forms such as 0x1B58. A missing or unparsable number keeps
        // 6584, and the colon and its text are removed in every case.
        index = filename.indexOf(':');
        port = 6584;
        if (index >= 0) {
            if (index < (filename.length() - 1)) {
                try {
                    port = Integer.decode(filename.substring(index + 1)).intValue();
                } catch (Exception ignore) {
                }
            }

            filename = filename.substring(0, index);
        }

        // adjust directory separators when the platform separator is not '/'
        if (Context.getGlobalFileCharacter() != '/') {
            // The first loop doubles each '/', turning 'a/b' into 'a//b', and steps i past both
            // slashes. The second loop then turns each platform separator into '/', so 'a\b'
            // becomes 'a/b'.
            int i = 0;

            do {
                i = filename.indexOf('/', i);

                if (i >= 0) {
                    filename = filename.substring(0, i) + '/' + filename.substring(i);
                    i += 2;
                }
            } while (i >= 0);

            i = 0;

            do {
                i = filename.indexOf(Context.getGlobalFileCharacter(), i);

                if (i >= 0) {
                    filename = filename.substring(0, i) + '/' + filename.substring(i + 1);
                    i++;
                }
            } while (i >= 0);
        }

        return filename;
    }

    @Override
    public String toString() {
        // Any RuntimeException while building the text, for example from a null entry in keyArray,
        // yields just "INDEXED FILE".
        try {
            String linesep;

            linesep = System.getProperty("line.separator");
            if (linesep == null) {
                linesep = "\n";
            }

            StringBuffer result = new StringBuffer();

            result.append("ORGANIZATION IS INDEXED").append(linesep);

            if (accessMode == 2) {
                result.append("ACCESS MODE IS RANDOM").append(linesep);
            } else if (accessMode == 4) {
                result.append("ACCESS MODE IS DYNAMIC").append(linesep);
            } else if (accessMode == 1) {
                result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
            }

            result.append((optional ? "" : "NOT-") + "OPTIONAL").append(linesep);

            if (filenameVariable != null) {
                result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString()).append("\"").append(linesep);
            } else if (file != null) {
                result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
            }

            result.append("SYSTEM FILENAME W/O PROTOCOL IS " + filteredFilename).append(linesep);

            result.append("FILE IS " + ((isOpen) ? "OPENED" : "CLOSED")).append(linesep);

            if (fileStatus != null) {
                result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").append(fileStatus.toDisplayString()).append(linesep);
            }
            // Equal sizes count as FIXED, and that includes both sizes being -1.
            if (recordFrom == recordTo) {
                result.append("RECORDING MODE IS FIXED").append(linesep);
            } else {
                result.append("RECORDING MODE IS VARIABLE").append(linesep);
            }

            if ((recordFrom != -1) || (recordTo != -1)) {
                if (recordFrom >= recordTo) {
                    result.append("RECORD CONTAINS ").append(recordFrom).append(" CHARACTERS").append(linesep);
                } else {
                    result.append("RECORD CONTAINS ").append(recordFrom).append(" TO ").append(recordTo).append(" CHARACTERS").append(linesep);
                }
            }

            if (dependingOn != null) {
                result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append(dependingOn.toInt()).append(linesep);
            }
            if ((blockFrom != 0) || (blockTo != 0)) {
                String type = null;
                if (isRecords) {
                    type = " RECORDS";
                } else {
                    type = " CHARACTERS";
                }

                if (blockFrom >= blockTo) {
                    result.append("BLOCK CONTAINS ").append(blockFrom).append(type).append(linesep);
                } else {
                    result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(type).append(linesep);
                }
            }

            result.append("PROTOCOL IS: " + protocol).append(linesep);

            if (remote) {
                result.append("IS REMOTE (HOST='" + site + "', PORT='" + port + "')").append(linesep);
            }

            result.append("OPEN INPUT/OUTPUT MODE IS: " + openIOMode).append(linesep);
            result.append((isOpenInput ? "" : "NOT ") + "OPEN INPUT").append(linesep);
            result.append((isOpenOutput ? "" : "NOT ") + "OPEN OUTPUT").append(linesep);
            result.append((isOpenIO ? "" : "NOT ") + "OPEN IO").append(linesep);
            result.append((readable ? "" : "NOT ") + "READABLE").append(linesep);
            result.append((writeable ? "" : "NOT ") + "WRITEABLE").append(linesep);
            result.append((extend ? "" : "NOT ") + "EXTEND").append(linesep);

            result.append("numberOfKeys is " + numberOfKeys).append(linesep);
            result.append("NAMES OF KEYS: ").append(linesep);
            for (int i = 0; i < numberOfKeys; i++) {
                result.append("    " + keyNameArray[i] + ((i == 0) ? ". PRIMARY KEY" : ". ALTERNATE KEY")).append(linesep);
            }

            result.append("VALUE OF KEYS: ").append(linesep);
            for (int i = 0; i < numberOfKeys; i++) {
                result.append("    " + (keyArray[i]).toText() + ((i == 0) ? ". PRIMARY KEY" : ". ALTERNATE KEY")).append(linesep);
            }

            return result.toString();
        } catch (RuntimeException t) {
            return "INDEXED FILE";
        }
    }

    @Override
    public int getFileMarkerKeyOffset() {
        // The key number chosen by the last name match in start(int,Variable) or read(V,V,i,N). It
        // is set before the locate, so it changes even when the record is not found.
        return fileMarkerKeyOffset;
    }

    @Override
    public idxFile declare(boolean optional,
                           Variable filenameVariable,
                           int reserve,
                           Variable fileStatus,
                           int accessMode,
                           Variable recordKey,
                           int blockFrom,
                           int blockTo,
                           boolean isRecords,
                           int recordFrom,
                           int recordTo,
                           Variable dependingOn,
                           int newModes)
    {
        // The declare overloads chain together: each one with newModes stores it and calls its
        // twin, and the Variable form converts to the String form that does the work.
        this.newModes = newModes;
        return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

    @Override
    public idxFile declare(boolean optional,
                           Variable filenameVariable,
                           int reserve,
                           Variable fileStatus,
                           int accessMode,
                           Variable recordKey,
                           int blockFrom,
                           int blockTo,
                           boolean isRecords,
                           int recordFrom,
                           int recordTo,
                           Variable dependingOn) {
        // filenameVariable must not be null. Its value at this moment becomes the assignTo
        // candidate, and the variable is kept so getFilename can re-read it later.
        this.filenameVariable = filenameVariable;
        String assignTo = filenameVariable.toString();
        return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

    @Override
    public idxFile declare(boolean optional,
                           String assignTo,
                           int reserve,
                           Variable fileStatus,
                           int accessMode,
                           Variable recordKey,
                           int blockFrom,
                           int blockTo,
                           boolean isRecords,
                           int recordFrom,
                           int recordTo,
                           Variable dependingOn,
                           int newModes)
    {
        this.newModes = newModes;
        return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

    @Override
    public idxFile declare(boolean optional,
                           String assignTo,
                           int reserve,
                           Variable fileStatus,
                           int accessMode,
                           Variable recordKey,
                           int blockFrom,
                           int blockTo,
                           boolean isRecords,
                           int recordFrom,
                           int recordTo,
                           Variable dependingOn) {
        this.optional = optional;
        // The first declare that supplies a name fixes assignTo; a later declare does not replace
        // it.
        if ((assignTo != null) && (this.assignTo == null)) {
            this.assignTo = assignTo;
        }
        this.reserve = reserve;
        this.fileStatus = fileStatus;
        this.accessMode = accessMode;
        // Slot 0 always holds the record key and never allows duplicates. numberOfKeys is reset to
        // 1 or 0, so a repeated declare drops the alternate keys counted before it.
        keyArray[0] = recordKey;
        isKeyDuplicates[0] = false;
        this.blockFrom = blockFrom;
        this.blockTo = blockTo;
        this.isRecords = isRecords;
        this.recordFrom = recordFrom;
        this.recordTo = recordTo;
        this.dependingOn = dependingOn;

        if (recordKey != null) {
            numberOfKeys = 1;
        } else {
            numberOfKeys = 0;
        }

        if (keyArray[0] != null) {
            keyNameArray[0] = keyArray[0].getName();
        }

        // The record buffer takes the larger of the two sizes. For example, RECORD CONTAINS 20 TO
        // 100 gives a 100-byte buffer. When both sizes are -1, the buffer is as long as the record
        // that holds the primary key.
        if ((recordFrom != -1) || (recordTo != -1)) {
            if (recordFrom >= recordTo) {
                into = new byte[recordFrom];
            } else {
                into = new byte[recordTo];
            }
        } else if (recordKey != null) {
            // Climbs to the outermost parent group and takes it as the record: a 5-byte key inside
            // an 80-byte record gives an 80-byte buffer. With both sizes -1 and no key, into is
            // not allocated.
            Variable record = recordKey;
            while (record.getParent() != null) {
                record = record.getParent();
            }
            into = new byte[record.length()];
        }

        priorCommand = Command.DECLARE;

        return this;
    }

    @Override
    public idxFile alternateKey(Variable alternateKey,
                                int duplicates) {
        // Appends at position numberOfKeys, so an alternate added after declare gets key number 1,
        // the next one 2, and so on. duplicates equal to 512 sets the flag that read checks before
        // reporting the duplicate-key status.
        keyArray[numberOfKeys] = alternateKey;
        keyNameArray[numberOfKeys] = keyArray[numberOfKeys].getName();
        isKeyDuplicates[numberOfKeys] = (duplicates == 512);

        numberOfKeys++;

        return this;
    }

    @Override
    public idxFile endDeclare() {
        // Resolves the system filename once. Later changes to filenameVariable do not alter the
        // name that open uses.
        filteredFilename = getFilteredFilename();

        return this;
    }

    @Override
    public boolean open(int mode) {
        // Forwarding returns at once, so this object's open flags stay as they were.
        if (externalFile != null) {
            return externalFile.open(mode);
        }
        openIOMode = mode;

        // Bit 1 is read, 2 is write and 4 is extend. Mode 3 gives I-O, 1 gives input, 2 gives
        // output, 6 gives output-extend and 5 gives input-extend.
        readable = (mode & 1) == 1;
        writeable = (mode & 2) == 2;
        extend = (mode & 4) == 4;
        isOpenIO = readable && writeable;
        isOpenInput = readable && !writeable;
        isOpenOutput = !readable && writeable;
        isOpenOExtend = !readable && extend;
        isOpenIExtend = readable && extend;

        String zFileName = "";
        String zFileOptions = "";

        // A name containing a dot is treated as a data set name, so 'my.data' becomes //'MY.DATA'.
        // Otherwise it is a DD name, so 'infile' becomes //DD:INFILE.
        if (filteredFilename.contains(".")) {
            zFileName = "//'"+filteredFilename.toUpperCase()+"'";
        } else {
            zFileName = "//DD:"+filteredFilename.toUpperCase();
        }

        // The checks run in this order, so the extend forms win: mode 5 gets ab+ even though
        // isOpenInput is also true. Plain output also gets ab+.
        if (isOpenIExtend) {
            zFileOptions = "ab+";
        } else if (isOpenOExtend) {
            zFileOptions = "ab";
        } else if (isOpenIO) {
            zFileOptions = "rb+";
        } else if (isOpenInput) {
            zFileOptions = "rb";
        } else if (isOpenOutput) {
            zFileOptions = "ab+";
        }

        // Options are appended in order, so sequential I-O with isRecords set gives
        // "rb+,type=record,noseek".
        if (isRecords) {
            zFileOptions += ",type=record";
        }

        if (accessMode == 1) {
            zFileOptions += ",noseek";
        }

        try {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("new ZFile(\"" + zFileName + "\",\"" + zFileOptions + "\")");
            }
            zFile = new ZFile(zFileName, zFileOptions);

            setIOStatus(0); //SUCCESS
            isOpen = true;
        } catch (NoClassDefFoundError e) {
            setIOStatus(-30);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("ZFile NoClassDefFoundError:  include ibmjzos.jar in CLASSPATH, its associated native library in LIBPATH, and only run on z/OS");
            }

            isOpenIExtend = false;
            isOpenOExtend = false;
            isOpenIO = false;
            isOpenOutput = false;
            isOpenInput = false;
            isOpen = false;
        } catch (UnsatisfiedLinkError e) {
            setIOStatus(-30);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("ZFile UnsatisfiedLinkError:  include ibmjzos.jar in CLASSPATH, its associated native library in LIBPATH, and only run on z/OS");
            }

            isOpenIExtend = false;
            isOpenOExtend = false;
            isOpenIO = false;
            isOpenOutput = false;
            isOpenInput = false;
            isOpen = false;
        } catch (ZFileException e) {
            setIOStatus(-30);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("ZFile exception: " + e.toString());
            }

            isOpenIExtend = false;
            isOpenOExtend = false;
            isOpenIO = false;
            isOpenOutput = false;
            isOpenInput = false;
            isOpen = false;
        }

        // Set even when the open failed.
        priorCommand = Command.OPEN;
        return isOpen;
    }

    @Override
    public boolean openTimeoutSeconds(int mode, Numeric timeout) {
        // mode first passes through LockFile.transformOpenMode. open is then retried every 500 ms
        // until it succeeds or the deadline passes: with 2.0 seconds, attempts start near 0, 0.5,
        // 1.0 and 1.5 s. A zero or negative timeout makes a single attempt. The status is cleared
        // before each attempt, so only the last attempt's status remains.
        mode = LockFile.transformOpenMode(mode);
        int timeoutMask = 0x2100000; // timeout flags are not passed on to open()
        mode &= ~timeoutMask;
        double seconds = timeout.toDouble();
        boolean success = false;
        long currentTime = System.currentTimeMillis();
        long finalTime = currentTime + (long) (seconds * 1000.0);
        do {
            setIOStatus(0);
            success = open(mode);
            if (!success && System.currentTimeMillis() < finalTime) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignore) {
                }
            }
        } while (!success && System.currentTimeMillis() < finalTime);
        return success;
    }

    @Override
    public boolean openTimeoutRetries(int mode, Numeric timeout) {
        // Here the timeout is a retry count, so there is one first attempt plus that many retries,
        // 500 ms apart. A value of 2 allows up to 3 attempts, and a negative value is treated as
        // 0.
        mode = LockFile.transformOpenMode(mode);
        int timeoutMask = 0x2100000; // timeout flags are not passed on to open()
        mode &= ~timeoutMask;
        int attempts = timeout.toInt();
        if (attempts < 0) {
            attempts = 0;
        }
        attempts++;
        boolean success = false;
        do {
            setIOStatus(0);
            success = open(mode);
            attempts--;
            if (!success && attempts > 0) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignore) {
                }
            }
        } while (!success && attempts > 0);
        return success;
    }

    @Override
    public boolean openTimeoutRetries(int mode) {
        // With no count, open is retried every 500 ms without limit, so this returns only once
        // open succeeds, and then always true.
        mode = LockFile.transformOpenMode(mode);
        int timeoutMask = 0x2100000; // timeout flags are not passed on to open()
        mode &= ~timeoutMask;
        boolean success = false;
        // retries until the file can be opened
        do {
            setIOStatus(0);
            success = open(mode);
            if (!success) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignore) {
                }
            }
        } while (!success);
        return success;
    }

    @Override
    public boolean close() {
        return close(0);
    }

    @Override
    public boolean close(int mode) {
        if (externalFile != null) {
            return externalFile.close(mode);
        }
        // In close, true means failure and false means success. Closing a file that is not open
        // sets status 42.
        if (!isOpen) {
            setIOStatus(-42);
            return true;
        }
        try {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.close()");
            }
            zFile.close();
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            // If ZFile.close throws, the status is 90 and isOpen stays true.
            setIOStatus(-90);
            return true;
        }
        isOpen = false;
        isOpenIO = false;
        isOpenOutput = false;
        isOpenInput = false;
        setIOStatus(0); //SUCCESS
        priorCommand = Command.CLOSE;
        return false;
    }

    // Where key number keyNumber starts in the record (the primary key leads it)
    private int keyOffsetInRecord(int keyNumber) {
        // The difference of the two key addresses. With the primary key at address 1000 and AK1 at
        // 1010, key number 1 gives 10; key number 0 always gives 0.
        return keyArray[keyNumber].getAddress() - keyArray[0].getAddress();
    }

    // A record image holding the key bytes at the key's place
    private byte[] recordImage(int keyNumber, byte[] key) {
        // Bytes before the offset stay zero. With offset 10 and a 4-byte key, the image is 14
        // bytes long and holds the key in bytes 10 to 13.
        byte[] image = new byte[keyOffsetInRecord(keyNumber) + key.length];
        System.arraycopy(key, 0, image, keyOffsetInRecord(keyNumber), key.length);
        return image;
    }

    // Locates and reads the record with the primary key of record, so that update and delrec act
    // on it; false when there is none
    private boolean readPrimaryKey(byte[] record) throws ZFileException {
        // record must begin with the primary key, since its first keyArray[0].length() bytes are
        // located with option 3, the code EC2ZFconsts gives for mode 0. The read goes into a fresh
        // buffer the size of into, so the caller's record area is untouched.
        return zFile.locate(record, 0, keyArray[0].length(), 3) && (zFile.read(new byte[into.length]) > 0);
    }

    // Maps the START/READ relation mode to the option code passed to locate()
    private int EC2ZFconsts(int mode) {
        // Worked mapping: 0 gives 3, 1 gives 5, exactly 256 gives 4, any other value with bit 256
        // set (such as 257) gives 2, and anything else (such as 2) gives 1. The exact 256 check
        // must come before the bit test.
        if (mode == 0) {
            return 3;
        } else if (mode == 1) {
            return 5;
        } else if (mode == 256) {
            return 4;
        } else if ((mode & 256) == 256) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public boolean start(int mode, Variable currentKey) {
        if (externalFile != null) {
            return externalFile.start(mode, currentKey);
        }
        String func = ".start(i,V)";
        // START needs the file open for INPUT or I-O; otherwise it sets status 47.
        if (!isOpenInput && !isOpenIO) {
            setIOStatus(-47);
            return (false);
        }

        // Only SEQUENTIAL (1) and DYNAMIC (4) access may START. RANDOM sets status 90 and logs a
        // warning.
        if ((accessMode != 1) && (accessMode != 4)) {
            setIOStatus(-90);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + fileStatus.toText() + ": ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.");
            }
            return (false);
        }

        // The key is matched by name. The matching slot is replaced by currentKey and becomes the
        // marker key for later reads. An unknown name throws instead of setting a status.
        String keyName = currentKey.getName();
        boolean keyExists = false;
        for (int i = 0; i < numberOfKeys; i++) {
            if (keyName.equals(keyNameArray[i])) {
                keyExists = true;
                keyArray[i] = currentKey;
                fileMarkerKeyOffset = i;
                break;
            }
        }
        if (!keyExists) {
            throw new RuntimeException(PGM + func + ": START KEY is invalid." + " KEY name is " + keyName + ". KEY value is " + currentKey.toText());
        }

        byte[] key = currentKey.toByteArray();
        return start(mode, fileMarkerKeyOffset, key);
    }

    /**
     * Returns false on success and true on failure. A key that is not found gives status 23. In
     * that case the result comes from isInvalidKey, not a fixed true. keyOff is the key number;
     * locate gets the key in its place in a record image.
     */
    @Override
    public synchronized boolean start(int mode, int keyOff, byte[] key) {
        boolean rclocate = true;
        // The options come from the relation mode, and the key is handed to locate at its
        // in-record offset. On failure priorCommand is left unchanged, so readNetwork will not
        // treat the next call as a continuation.
        int options = EC2ZFconsts(mode);
        try {
            rclocate = zFile.locate(recordImage(keyOff, key), keyOffsetInRecord(keyOff), key.length, options);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.locate(\"" + encode(key) + "\"," + 0 + "," + key.length + "," + options + ")=" + rclocate);
            }
            if (!rclocate)
            {
                setIOStatus(-23);
                return (isInvalidKey(-23));
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.locate(\"" + encode(key) + "\"," + 0 + "," + key.length + "," + options + ")");
            }
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            // A ZFileException is also reported as not found (status 23), but returns true
            // directly instead of asking isInvalidKey.
            setIOStatus(-23);
            return (true);
        }
        setIOStatus(0); //SUCCESS
        priorCommand = Command.START;
        return (false);
    }

    @Override
    public boolean start(String format, Variable nullKeyMap, int mode) {
        return start(mode);
    }

    @Override
    public boolean start(Variable currentKey) {
        // This is an equal-key START (mode 0). Any Throwable, including the invalid-key
        // RuntimeException, is passed to CobolException.runtimeError, and false is returned.
        try {
            return start(0, currentKey);
        } catch (Throwable t) {
            CobolException.runtimeError("Error in indexed file START.", t);
            return false;
        }
    }

    @Override
    public synchronized byte[] readNetwork(boolean seqOverride, int keyOffset, byte[] keyData, int mode, double timeout)
    {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("zOSIndexedFile.readNetwork("+seqOverride+keyOffset+",,\""+encode(keyData)+"\","+mode+","+timeout+")");
        }
        byte[] rec;
        // The read is sequential when forced or when the last successful command was START or READ
        // NEXT; otherwise it is a keyed read by keyOffset. START followed by this call reads the
        // next record, while READ followed by it does another keyed read.
        if (seqOverride || ((priorCommand == Command.START) || (priorCommand == Command.READ_NEXT))) {
            rec = readNext(mode, timeout);
        } else {
            rec = read(keyData, keyOffset, mode, timeout);
        }
        // The reply is a flag byte followed by the record: 'ABC' becomes {0,'A','B','C'} and an
        // empty read becomes {1}. Copying out of the shared buffer keeps the reply intact when the
        // next read runs.
        int len = rec.length;
        byte[] newData = new byte[len + 1];
        if (len > 0) {
            System.arraycopy(rec, 0, newData, 1, len);
        }
        // leading byte flags an empty result
        newData[0] = (byte) ((len == 0) ? 1 : 0);
        return newData;
    }

    @Override
    public synchronized byte[] readNetwork(boolean seqOverride, int keyOffset, byte[] keyData, int mode, double timeout, int direction)
    {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("zOSIndexedFile.readNetwork("+seqOverride+keyOffset+",,\""+encode(keyData)+"\","+mode+","+timeout+","+direction+")");
        }
        byte[] rec;
        // START continues in either direction. After READ NEXT only direction > 0 continues, and
        // after READ PREVIOUS only direction < 0 does; switching direction falls back to a keyed
        // read. Direction 0 after START reads next.
        if (seqOverride || ((priorCommand == Command.START)
                || ((priorCommand == Command.READ_NEXT) && direction > 0)
                || ((priorCommand == Command.READ_PREVIOUS) && direction < 0))) {
            if (direction < 0) {
                rec = readPrevious(mode, timeout);
            } else {
                rec = readNext(mode, timeout);
            }
        } else {
            rec = read(keyData, keyOffset, mode, timeout);
        }
        int len = rec.length;
        byte[] newData = new byte[len + 1];
        if (len > 0) {
            System.arraycopy(rec, 0, newData, 1, len);
        }
        // leading byte flags an empty result
        newData[0] = (byte) ((len == 0) ? 1 : 0);
        return newData;
    }

    @Override
    public boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
        if (externalFile != null) {
            return externalFile.read(intoVar, keyIs, mode, timeout);
        }
        String func = ".read(V,V,i,N)";
        Variable key = null;

        // compare with the keys
        String keyName = keyIs.getName();

        boolean keyExists = false;
        for (int i = 0; i < numberOfKeys; i++) {
            if (keyName.equals(keyNameArray[i])) {
                keyExists = true;
                keyArray[i] = keyIs;
                key = keyIs;
                fileMarkerKeyOffset = i;
                break;
            }
        }
        if (!keyExists) {
            throw new RuntimeException(PGM + func + ": READ KEY is invalid." + " KEY name is " + keyName + ". KEY value is " + keyIs.toText());
        }
        byte[] keyArr = key.toByteArray();
        double tod;
        if (timeout != null) {
            tod = timeout.toDouble();
        } else {
            tod = 0.0;
        }
        byte[] rec = read(keyArr, fileMarkerKeyOffset, mode, tod);
        // An empty result means nothing was read and the status is already set, so true is
        // returned. Otherwise the shared buffer goes to intoVar and false means success.
        if (rec.length == 0) {
            return true;
        }
        intoVar.setArgument(rec);
        return (false); //SUCCESS (boolean)
    }

    private byte[] read(byte[] keyArr, int keyOff, int mode, double timeout) {
        boolean rclocate = true;
        int lenread = 0;
        int status = 0;
        // A file not open for INPUT or I-O gets status 47 and an empty array, which every caller
        // treats as nothing read.
        if (!isOpenInput && !isOpenIO) {
            setIOStatus(-47);
            return new byte[0];
        }

        int options = EC2ZFconsts(mode);
        try {
            rclocate = zFile.locate(recordImage(keyOff, keyArr), keyOffsetInRecord(keyOff), keyArr.length, options);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.locate(\"" + encode(keyArr) + "\", 0," + keyArr.length + "," + options + ")=" + rclocate);
            }
            // A locate miss and a ZFileException both give status 23.
            if (!rclocate)
            {
                setIOStatus(-23);
                return new byte[0];
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.locate(\"" + encode(keyArr) + "\", 0," + keyArr.length + "," + options + ")=ZFileException");
            }
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            setIOStatus(-23);
            return new byte[0];
        }

        try {
            lenread = zFile.read(into);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.read(into)=" + lenread + ",\"" + encode(into) + "\" <length=" + into.length + ">");
            }
            // a key with duplicates answers 02 where the next record has the same key; the look leaves the position
            if (isKeyDuplicates[keyOff] && (lenread > 0)) {
                // The current position is saved, the next record is read into a scratch buffer,
                // and only the key's byte range is compared; with the key at offset 10 and 4 bytes
                // long, bytes 10 to 13 are compared. The position is restored either way, so the
                // next READ NEXT still returns that record.
                byte[] pos = zFile.getPos(), next = new byte[into.length];
                int at = keyOffsetInRecord(keyOff), end = at + keyArr.length;
                if ((zFile.read(next) > 0) && Arrays.equals(into, at, end, next, at, end)) {
                    status = FileConstants.ERROR_OK_DUP_KEY;
                }
                zFile.setPos(pos);
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.read()=ZFileException");
            }
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            setIOStatus(-23);
            return new byte[0];
        }
        // A read of zero or fewer bytes counts as not found (status 23).
        if (lenread <= 0) {
            setIOStatus(-23);
            return new byte[0];
        }
        setIOStatus(status); //SUCCESS
        priorCommand = Command.READ;

        // The shared buffer itself is returned, not a copy.
        return into;
    }

    @Override
    public boolean read(Variable intoVar, Variable keyIs) {
        // This is an equal-key read (mode 0) with no timeout.
        return read(intoVar, keyIs, 0, null);
    }

    @Override
    public boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
        // SEQUENTIAL access reads the next record; the other modes do a keyed read on the primary
        // key.
        if (accessMode == 1) {
            return readNext(intoVar, mode, timeout);
        }
        return read(intoVar, mode, timeout);
    }

    @Override
    public boolean read(Variable intoVar, int mode, Numeric timeout) {
        // The current value of the primary key variable is the value searched for.
        Variable key = keyArray[0];
        return read(intoVar, key, mode, timeout);
    }

    @Override
    public boolean read(Variable intoVar) {
        return read(intoVar, 0, null);
    }


    @Override
    public boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
        return readNext(intoVar, mode, timeout);
    }

    /**
     * Like read(V,V,...), this returns false on success and true when nothing was read.
     */
    @Override
    public boolean readNext(Variable intoVar, int mode, Numeric timeout) {
        if (externalFile != null) {
            return externalFile.readNext(intoVar, mode, timeout);
        }
        double tod;
        if (timeout != null) {
            tod = timeout.toDouble();
        } else {
            tod = 0.0;
        }
        byte[] rec = readNext(mode, tod);
        if (rec.length == 0) {
            return true;
        }

        // into is the same array that readNext just returned.
        intoVar.setArgument(into);
        return (false); //SUCCESS (boolean)
    }

    private byte[] readNext(int mode, double timeout) {
        int lenread = 0;
        if (!isOpenInput && !isOpenIO) {
            setIOStatus(-47);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("File Status=-47: READ NEXT requires file be OPENed as INPUT or IO.");
            }

            return new byte[0];
        }

        try {
            // The read continues from the position left by the last locate or read, so a START or
            // keyed READ decides where a browse begins.
            lenread = zFile.read(into);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.read(into)=" + lenread + ",\"" + encode(into) + "\" <length=" + into.length + ">");
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            setIOStatus(-10);
            return new byte[0];
        }
        // A failed or empty read is taken as end of file, status 10, which useAtEnd reports.
        if (lenread <= 0) {
            setIOStatus(-10);
            return new byte[0];
        }

        setIOStatus(0); //SUCCESS
        priorCommand = Command.READ_NEXT;
        return into;
    }

    @Override
    public boolean readNext(Variable intoVar) {
        return readNext(intoVar, 0, null);
    }

    @Override
    public boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
        if (externalFile != null) {
            return externalFile.readPrevious(intoVar, mode, timeout);
        }
        double tod;
        if (timeout != null) {
            tod = timeout.toDouble();
        } else {
            tod = 0.0;
        }
        byte[] rec = readPrevious(mode, tod);
        if (rec.length == 0) {
            return true;
        }

        intoVar.setArgument(into);
        return false;
    }

    private byte[] readPrevious(int mode, double timeout) {
        int lenread = 0;
        // Uses the same checks and statuses as readNext: 47 when not open for input, 10 when
        // nothing is read. Success records READ_PREVIOUS, which lets readNetwork continue a browse
        // with direction < 0.
        if (!isOpenInput && !isOpenIO) {
            setIOStatus(-47);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("File Status=-47: READ NEXT requires file be OPENed as INPUT or IO.");
            }
            return new byte[0];
        }

        try {
            lenread = zFile.read(into);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.read(into <length=" + into.length + ">)=" + lenread);
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            setIOStatus(-10);
            return new byte[0];
        }
        if (lenread <= 0) {
            setIOStatus(-10);
            return new byte[0];
        }

        setIOStatus(0); //SUCCESS
        priorCommand = Command.READ_PREVIOUS;
        return into;
    }

    @Override
    public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout) {
        // The whole byte image of fromVar is written, so its length is the record length.
        byte[] rec = fromVar.toByteArray();
        return write(rec, 0, rec.length);
    }

    @Override
    public synchronized boolean writeNetwork(boolean seqOverride, int dependingOnLength, byte[] data, int mode, double timeout) {
        // A length of zero or less means the whole array; 100 bytes of data with length 60 writes
        // the first 60.
        if (dependingOnLength <= 0) {
            dependingOnLength = data.length;
        }
        return write(data, 0, dependingOnLength);
    }

    @Override
    public boolean write(Variable fromVar) {
        byte[] rec = fromVar.toByteArray();
        return write(rec, 0, rec.length);
    }

    private boolean write(byte[] record, int off, int len) {
        if (externalFile != null) {
            return externalFile.write(record, off, len);
        }
        // WRITE needs the file open for OUTPUT or I-O; otherwise it sets status 48.
        if (!isOpenOutput && !isOpenIO) {
            setIOStatus(-48);
            return false;
        }

        try {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.write(\"" + encode(record) + "\"," + off + "," + len + ")");
            }
            // a key-sequenced data set holds one record for each primary key; the check leaves the position
            byte[] pos = zFile.getPos();
            // The primary key is taken from the first keyArray[0].length() bytes starting at off,
            // so the record must lead with that key. If key 'K001' already exists, the call sets
            // the duplicate-key write status, returns true and writes nothing.
            boolean twin = zFile.locate(record, off, keyArray[0].length(), 3);
            zFile.setPos(pos);
            if (twin) {
                setIOStatus(FileConstants.ERROR_INVALID_KEY_WRITE_DUPLICATE);
                return true;
            }
            zFile.write(record, off, len);
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            // A ZFileException from either the check or the write gives status 90.
            setIOStatus(-90);
            return true;
        }
        setIOStatus(0); //SUCCESS
        priorCommand = Command.WRITE;

        return false; // false on success, true on failure
    }

    @Override
    public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout) {
        return rewrite(fromVar, mode, timeout);
    }

    @Override
    public synchronized boolean rewriteNetwork(int dependingOnLength, byte[] data, int mode, double timeout) {
        // As in writeNetwork, a length of zero or less means the whole data array.
        if (dependingOnLength <= 0) {
            dependingOnLength = data.length;
        }
        return rewrite(dependingOnLength, data);
    }

    @Override
    public boolean rewrite(Variable fromVar) {
        byte[] record = fromVar.toByteArray();
        return rewrite(record.length, record);
    }

    private boolean rewrite(int len, byte[] record)
    {
        if (externalFile != null) {
            return externalFile.rewrite(len, record);
        }
        // Only an I-O open allows REWRITE; any other open sets status 49.
        if (!isOpenIO) {
            setIOStatus(-49);
            return (false);
        }
        try {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.update(\"" + encode(record) + "\",0," + len + ")");
            }
            // random and dynamic access rewrite the record with the primary key of the record, and
            // leave the position of a browse
            byte[] pos = zFile.getPos();
            // Sequential access updates the record last read at the current position. The other
            // modes first find the record whose primary key leads record; if there is none, the
            // position is restored, the status is 23 and true is returned.
            if ((accessMode != 1) && !readPrimaryKey(record)) {
                zFile.setPos(pos);
                setIOStatus(-23);
                return true;
            }
            // The update always takes len bytes starting at byte 0 of record.
            zFile.update(record, 0, len);
            if (accessMode != 1) {
                zFile.setPos(pos);
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            // Any ZFileException, from finding the record or from the update, is reported as
            // status 23.
            setIOStatus(-23);
            return true;
        }
        setIOStatus(0); //SUCCESS
        priorCommand = Command.REWRITE;
        return false; // false on success, true on failure
    }

    /**
     * Returns false on success. Under SEQUENTIAL access, the previous command must be a READ or
     * READ NEXT, and an error left by it also blocks the delete, with status 23.
     */
    @Override
    public boolean delete()
    {
        if (externalFile != null) {
            return externalFile.delete();
        }
        // Only an I-O open allows DELETE; any other open sets status 49 and returns true.
        if (!isOpenIO) {
            setIOStatus(-49);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + fileStatus.toText() + ". Record cannot be deleted. File must be OPENed for I-O.");
            }
            return (true);
        }
        if ((accessMode == 1) && (priorCommand != Command.READ) && (priorCommand != Command.READ_NEXT)) {
            setIOStatus(-43);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + fileStatus.toText() + ". Record cannot be deleted. Previous access to file must be successful 'READ'.");
            }
            return (true);
        }

        // isOK accepts statuses 0 to 9, so a READ that ended with 02 still allows the delete,
        // while 10 or 23 blocks it.
        if ((accessMode == 1) && !isOK()) {
            setIOStatus(-23);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + fileStatus.toText() + ". Record cannot be deleted. No record found to be deleted. ");
            }
            return (true);
        }
        try {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("ZFile.delrec()");
            }
            // random and dynamic access delete the record with the primary key in the record area,
            // and leave the position of a browse
            byte[] pos = zFile.getPos();
            // The target is found from the current bytes of the primary key variable placed at
            // offset 0, so the record area must already hold the key.
            if ((accessMode != 1) && !readPrimaryKey(recordImage(0, keyArray[0].toByteArray()))) {
                zFile.setPos(pos);
                setIOStatus(-23);
                return true;
            }
            // delrec removes the record made current by the last read or by readPrimaryKey.
            zFile.delrec();
            if (accessMode != 1) {
                zFile.setPos(pos);
            }
        } catch (ZFileException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("" + e);
            }
            // A ZFileException is reported as status 23.
            setIOStatus(-23);
            return true;
        }
        setIOStatus(0); //SUCCESS

        priorCommand = Command.DELETE;
        return (false);
    }

    ///////////  end record API methods  ///////////

    @Override
    public void init() {
        // RuntimeExceptions from the linked IndexedFile are swallowed, so finalize goes on to
        // super.finalize.
        try {
            if (file != null) {
                file.init();
            }
        } catch (RuntimeException ignore) {
        }
    }

    ///////////  begin implementation methods  ///////////
    @Override
    public int priorError() {
        return getPriorError();
    }

    @Override
    public final int getPriorError() {
        // The stored code is positive after setIOStatus, so stored 23 returns -23. A negative
        // value stored through setPriorError is returned as it is.
        if (externalFile != null) {
            return externalFile.getPriorError();
        }
        if (priorErrorCode > 0) {
            return -priorErrorCode;
        }
        return priorErrorCode;
    }

    @Override
    public final void setPriorError(int priorError) {
        // Unlike most forwarding here, this does not return after forwarding, so this object's own
        // field is set too.
        if (externalFile != null) {
            externalFile.setPriorError(priorError);
        }
        this.priorErrorCode = priorError;
    }

    @Override
    public final int setIOStatus(int status) {
        char[] smallChar = {'0', '0'};

        // a READ after the end-of-file status answers 46, and so does every READ after that
        if ((status == FileConstants.ERROR_EOF) && ((priorErrorCode == -FileConstants.ERROR_EOF) || (priorErrorCode == -FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED))) {
            status = FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED;
        }
        // A negative input is a status code, so -23 becomes 23. Zero or positive input becomes 0,
        // so setIOStatus(5) clears the status.
        if (status < 0) {
            status = -status;
        } else {
            status = 0;
        }
        if (status == 9) {
            status = 0;
        } // treated as 00
        setPriorError(status);
        // A one-digit status goes in as two characters, 4 becoming "04"; 23 is moved as a number,
        // and 0 fills the variable with zeros. Without a FILE STATUS variable only priorErrorCode
        // changes.
        if (fileStatus != null) {
            if (status == 0) {
                fileStatus.moveZeroes();
            } else if (status < 10) {
                smallChar[1] = (char) (status + '0');  ///"0", "1", "2", ...
                fileStatus.move(smallChar);
            } else {
                fileStatus.move(status);
            }
        }
        return status;
    }

    @Override
    public final int setIOStatus(String x) {
        // "23" gives 23 and "0x17" also gives 23. Unparsable text counts as 0 and so clears the
        // status.
        int status = 0;
        try {
            status = Integer.decode(x).intValue();
        } catch (Exception ignore) {
        }
        return setIOStatus(-status);
    }

    @Override
    public int iostatus(int status) {
        return setIOStatus(status);
    }

    @Override
    public int iostatus(String x) {
        return setIOStatus(x);
    }

    @Override
    public boolean isOK() {
        // True for statuses 0 to 9, that is getPriorError from -9 to 9.
        int priorErrorCode = getPriorError();
        return (priorErrorCode > -10) && (priorErrorCode < 10);
    }

    @Override
    public boolean useException() {
        // True when the absolute status is 10 or more, which also takes in the end-of-file
        // statuses 10 and 14 that useAtEnd reports.
        int priorErrorCode = getPriorError();
        if (priorErrorCode < 0) {
            priorErrorCode = -priorErrorCode;
        }
        return priorErrorCode >= 10;
    }

    @Override
    public int useException(int specific, int input, int output, int io, int extend) {
        // Returns specific when it is non-negative; otherwise it picks by open mode, checking
        // isInput, isOutput, isIO and isExtend in that order. It returns -1 when there is no error
        // or no mode matches.
        if (useException()) // call the standard logic
        {
            if (specific >= 0) {
                return specific;
            } else if (isInput()) {
                return input;
            } else if (isOutput()) {
                return output;
            } else if (isIO()) {
                return io;
            } else if (isExtend()) {
                return extend;
            }
        }
        return -1;
    }

    @Override
    public int useException(int specific) {
        // specific is returned even when it is negative, unlike useAtEnd(int), which gives -1
        // then.
        if (useException()) {
            return specific;
        }
        return -1;
    }

    @Override
    public boolean useAtEnd() {
        // Statuses 10 and 14 are accepted with either sign, since setPriorError can store either.
        int priorErrorCode = getPriorError();
        return (priorErrorCode == -10) || (priorErrorCode == 10) || (priorErrorCode == -14) || (priorErrorCode == 14);
    }

    @Override
    public int useAtEnd(int specific, int input, int output, int io, int extend) {
        if (useAtEnd()) // call the standard logic
        {
            if (specific >= 0) {
                return specific;
            } else if (isInput()) {
                return input;
            } else if (isOutput()) {
                return output;
            } else if (isIO()) {
                return io;
            } else if (isExtend()) {
                return extend;
            }
        }
        return -1;
    }

    @Override
    public int useAtEnd(int specific) {
        // A negative specific yields -1 even when an end-of-file status is present.
        if (useAtEnd()) {
            if (specific >= 0) {
                return specific;
            }
        }
        return -1;
    }

    ///////////  optional inteface methods  ///////////
    @Override
    public Numeric getLinageCounter() {
        // Every call returns a new Numeric holding 1.
        return new Numeric(1);
    }

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public void finalize() throws Throwable {
        // Runs init on the linked IndexedFile before the object is finalized.
        init();
        super.finalize();
    }

    /**
     * When the context returns another zOSIndexedFile under this name, that file is shared: open,
     * close, the record operations and the status go to it. A null result, a different type, or
     * this same object leaves the file as it is.
     */
    @Override
    public idxFile settingExternalFile(Context context, String name) {
        // null means that it is not an external file
        Object copy = context.getExternalFile(this, name);
        if (copy == null) {
            return this;
        }
        if (!(copy instanceof zOSIndexedFile)) {
            return this;
        }
        if (copy == this) {
            return this; // localFile
        }

        // file is copied as well, so init and the transaction methods act on the shared file's
        // IndexedFile.
        externalFile = (zOSIndexedFile) copy;
        file = externalFile.file;
        return this;
    }

    ///////////  Transaction Implementation  ///////////
    @Override
    public boolean supportsTransactions() {
        // With no IndexedFile, this gives false, and begin, commit, rollback and recover then all
        // return false.
        if (file != null) {
            return file.supportsTransactions();
        } else {
            return false;
        }
    }

    @Override
    public boolean begin() {
        if (supportsTransactions()) {
            return file.begin();
        } else {
            return false;
        }
    }

    @Override
    public boolean commit() {
        if (supportsTransactions()) {
            return file.commit();
        } else {
            return false;
        }
    }

    @Override
    public boolean rollback() {
        if (supportsTransactions()) {
            return file.rollback();
        } else {
            return false;
        }
    }

    @Override
    public boolean recover() {
        if (supportsTransactions()) {
            return file.recover();
        } else {
            return false;
        }
    }

    @Override
    public idxFile setPassword(Variable identifier) {
        // The identifier is accepted and not stored; this is returned for chaining.
        return this;
    }

    public static String encode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Bytes 32 to 126 are kept and all others become '.'. Java bytes are signed, so values
            // 128 to 255 are negative and also become '.'. For example, {65,0,66} gives "A.B".
            if ((b[i] >= 32) && (b[i] <= 126)) {
                sb.append((char) b[i]);
            } else {
                sb.append(".");
            }
        }
        return sb.toString();
    }

}
