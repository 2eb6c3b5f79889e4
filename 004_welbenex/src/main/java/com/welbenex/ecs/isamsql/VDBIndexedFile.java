/*
 * Adapts the program's indexed-file interface (idxFile) to a VDB helper that keeps the declared
 * keys, access mode, open state, file status and read cursor, and reaches its data through a
 * java.sql.Connection. A file is set up by calling declare once, then alternateKey for each extra
 * key, then endDeclare, which sorts the keys and runs VDB.initFile. Only after that are open,
 * start, read, write, rewrite, delete and close meaningful. The overloads that take a format or
 * null maps drop those arguments and forward to a core method. Most I/O methods return true on
 * error and false on success, and leave the numeric status in the VDB object, where isOK,
 * useException and useAtEnd read it back.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.IndexedFile;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import com.welbenex.ecs.exec.idxFile;

import java.sql.Connection;

/**
 * Every operation goes through the single VDB instance held here; the IndexedFile reference is
 * only used for marker offsets, init and transactions.
 */
public class VDBIndexedFile extends idxFile {

    /**
     * Holds all declaration data, key arrays, status and cursor state; each instance owns one, so
     * clones do not share cursors through the constructor.
     */
    private VDB vdb = null;
    /**
     * Set only by settingExternalFile when the Context yields a different VDBIndexedFile; its
     * presence is what toString reports as EXTERNAL.
     */
    private VDBIndexedFile externalFile = null;
    /**
     * Taken from the external file when linked; stays null otherwise, and endDeclare sets it to
     * null when VDB initialisation fails.
     */
    private IndexedFile file = null;

    public VDBIndexedFile() {
        // Each new instance starts with a fresh VDB, with no keys and no connection until declare
        // and setConnection run.
        vdb = new VDB("VDBIndexedFile");
    }
    // These below are for clone and external file

    public VDBIndexedFile(VDBIndexedFile cpy) {
        // The clone gets a VDB built by VDB's copy constructor, while the external link and the
        // IndexedFile reference are the same objects as in the source.
        vdb = new VDB(cpy.vdb);
        externalFile = cpy.externalFile;
        file = cpy.file;
    }

    @Override
    public VDBIndexedFile clone() {
        return new VDBIndexedFile(this);
    }

    @Override
    public String toString() {
        try {
            // Falls back to a newline so the description still has line breaks when the property
            // is absent.
            String linesep = System.getProperty("line.separator");
            if (linesep == null) {
                linesep = "\n";
            }
            StringBuffer result = new StringBuffer();

            result.append("VDBIndexedFile instance").append(linesep);
            result.append("PROTOCOL IS VDB (KSDS)").append(linesep);
            result.append("ORGANIZATION IS INDEXED").append(linesep);
            result.append(vdb.toDesc());
            // The ASSIGN line appears only when an IndexedFile is linked, since getFilename is
            // otherwise not consulted.
            if (file != null) {
                result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
            }

            result.append(externalFile != null ? "" : "NOT-").append("EXTERNAL").append(linesep);

            return result.toString();
        } catch (RuntimeException t) {
            return "INDEXED FILE";
        }
    }

    @Override
    public synchronized int getFileMarkerKeyOffset() {
        // -1 signals that no IndexedFile is linked, so there is no marker key offset to report.
        if (file == null) {
            return -1;
        } else {
            return file.getFileMarkerKeyOffset();
        }
    }

    @Override
    public idxFile setIdxFormat(int format) {
        // Only stores the format in VDB; returns this so it can be chained with declare calls.
        vdb.idxFormat = format;
        return this;
    }

    @Override
    public synchronized idxFile declare(boolean optional, Variable filenameVariable,
            int reserve, Variable fileStatus, int accessMode, Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords,
            int recordFrom, int recordTo, Variable dependingOn,
            int newModes) {
        // The newModes argument is dropped; declaration behaves the same as the overload without
        // it.
        return declare(optional, filenameVariable,
                reserve, fileStatus, accessMode, recordKey,
                blockFrom, blockTo, isRecords,
                recordFrom, recordTo, dependingOn);
    }

    @Override
    public synchronized idxFile declare(boolean optional, Variable filenameVariable,
            int reserve, Variable fileStatus, int accessMode, Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords,
            int recordFrom, int recordTo, Variable dependingOn) {
        // The filename variable is kept in VDB, and its current text becomes the assign name
        // passed to the string-based declare.
        vdb.filenameVariable = filenameVariable;
        String assignTo = filenameVariable.toString();
        return declare(optional, assignTo,
                reserve, fileStatus, accessMode, recordKey,
                blockFrom, blockTo, isRecords,
                recordFrom, recordTo, dependingOn);
    }

    @Override
    public synchronized idxFile declare(boolean optional, String assignTo,
            int reserve, Variable fileStatus, int accessMode, Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords,
            int recordFrom, int recordTo, Variable dependingOn,
            int newModes) {
        // newModes is ignored here as well.
        return declare(optional, assignTo,
                reserve, fileStatus, accessMode, recordKey,
                blockFrom, blockTo, isRecords,
                recordFrom, recordTo, dependingOn);
    }

    @Override
    public synchronized idxFile declare(boolean optional, String assignTo,
            int reserve, Variable fileStatus, int accessMode, Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords,
            int recordFrom, int recordTo, Variable dependingOn) {
        final String func = ".declare()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("Assign To ").append(assignTo).append(". ").toString());
        }
        // Core declaration; it resets the key count, so a repeated declare starts key collection
        // over.
        vdb.fileType = VDB.FILETYPE.INDEXED;
        vdb.optional = optional;
        // The alias is applied only when a name is given and either the VDB copy or the inherited
        // field is still unset; both are then set to the same aliased name.
        if ((assignTo != null) && ((vdb.assignTo == null) || (this.assignTo == null))) {
            this.assignTo = vdb.assignTo = aliasFilename(assignTo, true);
        }
        vdb.fileStatus = fileStatus;
        // Maps the numeric access mode: 1 gives SEQUENTIAL, 2 RANDOM, 4 DYNAMIC; any other value,
        // for example 3 or 0, gives UNKNOWN, which start later rejects.
        if (accessMode == 1) {
            vdb.accessMode = VDB.ACCESSMODE.SEQUENTIAL;
        } else if (accessMode == 2) {
            vdb.accessMode = VDB.ACCESSMODE.RANDOM;
        } else if (accessMode == 4) {
            vdb.accessMode = VDB.ACCESSMODE.DYNAMIC;
        } else {
            vdb.accessMode = VDB.ACCESSMODE.UNKNOWN;
        }
        vdb.primaryKeyColumn = vdb.getIdxName(recordKey);
        // Slot 0 is the primary key slot and is marked as never allowing duplicates.
        vdb.isKeyDuplicates[0] = false;
        vdb.blockFrom = blockFrom;
        vdb.blockTo = blockTo;
        vdb.isRecords = isRecords;
        vdb.recordFrom = recordFrom;
        vdb.recordTo = recordTo;
        vdb.dependingOn = dependingOn;
        // dependingOn is stored both in VDB and in the inherited field so both layers see the same
        // variable.
        this.dependingOn = dependingOn;
        // The record key counts only if it is a VariableList or has a positive size; then it
        // occupies slot 0 and the count is 1. Otherwise the count is 0, so the first alternateKey
        // call fills slot 0.
        if ((recordKey != null) && ((recordKey instanceof VariableList) || (recordKey.getSize() > 0))) {
            vdb.keyArray[0] = recordKey;
            vdb.numberOfKeys = 1;
            vdb.keyNameArray[0] = vdb.getIdxName(recordKey);
        } else {
            vdb.numberOfKeys = 0;
        }
        return this;
    }

    @Override
    public synchronized idxFile alternateKey(Variable alternateKey, int duplicates) {
        // Appends at the next free slot; with a record key declared, the first alternate key goes
        // to slot 1 and the count becomes 2.
        vdb.keyArray[vdb.numberOfKeys] = alternateKey;
        vdb.keyNameArray[vdb.numberOfKeys] = vdb.getIdxName(alternateKey);
        // Only a duplicates value of exactly 512 marks the key as allowing duplicates; every other
        // value marks it unique.
        vdb.isKeyDuplicates[vdb.numberOfKeys] = (duplicates == 512);
        vdb.numberOfKeys++;
        return this;
    }

    @Override
    public synchronized idxFile endDeclare() {
        // Must run after all alternateKey calls: keys are sorted first, then the filtered filename
        // is computed, then the file is initialised.
        vdb.sortKeys();
        vdb.filteredFilename = vdb.getFilteredFilename();
        if (!vdb.initFile()) {
            // On initialisation failure the IndexedFile link is dropped and, when a status
            // variable was declared, -92 is moved into it.
            file = null;
            if (vdb.fileStatus != null) {
                vdb.fileStatus.move(-92);
            }
        }

        return this;
    }

    @Override
    public synchronized boolean isOK() {
        int priorErrorCode = vdb.getPriorError();
        // Any prior error from -9 to 9 counts as OK; for example 0 or 9 gives true, while -10 or
        // 23 gives false.
        return ((priorErrorCode > -10) && (priorErrorCode < 10));
    }

    public void swap(Variable older, Variable newer) {
        vdb.swap(older, newer);
    }

    /**
     * A non-null connection marks transactions as controlled outside this file; passing null
     * clears both the connection and that flag.
     */
    public void setConnection(Connection sqlConnection) {
        final String func = ".setConnection()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.fine(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("Setting existing ").append(VDB.toString(sqlConnection)).toString());
        }
        vdb.conn = sqlConnection;
        vdb.ETPcontrolledConnection = (sqlConnection != null); // Transactions under ETP control
    }

    @Override
    public synchronized boolean open(int mode) throws RuntimeException {
        final String func = ".open()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        // Open-mode handling and status reporting are entirely up to VDB.open; its result is
        // returned unchanged.
        return vdb.open(mode);
    }

    @Override
    public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
        final String func = ".openTimeoutSeconds()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        return vdb.openTimeoutSeconds(mode, timeout);
    }

    @Override
    public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
        final String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        return vdb.openTimeoutRetries(mode, timeout);
    }

    @Override
    public synchronized boolean openTimeoutRetries(int mode) {
        final String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        return vdb.openTimeoutRetries(mode);
    }

    @Override
    public synchronized boolean close() {
        // A plain close is close with mode 0.
        return close(0);
    }

    @Override
    public synchronized boolean close(int mode) {
        final String func = ".close()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        return vdb.close(mode);
    }

    @Override
    public boolean deleteFile() {
        final String func = ".deleteFile()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        return vdb.deleteFile();
    }

    @Override
    public synchronized boolean start(String format, Variable nullKeyMap,
            int mode, int keyOffset, byte[] replacementData) {
        // Format and null key map are ignored; the inherited start overloads do the work.
        return start(mode, keyOffset, replacementData);
    }

    @Override
    public synchronized boolean start(String format, Variable nullKeyMap,
            int mode, int keyOffset) {
        return start(mode, keyOffset);
    }

    @Override
    public synchronized boolean start(String format, Variable nullKeyMap,
            int mode, Variable currentKey) {
        return start(mode, currentKey);
    }

    @Override
    public synchronized boolean start(int mode, Variable currentKey) {
        final String func = ".start()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        // START is allowed only for SEQUENTIAL or DYNAMIC access; RANDOM and UNKNOWN set status
        // -90 and ERROR read state and return true, meaning error.
        if ((vdb.accessMode != VDB.ACCESSMODE.SEQUENTIAL) && (vdb.accessMode != VDB.ACCESSMODE.DYNAMIC)) {
            setIOStatus(-90);
            vdb.readState = VDB.READSTATE.ERROR;
            VDB.Logit("file status="
                    + ((vdb.fileStatus == null) ? "ERROR_OTHER" : vdb.fileStatus.toText())
                    + " ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.",
                    ".start()");
            return true;
        }
        // Any open result set is closed and the read state reset before repositioning; the return
        // value of end is not checked, so positioning is attempted even if end reported -47.
        end();	// close the resultset if it's open
        // Positions on the key with the given mode, then advances once so the cursor already holds
        // the first qualifying record.
        int fileStatus = vdb.startNextPrev(currentKey, mode);
        if (fileStatus > -10) {
            fileStatus = vdb.advanceAndRetrieveData(true);
            // After advancing, any status other than 0 or -23 is replaced by 0 and stored; for
            // example an advance result of -10 becomes 0 and start succeeds, while -23 is kept and
            // start returns true.
            if ((fileStatus != 0) && (fileStatus != -23)) {
                fileStatus = 0;
                vdb.setIOStatus(fileStatus);
            }
        }
        // True, meaning error, only for statuses of -10 or below.
        return (fileStatus <= -10);
    }

    /**
     * Discards the current result set so the next start or read begins a new query.
     */
    public synchronized boolean end() {
        final String func = ".end()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }
        // Because && binds tighter than ||, this reads as vdb being null or the file being open
        // neither for INPUT nor for I-O.
        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_INPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-47); // File is closed or not readable
            vdb.readState = VDB.READSTATE.ERROR;
            return true;
        }
        vdb.closeResultSet();
        // Back to OPEN, the state that start and the read methods expect before a new positioning.
        vdb.readState = VDB.READSTATE.OPEN;

        return false;
    }

    @Override
    public synchronized boolean start(String format, Variable nullKeyMap,
            int mode) {
        return start(mode);
    }

    @Override
    public synchronized boolean start(String format, Variable nullKeyMap,
            Variable currentKey) {
        return start(currentKey);
    }

    @Override
    public synchronized boolean start(Variable currentKey) {
        try {
            // Starts with mode 0; any Throwable is reported through CobolException.runtimeError,
            // and false is returned if that call returns.
            return start(0, currentKey);
        } catch (Throwable t) {
            CobolException.runtimeError("Error in indexed file START.", t);
            return false;
        }
    }

    @Override
    public synchronized byte[] readNetwork(boolean seqOverride, int keyOffset,
            byte[] keyData, int mode, double timeout) {
        // Forwards to the inherited overload with a final argument of 1.
        return readNetwork(seqOverride, keyOffset, keyData, mode, timeout, 1);
    }

    @Override
    public synchronized boolean read(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
        return read(intoVar, keyIs, mode, timeout);
    }

    @Override
    public boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
        final String func = ".read()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_INPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-47); // File is closed or not readable
            vdb.readState = VDB.READSTATE.ERROR;
            return true;
        }

        // Without a key, RANDOM access is an error (status -47, logged and passed to
        // LogAndThrowException with false); other modes fall back to readNext with the timeout
        // dropped.
        if (keyIs == null) {
            if (vdb.accessMode == VDB.ACCESSMODE.RANDOM) {
                vdb.readState = VDB.READSTATE.ERROR;
                vdb.setIOStatus(-47); // File is closed or not readable
                VDB.LogAndThrowException(VDB.PGM + func + ": " + "READ KEY required for Random Access mode.", false);
                return true;
            } else {
                return readNext(intoVar, mode, null);
            }
        }
        // Both branches set mode to 0, so the positioning below always uses mode 0 whatever the
        // caller passed.
        if (mode == 2097152) {
            mode = 0;
        } else {
            mode = 0;
        }

        // Positions on the key and fetches the record; a status of -10 or below returns true
        // without touching intoVar or the read state.
        int fileStatus = vdb.startNextPrev(keyIs, mode);
        if (fileStatus > -10) {
            fileStatus = vdb.advanceAndRetrieveData(true);
        }
        if (fileStatus <= -10) {
            return true;	// abort on error
        }
        // On success the record is copied into intoVar, the declared key variables are refreshed
        // from keyIs, and the state becomes READRAND.
        vdb.updateIntoVarAndLen(intoVar);
        vdb.updateDeclaredKeys(keyIs);

        vdb.readState = VDB.READSTATE.READRAND;
        return false;
    }

    @Override
    public synchronized boolean read(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar, Variable keyIs) {
        return read(intoVar, keyIs);
    }

    @Override
    public synchronized boolean read(Variable intoVar, Variable keyIs) {
        // Keyed read with mode 0 and no timeout.
        return read(intoVar, keyIs, 0, null);
    }

    @Override
    public synchronized boolean read(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar,
            int mode, Numeric timeout) {
        // Sequential files always read the next record; other modes read by the primary key.
        if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL) {
            return readNext(intoVar, mode, timeout);
        } else {
            return read(intoVar, mode, timeout);
        }
    }

    @Override
    public synchronized boolean read(Variable intoVar, int mode, Numeric timeout) {
        if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL) {
            return readNext(intoVar, mode, timeout);
        }

        // Uses whatever key sits in slot 0 after endDeclare sorted the keys; if no key was
        // declared this slot may be null, and the keyed read then takes its null-key path.
        Variable key = vdb.keyArray[0];  // the first key is treated as the primary key
        return read(intoVar, key, mode, timeout);
    }

    @Override
    public synchronized boolean read(Variable intoVar) {
        return read(intoVar, 0, null);
    }

    @Override
    public synchronized boolean readFirst(String format,
            Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
        return readFirst(intoVar, mode, timeout);
    }

    @Override
    public synchronized boolean readFirst(String format,
            Variable nullKeyMap, Variable nullMap, Variable intoVar) {
        return readFirst(intoVar);
    }

    @Override
    public synchronized boolean readFirst(Variable intoVar) {
        // Mode 0 and no timeout; the inherited readFirst does the work.
        return readFirst(intoVar, 0, null);
    }

    @Override
    public synchronized boolean readLast(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
        return readLast(intoVar, mode, timeout);
    }

    @Override
    public synchronized boolean readLast(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar) {
        return readLast(intoVar);
    }

    @Override
    public synchronized boolean readLast(Variable intoVar) {
        // Mode 0 and no timeout; the inherited readLast does the work.
        return readLast(intoVar, 0, null);
    }

    @Override
    public synchronized boolean readNext(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
        return readNext(intoVar, mode, timeout);
    }

    @Override
    public synchronized boolean readNext(Variable intoVar, int mode, Numeric timeout) {
        final String func = ".readNext()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_INPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-47); // File is closed or not readable
            vdb.readState = VDB.READSTATE.ERROR;
            VDB.Logit("file status="
                    + ((vdb.fileStatus == null) ? "ERROR_LOGIC_READ_NOT_INPUT" : vdb.fileStatus.toText())
                    + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.",
                    ".readNext()");
            return true;
        }

        if (mode == 2097152) {
            mode = 0;
        }

        // Moves forward from wherever the last start or read left the cursor; there is no implicit
        // repositioning here.
        int fileStatus = vdb.advanceAndRetrieveData(true);
        if (fileStatus <= -10) {
            return true;
        }

        vdb.updateIntoVarAndLen(intoVar);
        // No key was supplied, so the declared keys are refreshed from the fetched record alone.
        vdb.updateDeclaredKeys(null);

        return false;
    }

    @Override
    public synchronized boolean readNext(String format, Variable nullKeyMap,
            Variable nullMap, Variable intoVar) {
        return readNext(intoVar);
    }

    @Override
    public synchronized boolean readNext(Variable intoVar) {
        // Mode 0 and no timeout.
        return readNext(intoVar, 0, null);
    }

    @Override
    public synchronized boolean readPrevious(String format,
            Variable nullKeyMap, Variable nullMap, Variable intoVar,
            int mode, Numeric timeout) {
        return readPrevious(intoVar, mode, timeout);
    }

    @Override
    public synchronized boolean readPrevious(String format,
            Variable nullKeyMap, Variable nullMap, Variable intoVar) {
        return readPrevious(intoVar);
    }

    @Override
    public synchronized boolean readPrevious(Variable intoVar) {
        return readPrevious(intoVar, 0, null);
    }

    @Override
    public synchronized boolean readPrevious(Variable intoVar,
            int mode, Numeric timeout) {
        final String func = ".readPrevious()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_INPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-47); // File is closed or not readable
            vdb.readState = VDB.READSTATE.ERROR;
            VDB.Logit("file status="
                    + ((vdb.fileStatus == null) ? "ERROR_LOGIC_READ_NOT_INPUT" : vdb.fileStatus.toText())
                    + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.",
                    ".readPrevious()");
            return true;
        }

        if (mode == 2097152) {
            mode = 0;
        }

        // The false argument advances backward, which is the only difference from readNext.
        int fileStatus = vdb.advanceAndRetrieveData(false);
        if (fileStatus <= -10) {
            return true;
        }

        vdb.updateIntoVarAndLen(intoVar);
        // As in readNext, keys are refreshed from the record with no supplied key.
        vdb.updateDeclaredKeys(null);

        return false;
    }

    @Override
    public boolean write(String format, Variable nullKeyMap,
            Variable nullMap, Variable fromVar,
            int mode, Numeric timeout) {
        // Mode, timeout, format and null maps are all dropped; every write overload ends in
        // write(fromVar).
        return write(fromVar);
    }

    @Override
    public boolean write(Variable fromVar,
            int mode, Numeric timeout) {
        return write(fromVar);
    }

    @Override
    public synchronized boolean write(String format, Variable nullKeyMap,
            Variable nullMap, Variable fromVar) {
        return write(fromVar);
    }

    @Override
    public synchronized boolean write(Variable fromVar) {
        final String func = ".write()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        // Writing needs the file open for OUTPUT or I-O; otherwise status -48 is set and true
        // returned.
        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-48); // File is closed or not writable
            return true;
        }

        // The insert result is returned as is, so true from VDB means the write failed.
        return vdb.insert(fromVar);
    }

    @Override
    public synchronized boolean writeNext(String format, Variable nullKeyMap,
            Variable nullMap, Variable fromVar) {
        // Format and null maps are dropped; the inherited writeNext does the work.
        return writeNext(fromVar);
    }

    @Override
    public boolean rewrite(String format, Variable nullKeyMap,
            Variable nullMap, Variable fromVar, int mode, Numeric timeout) {
        return rewrite(fromVar);
    }

    @Override
    public synchronized boolean rewrite(String format, Variable nullKeyMap,
            Variable nullMap, Variable fromVar) {
        return rewrite(fromVar);
    }

    @Override
    public boolean rewrite(Variable fromVar) {
        final String func = ".rewrite()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        // REWRITE needs I-O mode only; a file opened for OUTPUT gets status -49.
        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-49); // Record cannot be updated. File is not open for I-O.
            return true; // error
        }

        // The update result is returned unchanged.
        return vdb.update(fromVar);
    }

    @Override
    public boolean delete(String format, Variable nullKeyMap, int mode,
            Numeric timeout) {
        // Format and null key map are dropped; the inherited delete(mode, timeout) does the work.
        return delete(mode, timeout);
    }

    @Override
    public synchronized boolean delete(String format, Variable nullKeyMap) {
        return delete();
    }

    @Override
    public synchronized boolean delete() {
        final String func = ".delete()";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        // The condition accepts a file open for either OUTPUT or I-O.
        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-49); // Record cannot be deleted. File not opened for I-O.
            VDB.Logit("file status="
                    + ((vdb.fileStatus == null) ? "ERROR_LOGIC_DELETE_NOT_I_O" : vdb.fileStatus.toText())
                    + ". Record cannot be deleted. File must be OPENed for I-O.",
                    ".delete()");
            return true; // error
        }

        // Deletion without a key is left to VDB, which decides which record is affected.
        return vdb.delete();
    }

    @Override
    public synchronized boolean delete(String ignoreFormat, Variable keyVar,
            byte[] keyData, int mode, double timeout) {
        final String func = ".delete(with key)";
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder().append(VDB.PGM).append(func).append(": ")
                    .append("on [").append(vdb.toDesc()).append("].").toString());
        }

        if ((vdb == null) || (!vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT))
                && (!vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
            vdb.setIOStatus(-49); // Record cannot be deleted. File not opened for I-O.
            VDB.Logit("file status="
                    + ((vdb.fileStatus == null) ? "ERROR_LOGIC_DELETE_NOT_I_O" : vdb.fileStatus.toText())
                    + ". Record cannot be deleted. File must be OPENed for I-O.",
                    ".delete(with key)");
            return true; // error
        }

        // The raw key bytes and mode go to VDB with keyVar; the format and timeout arguments are
        // not used.
        return vdb.delete(keyVar, keyData, mode);
    }

    @Override
    public synchronized void init() {
        try {
            // Only a linked IndexedFile is initialised; a runtime failure there is swallowed so
            // callers such as finalize continue.
            if (file != null) {
                file.init();
            }
        } catch (RuntimeException e) {
        }
    }

    @Override
    public synchronized boolean useException() {
        // Uses the magnitude of the prior error: -23 becomes 23 and gives true, and -10 becomes 10
        // and also gives true, so end-of-file counts here too.
        int priorErrorCode = vdb.getPriorError();
        if (priorErrorCode < 0) {
            priorErrorCode = -priorErrorCode;
        }
        return (priorErrorCode >= 10);
    }

    @Override
    public synchronized int useException(int specific, int input, int output, int io, int extend) {
        if (useException()) {
            // A non-negative specific value wins; otherwise the value for the current open mode is
            // chosen, checked as input, output, I-O, then extend, with -1 if none applies.
            if (specific >= 0) {
                return specific;
            }
            if (isInput()) {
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
    public synchronized int useException(int specific) {
        if (useException()) {
            // Returns specific whenever an exception applies, even if it is negative.
            return specific;
        } else {
            return -1;
        }
    }

    @Override
    public synchronized boolean useAtEnd() {
        int priorErrorCode = vdb.getPriorError();
        // Only statuses -10, 10, 14 and -14 count as an at-end condition.
        return (priorErrorCode == -10) || (priorErrorCode == 10) || (priorErrorCode == 14) || (priorErrorCode == -14);
    }

    @Override
    public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
        if (useAtEnd()) {
            if (specific >= 0) {
                return specific;
            }
            // Same selection order as useException: a non-negative specific first, then by open
            // mode, else -1.
            if (isInput()) {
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
    public synchronized int useAtEnd(int specific) {
        if (useAtEnd()) {
            // Unlike useException(int), a negative specific yields -1 here.
            if (specific >= 0) {
                return specific;
            }
        }
        return -1;
    }

    @Override
    public synchronized Numeric getLinageCounter() {
        // Returns a fresh counter of 1 on each call.
        return new Numeric(1); // No support for file has linage clause
    }

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public void finalize() throws Throwable {
        // Runs init on the linked file before the inherited finalize.
        init();
        super.finalize();
    }

    @Override
    public idxFile settingExternalFile(Context context, String name) {
        // Asks the Context for the shared instance under this name; this file keeps its own state
        // when none exists, when it is another type, or when it is this same object.
        Object copy = context.getExternalFile(this, name);
        if (copy == null) {
            return this;
        }
        if (!(copy instanceof VDBIndexedFile)) {
            return this;
        }
        if (copy == this) {
            return this;
        }
        externalFile = (VDBIndexedFile) copy;
        // Links to the shared instance and adopts its IndexedFile, so marker offsets, init and
        // transactions go through that file.
        file = externalFile.file;
        return this;
    }

    @Override
    public idxFile setPassword(Variable identifier) {
        // The identifier is ignored and no password is stored.
        return this;
    }

    @Override
    public boolean supportsTransactions() {
        // Transaction support comes only from a linked IndexedFile; without one this reports
        // false.
        if (file != null) {
            return file.supportsTransactions();
        } else {
            return false;
        }
    }

    @Override
    public boolean begin() {
        // With a linked transactional file its result is returned; otherwise VDB handles the begin
        // and false is returned. commit, rollback and recover follow the same pattern.
        if (supportsTransactions()) {
            return file.begin();
        } else {
            vdb.begin();
            return false;
        }
    }

    @Override
    public boolean commit() {
        if (supportsTransactions()) {
            return file.commit();
        } else {
            // Commit through VDB; false reports no error to the caller.
            vdb.commit();
            return false;
        }
    }

    @Override
    public boolean rollback() {
        if (supportsTransactions()) {
            return file.rollback();
        } else {
            // Rollback through VDB; false is returned in this branch.
            vdb.rollback();
            return false;
        }
    }

    @Override
    public boolean recover() {
        if (supportsTransactions()) {
            return file.recover();
        } else {
            // Recovery through VDB; false is returned in this branch.
            vdb.recover();
            return false;
        }
    }

    public static boolean ThrowExceptions(Boolean pleaseDo) {
        // Passes the setting to VDB's static method and returns its result.
        return VDB.ThrowExceptions(pleaseDo);
    }
}
