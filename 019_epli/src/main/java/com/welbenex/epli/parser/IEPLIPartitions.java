package com.welbenex.epli.parser;

/**
 * Predefined EPLI partitions.
 *
 */
public interface IEPLIPartitions {

	/**
	 * Partition type names used by the fast partition scanner; each needs a matching entry
	 * wherever partitions are configured.
	 */
	String EPLI_SINGLE_LINE_COMMENT = "__epli_single_line_comment";
	String EPLI_MULTI_LINE_COMMENT  = "__epli_multi_line_comment";
	String EPLI_SINGLE_QUOTE_STRING = "__epli_string";
	String EPLI_DOUBLE_QUOTE_STRING = "__epli_dbl_quote_string";
    String EPLI_COMPILER_OPTIONS    = "__epli_compiler_options";
	//
	// Note: Comments and String do not support embedded EPLI strings that include
	//       surrounding quote characters of the same type. EPLI comments do not
	//       have the notion of escaped comments so there is no easy way to work
	//       around it. However, in most cases nested quotes are probably considered
	//       poor style so this hopefully is not really a problem in practice.
}
