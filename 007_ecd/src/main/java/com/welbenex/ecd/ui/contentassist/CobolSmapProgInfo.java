/*
 * Reads an SMAP text file and loads completion data from the part that follows the first line
 * starting with "*D". Lines under @PARA, @FILE, @RECORD and @PGM headers fill four name lists
 * synchronously, and an @VAR-INFO header hands the still-open reader to a background thread that
 * builds a CobolVariableElement tree. Each getter reloads when the file's modification time
 * differs from the stored one, and returns null while the matching loading flag is set. useCount
 * is a plain reference counter that callers adjust through incrementUseCount and
 * decrementUseCount.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class CobolSmapProgInfo {
	/**
	 * Name lists are cleared at the start of each load; the first three are sorted afterwards,
	 * while pgmNames keeps the order it was read in.
	 */
	ArrayList<String> paraNames = new ArrayList<String>();
	ArrayList<String> fileNames = new ArrayList<String>();
	ArrayList<String> recordNames = new ArrayList<String>();
	ArrayList<String> pgmNames = new ArrayList<String>();
	String smapFile;
	/**
	 * Root of the variable tree, replaced by the worker thread; it is null from the start of a
	 * variable load until that thread creates the root.
	 */
	CobolVariableElement varInfo;
	Thread loadVarInfoThread;
	/**
	 * Volatile so that the worker thread sees a stop request set by a later loadProgramInfo call
	 * on another thread.
	 */
	volatile boolean stopLoad = false;
	boolean loadingMisc = false;
	boolean loadingVars = false;
	static String loadmessg = "loading intellisense....";
	/**
	 * -1 never equals a File.lastModified result, which is 0 or more, so the first getter call
	 * always loads.
	 */
	long modtimeStamp;
	int useCount;
	public CobolSmapProgInfo(String smapfile) {
		smapFile = smapfile;
		modtimeStamp = -1;
		// useCount starts at 0, so a new instance has a count of 1.
		useCount++;
	}
	
	public boolean isLoading() {
		return loadingVars || loadingMisc;
	}
	public CobolVariableElement getVariableStack() {
		File fhandle = new File(smapFile);
		// The timestamp is stored only after a successful load, so a failed load is tried again on
		// the next call.
		if (fhandle.lastModified() != modtimeStamp) {
			if (!loadProgramInfo())
				return null;
			else
				modtimeStamp = fhandle.lastModified();
		}
		// loadProgramInfo returns before the worker finishes, so the first call after a file
		// change usually returns null and the caller must ask again.
		if (loadingVars)
			return null;
		
		return varInfo;
	}

	public ArrayList<String> getParaNames() {
		File fhandle = new File(smapFile);
		if (fhandle.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) {
				return null;
			} else
				modtimeStamp = fhandle.lastModified();
		}
		// loadingMisc is cleared at the end of a successful load, so the name lists are usable as
		// soon as the reload returns true.
		if (loadingMisc)
			return null;
		return paraNames;
	}
	public ArrayList<String> getFileNames() {
		File fhandle = new File(smapFile);
		if (fhandle.lastModified() != modtimeStamp) {
			if (!loadProgramInfo())
				return null;
			else
				modtimeStamp = fhandle.lastModified();
		}
		if (loadingMisc)
			return null;
		return fileNames;
	}
	public ArrayList<String> getRecordNames() {
		File fhandle = new File(smapFile);
		if (fhandle.lastModified() != modtimeStamp) {
			if (!loadProgramInfo())
				return null;
			else
				modtimeStamp = fhandle.lastModified();
		}
		if (loadingMisc)
			return null;
		return recordNames;		
	}
	public ArrayList<String> getPgmNames() {
		File fhandle = new File(smapFile);
		if (fhandle.lastModified() != modtimeStamp) {
			if (!loadProgramInfo())
				return null;
			else
				modtimeStamp = fhandle.lastModified();
		}
		if (loadingMisc)
			return null;
		return pgmNames;		
	}
	public long getModTimeStamp() {
		return modtimeStamp;
	}
	public void incrementUseCount() {
		++useCount;
	}
	public int decrementUseCount() {
		return --useCount;
	}

	/**
	 * Any previous worker is stopped and joined first, so two loads never write to varInfo or the
	 * flags at the same time; if the join is interrupted, the interrupt flag is restored and
	 * nothing is reloaded.
	 */
	public boolean loadProgramInfo() {
		if (loadVarInfoThread != null) {
			stopLoad = true;
			try {
				loadVarInfoThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			loadVarInfoThread = null;
		}
		// Both flags are set before the lists are cleared, so getters return null rather than
		// half-filled data.
		loadingMisc = true;
		loadingVars = true;
		BufferedReader br = null;
		try {
			paraNames.clear();
			fileNames.clear();
			recordNames.clear();
			pgmNames.clear();
			br = new BufferedReader(new FileReader(smapFile));
			String chunk = null;
			
			while ((chunk = br.readLine()) != null) {
				if (chunk.startsWith("*D"))
					break;
			}

			if (chunk.startsWith("*D")) {
				int sectionId = -1;
				// Reading stops at end of file or at the next line that starts with '*'.
				while ((chunk = br.readLine()) != null && chunk.charAt(0) != '*') {
					if (chunk.startsWith("@PARA")) {
						sectionId = 1;
						continue;
					} else if (chunk.startsWith("@FILE")) {
						sectionId = 2;
						continue;
					} else if (chunk.startsWith("@RECORD")) {
						sectionId = 3;
						continue;
					} else if (chunk.startsWith("@PGM")) {
						sectionId = 4;
						continue;
					} else if (chunk.startsWith("@VAR-INFO")) {
						// The rest of the file is parsed by the worker thread, so the synchronous
						// loop stops here.
						loadVarsInfo(br);
						break;
					}
					// For example, "main_para#init#MAIN_PARA" becomes [MAIN-PARA, INIT,
					// MAIN-PARA], and the HashSet drops the repeat within that line only. Lines
					// before any header keep sectionId at -1 and match no case, so they are
					// ignored.
					String[] names = chunk.toUpperCase().replaceAll("_", "-").split("#");
					switch (sectionId) {
					case 1:
						paraNames.addAll(new HashSet<String>(Arrays.asList(names)));
						break;
					case 2:
						fileNames.addAll(new HashSet<String>(Arrays.asList(names)));
						break;
					case 3:
						recordNames.addAll(new HashSet<String>(Arrays.asList(names)));
						break;
					case 4:
						// Program names keep their original case; only underscores are replaced.
						names = chunk.replaceAll("_", "-").split("#");
						pgmNames.addAll(new HashSet<String>(Arrays.asList(names)));
						break;
					}
				}
			}
			// Once this load has started a variable thread, loadingVars is cleared and the reader
			// is closed only by that thread.
			if (loadVarInfoThread == null) {
				loadingVars = false;
				br.close();
			}
		} catch (Exception e) {
			// The reader is closed here only if no worker owns it.
			if (br != null && loadVarInfoThread == null) {
				try {
					br.close();
				} catch (IOException e2) {
				}
			}
			// After a failure the flags are cleared and false is returned, so the stored timestamp
			// stays unchanged.
			loadingMisc = loadingVars = false;
			ECErrorDialog.openError(CobolCompletionProcessor.winTitle, "SMAP Error", e);
			return false;
		}
		if (paraNames.size() > 0)
			Collections.sort(paraNames);
		if (fileNames.size() > 0)
			Collections.sort(fileNames);
		if (recordNames.size() > 0)
			Collections.sort(recordNames);
		loadingMisc = false;
		return true;
	}
	
	/**
	 * The worker reads single characters. Each token is the text up to the next delimiter (one of
	 * '*', '#', '~', '[', ';', ']'), and the delimiter read before the token decides what is built
	 * from it. A token with ':' is split into name, java name, picture, filler flag and unused
	 * flag, where a flag is true only for "1". For example, "#PROG~1[A:a:X(5):0:0;B:b:9(3):0:0]*"
	 * builds group <PROG>, then a Working Storage section under it, then A under that section,
	 * then B as A's sibling; ']' climbs back to the section and '*' ends the loop.
	 */
	private void loadVarsInfo(final BufferedReader br) {
		 varInfo = null;
		 stopLoad = false;
		 loadVarInfoThread = new Thread() {
			 public void run() {
				StringBuilder chunk = new StringBuilder(256);
				StringBuilder suffix;
				int chread = 0;
				int marker;
				CobolVariableElement curItem = null;
				CobolVariableElement curParent = null;
				try {
					varInfo = new CobolVariableElement(null, new char[] { '@' });
					curItem = varInfo;

					// each token is handled according to the delimiter that precedes it
					marker = br.read();
					// The loop ends on a stop request, at end of file, or when the delimiter just
					// read is '*'.
					while (!stopLoad && marker != -1 && marker != '*') {
						suffix = new StringBuilder(256);
						while (!stopLoad && (chread = br.read()) != -1 && chread != '*' && chread != '#' && chread != '~'
								&& chread != '[' && chread != ';' && chread != ']')
							suffix.append((char) chread);
						String[] parts = null;
						if (suffix.indexOf(":") == -1)
							chunk = suffix;
						else
							parts = suffix.toString().split(":", 5);
						switch (marker) {
						case '[':
							CobolVariableElement child = new CobolVariableElement(curItem, parts[0].toCharArray(),
									parts[1].toCharArray(), parts[2].toCharArray(), parts[3].equals("1"),
									parts[4].equals("1"));
							curItem.addChild(child);
							curItem = child;
							break;
						case ';':
							// ';' adds a sibling of the current item under the same parent.
							CobolVariableElement parent = curItem.getParent();
							child = new CobolVariableElement(parent, parts[0].toCharArray(),
									parts[1].toCharArray(), parts[2].toCharArray(), parts[3].equals("1"),
									parts[4].equals("1"));
							parent.addChild(child);
							curItem = child;
							break;
						case '#':
							// '#' starts a new top-level group under the root, and that group
							// becomes the parent for the section entries that follow.
							String str = "<" + chunk.toString() + ">";
							CobolVariableElement str2 = new CobolVariableElement(varInfo, str.toCharArray());
							curParent = str2;
							varInfo.addChild(str2);
							curItem = str2;
							break;
						case '~':
							// Codes that are not listed produce an entry with an empty label.
							int idx = Integer.valueOf(chunk.toString());
							chunk = new StringBuilder(256);
							if (idx == 1) {
								chunk.append("[Working Storage Section]");
							} else if (idx == 2) {
								chunk.append("[Linkage Section]");
							} else if (idx == 3) {
								chunk.append("[Communications Section]");
							} else if (idx == 4) {
								chunk.append("[File Section]");
							} else if (idx == 5) {
								chunk.append("[Report Section]");
							} else if (idx == 7) {
								chunk.append("[Screen Section]");
							} else if (idx == 8) {
								chunk.append("[Local Storage Section]");
							} else if (idx == 10) {
								chunk.append("[Initial Section]");
							} else if (idx == 11) {
								chunk.append("[Data Section]");
							} else if (idx == 12) {
								chunk.append("[Shared Storage Section]");
							} else if (idx == 16 || idx == 78) {
								chunk.append("[Constants]");
							}
							CobolVariableElement child1 = new CobolVariableElement(curParent,
									chunk.toString().toCharArray());
							curParent.addChild(child1);
							curItem = child1;
							break;
						case ']':
							curItem = curItem.getParent();
							break;
						}
						
						// The delimiter that ended this token becomes the marker for the next
						// token.
						marker = chread;
					}
					br.close();

				} catch (IOException e) {
					ECErrorDialog.openError(CobolCompletionProcessor.winTitle, "Variable Load Error", e);
				} finally {
					// This runs on success, error or stop, so getVariableStack stops returning
					// null once the worker ends.
					loadingVars = false;
				}
			}
		};
		loadVarInfoThread.start();
	}
}
