/*
 * Pairs a program element with a file path, resolves that path to a workspace file or else a local
 * file-system store, and sorts definition sources first, then by path.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

class FileElement implements Comparable<FileElement> {

    ProgramElement Program;
    String filePath;
    boolean isDefinitionSrc;

    public FileElement(ProgramElement myProgram, String cpyfilepath) {
        this.Program = myProgram;
        this.filePath = cpyfilepath;
    }

    public ProgramElement getProgram() {
        return Program;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the workspace IFile when the location maps into the workspace, otherwise an EFS
     * store for that path.
     */
    public Object getFileObject() {
        Path p = new Path(filePath);
        IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
        if (f != null) {
            return f;
        }
        return EFS.getLocalFileSystem().getStore(p);
    }

    @Override
    public int compareTo(FileElement that) {
        // Two definition sources compare equal, so sorting leaves their order unspecified.
        if (this.isDefinitionSrc && that.isDefinitionSrc) {
            return 0; // more than one definition src
        }
        if (this.isDefinitionSrc) {
            return -1;
        }
        if (that.isDefinitionSrc) {
            return 1;
        }
        return filePath.compareTo(that.filePath);
    }
}
