package com.welbenex.epli.elements;

import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The elements cached for projects containing EPLI files
 */
public class EPLIProjectInfo {

	private static final String PROJECT_INFO_FILENAME = ".epli_project";
	
	/* 
	 * The table for getting a list of source files that an include file is included into 
	 * It contains 
	 * (final include file path -> list of source full paths) pairs
	 */						
	private Hashtable<String, String[]> includefileToSourcesTable;	

	/* 
	 * The table for getting a list of include files that an existing source file contains 
	 * (source full path -> list of include full paths) pairs
	 */		
	private Hashtable<String, String[]> sourceToIncludefilesTable;		
	
	
	/* 
	 * The table for getting a list of generated EPLI.java files for an existing source file
	 * (source full path -> list of EPLI.java file absolute paths) pairs 
	 */						
	private Hashtable<String, String[]> sourceToJavafilesTable;	

	private IProject project = null;		
	private boolean tablesLoaded = false;					
	private boolean changed = false;						// true if a table has been changed

	public EPLIProjectInfo(IProject proj) {
		project = proj;				
	}
		
	/**
	 * Read the info from the given stream, which is assumed to be at the start of
	 * the info for this project.
	 */
	private void readObjectToTables(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// The three tables must be read in the same order saveTables writes them; reordering
		// either side swaps the tables on the next load.
		includefileToSourcesTable = (Hashtable<String, String[]>) in.readObject();

		sourceToIncludefilesTable = (Hashtable<String, String[]>) in.readObject();		

		sourceToJavafilesTable = (Hashtable<String, String[]>) in.readObject();			
	}
	
	
	/*
	 * Load the tables for this project info (reads in all the information for this project)
	 */
	private void loadTables() {
		
		// With no project there is no location to read, so the tables stay null and tablesLoaded
		// stays false.
		if (project == null || tablesLoaded) {
			return;
		}

		try {
			IPath location = URIUtil.toPath(project.getLocationURI()).append(PROJECT_INFO_FILENAME);
			final File file = location.toFile();
			// A missing file means a fresh project: start with empty tables and count them as
			// loaded, so accessors never see null here.
			if (!file.exists()) {
				// Nothing to load yet
				includefileToSourcesTable = new Hashtable<String, String[]>();
				sourceToIncludefilesTable = new Hashtable<String, String[]>();
				sourceToJavafilesTable = new Hashtable<String, String[]>();
				tablesLoaded = true;
				return;
			}

			// Deserialization is limited to Hashtable, String and String[]; any other class named
			// in the stream fails with InvalidClassException, which the outer catch logs, leaving
			// tablesLoaded false and the tables null.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// The project info file only holds tables of strings and string arrays
					String name = desc.getName();
					if (!Hashtable.class.getName().equals(name)
							&& !String.class.getName().equals(name)
							&& !String[].class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in project info file");
					}
					return super.resolveClass(desc);
				}
			};
			try {
				// Read in the info from the file
				readObjectToTables(in);
				// Set only after all three tables are read; a read failure leaves tablesLoaded
				// false, so the next accessor tries loading again.
				tablesLoaded = true;
				try {
					// Refresh the project info file (since it was read in from native files from disk)
					IResource resource = project.getWorkspace().getRoot().getFileForLocation(location);
					if (resource != null) {
						resource.refreshLocal(IResource.DEPTH_ZERO, null);
					}
				} catch (CoreException e) {
					EPLIPlugin.log(e);
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			EPLIPlugin.log(e);
		}
	}


	/* 
	 * IResource/String conversion methods (including IResource[]/String[])
	 */ 
	public String getResourceString(IResource res) {
		if (res == null) {
			return null;			
		}

		try {
			// Any failure to resolve the location, for example a resource with no local location,
			// yields null instead of an exception.
			return URIUtil.toPath(res.getLocationURI()).toOSString();
		} catch (Exception e) {
			return null;
		}
	}

	public String[] getResourceStrings(IResource[] res) {		
		if (res == null){
			return null;			
		}
		int len = res.length;
		// An empty array maps to null like a null array, so passing it to setIncludefileSources
		// removes the key.
		if (len == 0) {
			return null;
		}

		String[] retString = new String[len];	
		for (int i = 0; i < len; i++) {
			retString[i] = getResourceString(res[i]);
		}
		return retString;
	}

	public IResource getResource(String filePathString) {		
		
		if (filePathString == null) {
			return null;
		}

		IResource ir1 = null;

		// Tries the direct location lookup first and falls back to a URI search, taking the first
		// match when several resources share the location.
		ir1 = project.getWorkspace().getRoot().getFileForLocation(new Path(filePathString));

		if (ir1 == null) {					
			IFile[] fileArr = null;
			URI uri = new File(filePathString).toURI();
			
			fileArr = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
			if (fileArr != null && fileArr.length > 0) {
				ir1 = fileArr[0];
			} else {
				// When no workspace file maps to the path, the workspace root is returned rather
				// than null, so callers cannot test for null to detect an unknown path.
				return ResourcesPlugin.getWorkspace().getRoot();
			}
		}
		
		return ir1;		
	}

	public IResource[] getResources(String[] filePathStrings) {		
		
		if (filePathStrings == null) {
			return null;			
		}

		// An empty array maps to null, matching getResourceStrings.
		int len = filePathStrings.length;
		if (len == 0) {
			return null;			
		}

		IResource[] retIR = new IResource[len];	

		for (int i = 0; i < len; i++) {
			retIR[i] = getResource(filePathStrings[i]);			
		}			
		return retIR;
	}

	/*
	 * String[] manipulation methods
	 */
	private String[] append(String[] orig, String toAppend) {
		// A null list becomes a one-element array. Duplicates are not checked, so adding the same
		// path twice stores it twice.
		if (orig == null) {
			return new String[] { toAppend };
		}		
		
		int origLen = orig.length;		
		// Always builds a new array and never changes the stored one; e.g. a length 2 array gives
		// a length 3 copy with the new value at index 2.
		String[] retStrings = new String[origLen + 1];
		if (origLen > 0) {
			System.arraycopy(orig, 0, retStrings, 0, origLen);
		}

		retStrings[origLen] = toAppend;
		return retStrings;
	}


	/*
	 * <final include file -> source> methods 
	 * (methods dealing with the "includefileToSourcesTable" index)
	 */
	public IResource[] getIncludefileSources(IResource include) {
		return getIncludefileSources(getResourceString(include));
	}

	public IResource[] getIncludefileSources(String includefile) {
		return getResources(getIncludefileSourcesAsStrings(includefile));
	}

	public String[] getIncludefileSourcesAsStrings(IResource include) {
		return getIncludefileSourcesAsStrings(getResourceString(include));
	}

	public String[] getIncludefileSourcesAsStrings(String includefile) {
		if (!tablesLoaded) {
			loadTables();
		}

		if (includefileToSourcesTable == null) {
			return null;
		}
		else {
			return includefileToSourcesTable.get(includefile);			
		}						
	}

	/**
	 * Based on index of includefile -> sources, retrieves the
	 * source full path that last compiled the include.
	 * 
	 * @param includefile
	 * @return the last recorded source, or an empty string if there is none
	 */
	public String getIncludeFileLastCompileSrc(String includefile) {
		
		// Unlike getIncludefileSourcesAsStrings there is no null check on the table here, so a
		// failed load makes the get throw.
		if (!tablesLoaded) {
			loadTables();
		}

		// An empty string, not null, signals that no source is recorded.
		String outIncludeFullPath = "";
		String[] retStrings = includefileToSourcesTable.get(includefile);
		if (retStrings != null && retStrings.length > 0) {
			// The last element is the most recently appended source, because append adds at the
			// end.
			outIncludeFullPath = retStrings[retStrings.length-1];
		}
		
		return outIncludeFullPath;
	}
	
	public void addIncludefileSource(String includefile, String source) {
		if (!tablesLoaded) {
			loadTables();
		}

		String[] oldStrings = includefileToSourcesTable.get(includefile);		
		String[] newStrings = append(oldStrings, source);
		setIncludefileSources(includefile, newStrings);
	}

	public void addIncludefileSource(String includefile, IResource source) {
		addIncludefileSource(includefile, getResourceString(source));		
	}

	public void addIncludefileSource(IResource includefile, IResource source) {
		addIncludefileSource(getResourceString(includefile), getResourceString(source));		
	}

	public void setIncludefileSources(String includefile, String[] newSources) {
		if (!tablesLoaded) {
			loadTables();
		}

		// A null list removes the key, so the table never holds a null value.
		if (newSources == null) {
			includefileToSourcesTable.remove(includefile);
		} else {
			includefileToSourcesTable.put(includefile, newSources);
		}
		
		// Marks the tables dirty so saveTables writes them; without this flag a change would be
		// lost.
		changed = true;
	}

	public void setIncludefileSources(String includefile, IResource[] newSources) {
		setIncludefileSources(includefile, getResourceStrings(newSources));
	}

	public boolean removeIncludefileSource(String includefile, String sourceToRemove) {
		if (sourceToRemove == null) {
			return false;
		}

		String[] oldStrings = getIncludefileSourcesAsStrings(includefile);
		if (oldStrings == null) {
			return false;
		}

		int len = oldStrings.length;
		if (len == 0) {
			return false;
		}
		
		// Find index for removed source
		int removeIndex;
		// Only the first matching entry is removed; later duplicates stay.
		for (removeIndex = 0; removeIndex < len; removeIndex++) {
			if (sourceToRemove.equals(oldStrings[removeIndex])) {
				break;
			}
		}

		if (removeIndex == len) {
			return false;
		}		

		// Removing the last entry removes the key instead of storing an empty array.
		if (len == 1) {
			setIncludefileSources(includefile, (String[])null);
		}
		else {
			// Copies the parts before and after the index; e.g. len 4, removeIndex 1 copies
			// element 0, then elements 2..3 into positions 1..2.
			String[] newArray = new String[len - 1];
			if (removeIndex > 0) {
				System.arraycopy(oldStrings, 0, newArray, 0, removeIndex);
			}
			if (removeIndex < len - 1) {
				System.arraycopy(oldStrings, removeIndex + 1, newArray, removeIndex, len - removeIndex - 1);
			}
			setIncludefileSources(includefile, newArray);
		}

		return true;
	}

	public boolean removeIncludefileSource(String includefile, IResource sourceToRemove) {
		return removeIncludefileSource(includefile, getResourceString(sourceToRemove));
	}

	public boolean removeIncludefileSource(IResource includefile, IResource sourceToRemove) {
		return removeIncludefileSource(getResourceString(includefile), getResourceString(sourceToRemove));		
	}


	/*
	 * <source -> used includes> methods
	 * (methods dealing with the "sourceToIncludefilesTable" index)
	 */
	public String[] getSourceIncludefiles(IResource source) {
		return getSourceIncludefiles(getResourceString(source));		
	}
	
	/**
	 * Checks if source exists in current project's index.
	 * 
	 * @param source
	 * @return true if the source is a key of the source-to-javafile index
	 */
	public boolean isSourceInProject(String source) {
		if (!tablesLoaded) {
			loadTables();
		}
		// Null only after a failed load; it is then treated as "not in project".
		if (sourceToJavafilesTable != null) {
			return sourceToJavafilesTable.containsKey(source);
		}
		return false;
	}
	
	/**
	 * Checks if source is included in the target source found in the index.
	 * 
	 * @param targetSrc
	 * @param query
	 * @return true if query equals targetSrc or is recorded as a source of it
	 */
	public boolean isSourceofProg(String targetSrc, String query) {
		// lookup of target in index was really a source itself
		if (targetSrc.equals(query)) {
			return true;
		}

		if (!tablesLoaded) {
			loadTables();
		}
		if (includefileToSourcesTable != null) {
			// check if query source is found as included in target source
			String[] includingSources = includefileToSourcesTable.get(targetSrc);
			if (includingSources == null || includingSources.length == 0) {
				return false;
			}
			for (String currentSource : includingSources) {
				if (currentSource.equals(query)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets all programs in the project index.
	 * 
	 * @return String[]
	 */
	public String[] getProgramsInProject() {
		
		if (!tablesLoaded) {
			loadTables();
		}

		if (sourceToJavafilesTable != null) {
			// Returns a snapshot array; later table changes do not change it.
			return sourceToJavafilesTable.keySet().toArray(new String[] {});
		}
		else {
			return new String[] {};
		}						
	}

	public String[] getSourceIncludefiles(String source) {
		if (!tablesLoaded) {
			loadTables();
		}

		String[] retStrings = null;

		if (sourceToIncludefilesTable != null) {
			retStrings = sourceToIncludefilesTable.get(source);						
		}
		return retStrings;
	}

	public void addSourceIncludefile(String source, String includefile) {
		if (!tablesLoaded) {
			loadTables();
		}

		String[] oldStrings = sourceToIncludefilesTable.get(source);
		String[] newStrings = append(oldStrings, includefile);
		setSourceIncludefiles(source, newStrings);		
	}

	public void addSourceIncludefile(IResource source, String includefile) {
		addSourceIncludefile(getResourceString(source), includefile);
	}

	public void addSourceIncludefile(IResource source, IResource includefile) {
		addSourceIncludefile(getResourceString(source), getResourceString(includefile));
	}

	public void setSourceIncludefiles(String source, String[] newIncludes) {
		if (!tablesLoaded) {
			loadTables();
		}

		if (newIncludes == null) {
			sourceToIncludefilesTable.remove(source);
		}
		else {
			sourceToIncludefilesTable.put(source, newIncludes);
		}
		
		changed = true;
	}

	public void setSourceIncludefiles(IResource source, String[] newIncludes) {
		setSourceIncludefiles(getResourceString(source), newIncludes);		
	}

	public boolean removeSourceIncludefile(String source, String includefileToRemove) {
		if (includefileToRemove == null) {
			return false;
		}

		String[] oldStrings = getSourceIncludefiles(source);
		if (oldStrings == null) {
			return false;
		}

		int len = oldStrings.length;
		if (len == 0) {
			return false;
		}
		
		int removeIndex;
		for (removeIndex = 0; removeIndex < len; removeIndex++) {
			if (includefileToRemove.equals(oldStrings[removeIndex])) {
				break;
			}
		}

		if (removeIndex == len) {
			return false;
		}

		if (len == 1) {
			setSourceIncludefiles(source, (String[])null);
		}
		else {
			String[] newArray = new String[len - 1];
			if (removeIndex > 0) {
				System.arraycopy(oldStrings, 0, newArray, 0, removeIndex);
			}

			if (removeIndex < len - 1) {
				System.arraycopy(oldStrings, removeIndex + 1, newArray, removeIndex, len - removeIndex - 1);
			}
			setSourceIncludefiles(source, newArray);
		}

		return true;
	}

	public boolean removeSourceIncludefile(IResource source, String includefileToRemove) {
		return removeSourceIncludefile(getResourceString(source), includefileToRemove);
	}

	public boolean removeSourceIncludefile(IResource source, IResource includefileToRemove) {
		return removeSourceIncludefile(getResourceString(source), getResourceString(includefileToRemove));		
	}


	/*
	 * <source -> target> methods
	 * (methods dealing with the "sourceToJavafilesTable" index)
	 */	
	public String[] getSourceTargets(IResource source) {
		return getSourceTargets(getResourceString(source));
	}

	public String[] getSourceTargets(String source) {
		if (!tablesLoaded) {
			loadTables();
		}
		
		return sourceToJavafilesTable.get(source);
	}

	public void addSourceTarget(String source, String target) {
		if (!tablesLoaded) {
			loadTables();
		}
		
		String[] oldStrings = sourceToJavafilesTable.get(source);
		String[] newStrings = append(oldStrings, target);
		setSourceTargets(source, newStrings);
	}

	public void addSourceTarget(IResource source, String target) {		
		addSourceTarget(getResourceString(source), target);
	}

	public void setSourceTargets(String source, String[] newTargets) {
		if (!tablesLoaded) {
			loadTables();
		}

		if (newTargets == null) {
			sourceToJavafilesTable.remove(source);
		}
		else {
			sourceToJavafilesTable.put(source, newTargets);
		}
		
		changed = true;
	}

	public void setSourceTargets(IResource source, String[] newTargets) {
		setSourceTargets(getResourceString(source), newTargets);				
	}


	/*
	 * Methods that span multiple indexes/tables
	 */
	public void removeFromTables(IResource file) {
		// First remove from the includefileToSourcesTable table
		String[] includefiles = getSourceIncludefiles(file);
		if (includefiles != null) {
			for (String sINCFile : includefiles) {
				// Goes through setIncludefileSources, which loads the tables if needed before the
				// direct removes below.
				removeIncludefileSource(sINCFile, file);
			}
		}

		// Then remove from the sourceToIncludefilesTable table
		sourceToIncludefilesTable.remove(getResourceString(file));

		// Then remove from the sourceToJavafilesTable table
		sourceToJavafilesTable.remove(getResourceString(file));

		changed = true;
	}
	
	
	public IResource getEPLIFileResource(IResource file) {
		return getEPLIFileResource(getResourceString(file));
	}

	
	/**
	 * Gets the source's resource which has a generated java file with the
	 * given target name.
	 * 
	 * @param targetSpecified the generated target path to look up
	 * 
	 * @return the source's resource, or null if no source has that target
	 */
	public IResource getEPLIFileResource(String targetSpecified) {
		if (!tablesLoaded) {
			loadTables();
		}
		String target = targetSpecified;
		// search source-to-javafile index for given target
		Enumeration<String> sourceKeys = sourceToJavafilesTable.keys();
		while (sourceKeys.hasMoreElements()) {
			String source = sourceKeys.nextElement();
			String[] results = getSourceTargets(source);
			if (results != null) {
				for (String s : results) {
					if (s.equals(target)) {
						return getResource(source);	
					}
				}
			}
		}
		return null;
	}
	
	
	/*
	 * General methods
	 */	
	public void clearTables() {
		// Load first, so the cleared tables are marked changed and replace the file's contents
		// on the next save; a later load cannot bring them back.
		if (!tablesLoaded) {
			loadTables();
			if (!tablesLoaded) {
				return;
			}
		}

		includefileToSourcesTable.clear();
		sourceToIncludefilesTable.clear();
		sourceToJavafilesTable.clear();
		changed = true;
	}

	public void saveTables() {
		// Skips writing when nothing changed or the tables never loaded, so a failed load does not
		// overwrite the file with empty data.
		if (!tablesLoaded || !changed) {
			return;
		}

		try {
			File file = URIUtil.toPath(project.getLocationURI()).append(PROJECT_INFO_FILENAME).toFile();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				// Write order must match readObjectToTables: include-to-sources,
				// source-to-includes, source-to-javafiles.
				out.writeObject(includefileToSourcesTable);
				out.writeObject(sourceToIncludefilesTable);
				out.writeObject(sourceToJavafilesTable);
				out.flush();				
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (Exception e) {
			EPLIPlugin.log(e);
		}
		// Reached even when the write failed and was logged, so a failed save is not retried until
		// another change sets changed again.
		changed = false;
	}
}
