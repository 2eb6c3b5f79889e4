/*
 * Holds the plug-in's image descriptors as constants built at class load by create, each from a
 * path under /icons/ found through the class loader. An absent file falls back to the platform's
 * missing-image descriptor.
 */
package com.welbenex.ecd.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The images of the plug-in (under <code>icons/</code> of the plug-in's resources).
 */
public class CobolPluginImages {

	public static final ImageDescriptor DESC_EBP_SORTASCEND = create("obj16", "sort_ascend.png");
	public static final ImageDescriptor DESC_EBP_SORTDESCEND = create("obj16", "sort_descend.png");
	public static final ImageDescriptor DESC_NEWCBLPRJ_WIZ = create("wizban", "newcblprj_wiz.png");
	public static final ImageDescriptor DESC_REFERENCE_FILEMATCH = create("obj16", "ref_file.png");
	public static final ImageDescriptor DESC_REFERENCE_LINEMATCH = create("obj16", "ref_line.png");
	public static final ImageDescriptor DESC_REFERENCE_PROGMATCH = create("obj16", "ref_prog.png");
	public static final ImageDescriptor DESC_REFERENCE_PROJMATCH = create("obj16", "ref_proj.png");
	public static final ImageDescriptor SQLCONN_DEL = create("obj16", "sqlconn_del.png");
	public static final ImageDescriptor SQLCONN_DELALL = create("obj16", "sqlconn_delall.png");
	public static final ImageDescriptor SQLCONN_LOOKUP = create("obj16", "sqlconn_lookup.png");
	public static final ImageDescriptor SQLCONN_SELECT = create("obj16", "sqlconn_select.png");

	/** The image <code>icons/[prefix/]name</code>; a missing image gives the default one. */
	public static ImageDescriptor create(String prefix, String name) {
		// For example, ("obj16", "sort_ascend.png") gives /icons/obj16/sort_ascend.png, and a null
		// prefix gives /icons/name.
		String path = "/icons/" + (prefix == null ? "" : prefix + "/") + name;
		ImageDescriptor d = ImageDescriptor.createFromFile(CobolPluginImages.class, path);
		// getResource checks that the file exists, so an absent icon yields the missing-image
		// descriptor rather than a descriptor for a file that isn't there.
		return CobolPluginImages.class.getResource(path) == null ? ImageDescriptor.getMissingImageDescriptor() : d;
	}
}
