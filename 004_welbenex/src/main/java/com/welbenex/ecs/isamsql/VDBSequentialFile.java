/*
 * Implements a sequential file whose storage and I/O are all carried out by one VDB object held in
 * vdb. The declare overloads funnel into the last one, which normalises the record-length bounds
 * and fills the VDB with a sequential access mode and a single key column named seq. The first
 * call to open(int) runs endDeclare, which sorts keys, computes the filtered filename and
 * initialises the file, and then opens through the VDB. Reads, writes and rewrites first check the
 * open mode, and when it does not allow them they set a negative I/O status and return true. The
 * status queries sort the VDB's prior error code into OK, exception and at-end ranges.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.seqFile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides File operations of succh as open, close, read, etc. intercepts to underlying database.
 *
 */
public class VDBSequentialFile extends seqFile
{
    /**
     * Holds every declared attribute and performs each open, read, write and close; nearly every
     * method here forwards to it.
     */
    VDB vdb         = null;

    //  Reference to the declared instance for this physical device, if it exists.
    //  When null, we may declare a new one.
	private VDBSequentialFile externalFile = null;

    public VDBSequentialFile ()
    {
    	// Each new instance gets its own VDB, created with this class name as its argument.
    	vdb			= new VDB("VDBSequentialFile");
    }
    
    public VDBSequentialFile (VDBSequentialFile cpy)
    {
    	// The copy gets a new VDB built from the source's one, while externalFile and file are the
    	// same references the source holds.
    	this.vdb = new VDB(cpy.vdb);
        this.externalFile = cpy.externalFile;
        this.file = cpy.file;
    }

    @Override
    public VDBSequentialFile clone()
    {
        // Cloning goes through the copy constructor, so the clone has its own VDB but shares
        // externalFile and file with the original.
        return new VDBSequentialFile(this);
    }

    @Override
    public String toString()
    {
        try
        {
            // Falls back to a plain newline when the line.separator property is absent.
            final String linesep = (System.getProperty("line.separator")==null)? "\n" : System.getProperty("line.separator");
            final StringBuffer result = new StringBuffer();
            result.append("VDBSequentialFile instance").append(linesep);
            result.append("PROTOCOL IS VDB (ESDS)").append(linesep);
            result.append("ORGANIZATION IS SEQUENTIAL").append(linesep);
            result.append(this.vdb.toString());
            // The ASSIGN line appears only while a file object exists; endDeclare clears it when
            // initialisation fails.
            if ((this.file != null))
                result.append("ASSIGN TO \""+this.getFilename()+"\"").append(linesep);
            result.append((this.externalFile != null ? "" : "NOT-")+"EXTERNAL").append(linesep);
            return result.toString();
        }
        catch (RuntimeException t)
        {
            // Any runtime exception while building the full description yields this short fixed
            // text instead.
            return "SEQUENTIAL FILE";
        }
    }

    @Override
    public seqFile declare (boolean optional, Variable filenameVariable,
            int reserve,
            Variable paddingId, char paddingChar, Variable fileStatus,
            int blockFrom, int blockTo,
            boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn,
            boolean isLabelRecordsOmitted,
            Variable linageId, int linage, Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom,
            String codeSet, int newModes)
    {
        // Stores newModes, then continues through the Variable overload that does not take it.
        this.newModes = newModes;
        return declare(optional, filenameVariable, reserve,
                paddingId, paddingChar, fileStatus, blockFrom, blockTo,
                isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, 
                linageId, linage, footingId, footing, topId, top, bottomId, bottom, codeSet);
    }

    @Override
    public seqFile declare (boolean optional, Variable filenameVariable,
            int reserve,
            Variable paddingId, char paddingChar, Variable fileStatus,
            int blockFrom, int blockTo,
            boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn,
            boolean isLabelRecordsOmitted,
            Variable linageId, int linage, Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom,
            String codeSet)
    {
        String assignTo = null;
        // The variable itself is kept; the name passed on is its current text, or null when no
        // variable was given.
        this.filenameVariable = filenameVariable;
        if (filenameVariable != null)
        {
            assignTo = filenameVariable.toString();
        }
        return declare(optional, assignTo,
                reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
                isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted,
                linageId, linage, footingId, footing, topId, top, bottomId, bottom, codeSet);
        
    }

    @Override
    public seqFile declare (boolean optional, String assignTo,
            int reserve,
            Variable paddingId, char paddingChar, Variable fileStatus,
            int blockFrom, int blockTo,
            boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn,
            boolean isLabelRecordsOmitted,
            Variable linageId, int linage, Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom,
            String codeSet, int newModes)
    {
        // Stores newModes, then continues through the String overload that does not take it, where
        // the declaration is completed.
        this.newModes = newModes;
        return declare(optional, assignTo, reserve,
                paddingId, paddingChar, fileStatus, blockFrom, blockTo,
                isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, 
                linageId, linage, footingId, footing, topId, top, bottomId, bottom, codeSet);
    }

    @Override
    public seqFile declare (boolean optional, String assignTo,
            int reserve,
            Variable paddingId, char paddingChar, Variable fileStatus,
            int blockFrom, int blockTo,
            boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn,
            boolean isLabelRecordsOmitted,
            Variable linageId, int linage, Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom,
            String codeSet)
    {
        if (LogSetup.IS_LOGGING) 
        {
            LogSetup.LOGGER.finer("Hello. ");
        }
        
        /*
         * parm tests
         */
        if (recordTo < 0) recordTo = -1;
        // Each negative bound becomes -1, then a lone non-negative bound is copied to the other.
        // Example: recordFrom -5 and recordTo 80 give 80..80, a fixed record; both negative leaves
        // -1..-1.
        if (recordFrom < 0) recordFrom = -1;

        if (recordFrom < 0 && recordTo >= 0) recordFrom = recordTo;
        if (recordTo < 0 && recordFrom >= 0) recordTo = recordFrom;
        // A minimum above the maximum also forces the maximum to equal it, which makes the record
        // fixed-length at recordFrom.
        if (recordFrom > recordTo) recordTo = recordFrom;
        
        // The file is always declared sequential, with a single key column named seq that cannot
        // take duplicates.
        this.vdb.fileType           = VDB.FILETYPE.SEQUENTIAL;
        this.vdb.optional           = optional;
        // An assignment already set on the VDB, for example by setFilename, is kept; otherwise the
        // name is passed through aliasFilename first.
        if ((assignTo != null && this.vdb.assignTo == null))
        {
            String alias                    = aliasFilename(assignTo, true);
            this.vdb.assignTo                = alias;
        }
        this.vdb.fileStatus            = fileStatus;
        // The same status variable is stored here and in the VDB, so the -92 that endDeclare moves
        // through the VDB reaches the caller's variable.
        this.fileStatus                     = fileStatus;
        this.vdb.accessMode            = VDB.ACCESSMODE.SEQUENTIAL;
        this.vdb.primaryKeyColumn      = "seq";
        this.vdb.isKeyDuplicates[0]    = false;
        
        this.vdb.blockFrom             = blockFrom;
        this.vdb.blockTo               = blockTo;
        this.vdb.isRecords             = isRecords;
        this.vdb.recordFrom            = recordFrom;
        this.vdb.recordTo              = recordTo;
        this.vdb.dependingOn           = dependingOn;
        
        // Key slot 0 is the only one filled, and numberOfKeys is set to match.
        this.vdb.keyNameArray[0]     = "seq";
        this.vdb.numberOfKeys        = 1;

        return this;
    }
    
    @Override
    public synchronized boolean isOK ()
    {
        // Any prior error strictly between -10 and 10 counts as OK; for example 0 or 5 passes,
        // while 10, -10 or -47 do not.
        final int priorErrorCode = this.vdb.getPriorError();
        return (priorErrorCode > -10 &&
                priorErrorCode < 10);
    }

    /**
     * Assign an existing SQL transaction Connection
     *
     * @param sqlConnection pending transaction
     */
    public void setConnection(final Connection sqlConnection)
    {
        final String func = ".setConnection()";
        if (LogSetup.IS_LOGGING) 
        {
            LogSetup.LOGGER.fine(VDB.PGM+func+": Setting existing "+VDB.toString(sqlConnection));
        }
        // A non-null connection marks the VDB as controlled by an outside transaction; passing
        // null clears that flag.
        this.vdb.conn               = sqlConnection;
        this.vdb.ETPcontrolledConnection = ( sqlConnection != null );
    }

    public void swap (Variable older, Variable newer)
    {
        this.vdb.swap(older, newer);
    }
    
    //  Set until endDeclare() has been run once by open().
    public boolean  forgottenEndDeclare = true;

    /**
     * Declare and control the file.<br>
     * This completes the declaration process.
     * 
     */
    @Override
    public synchronized seqFile endDeclare ()
    {
        // Keys are sorted and the filtered filename is computed before initFile, which comes last
        // in the sequence.
        this.vdb.sortKeys();

        this.vdb.filteredFilename = this.vdb.getFilteredFilename();
        
        // When initialisation fails, file is cleared and status -92 is moved into the status
        // variable if one was declared; the returned object is the same either way.
        if (this.vdb.initFile() == false)
        {
            file = null;
            if ((this.vdb.fileStatus != null))
            {
                this.vdb.fileStatus.move(-92);
            }
        }

        return this;
    }

    @Override
    public boolean fixed ()
    {
        // Fixed means both bounds are equal, e.g. 80..80 after declare's normalisation; variable
        // is its exact opposite, so exactly one of the two holds.
        return (this.vdb.recordFrom == this.vdb.recordTo);
    }

    @Override
    public boolean variable ()
    {
        return (this.vdb.recordFrom != this.vdb.recordTo);
    }
    
    @Override
    public void setFilename (String assignToParm)
    {
        // Sets the assignment directly, without the alias lookup declare uses; declare will then
        // keep this value.
        this.vdb.assignTo = assignToParm;
    }
    
    
    @Override
    public synchronized boolean open (final int mode)
    {
        // endDeclare runs only on the first open(int); the timeout variants below go straight to
        // the VDB.
        if (forgottenEndDeclare)
        {
            forgottenEndDeclare = false;
            endDeclare();
        }
        
        final String func = ".open()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        return this.vdb.open(mode);
    }
    
    @Override
    public synchronized boolean openTimeoutSeconds (final int mode, Numeric timeout)
    {
        final String func = ".openTimeoutSeconds()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        return this.vdb.openTimeoutSeconds(mode, timeout);
    }
    
    
    @Override
    public synchronized boolean openTimeoutRetries (final int mode, Numeric timeout)
    {
        final String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        return this.vdb.openTimeoutRetries(mode, timeout);
    }
    
    
    @Override
    public synchronized boolean openTimeoutRetries (final int mode)
    {
        return this.vdb.openTimeoutRetries(mode);
    }

    @Override
    public synchronized boolean close ()
    {
        // Mode 0 is the default close mode.
        return close(0);
    }
    
    @Override
    public synchronized boolean close (int mode)
    {
        final String func = ".close()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        return this.vdb.close(mode);
    }
    
    @Override
    public boolean deleteFile ()
    {
        final String func = ".deleteFile()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        return this.vdb.deleteFile();
    }

    /**
     * Returns false once a record has been stored in intoVar and true otherwise; mode and timeout
     * are not consulted.
     */
    @Override
    public boolean read (final Variable intoVar, int mode, Numeric timeout)
    {
        final String func = ".read()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");
        
        // Reading is allowed only when open for input or I/O; otherwise status -47 is set and the
        // read state becomes ERROR.
        if (this.vdb != null &&
                (this.vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) ||
                this.vdb.isOpen(VDB.OPENMODE.OPEN_IO))
                )
        {
            int fs = 0;
            // On the first read after open, the position is set to the start with
            // startNextPrev(null, 1) before fetching.
            if ((this.vdb.readState == VDB.READSTATE.OPEN))
            {
                //  Start at the beginning.
                
                fs = this.vdb.startNextPrev(null, 1);
            }
            
            // A code of -10 or below means failure: it skips the fetch or ends the read with true,
            // e.g. a start result of -10 returns true without touching intoVar.
            if (fs > -10)
            {
                fs = this.vdb.advanceAndRetrieveData(true);
            }
            
            if (fs <= -10)
            {
                return true;
            }
            // After a successful fetch the data and length go into intoVar, and the state moves to
            // ascending reading, so the next call skips the start step.
            this.vdb.updateIntoVarAndLen(intoVar);
            this.vdb.readState = VDB.READSTATE.READNEXT_ASC;
            return false;
        }
        
        this.vdb.setIOStatus(-47);
        this.vdb.readState = VDB.READSTATE.ERROR;
        return true;
    }
    
    @Override
    public synchronized boolean read (final Variable intoVar)
    {
        return read(intoVar, 0, null);
    }
    
    @Override
    public synchronized boolean readNext (final Variable intoVar, int mode, Numeric timeout)
    {
        // readNext behaves exactly like read.
        return read(intoVar, mode, timeout);
    }
    
    @Override
    public synchronized boolean readNext (final Variable intoVar)
    {
        return readNext(intoVar, 0, null);
    }
    
    @Override
    public synchronized boolean readPrevious (final Variable intoVar, int mode, Numeric timeout)
    {
        // readPrevious also reads the next record in ascending order, passing mode 0 and keeping
        // the timeout.
        return read(intoVar, 0, timeout);
    }
    
    @Override
    public synchronized boolean readPrevious (final Variable intoVar)
    {
        return read(intoVar, 0, null);
    }
    
    @Override
    public boolean write (final Variable fromVar, int mode, Numeric timeout)
    {
        // Every write overload ignores mode, timeout and printSequential and ends in
        // write(Variable).
        return write(fromVar);
    }
    
    @Override
    public boolean write (Variable data, int mode, Numeric timeout, boolean printSequential)
    {
        return write(data);
    }
    
    @Override
    public boolean write (Variable data, boolean printSequential)
    {
        return write(data);
    }
    
    @Override
    public boolean writeNoControl (Variable data)
    {
        return write(data);
    }
    
    @Override
    public boolean writeNoControl (Variable data, boolean printSequential)
    {
        return write(data);
    }

    @Override
    public synchronized boolean write (final Variable fromVar)
    {
        final String func = VDB.PGM+".write()";
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer(func+": on ["+this.vdb.toDesc()+"].");
        }

        // Writes need output or I/O mode and return the insert result as is; any other state sets
        // status -48 and returns true.
        if (this.vdb != null &&
            (this.vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) ||
             this.vdb.isOpen(VDB.OPENMODE.OPEN_IO))
                )
        {
            return this.vdb.insert(fromVar);
        }

        this.vdb.setIOStatus(-48);
        return true;
    }

    @Override
    public boolean rewrite (final Variable data, int mode, Numeric timeout)
    {
        return this.rewrite(data);
    }
    
    @Override
    public boolean rewrite (Variable data, int mode, Numeric timeout, boolean printSequential)
    {
        return this.rewrite(data);
    }
    
    @Override
    public boolean rewrite (final Variable fromVar)
    {
        final String func = ".rewrite()";
        if (LogSetup.IS_LOGGING) 
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+this.vdb.toDesc()+"].");

        // Rewriting needs I/O mode and goes through update; otherwise status -49 is set and true
        // is returned.
        if (this.vdb != null &&
            this.vdb.isOpen(VDB.OPENMODE.OPEN_IO))
        {
            return this.vdb.update(fromVar);
        }

        this.vdb.setIOStatus(-49);
        return true;
    }

    @Override
    public synchronized boolean useException ()
    {
        // An exception applies when the prior error's absolute value is 10 or more, e.g. -47
        // becomes 47 and gives true; this is the exact complement of isOK.
        int priorErrorCode = this.vdb.getPriorError();
        if (priorErrorCode < 0)
        {
            priorErrorCode = -priorErrorCode;
        }
        return priorErrorCode >= 10;
    }
    
    @Override
    public synchronized int useException (int specific, int input, int output, int io, int extend)
    {
        // Returns specific when it is non-negative, otherwise the value for the current open mode,
        // checked as input, output, I/O, then extend; -1 when there is no exception or no mode
        // matches.
        if (useException())
        {
            if (specific >= 0)
                return specific;
            if (this.isInput())
                return input;
            else
                if (this.isOutput()) 
                    return output;
                else
                    if (this.isIO())
                        return io;
                    else
                        if (this.isExtend())
                            return extend;
        }
        return -1;
    }

    @Override
    public synchronized boolean useAtEnd ()
    {
        final int priorErrorCode = this.vdb.getPriorError();
        // Only the codes 10, -10, 14 and -14 mean at-end, and each of them also satisfies
        // useException.
        return (priorErrorCode == -10 ||
                priorErrorCode ==  10 ||
                priorErrorCode ==  14 ||
                priorErrorCode ==  -14 );
    }
    
    @Override
    public synchronized int useAtEnd (int specific, int input, int output, int io, int extend)
    {
        if (useAtEnd())
        {
            if (specific >= 0)
                return specific;
            if (this.isInput())
                return input;
            else
                if (this.isOutput()) 
                    return output;
                else
                    if (this.isIO())
                        return io;
                    else
                        if (this.isExtend())
                            return extend;
        }
        return -1;
    }

    @Override
    public synchronized int useAtEnd (int specific)
    {
        // Returns specific, or -1 when there is no at-end condition or specific is negative.
        if (useAtEnd())
        {
            if (specific >= 0)
                return specific;
        }
        return -1;
    }

    @Override
    public Object getObject() {
        // No underlying object is exposed.
        return null;
    }

    @Override
    public seqFile setPassword(Variable identifier)
    {
        // The password identifier is ignored.
        return this;
    }

    public boolean supportsTransactions ()
    {
        // Transactions are reported only when a connection is set and auto-commit is off; a
        // SQLException while asking counts as no support.
        if ((this.vdb.conn != null))
        {
            try
            {
                return !this.vdb.conn.getAutoCommit();
            }
            catch (SQLException e)
            {
                return false;
            }
        }
        return false;
    }
}
