package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * This scanner recognizes COBOL comments, strings and ignore areas.
 */
public class FastCobolPartitionScanner implements IPartitionTokenScanner, ICobolPartitions {

    /* internal states */
    private static final int COBOL = 0;

    private static final int SINGLE_LINE_COMMENT = 1;

    private static final int MULTI_LINE_COMMENT = 2;

    private static final int ID_DIVISION = 3;

    private static final int ENV_DIVISION = 4;

    private static final int ENV_DIVISION_SECTION = 5;

    private static final int DATA_DIVISION = 6;

    private static final int DATA_DIVISION_SECTION = 7;

    private static final int DATA_DIVISION_GROUP = 8;

    private static final int PROC_DIVISION = 9;

    private static final int PROC_DIVISION_SECTION = 10;

    private static final int PROC_DIVISION_PARAGRAPH = 11;

    private static final int SINGLE_QUOTE_STRING = 12;

    private static final int DOUBLE_QUOTE_STRING = 13;

    private static final int IGNORE_AREA = 14;

    /* internal substates */
    private static final int NONE = 0;

    private static final int BACKSLASH = 1;

    private static final int SLASH = 2;

    private static final int SLASH_STAR = 3;

    private static final int STAR = 4;

    private static final int CARRIAGE_RETURN = 5;

    int ftabwidth;

    /** the scanner */
    private final BufferedDocumentScanner fScanner = new BufferedDocumentScanner(
            1000);

    /** the offset of the last returned token */
    private int fTokenOffset;

    /** the length of the last returned token */
    private int fTokenLength;

    /** the length of the prefix of the last token (for COBOL strings) */
    private int fPrefixLength;

    /**
     * The current state of the scanner, one of the internal states above.
     */
    private int fState;

    /**
     * The currently active substate. It is a substate of SINGLE LINE COMMENT when it is 1 or 5, a
     * substate of MULTI LINE COMMENT when it is 2, 3 or 4, of IGNORE_AREA when it is 1 or 5, of
     * SINGLE_QUOTE_STRING when it is 1, and of DOUBLE_QUOTE_STRING when it is 1, and none of them
     * when it is 0. The value 5 is only used for ^M, as ^M^J is considered a line delimiter.
     */
    private int fLast;

    /**
     * Column number populated to determine the format of line, and terminate tokens
     * appropriately
     */
    private int col = 0;

    /**
     * The fixedformat (true/false) is determined by the format of the current file.
     */
    private boolean fixedformat;

    /**
     * The freeformat (true/false) is determined by the format of the current file.
     */
    private boolean freeformat;

    /**
     * Indexed by the internal state constants, so the order here must match COBOL through
     * IGNORE_AREA; index 0 holds a null-data token that stands for plain COBOL text.
     */
    private final IToken[] fTokens = { new Token(null),
            new Token(COBOL_SINGLE_LINE_COMMENT), new Token(COBOL_MULTI_LINE_COMMENT),
            new Token(COBOL_IDENTIFICATION_DIVISION), new Token(COBOL_ENVIRONMENT_DIVISION),
            new Token(COBOL_ENVIRONMENT_DIVISION_SECTION), new Token(COBOL_DATA_DIVISION),
            new Token(COBOL_DATA_DIVISION_SECTION), new Token(COBOL_DATA_DIVISION_GROUP),
            new Token(COBOL_PROCEDURE_DIVISION), new Token(COBOL_PROCEDURE_DIVISION_SECTION),
            new Token(COBOL_PROCEDURE_DIVISION_PARAGRAPH), new Token(COBOL_SINGLE_QUOTE_STRING),
            new Token(COBOL_DOUBLE_QUOTE_STRING), new Token(COBOL_IGNORE_AREA) };

    /*
     * Get the tabwidth information stored in the preference store and set the fixed/free format
     * from the given format (1 is fixed format).
     */
    public void setFormatInfo(int prefFmt) {
        IPreferenceStore store = null;
        try {
            store = CobolPlugin.getDefault().getPreferenceStore();
        } catch (Exception e) {
            // do nothing
        }
        // If the preference store lookup threw, store is still null here and this line throws; the
        // tab width read here drives every column count in nextToken.
        ftabwidth = store.getInt("CobolEditorPreferencePage.tab_width");
        // Any value other than 1 selects free format, so exactly one of fixedformat and freeformat
        // is true after this call.
        if (prefFmt == CobolEditor.FORMAT_FIXED) {
            fixedformat = true;
            freeformat = false;
        } else {
            fixedformat = false;
            freeformat = true;
        }
    }

    /**
     * Returns the state for the given token, which is identified by its name.
     * 
     * @param s the name of the token
     * @return the state for the token
     */
    private static int getState(String s) {
        // A null content type means the default partition, so scanning resumes as plain COBOL.
        if (s == null)
            return COBOL;

        if (s.equals(COBOL_IGNORE_AREA))
            return IGNORE_AREA;

        if (s.equals(COBOL_SINGLE_LINE_COMMENT))
            return SINGLE_LINE_COMMENT;

        if (s.equals(COBOL_MULTI_LINE_COMMENT))
            return MULTI_LINE_COMMENT;

        if (s.equals(COBOL_IDENTIFICATION_DIVISION))
            return ID_DIVISION;

        if (s.equals(COBOL_ENVIRONMENT_DIVISION))
            return ENV_DIVISION;

        if (s.equals(COBOL_ENVIRONMENT_DIVISION_SECTION))
            return ENV_DIVISION_SECTION;

        if (s.equals(COBOL_DATA_DIVISION))
            return DATA_DIVISION;

        if (s.equals(COBOL_DATA_DIVISION_SECTION))
            return DATA_DIVISION_SECTION;

        if (s.equals(COBOL_DATA_DIVISION_GROUP))
            return DATA_DIVISION_GROUP;

        if (s.equals(COBOL_PROCEDURE_DIVISION))
            return PROC_DIVISION;

        if (s.equals(COBOL_PROCEDURE_DIVISION_SECTION))
            return PROC_DIVISION_SECTION;

        if (s.equals(COBOL_PROCEDURE_DIVISION_PARAGRAPH))
            return PROC_DIVISION_PARAGRAPH;

        if (s.equals(COBOL_SINGLE_QUOTE_STRING))
            return SINGLE_QUOTE_STRING;

        // Both string identifiers hold the same text, so a resumed string partition always
        // restarts as SINGLE_QUOTE_STRING, even one opened with a double quote.
        if (s.equals(COBOL_DOUBLE_QUOTE_STRING))
            return DOUBLE_QUOTE_STRING;

        return COBOL;
    }

    /**
     * Counts the current character into the token and clears any pending substate such as SLASH,
     * STAR or BACKSLASH.
     */
    private final void consume() {
        fTokenLength++;
        fLast = NONE;
    }

    /**
     * Returns the length of the given substate.
     */
    private static final int getLastLength(int state) {
        // NONE has no length; SLASH_STAR covers two characters, every other substate one.
        switch (state) {
        case NONE:
            return 0;
        case SLASH_STAR:
            return 2;
        case CARRIAGE_RETURN:
            return 1;
        default:
            return 1;
        }
    }

    /**
     * Consumes optional prefix of the current token and returns the token of the finished state.
     * 
     * @param eatenState the state of the finished token
     * @param nextState the state to enter after the prefix
     * @param last the substate to set
     * @param prefix the length of the prefix
     */
    private final IToken preFix(int eatenState, int nextState, int last, int prefix) {
        // Handing back the pending substate's characters keeps them out of the finished token.
        fTokenLength -= getLastLength(fLast);
        fLast = last;
        fPrefixLength = prefix;
        fState = nextState;
        // Returns the token of the finished state.
        return fTokens[eatenState];
    }

    /**
     * Counts the closing character into the token, then drops back to COBOL with no carried
     * prefix.
     */
    private final IToken postFix(int tokenState) {
        fTokenLength++;
        fLast = NONE;
        fState = COBOL;
        fPrefixLength = 0;
        return fTokens[tokenState];
    }

    /**
     * The column before offset in its line, counted as nextToken counts it.
     */
    private int column(IDocument document, int offset) {
        int c = 0;
        try {
            for (int i = document.getLineInformationOfOffset(offset).getOffset(); i < offset; i++)
                c += (document.getChar(i) == '\t') ? ftabwidth + 1 : 1;
        } catch (BadLocationException e) {
        }
        return c;
    }

    /*
     * @see ITokenScanner#setRange(IDocument, int, int)
     */
    public void setRange(IDocument document, int offset, int length) {
        fScanner.setRange(document, offset, length);
        col = column(document, offset);

        fTokenOffset = offset;
        fTokenLength = 0;
        fPrefixLength = 0;
        fLast = NONE;
        fState = COBOL;
    }

    /*
     * @see IPartitionTokenScanner#setPartialRange(IDocument, int, int, String, int)
     */
    public void setPartialRange(IDocument document, int offset, int length, String contentType,
            int partitionOffset) {
        fScanner.setRange(document, offset, length);
        col = column(document, offset);

        fTokenOffset = partitionOffset;
        fTokenLength = 0;
        // Characters between the partition start and the restart offset are already part of the
        // token, so they count as a prefix.
        fPrefixLength = offset - partitionOffset;
        fLast = NONE;

        // A restart at the partition start begins fresh; otherwise scanning continues inside the
        // given partition type.
        if (offset == partitionOffset)
            fState = COBOL;
        else
            fState = getState(contentType);
    }

    /*
     * @see ITokenScanner#nextToken()
     */
    public IToken nextToken() {

        // Keeps track of the column to detect the sequence area [Col,1-6],
        // the indicator area [Col,7] and the area beyond [Col,72], as well
        // as strings and comments.

        fTokenOffset += fTokenLength;
        // A prefix left by the last preFix call, such as an opening quote or a comment marker,
        // starts the new token.
        fTokenLength = fPrefixLength;

        for (int rr = fScanner.read(); rr != ICharacterScanner.EOF; rr = fScanner.read()) {
            switch (rr) {
            case '\n':
                // Every line delimiter resets the column, so column checks always refer to the
                // current line.
                col = 0;
                switch (fState) {
                case SINGLE_LINE_COMMENT:
                case SINGLE_QUOTE_STRING:
                case DOUBLE_QUOTE_STRING:
                case IGNORE_AREA:
                    // Comments, strings and ignore areas all end at the line end and take the
                    // newline with them.
                    return postFix(fState);
                default:
                    consume();
                    continue; // loop
                }

            case '\r':
                col = 0;
                if (fLast == CARRIAGE_RETURN) {
                    switch (fState) {
                    case SINGLE_LINE_COMMENT:
                    case SINGLE_QUOTE_STRING:
                    case DOUBLE_QUOTE_STRING:
                    case IGNORE_AREA:
                        /* strip \r from the line delimiter */
                        if (fTokenLength > 0) {
                            IToken token = fTokens[fState];
                            fLast = CARRIAGE_RETURN;
                            fPrefixLength = 1;
                            fState = COBOL;
                            return token;
                        }
                    // Fall-through: with an empty token the \r is just consumed.
                    default:
                        consume();
                        continue; // loop
                    }
                } else {
                    fLast = CARRIAGE_RETURN;
                    fTokenLength++;
                    continue; // loop
                }
            case '\t':
                // A tab moves the column by the tab width plus one; with a width of 4, a tab at
                // column 0 ends at column 5.
                col += ftabwidth;
                col++;
                break;
            default:
                col++;
                break;
            }
            // A character after a lone \r inside a line-bound partition ends that partition and
            // restarts from this character.
            if (fLast == CARRIAGE_RETURN) {
                switch (fState) {
                    case SINGLE_LINE_COMMENT:
                    case SINGLE_QUOTE_STRING:
                    case DOUBLE_QUOTE_STRING:
                    case IGNORE_AREA:
                        int aFixed = NONE;
                        int eatenOffset = 1;
                        switch (rr) {
                            case '\\':
                                aFixed = BACKSLASH;
                            break;
                            case '/':
                                aFixed = SLASH;
                            break;
                            case '*':
                                aFixed = STAR;
                            break;
                            case '\'':
                                fLast = NONE;
                                return preFix(fState, SINGLE_QUOTE_STRING, aFixed, eatenOffset);
                            case '\"':
                                fLast = NONE;
                                return preFix(fState, DOUBLE_QUOTE_STRING, aFixed, eatenOffset);
                            case '\r':
                                aFixed = CARRIAGE_RETURN;
                            break;
                            // last case '\n' need not be detected.
                        }
                        fLast = NONE;
                        return preFix(fState, COBOL, aFixed, eatenOffset);
                }
            }

            switch (fState) {
            case COBOL:

                // In fixed format, columns 1 to 6 are the sequence area and columns past 72 are
                // ignored.
                if (
                        ((fixedformat && col>=1 && col < 7))
                      || // col is between 1-6
                        ((fixedformat && col>72)))
                      { // col is beyond 72
                    fLast = NONE;
                    if (fTokenLength > 0) {
                        return preFix(COBOL, IGNORE_AREA, NONE, 1);
                    } else {
                        // With nothing pending, no empty COBOL token is returned; the offset moves
                        // on and scanning continues in the new state.
                        preFix(COBOL, IGNORE_AREA, NONE, 1);
                        fTokenOffset += fTokenLength;
                        fTokenLength = fPrefixLength;
                        continue; // loop
                    }
                }

                switch (rr) {
                case '/':
                    if ((fixedformat && col==7) || (freeformat && col==1)) {
                        // '/' (page eject) in the indicator area starts a comment line, as '*' does
                        fLast = NONE;
                        if (fTokenLength > 0) {
                            return preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 1);
                        } else {
                            preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 1);
                            fTokenOffset += fTokenLength;
                            fTokenLength = fPrefixLength;
                            continue; // loop
                        }
                    } else if (fLast == SLASH) {
                        // The first '/' is already counted, so an earlier '//' leaves a nonempty
                        // length only if text came before it.
                        if (fTokenLength - getLastLength(fLast) > 0) {
                            return preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 2);
                        } else {
                            preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 2);
                            fTokenOffset += fTokenLength;
                            fTokenLength = fPrefixLength;
                            continue; // loop
                        }
                    } else {
                        fTokenLength++; // consume '/'
                        fLast = SLASH;
                        continue; // loop
                    }

                case '*':
                    if (fLast == SLASH) {
                        if (fTokenLength - getLastLength(fLast) > 0) {
                            return preFix(COBOL, MULTI_LINE_COMMENT, SLASH_STAR, 2);
                        } else {
                            preFix(COBOL, MULTI_LINE_COMMENT, SLASH_STAR, 2);
                            fTokenOffset += fTokenLength;
                            fTokenLength = fPrefixLength;
                            continue; // loop
                        }
                } else if ((fixedformat && col==7) || (freeformat && col==1))
                { // col is 7 (fixed format) or 1 (free format)
                    fLast = NONE;
                    if (fTokenLength > 0) {
                        return preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 1);
                    } else {
                        preFix(COBOL, SINGLE_LINE_COMMENT, NONE, 1);
                        fTokenOffset += fTokenLength;
                        fTokenLength = fPrefixLength;
                        continue; // loop
                    }
                } else {
                    consume();
                    continue; // loop
                }

                case '\'':
                    fLast = NONE;
                    if (fTokenLength > 0) {
                        return preFix(COBOL, SINGLE_QUOTE_STRING, NONE, 1);
                    } else {
                        preFix(COBOL, SINGLE_QUOTE_STRING, NONE, 1);
                        fTokenOffset += fTokenLength;
                        fTokenLength = fPrefixLength;
                        continue; // loop
                    }

                case '\"':
                    fLast = NONE;
                    if (fTokenLength > 0) {
                        return preFix(COBOL, DOUBLE_QUOTE_STRING, NONE, 1);
                    } else {
                        preFix(COBOL, DOUBLE_QUOTE_STRING, NONE, 1);
                        fTokenOffset += fTokenLength;
                        fTokenLength = fPrefixLength;
                        continue; // loop
                    }

                default:
                    consume();
                    continue; // loop
                }

            case SINGLE_LINE_COMMENT:
                // In fixed format the comment ends at column 72; past it is the ignore area, as on
                // code lines.
                if (fixedformat && col > 72) {
                    preFix(SINGLE_LINE_COMMENT, IGNORE_AREA, NONE, 1);
                    return fTokens[SINGLE_LINE_COMMENT];
                }
                consume();
                continue; // loop

            case IGNORE_AREA:
                // the sequence area ends at column 6
                if (fixedformat && col == 6) {
                    return postFix(IGNORE_AREA);
                }
                consume();
                continue; // loop

            case MULTI_LINE_COMMENT:
                switch (rr) {
                case '/':
                    if (fLast == STAR) {
                        return postFix(MULTI_LINE_COMMENT);
                    } else {
                        consume();
                        continue; // loop
                    }
                case '*':
                    fTokenLength++; // consume '*'
                    fLast = STAR;
                    continue; // loop
                default:
                    consume();
                    continue; // loop
                }

            case SINGLE_QUOTE_STRING:
                switch (rr) {
                case '\\':
                    // A second backslash cancels the first, so a quote after "\\" still closes the
                    // string.
                    fLast = (fLast == BACKSLASH ? NONE : BACKSLASH);
                    fTokenLength++;
                    continue; // loop

                case '\'':
                    if (fLast != BACKSLASH) {
                        return postFix(SINGLE_QUOTE_STRING);
                    } else {
                        consume();
                        continue; // loop
                    }

                default:
                    consume();
                    continue; // loop
                }

            case DOUBLE_QUOTE_STRING:
                switch (rr) {
                case '\\':
                    fLast = (fLast == BACKSLASH ? NONE : BACKSLASH);
                    fTokenLength++;
                    continue; // loop

                case '\"':
                    if (fLast != BACKSLASH) {
                        return postFix(DOUBLE_QUOTE_STRING);
                    } else {
                        consume();
                        continue; // loop
                    }

                default:
                    consume();
                    continue; // loop
                }

            default:
                continue; // loop
            }
        }

        // At EOF, any remaining text is returned as one final token of its state before EOF.
        if (fTokenLength > 0) {
            fLast = NONE;
            return preFix(fState, COBOL, NONE, 0);
        } else {
            fLast = NONE;
            fPrefixLength = 0;
            return Token.EOF;
        }
    }

    /*
     * @see ITokenScanner#getTokenLength()
     */
    public int getTokenLength() {
        return fTokenLength;
    }

    /*
     * @see ITokenScanner#getTokenOffset()
     */
    public int getTokenOffset() {
        return fTokenOffset;
    }

}
