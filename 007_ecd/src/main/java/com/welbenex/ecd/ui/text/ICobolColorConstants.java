package com.welbenex.ecd.ui.text;

/**
 * Constants to retrieve the colour preference settings from the preference store for cobol ui.
 */
public interface ICobolColorConstants {
    
    /** The preference key to retrieve the colour for multi-line comment */
    String COBOL_MULTI_LINE_COMMENT = "cbl_ml_comment"; //$NON-NLS-1$

    /** The preference key to retrieve the colour for single line comment */
    String COBOL_SINGLE_LINE_COMMENT = "cbl_sl_comment"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for debug line */
    String COBOL_DEBUG_LINE = "cbl_debug_line"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for Numerics */
    String COBOL_NUMERICS = "cbl_numerics"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for String */
    String COBOL_STRING = "cbl_string"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for Processing Division */
    String COBOL_PROCESSING = "cbl_processing"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for Sequence Area */
    String COBOL_SEQUENCE = "cbl_sequence"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for identification Division */
    String COBOL_IDENTIFICATION = "cbl_id"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for keywords */
    String COBOL_KEYWORDS_CLASS_PREFIX = "cbl_kywrds_"; //$NON-NLS-1$   
  
    /** The preference key to retrieve the colour for default text */
    String COBOL_DEFAULT = "cbl_default"; //$NON-NLS-1$
    
    /** The preference key to retrieve the colour for generated blocks */
    String COBOL_GENERATED_BLOCK = "cbl_gen_block"; //$NON-NLS-1$

}
