package com.welbenex.epli.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The option sets of the PL/I option pages and builder, read from the plug-in's options folder. */
class ResourceOptionsTest {

	@TempDir
	File dir;

	private ResourceOptions options() {
		return new ResourceOptions() {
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
	}

	/** An options folder without any of the options files gives an option set with no categories, as a missing folder does. */
	@Test
	void optionsFolderWithoutOptionsFiles() {
		assertNull(options().getCategories());
	}

	/** A set option without a parameter description (a page-only setting) adds nothing to the command parameters. */
	@Test
	void optionWithoutParameterDescriptionAddsNoParameter() throws Exception {
		Files.writeString(new File(dir, "elastic_pli.properties").toPath(), "output.short_desc=Output\noutput.order=1\n"
				+ "output.listing.type=BOOLEAN\noutput.listing.parameter_desc=-listing:all\noutput.listing.default_value=false\noutput.listing.order=1\n"
				+ "output.banner.type=TEXT\noutput.banner.order=2\n");
		Hashtable<Object, Object> settings = new Hashtable<Object, Object>();
		settings.put("elastic_pli_setting.use_global", "false");
		settings.put("elastic_pli_setting.additional", "");
		settings.put("elastic_pli_setting.output.listing.value", "true");
		settings.put("elastic_pli_setting.output.banner.value", "HELLO");
		ILaunchConfiguration configuration = (ILaunchConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ILaunchConfiguration.class}, (p, m, a) -> null);
		assertEquals("-listing:all", options().getParameters(configuration, null, null, settings, false));
	}
}
