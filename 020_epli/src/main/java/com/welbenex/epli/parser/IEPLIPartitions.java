/*
 * Names the partition types that EPLIFastPartitionScanner assigns, with both process rules sharing
 * one type. These values differ from the same-named constants in IEPLIColorConstants.
 */
package com.welbenex.epli.parser;

public interface IEPLIPartitions {
    String EPLI_SINGLE_LINE_COMMENT   = "__epli_single_line_comment";  //$NON-NLS-1$
    String EPLI_MULTI_LINE_COMMENT    = "__epli_multi_line_comment";   //$NON-NLS-1$
    String EPLI_SINGLE_QUOTE_STRING   = "__epli_string";               //$NON-NLS-1$
    String EPLI_DOUBLE_QUOTE_STRING   = "__epli_dbl_quote_string";     //$NON-NLS-1$
    String EPLI_COMPILER_OPTIONS      = "__epli_compiler_options";     //$NON-NLS-1$
    String EPLI_EXEC_CICS             = "__epli_exec_cics";            //$NON-NLS-1$
}
