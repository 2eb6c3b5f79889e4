/*
 * Pairs a line's text and number with its owning file. Ordering uses the line number alone, so
 * lines from different files that share a number compare equal when sorted.
 */
package com.welbenex.ecd.ui.text;

class LineElement implements Comparable<LineElement>
{
	FileElement fileElement;
	String lineContents;
	int lineNo;
	
	public LineElement (FileElement elmt, String contents, int lineNo)
	{
		fileElement = elmt;
		lineContents = contents;
		this.lineNo = lineNo;
	}
	
	public FileElement getFileElement()
	{
		return fileElement;
	}
	
	public String getLineContents()
	{
		return lineContents;
	}

	@Override
	public int compareTo(LineElement o)
	{
		return lineNo - o.lineNo;
	}
}
