/*
 * Holds a project name string and exposes it through a getter.
 */
package com.welbenex.ecd.ui.text;

class ProjectElement {
		String  Project;
		public ProjectElement(String project)
		{
			this.Project = project;
		}
		
		public String getProject()
		{
			return Project;
		}
}
