/*
 * Holds a value together with a picture string that fixes its layout, and converts between raw
 * data, numbers and edited text. The inner spec class parses a picture into an expanded form plus
 * position counts (analyze), or derives one from a value's type or text (create). It then reads
 * data against that picture (conform), giving a signed BigDecimal, a fixed-width String or, for
 * the Date constructor with a date picture, the Date itself. The outer class keeps that result in
 * object and prints it through a DecimalFormat, a Formatter pattern or a SimpleDateFormat, each
 * built lazily from the normalized picture and cached. Arithmetic, the instance valueOf methods
 * and the Picture-taking constructors reuse an existing spec, so their results are cut to that
 * picture. Equality and ordering use the BigDecimals when both sides are numeric and the edited
 * text otherwise.
 */
package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

/**
 * Extends Number so numeric callers can read it through intValue, doubleValue and the rest; each
 * raises PICNOTNUMERIC and returns zero when the held object is neither a BigDecimal nor a String
 * that parses.
 */
public final class Picture extends Number implements Comparable<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Non-static inner class: the unqualified pictureSpec, eaten and getDateFormat() used inside
     * it belong to the Picture that created it. When the spec is shared through the Picture-taking
     * constructors, that stays the first owner, not the Picture being built.
     */
    private class PictureSpec {

        /**
         * The picture as given to analyze, or as built by create; getPicture returns it.
         */
        private String unnormalized;
        /**
         * The picture with repeat factors written out, so "X(3)9" becomes "XXX9". conform and the
         * three format builders walk this, never the unnormalized text.
         */
        private StringBuilder normalized;
        /**
         * Tri-state flags, null until a character decides them. numeric becomes true at a digit or
         * sign character only while still null, and false at any A or X, so "9X" and "X9" both end
         * non-numeric.
         */
        private Boolean numeric;
        /**
         * Set true by the date branch of analyze and by create; analyze never clears it.
         */
        private Boolean date;
        /**
         * True once a V or '.' is seen; digit positions after it count toward scale instead of
         * significant.
         */
        private Boolean decimal;
        /**
         * Character positions the picture occupies: V, quotes and F take none, while CR and DB
         * take two.
         */
        private int size;
        /**
         * Digit positions before the point; conform keeps at most this many integer digits when
         * truncating on the left.
         */
        private int significant;
        /**
         * Counts each digit position met one character at a time: 9, Z, Y, * and a drifting sign
         * after its first.
         */
        private int precision;
        /**
         * Digit positions after the point; conform sets its result to this scale, and divide
         * rounds to it.
         */
        private int scale;
        private int exponent;

        /**
         * Leaves normalized null, so analyze or create has to run before getNormalized or conform
         * is called.
         */
        public PictureSpec() {
            normalized=null;
            unnormalized=null;
            date=null;
            decimal=null;
            numeric=null;
            exponent=0;
            scale=0;
            precision=0;
            significant=0;
            size=0;
        }

        /**
         * Parses at once; the same spec then serves conform for any number of values.
         */
        public PictureSpec(String unnormalized) {
            this.unnormalized=unnormalized;
            date=null;
            numeric=null;
            normalized = new StringBuilder();
            analyze(unnormalized);
        }

        public String getPictureString() {
            return unnormalized;
        }

        public String getNormalized() {
            return normalized.toString();
        }

        public int getSize() {
            return size;
        }

        public int getPrecision() {
            return precision;
        }

        public int getSignificant() {
            return significant;
        }

        public int getScale() {
            return scale;
        }

        public int getExponent() {
            return exponent;
        }

        /**
         * A null flag, from a picture with no digit or sign character, counts as not numeric, and
         * arithmetic on such a Picture raises PICNOTNUMERIC.
         */
        public boolean isNumeric() {
            return numeric!=null && numeric;
        }

        public boolean isDate() {
            return date!=null && date;
        }

        public boolean hasDecimalPoint() {
            return decimal!=null && decimal;
        }

        public String toString() {
            return "PictureSpec: Original '"+unnormalized+"', Normalized '"+normalized+"'";

        }

        /**
         * Parses a picture string into its expanded form and its counts. "9(3)V99" normalizes to
         * "999V99" with size 5, significant 3 and scale 2; the V itself takes no position.
         */
        private void analyze(String pictureString) {
            char ch;
            int len, i;

            // Counts and flags restart so a spec can be analyzed again, as create does twice for
            // text.
            exponent=0;
            scale=0;
            precision=0;
            significant=0;
            size=0;
            unnormalized=pictureString;
            normalized = new StringBuilder();
            numeric=null;
            decimal=null;
            len = pictureString.length();

            // Any "YY", "MM" or "DD" makes the whole picture a date picture, so "YY9" takes the
            // date branch and its 9 raises INVPICSPEC there.
            if (pictureString.indexOf("YY")<0 && pictureString.indexOf("MM")<0 && pictureString.indexOf("DD")<0) {
                for (i=0; i<len; i++) {
                    ch = pictureString.charAt(i);
                    switch (ch) {
                        case 'K':
                        // K or E takes one position and swallows the '9' and '-' characters after
                        // it, each adding to size but not to normalized: "E99" adds 3 to size and
                        // only "E" to normalized. i is then stepped back one so that the loop's
                        // i++ lands on the next unread character.
                        case 'E':
                            //K and E (normal and floating exponent)
                            normalized.append(ch);
                            i++;
                            size++;
                            while (i<len && (pictureString.charAt(i)=='9' || pictureString.charAt(i)=='-')) {
                                i++;
                                size++;
                            }
                            if (i<=len)
                                i--;
                            break;
                        // "F(2)" becomes "FFF" in normalized and adds nothing to size; i stops on
                        // ')' and the loop steps past it.
                        case 'F':
                            //F (fractional)
                            for (normalized.append(ch), i++; i<len && pictureString.charAt(i)!=')'; i++)
                                normalized.append(ch);
                            break;
                        // Only a single M reaches here, since "MM" sends the whole picture to the
                        // date branch.
                        case 'M':
                            normalized.append(ch);
                            size++;
                            break;
                        // Overpunched digit positions take a place but are not counted in
                        // significant, scale or precision.
                        case 'R':
                        case 'I':
                        case 'T':
                            //T, R and I (numeric zoned)
                            normalized.append(ch);
                            size++;
                            if (numeric==null) numeric=true;
                            break;
                        case '*':
                        case 'Y':
                        case 'Z':
                        case '9':
                            //*, Y, Z and 9 (numeric)
                            size++;
                            precision++;
                            if (decimal!=null && decimal)
                                scale++;
                            else if (decimal==null || !decimal)
                                significant++;
                            normalized.append(ch);
                            if (numeric==null) numeric=true;
                            break;
                        case 'S':
                        case '$':
                        case '+':
                        case '-':
                            //S, -, +, $ (numeric); a drifting one repeated ("SSS9", "$$,$$9") is a
                            // digit position after its first
                            if (pictureString.indexOf(ch)<i) {
                                precision++;
                                if (decimal!=null && decimal)
                                    scale++;
                                else
                                    significant++;
                            }
                            // The first sign takes a position but no digit, so "SSS9" ends with
                            // significant 3 and size 4.
                            normalized.append(ch);
                            if (numeric==null) numeric=true;
                            size++;
                            break;
                        // V (the assumed point) and '.' both mark the decimal position, so "9V.99"
                        // has one; V takes no character position and '.' is an insertion
                        // character that does. A second V or a second '.' raises INVPICSPEC.
                        case 'V':
                            //V (numeric)
                        case '.':
                            //. (numeric)
                            if (normalized.indexOf(String.valueOf(ch))>=0)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; multiple decimal points");
                            normalized.append(ch);
                            if (ch=='.')
                                size++;
                            decimal=true;
                            if (numeric==null) numeric=true;
                            break;
                        case 'C':
                            //C (CR, credit)
                            if (i>=len-1 || pictureString.charAt(i+1)!='R')
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        "CR");
                            else {
                                normalized.append(ch);
                                ch = pictureString.charAt(++i);
                                size += 2;
                            }
                            normalized.append(ch);
                            if (numeric==null) numeric=true;
                            break;
                        case 'D':
                            //D (DB, debit)
                            size++;
                            if (i<len-1 && pictureString.charAt(i+1)=='B') {
                                normalized.append(ch);
                                ch = pictureString.charAt(++i);
                                size++;
                            }
                            normalized.append(ch);
                            if (numeric==null) numeric=true;
                            break;
                        case 'A':
                        case 'X':
                            //A and X (character)
                            if (date!=null && date)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; cannot mix DATE and CHAR PICTURE characters");
                            normalized.append(ch);
                            size++;
                            numeric=false;
                            break;
                        // Insertion characters: one position each and no digit.
                        case '/':
                        case ',':
                        case ' ':
                            normalized.append(ch);
                            size++;
                            break;
                        // "<<" and "<>" take one position; otherwise each character up to the
                        // closing '>' takes one and the brackets take none, so "<CR>" adds 2. Only
                        // the '<' goes into normalized.
                        case '<':
                            normalized.append(ch);
                            // i is left on the last character taken; the loop steps past it
                            if (++i<len && pictureString.charAt(i)=='<') {
                                size++;
                            } else if (i<len && pictureString.charAt(i)=='>') {
                                size++;
                            } else {
                                for (; i<len && pictureString.charAt(i)!='>'; i++)
                                    size++;
                            }
                            break;
                        case '\'':
                            //' (insertion)
                            normalized.append(ch);
                            break;
                        // Repeats the character before '(' multiplier-1 more times, because that
                        // character was already counted once: "X(10)" adds 9 to size and nine more
                        // X's to normalized. The added count goes to scale after a point, and to
                        // significant otherwise.
                        case '(':
                            int multiplier = 0;
                            if (i==0)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; cannot start picture spec with (");
                            char ofWhat = pictureString.charAt(i-1);
                            // Only decimal digits may stand between the brackets; i stops on ')'
                            // and the loop steps past it.
                            for (i++; i<len && pictureString.charAt(i)!=')'; i++) {
                                ch = pictureString.charAt(i);
                                if (ch>='0' && ch<='9')
                                    multiplier = multiplier*10+(ch-'0');
                                else
                                    Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                            ch+"; invalid repeater specification between ( and )");
                            }
                            // i at the end of the string means no ')' closed the repeat factor.
                            if (multiplier==0 || i>=pictureString.length())
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        "0; missing ) or X(0) or 9(0)");
                            else {
                                size += multiplier-1;
                                if (decimal!=null && decimal)
                                    scale += multiplier-1;
                                else
                                    significant += multiplier-1;
                                for (int j=0; j<multiplier-1; j++)
                                    normalized.append(ofWhat);
                            }
                            break;
                        // Any other character, lowercase letters included, raises INVPICSPEC
                        // naming that character.
                        default:
                            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, unnormalized,
                                    unnormalized.substring(i,i+1));
                            break;
                    }
                }
            } else {
                //Depending on the DATE PICTURE commoning format
                boolean foundDay = false;
                boolean foundMonth = false;
                boolean foundYear = false;

                date = true;
                for (i=0; i<len; i++) {
                    ch = pictureString.charAt(i);
                    switch(ch) {
                        case 'Y':
                            // A leftover Y, as in "YYY" (read as YY and then Y), meets foundYear
                            // and raises.
                            if (foundYear)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; do not support multiple YY specifications in DATE PICTUREs");
                            foundYear = true;
                            // i<len-3 makes sure four characters remain before the substring is
                            // taken; i moves to the last of them and the loop steps past it.
                            if (i<len-3 && "YYYY".equals(pictureString.substring(i,i+4))) {
                                i += 3;
                                normalized.append("YYYY");
                            } else if (i<len-1 && "YY".equals(pictureString.substring(i,i+2))) {
                                i += 1;
                                normalized.append("YY");
                            } else
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; only support for YY or YYYY specifications in DATE PICTUREs");
                            break;
                        case 'M':
                            if (foundMonth)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; do not support multiple MM specifications in DATE PICTUREs");
                            foundMonth = true;
                            if (i<len-1 && "MM".equals(pictureString.substring(i,i+2))) {
                                i += 1;
                                normalized.append("MM");
                            } else
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; only support for MM specifications in DATE PICTUREs");
                            break;
                        case 'D':
                            if (foundDay)
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; do not support multiple DD specifications in DATE PICTUREs");
                            foundDay = true;
                            if (i<len-1 && "DD".equals(pictureString.substring(i,i+2))) {
                                i += 1;
                                normalized.append("DD");
                            } else
                                Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                        ch+"; only support for DD specifications in DATE PICTUREs");
                            break;
                        // Separators are kept in normalized and become literals in the date
                        // format.
                        case '/':
                        case '-':
                        case '.':
                        case ':':
                        case ' ':
                        case ',':
                            normalized.append(ch);
                            break;
                        // Repeat factors are refused, so date pictures are spelled out in full.
                        case '(':
                        case ')':
                            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                    ch+"; repeating not allowed in DATE PICTURE specifications");
                            break;
                        default:
                            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, pictureString,
                                    ch+"; only supports YY, YYYY, MM, DD DATE 'commoning' PICTURE specifications");
                    }
                }
            }
        }

        /**
         * Derives a picture from a value and analyzes it: for a String from the layout of its
         * characters, and for anything else from its Java type. The integer types get 9(9), 9(18),
         * 9(5) or 9(3); Double and Float get 9(9).9(9); BigDecimal and FixedBin get their own
         * digits and scale; a Date gets YYYY-MM-DD. A Picture value hands over its spec by
         * replacing the creating Picture's pictureSpec field.
         */
        private void create(Object value) {
            int i,c,p,n,t;

            normalized = new StringBuilder();
            StringBuilder unnormalizedBuilder = new StringBuilder();
            // Assumed numeric and not a date until a character proves otherwise.
            numeric=true;
            date=false;
            boolean dp;

            // Scans the text once: c counts blanks before any digit, n counts digits before a
            // point and p digits after it, and the interim builder collects a 9 per digit. Digits,
            // the first '.', commas and leading blanks continue the scan; any other character
            // settles the case, and the break after the switch ends the loop.
            if (value instanceof String) {
                String text = (String)value;
                size = text.length();
                i = 0;
                c = 0;
                p = 0;
                n = 0;
                dp = false;
                while (i<size) {
                    // i is advanced here, so inside the cases i is one past the current character:
                    // i==1 is the first character and i==3 the third.
                    switch (text.charAt(i++)) {
                        case '.':
                            // A second point makes the text character data of its full length,
                            // X(size).
                            if (dp) {
                                numeric = false;
                                unnormalizedBuilder.setLength(0);
                                unnormalizedBuilder.append("X(");
                                unnormalizedBuilder.append(size);
                                unnormalizedBuilder.append(')');
                                break;
                            } else {
                                dp = true;
                                unnormalizedBuilder.append('.');
                                continue;
                            }
                        case '-':
                            // A '-' as first character marks a sign; its break still ends the
                            // scan.
                            if (i==1) {
                                numeric=true;
                                unnormalizedBuilder.append('-');
                                break;
                            } else if (i==3 && (size==10 || size==8) && text.charAt(5)=='-') {
                                try {
                                    t = Integer.parseInt(text.substring(0,2));
                                    if (t > 12)
                                        throw new NumberFormatException("month > 12");
                                    t = Integer.parseInt(text.substring(3,5));
                                    if (t > 31)
                                        throw new NumberFormatException("day > 31");
                                    t = Integer.parseInt(text.substring(6));
                                    if ((t>=0 && t<=99) || (t>=1900 && t<2100)) {
                                        numeric=false;
                                        date=true;
                                        unnormalizedBuilder.setLength(0);
                                        if (size==8)
                                            unnormalizedBuilder.append("MM-DD-YY");
                                        else
                                            unnormalizedBuilder.append("MM-DD-YYYY");
                                        break;
                                    } else
                                        throw new NumberFormatException("year<1900 or year>2100");
                                } catch (NumberFormatException nfx) {
                                    numeric=false;
                                    date=false;
                                    unnormalizedBuilder.setLength(0);
                                    unnormalizedBuilder.append("X(");
                                    unnormalizedBuilder.append(size);
                                    unnormalizedBuilder.append(')');
                                    break;
                                }
                            } else if (i==5 && size==10 && text.charAt(7)=='-') {
                                try {
                                    t = Integer.parseInt(text.substring(5,7));
                                    if (t > 12)
                                        throw new NumberFormatException("month > 12");
                                    t = Integer.parseInt(text.substring(8));
                                    if (t > 31)
                                        throw new NumberFormatException("day > 31");
                                    t = Integer.parseInt(text.substring(0,4));
                                    if (t>=1900 && t<2100) {
                                        numeric=false;
                                        date=true;
                                        unnormalizedBuilder.setLength(0);
                                        unnormalizedBuilder.append("YYYY-MM-DD");
                                       break;
                                    } else
                                        throw new NumberFormatException("year<1900 or year>2100");
                                } catch (NumberFormatException nfx) {
                                    numeric=false;
                                    date=false;
                                    unnormalizedBuilder.setLength(0);
                                    unnormalizedBuilder.append("X(");
                                    unnormalizedBuilder.append(size);
                                    unnormalizedBuilder.append(')');
                                    break;
                                }
                            }
                            // A '-' anywhere else makes the text character data.
                            numeric=false;
                            unnormalizedBuilder.setLength(0);
                            unnormalizedBuilder.append("X(");
                            unnormalizedBuilder.append(size);
                            unnormalizedBuilder.append(')');
                            break;
                        // Grouping commas are skipped and leave no trace in the counts, so "1,234"
                        // counts n=4.
                        case ',':
                            continue;
                        // Blanks before the first digit are counted in c and later become
                        // zero-suppressed positions; a blank after a digit makes the text
                        // character data.
                        case ' ':
                            if (p>0 || n>0)
                                numeric=false;
                            else {
                                c++;
                                continue;
                            }
                            unnormalizedBuilder.setLength(0);
                            unnormalizedBuilder.append("X(");
                            unnormalizedBuilder.append(size);
                            unnormalizedBuilder.append(')');
                            break;
                        // The same date layouts as for '-', except that the second separator only
                        // has to match the first, so "12/25/23" and "2023:01:05" both qualify.
                        case ':':
                        case '/':
                            if (i==1) {
                                numeric=false;
                                break;
                            } else if (i==3 && (size==10 || size==8) && text.charAt(5)==text.charAt(2)) {
                                try {
                                    t = Integer.parseInt(text.substring(0,2));
                                    if (t > 12)
                                        throw new NumberFormatException("month > 12");
                                    t = Integer.parseInt(text.substring(3,5));
                                    if (t > 31)
                                        throw new NumberFormatException("day > 31");
                                    t = Integer.parseInt(text.substring(6));
                                    if ((t>=0 && t<=99) || (t>=1900 && t<2100)) {
                                        numeric=false;
                                        date=true;
                                        unnormalizedBuilder.setLength(0);
                                        if (size==8)
                                            unnormalizedBuilder.append("MM-DD-YY");
                                        else
                                            unnormalizedBuilder.append("MM-DD-YYYY");
                                        break;
                                    } else
                                        throw new NumberFormatException("year<1900 or year>2100");
                                } catch (NumberFormatException nfx) {
                                    numeric=false;
                                    date=false;
                                    unnormalizedBuilder.setLength(0);
                                    unnormalizedBuilder.append("X(");
                                    unnormalizedBuilder.append(size);
                                    unnormalizedBuilder.append(')');
                                    break;
                                }
                            } else if (i==5 && size==10 && text.charAt(7)==text.charAt(4)) {
                                try {
                                    t = Integer.parseInt(text.substring(5,7));
                                    if (t > 12)
                                        throw new NumberFormatException("month > 12");
                                    t = Integer.parseInt(text.substring(8));
                                    if (t > 31)
                                        throw new NumberFormatException("day > 31");
                                    t = Integer.parseInt(text.substring(0,4));
                                    if (t>=1900 && t<2100) {
                                        numeric=false;
                                        date=true;
                                        unnormalizedBuilder.setLength(0);
                                        unnormalizedBuilder.append("YYYY-MM-DD");
                                        break;
                                    } else
                                        throw new NumberFormatException("year<1900 or year>2100");
                                } catch (NumberFormatException nfx) {
                                    numeric=false;
                                    date=false;
                                    unnormalizedBuilder.setLength(0);
                                    unnormalizedBuilder.append("X(");
                                    unnormalizedBuilder.append(size);
                                    unnormalizedBuilder.append(')');
                                    break;
                                }
                            }
                            numeric=false;
                            unnormalizedBuilder.setLength(0);
                            unnormalizedBuilder.append("X(");
                            unnormalizedBuilder.append(size);
                            unnormalizedBuilder.append(')');
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            // Each digit adds a 9 to the interim picture and counts toward n or p,
                            // depending on whether a point was seen.
                            if (dp)
                                p++;
                            else
                                n++;
                            unnormalizedBuilder.append('9');
                            continue;
                        // A letter or any other character makes the text character data of its
                        // full length.
                        default:
                            numeric=false;
                            unnormalizedBuilder.setLength(0);
                            unnormalizedBuilder.append("X(");
                            unnormalizedBuilder.append(size);
                            unnormalizedBuilder.append(')');
                            break;
                    }
                    // Reached only by a case that broke out of the switch; the continue statements
                    // skip it and keep scanning.
                    break;
                }
                // Text with no digit at all is character data.
                if (p==0 && n==0) {
                    numeric=false;
                    unnormalizedBuilder.setLength(0);
                    unnormalizedBuilder.append("X(");
                    unnormalizedBuilder.append(size);
                    unnormalizedBuilder.append(')');
                }
                // The interim picture is analyzed first, and the counts then give the picture
                // analyzed next.
                unnormalized=unnormalizedBuilder.toString();
                analyze(unnormalized);
                // The counts become a picture of the form Z(c)9(n).9(p): "1,234.56" gives n=4 and
                // p=2 and so "9(4).9(2)", while "  .5" gives "Z9.9".
                StringBuilder format = new StringBuilder();
                // With blanks but no integer digit, one blank becomes the digit before the point,
                // which is why "  .5" gives Z9.9 rather than ZZ.9.
                if (c>0) {
                    if (n==0) {
                        c--;
                        n++;
                    }
                    if (c>0) {
                        format.append('Z');
                        if (c>1) {
                            format.append('(');
                            format.append(c);
                            format.append(')');
                        }
                    }
                }
                if (n>0) {
                    format.append('9');
                    if (n>1) {
                        format.append('(');
                        format.append(n);
                        format.append(')');
                    }
                }
                if (dp)
                    format.append('.');
                if (p>0) {
                    format.append('9');
                        if (p>1) {
                        format.append('(');
                        format.append(p);
                        format.append(')');
                    }
                }
                unnormalized=format.toString();
                analyze(unnormalized);
            }
            else if (value instanceof Integer) {
                size = 9;
                unnormalized = "9(9)";
                analyze(unnormalized);
            } else if (value instanceof Long) {
                size = 18;
                unnormalized = "9(18)";
                analyze(unnormalized);
            } else if (value instanceof Short) {
                size = 5;
                unnormalized = "9(5)";
                analyze(unnormalized);
            } else if (value instanceof Byte) {
                size = 3;
                unnormalized = "9(3)";
                analyze(unnormalized);
            } else if (value instanceof Double) {
                size = 18;
                unnormalized = "9(9).9(9)";
                analyze(unnormalized);
            } else if (value instanceof Float) {
                size = 18;
                unnormalized = "9(9).9(9)";
                analyze(unnormalized);
            } else if (value instanceof FixedBin) {
                FixedBin fb = (FixedBin)value;
                // A positive scale splits the digits into integer and fraction positions with at
                // least one integer digit: digits() 7 and scale() 2 give 9(5).9(2).
                if (fb.scale()>0) {
                    size = fb.digits()+1;
                    n = fb.digits()-fb.scale();
                    unnormalized = "9("+(n<=0?1:n)+").9("+fb.scale()+")";
                } else {
                    size = fb.digits();
                    i = fb.digits();
                    unnormalized = "9("+(i<=0?1:i)+")";
                }
                analyze(unnormalized);
            } else if (value instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal)value;
                // 123.45 (precision 5, scale 2) gives 9(3).9(2); 0.05 (precision 1, scale 2) gives
                // n=-1, raised to one integer digit, so 9(1).9(2). A zero or negative scale uses
                // the precision alone: 1200 gives 9(4).
                if (bd.scale()>0) {
                    size = bd.precision()+1;
                    n = bd.precision()-bd.scale();
                    unnormalized = "9("+(n<=0?1:n)+").9("+bd.scale()+")";
                } else {
                    size = bd.precision();
                    n = bd.precision();
                    unnormalized = "9("+(n<=0?1:n)+")";
                }
                analyze(unnormalized);
            } else if (value instanceof BigInteger) {
                // bitLength picks the width: 20 bits falls in the band up to 32 and gets 9(9), and
                // anything beyond 128 bits gets 9(72).
                i = ((BigInteger)value).bitLength();
                if (i<8) {
                    size = 3;
                    unnormalized = "9(3)";
                } else if (i<16) {
                    size = 5;
                    unnormalized = "9(5)";
                } else if (i<=32) {
                    size = 9;
                    unnormalized = "9(9)";
                } else if (i<=64) {
                    size = 18;
                    unnormalized = "9(18)";
                } else if (i<=128) {
                    size = 36;
                    unnormalized = "9(36)";
                } else {
                    size = 72;
                    unnormalized = "9(72)";
                }
                analyze(unnormalized);
            } else if (value instanceof Boolean) {
                unnormalized = "9";
                analyze(unnormalized);
            } else if (value instanceof BitN) {
                // length() picks the width by the same bands as BigInteger, topping out at 9(18).
                i = ((BitN)value).length();
                if (i<8) {
                    size = 3;
                    unnormalized = "9(3)";
                    analyze(unnormalized);
                } else if (i<16) {
                    size = 5;
                    unnormalized = "9(5)";
                    analyze(unnormalized);
                } else if (i<=32) {
                    size = 9;
                    unnormalized = "9(9)";
                    analyze(unnormalized);
                } else {
                    size = 18;
                    unnormalized = "9(18)";
                    analyze(unnormalized);
                }
            } else if (value instanceof Date) {
                size = 10;
                unnormalized = "YYYY-MM-DD";
                analyze(unnormalized);
            } else if (value instanceof Picture) {
                // The other Picture's spec replaces the pictureSpec field of the Picture that
                // created this spec, so the conform call that follows in the constructors runs on
                // the other Picture's spec. size is the byte length of its edited text.
                size=((Picture)value).getSize();
                pictureSpec=((Picture)value).getPictureSpec();
            } else
                size=0;
        }

        /**
         * Returns a signed BigDecimal when no A or X position was met, otherwise a String fitted
         * to size. Bad data raises INVPICDATA and returns 0.
         */
        public Object conform(Object data, Boolean... truncateOnLeft) {
            String text;
            char ch;
            int len, strLen, i, j;
            int multiplier;


            // pictureSpec here is the field of the creating Picture, not part of this spec.
            if (data==null || pictureSpec==null)
                return null;

            // Other data is read through its text: byte[] is decoded with the default charset, and
            // a Date goes through the creating Picture's date format when there is one.
            if (data instanceof String)
                text = (String)data;
            else if (data instanceof ByteBuilder)
                text = ((ByteBuilder)data).toString();
            else if (data instanceof byte[])
                text = new String((byte[])data);
            else if (data instanceof Date && getDateFormat()!=null)
                text = getDateFormat().format((Date)data);
            else
                text = data.toString();

            boolean dp;
            // Storage bytes hold a digit for each position, those after a V too: "01250" is 12.50
            // under "999V99".
            boolean storage = data instanceof byte[] || data instanceof ByteBuilder;
            // value gathers integer digits as value*10+d and fraction digits as d*subone, where
            // subone shrinks tenfold per fraction digit: "12.5" builds 1, then 12, then 12 + 0.5.
            BigDecimal value = BigDecimal.ZERO;
            BigDecimal subone = BigDecimal.ONE;
            // Set by a '-', CR, DB or negative overpunch anywhere in the data, and applied once at
            // the end.
            boolean negative = false;
            // Any A or X position turns the result into text.
            boolean dataNumeric = true;

            multiplier = 0;
            i = 0;
            j = 0;
            dp = false;
            strLen = text.length();
            len = normalized.length();

            // Picture and data are walked in step, i over normalized and j over text, and
            // whichever ends first stops the walk: "12" under "999" reads as 12.
            while (i<len && j<strLen) {
                ch = normalized.charAt(i);
                // A drifting S, $, + or - repeated is a digit position after its first; a '*' is
                // one unless the data holds its '*' fill there.
                if ((ch=='S' || ch=='$' || ch=='+' || ch=='-') && normalized.indexOf(String.valueOf(ch))<i || ch=='*' && text.charAt(j)!='*')
                    ch = 'Z';
                switch (ch) {
                    case 'Z':
                    case 'Y':
                    case '9':
                        // Before the point the digit is appended to the integer part; after it, it
                        // becomes the next fraction digit.
                        if (text.charAt(j)>='0' && text.charAt(j)<='9') {
                            if (!dp) {
                                int k = j;
                                // With no flag or true, the run of digits starting here is
                                // measured, and the leading extras are skipped if it is longer
                                // than the integer positions. Storage data also allows the
                                // fraction positions, because its fraction digits follow without a
                                // point. "12345" under "999" reads 345; with false the walk stops
                                // when the picture runs out, giving 123.
                                if (truncateOnLeft.length==0 || truncateOnLeft[0]) {
                                    for (; k<strLen && text.charAt(k)>='0' && text.charAt(k)<='9'; k++);
                                    if (k-j>significant+(storage ? scale : 0))
                                        j = k-significant-(storage ? scale : 0);
                                }
                                value = value.multiply(BigDecimal.TEN).add(BigDecimal.valueOf(text.charAt(j)-'0'));
                            } else {
                                subone = subone.divide(BigDecimal.TEN);
                                value = value.add(subone.multiply(BigDecimal.valueOf(text.charAt(j)-'0')));
                            }
                        } else if (text.charAt(j)=='.' || text.charAt(j)==',')
                            dp = true;
                        else if (text.charAt(j)=='$' || text.charAt(j)=='+') {
                            // the drifting $ or + edited next to the first digit; a '+' there
                            // is the sign of a positive value
                            if (text.charAt(j)=='+')
                                negative = false;
                        } else if (text.charAt(j)=='-') {
                            // i-- offsets the i++ below, so the same picture position takes the
                            // next data character.
                            i--;
                            negative = true;
                        } else if (text.charAt(j)==' ') {
                            // A blank under Y counts as a zero digit, while under Z or 9 it is
                            // passed over: "9Y9" reads "1 5" as 105.
                            if (ch=='Y') {
                                if (!dp)
                                    value = value.multiply(BigDecimal.TEN);
                                else
                                    subone = subone.divide(BigDecimal.TEN);
                            }
                        } else {
                            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICDATA, (Condition)null, text,
                                    pictureSpec.getPictureString());
                            // after a unit that returns, 0, as CHARACTER to FIXED DEC gives
                            return BigDecimal.ZERO.setScale(scale);
                        }
                        if (multiplier>0)
                            multiplier--;
                        else
                            i++;
                        j++;
                        break;
                    // Each A or X position takes one data character; the String result is built
                    // from the whole text, not only from what was walked.
                    case 'X':
                    case 'A':
                        if (multiplier>0)
                            multiplier--;
                        else
                            i++;
                        if (truncateOnLeft.length==0 || !truncateOnLeft[0]) {
                            j++;
                        } else {
                            if (multiplier>0) {
                                j = strLen-multiplier;
                                multiplier--;
                            } else
                                j++;
                        }
                        dataNumeric = false;
                        break;
                    // Only a picture's first $ gets here, the later ones having been mapped to Z
                    // above. A $ or blank in the data is passed over, and anything else is left
                    // for the next position.
                    case '$':
                        i++;
                        // a blank where the $ drifted right
                        if (text.charAt(j)=='$' || text.charAt(j)==' ')
                            j++;
                        break;
                    // At the first sign position a '+' is passed over and a '-' marks the value
                    // negative. Any other character stays for the next position, so unsigned
                    // digits read as positive.
                    case 'S':
                    case '+':
                    case '-':
                        i++;
                        if (text.charAt(j)=='+')
                            j++;
                        else if (text.charAt(j)=='-' || storage && ch=='+' && text.charAt(j)==' ') {
                            // a '+' position holds a blank for a negative value
                            negative = true;
                            j++;
                        } else if (text.charAt(j)==' ')
                            // a blank where the sign drifted right or a positive value has none
                            j++;
                        break;
                    // A V matches a point or comma in edited data but needs none, as in storage
                    // data.
                    case 'V':
                        if (text.charAt(j)=='.' || text.charAt(j)==',')
                            j++;
                        dp = true;
                        i++;
                        break;
                    // The picture's C and R are stepped over together. Only "CR" in the data, in
                    // either case, is consumed and makes the value negative; anything else there
                    // is left for the next position.
                    case 'C':
                        i += 2;
                        if (text.regionMatches(true, j, "CR", 0, 2)) {
                            negative = true;
                            j += 2;
                        }
                        break;
                    case 'D':
                        i += 2;
                        if (text.regionMatches(true, j, "DB", 0, 2)) {
                            negative = true;
                            j += 2;
                        }
                        break;
                    // A letter in the data matching the picture's E or K starts an exponent of
                    // digits, with a '-' anywhere in it making the exponent negative. The value
                    // read so far is scaled by that power of ten, so "12E3" under "99E9" gives
                    // 12000 after setScale.
                    case 'E':
                    case 'K':
                        if (text.charAt(j)==ch) {
                            j++;
                            i++;
                            int exp = 0;
                            boolean negexp = false;
                            for (;
                                    j<text.length() && (text.charAt(j)=='-' || text.charAt(j)>='0' && text.charAt(j)<='9');
                                    j++) {
                                if (text.charAt(j)=='-')
                                    negexp = true;
                                else
                                    exp = exp*10+(text.charAt(j)-'0');
                            }
                            if (negexp)
                                exp = -exp;
                            value = value.scaleByPowerOfTen(exp);
                        } else {
                            i++;
                            for (; i<len && normalized.charAt(i)!='9'; i++);
                        }
                        for (; i<len && normalized.charAt(i)!='9'; i++)
                            size++;
                        if (i<=len)
                            i--;
                        break;
                    case 'F':
                        i++;
                        for (; i<len && normalized.charAt(i)!=')'; i++);
                        break;
                    // Zoned overpunch: 'A' to 'I' are positive digits 1 to 9 at T or I, and 'J' to
                    // 'R' are negative digits 1 to 9 at T or R. "12C" under "99T" reads 123, "12L"
                    // reads -123, and a plain digit there raises INVPICDATA.
                    case 'T':
                    case 'I':
                    case 'R':
                        long num;
                        // '{' and '}' both stand for a zero digit, and neither sets the sign.
                        if (text.charAt(j)=='{' || text.charAt(j)=='}') {
                            num = 0;
                        } else if ((normalized.charAt(i)=='T' || normalized.charAt(i)=='I') && text.charAt(j)>='A' && text.charAt(j)<='I') {
                            num = (text.charAt(j)-'A')+1;
                        } else if ((normalized.charAt(i)=='T' || normalized.charAt(i)=='R') && text.charAt(j)>='J' && text.charAt(j)<='R') {
                            num = (text.charAt(j)-'J')+1;
                            negative = true;
                        } else {
                            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICDATA, (Condition)null, text,
                                    pictureSpec.getPictureString());
                            return BigDecimal.ZERO.setScale(scale);
                        }
                        if (!dp)
                            value = value.multiply(BigDecimal.TEN).add(BigDecimal.valueOf(num));
                        else {
                            subone = subone.divide(BigDecimal.TEN);
                            value = value.add(subone.multiply(BigDecimal.valueOf(num)));
                        }
                        if (multiplier>0)
                            multiplier--;
                        else
                            i++;
                        j++;
                        break;
                    case '(':
                    case ')':
                        //repeat factors are already expanded in the normalized picture
                        break;
                    case ',':
                    case '/':
                    case ' ':
                    case '\'':
                    case '*':
                        // An insertion character in the picture consumes a data character only
                        // when the data has that same character there, or the blank or, in a
                        // picture with '*' fill, the '*' that replaces it among suppressed zeros.
                        if (ch==text.charAt(j) || text.charAt(j)==' ' || text.charAt(j)=='*' && normalized.indexOf("*")>=0)
                            j++;
                        if (multiplier>0)
                            multiplier--;
                        else
                            i++;
                        break;
                    case '.':
                        // A matching point switches to fraction digits: "12.5" under "9.99" reads
                        // 2.50, the 1 having been cut by truncation on the left.
                        if (text.charAt(j)=='.') {
                            i++;
                            j++;
                            dp = true;
                        } else {
                            i++;
                            // after the data's own point (or a V) the '.' is only an insertion
                            if (!dp)
                                for (; j<text.length() && text.charAt(j)!='.'; j++);
                        }
                        break;
                    case '<':
                        if (++i<len && normalized.charAt(i)=='<') {
                            i++;
                        } else if (i<len && normalized.charAt(i)=='>') {
                            i++;
                        } else {
                            for (; i<len && normalized.charAt(i)!='>'; i++) {
                                if (normalized.charAt(i)==text.charAt(j))
                                    j++;
                            }
                            i++;
                        }
                        break;
                    // A picture character with no case here raises INVPICSPEC and returns null
                    // rather than zero.
                    default:
                        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVPICSPEC, (Condition)null, unnormalized,
                                normalized.substring(i,i+1));
                        return null;
                }
            }

            // eaten is the creating Picture's field; j counts the data characters walked,
            // including those skipped by truncation.
            eaten = j;
            if (dataNumeric) {
                // a picture holds the value cut to its own scale, as any assignment does
                value = value.setScale(scale, RoundingMode.DOWN);
                if (negative)
                    return value.negate();
                else
                    return value;
            } else {
                // Character data is cut or padded on the right to size: under X(5), "abcdefg"
                // gives "abcde" and "hi" gives "hi   ".
                if (text.length()>size)
                    return text.substring(0, size);
                else
                    return String.format("%1$-"+size+"s", text);
            }
        }
    }

    /**
     * Shared, not copied, with Pictures built from this one by valueOf, arithmetic and the
     * Picture-taking constructors; toString(String) swaps it out briefly.
     */
    private PictureSpec pictureSpec;
    /**
     * The three formats are built from pictureSpec on first use and kept; a null result is rebuilt
     * on every call.
     */
    private String stringFormat;
    private DecimalFormat decimalFormat;
    private DateFormat dateFormat;
    /**
     * The conformed value: a BigDecimal for numeric data, a String for character data, a Date when
     * the Date constructor meets a date picture, or null when conform returns null.
     */
    private final Object object;
    /**
     * Written by conform on the Picture that created the spec, so it reflects the last conform run
     * on a spec this Picture created.
     */
    private int eaten;
    /**
     * Shared by all Pictures; toDecimalFormat maps picture characters equal to these onto the
     * pattern's '.' and ','.
     */
    private static char point;
    private static char comma;

    static {
        // Reset() reads the default locale's separators, and the two assignments below then
        // replace them with '.' and ','; only a later Reset() call brings the locale's separators
        // in.
        Reset();
        point = '.';
        comma = ',';
    }

    /**
     * Declared after the static block, so the separators are already set when it is built; it
     * holds 0.0 under "9V9".
     */
    public static final Picture ZERO = Picture.valueOf("9V9", 0.0);

    /**
     * Takes the picture from a PIC annotation on the class when present, otherwise infers one from
     * the text itself; the text is then conformed to it.
     */
    public Picture(String data) {
        if (getClass().isAnnotationPresent(PIC.class)) {
            PIC anno = getClass().getAnnotation(PIC.class);
            pictureSpec = new PictureSpec(anno.value());
        } else {
            pictureSpec = new PictureSpec();
            pictureSpec.create(data);
        }
        object = pictureSpec.conform(data);
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    /**
     * A null picture string lets create infer the picture from the value; otherwise the given
     * picture is analyzed and the value conformed to it.
     */
    public Picture(String pictureString, BigDecimal value) {
        if (pictureString==null) {
            pictureSpec = new PictureSpec();
            pictureSpec.create(value);
        } else {
            pictureSpec = new PictureSpec();
            pictureSpec.analyze(pictureString);
        }
        object = pictureSpec.conform(value);
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    public Picture(BigDecimal value) {
        String pictureString = null;
        if (getClass().isAnnotationPresent(PIC.class)) {
            PIC anno = getClass().getAnnotation(PIC.class);
            pictureString = anno.value();
        }
        if (pictureSpec==null) {
            pictureSpec = new PictureSpec();
            pictureSpec.create(value);
        } else {
            pictureSpec = new PictureSpec();
            pictureSpec.analyze(pictureString);
        }
        object = pictureSpec.conform(value);
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    /**
     * Reuses the other Picture's spec and cached formats. toPlainString keeps exponent notation
     * out of the text, so 1E+3 is read as 1000.
     */
    public Picture(Picture picture, BigDecimal value) {
        pictureSpec = picture.pictureSpec;
        stringFormat=picture.stringFormat;
        decimalFormat=picture.decimalFormat;
        dateFormat=picture.dateFormat;
        object = pictureSpec.conform(value.toPlainString());
    }

    /**
     * With a null picture the spec comes from create, which for a Picture value takes over that
     * Picture's spec.
     */
    public Picture(Picture picture, Object value) {
        if (picture==null) {
            pictureSpec = new PictureSpec();
            pictureSpec.create(value);
        } else {
            pictureSpec = picture.pictureSpec;
        }
        stringFormat=picture==null?null:picture.stringFormat;
        decimalFormat=picture==null?null:picture.decimalFormat;
        dateFormat=picture==null?null:picture.dateFormat;
        object = pictureSpec.conform(value);
    }

    /**
     * The cached formats stay at their default null.
     */
    public Picture(Object value) {
        pictureSpec = new PictureSpec();
        if (getClass().isAnnotationPresent(PIC.class)) {
            PIC anno = getClass().getAnnotation(PIC.class);
            pictureSpec.analyze(anno.value());
        } else
            pictureSpec.create(value);
        object = pictureSpec.conform(value);
    }

    /**
     * truncateOnLeft is handed to conform: with false, integer digits beyond the picture's
     * positions are dropped from the right instead of the left, so "12345" under "999" gives 123
     * instead of 345.
     */
    public Picture(String pictureString, String data, Boolean... truncateOnLeft) {
        pictureSpec = new PictureSpec();
        if (pictureString==null)
            pictureSpec.create(data);
        else
            pictureSpec.analyze(pictureString);
        object = pictureSpec.conform(data, truncateOnLeft);
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    public Picture(String pictureString, Object data) {
        pictureSpec = new PictureSpec();
        if (pictureString==null)
            pictureSpec.create(data);
        else
            pictureSpec.analyze(pictureString);
        object = pictureSpec.conform(data);
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    /**
     * A date picture stores the Date itself, to be printed later through the date format; any
     * other picture conforms the Date's toString() text.
     */
    public Picture(String pictureString, Date date) {
        if (pictureString==null)
            pictureString = "YYYY-MM-DD";
        pictureSpec = new PictureSpec();
        pictureSpec.analyze(pictureString);
        if (pictureSpec.isDate())
            object = date;
        else
            object = pictureSpec.conform(date.toString());
        stringFormat=null;
        decimalFormat=null;
        dateFormat=null;
    }

    public static Picture valueOf(String pictureString, String str) {
        if (pictureString==null)
            return new Picture(str);
        return new Picture(pictureString, str);
    }

    /**
     * Instance valueOf methods conform the new value to this Picture's spec and carry its cached
     * formats along.
     */
    public Picture valueOf(String str) {
        return new Picture(this, str);
    }

    /**
     * Static valueOf methods turn the number into a BigDecimal and analyze the given picture, or
     * infer one from the value when the picture is null.
     */
    public static Picture valueOf(String pic, long i) {
        return new Picture(pic, BigDecimal.valueOf(i));
    }

    public Picture valueOf(long i) {
        return new Picture(this, BigDecimal.valueOf(i));
    }

    public static Picture valueOf(String pic, int i) {
        return new Picture(pic, BigDecimal.valueOf(i));
    }

    public Picture valueOf(int i) {
        return new Picture(this, BigDecimal.valueOf(i));
    }

    public static Picture valueOf(String pic, short i) {
        return new Picture(pic, BigDecimal.valueOf(i));
    }

    public Picture valueOf(short i) {
        return new Picture(this, BigDecimal.valueOf(i));
    }

    public static Picture valueOf(String pic, byte i) {
        return new Picture(pic, BigDecimal.valueOf(i));
    }

    public Picture valueOf(byte i) {
        return new Picture(this, BigDecimal.valueOf(i));
    }

    /**
     * BigDecimal.valueOf(double) goes through Double.toString, so 5.0 arrives as "5.0" and 0.1 as
     * "0.1" rather than as its binary expansion.
     */
    public static Picture valueOf(String pic, double d) {
        return new Picture(pic, BigDecimal.valueOf(d));
    }

    public Picture valueOf(double d) {
        return new Picture(this, BigDecimal.valueOf(d));
    }

    public static Picture valueOf(String pic, float f) {
        return new Picture(pic, BigDecimal.valueOf(f));
    }

    public Picture valueOf(float f) {
        return new Picture(this, BigDecimal.valueOf(f));
    }

    /**
     * The FixedBin is read through its double value.
     */
    public static Picture valueOf(String pic, FixedBin f) {
        return new Picture(pic, BigDecimal.valueOf(f.doubleValue()));
    }

    public Picture valueOf(FixedBin f) {
        return new Picture(this, BigDecimal.valueOf(f.doubleValue()));
    }

    public static Picture valueOf(String pic, BigInteger b) {
        return new Picture(pic, BigDecimal.valueOf(b.longValue()));
    }

    /**
     * These go through the one-argument constructors, so no picture string is given and the
     * constructor decides the picture.
     */
    public static Picture valueOf(BigDecimal b) {
        return new Picture(b);
    }

    public static Picture valueOf(Byte b) {
        return new Picture(b);
    }

    public static Picture valueOf(Integer b) {
        return new Picture(b);
    }

    public static Picture valueOf(Short b) {
        return new Picture(b);
    }

    public static Picture valueOf(Long b) {
        return new Picture(b);
    }

    public static Picture valueOf(Double b) {
        return new Picture(b);
    }

    public static Picture valueOf(Float b) {
        return new Picture(b);
    }

    public Picture valueOf(BigInteger b) {
        return new Picture(this, BigDecimal.valueOf(b.longValue()));
    }

    /**
     * true and false become 1 and 0.
     */
    public static Picture valueOf(String pic, Boolean b) {
        return new Picture(pic, BigDecimal.valueOf(b?1:0));
    }

    public Picture valueOf(Boolean b) {
        return new Picture(this, BigDecimal.valueOf(b?1:0));
    }

    /**
     * Only the first long of the bit string's toLongArray is used.
     */
    public static Picture valueOf(String pic, BitN bs) {
        return new Picture(pic, BigDecimal.valueOf(bs.toLongArray()[0]));
    }

    public Picture valueOf(BitN bs) {
        return new Picture(this, BigDecimal.valueOf(bs.toLongArray()[0]));
    }

    /**
     * The other Picture goes in as its edited text, so the blanks, signs and '$' it prints are
     * read back by conform under the new picture.
     */
    public static Picture valueOf(String pic, Picture pval) {
        return new Picture(pic, pval.toString());
    }

    public static Picture valueOf(String pic, Date value) {
        return new Picture(pic, value);
    }

    public Picture valueOf(Picture pval) {
        return new Picture(this, pval.toString());
    }

    /**
     * The bytes are decoded with the default charset and passed as text, so the picture is
     * inferred from that text.
     */
    public static Picture fromBytes(byte[] bytes) {
        String str = new String(bytes);
        return new Picture(str);
    }

    /**
     * Length in bytes of the edited text in the default charset, which can differ from the spec's
     * own size count.
     */
    public int size() {
        return toBytes().length;
    }

    public int charsConsumed() {
        return eaten;
    }

    public boolean isDate() {
        return object!=null && object instanceof Date;
    }

    public boolean isDecimal() {
        return object!=null && object instanceof BigDecimal;
    }

    public boolean isString() {
        return object!=null && object instanceof String;
    }

    public String getPicture() {
        return pictureSpec.getPictureString();
    }

    public PictureSpec getPictureSpec() {
        return pictureSpec;
    }

    public String getStringFormat() {
        if (stringFormat==null)
            stringFormat = toStringFormat();
        return stringFormat;
    }

    /**
     * A non-numeric picture gives null here, and since the cache test is for null, it is rebuilt
     * on each call.
     */
    public DecimalFormat getDecimalFormat() {
        if (decimalFormat==null)
            decimalFormat = toDecimalFormat();
        return decimalFormat;
    }

    public DateFormat getDateFormat() {
        if (dateFormat==null)
            dateFormat = toDateFormat();
        return dateFormat;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Numbers go through the DecimalFormat and are left-padded to the picture's size, strings
     * through the Formatter pattern, and Dates through the date format.
     */
    public String toString() {
        if (object==null)
            return "null";
        if (isDecimal())
            return blankPadded(getDecimalFormat().format(object));
        else if (isString())
            return String.format(getStringFormat(), object);
        else if (isDate())
            return getDateFormat().format(object);
        else
            return object.toString();
    }

    /**
     * Unedited form: BigDecimal.toString, the stored String, or a Date's milliseconds since the
     * epoch.
     */
    public String toRawString() {
        if (object==null)
            return "null";
        if (isDecimal())
            return object.toString();
        else if (isString())
            return (String)object;
        else if (isDate() && object instanceof Date)
            return ""+((Date)object).getTime();
        else
            return object.toString();
    }

    /**
     * Prints with another picture by swapping in a new spec and empty caches, then restoring the
     * saved ones, so this Picture's own formatting is left unchanged. The held object is only
     * printed with the other picture, not conformed to it.
     */
    public String toString(String picSpec ) {
        if (object==null)
            return "null";
        PictureSpec savePic = pictureSpec;
        DecimalFormat saveDec = decimalFormat;
        String saveStr = stringFormat;
        DateFormat saveDat = dateFormat;
        pictureSpec = new PictureSpec();
        pictureSpec.analyze(picSpec);
        decimalFormat = null;
        stringFormat = null;
        dateFormat = null;
        String ret;
        if (isDecimal())
            ret = blankPadded(getDecimalFormat().format(object));
        else if (isString())
            ret = String.format(getStringFormat(), object);
        else if (isDate())
            ret = getDateFormat().format(object);
        else
            ret = object.toString();
        pictureSpec = savePic;
        decimalFormat = saveDec;
        stringFormat = saveStr;
        dateFormat = saveDat;
        return ret;
    }

    /**
     * Suppressed and drifting positions left of the first digit print as blanks ('*' with a '*' fill); a zero in a
     * picture without a 9 has no digit to print, so all of it is fill.
     */
    private String blankPadded(String edited) {
        int width = pictureSpec.getSize();
        String fill = pictureSpec.getNormalized().indexOf('*')<0 ? " " : "*";
        if (pictureSpec.getNormalized().indexOf('9')<0 && ((BigDecimal)object).signum()==0)
            return fill.repeat(width);
        // "ZZ9" prints 5 through the pattern "##0" as "5", padded to "  5" for size 3; "**9" gives
        // "**5".
        return edited.length()<width ? fill.repeat(width-edited.length())+edited : edited;
    }

    /**
     * Encodes the edited text with the default charset.
     */
    public byte[] toBytes() {
        String str = toString();
        return str.getBytes();
    }

    public byte[] toByteArray() {
        return toBytes();
    }

    public int getSize() {
        return toBytes().length;
    }

    /**
     * A stored String is parsed whole; anything else raises PICNOTNUMERIC and returns zero.
     */
    public BigDecimal bigDecimalValue() {
        if (object instanceof BigDecimal)
            return (BigDecimal)object;
        else if (object instanceof String) {
            try {
                return new BigDecimal((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return BigDecimal.ZERO;
    }

    /**
     * BigDecimal.intValue drops the fraction; the narrower conversions below follow the same
     * pattern.
     */
    public int intValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).intValue();
        else if (object instanceof String) {
            try {
                return Integer.parseInt((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public short shortValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).shortValue();
        else if (object instanceof String) {
            try {
                return Short.parseShort((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public byte byteValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).byteValue();
        else if (object instanceof String) {
            try {
                return Byte.parseByte((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public long longValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).longValue();
        else if (object instanceof String) {
            try {
                return Long.parseLong((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public BigInteger bigIntegerValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).toBigInteger();
        else if (object instanceof String) {
            try {
                // Everything from the first '.' on is removed before parsing, so "12.7" gives 12.
                return new BigInteger(((String)object).replaceAll("[.].*", ""));
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return BigInteger.ZERO;
    }

    public double doubleValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).doubleValue();
        else if (object instanceof String) {
            try {
                return Double.parseDouble((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public float floatValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).floatValue();
        else if (object instanceof String) {
            try {
                return Float.parseFloat((String)object);
            } catch (NumberFormatException nfx) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return 0;
    }

    public FixedBin fixedBinValue() {
        if (object instanceof BigDecimal)
            return FixedBin.valueOf(((BigDecimal)object).doubleValue());
        else if (object instanceof String) {
            try {
                // FixedBin.valueOf signals bad text by throwing Condition, which is caught here so
                // the common PICNOTNUMERIC path follows.
                return FixedBin.valueOf((String)object);
            } catch (Condition c) {
            }
        }
        Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
        return null;
    }

    /**
     * A BigDecimal is true when non-zero and a String when not blank; a Date or a null object is
     * false.
     */
    public boolean booleanValue() {
        if (object instanceof BigDecimal)
            return ((BigDecimal)object).signum()!=0;
        else if (object instanceof String)
            return !((String)object).trim().isEmpty();
        else
            return false;
    }

    /**
     * A non-negative value returns this same instance, while a negative one gives a new Picture on
     * the same spec.
     */
    public Picture abs() {
        Picture a;

        if (!pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        if (((BigDecimal)object).compareTo(BigDecimal.ZERO)>=0)
            a = this;
        else
            a = new Picture(this, ((BigDecimal)object).abs());
        return a;
    }

    public Picture negate() {
        if (!pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        return new Picture(this, ((BigDecimal)object).negate());
    }

    /**
     * Both pictures must be numeric. The sum is conformed to this picture with truncation on the
     * left, so 95 + 10 under "99" gives 5.
     */
    public Picture add(Picture b) {
        if (!pictureSpec.isNumeric() || !b.pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        return new Picture(this, ((BigDecimal)object).add((BigDecimal)b.object));
    }

    public Picture subtract(Picture b) {
        if (!pictureSpec.isNumeric() || !b.pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        return new Picture(this, ((BigDecimal)object).subtract((BigDecimal)b.object));
    }

    public Picture multiply(Picture b) {
        if (!pictureSpec.isNumeric() || !b.pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        return new Picture(this, ((BigDecimal)object).multiply((BigDecimal)b.object));
    }

    public Picture divide(Picture b) {
        if (!pictureSpec.isNumeric() || !b.pictureSpec.isNumeric()) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.PICNOTNUMERIC, (Condition)null, object.toString());
            return null;
        }
        // The quotient is rounded to this picture's scale with EPLI.RoundingTruncation, and a zero
        // divisor makes BigDecimal.divide throw ArithmeticException.
        return new Picture(this, ((BigDecimal)object).divide((BigDecimal)b.object, pictureSpec.getScale(), EPLI.RoundingTruncation));
    }

    /**
     * A null argument raises NULLVALUE and returns false.
     */
    public boolean equals(Object x) {
        if (x==null) {
            Condition.RaiseCondition(Condition.CONDITION.ERROR, MessagesAndCodes.NULLVALUE);
            return false;
        }
        if (x instanceof Picture) {
            Picture b = (Picture)x;
            // BigDecimal.equals also compares scale, so 1.0 and 1.00 differ here although
            // compareTo finds them equal.
            if (pictureSpec.isNumeric() && b.pictureSpec.isNumeric())
                return ((BigDecimal)object).equals((BigDecimal)b.object);
            else if (pictureSpec.isNumeric())
                return toString().equals(b.object.toString());
            else if (b.pictureSpec.isNumeric())
                return object.toString().equals(b.toString());
            else
                return toString().equals(b.toString());
        } else
            return toString().equals(x.toString());
    }

    /**
     * A null argument raises NULLVALUE and returns 0.
     */
    public int compareTo(Object x) {
        if (x==null) {
            Condition.RaiseCondition(Condition.CONDITION.ERROR, MessagesAndCodes.NULLVALUE);
            return 0;
        }
        if (x instanceof Picture) {
            Picture b = (Picture)x;
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
            if (pictureSpec.isNumeric() && b.pictureSpec.isNumeric())
                return ((BigDecimal)object).compareTo((BigDecimal)b.object);
            else if (pictureSpec.isNumeric())
                return toString().compareTo(b.object.toString());
            else if (b.pictureSpec.isNumeric())
                return object.toString().compareTo(b.toString());
        }
        // Text comparison pads the shorter string with trailing blanks: "ab" and "ab " compare
        // equal, and "ab" sorts before "abc" because a blank precedes 'c'.
        String a = toString();
        String b = x.toString();
        if (a.length()<b.length())
            a = String.format("%1$-"+b.length()+"s", a);
        else if (a.length()>b.length())
            b = String.format("%1$-"+a.length()+"s", b);
        return a.compareTo(b);
    }

    /**
     * Hashes only the held object, not the picture.
     */
    public int hashCode() {
        return Objects.hash(object);
    }

    /**
     * Builds a Formatter pattern from the normalized picture, used when the held object is a
     * String. Character pictures give "%1$-<n>s", so X(10) gives "%1$-10s" and "hi" prints with
     * eight trailing blanks. Numeric pictures give %d or %f with a '0' flag unless Z or Y
     * suppresses zeros, and a '+' flag when the picture has one. A '$' is put in front, and CR or
     * DB after.
     */
    private String toStringFormat() {
        int i, lenBeforeDP, lenAfterDP, lenExponent;
        char ch, base, dpChar;
        boolean forcePlusMinus, optionalMinus;
        boolean dp, suppressZeros, exp;
        StringBuilder fm = new StringBuilder();
        StringBuilder appendages = new StringBuilder();

        forcePlusMinus = false;
        optionalMinus = false;
        dp = false;
        suppressZeros = false;
        dpChar = '.';
        exp = false;
        base = 0;
        lenBeforeDP = 0;
        lenAfterDP = 0;
        lenExponent = 0;
        String normalizedPicString = pictureSpec.getNormalized();
        int len = normalizedPicString.length();
        for (i=0; i<len; i++) {
            ch = normalizedPicString.charAt(i);
            switch (ch) {
                case '*':
                case 'R':
                case 'I':
                case 'T':
                case '/':
                case '(':
                case ')':
                case ' ':
                case '\'':
                    break;
                case '.':
                case ',':
                    dp=true;
                    dpChar=ch;
                    break;
                // base stays 'X' once an A or X has been seen, whatever digits follow.
                case '9':
                    if (base!='X')
                        base='9';
                    if (exp)
                        lenExponent++;
                    else if (dp)
                        lenAfterDP++;
                    else
                        lenBeforeDP++;
                    break;
                case '-':
                    optionalMinus=true;
                    break;
                case '+':
                    forcePlusMinus=true;
                    break;
                case '$':
                    fm.append(ch);
                    break;
                // CR and DB are held aside and appended after the conversion.
                case 'C':
                    //CR
                case 'D':
                    //DB
                    appendages.append(ch);
                    if (i<len-1) {
                        ch=normalizedPicString.charAt(++i); //Note the ++i
                        appendages.append(ch);
                    }
                    break;
                case 'X':
                    base='X';
                    lenBeforeDP++;
                    break;
                case 'A':
                    base='X';
                    lenBeforeDP++;
                    break;
                case 'Z':
                    base='9';
                    suppressZeros=true;
                    if (exp)
                        lenExponent++;
                    else if (dp)
                        lenAfterDP++;
                        else
                        lenBeforeDP++;
                    break;
                case 'Y':
                    base='9';
                    suppressZeros=true;
                    if (exp)
                        lenExponent++;
                    else if (dp)
                        lenAfterDP++;
                    else
                        lenBeforeDP++;
                    break;
                case 'V':
                    dp=true;
                    break;
                case '<':
                    if (++i<len && normalizedPicString.charAt(i)=='<') {
                        fm.append('<');
                        i++;
                    } else if (i<len && normalizedPicString.charAt(i)=='>') {
                        fm.append('>');
                        i++;
                    } else {
                        for (; i<len && normalizedPicString.charAt(i)!='>'; i++)
                            fm.append(normalizedPicString.charAt(i));
                        i++;
                    }
                    break;
                case 'K':
                    for (i=i+1; i<len && (normalizedPicString.charAt(i)=='9' || normalizedPicString.charAt(i)=='-'); i++)
                        lenExponent++;
                    if (i<=len)
                        i--;
                    break;
                case 'E':
                    for (i=i+1; i<len && (normalizedPicString.charAt(i)=='9' || normalizedPicString.charAt(i)=='-'); i++)
                        lenExponent++;
                    if (i<=len)
                        i--;
                    break;
                case 'F':
                    for (i=i+1; i<len && normalizedPicString.charAt(i)!=')'; i++);
                    break;
                default:
                    fm.append(ch);
            }
        }
        // "999.99" gives lenBeforeDP 3 and lenAfterDP 2, hence "%1$03.2f".
        if (base=='9') {
            if (dp) {
                fm.append("%1$");
                if (forcePlusMinus)
                    fm.append('+');
                if (!suppressZeros)
                    fm.append('0');
                fm.append(lenBeforeDP);
                fm.append(dpChar);
                fm.append(lenAfterDP);
                if (lenExponent>0)
                    fm.append('E');
                else
                    fm.append('f');
            } else {
                fm.append("%1$");
                if (forcePlusMinus)
                    fm.append('+');
                if (!suppressZeros)
                    fm.append('0');
                fm.append(lenBeforeDP);
                fm.append('d');
            }
        } else if (base=='X') {
            // A character picture with no counted positions takes the string at its own length.
            if (lenBeforeDP==0)
                fm.append("%1$s");
            else {
                fm.append("%1$-");
                fm.append(lenBeforeDP);
                fm.append("s");
            }
        }
        fm.append(appendages);
        return fm.toString();
    }

    /**
     * Reads the default locale's decimal and grouping separators into the shared statics, which
     * affects every Picture's later DecimalFormat.
     */
    public static void Reset() {
        DecimalFormatSymbols instance = DecimalFormatSymbols.getInstance();
        point = instance.getDecimalSeparator();
        comma = instance.getGroupingSeparator();
    }

    /**
     * Maps the picture onto a DecimalFormat pattern. 9 becomes '0' (always printed); Z, Y and *
     * become '#'; V prints nothing (the digits after it are shifted in by the multiplier when the
     * picture has no '.'); S, + and - become the sign and $ the dollar sign, each drifting when
     * repeated. An A or X means the picture is not numeric, and the result is null. toString pads
     * the result on the left to the picture's size, with '*' where the picture has one.
     */
    private DecimalFormat toDecimalFormat() {
        if (!pictureSpec.isNumeric())
            return null;
        StringBuilder fm = new StringBuilder();
        char ch;
        int i, len;
        boolean negPatternNeeded = false;

        String normalizedPicString = pictureSpec.getNormalized();
        len = normalizedPicString.length();
        for (i=0; i<len; i++) {
            ch = normalizedPicString.charAt(i);
            // With the locale's separators in place, a picture written with them still yields a
            // pattern with '.' and ','; while point and comma are '.' and ',' this leaves the
            // character as it is.
            if (ch==point)
                ch = '.';
            else if (ch==comma)
                ch=',';
            switch (ch) {
                case 'R':
                case 'I':
                case 'T':
                case '(':
                case ')':
                    break;
                case '.':
                case ',':
                case '/':
                case ' ':
                case '\'':
                    fm.append(ch);
                    break;
                case '9':
                case '0':
                    ch = '0';
                    fm.append(ch);
                    break;
                case 'V':
                    // the assumed point prints nothing; without a '.' the multiplier below
                    // shifts the digits after it
                    break;
                case '*':
                case 'Y':
                case 'Z':
                    ch = '#';
                    fm.append(ch);
                    break;
                case '-':
                case '+':
                case 'S':
                case '$':
                    // The first S, +, - or $ of a drifting string prints the sign or the $ next
                    // to the first digit; the ones after it are digit positions.
                    if (normalizedPicString.indexOf(ch)<i)
                        fm.append('#');
                    else if (ch=='$')
                        fm.append('$');
                    else {
                        negPatternNeeded = true;
                        fm.append(ch);
                    }
                    break;
                case 'X':
                case 'A':
                    return null;
                case 'C':
                case 'D':
                    negPatternNeeded = true;
                    fm.append(ch);
                    if (i<len-1) {
                        ch=normalizedPicString.charAt(++i); //Note the ++i
                        fm.append(ch);
                    }
                    break;
                // E and K both become a DecimalFormat exponent with a '0' for each 9 or '-' that
                // follows.
                case 'E':
                case 'K':
                    fm.append('E');
                    for (i=i+1; i<len && (normalizedPicString.charAt(i)=='9' || normalizedPicString.charAt(i)=='-'); i++)
                        fm.append('0');
                    if (i<=len)
                        i--;
                    break;
                case '<':
                    if (++i<len && normalizedPicString.charAt(i)=='<') {
                        fm.append('<');
                        i++;
                    } else if (i<normalizedPicString.length() && normalizedPicString.charAt(i)=='>') {
                        fm.append('>');
                        i++;
                    } else {
                        for (; i<normalizedPicString.length() && normalizedPicString.charAt(i)!='>'; i++)
                            fm.append(normalizedPicString.charAt(i));
                        i++;
                    }
                    break;
                case 'F':
                    for (i=i+1; i<len && normalizedPicString.charAt(i)!=')'; i++);
                    break;
                default:
                    fm.append(ch);
            }
        }
        // A sign, CR or DB in the picture needs an explicit negative subpattern: S prints + or -,
        // '+' a blank when negative, '-' a blank and CR or DB blanks when not: "+999" becomes
        // "+000; 000".
        if (negPatternNeeded) {
            String pat = fm.toString();
            fm = new StringBuilder(pat.replace('-', ' ').replace('S', '+').replace("CR", "  ").replace("DB", "  "));
            fm.append(';');
            fm.append(pat.replace('+', ' ').replace('S', '-'));
        }
        try {
            DecimalFormat df = new DecimalFormat(fm.toString());
            // Without a printed point the digits after V are shifted in: "999V99" gives the
            // pattern "00000" and multiplier 100, so 12.50 prints as "01250". Ten to the scale
            // must fit an int, so intValueExact throws ArithmeticException for a scale of 10 or
            // more.
            if (normalizedPicString.indexOf('V')>=0 && normalizedPicString.indexOf('.')<0)
                df.setMultiplier(BigDecimal.TEN.pow(pictureSpec.getScale()).intValueExact());
            return df;
        } catch (IllegalArgumentException iax) {
            Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.INVDECFORMAT, (Condition)null, fm.toString()+" ("+iax.getMessage()+")", pictureSpec.getPictureString());
            return null;
        }
    }

    /**
     * Maps a date picture onto a SimpleDateFormat pattern letter by letter: "YYYY-MM-DD" becomes
     * "yyyy-MM-dd" and "MM/DD/YY" becomes "MM/dd/yy". A character outside D, M, Y, 9, '(', '<' and
     * the listed separators returns null.
     */
    private DateFormat toDateFormat() {
        int i, len;
        char ch;
        int multiplier;
        StringBuilder fm = new StringBuilder();

        multiplier = 0;
        String normalizedPicString = pictureSpec.getNormalized();
        len = normalizedPicString.length();
        for (i=0; i<len; i++) {
            ch = normalizedPicString.charAt(i);
            switch (ch) {
                case '(':
                    multiplier = 0;
                    for (i++; i<len && normalizedPicString.charAt(i)!=')'; i++)
                        multiplier = multiplier*10+(normalizedPicString.charAt(i)-'0');
                    i++;
                    break;
                case 'D':
                    if (multiplier==2)
                        fm.append("dd");
                    else if (multiplier==3)
                        fm.append('D');
                    else
                        fm.append('d');
                    if (fm.toString().endsWith("ddd"))
                        fm.replace(fm.length()-3, fm.length()-1, "D");
                    break;
                case 'M':
                    if (multiplier==2)
                        fm.append("MM");
                    else
                        fm.append('M');
                    break;
                case 'Y':
                    if (multiplier==4)
                        fm.append("yyyy");
                    else if (multiplier==2)
                        fm.append("yy");
                    else
                        fm.append('y');
                    break;
                case '9':
                    if (multiplier>0) {
                        for (int k=0; k<multiplier; k++)
                            fm.append('0');
                        multiplier = 0;
                    } else
                        fm.append('0');
                    break;
                case '/':
                case '-':
                case '.':
                case ' ':
                case ',':
                    fm.append(ch);
                    break;
                case '<':
                    if (++i<len && normalizedPicString.charAt(i)=='<') {
                        fm.append('<');
                        i++;
                    } else if (i<len && normalizedPicString.charAt(i)=='>') {
                        fm.append('>');
                        i++;
                    } else {
                        for (; i<len && normalizedPicString.charAt(i)!='>'; i++)
                            fm.append(normalizedPicString.charAt(i));
                        i++;
                    }
                    break;
                default:
                    //any other character cannot be part of a date format
                    return null;
            }
        }
        return new SimpleDateFormat(fm.toString());
    }

    /**
     * Prints declarations and results for two numeric pictures a and b, a character picture c and
     * a date picture d. Command-line arguments replace the defaults in order, picture first and
     * then value.
     */
    public static void main(String[] args) {
        int n;
        Picture a, b, c, d;
        String astr, bstr, cstr, dstr;
        final String ARG0 = "-99.9";
        final double ARG1 = 5.0;
        final String ARG2 = "-99.9";
        final double ARG3 = 4.0;
        final String ARG4 = "X(10)";
        final String ARG5 = "hi";
        final String ARG6 = "YYYY-MM-DD";
        final Date ARG7 = new Date();

        System.out.println("Elastic PL/I Picture datatype unit test");
        System.out.print("$ java -cp eplirt.jar Picture ");
        for (n=0; n<args.length; n++) {
            System.out.print(args[n]);
            System.out.print(" ");
        }
        // The cases fall through, so the defaults for every argument position from n on are
        // printed after the given arguments.
        switch (n) {
            case 0: System.out.print(ARG0); System.out.print(" ");
            case 1: System.out.print(ARG1); System.out.print(" ");
            case 2: System.out.print(ARG2); System.out.print(" ");
            case 3: System.out.print(ARG3); System.out.print(" ");
            case 4: System.out.print(ARG4); System.out.print(" ");
            case 5: System.out.print(ARG5); System.out.print(" ");
            case 6: System.out.print(ARG6); System.out.print(" ");
            case 7: System.out.print(ARG7); System.out.print(" ");
            default:
                break;
        }
        System.out.println();
        System.out.println();

        SimpleDateFormat dfmt = null;
        Date date = null;
        // Each argument count replaces one more default; values given as text go through
        // valueOf(String, String), which conforms the text.
        switch (args.length) {
            case 0:
                a = Picture.valueOf(ARG0, ARG1);
                astr = ARG1+"";
                b = Picture.valueOf(ARG2, ARG3);
                bstr = ARG3+"";
                c = Picture.valueOf(ARG4, ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 1:
                a = Picture.valueOf(args[0], ARG1);
                astr = ARG1+"";
                b = Picture.valueOf(ARG2, ARG3);
                bstr = ARG3+"";
                c = Picture.valueOf(ARG4, ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 2:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(ARG2, ARG3);
                bstr = ARG3+"";
                c = Picture.valueOf(ARG4, ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 3:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], ARG3);
                bstr = ARG3+"";
                c = Picture.valueOf(ARG4, ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 4:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], args[3]);
                bstr = args[3];
                c = Picture.valueOf(ARG4, ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 5:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], args[3]);
                bstr = args[3];
                c = Picture.valueOf(args[4], ARG5);
                cstr = ARG5;
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 6:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], args[3]);
                bstr = args[3];
                c = Picture.valueOf(args[4], args[5]);
                cstr = args[5];
                dfmt = new SimpleDateFormat(ARG6.replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(ARG6, date);
            break;
            case 7:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], args[3]);
                bstr = args[3];
                c = Picture.valueOf(args[4], args[5]);
                cstr = args[5];
                dfmt = new SimpleDateFormat(args[6].replace("Y", "y").replace("D", "d"));
                date = ARG7;
                dstr = date==null?null:ARG7.toString();
                d = Picture.valueOf(args[6], date);
            break;
            case 8:
                a = Picture.valueOf(args[0], args[1]);
                astr = args[1];
                b = Picture.valueOf(args[2], args[3]);
                bstr = args[3];
                c = Picture.valueOf(args[4], args[5]);
                cstr = args[5];
                dfmt = new SimpleDateFormat(args[6].replace("Y", "y").replace("D", "d"));
                date = dfmt.parse(args[7], null);
                dstr = date.toString();
                d = Picture.valueOf(args[6], date);
            break;
            default:
                a = null;
                astr = null;
                b = null;
                bstr = null;
                c = null;
                cstr = null;
                d = null;
                dstr = null;
                date = null;
                // More than eight arguments prints the usage line and exits with status 1.
                System.err.println("Usage: java Picture [a-spec a-value [b-spec b-value [c-spec c-value [d-spec d-value]]]]");
                System.exit(1);
        }

        System.out.println("dcl a PIC'"+a.getPicture()+"' INIT("+astr+");");
        System.out.println("dcl b PIC'"+b.getPicture()+"' INIT("+bstr+");");
        System.out.println("a            = "+a+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("b            = "+b+"\tas PIC'"+b.getPicture()+"'");
        // Each result is conformed to its left operand's picture, which is the picture named in
        // the trailing label.
        System.out.println("b + a        = "+b.add(a)+"\tas PIC'"+b.getPicture()+"'");
        System.out.println("a - b        = "+a.subtract(b)+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("b - a        = "+b.subtract(a)+"\tas PIC'"+b.getPicture()+"'");
        System.out.println("a * b        = "+a.multiply(b)+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("b * a        = "+b.multiply(a)+"\tas PIC'"+b.getPicture()+"'");
        // a / b is rounded to a's scale before the multiplication, so (a / b) * b need not give a
        // back.
        System.out.println("a / b        = "+a.divide(b)+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("(a / b) * b  = "+a.divide(b).multiply(b)+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("|a|          = "+a.abs()+"\tas PIC'"+a.getPicture()+"'");
        System.out.println("dcl c PIC'"+c.getPicture()+"' INIT('"+cstr+"');");
        System.out.println("c            = '"+c+"'");
        System.out.println("dcl d PIC'"+d.getPicture()+"' INIT("+dstr+");");
        System.out.println("d            = '"+d+"'");
    }

}
