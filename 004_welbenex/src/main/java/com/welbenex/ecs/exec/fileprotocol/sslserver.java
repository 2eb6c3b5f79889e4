package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class sslserver implements FileProtocol, FileConstants {
    /**
     * Working copy of the name while setFilename strips options out of it; after parsing it holds
     * only the text before any colon.
     */
    private String filename;
    /**
     * The JDK's own JSSE provider and URL handlers serve TLS; nothing is registered.
     */
    private static void addProvider() {
    }
    private boolean readable = true;
    private boolean writable = true;
    /**
     * When true, read returns one text line per call instead of raw bytes.
     */
    private boolean lineSequential = false;
    private SSLServerSocket ssocket;
    private String[] cipherSuites;
    /**
     * These three are tri-state: -1 leaves the socket's default alone, 0 sets false and 1 sets
     * true.
     */
    private int enableSessionCreation = -1;
    private int needClientAuth = -1;
    private int useClientMode = -1;
    /**
     * Stays -1 when the name carries no parsable port.
     */
    private int port = -1;
    /**
     * Chunk size for read and write; -1 means each call moves the whole request at once.
     */
    private int MAX_LENGTH = -1;
    public void setBuffering(boolean in, boolean out) {
    }
    @Override
    public void setBlockSize(int size) {
        // Zero or negative sizes turn chunking off, so 0 becomes -1.
        MAX_LENGTH = (size > 0 ? size : -1);
    }
    public void setOpenSleep(int value) {
    }
    public static final String getProtocol() {
        return "sslserver";
    }
    /**
     * Returns the trimmed text after option up to the next '/' or the end, and cuts the option and
     * value out of filename; null means the option was absent, an empty string means it had no
     * value. Example: filename "h:9000/port=8443/x" with "/port=" gives "8443" and leaves
     * "h:9000/x".
     */
    private String extract(String option) {
        if (option == null) return null;
        String part = null;
        int optionLength = option.length();
        int index = filename.indexOf(option);
        int finalIndex = -1;
        if (index >= 0) {
            // The search starts past the option's own leading slash so that slash is not taken as
            // the value's end.
            finalIndex = filename.indexOf('/', index+1);
            if (finalIndex >= 0) {
                part = filename.substring(index + optionLength, finalIndex);
                // The '/' that ended the value stays, so a following option still begins with '/'
                // and can be matched.
                filename = filename.substring(0, index) + filename.substring(finalIndex);
            } else {
                part = filename.substring(index + optionLength);
                filename = filename.substring(0, index);
            }
        }
        if (part != null) part = part.trim();
        return part;
    }
    private void setFilename(String name) {
        boolean reduce = true;
        while (reduce) {
            reduce = false;
                name = name.trim();
                if (name.toUpperCase().startsWith("SSLSERVER:")) {
                    name = name.substring(10);
                    reduce = true;
                }
                if (name.toUpperCase().startsWith("SERVER:")) {
                    name = name.substring(7);
                    reduce = true;
                }
                if (name.startsWith("//")) {
                    name = name.substring(2);
                    reduce = true;
                }
        }
        int index = -1;
        String part = null;
        Vector<String> cipherSuitesVector = null;
        filename = name;
        reduce = true;
        // Repeats while any option was found, so options may come in any order and cipher-suite
        // may repeat, each value collected in order. An option with an empty value is consumed but
        // changes nothing.
        while (reduce) {
            reduce = false;

            part = extract("/cipher-suite=");
            if (part != null) {
                reduce = true;
                if (part.length() > 0) {
                    if (cipherSuitesVector == null) cipherSuitesVector = new Vector<String> ();
                    cipherSuitesVector.addElement(part);
                }
            }

            part = extract("/enable-session-creation=");
            if (part != null) {
                reduce = true;
                if (part.length() > 0) {
                    // Any value beginning with T or t means true; any other non-empty value means
                    // false.
                    if (part.toUpperCase().startsWith("T")) enableSessionCreation = 1;
                    else enableSessionCreation = 0;
                }
            }

            part = extract("/need-client-auth=");
            if (part != null) {
                reduce = true;
                if (part.length() > 0) {
                    if (part.toUpperCase().startsWith("T")) needClientAuth = 1;
                    else needClientAuth = 0;
                }
            }

            part = extract("/use-client-mode=");
            if (part != null) {
                reduce = true;
                if (part.length() > 0) {
                    if (part.toUpperCase().startsWith("T")) useClientMode = 1;
                    else useClientMode = 0;
                }
            }

            part = extract("/port=");
            if (part != null) {
                reduce = true;
                try {
                    // A non-numeric value is ignored and the earlier port kept.
                    port = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                }
            }

        }
        // The array is built only when a non-empty suite was given; otherwise cipherSuites stays
        // null and init keeps the socket's defaults.
        if (cipherSuitesVector != null && cipherSuitesVector.size() > 0) {
            int size = cipherSuitesVector.size();
            cipherSuites = new String[size];
            for (int i = 0; i < size; i++) {
                cipherSuites[i] = cipherSuitesVector.elementAt(i);
            }
        }
        // With the options gone, a colon splits host from port, and a port after the colon
        // overrides a /port= option. Without a colon the whole remainder is tried as a port, so
        // "8443" sets 8443; a non-number leaves the port as it was.
        index = filename.indexOf(':');
        if (index >= 0) {
            try {
                port = Integer.valueOf(filename.substring(index + 1)).intValue();
            } catch (java.lang.NumberFormatException e) {
            }
            filename = filename.substring(0, index);
        } else {
            try {
                port = Integer.parseInt(filename);
            } catch (java.lang.NumberFormatException e) {
            }
        }
    }
    private boolean alreadyInited = false;
    /**
     * The flag is per instance, so only the first init of an instance does anything. Later calls
     * on it return false without opening a socket. A failure while applying a setting makes the
     * result false but does not stop the remaining settings.
     */
    public final boolean init(String fileName, boolean lineSequential) {
        if (alreadyInited) return false;
        alreadyInited = true;
        boolean result = true;
        readable = true;
        writable = true;
        this.lineSequential = lineSequential;
        try {
            // A null name skips parsing, so the field defaults apply.
            if (fileName != null) setFilename(fileName);
            if (ssocket != null) {
                ssocket.close();
                ssocket = null;
            }
            // The default factory uses the JVM's default TLS context, so the server's key material
            // comes from that context's configuration, such as the javax.net.ssl.keyStore
            // properties.
            ssocket = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port);
            try {
                // setEnabledCipherSuites rejects unsupported suite names with an exception, which
                // only marks the result false.
                if (cipherSuites != null) ssocket.setEnabledCipherSuites(cipherSuites);
            } catch (Exception t) {
                result = false;
            }
            try {
                if (enableSessionCreation == 0) ssocket.setEnableSessionCreation(false);
                else if (enableSessionCreation == 1) ssocket.setEnableSessionCreation(true);
            } catch (Exception t) {
                result = false;
            }
            try {
                if (needClientAuth == 0) ssocket.setNeedClientAuth(false);
                else if (needClientAuth == 1) ssocket.setNeedClientAuth(true);
            } catch (Exception t) {
                result = false;
            }
            try {
                if (useClientMode == 0) ssocket.setUseClientMode(false);
                else if (useClientMode == 1) ssocket.setUseClientMode(true);
            } catch (Exception t) {
                result = false;
            }
        } catch (Exception t) {
            result = false;
        }
        return result;
    }
    public final void setLineSequential(boolean state) {
        lineSequential = state;
    }
    /**
     * Returns 0 on success, -48 when this thread has no open, writable connection with a stream,
     * and -93 on an I/O failure. With chunking, length 10 and MAX_LENGTH 4 are written as 4, 4 and
     * 2 bytes, each piece flushed.
     */
    public int write(byte[] data, int offset, int length) {
        if (!isOpen()) return -48;
        if (!isWritable()) return -48;
        SocketGroup group = getSocketGroup();
        if (group == null) return -48;
        DataOutputStream os = group.os;
        if (os == null) return -48;
        try {
            if (MAX_LENGTH <= 0) {
                os.write(data, offset, length);
                flush();
            } else {
                while (length > MAX_LENGTH) {
                    os.write(data, offset, MAX_LENGTH);
                    offset += MAX_LENGTH;
                    length -= MAX_LENGTH;
                    flush();
                }
                if (length > 0) {
                    os.write(data, offset, length);
                    flush();
                }
            }
        } catch (IOException t) {
            return -93;
        }
        return 0;
    }
    /**
     * Returns -47 when this thread has no open connection with an input stream. Raw mode fills up
     * to length bytes, stopping early when the stream ends; chunked mode asks for at most
     * MAX_LENGTH bytes per call until the remainder fits, so length 10 with MAX_LENGTH 4 requests
     * 4, then up to the rest.
     */
    public int read(byte[] data, int offset, int length) {
        if (!isOpen()) return -47;
        SocketGroup group = getSocketGroup();
        if (group == null) return -47;
        DataInputStream is = group.is;
        if (is == null) return -47;
        int bytesRead = 0;
        int bytesStored;
        boolean eof;
        // Pending output is pushed out before waiting, so a request written just before this read
        // reaches the peer.
        flush();
        try {
            if (!lineSequential) {
                bytesRead = 0;
                int chunk = 0;
                if (MAX_LENGTH <= 0) {
                    try {
                        do {
                            chunk = is.read(data, offset, length);
                            if (chunk <= 0) break;
                            offset += chunk;
                            length -= chunk;
                            bytesRead += chunk;
                        } while (length > 0);
                    } catch (Exception ex) {
                        bytesRead = -1;
                    }
                } else {
                    try {
                        while (length > MAX_LENGTH) {
                            chunk = is.read(data, offset, MAX_LENGTH);
                            if (chunk <= 0) break;
                            offset += chunk;
                            length -= chunk;
                            bytesRead += chunk;
                        }
                        if (length > 0) {
                            do {
                                chunk = is.read(data, offset, length);
                                if (chunk <= 0) break;
                                offset += chunk;
                                length -= chunk;
                                bytesRead += chunk;
                            } while (length > 0);
                        }
                    } catch (Exception ex) {
                        bytesRead = -1;
                    }
                }
                // An exception discards any partial count, and zero bytes read also gives -10, so
                // callers see both as end of data.
                return (bytesRead <= 0) ? -10 : bytesRead;
            }
            // Line mode reads byte by byte until newline, byte 26 or end of stream. Carriage
            // returns are dropped, bytes beyond length are read and thrown away, and the unused
            // tail is padded with spaces. Example: input "ab\r\n" with length 5 fills "ab" plus
            // three spaces and returns 2.
            bytesStored = 0;
            int ch = 0;
            boolean finished = false;
            boolean escaped = false;
            eof = false;
            try {
                do {
                    ch = is.read();
                    // End of stream and byte 26 both make the result -10, even when bytes of that
                    // line were already stored.
                    if (ch < 0) {
                        finished = true;
                        eof = true;
                    } else if (ch == 0 && !escaped) {
                        // A zero byte stores the next character literally.
                        escaped = true;
                    } else {
                        if (!escaped) {
                            switch (ch) {
                                case '\r':
                                    // Carriage return.  Do nothing.
                                    break;
                                case '\n':
                                    // Newline.  Finished
                                    finished = true;
                                    break;
                                case 26:
                                    // EOF Character
                                    finished = true;
                                    eof = true;
                                    break;
                                default:
                                    if (bytesStored < length) {
                                        data[offset + bytesStored] = (byte) (ch & 0xff);
                                        ++bytesStored;
                                    }
                                    break;
                            }
                        } else {
                            // An escaped byte is stored as is, so a newline, carriage return, byte
                            // 26 or zero can be part of the line.
                            if (bytesStored < length) {
                                data[offset + bytesStored] = (byte) (ch & 0xff);
                                ++bytesStored;
                            }
                        }
                        escaped = false;
                    }
                } while (!finished);
            } catch (Exception alreadyEOF) {
                eof = true;
            }
            // Padding happens on end of data too, so the buffer never keeps stale bytes past the
            // stored ones.
            for (int i = bytesStored; i < length; i++) {
                data[offset + i] = Variable.SPACE_BYTE;
            }
        } catch (Exception shouldNeverHappen) {
            return -10;
        }
        return (eof ? -10 : bytesStored);
    }
    /**
     * Returns -30 when this thread has no connection or a close fails. The group is removed before
     * its socket is closed, so after a failed close the thread can still open a new connection.
     */
    public final int close(int mode) {
        SocketGroup group = getSocketGroup();
        if (group == null) return -30;
        group.open = false;
        removeSocketGroup();
        if (group.socket != null) {
            try {
                group.socket.close();
            } catch (Exception t) {
                return -30;
            }
        }
        try {
            // Mode bit 0x10 also closes the listening socket.
            if ((mode & 0x10) != 0) {
                if (ssocket != null) {
                    ssocket.close();
                    ssocket = null;
                }
            }
        } catch (Exception t) {
            return -30;
        }
        return 0;
    }
    /**
     * Blocks in accept until a client connects; returns -41 if this thread already has an open
     * connection. After a failed accept the group stays registered but not open, so a retry reuses
     * it.
     */
    public final int open(int mode) {
        try {
            SocketGroup group = getSocketGroup();
            if (group == null) {
                group = new SocketGroup();
                setSocketGroup(group);
            } else if (group.open) {
                return -41;
            }
            if (ssocket == null) return -30;
            try {
                // Several threads may accept separate clients from the same listening socket, each
                // into its own group.
                group.socket = (SSLSocket) ssocket.accept();
                group.is = new DataInputStream(group.socket.getInputStream());
                group.os = new DataOutputStream(group.socket.getOutputStream());
                group.open = true;
            } catch (Exception t) {
                return -30;
            }
        } catch (Exception t) {
            return -30;
        }
        return 0;
    }
    /**
     * A network stream has no position, so position, seek and length all report -90.
     */
    public final long getFilePointer() {
        return -90;
    }
    public final int seek(long position) {
        return -90;
    }
    public final long length() {
        return -90;
    }
    /**
     * Nothing is buffered for backing up, so this reports success without action.
     */
    public final int backup() {
        return 0;
    }
    public final boolean isStream() {
        return true;
    }
    public final boolean isReadable() {
        return readable;
    }
    public final boolean isWritable() {
        return writable;
    }
    public final boolean isSeekable() {
        return false;
    }
    public final boolean isOpen() {
        boolean result = false;
        SocketGroup group = getSocketGroup();
        if (group != null) {
            result = group.open;
        }
        return result;
    }
    /**
     * No locking is done; every lock and unlock call reports success.
     */
    public final int readLock(long offset, int length) {
        return 0;
    }
    public final boolean readUnlock(long offset, int length) {
        return true;
    }
    public final boolean readUnlock(int handle) {
        return true;
    }
    public final int writeLock(long offset, int length) {
        return 0;
    }
    public final boolean writeUnlock(long offset, int length) {
        return true;
    }
    public final boolean writeUnlock(int handle) {
        return true;
    }
    static {
        addProvider();
    }
    /**
     * One accepted connection; open becomes true only after both streams are created, so isOpen
     * never reports a half-built group.
     */
    private class SocketGroup {
        public SSLSocket socket;
        public DataInputStream is;
        public DataOutputStream os;
        public boolean open;
    }
    /**
     * Hashtable is synchronized, so threads can add and remove their own entries concurrently. An
     * entry leaves only through close, so a thread that never closes keeps its group.
     */
    private Hashtable<Thread, SocketGroup> socketMapping
        = new Hashtable<Thread, SocketGroup> ();
    private SocketGroup getSocketGroup() {
        Thread t = Thread.currentThread();
        Object o = socketMapping.get(t);
        SocketGroup s;
        try {
            s = (SocketGroup) o;
        } catch (Exception e) {
            s = null;
        }
        return s;
    }
    private void removeSocketGroup() {
        socketMapping.remove(Thread.currentThread());
    }
    private void setSocketGroup(SocketGroup s) {
        socketMapping.put(Thread.currentThread(), s);
    }
    /**
     * Returns this thread's connected socket if it has one, otherwise the listening socket, which
     * is null before init or after it was closed.
     */
    public final Object getObject() {
        SocketGroup group = getSocketGroup();
        if (group != null) {
            Object o = group.socket;
            if (o != null) return o;
        }
        return ssocket;
    }

    /**
     * Failures are swallowed, and a thread without a connection flushes nothing.
     */
    public void flush() {
        try {
            SocketGroup group = getSocketGroup();
            if (group == null) return;
            if (group.os != null) group.os.flush();
        } catch (Exception t) {
        }

        return;
    }
}
