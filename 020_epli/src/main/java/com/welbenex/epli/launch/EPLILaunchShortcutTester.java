package com.welbenex.epli.launch;

import com.welbenex.epli.core.EPLICore;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.Launch;
import org.eclipse.ui.IFileEditorInput;

/**
 * Property tester used to determine if the EPLI launch
 * menu entries are enabled for the selected element
 */
public class EPLILaunchShortcutTester extends PropertyTester {

    // Property to check if the file represented by the input element is a PLIMAIN type or not
    public static final String PROPERTY_IS_PLIMAINTYPE = "isPLIMainType";

    // Property to check if the given launch has EPLI
    public static final String PROPERTY_IS_EPLILAUNCH = "isEPLILaunch";

    /**
     * @param receiver the input element to test
     * @param property the property to be check
     * @param args an array of Strings or instances of Objects for checking values. not used.
     * @param expectedValue the expected result
     */
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        boolean bIsPLIMainType = false;
        boolean bIsEPLILaunch = false;

        // Both properties are matched case-insensitively, and each one sets only its own flag, so
        // the result is true if the requested property holds.
        if (property.equalsIgnoreCase(PROPERTY_IS_PLIMAINTYPE)) {
            IFile pliFile = null;

            if (receiver instanceof IFileEditorInput) {
                IFileEditorInput fileInput = (IFileEditorInput)receiver;
                pliFile = fileInput.getFile();
            } else if (receiver instanceof IFile) {
                pliFile = (IFile)receiver;
            }

            if (pliFile != null) {
                String pliFileExt = pliFile.getFileExtension();

                // Only worth while to check the main type if the file is a PLI file
                if (pliFileExt != null && (pliFileExt.equalsIgnoreCase("pli") || pliFileExt.equalsIgnoreCase("pl1"))) {
                    bIsPLIMainType = (EPLICore.getMainTypeFromEPLIFile(pliFile, null) != null);
                }

            }
        }

        if (property.equalsIgnoreCase(PROPERTY_IS_EPLILAUNCH)) {
            if (receiver instanceof Launch) {
                Launch launch = (Launch)receiver;

                try {
                    // Only live launches count, so menu entries tied to this property disable once
                    // the launch has terminated or disconnected.
                    if (!launch.isTerminated() && !launch.isDisconnected()) {
                        String configName = launch.getLaunchConfiguration().getType().getName();
                        // The launch is recognised by the suffix of its configuration type's
                        // display name, so renaming that type label changes the result.
                        if (configName.endsWith("PL/I Application")){
                            bIsEPLILaunch = true;
                        }
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }

        return (bIsPLIMainType || bIsEPLILaunch);
    }
}
