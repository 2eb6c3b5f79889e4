package com.welbenex.epli.runtime;

import java.util.EnumSet;

import com.welbenex.epli.runtime.IPLIFile.Attr;

/**
 * The default PRINT file of PUT statements in a program that declares no SYSPRINT: the generated
 * code writes to Sysprint.sysprint.printStream(), which opens on first use onto System.out.
 */
public class Sysprint {

	/**
	 * Created once, when the class is first loaded, and shared by every user.
	 */
	public static IPLIFile sysprint = PLIFile.New("SYSPRINT", EnumSet.of(Attr.STREAM, Attr.OUTPUT, Attr.PRINT));
}
