package com.welbenex.epli.debug.smap;

import com.welbenex.epli.debug.core.IEPLIStackFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class EPLISmapUtils {

	// Cache of SMAP readers, keyed by the path of the SMAP file.
	private static final int CACHE_SIZE = 10;
	/**
	 * smapPathCache and smapReaderCache are parallel lists: the reader at index i was parsed from
	 * the path at index i. Every add or remove must touch both at the same index. Both start as
	 * null and are created together on the first lookup. Access is not synchronized.
	 */
	private static ArrayList<String> smapPathCache;
	private static ArrayList<EPLISmapReader> smapReaderCache;

	/**
	 * Returns the resource of the Java source of the given frame, or null.
	 * 
	 * @param frame
	 * @return
	 */
	private static IResource getJavaResource(IJavaStackFrame frame) {
		ILaunch launch = frame.getLaunch();
		if (launch == null)
			return null;
		ISourceLocator locator = launch.getSourceLocator();
		if (locator == null)
			return null;
		Object src = locator.getSourceElement(frame);
		// A compilation unit is mapped to its workspace file; any failure there yields null rather
		// than propagating.
		if (src instanceof ICompilationUnit) {
			try {
				return ((ICompilationUnit) src).getCorrespondingResource();
			} catch (Exception e) {
				return null;
			}
		} else if (src instanceof IResource) {
			return (IResource) src;
		} else {
			return null;
		}
	}

	/**
	 * Get the path to the SMAP file from the given resource that corresponds to the
	 * Java resource.
	 * 
	 * @param resource
	 * @return
	 */
	private static String getSMAPSourcePath(IResource resource) {
		if (resource == null) {
			return null;
		}
		try {
			// The SMAP file is looked up in the same directory as the Java file. Its name is the
			// Java file name with ".smap" appended, compared case-insensitively; for example,
			// Foo.java matches Foo.java.SMAP. Any failure, including a resource without a local
			// location, is printed and yields null.
			File smapPath = resource.getLocation().removeLastSegments(1).toFile();
			String smapFileName = resource.getFullPath().lastSegment();
			File[] filesInPath = smapPath.listFiles();
			String smapExt = ".smap"; //$NON-NLS-1$
			// listFiles() returns null if the directory cannot be read; the resulting exception is
			// caught below and the method returns null.
			for (File file : filesInPath) {
				if (file.getName().equalsIgnoreCase(smapFileName + smapExt)) {
					return file.getCanonicalPath();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * If the given compilation unit has a corresponding SMAP file, return the path
	 * of the SMAP file, otherwise return null.
	 * 
	 * @param cu
	 * @return
	 */
	public static String getSMAPSourcePath(ICompilationUnit cu) {
		if (cu == null)
			return null;
		try {
			return getSMAPSourcePath(cu.getCorrespondingResource());
		} catch (JavaModelException e) {
			return null;
		}
	}

	public static String getSMAPSourcePath(IJavaStackFrame frame) {
		if (frame == null) {
			return null;
		}
		return getSMAPSourcePath(getJavaResource(frame));
	}

	/**
	 * Return an SMAPReader of the SMAP file at <code>smapPath</code>. If
	 * <code>smapPath</code> is null, return null. If the given file does not exist
	 * or is of an incorrect form, return null.
	 * 
	 * @param smapPath
	 * @return
	 */
	public static EPLISmapReader getSMAPReader(String smapPath) {
		if (smapPath == null) {
			return null;
		}
		// This stays 0 on the first call, so the eviction check below cannot fire before any entry
		// exists.
		int smapPathCacheSize = 0;
		// Check to see if the SMAP file is cached.
		if (smapPathCache == null) {
			smapPathCache = new ArrayList<String>();
			smapReaderCache = new ArrayList<EPLISmapReader>();
		} else {
			smapPathCacheSize = smapPathCache.size();
			if (smapPathCacheSize > 0) {
				int cachedSMAPIndex = smapPathCache.indexOf(smapPath);
				if (cachedSMAPIndex >= 0) {
					// Check whether the SMAP file was modified since it was
					// cached.
					EPLISmapReader reader = smapReaderCache.get(cachedSMAPIndex);
					File jsmap = new File(smapPath);
					// Staleness is detected only by comparing the file's modification time with
					// the time the reader recorded. If the file is deleted, lastModified() returns
					// 0, the times differ, the re-read fails, and null is returned after the entry
					// has already been dropped.
					if (jsmap.lastModified() != reader.getLastModified()) {
						smapPathCache.remove(cachedSMAPIndex);
						smapReaderCache.remove(cachedSMAPIndex);
						// When the re-read throws, the old entry is already removed, so the cache
						// shrinks by one and null is returned.
						try {
							reader = new EPLISmapReader(smapPath);
							// The SMAP file changed on disk, so the stale reader is replaced by a
							// fresh parse. An entry found past index 5 (CACHE_SIZE / 2) moves to
							// the front; otherwise it keeps its slot, so the two lists stay
							// aligned index for index.
							if (cachedSMAPIndex > (CACHE_SIZE / 2)) {
								smapPathCache.add(0, smapPath);
								smapReaderCache.add(0, reader);
							} else {
								smapPathCache.add(cachedSMAPIndex, smapPath);
								smapReaderCache.add(cachedSMAPIndex, reader);
							}
						} catch (FileNotFoundException e) {
							return null;
						} catch (IOException e) {
							return null;
						}
					} else {
						// Check to see if the cached entry index is greater than
						// 5. If so, add it to the start of the list and
						// remove it from it's current location.
						if (cachedSMAPIndex > (CACHE_SIZE / 2)) {
							smapPathCache.remove(cachedSMAPIndex);
							smapReaderCache.remove(cachedSMAPIndex);
							smapPathCache.add(0, smapPath);
							smapReaderCache.add(0, reader);
						}
					}
					return reader;
				}
			}
		}
		EPLISmapReader smapReader = null;
		// The SMAP is not cached, and should be.
		if (smapPathCacheSize == CACHE_SIZE) {
			// remove the last entry;
			int lastEntryIndex = smapPathCacheSize - 1;
			smapPathCache.remove(lastEntryIndex);
			smapReaderCache.remove(lastEntryIndex);
		}
		// Cache the entry.
		try {
			// A reader is added to the cache only when it parses; a FileNotFoundException or
			// IOException leaves both lists unchanged.
			smapReader = new EPLISmapReader(smapPath);
			smapPathCache.add(smapPath);
			smapReaderCache.add(smapReader);
			return smapReader;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static int[] getReverseMappedLine(EPLISmapReader reader, int jValue) {
		if (reader == null) {
			return null;
		}
		return reader.getReverseMappedLine("PLI", jValue);
	}

	/**
	 * Returns the mapped Java lines for the given PLI line of the source file with
	 * the given id. If the reader is null, return null.
	 * 
	 * @param reader
	 * @param srcID
	 * @param pliValue
	 * @return
	 */
	private static int[] getMappedLine(EPLISmapReader reader, int srcID, int pliValue) {
		if (reader == null) {
			return null;
		}
		return reader.getMappedLine("PLI", srcID, pliValue);
	}

	/**
	 * Returns the mapped Java lines for the given PLI line range of the source file
	 * with the given id. If the reader is null, return null.
	 * 
	 * @param reader
	 * @param srcID
	 * @param pliStartValue
	 * @param pliEndValue
	 * @return
	 */
	private static int[] getMappedLine(EPLISmapReader reader, int srcID, int pliStartValue, int pliEndValue) {
		if (reader == null) {
			return null;
		}
		return reader.getMappedLine("PLI", srcID, pliStartValue, pliEndValue);
	}

	/**
	 * Gets a mapped Java lines from given PLI line of the given resource with given
	 * java source
	 * 
	 * @param srcFile
	 * @param java
	 * @param lineNumber
	 * @return
	 */
	public static int[] getMappedLine(IResource srcFile, ICompilationUnit java, int lineNumber) {
		if (java == null || srcFile == null)
			return null;
		EPLISmapReader reader = getSMAPReader(getSMAPSourcePath(java));
		if (reader == null) {
			return null;
		}
		// The PLI source is identified in the SMAP by its absolute OS path, so the file id depends
		// on the resource having a local location.
		String filePath = URIUtil.toPath(srcFile.getLocationURI()).toOSString();
		int srcID = reader.getFileId("PLI", filePath);
		return getMappedLine(reader, srcID, lineNumber);
	}

	/**
	 * Gets a mapped Java lines from given PLI line range of the given resource with
	 * given java source
	 * 
	 * @param srcFile
	 * @param java
	 * @param pliStartValue
	 * @param pliEndValue
	 * @return
	 */
	public static int[] getMappedLine(IResource srcFile, ICompilationUnit java, int pliStartValue, int pliEndValue) {
		if (java == null || srcFile == null)
			return null;
		EPLISmapReader reader = getSMAPReader(getSMAPSourcePath(java));
		if (reader == null) {
			return null;
		}
		String filePath = URIUtil.toPath(srcFile.getLocationURI()).toOSString();
		int srcID = reader.getFileId("PLI", filePath);
		return getMappedLine(reader, srcID, pliStartValue, pliEndValue);
	}

	/**
	 * True if the source file has corresponding SMAP "lines" entries, False
	 * otherwise
	 * 
	 * @param srcFile
	 * @param java
	 * @return
	 */
	public static boolean hasSmapLinesEntries(IResource srcFile, ICompilationUnit java) {
		if (java == null || srcFile == null)
			return false;
		EPLISmapReader reader = getSMAPReader(getSMAPSourcePath(java));
		if (reader == null) {
			return false;
		}
		String filePath = URIUtil.toPath(srcFile.getLocationURI()).toOSString();
		int srcID = reader.getFileId("PLI", filePath);
		return reader.hasSmapLinesEntries("PLI", srcID);

	}

	public static int[] getReverseMappedLine(IResource mainSrcFile, int javaValue) {
		if (mainSrcFile == null)
			return null;
		EPLISmapReader reader = getSMAPReader(getSMAPSourcePath(mainSrcFile));
		if (reader == null) {
			return null;
		}
		return getReverseMappedLine(reader, javaValue);
	}

	/**
	 * For a given stack frame, return the name of the top level proc if the SMAP
	 * file can be found and read. Otherwise return null.
	 * 
	 * @param frame
	 * @return
	 */
	public static String getMainProc(IJavaStackFrame frame) {
		if (frame == null)
			return null;
		String smapPath = getSMAPSourcePath(frame);
		if (smapPath == null)
			return null;
		EPLISmapReader reader = getSMAPReader(smapPath);
		if (reader == null)
			return null;
		return reader.getMainProcName();
	}

	/**
	 * For a given stack frame, return the source line from the corresponding SMAP
	 * file in which it originates. If the line cannot be mapped return null.
	 * 
	 * @param frame
	 * @return
	 */

	public static int[] getReverseMappedLine(IEPLIStackFrame frame) {
		if (frame == null)
			return null;
		return getReverseMappedLine(frame.getJavaStackFrame(), frame.getSMAPSourcePath());
	}

	public static int[] getReverseMappedLine(IJavaStackFrame frame) {
		if (frame == null)
			return null;
		return getReverseMappedLine(frame, getSMAPSourcePath(frame));
	}

	public static int[] getReverseMappedLine(IEPLIStackFrame frame, String smapPath) {
		if (frame == null)
			return null;
		return getReverseMappedLine(frame.getJavaStackFrame(), smapPath);
	}

	/**
	 * This gives the same result as getSMAPReader, including its caching.
	 */
	public static EPLISmapReader getSmapReader(String smapPath) {
		if (smapPath == null) {
			return null;
		}
		return getSMAPReader(smapPath);
	}

	public static String getSourceFileName(String smapPath) {
		if (smapPath == null) {
			return null;
		}
		EPLISmapReader reader = getSMAPReader(smapPath);
		if (reader == null) {
			return null;
		}
		return reader.getSourceFileName();
	}

	/**
	 * The reader must be non-null; there is no check.
	 */
	public static String getSourceFileName(EPLISmapReader reader) {
		return reader.getSourceFileName();
	}

	/**
	 * The frame's current Java line number is mapped back to PLI lines. A DebugException, for
	 * example from a frame that is no longer suspended, yields null.
	 */
	public static int[] getReverseMappedLine(IJavaStackFrame frame, String smapPath) {
		if (smapPath == null) {
			return null;
		}
		EPLISmapReader reader = getSMAPReader(smapPath);
		if (reader == null) {
			return null;
		}
		int jValue;
		try {
			jValue = frame.getLineNumber();
		} catch (DebugException e) {
			return null;
		}
		return getReverseMappedLine(reader, jValue);
	}

	/**
	 * The frame argument is not consulted; the given line number is mapped directly.
	 */
	public static int[] getReverseMappedExceptionLine(IJavaStackFrame frame, String smapPath, int lineNumber) {
		if (smapPath == null) {
			return null;
		}
		EPLISmapReader reader = getSMAPReader(smapPath);
		if (reader == null) {
			return null;
		}

		return getReverseMappedLine(reader, lineNumber);
	}

	/**
	 * For a given reader and launch, find and return the IResource corresponding to
	 * the given file id.
	 * 
	 * @param reader
	 * @param launch
	 * @param fileId
	 * @return
	 */
	private static IResource getSourceResource(EPLISmapReader reader, ILaunch launch, int fileId) {
		if (reader == null) {
			return null;
		}
		String srcPath = reader.getFilePath("PLI", fileId);
		if (srcPath == null) {
			return null;
		}
		// DEBUG_SRC_FOLDERS is a semicolon-separated list of directories. The first folder that
		// contains a file with the same bare file name replaces the path recorded in the SMAP. The
		// separator is '/' unless the recorded path has none, in which case it is '\'.
		String paths = launch.getAttribute("DEBUG_SRC_FOLDERS");
		if (paths != null) {
			char separator = '/';
			if (srcPath.indexOf('/') == -1) {
				separator = '\\';
			}
			String fileName;
			int idx = srcPath.lastIndexOf(separator);
			if (idx != (-1)) {
				fileName = srcPath.substring(idx + 1);
			} else {
				fileName = srcPath;
			}
			String[] pathsArray = paths.split(";");
			for (String path : pathsArray) {
				File file = new File(path + separator + fileName);
				if (file.isFile() && file.exists()) {
					srcPath = path + separator + fileName;
					break;
				}
			}
		}

		// Only absolute paths are resolved. The lookup tries the workspace file for the location
		// first, then any linked files for that URI (taking the first match), and finally the
		// root-relative file, which is returned only if it exists.
		IPath path = new Path(srcPath);
		// A relative path that survives the folder search returns null.
		if (path.isAbsolute()) {
			IResource srcResource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			if (srcResource == null) {
				IFile files[] = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(path));
				if (files.length == 0) {
					srcResource = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
					if (srcResource.exists()) {
						return srcResource;
					} else {
						return null;
					}
				} else {
					return files[0];
				}
			}
			return srcResource;
		} else {
			return null;
		}
	}

	/**
	 * For a given stack frame, find and return the IResource corresponding to the
	 * given file id.
	 * 
	 * @param frame
	 * @param fileId
	 * @return
	 */
	private static IResource getSourceResource(IEPLIStackFrame frame, int fileId) {
		if (frame == null) {
			return null;
		} else {
			EPLISmapReader reader = getSMAPReader(frame.getSMAPSourcePath());
			if (reader == null) {
				return null;
			} else {
				return getSourceResource(reader, frame.getLaunch(), fileId);
			}
		}
	}

	/**
	 * For a given stack frame, find and return the IResource for the source of the
	 * given frame. If it is not an internal resource, return null.
	 * 
	 * @param frame
	 * @return
	 */
	public static IResource getSourceResource(IEPLIStackFrame frame) {
		if (frame == null) {
			return null;
		}
		try {
			return getSourceResource(frame, frame.getFileId());
		} catch (DebugException e) {
			return null;
		}
	}

	/**
	 * Unlike getSourceResource, this returns a local file-system store for the recorded path even
	 * when the file is outside the workspace, and it does not apply DEBUG_SRC_FOLDERS. The store
	 * is not checked for existence.
	 */
	public static Object getExternalSourceResource(IEPLIStackFrame frame) {
		if (frame == null) {
			return null;
		}
		try {
			int fileId = frame.getFileId();
			EPLISmapReader reader = getSMAPReader(frame.getSMAPSourcePath());
			if (reader == null) {
				return null;
			} else {
				String srcPath = reader.getFilePath("PLI", fileId);
				if (srcPath == null) {
					return null;
				}
				IPath path = new Path(srcPath);
				return EFS.getLocalFileSystem().getStore(path);
			}
		} catch (DebugException e) {
			return null;
		}
	}

	/**
	 * Returns the Java location information regarding <code>procName</code>, null
	 * if no such data exist.
	 * 
	 * @param procName
	 * 
	 * @return
	 */
	public static int[] getProcInfo(EPLISmapReader reader, String procName) {
		// These delegating helpers require a non-null reader.
		return reader.getProcInfo("PLI", procName);
	}

	/**
	 * Returns the information regarding the variable <code>varName</code> in the
	 * <code>scopeId</code>, null if no such data exist.
	 * 
	 * @param scopeId
	 * @param varName
	 * @return
	 */
	public static String getVarInScopeInfo(EPLISmapReader reader, int scopeId, String varName) {
		return reader.getVarInScopeInfo(scopeId, varName);
	}

	/**
	 * Returns the scope ID of the parent of the given <code>scopeId</code>, -1 if
	 * it has no parent.
	 * 
	 * @param scopeId
	 * @return
	 */
	public static int getParentScope(EPLISmapReader reader, int scopeId) {
		return reader.getParentScope(scopeId);
	}

	public static int getFileId(EPLISmapReader reader, String sourceName) {
		return reader.getFileId("PLI", sourceName);
	}

	/**
	 * For the SMAP file at <code>smapPath</code>, return the mapped lines for the
	 * given PLI resource and PLI line number. If the SMAP path is null or the file
	 * cannot be read, return null.
	 * 
	 * @param smapPath
	 * @param srcFile
	 * @param lineNumber
	 * @return
	 */
	public static int[] getEPLIMappedLines(String smapPath, IResource srcFile, int lineNumber) {
		// Retrieve the SMAP object or create a new one if it does not exist.
		if (smapPath == null) {
			return null;
		}
		EPLISmapReader reader = getSMAPReader(smapPath);
		if (reader == null) {
			return null;
		}
		// srcFile must be non-null here; unlike the getMappedLine overloads, this method has no
		// guard for it.
		String filePath = URIUtil.toPath(srcFile.getLocationURI()).toOSString();
		int srcID = reader.getFileId("PLI", filePath);
		return reader.getMappedLine("PLI", srcID, lineNumber);
	}

	public static String getVarDecl(EPLISmapReader reader, int line, int column, String varName) {
		return reader.getVarDecl(line, column, varName);
	}

	public static ArrayList<Integer> getEPLIScopeForLine(EPLISmapReader reader, int srcId, int line) {
		return reader.getEPLIScopeForLine("PLI", srcId, line);
	}

	public static boolean isInExecutionScope(EPLISmapReader reader, int eScopeId, int currentLine) {
		return reader.isInExecutionScope(eScopeId, currentLine);
	}

}
