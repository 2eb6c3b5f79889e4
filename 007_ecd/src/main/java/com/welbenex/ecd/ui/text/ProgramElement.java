/*
 * Ties a program name to its project. Ordering compares program names only, case-sensitively, so
 * programs with the same name in different projects compare equal.
 */
package com.welbenex.ecd.ui.text;

class ProgramElement implements Comparable<ProgramElement>
{
	ProjectElement Project;
	String Program;
	
	public ProgramElement(ProjectElement project, String program)
	{
		Project = project;
		Program = program;
	}
	
	public ProjectElement getProject()
	{
		return Project;
	}
	
	public String getProgram()
	{
		return Program;
	}
	
	@Override
	public int compareTo(ProgramElement o)
	{
		return Program.compareTo(o.Program);
	}
}
