/*
 * Translates PL/I statements into Java source text, as a parse-tree visitor layered on
 * GenerationC: null statements, plain and compound assignments (with BY NAME structure copies,
 * whole-array and '*' element loops), CALL, iterative and plain DO groups with LEAVE and ITERATE,
 * IF, and EXEC JAVA blocks with host variables. Each visit appends code through generate(), except
 * that the DO header's visit returns the loop's closing code as a string, which visitDoBlock emits
 * after the body. Before visiting an expression the code sets the inherited targetType field to
 * the attributes the value is meant for, and clears it to null when done with it. The inherited
 * elementwise list hands loop variables to the right side of an array assignment, and iterateLabel
 * and leaveLabel are saved and restored around each DO so unlabelled LEAVE and ITERATE break the
 * right Java block.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.Reference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

public class GenerationD extends GenerationC {

    @Override
    public Object visitStatement(PLI.StatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public Object visitNullStatement(PLI.NullStatementContext ctx) {
        // A PL/I null statement becomes a lone Java ';'; its label prefixes are visited only after
        // that ';' has been emitted.
        visit(ctx.semi());
        generate("%n;");
        visit(ctx.labelPrefixes());
        return null;
    }

    /**
     * Ordinal order matters: assignRef2 picks each compound operator and method name from arrays
     * indexed by ordinal(), so adding or reordering a constant means updating those arrays in
     * step.
     */
    private enum AssignType {
        EQUALASSIGN,
        ADDASSIGN,
        SUBASSIGN,
        MULASSIGN,
        DIVASSIGN,
        EXPASSIGN,
        ORASSIGN,
        ANDASSIGN
    }


    // Replaces the leading components of onto with the corresponding components of prefix.
    private String overlay(String prefix, String onto) {
        // An empty prefix returns onto unchanged. Otherwise the prefix, which assignGroup passes
        // with a trailing dot, is walked component by component, each copied with its dot while
        // one leading component of onto is skipped: prefix "a.get(i).b." on "x.y.z" yields
        // "a.get(i).b.z".
        if ( prefix.isEmpty() )
            return onto;
        StringBuilder ret = new StringBuilder();
        int compstart = 0, compend, ontostart = 0;
        compend = prefix.indexOf('.');
        while ( compend > 0 ) {
            // A component with a subscript is read up to the first dot outside its parentheses, so
            // a dot inside an index such as .get(s.n) stays part of that component.
            if ( prefix.substring(compend).startsWith(".get(") ) {
                compend += 5;
                int parennesting = 1;
                for ( ; compend < prefix.length(); compend++ ) {
                    if ( prefix.charAt(compend) == '(' ) {
                        parennesting++;
                    }
                    if ( prefix.charAt(compend) == ')' ) {
                        parennesting--;
                    }
                    if ( prefix.charAt(compend) == '.' && parennesting == 0 )
                        break;
                }
            }
            ret.append(prefix.substring(compstart, compend + 1));
            // Replacement stops when onto has no further dot, so onto's last component, the leaf's
            // own name, is kept and any further prefix components are dropped; prefix "a.b." on
            // "z" yields "a.z".
            int tmp = onto.indexOf('.', ontostart);
            if ( tmp > 0 ) {
                ontostart = tmp + 1;
                compstart = compend + 1;
                compend = prefix.indexOf('.', compstart);
            } else {
                compend = -1;
            }
        }
        ret.append(onto.substring(ontostart));
        return ret.toString();
    }

    // Collects the index expressions of every .get(...) in prefix, followed by onto.
    private ArrayList<String> overlay(String prefix, ArrayList<String> onto) {
        // For prefix "a.get(i,j).b.get(k)." and onto [d] the result is [i, j, k, d]: a comma at
        // depth zero splits two subscripts, a ')' that takes the depth below zero ends the current
        // .get(, and commas inside nested calls stay within their subscript.
        ArrayList<String> ret = new ArrayList<>();
        int compstart = 0;
        int compend = prefix.indexOf(".get(", compstart);
        // The loop runs while a ".get(" is found past position zero, so the prefix's subscripts
        // come out outermost first, ahead of onto's entries.
        while ( compend > 0 ) {
            compend += 5;
            compstart = compend;
            int parens = 0;
            while ( compend < prefix.length() ) {
                char ch = prefix.charAt(compend);
                if ( ch == '(' ) {
                    parens++;
                } else if ( ch == ')' ) {
                    if ( --parens < 0 ) {
                        ret.add(prefix.substring(compstart, compend));
                        break;
                    }
                } else if ( ch == ',' ) {
                    if ( parens == 0 ) {
                        ret.add(prefix.substring(compstart, compend));
                        compstart = compend + 1;
                    }
                }
                compend++;
            }
            compstart = compend + 1;
            compend = prefix.indexOf(".get(", compstart);
        }
        ret.addAll(onto);
        return ret;
    }

    /**
     * Stores one value into every element that a reference selects with '*' subscripts (index
     * results whose attributes hold the ALL misc entry) or with subscripts left off. The element
     * text is rebuilt from each symbol of the reference; each unsubscripted dimension opens a for
     * loop, the single assignment goes in the innermost one, and ends counts the braces closed at
     * the end. Called from visitAssignStatement and assignER when the right side is not itself a
     * '*' reference.
     */
    private void assignAllArrayElement(Reference leftRef, String rhs) {
        // An immutable type's value is computed once into a final local before any loop opens, and
        // every element gets that local; any other type keeps the right-side expression, which
        // then runs again inside the loops for each element.
        if ( EPLITYPES.eplitypeofjavaclass(leftRef.attributes().getJavaType()).isImmutable() ) {
            String tmp = "_immutable" + Utils.UniqueNumber();
            generate("%nfinal %1$s %2$s = %3$s;", leftRef.attributes().getJavaType(), tmp, rhs);
            rhs = tmp;
        }
        StringBuilder lhs = new StringBuilder();
        int ends = 0;
        int chop = 0;
        for ( int i = 0; i < leftRef.indices.size(); i++ ) {
            Symbol currentSym = leftRef.symbols.get(i);
            Attributes currentAttr = currentSym.getAttributes();
            if ( lhs.length() > 0 ) {
                lhs.append('.');
            }
            Reference currentSymRef = new Reference(this);
            currentSymRef.add(currentSym);
            String currentSymRefName = currentSymRef.toString();
            int endsWithDotRefPosn = currentSymRefName.lastIndexOf(".ref()");
            // When the last component is a pointer held through .ref() and the value is the null
            // pointer, the holder itself becomes the target: its .ref() is cut off and it receives
            // a fresh new Pointer<Object>() instead of storing null through it.
            if ( (leftRef.symbols.size() - 1 == i) && rhs.equals("new Pointer<Object>(null)") && endsWithDotRefPosn != -1 ) {
                rhs = "new Pointer<Object>()";
                currentSymRefName = currentSymRefName.substring(0,endsWithDotRefPosn);
            }
            // chop is the previous component's name length plus one for its dot, so when a
            // component's reference text repeats its parent's, only the new part is appended:
            // names "s" then "s.x" append "s" then "x".
            String currentSymRefComponent = currentSymRefName.substring(chop);
            chop = currentSymRefName.length() + 1;
            lhs.append(currentSymRefComponent);
            if ( currentAttr.isArray() ) {
                List<ExprResult> indexes = leftRef.indices.get(i);
                EPLI.Assert(indexes != null, "Reference indices element can't be null");
                StringBuilder getter = new StringBuilder(".get(");
                for ( int j=0; j<currentAttr.getDimensions(); j++ ) {
                    if ( getter.length() > 5 ) {
                        getter.append(',');
                    }
                    // A dimension keeps its subscript only when one was written and it isn't '*';
                    // a missing one (fewer subscripts than dimensions) is looped over like '*'.
                    // Loop variables are named _doVar_<level>_<dimension>, dimensions counted from
                    // 1, so for a(*,2) with a at level 1 only the first dimension gets a loop, on
                    // _doVar_1_1, and the getter reads .get(_doVar_1_1,2).
                    if ( j < indexes.size() && indexes.get(j) != null && indexes.get(j).attr.getMisc("ALL") == null ) {
                        getter.append(indexes.get(j).value.toString());
                    } else {
                        String doVar = "_doVar_" + currentSym.getLevel() + "_" + (j+1);
                        // A bound that doesn't parse as an int is treated as an expression and
                        // wrapped, e.g. bound "n" becomes "EPLIConversion.toInteger(n)", so the
                        // loop compares int values; integer literals are used as they stand.
                        String lb = currentAttr.getLBound(j);
                        try {
                            Integer.parseInt(lb);
                        } catch ( NumberFormatException e ) {
                            lb = "EPLIConversion.toInteger(" + lb + ")";
                        }
                        String ub = currentAttr.getHBound(j);
                        try {
                            Integer.parseInt(ub);
                        } catch ( NumberFormatException e ) {
                            ub = "EPLIConversion.toInteger(" + ub + ")";
                        }
                        generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", doVar, lb, ub);
                        getter.append(doVar);
                        ends++;
                    }
                }
                getter.append(')');
                lhs.append(getter);
            }
        }
        // Every loop opened above wraps this one statement; the loops close afterwards with one
        // brace each, in the count kept by ends.
        generate("%n%1$s = %2$s;", lhs, rhs);
        for ( int i=0; i<ends; i++ ) {
            generate("%n}");
        }
    }

    /**
     * Copies a '*' cross-section from one reference into another of the same shape, element by
     * element. The two references are walked in step, component by component; at each '*' (or
     * missing subscript) on the left, the right must also be unsubscripted there, one loop runs
     * over the left bounds, and the right subscript is shifted to the right array's own lower
     * bound. A shape mismatch reports 453 and stops before the assignment is emitted.
     */
    private void assignAllArrayElement(Reference leftRef, Reference rightRef) {
        StringBuilder lhs = new StringBuilder();
        StringBuilder rhs = new StringBuilder();
        boolean setter = leftRef.attributes().isArray();
        int ends = 0;
        for ( int i = 0; i < leftRef.indices.size(); i++ ) {
            Symbol leftSym = leftRef.symbols.get(i);
            Attributes leftAttr = leftSym.getAttributes();
            Symbol rightSym = rightRef.symbols.get(i);
            Attributes rightAttr = rightSym.getAttributes();
            // Components must agree position by position in being arrays and in their dimension
            // count.
            if ( leftAttr.isArray() != rightAttr.isArray()
                    || leftAttr.getDimensions() != rightAttr.getDimensions() )
            {
                ErrorHandler.Error(8, null, 453, leftSym.getName(), rightSym.getName());
                return;
            }
            if ( lhs.length() > 0 ) {
                lhs.append('.');
            }
            if ( rhs.length() > 0 ) {
                rhs.append('.');
            }
            lhs.append(leftSym.referencedComponentName());
            rhs.append(rightSym.referencedComponentName());
            if ( leftAttr.isArray() ) {
                List<ExprResult> leftIndexes = leftRef.indices.get(i);
                List<ExprResult> rightIndexes = rightRef.indices.get(i);
                EPLI.Assert(leftIndexes != null && rightIndexes != null, "Reference indices element can't be null");
                StringBuilder leftGetter = new StringBuilder(".get(");
                StringBuilder rightGetter = new StringBuilder(".get(");
                for ( int j=0; j<leftAttr.getDimensions(); j++ ) {
                    if ( leftGetter.length() > 5 ) {
                        leftGetter.append(',');
                    }
                    if ( rightGetter.length() > 5 ) {
                        rightGetter.append(',');
                    }
                    // A written subscript on the left is used as is, and the right's own subscript
                    // at that position is copied as written, so a(2,*) = b(3,*) reads b at 3.
                    if ( j < leftIndexes.size() && leftIndexes.get(j) != null && leftIndexes.get(j).attr.getMisc("ALL") == null ) {
                        leftGetter.append(leftIndexes.get(j).value.toString());
                        rightGetter.append(rightIndexes.get(j).value.toString());
                    } else {
                        // If the left dimension is looped but the right has a real subscript
                        // there, the shapes differ and 453 is reported.
                        if ( j < rightIndexes.size() && rightIndexes.get(j) != null && rightIndexes.get(j).attr.getMisc("ALL") == null ) {
                            ErrorHandler.Error(8, null, 453, leftSym.getName(), rightSym.getName());
                            return;
                        }
                        try {
                            // Only extents are compared, not bounds: left 1:5 and right 0:4 both
                            // span 4 and pass, while 1:5 against 1:4 fails.
                            if ( Integer.parseInt(leftAttr.getHBound(j))-Integer.parseInt(leftAttr.getLBound(j)) != Integer.parseInt(rightAttr.getHBound(j))-Integer.parseInt(rightAttr.getLBound(j)) ) {
                                ErrorHandler.Error(8, null, 453, leftSym.getName(), rightSym.getName());
                                return;
                            }
                        } catch ( NumberFormatException e ) {
                            // non-constant bounds are not checked
                        }
                        String doVar = "_doVar_" + leftSym.getLevel() + "_" + (j+1);
                        String lb = leftAttr.getLBound(j);
                        try {
                            Integer.parseInt(lb);
                        } catch ( NumberFormatException e ) {
                            lb = "EPLIConversion.toInteger(" + lb + ")";
                        }
                        String ub = leftAttr.getHBound(j);
                        try {
                            Integer.parseInt(ub);
                        } catch ( NumberFormatException e ) {
                            ub = "EPLIConversion.toInteger(" + ub + ")";
                        }
                        generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", doVar, lb, ub);
                        leftGetter.append(doVar);
                        // The loop variable runs over the left bounds, so when the lower bounds
                        // differ the right subscript is translated: left 1:5 and right 0:4 at
                        // level 1 give the right index "_doVar_1_1-1+0", which is 0 when the
                        // variable is 1.
                        if ( leftAttr.getLBound(j).equals(rightAttr.getLBound(j)) ) {
                            rightGetter.append(doVar);
                        } else {
                            rightGetter.append(doVar);
                            rightGetter.append('-');
                            rightGetter.append(leftAttr.getLBound(j));
                            rightGetter.append('+');
                            rightGetter.append(rightAttr.getLBound(j));
                        }
                        ends++;
                    }
                }
                leftGetter.append(')');
                lhs.append(leftGetter);
                rightGetter.append(')');
                rhs.append(rightGetter);
            }
        }
        // When the left reference's attributes are an array's, its last .get( is renamed .set( and
        // the right element text is appended as a further argument; otherwise a plain assignment
        // of the right text is emitted.
        if ( setter ) {
            String lhsPlusRhsString = lhs.toString();
            int lastDotGet = lhsPlusRhsString.lastIndexOf(".get(");
            EPLI.Assert(lastDotGet > 0);
            lhsPlusRhsString = lhsPlusRhsString.substring(0, lastDotGet) + ".set(" + lhsPlusRhsString.substring(lastDotGet+5);
            lhsPlusRhsString += ", " + rhs.toString() + ")";
            generate("%n%1$s;", lhsPlusRhsString);
        } else {
            generate("%n%1$s = %2$s;", lhs.toString(), rhs.toString());
        }
        for ( int i=0; i<ends; i++ ) {
            generate("%n}");
        }
    }

    /**
     * Assigns one pair of structure members and, for BY NAME, every pair of their descendants with
     * equal names, returning true when at least one store was emitted; false means nothing matched
     * or an array pair failed the shape checks, which assignER reports as 390. lrPrefixes
     * optionally carries the generated text of the outer left and right references, overlaid on
     * each leaf so the leaf is reached through them; indices carries loop variables of enclosing
     * array levels.
     */
    private boolean assignGroup( Symbol lhsSym, Symbol rhsSym, AssignType assignType, boolean byName, ArrayList<String> indices, String... lrPrefixes ) {
        String lhsPrefix, rhsPrefix;
        // A missing or empty prefix array means both leaves use their own referenced names; a
        // non-null prefix gets a trailing dot so overlay() can treat every prefix component alike.
        if ( lrPrefixes == null || lrPrefixes.length <= 0 ) {
            lhsPrefix = "";
            rhsPrefix = "";
        } else {
            lhsPrefix = lrPrefixes[0] != null ? lrPrefixes[0] + "." : "";
            rhsPrefix = lrPrefixes.length > 1 && lrPrefixes[1] != null ? lrPrefixes[1] + "." : "";
        }
        boolean rc = false;
        Attributes lhsAttr = lhsSym.getAttributes();
        Attributes rhsAttr = rhsSym.getAttributes();
        if ( byName ) {
            // Two array members are paired only when their dimension counts and every bound are
            // integer literals that match exactly; a non-literal bound, a different count or
            // different bounds return false before any code is emitted.
            if ( lhsAttr.isArray() && rhsAttr.isArray() ) {
                if ( lhsAttr.getDimensions() != rhsAttr.getDimensions() ) {
                    return false;
                }
                for ( int i=0; i<lhsAttr.getDimensions(); i++ ) {
                    try {
                        int fromLHS = Integer.parseInt( lhsAttr.getLBound(i) );
                        int toLHS = Integer.parseInt( lhsAttr.getHBound(i) );
                        int fromRHS = Integer.parseInt( rhsAttr.getLBound(i) );
                        int toRHS = Integer.parseInt( rhsAttr.getHBound(i) );
                        if ( toLHS != toRHS || fromLHS != fromRHS ) {
                            return false;
                        }
                    } catch ( NumberFormatException e ) {
                        return false;
                    }
                }
                // The list is copied before this level's loop variables are appended, so siblings
                // visited later by the caller still see only the outer levels' variables.
                if ( indices == null ) {
                    indices = new ArrayList<>();
                } else {
                    indices = (ArrayList)indices.clone();
                }
                // Each dimension opens a loop named _doByName_<level>_<i>, i counted from zero,
                // whose variable is appended to indices; after the checks above, the larger lower
                // bound and the smaller upper bound are simply the shared bounds. One brace per
                // dimension closes them after the members.
                for ( int i=0; i<lhsAttr.getDimensions(); i++ ) {
                    String from;
                    String to;
                    try {
                        from = Math.max(Integer.parseInt(lhsAttr.getLBound(i)),Integer.parseInt(rhsAttr.getLBound(i)))+"";
                        to = Math.min(Integer.parseInt(lhsAttr.getHBound(i)),Integer.parseInt(rhsAttr.getHBound(i)))+"";
                    } catch ( NumberFormatException e ) {
                        return false;
                    }
                    String doVar = String.format("_doByName_%d_%d", lhsSym.getLevel(), i);
                    indices.add(doVar);
                    generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", doVar, from, to);
                }
                // Members pair up by equal name wherever they sit among the children; each pair
                // recurses with the extended indices, rc becomes true if any recursion stored
                // something, and members without a namesake are skipped.
                if ( lhsSym.isGroup() ) {
                    for ( Symbol lhsChild : lhsSym.getChildren() ) {
                        for ( Symbol rhsChild : rhsSym.getChildren() ) {
                            if ( lhsChild.getName().equals(rhsChild.getName()) ) {
                                if ( assignGroup(lhsChild, rhsChild, assignType, byName, indices, lrPrefixes) ) {
                                    rc = true;
                                }
                            }
                        }
                    }
                } else {
                    // e.g., grp1.comp1 = grp1.comp2;
                    Reference fromRef = new Reference(this);
                    // A scalar array pair is stored element by element: both sides become
                    // references subscripted by the loop variables, and the left's last .get(
                    // turns into a .set( whose first argument is the right element; if the
                    // references read "b.get(v)" and "a.get(v)", the statement is "b.set(a.get(v),
                    // v);".
                    fromRef.add(rhsSym);
                    fromRef.add(indices);

                    Reference toRef = new Reference(this);
                    toRef.add(lhsSym);
                    toRef.add(indices);
                    String assignStmt = toRef.toString();
                    int idx = assignStmt.lastIndexOf(".get(");

                    assignStmt = assignStmt.substring(0,idx) + ".set(" + fromRef.toString() + ", " + assignStmt.substring(idx+5);
                    generate("%n%1$s;", assignStmt);
                    rc = true;
                }
                for ( int i=0; i<lhsAttr.getDimensions(); i++ ) {
                    generate("%n}");
                }
            } else {
                // A non-array leaf, or a pair where only one side is an array, is stored directly
                // here; a group is recursed into in the else branch further below.
                if ( !lhsSym.isGroup() ) {
                    String lhsString;
                    String rhsString;
                    // Inside enclosing array loops the leaf is built as a subscripted reference,
                    // and with a prefix the prefix's own subscripts come first through the list
                    // form of overlay(). Without loops, the string form of overlay() swaps the
                    // leaf's leading components for the prefix.
                    if ( indices != null ) {
                        Reference ref = new Reference(this);
                        ref.add(lhsSym);
                        ref.add(lhsPrefix.isEmpty() ? indices : overlay(lhsPrefix, indices));
                        lhsString = ref.toString();
                        ref = new Reference(this);
                        ref.add(rhsSym);
                        ref.add(rhsPrefix.isEmpty() ? indices : overlay(rhsPrefix, indices));
                        rhsString = ref.toString();
                    } else {
                        lhsString = overlay(lhsPrefix, lhsSym.referencedName());
                        rhsString = overlay(rhsPrefix, rhsSym.referencedName());
                    }
                    // Walks up through enclosing groups to see whether the target lives inside a
                    // HANDLEPOINTER structure; such a member is later stored with an offset and
                    // length into that structure rather than through its own field.
                    boolean lhsIsMemberOfHandle = false;
                    Symbol topGroupSym = lhsSym;
                    if ( topGroupSym != null ) {
                        topGroupSym = topGroupSym.getParent();
                    }
                    while ( topGroupSym != null && topGroupSym.isGroup() ) {
                        if ( topGroupSym.getAttributes().isHandlePointer() ) {
                            lhsIsMemberOfHandle = true;
                            break;
                        }
                        topGroupSym = topGroupSym.getParent();
                    }
                    // The right text is converted from the right member's type to the left's
                    // before any compound operator is applied, so the operators below combine two
                    // values of the target's type.
                    rhsString = (String) convertObjFromTo(rhsString, rhsAttr.getFullType(), lhsAttr.getFullType(), false, rhsAttr, lhsAttr);
                    boolean useOperator = false;
                    // Boxed numeric and Boolean targets use Java operators directly through
                    // unboxing; any other type goes through its own methods (add, subtract and so
                    // on) in the switch below.
                    if ( assignType != AssignType.EQUALASSIGN ) {
                        switch (lhsAttr.getFullType()) {
                            case "Integer":
                            case "Long":
                            case "Short":
                            case "Byte":
                            case "Float":
                            case "Double":
                            case "Boolean":
                                useOperator = true;
                                break;
                            default:
                                useOperator = false;
                                break;
                        }
                    }
                    // Decimal arithmetic reads the inherited targetType when one is set, else the
                    // member's own attributes; precision and scale stay 0 when the target isn't
                    // decimal, and the decimal forms aren't chosen then.
                    boolean packedDecimal = targetType == null ? lhsAttr.isDecimal() : targetType.isDecimal();
                    int decimalPrecision = 0, decimalScaling = 0;
                    if ( packedDecimal ) {
                        decimalPrecision = targetType == null ? lhsAttr.decimalPrecision() : targetType.decimalPrecision();
                        decimalScaling = targetType == null ? lhsAttr.decimalScaling() : targetType.decimalScaling();
                    }
                    // For ADDASSIGN on a decimal target of precision 7 and scale 2, the value
                    // becomes "x.add(v,new
                    // java.math.MathContext(7,java.math.RoundingMode.DOWN)).setScale(2,java.math.RoundingMode.DOWN)",
                    // so the result is truncated rather than rounded to the target's digits.
                    // DIVASSIGN instead passes the scale straight to divide, and EXPASSIGN turns
                    // the exponent into an int with intValue().
                    switch ( assignType ) {
                        case ADDASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " + " + rhsString;
                            } else if ( packedDecimal ) {
                                rhsString = lhsString + ".add(" + rhsString + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                            } else {
                                rhsString = lhsString + ".add(" + rhsString + ")";
                            }
                            break;
                        case SUBASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " - " + rhsString;
                            } else if ( packedDecimal ) {
                                rhsString = lhsString + ".subtract(" + rhsString + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                            } else {
                                rhsString = lhsString + ".subtract(" + rhsString + ")";
                            }
                            break;
                        case MULASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " * " + rhsString;
                            } else if ( packedDecimal ) {
                                rhsString = lhsString + ".multiply(" + rhsString + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                            } else {
                                rhsString = lhsString + ".multiply(" + rhsString + ")";
                            }
                            break;
                        case DIVASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " / " + rhsString;
                            } else if ( packedDecimal ) {
                                rhsString = lhsString + ".divide(" + rhsString + "," + decimalScaling + ",java.math.RoundingMode.DOWN)";
                            } else {
                                rhsString = lhsString + ".divide(" + rhsString + ")";
                            }
                            break;
                        case EXPASSIGN:
                            if ( useOperator ) {
                                rhsString = "Math.pow("+lhsString + ", " + rhsString+")";
                            } else if ( packedDecimal ) {
                                rhsString = lhsString + ".pow("+rhsString+".intValue(),new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN))";
                            } else {
                                rhsString = lhsString + ".pow("+rhsString+".intValue())";
                            }
                            break;
                        // OR and AND have no decimal variant: a boxed target uses || and &&,
                        // anything else its or and and methods.
                        case ORASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " || " + rhsString;
                            } else {
                                rhsString = lhsString + ".or(" + rhsString + ")";
                            }
                            break;
                        case ANDASSIGN:
                            if ( useOperator ) {
                                rhsString = lhsString + " && " + rhsString;
                            } else {
                                rhsString = lhsString + ".and(" + rhsString + ")";
                            }
                            break;
                    }
                    // For a pointer target every .ref() is removed from the right text, so the
                    // pointer object itself is stored rather than the value it refers to.
                    if ( lhsAttr.isPointer() ) {
                        rhsString = rhsString.replace(".ref()","");
                    }
                    // A member whose class is nested in a qualifier needs qualified creation and
                    // casts: "(new C" becomes "(q.new C" and "(C)" becomes "(Q.C)", Q being the
                    // qualifier with Utils.Cap applied.
                    if ( lhsSym.getQualifier() != null && lhsSym.className() != null) {
                        rhsString = rhsString.replace("(new " + lhsSym.className(), "(" + lhsSym.getQualifier() + ".new " + lhsSym.className());
                        String cast = "(" + lhsSym.className() + ")";
                        if ( rhsString.indexOf(cast) >= 0 ) {
                            rhsString = rhsString.replace(cast, "(" + Utils.Cap(lhsSym.getQualifier()) + "." + lhsSym.className() + ")");
                        }
                    }
                    // Between two PICTURE members with the same picture, the right's leading
                    // Picture.valueOf call is replaced so the value is built through the target;
                    // 20 covers the 18 characters of the fixed start plus the closing quote and
                    // the comma. With picture 99, (Picture.valueOf("99",x)) becomes
                    // (lhs.valueOf(x)).
                    if ( lhsAttr.isPicture() && rhsAttr.isPicture() ) {
                        if ( rhsString.startsWith("(Picture.valueOf(\"" + lhsAttr.getPicture() + "\"") ) {
                            rhsString = "(" + lhsString + ".valueOf(" + rhsString.substring(20+lhsAttr.getPicture().length());
                        }
                    }
                    // Java's numeric promotion turns Short and Byte arithmetic into int, so a
                    // parenthesized right side of the same type as the target is cast back with
                    // castTo; Long and Float get the same treatment. A value already built by new,
                    // EPLIConversion.to... or valueOf of the target type, and a constant, are left
                    // alone.
                    if ( rhsString.charAt(0) == '('
                            && !rhsString.startsWith("(new " + lhsAttr.getJavaType())
                            && !rhsString.startsWith("(EPLIConversion.to" + lhsAttr.getJavaType())
                            && !rhsString.startsWith("(" + lhsAttr.getJavaType() + ".valueOf(")
                            && !isConstant(rhsString)
                            && lhsAttr.getJavaType().equals(rhsAttr.getJavaType())
                            && (lhsAttr.getJavaType().equals("Short") || lhsAttr.getJavaType().equals("Byte") || lhsAttr.getJavaType().equals("Long") || lhsAttr.getJavaType().equals("Float")) ) {
                        rhsString = castTo(lhsAttr.getJavaType(), rhsString);
                    }
                    // The store form follows the target's kind, checked in this order: an array
                    // element becomes a .set(value, subscripts) call; a whole array, a held value
                    // (handle, redefined, BASED, BYADDR, input-only or output-only) or a member of
                    // a handle goes through assign; two non-groups get '='; a group on either side
                    // otherwise reports 310 and returns false.
                    if ( lhsAttr.isArrayElement() ) {
                        int lastGet = lhsString.lastIndexOf(".get(");
                        if ( lastGet > 0 ) {
                            String arrSet = lhsString.substring(0, lastGet) + ".set(" + rhsString + "," + lhsString.substring(lastGet + 5);
                            generate("%n%1$s;", arrSet);
                            rc = true;
                        } else {
                            EPLI.Assert(false);
                        }
                    } else if ( lhsAttr.isArray() ) {
                        generate("%n%1$s.assign(%2$s);", lhsString, rhsString);
                        rc = true;
                    } else if ( lhsAttr.isHandlePointer() || lhsAttr.isRedefined() || lhsIsMemberOfHandle || lhsAttr.isBased() || lhsAttr.isByAddr() || lhsAttr.isInOnly() || lhsAttr.isOutOnly() ) {
                        // A held value's text ends in .ref(), and assign is called on the holder
                        // before it. A member of a handle is instead written at its group offset
                        // for its size, with the member's own text appended as a trailing Java
                        // comment.
                        int idx = lhsString.lastIndexOf(".ref()");
                        if ( idx > 0 ) {
                            if ( lhsIsMemberOfHandle ) {
                                int off = lhsSym.getGroupOffset();
                                int len = lhsSym.getSize();
                                generate("%n%1$s.assign(%2$s, %3$s, %4$s); // %5$s", lhsString.substring(0, idx), off, len, rhsString, lhsString);
                                rc = true;
                            } else {
                                generate("%n%1$s.assign(%2$s);", lhsString.substring(0, idx), rhsString);
                                rc = true;
                            }
                        } else {
                            generate("%n%1$s.assign(%2$s);", lhsString, rhsString);
                            rc = true;
                        }
                    } else if ( !lhsAttr.isGroup() && !rhsAttr.isGroup() ) {
                        generate("%n%1$s = %2$s;", lhsString, rhsString);
                        rc = true;
                    } else {
                        ErrorHandler.Error(8, null, 310, rhsAttr.getJavaType(), lhsAttr.getJavaType());
                    }
                } else {
                    // A non-array group recurses into namesake children; unlike the array branch,
                    // the first right child with the same name ends the search for that left
                    // member. A right member without children gives no pairs.
                    for ( Symbol lhsChild : lhsSym.getChildren() ) {
                        if ( rhsSym.getChildren() != null )
                        {
                            for ( Symbol rhsChild : rhsSym.getChildren() ) {
                                if ( lhsChild.getName().equals(rhsChild.getName()) ) {
                                    if ( assignGroup(lhsChild, rhsChild, assignType, byName, indices, lrPrefixes) ) {
                                        rc = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if ( lhsAttr.isGroup() && rhsAttr.isGroup() && lhsAttr.getFullType().equals(rhsAttr.getFullType()) && EPLICompiler.is(EPLICompiler.MODES.STYLE,"ENCAPSULATION") ) {
            // Without BY NAME, two structures of the same full type are copied with set when the
            // ENCAPSULATION style is active; every other pair calls assign on the left with the
            // right reference.
            generate("%n%1$s.set(%2$s);", lhsSym.referencedName(), rhsSym.referencedName() );
            rc = true;
        } else {
            generate("%n%1$s.assign(%2$s);", lhsSym.referencedName(), rhsSym.referencedName());
            rc = true;
        }
        return rc;
    }

    /**
     * Stores into a pseudo-variable, whose left reference text holds a %rhs placeholder for the
     * right value. For a held target, "x.ref() = v" is rewritten as "x.assign(v)"; the result is
     * emitted as one statement unless the target is a builtin.
     */
    private void assignRef( AssignType assignType, Reference leftRef, ExprResult rightER, boolean byName ) {
        String rightERstr = rightER.value.toString();
        String leftAndRight = leftRef.toString().replace("%rhs",rightERstr);
        Attributes larAttr = leftRef.lastSymbol().getAttributes();
        if ( larAttr.isProcedure() && larAttr.isFunction() ) {
            larAttr = larAttr.getReturns();
        }
        if ( leftAndRight.indexOf(".ref() = ") > 0 && (larAttr.isBased() || larAttr.isByAddr() || larAttr.isInOut() || larAttr.isOutOnly() || larAttr.isHandlePointer() || larAttr.isRedefined()) ) {
            leftAndRight = leftAndRight.replace(".ref() = ", ".assign(") + ")";
        }
        // A builtin's target (SUBSTR of a held variable or of an array element) is stored as a plain target is.
        int eq = leftAndRight.indexOf(" = ");
        // The text is split at its first " = " into target and value for generateStore, so a
        // builtin's element target becomes a set call and a held one an assign.
        if ( larAttr.isBuiltin() && eq > 0 ) {
            generateStore(leftAndRight.substring(0, eq), leftAndRight.substring(eq + 3));
        } else {
            generate("%n%1$s;", leftAndRight);
        }
    }

    /**
     * Stores into a target whose reference text ends in .ref(), meaning its value sits in a
     * holder. For pointer, BASED, BYADDR, INOUT, output-only, handle, redefined and wrappered
     * targets, a null right side makes a fresh holder, an ADDR result is stored into the holder
     * variable itself, another pointer's referent is copied with assign, and any other value is
     * converted to the target's type, combined with any compound operator, and passed to assign.
     */
    private void assignRef2( AssignType assignType, Reference leftRef, ExprResult rightER, boolean byName ) {
        String left = null;
        String leftRefStr = leftRef.toString();
        Attributes larAttr = leftRef.lastSymbol().getAttributes();
        if ( larAttr.isProcedure() && larAttr.isFunction() ) {
            larAttr = larAttr.getReturns();
        }
        int endsWithDotRefPosn = leftRefStr.lastIndexOf(".ref()");
        // Only a .ref() at the very end counts: "p.ref()" has it at length minus 6, while
        // "p.ref().x" gives -1 here and the text is emitted as written.
        if ( endsWithDotRefPosn != leftRefStr.length()-6 ) endsWithDotRefPosn = -1;
        if ( endsWithDotRefPosn > 0 && (larAttr.isPointer() || larAttr.isBased() || larAttr.isByAddr() || larAttr.isInOut() || larAttr.isOutOnly() || larAttr.isHandlePointer() || larAttr.isRedefined() || larAttr.isWrappered()) ) {
            String rightERstr = rightER.value.toString();
            // A null right side, as the null Pointer or the literal null, replaces the holder with
            // a new empty object of the target's Java type rather than storing through it.
            if ( rightERstr.equals("new Pointer<Object>(null)") || rightERstr.equals("null") ) {
                left = leftRefStr.substring(0, endsWithDotRefPosn) + " = new " + larAttr.getJavaType() + "()";
            } else if ( rightERstr.contains("Builtin.ADDR") ) {
                // The eight characters of "Pointer<" and the final ">" are cut off to leave the
                // pointee type, e.g. "Pointer<Document>" yields "Document", which fills the ADDR
                // result's %cls placeholder.
                String baseType = larAttr.getJavaType(); // LHS is a pointer e.g., Pointer<Document>
                baseType = baseType.substring(8,baseType.length()-1);
                left = leftRefStr.substring(0, endsWithDotRefPosn) + " = " + rightERstr.replace("%cls", baseType);
            } else if ( rightER.attr.isPointer() ) {
                // A ".ref()" ending the right side is dropped (a pointer parameter has none), and the pointer
                // value is read with refNoNullCheck.
                left = leftRefStr.substring(0, endsWithDotRefPosn) + ".assign(" + (rightERstr.endsWith(".ref()") ? rightERstr.substring(0, rightERstr.length()-6) : rightERstr) + ".refNoNullCheck())";
            } else {
                String value = convertObjFromTo(rightER.value, rightER.attr, larAttr).toString();
                // assign takes the value, not a new Pointer to it
                String wrap = "new " + larAttr.getFullType() + "(";
                // Conversion may wrap the value as "new T(...)" for the target's full type; assign
                // wants the bare value, so a wrapper at position 0 or just inside one parenthesis
                // is peeled off unless the right text already had it. With T Integer, "new
                // Integer(x)" and "(new Integer(x))" both become "x".
                int at = value.indexOf(wrap);
                if ( at >= 0 && at <= 1 && !rightERstr.contains(wrap) ) value = value.substring(at + wrap.length(), value.length() - 1 - at);
                // a compound assignment (+=, -=, ...) applies its operator to the target's value, as assignER does
                if ( assignType != AssignType.EQUALASSIGN ) {
                    String type = larAttr.getBaseType();
                    // Both arrays follow the AssignType order; EQUALASSIGN's entries are not read
                    // since this branch skips it, and EXPASSIGN's null operator selects the
                    // Math.pow or pow forms below.
                    String oper = new String[] {null, " + ", " - ", " * ", " / ", null, " || ", " && "}[assignType.ordinal()];
                    String method = new String[] {null, "add", "subtract", "multiply", "divide", "pow", "or", "and"}[assignType.ordinal()];
                    // A boxed numeric or Boolean base type computes with Java operators on the
                    // target's current value and boxes the result again with valueOf after
                    // castTo's cast; exponentiation goes through Math.pow.
                    if ( type.matches("Integer|Long|Short|Byte|Float|Double|Boolean") )
                        value = type + ".valueOf(" + castTo(type, null) + "(" + (oper == null ? "Math.pow(" + leftRefStr + ", " + value + ")" : leftRefStr + oper + value) + "))";
                    else if ( larAttr.isDecimal() ) {
                        // Decimal targets truncate as assignGroup's forms do: precision and scale
                        // from the target, RoundingMode.DOWN, and divide taking the scale
                        // directly. Any other type calls its method, with the exponent of pow
                        // reduced to an int.
                        String mc = "new java.math.MathContext(" + larAttr.decimalPrecision() + ",java.math.RoundingMode.DOWN)", scale = larAttr.decimalScaling() + ",java.math.RoundingMode.DOWN";
                        value = assignType == AssignType.DIVASSIGN ? leftRefStr + ".divide(" + value + "," + scale + ")"
                                : oper == null ? leftRefStr + ".pow(" + value + ".intValue()," + mc + ")"
                                : leftRefStr + "." + method + "(" + value + "," + mc + ").setScale(" + scale + ")";
                    } else
                        value = leftRefStr + "." + method + "(" + value + (oper == null ? ".intValue()" : "") + ")";
                }
                left = leftRefStr.substring(0, endsWithDotRefPosn) + ".assign(" + value + ")";
            }
            // a pointer that an internal procedure uses stays one object (Java captures it) and takes the new value
            if ( larAttr.isPointer() && larAttr.getMisc("NESTEDUSE") != null && left.contains(" = ") )
                left = left.replaceFirst(" = ", ".assign(") + ")";
        } else {
            left = leftRefStr;
        }
        generate("%n%1$s;", left);
    }

    /**
     * Generates a store of an arbitrary expression into an evaluated target. The target's
     * attributes, stripped of HANDLEPOINTER, REDEFINED and BYADDR, become targetType while the
     * right side is visited, and local flags remember what was stripped and whether a handle
     * encloses the target. Whole arrays assigned from anything but an equal-typed array are
     * expanded into element loops; everything else builds the right text, applies any compound
     * operator, and emits one store picked by the target's kind.
     */
    private void assignER( AssignType assignType, ExprResult leftER, PLI.ExpressionContext rightEC, boolean byName ) {
        boolean lhsIsHandle = false;
        boolean lhsIsMemberOfHandle = false;
        boolean lhsIsRedefined = false;
        String leftERstr =  leftER.value.toString();
        targetType = new Attributes(leftER.attr);
        // Held-storage attributes are taken off targetType so the right side is visited against
        // the plain value type; the local flags keep them for choosing the store form below.
        if ( !targetType.isHandlePointer() ) {
            Symbol topGroupSym = leftER.symbol;
            if ( topGroupSym != null ) {
                topGroupSym = topGroupSym.getParent();
            }
            while ( topGroupSym != null && topGroupSym.isGroup() ) {
                if ( topGroupSym.getAttributes().isHandlePointer() ) {
                    lhsIsMemberOfHandle = true;
                    break;
                }
                topGroupSym = topGroupSym.getParent();
            }
        } else {
            lhsIsHandle = true;
            targetType.removeAttribute("HANDLEPOINTER");
        }
        if ( targetType.isRedefined() ) {
            lhsIsRedefined = true;
            targetType.removeAttribute("REDEFINED");
        }
        if ( targetType.isByAddr() ) {
            targetType.removeAttribute("BYADDR");
        }
        boolean useOperator = false;
        // Compound assignment to a boxed numeric or Boolean target uses Java operators, and
        // targetType is marked primitive before the right side is visited.
        if ( assignType != AssignType.EQUALASSIGN ) {
            switch (targetType.getFullType()) {
                case "Integer":
                case "Long":
                case "Short":
                case "Byte":
                case "Float":
                case "Double":
                case "Boolean":
                    useOperator = true;
                    targetType.setPrimitive();
                    break;
                default:
                    useOperator = false;
                    break;
            }
        }
        boolean removeDotRef = false;
        // For a pointer target the pointee type (the full type without "Pointer<" and ">") is
        // handed to Builtin.SetAddrSubjectType while the right side is visited and cleared
        // afterwards; the whole-array path excludes pointers, so it needs no clearing. A trailing
        // .ref() is dropped from the left so the pointer object itself is stored, and removeDotRef
        // makes the right side drop its .ref() as well.
        if ( targetType.isPointer() ) {
            String fullType = targetType.getFullType();
            Builtin.SetAddrSubjectType(fullType.substring(8,fullType.length()-1));
            if (  (leftER.value instanceof String || leftER.value instanceof Reference) && leftERstr.endsWith(".ref()") ) {
                leftER.value = leftERstr.substring(0, leftERstr.length()-6);
                removeDotRef = true;
            }
        }

        LHSPLIName = leftER.symbol.pliName();
        // A whole array is an unsubscripted, non-structure array target with '='. To choose how to
        // store it, the right side is peeled down single-child nodes to see whether it is just a
        // reference; only then is it visited here.
        boolean wholeArray = assignType == AssignType.EQUALASSIGN && leftER.attr.isArray() && !leftER.attr.isGroup() && !leftER.attr.isArrayElement() && !targetType.isPointer();
        ParseTree bare = rightEC;
        while ( bare.getChildCount() == 1 && !(bare instanceof PLI.ReferenceContext) ) bare = bare.getChild(0);
        Object bareRef = wholeArray && bare instanceof PLI.ReferenceContext ? visit(bare) : null;
        if ( wholeArray && bare instanceof PLI.ReferenceContext && bareRef == null ) return; // its message is out
        // An array reference of the same Java type is assigned whole further below; any other
        // right side (an expression, a scalar, a different element type) is evaluated per element.
        // For a one-dimensional A at level 1, "A = B + 1" yields a loop on _doVar_1_1 from A's
        // run-time lower to upper bound around "A.set(<element value>, _doVar_1_1);".
        if ( wholeArray && !(bareRef instanceof Reference && ((Reference) bareRef).attributes().isArray() && leftER.attr.getJavaType().equals(((Reference) bareRef).attributes().getJavaType())) ) {
            // an array is assigned element by element: each whole array on the right is subscripted too
            List<String> doVars = new ArrayList<String>();
            for ( int j=0; j<leftER.attr.getDimensions(); j++ ) {
                doVars.add("_doVar_" + leftER.symbol.getLevel() + "_" + (j+1));
                generate("%nfor (int %1$s=%2$s.getLBound(%3$d); %1$s<=%2$s.getHBound(%3$d); %1$s++) {", doVars.get(j), leftERstr, j+1);
            }
            // While the right side is visited, targetType is the element's attributes and
            // elementwise lists the loop variables; both are cleared right after, and a right side
            // that fails to visit still gets its loops closed, with no store inside.
            targetType = leftER.attr.baseAttributes();
            elementwise = doVars;
            ExprResult rightER = (ExprResult) visit(rightEC);
            elementwise = null;
            if ( rightER != null )
                generate("%n%1$s.set(%2$s, %3$s);", leftERstr, rightER.value, String.join(", ", doVars));
            for ( int j=0; j<doVars.size(); j++ )
                generate("%n}");
            targetType = null;
            return;
        }
        ExprResult rightER = (ExprResult) visit(rightEC);
        if ( targetType.isPointer() ) {
            Builtin.SetAddrSubjectType(null);
        }
        // A failed right side ends the statement without code.
        if (rightER == null) {
            return;
        }
        String rightERstr = rightER.value.toString();
        // Every .ref() in the right text is removed, matching the left side's dropped .ref() so
        // both sides name pointer objects.
        if ( removeDotRef ) {
            rightERstr = rightERstr.replace(".ref()","");
        }
        // qualify inner class creation and casts with the enclosing class
        if ( leftER.symbol != null && leftER.symbol.getQualifier() != null && leftER.symbol.className() != null) {
            rightERstr = rightERstr.replace("(new " + leftER.symbol.className(), "(" + leftER.symbol.getQualifier() + ".new " + leftER.symbol.className());
            String cast = "(" + leftER.symbol.className() + ")";
            if ( rightERstr.indexOf(cast) >= 0 ) {
                rightERstr = rightERstr.replace(cast, "(" + Utils.Cap(leftER.symbol.getQualifier()) + "." + leftER.symbol.className() + ")");
            }
        }
        if ( leftER.attr.isPicture() && rightER.attr.isPicture() && rightERstr.startsWith("(Picture.valueOf(\"" + leftER.attr.getPicture() + "\"") ) {
            rightERstr = "(" + leftER.value + ".valueOf(" + rightERstr.substring(20+leftER.attr.getPicture().length());
        }
        // A BitN is mutable: the target gets a copy of a bit variable's value, not the variable itself.
        if ( bare instanceof PLI.ReferenceContext && "BitN".equals(targetType.getJavaType()) && "BitN".equals(rightER.javaType) && !rightERstr.startsWith("EPLIConversion.toBitN(") ) {
            rightERstr = "EPLIConversion.toBitN(" + rightERstr + ")";
        }
        // A left text holding %rhs is a pseudo-variable call: with '=', the right text replaces
        // the placeholder and "()" follows; a compound operator on it reports 371.
        if ( leftERstr.indexOf("%rhs") > 0 ) {
            if ( assignType == AssignType.EQUALASSIGN ) {
                generate("%n%1$s();", leftERstr.replaceAll("%rhs",rightERstr));
            } else {
                ErrorHandler.Error(8, rightEC.getStart(), 371);
            }
            return;
        }
        String partial;
        // For operator targets, partial opens "T.valueOf(" plus castTo's primitive cast and the
        // cast left value; each operator case adds the operator and the cast right value and
        // closes the two open parentheses, so the boxed result has the target's type.
        if ( useOperator ) {
            partial = leftER.javaType + ".valueOf(" + castTo(leftER.javaType, null) + "(" + castTo(leftER.javaType, leftER.value);
        } else {
            partial = leftERstr;
        }
        boolean packedDecimal = targetType == null ? leftER.attr.isDecimal() : targetType.isDecimal();
        int decimalPrecision = 0, decimalScaling = 0;
        if ( packedDecimal ) {
            decimalPrecision = targetType == null ? leftER.attr.decimalPrecision() : targetType.decimalPrecision();
            decimalScaling = targetType == null ? leftER.attr.decimalScaling() : targetType.decimalScaling();
        }
        switch ( assignType ) {
            case ADDASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " + " + castTo(leftER.javaType, rightERstr) + "))";
                } else if ( packedDecimal ) {
                    rightERstr = partial + ".add(" + rightERstr + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                } else {
                    rightERstr = partial + ".add(" + rightERstr + ")";
                }
                break;
            case SUBASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " - " + castTo(leftER.javaType, rightERstr) + "))";
                } else if ( packedDecimal ) {
                    rightERstr = partial + ".subtract(" + rightERstr + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                } else {
                    rightERstr = partial + ".subtract(" + rightERstr + ")";
                }
                break;
            case MULASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " * " + castTo(leftER.javaType, rightERstr) + "))";
                } else if ( packedDecimal ) {
                    rightERstr = partial + ".multiply(" + rightERstr + ",new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN)";
                } else {
                    rightERstr = partial + ".multiply(" + rightERstr + ")";
                }
                break;
            case DIVASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " / " + castTo(leftER.javaType, rightERstr) + "))";
                } else if ( packedDecimal ) {
                    rightERstr = partial + ".divide(" + rightERstr + "," + decimalScaling + ",java.math.RoundingMode.DOWN)";
                } else {
                    rightERstr = partial + ".divide(" + rightERstr + ")";
                }
                break;
            // Exponentiation on an operator target is built from the left text directly, not from
            // partial, wrapping Math.pow in the same valueOf and cast.
            case EXPASSIGN:
                if ( useOperator ) {
                    rightERstr = leftER.javaType + ".valueOf(" + castTo(leftER.javaType, null) + "(Math.pow(" + leftERstr + ", " + castTo(leftER.javaType, rightERstr) + ")))";
                } else if ( packedDecimal ) {
                    rightERstr = partial + ".pow(" + rightERstr +".intValue(),new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN))";
                } else {
                    rightERstr = partial + ".pow(" + rightERstr +".intValue())";
                }
                break;
            case ORASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " || " + castTo(leftER.javaType, rightERstr) + "))";
                } else {
                    rightERstr = partial + ".or(" + rightERstr + ")";
                }
                break;
            case ANDASSIGN:
                if ( useOperator ) {
                    rightERstr = partial + " && " + castTo(leftER.javaType, rightERstr) + "))";
                } else {
                    rightERstr = partial + ".and(" + rightERstr + ")";
                }
                break;
        }
        // The same narrowing cast as for structure members: a parenthesized Short, Byte, Long or
        // Float right side of the target's type is cast back, unless it is a constant or already
        // converted.
        if ( rightERstr.charAt(0) == '('
                && !rightERstr.startsWith("(new " + leftER.javaType)
                && !rightERstr.startsWith("(EPLIConversion.to" + leftER.javaType)
                && !rightERstr.startsWith("(" + leftER.javaType+".valueOf(")
                && !rightER.isConstant()
                && leftER.javaType.equals(rightER.javaType)
                && (leftER.javaType.equals("Short") || leftER.javaType.equals("Byte") || leftER.javaType.equals("Long") || leftER.javaType.equals("Float")) ) {
            rightERstr = castTo(leftER.javaType, rightERstr);
        }
        if ( leftER.attr.isControlled() && leftERstr.endsWith(".peek()") ) {
            // a CONTROLLED variable's current generation is the top of its Stack
            generate("%n%1$s.set(%1$s.size()-1, %2$s);", leftERstr.substring(0, leftERstr.length()-7), rightERstr);
        } else if ( !leftER.attr.isArrayElement() && !leftER.attr.isArray() ) {
            // Scalar and structure targets: two structures are copied member by member for BY NAME
            // (reporting 390 when no store results) or with assign otherwise, and a scalar into a
            // structure also uses assign.
            if ( leftER.attr.isGroup() && rightER.attr.isGroup() ) {
                if ( byName ) {
                    if ( !assignGroup(leftER.symbol, rightER.symbol, assignType, byName, null) ) {
                        ErrorHandler.Error(4, rightEC.getStart(), 390, leftER.symbol.pliName(), rightER.symbol.pliName());
                    }
                } else {
                    generate("%n%1$s.assign(%2$s);", leftERstr, rightERstr);
                }
            } else if ( leftER.attr.isGroup() && !rightER.attr.isGroup() ) {
                generate("%n%1$s.assign(%2$s);", leftERstr, rightERstr);
            } else if ( lhsIsHandle || lhsIsRedefined || lhsIsMemberOfHandle || leftER.attr.isBased() || leftER.attr.isByAddr() || leftER.attr.isInOnly() || leftER.attr.isOutOnly() ) {
                // A held target is written through its holder: parentheses and casts are stripped,
                // and when the text ends in .ref() assign is called on what precedes it.
                String lhsString = deCast(deParen(leftERstr));
                int idx = lhsString.lastIndexOf(".ref()");
                if ( idx > 0 ) {
                    String lhsPartial = lhsString.substring(0, idx);
                    // For plain "=", a right value that is neither text nor a reference (a literal)
                    // is converted from its text form to the target type.
                    if ( assignType == AssignType.EQUALASSIGN && !(rightER.value instanceof String) && !(rightER.value instanceof Reference) ) {
                        rightERstr = (String) convertObjFromTo(rightER.value.toString(), "String", targetType.getFullType(), false, rightER.attr, targetType);
                    }
                    // A handle member is written at its byte offset with its size, the offset from
                    // getArrayOffset covering a subscripted array, and the member text is also
                    // assigned the value in a second statement.
                    if (lhsIsMemberOfHandle) {
                        String off = getArrayOffset(leftER);
                        int len = leftER.symbol.getSize();
                        generate("%n%1$s.assign(%2$s, %3$s, %4$s); // %5$s", lhsPartial, off, len, rightERstr, lhsString);
                        generate("%n%1$s = %2$s;", lhsString, rightERstr);
                    } else {
                        generate("%n%1$s.assign(%2$s);", lhsPartial, rightERstr);
                    }
                } else if ( leftER.symbol.getAttributes().isWrappered() ) {
                    // A wrappered target without .ref() takes assign on its own text; any other
                    // held target is assigned with '='.
                    generate("%n%1$s.assign(%2$s);", lhsString, rightERstr);
                } else {
                    generate("%n%1$s = %2$s;", lhsString, rightERstr);
                }
            } else if ( !leftER.attr.isGroup() && (rightER.attr == null || !rightER.attr.isGroup()) ) {
                // A scalar target with '*' subscripts stores into every selected element through
                // assignAllArrayElement, element to element when the right side also has '*', else
                // one value into all; any other scalar gets '='.
                if ( leftER.value instanceof Reference ) {
                    if ( ((Reference)leftER.value).hasAll() ) {
                        if ( rightER.value instanceof Reference && ((Reference)rightER.value).hasAll() ) {
                            assignAllArrayElement( (Reference) leftER.value, (Reference) rightER.value );
                        } else {
                            assignAllArrayElement( (Reference) leftER.value, rightERstr );
                        }
                    } else {
                        generate("%n%1$s = %2$s;", leftERstr, rightERstr);
                    }
                } else {
                    generate("%n%1$s = %2$s;", leftERstr, rightERstr);
                }
            } else {
                ErrorHandler.Error(8, rightEC.getStart(), 310, rightER.javaType, leftER.javaType);
            }
        } else if ( leftER.attr.isGroup() && rightER.attr.isGroup() ) {
            // Structure arrays and their elements assigned BY NAME: a whole structure array needs
            // a right array of the same rank (else 390) and loops over the overlap of the two
            // arrays' bounds in each dimension, then recurses into namesake members with both
            // outer texts as prefixes. Bounds 1:10 and 3:8 give a loop from 3 to 8; non-literal
            // bounds are compared at run time with Math.max and Math.min on intValue().
            if ( byName ) {
                ArrayList<String> indices;
                if ( leftER.attr.isArray() ) {
                    if ( !rightER.attr.isArray() || leftER.attr.getDimensions() != rightER.attr.getDimensions() ) {
                        ErrorHandler.Error(4, rightEC.getStart(), 390, leftER.symbol.pliName(), rightER.symbol.pliName());
                        return;
                    } else {
                        indices = new ArrayList<>();
                        for ( int i=0; i<leftER.attr.getDimensions(); i++ ) {
                            String from;
                            String to;
                            try {
                                from = Math.max( Integer.parseInt( leftER.attr.getLBound(i) ), Integer.parseInt( rightER.attr.getLBound(i) ) )+"";
                                to = Math.min( Integer.parseInt( leftER.attr.getHBound(i) ), Integer.parseInt( rightER.attr.getHBound(i) ) )+"";
                            } catch ( NumberFormatException e ) {
                                from = "Math.max(" + leftER.attr.getLBound(i) + ".intValue()," + rightER.attr.getLBound(i) + ".intValue())";
                                to = "Math.min(" + leftER.attr.getHBound(i) + ".intValue()," + rightER.attr.getHBound(i) + ".intValue())";
                            }
                            String doVar = String.format("_doByName_%d_%d", leftER.symbol.getLevel(), i);
                            indices.add(doVar);
                            generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", doVar, from, to);
                        }
                    }
                } else {
                    indices = null;
                }
                // Each failing pair reports 390 on its own, and a final 390 follows when no pair
                // stored anything, so a structure with no common names is always reported.
                boolean warnIfNothingAssigned = true;
                for ( Symbol leftChild : leftER.symbol.getChildren() ) {
                    for ( Symbol rightChild : rightER.symbol.getChildren() ) {
                        if ( leftChild.getName().equals(rightChild.getName()) ) {
                            if ( !assignGroup(leftChild, rightChild, assignType, byName, indices, leftERstr, rightERstr) )
                                ErrorHandler.Error(4, rightEC.getStart(), 390, leftER.symbol.pliName(), rightER.symbol.pliName());
                            else
                                warnIfNothingAssigned = false;
                        }
                    }
                }
                if ( warnIfNothingAssigned ) {
                    ErrorHandler.Error(4, rightEC.getStart(), 390, leftER.symbol.pliName(), rightER.symbol.pliName());
                }
                // The loops close innermost first, each brace tagged with its loop variable.
                if ( indices != null ) {
                    for ( int i=leftER.attr.getDimensions()-1; i>=0; i-- ) {
                        generate("%n} // of %1$s", indices.get(i));
                    }
                }
            } else {
                generate("%n%1$s.assign(%2$s);", leftERstr, rightERstr);
            }
        } else if ( leftER.attr.isArrayElement() ) {
            // An element of a structure array is assigned in place with assign; a scalar element's
            // last .get( becomes .set(value, ...), so "a.get(i)" with value v becomes
            // "a.set(v,i)".
            int lastGet = leftERstr.lastIndexOf(".get(");
            if ( leftER.attr.isGroup() ) {
                // a structure element is assigned in place, as a structure is
                generate("%n%1$s.assign(%2$s);", leftERstr, rightERstr);
            } else if ( lastGet > 0 ) {
                String arrSet = leftERstr.substring(0, lastGet) + ".set(" + rightERstr + "," + leftERstr.substring(lastGet + 5);
                // an element of a BASED array is set in the overlay's copy, which is written back to the storage
                if ( leftER.symbol.getAttributes().isHandlePointer() && leftERstr.substring(0, lastGet).endsWith(".ref()") )
                    arrSet = leftERstr.substring(0, lastGet - 6) + ".assign(" + arrSet + ")";
                generate("%n%1$s;", arrSet);
            } else {
                EPLI.Assert(false);
            }
        } else if ( leftER.attr.isArray() ) {
            generate("%n%1$s.assign(%2$s);", leftERstr, rightERstr);
        }
        targetType = null;
    }

    /**
     * The member's byte offset in a handle: its group offset, plus the element's offset for a
     * subscripted array (a Java expression when the subscript is not a constant).
     */
    private String getArrayOffset(ExprResult leftER) {
        // Without a Reference value, or with no array among its symbols, the member's group offset
        // is returned as is.
        int goff = leftER.symbol.getGroupOffset();
        if (leftER.value instanceof Reference) {
            Reference refsym = (Reference) leftER.value;
            Symbol arrsym = null;
            int at = -1;
            // Scans from the last symbol backwards, so the array nearest the member supplies the
            // subscript.
            for (int i = refsym.symbols.size() - 1; i >= 0; i--) {
                if (refsym.symbols.get(i).getAttributes().isArray()) {
                    arrsym = refsym.symbols.get(i);
                    at = i;
                    break;
                }
            }
            if (arrsym != null) {
                Attributes arrsymattr = arrsym.getAttributes();
                if (refsym.indices.get(at).size() >= 1 && arrsymattr.getDimensions() == 1 && refsym.indices.get(at).get(0).value != null) {
                    try {
                        Object sub = refsym.indices.get(at).get(0).value;
                        int lbound = Integer.parseInt(arrsymattr.getLBound(0));
                        int hbound = Integer.parseInt(arrsymattr.getHBound(0));
                        // The element size is a structure's laid-out size, else the array size
                        // divided by its element count. For example, subscript 3 with bounds 1:5
                        // and size 50 gives (3-1)*(50/5) = 20. Only a one-dimensional array with
                        // numeric bounds is handled; any other array reference reports 456 and
                        // gets the group offset alone.
                        int elem = arrsym.getChildren().isEmpty() ? arrsym.getSize() / (hbound - lbound + 1) : arrsym.layout();
                        if (sub instanceof Integer)
                            return String.valueOf(goff + ((Integer) sub - lbound) * elem);
                        // A non-constant subscript yields an expression instead: group offset 8,
                        // subscript k, lower bound 1 and element size 10 give "(8 +
                        // (((Number)(k)).intValue() - 1) * 10)".
                        return "(" + goff + " + (((Number)(" + sub + ")).intValue() - " + lbound + ") * " + elem + ")";
                    } catch (NumberFormatException e) {
                        // fall through
                    }
                }
                ErrorHandler.Error(4, null, 456);
            }
        }
        return String.valueOf(goff);
    }

    /**
     * Handles every PL/I assignment statement: works out which operator was written, then stores
     * the right side into each target in turn. Each target visits the right expression again, so
     * each store gets its own right text.
     */
    @Override
    public Object visitAssignStatement(PLI.AssignStatementContext ctx) {
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        ExprResult rightER = null;
        AssignType assignType;
        if ( ctx.EQUAL() != null ) {
            assignType = AssignType.EQUALASSIGN;
        } else if ( ctx.ADDASSIGN() != null ) {
            assignType = AssignType.ADDASSIGN;
        } else if ( ctx.SUBASSIGN() != null ) {
            assignType = AssignType.SUBASSIGN;
        } else if ( ctx.MULASSIGN() != null ) {
            assignType = AssignType.MULASSIGN;
        } else if ( ctx.DIVASSIGN() != null ) {
            assignType = AssignType.DIVASSIGN;
        } else if ( ctx.EXPASSIGN() != null ) {
            assignType = AssignType.EXPASSIGN;
        } else if ( ctx.ORASSIGN() != null ) {
            assignType = AssignType.ORASSIGN;
        } else if ( ctx.ANDASSIGN() != null ) {
            assignType = AssignType.ANDASSIGN;
        } else {
            EPLI.Assert(false,"invalid assignment statement");
            return null;
        }
        // BY NAME is recorded once and applies to every target of the statement.
        boolean byName = ctx.NAME() != null;
        targetType = null;
        for ( ParserRuleContext refctx : ctx.lhsReference() ) {
            Object leftObj = visit(refctx);
            // A target that visits to a bare Reference ends the statement here; only a
            // pseudo-variable (text with %rhs) with '=' emits code, and a compound operator on it
            // reports 371.
            if ( leftObj != null && leftObj instanceof Reference ) {
                Reference leftRef = (Reference) leftObj;
                if ( leftRef.toString().indexOf("%rhs") > 0 ) {
                    // pseudo variable
                    if ( ctx.EQUAL() != null ) {
                        rightER = (ExprResult) visit(ctx.expression());
                        if ( rightER == null ) {
                            return null;
                        }
                        assignRef(assignType, leftRef, rightER, byName);
                    } else {
                        ErrorHandler.Error(8, ctx.getStart(), 371);
                    }
                }
                return null;
            }
            if ( leftObj != null && leftObj instanceof ExprResult ) {
                ExprResult leftER = (ExprResult) leftObj;
                // A target whose value is a Reference ending in .ref() lives in a holder: a '*'
                // cross-section goes to assignAllArrayElement, anything else to assignRef2, and
                // the loop moves on to the next target.
                if ( leftER.value instanceof Reference && ((Reference)leftER.value).toString().endsWith(".ref()") ) {
                    Reference leftRef = (Reference) leftER.value;
                    rightER = (ExprResult) visit(ctx.expression());
                    if ( rightER == null ) {
                        return null;
                    }
                    if ( ((Reference)leftER.value).hasAll() ) {
                        if ( rightER.value instanceof Reference && ((Reference)rightER.value).hasAll() ) {
                            assignAllArrayElement( (Reference) leftER.value, (Reference) rightER.value );
                        } else {
                            assignAllArrayElement( (Reference) leftER.value, rightER.value.toString() );
                        }
                    } else {
                        assignRef2(assignType, leftRef, rightER, byName);
                    }
                    continue;
                }
                // A member of a structure array (T.X = T.X + 1) is assigned element by element, as a whole array is.
                List<String> doVars = new ArrayList<String>();
                // For a scalar member reached through a '*' subscript, each '*' level's subscripts
                // are cleared and replaced by loop variables over that array's bounds, named
                // _doVar_<level>_<dimension>; a bound that isn't an optionally signed integer
                // literal is wrapped in EPLIConversion.toInteger. With T declared 1:10 at level 1,
                // "T.X = T.X + 1" loops _doVar_1_1 from 1 to 10.
                if ( assignType == AssignType.EQUALASSIGN && leftER.value instanceof Reference && ((Reference) leftER.value).hasAll() && !leftER.attr.isArray() && !leftER.attr.isGroup() ) {
                    Reference leftRef = (Reference) leftER.value;
                    for ( int i : leftRef.allLevels() ) {
                        leftRef.indices.get(i).clear();
                        Symbol arraySym = leftRef.symbols.get(i);
                        for ( int j=0; j<arraySym.getAttributes().getDimensions(); j++ ) {
                            String lb = arraySym.getAttributes().getLBound(j), ub = arraySym.getAttributes().getHBound(j);
                            doVars.add("_doVar_" + arraySym.getLevel() + "_" + (j+1));
                            generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", doVars.get(doVars.size()-1),
                                    lb.matches("-?\\d+") ? lb : "EPLIConversion.toInteger(" + lb + ")", ub.matches("-?\\d+") ? ub : "EPLIConversion.toInteger(" + ub + ")");
                        }
                    }
                    // The loop variables become the reference's subscripts, and elementwise passes
                    // them to the right side; it is cleared after assignER, and the loops close
                    // once the store is out.
                    leftRef.add(doVars);
                    elementwise = doVars;
                }
                assignER(assignType, leftER, ctx.expression(), byName);
                elementwise = null;
                for ( int j=0; j<doVars.size(); j++ )
                    generate("%n}");
            }
        }
        return null;
    }


    /** An argument passed in a new Pointer: "(new Pointer<T>(x))" or "((Pointer<T>) (new Pointer<T>()).assign(x))", the Pointer's type and x. */
    private static final Pattern HELDARGUMENT = Pattern.compile("\\((?:new |\\()(Pointer<[\\w.<>]+>)(?:\\(|\\) \\(new Pointer<[\\w.<>]+>\\(\\)\\)\\.assign\\()(.*)\\)\\)");

    /**
     * Generates a CALL. The entry name resolves to a declared procedure or entry, or to a builtin
     * when it isn't declared or is declared BUILTIN; a GENERIC name is resolved to one alternative
     * by matching its arguments. Each argument is then visited with targetType set to its
     * parameter's attributes, converted and collected, and the call's form follows the entry's
     * kind and linkage. Arguments flagged for store-back travel in a temporary Pointer whose value
     * is written back to the original target after the call.
     */
    @Override
    public Object visitCallStatement(PLI.CallStatementContext ctx) {
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        Symbol procSym = null;
        visit(ctx.entryName());
        procSym = Symbol.Lookup(ctx.entryName().getText());
        if ( procSym == null || procSym.getAttributes().isBuiltin() ) {
            procSym = Builtin.Lookup(ctx.entryName().getText());
            if ( procSym == null ) {
                ErrorHandler.Error(8, ctx.getStart(), 317, ctx.entryName().getText());
                return null;
            }
        } else if ( procSym.getAttributes().isGeneric() ) {
            // For a GENERIC entry the argument list is visited here with no target type to choose
            // the alternative, and visited again below for the chosen entry's parameters.
            targetType = null;
            List<ExprResult> actualParmERs = new LinkedList<>();
            if ( ctx.actualParameterList() != null ) {
                List actualParms = (List) visit(ctx.actualParameterList());
                actualParmERs.addAll(actualParms);
            }
            String entryNameMatch = matchGenericAttributes((List) procSym.getAttributes().getParmList(),actualParmERs);
            if ( entryNameMatch == null ) {
                ErrorHandler.Error(8, ctx.getStart(), 391, procSym.pliName());
                return null;
            }
            Symbol entrySym = Symbol.Lookup(entryNameMatch);
            if ( entrySym == null ) {
                ErrorHandler.Error(8, ctx.getStart(), 392, entryNameMatch, procSym.pliName());
                return null;
            }
            procSym = entrySym;
        }
        // The call is recorded on the callee and on the current procedure before any argument is
        // generated.
        procSym.usedAt(EPLIPhase1.loc(ctx));
        Symbol.CurrentProc().using(procSym);
        StringBuilder actualParameters = new StringBuilder();
        ArrayList<String> actualParameterList = new ArrayList<>();
        List<String[]> storeBack = new LinkedList<>();
        Iterator<?> iter1;
        Iterator<Symbol> iter2;

        List<Symbol> formalParmList = procSym.getParameters();

        if ( ctx.actualParameterList() != null ) {
            List<?> actualParmExprContexts = (List) visit(ctx.actualParameterList());
            // The argument count must match the parameter count, except for an ENTRY declared with
            // no parameters; then every argument is passed without a formal, as BYVALUE or BYADDR
            // after the entry's own attribute.
            if ( formalParmList.size() != actualParmExprContexts.size() ) {
                // an ENTRY declared without parameters accepts any arguments
                if ( formalParmList.size() != 0 || !procSym.getAttributes().isEntry() ) {
                    ErrorHandler.Error(8, ctx.getStart(), 333, actualParmExprContexts.size(), procSym.getName(), formalParmList.size());
                    return null;
                }
            }

            iter1 = actualParmExprContexts.iterator();
            iter2 = formalParmList.iterator();

            int parmNo = 1;
            while (iter1.hasNext()) {

                Object actualParmObj = iter1.next();
                // formalParmSym is null once the declared parameters run out, which only happens
                // for the parameterless ENTRY allowed above.
                Symbol formalParmSym = iter2.hasNext() ? iter2.next() : null;

                if ( actualParmObj instanceof PLI.ExpressionContext ) {
                    PLI.ExpressionContext actualParmExprCtx = (PLI.ExpressionContext) actualParmObj;

                    // While the argument is visited, targetType is the parameter's attributes, or
                    // for an undeclared parameter a bare BYVALUE or BYADDR attribute.
                    if ( formalParmSym == null ) {
                        targetType = new Attributes();
                        if ( procSym.getAttributes().isByValue() ) {
                            targetType.addAttribute("BYVALUE");
                        } else {
                            targetType.addAttribute("BYADDR");
                        }
                    } else {
                        targetType = formalParmSym.getAttributes();
                    }
                    ExprResult actualParmER = (ExprResult) visit(actualParmExprCtx);
                    if ( actualParmER == null ) {
                        return null;
                    }

                    if ( actualParameters.length() > 0 )
                        actualParameters.append(", ");
                    // An argument that can't convert to its parameter reports 334 and is passed as
                    // null, so the call still has one argument per parameter.
                    if ( formalParmSym != null && targetType != null && !actualParmER.attr.convertibleTo(formalParmSym.getAttributes()) ) {
                        ErrorHandler.Error(8, ctx.getStart(), 334, parmNo, procSym.getName());
                        actualParameters.append("null");
                        actualParameterList.add("null");
                    } else if ( formalParmSym == null ) {
                        String value = actualParmER.value.toString();
                        // a COBOL program gets the Pointer a variable is held in, and may change it
                        if ( procSym.getAttributes().hasLinkage(Attributes.LinkageAttributes.COBOL) && actualParmER.attr.isWrappered() && value.endsWith(".ref()") )
                            value = value.substring(0, value.length()-6);
                        actualParameters.append(value);
                        actualParameterList.add(value);
                    } else if ( actualParmER.attr.isGroup() && formalParmSym.isGroup() ) {
                        // A structure passed to a structure parameter goes through
                        // ExprResult.parameterOf with the argument's own text, called once for
                        // each of the two lists.
                        actualParameters.append(actualParmER.parameterOf(procSym, formalParmSym, actualParmER.value));
                        actualParameterList.add(actualParmER.parameterOf(procSym, formalParmSym, actualParmER.value).toString());
                    } else {
                        // Otherwise the EPLI types are reset on both sides and the value is
                        // converted from the argument's full type (or its Java type when it has no
                        // full type) to the parameter's.
                        actualParmER.attr.resetEPLIType();
                        formalParmSym.getAttributes().resetEPLIType();
                        Object value = convertObjFromTo(actualParmER.value, actualParmER.attr.getFullType()!=null?actualParmER.attr.getFullType():actualParmER.javaType, formalParmSym.getAttributes().getFullType(), false, actualParmER.attr, formalParmSym.getAttributes());
                        // fill in the pointer's type parameter
                        if ( value instanceof String && ((String) value).indexOf("<!>") > 0 ) {
                            // Conversion may leave a "<!>" type argument; it is filled with the
                            // referenced name of the symbol the argument is BASED on, else with
                            // Object.
                            if ( actualParmER.attr.getBasedOn() != null && actualParmER.attr.getBasedOn() instanceof Symbol ) {
                                value = ((String) value).replace("<!>", "<" + ((Symbol) actualParmER.attr.getBasedOn()).referencedName() + ">");
                            } else {
                                value = ((String) value).replace("<!>", "<Object>");
                            }
                        }
                        String arg = actualParmER.parameterOf(procSym, formalParmSym, value).toString();
                        // an element or member the procedure assigns goes in a Pointer whose value is stored back after the call
                        Matcher held = HELDARGUMENT.matcher(arg);
                        // When phase 1A marked this argument as stored back and it has the held
                        // form, the Pointer is declared first as _argN, passed by name, and queued
                        // with its original target; for "(new Pointer<Integer>(a.get(2)))" the
                        // call is followed by "a.set(_argN.ref(), 2);".
                        if ( EPLIPhase1A.storedBack.contains(actualParmExprCtx) && held.matches() ) {
                            String name = "_arg" + Utils.UniqueNumber();
                            generate("%n%1$s %2$s = %3$s;", held.group(1), name, arg);
                            storeBack.add(new String[] {held.group(2), name + ".ref()"});
                            arg = name;
                        }
                        actualParameters.append(arg);
                        actualParameterList.add(arg);
                    }
                    parmNo++;
                }
            }

        } else if ( formalParmList == null || !formalParmList.isEmpty() ) {
            ErrorHandler.Error(8, ctx.getStart(), 333, 0, procSym.getName(), formalParmList.size());
            return null;
        }

        Attributes attr = procSym.getAttributes();
        // Procedures are called as methods: an EXTERNAL one on its instance with the CamelBack
        // form of its name, an internal one by its referenced name.
        if ( attr.isProcedure() ) {
            if ( attr.isExternal() ) {
                generate("%n%1$s.%2$s(%3$s);", procSym.instanceName(), Utils.CamelBack(procSym.getName()), actualParameters.toString());
            } else {
                generate("%n%1$s(%2$s);", procSym.referencedName(), actualParameters.toString());
            }
        } else if ( attr.isEntry() && attr.isVariable() ) {
            // An ENTRY VARIABLE calls the method its runtime Entry holds.
            generate("%ntry { %1$s.invoke(%2$s); } catch (Throwable _t) { throw Condition.valueOf(_t); }", new Reference(this).add(procSym), actualParameters.toString());
        } else if ( attr.isEntry() ) {
            String context = null;
            // An OPTLINK or PLI linkage entry is expanded inline through Builtin.Idiom with the
            // argument texts when it is a builtin, else called as a method on the entry's
            // instance.
            if ( attr.hasLinkage(Attributes.LinkageAttributes.OPTLINK) || attr.hasLinkage(Attributes.LinkageAttributes.PLI) ) {
                if ( attr.isBuiltin() ) {
                    generate("%n%1$s;", Builtin.Idiom(procSym, actualParameterList.toArray(new String[actualParameterList.size()]), null, 0, targetType));
                } else {
                    generate("%n%1$s.%2$s(%3$s);", procSym.instanceName(), Utils.CamelBack(procSym.getName()), actualParameters.toString());
                }
            } else {
                if ( attr.hasLinkage(Attributes.LinkageAttributes.COBOL) ) {
                    // In transaction mode the COBOL call receives _context as its context;
                    // otherwise it receives null.
                    if ( EPLICompiler.is(EPLICompiler.MODES.TRANSACTION) ) {
                        context = "_context";
                    } else {
                        context = "null";
                    }
                    // A COBOL entry goes through Builtin.CALLCOBOL with the entry name as a string
                    // literal, the context and then the arguments.
                    generate("%n%1$s(%2$s, %3$s);", "Builtin.CALLCOBOL", "\"" + procSym.getName() + "\", " + context, actualParameters.toString());
                } else if ( attr.hasLinkage(Attributes.LinkageAttributes.JAVA) ) {
                    // JAVA linkage picks the receiver from an instance name written in the CALL,
                    // else the BASED symbol's dereferenced name, else for a STATIC entry prefixes
                    // package and class; the method name is the declared one or the entry name. A
                    // static entry in package p, class C, method m becomes "p.C.m(args);".
                    String instanceName = "";
                    String methodName = "";
                    if ( ctx.instanceName() != null ) {
                        visit(ctx.instanceName());
                        Symbol instanceVar = Symbol.Lookup(ctx.instanceName().getText());
                        if ( instanceVar != null ) {
                            instanceName = instanceVar.referencedName();
                        }
                    } else if ( attr.getBasedOn() != null ) {
                        if ( attr.getBasedOn() instanceof Symbol ) {
                            instanceName = ((Symbol) attr.getBasedOn()).dereferencedName();
                        }
                    } else if ( attr.isStatic() ) {
                        if ( attr.getPackageName() != null ) {
                            methodName = attr.getPackageName() + ".";
                        }
                        if ( attr.getClassName() != null ) {
                            methodName = methodName + attr.getClassName() + ".";
                        }
                    }
                    if ( attr.getMethodName() != null ) {
                        methodName += attr.getMethodName();
                    } else {
                        methodName += procSym.getName();
                    }
                    if ( instanceName.isEmpty() ) {
                        generate("%n%1$s(%2$s);", methodName, actualParameters.toString());
                    } else {
                        generate("%n%1$s.%2$s(%3$s);", instanceName, methodName, actualParameters.toString());
                    }
                } else if ( attr.hasLinkage(Attributes.LinkageAttributes.CDECL) || (attr.hasLinkage(Attributes.LinkageAttributes.SYSTEM) && File.separatorChar == '/') ) {
                    // CDECL, STDCALL, SYSTEM and ASM linkages can't be called; each reports 386
                    // naming the linkage, SYSTEM being matched to CDECL or STDCALL by the
                    // platform's file separator.
                    ErrorHandler.Error(8, ctx.getStart(), 386, "CALL "+ attr.getLinkage().toString());
                } else if ( attr.hasLinkage(Attributes.LinkageAttributes.STDCALL) || (attr.hasLinkage(Attributes.LinkageAttributes.SYSTEM) && File.separatorChar == '\\') ) {
                    ErrorHandler.Error(8, ctx.getStart(), 386, "CALL "+ attr.getLinkage().toString());
                } else if ( attr.hasLinkage(Attributes.LinkageAttributes.ASM) ) {
                    ErrorHandler.Error(8, ctx.getStart(), 386, "CALL "+ Attributes.LinkageAttributes.ASM.toString());
                }
            }
        } else {
            ErrorHandler.Error(8, ctx.getStart(), 318, ctx.entryName().getText());
            return null;
        }
        // Store-backs run after the call, in argument order, so the callee's changes reach the
        // original targets.
        for ( String[] store : storeBack )
            generateStore(store[0], store[1]);

        return null;
    }

    /** Stores value into the target's text: an array element "a.get(i)" with "a.set(value, i)", one held in a Pointer through it, else by assignment. */
    protected void generateStore(String target, Object value) {
        // find the "(" that the last ")" closes
        int open = target.length(), depth = 0;
        // open starts at the length and depth at zero; for text ending in ')', the scan walks back
        // to the matching '(' or the start. In "a.get(2)" it stops at index 5, the '(' after get.
        if (target.endsWith(")"))
            do {
                char c = target.charAt(--open);
                depth += c == ')' ? 1 : c == '(' ? -1 : 0;
            } while (depth != 0 && open > 0);
        // A match needs ".get(" to end at that '(': "a.get(2)" with value v becomes "a.set(v,
        // 2);". Text not ending in ')' leaves open at the length, where ".get(" can't fit, so it
        // falls to the .ref() and plain cases.
        if (open >= 4 && target.startsWith(".get(", open - 4))
            generate("%n%1$s.set(%2$s, %3$s;", target.substring(0, open - 4), value, target.substring(open + 1));
        else if (target.endsWith(".ref()"))
            generate("%n%1$s.assign(%2$s);", target.substring(0, target.length() - 6), value);
        else
            generate("%n%1$s = %2$s;", target, value);
    }

    /** The block an unlabelled ITERATE breaks: the body of the innermost iterative DO. */
    private String iterateLabel;

    /** The block an unlabelled LEAVE breaks, when the innermost iterative DO has one; otherwise null. */
    private String leaveLabel;

    @Override
    public Object visitDoBlock(PLI.DoBlockContext ctx) {
        // doBlock is bumped first so the labels and temporaries made for this DO (_doN,
        // _iterate_N, _frN and the rest) are unique.
        doBlock++;
        visit(ctx.labelPrefixes());
        enterBlock();
        // The outer LEAVE label is saved and cleared before the header is visited, since the
        // header may set leaveLabel to its own _doN block.
        String outerLeaveLabel = leaveLabel;
        leaveLabel = null;
        String genAtEnd = (String) visit(ctx.doStatement());
        boolean doGroupUnreachable = ErrorHandler.Unreachable;
        // ITERATE label breaks out of the labelled body, so the loop's closing code (step, WHILE, UNTIL) still runs.
        for ( PLI.LabelPrefixContext lp : ctx.labelPrefixes().labelPrefix() ) {
            generate("%n_iterate_%1$s: {", Utils.CamelBack(lp.identifier().getText()));
        }
        // An unlabelled ITERATE does the same for the innermost iterative DO, in its own block when it has no label.
        PLI.DoStatementContext ds = ctx.doStatement();
        String outerIterateLabel = iterateLabel;
        // A DO is a loop when it has a control variable, WHILE, UNTIL or LOOP; only a loop changes
        // iterateLabel, using _iterate_<N> when unlabelled and its first label otherwise.
        boolean loop = ds.reference() != null || ds.WHILE() != null || ds.UNTIL() != null || ds.LOOP() != null;
        boolean unlabelledLoop = loop && ctx.labelPrefixes().labelPrefix().isEmpty();
        if ( loop )
            iterateLabel = "_iterate_" + (unlabelledLoop ? "" + doBlock : Utils.CamelBack(ctx.labelPrefixes().labelPrefix(0).identifier().getText()));
        // A plain DO group owns no LEAVE target, so the enclosing loop's label is restored for
        // LEAVE statements inside it.
        if ( !loop )
            leaveLabel = outerLeaveLabel;
        if ( unlabelledLoop )
            generate("%n%1$s: {", iterateLabel);
        if ( ctx.statementList() != null ) {
            visit(ctx.statementList());
        }
        for ( PLI.LabelPrefixContext lp : ctx.labelPrefixes().labelPrefix() ) {
            generate("%n}");
        }
        if ( unlabelledLoop )
            generate("%n}");
        // Both labels return to the enclosing DO's values, so statements after this DO break the
        // outer loop.
        iterateLabel = outerIterateLabel;
        leaveLabel = outerLeaveLabel;
        // Unreachability that arose inside the body is cleared at the end of the DO; it stays set
        // only if it was already set after the header.
        if ( ErrorHandler.Unreachable && !doGroupUnreachable ) {
            ErrorHandler.Unreachable = false;
        }
        // The loop's closing code comes after the body's blocks close, then the END statement is
        // visited.
        if ( genAtEnd != null ) {
            generate(genAtEnd);
        }
        visit(ctx.endStatement());
        return null;
    }

    // Generates the loop header and returns the code that closes the loop.
    @Override
    public Object visitDoStatement(PLI.DoStatementContext ctx) {
        // The header for a controlled loop depends on its specifications: one specification with
        // non-expression TO and BY and no UPTHRU or DOWNTHRU becomes a single Java for; anything
        // else is wrapped in a labelled block _doN that LEAVE targets. WHILE, UNTIL and LOOP
        // without a variable become while, do-while or while(true), and a plain DO group becomes a
        // brace block.
        visit(ctx.semi());
        StringBuilder ret = new StringBuilder();
        if ( ctx.reference() != null ) {
            Reference loopVar = (Reference) visit(ctx.reference());
            // targetType is the loop variable's attributes while the limits are visited;
            // visitDoSpecification narrows it to the base attributes.
            targetType = loopVar.lastSymbol().getAttributes();
            boolean simple = ctx.doSpecification().size() == 1;
            boolean forloop = simple;
            ExprResult[] limits = null;
            if ( forloop ) {
                limits = (ExprResult[]) visit(ctx.doSpecification(0));
                // A plain for loop needs no UPTHRU or DOWNTHRU, a TO limit, and a TO and BY that
                // aren't expressions.
                forloop = limits[3] == null && limits[4] == null;
                forloop = forloop && limits[1] != null && !limits[1].isExpression();
                forloop = forloop && (limits[2] == null || !limits[2].isExpression());
            }
            // Three code shapes: a primitive variable uses ++ and <=; a boxed Short, Long,
            // Integer, Byte, Float or Double compares with compareTo and steps through valueOf;
            // Picture, FixedBin, BigDecimal and BigInteger step with add. A for loop on any other
            // type reports 398.
            boolean useUnboxed = loopVar.attributes().isPrimitive();
            boolean useBoxed = "Short".equals(loopVar.type()) || "Long".equals(loopVar.type()) || "Integer".equals(loopVar.type()) || "Byte".equals(loopVar.type()) || "Float".equals(loopVar.type()) || "Double".equals(loopVar.type());
            boolean useCompound = "Picture".equals(loopVar.type()) || "FixedBin".equals(loopVar.type()) || "java.math.BigDecimal".equals(loopVar.type())|| "java.math.BigInteger".equals(loopVar.type());
            if ( forloop && !useUnboxed && !useBoxed && !useCompound ) {
                ErrorHandler.Error(8, ctx.getStart(), 398, loopVar.toString());
                return null;
            }
            String primitiveName = EPLITYPES.eplitypeofjavaclass(loopVar.type()).javaprimitivenameof();
            String typeName = loopVar.type();
            String assignOperator,dotRef;
            // A wrappered variable is written with assign through the holder and read with .ref():
            // with variable x, from 1, to 10 and a boxed Integer, the header reads "for
            // (x.assign(1); x.ref().compareTo(10)<=0;
            // x.assign(Integer.valueOf((p)(x.ref().pValue()+(p)1)))) {", p being the primitive
            // name.
            if ( targetType.isWrappered() ) {
                assignOperator = ".assign";
                dotRef = ".ref()";
            } else {
                assignOperator = "=";
                dotRef = "";
            }
            // The holder itself takes assign; a wrapped reference ends in ".ref()", which dotRef adds back.
            String loopVarName = dotRef.isEmpty() ? loopVar.toString() : loopVar.toString().replaceAll("\\.ref\\(\\)$", "");
            if ( forloop ) {
                if ( limits[1] != null && limits[2] == null ) {  // TO
                    generate(
                            (useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+(%5$s)1)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%1$s%8$s.add(%6$s.valueOf((%5$s)1)))) {" : "%nfor (%1$s=%2$s; %1$s<=%3$s; %1$s++) {" )),
                            loopVarName, limits[0].value, limits[1].value, null, primitiveName, typeName, assignOperator, dotRef);
                } else if ( limits[1] == null && limits[2] != null ) {  // BY
                    generate(
                            (useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%1$s%8$s.add(%4$s.%5$sValue()))) {" : "%nfor (%1$s=%2$s; %1$s<=%3$s; %1$s+=%4$s) {")),
                            loopVarName, limits[0].value, "/*forever*/", limits[2].value, primitiveName, typeName, assignOperator, dotRef);
                } else if ( limits[1] != null && limits[2] != null ) {  // TO BY
                    if ( !limits[2].isExpression() ) {
                        if ( Utils.toInteger(limits[2].value) > 0 ) {
                            generate(
                                    (useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%1$s%8$s.add(%4$s.%5$sValue()))) {" : "%nfor (%1$s=%2$s; %1$s<=%3$s; %1$s+=%4$s) {" )),
                                    loopVarName, limits[0].value, limits[1].value, limits[2].value, primitiveName, typeName, assignOperator, dotRef);
                        } else {
                            generate(
                                    (useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)>=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)>=0; %1$s%7$s(%1$s%8$s.add(%4$s))) {" : "%nfor (%1$s=%2$s; %1$s>=%3$s; %1$s+=%4$s) {" )),
                                    loopVarName, limits[0].value, limits[1].value, limits[2].value, primitiveName, typeName, assignOperator, dotRef);
                        }
                    } else {
                        generate(
                                (useBoxed ? "%nfor (%1$s%7$s(%2$s); ((%2$s.compareTo(%3$s)<0)?(%1$s%8$s.compareTo(%3$s)<=0):(%1$s%8$s.compareTo(%3$s)>=0)); %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s.%5$sValue())))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); ((%2$s.compareTo(%3$s)<0)?(%1$s%8$s.compareTo(%3$s)<=0):(%1$s%8$s.compareTo(%3$s)>=0)); %1$s%7$s(%1$s%8$s.add(%4$s))) {" : "%nfor (%1$s=%2$s; ((%2$s<%3$s)?(%1$s<=%3$s):(%1$s>=%3$s)); %1$s=(%5$s)(%1$s+%4$s)) {" )),
                                loopVarName, limits[0].value, "/*forever*/", limits[2].value, primitiveName, typeName, assignOperator, dotRef);
                    }
                } else if ( limits[5] != null ) {  // REPEAT
                    generate(
                            (useBoxed ? "%nfor (%1$s%5$s(%2$s); %3$s; %4$s) {" : (useCompound ? "%nfor (%1$s%5$s(%2$s); %3$s; %4$s) {" : "%nfor (%1$s=%2$s; %3$s; %4$s) {" )),
                            loopVarName, limits[0].value, limits[5].value, "", assignOperator);
                } else {
                    EPLI.Assert(false);
                }
                // The for's closing brace is the whole closing code for this form.
                ret.append("%n}");
            } else {
                ExprResult[][] allLimits = new ExprResult[ctx.doSpecification().size()][];
                int i=0, m;
                forloop = true;
                // forloop is reused here: it now means every specification is a bare start value,
                // a list like DO I = 1, 5, 9.
                for ( ParserRuleContext aDoSpec : ctx.doSpecification() ) {
                    allLimits[i] = (ExprResult[]) visit(aDoSpec);
                    forloop &= allLimits[i][0] != null && allLimits[i][1] == null && allLimits[i][2] == null && allLimits[i][3] == null && allLimits[i][4] == null && allLimits[i][5] == null;
                    i++;
                }
                // Everything from here sits in a block _doN and LEAVE targets that label, so a
                // LEAVE exits the whole DO, including the outer loop over several specifications.
                String doLab = "_do" + doBlock;
                generate("%n%1$s: {", doLab);
                leaveLabel = doLab;
                // A single specification with an expression limit, UPTHRU, DOWNTHRU, REPEAT, WHILE
                // or UNTIL: each part's text is read, and the header form follows which parts are
                // present.
                if ( simple ) {
                    String frVar, toVar=null, byVar=null, dtVar=null, utVar=null, rpVar=null;
                    if ( allLimits[0][0] != null ) {
                        frVar = allLimits[0][0].value.toString();
                    } else {
                        frVar = null;
                    }
                    if ( allLimits[0][1] != null ) {
                        toVar = allLimits[0][1].value.toString();
                    }
                    if ( allLimits[0][2] != null ) {
                        byVar = allLimits[0][2].value.toString();
                    } else if ( "Picture".equals(loopVar.type()) ) {
                        byVar = "Picture.valueOf(\"9\",1)"; // PICTURE loop variables step by 1
                    }
                    if ( allLimits[0][3] != null ) {
                        utVar = allLimits[0][3].value.toString();
                    }
                    if ( allLimits[0][4] != null ) {
                        dtVar = allLimits[0][4].value.toString();
                    }
                    if ( allLimits[0][5] != null ) {
                        rpVar = allLimits[0][5].value.toString();
                    }
                    if ( toVar != null && byVar == null ) {
                        generate((useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+(%5$s)1)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%1$s%8$s.add(%6$s.valueOf((%5$s)1)))) {" : "%nfor (%1$s=%2$s; %1$s<=%3$s; %1$s++) {" )),
                                loopVarName, frVar, toVar, null, primitiveName, typeName, assignOperator, dotRef);
                    } else if ( toVar == null && byVar != null ) {
                        generate((useBoxed ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s)))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); %1$s%8$s.compareTo(%3$s)<=0; %1$s%7$s(%1$s%8$s.add(%4$s.%5$sValue()))) {" : "%nfor (%1$s=%2$s; %1$s<=%3$s; %1$s+=%4$s) {")),
                                loopVarName, frVar, "/*forever*/", byVar, primitiveName, typeName, assignOperator, dotRef);
                    } else if ( toVar != null && byVar != null ) {
                        generate((useBoxed ? "%nfor (%1$s%7$s(%2$s); ((%2$s.compareTo(%3$s)<0)?(%1$s%8$s.compareTo(%3$s)<=0):(%1$s%8$s.compareTo(%3$s)>=0)); %1$s%7$s(%6$s.valueOf((%5$s)(%1$s%8$s.%5$sValue()+%4$s.%5$sValue())))) {" : (useCompound ? "%nfor (%1$s%7$s(%2$s); ((%2$s.compareTo(%3$s)<0)?(%1$s%8$s.compareTo(%3$s)<=0):(%1$s%8$s.compareTo(%3$s)>=0)); %1$s%7$s(%1$s%8$s.add(%4$s))) {" : "%nfor (%1$s=%2$s; ((%2$s<%3$s)?(%1$s<=%3$s):(%1$s>=%3$s)); %1$s=(%5$s)(%1$s+%4$s)) {" )),
                                loopVarName, frVar, toVar, byVar, primitiveName, typeName, assignOperator, dotRef);
                    } else if ( rpVar != null ) {
                        // REPEAT assigns the repeat expression, cast to the variable's type, after
                        // each pass; the for has no condition of its own.
                        generate("%nfor (%1$s=%2$s; %3$s; %4$s) {",
                                loopVar.toString(), frVar, "", loopVar.toString() + "=" + castTo(loopVar.type(),rpVar));
                    } else if ( utVar != null ) {
                        // UPTHRU and DOWNTHRU count by one up or down and put their limit test in
                        // the closing code, so the body also runs for the value that reaches the
                        // limit.
                        generate("%nfor (%1$s=%2$s; %3$s; %4$s) {",
                                loopVar.toString(), frVar, "/*forever*/", loopVar.toString() + "++");
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", loopVar.toString() + ">="+utVar, ""));
                    } else if ( dtVar != null ) {
                        generate("%nfor (%1$s=%2$s; %3$s; %4$s) {",
                                loopVar.toString(), limits[0].value, "/*forever*/", loopVar.toString() + "--");
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", loopVar.toString() + "<="+dtVar, ""));
                    } else if ( ctx.WHILE() == null && ctx.UNTIL() == null ) {
                        // With only a start value and no WHILE or UNTIL, the body runs once in a
                        // plain block after the variable is set.
                        generate("%n{");
                        generate("%n%1$s = %2$s;", loopVar.toString(), frVar);
                    } else {
                        generate("%nfor (%1$s=%2$s; %3$s; %4$s) {",
                                loopVar.toString(), frVar, "/*forever*/", "/*forever*/");
                    }
                    // WHILE is tested at the start of each iteration. UNTIL is appended to the
                    // closing code, so it is tested at the end of each iteration.
                    if ( ctx.WHILE() != null ) {
                        targetType = null;
                        ExprResult er = (ExprResult) visit(ctx.exp7);
                        // The WHILE test breaks the _doN block, not just the for.
                        generate("%nif (%1$s) break %2$s;", "!"+er.value, doLab);
                    }
                    if ( ctx.UNTIL() != null ) {
                        targetType = null;
                        ExprResult er = (ExprResult) visit(ctx.exp8);
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", er.value, doLab));
                    }
                    // The for's brace; the _doN block's own brace is added at the end.
                    ret.append("%n}");
                } else if ( forloop ) {
                    // list of plain values: iterate over an array of them
                    String spVar = "_sp" + doBlock;
                    // DO I = 1, 5, 9 puts the values, each passed through castTo, in an array and
                    // walks it: "final T _frN[] = new T[]{v1,v2,v3,};", whose trailing comma Java
                    // accepts, then a for-each assigns each value to the variable.
                    String frVar = "_fr" + doBlock;
                    StringBuilder frValue = new StringBuilder();
                    for ( i = 0; i < allLimits.length; i++ ) {
                        frValue.append(castTo(allLimits[i][0].javaType,allLimits[i][0].value));
                        frValue.append(",");
                    }
                    generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), frVar, frValue.toString());

                    generate("%nfor (%1$s %2$s : %3$s) {", loopVar.type(), spVar, frVar);
                    generate("%n%1$s = %2$s;", loopVar.toString(), spVar);

                    ret.append("%n}");
                } else {
                    // several specifications: keep their limits in arrays and loop over them
                    String frVar = "_fr" + doBlock;
                    // Several specifications become parallel arrays indexed by specification: _frN
                    // start, _toN limit (null where there is none), _byN step (1, or -1 under
                    // DOWNTHRU when no BY is written), and _utN or _dtN only when some
                    // specification uses UPTHRU or DOWNTHRU. An outer for walks the specifications
                    // and an inner while runs each one.
                    String toVar = "_to" + doBlock;
                    String byVar = "_by" + doBlock;
                    String utVar = "_ut" + doBlock;
                    String dtVar = "_dt" + doBlock;
                    String spVar = "_sp" + doBlock;
                    String spArr = "[" + spVar + "]";
                    StringBuilder frValue = new StringBuilder();
                    StringBuilder toValue = new StringBuilder();
                    StringBuilder byValue = new StringBuilder();
                    StringBuilder utValue = new StringBuilder();
                    StringBuilder dtValue = new StringBuilder();
                    StringBuilder rpValue = new StringBuilder();
                    boolean anyToValuesNull = false;
                    boolean usingupthru = false;
                    boolean usingdownthru = false;
                    boolean usingrepeat = false;
                    boolean usingincrement = false;
                    for ( i = 0; i < allLimits.length; i++ ) {
                        if ( allLimits[i][0] != null ) {
                            frValue.append(allLimits[i][0].value);
                        } else {
                            EPLI.Assert(false);
                            frValue.append("1");
                        }
                        frValue.append(",");
                        if ( allLimits[i][1] != null ) {
                            toValue.append(allLimits[i][1].value);
                        } else {
                            anyToValuesNull = true;
                            toValue.append("null");
                        }
                        toValue.append(",");
                        if ( allLimits[i][2] != null ) {
                            byValue.append(allLimits[i][2].value);
                        } else if ( allLimits[i][4] != null ) {
                            byValue.append("-1");
                        } else {
                            byValue.append("1");
                        }
                        byValue.append(",");
                        if ( allLimits[i][3] != null ) {
                            utValue.append(allLimits[i][3].value);
                            usingupthru = true;
                        } else {
                            utValue.append("null");
                        }
                        utValue.append(",");
                        if ( allLimits[i][4] != null ) {
                            dtValue.append(allLimits[i][4].value);
                            usingdownthru = true;
                        } else {
                            dtValue.append("null");
                        }
                        dtValue.append(",");
                        if ( allLimits[i][5] != null ) {
                            rpValue.append(allLimits[i][5].value);
                            usingrepeat = true;
                        } else {
                            rpValue.append("null");
                            usingincrement = true;
                        }
                        rpValue.append(",");
                    }
                    generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), frVar, frValue.substring(0,frValue.length()-1).toString());
                    generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), toVar, toValue.substring(0,toValue.length()-1).toString());
                    generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), byVar, byValue.substring(0,byValue.length()-1).toString());
                    if ( usingupthru )
                        generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), utVar, utValue.substring(0,utValue.length()-1).toString());
                    if ( usingdownthru )
                        generate("%nfinal %1$s %2$s[] = new %1$s[]{%3$s};", loopVar.type(), dtVar, dtValue.substring(0,dtValue.length()-1).toString());

                    generate("%nfor (int %1$s=0; %1$s<%2$s; %1$s++) {", spVar, ""+allLimits.length);
                    generate("%n%1$s = %2$s;", loopVar.toString(), castTo(loopVar.type(),"("+frVar+spArr+")"));
                    // A null limit means no TO, so that specification runs until another test
                    // stops it; otherwise a non-negative step runs while the variable is at most
                    // the limit and a negative one while at least it.
                    if ( anyToValuesNull ) {
                        generate(
                                "%nwhile (%1$s) {",
                                "("+toVar+spArr+"==null) || (("+byVar+spArr+">=0)?("+loopVar.toString()+"<="+toVar+spArr+"):("+loopVar.toString()+">="+toVar+spArr+"))");
                    } else {
                        generate(
                                "%nwhile (%1$s) {",
                                "("+byVar+spArr+">=0)?("+loopVar.toString()+"<="+toVar+spArr+"):("+loopVar.toString()+">="+toVar+spArr+")");
                    }
                    // In this form the closing code runs in order: WHILE, UPTHRU and DOWNTHRU
                    // tests, the step or REPEAT, then UNTIL. Their breaks name no label, so they
                    // leave only the inner while and the outer for goes on to the next
                    // specification.
                    if ( ctx.WHILE() != null ) {
                        targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
                        ExprResult er = (ExprResult) visit(ctx.exp7);
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", "!"+er.value, ""));
                    }
                    if ( usingupthru ) {
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", "("+utVar+spArr+"!=null) && ("+loopVar.toString()+">="+utVar+spArr+")", ""));
                    }
                    if ( usingdownthru ) {
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", "("+dtVar+spArr+"!=null) && ("+loopVar.toString()+"<="+dtVar+spArr+")", ""));
                    }
                    // REPEAT chooses per specification: "if (_spN==0) {...} else if (_spN==2)
                    // {...}", and when some specification has none, a final else adds that
                    // specification's step.
                    if ( usingrepeat ) {
                        String ifElseIfFormat = "%nif (%1$s) {";
                        for (m=0; m<allLimits.length; m++) {
                            if ( allLimits[m][5] != null ) {
                                ret.append(CodeBlock.Format(ifElseIfFormat, spVar + "==" + m));
                                ret.append(CodeBlock.Format("%n%1$s = %2$s;", loopVar.toString(), castTo(loopVar.type(),allLimits[m][5].value.toString())));
                                ifElseIfFormat = "%n} else if (%1$s) {";
                            }
                        }
                        if ( usingincrement ) {
                            ret.append("%n} else {");
                            ret.append(CodeBlock.Format("%n%1$s = %2$s(%1$s + %3$s);", loopVar.toString(), castTo(loopVar.type(),null), byVar+spArr));
                        }
                        ret.append("%n}");
                    } else {
                        ret.append(CodeBlock.Format("%n%1$s = %2$s(%1$s + %3$s);",
                                loopVar.toString(), castTo(loopVar.type(),null), byVar + spArr));
                    }
                    if ( ctx.UNTIL() != null ) {
                        targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
                        ExprResult er = (ExprResult) visit(ctx.exp8);
                        ret.append(CodeBlock.Format("%nif (%1$s) break %2$s;", er.value, ""));
                    }
                    // Closes the inner while and the outer for; the _doN block closes below.
                    ret.append("%n}");
                    ret.append("%n}");
                }
                ret.append("%n}");
            }
        } else if ( ctx.WHILE() != null && ctx.UNTIL() != null ) {
            // Without a control variable both conditions are visited as BIT with PRECISION(1) and
            // Java type Boolean: WHILE opens a Java while and UNTIL breaks out of it at the end of
            // each pass.
            targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
            ExprResult er = (ExprResult) visit(ctx.exp7);
            generate("%nwhile (%1$s) {", er.value);
            er = (ExprResult) visit(ctx.exp8);
            if ( er != null ) {
                ret.append(CodeBlock.Format("%nif (%1$s) break;%n}", er.value));
            }
        } else if ( ctx.WHILE() != null ) {
            targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
            ExprResult er = (ExprResult) visit(ctx.exp7);
            if ( er != null ) {
                generate("%nwhile (%1$s) {", er.value);
                ret.append("%n}");
            }
        } else if ( ctx.UNTIL() != null ) {
            // UNTIL alone becomes a do-while on the negated condition, so the body runs at least
            // once.
            targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
            ExprResult er = (ExprResult) visit(ctx.exp8);
            if ( er != null ) {
                generate("%ndo {");
                ret.append(CodeBlock.Format("%n} while (!(%1$s));", er.value));
            }
        } else if ( ctx.LOOP() != null ) {
            generate("%nwhile (true) {");
            ret.append("%n}");
        } else {
            // A plain DO group gets its own braces unless it is the direct statement of an IF
            // branch, which already opened one; the top of the stack is then set false so a DO
            // group nested inside gets braces again.
            if (!insideIfThenElseBlock.peek()) {
                generate("%n{");
                ret.append("%n}");
            }
            insideIfThenElseBlock.pop();
            insideIfThenElseBlock.push(false);
        }
        // targetType is cleared so the body's statements don't inherit the loop variable's or a
        // condition's type.
        targetType = null;
        return ret.toString();
    }

    // Returns the from, to, by, upthru, downthru and repeat expressions, null where absent.
    @Override
    public Object visitDoSpecification(PLI.DoSpecificationContext ctx) {
        // The loop variable's targetType is narrowed to its base attributes while the limits are
        // visited and restored afterwards, so visitDoStatement still sees the full attributes.
        Attributes saveTargetType = targetType;
        if ( targetType != null ) {
            targetType = targetType.baseAttributes();
        }
        ExprResult[] ret = new ExprResult[6];
        ret[0] = (ExprResult) visit(ctx.exp1);
        if ( ctx.exp2 != null ) {
            ret[1] = (ExprResult) visit(ctx.exp2);
        }
        if ( ctx.exp3 != null ) {
            ret[2] = (ExprResult) visit(ctx.exp3);
        }
        if ( ctx.exp4 != null ) {
            ret[3] = (ExprResult) visit(ctx.exp4);
        }
        if ( ctx.exp5 != null ) {
            ret[4] = (ExprResult) visit(ctx.exp5);
        }
        if ( ctx.exp6 != null ) {
            ret[5] = (ExprResult) visit(ctx.exp6);
        }
        targetType = saveTargetType;
        return ret;
    }

    @Override
    public Object visitLeaveStatement(PLI.LeaveStatementContext ctx) {
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        // A labelled LEAVE breaks the Java block of that label, and a labelled ITERATE the
        // _iterate_<label> block visitDoBlock opened; a name that isn't a label reports 327 but
        // the break is still emitted.
        if ( ctx.labelConstant() != null ) {
            visit(ctx.labelConstant());
            String breakLabel = Utils.CamelBack(ctx.labelConstant().getText());
            Symbol sym = Symbol.Lookup(ctx.labelConstant().getText());
            if ( sym == null || !sym.getAttributes().isLabel() ) {
                ErrorHandler.Error(8, ctx.labelConstant().getStart(), 327, breakLabel);
            }
            generate(ctx.ITERATE() != null ? "%nbreak _iterate_%1$s;" : "%nbreak %1$s;", breakLabel);
        } else {
            // Unlabelled LEAVE breaks leaveLabel, or the innermost Java loop when none is set;
            // unlabelled ITERATE breaks iterateLabel's block, or becomes continue outside any
            // iterative DO.
            generate(ctx.ITERATE() == null ? (leaveLabel == null ? "%nbreak;" : "%nbreak " + leaveLabel + ";") : iterateLabel == null ? "%ncontinue;" : "%nbreak " + iterateLabel + ";");
        }
        return null;
    }

    @Override
    public Object visitIfStatement(PLI.IfStatementContext ctx) {
        visit(ctx.labelPrefixes());
        // The condition is visited as BIT with PRECISION(1) and Java type Boolean so its text can
        // stand in a Java if.
        targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)");
        targetType.setJavaType("Boolean");
        ExprResult er = (ExprResult) visit(ctx.expression());
        if ( er == null ) {
            return null;
        }
        generate("%nif (%1$s) {", er.value);

        // true on the stack tells a DO group that is the branch's statement that the if already
        // opened a brace; it is popped after the branch.
        insideIfThenElseBlock.push(true);
        visit(ctx.statement(0));
        insideIfThenElseBlock.pop();
        if ( ctx.ELSE() != null ) {
            // An ELSE whose statement starts with IF emits "} else" followed by a backspace
            // character and no brace of its own; the nested IF's own if, braces and closing brace
            // complete the chain.
            if ("IF".equals(ctx.statement(1).getStart().getText().toUpperCase())) {
                generate("%n} else\b");
                visit(ctx.statement(1));
            } else {
                generate("%n} else {");
                insideIfThenElseBlock.push(true);
                visit(ctx.statement(1));
                insideIfThenElseBlock.pop();
                generate("%n}");
            }
        } else {
            generate("%n}");
        }

        return null;
    }

    @Override
    public Object visitExecJava(PLI.ExecJavaContext ctx) {
        String javaBlock;
        // Four token forms carry the Java text: the EXEC ... JAVA introducer is removed
        // case-insensitively; forms two and four drop one leading and two trailing characters and
        // strip indentation after each newline, and form three also drops its END ... EXEC
        // terminator.
        if (ctx.EXECSTMT1() != null) {
            javaBlock = ctx.EXECSTMT1().getText().replaceAll("(?i)EXEC.+?JAVA","");
        } else if (ctx.EXECSTMT2() != null) {
            javaBlock = ctx.EXECSTMT2().getText().replaceAll("(?i)EXEC.+?JAVA", "").trim();
            javaBlock = javaBlock.substring(1,javaBlock.length()-2).trim().replaceAll("\n[ \t\f]+","\n");
        } else if (ctx.EXECSTMT3() != null) {
            javaBlock = ctx.EXECSTMT3().getText().replaceAll("(?i)EXEC.+?JAVA", "").trim();
            javaBlock = javaBlock.replaceAll("(?i)END.+?EXEC", "");
        } else if (ctx.EXECSTMT4() != null) {
            javaBlock = ctx.EXECSTMT4().getText().trim();
            javaBlock = javaBlock.substring(1,javaBlock.length()-2).trim().replaceAll("\n[ \t\f]+","\n");
        } else {
            javaBlock = null;
        }
        // collect the :name host variable references outside of string literals
        ArrayList<Integer> starts = new ArrayList<>();
        // Host variables are found in one pass: starts and ends hold each name's positions (start
        // just after the ':'), plivars the dotted names, and plivarindexes the subscripts written
        // directly after each name, one list per name plus one for the name being read.
        ArrayList<Integer> ends = new ArrayList<>();
        ArrayList<String> plivars = new ArrayList<>();
        ArrayList<ArrayList<String>> plivarindexes = new ArrayList<>();
        int i=0, start=0, plivarnum=0;
        boolean indquote=false, insquote=false, ingroup=false, inindex=false;
        char ch;
        int blockLength = javaBlock.length();
        StringBuilder name = new StringBuilder();
        StringBuilder index = new StringBuilder();
        plivarindexes.add(new ArrayList<>());
        while (i < blockLength ) {
            ch = javaBlock.charAt(i);
            if ( ch == '"' ) {
                indquote = !indquote;
            } else if ( ch == '\'' ) {
                insquote = !insquote;
            } else if ( ch == ':' && !indquote && !insquote && i + 1 < blockLength
                    && (Character.isLetter(javaBlock.charAt(i + 1)) || "#$_".indexOf(javaBlock.charAt(i + 1)) >= 0)
                    && (i == 0 || javaBlock.charAt(i - 1) != ':') ) {
                // A host variable starts at a ':' outside literals followed by a letter, '#', '$'
                // or '_', and not preceded by another ':', so a method reference "::" is left
                // alone.
                ingroup = true;
                start = (i + 1);
            } else if ( ingroup && ch == '(') {
                // A '(' right after the name collects everything up to the next ')' as one
                // subscript; the name then ends at the first character that isn't a letter, digit,
                // '#', '$', '_' or '.'.
                inindex = true;
            } else if ( inindex && ch == ')' ) {
                plivarindexes.get(plivarnum).add(index.toString());
                index.setLength(0);
                inindex = false;
            } else if ( inindex ) {
                index.append(ch);
            } else if ( ingroup && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '#' || ch == '$' || ch == '_' || ch == '.') ) {
                name.append(ch);
            } else if ( ingroup && name.length() > 0 ) {
                starts.add(start);
                ends.add(i);
                plivars.add(name.toString());
                plivarindexes.add(new ArrayList<>());
                plivarnum++;
                name.setLength(0);
                ingroup = false;
            }
            i++;
        }
        if ( starts.size() > 0 ) {
            StringBuilder javaBlockSb = new StringBuilder(javaBlock);
            // replace from the end so earlier positions stay valid
            for ( i=starts.size()-1; i>=0; i-- ) {
                // Each name is split at dots and looked up as a qualified name; an unknown one
                // reports 320 and no code is emitted for the block.
                String[] plivar = plivars.get(i).split("\\.");
                Symbol sym = Symbol.Lookup(Arrays.asList(plivar));
                if ( sym == null ) {
                    ErrorHandler.Error(8, ctx.getStart(), 320, plivars.get(i));
                    return null;
                }
                sym.usedAt(EPLIPhase1.loc(ctx));
                // Subscripts written directly after the name are added to the reference as
                // Integer-typed values.
                Reference ref = new Reference(this).add(sym);
                if ( plivarindexes.get(i) != null && plivarindexes.get(i).size() > 0 ) {
                    for ( String anIndex : plivarindexes.get(i) ) {
                        ref.add(new ExprResult(this, anIndex, "Integer"));
                    }
                }
                String refReplacement = ref.toString();
                Attributes attr = sym.getAttributes();
                // Only variables, labels and locators are rewritten; another kind of symbol
                // reports 320 and its text is left as written.
                if ( attr.isVariable() || attr.isLabel() || attr.isLocator() ) {
                    int lhsstart = starts.get(i) - 1;
                    int rhsstart = ends.get(i);
                    int lhsend = rhsstart;
                    // Past the name, blanks are skipped; a parenthesis there is a subscript
                    // written after a blank, whose extent idxstart and idxend record, and the scan
                    // continues to the next non-blank.
                    ch = javaBlockSb.charAt(rhsstart);
                    while ( ch == ' ' || ch == '\t' || ch == '\n' ){
                        rhsstart++;
                        ch = javaBlockSb.charAt(rhsstart);
                    }
                    StringBuilder indexSb = new StringBuilder();
                    int idxstart = 0;
                    int idxend = 0;
                    if ( ch == '(') {
                        rhsstart++;
                        ch = javaBlockSb.charAt(rhsstart);
                        idxstart = rhsstart;
                        idxend = rhsstart - 1;
                        int parenDepth = 0;
                        while ( parenDepth > 0 || ch != ')' ) {
                            idxend++;
                            indexSb.append(ch);
                            rhsstart++;
                            ch = javaBlockSb.charAt(rhsstart);
                            if ( ch == '(') {
                                parenDepth++;
                            } else if ( ch == ')' ) {
                                parenDepth--;
                            }
                        }
                        rhsstart++;
                        ch = javaBlockSb.charAt(rhsstart);
                        while ( ch == ' ' || ch == '\t' || ch == '\n' ) {
                            rhsstart++;
                            ch = javaBlockSb.charAt(rhsstart);
                        }
                    }
                    if ( ch == '=' && attr.isPointer() && refReplacement.endsWith(".ref()") ) {
                        // ":p = expr;" points p at expr's value: "p.assign(expr);"
                        javaBlockSb.insert(javaBlockSb.indexOf(";", rhsstart), ')');
                        javaBlockSb.replace(lhsstart, rhsstart + 1, refReplacement.substring(0, refReplacement.length() - 6) + ".assign(");
                    } else if ( ch == '=' ) {
                        // An assignment to a host variable rewrites the right side, up to the next
                        // ';', into the variable's type; rhsnewend follows the end of the right
                        // side as text is inserted before it.
                        rhsstart++;
                        ch = javaBlockSb.charAt(rhsstart);
                        while ( ch == ' ' || ch == '\t' || ch == '\n' ){
                            rhsstart++;
                            ch = javaBlockSb.charAt(rhsstart);
                        }
                        int rhsend = javaBlockSb.indexOf(";", rhsstart);
                        int rhsnewend = rhsend; // shift rhs to the right and then rewrite lhs to left.
                        if ( ch == '(' ) {
                            int caststart = rhsstart + 1;
                            int castend = javaBlockSb.indexOf(")", rhsstart);
                            String origType = javaBlockSb.substring(caststart, castend);
                            // A (String) cast goes through EPLIConversion.toString with the
                            // target's length, negated for VARYING: ":s = (String) v;" with a
                            // CHAR(8) s becomes "<s> = EPLIConversion.toString((String) v,8);",
                            // where <s> is the reference text.
                            if ( "String".equals(origType) ) {
                                javaBlockSb.insert(rhsend,')');
                                rhsnewend++;
                                if ( attr.isVarying() ) {
                                    javaBlockSb.insert(rhsend, -attr.getDigits());
                                    rhsnewend++;
                                } else {
                                    javaBlockSb.insert(rhsend, attr.getDigits());
                                }
                                rhsnewend += (""+attr.getDigits()).length();
                                javaBlockSb.insert(rhsend,',');
                                javaBlockSb.insert(rhsstart, "EPLIConversion.toString(");
                                rhsnewend += 24;
                                javaBlockSb.replace(lhsstart, lhsend, refReplacement);
                                rhsnewend += (lhsstart-lhsend)+refReplacement.length();
                            } else if ( origType.equals(attr.getJavaType()) ) {
                                // A cast to the target's own Java type needs no conversion; only
                                // the name is replaced.
                                javaBlockSb.replace(lhsstart, lhsend, refReplacement);
                            } else {
                                // A cast to another type is narrowed through the primitive value:
                                // for an Integer target, ":n = (long) v;" becomes "<n> =
                                // Integer.valueOf(((long) v).intValue());"; other types use their
                                // Java type name in lower case, as in longValue().
                                javaBlockSb.insert(rhsend, ')');
                                rhsnewend++;
                                javaBlockSb.insert(rhsend, "Value()");
                                rhsnewend += 7;
                                if ( "Integer".equals(attr.getJavaType()) ) {
                                    javaBlockSb.insert(rhsend, "int");
                                    rhsnewend += 3;
                                } else {
                                    javaBlockSb.insert(rhsend, attr.getJavaType().toLowerCase());
                                    rhsnewend += attr.getJavaType().length();
                                }
                                javaBlockSb.insert(rhsend, ").");
                                rhsnewend++;
                                javaBlockSb.insert(rhsstart, ".valueOf((");
                                rhsnewend += 10;
                                javaBlockSb.insert(rhsstart, attr.getJavaType());
                                rhsnewend += attr.getJavaType().length();
                                javaBlockSb.replace(lhsstart, lhsend, refReplacement);
                                rhsnewend += (lhsend-lhsstart)+refReplacement.length();
                            }
                        } else {
                            // Without a cast the value is converted by EPLIConversion.to plus the
                            // type's simple name, with the length as a second argument for a
                            // String target: ":n = k;" for an Integer n becomes "<n> =
                            // EPLIConversion.toInteger(k);".
                            javaBlockSb.insert(rhsend, ')');
                            rhsnewend++;
                            if ( "String".equals(attr.getJavaType()) ) {
                                if ( attr.isVarying() ) {
                                    javaBlockSb.insert(rhsend, -attr.getDigits());
                                    rhsnewend++;
                                } else {
                                    javaBlockSb.insert(rhsend, attr.getDigits());
                                }
                                rhsnewend += (""+attr.getDigits()).length();
                                javaBlockSb.insert(rhsend,',');
                                rhsnewend++;
                            }
                            javaBlockSb.insert(rhsstart,'(');
                            rhsnewend++;
                            // A structure takes the value with assign, and the '=' is replaced
                            // along with the name: ":g = v;" becomes "<g>.assign(v);".
                            if ( attr.isGroup() ) {
                                javaBlockSb.insert(rhsstart, ".assign");
                                rhsnewend += 7;
                                javaBlockSb.replace(lhsstart, rhsstart, refReplacement);
                                rhsnewend += (lhsstart-rhsstart)+refReplacement.length();
                            } else {
                                // Only the simple name after the last dot of a qualified Java type
                                // is used, so java.math.BigDecimal gives
                                // EPLIConversion.toBigDecimal.
                                int idx = attr.getJavaType().lastIndexOf('.');
                                if ( idx > 0 ) {
                                    javaBlockSb.insert(rhsstart, attr.getJavaType().substring(idx+1));
                                    rhsnewend += attr.getJavaType().length()-idx-1;
                                } else {
                                    javaBlockSb.insert(rhsstart, attr.getJavaType());
                                    rhsnewend += attr.getJavaType().length();
                                }
                                javaBlockSb.insert(rhsstart, "EPLIConversion.to");
                                rhsnewend += 17;
                                // For an element, the reference "x.get(i)" becomes "x.set(" and
                                // the '=' is consumed. The converted value thus becomes the first
                                // argument of the set call and the index the last, as Array.set takes them.
                                if ( attr.isArray() ) {
                                    // turn the element get(...) into set(value, ...)
                                    int idx2 = refReplacement.lastIndexOf(".get(");
                                    EPLI.Assert(idx2>0, "failed changing get() to set()");
                                    javaBlockSb.insert(rhsnewend, ", " + refReplacement.substring(idx2+5, refReplacement.length()-1) + ')');
                                    refReplacement = (refReplacement.substring(0, idx2) + ".set(");
                                    while ( javaBlockSb.charAt(lhsend++) != '=')
                                        ;
                                }
                                javaBlockSb.replace(lhsstart, lhsend, refReplacement);
                                rhsnewend += (lhsstart-lhsend)+refReplacement.length();
                            }
                        }
                        if ( idxstart > 0 ) {
                            javaBlockSb.delete(idxend, rhsstart-1);
                            rhsnewend -= (rhsstart-1-idxend);
                            javaBlockSb.insert(idxend, ',');
                            rhsnewend++;
                            javaBlockSb.insert(lhsend - 1, ".set");
                            rhsnewend += 4;
                            javaBlockSb.insert(rhsnewend, ')');
                            rhsnewend++;
                        }
                    } else {
                        // A host variable that isn't assigned is replaced by its reference text; a
                        // blank-separated subscript gets .get inserted before it.
                        javaBlockSb.replace(starts.get(i)-1, ends.get(i), refReplacement);
                        if ( idxstart > 0 ) {
                            javaBlockSb.insert(lhsend - 1, ".get");
                        }
                    }
                } else {
                    ErrorHandler.Error(8, ctx.getStart(), 320, plivars.get(i));
                }
            }
            // The rewritten snippet is emitted inside its own Java block, marked by EXEC JAVA
            // comments, so names it declares stay local to it.
            generate("%n{ // %2$s%n%1$s%n} // of %2$s", javaBlockSb.toString(),"EXEC JAVA");
        } else {
            generate("%n{ // %2$s%n%1$s%n} // of %2$s", javaBlock,"EXEC JAVA");
        }
        return null;
    }

    @Override
    public Object visitExecOther(PLI.ExecOtherContext ctx) {
        // Any other EXEC reports 319 through ErrorHandler, quoting its text: a multi-line one
        // shows its first two lines and passes 4, a one-line one its line and passes 8; no code is
        // emitted.
        String[] execLines = ctx.getText().split("\n");
        if ( execLines.length > 1 ) {
            ErrorHandler.Error(4, ctx.getStart(), 319, execLines[0]+"\n     "+execLines[1]);
        } else {
            ErrorHandler.Error(8, ctx.getStart(), 319, execLines[0]);
        }
        return null;
    }
}
