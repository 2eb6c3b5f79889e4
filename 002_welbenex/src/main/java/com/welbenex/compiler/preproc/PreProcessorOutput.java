package com.welbenex.compiler.preproc;

/**
 * The result of the pre-processor chain: the file that holds the code to compile and a return code.
 */
public class PreProcessorOutput {
	private String code;
	/**
	 * Zero until a pre-processor sets another return code.
	 */
	private int rc = 0;

	public PreProcessorOutput(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getRC() {
		return rc;
	}

	public void setRC(int rc) {
		this.rc = rc;
	}
}
