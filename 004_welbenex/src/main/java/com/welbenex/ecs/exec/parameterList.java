package com.welbenex.ecs.exec;

import java.io.Serializable;
import java.util.ArrayList;

import com.welbenex.ecs.api.IDatatype;

/**
 * The parameters of a CALL, in order, each with whether it is passed BY REFERENCE. A data item
 * passed BY CONTENT is copied when the list is made, so the called program cannot change the
 * caller's item. Parameters added with add(...) or given as an array are passed by reference.
 */
public class parameterList implements Serializable {
    static final long serialVersionUID = 1L;

    private final ArrayList<Object> values = new ArrayList<Object>();
    private final ArrayList<Boolean> byReference = new ArrayList<Boolean>();

    public parameterList() {
    }

    public parameterList(Serializable[] params) {
        if (params != null)
            for (Serializable param : params)
                add(param);
    }

    public parameterList(boolean[] byRef, Object[] params) {
        if (params == null)
            return;
        for (int i = 0; i < params.length; ++i) {
            // A missing or short byRef array leaves the rest passed by reference.
            boolean ref = byRef == null || i >= byRef.length || byRef[i];
            Object value = params[i];
            if (!ref && value instanceof Variable)
                value = ((Variable) value).copyVariable();
            values.add(value);
            byReference.add(ref);
        }
    }

    public void add(Object value) {
        values.add(value);
        byReference.add(Boolean.TRUE);
    }

    public int size() {
        return values.size();
    }

    /** The number of parameters. */
    public int getLength() {
        return values.size();
    }


    public int getInt(int index) {
        Object value = values.get(index);
        if (value instanceof IDatatype)
            return ((IDatatype) value).toInt();
        if (value instanceof Number)
            return ((Number) value).intValue();
        // Any other value is parsed from its trimmed text; a null parameter gives "null" and a
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(value).trim());
    }

    public double getDouble(int index) {
        Object value = values.get(index);
        if (value instanceof IDatatype)
            return ((IDatatype) value).toDouble();
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Same parsing as getInt(), as a double.
        return Double.parseDouble(String.valueOf(value).trim());
    }

    public String getString(int index) {
        Object value = values.get(index);
        if (value instanceof IDatatype)
            return ((IDatatype) value).toText();
        // A null parameter stays null here; getDisplayString() turns it into empty text.
        return value == null ? null : String.valueOf(value);
    }

    /** The parameter as the text a command line or a main(String[]) gets. */
    public String getDisplayString(int index) {
        String text = getString(index);
        return text == null ? "" : text;
    }

    /**
     * Store a value into a parameter: a data item takes the value (so a BY REFERENCE item hands it
     * back to the caller), any other parameter is replaced.
     */
    public void setParameter(int index, Object value) {
        Object target = values.get(index);
        // A data item takes the value in place, so a BY REFERENCE caller sees it.
        if (target instanceof IDatatype) {
            IDatatype item = (IDatatype) target;
            if (value instanceof IDatatype)
                item.fromDatatype((IDatatype) value);
            else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
                item.fromInt(((Number) value).intValue());
            else if (value instanceof Long)
                item.fromLong((Long) value);
            else if (value instanceof Number)
                item.fromDouble(((Number) value).doubleValue());
            else
                item.fromText(value == null ? "" : value.toString());
        } else
            values.set(index, value);
    }

    public Object[] toObjectArray() {
        // A new array each call, holding the same parameter objects.
        return values.toArray();
    }

    /** Whether each parameter is passed BY REFERENCE. */
    public boolean[] toConventionArray() {
        boolean[] result = new boolean[byReference.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = byReference.get(i);
        return result;
    }
}
