/*
 * Reads an option catalogue from a properties file in this class's package and turns the values
 * saved on a resource, or on its project, into one command-line string. Subclasses supply the file
 * name and the key prefix. getCategories and getOptions list the options, and getParameters looks
 * up each option's saved value in that order.
 */
package com.welbenex.ecd.core;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Option sets (compiler or runtime) read from a properties file of the plug-in:
 * <code>categories=a,b</code> and <code>a.options=x,y</code>. Values are stored as persistent
 * properties under <code>type.category.option.value</code>.
 */
public abstract class ResourceOptions {

	private final Properties options = new Properties();

	public abstract String getResourceOptionType();

	protected ResourceOptions(String optionsFile) {
		// The file name is resolved relative to this package. If the file is missing, or reading
		// it fails and the error is logged, the option set stays empty and getParameters then
		// yields only the project's additional text.
		try (InputStream in = ResourceOptions.class.getResourceAsStream(optionsFile)) {
			if (in != null)
				options.load(in);
		} catch (Exception e) {
			CobolCore.log(e.toString());
		}
	}

	private static String[] split(String value) {
		// An absent or blank value gives an empty array; otherwise the items are split at commas
		// and trimmed, so " a , b " gives [a, b].
		return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	public String[] getCategories() {
		return split(options.getProperty("categories"));
	}

	public String[] getOptions(String category) {
		return split(options.getProperty(category + ".options"));
	}

	/**
	 * The command-line parameters set for the resource, falling back to the project's
	 * values: "-category:option" for a "true" value, "-category:option value" otherwise.
	 */
	public String getParameters(IProject project, IResource resource) {
		StringBuilder sb = new StringBuilder();
		for (String category : getCategories()) {
			for (String option : getOptions(category)) {
				String key = getResourceOptionType() + "." + category + "." + option + ".value";
				String value = getPersistentProperty(resource, key);
				// The resource's own value comes first; the project's value is used only when the
				// resource has none.
				if (value == null && project != null)
					value = getPersistentProperty(project, key);
				// An empty or "false" value leaves out the whole switch.
				if (value == null || value.length() == 0 || "false".equals(value))
					continue;
				sb.append(sb.length() > 0 ? " " : "").append('-').append(category).append(':').append(option);
				if (!"true".equals(value))
					sb.append(' ').append(value.indexOf(' ') >= 0 ? '"' + value + '"' : value);
			}
		}
		// The additional arguments come only from the project and are added last, unchanged.
		String additional = project == null ? null : getPersistentProperty(project, getResourceOptionType() + ".additional");
		if (additional != null && additional.length() > 0)
			sb.append(sb.length() > 0 ? " " : "").append(additional);
		return sb.toString();
	}

	public static String getPersistentProperty(IResource resource, String key) {
		try {
			return resource == null ? null : resource.getPersistentProperty(new QualifiedName(CobolCore.getPluginId(), key));
		} catch (CoreException e) {
			return null;
		}
	}

	public static void setPersistentProperty(IResource resource, String key, String value) throws CoreException {
		resource.setPersistentProperty(new QualifiedName(CobolCore.getPluginId(), key), value);
	}
}
