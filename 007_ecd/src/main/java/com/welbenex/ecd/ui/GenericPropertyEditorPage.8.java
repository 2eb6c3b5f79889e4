package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private IProject project;
	private Element document;

	/**
	 * Replaces each ${COLUMN:n} in the template with columnValueMap's entry for n. When that entry
	 * is missing or blank inside a [...] group, the text built since the '[' is dropped and the
	 * rest of the group is skipped. Outside brackets the entry becomes "". Returns null on an
	 * unclosed '}' or a column number that is not a non-negative integer.
	 */
	private String getResolvedValue(Element propertyElement, HashMap<String, String> columnValueMap, String resolvedName) {
		// Note: code is similar to getTableColumnValuesFromResolvedValue
		// It also handles some nesting with brackets
		String prefix = "${COLUMN:";
		int prefixLen = prefix.length();
		int pos = 0;
		int nameLen = resolvedName.length();
		StringBuffer sb = new StringBuffer();
		int depth = 0;
		int optionalPos = -1;
		boolean skipMode = false;
		int skipDepth = 0;
		while (pos < nameLen) {
			char c = resolvedName.charAt(pos);
			switch (c) {
				case '[':
					++depth;
					++pos;
					if (!skipMode)
						optionalPos = sb.length();
					continue;
				case ']':
					--depth;
					++pos;
					if (skipMode) {
						if (depth == skipDepth)
							skipMode = false;
					}
					continue;
				case '$':
					if (resolvedName.indexOf(prefix, pos) == pos) {
						pos += prefixLen;
						int closePos = resolvedName.indexOf('}', pos);
						if (closePos < 0)
							return null;
						if (skipMode) {
							pos = closePos + 1;
							continue;
						}
						int col = -1;
						try {
							col = Integer.parseInt(resolvedName.substring(pos, closePos));
						} catch (Exception e) { }
						if (col < 0)
							return null;
						String resolvedColumn = columnValueMap.get(String.valueOf(col));
						if (resolvedColumn == null || resolvedColumn.trim().length() == 0) {
							// optionalPos stays at the latest '[' seen, even after its ']' closes,
							// so a blank column after a group can still roll back to that group's
							// start.
							if (optionalPos >= 0) {
								sb.setLength(optionalPos);
								skipMode = true;
								// Skipping stops when the ']' brings depth back below the group
								// that held the blank column. pos still points at '$', so the skip
								// then moves past that reference one character at a time.
								skipDepth = depth - 1;
								continue;
							} else
								resolvedColumn = "";
						}
						sb.append(resolvedColumn);
						pos = closePos + 1;
						continue;
					}
			}
			if (skipMode) {
				++pos;
				continue;
			}
			sb.append(c);
			++pos;
		}
		return sb.toString();
	}

	/**
	 * Builds one {name, value} pair per nameValueTemplate, leaving out templates that lack an
	 * attribute or fail to resolve. Returns null when no pair remains.
	 */
	private String[][] getResolvedValues(Element propertyElement, HashMap<String, String> columnValueMap) {
		NodeList nodes = propertyElement.getElementsByTagName("nameValueTemplate");
		if (nodes == null)
			return null;
		List<String[]> values = new ArrayList<String[]>();
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element nameValueTemplate = (Element)nodes.item(i);
			String resolvedName = getAttribute(nameValueTemplate, "name");
			if (resolvedName == null)
				continue;
			String resolvedValue = getAttribute(nameValueTemplate, "value");
			if (resolvedValue == null)
				continue;
			resolvedName = getResolvedValue(propertyElement, columnValueMap, resolvedName);
			if (resolvedName == null)
				continue;
			resolvedValue = getResolvedValue(propertyElement, columnValueMap, resolvedValue);
			if (resolvedValue == null)
				continue;
			values.add(new String[] { resolvedName, resolvedValue });
		}
		int count = values.size();
		if (count == 0)
			return null;
		String[][] arrayValues = new String[count][];
		values.toArray(arrayValues);
		return arrayValues;
	}

	/**
	 * Collects the column captures of value across all nameValueTemplate names. When valueFallback
	 * is given, its captures against each template's value pattern are added as well, in fallback
	 * mode. Returns null if nothing matched.
	 */
	private List<Object[]> getTableColumnValues(Element propertyElement, String value, String valueFallback) {
		// Note: see similar code in getTableColumnValuesFromResolvedValue
		NodeList nodes = propertyElement.getElementsByTagName("nameValueTemplate");
		if (nodes == null)
			return null;
		List<Object[]> allColumnValues = new ArrayList<Object[]>();
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element nameValueTemplate = (Element)nodes.item(i);
			String resolvedName = getAttribute(nameValueTemplate, "name");
			if (resolvedName == null)
				continue;
			String resolvedValue = getAttribute(nameValueTemplate, "value");
			if (resolvedValue == null)
				continue;
			List<Object[]> columnValues = getTableColumnValuesFromResolvedValue(propertyElement, value, resolvedName);
			if (columnValues == null)
				continue;
			allColumnValues.addAll(columnValues);
			if (valueFallback != null) {
				columnValues = getTableColumnValuesFromResolvedValue(propertyElement, valueFallback, resolvedValue, true);
				if (columnValues != null)
					allColumnValues.addAll(columnValues);
			}
		}
		int count = allColumnValues.size();
		if (count == 0)
			return null;
		return allColumnValues;
	}


	private List<Object[]> getTableColumnValuesFromResolvedValue(Element propertyElement, String value, String resolvedName) {
		return getTableColumnValuesFromResolvedValue(propertyElement, value, resolvedName, false);
	}

	/**
	 * Matches the value string against the template and returns one [column Integer, captured
	 * text] pair per ${COLUMN:n}. A column's text runs up to the next literal template character
	 * found in the value, or to the end of the value if the column comes last. Returns null when
	 * the value does not fit the template.
	 */
	private List<Object[]> getTableColumnValuesFromResolvedValue(Element propertyElement, String value, String resolvedName, boolean fallbackMode) {
		// Note: see similar code in getResolvedValue
		// It also handles some nesting with brackets
		String prefix = "${COLUMN:";
		int prefixLen = prefix.length();
		List<Object[]> columnValues = new ArrayList<Object[]>();
		int vpos = 0; // position in value string
		int pos = 0; // position in resolved name
		int nameLen = resolvedName.length();
		int valueLen = value.length();
		Object[] currentColumnValue = null;
		int startPos = -1, optionalPos = -1;
		int depth = 0;
		boolean skipMode = false;
		int skipDepth = 0;

		while (pos < nameLen) {
			char c = resolvedName.charAt(pos);
			switch (c) {
				case '[':
					++depth;
					++pos;
					if (skipMode)
						continue;
					optionalPos = vpos;
					continue;
				case ']':
					--depth;
					++pos;
					if (skipMode) {
						if (depth == skipDepth)
							skipMode = false;
					}
					continue;
				case '$':
					if (resolvedName.indexOf(prefix, pos) == pos) {
						pos += prefixLen;
						int closePos = resolvedName.indexOf('}', pos);
						if (closePos < 0)
							return null;
						if (skipMode) {
							pos = closePos + 1;
							continue;
						}
						int col = -1;
						try {
							col = Integer.parseInt(resolvedName.substring(pos, closePos));
						} catch (Exception e) { }
						if (col < 0)
							return null;
						startPos = vpos;
						currentColumnValue = new Object[2];
						currentColumnValue[0] = new Integer(col);
						columnValues.add(currentColumnValue);
						pos = closePos + 1;
						continue;
					}
					break;
			}
			if (skipMode) {
				++pos;
				continue;
			}
			// A column is open, so the next literal ends it at its next occurrence in the value,
			// e.g. template "${COLUMN:0}.x" on "ab.x" captures "ab" for column 0.
			if (startPos >= 0) {
				vpos = value.indexOf(c, vpos);
				if (vpos < 0) {
					// The literal was not found, so parsing rewinds to where the innermost '['
					// began in the value and skips the rest of that bracket.
					if (optionalPos >= 0) {
						vpos = optionalPos;
						skipMode = true;
						skipDepth = depth - 1;
						continue;
					} else
						return null;
				}
				currentColumnValue[1] = value.substring(startPos, vpos);
				startPos = -1;
			} else {
				// Outside a column, each literal must match the value character by character; a
				// mismatch inside brackets rewinds vpos to the bracket start.
				if (vpos >= valueLen || c != value.charAt(vpos)) {
					if (optionalPos >= 0) {
						vpos = optionalPos;
						break;
					} else
						return null;
				}
			}
			++pos;
			++vpos;
		} // while (pos < nameLen)
		if (startPos >= 0) {
			// A trailing column that still holds a '.' is refused outside fallback mode, so a
			// value like "a.b" does not also match a shorter template whose last column would
			// swallow the dot.
			if (!fallbackMode && value.indexOf('.', vpos) >= 0)
				return null; // De-ambiguation
			vpos = valueLen;
			currentColumnValue[1] = value.substring(startPos);
		}
		// All of the value must be used up; leftover characters mean the template does not match.
		if (pos >= nameLen && vpos < valueLen)
			return null;
		return columnValues;
	}


	/**
	 * Groups store preference names by a key made of each column number followed by its captured
	 * text, so names that share the same column values land in one list.
	 */
	private HashMap<String, List<String>> getResolvedPreferenceNamesWithKeys(Element propertyElement) {
		String[] names = ((PreferenceStore)getPreferenceStore()).preferenceNames();
		if (names == null)
			return null;
		HashMap<String, List<String>> namesWithKeys = new HashMap<String, List<String>>();
		StringBuffer keyBuf = new StringBuffer();
		int len = names.length;
		for (int i = 0; i < len; ++i) {
			String name = names[i];
			List<Object[]> columnValues = getTableColumnValues(propertyElement, name, null);
			if (columnValues == null)
				continue;
			int length = columnValues.size();
			keyBuf.setLength(0);
			for (int j = 0; j < length; ++j) {
				Object[] c = columnValues.get(j);
				// Numbers and texts are joined with no separator, so the keys for (1,"2x") and
				// (12,"x") are the same.
				keyBuf.append(String.valueOf(((Integer)c[0]).intValue()));
				keyBuf.append((String)c[1]);
			}
			String key = keyBuf.toString();
			List<String> nameList = namesWithKeys.get(key);
			if (nameList == null) {
				nameList = new ArrayList<String>();
				namesWithKeys.put(key, nameList);
			}
			nameList.add(name);
		}
		if (namesWithKeys.size() == 0)
			return null;
		return namesWithKeys;
	}


	/**
	 * Returns the sorted store names that match some template, or null if none do. Assumes the
	 * preference store is a PreferenceStore.
	 */
	private String[] getResolvedPreferenceNames(Element propertyElement) {
		String[] names = ((PreferenceStore)getPreferenceStore()).preferenceNames();
		if (names == null)
			return null;
		Arrays.sort(names);
		List<String> namesList = new ArrayList<String>();
		int len = names.length;
		for (int i = 0; i < len; ++i) {
			String name = names[i];
			List<Object[]> columnValues = getTableColumnValues(propertyElement, name, null);
			if (columnValues != null)
				namesList.add(name);
		}
		int count = namesList.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		namesList.toArray(reducedNames);
		return reducedNames;
	}


	/**
	 * Turns a colon-separated path list into OS form. '/' becomes the file separator, ':' becomes
	 * the path separator, and each entry is quoted when spaces are allowed. On Windows a colon two
	 * characters after the previous separator is kept, so "c:" survives only as the first entry or
	 * right after a separator.
	 */
	private String getOSPath(String path) {
		String trimmedPath = path.trim();
		StringBuffer sb = new StringBuffer();
		char[] chars = trimmedPath.toCharArray();
		int len = chars.length;
		boolean spacesAllowed = CobolCore.spacesAllowedInPath();
		boolean quoteEntries = true;
		boolean semicolonSeparator = (';' == File.pathSeparatorChar);
		int lastColon = -1;
		boolean atEnd = false;
		if (spacesAllowed)
			sb.append('"');
		for (int i = 0; i < len; ++i) {
			char c = chars[i];
			switch (c) {
			case ':':
				// A colon right after a drive letter stays as it is on Windows
				if (semicolonSeparator && lastColon == i - 2)
					sb.append(c);
				else {
					if (spacesAllowed && quoteEntries)
						sb.append('"');
					sb.append(File.pathSeparator);
					lastColon = i;
					if (spacesAllowed && quoteEntries) {
						// A separator at the very end opens no new quote, and the closing quote is
						// also left off, so the quotes stay balanced.
						if (i == len - 1) {
							atEnd = true;
						} else
							sb.append('"');
					}
				}
				break;
			case '/':
				sb.append(File.separator);
				break;
			default:
				sb.append(c);
				break;
			}
		}
		if (spacesAllowed) {
			if (quoteEntries) {
				if (!atEnd)
					sb.append('"');
			} else
				sb.append('"');
		}
		return sb.toString();
	}

	private String getResolvedString(String str) {
		return getResolvedString(str, null);
	}

	/**
	 * Resolves the last ${...} first and then recurses until no variable is left. An unclosed '}'
	 * gives null, and an unknown variable becomes "".
	 */
	private String getResolvedString(String str, Element propertyElement) {
		if (str == null)
			return null;
		int varStart = str.lastIndexOf("${");
		if (varStart >= 0) {
			int varEnd = str.indexOf("}", varStart + 2);
			if (varEnd < 0)
				return null;
			++varEnd;
			String s = str.substring(0, varStart);
			String var = str.substring(varStart, varEnd);
			String value = getResolvedVariable(var);
			if (value == null)
				value = "";
			String bal = str.substring(varEnd);
			String resolved = s + value + bal;
			// A comma-separated value with text around it is spread over every element, e.g.
			// "a${X}b" with X="1,2" gives "a1b,a2b". This happens only when nothing else is left
			// to resolve.
			if (resolved != null && resolved.indexOf('$') < 0 && value.indexOf(',') > 0) {
				if ((varStart > 0 || bal != null && bal.length() > 0)) {
					String[] values = getArrayFromCommaSeparatedList(value);
					if (values != null) {
						int len = values.length;
						if (len > 1) {
							String[] newValues = new String[len];
							for (int i = 0; i < len; ++i)
								newValues[i] = s + values[i] + bal;
							return getCommaSeparatedListFromArray(newValues);
						}
					}
				}
			}
			return getResolvedString(resolved, propertyElement);
		}
		return str;
	}

	private Element getPropertyById(String id) {
		return getElement(document.getOwnerDocument().getDocumentElement(), "property", id);
	}

	private Element getElement(Element startElement, String tagName, String id) {
		NodeList nodes = startElement.getElementsByTagName(tagName);
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element element = (Element)nodes.item(i);
			if (element.hasAttribute("id") && element.getAttribute("id").equals(id))
				return element;
		}
		return null;
	}

	private String getResolvedVariable(String varName) {
		return getResolvedVariable(varName, null);
	}

	/**
	 * Lists class files in each open project's output folder whose base name has no '.' or '$' and
	 * at most 8 characters. Failures are logged and that project is skipped.
	 */
	private String[] getCobolProgramNames(String[] projectNames) {
		if (projectNames == null || projectNames.length == 0)
			return null;
		List<String> names = new ArrayList<String>();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		int len = projectNames.length;
		for (int i = 0; i < len; ++i) {
			IProject project = root.getProject(projectNames[i]);
			if (project != null && project.isOpen()) {
				try {
					IJavaProject javaProject = JavaCore.create(project);
					IFolder folder = root.getFolder(javaProject.getOutputLocation());
					IResource[] resources = folder.members();
					if (resources == null)
						continue;
					int rescount = resources.length;
					for (int j = 0; j < rescount; ++j) {
						IResource resource = resources[j];
						if (resource.getType() != IResource.FILE)
							continue;
						String ext = resource.getFileExtension();
						if (!"class".equals(ext))
							continue;
						String name = resource.getName();
						if (name == null)
							continue;
						// Removes the ".class" suffix, which is 6 characters.
						name = name.substring(0, name.length() - 6);
						if (name.indexOf('.') >= 0 || name.indexOf('$') >= 0 || name.length() >= 9)
							continue;
						names.add(name);
					}
				} catch (JavaModelException e) {
					CobolPlugin.log(e);
				} catch (CoreException e) {
					CobolPlugin.log(e);
				}
			}
		} // for projects
		int count = names.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		names.toArray(reducedNames);
		return reducedNames;
	}

	/**
	 * Names open workspace projects, optionally only those with the nature and optionally leaving
	 * out this page's project. Returns null when none qualify.
	 */
	private String[] getProjectNames(String natureId, boolean ignoreSelf) {
		IProject[] projects = project.getWorkspace().getRoot().getProjects();
		if (projects == null)
			return null;
		int len = projects.length;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < len; ++i) {
			if (ignoreSelf && projects[i].equals(project))
				continue;
			if (!projects[i].isOpen())
				continue;
			try {
				// Projects whose nature check throws are left out.
				if (natureId == null || projects[i].hasNature(natureId))
					names.add(projects[i].getName());
			} catch (CoreException e) { }
		}
		int count = names.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		names.toArray(reducedNames);
		return reducedNames;
	}

}
