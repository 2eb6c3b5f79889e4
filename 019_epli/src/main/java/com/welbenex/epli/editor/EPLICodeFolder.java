/*
 * Computes code-folding regions for an EPLI source file and keeps them as EPLIFoldAnnotation
 * entries in a projection annotation model. buildFoldInfo reads the file on disk one character at
 * a time, skipping comments and quoted strings, and records where proc, procedure, begin, select,
 * do and end keywords start, in two parallel lists. It then pairs each end with its openers and
 * installs all fold ranges in one replaceAnnotations call. The save and load methods copy fold
 * ranges and collapsed offsets to and from maps keyed by the file name.
 */
package com.welbenex.epli.editor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;

public class EPLICodeFolder implements IAnnotationModelListener,
		IAnnotationModelListenerExtension {
	String _fname;
	IDocument _doc;
	ProjectionAnnotationModel annotationModel;
	/**
	 * Fold ranges built by the latest build or load and handed to replaceAnnotations; cleared at
	 * the start of each.
	 */
	Map<Annotation, Position> newAnnotPosMap;
	enum ReadMode {
		EPLI,
		SINGLEQUOTE,
		DOUBLEQUOTE,
		LINECOMMENT,
		MULTICOMMENT,
	};
	
	/**
	 * Parallel to elementList: entry i is the file offset of the keyword that elementList entry i
	 * describes, and both lists are always added to and removed from together.
	 */
	ArrayList<Integer> offSetList = new ArrayList<Integer>();
	/**
	 * Each entry is a kind letter and a colon. P and B add the token read just before the keyword
	 * (the label in 'a: proc'), and E adds the last token before the closing semicolon, so 'end
	 * a;' gives E:a and 'end;' gives E:.
	 */
	ArrayList<String>  elementList = new ArrayList<String>();
	
	public EPLICodeFolder(String fname, IDocument document, ProjectionAnnotationModel annotModel) {
		newAnnotPosMap = new HashMap<Annotation, Position>(0);
		_fname = fname;
		_doc = document;
		annotationModel = annotModel;
		annotationModel.addAnnotationModelListener(this);
	}

	public void buildFoldInfo() {
		FileReader fr;
		BufferedReader br;
		File fn;
		ReadMode readmode = ReadMode.EPLI;
		char nextChar, prevChar = '\0';
		char tokenBuff[] = new char[256];
		String nextToken;
		String lastProcName = "";
		int tokenLen = 0;
		boolean skipTokenCheck = false, semiColonFound = false;
		int tempOffset = -1;

		// Old fold annotations are removed first so that a rebuild does not stack duplicates;
		// other annotation types stay.
		Iterator annotit = annotationModel.getAnnotationIterator();
		while (annotit.hasNext()) {
			Annotation next = (Annotation) annotit.next();
			if (next instanceof EPLIFoldAnnotation) {
				annotationModel.removeAnnotation(next);
			}
		}
		newAnnotPosMap.clear();
		offSetList.clear();
		elementList.clear();
		
		fn = new File(_fname);
		if (!fn.exists() || !fn.isFile()) {
			return;
		}
		try {
			fr = new FileReader(fn);
			br = new BufferedReader(fr);

			int ch;
			// pos is the zero-based index of the current character, so a token that ends just
			// before pos starts at pos - tokenLen.
			int pos = -1;
			while ((ch = br.read()) != -1) {
				pos++;
				nextChar = (char) ch;
				// Skips the rest of a // comment or %process line. A \n ends the skip; after a
				// lone \r the current character already belongs to the next line, so it falls
				// through to normal handling.
				if (skipTokenCheck) {
					if (nextChar == '\n') {
						skipTokenCheck = false;
						prevChar = '\0'; 
						continue;
					} else if (prevChar != '\r') {
						prevChar = nextChar;
						continue;
					}
					// after a lone carriage return the current char starts a new line
					skipTokenCheck = false;
					prevChar = '\0'; 
				}
				switch (readmode) {
				case EPLI:
					if (nextChar == '/' && prevChar == '/') {
						skipTokenCheck = true;
						prevChar = '\0'; 
						continue;
					}
					if (nextChar == '*' && prevChar == '/') {
						readmode = ReadMode.MULTICOMMENT;
						prevChar = '\0';
						continue;
					}
					if (nextChar == '\'') {
						readmode = ReadMode.SINGLEQUOTE;
						prevChar = '\0';
						continue;
					}
					if (nextChar == '\"') {
						readmode = ReadMode.DOUBLEQUOTE;
						prevChar = '\0';
						continue;
					}
					if (isWordPart(nextChar)) {
						tokenBuff[tokenLen++] = nextChar;
					} else {
						if (tokenLen > 0) {
							nextToken = String.valueOf(tokenBuff, 0, tokenLen);
							// Matched case-sensitively, unlike the keywords below; the rest of
							// that line is ignored.
							if (nextToken.equals("%process")) {
								skipTokenCheck = true;
								prevChar = '\0'; 
								tokenLen = 0;
								continue;
							} else if (nextToken.equalsIgnoreCase("proc")
									|| nextToken.equalsIgnoreCase("procedure")) {
								offSetList.add((pos-tokenLen));
								elementList.add("P:" + lastProcName);
							} else if (nextToken.equalsIgnoreCase("begin")) {
								offSetList.add((pos-tokenLen));
								elementList.add("B:" + lastProcName);
							} else if (nextToken.equalsIgnoreCase("select")) {
								offSetList.add((pos-tokenLen));
								elementList.add("S:");
							} else if (nextToken.equalsIgnoreCase("do")) {
								offSetList.add((pos-tokenLen));
								elementList.add("D:");
							} else if (nextToken.equalsIgnoreCase("end")) {
								// The end entry is held back until the next semicolon so that a
								// name written after end can be attached.
								tempOffset = (pos-tokenLen);
								semiColonFound = true;
							} else {
								// other regular tokens
								lastProcName = nextToken;
							}
						}
						// now check the non-word part
						if (nextChar == ';') {
							if (semiColonFound) {
								semiColonFound = false;
								offSetList.add(tempOffset);
								elementList.add("E:" + lastProcName);
							}
							// Every semicolon ends a statement, so the name carried to the next
							// keyword is reset.
							lastProcName = "";

						}

						tokenLen = 0;
					}
					break;
				case SINGLEQUOTE:
					// A quote preceded by a backslash does not close the string.
					if (nextChar == '\'' && prevChar != '\\') {
						readmode = ReadMode.EPLI;
						prevChar = '\0';
						continue;
					}
					break;
				case DOUBLEQUOTE:
					if (nextChar == '\"' && prevChar != '\\') {
						readmode = ReadMode.EPLI;
						prevChar = '\0';
						continue;
					}
					break;
				case MULTICOMMENT:
					if (nextChar == '/' && prevChar == '*') {
						readmode = ReadMode.EPLI;
						prevChar = '\0';
						continue;
					}
					break;
				default:
					System.out.println("Invalid Read Mode");
					br.close();
					return;
				}
				prevChar = nextChar;
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Pairs each end with its openers. Every E entry removes entries and sets i to -1, so the
		// scan restarts from the front of the shortened lists until no E entry remains.
		for (int i=0; i < offSetList.size(); i++) {
			if (elementList.get(i).charAt(0) == 'E') {
				int nextOffset = 0;
				String tokens[] = elementList.get(i).split(":");
				// get the nextLine offset
				try {
					int lineno = _doc.getLineOfOffset(offSetList.get(i));
					// A fold runs to the end of the line that holds the end keyword, line
					// delimiter included.
					nextOffset = _doc.getLineOffset(lineno) + _doc.getLineLength(lineno);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
				// split drops the trailing empty string, so 'E:' gives length 1, meaning an end
				// without a name.
				if (tokens.length == 1) {
					// Non-Process End Found
					offSetList.remove(i);
					elementList.remove(i);
					if ((i-1)>=0) {
						// Matched pairs are already removed, so the entry just before an unnamed
						// end is its nearest open block. For 'a: proc; do; end; end a;' the list
						// is P:a@3, D:@9, E:@13, E:a@18; E:@13 folds D from 9, then E:a folds P:a
						// from 3.
						newAnnotPosMap.put(new EPLIFoldAnnotation(), 
								new Position(offSetList.get(i-1), (nextOffset-offSetList.get(i-1))));
						offSetList.remove(i-1);
						elementList.remove(i-1);
					}
					i = -1;
				} else {
					// Process End has been Found
					offSetList.remove(i);
					elementList.remove(i);
					//
					// search previous to see if there is any unclosed Proc starts
					boolean PFound = false;
					int PIndex = -1;
					for (int j=i-1; j >= 0;j--) {
						if (elementList.get(j).charAt(0) == 'P' || elementList.get(j).charAt(0) == 'B') {
							String pelm[] = elementList.get(j).split(":");
							// Only a P or B with the same name, ignoring case, matches; a nameless
							// P splits to length 1 and is skipped.
							if (pelm.length > 1 && pelm[1].equalsIgnoreCase(tokens[1])) {
								PFound = true;
								PIndex = j;
								break;
							}
						}
					}
					if (PFound) {
						// Every opener from the match up to the end, including unclosed do, select
						// or begin entries inside it, folds to the same line end.
						for (int j=i-1; j >= PIndex;j--) {
							newAnnotPosMap.put(new EPLIFoldAnnotation(), 
									new Position(offSetList.get(j), (nextOffset-offSetList.get(j))));
							offSetList.remove(j);
							elementList.remove(j);
						}
					}
					i = -1;
				}
			}
		}
		// lets build the annotations
		annotationModel.replaceAnnotations(null, newAnnotPosMap);
	}

	/**
	 * % counts as a word character so that %process reads as one token.
	 */
	public boolean isWordPart(char ch) {
		if (ch >= 'a' && ch <= 'z')
			return true;
		if (ch >= 'A' && ch <= 'Z')
			return true;
		if (ch >= '0' && ch <= '9')
			return true;
		if (ch == '_')
			return true;
		if (ch == '%') return true;   // %Process
		return false;
	}

	public void modelChanged(AnnotationModelEvent arg0) {
		
	}

	public void modelChanged(IAnnotationModel arg0) {
	}
	
	public void saveAnnotInfo(HashMap<String,int[][]> m) {
		Iterator annotit = annotationModel.getAnnotationIterator();
		int annotCount = 0;
		while (annotit.hasNext()) {
			Annotation next = (Annotation) annotit.next();
			if (next instanceof EPLIFoldAnnotation) {
				annotCount++;
			}
		}
		// The model is iterated twice: first to size the array, then to fill the offset and length
		// pairs.
		int [][] annotarray = new int[annotCount][2]; 
		Iterator annotit2 = annotationModel.getAnnotationIterator();
		annotCount = 0;
	    while (annotit2.hasNext()) {
			Annotation next = (Annotation) annotit2.next();
			if (next instanceof EPLIFoldAnnotation) {
				annotarray[annotCount][0] = annotationModel.getPosition(next).getOffset();
				annotarray[annotCount][1] = annotationModel.getPosition(next).getLength();
				annotCount++;
			}
	    }
	    m.put(_fname, annotarray);
	}
	
	public void loadAnnotInfo(HashMap<String,int[][]> m) {
		Iterator annotit = annotationModel.getAnnotationIterator();
		while (annotit.hasNext()) {
			Annotation next = (Annotation) annotit.next();
			if (next instanceof EPLIFoldAnnotation) {
				annotationModel.removeAnnotation(next);
			}
		}
		newAnnotPosMap.clear();
		// With no saved entry for this file, the fold annotations stay removed.
		int[][] annotarray = m.get(_fname);
		if (annotarray != null) {
			for (int i = 0; i < annotarray.length; i++) {
				newAnnotPosMap.put(new EPLIFoldAnnotation(), new Position(annotarray[i][0], annotarray[i][1]));
			}
			// lets build the annotations
			annotationModel.replaceAnnotations(null, newAnnotPosMap);
		}
	}
	
	public void loadCollapsedInfo(ArrayList<Integer> collarray) {
		if (collarray == null || collarray.size() == 0) return;
		Iterator annotit = annotationModel.getAnnotationIterator();
		while (annotit.hasNext()) {
			Annotation next = (Annotation) annotit.next();
			if (next instanceof EPLIFoldAnnotation) {
				// A fold collapses when its start offset is in the list, as saved by
				// saveCollapsedInfo.
				if (collarray.contains(annotationModel.getPosition(next).getOffset())) {
					annotationModel.collapse(next);
				}
			}
		}
	}
	
	public void saveCollapsedInfo(HashMap<String,ArrayList<Integer>> m) {
		// The whole map is cleared, so afterwards it holds only this file's collapsed offsets.
		m.clear();
		Iterator annotit = annotationModel.getAnnotationIterator();
		ArrayList<Integer> collist = new ArrayList<Integer>();
		while (annotit.hasNext()) {
			Annotation next = (Annotation) annotit.next();
			if (next instanceof EPLIFoldAnnotation && (((EPLIFoldAnnotation) next).isCollapsed())) {
				collist.add(annotationModel.getPosition(next).getOffset());
			}
		}
		m.put(_fname, collist);
	}
	
}
