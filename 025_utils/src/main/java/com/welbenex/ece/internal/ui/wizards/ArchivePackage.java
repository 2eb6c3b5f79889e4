/*
 * Holds the settings of one deploy archive export as plain fields with getters and setters.
 * ArchiveExportOperation reads the project, archive path, overwrite, licence and log flags, and
 * JarWriter reads the path and compression. The project and archive path must be set before either
 * runs, since both are dereferenced there.
 */
package com.welbenex.ece.internal.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * What an ETP deploy archive is made of and where it goes: the project, the archive's path,
 * compression, overwriting, the deployment licence and which messages are printed.
 */
public class ArchivePackage
{
	private IProject archiveETPProject;
	private IPath archiveLocation;
	/**
	 * False by default, so entries are stored uncompressed with their CRC unless this is set.
	 */
	private boolean compressArchive;
	/**
	 * False by default, so an existing file at the archive path is left as it is and the export
	 * returns early.
	 */
	private boolean overwriteExistingArchiveWithoutWarning;
	/**
	 * Null means no licence entry is added to the archive.
	 */
	private IPath licenseLocation;
	/**
	 * The three log flags default to true, and each gates one kind of System.out message of the
	 * export.
	 */
	private boolean logErrors = true;
	private boolean logInfo = true;
	private boolean logWarnings = true;

	public IProject getArchiveETPProject() { return archiveETPProject; }
	public void setArchiveETPProject(IProject project) { archiveETPProject = project; }

	public IPath getArchiveLocation() { return archiveLocation; }
	public void setArchiveLocation(IPath location) { archiveLocation = location; }

	public boolean isCompressArchive() { return compressArchive; }
	public void setCompressArchive(boolean compress) { compressArchive = compress; }

	public boolean isOverwriteExistingArchiveWithoutWarning() { return overwriteExistingArchiveWithoutWarning; }
	public void setOverwriteExistingArchiveWithoutWarning(boolean overwrite) { overwriteExistingArchiveWithoutWarning = overwrite; }

	public IPath getLicenseLocation() { return licenseLocation; }
	public void setLicenseLocation(IPath location) { licenseLocation = location; }

	public boolean isLogErrors() { return logErrors; }
	public void setLogErrors(boolean log) { logErrors = log; }

	public boolean isLogInfo() { return logInfo; }
	public void setLogInfo(boolean log) { logInfo = log; }

	public boolean isLogWarnings() { return logWarnings; }
	public void setLogWarnings(boolean log) { logWarnings = log; }
}
