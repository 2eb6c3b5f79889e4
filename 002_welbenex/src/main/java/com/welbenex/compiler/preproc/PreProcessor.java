package com.welbenex.compiler.preproc;

/**
 * A by file name preprocessor.  Pass in the file to preprocess, get back its output generated filename.
 * 
 */

public interface PreProcessor {

    /**
     * Returns the path of the generated file. The implementations here return an empty string when
     * no parse tree results.
     */
    public String process(String sourceFilePath) throws Exception;

}
