package com.welbenex.ece.internal.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Exports an ETP project as its deploy archive: every file of the project under its project
 * path, the deploy settings as WEB-INF/classes/deploy.properties (where the runtime looks for
 * them on its class path) and, when one is given, the deployment licence file beside them.
 */
public class ArchiveExportOperation
{
	private final ArchivePackage archivePackage;

	public ArchiveExportOperation(ArchivePackage archivePackage)
	{
		this.archivePackage = archivePackage;
	}

	/** Writes the archive, the project's deploy settings being the member settingsName. */
	public void runBatch(String settingsName) throws IOException, CoreException
	{
		File target = archivePackage.getArchiveLocation().toFile();
		// An existing archive is kept unless overwriting is allowed. The method then returns
		// before the JarWriter opens the file, so nothing is written.
		if (target.exists() && !archivePackage.isOverwriteExistingArchiveWithoutWarning()) {
			if (archivePackage.isLogWarnings()) System.out.println("Archive " + target + " exists and is not overwritten.");
			return;
		}
		// The settings name is resolved against the project. If it is missing, the export stops
		// before the archive file is created or truncated.
		IResource settings = archivePackage.getArchiveETPProject().findMember(settingsName);
		if (settings == null) {
			if (archivePackage.isLogErrors()) System.out.println("Deployment settings " + settingsName + " not found.");
			return;
		}
		List<IFile> files = new ArrayList<IFile>();
		collect(archivePackage.getArchiveETPProject(), files);
		JarWriter writer = new JarWriter(archivePackage);
		try {
			for (IFile file : files) {
				File source = file.getLocation().toFile();
				// The archive may lie inside the project. Comparing canonical files stops it from
				// packing itself, even when the two paths are spelled differently.
				if (source.getCanonicalFile().equals(target.getCanonicalFile())) continue;
				writer.write(file.getProjectRelativePath().toString(), Files.readAllBytes(source.toPath()));
			}
			// JarOutputStream throws ZipException on a duplicate entry name. So a project file
			// already at WEB-INF/classes/deploy.properties stops the export here.
			writer.write("WEB-INF/classes/deploy.properties", Files.readAllBytes(settings.getLocation().toFile().toPath()));
			if (archivePackage.getLicenseLocation() != null) {
				File licence = archivePackage.getLicenseLocation().toFile();
				writer.write("WEB-INF/classes/" + licence.getName(), Files.readAllBytes(licence.toPath()));
			}
		} finally {
			// Closing in finally releases the file even when a read fails. The archive then stays
			// on disk as written so far.
			writer.close();
		}
		// The count is of collected project files only. The manifest, settings and licence entries
		// are not included.
		if (archivePackage.isLogInfo()) System.out.println("Archive " + target + " written, " + files.size() + " files.");
	}

	/** The project's files, leaving out the hidden ones (.project, .settings). */
	private static void collect(IContainer container, List<IFile> files) throws CoreException
	{
		for (IResource member : container.members()) {
			// Any member whose name starts with a dot is skipped, folders included, so the whole
			// subtree is left out.
			if (member.getName().startsWith(".")) continue;
			if (member instanceof IFile) files.add((IFile) member);
			else if (member instanceof IContainer) collect((IContainer) member, files);
		}
	}
}
