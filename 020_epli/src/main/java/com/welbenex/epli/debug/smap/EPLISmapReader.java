package com.welbenex.epli.debug.smap;

import com.welbenex.epli.ui.EPLIErrorDialog;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Source Map (SMAP) Reader.
 * Reads in and caches the SMAP line information for PL/I&#46;
 *
 * EPLISmapReader is NOT thread-safe.  Synchronize when using.
 */
public class EPLISmapReader {

  // File labels
  private static final String SMAP_FILE        = "SMAP";

  private String generatedFile;
  private String defaultStratum;

  private String sourceFileName = null;
  private String mainProcName = null;
 
  // Storage for stratum names so we can keep them in file order
  private List<String> stratumNamesList;
  
  // Tables for all section information, indexed on stratum name
  private HashMap<String, List<EPLISmapFileSectionEntry>> fileSectionTable;
  /**
   * Holds line entries in file order. The sorted copies live in the two tables below.
   */
  private HashMap<String, List<EPLISmapLineSectionEntry>> lineSectionTable;
  private HashMap<String, ArrayList<int[]>> scopeInfoTable;
  private HashMap<String, List<String>> varInfoTable;
  private HashMap<String, HashMap<String, int[]>> procInfoTable;

  private HashMap<String, List<EPLISmapLineSectionEntry>> forwardSortedLineSectionTable;
  private HashMap<String, List<EPLISmapLineSectionEntry>> reverseSortedLineSectionTable;
  private HashMap<String, String> vendorSectionTable;

  // SMAP file modification time.  Used for cache flush on smap file update.
  private long smapFile_lastModified = 0;


  /**
   * Reads in the SMAP file information and stores it for our use.
   *
   * @param fileName   SMAP full file name - path plus filename and extension (.smap).
   * @exception        IOException - Possible error reading the input stream.
   * @exception        FileNotFoundException - Unable to find the input file.
   */
  public EPLISmapReader(String fileName)
       throws FileNotFoundException, IOException {

    File   smapFile;
    BufferedReader  instream = null;

    smapFile = new File(fileName);

    //try-finally block ensures the stream is closed
    instream = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));

    try {
      // Read in and parse input file - header first, then all sections
      readHeaderInfo(instream);
      readSectionInfo(instream);
    } finally {
      instream.close();
    }

    // The modification time is read only after parsing succeeds. File.lastModified gives 0 if the
    // file is gone or cannot be queried, so a caller comparing times sees 0 as changed.
    smapFile_lastModified = smapFile.lastModified();
  }


  /**
   * Returns the last-modified time of the SMAP file,
   *  obtained when the SMAP data was read for this instance of EPLISmapReader.
   * This can be used to see if the SMAP data is out of date,
   * but caching is not performed
   * (this is left to the user of EPLISmapReader).
   *
   * @return   lastModified - The SMAP file last-modified time as long, 
   *                          in units of milliseconds since the epoch (00:00:00 GMT, January 1, 1970). 
   */
  public long getLastModified() {
    return smapFile_lastModified;
  }


  /**
   * Returns source file name.
   */
  public String getSourceFileName() {
    return sourceFileName;
  }

  /**
   * Returns compiler mainproc name.
   */
  public String getMainProcName() {
    return mainProcName;
  }


  /**
   * Read info from header of SMAP file.
   *
   * @param ip               The input stream object.
   * @exception IOException  Exception condition.
   */
  private void readHeaderInfo(BufferedReader ip) throws IOException {
    String line = null;

    // Read in the SMAP identifier line
    do {
      if ((line = ip.readLine()) != null) {
        line = line.trim();
      } else {
        throw new IOException("Problem reading SMAP header");
      }
    } while (line.length() == 0);
    // The header is three non-blank lines: "SMAP" or "*SMAP" in any case, the generated file name,
    // then the default stratum. End of stream before all three throws.
    if ((SMAP_FILE).equalsIgnoreCase(line) || "*SMAP".equalsIgnoreCase(line)) {
    } else {
      throw new IOException("Problem reading SMAP header");
    }

    // Read in the generated file name
    do {
      if ((line = ip.readLine()) != null) {
        line = line.trim();
      } else {
        throw new IOException("Problem reading SMAP header");
      }
    } while (line.length() == 0);
    generatedFile = line;

    // Read in the default stratum name
    do {
      if ((line = ip.readLine()) != null) {
        line = line.trim();
      } else {
        throw new IOException("Problem reading SMAP header");
      }
    } while (line.length() == 0);
    defaultStratum = line;

    return;
  }


  /**
   * Read in rest of information and store for later use.
   */
  private void readSectionInfo(BufferedReader ip) throws IOException {
    String line = null;
    char firstChar = ' ';
    String stratumName = null;     // Current stratum name
    int state = 0;                 // 0 for reading a new section header line, 1 when a header line is already at hand

    stratumNamesList = new ArrayList<String>();

    // The loop ends only at a "*E" header. Reaching end of stream before it throws, so a SMAP
    // without an end section is rejected as a whole.
    while (true) {
      if (state == 0) {
        if ((line = ip.readLine()) != null) {
          line = line.trim();
        } else {
          throw new IOException("Problem reading SMAP stratum info: line=" + line);
        }

        // Skip blank lines
        if (line.length() == 0) {
          continue;
        }

        // Looking for asterisk, indicating start of file type keyword
        firstChar = line.charAt(0);
        // Between sections, any non-blank line must be a '*' header.
        if (firstChar == '*') {
          state = 1;
        } else {
          throw new IOException("Problem reading SMAP stratum info: line=" + line);
        }
      }

      // A header needs at least '*' and a type letter. Only the letter at index 1 selects the
      // section, so "*Lines" is a line section.
      if (line.length() < 2) {
        throw new IOException("Problem reading SMAP stratum info: line=" + line);
      }

      char chr = line.charAt(1);

      // We found the end
      if (chr == 'E' || chr == 'e') {
        break;
      }
      // The section readers return the header line of the next section, so the state stays 1
      if (chr == 'F' || chr == 'f') { // File section
        line = readFileSectionInfo(ip, stratumName);
      }
      else if (chr == 'L' || chr == 'l') { // Line section
        line = readLineSectionInfo(ip, stratumName);
      }
      else if (chr == 'B' || chr == 'b') { // Block/proc section
        line = readScopeSectionInfo(ip, stratumName);
      }
      else if (chr == 'I' || chr == 'i') { // Var_decl section
        line = readVarSectionInfo(ip, stratumName);
      }
      else if (chr == 'M' || chr == 'm') { // Main proc name
        // Read in the main proc name from the next line
        mainProcName = ip.readLine();
        if (mainProcName == null) {
          throw new IOException("Problem reading main proc information: line=" + line);
        }
        mainProcName = mainProcName.trim();
        // The line after *M is taken as the proc name without skipping blanks, so a blank line
        // gives an empty name. Clearing the line makes the next header be read fresh.
        line = null;
        state = 0;
      }
      else if (chr == 'V' || chr == 'v') { // "Vendor" section
        line = readVendorSectionInfo(ip, stratumName);
      }
      else if (chr == 'S' || chr == 's') { // Stratum section
        // A header like "*S PLI" names the stratum "PLI". Every section after it is stored under
        // that name until the next *S. Sections before any *S are stored under a null key.
        stratumName = line.substring(2).trim();
        stratumNamesList.add(stratumName);
        line = null;
        state = 0;
      }
      else {
        // Ignore unknown section type. Read next line and process it.
        line = null;
        state = 0;
      }
    }

    return;
  }


  /**
   * Reads the variable declaration section and stores its info.
   * Lines starting with '0' hold proc information (name and two numbers, separated by colons);
   *  all other lines are stored as variable declaration information.
   *
   * @param ip               The input stream object.
   * @param stratumName      The current stratum name.
   * @return                 The header line of the next section.
   * @exception IOException  Exception condition.
   */
  private String readVarSectionInfo(BufferedReader ip, String stratumName)
      throws IOException {
    String line = null;
    char   firstChar = ' ';
    String trimmedLine = null;
    String[] names;

    // Reset data storage
    if (varInfoTable == null) {
      varInfoTable = new HashMap<String, List<String>>();
    }

    if (procInfoTable == null) {
      procInfoTable = new HashMap<String, HashMap<String, int[]>>();
    }

    List<String> smapVarInfo = new ArrayList<String>();
    HashMap<String, int[]> smapProcInfo = new HashMap<String, int[]>();

    // Read in rest of info
    while (true) {
      if ((line = ip.readLine()) != null) {
        trimmedLine = line.trim();
      } else {
        throw new IOException(EPLIPlugin.getResourceString("EPLISMAPREADER.INFOERROR") +
                     line);
      }

      // Skip blank lines
      if (trimmedLine.length() == 0) {
        continue;
      }

      firstChar = trimmedLine.charAt(0);
      if (firstChar == '*') {
        break;
      } else if (firstChar == '0') { // name and info about proc block parms 
        names = trimmedLine.split(":");
        // A line like "0:main:3:7" stores key "main" with {3, 7}. Fewer than four fields, or
        // non-numeric numbers, throw unchecked exceptions out of the constructor.
        int[] procScopes = {Integer.valueOf(names[2]).intValue(), Integer.valueOf(names[3]).intValue()};
        smapProcInfo.put(names[1], procScopes);
      } else {
        smapVarInfo.add(trimmedLine);
      }
    }

    // Sort the variable declaration entries
    Collections.sort(smapVarInfo);
    varInfoTable.put(stratumName, smapVarInfo);
    procInfoTable.put(stratumName, smapProcInfo);

    return trimmedLine;
  }


  /**
   * Reads the block scope section and stores its info.
   * Block scope section is defined by the header for block scopes
   *  (lines starting with an asterisk (*)) and new-line delimited lines of up to five
   *  colon-separated integers, for example:
   * <pre>
   *   *B
   *   0:5:4:0:1
   *   0:16:5:4:2
   *   0:17:6:4:5
   * </pre>
   *
   * @param ip               The input stream object.
   * @param stratumName      The current stratum name.
   * @return                 The header line of the next section.
   * @exception IOException  Exception condition.
   */   
  private String readScopeSectionInfo(BufferedReader ip, String stratumName)
      throws IOException {
    String line = null;
    String trimmedLine = null;
    String[] names;

    // Reset data storage
    if (scopeInfoTable == null) {
      scopeInfoTable = new HashMap<String, ArrayList<int[]>>();
    }

    ArrayList<int[]> smapScopeInfo = new ArrayList<int[]>();

    // Read in rest of info
    while (true) {
      if ((line = ip.readLine()) != null) {
        trimmedLine = line.trim();
      } else {
        throw new IOException(EPLIPlugin.getResourceString("EPLISMAPREADER.SCOPEERROR") +
                     line);
      }

      // skip blank lines
      if (trimmedLine.length() == 0) {
        continue;
      }

      // if line starts with asterisk continue parsing different section
      if (trimmedLine.charAt(0) == '*') {
        break;
      } else {
        names = trimmedLine.split(":");
        // Missing fields stay 0. More than five fields overflows the array and throws an unchecked
        // exception.
        int[] scopeInfo = {0,0,0,0,0};
        try {
          for (int i = 0; i < names.length; i++) {
            scopeInfo[i] = Integer.parseInt(names[i]);
          }
        } catch (NumberFormatException nfx) {
          throw new IOException(EPLIPlugin.getResourceString("EPLISMAPREADER.SCOPEERROR") +
                       trimmedLine);
        }
        smapScopeInfo.add(scopeInfo);
      }
    }

    scopeInfoTable.put(stratumName, smapScopeInfo);

    return trimmedLine;
  }


  /**
   * Reads the file section and stores its info.
   *
   * @param ip               The input stream object.
   * @param stratumName      The current stratum name.
   * @return                 The header line of the next section.
   * @exception IOException  Exception condition.
   * 
   * There are 3 types of entries in the file section:
   * 1) "id filename": file identifier (number) and file name.
   * 2) "+ id filename": file identifier and file name, followed by a line holding the absolute path.
   * 3) "-name": the source file name.
   */   
  private String readFileSectionInfo(BufferedReader ip, String stratumName)
      throws IOException {
    String line = null;
    char   firstChar = ' ';
    String id = null;
    String filename = null;
    String absPath = null;
    String trimmedLine = null;

    // Reset data storage
    if (fileSectionTable == null) {
      fileSectionTable = new HashMap<String, List<EPLISmapFileSectionEntry>>();
    }

    List<EPLISmapFileSectionEntry> smapFileSectionInfo =
        new ArrayList<EPLISmapFileSectionEntry>();

    // Read in rest of info
    while (true) {
      if ((line = ip.readLine()) != null) {
        trimmedLine = line.trim();
      } else {
        throw new IOException("Problem reading file section information: line=" + line);
      }

      // Skip blank lines
      if (trimmedLine.length() == 0) {
        continue;
      }

      firstChar = trimmedLine.charAt(0);
      if (firstChar == '*') {
        break;
      } else if (firstChar == '-') {   // this is the source file name
        // Only the '-' is removed, so a space after it stays part of the name.
        sourceFileName = trimmedLine.substring(1);
        continue;
      } else if (firstChar == '+') {   // file id and name, followed by the absolute path
        trimmedLine = trimmedLine.substring(1).trim();
        int pos = trimmedLine.indexOf(' ');
        id = trimmedLine.substring(0, pos);
        filename = trimmedLine.substring(pos).trim();
        // A "-" line always sets the source file name. A "+" entry sets it only while it is still
        // null, so "-" wins in any order and otherwise the first "+" entry of any stratum is used.
        if (sourceFileName == null) {
          sourceFileName = filename;
        }
        // Read absolute path
        do {
          if ((line = ip.readLine()) != null) {
            trimmedLine = line.trim();
          } else {
            throw new IOException("Problem reading file section information: line=" + line);
          }
        } while (trimmedLine.length() == 0);
        // Expect an absolute path name, no absolute path found.  Throw an exception
        firstChar = trimmedLine.charAt(0);
        // The path line is the next non-blank line after a "+" entry. A header there means the
        // path is missing.
        if (firstChar != '*') {
          absPath = trimmedLine.replace(File.separatorChar, '/');// normalize path separators
        } else {
          throw new IOException("Problem reading file section information: line=" + trimmedLine);
        }
        smapFileSectionInfo.add(new EPLISmapFileSectionEntry(Integer.parseInt(id), filename, absPath));
      } else {             // file id and name only
        // The id and name must be separated by a space. Without one, substring throws, and a
        // non-numeric id makes parseInt throw. Both exceptions are unchecked and leave the
        // constructor.
        int pos = trimmedLine.indexOf(' ');
        id = trimmedLine.substring(0, pos);
        filename = trimmedLine.substring(pos).trim();
        smapFileSectionInfo.add(new EPLISmapFileSectionEntry(Integer.parseInt(id), filename));
      }
    }

    // add the file section entries to the table
    fileSectionTable.put(stratumName, smapFileSectionInfo);

    return trimmedLine;
  }


  /**
   * Reads the line section and stores its info.
   *
   * @param ip               The input stream object.
   * @param stratumName      The current stratum name.
   * @return                 The header line of the next section.
   * @exception IOException  Exception condition.
   */   
  private String readLineSectionInfo(BufferedReader ip, String stratumName)
      throws IOException {
    String line = null;
    char   firstChar = ' ';
    // fileId is declared outside the loop, so a line without "#id" inherits the file id of the
    // previous line in this section. It starts at 0 for each line section. For example,
    // "3#2:10,1,1" then "4:11,1,1" both map to file 2.
    int fileId = 0;
    String trimmedLine = null;
    String pliInfo = null;
    String offsetInfo = null;

    // Reset data storage
    if (lineSectionTable == null) {
      lineSectionTable = new HashMap<String, List<EPLISmapLineSectionEntry>>();
    }

    List<EPLISmapLineSectionEntry> smapLineSectionInfo =
        new ArrayList<EPLISmapLineSectionEntry>();

    // Read in rest of info
    while (true) {
      if ((line = ip.readLine()) != null) {
        trimmedLine = line.trim();
      } else {
        throw new IOException(EPLIPlugin.getResourceString("EPLISMAPREADER.LINEERROR") +
                     line);
      }

      // Skip blank lines
      if (trimmedLine.length() == 0) {
        continue;
      }

      firstChar = trimmedLine.charAt(0);
      if (firstChar == '*') {
        break;
      }

      // Look for the colon that separates pli and offset info
      int colonPos = trimmedLine.indexOf(':');
      if (colonPos < 0) {
        throw new IOException(EPLIPlugin.getResourceString("EPLISMAPREADER.LINEERROR") +
                     trimmedLine);
      }

      // A full line has the shape
      // "pliLine!verbStart~verbEnd#fileId,repeat:javaLine,javaCount,scope~posStart@posEnd". For
      // example, "12!5~9#2,3:140,2,7~4@20" gives line 12, verb 5 to 9, file 2, repeat 3, Java line
      // 140, count 2, scope 7 and positions 4 to 20.
      pliInfo = trimmedLine.substring(0, colonPos).trim();
      offsetInfo = trimmedLine.substring(colonPos+1).trim();

      // Split pli line number into count and line
      int pliLine = 0;
      int pliRepeatCount = 1;

      // parse out count
      int commaPos = pliInfo.indexOf(',');
      // The suffixes are stripped from the right: ",repeat" first, then "#fileId", then "!verb".
      // Parsing stays correct only if they appear in that textual order. A separator at position 0
      // is not taken as a separator, and the number parse below fails instead.
      if (commaPos > 0) {
        pliRepeatCount = Integer.parseInt(pliInfo.substring(commaPos + 1).trim());
        pliInfo = pliInfo.substring(0, commaPos).trim();
      }
    
      // parse out file identifiers
      int poundPos = pliInfo.indexOf('#');
      if (poundPos > 0) {
        fileId = Integer.parseInt(pliInfo.substring(poundPos + 1).trim());
        pliInfo = pliInfo.substring(0, poundPos).trim();
      }

      // parse out tokenized statement number and/or verb positional info
      int verbStart = -1;
      int verbEnd = -1;
      int exclPos = pliInfo.indexOf('!');
      if (exclPos > 0) {
        String info = pliInfo.substring(exclPos +1).trim();
        pliInfo = pliInfo.substring(0, exclPos).trim();
        int tildePos = info.indexOf('~');
        if (tildePos >= 0) {
          verbStart = Integer.parseInt(info.substring(0, tildePos));
          try {
            verbEnd = Integer.parseInt(info.substring(tildePos + 1));
          } catch (Exception e) {
            // if parse error on verb end, assume it to be -1; it's beyond the end of the line
          }
        } else {
          verbStart = Integer.parseInt(info);
        }
      }

      pliLine = Integer.parseInt(pliInfo);

      // parse out the positions given after the tilde in the offset info
      int posStart = 0;
      int posEnd = 0;

      int tildePos = offsetInfo.indexOf('~');
      if (tildePos >= 0) {
        // parse start and end positions
        String positions = offsetInfo.substring(tildePos + 1).trim();
        offsetInfo = offsetInfo.substring(0, tildePos).trim();

        int atPos = positions.indexOf('@');
        if (atPos >= 0) {
          posStart = Integer.parseInt(positions.substring(0, atPos).trim());
          posEnd = Integer.parseInt(positions.substring(atPos+1).trim());
        } else {
          posStart = Integer.parseInt(positions);
        }
      }

      offsetInfo = offsetInfo.trim();
      String[] attributes = offsetInfo.split(",|^");

      // With a count other than three, a version error is shown but the line is still parsed.
      // Fewer than three fields makes the indexing below throw.
      if (attributes.length != 3) {
        EPLIErrorDialog.openError("PL/I Debugger", "Smap Reader", 
            new Throwable(EPLIPlugin.getResourceString("EPLISMAPREADER.VERSIONERROR")));
      }
      int javaLine        = Integer.parseInt(attributes[0]);
      int javaLineCount   = Integer.parseInt(attributes[1]);
      int pliProcScope    = Integer.parseInt(attributes[2]);
    
      // add the line info to the map
      if (verbStart >= 0) {
        // Verb positions and tilde positions share the same two entry slots. When a "!" part was
        // given, posStart and posEnd are dropped. Otherwise they are stored, defaulting to 0 when
        // no "~" was present.
        smapLineSectionInfo.add(new EPLISmapLineSectionEntry(
            fileId,
            pliLine,
            pliRepeatCount,
            javaLine,
            javaLineCount,
            verbStart,
            verbEnd,
            pliProcScope));
      } else {
        smapLineSectionInfo.add(new EPLISmapLineSectionEntry(
            fileId,
            pliLine,
            pliRepeatCount,
            javaLine,
            javaLineCount,
            posStart,
            posEnd,
            pliProcScope));
      }
    }

    // Line info is now sorted when obtained the first time, using getLineSectionList().
    lineSectionTable.put(stratumName, smapLineSectionInfo);

    return trimmedLine;
  }


  /**
   * Reads the vendor section and stores its text.
   *
   * @param ip               The input stream object.
   * @param stratumName      The current stratum name.
   * @return                 The header line of the next section.
   * @exception IOException  Exception condition.
   */   
  private String readVendorSectionInfo(BufferedReader ip, String stratumName)
      throws IOException {
    String line = null;
    String trimmedLine = null;
    char   firstChar = ' ';

    // Reset data storage
    if (vendorSectionTable == null) {
      vendorSectionTable = new HashMap<String, String>();
    }

    String smapVendorSectionInfo = "";

    // Read in rest of info
    while (true) {

      if ((line = ip.readLine()) != null) {
        trimmedLine = line.trim();
      } else {
        throw new IOException("Problem reading vendor information: line=" + line);
      }

      // Look for asterisk, indicating start of new standard information section
      firstChar = ' ';
      if (trimmedLine.length() > 0) {
        firstChar = trimmedLine.charAt(0);
      }
      if (firstChar != '*') {
        // Lines are joined with no separator, so "ab" and "cd" become "abcd". Blank lines add
        // nothing. The text is stored only once the next header is seen.
        smapVendorSectionInfo += trimmedLine;
        continue;
      }
      vendorSectionTable.put(stratumName, smapVendorSectionInfo);
      return trimmedLine;
    }
  }


  /**
   * Sorts line info entries, either in natural order or, for reverse sorting,
   *  using EPLISmapLineSectionEntry.compareTo(entry, false).
   *
   * @param LineStmtList      The list to sort in place.
   * @param reverseSort       Use the reverse sort order.
   * @return                  The sorted list.
   */
  private List<EPLISmapLineSectionEntry> sortLineEntries(List<EPLISmapLineSectionEntry> LineStmtList, 
                                                         boolean reverseSort) {
    // Sort
    if (! reverseSort) {
      Collections.sort(LineStmtList);
    } else {
      // Reverse order uses compareTo(entry, false). getMappedLine repeats the same comparator for
      // its binary search, so both must change together.
      Collections.sort(LineStmtList, new Comparator<EPLISmapLineSectionEntry>() {
        public int compare(EPLISmapLineSectionEntry es1, EPLISmapLineSectionEntry es2) {
          if (es1 == null || es2 == null) {
            throw new IllegalArgumentException("Arguments are not allowed to be null.  ( " + "arg1=" + es1 + ", " + "arg2=" + es2 + " )");
          }
          int res = 0;
          try {
            res = es1.compareTo(es2, false);
          } catch (ClassCastException cce) {
            throw new IllegalArgumentException("One or more arguments are not of type EPLISmapLineSectionEntry.  ( " + "arg1=" + es1 + ", " + "arg2=" + es2 + " )");
          }
          return res;
       }

        @Override
        public boolean equals(Object o) {
          return this.equals(o);
        }
      });
    }

    return LineStmtList;
  }


  /**
   * Returns the line section list from storage table, as a new instance of List<EPLISmapLineSectionEntry>.
   * The list returned is ordered.
   *  
   * @param stratum The stratum used in SMAP.
   * @param reverseSort  Reverse the sort order.
   * @return Array of EPLISmapLineSectionEntry objects sorted in line number order.
   */
  private List<EPLISmapLineSectionEntry> getLineSectionList(String stratum, 
                                                            boolean reverseSort) {
    // Returns an empty list when the stratum has no line section, so that the binary searches in
    // the callers find nothing.
    if (lineSectionTable == null) {
      return Collections.emptyList();
    }

    List<EPLISmapLineSectionEntry> smapLineSectionInfo = null;
    List<EPLISmapLineSectionEntry> LineSectionList = null;

    // Each direction keeps its own sorted copy per stratum, built on first request. The same
    // cached list instance is returned on later calls, so callers must not modify it. The tables
    // are filled only in the constructor, so the copies never go stale.
    if (! reverseSort) {
      /*
       * Forward sort
       */
      if (forwardSortedLineSectionTable == null) {
        forwardSortedLineSectionTable = new HashMap<String, List<EPLISmapLineSectionEntry>>();
      } else {
        smapLineSectionInfo = forwardSortedLineSectionTable.get(stratum);
        if (smapLineSectionInfo != null) {
          return smapLineSectionInfo;
        }
      }

      // We need data to return from the master table that exists only if we've already read/parsed SMAP file
      LineSectionList = lineSectionTable.get(stratum);
      if (LineSectionList == null) {
        return Collections.emptyList();
      }

      List<EPLISmapLineSectionEntry> listCopy = null;
      ArrayList<EPLISmapLineSectionEntry> arrList = (ArrayList<EPLISmapLineSectionEntry>)LineSectionList;
      // The master list is cloned before sorting, because sortLineEntries sorts in place.
      // lineSectionTable and getLineSection keep file order. The cast holds because
      // readLineSectionInfo always stores an ArrayList.
      listCopy = (List<EPLISmapLineSectionEntry>)arrList.clone();
      smapLineSectionInfo = sortLineEntries(listCopy, reverseSort);
      forwardSortedLineSectionTable.put(stratum, smapLineSectionInfo);
    } else {
      /*
       * Reverse sort
       */
      if (reverseSortedLineSectionTable == null) {
        reverseSortedLineSectionTable = new HashMap<String, List<EPLISmapLineSectionEntry>>();
      } else {
        smapLineSectionInfo = reverseSortedLineSectionTable.get(stratum);
        if (smapLineSectionInfo != null) {
          return smapLineSectionInfo;
        }
      }

      // We need data to return from the master table that exists only if we've already read/parsed SMAP file
      LineSectionList = lineSectionTable.get(stratum);
      if (LineSectionList == null) {
        return Collections.emptyList();
      }

      List<EPLISmapLineSectionEntry> listCopy = null;
      ArrayList<EPLISmapLineSectionEntry> arrList = (ArrayList<EPLISmapLineSectionEntry>)LineSectionList;
      listCopy = (List<EPLISmapLineSectionEntry>)arrList.clone();
      smapLineSectionInfo = sortLineEntries(listCopy, reverseSort);
      reverseSortedLineSectionTable.put(stratum, smapLineSectionInfo);
    }

    return smapLineSectionInfo;
  }


  // Accessor methods

  /**
   * Returns the generated file's full name - path plus filename and extension (.java).
   * Ex.   c:\mdx\testcase_678.java
   *
   * @return   generatedFile - generated file's full name - path plus filename and extension (.java)
   */
  public String getGeneratedFile() {
    return generatedFile;
  }


  /**
   * Return the name of the default SMAP stratum.
   */
  public String getDefaultStratum() {
    return defaultStratum;
  }


  /**
   * Returns the list of all stratum names obtained from the SMAP file, as new String array, empty if none.
   * 
   * @return   String[] - stratum name list as String array, empty if none.
   */
  public String[] getStratumNames() {
    // Returns a new array on each call, with names in *S order and duplicates kept.
    String[] array = new String[stratumNamesList.size()];
    stratumNamesList.toArray(array);

    return array;
  }


  /**
   * Returns the list of all file section entry info obtained from the SMAP file, as new array, or null if none.
   * 
   * @param stratum         The stratum used in SMAP.
   * @return                EPLISmapFileSectionEntry[] - file section entry array, or null if none.
   */
  public EPLISmapFileSectionEntry[] getFileSection(String stratum) {
    if (fileSectionTable == null) {
      return null;
    }

    List<EPLISmapFileSectionEntry> table = fileSectionTable.get(stratum);

    if (table == null) {
      return null;
    }

    EPLISmapFileSectionEntry[] array = new EPLISmapFileSectionEntry[table.size()];
    table.toArray(array);

    return array;
  }


  /**
   * Returns the list of all line section entry info obtained from the SMAP file, or null if none.
   * 
   * @param stratum         The stratum used in SMAP.
   * @return                EPLISmapLineSectionEntry[] - line section entry array, or null if none.
   */
  public EPLISmapLineSectionEntry[] getLineSection(String stratum) {
    if (lineSectionTable == null) {
      return null;
    }

    List<EPLISmapLineSectionEntry> table = lineSectionTable.get(stratum);
    if (table == null) {
      return null;
    }

    // The array is in file order, not sorted. It is new on each call, but the entries are shared.
    EPLISmapLineSectionEntry[] array = new EPLISmapLineSectionEntry[table.size()];
    table.toArray(array);

    return array;
  }


  /**
   * Returns the vendor section text obtained from the SMAP file, or null if none.
   * @param stratum         The stratum used in SMAP.
   * @return                Vendor section text, or null if none.
   */
  public String getVendorSection(String stratum) {
    if (vendorSectionTable == null) {
      return null;
    }

    String vendorSection_table = vendorSectionTable.get(stratum);
    if (vendorSection_table == null) {
      return null;
    }

    return vendorSection_table;
  }


  /**
   * Returns the unique, associated file identifier from the file section entry information obtained 
   * from the SMAP file, or -1 if:
   * <br><ul>
   *  <li>the instance EPLISmapReader is not yet initialized via a read-in of the host SMAP file,
   *  <li>no such file exists in the file section table,
   *  <li>the full path of file does not match an absolute path in the file section table
   *      and the file name does not match exactly one entry.
   * </ul>
   * This is a way to get the file identifier used in line section information without searching the file section table ourselves.<br>
   * Note: Throws <tt>IllegalArgumentException</tt> if string argument is null.
   * 
   * @param stratum         The stratum used in SMAP.
   * @param filePath        String - absolute path of program file (null not allowed); may also be just the filename (without path)
   * @return                int - the unique, associated file identifier from the file section entry information obtained 
   *                              from the SMAP file, or -1 if not found in the file section table
   * @see                   #getFilePath(String, int) 
   */
  public int getFileId(String stratum, String filePath)
    throws IllegalArgumentException {

    if (filePath == null) {
      throw new IllegalArgumentException("Path argument cannot be null");
    }

    int fid = -1;

    if (fileSectionTable == null) {
      return fid;
    }
    
    List<EPLISmapFileSectionEntry> table = fileSectionTable.get(stratum);
    if (table == null) {
      return fid;
    }
    
    // The given path is normalized with the same separator replacement used for stored absolute
    // paths, so a Windows path compares against the '/' form.
    String specifiedFilePath = filePath.replace(File.separatorChar, '/');
    boolean isfullPath = (specifiedFilePath.indexOf('/') >= 0) ? true : false;
    String filename = specifiedFilePath;
    
    if (isfullPath) {
      filename = filename.substring(specifiedFilePath.lastIndexOf('/')+1).trim();
    }

    EPLISmapFileSectionEntry es = null;
    String entry_filePath = null;
    String entry_filename = null;
    int filenameMatches = 0;   // number of entries matching by file name only

    // A full path returns at the first absolute-path match. Name matches are only counted, so two
    // entries both named "x.pli" with no path match give -1.
    for (Iterator<EPLISmapFileSectionEntry> listItr = table.iterator(); listItr.hasNext(); ) {
      es = listItr.next();
      if (isfullPath) {
        entry_filePath = es.getAbsolutePath();
        // Check for null, which can be the case for include files.
        if (entry_filePath != null && entry_filePath.equals(specifiedFilePath)) {
          return es.getFileId();
        }
        // No path match; check the filename, which is only used if a single entry matches
        entry_filename = es.getFilename();
        if (entry_filename != null) {
          if (entry_filename.equals(filename)) {
            fid = es.getFileId();
            filenameMatches++;
          }
        }
      } else {
        // For a bare file name, the first entry with that name wins even if several match.
        entry_filename = es.getFilename();
        if (entry_filename != null) {
          if (entry_filename.equals(filename)) {    // first entry with matching name
            return es.getFileId();
          }
        }
      }
    }

    if (filenameMatches == 1) {
      return fid;
    }

    return -1;
  }


  /**
   * Returns the associated file's absolute path for the given file identifier, or the file name
   * if the entry has no absolute path.<br>
   * This method does not instantiate the file on a file system; it is based on the file section table,
   * which is based on SMAP file content.
   * It will return null if there is no entry with the supplied file identifier in the file section table.
   * 
   * @param  stratum        The stratum used in SMAP.
   * @param  file_id        int - file identifier
   * @return                String - file's absolute path for the given file identifier, or 
   *                                null if file identifier is unknown to instance of EPLISmapReader
   * @see  com.welbenex.epli.debug.smap.EPLISmapReader#getFileId(String, String) 
   */
  public String getFilePath(String stratum, int file_id) {
    List<EPLISmapFileSectionEntry> table = fileSectionTable.get(stratum);
    if (table == null) {
      return null;
    }
    
    EPLISmapFileSectionEntry es = null;
    for (Iterator<EPLISmapFileSectionEntry> itr = table.iterator(); itr.hasNext(); ) {
      es = itr.next();
      if (es.getFileId() == file_id) {
        String path = es.getAbsolutePath();   // may be null, e.g. for an include file
        // Entries from lines without '+' have no absolute path, so their file name is returned
        // instead.
        if (path == null) {
          path = es.getFilename();
        }
        return path;
      }
    }

    return null;
  }


  /**
   * Returns line section info for the passed in line number info,
   *  or null if line section info does not contain entry for the combination.
   *
   * @param stratum         The stratum used in SMAP.
   * @param fileIdPli       int - PL/I source file identifier
   * @param pliLineNum      int - PL/I source file line number
   * @return                int[] - array of int's in the following order:<br>
   *                        [0] pli file identifier, 
   *                        [1] pli line number, 
   *                        [2] pli number of repeated lines, 
   *                        [3] java line number, 
   *                        [4] java number of repeated lines
   *                        [5] pli start position of statement that produces code on the line
   *                        [6] pli end position of statement that produces code on the line
   *                        [7] PL/I scope in which code occurs
   */
  public int[] getMappedLine(String stratum, int fileIdPli, int pliLineNum) {
    // A repeat count of 1 and a verbPos of 0 leave the statement choice to the binary search
    // alone.
    return getMappedLine(stratum, fileIdPli, pliLineNum, 1, false, 0);
  }


  /**
   * Returns line section info for the passed in line number info,
   * or null if line section info does not contain entry for the combination.
   *
   * @param stratum     The stratum used in SMAP.
   * @param fileIdPli   int - PL/I source file identifier
   * @param pliLineNum  int - PL/I source file line number
   * @param verbPos     int - column in line number about which we're most interested.
   *                          If line in file contains multiple statements,
   *                          return the one whose verb position information 
   *                          is closest to this position.
   * @return            int[] - array of int's in the same order as
   *                    {@link #getMappedLine(String, int, int)}
   */
  public int[] getMappedLine(String stratum, int fileIdPli, int pliLineNum, int verbPos) {
    return getMappedLine(stratum, fileIdPli, pliLineNum, 1, false, verbPos);
  }
  
  
  public boolean hasSmapLinesEntries(String stratum, int fileIdPli) {
    List<EPLISmapLineSectionEntry> lineSectionList = getLineSectionList(stratum, false);
    for (EPLISmapLineSectionEntry entry : lineSectionList) {
      if (entry.getFileId() == fileIdPli) {
        return true;
      }
    }
    
    return false;
  }
  

  /**
   * Returns line section info for the passed in Java line number,
   *  or null if line section info does not contain entry for the combination.
   *
   * @param stratum         The stratum used in SMAP.
   * @param javaLine        int - Java line number
   * @return                int[] - array of int's in the same order as
   *                        {@link #getMappedLine(String, int, int)}
   */
  public int[] getReverseMappedLine(String stratum, int javaLine) {
   // A verbPos of 0 means reverse lookups never run the verb selection.
   return getMappedLine(stratum, -1, javaLine, 1, true, 0);
  }
  

  /**
   * Returns scopes associated with a PL/I line number.  Some lines address multiple scopes.
   *
   * @param stratum         The stratum used in SMAP.
   * @param pliFileId       int - PL/I source file identifier
   * @param pliLine         int - PL/I line number
   * @return                ArrayList<Integer> - the compiler scopes found for the PL/I line number,
   *                                             empty if there is none.
   */
  public ArrayList<Integer> getEPLIScopeForLine(String stratum, int pliFileId, int pliLine) {
   ArrayList<Integer> scopes = new ArrayList<Integer>();
   
   List<EPLISmapLineSectionEntry> lineSectionList = getLineSectionList(stratum, false);

   EPLISmapLineSectionEntry entry = null;

   entry = new EPLISmapLineSectionEntry(pliFileId, pliLine, 1,        
                                   0, 1, 0, 0, 0);
   
   // do a binarySearch to find our entry.
   int findPosition = -1;
   // A negative result is turned into the insertion point. For example, -4 becomes index 3. When
   // the exact line has no entry, the scopes therefore come from the next mapped entry after it.
   findPosition = Collections.binarySearch(lineSectionList, entry);
   if (findPosition < 0 || findPosition >= lineSectionList.size()) {
     findPosition = -findPosition - 1;
   }
   // Nothing at or after the searched line
   if (findPosition >= lineSectionList.size()) {
     return scopes;
   }
   
   EPLISmapLineSectionEntry match = lineSectionList.get(findPosition);
   int matchingline = match.getPliLine();
   int matchingfileId = match.getFileId();


   // back up to the first entry for the same line and file
   while (findPosition > 0) {
     findPosition--;
     match = lineSectionList.get(findPosition);
     int compare = match.getPliLine();
     if (compare == matchingline && match.getFileId() == matchingfileId) {
       continue;
     } else {
       findPosition++;
       break;
     }
   }
   match = lineSectionList.get(findPosition);
   scopes.add(match.getPliProcScope());
   findPosition++;   //already got info from the one that was found
   // Scopes are added in list order with duplicates dropped. The Integer comparison in contains is
   // by value.
   while (findPosition < lineSectionList.size()) {
     match = lineSectionList.get(findPosition);
     int compare = match.getPliLine();
     if (compare == matchingline && match.getFileId() == matchingfileId) {
       if (!scopes.contains(match.getPliProcScope())) {
         scopes.add(match.getPliProcScope());
       }
       findPosition++;
     } else {
       break;
     }
   }
   
   return scopes;                                    
 }


   /**
    * Returns line section info for the passed in number info, or null if line section
    * info does not contain entry for the combination.
    *
    * @param stratum         The stratum used in SMAP.
    * @param fileIdPli       int - PL/I source file id
    * @param lineNumPli      int - PL/I source line number, or Java line number if isJavaInValue
    * @param pliRepeatCount  int - number of repeated source lines
    * @param isJavaInValue   true if lineNumPli holds a Java line number (finding PL/I line info from Java perspective).
    * @param verbPos         int - position of PL/I verb to return info for when multiple verbs mapped to same line
    * @return                int[] - array of int's in the same order as
    *                        {@link #getMappedLine(String, int, int)}
    */
    private int[] getMappedLine(String stratum,
                                int fileIdPli, int lineNumPli,
                                int pliRepeatCount, boolean isJavaInValue, int verbPos) {
    List<EPLISmapLineSectionEntry> lineSectionList = getLineSectionList(stratum, isJavaInValue);

    EPLISmapLineSectionEntry entry = null; // "key" for search

    if (isJavaInValue) {
      // For a reverse lookup the Java line goes into the javaLine slot and the PL/I line is 0. The
      // repeat count fills the Java line count slot.
      entry = new EPLISmapLineSectionEntry(fileIdPli, 0, 1, 
                                      lineNumPli, pliRepeatCount, 0, 0, 0);
    } else {
      entry = new EPLISmapLineSectionEntry(fileIdPli, lineNumPli, pliRepeatCount,        
                                      0, 1, 0, 0, 0);
    }
    
    // do a binarySearch to find our entry.  binarySearch returns:
    //   row found:       index of row found
    //   row not found:   (-(insertion point) - 1)
    int compare = 0;
    int findPosition = 0;
    if (isJavaInValue) {
      // This comparator must order entries exactly as the one in sortLineEntries does. The list
      // searched here was sorted with it, and binarySearch results are undefined under a different
      // order.
      findPosition = Collections.binarySearch(lineSectionList, entry, new Comparator<EPLISmapLineSectionEntry>() {
        /**
         * Compares line info entries in reverse sort order.
         *
         * @param es1               EPLISmapLineSectionEntry - entry #1.
         * @param es2               EPLISmapLineSectionEntry - entry #2.
         */
        public int compare(EPLISmapLineSectionEntry es1, EPLISmapLineSectionEntry es2) {
          if (es1 == null || es2 == null) {
            throw new IllegalArgumentException("Arguments are not allowed to be null.  ( " + "arg1=" + es1 + ", " + "arg2=" + es2 + " )");
          }
          int res = 0;
          try {
            res = es1.compareTo(es2, false);
          } catch (ClassCastException cce) {
            throw new IllegalArgumentException("One or more arguments are not of type EPLISmapLineSectionEntry.  ( " + "arg1=" + es1 + ", " + "arg2=" + es2 + " )");
          }
          return res;
        }

        /* (non-Javadoc)
         * @see java.util.Comparator#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
          return this.equals(o);
        }
        
      });
    } else {
      findPosition = Collections.binarySearch(lineSectionList, entry);
    }

    // Only an entry equal to the key under the comparator counts. Unlike getEPLIScopeForLine, no
    // insertion point is used, so an unmapped line gives null.
    if ((findPosition >= 0) && (findPosition < lineSectionList.size())) {
      // We found a match, make sure there isn't another for the same PL/I line #
      EPLISmapLineSectionEntry match = lineSectionList.get(findPosition);
      // If a verb position is given, pick the statement on this line that best fits it.
      if (verbPos > 0) {
        int matchingline = match.getPliLine();
        // This back-up walk and the forward scan below treat the entries for one PL/I line as
        // adjacent in the sorted list. They find the first such entry, then consider every
        // statement on that line.
        while (findPosition > 0) {
          findPosition--;
          match = lineSectionList.get(findPosition);
          compare = match.getPliLine();
          if (compare == matchingline) {
            continue;
          } else {
            findPosition++;
            break;
          }
        }
        match = lineSectionList.get(findPosition);
        findPosition++;
        while (findPosition < lineSectionList.size()) {
          EPLISmapLineSectionEntry candidate = lineSectionList.get(findPosition);
          compare = candidate.getPliLine();
          if (compare == matchingline) {
            // A candidate replaces the match if it starts after the match but before verbPos, or
            // if it starts before the match and verbPos lies before the match. With verbs at 3, 10
            // and 20 and verbPos 15, the result is 10. With verbPos 2, it is 3.
            if (candidate.getPliVerbStartPos() > match.getPliVerbStartPos() && verbPos > candidate.getPliVerbStartPos() ||
                candidate.getPliVerbStartPos() < match.getPliVerbStartPos() && verbPos < match.getPliVerbStartPos()) {
              match = candidate;
            }
            findPosition++;
          } else {
            break;
          }
        }
        
      }

      // Slots 5 and 6 hold verb positions when the line had a "!" part, and tilde positions
      // otherwise.
      int[] values = new int[8];

      values[0] = match.getFileId();
      values[1] = match.getPliLine();
      values[2] = match.getPliLineCount();
      values[3] = match.getJavaLine();
      values[4] = match.getJavaLineCount();
      values[5] = match.getPliVerbStartPos();
      values[6] = match.getPliVerbEndPos();
      values[7] = match.getPliProcScope();
      
      return values;
    } else {
      // We didn't find a match.  There is no Java code generated for the passed in parameters.
      return null;
    }
  }
    
 

  /**
   * Return the scope and prev start/end data associated with passed in procname.
   */
 public int[] getProcInfo(String stratum, String pliProcname) {

   HashMap<String, int[]> procInfo = procInfoTable.get(stratum);
   // The proc name is lower-cased for the lookup but keys are stored as read, so only keys written
   // in lower case can be found.
   if (procInfo == null || procInfo.size() == 0) {
     return null;
   }

   // proc names are looked up in lower case
   return procInfo.get(pliProcname.toLowerCase());
 }
 

 /**
  * Return the variable declaration attributes for scope and variablename specified.
  */
 public String getVarInScopeInfo(int scope, String varname) {
   if (scope < 1 || varname == null) {
     return null;
   }
    
   // Variable and scope lookups always use the stratum named "PLI", whatever stratum other calls
   // use.
   List<String> varinfo = varInfoTable.get("PLI");
   if (varinfo == null || varinfo.size() == 0) {
     return null;
   }
    
   String candidatevarname = varname.toUpperCase();
   String scopestring = Integer.toString(scope);
   String info = null;

   String[] candidateArray = null;
   for (Iterator<String> itr = varinfo.iterator(); itr.hasNext(); ) {
     info = itr.next();
   
     if (candidatevarname.indexOf('.') == -1) {
       // Plain names split into at most three fields, so colons after the name stay in field 2.
       // Field 0 is the scope and field 1 the name, compared ignoring case.
       candidateArray = info.split(":", 3);
       if (candidateArray[0].equals(scopestring)) {               // scope matches
         if (candidateArray[1].equalsIgnoreCase(candidatevarname)) {     // name matches
           return info;
         }
       }
     } else {
       // Qualified names are matched against the end of field 6, lower-cased, with underscores
       // removed from the requested name only. For example, "a.b_c" must end field 6 as "a.bc".
       candidateArray = info.split(":");
       if (candidateArray[0].equals(scopestring)) {               // scope matches
         if (candidateArray[6].toLowerCase().endsWith(
             candidatevarname.replace("_", "").toLowerCase()
            )) {     // fq name matches
           return info;
         }
       }
     }
   }

   return null;
 }


 /**
  * Return the variable declaration attributes for scope and variable name and line number specified.
  */
 public String getVarDecl(int scope, int pliLine, String varname) {
   if (scope < 0 || pliLine < 0) {
     return null;
   }
    
   List<String> varinfo = varInfoTable.get("PLI");
   if (varinfo == null || varinfo.size() == 0) {
     return null;
   }
    
   String scopestring = Integer.toString(scope);
   String linestring = Integer.toString(pliLine);
   String candidatevarname = varname.toUpperCase();
   String info = null;
   String[] candidate = null;
  
   for (Iterator<String> itr = varinfo.iterator(); itr.hasNext(); ) {
     info = itr.next();
     // Here field 1 is the name, field 3 the declaration line and field 5 the scope. The name is
     // compared case-sensitively to the upper-cased request, and varname must not be null. Unlike
     // getVarInScopeInfo, scope 0 is accepted.
     candidate = info.split(":");
     // check for variable name, for declaration line number and for scope match. If found, return
     if (candidate[1].equals(candidatevarname) && candidate[3].equals(linestring) && candidate[5].equals(scopestring)) {
       return info;
     }
   }

   return null;
 }


 /**
  * Return the parent scope of the passed in scope.
  */
 public int getParentScope(int scope) {
   if (scope < 1) { 
     return 0; 
   }
    
   ArrayList<int[]> scopeInfo = scopeInfoTable.get("PLI");
   if (scopeInfo == null || scopeInfo.size() == 0) {
     return 0;
   }
   // scope ids are 1-based, the list is 0-based
   int[] info = scopeInfo.get(scope-1);
   // Row scope-1 must describe scope id "scope" in field 1, and its parent is field 4. On a
   // mismatch a dialog is shown and 0 is returned. A scope beyond the list size throws.
   if (info[1] == scope) {  // right place has right scope id.   
     return info[4];
   } else {
     EPLIErrorDialog.openError("SMAP", "Parent scope extraction failure.", null);
   }
    
   return 0;
 }


 /**
  * Return whether the executingScope is within currentExecutingScope.
  */
 public boolean isInExecutionScope(int currentExecutingScope, int executingScope) {
   // optimization for local calls
   if (currentExecutingScope == executingScope) {
     return true;
   }
    
   ArrayList<int[]> scopeInfo = scopeInfoTable.get("PLI");
   if (scopeInfo == null || scopeInfo.size() == 0) {
     return false;
   }
    
   // walk up the parent scopes; scope ids are 1-based, the list is 0-based
   int nextScopeToCheck = executingScope;
  
   // The walk follows parent links from executingScope. It stops once the scope checked is 1 or
   // less, or no longer exceeds currentExecutingScope. It is true only when some parent in the chain equals
   // currentExecutingScope.
   while ((nextScopeToCheck > 1) && (nextScopeToCheck > currentExecutingScope)) {
     int[] info = scopeInfo.get(nextScopeToCheck-1);
     if (info[4] == currentExecutingScope) {
       return true;
     }
     nextScopeToCheck = info[4];
   }

   return false;
 }

  
}
