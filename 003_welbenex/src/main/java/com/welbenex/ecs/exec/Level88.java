/*
 * Models a condition name tied to a condition variable. The constructors turn raw arguments into
 * Variable values: a true value and a false value that setStatus moves into the variable,
 * individual values to match, and parallel from/to arrays that give ranges. isTrue tests the
 * variable's current content, or the element selected by subscripts, first against the individual
 * values and then against the ranges. The named constructor also registers the new instance with
 * its variable through addConditionals.
 */
package com.welbenex.ecs.exec;

/*
 * Used to represent Condition Names (Level 88 Data Items)
 */
public class Level88 
{
    /**
     * Left null by the unnamed constructors.
     */
    String name;
    Variable condVariable;
    Variable trueValue;
    Variable falseValue;
    /**
     * Parallel to toValue: fromValue[i] and toValue[i] bound one range, so isTrue and toText read
     * toValue at every index that fromValue has.
     */
    Variable[] fromValue;
    Variable[] toValue;
    Variable[] individualValues;

    /**
     * Leaves every field null, condVariable included, so setStatus, isTrue and dimensions need
     * setCondVariable and values first.
     */
    public Level88()
    {
        
    }
    
    // comma-separated list of the individual values and from-to ranges
    public String toText()
    {
        String rslt="";
        if ( this.individualValues != null)
        {
            for(int i=0;i<individualValues.length;i++)
            {
                // A comma goes before every value except the first.
                if( i!=0)
                    rslt += ",";
                if( individualValues[i] instanceof Numeric)
                    rslt += ((Numeric)individualValues[i]).toNumericString();
                else
                    rslt += individualValues[i].toText(); 
                
            }
        }
        if ( this.fromValue != null)
        {
            for(int i=0;i<fromValue.length;i++)
            {
                // A comma also comes first when individual values were already written, so values
                // A and B and the range 1 to 5 give "A,B,1-5".
                if( i!=0 || !rslt.isEmpty())
                    rslt += ",";
                if( fromValue[i] instanceof Numeric)
                    rslt += ((Numeric)fromValue[i]).toNumericString()+"-"+((Numeric)toValue[i]).toNumericString();
                else
                    rslt += fromValue[i].toText()+"-"+toValue[i].toText(); 
            }
        }        
        return rslt;
    }
    
     /*
     * Level 88 constructor
     * @param lvlname   : Level 88 Name
     * @param condVar   : Condition Variable
     * @param trueVal   : True Value
     * @param falseVal  : False Value
     * @param from      : From Range Values
     * @param to        : To Range Values
     * @param vars      : Individual Variables
     */
    public Level88(String lvlname, Variable condVar, Object trueVal, Object falseVal, Object[] from, Object[] to, Object[] vars)
    {
        // Registration comes after this(...) has filled in all the values and after name is set,
        // so the variable is handed a complete condition.
        this(condVar, trueVal, falseVal, from, to, vars );
        name = lvlname;
        condVariable.addConditionals(this); 
    }
    
 /**
     * Level 88 constructor
     * @param condVar   : Condition Variable
     * @param trueVal   : True Value
     * @param falseVal  : False Value
     * @param from      : From Range Values
     * @param to        : To Range Values
     * @param vars      : Individual Variables
     */
    public Level88(Variable condVar, Object trueVal, Object falseVal, Object[] from, Object[] to, Object[] vars)
    {
        condVariable = condVar;
        // Strings are wrapped, Integer 0 becomes DataPointer.NULL, any other Integer is wrapped,
        // byte arrays are passed to the byte-array constructor, and anything else is cast to
        // Variable.
        if (trueVal instanceof String)
        {
            trueValue = new Variable(trueVal);
        }
        else if (trueVal instanceof Integer)
        {
             if (((int)trueVal == 0))
                    trueValue =(Variable) DataPointer.NULL;
                else 
                    trueValue = new Variable(trueVal);
        
        }
        else if (trueVal instanceof byte[])
        {
            trueValue = new Variable((byte[]) trueVal);
        }
        else
        {
            trueValue = (Variable) trueVal;
        }

        if (falseVal instanceof String)
        {
            falseValue = new Variable(falseVal);
        }
        else if (falseVal instanceof Integer)
        {
            if (((int)falseVal == 0))
                falseValue =(Variable) DataPointer.NULL;
                else 
                    falseValue = new Variable(falseVal);
        }
        else if (falseVal instanceof byte[])
        {
            falseValue = new Variable((byte[]) falseVal);
        }
        else
        {
            falseValue = (Variable) falseVal;
        }

        // A null or empty array leaves the field null, and isTrue then skips that part of the
        // test.
        if (from != null && from.length > 0)
        {
            fromValue = new Variable[from.length];
            for (int i = 0; i < from.length; i++)
            {
                // Range bounds treat only String and byte array specially; anything else is cast
                // to Variable.
                if (from[i] instanceof String)
                {
                    fromValue[i] = new Variable(from[i]);
                }
                else if (from[i] instanceof byte[])
                {
                    fromValue[i] = new Variable((byte[]) from[i]);
                }
                else
                {   
                    fromValue[i] = (Variable) from[i];
                }
            }
        }

        if (to != null && to.length > 0)
        {
            toValue = new Variable[to.length];
            for (int i = 0; i < to.length; i++)
            {
                if (to[i] instanceof String)
                {
                    toValue[i] = new Variable(to[i]);
                }
                else if (to[i] instanceof byte[])
                {
                    toValue[i] = new Variable((byte[]) to[i]);
                }
                else
                {
                    toValue[i] = (Variable) to[i];
                }
            }
        }
        if (vars != null && vars.length > 0)
        {
            individualValues = new Variable[vars.length];
            for (int i = 0; i < vars.length; i++)
            {
                if (vars[i] instanceof String)
                {
                    individualValues[i] = new Variable(vars[i]);
                }
                else if (vars[i] instanceof Integer)
                {
                    if (((int)vars[i] == 0))
                    individualValues[i] =(Variable) DataPointer.NULL;
                    else 
                        individualValues[i] = new Variable(vars[i]);
                }
                else if (vars[i] instanceof byte[])
                {
                    // Unlike the true, false and range values, an individual byte array is first
                    // decoded into a String with Variable.defaultCharset and then wrapped.
                    individualValues[i] = new Variable(new String((byte[]) vars[i], Variable.defaultCharset));
                }
                else
                {
                    individualValues[i] = (Variable) vars[i];
                }
            }
        }
    }

    public void setCondVariable(Variable var)
    {
        condVariable = var;
    }
    
    public Object getCondVariable()
    {
        return condVariable;
    }
    
    public void setStatus(boolean status) 
    {
        if (status)
        {
            // A Numeric true or false value is cast so the move(Numeric) overload of the variable
            // is chosen instead of the general move.
            if(trueValue instanceof Numeric)
                condVariable.move((Numeric) trueValue);
            else
                condVariable.move(trueValue);
        }
        else
        {
            if(falseValue instanceof Numeric)
                condVariable.move((Numeric) falseValue);
            else
                condVariable.move(falseValue);
        }
    }
    
    public void setStatus(int[] subs, boolean status) 
    {
        if (status)
        {
            // The subscripts select the element that receives the value; the overload is chosen
            // the same way as in setStatus(boolean).
            if(trueValue instanceof Numeric)
                condVariable.subscript(subs).move((Numeric) trueValue);
            else
                condVariable.subscript(subs).move(trueValue);
        }
        else
        {
            if(falseValue instanceof Numeric)
                condVariable.subscript(subs).move((Numeric) falseValue);
            else
                condVariable.subscript(subs).move(falseValue);
        }
    }

    public boolean isTrue() 
    {
        /*
         * Check if condVariable's variable holds any of the condName thru
         * SET TO TRUE or SET TO FALSE statements
         * or matches any of individual matches
         * or is in the correct range with the 'through' declaration
         */
        if (individualValues != null)
        {
            // The first match wins. The Numeric and DataPointer casts pick the matching compare
            // overload, and other values use the general compare.
            for (int i = 0; i < individualValues.length; i++)
            {
                if( individualValues[i] instanceof Numeric)
                    {
                        if (condVariable.compare((Numeric) individualValues[i]) == 0)
                            return true;
                     }
                        else                    
                        if( individualValues[i] instanceof DataPointer )
                        {
                            if (condVariable.compare((DataPointer) individualValues[i]) == 0)
                                return true;
                        }
                        else
                        {
                        if (condVariable.compare(individualValues[i]) == 0)
                            return true;
                        }
            }
        }

        if (fromValue != null)
        {
            for (int i = 0; i < fromValue.length; i++)
            {
                // Each range is tested with isBetween on the pair at index i, using the Numeric
                // overload when the lower bound is Numeric.
                if (fromValue[i] instanceof Numeric)
                {
                    if (condVariable.isBetween((Numeric) fromValue[i], (Numeric) toValue[i]))
                        return true;
                }
                else
                {
                    if (condVariable.isBetween(fromValue[i], toValue[i]))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    // subs is a bracketed, comma-separated subscript list
    public boolean isTrue(String subs)
    {
        // Drops the first and last characters, the brackets, then counts the non-empty
        // comma-separated pieces and parses them in a second pass: "(2,3)" gives {2, 3}. Pieces
        // are not trimmed, so "(2, 3)" makes parseInt throw.
        subs = subs.substring(1,subs.length()-1);
        String[] strarr = subs.split(",");
        int cntr = 0;
        for(String st: strarr)
            if( !st.isEmpty())
                cntr++;
            int[] intarr = new int[ cntr];
            int j=0;
            for(int i=0;i< strarr.length;i++)
                if(  !strarr[i].isEmpty())
                { 
                    intarr[j] = Integer.parseInt(strarr[i]);
                    j++;
                }
        return this.isTrue(intarr);
    }

    public boolean isTrue(int[] subs) 
    {
        /*
         * Check if condVariable's variable holds any of the condName thru
         * SET TO TRUE or SET TO FALSE statements
         * or matches any of individual matches
         * or is in the correct range with the 'through' declaration
         */
        if (individualValues != null)
        {
            for (int i = 0; i < individualValues.length; i++)
            {
                // Unlike isTrue(), this form has no DataPointer branch; anything that isn't
                // Numeric uses the general compare.
                if( individualValues[i] instanceof Numeric)
                    {
                        if (condVariable.subscript(subs).compare((Numeric) individualValues[i]) == 0)
                            return true;
                     }
                else
                {
                    if (condVariable.subscript(subs).compare(individualValues[i]) == 0)
                    {
                        return true;
                    }
                }
            }
        }

        if (fromValue != null)
        {
            for (int i = 0; i < fromValue.length; i++)
            {
                if (fromValue[i] instanceof Numeric)
                {
                    if (condVariable.subscript(subs).isBetween((Numeric) fromValue[i], (Numeric) toValue[i]))
                        return true;
                }
                else
                {
                    if (condVariable.subscript(subs).isBetween(fromValue[i], toValue[i]))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Compares only with the last individual value and returns that compare result; with no
     * individual values it returns 0.
     */
    public int _Compare(int[] subs) {
        if (individualValues != null && individualValues.length > 0) 
        {
            int lastidx = individualValues.length - 1;
            if (individualValues[lastidx] instanceof Numeric) {
                return condVariable.subscript(subs).compare((Numeric) individualValues[lastidx]);
            } else {
                return condVariable.subscript(subs).compare(individualValues[lastidx]);
            }
        }
        return 0;
    }

    public String getName()
    {
        return name;
    }
    
    /**
     * Built on the first call and reused afterwards, so a later setCondVariable does not change
     * it.
     */
    String qualifiedName=null;
    public final String getQualifiedName()
    {
        if (qualifiedName != null)
            return qualifiedName;

        // For name FLAG on a variable whose qualified name is X this gives "FLAG_OF_X"; with a
        // null condVariable it is just the name.
        qualifiedName = getName();
        if (condVariable != null)
            qualifiedName += "_OF_" + condVariable.getQualifiedName();

        return qualifiedName;
    }    
    
    /**
     * Gives for example "FLAG:true".
     */
    public String getNameValue()
    {
        return name+":"+isTrue();
    }
    
    public String getNameValue(String dim)
    {
        // Here dim has no brackets, unlike isTrue(String): "2,3" gives {2, 3}.
        String[] ind = dim.split(",");
        int[] idx = new int[ind.length];
        for(int i=0; i<ind.length; i++)
        {
            idx[i] = Integer.parseInt(ind[i]);
        }
        return name+":"+isTrue(idx);
    }
    
    public int dimensions()
    {
        return condVariable.dimensions();
    }
}
