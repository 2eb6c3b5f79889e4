/*
 * Describes one SMAP line-section entry linking a range of PL/I lines in one source file to a
 * range of Java lines, plus verb start and end positions and a procedure scope, all fixed at
 * construction. Ordering and equality count two entries as equal when their ranges overlap, so a
 * probe covering a single line compares equal to the entry whose range contains it, which suits
 * searching sorted entries. Comparison is by file id then PL/I range by default, or by Java range
 * on request.
 */
package com.welbenex.epli.debug.smap;

public class EPLISmapLineSectionEntry implements Comparable<Object>
{
    private int     fileId;
    private int     pliLine;
    private int     pliLineCount;
    private int     javaLine;
    private int     javaLineCount;
    private int     pliVerbStartPos;
    private int     pliVerbEndPos;
    private int     pliProcScope;

    /**
     * Constructor
     */
    public EPLISmapLineSectionEntry(int fileId, int pliLine, int pliLineCount, int javaLine, int javaLineCount, int pliVerbStartPos, int pliVerbEndPos, int pliProcScope)
    {
        this.fileId = fileId;
        this.pliLine = pliLine;
        this.pliLineCount = pliLineCount;
        this.javaLine = javaLine;
        this.javaLineCount = javaLineCount;
        this.pliVerbStartPos = pliVerbStartPos;
        this.pliVerbEndPos = pliVerbEndPos;
        this.pliProcScope = pliProcScope;
    };

    /**
     * @return the fileId
     */
    public int getFileId()
    {
        return fileId;
    }

    /**
     * @return the pliLine
     */
    public int getPliLine()
    {
        return pliLine;
    }

    /**
     * @return the pliLineCount
     */
    public int getPliLineCount()
    {
        return pliLineCount;
    }

    /**
     * @return the javaLine
     */
    public int getJavaLine()
    {
        return javaLine;
    }

    /**
     * @return the javaLineCount
     */
    public int getJavaLineCount()
    {
        return javaLineCount;
    }

    /**
     * @return the pliVerbStartPos
     */
    public int getPliVerbStartPos()
    {
        return pliVerbStartPos;
    }

    /**
     * @return the pliVerbEndPos
     */
    public int getPliVerbEndPos()
    {
        return pliVerbEndPos;
    }

    /**
     * @return the pliProcScope
     */
    public int getPliProcScope()
    {
        return pliProcScope;
    }

    /**
     * Equal only when the other object is an entry in the same file whose PL/I range overlaps this
     * one; null or any other type gives false instead of an exception.
     */
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        else
        {
            boolean retVal;
            try
            {
                // We are only comparing based on the PL/I line values.
                retVal = (this.compareTo((EPLISmapLineSectionEntry) o, true) == 0);
            }
            catch (ClassCastException e)
            {
                retVal = false;
            }
    
            return retVal;
        }
    }

    /**
     * Unlike equals, a null or non-entry argument is rejected with IllegalArgumentException, the
     * cast failure being turned into that exception.
     */
    public int compareTo(Object o)
    {
        if (o == null)
        {
            throw new IllegalArgumentException("Arguments are not allowed to be null.  ( arg=" + o + " )");
        }
        else
        {
            try
            {
                return this.compareTo((EPLISmapLineSectionEntry) o, true);
            }
            catch (ClassCastException e)
            {
                throw new IllegalArgumentException("One or more arguments are not of type EPLISmapLineSectionEntry.  ( arg=" + o + " )");
            }
        }
    }

    public int compareTo(EPLISmapLineSectionEntry entry)
    {
        return this.compareTo(entry, true);
    }
    
    /**
     * Returns 0 whenever the ranges overlap, so only disjoint ranges get a strict order.
     */
    public int compareTo(EPLISmapLineSectionEntry entry, boolean byPli)
    {
        if (byPli) {
            int strt, lnCnt;
            
            // First check FileId
            strt = entry.getFileId();
            if (fileId > strt) {
                return 1;
            }
            else if (fileId < strt) {
                return -1;
            }
            // Now check PLI line number
            strt = entry.getPliLine();
            lnCnt = entry.getPliLineCount();
            if (pliLine >= strt + lnCnt) {
                return 1;
            }
            if (pliLine + pliLineCount <= strt) {
                return -1;
            }
        }
        else
        {
            // The Java range spans javaLineCount times pliLineCount lines: entry javaLine 100,
            // javaLineCount 2, pliLineCount 3 covers 100 to 105, so this javaLine 106 gives 1; the
            // file id is not compared in this mode.
            int strt = entry.getJavaLine();
            int lnCnt = entry.getJavaLineCount() * entry.getPliLineCount();
            if (javaLine >= strt + lnCnt) {
                return 1;
            }
            else if (javaLine + (javaLineCount * pliLineCount) <= strt) {
                return -1;
            }
        }

        return 0;
    }
}
