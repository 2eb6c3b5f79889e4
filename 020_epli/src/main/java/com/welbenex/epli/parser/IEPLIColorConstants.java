/*
 * Each value here also appears inside a key in EPLIEditorPreferencePage.colorArray, which adds the
 * page prefix and an "_rgb" suffix. For example, "epli_keywrds" becomes
 * "EPLIEditorPreferencePage.epli_keywrds_rgb".
 */
package com.welbenex.epli.parser;

public interface IEPLIColorConstants {

    // list of custom highlight colors
    String EPLI_MULTI_LINE_COMMENT   = "epli_ml_comment";  //$NON-NLS-1$
    String EPLI_SINGLE_LINE_COMMENT  = "epli_sl_comment";  //$NON-NLS-1$
    String EPLI_SINGLE_QUOTE_STRING  = "epli_sq_string";   //$NON-NLS-1$
    String EPLI_DOUBLE_QUOTE_STRING  = "epli_dq_string";   //$NON-NLS-1$
    String EPLI_NUMERICS             = "epli_numerics";    //$NON-NLS-1$
    String EPLI_COMPILER_OPTIONS     = "epli_compiler";    //$NON-NLS-1$
    String EPLI_KEYWORDS             = "epli_keywrds";     //$NON-NLS-1$
    String EPLI_PROC_TAGS            = "epli_procedure_tags"; //$NON-NLS-1$
    String EPLI_EXEC_CICS            = "epli_exec_cics";   //$NON-NLS-1$

    String EPLI_DEFAULT              = "epli_default";   //$NON-NLS-1$
}
