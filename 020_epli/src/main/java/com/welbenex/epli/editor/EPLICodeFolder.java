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

public class EPLICodeFolder implements IAnnotationModelListener, IAnnotationModelListenerExtension 
{
	String _fname;
	IDocument _doc;
	ProjectionAnnotationModel annotationModel;
	ArrayList<Integer> offSetList = new ArrayList<Integer>();
	ArrayList<String> elementList = new ArrayList<String>();
	Map<Annotation, Position> newAnnotPosMap = new HashMap<Annotation, Position>( 0 );
	
	enum ReadMode {EPLI, SINGLEQUOTE, DOUBLEQUOTE, LINECOMMENT, MULTICOMMENT};
	
	public EPLICodeFolder(String fName, IDocument doc, ProjectionAnnotationModel annotMode)
	{
		_fname = fName;
		_doc = doc;
		
		annotationModel = annotMode;
		annotationModel.addAnnotationModelListener( this );
	}
	
	@SuppressWarnings("unchecked")
	public void buildFoldInfo()
	{
		Iterator iter;
		
		// Remove old Annotations
		iter = annotationModel.getAnnotationIterator();
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    if ( ann instanceof EPLIFoldAnnotation) {
		    	annotationModel.removeAnnotation(ann);
			}
		}
		
		// Clear the new Annotations HashMap
		newAnnotPosMap.clear();
		
		// Clear Label/Offset Lists
		offSetList.clear();
		elementList.clear();
		
		File inputFile = new File( _fname );
		if ( !inputFile.exists() )
			return;
		if ( !inputFile.isFile() )
			return;

		try {
			BufferedReader inFile = new BufferedReader( new FileReader( inputFile ) );
			
			ReadMode readMode = ReadMode.EPLI; // start with readMode set to in EPLI gode
			
			int currChar;
			int lastChar = -1;
			
			char[] currWordBuff = new char[256];
			int currWordBuffInd = 0;
			
			int charOffset = -1;
			
			String currProcName = "";
			
			boolean foundProcEnd = false;
			int procBodyEndOffSet = -1;
			
			boolean foundLineEnd = false;
			
			// A single pass over the file that collects keyword offsets. Its modes skip quoted
			// text and both comment styles, so a keyword inside them is not counted.
			while ( ( currChar = inFile.read() ) != -1 ) { 
				
				++charOffset;
				
				// Check if we found the end of a single line comment
				if ( foundLineEnd == true ) {
					
					// if the current character is a newline character.
					// then reset lastChar and break from this handling part
					if ( ( (char)currChar ) == '\n' ) {
						foundLineEnd = false;
						lastChar = -1;
						continue;
					}
					else {
						// check for the case where we have a 
						// \r\n combination
						if ( ( (char)lastChar ) == '\r' ) {
							foundLineEnd = false;	
							lastChar = -1;
						}
						else {
							// still inside the ignored line
							lastChar = currChar;
							continue;
						}
					}
				}
					
				switch( readMode ) {
				
				case EPLI:
					
					// If 2 consecutive '/' characters are found
					// then we are in code of the form "//"
					// this is a SINGLE LINE COMMENT and multi-line
					// search is not valid. So set boolean to true
					// and ignore all characters until we encounter
					// the newline character as the first character.
					if ( ( ( (char)currChar ) == '/' ) && ( ( (char)lastChar ) == '/' ) ) {
						foundLineEnd = true;
						lastChar = -1;
						continue;
					}
					
					if ( ( ( (char)currChar ) == '*' ) && ( ( (char)lastChar ) == '/' ) ) {
						readMode = ReadMode.MULTICOMMENT;
						lastChar = -1;
						continue;
					}
					
					// If we hit a single quote character then
					// we are now in reading a sequence of characters
					// enclosed in a single quotation mark. So set the
					// ReadMode to be in the SINGLEQUOTE mode and skip
					// to the next iteration.
					if ( ( (char)currChar ) == '\'' ) {
						readMode = ReadMode.SINGLEQUOTE;
						lastChar = -1;
						continue;
					}
					else {
						// If we hit a double quote character then
						// we are now in reading a sequence of characters
						// enclosed in a double quotation mark. So set the
						// ReadMode to be in the DOUBLEQUOTE mode and skip
						// to the next iteration.
						if ( ( (char)currChar ) == '"' ) {							
							readMode = ReadMode.DOUBLEQUOTE;
							lastChar = -1;
							continue;
						}
						else {
							if ( isWordPart( (char) currChar ) ) {
								// The buffer holds 256 characters. A longer run of word characters
								// would overflow it.
								currWordBuff[currWordBuffInd++] = (char) currChar;
								break;
							}
							else {
								// If char is not a part of a word
								// then end of current word reached
								if ( currWordBuffInd > 0 ) {
									
									String searchWord = String.valueOf(currWordBuff, 0, currWordBuffInd);
									
									// This case-sensitive check is the only word test that does
									// not ignore case.
									if ( searchWord.equals( "%process" ) ) {
										
										// Ignore rest of %PROCESS statement
										foundLineEnd = true;
										lastChar = -1;
										
										currWordBuffInd = 0;
										continue;
									}
									
									// Check if current word is a PROC
									if ( searchWord.equalsIgnoreCase("proc") || searchWord.equalsIgnoreCase("procedure") ) {
										// charOffset points at the delimiter after the word, so
										// subtracting the word length gives the word's first
										// character. For "proc" ended at offset 10, the start is
										// 6.
										offSetList.add( charOffset-currWordBuffInd );
										// The word just before PROC or BEGIN, normally its label,
										// is stored after the tag, so a named END can find its
										// opener.
										elementList.add( "P:" + currProcName );
									}
									else {
										
										// Check if current word is a BEGIN
										if ( searchWord.equalsIgnoreCase("begin") ) {
											offSetList.add( charOffset-currWordBuffInd );
											elementList.add( "B:" + currProcName );
										}
										else {
											
											// Check if current word is a SELECT
											if ( searchWord.equalsIgnoreCase("select") ) {
												offSetList.add( charOffset-currWordBuffInd );
												elementList.add( "S:" );
											}
											else {
												
												// Check if current word is a DO-WHILE
												if ( searchWord.equalsIgnoreCase("do") ) {
													offSetList.add( charOffset-currWordBuffInd );
													elementList.add( "D:" );
												}
												else {
													
													// Check if current word is END
													if ( searchWord.equalsIgnoreCase("end") ) {
														// END is only recorded here. It enters the lists at
														// the next ';', once its trailing name, if any, has
														// been read into currProcName.
														procBodyEndOffSet = charOffset-currWordBuffInd;
														foundProcEnd = true;
													}
													else {
														// We have found a standard word
														currProcName = searchWord;
													}
												}
											}
										}
									}
								}
								
								if ( ( (char)currChar ) == ';' ) {
									
									if ( foundProcEnd == true ) {
										foundProcEnd = false;
										
										offSetList.add( procBodyEndOffSet );
										elementList.add( "E:" + currProcName );										
									}
									
									// Possible End of Procedure -> Clear Current Procedure Name
									currProcName = "";									
								}
							
								currWordBuffInd = 0;
							}
						}
					}
					
					break;
					
				case SINGLEQUOTE:
					// A backslash before the closing quote keeps the string open.
					if ( ( ( (char)currChar ) == '\'' ) && ( ( (char)lastChar ) != '\\' ) ) {
						readMode = ReadMode.EPLI;
						lastChar = -1;
						continue;
					}
					break;
				
				case DOUBLEQUOTE:
					if ( ( ( (char)currChar ) == '"' ) && ( ( (char)lastChar ) != '\\' ) ) {
						readMode = ReadMode.EPLI;
						lastChar = -1;
						continue;
					}
					break;

				case MULTICOMMENT:
					if ( ( ( (char)currChar ) == '/' ) && ( ( (char)lastChar ) == '*' ) ) {
						readMode = ReadMode.EPLI;
						lastChar = -1;
						continue;
					}
					break;
					
				default:
					System.out.println( "Invalid Read Mode" );
					inFile.close();
					return;
				}
				
				// Update lastChar after character from current
				// iteration has been dealt
				lastChar = currChar;
			}
			
			inFile.close();
		}		
		catch( Exception e ) {
			e.printStackTrace();
		}
	
		// now all the label, offset info has been collected.
		
		// For each END goto its beginning
		
		for ( int i=0; i<offSetList.size(); i++ )
		{
			if ( elementList.get( i ).charAt( 0 ) == 'E' )
			{
				int endLineNo = 0;
				int endEnd = 0;
				String[] endLabel = elementList.get(i).split(":");
							
				try 
				{
					// Offsets were counted as characters read from the file on disk. They match
					// document offsets only while the editor text equals the saved file.
					endLineNo = _doc.getLineOfOffset( offSetList.get( i ) );
					// endEnd is the end of the END keyword's line, delimiter included, so the fold
					// covers the whole closing line.
					endEnd = _doc.getLineOffset( endLineNo ) + _doc.getLineLength( endLineNo );
				} 
				catch (BadLocationException e) { e.printStackTrace(); }
									
				// An END with no following name before ';' splits to one element, so it folds from
				// the entry just before it. If that END is first in the list, it is only dropped.
				if ( endLabel.length == 1 ) {
					offSetList.remove( i );
					elementList.remove( i );
					if ( (i-1) >= 0 ) {
						newAnnotPosMap.put( 
								new EPLIFoldAnnotation(), 
								new Position( offSetList.get(i-1), 
										endEnd-offSetList.get(i-1) ) );
						offSetList.remove( i-1 );
						elementList.remove( i-1 );							
					}					
					// Because removal shifts the lists, i is reset so the next loop step starts
					// again at 0.
					i = -1;
				}
				else 
				{
					// look back for a label at the same level
					// if you reach another END, skip 
					offSetList.remove( i );
					elementList.remove( i );
					// A named END scans back to the nearest PROC or BEGIN with the same name,
					// ignoring case, and skips other END entries on the way.
					int j = i-1;
					boolean validEnd = false;
					int endj = -1;
					for (; j>=0 ;j-- )
					{
						// If you hit another END, skip.
						if (elementList.get(j).charAt( 0 ) == 'E')
							continue;
						if (elementList.get(j).charAt( 0 ) == 'P' || elementList.get(j).charAt( 0 ) == 'B')
						{
							String[] beginLabel = elementList.get(j).split(":");
							if (beginLabel.length>1)
							{
								if (beginLabel[1].equalsIgnoreCase(endLabel[1]))
								{
									validEnd = true;
									endj = j;
									break;
								}
							}
						}
					}
					// Every entry between the matching opener and this END gets its own fold
					// ending at endEnd, so inner DO or SELECT blocks with no END of their own
					// still fold. With no match, only the END entry is removed.
					if (validEnd == true)
						for (int k=  i-1; k >= endj; k--)
						{
							newAnnotPosMap.put( 
									new EPLIFoldAnnotation(), 
									new Position( offSetList.get(k), 
											endEnd-offSetList.get(k) ) );
							offSetList.remove( k );
							elementList.remove( k );								
						}
					i = -1;
				}
			}
		}
				
		// Passing null removes nothing here. Old fold annotations were already removed one by one
		// at the start of this method.
		annotationModel.replaceAnnotations( null, newAnnotPosMap );
	}
	
	/**
	 * '%' counts as a word character so that "%process" is read as one word.
	 */
	public boolean isWordPart( char c )
	{
		if ( ( c >= 'a' && c <= 'z' ) || 
				( c >= 'A' && c <= 'Z' ) ||
				( c >= '0' && c <= '9' ) ||
				( c == '_' ) || ( c == '%' ) )
			return true;
		else
			return false;
	}	
	
	@Override
	public void modelChanged( AnnotationModelEvent event ) 
	{
	}

	@Override
	public void modelChanged( IAnnotationModel model ) 
	{
		//not interested
	}
	
	@SuppressWarnings("unchecked")
	public void saveAnnotInfo( HashMap<String, int[][]> annotItr )
	{
		Iterator iter;
		
		// Get count of EPLIFoldAnnotations
		int annotCount = 0;
		
		iter = annotationModel.getAnnotationIterator();
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    if ( ann instanceof EPLIFoldAnnotation)
		    	annotCount++;
		}
		
		// The iterator is walked twice, once to size the array and once to fill it. Each row holds
		// {offset, length}.
		int annotPos[][] = new int[annotCount][2];
		
		iter = annotationModel.getAnnotationIterator();
		int currAnnotCount = 0;
		
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    if ( ann instanceof EPLIFoldAnnotation) {
				annotPos[currAnnotCount][0] = annotationModel.getPosition( ann ).getOffset();
				annotPos[currAnnotCount][1] = annotationModel.getPosition( ann ).getLength();
				currAnnotCount++;				
		    }
		}
		// The saved entry is keyed by file name and replaces any earlier entry for that file.
		annotItr.put( _fname, annotPos );
	}
	
	@SuppressWarnings("unchecked")
	public void loadAnnotInfo( HashMap<String, int[][]> annotItr )
	{
		Iterator iter;
		
		// delete any existing annotations
		iter = annotationModel.getAnnotationIterator();
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    if ( ann instanceof EPLIFoldAnnotation) {
		    	annotationModel.removeAnnotation(ann);
			}
		}
		newAnnotPosMap.clear();
		
		// add the current settings
		int annotPos[][] = annotItr.get( _fname );
		if ( annotPos != null ) {
			for ( int i=0; i<annotPos.length; i++ ) {
				// Saved positions are used as they are. They are valid only if the document has
				// not changed since they were saved.
				newAnnotPosMap.put( new EPLIFoldAnnotation(), new Position( annotPos[i][0], annotPos[i][1] ) );
			}
			annotationModel.replaceAnnotations( null, newAnnotPosMap );
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadCollapsedInfo( ArrayList<Integer> collapseInfo )
	{
		Iterator iter;
		
		if ( ( collapseInfo == null ) || ( collapseInfo.size() == 0 ) ) 
			return;
		
		// add the current settings
		iter = annotationModel.getAnnotationIterator();
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    // A fold is collapsed only when its current start offset equals one of the saved
		    // offsets.
		    if ( ( ann instanceof EPLIFoldAnnotation) &&  
		    	 ( collapseInfo.contains( annotationModel.getPosition( ann ).getOffset() ) ) ) {
		    	annotationModel.collapse( ann );
			}
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void saveCollapsedInfo( HashMap<String, ArrayList<Integer>> collapsedInfo )
	{
		Iterator iter;
		
		if ( collapsedInfo == null )
			return;
		
		// The whole map is cleared, so only this file's entry is left afterward.
		collapsedInfo.clear();
		iter = annotationModel.getAnnotationIterator();
		ArrayList<Integer> collapsedList = new ArrayList<Integer>();
		
		while ( iter.hasNext() ) {
			Annotation ann = (Annotation)iter.next();
		    if ( ( ann instanceof EPLIFoldAnnotation && ( (EPLIFoldAnnotation)ann ).isCollapsed() ) ) {
		    	collapsedList.add( annotationModel.getPosition( ann ).getOffset() );
		    }
		}
		collapsedInfo.put( _fname, collapsedList );
	}
}
