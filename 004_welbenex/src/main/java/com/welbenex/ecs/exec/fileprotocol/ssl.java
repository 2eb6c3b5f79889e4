package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements a file protocol allowing a token name in the
 * format of ssl:host:port/cipher-suite=.../port=...
 * 
 * @see FileProtocol
 */
public class ssl
implements FileProtocol, FileConstants
{
	private static void addProvider()
	{
        // The JDK's own JSSE provider and URL handlers serve TLS; nothing is registered.
	}

	static { addProvider(); }

	private boolean             readable   = true;			// true if opened for reading
	private boolean             writable   = true;        	// true if opened for writing
	private boolean             lineSequential;				// for "line sequential" files
    private boolean             open;               		// true if open
    private SSLSocket     		socket;   					// socket for network I/O
    private DataInputStream     is;           				// stream used for reading
    private DataOutputStream    os;              			// output stream
	
    /**
     * Dummy method.
     * This method does nothing for SSL files.
     */
	public void setBuffering(boolean in, boolean out)
	{
		// Do nothing
	}
    
	/**
	 * This communications protocol does not implement buffering.  If you
	 * set buffering on, nothing will happen.  This class CAN emulate
	 * a maximum block size so this method is supported.
	 * 
	 * @param size	maximum number of byte to transfer in a single block
	 */
	@Override
	public void setBlockSize(int size)
	{
		// Zero or a negative size turns off block splitting.
		MAX_LENGTH = size > 0 ? size : -1;
	}
	
	public void setOpenSleep(int value)
	{
		// For this protocol this method has no effect
	}

	private String[]            cipherSuites;	// each element is a cipher suite value
	/**
	 * Three-state flags: -1 means not given, 0 means false and 1 means true.
	 */
	private int                 enableSessionCreation = -1;
	private int                 needClientAuth        = -1;
	private int                 useClientMode         = -1;

	private String              filename;			// host name, after options are stripped
	/**
	 * Used only when neither ":port" nor "/port=" gives a valid number.
	 */
	private int					port = 80;			// port
	
    
	public static final String getProtocol()
	{
		return "ssl";
	}

    private int                 MAX_LENGTH = -1;
	
	private String extract(String option)
	{
		if ( option == null )
		{
			return null;
		}
		// Get value
		String		part        = null;
		int			optionLength = option.length();
		// Finds the first occurrence of the option text. The value runs up to the next '/' or to
		// the end of the name, and the option is cut out of filename as a side effect.
		int			index	   = filename.indexOf(option);
		int			finalIndex = -1;
		
		if ( index >= 0 )
		{
			finalIndex = filename.indexOf('/', index + 1);
			if ( finalIndex >= 0 )
			{
				part = filename.substring(index + optionLength, finalIndex);
				filename = filename.substring(0, index) 
				 	+ filename.substring(finalIndex);
			}
			else
			{
				part = filename.substring(index + optionLength);
				filename = filename.substring(0, index); 
			}
		}

		if ( part != null )
		{
			part = part.trim();
		}
		return part;
	}

	private void setFilename(String name)
	{
		boolean     	reduce;
		String      	part;
		Vector			cipherSuitesVector = null;

		for ( reduce = true;  reduce; )
		{
			reduce = false;
			name   = name.trim();
			if ( name.toUpperCase().startsWith("SSL:"))
			{
				name   = name.substring(4);
				reduce = true;
			}
			if ( name.toUpperCase().startsWith("SOCKET:"))
			{
				name   = name.substring(7);
				reduce = true;
			}
			if ( name.startsWith("//"))
			{
				name   = name.substring(2);
				reduce = true;
			}
		}

		int         index;
		
		index            = -1;
		part             = null;
		cipherSuitesVector = null;
		filename         = name;		
		// Options may appear in any order and may repeat, so the loop runs again until a pass
		// removes nothing. Each cipher-suite option adds one entry. For the other options, the
		// last value seen wins.
		for ( reduce = true; reduce; )
		{
			reduce = false;
			part = extract("/cipher-suite=");
			if ( part != null )
			{
				reduce = true;
				if ( part.length() > 0 )
				{
					if ( cipherSuitesVector == null )
					{
						cipherSuitesVector = new Vector();
					}
					cipherSuitesVector.addElement(part);
				}
			}

			part = extract("/enable-session-creation=");
			if ( part != null )
			{
				reduce = true;
				if ( part.length() > 0 )
				{
					// Any value starting with T or t turns the option on, and any other non-empty
					// value turns it off. An empty value leaves the field at -1, so open() does
					// not touch that socket setting.
					if ( part.toUpperCase().startsWith("T"))
					{
						enableSessionCreation = 1;
					}
					else
					{
						enableSessionCreation = 0;
					}
				}
			}

			part = extract("/need-client-auth=");
			if ( part != null )
			{
				reduce = true;
				if ( part.length() > 0 )
				{
					if ( part.toUpperCase().startsWith("T"))
					{
						needClientAuth = 1;
					}
					else
					{
						needClientAuth = 0;
					}
				}
			}

			part = extract("/use-client-mode=");
			if ( part != null )
			{
				reduce = true;
				if ( part.length() > 0 )
				{
					if ( part.toUpperCase().startsWith("T"))
					{
						useClientMode = 1;
					}
					else
					{
						useClientMode = 0;
					}
				}
			}

			part = extract("/port=");
			if ( part != null )
			{
				reduce = true;
				try
				{
					port = Integer.parseInt(part);
				}
				catch(NumberFormatException ignore)
				{
					// Ignore this error
				}
			}
		}


		if ( cipherSuitesVector != null )
		{
			if ( cipherSuitesVector.size() > 0 )
			{
				int size = cipherSuitesVector.size();
				cipherSuites = new String[size];
				for ( int i = 0; i < size; i++ )
				{
					cipherSuites[i] = (String) cipherSuitesVector.elementAt(i);
				}
			}
		}


		// After the options are removed, "host:port" is split at the first colon. A port given
		// this way overrides /port=, and a bad number leaves the earlier port in place.
		index = filename.indexOf(':');

		if ( index >= 0 )
		{
			try
			{
				port = Integer.valueOf(filename.substring(index + 1)).intValue();
			}
			catch(NumberFormatException ignore)
			{
				// Ignore bad port specs
			}
			filename = filename.substring(0, index);
		}
	}

    /**
     * Initialize the protocol from the file name.
     * @param filename 		contains name of file
     * @param lineSequential true if this is a "LINE SEQUENTIAL" file.
     * @return true
     */
    public final boolean init(final String filename, final boolean lineSequential)
    {
    	// A null name keeps the host, port and options from the earlier setup.
    	if ( filename != null )
    	{
    		setFilename(filename);
    	}

    	this.lineSequential = lineSequential;
    	readable            = true;
    	writable			= true;
        return true;
    }

    /**
     * Set this file to be line-sequential or not.
     */
    @Override
    public final void setLineSequential(final boolean state)
    {
        lineSequential = state;
    }

    
	@Override
	public int write(final byte[] bytes, int offset, int length)
    {
		if ( !isOpen() )
		{
			// A file not open and a file not opened for writing both give -48.
			return -48;		// Permission denied due to file not open
		}
        
		if ( !isWritable() )
		{
			return -48;		// Permission denied due to file not open for writing
		}
        if ( os == null )
        {
        	return -48;
        }

        try
        {
        	// When a block size is set, output goes out in chunks of at most MAX_LENGTH bytes,
        	// flushed after each one. For example, 2500 bytes with a block size of 1000 go as
        	// 1000, 1000 and 500.
        	if ( MAX_LENGTH <= 0 )
        	{
        		os.write(bytes, offset, length);
        		flush();
        	}
        	else
        	{
                for ( ; length > MAX_LENGTH; )
                {
                	os.write(bytes, offset, MAX_LENGTH);
                	offset += MAX_LENGTH;
                	length -= MAX_LENGTH;
                    flush();
                }
                if ( length > 0 )
                {
                	os.write(bytes, offset, length);
                    flush();
                }
        	}
        }
        catch(IOException e)
        {
            return -93;         // Write I/O error
        }
    	return 0;
    }

    
    @Override
    public int read(final byte[] buffer, final int offset0, int length)
    {
		if ( !open )
		{
			return -47;
		}
		if ( is == null )
		{
			return -47;
		}
        int     	bytesStored = 0, bytesActual;
        boolean		eof = false;

		// Flushes pending output before reading so a request sent on this socket reaches the peer
		// before the call waits for its reply.
		flush();
		
        try
        {
            if (!lineSequential)
            {
        		bytesStored   = 0;
        		bytesActual   = 0;
        		int offset    = offset0;

        		if ( MAX_LENGTH <= 0 )
        		{
        			try
        			{
        				// Loops until read() returns 0 or -1, or until nothing of the request is
        				// left. Because length shrinks as data arrives, the exit
        				// test checks what is left, not the original request. For
        				// example, a request of 100 that gets 60 then has length 40, so
        				// the loop reads again for the remaining 40 bytes.
        				for ( ; ; )
        				{
        					bytesActual = is.read(buffer, offset, length);
        					if ( bytesActual <= 0)
        					{
        						break;
        					}
        					offset += bytesActual;
        					length -= bytesActual;
        					bytesStored += bytesActual;
        					if ( length <= 0 )
        					{
        						break;
        					}
        				}
        			}
        			catch(Exception e)
        			{
        				bytesStored = -1;
        			}
        		}
        		else
        		{
        			try
        			{
        				// Reads at most MAX_LENGTH bytes per call while more than a block is left,
        				// then reads the remainder with the short-read loop below.
        				for ( ; length > MAX_LENGTH; )
        				{
        					bytesActual = is.read(buffer, offset, MAX_LENGTH);
        					if ( bytesActual <= 0)
        					{
        						break;
        					}
        					offset += bytesActual;
        					length -= bytesActual;
        					bytesStored += bytesActual;
        				}
        				if ( length > 0 )
        				{
        					for ( ; ; )
        					{
        						bytesActual = is.read(buffer, offset, length);
        						if ( bytesActual <= 0)
        						{
        							break;
        						}
        						offset += bytesActual;
        						length -= bytesActual;
        						bytesStored += bytesActual;
        						if ( length <= 0 )
        						{
        							break;
        						}
        					}
        				}
        			}
        			catch(Exception e)
        			{
        				bytesStored = -1;
        			}
            	}
        			
        		// Zero bytes, end of stream and any exception all come back as -10. A caller
        		// cannot tell a closed peer from a read error.
        		return bytesStored <= 0 ? -10 : bytesStored;
            }

            //
            //     Attempt to read the next line
            //
            bytesStored = 0;

            int     	ch;
            boolean 	quit = false;
            boolean 	quoting = false;
            
            try
            {
                do
                {
                    ch = is.read();
                    if ( ch < 0 )
                    {
                        // Force end of file detection
                        quit = true;
                        // Set EOF indicator                        
                        eof = true;
                    }
                    else if ( ch == 0 && ! quoting )
                    {
                    	quoting = true;
                    }
                    else
                    {
                    	//
                    	// If the last character was null it can't be any of
                    	// these values
                    	//
                    	if ( ! quoting )
                    	{
                    		// Newline ends the record and carriage returns are dropped. 0x1A marks
                    		// end of file, so the call returns -10 even if bytes were already
                    		// stored.
                    		switch(ch)
                    		{
                    		case '\n' :
                    			quit = true;
                    			break;

                    		case '\r' :
                    			break;
                    			
                    		case '\u001a' :
                    			eof  = true;
                    			quit = true;
                    			break;
                    			
                    		default :    
                    			// Bytes past the caller's length are read and thrown away, so an
                    			// over-long line is truncated, never split across two reads.
                    			if ( bytesStored < length )
                    			{
                    				buffer[offset0 + bytesStored] = (byte) ((ch) & 0xff);
                    				bytesStored++;
                    			}
                    			break;
                    		}
                    	}
                    	else 
                    	{
            				if ( bytesStored < length )
            				{
            					buffer[offset0 + bytesStored] = (byte) ((ch) & 0xff);
            					bytesStored++;
            				}
                    	}
                    	quoting = false;
                    }
                } while (! quit);
            }
            catch(Exception ee)		// AKA end of file
            {
                eof  = true;
            }
            //     Clear the remaining bytes with spaces.  This applies even
            // if we end up with a -1.
            for ( int k = bytesStored; k < length; k++ )
            {
                buffer[offset0 + k] = Variable.SPACE_BYTE;
            }
        }
        catch(Exception e)
        {
            return -10;         // Read error
        }

        return eof ? -10 : bytesStored;
    }
    
    @Override
    public final int close(int disposition)
    {
        // Marks the file closed first, so isOpen() is false even when closing the socket fails and
        // -30 is returned.
        open = false;
        if ( socket != null )
        {
			try 
			{
				socket.close();
				socket = null;
			} 
			catch(Exception e) 
			{
	            return -30;         	// Close I/O error
			}
        }
     
        //
        //     Set the file pointer so that if the program accidentally
        // tries to use it again we get an error from the null pointer
        //
        is = null;
        os = null;
        return 0;
    }

    public final int open(int access)
    {
        if (open)
        {
            return -41;     // File instance already in open state
        }

        readable = false;
        writable = false;

		if ((access & 1) != 0) 
		{
			readable = true;
		}

		if ((access & 2) != 0) 
		{
			writable = true;
		}

        try
        {
        	// Builds the socket with the default factory. Any option that fails to apply sets rc
        	// to -4, but the socket still opens and open() reports that code.
        	SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        	socket = (SSLSocket) sslSocketFactory.createSocket(filename, port);

        	int rc = 0;

			try
			{
				if ( cipherSuites != null )
				{
					socket.setEnabledCipherSuites(cipherSuites);
				}
			}
			catch(Exception e)
			{
				rc = -4;
			}

 			try
			{
				if ( enableSessionCreation == 0 )
				{
					socket.setEnableSessionCreation(false);
				}
				else if ( enableSessionCreation == 1 )
				{
					socket.setEnableSessionCreation(true);
				}
			}
			catch(Exception e)
			{
				rc = -4;
			}

			try
			{
				if ( needClientAuth == 0 )
				{
					socket.setNeedClientAuth(false);
				}
				else if ( needClientAuth == 1 )
				{
					socket.setNeedClientAuth(true);
				}
			}
			catch(Exception e)
			{
				rc = -4;
			}
				
			try
			{
				if ( useClientMode == 0 )
				{
					socket.setUseClientMode(false);
				}
				else if ( useClientMode == 1 )
				{
					socket.setUseClientMode(true);
				}
			}
			catch(Exception e)
			{
				rc = -4;
			}

			if ( socket.getUseClientMode() )
			{
				SSLParameters sslParameters = socket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(sslParameters);
			}

			if ( readable )
			{
				is = new DataInputStream(socket.getInputStream());
			}
			else
			{
				is = null;
			}

			if ( writable )
			{
				os = new DataOutputStream(socket.getOutputStream());
			}
			else
			{
				os = null;
			}

			open = true;
			return rc;
        }
        catch (IOException e)
        {
            return -30;          // Connection I/O error
        }
    }

    

    /**
     * Get the current file position indicator.
     * 
     * @return -90, since a socket has no file position.
     */
    public final long getFilePointer()
    {
        return -90;
    }

    /**
     * Move the file position indicator to the indicated
     * byte offset.
     * @param offset byte offset to move to.
     * @return -90, since a socket cannot be positioned.
     */
    public final int seek(long offset)
    {
    	return -90;
    }

    /**
     * Get the current length of the file.
     * @return -90 for this class
     */
    public final long length()
    {
    	return -90L;
    }

    /**
     * Step back one record in a file.  This has no effect for
     * this class.
     * @return 0
     */
    public final int backup()
    {
    	return 0;
    }
    
    /**
     * Return true if this is a stream device.
     * 
     * @return true for this class
     */
    public final boolean isStream()
    {
    	return true;
    }

    /**
     * True if file is opened for reading.
     */
    public final boolean isReadable()
    {
        return readable;
    }

    /**
     * True if file is opened for writing.
     */
    public final boolean isWritable()
    {
        return writable;
    }
    

    /**
     * Returns true if this file can be seeked to a random location.
     */
    public final boolean isSeekable()
    {
    	return false;
    }

    /**
     * Returns true if this file is open.
     */
    public final boolean isOpen()
    {
        return open;
    }
    
    /**
     * Lock a record for reading.
     * Locking has no effect for this class.
     * @return 0
     */
    public final int readLock(final long recordNumber, final int recordSize)
    {
        return 0;
    }
    
    public final boolean readUnlock(final long recordNumber, final int recordSize)
    {
        return true;
    }

    public final boolean readUnlock(final int numberRecordsToUnlock)
    {
    	return true;
    }
    
    public final int writeLock(final long recordNumber, final int recordSize)
    {
        return 0;
    }

    public final boolean writeUnlock(final long recordNumber, final int recordSize)
    {
    	return true;
    }

    public final boolean writeUnlock(final int numberRecordsToUnlock)
    {
    	return true;
    }

    
    /**
     * Return the underlying SSL socket.
     * @return the socket, or null if not open.
     */
	public final Object getObject()
    {
    	return socket;
    }
    
    
    /**
     * Flush any pending output.
     */
    @Override
    public void flush()
    {
        try
        {
        	if ( os != null )
        	{
        		os.flush();
        	}
        }
        catch(IOException ignore)
        {
        	// Just ignore it - don't make an error for a failed flush
        }
    }
    
}
