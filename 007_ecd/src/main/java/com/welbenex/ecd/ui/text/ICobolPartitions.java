package com.welbenex.ecd.ui.text;

/**
 * This interface defines the constants for COBOL partitioning.
 */
public interface ICobolPartitions {

    /** The identifier of the ignore area partition. */
    public final static String COBOL_IGNORE_AREA = "__cobol_ignore_area"; //$NON-NLS-1$

    /** The identifier of the single line comment partition. */
    public final static String COBOL_SINGLE_LINE_COMMENT = "__cobol_single_line_comment"; //$NON-NLS-1$

    /** The identifier of the multi-line comment partition. */
    public final static String COBOL_MULTI_LINE_COMMENT = "__cobol_multi_line_comment"; //$NON-NLS-1$

    /** The identifier of the identifcation division partition. */
    public final static String COBOL_IDENTIFICATION_DIVISION = "__cobol_id_division"; //$NON-NLS-1$

    /** The identifier of the environment division partition. */
    public final static String COBOL_ENVIRONMENT_DIVISION = "__cobol_env_division"; //$NON-NLS-1$

    /** The identifier of the environment division section partition. */
    public final static String COBOL_ENVIRONMENT_DIVISION_SECTION = "__cobol_env_division_section"; //$NON-NLS-1$

    /** The identifier of the data division partition. */
    public final static String COBOL_DATA_DIVISION = "__cobol_data_division"; //$NON-NLS-1$

    /** The identifier of the data division section partition. */
    public final static String COBOL_DATA_DIVISION_SECTION = "__cobol_data_division_section"; //$NON-NLS-1$

    /** The identifier of the data division group partition. */
    public final static String COBOL_DATA_DIVISION_GROUP = "__cobol_data_division_group"; //$NON-NLS-1$

    /** The identifier of the procedural division partition. */
    public final static String COBOL_PROCEDURE_DIVISION = "__cobol_proc_division"; //$NON-NLS-1$
    
    /** The identifier of the procedural division partition section. */
    public final static String COBOL_PROCEDURE_DIVISION_SECTION = "__cobol_proc_division_section"; //$NON-NLS-1$
    
    /** The identifier of the procedural division partition paragraph. */
    public final static String COBOL_PROCEDURE_DIVISION_PARAGRAPH = "__cobol_proc_division_paragraph"; //$NON-NLS-1$

    /** The identifier of the single quote string partition. */
    public final static String COBOL_SINGLE_QUOTE_STRING = "__cobol_string"; //$NON-NLS-1$

    /** The identifier of the double quote string partition. */
    public final static String COBOL_DOUBLE_QUOTE_STRING = "__cobol_string"; //$NON-NLS-1$
    
}
