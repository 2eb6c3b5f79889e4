/*
 * Implements a FileProtocol backed by a local disk file through RandomAccessFile. Callers first
 * call init to record the converted filename and the line-sequential flag, then open, whose option
 * bits pick the read, write, extend, optional and sharing behaviour. After that come reads,
 * writes, seeks and record locks, and close ends the sequence. A read returns either raw bytes or
 * one text line padded with spaces, and a write copies raw bytes. With option bit 0x800, instances
 * naming the same file share one handle through a static registry with a use count. Each thread's
 * position is kept in a static table that is restored before and saved after every access. A
 * read-only open of a missing name joined with '+' reads the listed files one after another.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileCountTracker;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.LockedFileException;
import com.welbenex.ecs.exec.RandomAccessFileFactory;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.lockManager;
import com.welbenex.ecs.exec.smartFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * <em>file</em> is a disk file implementation of <code>FileProtocol</code>.
 * It maps directly to a file in the local file system.
 */
public class file implements FileProtocol, FileConstants {
    /**
     * RandomAccessFile has no write-only mode, so READ_WRITE_MODE is the same "rw" string used for
     * any open that may write.
     */
    public final static String READ_MODE = "r";
    public final static String WRITE_MODE = "rw";
    public final static String READ_WRITE_MODE = WRITE_MODE;


    /**
     * readable and writable are set from option bits 1 and 2 by innerOpen2 and reset to true by
     * init and close; open is what read and write test before touching the handle.
     */
    private boolean readable = true, writable = true, lineSequential, open;
    /**
     * multi is taken from option bit 0x800 at open; bufferedEndOfFile holds back one end-of-file
     * report so that a last line without a terminator is returned as data first.
     */
    private boolean multi, bufferedEndOfFile;
    private boolean idxFile;
    /**
     * filePosition is where the last record read started, which backup seeks to; nextFilePosition
     * counts bytes consumed and becomes the next record's start.
     */
    private long filePosition, nextFilePosition;
    /**
     * -1 means nothing is held; otherwise it is a byte already read but pushed back because a
     * wrapping line overflowed the caller's buffer.
     */
    private int bufferedReadChar = -1;
    private RandomAccessFile raf;
    private String filename;
    /**
     * Record-range locks for this instance only; the lock and unlock methods near the end delegate
     * here.
     */
    private lockManager locker = new lockManager();

    /**
     * Starts as true and is replaced by the global parameter LINEWRAPS when the class loads; when
     * false, the bytes of an overlong line past the buffer are dropped instead of starting the
     * next record.
     */
    private static boolean LINE_SEQUENTIAL_WRAPS = true;
    /**
     * Read once at class load; it decides whether innerOpen2 locks by name before opening or by
     * handle after opening, and the order of close and release in close.
     */
    private static boolean lockWhileOpen = LockFile.isLockWhileOpen();

    /**
     * Keyed by the thread's toString, a slash and the filename; the value is that thread's saved
     * position, or -1 if reading it failed.
     */
    private final static Hashtable<String, Long> filePointerTable = new Hashtable<>();
    /**
     * Maps a filename to the tracker that owns the shared handle and counts its users in shared
     * mode.
     */
    private final static Hashtable<String, FileCountTracker> fileRegistry = new Hashtable<>();


    // load global runtime settings when the class is first referenced
    static {
        // Runs once, before any instance exists, so every instance sees the same wrap setting.
        initializeDefaults();
    }

    private static void initializeDefaults() {
        LINE_SEQUENTIAL_WRAPS = RuntimeEnvironment.isGlobalParameter("LINEWRAPS", true);
    }


    /**
     * Does nothing outside shared mode or when this thread has no saved entry, leaving the handle
     * wherever the last user put it. A saved -1 is treated as 0, and a failed seek falls back to
     * seeking to 0, with a second failure ignored.
     */
    private final synchronized void restoreFilePointer() {
        if (!multi)
            return;
        // The key has to be built exactly as in saveFilePointer and eliminateFilePointer, or the
        // entry is never found.
        Object o = filePointerTable.get(Thread.currentThread().toString() + '/' + filename);
        long filePointer = -2L;
        if (o != null) {
            try {
                filePointer = ((Long) o).longValue();
                if (filePointer == -1L)
                    filePointer = 0L;
                raf.seek(filePointer);
            } catch (Exception e) {
                filePointer = 0L;
                try {
                    raf.seek(filePointer);
                } catch (Exception x) {
                }
            }
        }
    }


    /**
     * Records where the shared handle stands after this thread's access; a pointer that can't be
     * read is stored as -1, which restoreFilePointer later turns into 0.
     */
    private final synchronized void saveFilePointer() {
        if (!multi)
            return;
        long filePointer;
        try {
            filePointer = raf.getFilePointer();
        } catch (Exception e) {
            filePointer = -1L;
        }
        try {
            filePointerTable.put(Thread.currentThread().toString() + '/' + filename, new Long(filePointer));
        } catch (Exception e) {
        }
    }


    /**
     * Unlike its neighbours this runs in every mode and only moves the handle to 0; the table
     * entry is left alone.
     */
    private final synchronized void resetFilePointer() {
        try {
            if (raf != null) {
                raf.seek(0);
            }
        } catch (Exception e) {
        }
    }


    /**
     * With the entry gone, the next restoreFilePointer for this thread leaves the handle where it
     * is rather than returning to an old position.
     */
    private final synchronized void eliminateFilePointer() {
        if (!multi)
            return;
        try {
            filePointerTable.remove(Thread.currentThread().toString() + '/' + filename);
        } catch (Exception e) {
        }
    }


    /**
     * Returns the protocol identifier for this class.
     */
    public static final String getProtocol() {
        return "file";
    }


    /**
     * Initializes and sets up this file for control by the
     * runtime environment.
     * @param filename     The filename to be used
     * @param lineSequential Set if line sequential processing
     */
    @Override
    public final synchronized boolean init(String filename, boolean lineSequential) {
        // Surrounding blanks are removed before conversion, so " a.dat " and "a.dat" name the same
        // file.
        if (filename != null) {
            filename = filename.trim();
        }

        this.lineSequential = lineSequential;

        readable = true;
        writable = true;

        this.filename = smartFile.convertFilename(filename);

        // multi still holds the value from the previous open, so a reused instance drops its stale
        // position for the old name.
        if (multi)
            eliminateFilePointer();

        return true;
    }


    @Override
    public final void setLineSequential(boolean state) {
        lineSequential = state;
    }


    /**
     * Resets the file positions and then initializes this file like
     * <code>init</code>.
     * @param filename     The local server filename to be used
     * @param lineSequential Set if line sequential processing.
     */
    public final synchronized boolean initWithLocalFilename(String filename, boolean lineSequential) {
        // Both counters and the handle go back to 0 before reinitialising, so a later read or
        // backup starts from the beginning.
        filePosition = nextFilePosition = 0;
        resetFilePointer();

        return init(filename, lineSequential);
    }


    /**
     * Transfers unbuffered data from main storage to the file
     * @param buffer   Array buffer to get source data to be written (displaced byte copy)
     * @param offset   Offset into buffer
     * @param length   Length of disk write (bytes)
     *
     * @return 0 in case of success or negative return code (file status)
     */
    @Override
    public final synchronized int write(byte[] buffer, int offset, int length) {
        // Returns -48 when the file isn't open or wasn't opened for writing. In shared mode the
        // restore, write and save happen under the handle's monitor so no other instance sharing
        // it can move the pointer in between. An EOFException gives -10, any other IOException
        // gives -99 and any other exception gives -30, and the pointer is saved in each case.
        // nextFilePosition is not advanced by writes.
        if (!open || !writable)
            return -48;
        try {
            if (multi) {
                synchronized (raf) {
                    restoreFilePointer();
                    raf.write(buffer, offset, length);
                    saveFilePointer();
                }
            } else {
                raf.write(buffer, offset, length);
            }
            return 0;
        } catch (EOFException eof) {
            if (multi)
                saveFilePointer();
            return -10;
        } catch (IOException pe) {
            if (multi)
                saveFilePointer();
            return -99;
        } catch (Exception e) {
            if (multi)
                saveFilePointer();
            return -30;
        }
    }


    /**
     * Transfers unbuffered disk data to main storage from the file
     * @param buffer   Array buffer to store transferred file data (displaced)
     * @param offset   Offset into buffer
     * @param length   Length of disk read (bytes)
     *
     * @return File status w/ number of actual bytes transferred (or negative file status)
     */
    @Override
    @SuppressWarnings("ControlFlowStatementWithoutBraces")
    public final synchronized int read(byte[] buffer, int offset, int length) {
        // In shared mode the restore, read and save run under the shared handle's lock, as a
        // write does.
        if (multi && raf != null) {
            synchronized (raf) {
                return readRecord(buffer, offset, length);
            }
        }
        return readRecord(buffer, offset, length);
    }

    /**
     * Returns a byte count or a negative status: -47 when not open, -10 at end of file and -30 on
     * an unexpected error. The caller's buffer is always filled to length in line-sequential mode.
     */
    private int readRecord(byte[] buffer, int offset, int length) {
        if (multi)
            restoreFilePointer();

        if (!open) {
            return -47;
        }

        int bytesRead = 0;

        // The previous call hit end of file after collecting data and returned that data, so this
        // call reports -10 without reading.
        if (bufferedEndOfFile) {
            bufferedEndOfFile = false;
            return -10;
        }

        boolean endOfFile = false;

        try {

            // Marks where this record begins, so backup can return here.
            filePosition = nextFilePosition;

            // Raw mode reads up to length bytes in one call; a result of 0 or -1 is reported as
            // -10.
            if (!lineSequential) {
                try {
                    bytesRead = raf.read(buffer, offset, length);
                    nextFilePosition += bytesRead;
                } catch (EOFException eof) {
                    if (multi)
                        saveFilePointer();
                    return -10;
                } catch (IOException pe) {
                    if (multi)
                        saveFilePointer();
                    return -99;
                } catch (Exception e) {
                    if (multi)
                        saveFilePointer();
                    return -10;
                }
                if (multi)
                    saveFilePointer();
                return bytesRead <= 0 ? -10 : bytesRead;
            }

            // index counts bytes stored in the caller's buffer; escaped is set by a zero byte so
            // the byte after it is stored as it is.
            int c = 0;
            int index = 0;
            boolean escaped = false;

            try {
                while (true) {
                    // A byte pushed back by a wrapped line is used before anything new is read.
                    if (bufferedReadChar >= 0) {
                        c = bufferedReadChar;
                        bufferedReadChar = -1;
                    } else if (bufferLineSequential) {
                        if (lineSequentialReadBuffer == null) {
                            lineSequentialReadIndex = 0;
                            lineSequentialReadLimit = raf.read(lineSequentialReadBuffer = new byte[LINE_SEQUENTIAL_READ_BUFFER_SIZE]);
                            while (lineSequentialReadLimit < 0 && fileConcatenation != null && fileConcatenation.size() > 0) {
                                String newfilename = fileConcatenation.remove(0);
                                raf.close();
                                try {
                                    raf = RandomAccessFileFactory.getInstance(newfilename, READ_MODE);
                                } catch (Exception giveup) {
                                    break;
                                }
                                lineSequentialReadLimit = raf.read(lineSequentialReadBuffer);
                                lineSequentialReadIndex = 0;
                            }
                            if (lineSequentialReadLimit < 0)
                                c = -1;
                            else
                                c = lineSequentialReadBuffer[lineSequentialReadIndex++] & 0xFF;
                        } else {
                            // Refills only once every byte up to the limit has been used; a limit
                            // of -1, set by innerOpen2 and backup, forces a refill on the next
                            // read.
                            if (lineSequentialReadIndex >= lineSequentialReadLimit) {
                                lineSequentialReadIndex = 0;
                                lineSequentialReadLimit = raf.read(lineSequentialReadBuffer);
                                while (lineSequentialReadLimit < 0 && fileConcatenation != null && fileConcatenation.size() > 0) {
                                    String newfilename = fileConcatenation.remove(0);
                                    raf.close();
                                    try {
                                        raf = RandomAccessFileFactory.getInstance(newfilename, READ_MODE);
                                    } catch (Exception giveup) {
                                        break;
                                    }
                                    lineSequentialReadLimit = raf.read(lineSequentialReadBuffer);
                                    lineSequentialReadIndex = 0;
                                }
                                if (lineSequentialReadLimit < 0)
                                    c = -1;
                                else
                                    c = lineSequentialReadBuffer[lineSequentialReadIndex++] & 0xFF;
                            } else {
                                c = lineSequentialReadBuffer[lineSequentialReadIndex++] & 0xFF;
                            }
                        }
                    } else {
                        // Unbuffered mode, chosen for critical sharing or writable opens, reads
                        // one byte per call so the handle's pointer matches what has been
                        // consumed; it moves through concatenated files the same way.
                        c = raf.read();
                        while (c < 0 && fileConcatenation != null && fileConcatenation.size() > 0) {
                            String newfilename = fileConcatenation.remove(0);
                            raf.close();
                            try {
                                raf = RandomAccessFileFactory.getInstance(newfilename, READ_MODE);
                            } catch (Exception giveup) {
                                break;
                            }
                            c = raf.read();
                        }
                    }
                    // Counted before the end check and taken back on end, so nextFilePosition only
                    // advances for real bytes.
                    nextFilePosition++;
                    if (c < 0) {
                        nextFilePosition--;
                        endOfFile = true;
                        break;
                    }
                    // The zero byte itself is never stored; for example the bytes 0, '\n', 'A',
                    // '\n' give the record "\nA".
                    if (c == 0 && !escaped) {
                        escaped = true;
                        continue;
                    }
                    if (!escaped) {
                        // Carriage returns are dropped and a line feed ends the record without
                        // being stored, so "AB\r\n" yields 2 bytes "AB".
                        if (c == '\r')
                            continue;
                        if (c == '\n')
                            break;
                        // A byte of value 26 ends reading like a real end of file, even if more
                        // bytes follow it.
                        if (c == 26) {
                            endOfFile = true;
                            break;
                        }
                        // With wrapping, an overlong line is split. With length 3 and the line
                        // "ABCDE\n", the 'D' is pushed back and nextFilePosition stepped back. The
                        // first call then returns "ABC" and the next call returns "DE" padded with
                        // a space. Without wrapping, bytes past length are read and dropped until
                        // the line feed.
                        if (index < length) {
                            buffer[offset + index] = (byte)(c & 0xFF);
                            index++;
                        } else if (LINE_SEQUENTIAL_WRAPS) {
                            nextFilePosition--;
                            bufferedReadChar = c & 0xFF;
                            break;
                        }
                    } else {
                        // An escaped byte follows the same overflow rule as an ordinary one.
                        if (index < length) {
                            buffer[offset + index] = (byte)(c & 0xFF);
                            index++;
                        } else if (LINE_SEQUENTIAL_WRAPS) {
                            nextFilePosition--;
                            bufferedReadChar = c & 0xFF;
                            break;
                        }
                    }
                    // An escape covers exactly one byte.
                    escaped = false;
                }
            } catch (Exception eof2) {
                endOfFile = true;
            }

            // The rest of the caller's record is padded with Variable.SPACE_BYTE, while the
            // returned count covers only the bytes read; "AB" into a 5-byte buffer gives "AB" plus
            // three spaces and a result of 2.
            for (int i = index; i < length; i++) {
                buffer[offset + i] = Variable.SPACE_BYTE;
            }

            if (multi)
                saveFilePointer();

            // Data followed by end of file is returned now and -10 on the next call; for example,
            // a final "XY" without a newline returns 2 and then -10. An empty final line returns
            // -10 at once.
            if (endOfFile && index > 0) {
                bufferedEndOfFile = true;
                endOfFile = false;
            }

            bytesRead = index;
        } catch (Exception e) {
            if (multi)
                saveFilePointer();
            return (-30);
        }

        return endOfFile ? -10 : bytesRead;
    }


    /**
     * Closes the file
     */
    @Override
    public final int close(int options) {
        // In shared mode each close decrements the use count; while other users remain, this
        // returns 0 at once and leaves the handle and this instance's state as they are. The last
        // user removes the registry entry and goes on to close the file.
        if ((options & 0x800) != 0) {
            FileCountTracker thisfile = fileRegistry.get(filename);
            if (thisfile != null) {
                if (!thisfile.decCount())
                    return 0;
                fileRegistry.remove(filename);
            }
        }

        readable = true;
        writable = true;

        // Without lockWhileOpen the handle is closed before its sharing lock is released; with it,
        // the lock is released first and the handle closed afterwards. Failures in either step are
        // ignored.
        if (raf != null) {
            if (!lockWhileOpen)
                try {
                    raf.close();
                } catch (Exception e1) {
                }
            try {
                LockFile.releaseSharing(raf, filename);
            } catch (Exception e2) {
            }
            if (lockWhileOpen)
                try {
                    raf.close();
                } catch (Exception e3) {
                }
            raf = null;
        }

        open = false;

        // Drops this thread's saved position so a later open of the same name starts fresh.
        if (multi)
            eliminateFilePointer();

        return 0;
    }


    /**
     * Opens the file
     * @param options Options specified on the open statement
     *
     * @return file status code
     */
    @Override
    public final synchronized int open(int options) {
        // Read-ahead state from an earlier use of this instance is cleared so the first read
        // starts from the new handle.
        multi = (options & 0x800) != 0;
        bufferedEndOfFile = false;
        bufferedReadChar = -1;

        if (multi)
            eliminateFilePointer();

        int returnCode = innerOpen(options);

        // Without bit 4 (extend) the open result is returned as it is; with it, the code goes on
        // to move the handle to the end of the file.
        if ((options & 4) == 0) {
            if (multi)
                saveFilePointer();
            return returnCode;
        }

        // Only results from -9 to 9 other than -5 and 5, such as 0, go on to be positioned; every
        // other result is returned unchanged.
        if (returnCode <= -10 || returnCode == -5 || returnCode == 5 || returnCode >= 10) {
            if (multi)
                saveFilePointer();
            return returnCode;
        }

        // length returns -90 when the handle is missing; that case returns the open result without
        // saving the pointer.
        filePosition = nextFilePosition = length();

        if (filePosition < 0L) {
            if (filePosition == -90L) {
                return returnCode;
            }
            if (multi)
                saveFilePointer();
            return (int)filePosition;
        }

        // For example, a 120-byte file gives filePosition 120 and a seek to 120, and a failed seek
        // replaces the open result with -90.
        long code = seek(filePosition);
        if (code != 0)
            returnCode = (int)code;

        if (multi)
            saveFilePointer();
        return returnCode;
    }


    /**
     * Outside shared mode this just performs the open. In shared mode the first opener of a name
     * opens without bit 0x800 and registers its handle when the result lies between -9 and 9.
     * Later openers reuse that handle, bump its count and return 0 without any lock, mode or
     * existence check. readable and writable then keep the values set by init.
     */
    private final int innerOpen(int options) {
        if (!multi)
            return innerOpen2(options);

        int returnCode;
        FileCountTracker thisfile = fileRegistry.get(filename);

        if (thisfile == null) {
            returnCode = innerOpen2(options & ~0x800);
            if (returnCode > -10 && returnCode < 10) {
                fileRegistry.put(filename, new FileCountTracker(raf));
            }
        } else {
            thisfile.incCount();
            raf = thisfile.getRandomAccessFile();
            returnCode = 0;
            open = true;
        }

        return returnCode;
    }


    // file concatenation support...
    private ArrayList<String> fileConcatenation = null;
    /**
     * Read-ahead for buffered line-sequential reading; lineSequentialReadIndex is the next unread
     * byte and lineSequentialReadLimit the number of valid bytes, with -1 meaning the buffer must
     * be refilled.
     */
    private byte[] lineSequentialReadBuffer;
    private int lineSequentialReadIndex;
    private int lineSequentialReadLimit = -1;
    /**
     * Chosen per open by innerOpen2 and turned off for writable opens, so buffered reading happens
     * only on read-only handles.
     */
    private boolean bufferLineSequential = true;

    private final static int LINE_SEQUENTIAL_READ_BUFFER_SIZE = 16384;


    /**
     * Opens the handle according to the option bits. It returns 0 on success and -8 for an
     * output-only open. 5 means an optional file was missing or created, -93 a lock conflict, and
     * 30 or 35 a failed create or a missing file. lockedFileName may be replaced by the name the
     * LockFile calls return.
     */
    private final int innerOpen2(int options) {
        String lockedFileName = filename;

        // A missing file or a refused lock reports 5 when bit 8 (optional) is set and 35
        // otherwise.
        int ERROR_LOCKED_FILE_MISSING =
                (options & 8) != 0 ? 5 : 35;

        boolean critRecSharing = false, procRecSharing = false;
        boolean recSharing = false;

        // The first matching bit wins, in the order 0x20000, 0x40000, 0x80000, 0x20, 0x40, 0x80;
        // options 0x40|0x80 select procRecSharing only. Critical sharing turns off buffered
        // reading, and the other cases keep it on.
        if ((options & 0x20000) != 0) {
            critRecSharing = true;
            bufferLineSequential = false;
        } else {
            if ((options & 0x40000) != 0) {
                procRecSharing = true;
                bufferLineSequential = true;
            } else {
                if ((options & 0x80000) != 0) {
                    recSharing = true;
                    bufferLineSequential = true;
                } else {
                    if ((options & 0x20) != 0) {
                        critRecSharing = true;
                        bufferLineSequential = false;
                    } else {
                        if ((options & 0x40) != 0) {
                            procRecSharing = true;
                            bufferLineSequential = true;
                        } else {
                            if ((options & 0x80) != 0) {
                                recSharing = true;
                                bufferLineSequential = true;
                            } else
                                bufferLineSequential = true;
                        }
                    }
                }
            }
        }

        // Without lockWhileOpen the lock is taken by name before any handle exists and its
        // returned name is what gets opened. The flags are then cleared so no lock is taken on the
        // handle later. A LockedFileException gives -93 and a null name the missing-file code.
        if (!lockWhileOpen) {
            try {
                if (critRecSharing)
                    lockedFileName = LockFile.sharingAllOthers(null, filename, options);
                else if (procRecSharing)
                    lockedFileName = LockFile.sharingNoOthers(null, filename, options);
                else if (recSharing)
                    lockedFileName = LockFile.sharingReadOnly(null, filename, options);
            } catch (LockedFileException lfe) {
                return (-93);
            }
            if (lockedFileName == null)
                return ERROR_LOCKED_FILE_MISSING;
            critRecSharing = procRecSharing = recSharing = false;
        }

        // Bit 4 is extend, bit 2 writable and bit 1 readable; a mode with neither bit 1 nor bit 2
        // falls through to the writable paths below.
        boolean extend = (options & 4) != 0;
        boolean retry, created;
        writable = (options & 2) != 0;
        readable = (options & 1) != 0;
        filePosition = nextFilePosition = 0;

        // The buffer array may remain from an earlier open, but resetting the limit to -1 forces a
        // fresh read from the new handle.
        if (bufferLineSequential) {
            if (writable) {
                bufferLineSequential = false;
            } else {
                lineSequentialReadIndex = 0;
                lineSequentialReadLimit = -1;
            }
        }

        // A FileNotFoundException sets retry and waits 100 ms before a second attempt; a second
        // one clears retry and leaves the loop. Other exceptions leave retry unchanged.
        retry = false;
        do {
            created = false;
            try {
                // Read-only opens return from inside this branch, so the code after the loop is
                // reached only by the other modes.
                if (readable && !writable) {    // read only
                    // A missing name such as "a.txt+b.txt" is split on '+'; if every part exists,
                    // "a.txt" is opened now and "b.txt" queued for readRecord. The split happens
                    // only on the first attempt, and a name without '+' fails as not found.
                    if (!new File(lockedFileName).exists()) {
                        String[] concatenatedFiles = lockedFileName.split("\\+");
                        // a file concatenation - reparse file names
                        if (concatenatedFiles.length > 1 && !retry) {
                                // make sure all files exist, then start the process
                                for (String cF : concatenatedFiles) {
                                    if (!new File(cF).exists())
                                        throw new FileNotFoundException();
                                }
                                fileConcatenation = new ArrayList<String>(Arrays.asList(concatenatedFiles));

                                // first file in the concatenation list is opened below; following files
                                // are opened on the fly...
                                lockedFileName = fileConcatenation.remove(0);
                        } else
                            throw new FileNotFoundException();
                    }

                    // Without a sharing lock the file opens read-only; with one, "rw" is tried
                    // first and "r" used if that fails.
                    if (!critRecSharing && !procRecSharing && !recSharing)
                        raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_MODE);
                    else {
                        try {
                            raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_WRITE_MODE);
                        } catch (Exception ee) {
                            raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_MODE); // read-only files...
                        }
                    }

                    // file is now opened!
                    open = true;

                    // A null from the lock call leaves open false and returns the missing-file
                    // code, and a LockedFileException returns -93. The same pattern repeats after
                    // every later open.
                    if (critRecSharing) {
                        try {
                            if (LockFile.sharingAllOthers(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    } else if (procRecSharing) {
                        try {
                            if (LockFile.sharingNoOthers(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    } else if (recSharing) {
                        try {
                            if (LockFile.sharingReadOnly(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    }

                    return open ? 0 : ERROR_LOCKED_FILE_MISSING;
                }

                // missing files are handled after the loop
                if (!new File(lockedFileName).exists())
                    continue;

                // Reached only for an existing file, because a missing one takes the continue
                // above with retry false and leaves the loop. With sharing bits set, which happens
                // only under lockWhileOpen, a brief sharingNoOthers lock confirms nobody else
                // holds the file. The lock is released, the handle closed, and the file emptied
                // through a FileOutputStream. Every output-only open of an existing file returns
                // -8.
                if (writable && !extend && !readable) {
                    if (critRecSharing || procRecSharing || recSharing) {
                        raf = RandomAccessFileFactory.getInstance(lockedFileName, "r");
                        try {
                            // only locked for the moment...
                            if (LockFile.sharingNoOthers(raf, lockedFileName, 1) == null) {
                                try {
                                    raf.close();
                                } catch (Exception eee) {
                                }
                                return ERROR_LOCKED_FILE_MISSING;
                            }

                            LockFile.releaseSharing(raf, lockedFileName);
                            raf.close();

                            // empty the existing file
                            try {
                                final FileOutputStream fos = new FileOutputStream(lockedFileName);
                                fos.close();
                            } catch (Exception notabad) {
                                return (-93);
                            }
                        } catch (LockedFileException lfe) {
                            open = false;
                            try {
                                raf.close();
                            } catch (Exception eeee) {
                            }
                            return (-93);
                        }
                    }
                    created = true;
                }

                // If "rw" fails, a writable open tries "rw" again and a non-writable one falls
                // back to "r".
                try {
                    raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_WRITE_MODE);
                } catch (Exception eeeee) {
                    // unable to open with read+write...try it with just writable
                    raf = RandomAccessFileFactory.getInstance(lockedFileName, writable ? READ_WRITE_MODE : READ_MODE);
                }

                // must handle files opened for output here - we have to delete their contents
                if (writable && !readable && !extend) {
                    // erase existing file
                    try {
                        // Output-only opens are emptied here as well, whatever the sharing path
                        // above did; a failed truncate is ignored.
                        raf.getChannel().truncate(0);
                    } catch (IOException e) {
                    }
                }

                // file is now opened!
                open = true;

                if (critRecSharing) {
                    try {
                        if (LockFile.sharingAllOthers(raf, lockedFileName, options) == null)
                            open = false;
                    } catch (LockedFileException lfe) {
                        open = false;
                        return -93;
                    }
                } else if (procRecSharing) {
                    try {
                        if (LockFile.sharingNoOthers(raf, lockedFileName, options) == null)
                            open = false;
                    } catch (LockedFileException lfe) {
                        open = false;
                        return -93;
                    }
                } else {
                    try {
                        if (recSharing) {
                            if (LockFile.sharingReadOnly(raf, lockedFileName, options) == null)
                                open = false;
                        }
                    } catch (LockedFileException lfe2) {
                        open = false;
                        return -93;
                    }
                }

                if (!open)
                    return ERROR_LOCKED_FILE_MISSING;
                // -8 for an output-only open of an existing file, 0 for every other successful
                // open in this path.
                return created ? -8 : 0;    // opened!
            } catch (FileNotFoundException ie) {
                // Only the first FileNotFoundException leads to another pass; the second ends the
                // loop and falls through to the missing-file handling below.
                if (!retry) {
                    retry = true;
                    try {
                        Thread.sleep(100);     // wait 0.1 seconds before retrying
                    } catch (Exception ei) {
                    }
                } else {
                    retry = false;
                }
            } catch (Exception pee) {
                // try again only if a retry is pending
            }
        } while (retry);

        // Bit 8 makes a missing file acceptable: open is set to true first. With writability or
        // bit 0x400 (create), the file is created in "rw" mode, locked as above, and 5 returned on
        // success. Any exception during creation returns 30. Otherwise 5 is returned and no handle
        // is opened in this call.
        if ((options & 8) != 0) { // optional file...
            boolean create = (options & 0x400) != 0;
            open = true;
            if (writable || create) {
                try {
                    raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_WRITE_MODE);

                    // file is now opened!
                    if (critRecSharing) {
                        try {
                            if (LockFile.sharingAllOthers(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    } else if (procRecSharing) {
                        try {
                            if (LockFile.sharingNoOthers(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    } else if (recSharing) {
                        try {
                            if (LockFile.sharingReadOnly(raf, lockedFileName, options) == null)
                                open = false;
                        } catch (LockedFileException lfe) {
                            open = false;
                            return (-93);
                        }
                    }

                    if (open)
                        return 5;
                    return ERROR_LOCKED_FILE_MISSING;
                } catch (Exception x) {
                    return 30;
                }
            } else {
                // missing optional files are acceptable
                return 5;
            }
        }

        // a missing file opened for output only is created here
        if (writable && !readable && !extend)
            try {
                // A missing output-only file is created here and -8 returned once any required
                // lock succeeds; an exception returns 35.
                raf = RandomAccessFileFactory.getInstance(lockedFileName, READ_WRITE_MODE);

                // file is now opened!
                open = true;

                if (critRecSharing) {
                    try {
                        if (LockFile.sharingAllOthers(raf, lockedFileName, options) == null)
                            open = false;
                    } catch (LockedFileException lfe) {
                        open = false;
                        return (-93);
                    }
                } else if (procRecSharing) {
                    try {
                        if (LockFile.sharingNoOthers(raf, lockedFileName, options) == null)
                            open = false;
                    } catch (LockedFileException lfe) {
                        open = false;
                        return (-93);
                    }
                } else if (recSharing) {
                    try {
                        if (LockFile.sharingReadOnly(raf, lockedFileName, options) == null)
                            open = false;
                    } catch (LockedFileException lfe) {
                        open = false;
                        return (-93);
                    }
                }

                return open ? -8 : ERROR_LOCKED_FILE_MISSING;
            } catch (Exception x) {
                return 35;
            }

        // Any other missing file, such as one opened for input-output or extend without bit 8,
        // returns 35.
        return 35;
    }


    /**
     * Returns the current file pointer location, or -90 on error.
     */
    @Override
    public final synchronized long getFilePointer() {
        // In shared mode the handle is first moved back to this thread's saved position, so the
        // value returned is this thread's position. A null handle makes the synchronized statement
        // throw, giving -90.
        long returnCode;

        try {
            synchronized (raf) {
                if (multi)
                    restoreFilePointer();
                returnCode = raf.getFilePointer();
            }
        } catch (Exception e) {
            returnCode = -90;
        }

        return returnCode;
    }


    /**
     * Sets the file pointer to a new location.
     * @param location    The new file pointer location
     *
     * @return 0 for success, -90 (Can't seek) for all errors/non open files
     */
    @Override
    public final synchronized int seek(long location) {
        // The new position is saved as this thread's position in shared mode. A null handle or a
        // negative location gives -90, and the pointer is still saved.
        int returnCode;

        try {
            synchronized (raf) {
                raf.seek(location);
                if (multi)
                    saveFilePointer();
            }
            returnCode = 0;
        } catch (Exception e) {
            if (multi)
                saveFilePointer();
            returnCode = -90;
        }

        return returnCode;
    }


    /**
     * Returns the length of this file, or -90 on error.
     */
    @Override
    public final synchronized long length() {
        // The restore moves the shared handle back to this thread's position as the other
        // accessors do; the length itself does not depend on the pointer.
        long returnCode;

        try {
            synchronized (raf) {
                if (multi)
                    restoreFilePointer();
                returnCode = raf.length();
            }
        } catch (Exception e) {
            returnCode = -90;
        }

        return returnCode;
    }


    /**
     * Seeks back to the start of the last record read.
     * @return 0 for success, -90 for failure
     */
    @Override
    public final synchronized int backup() {
        // After a successful seek to the last record's start, the read-ahead buffer and any
        // pushed-back byte are discarded. The next line-sequential read therefore scans again from
        // that start instead of from buffered bytes. For example, after reading a record that
        // began at 40, backup seeks to 40 and sets the limit to -1.
        int code = seek(filePosition);
        if (code == 0) {
            lineSequentialReadIndex = 0;
            lineSequentialReadLimit = -1;
            bufferedReadChar = -1;
        }
        return code;
    }

    @Override
    public final boolean isStream() {
        // Reports false, since this protocol supports seeking and length rather than streaming
        // only.
        return false;
    }

    @Override
    public final boolean isReadable() {
        return readable;
    }

    @Override
    public final boolean isWritable() {
        return writable;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final boolean isOpen() {
        return open;
    }


    @Override
    public final synchronized int readLock(long start, int length) {
        // The int result comes straight from lockManager.readLock for the given range.
        return locker.readLock(start, length);
    }

    @Override
    public final synchronized boolean readUnlock(long start, int length) {
        // Returns true whatever lockManager.readUnlock does.
        locker.readUnlock(start, length);
        return true;
    }

    @Override
    public final synchronized boolean readUnlock(int index) {
        locker.readUnlock(index);
        return true;
    }

    @Override
    public final synchronized int writeLock(long start, int length) {
        // The int result comes straight from lockManager.writeLock for the given range.
        return locker.writeLock(start, length);
    }

    @Override
    public final synchronized boolean writeUnlock(long start, int length) {
        // Returns true whatever lockManager.writeUnlock does.
        locker.writeUnlock(start, length);
        return true;
    }

    @Override
    public final synchronized boolean writeUnlock(int index) {
        locker.writeUnlock(index);
        return true;
    }

    @Override
    public final Object getObject() {
        // Returns the current RandomAccessFile, which is null before open and after a full close,
        // and the shared handle in shared mode.
        return raf;
    }

    @Override
    public void setBlockSize(int blockSize) {
    }

    /**
     * write passes bytes straight to the RandomAccessFile and this class buffers nothing for
     * output, so there is nothing to flush here.
     */
    @Override
    public void flush() {
    }


    public final boolean isIdxFile() {
        return idxFile;
    }

    public final void setIdxFile(boolean idxFile) {
        this.idxFile = idxFile;
    }
}
