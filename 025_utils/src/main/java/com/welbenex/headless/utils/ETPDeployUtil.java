/*
 * An Eclipse headless application that exports a workspace project to an archive, using a
 * deployment settings file kept in that project. start reads the program arguments (project,
 * destination, compress flag and an optional license directory) and checks each in turn, filling
 * an ArchivePackage as it goes. On the first failed check it prints a console message and returns
 * null. When every check passes, it hands the package and the name of the settings file it found
 * to ArchiveExportOperation.runBatch, then saves the workspace.
 */
package com.welbenex.headless.utils;

import com.welbenex.ece.internal.ui.wizards.ArchiveExportOperation;
import com.welbenex.ece.internal.ui.wizards.ArchivePackage;
import com.welbenex.ece.internal.ui.wizards.JarWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

//A utility to batch run ETP deploy settings

public class ETPDeployUtil implements IApplication {
	/**
	 * Only start assigns this, holding whichever of the two settings resources the project
	 * contains.
	 */
	IResource settingsFile;
	JarWriter fEarWarWriter = null;
	List <IPath> jreLibraryPaths;
	String lineSep = System.getProperty("line.separator", "\n");
	static String MANIFEST_FILENAME = "META-INF/MANIFEST.MF";
	@Override
	public Object start(IApplicationContext context) throws Exception {	
		//get argruments passed into application
		//[project] [destination] [compress] [license]
		String args[] = (String[]) (String[])context.getArguments().get("application.args");
		// Looked up first; if the project lacks it, the fallback name replaces it, and the name
		// finally found is what runBatch receives.
		String settingsName = "deploy.properties"; //this is the default settings file
		
		ArchivePackage archivePackage = new ArchivePackage();  //class with archive parameters

		// With fewer than three arguments the usage text prints and the workspace is never
		// touched; the license is read only when there are exactly four arguments, so any fifth
		// argument makes it ignored.
		if (args.length < 3){
			System.out.println ("Error:Invalid num of arguments:" + Arrays.toString(args));		
			System.out.println ("Use the following format:");
			System.out.println ("...eclipse_install_dir/eclipsec  -application ide_headless_utils.etpdeploy  -nosplash -data \"[workspace]\" [project] [destination] [compress] [license]");
			System.out.println ("where");
			System.out.println ("[workspace] - path to the workspace that contains the etp project. Recommended that this be provided in quotes");
			System.out.println ("[project] - the etp project name");
			System.out.println ("[compress] - A integer switch 1/0 indicating whether compression should occur");
			System.out.println ("[license] - An optional path indicating the deployment license location wher the elasticcobol.properties is located.");
			return null;			
		}
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		
		IProject project = root.getProject(args[0]);
		// isAccessible is what rejects a project that is missing or closed.
		if (project != null && project.isAccessible()){
			archivePackage.setArchiveETPProject(project); //set the project
			
			//check destination is not a directory and is writable if it exists
			IPath destination = Path.fromOSString(args[1]);
			// A path to a new file passes, as does an existing writable file; a directory or an
			// existing read-only file fails.
			if (!destination.toFile().isDirectory() 
					&& (!destination.toFile().exists() || destination.toFile().canWrite())){
				archivePackage.setArchiveLocation(destination); //set the destination path
				
				//check whether to compress
				if (args[2].equals("1")){
					archivePackage.setCompressArchive(true);
				} else {
					archivePackage.setCompressArchive(false);
				}
					
				// Replacing without warning keeps a headless run from stopping at a prompt.
				archivePackage.setOverwriteExistingArchiveWithoutWarning(true);
				
				//set optional license location
				if (args.length == 4){
					// For example, an argument of "lic" becomes "/lic/elasticcobol.properties"
					// after makeAbsolute, and that string is what the File check tests.
					IPath licenseLocation =
							new Path(args[3] + '/' + "elasticcobol.properties").makeAbsolute();
		            if (!(new File(licenseLocation.toString())).exists()) {
		            	System.out.println ("Deployment license, elasticcobol.properties, not found at specified location.");
		            	return null;
		            }else {
		            	archivePackage.setLicenseLocation(licenseLocation);
		            }
				}
				
				//go find settings location
				settingsFile = project.findMember(settingsName);
				// findMember gives null when no resource has that name.
				if (settingsFile == null) {
					//switch to the "backup"
					settingsName = "project.etp_deploy_settings";
					settingsFile = project.findMember(settingsName);
					if (settingsFile == null) {
						System.out.println ("Unable to locate deployment settings file:" + settingsName);
						return null;
					}
				}
				
				//Settings found so run archive using it to get archive properties
				//Set logging to false
				archivePackage.setLogErrors(false);
				archivePackage.setLogInfo(false);
				archivePackage.setLogWarnings(false);
				ArchiveExportOperation archiveExportOperation = new ArchiveExportOperation(archivePackage);
				archiveExportOperation.runBatch(settingsName);
	                    
				//save the workspace
				root.getWorkspace().save(true, null);				
				
			} else {
				System.out.println ("Error:Invalid destination=>" + args[1] + "\n Target File should be not be a directory and be writable if it already exists");				
				return null;
			}
		} else {
			System.out.println ("Error:Project not Found:"+args[0]);				
			return null;
		}
		// Reached after a successful export; every path returns null, so the result does not tell
		// success from failure.
		return null;
	}

	/**
	 * Nothing is held between calls, so there is nothing to release here.
	 */
	@Override
	public void stop() {
	}

}
