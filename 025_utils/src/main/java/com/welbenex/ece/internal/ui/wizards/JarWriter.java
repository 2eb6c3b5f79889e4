/*
 * Opens the archive file on construction, creating missing parent folders, and writes the manifest
 * as its first entry. Calls to write then append entries in call order, and close must be called
 * once at the end, since the caller owns the open stream.
 */
package com.welbenex.ece.internal.ui.wizards;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * Writes the deploy archive: a manifest first, then one entry a file, deflated or stored as the
 * package asks.
 */
public class JarWriter
{
	private final JarOutputStream out;
	private final boolean compress;

	public JarWriter(ArchivePackage archivePackage) throws IOException
	{
		compress = archivePackage.isCompressArchive();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		File target = archivePackage.getArchiveLocation().toFile();
		// A bare file name has no parent, so no folders are made in that case.
		if (target.getParentFile() != null) target.getParentFile().mkdirs();
		out = new JarOutputStream(new FileOutputStream(target));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		manifest.write(bytes);
		// The manifest goes first so that readers which look for it at the start of the stream,
		// such as JarInputStream, find it.
		write(JarFile.MANIFEST_NAME, bytes.toByteArray());
	}

	/** Adds the bytes under the archive path (forward slashes). */
	public void write(String path, byte[] contents) throws IOException
	{
		JarEntry entry = new JarEntry(path);
		// A stored entry must carry its size, compressed size and CRC before putNextEntry, or the
		// zip stream throws; for 10 bytes both sizes are 10. For deflated entries the stream fills
		// these in itself.
		if (!compress) {
			CRC32 crc = new CRC32();
			crc.update(contents);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(contents.length);
			entry.setCompressedSize(contents.length);
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		out.write(contents);
		out.closeEntry();
	}

	public void close() throws IOException
	{
		// Closing writes the zip central directory, and without it the archive cannot be read.
		out.close();
	}
}
