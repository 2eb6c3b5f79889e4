package com.welbenex.epli.core;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The option sets of the PL/I option pages and builder, read from the plug-in's options folder. */
class ResourceOptionsTest {

	@TempDir
	File dir;

	/** An options folder without any of the options files gives an option set with no categories, as a missing folder does. */
	@Test
	void optionsFolderWithoutOptionsFiles() {
		ResourceOptions options = new ResourceOptions() {
			protected String getOptionsLocation() {
				return dir.getPath();
			}

			protected String getOptionsFilename() {
				return "elastic_pli";
			}

			public String getResourceOptionType() {
				return "elastic_pli_setting";
			}
		};
		assertNull(options.getCategories());
	}
}
