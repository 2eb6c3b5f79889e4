package com.welbenex.etp.presentation.controller.bms.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads a BMS source file once, in the constructor, into map sets (holding maps and their fields)
 * and partition sets, and exposes them as form set, form and partition set info for the
 * presentation layer. Nothing is reread after construction.
 */
public class BMSFile implements PresentationFile {

	/**
	 * Leading-blank threshold for the label. If more than 8 blanks come first, the first 9
	 * characters are taken as the label.
	 */
	private static final int NAME_MAX_SIZE1 = 8;
	/**
	 * Split point for the wide reading of a first line: characters 0..28 become the label, the
	 * rest the operands.
	 */
	private static final int NAME_MAX_SIZE2 = 29;

	//Continuation lines start at this (0-based) column
	private static final int CONTINUE_COLUMN = 15;
	/**
	 * Zero-based index of column 72. A non-blank character here marks the line as continued on the
	 * next line.
	 */
	private static final int LAST_COLUMN = 71;

	@SuppressWarnings("CanBeFinal")
    private String filename;
    @SuppressWarnings("CanBeFinal")
    private HashMap<String,BMSMapSet> mapSets;
    @SuppressWarnings("CanBeFinal")
    private HashMap<String,BMSPartitionSet> partitionSets;
	@SuppressWarnings("CanBeFinal")
    private boolean isTrace;
    @SuppressWarnings("CanBeFinal")
    private PrintWriter tracePrintWriter;

	public BMSFile(String bmsFilename) throws IOException {
		this(bmsFilename, false, null);
	}

	public BMSFile(String bmsFilename, boolean debug) throws IOException {
		this(bmsFilename, debug, null);
	}

	public BMSFile(String bmsFilename, boolean debug, PrintWriter out) throws IOException {
        this.filename = bmsFilename;
		this.isTrace = debug;
		this.tracePrintWriter = out;

		// Tracing with no writer given falls back to standard error, so trace() never has a null
		// writer while isTrace is set.
		if(isTrace && tracePrintWriter==null)
			tracePrintWriter = new PrintWriter(System.err);

		// A null reader means every lookup in getBufferedReader failed, including a null filename.
		BufferedReader reader = getBufferedReader(bmsFilename);
		if(reader==null) 
			throw new IOException("BMS file '"+bmsFilename+"' not found");
		
		if(isTrace)
			trace("Found file, now getting contents...");

		// The reader is closed even when parsing throws, so a malformed file does not leak the
		// stream.
		try  {
			readMapAndPartitionSets(reader, bmsFilename);
		} finally {
			if(isTrace)
				trace("Done.");
			reader.close();
		}
	}

	private final void trace(Exception e) {
		trace("An exception occurred, e=");
		e.printStackTrace(tracePrintWriter);
	}

	private final void trace(String message) {
		tracePrintWriter.println("BMSFile: "+message);
	}

	/**
	 * Tries a plain file path first, then classpath resources in exact, lower and upper case. It
	 * checks this class's loader before the thread context loader, and the first success wins. A
	 * missing resource makes getResourceAsStream return null, so the InputStreamReader constructor
	 * throws. That exception is swallowed and the next candidate is tried.
	 */
	private BufferedReader getBufferedReader(String bmsFilename) {
		if(isTrace)
			trace("Called getBufferedReader("+bmsFilename+")");

		if(bmsFilename==null)
			return null;

		//First look for real files
		try {
			if(isTrace)
				trace("Searching for filename as regular file...");
			// The plain-file attempt uses the untrimmed name, before any ".bms" is added.
			return new BufferedReader(new FileReader(bmsFilename));
		} catch(Exception ex) {
		}

		//Append .bms if necessary
		bmsFilename = bmsFilename.trim();
		// ".bms" is added only when the name contains no ".bms" anywhere, in any case. When it is
		// added, the base name is uppercased first. For example, "menu " becomes "MENU.bms", while
		// "Menu.BMS" is left as it is.
		if(bmsFilename.toLowerCase().indexOf(".bms")<0) {
			bmsFilename = bmsFilename.toUpperCase() + ".bms";
			if(isTrace)
				trace("filename is now: '"+bmsFilename+"'");
		}

		//Second, look for the same filename as a classpath resource (actual case)
        try {
    		if(isTrace)
	    		trace("Searching for filename in possible mixed case...");
			return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(bmsFilename)));
		} catch(Exception ex) {
        }

		//Third, look for all lowercase filename as a classpath resource
        try {
    		if(isTrace)
	    		trace("Searching for filename in all lowercase...");
			return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(bmsFilename.toLowerCase())));
		} catch(Exception ex) {
        }

		//Fourth, look for all uppercase filename as a classpath resource
        try {
    		if(isTrace)
	    		trace("Searching for filename in all uppercase...");
			InputStream in = getClass().getClassLoader().getResourceAsStream(bmsFilename.toUpperCase());
			return new BufferedReader(new InputStreamReader(in));
		} catch(Exception ex) {
        }

		//Fifth, look at thread context classpath (actual case)
        try {
    		if(isTrace)
	    		trace("Searching context classloader for filename in possible mixed case...");
			return new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(bmsFilename)));
		} catch(Exception ex) {
        }

		//Sixth, look for all lowercase filename in the thread context classpath
        try {
    		if(isTrace)
	    		trace("Searching context classloader for filename in all lowercase...");
			return new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(bmsFilename.toLowerCase())));
		} catch(Exception ex) {
        }

		//Finally, look for all uppercase filename in the thread context classpath
        try {
    		if(isTrace)
	    		trace("Searching context classloader for filename in all uppercase...");
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(bmsFilename.toUpperCase());
			return new BufferedReader(new InputStreamReader(in));
		} catch(Exception ex) {
        }

		if(isTrace)
			trace("Could not find file, is it in the classpath?");
		return null;
	}

	/**
	 * Joins physical lines into logical macro statements and parses each one. It stops at end of
	 * file or at the first final macro, which is not added to the list. It returns null, not an
	 * empty list, when no macro was collected.
	 */
	private ArrayList<BMSMacro> getMacroEntries(BufferedReader bReader) throws IOException {

		ArrayList<BMSMacro> macroList = new ArrayList<>();
		String line = null;
		int len;
		long lineNum = 0;
		int part = 1;
		String text = "";
		boolean inQuote = false;

		while(true) {
			line = bReader.readLine();
			if(line==null) {
				if(isTrace)
					trace("End of file");
				break;
			}

			lineNum++;

			// Tabs are rejected outright because every rule below depends on fixed character
			// columns.
			if(line.indexOf('\t')>=0) {
				throw new IOException("Encountered tab characters in the bms file '"+filename+"' on line "+lineNum+", please remove all tab characters from the file.");
			}

			len = line.length();

			if(isTrace)
				trace("line='"+line+"', len="+len);

			//skip blank lines
			if(len==0)
				continue;

			//If we are past column 71 and there is no space at column 72
			//Then this is a continued macro
			if((len>LAST_COLUMN)&&((line.charAt(LAST_COLUMN)!=' '))) {

				//The first part keeps everything up to the continuation column,
				//later parts start at the continuation start column
				if(part==1)
					line = line.substring(0, LAST_COLUMN);
				else
					line = line.substring(CONTINUE_COLUMN, LAST_COLUMN);

				if(isTrace)
					trace("Line is now = '"+line+"', length="+line.length()+", inQuote? "+inQuote);

				// Records whether this physical line began inside a quoted literal. Together with
				// the state after scanning, this decides whether the line's spacing may be
				// trimmed.
				boolean atBeginning = inQuote;

				//Are we in a quoted string?
				int ind = line.indexOf('\'');
				// Scans for quote characters. A doubled quote ('') is treated as an escaped quote
				// and stepped over. Each quote that is not doubled flips inQuote, so a line that
				// opens and closes a literal ends in the state it began in.
				if(ind>=0) {

					int lastInd = -1;

					while(true) {

						ind++;
						
						//Found an escaped quote; increment and continue
						if(line.indexOf('\'', ind)==ind) {
							ind++;
							ind = line.indexOf('\'', ind);
							if(ind<0)
								break;
							continue;
						}
						
						inQuote = !inQuote;
						
						ind = line.indexOf('\'', ind);
						if(ind<0)
							break;
					}
				}

				// Whitespace is trimmed and a newline added only when the line both starts and
				// ends outside a literal. Text that touches a quoted literal is kept exactly, so
				// blanks inside literal values survive.
				if(!atBeginning&&!inQuote) {
					if(part==1)
						text += (line.substring(0,30)+line.substring(30).trim()+"\n");
					else
						text += (line.trim()+"\n");
				} else {
					text += line;
				}

				// Further physical lines of this macro are treated as continuation parts until a
				// line without a column-72 marker completes it.
				part++;
				continue;
			}

			//Truncate the line to 72 columns
			if(len>LAST_COLUMN) {
				line = line.substring(0,72);
				len = LAST_COLUMN;
			}

			if(isTrace)
				trace("line is either less than or equal to 72 columns or has a space at column 72");

			// An asterisk in column 1 marks a comment line, which is dropped whole.
			if(line.charAt(0)=='*') {
				if(isTrace)
					trace("Line is a comment line, skipping...");
				continue;
			}

			String trimmedLine = line.trim();

			//if trimmedLine is empty, it must have been all spaces
			if(trimmedLine.length()==0)
				continue;


			// The first line of a logical macro decides whether the macro is kept at all.
			if(part==1) {
				int spaceInd = line.indexOf(' ');
				// A blank in column 1 means there is no label. spaceInd then advances to the first
				// non-blank column.
				if(spaceInd==0) {
					
					for(; spaceInd<len && line.charAt(spaceInd)==' '; spaceInd++);
					
					//This is the first part of a macro, so figure
					//out what to do with it
					String label;
					String operands;
					// Example: 10 leading blanks gives a label of line[0..8] and operands trimmed
					// from index 9. With 3 blanks, the label is the 3 blanks and the operands
					// start at the first word.
					if(spaceInd>NAME_MAX_SIZE1) {
						label = line.substring(0,9);
						operands = line.substring(9).trim();
					} else {
						label = line.substring(0, spaceInd);
						operands = line.substring(spaceInd).trim();
					}
					
					String wideLabel = label;
					String wideOperands = operands;
					// Lines longer than 29 characters are also read with a split at column 29.
					// This lets a macro name that starts further right still be recognised by its
					// DFH or TITLE prefix.
					if(len>NAME_MAX_SIZE2) {
						wideLabel = line.substring(0, NAME_MAX_SIZE2);
						wideOperands = line.substring(NAME_MAX_SIZE2).trim();
					}
					
					// Only DFH-prefixed macros and TITLE statements, in upper or lower case, are
					// kept. A line that begins without a label and matches neither is skipped, and
					// any partial text is discarded.
					if(inQuote ||
					   operands.startsWith("DFH") ||
					   operands.startsWith("dfh") ||
					   wideOperands.startsWith("DFH") ||
					   wideOperands.startsWith("dfh") ||
					   operands.startsWith("TITLE") ||
					   operands.startsWith("title") ||
					   wideOperands.startsWith("TITLE") ||
					   wideOperands.startsWith("title")) {
					   
						//All is good
						text = wideLabel+wideOperands;
						
					} else {
						if(isTrace)
							trace("Line is unrecognized, skipping...");
						text = "";
						continue;
					}
				} else {
					//The line starts with a label in column 1, so the
					//whole trimmed line is the macro text
					text = trimmedLine;
				}
				
			} else if(len>CONTINUE_COLUMN) {
				
				// Continuation text starts at index 15 (column 16). Inside a literal, trailing
				// blanks are kept so the literal's value stays intact.
				if(inQuote) {
					text+=line.substring(CONTINUE_COLUMN);
				} else {
					text+=(line.substring(CONTINUE_COLUMN)).trim();
				}
			} else {
				// A continuation line of 15 characters or fewer carries no text past the
				// continuation column and is ignored.
				continue;
			}

			if(isTrace) {
				trace("Complete macro has been read, macro text=");
				trace(text);
			}

			//Handle the line
			BMSMacro macro = BMSMacro.createBMSMacro(text);

			// Any statement the macro parser rejects aborts the whole file, reporting the last
			// physical line read.
			if(macro==null) {

				if(isTrace)
					trace("Could not parse bms macro.  Macro text='"+text+"'");

				throw new IOException("Error parsing bms file '"+filename+"' line "+lineNum+" (macro text = '"+text+"')");
			}

			if(isTrace) {
				trace("After parsing:");
				trace(macro.toString());
			}

			// A final macro ends reading. Anything after it in the file is never examined.
			if(macro.isFinal())
				break;

			macroList.add(macro);
			// Resets the join state so the next physical line starts a new macro.
			part = 1;
			text = "";
			inQuote = false;
		}

		if(macroList.size()==0)
			return null;

		return macroList;
	}

	/**
	 * This method is called to read and parse a BMS file.  A bms file
   * may actually contain arrays of map sets and partition sets, each
   * containing arrays of maps and partitions, respectively.
	 */
	private boolean readMapAndPartitionSets(BufferedReader bReader, String importFilename) throws IOException {

		ArrayList<BMSMacro> macros = getMacroEntries(bReader);

		if(macros==null) {
			if(isTrace)
				trace("No macro entries were obtained");
			return false;
		}

		int numEntries = macros.size();
		BMSMacro[] macroArray = new BMSMacro[numEntries];
		macros.toArray(macroArray);

		mapSets = new HashMap<>();
		partitionSets = new HashMap<>();
		HashMap<String,BMSMap> bmsMaps = null;
		HashMap<String,BMSPartition> bmsPartitions  = null;
		ArrayList<BMSField> bmsFields = null;

		for(int i=0; i<numEntries; i++) {

			BMSMacro macro = macroArray[i];

			//Macro ids: 0 field, 1 map, 2 map set, 3 partition, 4 partition set
			if(macro.getMacroId()==2) {
				bmsMaps = new HashMap<>();
				// The set and the maps collection it wraps are shared, so maps added later through
				// bmsMaps appear in this set.
				mapSets.put(macro.getMacroName(), new BMSMapSet(macro, bmsMaps));
				if(isTrace)
					trace("Added map set: '"+macro.getMacroName()+"'");
				// The set is also registered under the import filename, so a lookup by file name
				// finds it. Both entries share the same bmsMaps, but they are two entries, so
				// getNumberOfBMSMapSets counts them separately.
				if(!importFilename.equals(macro.getMacroName()))
					mapSets.put(importFilename, new BMSMapSet(macro, bmsMaps));
			} else if(macro.getMacroId()==1) {
				if(bmsMaps==null)
					return false;
				bmsFields = new ArrayList<>();
				bmsMaps.put(macro.getMacroName(), new BMSMap(macro, bmsFields));
				if(isTrace)
					trace("Added map: '"+macro.getMacroName()+"'");
			} else if(macro.getMacroId()==0) {
				bmsFields.add(new BMSField(macro));
			} else if(macro.getMacroId()==4) {
				bmsPartitions = new HashMap<>();
				partitionSets.put(macro.getMacroName(), new BMSPartitionSet(macro, bmsPartitions));
			} else if(macro.getMacroId()==3) {
				if(bmsPartitions==null)
					return false;
				bmsPartitions.put(macro.getMacroName(), new BMSPartition(macro));
			}

		}

		if(isTrace)
			trace("Macro entries were succesfully obtained");

		return true;
	}

	/**
	 * Called to get the number of map sets in the bms file
	 *
	 * @return the number of map sets
	 */
	public int getNumberOfBMSMapSets() {
        // Zero is also returned when parsing ended before the maps were created, for example when
        // the file held no macros.
        return (mapSets==null)?0:mapSets.size();
	}

	/**
	 * Called to get the number of partition sets in the bms file
	 *
	 * @return the number of partition sets
	 */
	public int getNumberOfBMSPartitionSets() {
        return (partitionSets==null)?0:partitionSets.size();
	}

	/**
	 * Called to get a map set of the map in the bms file with the given name
	 *
	 * @param mapSetName the name of the map set to get
	 * @return the map set with the given name
	 */
	public BMSMapSet getBMSMapSet(String mapSetName) {
        if(mapSets==null)
    		return null;

		if(mapSetName==null)
			return getBMSMapSet(0);

        // The name is trimmed and uppercased before lookup. A set stored under a key with
        // lowercase letters cannot be found by name.
        return mapSets.get(mapSetName.trim().toUpperCase());
	}

	/**
	 * Called to get a partition set in the bms file with the given name
	 *
	 * @param partitionSetName the name of the partition set to get
	 * @return the partition set with the given name
	 */
	public BMSPartitionSet getBMSPartitionSet(String partitionSetName) {
        if(partitionSets==null)
    		return null;

		if(partitionSetName==null)
			return getBMSPartitionSet(0);

        return partitionSets.get(partitionSetName.trim().toUpperCase());
	}

	/**
	 * Called to get a map set with the given index
	 *
	 * @param mapSetIndex the index of the BMS map set to get (0-based)
	 * @return a map set with the given index
	 */
	public BMSMapSet getBMSMapSet(int mapSetIndex) {
        if(mapSets==null)
            return null;

        if(mapSetIndex<0 || mapSetIndex>=mapSets.size())
            return null;

		// Indexes follow HashMap iteration order, not the order in the file. Index 0 is not
		// necessarily the set defined first. The array is rebuilt on each call.
		return mapSets.values().toArray(new BMSMapSet[0])[mapSetIndex];
	}

	/**
	 * Called to get a partition set with the given index
	 *
	 * @param partitionSetIndex the index of the partition set to get (0-based)
	 * @return a partition set with the given index
	 */
	public BMSPartitionSet getBMSPartitionSet(int partitionSetIndex) {
        if(partitionSets==null)
            return null;

        if(partitionSetIndex<0 || partitionSetIndex>=partitionSets.size())
            return null;

		// The same HashMap-order rule applies here as for map sets.
		return partitionSets.values().toArray(new BMSPartitionSet[0])[partitionSetIndex];
	}

	/**
	 * Called to get a map contained in a map set
	 *
	 * @param mapSetName the name of the map set to use
	 * @param mapName the name of the map to get
	 * @return the map specified from the given map set
	 */
	public BMSMap getBMSMap(String mapSetName, String mapName) {
		BMSMapSet mapSet = getBMSMapSet(mapSetName);
		if(mapSet==null)
			return null;
		return mapSet.getBMSMap(mapName);
	}

	/**
	 * Called to get a partition contained in a partition set
	 *
	 * @param partitionSetName the name of the partition set to use
	 * @param partitionName the name of the partition to get
	 * @return the partition specified from the given partition set
	 */
	public BMSPartition getBMSPartition(String partitionSetName, String partitionName) {
		BMSPartitionSet partitionSet = getBMSPartitionSet(partitionSetName);
		if(partitionSet==null)
			return null;
		return partitionSet.getBMSPartition(partitionName);
	}

	/**
	 * Called to get a map contained in a map set
	 *
	 * @param mapSetName the name of the map set to use
	 * @param mapIndex the index of the map to get
	 * @return the map specified from the given map set
	 */
	public BMSMap getBMSMap(String mapSetName, int mapIndex) {
		BMSMapSet mapSet = getBMSMapSet(mapSetName);
		if(mapSet==null)
			return null;
		return mapSet.getBMSMap(mapIndex);
	}

	/**
	 * Called to get a partition contained in a partition set
	 *
	 * @param partitionSetName the name of the partition set to use
	 * @param partitionIndex the index of the partition to get
	 * @return the partition specified from the given partition set
	 */
	public BMSPartition getBMSPartition(String partitionSetName, int partitionIndex) {
		BMSPartitionSet partitionSet = getBMSPartitionSet(partitionSetName);
		if(partitionSet==null)
			return null;
		return partitionSet.getBMSPartition(partitionIndex);
	}

	/**
	 * Called to get a map from the first map set in the bms file
	 *
	 * @param mapName the name of the map to get
	 * @return the map specified
	 */
	public BMSMap getBMSMap(String mapName) {
		// "First" here means index 0 in HashMap order.
		BMSMapSet mapSet = getBMSMapSet(null);
		if(mapSet==null)
			return null;
		return mapSet.getBMSMap(mapName);
	}

	/**
	 * Called to get a partition from the first partition set in the bms file
	 *
	 * @param partitionName the name of the partition to get
	 * @return the partition specified
	 */
	public BMSPartition getBMSPartition(String partitionName) {
		BMSPartitionSet partitionSet = getBMSPartitionSet(null);
		if(partitionSet==null)
			return null;
		return partitionSet.getBMSPartition(partitionName);
	}

	/**
	 * Called to get a map from the first map set in the bms file
	 *
	 * @param mapIndex the index of the map to get
	 * @return the map specified
	 */
	public BMSMap getBMSMap(int mapIndex) {
		BMSMapSet mapSet = getBMSMapSet(null);
		if(mapSet==null)
			return null;
		return mapSet.getBMSMap(mapIndex);
	}

	/**
	 * Called to get a partition from the first partition set in the bms file
	 *
	 * @param partitionIndex the index of the partition to get
	 * @return the partition specified
	 */
	public BMSPartition getBMSPartition(int partitionIndex) {
		BMSPartitionSet partitionSet = getBMSPartitionSet(null);
		if(partitionSet==null)
			return null;
		return partitionSet.getBMSPartition(partitionIndex);
	}

    /**
     * Called to get all the map sets in this bms file
     *
     * @return an iterator of all the maps sets in this bms file
     */
    public Iterator<BMSMapSet> getBMSMapSets() {
        if(mapSets==null)
            return null;
        // A null return, rather than an empty iterator, signals that no sets were built.
        return mapSets.values().iterator();
    }

    /**
     * Called to get all the partition sets in this bms file
     *
     * @return an iterator of all the partition sets in this bms file
     */
    public Iterator<BMSPartitionSet> getBMSPartitionSets() {
        if(partitionSets==null)
            return null;
        return partitionSets.values().iterator();
    }

    //PresentationFile interface implementation

    @Override
    public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetBundleInfoProducer) {
        FormSetBundleInfo formSetBundleInfo = null;

        try {
            // A stored bundle takes precedence. A read failure is treated the same as no stored
            // bundle, and a fresh bundle is created.
            formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
        } catch(IOException ec) { }

        if(formSetBundleInfo!=null)
            return formSetBundleInfo;

        return formSetBundleInfoProducer.createFormSetBundleInfo(filename);
    }

    /**
     * Copies map-set operands onto the new form set's root element, one attribute per operand, in
     * lowercase names. Absent operands are passed as whatever getOperandValue returns for them.
     */
    private FormSetInfo createFormSet(FormSetBundleInfo formSetBundleInfo, BMSMapSet bmsMapSet) {
        String formSetName = bmsMapSet.getName();

        if(isTrace)
            trace("Called createFormSet, formSetName="+formSetName);

        // A null from the bundle makes this return null without setting any attributes.
        FormSetInfo formSetInfo = formSetBundleInfo.createFormSetInfo(formSetName);
        if(formSetInfo==null)
            return null;

        PropertyElementNode formSetElement = formSetInfo.getDocumentElement();

        formSetElement.setAttribute("base", bmsMapSet.getOperandValue("BASE"));
        formSetElement.setAttribute("color", bmsMapSet.getOperandValue("COLOR"));
        formSetElement.setAttribute("ctrl", bmsMapSet.getOperandValue("CTRL"));
        formSetElement.setAttribute("cursloc", bmsMapSet.getOperandValue("CURSLOC"));
        formSetElement.setAttribute("data", bmsMapSet.getOperandValue("DATA"));
        formSetElement.setAttribute("dsatts", bmsMapSet.getOperandValue("DSATTS"));
        formSetElement.setAttribute("dsect", bmsMapSet.getOperandValue("DSECT"));
        formSetElement.setAttribute("extatt", bmsMapSet.getOperandValue("EXTATT"));
        formSetElement.setAttribute("fldsep", bmsMapSet.getOperandValue("FLDSEP"));
        formSetElement.setAttribute("fold", bmsMapSet.getOperandValue("FOLD"));
        formSetElement.setAttribute("hilight", bmsMapSet.getOperandValue("HILIGHT"));
        formSetElement.setAttribute("htab", bmsMapSet.getOperandValue("HTAB"));
        formSetElement.setAttribute("lang", bmsMapSet.getOperandValue("LANG"));
        formSetElement.setAttribute("ldc", bmsMapSet.getOperandValue("LDC"));
        formSetElement.setAttribute("mapatts", bmsMapSet.getOperandValue("MAPATTS"));
        formSetElement.setAttribute("mode", bmsMapSet.getOperandValue("MODE"));
        formSetElement.setAttribute("obfmt", bmsMapSet.getOperandValue("OBFMT"));
        formSetElement.setAttribute("outline", bmsMapSet.getOperandValue("OUTLINE"));
        formSetElement.setAttribute("partn", bmsMapSet.getOperandValue("PARTN"));
        formSetElement.setAttribute("ps", bmsMapSet.getOperandValue("PS"));
        formSetElement.setAttribute("sosi", bmsMapSet.getOperandValue("SOSI"));
        formSetElement.setAttribute("storage", bmsMapSet.getOperandValue("STORAGE"));
        formSetElement.setAttribute("suffix", bmsMapSet.getOperandValue("SUFFIX"));
        formSetElement.setAttribute("term", bmsMapSet.getOperandValue("TERM"));
        formSetElement.setAttribute("tioapfx", bmsMapSet.getOperandValue("TIOAPFX"));
        formSetElement.setAttribute("transp", bmsMapSet.getOperandValue("TRANSP"));
        formSetElement.setAttribute("trigraph", bmsMapSet.getOperandValue("TRIGRAPH"));
        formSetElement.setAttribute("type", bmsMapSet.getOperandValue("TYPE"));
        formSetElement.setAttribute("validn", bmsMapSet.getOperandValue("VALIDN"));
        formSetElement.setAttribute("vtab", bmsMapSet.getOperandValue("VTAB"));

        return formSetInfo;
    }

    @Override
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int formSetIndex) {
        // An existing form set in the bundle wins. It is built from the BMS map set only when
        // missing, so earlier edits to stored info are not overwritten.
        FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(formSetIndex);
        if(formSetInfo!=null)
            return formSetInfo;

        // The same index is used for the bundle and for this file's HashMap-ordered sets. The two
        // can refer to different sets.
        BMSMapSet bmsMapSet = getBMSMapSet(formSetIndex);
        if(bmsMapSet==null) {
            if(isTrace)
                trace("Could not load bms map set at index: "+formSetIndex);
            return null;
        }

        return createFormSet(formSetBundleInfo, bmsMapSet);
    }

    @Override
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName) {

        if(formSetName==null)
            return null;

        FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(formSetName);
        if(formSetInfo!=null)
            return formSetInfo;

        BMSMapSet bmsMapSet = getBMSMapSet(formSetName);
        if(bmsMapSet==null) {
            if(isTrace)
                trace("Could not load bms map set: "+formSetName);
            return null;
        }

        return createFormSet(formSetBundleInfo, bmsMapSet);
    }

    private FormInfo createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, BMSMap bmsMap) {

        String formName = bmsMap.getName();

        if(isTrace)
            trace("Called createForm, formName="+formName);

        FormInfo formInfo = formSetInfo.createFormInfo(formName);
        if(formInfo==null)
            return null;

        PropertyElementNode formElement = formInfo.getDocumentElement();

        formElement.setAttribute("color", bmsMap.getOperandValue("COLOR"));
        formElement.setAttribute("column", bmsMap.getOperandValue("COLUMN"));
        formElement.setAttribute("ctrl", bmsMap.getOperandValue("CTRL"));
        formElement.setAttribute("cursloc", bmsMap.getOperandValue("CURSLOC"));
        formElement.setAttribute("data", bmsMap.getOperandValue("DATA"));
        formElement.setAttribute("dsatts", bmsMap.getOperandValue("DSATTS"));
        formElement.setAttribute("extatt", bmsMap.getOperandValue("EXTATT"));
        formElement.setAttribute("fields", bmsMap.getOperandValue("FIELDS"));
        formElement.setAttribute("fldsep", bmsMap.getOperandValue("FLDSEP"));
        formElement.setAttribute("header", bmsMap.getOperandValue("HEADER"));
        formElement.setAttribute("hilight", bmsMap.getOperandValue("HILIGHT"));
        formElement.setAttribute("justify", bmsMap.getOperandValue("JUSTIFY"));
        formElement.setAttribute("line", bmsMap.getOperandValue("LINE"));
        formElement.setAttribute("mapatts", bmsMap.getOperandValue("MAPATTS"));
        formElement.setAttribute("obfmt", bmsMap.getOperandValue("OBFMT"));
        formElement.setAttribute("outline", bmsMap.getOperandValue("OUTLINE"));
        formElement.setAttribute("partn", bmsMap.getOperandValue("PARTN"));
        formElement.setAttribute("ps", bmsMap.getOperandValue("PS"));
        formElement.setAttribute("size", bmsMap.getOperandValue("SIZE"));
        formElement.setAttribute("sosi", bmsMap.getOperandValue("SOSI"));
        formElement.setAttribute("term", bmsMap.getOperandValue("TERM"));
        formElement.setAttribute("tioapfx", bmsMap.getOperandValue("TIOAPFX"));
        formElement.setAttribute("trailer", bmsMap.getOperandValue("TRAILER"));
        formElement.setAttribute("transp", bmsMap.getOperandValue("TRANSP"));
        formElement.setAttribute("validn", bmsMap.getOperandValue("VALIDN"));

        // All fields go under a single "fields" child, in the order the map's iterator yields
        // them.
        PropertyElementNode element = formInfo.createElement("fields");
        formElement.appendChild(element);

        Iterator<BMSField> iterator = bmsMap.getBMSFields();

        int num = 1;

        while(iterator.hasNext()) {
            BMSField bmsField = iterator.next();

            PropertyElementNode bmsFieldElement = formInfo.createElement("field");
            // Field ids are 1-based and assigned in iteration order, starting again at 1 for each
            // form.
            bmsFieldElement.setAttribute("id", num++ + "");

            bmsFieldElement.setAttribute("name", bmsField.getName());

            bmsFieldElement.setAttribute("attrb", bmsField.getOperandValue("ATTRB"));
            bmsFieldElement.setAttribute("case", bmsField.getOperandValue("CASE"));
            bmsFieldElement.setAttribute("color", bmsField.getOperandValue("COLOR"));
            bmsFieldElement.setAttribute("event", bmsField.getOperandValue("EVENT"));
            bmsFieldElement.setAttribute("fmask", bmsField.getOperandValue("FMASK"));
            bmsFieldElement.setAttribute("nmask", bmsField.getOperandValue("NMASK"));
            bmsFieldElement.setAttribute("ginit", bmsField.getOperandValue("GINIT"));
            bmsFieldElement.setAttribute("grpname", bmsField.getOperandValue("GRPNAME"));
            bmsFieldElement.setAttribute("hilight", bmsField.getOperandValue("HILIGHT"));
            bmsFieldElement.setAttribute("htmlinput", bmsField.getOperandValue("HTMLINPUT"));
            bmsFieldElement.setAttribute("initial", bmsField.getOperandValue("INITIAL"));
            bmsFieldElement.setAttribute("justify", bmsField.getOperandValue("JUSTIFY"));
            bmsFieldElement.setAttribute("length", bmsField.getOperandValue("LENGTH"));
            bmsFieldElement.setAttribute("occurs", bmsField.getOperandValue("OCCURS"));
            bmsFieldElement.setAttribute("outline", bmsField.getOperandValue("OUTLINE"));
            bmsFieldElement.setAttribute("picin", bmsField.getOperandValue("PICIN"));
            bmsFieldElement.setAttribute("picout", bmsField.getOperandValue("PICOUT"));
            bmsFieldElement.setAttribute("pos", bmsField.getOperandValue("POS"));
            bmsFieldElement.setAttribute("ps", bmsField.getOperandValue("PS"));
            bmsFieldElement.setAttribute("sosi", bmsField.getOperandValue("SOSI"));
            bmsFieldElement.setAttribute("transp", bmsField.getOperandValue("TRANSP"));
            bmsFieldElement.setAttribute("validn", bmsField.getOperandValue("VALIDN"));
            bmsFieldElement.setAttribute("xinit", bmsField.getOperandValue("XINIT"));

            element.appendChild(bmsFieldElement);
        }

        return formInfo;
    }

    @Override
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int formInfoIndex) {
        FormInfo formInfo = formSetInfo.getFormInfo(formInfoIndex);
        if(formInfo!=null)
            return formInfo;

        // The map is looked up through the form set's name. That name must match a key in mapSets
        // after trimming and uppercasing.
        BMSMap bmsMap = getBMSMap(formSetInfo.getName(), formInfoIndex);
        if(bmsMap==null) {
            if(isTrace)
                trace("Could not load bms map at index: "+formInfoIndex);
            return null;
        }

        return createForm(formSetBundleInfo, formSetInfo, bmsMap);
    }

    @Override
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName) {
        if(formName==null)
            return null;

        FormInfo formInfo = formSetInfo.getFormInfo(formName);
        if(formInfo!=null)
            return formInfo;

        BMSMap bmsMap = getBMSMap(formSetInfo.getName(), formName);
        if(bmsMap==null) {
            if(isTrace)
                trace("Could not load bms map: "+formName);
            return null;
        }

        return createForm(formSetBundleInfo, formSetInfo, bmsMap);
    }

    @Override
    public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer) {
        // Partition sets are keyed by this file's name. An existing one from the producer is
        // returned before anything is built.
        PartitionSetInfo partitionSetInfo = partitionSetInfoProducer.getPartitionSetInfo(filename);
        if(partitionSetInfo!=null)
            return partitionSetInfo;

        // This lookup uses the filename, but partition sets are stored under their macro names.
        // Building only happens when the two match after uppercasing.
        BMSPartitionSet bmsPartitionSet = getBMSPartitionSet(filename);
        if(bmsPartitionSet==null) {
            if(isTrace)
                trace("Could not load bms parition set: "+filename);
            return null;
        }

        partitionSetInfo = partitionSetInfoProducer.createPartitionSetInfo(filename);
        PropertyElementNode partitionSetElement = partitionSetInfo.getDocumentElement();

        partitionSetElement.setAttribute("altscrn", bmsPartitionSet.getOperandValue("ALTSCRN"));
        partitionSetElement.setAttribute("charsze", bmsPartitionSet.getOperandValue("CHARSZE"));
        partitionSetElement.setAttribute("suffix", bmsPartitionSet.getOperandValue("SUFFIX"));

        PropertyElementNode element = partitionSetInfo.createElement("partitions");
        partitionSetElement.appendChild(element);

        Iterator<BMSPartition> iterator = bmsPartitionSet.getBMSPartitions();

        while(iterator.hasNext()) {
            BMSPartition bmsPartition = iterator.next();

            PropertyElementNode bmsPartitionElement = partitionSetInfo.createElement("partition");

            bmsPartitionElement.setAttribute("attrb", bmsPartition.getOperandValue("ATTRB"));
            bmsPartitionElement.setAttribute("bufsze", bmsPartition.getOperandValue("BUFSZE"));
            bmsPartitionElement.setAttribute("charsze", bmsPartition.getOperandValue("CHARSZE"));
            bmsPartitionElement.setAttribute("mapsfx", bmsPartition.getOperandValue("MAPSFX"));
            bmsPartitionElement.setAttribute("viewpos", bmsPartition.getOperandValue("VIEWPOS"));
            bmsPartitionElement.setAttribute("viewsze", bmsPartition.getOperandValue("VIEWSZE"));

            element.appendChild(bmsPartitionElement);
        }

        return partitionSetInfo;
    }

	@Override
	public void close() {

	}
}
