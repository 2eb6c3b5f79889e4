package com.welbenex.ebp;

/**
 * A job class from ebp.properties: "ebp.classes" lists the classes (default A); each may set
 * class.&lt;c&gt;.time (most seconds a job may ask for), .memory (MB), .cputime (s), .filesize (blocks),
 * .checkpoint and .restart (commands run before a step, or in its place on a restart).
 */
public class JobClass {

	private final String name;

	private JobClass(String name) {
		this.name = name;
	}

	public static String[] names() {
		String list = EBP.getPropertyString("classes");
		// Commas with blanks around them split the list: "A, B ,C" gives A, B and C.
		return (list == null || list.isEmpty() ? "A" : list).split("\\s*,\\s*");
	}

	/**
	 * @return the class, or null when the name is not one of the classes
	 */
	public static JobClass find(String name) {
		if (name == null) {
			return null;
		}
		for (String n : names()) {
			if (n.equals(name)) {
				// A new object each call; its limits are read from the current settings on every
				// call, so a reload shows at once.
				return new JobClass(n);
			}
		}
		return null;
	}

	private Integer number(String key) {
		String v = EBP.getPropertyString("class." + name + "." + key);
		try {
			// A missing or non-numeric value counts as no limit (null).
			return v == null ? null : Integer.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Integer getMaxTime() {
		return number("time");
	}

	public Integer getMaxMemorySize() {
		return number("memory");
	}

	public Integer getMaxCPUTime() {
		return number("cputime");
	}

	public Integer getMaxFileSize() {
		return number("filesize");
	}

	public String getCheckpointCommand() {
		return EBP.getPropertyString("class." + name + ".checkpoint");
	}

	public String getRestartCommand() {
		return EBP.getPropertyString("class." + name + ".restart");
	}
}
