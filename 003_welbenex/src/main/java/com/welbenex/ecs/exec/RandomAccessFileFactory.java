package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory for {@link RandomAccessFile} instances.
 * 
 */
public class RandomAccessFileFactory
{
	/**
	 * -1 means unbuffered RandomAccessFile, 0 the NIO default buffer, positive an NIO buffer of
	 * that size.
	 */
	private static int BUFFERSIZE;
	
	private static final int MULTIPLE = 1024;
	
	static
	{
		int size = -1;
		try
		{
			String prop = RuntimeEnvironment.getGlobalParameter("IO-BUFFER-SIZE");
			if(prop != null)
			{
				// find() takes the first digit run anywhere in the value; with no digits,
				// parseInt("") throws and the size falls back to -1.
				String patternString = "([0-9]+)([bkmgBKMG]?)";
				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(prop);
				String alloc;
				String type = "";
				
				if(matcher.find())
				{
					alloc = matcher.group(1);
					type = matcher.group(2);
				}
				else
				{
					alloc = "";
					type = "";
				}
				
				int number;
				if(type.length() <= 0)
					number = Integer.parseInt(alloc);
				else if(type.equalsIgnoreCase("B"))
					number = Integer.parseInt(alloc);
				else if(type.equalsIgnoreCase("K"))
				{
					int reqNum = Integer.parseInt(alloc);
					number = reqNum * 1024;
				}
				else if(type.equalsIgnoreCase("M"))
				{
					int reqNum = Integer.parseInt(alloc);
					// Minus one lets "2G" land exactly on Integer.MAX_VALUE; "1M" gives 1048575,
					// which the rounding below lifts back to 1048576.
					long result = (reqNum * 1048576l) - 1;
					if(result > Integer.MAX_VALUE)
						number = Integer.MAX_VALUE;
					else
						number = (int) result;
				}
				else if(type.equalsIgnoreCase("G"))
				{
					int reqNum = Integer.parseInt(alloc);
					long result = (reqNum * 1073741824l) - 1;
					if(result > Integer.MAX_VALUE)
						number = Integer.MAX_VALUE;
					else
						number = (int) result;
				}
				else
					number = 0;
				
				if(number == Integer.MAX_VALUE)
					size = number;
				else if(number == 0)
					size = 0;
				else if(number < 0)
					size = -1;
				else
				{
					// Round up to a multiple of 1024, e.g. 1000 becomes 1024.
					if(number % MULTIPLE != 0)
						size = ((number / MULTIPLE) + 1) * MULTIPLE;
					else
						size = number;
				}
			}
		}
		catch(NumberFormatException nfe)
		{
			size = -1;
		}
		if(size > Integer.MAX_VALUE)
			BUFFERSIZE = Integer.MAX_VALUE;
		else
			BUFFERSIZE = size;
	}
	
	/**
	 * Create a new RandomAccessFile operating on a file with the specified
	 * File name and using the specified buffer size.
	 * <p>
	 * Based on the buffer size given, this method will return the appropriate
	 * RandomAccessFile subclass.
	 * </p>
	 * <p>
	 * If the value of the buffer size is
	 * </p>
	 * <ul>
	 * <li>&lt; 0 then {@link RandomAccessFile} is returned.</li>
	 * <li>== 0 then {@link NIORandomAccessFile} with default buffer size
	 * is returned.</li>
	 * <li>&gt; 0 then an instance with the specified buffer size is returned.</li>
	 * </ul>
	 * 
	 * @param pathname
	 *        A String - the system-dependent filename.
	 * @param mode
	 *        A String - the access mode.
	 * @param bufferSize
	 *        An int - the size of the buffer to use. If less than zero, then
	 *        buffering is disabled for this file.
	 * @return A RandomAccessFile.
	 * @throws IOException
	 * @see RandomAccessFile#RandomAccessFile(String, String)
	 */
	public static RandomAccessFile getInstance(String pathname, String mode,
	        int bufferSize) throws IOException
	{
		RandomAccessFile instance;
		// Zero and positive sizes both select NIORandomAccessFile; only a negative size gives the
		// plain class.
		if(bufferSize == 0)
			instance = new NIORandomAccessFile(pathname, mode);
		else if(bufferSize < 0)
			instance = new RandomAccessFile(pathname, mode);
		else
			// bufferSize > 0
			instance = new NIORandomAccessFile(pathname, mode, bufferSize);
		return instance;
	}
	
	/**
	 * Create a new RandomAccessFile operating on a file with the specified File
	 * object and using the specified buffer size.
	 * 
	 * @param file
	 *        A File - The target file of this RandomAccessFile.
	 * @param mode
	 *        A String - The access mode.
	 * @param bufferSize
	 *        An int - the size of the buffer to use. If less than zero, then
	 *        buffering is disabled for this file.
	 * @return A RandomAccessFile.
	 * @throws IOException
	 * @see #getInstance(String, String, int)
	 */
	public static RandomAccessFile getInstance(File file, String mode,
	        int bufferSize) throws IOException
	{
		RandomAccessFile instance;
		if(bufferSize == 0)
			instance = new NIORandomAccessFile(file, mode);
		else if(bufferSize < 0)
			instance = new RandomAccessFile(file, mode);
		else
			// bufferSize > 0
			instance = new NIORandomAccessFile(file, mode, bufferSize);
		return instance;
	}
	
	/**
	 * Create, and maybe allocate, a buffer for a RandomAccessFile to be opened
	 * on the given file. Will use the default buffer size.
	 * 
	 * @param file
	 *        A File - The target file of this RandomAccessFile.
	 * @param mode
	 *        A String - The access mode.
	 * @return A RandomAccessFile.
	 * @throws IOException
	 * @see #getInstance(File, String, int)
	 */
	public static RandomAccessFile getInstance(File file, String mode)
	        throws IOException
	{
		return getInstance(file, mode, BUFFERSIZE);
	}
	
	/**
	 * Create, and maybe allocate, a buffer for a RandomAccessFile to be opened
	 * on the given file. Will use the default buffer size.
	 * 
	 * @param name
	 *        A String - the system-dependent filename.
	 * @param mode
	 *        A String - the access mode.
	 * @return A RandomAccessFile.
	 * @throws IOException
	 * @see #getInstance(String, String, int)
	 */
	public static RandomAccessFile getInstance(String name, String mode)
	        throws IOException
	{
		return getInstance(name, mode, BUFFERSIZE);
	}
}
