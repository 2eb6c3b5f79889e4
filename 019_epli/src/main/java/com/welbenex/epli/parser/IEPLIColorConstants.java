/*
 * Key strings the code scanner passes to IColorManager.getColor to choose token colors.
 * Identifiers always use EPLI_DEFAULT, and every token uses it when highlighting is disabled.
 */
package com.welbenex.epli.parser;

public interface IEPLIColorConstants {

	String EPLI_MULTI_LINE_COMMENT            = "epli_ml_comment";
	String EPLI_SINGLE_LINE_COMMENT           = "epli_sl_comment";
	String EPLI_SINGLE_QUOTE_STRING           = "epli_sq_string";
	String EPLI_DOUBLE_QUOTE_STRING           = "epli_dq_string";
	String EPLI_NUMERICS                      = "epli_numerics";
	String EPLI_COMPILER_OPTIONS              = "epli_compiler";
	String EPLI_KEYWORDS                      = "epli_keywrds";
	String EPLI_PROC_TAGS                     = "epli_procedure_tags";
	String EPLI_DEFAULT                       = "epli_default";

}
