package com.welbenex.ecs.exec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile that {@link RandomAccessFileFactory} hands out for buffered access. The
 * buffer size is kept as a hint; reads and writes go straight to the file, so every handle on
 * the same file sees the same bytes.
 */
public class NIORandomAccessFile extends RandomAccessFile {
	private final int bufferSize;

	public NIORandomAccessFile(String name, String mode) throws FileNotFoundException {
		this(name, mode, 0);
	}

	public NIORandomAccessFile(String name, String mode, int bufferSize) throws FileNotFoundException {
		super(name, mode);
		this.bufferSize = bufferSize;
	}

	public NIORandomAccessFile(File file, String mode) throws FileNotFoundException {
		this(file, mode, 0);
	}

	public NIORandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException {
		super(file, mode);
		this.bufferSize = bufferSize;
	}

	@Override
	public String toString() {
		return "NIORandomAccessFile[" + bufferSize + "]";
	}
}
