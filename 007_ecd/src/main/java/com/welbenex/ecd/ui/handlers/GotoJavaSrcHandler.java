/*
 * Opens the generated Java source line that corresponds to a position in a COBOL editor, using the
 * *F and *L sections of the SMAP files written beside the Java sources. isEnabled reads the
 * current word and offset from CobolEditorContextBaseHandler, stores the source path and search
 * offset in fields and sets the menu label on the element kept by updateElement; execute works
 * from those fields, so it relies on isEnabled having run first. execute finds the project that
 * has the file as a main program, or the programs that include it as a copyfile. It picks one
 * candidate, collects that program's SMAP files, maps the offset to a Java line, opens that file
 * in the Java editor and selects the line.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.text.CobolSrcSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Process / open a smaped java source file for a given COBOL position.
 */
public class GotoJavaSrcHandler extends AbstractHandler implements IElementUpdater {
    static String srcMenuTxt = "Goto Java Source";
    static String copyMenuTxt = "Goto Java Source...";
    static String copyCtrlMenuTxt = "Goto Java Source...[<Ctrl> to use Workset]";
    /**
     * Set by updateElement. isEnabled calls setText on it, so updateElement must have been called
     * before isEnabled.
     */
    private UIElement uiElement;
    boolean isCopyFile = true;
    /**
     * Absolute path set by isEnabled. execute uses it both to query project info and to compare,
     * character for character, against path lines in the *F section.
     */
    String srcFile = "";
    String srcFileParent;
    /**
     * Workset choice read from preferences in isEnabled. An empty wrkSetPrg tells execute that no
     * workset is stored.
     */
    String wrkSetPrj, wrkSetPrg = "", wrkSetSrc;
    /**
     * Offset captured in isEnabled and compared against the inclusive bounds of each *L entry.
     */
    int srchOffset;
    String JAVA_EDITOR_ID = "org.eclipse.jdt.ui.CompilationUnitEditor";
    String COBOL_NATURE = "com.welbenex.ecd.core.cobolnature";

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IProject[] ps = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        IProject p = null;
        ArrayList<String[]> sourceList = new ArrayList<String[]>();
        boolean isMainSrc = true;
        ArrayList<String> seenCopyfiles = new ArrayList<String>();
        for (int i = 0; i < ps.length; i++) {
            try {
                boolean isCobolProject = false;
                // Closed projects cannot be asked for natures directly, so their .project
                // description is loaded from disk instead.
                if ( ps[i].isOpen() ) {
                    if( ps[i].hasNature( COBOL_NATURE ))
                        isCobolProject = true;
                } else {
                    IPath projPath = URIUtil.toPath(ps[i].getLocationURI());
                    IProjectDescription desc = ResourcesPlugin.getWorkspace().loadProjectDescription(projPath.append(".project"));
                    if ( desc.hasNature( COBOL_NATURE ))
                        isCobolProject = true;
                }
                if ( isCobolProject ) {
                    // check for selected src as a main program in this project
                    CobolProjectInfo pi = CobolCore.getProjectInfo(ps[i]);
                    // Projects with no project info are skipped.
                    if( pi == null )
                        continue;
                    // isMainSrc stays true until some project reports copyfile sources. After
                    // that, main-program matches in later projects are ignored. A main-program
                    // match yields exactly one entry and ends the scan.
                    if ( isMainSrc && pi.isSourceInProject(srcFile) ) {
                        p = ps[i];
                        // Each entry is {project name, program file name, source path}, and later
                        // code reads them by index 0, 1 and 2.
                        String[] info = new String[] {p.getName(),
                                srcFile.substring(srcFile.lastIndexOf(File.separatorChar)+1),
                                srcFile
                        };
                        sourceList.add(info);
                        break;
                    }
                    else {
                        // check for selected src as a copyfile in this project
                        String[] cfSrc = pi.getCopyfileSourcesAsStrings(srcFile);
                        if ( cfSrc != null ) {
                            isMainSrc = false;
                            for ( int j = 0; j < cfSrc.length; j++ ) {
                                if (! seenCopyfiles.contains(cfSrc[j]) ) {
                                    String[] info = new String[] {ps[i].getName(), ps[i].getFile(cfSrc[j]).getName(), cfSrc[j]};
                                    sourceList.add(info);
                                    seenCopyfiles.add(cfSrc[j]);
                                }
                            }
                        }
                    }
                }
            }
            catch ( CoreException ex ) {
                // Any CoreException aborts the whole command after the error dialog.
                ECErrorDialog.openError("COBOL Editor Context Menu", "GotoJavaSrcHandler", ex);
                return null;
            }
        }
        // if we don't have a copyfile source in a project then just bail
        if ( sourceList.size() == 0 ) {
            // An empty list with isMainSrc still true means no project claimed the file. Otherwise
            // some project returned copyfile lists, but they were all empty.
            if ( isMainSrc ) {
                MessageDialog.openError( Display.getCurrent().getActiveShell(),
                        srcMenuTxt,
                        "Unable to locate intermediate java source");
            }
            else {
                MessageDialog.openError( Display.getCurrent().getActiveShell(),
                        srcMenuTxt,
                        "Unable to locate main program for source file"
                );
            }
            return null;
        }
        // Defaults to the first entry, which is the only entry in the main-program case.
        String selSrc = sourceList.get(0)[2];
        String selPrg = sourceList.get(0)[1];// only used if multiples in srcList, if only one, we already are
        String selPrj = sourceList.get(0)[0];// ditto
        // with several candidates, <Ctrl> picks the workset from the preferences, otherwise ask the user
        if ( sourceList.size() != 1 ) {
            // The workset is used only when the trigger's state mask is exactly Ctrl and isEnabled
            // found a stored workset.
            if ( (((Event)event.getTrigger()).stateMask == SWT.CTRL) && ! wrkSetPrg.isEmpty() ) {
                selSrc = wrkSetSrc;
                selPrg = wrkSetPrg;
                selPrj = wrkSetPrj;
            } else {
                // Fields read from CobolSrcSelector decide the candidate. An empty selSrc returns
                // just below.
                CobolSrcSelector cf = new CobolSrcSelector(sourceList);
                selSrc = cf.selSrc;
                selPrg = cf.selPrg;
                selPrj = cf.selPrj;
            }
        }
        if (selSrc.isEmpty() )
            return null;
        // In the main-program case, p was already set when the match was found.
        if ( !isMainSrc )
            p = ResourcesPlugin.getWorkspace().getRoot().getProject(selPrj);
        ArrayList<File> smapFiles =  new ArrayList<File>(1);
        // OS path of the project's build intermediate folder, where the SMAP files are looked up.
        String intermediate = URIUtil.toPath(CobolCore.getFolderResource(p, CobolCore.getBuildIntermediateFolder(p)).getLocationURI()).toOSString();
        String prg = selPrg.toLowerCase();
        if ( prg.lastIndexOf('.') != -1 )
            prg = prg.substring(0, prg.lastIndexOf('.'));
        // The program name is lowercased, its extension is dropped and hyphens become underscores.
        // For example, "PAY-ROLL.cbl" becomes "pay_roll.java.smap".
        File javaFile = new File(intermediate + File.separator + prg.replace('-', '_') + ".java.smap");
        if ( javaFile.exists() )
            smapFiles.add(javaFile);
        File prcFile = new File(intermediate + File.separator + prg.replace('-', '_') + "_Prc_.java.smap");
        // The numbered "_Prc_0", "_Prc_1" and later files are probed only when the unnumbered
        // "_Prc_" file exists. Probing stops at the first missing index.
        if ( prcFile.exists() ) {
            smapFiles.add(prcFile);
            int idx = 0;
            while ( true ) {
                File idxFile = new File(intermediate + File.separator + prg.replace('-', '_') + "_Prc_" + idx + ".java.smap");
                if ( idxFile.exists() )
                    smapFiles.add(idxFile);
                else
                    break;
                idx++;
            }
        }
        boolean ok = false;
        try {
            int startLoc = 0;
            String jpath = null;
            BufferedReader reader = null;
            // Each SMAP file is read in two passes: one over *F to find the file id of srcFile,
            // then one over *L to find the matching range.
            for ( int i = 0; i < smapFiles.size(); i++ ) {
                if ( reader != null )
                    reader.close();
                reader = new BufferedReader (new FileReader(smapFiles.get(i).getAbsolutePath()));
                // find a "*F" guy
                String line = null;
                // Skips the header up to the *F section.
                while ( (line = reader.readLine()) != null ) {
                    if ( line.startsWith("*F") )
                        break;
                }
                // find a match on filepath, then get number
                String fLn = "", jSrc = "";
                // A "+" line carries the id as its second space-separated token, and the following
                // line is compared with srcFile. For example, "+ 3 PAY.cpy" followed by a line
                // equal to srcFile leaves jSrc as "3". Any other non-matching line clears jSrc.
                while ( (line = reader.readLine()) != null ) {
                    if ( line.startsWith("*") )
                        break;
                    if ( line.startsWith("-") )
                        continue;
                    if ( line.startsWith("+") ) {
                        fLn = line;
                        jSrc = fLn.split(" ")[1];
                    }
                    else {
                        // jSrc takes on the number of the last jSrc match
                        if (line.equals(srcFile) )
                            break;
                        else
                            jSrc = "";
                    }
                }
                reader.close();
                // A non-empty jSrc means this SMAP file lists srcFile, so the file is reopened to
                // scan *L from the start.
                if ( ! jSrc.isEmpty() ) {
                    reader = new BufferedReader (new FileReader(smapFiles.get(i).getAbsolutePath()));
                    // step 2 - match the *L section
                    // find a "*L" guy
                    while ( (line = reader.readLine()) != null ) {
                        if ( line.startsWith("*L") )
                            break;
                    }
                    // match on the number from 1 (+file match)
                    line = null;
                    String matchStr = "#" + jSrc;
                    // For id "0", the first *L line is taken without checking its id.
                    if( jSrc.equals("0")) {
                        line = reader.readLine();// the first line always belongs to program
                    }
                    else {
                        // Otherwise the scan moves to the first *L line naming the id. hasFileId
                        // keeps "#1" from matching "#12".
                        while ( (line = reader.readLine()) != null ) {
                            if ( line.startsWith("*") )
                                break; // parse error
                            if ( hasFileId(line, matchStr) )
                                break;
                        }
                    }
                    // step 3 - read & match the COBOL loc
                    if ( line == null )
                        continue;
                    boolean skip = false;
                    boolean isFirst = true;
                    while ( line != null ) {
                        if ( line.startsWith("*") )
                            break;   // parse error
                        // check for skip
                        if ( skip ) {
                            if ( ! hasFileId(line, matchStr) ) {
                                line = reader.readLine();
                                continue;
                            }
                            skip = false;
                        }
                        else {
                            // When not skipping, any later line containing "#" switches to skip
                            // mode and is passed over. In skip mode, lines are passed over until
                            // one names the target id; that ends skip mode and the line is
                            // examined.
                            if ( line.contains("#") && ! isFirst ) {
                                skip = true;
                                line = reader.readLine();
                                continue;
                            }
                        }
                        isFirst = false;
                        // Fields 1 and 2 of the split are taken as inclusive bounds. For example,
                        // "0!12~15:40" matches offsets 12 to 15 and gives startLoc 40, the number
                        // after the first ':' up to ',' or '~'.
                        String[] cLns = line.split("[!~#:]", 4);
                        if ( srchOffset <= Integer.parseInt(cLns[2]) && srchOffset >= Integer.parseInt(cLns[1]) ) {
                            ok = true;
                            // we have a match; find start of java
                            startLoc = Integer.parseInt(line.substring(line.indexOf(':') + 1).split("[,~]", 2)[0]);
                            // Removes the trailing ".smap", leaving the path of the generated
                            // ".java" file.
                            jpath = smapFiles.get(i).getAbsolutePath().substring(0, smapFiles.get(i).getAbsolutePath().lastIndexOf('.') );
                            break;
                        }
                        line = reader.readLine();
                    }
                    if ( ok )
                        break; // done - we've got a match
                }
            }
            if ( reader != null )
                reader.close();
            if ( ok == false ) {
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
                        srcMenuTxt,
                        "Unable to map COBOL source to java");
                return null;
            }
            // open the java src in a pane
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            Path fPath = new Path(jpath);
            // The filesystem path is mapped back to a workspace file and opened with the Java
            // editor id.
            IEditorPart editorPart = IDE.openEditor(page, ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(fPath), JAVA_EDITOR_ID);
            if ( ! (editorPart instanceof ITextEditor) )
                return null;
            ITextEditor textEditor = (ITextEditor) editorPart;
            // locate
            IDocument doc = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
            if ( doc != null ) {
                IRegion lineInfo = null;
                try {
                    // startLoc is 1-based, while document lines are 0-based.
                    lineInfo = doc.getLineInformation(startLoc - 1);
                }
                catch ( BadLocationException e ) {
                    ECErrorDialog.openError("COBOL Editor Context Menu", "GotoJavaSrcHandler", e);
                }
                if ( lineInfo != null ) {
                    // Selects the whole Java line and scrolls to it.
                    textEditor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
                    return null;
                }
            }
        }
        catch ( Exception ex ) {
            // I/O and number-parsing failures while reading the SMAP files end up here.
            ECErrorDialog.openError("COBOL Editor Context Menu", "GotoJavaSrcHandler", ex);
        }
        return null;
    }

    public boolean isEnabled() {
        // check that we have a valid label token
        if ( ! CobolEditorContextBaseHandler.loadWordInfo(-1) )
            return false;
        if ( CobolEditorContextBaseHandler.eos || !CobolEditorContextBaseHandler.isReserved() )
            return false;
        // filter if number
        try {
            // A word that parses as a number, such as "100", disables the command.
            Double.parseDouble(CobolEditorContextBaseHandler.getCobolWord() );
            return false;
        }
        catch ( NumberFormatException e ) {
            // ok continue
        }
        // Captured now because execute reads srchOffset later.
        srchOffset = CobolEditorContextBaseHandler.offset;
        isCopyFile = true;
        // The label is reset to the copyfile text on every evaluation, then narrowed below.
        uiElement.setText(copyMenuTxt);
        // Workspace files and external files give their path in different ways, but both end up as
        // an absolute path.
        if ( CobolEditorContextBaseHandler.editorPart.getEditorInput() instanceof IFileEditorInput ) {
            // process full source file include copyfiles
            IFileEditorInput fi = (IFileEditorInput) CobolEditorContextBaseHandler.editorPart.getEditorInput();
            File sFile = new File(URIUtil.toPath(fi.getFile().getLocationURI()).toString());
            srcFile = sFile.getAbsolutePath();
            srcFileParent = sFile.getParent();
        }
        else {
            // process stand_alone file as main program
            FileStoreEditorInput fi = (FileStoreEditorInput) CobolEditorContextBaseHandler.editorPart.getEditorInput();
            File sFile = new File(fi.getURI().getPath());
            srcFile = sFile.getAbsolutePath();
            srcFileParent = sFile.getParent();
        }
        // A name ending in "cbl" or "cob", or a parent folder ending in "source", counts as a main
        // program. In that case the workset is not read.
        if ( srcFile.toLowerCase().endsWith("cbl") || srcFile.toLowerCase().endsWith("cob") || srcFileParent.endsWith("source") ) {
            isCopyFile = false;
            uiElement.setText(srcMenuTxt);
            return true;
        }
        // check for workset
        IPreferenceStore prefStore = CobolPlugin.getDefault().getPreferenceStore();
        String wrkStr = null;
        if ( prefStore != null )
            wrkStr = prefStore.getString(CobolSrcSelector.COBOL_DEFN_LOOKUP_WORKSET);
        if ( wrkStr != null && ! wrkStr.isEmpty() ) {
            // The workset preference is split on commas as project, program, source, and the label
            // then advertises the Ctrl shortcut.
            String[] wrk = wrkStr.split(",");
            wrkSetSrc = wrk[2];
            wrkSetPrg = wrk[1];
            wrkSetPrj = wrk[0];
            uiElement.setText(copyCtrlMenuTxt);
        }
        return true;
    }

    @SuppressWarnings("rawtypes")
    public void updateElement(UIElement element, Map parameters) {
        uiElement = element;
    }

    /**
     * True if the line names the file id in matchStr, not merely an id that starts with it.
     */
    private static boolean hasFileId(String line, String matchStr) {
        // The negative lookahead rejects an id followed by another digit. For example, "#1"
        // matches "5#1:20" but not "5#12:20". Pattern.quote stops matchStr from being read as
        // regex syntax.
        return line.matches(".*" + Pattern.quote(matchStr) + "(?!\\d).*");
    }

}
