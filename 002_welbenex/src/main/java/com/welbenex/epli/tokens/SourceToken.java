package com.welbenex.epli.tokens;

/**
 * Records where a token lies in the source, with an optional link to an enclosing token.
 */
public class SourceToken  {

    int     fileid;                                                                                         // optional field to disambiguate from multiple source files
    /**
     * Together with tokenStopIndex, these are positions in the line text; the constructors do not
     * check that start is not after stop.
     */
    int     tokenStartIndex;                                                                                // index into the line.text string where the token starts
    int     tokenStopIndex;                                                                                 // index where the token stops
    int     tokenLine;                                                                                      // line number for reference
    /**
     * Stays null when the five-argument constructor is used; it is public, so it can be set or
     * replaced after construction.
     */
    public SourceToken parent;                                                                              // possible parent of this token

    public int getFileid() { return fileid; }
    public int getTokenStartIndex() { return tokenStartIndex; }
    public int getTokenStopIndex() { return tokenStopIndex; }
    public int getTokenLine() { return tokenLine; }
    public SourceToken getParent() { return parent; }


    /**
     * Constructor (fileId, startIdx, stopIdx, line, text) (convenience constructor) (text not used)
     */
    public SourceToken(int _fileId, int startIdx, int stopIdx, int tokline, String _txt) {
        // The _txt argument is ignored, so a token never keeps its own text.
        this.fileid = _fileId;
        this.tokenStartIndex = startIdx;
        this.tokenStopIndex = stopIdx;
        this.tokenLine = tokline;
    }









    /**
     * Constructor (fileId, startIdx, stopIdx, line, parent, text) (text not used)
     */
    public SourceToken(int _fileId, int startIdx, int stopIdx, int tokline, SourceToken obj, String _txt) {
        this.fileid = _fileId;
        this.tokenStartIndex = startIdx;
        this.tokenStopIndex = stopIdx;
        this.tokenLine = tokline;
        // Only a reference is stored, so changes to the parent token are seen through this token.
        this.parent = obj;
    }

}
