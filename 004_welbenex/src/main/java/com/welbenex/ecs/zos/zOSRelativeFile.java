package com.welbenex.ecs.zos;

import com.welbenex.ecs.exec.relFile;

/**
 * Relative file for the ZOS:, VSAM: and ZFILE: names RecordFile routes here, named as in
 * {@link zOSSequentialFile}; the records are kept by relFile.
 */
public class zOSRelativeFile extends relFile {
	@Override
	public void setFilename(String name) {
		// The name is mapped before relFile sees it, in the same way as for the sequential file.
		super.setFilename(zOSSequentialFile.localName(name));
	}
}
