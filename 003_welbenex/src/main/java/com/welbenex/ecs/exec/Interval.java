/*
 * Records which variables overlay a byte range, with numeric ones in nums and the others in vars;
 * each list stays null until its first variable arrives. Splitting a range with the copying
 * constructor carries both lists over to the new piece.
 */
package com.welbenex.ecs.exec;

/**
 * A byte range start..end of a Memory with the alphanumeric (vars) and numeric (nums) variables
 * that cover it.
 */
public final class Interval {
    public int start;
    public int end;
    public QuickVector vars;
    public QuickVector nums;

    public Interval(int start, int end, Variable v) {
        this.start = start;
        this.end = end;
        if (v.isNumericInstance()) appendNumeric(v);
        else appendVariable(v);
    }

    /** A piece start..end of other, covered by the same variables. */
    public Interval(Interval other, int start, int end) {
        this.start = start;
        this.end = end;
        // Fresh lists are built here, so later changes to this piece's lists leave the lists of
        // other as they were.
        if (other.vars != null) for (int i = 0; i < other.vars.size(); i++) appendVariable(other.vars.elementData[i]);
        if (other.nums != null) for (int i = 0; i < other.nums.size(); i++) appendNumeric(other.nums.elementData[i]);
    }

    public void appendNumeric(Variable v) {
        if (nums == null) nums = new QuickVector();
        nums.addElement(v);
    }

    public void appendVariable(Variable v) {
        if (vars == null) vars = new QuickVector();
        vars.addElement(v);
    }

    /**
     * Unlike the append methods, this checks contains first, so a variable appears at most once in
     * its list.
     */
    public void addElementIfNecessary(Variable v) {
        if (v.isNumericInstance()) {
            if (nums == null || !nums.contains(v)) appendNumeric(v);
        } else if (vars == null || !vars.contains(v)) {
            appendVariable(v);
        }
    }

    public void removeElementNums(Variable v) {
        if (nums != null) nums.removeElement(v);
    }

    public void removeElementVars(Variable v) {
        if (vars != null) vars.removeElement(v);
    }
}
