package com.welbenex.pgm.sort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads the sort control statements (SYSIN) and the map file that HSORT writes.
 * A statement continues on the next line when its line ends with a comma.
 */
public class SORTSysInParser {

    /** LRECL of the first input in the map file, used when SYSIN has no RECORD LENGTH=. */
    private int inputRecordLength;

    /**
     * Fills the input files (SORTIN, SORTINnn, in name order) and the output files (SORTOUT,
     * SORTOFnn, in reverse name order, which is the order HSORT walks the OUTFIL blocks in) from the
     * map file's NAME_DSN=path lines.
     */
    public void getInputOutputFiles(List<String> mapLines, List<File> inputFiles, List<File> outputFiles) {
        TreeMap<String, String> inputs = new TreeMap<>();
        // Reverse name order: SORTOUT sorts after SORTOFnn ('U' > 'F'), so the list is SORTOUT,
        // SORTOF02, SORTOF01.
        TreeMap<String, String> outputs = new TreeMap<>(Collections.reverseOrder());
        TreeMap<String, Integer> lrecls = new TreeMap<>();
        for (String line : mapLines) {
            int eq = line.indexOf('=');
            // Lines without '=' are skipped.
            if (eq < 0) {
                continue;
            }
            // The key is uppercased so map-file casing does not matter. The path value keeps its
            // case.
            String key = line.substring(0, eq).trim().toUpperCase();
            String value = line.substring(eq + 1).trim();
            if (key.endsWith("_DSN")) {
                // Strips "_DSN": SORTOF01_DSN gives SORTOF01.
                String dd = key.substring(0, key.length() - 4);
                if (dd.startsWith("SORTIN")) {
                    inputs.put(dd, value);
                } else if (dd.startsWith("SORTOUT") || dd.startsWith("SORTOF")) {
                    outputs.put(dd, value);
                }
            } else if (key.endsWith("_LRECL") && key.startsWith("SORTIN")) {
                // A non-numeric LRECL value throws NumberFormatException.
                lrecls.put(key, Integer.valueOf(value));
            }
        }
        // SORTIN comes before SORTIN01 because a prefix sorts first.
        for (String path : inputs.values()) {
            inputFiles.add(new File(path));
        }
        for (String path : outputs.values()) {
            outputFiles.add(new File(path));
        }
        // Without LRECL lines the length keeps its earlier value, which is 0 if never set.
        if (!lrecls.isEmpty()) {
            inputRecordLength = lrecls.firstEntry().getValue();
        }
    }

    /**
     * The record length from RECORD ...,LENGTH=n (or LENGTH=(n,...)); without one, the first
     * input's LRECL from the map file read before.
     */
    public int getRecordLength(List<String> sysIn) {
        for (String statement : statements(sysIn)) {
            // Statements are trimmed, so RECORD must be the statement's first word.
            if (statement.startsWith("RECORD")) {
                List<String> length = valuesAfter(statement, "LENGTH=");
                if (length != null && !length.isEmpty()) {
                    // LENGTH=(80,...) and LENGTH=80 both yield 80.
                    return Integer.parseInt(length.get(0).trim());
                }
            }
        }
        // Returns 0 when neither SYSIN nor the map file gave a length.
        return inputRecordLength;
    }

    /**
     * The keys of SORT FIELDS= or MERGE FIELDS=, as start,length,format,order groups, or
     * start,length,order groups with FORMAT=; empty for FIELDS=COPY.
     */
    public List<SORTExpression> getSortExpressions(List<String> sysIn) {
        List<SORTExpression> expressions = new ArrayList<>();
        for (String statement : statements(sysIn)) {
            // SORT and MERGE keys go into one list, in statement order.
            if (!statement.startsWith("SORT") && !statement.startsWith("MERGE")) {
                continue;
            }
            List<String> fields = valuesAfter(statement, "FIELDS=");
            List<String> format = valuesAfter(statement, "FORMAT=");
            // FIELDS=COPY gives a single item, so it yields no keys.
            if (fields == null || fields.size() < 3) {
                continue;
            }
            // With FORMAT=CH, FIELDS=(1,5,A,10,2,D) gives 1,5 ascending and 10,2 descending.
            // Without FORMAT=, each group is start,length,format,order.
            int group = format == null ? 4 : 3;
            // A trailing incomplete group is ignored.
            for (int i = 0; i + group <= fields.size(); i += group) {
                SORTExpression expression = new SORTExpression();
                expression.fieldStart = Integer.parseInt(fields.get(i).trim());
                expression.fieldLength = Integer.parseInt(fields.get(i + 1).trim());
                expression.format = format == null ? fields.get(i + 2).trim() : format.get(0).trim();
                // Any order other than D, A included, is ascending.
                expression.ascending = !fields.get(i + group - 1).trim().equals("D");
                expressions.add(expression);
            }
        }
        return expressions;
    }

    /**
     * The conditions of the first INCLUDE or OMIT statement (COND= or, in an OUTFIL block,
     * INCLUDE=/OMIT=), or null when there is none. Each condition is start,length,format,
     * operator,value (start,length,operator,value with FORMAT=); AND/OR (or &amp;/|) join them
     * and one level of parentheses groups them.
     */
    public List<IncludeCondition> parseIncludeCondition(List<String> sysIn) {
        for (String statement : statements(sysIn)) {
            // INCLUDE is tested first, so a statement holding both words is read as INCLUDE. The
            // contains test also catches OUTFIL INCLUDE= and OMIT=.
            String keyword = statement.startsWith("INCLUDE") || statement.contains("INCLUDE=") ? "INCLUDE"
                    : statement.startsWith("OMIT") || statement.contains("OMIT=") ? "OMIT" : null;
            if (keyword == null) {
                continue;
            }
            String rest = statement.substring(statement.indexOf(keyword) + keyword.length());
            List<String> format = valuesAfter(rest, "FORMAT=");
            int open = rest.indexOf('(');
            // Without a parenthesis the method returns null at once, and later statements are not
            // looked at.
            if (open < 0) {
                return null;
            }
            // The slice keeps the outer parentheses, which conditions() then drops.
            return conditions(tokens(rest.substring(open, closing(rest, open) + 1)),
                    format == null ? null : format.get(0).trim());
        }
        return null;
    }

    /**
     * The items of KEYWORD FIELDS=(...), KEYWORD BUILD=(...) or KEYWORD=(...), e.g. for OUTREC
     * FIELDS=(1,10,C'X',3X) the list 1, 10, C'X', 3X; for SUM FIELDS=NONE the list NONE.
     */
    public List<String> getFieldsFor(List<String> sysIn, String keyword) {
        for (String statement : statements(sysIn)) {
            // The first occurrence of the keyword anywhere in the statement is used.
            int at = statement.indexOf(keyword);
            if (at < 0) {
                continue;
            }
            String rest = statement.substring(at + keyword.length());
            int eq = rest.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // The key is everything up to and including '='. For OUTREC FIELDS=(...) the key is "
            // FIELDS=", leading blank included.
            List<String> values = valuesAfter(rest, rest.substring(0, eq + 1));
            if (values != null) {
                List<String> trimmed = new ArrayList<>();
                for (String value : values) {
                    trimmed.add(value.trim());
                }
                return trimmed;
            }
        }
        return null;
    }

    /** Joins continued lines into statements, trimmed; comment lines (*) are left out. */
    private static List<String> statements(List<String> lines) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = null;
        for (String line : lines) {
            String text = line.trim();
            // Blank and * lines are skipped even between continued lines, so they do not end a
            // statement.
            if (text.isEmpty() || text.startsWith("*")) {
                continue;
            }
            if (current == null) {
                current = new StringBuilder(text);
            } else {
                // Lines are joined with no separator: "FIELDS=(1,5,CH,A," and "10,2,CH,D)" become
                // one list.
                current.append(text);
            }
            if (!text.endsWith(",")) {
                statements.add(current.toString());
                current = null;
            }
        }
        // A statement still open at the end of input, with its last line ending in a comma, is
        // kept.
        if (current != null) {
            statements.add(current.toString());
        }
        return statements;
    }

    /** The comma-separated items after KEY: a parenthesised list, or a single word. */
    private static List<String> valuesAfter(String statement, String key) {
        int at = statement.indexOf(key);
        if (at < 0) {
            return null;
        }
        int start = at + key.length();
        // Nested parentheses are dropped, so their items join the flat list.
        if (start < statement.length() && statement.charAt(start) == '(') {
            int end = closing(statement, start);
            List<String> items = new ArrayList<>();
            for (String token : tokens(statement.substring(start + 1, end))) {
                if (!token.equals("(") && !token.equals(")")) {
                    items.add(token);
                }
            }
            return items;
        }
        int end = start;
        // A single word ends at a comma or blank: FIELDS=COPY,... gives COPY.
        while (end < statement.length() && statement.charAt(end) != ',' && statement.charAt(end) != ' ') {
            end++;
        }
        List<String> single = new ArrayList<>();
        single.add(statement.substring(start, end));
        return single;
    }

    /** Index of the parenthesis that closes the one at open (quotes skipped). */
    private static int closing(String text, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each quote toggles quoting, so parentheses inside C'(' are not counted.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        // Without a matching parenthesis the last index is returned, so the rest of the text is
        // taken.
        return text.length() - 1;
    }

    /** Splits at commas outside quotes; parentheses are tokens of their own. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            // The quote stays in the token so constant() still sees C'...' or X'...'.
            if (c == '\'') {
                quoted = !quoted;
                current.append(c);
            } else if (!quoted && (c == ',' || c == '(' || c == ')')) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                // Parentheses become tokens of their own for grouping. Commas only separate.
                if (c != ',') {
                    tokens.add(String.valueOf(c));
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private static List<IncludeCondition> conditions(List<String> tokens, String format) {
        List<IncludeCondition> conditions = new ArrayList<>();
        // the outer parentheses of COND=( ... ) are not a group
        List<String> inner = tokens.subList(1, tokens.size() - 1);
        boolean openNext = false;
        List<String> fields = new ArrayList<>();
        // The width is 5 items per condition without FORMAT= and 4 with it.
        int width = format == null ? 5 : 4;
        for (String token : inner) {
            String word = token.trim().toUpperCase();
            if (word.equals("(")) {
                // Marks the next completed condition as opening a group.
                openNext = true;
            } else if (word.equals(")")) {
                conditions.get(conditions.size() - 1).expression.closingBracket = true;
            } else if (fields.isEmpty() && (word.equals("AND") || word.equals("&") || word.equals("OR") || word.equals("|"))) {
                conditions.get(conditions.size() - 1).expression.conditionOP =
                        word.equals("AND") || word.equals("&") ? ConditionOperators.AND : ConditionOperators.OR;
            } else {
                fields.add(token.trim());
                if (fields.size() == width) {
                    IncludeCondition condition = new IncludeCondition();
                    ComplexExpression expression = condition.expression;
                    expression.fieldStart = Integer.parseInt(fields.get(0));
                    expression.fieldLength = Integer.parseInt(fields.get(1));
                    expression.format = format == null ? fields.get(2).toUpperCase() : format;
                    // Operator and value are counted from the end, so both widths work.
                    expression.comparrisonOP = ComparissonOperator.valueOf(fields.get(width - 2).toUpperCase());
                    expression.comparisonValue = constant(fields.get(width - 1));
                    expression.openingBracket = openNext;
                    openNext = false;
                    conditions.add(condition);
                    fields.clear();
                }
            }
        }
        return conditions;
    }

    /** C'text' gives text, X'hex' the characters of those bytes, a number itself. */
    private static String constant(String value) {
        if (value.startsWith("C'") || value.startsWith("c'")) {
            return value.substring(2, value.length() - 1);
        }
        if (value.startsWith("X'") || value.startsWith("x'")) {
            String hex = value.substring(2, value.length() - 1);
            // X'4142' gives bytes 0x41 and 0x42. With an odd digit count the last digit is
            // dropped.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            // ISO-8859-1 maps each byte to the character of the same value, one to one.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
        return value;
    }
}
