package com.welbenex.ecd.ui.outline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The program tree of a COBOL file, read from the <code>.omap</code> file the compiler writes:
 * one element a line, <code>KIND#name#line[#extra]</code>. A <code>PID</code> starts a
 * program (nested while no <code>EP</code> ends it), every other entry is an element of the
 * current program; for a <code>CP</code> (copy) the extra field is the copy file. The root
 * element stands for the file. Models are kept until the map file changes.
 */
public class CobolOutlineModel {

	/**
	 * Keyed by COBOL file; each value is {map file's lastModified as Long, root element, COBOL
	 * file}.
	 */
	private static final Map<File, Object[]> models = new HashMap<File, Object[]>();

	public static synchronized CobolOutlineElement createModel(File cobolFile, File omapFile) {
		Object[] cached = models.get(cobolFile);
		// A cached tree is reused only while the map file's timestamp is unchanged. Otherwise the
		// file is read again and the cache entry is replaced.
		if (cached != null && ((Long) cached[0]).longValue() == omapFile.lastModified())
			return (CobolOutlineElement) cached[1];
		CobolOutlineElement root = new CobolOutlineElement(null, cobolFile.getName(), 0, "FILE");
		CobolOutlineElement current = root;
		try (BufferedReader br = new BufferedReader(new FileReader(omapFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] token = line.split("#");
				// Lines with fewer than three fields, or with a non-numeric line field, are
				// skipped.
				if (token.length < 3)
					continue;
				int lineNo;
				try {
					lineNo = Integer.parseInt(token[2].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				if (token[0].equals("EP")) {
					// An EP with no open program leaves the root as the current element.
					if (current.getParent() != null)
						current = current.getParent();
					continue;
				}
				CobolOutlineElement e = new CobolOutlineElement(current, token[1], lineNo, token[0],
						token.length > 3 ? token[3] : null);
				current.addChild(e);
				// Only PID nests; the entries that follow go under it until its EP.
				if (token[0].equals("PID"))
					current = e;
			}
		} catch (IOException e) {
			// An unreadable map file gives null, and nothing is cached.
			return null;
		}
		models.put(cobolFile, new Object[] { Long.valueOf(omapFile.lastModified()), root, cobolFile });
		return root;
	}

	/** The COBOL file of a model's root element, or null. */
	public static synchronized File getModelFile(CobolOutlineElement root) {
		// Compared by identity, so only a root returned by createModel and still cached matches.
		for (Object[] m : models.values())
			if (m[1] == root)
				return (File) m[2];
		return null;
	}

	public static synchronized void remove(File cobolFile) {
		models.remove(cobolFile);
	}
}
