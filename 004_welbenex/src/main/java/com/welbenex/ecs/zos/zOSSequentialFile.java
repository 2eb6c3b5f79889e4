package com.welbenex.ecs.zos;

import com.welbenex.ecs.exec.seqFile;

/**
 * Sequential file for the ZOS:, VSAM: and ZFILE: names RecordFile routes here. The name is a
 * data set (it holds a dot, and is taken in upper case) or a DD name, which stands for the file
 * its setting or environment variable names; the records are kept by seqFile.
 */
public class zOSSequentialFile extends seqFile {
	/** The local file a ZOS: name stands for. */
	static String localName(String name) {
		if (name == null)
			return null;
		int colon = name.indexOf(':');
		String upper = name.toUpperCase();
		// Only these three prefixes are removed; any other prefix stays part of the name.
		if (colon > 0 && (upper.startsWith("ZOS:") || upper.startsWith("VSAM:") || upper.startsWith("ZFILE:")))
			name = name.substring(colon + 1);
		if (name.contains("."))
			return name.toUpperCase();
		String dd = name.toUpperCase();
		// A system property wins over an environment variable, and with neither the upper-case DD
		// name is the file. "ZOS:infile" with -DINFILE=in.dat gives in.dat.
		String value = System.getProperty(dd);
		if (value == null)
			value = System.getenv(dd);
		return value != null ? value : dd;
	}

	@Override
	public void setFilename(String name) {
		super.setFilename(localName(name));
	}
}
