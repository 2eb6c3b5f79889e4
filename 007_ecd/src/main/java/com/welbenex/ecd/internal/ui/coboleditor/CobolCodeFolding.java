/*
 * Builds and keeps code folds for COBOL structure in the editor's projection annotation model.
 * buildProjectionInfo asks CobolCore for cached fold offsets and lengths. On a hit it adds them
 * once; on a miss it reads the element list in the file's .omap file, finds where each element
 * ends, reconciles the result with the folds already in the model and caches it again. Collapsed
 * fold offsets are restored from CobolCore and saved back by saveProjectionInfo, which needs
 * buildProjectionInfo to have run first. As a model listener it also tracks statement folds by
 * offset so edits can remove them.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class CobolCodeFolding implements CobolProjectionListener {

	CobolEditor editor;
	IDocument document;
	int codeFormat;
	/**
	 * Fold start offset to fold length for element folds; loaded from or saved to CobolCore, and
	 * filled by createAnnotationInfo during a rebuild.
	 */
	SortedMap<Integer, Integer> cobolStructOffsetLenMap;
	/**
	 * Line number of each CP entry in the .omap file mapped to the kinds listed in that copy file,
	 * with nested copies flattened in; only non-empty lists are stored.
	 */
	SortedMap<Integer, ArrayList<String>> copyFileMap;
	/**
	 * Buffer that loadCopyELements fills; a new list is made before each CP entry is loaded.
	 */
	ArrayList<String> copyElementsList;
	/**
	 * Count of ID entries seen while looking for the EP that ends an ID or PD element;
	 * validateCopyFile reads it to know how many EP entries a copy file must hold.
	 */
	int copyNesting;
	/**
	 * Build intermediate folder of the workspace project; set only for workspace files, and also
	 * used to find the .omap files of copy members.
	 */
	IResource intermediateFolder;
	private ProjectionAnnotationModel annotationModel;
	/**
	 * Key and modification time under which fold data and collapsed offsets are stored in
	 * CobolCore.
	 */
	String fileKey;
	long timeKey;
	HashMap<Integer, CobolElementAnnotation> existingAnnotPosMap;	 //offset to annotation for existing annotations.
	ArrayList<Integer> collapsedAnnotOffsets; //List of collapsed annots
	Annotation[] existingAnnotationSet;
	Map<Annotation, Position> newAnnotPosMap;	 //annotation and positions for newly identified cobol struct elements (annotations).
	/**
	 * Cleared by the first buildProjectionInfo call on either path, so cached folds are added to
	 * the model at most once per instance.
	 */
	boolean firstPass;

	SortedMap<Integer, Integer> annotOffset2LenMap; //offset to length for statement (projection) annotations.
	SortedMap<Integer, ProjectionAnnotation> offset2AnnotMap; //offset to annotation map for statement (projection) annotations
	static int cntr = 0;

	public CobolCodeFolding(CobolEditor editor, IDocument document, int codeFormat, ProjectionAnnotationModel annotationModel)
	{
		this.fileKey = null;
		this.cobolStructOffsetLenMap = new TreeMap<Integer, Integer>();
		this.existingAnnotPosMap = new HashMap<Integer, CobolElementAnnotation>();
		this.newAnnotPosMap = new HashMap<Annotation, Position>(0);
		this.firstPass = true;
		this.annotOffset2LenMap = new TreeMap<Integer, Integer>();
		this.copyFileMap = new TreeMap<Integer, ArrayList<String>>();
		this.offset2AnnotMap = new TreeMap<Integer, ProjectionAnnotation>();
		
		this.editor = editor;
		this.document = document;
		this.codeFormat = codeFormat;
		this.annotationModel = annotationModel;
		// Registering here lets the model report its changes to modelChanged, which keeps the
		// statement fold maps in step.
		this.annotationModel.addAnnotationModelListener(this);
		
	}
	
	/**
	 * Collects the start offsets of element folds that are collapsed and not marked deleted, and
	 * stores them under fileKey. collapsedAnnotOffsets and fileKey are set in buildProjectionInfo,
	 * so that must have run first.
	 */
	public void saveProjectionInfo()
	{		
		Iterator structIter = annotationModel.getAnnotationIterator();
		collapsedAnnotOffsets.clear();
		while (structIter.hasNext()) {
			Annotation annotation = (Annotation)structIter.next();
			if (annotation instanceof CobolElementAnnotation)
			{
				if(((CobolElementAnnotation)annotation).isCollapsed() && annotation.isMarkedDeleted() == false)
					collapsedAnnotOffsets.add(annotationModel.getPosition(annotation).getOffset());
			}
		}
		CobolCore.saveCollapsedAnnots(this.fileKey, collapsedAnnotOffsets);
	}
	
	public void buildProjectionInfo()
	{	

		// Cleared so that only folds found by this rebuild are passed to replaceAnnotations.
		this.newAnnotPosMap.clear();
		File inpFile = null;
		 
		if (editor.getEditorInput() instanceof IFileEditorInput) 
		{	
			IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
			IProject inputProj = input.getFile().getProject();	
			// For a workspace file, the .omap file is looked for in the project's build
			// intermediate folder under the source file's name plus .omap.
			fileKey = input.getFile().getFullPath().toString();
			timeKey = input.getFile().getModificationStamp();
			
			intermediateFolder = CobolCore.getFolderResource(inputProj, CobolCore.getBuildIntermediateFolder(inputProj));			
			inpFile = new File(URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separator + input.getFile().getName() + ".omap");
			
		}
		else
		{
			// Any other input is cast to FileStoreEditorInput; its .omap file sits next to the
			// source file, and the key is the file-system path and last-modified time.
			FileStoreEditorInput input = (FileStoreEditorInput)editor.getEditorInput();
			inpFile = new File(input.getURI().getPath() + ".omap");
			File srcInputFile = new File(input.getURI().getPath());
			if(srcInputFile.isFile() && srcInputFile.exists() )
			{
				fileKey = input.getURI().getPath();
				timeKey = srcInputFile.lastModified();
			}
		}
		
		// Offsets saved for collapsed folds; an empty list is used when none were stored.
		collapsedAnnotOffsets = CobolCore.getCollapsedAnnots(fileKey);
		if(collapsedAnnotOffsets == null)
		    collapsedAnnotOffsets = new ArrayList<Integer>();

		//read the map of projected elements for a file from cobol core
		cobolStructOffsetLenMap = CobolCore.loadProjectionInfo(fileKey, timeKey);
		
		// A missing or empty cached map means the folds must be rebuilt from the .omap file.
		if(cobolStructOffsetLenMap == null || cobolStructOffsetLenMap.size() <= 0 )
		{
			// The current model is indexed first: element folds by start offset so
			// createAnnotationInfo can reuse them, and statement folds in the two offset maps.
			firstPass = false;
			existingAnnotPosMap.clear();
			annotOffset2LenMap.clear();
			offset2AnnotMap.clear();
			Iterator annotationIter = annotationModel.getAnnotationIterator();

			while (annotationIter.hasNext()) 
			{
				Annotation annotation = (Annotation)annotationIter.next();
				if (annotation instanceof CobolElementAnnotation)
				{
					existingAnnotPosMap.put(annotationModel.getPosition(annotation).getOffset(), (CobolElementAnnotation)annotation);
				}
				else if(annotation instanceof CobolStatementAnnotation)
				{
					annotOffset2LenMap.put(annotationModel.getPosition(annotation).getOffset(), annotationModel.getPosition(annotation).getLength()); 
					offset2AnnotMap.put(annotationModel.getPosition(annotation).getOffset(),(ProjectionAnnotation) annotation); 
				}
			}
			
			// With no .omap file the method ends here, leaving the model as it was.
			if(inpFile.isFile() && inpFile.exists() )
			{
				SortedMap<Integer, String> templist = new TreeMap <Integer, String>();
				
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(inpFile));
					String line;
					boolean idFlg = false;
					while ((line = br.readLine()) != null)
					{
						// Each line is a # separated record: token 0 is the element kind, token 2
						// its line number and, for CP entries, token 3 the copy member name.
						String [] token = line.split("#");
							if(token[0].equals("PID") || token[0].equals("SC") || token[0].equals("OC") || 
									token[0].equals("SN") || token[0].equals("ENT"))
								continue;
							//the first ID entry is skipped
							if(token[0].equals("ID"))
							{
								// Only the first ID entry is dropped; later ID entries are kept
								// and count as nesting while an ID or PD element looks for its EP.
								if(!idFlg)
								{
									idFlg = true;
									continue;
								}
								
							}
							if(token[0].equals("CP"))
							{
								copyElementsList = new ArrayList<String>();
								// Fills copyElementsList with the kinds in the copy file and in
								// any copy it names in turn.
								loadCopyELements(token[3]);
								if(copyElementsList.size() != 0 )
									copyFileMap.put(Integer.valueOf(token[2]),copyElementsList);
							}
							// Keyed by line number, so a later entry on the same line replaces an
							// earlier one, and the two arrays below come out in line order.
							templist.put(Integer.valueOf(token[2]), token[0]);
					}
					br.close();
					cobolStructOffsetLenMap = new TreeMap<Integer, Integer>();
					Integer [] lineArray = templist.keySet().toArray(new Integer[0]);
					String [] kindArray = templist.values().toArray(new String [0]);
					int i, j;
					int copyValidate = 0;
					List<String> acceptKindList = null;
					// For each element, j scans forward for the entry that closes it;
					// createAnnotationInfo gets that closing line and whether the line belongs to
					// the fold (true) or the fold stops on the line before it (false).
					for(i = 0; i < lineArray.length; i++)
					{
						copyValidate = 0;
						j = 0;
						// A DEC element runs to the first following EDEC, which is included; CP
						// entries in between are checked but do not end the scan.
						if(kindArray[i].equals("DEC"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("EDEC"));
							for( j = i+1; j < lineArray.length ; j++)
							{
								if(kindArray[j].equals("EDEC"))
								{
									createAnnotationInfo(lineArray[i], lineArray[j], true);
									break;
								}else if(kindArray[j].equals("CP") )
								{								
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
								}	
							}
						}
						else if(kindArray[i].equals("ID") || kindArray[i].equals("PD"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("EP"));
							copyNesting = 0;
							for( j = i+1; j < lineArray.length ; j++)
							{
								if(kindArray[j].equals("ID"))
								{
									copyNesting = copyNesting + 1;
								}
								
								if(kindArray[j].equals("EP"))
								{
									if(copyNesting != 0)
									{
										copyNesting = copyNesting - 1;
									}else
									{
										createAnnotationInfo(lineArray[i], lineArray[j], true);
										break;
									}									
								}else if(kindArray[j].equals("CP") )
								{
									// A CP entry ends the scan unless validateCopyFile returns 0;
									// a result of 1 closes the fold at the copy line, included,
									// and any other result leaves the element without a fold.
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									if(copyValidate == 1)
									{
										createAnnotationInfo(lineArray[i], lineArray[j], true);
									}
									break;
								}								
							}
						}
						else if(kindArray[i].equals("ED"))
						{
							// ED, IO, FC, DD, FS and SEC elements take in following entries of the
							// listed kinds and stop on the line before the first other kind. A CP
							// entry is judged by validateCopyFile: 1 ends the fold at the copy
							// line, 2 ends it before the copy line, and -1 gives no fold.
							acceptKindList = new ArrayList<String>(Arrays.asList("CS", "IO", "FC", "FCF", "IOC"));
							for( j = i+1; j < lineArray.length ; j++)
							{
								if(kindArray[j].equals("CP"))
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if(acceptKindList.contains(kindArray[j]))
								{							
									continue;
								}else
								{
									createAnnotationInfo(lineArray[i], lineArray[j], false);
									break;						
								}
									
							}
						}
						else if(kindArray[i].equals("IO"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("FC", "FCF", "IOC"));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);									
									break;
								 }								 
							}
						}
						else if(kindArray[i].equals("FC"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("FCF"));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);									
									break;
								 }								 
							}
						}
						else if(kindArray[i].equals("DD"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("FS", "FSF", "WRK", "CNS", "LNK",
							"LCL", "SHR", "CMN", "RPT", "SCR"));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);
									
									break;
								 }
								 
							}
						}
						else if(kindArray[i].equals("FS"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("FSF"));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);									
									break;
								 }								 
							}
						}else if(kindArray[i].equals("SEC"))
						{
							acceptKindList = new ArrayList<String>(Arrays.asList("PARA"));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);
									
									break;
								 }								 
							}
						}
						else if(kindArray[i].equals("CP"))
						{
							// CP entries only serve to end other elements and never get a fold of
							// their own.
							continue;
						}	
						else
						{
							//any other element ends at the next element
							acceptKindList = new ArrayList<String>(Arrays.asList("  "));
							for(j = i+1; j < lineArray.length; j++)
							{
								if(kindArray[j].equals("CP") )
								{
									copyValidate = 0;
									if(copyFileMap.containsKey(lineArray[j]))
										copyValidate = validateCopyFile(copyFileMap.get(lineArray[j]), (ArrayList<String>)acceptKindList); 
									if(copyValidate == 0)
										continue;
									else
									{
										if(copyValidate == 1)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], true);
										}
										if(copyValidate == 2)
										{
											createAnnotationInfo(lineArray[i], lineArray[j], false);
										}
										break;
									}
								}
								else if( !acceptKindList.contains(kindArray[j])) 
								 {
									 createAnnotationInfo(lineArray[i], lineArray[j], false);
									break;
								 }								 
							}
						}
						// When the scan ran past the last entry without finding a closing entry,
						// the fold runs to the document's last line, included, unless a copy file
						// gave -1.
						if(copyValidate != -1)
						{
							if(j >= lineArray.length)
								this.createAnnotationInfo(lineArray[i], document.getNumberOfLines(), true);	
						}
					}					
					
					// Folds still in existingAnnotPosMap were not matched by this rebuild, so
					// replaceAnnotations removes them while adding the new ones.
					existingAnnotationSet = existingAnnotPosMap.values().toArray(new Annotation[0]);
					if(existingAnnotationSet.length > 0 || newAnnotPosMap.size() > 0 )
						annotationModel.replaceAnnotations(existingAnnotationSet, newAnnotPosMap);
					
					applyCollapsedStates();
					// The rebuilt map is stored under the same file key and time used for the
					// lookup.
					CobolCore.saveProjectionInfo(fileKey, cobolStructOffsetLenMap, timeKey);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			// On a cache hit, folds are added only on the first pass; later calls leave the model
			// untouched.
			if(firstPass)
			{
				firstPass = false;
				createAnnotsFromCobolStructElements();
				applyCollapsedStates();
			}
		}
		
	}
	
	/**
	 * Judges whether a copy file, given as its flattened list of kinds, closes the element being
	 * scanned. 0 means keep scanning, 1 means the fold ends at the copy line, included, 2 means it
	 * ends before the copy line, and -1 means no fold. The first accept-list entry picks the rule.
	 * Callers only pass non-empty lists.
	 */
	int validateCopyFile (ArrayList<String> copyFileKindList, ArrayList<String> acceptKindList)
	{
		if(acceptKindList.get(0).equals("EDEC"))
		{
			if(copyFileKindList.indexOf("EDEC") == -1)
				return 0;
			else if (copyFileKindList.indexOf("EDEC") == copyFileKindList.size()-1)
					return 1;
			else
				return -1;
		}else if(acceptKindList.get(0).equals("EP") )
		{
			// For ID and PD elements, the copy must hold one EP for each open nesting level, each
			// ID in the copy and the element itself. Example: copyNesting 0 and kinds ID, EP, EP
			// give 0+1+1 = 2 expected EP entries; two are present and the last is EP, so the
			// result is 1. A copy with no EP falls through to 0.
			if(copyFileKindList.contains("EP"))
			{
				int id = Collections.frequency(copyFileKindList, "ID");
				if(Collections.frequency(copyFileKindList, "EP") < copyNesting+id+1)
				{
					return 0;
				}
				else if(Collections.frequency(copyFileKindList, "EP") > copyNesting+id+1)
					return -1;
				else if(Collections.frequency(copyFileKindList, "EP") == copyNesting+id+1)
				{
					//check last element is EP
					if(copyFileKindList.lastIndexOf("EP") == copyFileKindList.size()-1)
						return 1;
					else
						return -1;
				}
			}	
				
		}
		else if( acceptKindList.contains(copyFileKindList.get(0)) && !copyFileKindList.get(0).equals("EP"))
		{
			// When the copy starts with an accepted kind, every entry must be accepted until an
			// EP, which must be the last entry to give 1. A copy of only accepted kinds returns 0,
			// so the scan goes on.
			for(int i = 0; i < copyFileKindList.size(); i++)
			{
				if(copyFileKindList.get(i).equals("EP"))
				{
					if(i == copyFileKindList.size()-1)
						return 1;
					else
						return -1;
				}
				else if(!acceptKindList.contains(copyFileKindList.get(i)))
					return -1;
			}
		}		
		else
		{
			// A copy starting with a kind outside the list, or with EP, begins a new element, so
			// the current fold stops before it.
			return 2;	
		}
		return 0;		
	}
	
	/**
	 * Appends to copyElementsList the kinds listed in the copy's .omap file, preferring the file
	 * of that name in the intermediate folder over the one next to the given name. A CP line is
	 * followed into its own copy at once, so nested kinds appear in file order. Does nothing if
	 * neither file exists.
	 */
	void loadCopyELements(String copyName)
	{
		 File cpyFile, inFile;

		 cpyFile = new File(copyName+".omap");         
		 String filePath = copyName.substring(copyName.lastIndexOf(File.separatorChar)+1);
		 inFile = null;

		 if(intermediateFolder != null)
			 inFile = new File(URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separator + filePath + ".omap");
		 if(inFile != null && inFile.isFile() && inFile.exists() )
		 {
		 	cpyFile = inFile;
		 }
		 else if(!cpyFile.isFile() || !cpyFile.exists())
		 {
			 return;
		 }

		 
		 BufferedReader br = null;
		 
		 try 
		 {
			 br = new BufferedReader(new FileReader(cpyFile));
			 String line;
			 while ((line = br.readLine()) != null)
			 {
				 if(line.trim().isEmpty())
					 continue;
				 String [] token = line.split("#");
				 if(token[0].equalsIgnoreCase("CP"))
				 {
					 loadCopyELements(token[3]);
				 }else
				 {
					 copyElementsList.add(token[0]);
				 }
			 }
			 br.close();
		} 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
		
	}
	
	/**
	 * Turns 1-based start and end lines into an element fold, trimming trailing blank and comment
	 * lines. It then either updates the existing fold at the same start offset or queues a new one
	 * in newAnnotPosMap; in both cases the offset and length go into cobolStructOffsetLenMap.
	 */
	void createAnnotationInfo(int startlineNum, int endlineNum, boolean endInclude) {
		IRegion lineInfo;
		String lineText;
		int i=0;
		startlineNum = startlineNum -1;
		endlineNum = endlineNum -1;

		if(endlineNum <= startlineNum)
			return;
		
		//check the last line if it is empty or has only * character
		if(endInclude)
			i = endlineNum;
		else
			i = endlineNum-1;
		
		try {
			for (; i > 0 ; i--)
			{
				lineInfo = document.getLineInformation(i);
				lineText = document.get(lineInfo.getOffset(), lineInfo.getLength()); 
				if(lineText.trim().isEmpty())
				{
					continue;
				}
				if (codeFormat == CobolEditor.FORMAT_FREE)
				{
					if(lineText.charAt(0) != '*')
						break;
				}
				else if(lineText.length() >= 8 && lineText.charAt(6) != '*' && !lineText.substring(7).trim().isEmpty()) //not a comment line and has code after column 7
					break;
			}
			
			// A fold needs at least two lines, so a trimmed end at or before the start line is
			// dropped.
			if(i <= 0 || i <= startlineNum)
				return;
			
			int startOffSet = document.getLineOffset(startlineNum);
			// getLineLength includes the line delimiter, so the fold covers the whole last line up
			// to the next line's start.
			int endOffSet = document.getLineOffset(i) + document.getLineLength(i); 
			
			
			int length = endOffSet - startOffSet;
			
			
			
			
			if(length != -1)
			{
				// Reusing the fold at the same start keeps the same annotation object in the
				// model; removing it from existingAnnotPosMap keeps replaceAnnotations from
				// deleting it.
				if(existingAnnotPosMap.containsKey(startOffSet))
				{
					CobolElementAnnotation temp = existingAnnotPosMap.get(startOffSet);
					cobolStructOffsetLenMap.put(startOffSet, length);
					if(annotationModel.getPosition(temp).getLength() != length )
					{
						annotationModel.modifyAnnotationPosition( existingAnnotPosMap.get(startOffSet), new Position(startOffSet, length));
					}
					existingAnnotPosMap.remove(startOffSet);
				}else
				{
					CobolElementAnnotation annot = new CobolElementAnnotation();
					newAnnotPosMap.put(annot, new Position(startOffSet, length));
					cobolStructOffsetLenMap.put(startOffSet, length);
				}
			}
		
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one element fold per cached offset and length, without checking for folds already in
	 * the model.
	 */
	void createAnnotsFromCobolStructElements()
	{
		// loop through each entry in TreeMap and create annotations
		for (Map.Entry<Integer, Integer> entry: cobolStructOffsetLenMap.entrySet()) 
		{
			CobolElementAnnotation annot = new CobolElementAnnotation();
			annotationModel.addAnnotation(annot, new Position(entry.getKey(), entry.getValue()));
		}
	}
	
	/**
	 * Collapses the first element fold that starts at each saved offset, and drops offsets that no
	 * longer match any fold, so the list holds only offsets still in use.
	 */
	void applyCollapsedStates() {
 
		boolean nocollapsible = false;
		for (Iterator<Integer> iterator = collapsedAnnotOffsets.iterator(); iterator.hasNext();) 
		{
			int offset = iterator.next();
			nocollapsible = true;
			Iterator<?> j = annotationModel.getAnnotationIterator(offset, 1, false, true);
			while (j.hasNext()) 
			{
				Annotation annotation = (Annotation) j.next();
				
				if(annotation instanceof CobolElementAnnotation)
				{
					annotationModel.collapse(annotation);
					nocollapsible = false;
					break;
				}
			}
			
			if(nocollapsible)
				iterator.remove();
		}
	
	}

	public void modelChanged(IAnnotationModel model) {
		
	}
	
	/**
	 * Records the offset and length of each added ProjectionAnnotation so
	 * clearDirtyCodeFoldRegions can find it; a later annotation at the same offset replaces the
	 * earlier entry.
	 */
	public void modelChanged(AnnotationModelEvent event) {
		Annotation[] structAddedAnns = event.getAddedAnnotations();
		if(structAddedAnns != null){
			for (int i = 0; i < structAddedAnns.length; i++) 
			{
				if(structAddedAnns[i] instanceof ProjectionAnnotation)
				{
					annotOffset2LenMap.put(annotationModel.getPosition(structAddedAnns[i]).getOffset()
							, annotationModel.getPosition(structAddedAnns[i]).getLength());
					offset2AnnotMap.put(annotationModel.getPosition(structAddedAnns[i]).getOffset()
							, (ProjectionAnnotation)structAddedAnns[i]);
				}
			}
		}
	}

	
	/**
	 * Removes tracked statement folds from the model and from both offset maps when an edited
	 * region touches them.
	 */
	public void clearDirtyCodeFoldRegions(DirtyRegion region)
	{
		
		int intersectOffSet = region.getOffset();
		// This holds the region's end offset, so the tested range runs from offset to offset plus
		// length, both ends included.
		int intersectLen = region.getOffset()+ region.getLength();
		
		Iterator<Map.Entry<Integer, Integer>> mapIterator = annotOffset2LenMap.entrySet().iterator();
		while(mapIterator.hasNext())
		{
			Map.Entry<Integer, Integer> entry = mapIterator.next();
			// A fold is removed when its start, or its end, falls inside the region.
			if((entry.getKey() >= intersectOffSet && entry.getKey() <= intersectLen) 
					|| (entry.getKey() + entry.getValue() >= intersectOffSet && entry.getKey() + entry.getValue() <= intersectLen))
			{
				annotationModel.removeAnnotation(offset2AnnotMap.get(entry.getKey()));
				offset2AnnotMap.remove(entry.getKey());
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// TreeMap.
				mapIterator.remove();
			}
		}
	}	
}
