/*
 * Builds SQL table layouts from an XML record description, with the class acting as its own SAX
 * handler. loadToTable finds the file (class path first, then several directories) and parses it,
 * and the startElement/endElement callbacks turn each group and column element into SqlColumn
 * objects. In plain mode, columns are collected per table in offset order, and groups or columns
 * that redefine others are skipped. In extended mode, each table becomes a tree of nested maps
 * whose keys carry redefinition and condition details. An occurs stack expands every column inside
 * repeating groups into numbered copies with shifted offsets.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Description: This class loads a SQL table schema from an XML export.
 *                The SQL table schema can be the pseudonym for an ISAM table.
 **/
public class XmlDatasetLoader extends DefaultHandler
{
  private static final String PGM = "XmlDatasetLoader";
  
  /**
   * Reassigned by each loadToTable(String) call, so after a multi-file load it holds the last file
   * loaded.
   */
  private String filename = null;

  // Maintain a list of any levels that have an occurs clause
  // Each entry is "occurs,length" for a group with an occurs clause, or null otherwise
  // e.g. g3[occurs2]
  // g2
  //   g3[occurs 3]
  //         g4
  // we need which fields are multiplied by 2 at the time this is declared
  private ArrayList<String> groupInfoList = new ArrayList<String>();


  /**
   * Rebuilt for every column from groupInfoList, outermost level first: occList holds the repeat
   * counts and occLenList the length of one repetition at each level.
   */
  private List<Integer> occList = new ArrayList<Integer>(5);
  private List<Integer> occLenList = new ArrayList<Integer>(5);

  /**
   * Plain-mode result: table name to its columns, kept sorted by offset. The map is reused across
   * loadToTable calls on one instance, so several files accumulate into it.
   */
  private HashMap<String,Vector<SqlColumn>> dbTables = new HashMap<String,Vector<SqlColumn>>();
  
  /**
   * Selects the nested-map output in dbTablesExt instead of dbTables; in extended mode
   * declareColumn never touches dbTables.
   */
  private boolean isExtended = false;

  public XmlDatasetLoader(String filename)
  {
    super();
    this.filename = filename;
  }

  /**
   * Returns the columns of whichever table HashMap iteration yields first; an empty result throws
   * ArrayIndexOutOfBoundsException at the toArray()[0] step.
   */
  public static Vector<SqlColumn> XmlToFileTable(String file)
  {
    HashMap<String,Vector<SqlColumn>> sqlTables = XmlToTable(file);
    Object firstKey = sqlTables.keySet().toArray()[0];
    return sqlTables.get(firstKey);
  }
  /**
   * Extended-mode result: table name to an insertion-ordered tree where values are either
   * SqlColumn or another nested map.
   */
  LinkedHashMap<String,LinkedHashMap<String,Object>> dbTablesExt = new LinkedHashMap<String,LinkedHashMap<String,Object>>();
  public static LinkedHashMap<String,LinkedHashMap<String,Object>> XmlToFileTableExt(String file)
  {
    XmlDatasetLoader xl = new XmlDatasetLoader(file);
    xl.isExtended = true;
    // The returned dbTables is ignored here, since in extended mode only dbTablesExt is filled.
    xl.loadToTable();
    return xl.dbTablesExt;

  }

  public static HashMap<String,Vector<SqlColumn>> XmlToTable(String file)
  {
    HashMap<String,Vector<SqlColumn>> sqlTables = null;
    XmlDatasetLoader xl = new XmlDatasetLoader(file);
    sqlTables = xl.loadToTable();
    return sqlTables;
  }
  /**
   * One loader parses every file, so the returned map is the shared dbTables holding tables from
   * all files; an empty list returns null.
   */
  public static HashMap<String,Vector<SqlColumn>> XmlToTable(ArrayList<String> filelist)
  {
    HashMap<String,Vector<SqlColumn>> sqlTables = null;
    XmlDatasetLoader xl = new XmlDatasetLoader(null);
    for (int i=0; i<filelist.size(); i++)
        sqlTables = xl.loadToTable(filelist.get(i));
    return sqlTables;


  }

  public HashMap<String,Vector<SqlColumn>> loadToTable()
  {
    return loadToTable(filename);
  }

  /**
  * Return table of columns indexed by name for the given filename
  **/
  public HashMap<String,Vector<SqlColumn>> loadToTable(String file)
  {
    // Stored before the null check, so a failed call still replaces the previous filename.
    filename = file;
    // Check that filename is known
    if(file == null){
      throw new IllegalArgumentException("file cannot be null");
    }

    InputStream in = null;

    // Try loading filename via JAR or Classpath
    ClassLoader loader=ClassLoader.getSystemClassLoader();
    in = loader.getResourceAsStream(filename);

    if (in == null){
      // Try loading directly as file, if can't load as stream (then assume is file)
      try{
        in = new FileInputStream(new File(file));
      }
      catch(FileNotFoundException e){
        // keep going, will try another filename
      }

      // Fallback chain: the name as given, then under workdir, resources and ../resources relative
      // to the working directory; only when all fail is the abend message printed and thrown.
      if(in == null){
        // Try loading directly as file, if can't load plainly then prepend with "workdir"
        try{
          in = new FileInputStream(new File(filename));
        }
        catch(Exception e){
          try{
            in = new FileInputStream(new File("workdir" + File.separator + filename));
          }
          catch(Exception f){
            try{
                in = new FileInputStream(new File("resources" + File.separator + filename));
            }
            catch(Exception g){
              try{
                  in = new FileInputStream(new File(".." + File.separator + "resources" + File.separator + filename));
              }
              catch(Exception h){
                System.out.println("Abend at XmlDatasetLoader because VSAM-to-SQL mapping file '" + filename + "' cannot be found.\n File must be in classpath or JAR file from which the program is executed.");
                throw new RuntimeException("Abend at XmlDatasetLoader because VSAM-to-SQL mapping file '" + filename + "' cannot be found.\n File must be in classpath or JAR file from which the program is executed.");
              }
            }
          }
        }
      }
    }

    // Non-validating parser with external general and parameter entities disabled, so the document
    // is read without fetching anything it references.
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setValidating(false);
    try
    {
      // Do not resolve external entities
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser sp = spf.newSAXParser();
      sp.parse(in, this);
      in.close();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
      // Every parse, configuration or I/O failure is turned into an unchecked RuntimeException
      // after printing the cause, so callers see no checked exceptions.
      throw new RuntimeException();
    }
    catch (ParserConfigurationException e)
    {
        e.printStackTrace();
        throw new RuntimeException();
    }
    catch (IOException ie)
    {
        ie.printStackTrace();
        throw new RuntimeException();
    }
    if (LogSetup.IS_LOGGING){
        LogSetup.LOGGER.fine("XmlDatasetLoader.loadToTable(): parse() is finished. dbTables.size()=" + dbTables.size());
        java.util.Set<String> s = dbTables.keySet();
        java.util.Iterator<String> it = s.iterator();
        // Table names go to standard output, but only when logging is enabled.
        while(it.hasNext()){
            System.out.println(it.next() + "  ");
        }
    }
    return dbTables;
  }
  /**
   * Stack of the maps for currently open groups in extended mode; the top entry receives new child
   * groups and columns.
   */
  ArrayList<LinkedHashMap<String,Object>> groupMap = new ArrayList<LinkedHashMap<String,Object>>();
    /**
     * Static, so the list is shared by every loader instance; it is cleared only when a group
     * starts a table not yet in dbTablesExt, and updateMap reads it to decide which groups stay
     * nested.
     */
    static ArrayList<String> redefinedItems = new ArrayList<String>();
    /**
     * Depth counter for a plain-mode skipped redefining group: raised for it and for every group
     * nested inside, lowered in endElement, and while above zero all columns are ignored.
     */
    int ignoreRedefCntr = 0;
    @Override
  	public void startElement(String uri, String localName, String qName, Attributes attributes) 
    {
      if (LogSetup.IS_LOGGING){
          LogSetup.LOGGER.fine("~ XmlDatasetLoader.startElement(): uri=" + uri + ". localName=" +localName + ". qName=" + qName + ".");
      }

    // Fall back to qName when the parser does not report a local name
    if (localName == null || localName.length() == 0)
    {
      localName = qName;
    }
    if (localName == null)
    {
      return;
    }
    if (LogSetup.IS_LOGGING){
      LogSetup.LOGGER.fine("~ XmlDatasetLoader.startElement(): localName=" +localName + ".");
    }
    if ("group".equals(localName))
    {
        // In plain mode, a redefining group starts the skip. Returning before groupInfoList is
        // pushed matches endElement returning before its pop.
        if (attributes.getValue("redefines") != null && !isExtended)
        {
          ignoreRedefCntr++;
            return;

        }
        if (ignoreRedefCntr > 0)
        {
            ignoreRedefCntr++;
            return;
        }
        if (isExtended){
            String redef =  attributes.getValue("redefines");
            if (redef != null && !redefinedItems.contains(redef))
              redefinedItems.add(redef);

            // A group whose table attribute has no map yet starts a fresh tree: both the group
            // stack and redefinedItems are reset before the new root is registered.
            if (dbTablesExt.get(attributes.getValue("table")) == null){
                redefinedItems.clear();
                groupMap.clear();
                LinkedHashMap<String,Object> currGroup = new LinkedHashMap<String,Object>();
                dbTablesExt.put(attributes.getValue("table"), currGroup);
                groupMap.add(currGroup);
            }
            else{
                LinkedHashMap<String,Object> currGroup = new LinkedHashMap<String,Object>();
                if (redef != null)
                {
                    // Character 29 separates the parts of the key. A redefining group is stored as
                    // "name redefines X" followed by xfdop, xfdarg1, xfdarg2 (empty when absent)
                    // and xfdvar, so differently conditioned redefinitions of one item get
                    // distinct keys.
                    String delimit = String.valueOf((char)29);
                    String sWhen = delimit + attributes.getValue("xfdop") + delimit +
                    attributes.getValue("xfdarg1") + delimit + 
                    (attributes.getValue("xfdarg2") == null ? "" : attributes.getValue("xfdarg2")) +
                    delimit + attributes.getValue("xfdvar");
                    groupMap.get(groupMap.size()-1).put(attributes.getValue("name") + " redefines " + redef   + sWhen, currGroup);
                }
                else
                    groupMap.get(groupMap.size()-1).put(attributes.getValue("name") ,currGroup);
                groupMap.add(currGroup);
            }

        }
      // Every counted group pushes one entry, null when it has no occurs clause, so the stack
      // depth always equals the number of open groups and endElement can pop unconditionally.
      if (attributes.getValue("occurs") != null)
        groupInfoList.add(attributes.getValue("occurs") + "," + attributes.getValue("length"));
      else
          groupInfoList.add(null);
    }
    if ("column".equals(localName))
    {
        if (attributes.getValue("redefines") != null  && !isExtended)
        {
            return;
        }
        if (ignoreRedefCntr > 0)
        {

            return;
        }
        if (isExtended){
            // Record the redefined items so that updateMap keeps them as separate groups

            String redef =  attributes.getValue("redefines");
            if (redef != null && !redefinedItems.contains(redef))
              redefinedItems.add(redef);
        }
        // A column that repeats on its own pushes its occurs entry as the innermost level; it is
        // popped again after the copies are declared.
        if (attributes.getValue("use_occurs") != null && attributes.getValue("use_occurs").equalsIgnoreCase("1")){
            groupInfoList.add(attributes.getValue("occurs") + "," + attributes.getValue("length"));


        }
        setUpOccursValues();
        // With no repeating level, the column is declared once under its own name and offset.
        // Otherwise the offset attribute must parse as an integer or valueOf throws
        // NumberFormatException.
        if (occList.size() == 0)
            declareColumn(attributes, null, 0, 0);  // Normal; i.e., No OCCURS clause encountered.
        else
            // An OCCURS will require n columns. All with the same attributes. Names will be 1..n
            declareOccursCols(occList, Integer.valueOf(attributes.getValue("offset")), occLenList, attributes.getValue("name"), attributes);

      if (attributes.getValue("use_occurs") != null && attributes.getValue("use_occurs").equalsIgnoreCase("1"))
        groupInfoList.remove(groupInfoList.size()-1);
    }
  }

    /***** Column declaration processing. *****/

    void declareOccursCols (List<Integer> currOccList, int offset, List<Integer> currOccLenList,String prefix, Attributes attributes){

        // Recursion peels off the outermost level. Example with levels [2,3], lengths [20,6],
        // offset 0 and name X: i=1 recurses at 0 giving X_1_1..X_1_3 at 0, 6, 12; i=2 shifts to 20
        // giving X_2_1..X_2_3 at 20, 26, 32.
        if (currOccList.size() > 1){
            for (int i=1; i<=currOccList.get(0); i++)    {
                if (i>1)
                   offset += currOccLenList.get(0);

                declareOccursCols(currOccList.subList(1, currOccList.size()), offset, currOccLenList.subList(1, currOccLenList.size()), prefix + "_" + i, attributes);
            }
        }
        else{
            for (int j=1; j<=currOccList.get(0); j++){
                if (j>1)
                   offset += currOccLenList.get(0);
                // The per-repetition length of the innermost level is passed along, but
                // declareColumn applies it only to columns carrying use_occurs=1.
                declareColumn(attributes, prefix+"_"+j, offset, currOccLenList.get(0));
            }
        }
    }

    /**
     * Null entries are groups without occurs and are skipped. Each remaining "occurs,length" gives
     * the count and length/count with integer division, e.g. "3,18" yields 3 and 6. A missing
     * attribute becomes the text null and fails parsing; a zero count divides by zero.
     */
    private void setUpOccursValues() {
        occList.clear();
        occLenList.clear();

		for(String grpValues: groupInfoList){
        	if (grpValues != null){
        	  String[] value = grpValues.split(",");

        	  occList.add(Integer.valueOf(value[0]));
			  occLenList.add(Integer.valueOf(Integer.valueOf(value[1])/Integer.valueOf(value[0])));

        	}
        }
    }

  @Override
  public void endElement(String uri, String localName, String qName)  throws SAXException {
	    // Only qName is compared here, unlike startElement, which falls back between localName and
	    // qName.
	    if ("group".equals(qName))
	    {
            if (ignoreRedefCntr > 0){
                ignoreRedefCntr --;
                return;
            }
        if (isExtended){
            // When the outermost group of a table closes, its tree is rebuilt through updateMap
            // into a scratch map and copied back, so the root map object registered in dbTablesExt
            // stays the same.
            if (groupMap.size() == 1){
                LinkedHashMap<String,Object> redefinedMap = new LinkedHashMap<String,Object>();
                updateMap(groupMap.get(0), redefinedMap);
                groupMap.get(0).clear();
                groupMap.get(0).putAll(redefinedMap);

            }
            groupMap.remove(groupMap.size()-1);

        }
        groupInfoList.remove(groupInfoList.size()-1);
	    }
	  }
  // Copy the entries of sourceGroup into currGroupCollection. Columns are copied as they are;
  // groups that redefine or are redefined stay nested groups, all other groups are flattened
  // into the collection.

  private static void updateMap(LinkedHashMap<String,Object> sourceGroup, LinkedHashMap<String,Object> currGroupCollection){
    // Recursive walk in insertion order: columns are copied directly, and groups whose key
    // contains " redefines " or that another element redefines get their own nested map, while
    // every other group's contents are merged into the current level. Later duplicate keys
    // overwrite earlier ones.
    Set<Map.Entry<String,Object>> es = sourceGroup.entrySet();
    Iterator<Map.Entry<String,Object>> it = es.iterator();
    while(it.hasNext()){
      Map.Entry<String,Object> esValue = it.next();
      if (esValue.getValue() instanceof SqlColumn)
          currGroupCollection.put(esValue.getKey(), esValue.getValue());
      else{
        if (esValue.getKey().contains(" redefines ") || redefinedItems.contains(esValue.getKey())){
            LinkedHashMap<String,Object> newGroup = new LinkedHashMap<String,Object>();
            currGroupCollection.put(esValue.getKey(), newGroup);
            updateMap((LinkedHashMap<String,Object>)esValue.getValue(), newGroup);
        }
        else
            updateMap((LinkedHashMap<String,Object>)esValue.getValue(), currGroupCollection);
      }

    }
  }

  LinkedHashMap<String,Object> currGroupLevel, lastGroupLevel;

/** Declare the given column. */
  private void declareColumn(Attributes attributes, String newName, int newOffset, int newLength)
  {
    if (LogSetup.IS_LOGGING){
        LogSetup.LOGGER.fine("XmlDatasetLoader.declareColumn(): start method.");
    }
    // Create column object from its attributes
    SqlColumn column = new SqlColumn(attributes);
    // Only occurs copies arrive with a new name; they take the computed offset, but the length
    // changes only when the column itself repeats.
    if (newName != null)
    {
        column.setName(newName);
        column.setOffset(newOffset);
        if (attributes.getValue("use_occurs") != null && attributes.getValue("use_occurs").equalsIgnoreCase("1"))
            column.setLength(newLength);
    }


    // Get the table (column) that this column belongs to
    String table = column.getTable();

    // Columns without a table, as reported by SqlColumn, are dropped in both modes.
    if (table == null){
      return;
    }

    if (isExtended){
      String _name = attributes.getValue("name");
      if (newName != null)
        _name = newName;
      String redef =  attributes.getValue("redefines");
      if (redef != null)
      {
        String delimit = String.valueOf((char)29);
        String sWhen = delimit + attributes.getValue("xfdop") + delimit + 
                       attributes.getValue("xfdarg1") + delimit + 
                       (attributes.getValue("xfdarg2") == null ? "" : attributes.getValue("xfdarg2")) +
                       delimit + attributes.getValue("xfdvar");
        // A redefining column goes into the innermost open group, or straight into its table's map
        // when no group is open; it is dropped if neither exists.
        LinkedHashMap<String,Object> target = groupMap.size() > 0 ? groupMap.get(groupMap.size()-1) : dbTablesExt.get(table);
        if (target != null)
          target.put(_name + " redefines " + redef + sWhen, column);
      }
      else if (attributes.getValue("xfdop") != null)
      {
        // A conditioned column without redefines uses a shorter key, with xfdvar left out.
        String delimit = String.valueOf((char)29);
        String sWhen = delimit + attributes.getValue("xfdop") + delimit + 
                       attributes.getValue("xfdarg1") + delimit +
                       (attributes.getValue("xfdarg2") == null ? "" : attributes.getValue("xfdarg2"));
        if (groupMap.size() > 0)
          groupMap.get(groupMap.size()-1).put(_name + sWhen, column);
      }
      else if (groupMap.size() > 0)
        groupMap.get(groupMap.size()-1).put(_name ,column);
      return;
    }
    // Get list of known columns for the target table
    Vector<SqlColumn> tableColumns = dbTables.get(table);
    if (tableColumns == null){
      // Declare the new table if not previously known
      tableColumns = new Vector<SqlColumn>();
      dbTables.put(table, tableColumns);
    }

    // Find the place for the column (key is the offset)
    int offset = column.getOffset();
    int size = tableColumns.size();
    if (LogSetup.IS_LOGGING){
        LogSetup.LOGGER.fine("XmlDatasetLoader.declareColumn(): offset=" + offset + ". size=" + size + ".");
    }
    if (size == 0){
      // First column of the table: just add it
      tableColumns.addElement(column);
      return;
    }
    // Step through the columns to find the first one with a larger offset
    boolean inserted = false;
    // Linear scan for the first strictly larger offset, so columns with equal offsets keep their
    // declaration order; e.g. existing offsets 0, 10, 20 and a new 10 land before 20.
    for(int i = 0; i < size; i++) {
      SqlColumn otherColumn = tableColumns.elementAt(i);
      if(offset < otherColumn.getOffset()) {
        // The column belongs before this one
        tableColumns.insertElementAt(column, i);
        inserted = true;
        break;
      }
    }
    if (!inserted){
      tableColumns.addElement(column);
    }
  }

  /**
   * Loads itable.xml in plain mode and prints each table name found.
   */
  public static void main(String args[]) throws Throwable{
    String filename = "itable.xml";
    XmlDatasetLoader xl = new XmlDatasetLoader(filename);
    HashMap<String,Vector<SqlColumn>> tables = xl.loadToTable();
    Set<String> set = tables.keySet();
    Iterator<String> it = set.iterator();

    while(it.hasNext()){
        System.out.println(it.next() + "   ");
    }

  }

}
