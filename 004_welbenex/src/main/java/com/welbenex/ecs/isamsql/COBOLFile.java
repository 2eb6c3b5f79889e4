package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.exec.relFile;
import com.welbenex.ecs.exec.seqFile;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Read/write a COBOL indexed, relative or sequential file through the idx, rel and seq file interfaces.
 * This makes it easier to present a COBOL-like interface to Java calling code. Highlights...
 * <ul>
 * <li>Fixed or variable length records</li>
 * <li>Single or multipart keys, with alternate keys</li>
 * <li>COBOL sequential file emulation</li>
 * <li>Line sequential file emulation</li>
 * <li>An optional SQL connection handed to the underlying file</li>
 * </ul>
 */
public class COBOLFile
{
   /**
    * READ and QUERY are the only modes besides WRITE and EXTEND that let read() and start()
    * through. rewrite(), delete(), deleteByPrimary() and deleteByKey() accept only READWRITE.
    */
   public static enum Mode { READ, WRITE, EXTEND, READWRITE, REMOVEWRITE, QUERY, FOR_REMOVAL };

   /* COBOL file state...
    * NOTE: There is a two-way binding between a COBOL file and a COBOL file interface to the idx, rel, or seq file.
    *       idx, rel, and seq files are bound to keys, records, and file status mainly. Occurs is bound for variable
    *       record lengths. The challenge here is that these variables need to (re)created if id, rel, or seq file
    *       objects are cloned.
    */
   private COBOLFile.Mode mode;
   /**
    * Set by open(): 4 when accessRandom is null (sequential and random), 2 for random only, 1 for
    * sequential only. The sequential reads refuse access 2.
    */
   private int access;
   private boolean isOpen;
   /**
    * Every constructor but the copy constructor sets this to true before configuring, and only
    * init() clears it. A file whose setup returned early or threw keeps refusing open() and every
    * record operation.
    */
   private boolean isDamaged;
   /**
    * Cleared by close() and by orderbykey() when it switches key. delete() needs it, and so does
    * rewrite() on non-indexed files.
    */
   private boolean hasRead;
   /**
    * Together with hasRead this decides whether the first indexed read() positions itself at low
    * values before reading next.
    */
   private boolean hasStarted;
   /**
    * With an index dataset, the base DCB describes the dataset that holds the records.
    * Orientation, lengths and keys are always taken from the base DCB.
    */
   private DCB baseDCB;
   /**
    * Non-null only when a DCB with a related dataset was passed and that dataset exists. getDCB()
    * prefers it.
    */
   private DCB indexDCB;

   private Context _context;
   /**
    * Layout: file status at 0 (2 bytes), record length at 2 (4 bytes), then for NUMBERED an 8-byte
    * relative key at 6, then the record. Key variables are declared at their record offset plus 6.
    */
   private Memory _memory;
   private Variable _record;
   private Variable _key;
   private Variable _primkey;
   /**
    * Each entry is a Variable or VariableList whose scale holds the duplicates flag: 0 means no
    * duplicates, 1 means duplicates allowed.
    */
   private LinkedList<Variable> _altkeys;
   /**
    * Present only for variable-length records. It carries the record length both to and from the
    * underlying file.
    */
   private Variable _occurs;
   private Variable _status;    // This is used to bind status to ID, REL, SEQ files.
   private idxFile _ifile;
   private relFile _rfile;
   /**
    * At most one of _ifile, _rfile and _sfile is created, and the base DCB orientation chooses
    * which one on each open().
    */
   private seqFile _sfile;

   // Utility stuff...
   private HashMap<String, Variable> _fields = new HashMap<String, Variable>();
   /**
    * Each newly declared key part is chained to the previous one as its sibling. The chain runs
    * across primary and alternate keys in declaration order.
    */
   private Variable sibling = null;

   // SQL stuff
   private Connection sqlConnection;

   /**
    * Copy constructor.
    * 
    * @param cpy source COBOL file
    */
   public COBOLFile( COBOLFile cpy ) {
      // Only state is copied here. The memory and every variable bound into it are redeclared
      // below, so the copy shares no buffers with the source.
      this.mode = cpy.mode;
      this.access = cpy.access;
      this.isOpen = cpy.isOpen;
      this.isDamaged = cpy.isDamaged;
      this.hasRead = cpy.hasRead;
      this.hasStarted = cpy.hasStarted;
      this.sqlConnection = cpy.sqlConnection;

      // Copy the DCBs
      if ( cpy.baseDCB != null ) this.baseDCB = new DCB( cpy.baseDCB );
      if ( cpy.indexDCB != null ) this.indexDCB = new DCB( cpy.indexDCB );

      // A fresh Context is built from the source. The cloned file interfaces below keep the
      // bindings they were cloned with until they are swapped.
      if ( cpy._context != null ) this._context = new Context( cpy._context );

      // Recreate memory used by COBOL file
      if ( cpy._memory != null ) this._memory = new Memory( cpy._memory.getTopOfMemory() );


      // The record is redeclared at the source's address and size. This works because the new
      // Memory has the same size as the source's, so every address carries over unchanged.
      if ( cpy._record != null ) {
         this._record = new Variable();
         this._record.declare( this._memory, cpy._record.getAddress(), cpy._record.getSize(), "The Record",
            null, null, null, null, null, 0 );
      }

      // Local sibling chain; the field is left untouched
      Variable sibling = null;
      // The copy's field map is filled from the primary key first. Alternate key parts at the same
      // address and size then reuse those variables instead of declaring duplicates.
      this._fields.clear();
      //
      // The general case is the primary or alternate keys can be comprised of one or more elements.
      //
      if ( cpy._primkey != null ) {
         if ( cpy._primkey instanceof VariableList ) {
            Variable cpyVarsList[] = ( (VariableList) cpy._primkey ).getList();
            Variable varsList[] = new Variable[cpyVarsList.length];
            for ( int i = 0; i < cpyVarsList.length; i++ ) {
               varsList[i] = new Variable();
               varsList[i].declare( this._memory, cpyVarsList[i].getAddress(), cpyVarsList[i].getSize(),
                  "idx" + cpyVarsList[i].getRecordPosition() + "_" + cpyVarsList[i].getSize(),
                  null, null, this._record, null, sibling, 0 );
               // Unlike init(), this map is keyed by memory address (record offset plus 6) rather
               // than record offset.
               this._fields.put( varsList[i].getAddress() + ":" + varsList[i].getSize(), varsList[i] );
               sibling = varsList[i];
            }
            this._primkey = new VariableList( varsList );
         }
         else {
            this._primkey = new Variable();
            this._primkey.declare( this._memory, cpy._primkey.getAddress(), cpy._primkey.getSize(),
               "idx" + cpy._primkey.getRecordPosition() + "_" + cpy._primkey.getSize(),
               null, null, this._record, null, null, 0 );
            // A single-field primary key becomes the start of the sibling chain, but it is not put
            // in the field map. An alternate key with the same position therefore gets its own
            // variable.
            sibling = this._primkey;
         }
         // The current key is carried over by identity. If the source's current key was its
         // primary key, the copy's current key is the copy's primary key.
         if ( cpy._key == cpy._primkey ) this._key = this._primkey;
      }
      if ( cpy._altkeys != null ) {
         this._altkeys = new LinkedList<Variable>();
         for ( Variable cpyAltKey : cpy._altkeys ) {
            Variable newAltKey;
            if ( cpyAltKey instanceof VariableList ) {
               Variable cpyVarsList[] = ( (VariableList) cpyAltKey ).getList();
               Variable varsList[] = new Variable[cpyVarsList.length];
               for ( int i = 0; i < cpyVarsList.length; i++ ) {
                  // A shared part is looked up by address:size, so the primary-key parts declared
                  // above are reused instead of redeclared.
                  varsList[i] = this._fields.get( cpyVarsList[i].getAddress()
                     + ":"
                     + cpyVarsList[i].getSize() );
                  if ( varsList[i] == null ) {
                     varsList[i] = new Variable();
                     varsList[i].declare( this._memory, cpyVarsList[i].getAddress(), cpyVarsList[i].getSize(),
                        "idx" + cpyVarsList[i].getRecordPosition()+"_"+cpyVarsList[i].getSize(),
                        null, null, this._record, null, sibling, 0 );
                     this._fields.put( varsList[i].getAddress() + ":" + varsList[i].getSize(), varsList[i] );
                     sibling = varsList[i];
                  }
               }
               newAltKey = new VariableList( varsList );
               // The scale holds the duplicates flag; open() turns it into the flag passed to
               // alternateKey().
               newAltKey.setScale( cpyAltKey.getScale() );   // Set duplicate or NO duplicate key
            }
            else {
               newAltKey = this._fields.get( cpyAltKey.getAddress() + ":" + cpyAltKey.getSize() );
               if ( newAltKey == null ) {
                  newAltKey = new Variable();
                  newAltKey.declare( this._memory, cpyAltKey.getAddress(), cpyAltKey.getSize(),
                     "idx" + cpyAltKey.getRecordPosition()+"_"+cpyAltKey.getSize(),
                     null, null, this._record, null, sibling, 0 );
                  newAltKey.setScale( cpyAltKey.getScale() );    // Set duplicate or NO duplicate key
                  this._fields.put( newAltKey.getAddress() + ":" + newAltKey.getSize(), newAltKey );
                  sibling = newAltKey;
               }
            }
            this._altkeys.add( newAltKey );
            // Alternate keys are walked in the same order as the source's list, so the copy's
            // current key maps to the entry at the same position.
            if ( cpy._key == cpyAltKey ) this._key = newAltKey;
         }
      }
      // Re-do variable in-use by the idx, rel, or seq file
      if ( cpy._occurs != null ) {
         this._occurs = new Variable();
         // The name is kept because these two variables are not part of the key naming scheme
         // "idx<position>_<size>".
         this._occurs.declare( this._memory, cpy._occurs.getAddress(), cpy._occurs.getSize(), cpy._occurs.getName(),
            null, null, null, null, null, 0 );
      }
      if ( cpy._status != null ) {
         this._status = new Variable();
         this._status.declare( this._memory, cpy._status.getAddress(), cpy._status.getSize(), cpy._status.getName(),
            null, null, null, null, null, 0 );
      }


      // Clone the idx, rel, or seq file and rebind it to the new variables
      if ( cpy._ifile != null ) {
         // The clone still points at the source's status, key and length variables. The SQL-backed
         // implementations are rebound below, pair by pair, from old to new; other implementations
         // are used as cloned.
         this._ifile = cpy._ifile.clone();
         if ( this._ifile instanceof VDBIndexedFile ) {
            ( (VDBIndexedFile) this._ifile ).swap( cpy._status, this._status );
            ( (VDBIndexedFile) this._ifile ).swap( cpy._primkey, this._primkey );
            ( (VDBIndexedFile) this._ifile ).swap( cpy._occurs, this._occurs );
            // This relies on _altkeys holding entries in the same order as the source's list,
            // which the loop above preserves.
            if ( cpy._altkeys != null ) {
               for ( int i = 0; i < cpy._altkeys.size(); i++ ) {
                  ( (VDBIndexedFile) this._ifile ).swap( cpy._altkeys.get( i ), this._altkeys.get( i ) );
               }
            }
         }
      }
      if ( cpy._rfile != null ) {
         this._rfile = cpy._rfile.clone();
         if ( this._rfile instanceof VDBRelativeFile ) {
            ( (VDBRelativeFile) this._rfile ).swap( cpy._status, this._status );
            ( (VDBRelativeFile) this._rfile ).swap( cpy._primkey, this._primkey );
            ( (VDBRelativeFile) this._rfile ).swap( cpy._occurs, this._occurs );
         }
      }
      if ( cpy._sfile != null ) {
         this._sfile = cpy._sfile.clone();
         if ( this._sfile instanceof VDBSequentialFile ) {
            ( (VDBSequentialFile) this._sfile ).swap( cpy._status, this._status );
            ( (VDBSequentialFile) this._sfile ).swap( cpy._occurs, this._occurs );
         }
      }
   }



   /**
    * Construct a COBOL file for a sequential, line-sequential, or indexed file. If the theDSNPath
    * file name already exists this overrules many of the parameters.
    * <p>
    * @param hasOrient e.g., indexed, sequential, linesequential
    * @param recfm e.g., V or F record layout
    * @param proto the protocol prefix
    * @param theDSNPath dataset name (may include directory paths)
    * @param recordMin minimum number of bytes in a V record
    * @param recordMax maximum number of bytes in a V record
    * @param keyOff the start bytes positions of the keys
    * @param keyLen the number of bytes in the keys
    */
   public COBOLFile(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath, int recordMin, int recordMax, Integer[] keyOff, Integer[] keyLen)
             throws NoClassDefFoundError {
      // This stays true if init() throws, so open() keeps refusing a half-built file.
      this.isDamaged = true;
      init( hasOrient, recfm, proto, theDSNPath, recordMin, recordMax, keyOff, keyLen, null, null, null, null );
   }
   public COBOLFile(DCB.Orientation hasOrient, String proto, String theDSNPath, int recordMax, Integer[] keyOff, Integer[] keyLen)
             throws NoClassDefFoundError {
      this.isDamaged = true;
      // The record minimum equals the maximum, which makes the fixed format consistent with
      // init()'s length checks.
      init( hasOrient, DCB.RecordFormat.F, proto, theDSNPath, recordMax, recordMax, keyOff, keyLen, null, null, null, null );
   }
   /**
    * Construct a COBOL sequential dataset.
    * <p>
    * @param hasOrient e.g., indexed, sequential, linesequential
    * @param recfm e.g., V or F record layout
    * @param proto the protocol prefix
    * @param theDSNPath dataset name (may include directory paths)
    * @param recordMin minimum number of bytes in a V record
    * @param recordMax maximum number of bytes in a V record
    */
   public COBOLFile(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath, int recordMin, int recordMax)
             throws NoClassDefFoundError {
      // A fixed format forces recordMin to recordMax, so a caller cannot build a fixed file with a
      // shorter minimum.
      this.isDamaged = true;
      // F, FB, FBS, or FBA records are fixed-length
      if ( recfm == DCB.RecordFormat.F ||
         recfm == DCB.RecordFormat.FB ||
         recfm == DCB.RecordFormat.FBS ||
         recfm == DCB.RecordFormat.FBA ) recordMin = recordMax;
      // Offset 0 and length 64 are defaults. init() stores them in the DCB only when the
      // orientation is INDEXED.
      init( hasOrient, recfm, proto, theDSNPath, recordMin, recordMax, new Integer[] { 0 }, new Integer[] { 64 }, null, null, null, null );
   }
   /**
    * Construct a COBOL dataset with variable length records.
    * <p>
    * @param hasOrient e.g., indexed, sequential, linesequential (NONINDEXED,LINESEQUENTIAL)
    * @param proto the protocol prefix
    * @param theDSNPath dataset name (may include directory paths)
    * @param recordMax maximum number of bytes/characters in a record
    */
   public COBOLFile(DCB.Orientation hasOrient, String proto, String theDSNPath, int recordMax)
             throws NoClassDefFoundError {
      this.isDamaged = true;
      // A minimum of 1 against recordMax keeps the file variable-length, as long as recordMax is
      // above 1. If recordMax is 1 or less, init() switches to F.
      init( hasOrient, DCB.RecordFormat.V, proto, theDSNPath, 1, recordMax, new Integer[] { 0 }, new Integer[] { 64 }, null, null, null, null );
   }

   /**
    * Construct a COBOL linesequential dataset (variable length only).
    * <p>
    * @param theDSNPath dataset name (single file)
    * @param recordMax maximum number of bytes/characters in a record
    */
   public COBOLFile(String theDSNPath, int recordMax)
             throws NoClassDefFoundError {
      this.isDamaged = true;
      init( DCB.Orientation.LINESEQUENTIAL, DCB.RecordFormat.V, null, theDSNPath, 1, recordMax, new Integer[] { 0 }, new Integer[] { 64 }, null, null, null, null );
   }

   /**
    * Construct a file from a DCB. If the DCB relates to another existing dataset, that dataset holds
    * the records and the passed DCB is used as the index.
    * <p>
    * @param dcb the data control block
    */
   public COBOLFile(DCB dcb)
             throws NoClassDefFoundError {
      this.isDamaged = true;
      // A null DCB, or one without a dataset name, leaves the object damaged with no DCB. Every
      // later operation then returns early.
      if ( dcb == null ) return;
      if ( dcb.getDatasetName() == null ) return;

      if ( dcb.getRelate() != null ) {
         // use the related dataset as base and the passed DCB as index
         String baseDatasetName = dcb.getRelate();
         // The base path is the index path with its dataset name replaced by the related name. For
         // example, "dir/IDX1" relating "BASE" gives "dir/BASE".
         String baseDatasetNamePath = dcb.getDatasetNamePath().replace( dcb.getDatasetName(), dcb.getRelate() );
         if ( DCB.exists( baseDatasetName, baseDatasetNamePath ) ) {
            this.baseDCB = new DCB( baseDatasetName, baseDatasetNamePath );
            this.baseDCB.loadDCB( false );
            this.indexDCB = dcb;
         }
         else this.baseDCB = dcb;
      }
      else {
         // use the passed DCB as base, no index
         this.baseDCB = dcb;
         this.indexDCB = null;
      }
      init();
      // This selects the alternate key matching the DCB's key as the current key. Otherwise the
      // primary key stays current.
      orderbykey( dcb.getKeyOffset(), dcb.getKeyLength() );
   }

   /**
    * Return the state of the COBOL file.
    * <p>
    * @return the state of the COBOL file.
    */
   @Override
   public String toString() {
      // This assumes baseDCB is set, which is true for every object that reached init().
      String info = "COBOLFile ";

      // Index dataset first, when there is one
      if ( this.indexDCB != null ) {
         info += "INDEX DATASET='" + this.indexDCB.getDatasetName() +
                  "'; PROTOCOL=" + this.indexDCB.toString( this.indexDCB.getProtocols() ) +
                  "; DSORG=" + this.indexDCB.toString( this.indexDCB.getOrganization() ) +
                  "; ORG=" + this.indexDCB.toString( this.indexDCB.getOrientation() ) + ";\n\t\tRECFM=" + this.indexDCB.toString( this.indexDCB.getRecordFormat() );
         if ( this.indexDCB.getKeyOffset() != null ) info += "; KEY OFFSET=" + this.indexDCB.getKeyOffset()[0];
         if ( this.indexDCB.getKeyLength() != null ) info += "; KEY LENGTH=" + this.indexDCB.getKeyLength()[0];
         info += ";\n\t";
      }
      info += "BASE DATASET='" + this.baseDCB.getDatasetName() +
               "'; PROTOCOL=" + this.baseDCB.toString( this.baseDCB.getProtocols() ) +
               "; DSORG=" + this.baseDCB.toString( this.baseDCB.getOrganization() ) +
               "; ORG=" + this.baseDCB.toString( this.baseDCB.getOrientation() ) + ";\n\t\tRECFM=" + this.baseDCB.toString( this.baseDCB.getRecordFormat() );
      if ( this.baseDCB.getKeyOffset() != null ) info += "; KEY OFFSET=" + this.baseDCB.getKeyOffset()[0];
      if ( this.baseDCB.getKeyLength() != null ) info += "; KEY LENGTH=" + this.baseDCB.getKeyLength()[0];
      info += ";\n\t";
      info += "OPEN=" + this.isOpen;
      if ( this.mode != null ) info += "; MODE=" + this.mode;
      return info;
   }

   /**
    * Return the DCB record: the index DCB if there is one, else the base DCB.
    * <p>
    * @return the dataset control block (analogous to a JCL DD)
    */
   public DCB getDCB() {
      // Only the returned DCB is reported; orientation and lengths for I/O always come from
      // baseDCB.
      if ( this.indexDCB != null ) return this.indexDCB;
      return this.baseDCB;
   }

   /**
    * Configure the COBOL file.
    * <p>
    * @param hasOrient e.g., linearly numbered, indexed, sequential, linesequential
    * @param recfm e.g., V or F record layout
    * @param proto the protocol prefix
    * @param theDSNPath dataset name (may include directory paths)
    * @param recordMin minimum number of bytes in a V record
    * @param recordMax maximum number of bytes in a V record
    * @param keyOff the start bytes positions of the primary key
    * @param keyLen the number of bytes in the primary key
    * @param altKeyOffs the start bytes positions of the alternate keys
    * @param altKeyLens the number of bytes in the alternate keys
    * @param altKeyDups whether each alternate key allows duplicates
    * @param altKeyGroups the group of each alternate key part (-1 for a single key)
    */
   private void init(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath, Integer recordMin, Integer recordMax,
             Integer[] keyOff, Integer[] keyLen,
             Integer[] altKeyOffs, Integer[] altKeyLens, Boolean[] altKeyDups, Integer[] altKeyGroups)
                      throws NoClassDefFoundError {
      // If the DCB already exists, take preference over calling values.
      if ( this.baseDCB == null && theDSNPath != null ) {
         // The base DCB is built from the path only when no DCB exists yet. This overload is
         // therefore the one that builds the DCB for every path-based constructor.
         this.baseDCB = new DCB( null, theDSNPath );
         if ( DCB.exists( this.baseDCB.getDatasetName(), this.baseDCB.getDatasetNamePath() ) ) {
            this.baseDCB.loadDCB( false );
            // Orientation, record format and protocol from an existing dataset are used only when
            // the caller passed null for them.
            if ( hasOrient == null && this.baseDCB.getOrientation() != null ) hasOrient = this.baseDCB.getOrientation();
            if ( recfm == null && this.baseDCB.getRecordFormat() != null ) recfm = this.baseDCB.getRecordFormat();
            if ( proto == null && !this.baseDCB.getProtocol().isEmpty() ) proto = this.baseDCB.getProtocol();
            // Lengths from an existing dataset replace only negative caller values. A null length
            // is filled in below with a default instead.
            if ( recordMin != null && recordMin < 0 && this.baseDCB.getRecordMinimum() != null ) recordMin = this.baseDCB.getRecordMinimum();
            if ( recordMax != null && recordMax < 0 && this.baseDCB.getLrecl() != null ) recordMax = this.baseDCB.getLrecl();
            // Key layouts from an existing dataset replace a caller's key arrays only when the
            // caller passed one. A null from the caller stays null.
            if ( keyOff != null && this.baseDCB.getKeyOffset() != null ) keyOff = this.baseDCB.getKeyOffset();
            if ( keyLen != null && this.baseDCB.getKeyLength() != null ) keyLen = this.baseDCB.getKeyLength();
            if ( altKeyOffs != null && this.baseDCB.getAltKeyOffsets() != null ) altKeyOffs = this.baseDCB.getAltKeyOffsets();
            if ( altKeyLens != null && this.baseDCB.getAltKeyLengths() != null ) altKeyLens = this.baseDCB.getAltKeyLengths();
            if ( altKeyGroups != null && this.baseDCB.getAltKeyGroups() != null ) altKeyGroups = this.baseDCB.getAltKeyGroups();
         }
      }

      // Default minimum: 1 for VS organization, otherwise 0. The default maximum below is 16384
      // bytes.
      if ( recordMin == null ) {
         if ( this.baseDCB.getOrganization() == DCB.Organization.VS ) recordMin = 1;
         else recordMin = 0;
      }
      if ( recordMax == null ) recordMax = 16384;
      if ( hasOrient == null ) {
         // Without an explicit orientation, having both key arrays makes the file INDEXED.
         // Anything else becomes LINESEQUENTIAL.
         if ( keyOff != null && keyLen != null ) this.baseDCB.setOrientation( DCB.Orientation.INDEXED );
         else this.baseDCB.setOrientation( DCB.Orientation.LINESEQUENTIAL );
      }
      else this.baseDCB.setOrientation( hasOrient );
      if ( recfm == null ) {
         if ( recordMin.intValue() == recordMax.intValue() ) this.baseDCB.setRecordFormat( DCB.RecordFormat.F );
         else this.baseDCB.setRecordFormat( DCB.RecordFormat.V );
      }
      else this.baseDCB.setRecordFormat( recfm );
      try {
         // Setting the protocol first and then the path lets the path strip or replace it. Both
         // readings are captured so they can be merged below.
         this.baseDCB.setProtocol( proto );
      }
      catch ( DCB.InvalidDCBException ide ) {
         // An invalid protocol is ignored
      }

      String protoFromConstructor = this.baseDCB.getProtocol();
      this.baseDCB.setDatasetNamePath( theDSNPath );
      String protoFromDSNPath = this.baseDCB.getProtocol();

      // Save protocol information inferred from parameter and stripped from dataset name path
      try {
         if ( protoFromDSNPath.isEmpty() && !protoFromConstructor.isEmpty() ) {
            // Commas are removed before the protocols are stored. When both sources give a
            // protocol, the one from the path comes first in the concatenation.
            this.baseDCB.setProtocol( protoFromConstructor.replace( ",", "" ) );
         }
         else if ( !protoFromDSNPath.isEmpty() && !protoFromConstructor.isEmpty() ) {
            this.baseDCB.setProtocol( protoFromDSNPath.replace( ",", "" ) + protoFromConstructor.replace( ",", "" ) );
         }
      }
      catch ( DCB.InvalidDCBException ide ) {
         // An invalid protocol is ignored
      }

      // A fixed format wins over the lengths passed in, and the minimum is forced to the maximum.
      // Otherwise a minimum at or above the maximum also turns the file fixed; for example, min 80
      // and max 80 becomes F 80/80.
      if ( this.baseDCB.isFixed() ) {
         this.baseDCB.setRecordMaximum( recordMax );
         this.baseDCB.setRecordMinimum( recordMax );
      }
      else if ( recordMin.intValue() >= recordMax.intValue() ) {
         this.baseDCB.setRecordFormat( DCB.RecordFormat.F );
         this.baseDCB.setRecordMaximum( recordMax );
         this.baseDCB.setRecordMinimum( recordMax );
      }
      else {
         this.baseDCB.setRecordFormat( DCB.RecordFormat.V );
         this.baseDCB.setRecordMaximum( recordMax );
         this.baseDCB.setRecordMinimum( recordMin );
      }
      // Keys are stored only for INDEXED files. For other orientations the passed key arrays are
      // ignored.
      if ( this.baseDCB.getOrientation() == DCB.Orientation.INDEXED ) {
         this.baseDCB.setKeyOffset( keyOff );
         this.baseDCB.setKeyLength( keyLen );
         // Alternate keys are stored only when offsets, lengths and duplicate flags are all
         // present and the same length. Groups are stored along with them without a length check.
         if ( altKeyOffs != null &&
               altKeyLens != null &&
               altKeyDups != null &&
               altKeyOffs.length == altKeyLens.length &&
               altKeyOffs.length == altKeyDups.length ) {
            this.baseDCB.setAltKeyOffsets( altKeyOffs );
            this.baseDCB.setAltKeyLengths( altKeyLens );
            this.baseDCB.setAltKeyDuplicates( altKeyDups );
            this.baseDCB.setAltKeyGroups( altKeyGroups );
         }
      }
      // This init() also runs for DCB-based construction, so everything from here on must come
      // from baseDCB alone.
      init();
   }

   /**
    * Configure the COBOL file from the base DCB.
    */
   private void init() {

      // Repair or make a DCB from scratch, as needed
      if ( this.baseDCB.getRecordMinimum() == null ) {
         // This repeats the defaults of the other init() for DCBs loaded directly, so a DCB
         // missing lengths, orientation or format still produces a usable layout.
         if ( this.baseDCB.isFixed() ) this.baseDCB.setRecordMinimum( this.baseDCB.getRecordMaximum() );
         else if ( this.baseDCB.getOrganization() == DCB.Organization.VS ) this.baseDCB.setRecordMinimum( 1 );
         else this.baseDCB.setRecordMinimum( 0 );
      }
      if ( this.baseDCB.getRecordMaximum() == null ) this.baseDCB.setRecordMaximum( 16384 );
      if ( this.baseDCB.getOrientation() == null ) {
         if ( this.baseDCB.getKeyOffset() != null && this.baseDCB.getKeyLength() != null ) this.baseDCB.setOrientation( DCB.Orientation.INDEXED );
         else this.baseDCB.setOrientation( DCB.Orientation.LINESEQUENTIAL );
      }
      if ( this.baseDCB.getRecordFormat() == null ) {
         if ( this.baseDCB.getRecordMinimum().intValue() == this.baseDCB.getRecordMaximum().intValue() ) this.baseDCB.setRecordFormat( DCB.RecordFormat.F );
         else this.baseDCB.setRecordFormat( DCB.RecordFormat.V );
      }


      this._context = new Context();

      // The _memory object below holds the status, record length, relative key and record
      int separateKeySize;
      // Only NUMBERED files reserve 8 bytes for the relative key between the length field and the
      // record.
      if ( this.baseDCB.getOrientation() == DCB.Orientation.NUMBERED ) separateKeySize = 8;
      else separateKeySize = 0;
      // Memory size is lrecl + 6 + key size. For example, an 80-byte NUMBERED record gives 80 + 6
      // + 8 = 94 bytes, and the record starts at offset 14.
      this._memory = new Memory( this.baseDCB.getLrecl().intValue() + 6 + separateKeySize );
      this._status = new Variable();
      // Status occupies bytes 0 and 1, so getStatus() reads it as two characters.
      this._status.declare( this._memory, 0, 2, "File Status", 2, null, null, null, null, 67108864 );
      // Variable-length files have a record length field immediately following the file status
      if ( this.baseDCB.isVariable() ) {
         this._occurs = new Variable();
         // Bytes 2 to 5 hold the length. write() and rewrite() set it before the move, and the
         // reads use it as the number of bytes to return.
         this._occurs.declare( this._memory, 2, 4, "Record Length", 2, null, null, null, null, 67108864 );
      }
      else this._occurs = null;
      this._record = new Variable();
      // Primary and alternate keys allow record searches and key-access to randomly-indexed files
      this.sibling = null;
      // The general case is the primary or alternate keys can be comprised of one or more elements.
      if ( this.baseDCB.getOrientation() == DCB.Orientation.INDEXED ) {
         if ( this.baseDCB.getKeyOffset().length == 1 ) {
            // For a single-part key, the current key and the primary key start as the same object.
            this._key = this._primkey = new Variable();
            this._primkey.declare( this._memory, this.baseDCB.getKeyOffset()[0] + 6, this.baseDCB.getKeyLength()[0],
               "idx" + this.baseDCB.getKeyOffset()[0]+"_"+this.baseDCB.getKeyLength()[0],
               null, null, this._record, null, sibling, 0 );
            sibling = this._primkey;
         }
         else {
            Variable varsList[] = new Variable[this.baseDCB.getKeyOffset().length];
            for ( int i = 0; i < this.baseDCB.getKeyOffset().length; i++ ) {
               // Parts of a multipart primary key go into the field map, so alternate keys with
               // the same offset and length share them.
               varsList[i] = this._fields.get( this.baseDCB.getKeyOffset()[i] + ":" + this.baseDCB.getKeyLength()[i] );
               if ( varsList[i] == null ) {
                  varsList[i] = new Variable();
                  varsList[i].declare( this._memory, this.baseDCB.getKeyOffset()[i] + 6, this.baseDCB.getKeyLength()[i],
                     "idx" + this.baseDCB.getKeyOffset()[i] + "_" + this.baseDCB.getKeyLength()[i],
                     null, null, this._record, null, sibling, 0 );
                  this._fields.put( this.baseDCB.getKeyOffset()[i] + ":" + this.baseDCB.getKeyLength()[i], varsList[i] );
                  sibling = varsList[i];
               }
            }
            this._key = this._primkey = new VariableList( varsList );
         }
      }
      else if ( this.baseDCB.getOrientation() == DCB.Orientation.NUMBERED ) {
         // The relative key is a Binary of separateKeySize (8) bytes at offset 6. This is not part
         // of the record.
         this._key = this._primkey = new Binary();
         this._primkey.declare( this._memory, 6, separateKeySize, "rel", separateKeySize, null, null, null, null, 67108864 );
      }
      else {
         this._primkey = null;
         this._key = null;
      }
      // Add the alternate keys from the DCB; consecutive keys of the same group form one split key
      if ( this.baseDCB.getAltKeyOffsets() != null &&
               this.baseDCB.getAltKeyLengths() != null &&
               this.baseDCB.getAltKeyDuplicates() != null &&
               this.baseDCB.getAltKeyOffsets().length == this.baseDCB.getAltKeyLengths().length &&
               this.baseDCB.getAltKeyOffsets().length == this.baseDCB.getAltKeyDuplicates().length ) {
         // Any earlier alternate keys are dropped and rebuilt from the DCB. This requires
         // getAltKeyGroups() to have at least as many entries as the offsets.
         this._altkeys = null;
         int lastGroup = -1;
         int begGroup = -1;
         for ( int i = 0; i < this.baseDCB.getAltKeyOffsets().length; i++ ) {
            // Each entry with group -1 is a single alternate key. Consecutive entries sharing a
            // group number form one split key. For example, groups [-1, 3, 3, 5] give a single key
            // from entry 0, a split key from entries 1 and 2, and a split key from entry 3.
            if ( this.baseDCB.getAltKeyGroups()[i].intValue() != lastGroup || this.baseDCB.getAltKeyGroups()[i].intValue() == -1 ) {
               // A run of the previous group ends here, so it is flushed as one split key. The run
               // takes its duplicates flag from its first entry.
               if ( lastGroup != -1 ) addSplitkey( Arrays.copyOfRange( this.baseDCB.getAltKeyOffsets(), begGroup, i ),
                       Arrays.copyOfRange( this.baseDCB.getAltKeyLengths(), begGroup, i ),
                       this.baseDCB.getAltKeyDuplicates()[begGroup] );
               if ( this.baseDCB.getAltKeyGroups()[i].intValue() == -1 ) addkey( this.baseDCB.getAltKeyOffsets()[i], this.baseDCB.getAltKeyLengths()[i],
                        this.baseDCB.getAltKeyDuplicates()[i] );
               else begGroup = i;
               lastGroup = this.baseDCB.getAltKeyGroups()[i];
            }
         }
         // The last group run has no following entry to end it, so it is flushed after the loop.
         if ( lastGroup != -1 ) addSplitkey( Arrays.copyOfRange( this.baseDCB.getAltKeyOffsets(), begGroup, this.baseDCB.getAltKeyOffsets().length ),
                  Arrays.copyOfRange( this.baseDCB.getAltKeyLengths(), begGroup, this.baseDCB.getAltKeyOffsets().length ),
                  this.baseDCB.getAltKeyDuplicates()[begGroup] );
      }
      // The record is declared last so it can name the primary key. Its offset skips the status,
      // the length and any relative key.
      this._record.declare( this._memory, 6 + separateKeySize, this.baseDCB.getLrecl().intValue(), "The Record", null, null, null, this._primkey, null, 0 );
      this.sqlConnection = null;
      this.hasStarted = false;
      this.hasRead = false;
      // Reaching here is the only way to clear the damaged flag. The file is left closed, with no
      // SQL connection, and not positioned.
      this.isDamaged = false;
      this.isOpen = false;
   }

   /**
    * Add an alternate key made of a single offset and length. A multipart key is added by addSplitkey.
    * <p>
    * @param keyoff the start bytes position of the key
    * @param keylen the number of bytes in the key
    * @param duplicates true if the key allows duplicates
    */
   public void addkey(Integer keyoff, Integer keylen, Boolean duplicates) {
      // Keys are recorded in the order they are added. open() declares them to the indexed file in
      // this same order.
      if ( this._altkeys == null ) this._altkeys = new LinkedList<Variable>();
      Variable aKey = this._fields.get( keyoff + ":" + keylen );
      if ( aKey == null ) {
         aKey = new Variable();
         // The duplicates flag is stored in the scale. A key that already exists only has its flag
         // updated, and it is still appended to the list again.
         aKey.setScale( duplicates ? 1 : 0 );
         aKey.declare( this._memory, keyoff + 6, keylen, "idx" + keyoff + "_" + keylen,
            null, null, this._record, null, sibling, 0 );
         this._fields.put( keyoff + ":" + keylen, aKey );
         // Only newly declared variables extend the sibling chain.
         sibling = aKey;
      }
      else aKey.setScale( duplicates ? 1 : 0 );
      this._altkeys.add( aKey );
   }
   /**
    * Adds one alternate key whose parts are the given offset/length pairs in order. keyoff and
    * keylen must have the same length, and parts are shared with existing keys through the field
    * map.
    */
   public void addSplitkey(Integer[] keyoff, Integer[] keylen, Boolean duplicates) {
      if ( this._altkeys == null ) this._altkeys = new LinkedList<Variable>();
      Variable varsList[] = new Variable[keyoff.length];
      for ( int i = 0; i < keyoff.length; i++ ) {
         varsList[i] = this._fields.get( keyoff[i] + ":" + keylen[i] );
         if ( varsList[i] == null ) {
            varsList[i] = new Variable();
            varsList[i].declare( this._memory, keyoff[i] + 6, keylen[i],
               "idx" + keyoff[i] + "_" + keylen[i],
               null, null, this._record, null, sibling, 0 );
            this._fields.put( keyoff[i] + ":" + keylen[i], varsList[i] );
            sibling = varsList[i];
         }
      }
      VariableList aSplitKey = new VariableList( varsList );
      aSplitKey.setScale( duplicates ? 1 : 0 );
      this._altkeys.add( aSplitKey );
   }

   /**
    * Set the view of the file by primary or alternate key.
    * <p>
    * @param keyoff the start bytes position of the sort key
    * @param keylen the number of bytes in the sort key
    */
   public void orderbykey(Integer keyoff[], Integer keylen[]) {
      // The current key falls back to the primary key when no alternate key matches.
      this._key = this._primkey;
      if ( this._altkeys != null ) {
         for ( Variable aKey : this._altkeys ) {
            if ( aKey instanceof VariableList ) {
               // A split key matches when its parts, taken in order, equal the leading entries of
               // keyoff and keylen. The arrays must be at least as long as the key's part list.
               int j = 0;
               for ( Variable var : ( (VariableList) aKey ).getList() ) {
                  if ( var.getRecordPosition() == keyoff[j] && var.getSize() == keylen[j] ) j++;
                  else break;
               }
               if ( j == ( (VariableList) aKey ).getList().length ) {
                  this._key = aKey;
                  // Switching key forgets the previous read, so the next sequential read on an
                  // indexed file repositions first.
                  this.hasRead = false;
                  break;
               }
            }
            else if ( aKey.getRecordPosition() == keyoff[0] && aKey.getSize() == keylen[0] ) {
               this._key = aKey;
               this.hasRead = false;
               break;
            }
         }
      }
      // setPreferredKey() is called on the chosen key, including the primary key when nothing else
      // matched.
      if ( this._key != null ) this._key.setPreferredKey();
   }

   /**
    * Get the status of the last COBOL file operation.
    * <p>
    * @return the file status code
    */
   public String getStatus() {
      // This reads the two status bytes left by the last underlying operation.
      return this._status.toText();
   }

   /**
    * Open the COBOL file in read mode.
    * <p>
    * @return true if OK
    */
   public boolean open() {
      return open( Mode.READ, null );
   }
   public boolean open(Mode mode) {
      return open( mode, null );
   }

   /**
    * Open the file by mode. Results are undefined if the resource cannot accept the specified mode.
    * <p>
    * @param mode READ, WRITE, EXTEND, REMOVEWRITE, READWRITE
    * @param accessRandom true if random read/write, false if sequential, null if both sequential and random
    * @return true if OK
    */
   public boolean open(String mode, Boolean accessRandom) {
      // Names must match the enum exactly, in upper case. Anything else prints a message and
      // returns false, and the file stays closed.
      if ( mode.equals( "READ" ) ) return open( Mode.READ, accessRandom );
      if ( mode.equals( "WRITE" ) ) return open( Mode.WRITE, accessRandom );
      if ( mode.equals( "EXTEND" ) ) return open( Mode.EXTEND, accessRandom );
      if ( mode.equals( "READWRITE" ) ) return open( Mode.READWRITE, accessRandom );
      if ( mode.equals( "REMOVEWRITE" ) ) return open( Mode.REMOVEWRITE, accessRandom );
      if ( mode.equals( "QUERY" ) ) return open( Mode.QUERY, accessRandom );
      if ( mode.equals( "FOR_REMOVAL" ) ) return open( Mode.FOR_REMOVAL, accessRandom );
      System.out.println( "Invalid Open Mode:" + mode );
      return false;
   }

   /**
    * Open the file by mode. Results are undefined if the resource cannot accept the specified mode.
    * <p>
    * @param mode READ, WRITE, EXTEND, REMOVEWRITE, READWRITE, QUERY, FOR_REMOVAL
    * @param accessRandom true if random read/write, false if sequential-only, null if both sequential and random
    * @return true if OK
    */
   public boolean open(Mode mode, Boolean accessRandom) {
      // A second open() on an open file fails, and so does an open() on a damaged file. Call
      // close() first to reopen.
      if ( this.isOpen || this.isDamaged ) return false;

      this.mode = mode;
      if ( accessRandom == null ) this.access = 4;
      else if ( accessRandom.booleanValue() ) this.access = 2;
      else this.access = 1;
      // Create defaults for file being auto-created
      int intRecMode = 0;
      // DCBs loaded without a minimum take the maximum record length.
      if ( this.baseDCB.getRecordMinimum() == null ) this.baseDCB.setRecordMinimum( this.baseDCB.getLrecl() );
      // The record mode passed to the underlying file is 1 for fixed, 2 for variable, and 0 for
      // anything else.
      if ( this.baseDCB.isFixed() ) intRecMode = 1;
      else if ( this.baseDCB.isVariable() ) intRecMode = 2;

      // MUST init the idx, rel, or seq interface depending on desired orientation.
      // Then apply the file mode.
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // The underlying file is recreated on each open, from the protocol prefix followed by
            // the dataset path.
            this._ifile = RecordFile.getIdxFile( this._context, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath() );
            // Status, primary key and length variables are bound here. Whatever the underlying
            // file writes goes straight into _memory.
            this._ifile.declare( false, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath(),
               0, this._status, this.access, this._primkey,
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               false, this.baseDCB.getRecordMinimum(), this.baseDCB.getLrecl(),
               this._occurs, intRecMode );
            if ( this._altkeys != null ) {
               // Alternate keys must be declared between declare() and endDeclare(). A nonzero
               // scale (duplicates allowed) is passed as 512, otherwise 0.
               for ( Variable aKey : this._altkeys ) this._ifile.alternateKey( aKey, aKey.getScale() == 0 ? 0 : 512 );
            }
            this._ifile.endDeclare();
            break;
         case NUMBERED:
            this._rfile = RecordFile.getRelFile( this._context, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath() );
            this._rfile.declare( false, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath(),
               0, this._status, this.access, this._primkey,
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               false, this.baseDCB.getRecordMinimum(), this.baseDCB.getLrecl(),
               this._occurs, intRecMode );
            this._rfile.endDeclare();
            break;
         case NONINDEXED:
         case LINESEQUENTIAL:
         case LINEAR:
            this._sfile = RecordFile.getSeqFile( this._context, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath() );
            this._sfile.declare( false, this.baseDCB.toString( this.baseDCB.getProtocols() ) + this.baseDCB.getDatasetNamePath(),
               0, null, (char) 0, this._status,
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               this.baseDCB.getBlksize() == null ? 0 : this.baseDCB.getBlksize(),
               false, this.baseDCB.getRecordMinimum(),
               this.baseDCB.getLrecl(),
               this._occurs, false, null, 0, null, 0, null, 0, null, 0, null, intRecMode );
            // Only LINESEQUENTIAL uses line mode. NONINDEXED and LINEAR share the same sequential
            // interface.
            this._sfile.setLineSequential( this.baseDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL );
            this._sfile.endDeclare();
            break;
      }

      // Mode flags passed to the underlying open(). QUERY passes 0.
      int rw = 0;
      // Open mode flags for the underlying file
      switch ( mode ) {
         case WRITE:
            rw = 10;
            break;
         case READ:
            rw = 1;
            break;
         case EXTEND:
            rw = 14;
            break;
         case READWRITE:
            rw = 11;
            break;
         case QUERY:
            rw = 0;
            break;
         case REMOVEWRITE:
            rw = 138;
            break;
         case FOR_REMOVAL:
            rw = 128;
            break;
      }
	      switch ( this.baseDCB.getOrientation() ) {
	         case INDEXED:
	            // The connection is handed over only to the SQL-backed implementations, before
	            // they open. Any other implementation ignores it.
	            if ( this.sqlConnection != null ) {
	               if ( this._ifile instanceof VDBIndexedFile )	( (VDBIndexedFile) this._ifile ).setConnection( this.sqlConnection );
	            }
	            // isOpen is whatever the underlying open returns, so a failed open leaves the file
	            // closed and open() can be retried.
	            this.isOpen = this._ifile.open( rw );
	            break;
	         case NUMBERED:
	            if ( this.sqlConnection != null ) {
	               if ( this._rfile instanceof VDBRelativeFile ) ( (VDBRelativeFile) this._rfile ).setConnection( this.sqlConnection );
	            }
	            this.isOpen = this._rfile.open( rw );
	            break;
	         case NONINDEXED:
	         case LINESEQUENTIAL:
	         case LINEAR:
	            if ( this.sqlConnection != null ) {
	               if ( this._sfile instanceof VDBSequentialFile ) ( (VDBSequentialFile) this._sfile ).setConnection( this.sqlConnection );
	            }
	            this.isOpen = this._sfile.open( rw );
	            break;
	      }
      return this.isOpen;
   }

   /**
    * Read a record by the current key, where the key value is held in a passed parameter.
    * <p>
    * @param key the key value
    * @return bytes from file, null at end-of-file
    */
   public byte[] read(byte key[]) {
      if ( !this.isOpen || this.isDamaged ) return null;
      if ( this.mode == COBOLFile.Mode.WRITE || this.mode == COBOLFile.Mode.EXTEND ) return null;

      byte []rec;
      boolean rc = false;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // Clearing the key to low values first means a key shorter than the key field doesn't
            // leave bytes from an earlier key in the tail.
            this._key.moveLowValues();
            this._key.move( key );
            // a short key limits the compared group size for the read
            if ( this._key.getLength() > key.length ) this._key.setGroupSize( key.length );
            rc = this._ifile.read( null, null, null, this._record, this._key, 0, null );
            if ( this._key.getLength() > key.length ) this._key.resetGroupSize();
            break;
         case NUMBERED:
            // NUMBERED and sequential reads ignore the key argument. NUMBERED reads use the
            // relative key currently in memory.
            rc = this._rfile.read( null, null, null, this._record, 0, null );
            break;
         case NONINDEXED:
         case LINESEQUENTIAL:
         case LINEAR:
            rc = this._sfile.read( this._record, 0, null );
            break;
         default:
            rc = true;
            break;
      }
      // The underlying reads return true on failure or end of file, so a true result becomes null
      // here.
      if ( rc ) return null;
      int lenRead;
      // Fixed files always return lrecl bytes. Variable files return the length the read placed in
      // the length field.
      if ( this._occurs == null ) lenRead = this.baseDCB.getLrecl();
      else lenRead = this._occurs.toInt();
      rec = new byte[lenRead];
      System.arraycopy( this._record.getBytes(), 0, rec, 0, lenRead );
      this.hasRead = true;
      return rec;
   }

   /**
    * Read the next record. Not allowed when the file was opened for random access only.
    * <p>
    * @return bytes from file, null at end-of-file
    */
   public byte[] read() {
      if ( this.isOpen && !this.isDamaged ) {
         if ( this.mode == COBOLFile.Mode.WRITE || this.mode == COBOLFile.Mode.EXTEND ) return null;
         // Random-only files (access 2) refuse sequential reads.
         if ( this.access == 2 ) return null;
         byte []rec;
         boolean rc = false;
         switch ( this.baseDCB.getOrientation() ) {
            case INDEXED:
               // An indexed file read with no earlier read or start is positioned at low values of
               // the current key first, so the walk begins at the lowest key. The start result is
               // overwritten by the read.
               if ( !this.hasRead && !this.hasStarted ) {
                  this._key.moveLowValues();
                  rc = this._ifile.start( 1, this._key );
               }
               rc = this._ifile.readNext( this._record );
               break;
            case NUMBERED:
               rc = this._rfile.readNext( this._record );
               break;
            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
               rc = this._sfile.readNext( this._record );
               break;
            default:
               rc = true;
               break;
         }
         if ( rc ) return null;
         int lenRead;
         if ( this._occurs == null ) lenRead = this.baseDCB.getLrecl();
         else lenRead = this._occurs.toInt();
         rec = new byte[lenRead];
         System.arraycopy( this._record.getBytes(), 0, rec, 0, lenRead );
         this.hasRead = true;
         return rec;
      }
      return null;
   }


   /**
    * Get the Variable object containing the primary key offset and length.
    * <p>
    * @return the primary Variable or VariableList containing the current search key
    */
   public Variable getKeyByteVar() {
      // For INDEXED this returns the primary key even when an alternate key is current. For
      // NUMBERED it returns the current key, which is the relative key.
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            return this._primkey;
         case NUMBERED:
            return this._key;
         default:
            return null;
      }
   }

   /**
    * Get the bytes of the primary key.
    * <p>
    * @return the primary key bytes, null if the file has no key
    */
   public byte[] getKeyByteArray() {
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // The bytes come from the primary key's current contents in the shared memory, which
            // hold what the last read or move left there.
            return this._primkey.toByteArray();
         case NUMBERED:
            return this._key.toByteArray();
         default:
            return null;
      }
   }
   /**
    * Set the primary key value from the passed byte array.
    * <p>
    * @param theKey the key value to be used for this index
    */
   public void setKeyByteArray(byte theKey[]) {
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // This sets the key in memory only; nothing is read or positioned.
            this._primkey.fromByteArray( theKey );
            break;
         case NUMBERED:
            this._key.fromByteArray( theKey );
            break;
         default:
         return;
      }
   }

   /**
    * Position to the first record and read it. The file must be open.
    * <p>
    * @return bytes from file, null at end-of-file
    */
   public byte[] start() {
      if ( !this.isOpen || this.isDamaged ) return null;
      if ( this.mode == COBOLFile.Mode.WRITE || this.mode == COBOLFile.Mode.EXTEND ) return null;
      byte []rec;
      boolean rc = false;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // Zero bytes in the current key position the file at the lowest key. The start result
            // is ignored, and only the read result counts.
            this._key.move( new byte[this._key.getSize()] );
            rc = this._ifile.start( 1, this._key );
            rc = this._ifile.readNext( this._record );
            break;
         case NUMBERED:
            // With no start on relative and sequential files, repositioning closes and reopens
            // them. This side effect leaves the file in READ mode with sequential access, whatever
            // mode it had before.
            close(); // Reopen to read from the beginning
            try {
               open( Mode.READ, false );
               // Any exception during the reopen or read is reported as end of file.
               rc = this._rfile.read( this._record );
            }
            catch ( Exception e ) {
               rc = true;
            }
            break;
         case NONINDEXED:
         case LINESEQUENTIAL:
         case LINEAR:
            close(); // Reopen to read from the beginning
            try {
               open( Mode.READ, false );
               rc = this._sfile.read( this._record );
            }
            catch ( Exception e ) {
               rc = true;
            }
            break;
         default:
            rc = true;
            break;
      }
      if ( rc ) return null;
      int lenRead;
      if ( this._occurs == null ) lenRead = this.baseDCB.getLrecl();
      else lenRead = this._occurs.toInt();
      rec = new byte[lenRead];
      System.arraycopy( this._record.getBytes(), 0, rec, 0, lenRead );
      // Both flags are set, so a following read() continues from here instead of repositioning.
      this.hasStarted = true;
      this.hasRead = true;
      return rec;
   }

   /**
    * Approximate positioning to a particular key. The next read statement will read from this position.
    * It is NOT read at this point. The file must be open.
    * <p>
    * @param op the start operation to use
    * @param _srchKey the bytes to use as the search key
    * @return true if OK
    */
   public boolean start(int op, byte _srchKey[]) {
      if ( !this.isOpen || this.isDamaged ) return false;
      if ( this.mode == COBOLFile.Mode.WRITE || this.mode == COBOLFile.Mode.EXTEND ) return false;
      boolean rc = false;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // a short key limits the compared group size for the start
            if ( op == 0 && _srchKey.length < this._key.getSize() ) this._key.setGroupSize( _srchKey.length );
            this._key.fromByteArray( _srchKey );
            rc = this._ifile.start( op, this._key );
            if ( op == 0 && _srchKey.length < this._key.getSize() ) this._key.resetGroupSize();
            break;
         case NUMBERED:
            // On NUMBERED files the bytes are the relative key. Other orientations cannot start
            // and return false, but they are still marked as started.
            this._key.fromByteArray( _srchKey );
            rc = this._rfile.start( op, this._key );
            break;
         default:
            rc = true;
            break;
      }
      // This flag is set even when the start failed, so a following indexed read() does not
      // reposition on its own.
      this.hasStarted = true;
      return !rc;
   }
   public boolean start(int op, Variable _srchVar) {
      if ( !this.isOpen || this.isDamaged ) return false;
      if ( this.mode == Mode.WRITE || this.mode == Mode.EXTEND ) return false;
      boolean rc = false;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            // a short key limits the compared group size for the start
            if ( op == 0 && _srchVar.getSize() < this._key.getSize() ) this._key.setGroupSize( _srchVar.getSize() );
            // This works like the byte-array start, but it moves a Variable, so the move follows
            // that variable's own size and format.
            this._key.move( _srchVar );
            rc = this._ifile.start( op, this._key );
            if ( op == 0 && _srchVar.getSize() < this._key.getSize() ) this._key.resetGroupSize();
            break;
         case NUMBERED:
            this._key.move( _srchVar );
            rc = this._rfile.start( op, this._key );
            break;
         default:
            rc = true;
            break;
      }
      this.hasStarted = true;
      return !rc;
   }
   public boolean start(int op, String pic, String val) {
      // A temporary variable is built from a picture string and a value, then used as the search
      // key.
      return start( op, new Variable( pic, val ) );
   }

   /**
    * End the current operation on an SQL-backed indexed or relative file.
    * <p>
    * @return always false
    */
   public boolean end() {
      // Only SQL-backed indexed or relative files have anything to end. The indexed file is
      // checked first.
      if ( this._ifile != null && this._ifile instanceof VDBIndexedFile ) ( (VDBIndexedFile) this._ifile ).end();
      else if ( this._rfile != null && this._rfile instanceof VDBRelativeFile ) ( (VDBRelativeFile) this._rfile ).end();
      return false;
   }

   /**
    * Read the previous record. Not allowed when the file was opened for random access only.
    * <p>
    * @return bytes from file, null at end-of-file
    */
   public byte[] readPrev() {
      if ( !this.isOpen || this.isDamaged ) return null;
      if ( this.mode == COBOLFile.Mode.WRITE || this.mode == COBOLFile.Mode.EXTEND ) return null;
      // Reading backwards is a sequential operation, so random-only files refuse it. Unlike
      // read(), this does not set hasRead.
      if ( this.access == 2 ) return null;

      boolean rc = false;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            rc = this._ifile.readPrevious( this._record );
            break;
         case NUMBERED:
            rc = this._rfile.readPrevious( this._record );
            break;
         case NONINDEXED:
         case LINESEQUENTIAL:
         case LINEAR:
            rc = this._sfile.readPrevious( this._record );
            break;
         default:
            rc = true;
            break;
      }
      if ( rc ) return null;
      int lenRead;
      if ( this._occurs == null ) lenRead = this.baseDCB.getLrecl();
      else lenRead = this._occurs.toInt();
      byte rec[] = new byte[lenRead];
      System.arraycopy( this._record.getBytes(), 0, rec, 0, lenRead );
      return rec;
   }

   /**
    * Determine if the file is open. A closed SQL connection marks the file closed.
    * <p>
    * @return TRUE if open
    */
   public boolean isOpen() {
      // The connection is checked only while the file is marked open. A closed connection, or a
      // failing check, marks the file closed for good.
      if ( this.isOpen ) {
         try {
            if ( this.sqlConnection != null && this.sqlConnection.isClosed() ) this.isOpen = false;
         }
         catch ( SQLException e ) {
            this.isOpen = false;
         }
      }
      return this.isOpen;
   }

   /**
	 * Write a record.
    * <p>
    * @param record the record to write
	 * @param rrn the physical record number to write
    * @return TRUE if OK
    */
   public boolean write(byte record[], long rrn) {
      // The number is written as decimal text. For example, 42 becomes the two bytes of "42",
      // which are moved into the relative key.
      return write( record, ( rrn + "" ).getBytes() );
   }

	/**
	 * Write a record.
	 * <p>
	 * @param record the record to write
	 * @return TRUE if OK
	 */
	public boolean write(byte record[]) {
	   return write( record, null );
	}
	
	/**
	 * Write a record.
	 * <p>
	 * @param record the record to write
	 * @param externalKey key value for a numbered file
	 * @return TRUE if OK
	 */
	public boolean write(byte record[], byte externalKey[]) {
      if ( !this.isOpen || this.isDamaged ) return false;
	   if ( this.mode == COBOLFile.Mode.READ ) return false;
	   if ( record == null || record.length == 0 ) return false;

	   // Set occurs before move
	   if ( this._occurs != null ) {
	      // The length is capped at lrecl. For example, with lrecl 80, a 100-byte record stores
	      // length 80 and only the first 80 bytes are moved.
	      if ( record.length > baseDCB.getLrecl() ) this._occurs.move( baseDCB.getLrecl() );
	      else this._occurs.move( record.length );
	   }
	   // A record of a different length is first blanked with spaces, so a short record doesn't
	   // keep the tail of the previous one.
	   if ( _record.getLength() != record.length ) _record.moveSpaces();
	   _record.move( record ); // moves in at most, lrecl bytes using SPACEs as defaults
	   boolean rc;
	   switch ( this.baseDCB.getOrientation() ) {
	      case INDEXED:
	         rc = this._ifile.write( null, null, null, this._record, 0, null );
	         break;
         case NUMBERED:
            // A NUMBERED write without an external key uses whatever relative key is already in
            // memory.
            if ( externalKey != null ) this._key.move( externalKey );
            rc = this._rfile.write( null, null, null, this._record, 0, null );
            break;
	      case NONINDEXED:
	      case LINEAR:
	         rc = this._sfile.write( this._record, 0, null );
	         break;
	      case LINESEQUENTIAL:
	         // Line-sequential writes go through the four-argument overload with true. The other
	         // sequential orientations use the three-argument one.
	         rc = this._sfile.write( this._record, 0, null, true );
	         break;
	      default:
	         rc = true;
	         break;
	   }
	   return !rc;
   }


	/**
	 * Rewrite a record - requires the file be opened READWRITE and, unless it is indexed,
	 * that a previous read have occurred.
	 * <p>
	 * @param record the record to write
	 * @return true if OK
	 */
	public boolean rewrite(byte record[]) {
      if ( !this.isOpen || this.isDamaged ) return false;
	   // Indexed rewrites find their target by the key inside the record, so they do not need a
	   // prior read. Other orientations rewrite the record last read.
	   if ( !this.hasRead && !this.baseDCB.isOrientation( DCB.Orientation.INDEXED ) ) return false;
	   if ( this.mode != COBOLFile.Mode.READWRITE ) return false;
	   if ( record == null || record.length == 0 ) return false;
	   
	   if ( this._occurs != null ) {
	      if ( record.length > baseDCB.getLrecl() ) this._occurs.move( baseDCB.getLrecl() );
	      else this._occurs.move( record.length );
	   }
	   // This is the same spaces-then-move step as write(), and it needs the length field set
	   // before it.
	   if ( _record.getLength() != record.length ) _record.moveSpaces();
	   _record.move( record ); // moves in at most, lrecl bytes using spaces as defaults
	   boolean rc;
	   switch ( this.baseDCB.getOrientation() ) {
	      case INDEXED:
	         rc = this._ifile.rewrite( null, null, null, this._record, 0, null );
	         break;
	      case NUMBERED:
	         rc = this._rfile.rewrite( null, null, null, this._record, 0, null );
	         break;
	      case NONINDEXED:
	      case LINESEQUENTIAL:
	      case LINEAR:
	         rc = this._sfile.rewrite( this._record, 0, null );
	         break;
	      default:
	         rc = true;
	         break;
	   }
	   return !rc;
	}

	/**
	 * Remove a record by primary key.
	 * <p>
	 * @param key the primary key, or the relative key of a numbered record
	 * @return true if OK
	 */
	public boolean deleteByPrimary(byte key[]) {	
      if ( !this.isOpen || this.isDamaged ) return false;
	   if ( this.mode != COBOLFile.Mode.READWRITE ) return false;

	   boolean rc;
	   switch ( this.baseDCB.getOrientation() ) {
	      case INDEXED:
	         // Indexed deletes by the primary key, whatever key is current. NUMBERED uses the
	         // relative key. Sequential files cannot delete and return false.
	         this._primkey.fromByteArray( key );
	         rc = this._ifile.delete();
	         break;
         case NUMBERED:
            this._key.fromByteArray( key );
            rc = this._rfile.delete();
            break;
	      case NONINDEXED:
	      case LINESEQUENTIAL:
	      case LINEAR:
	         rc = true;
	         break;
	      default:
	         rc = true;
	         break;
	   }
      return !rc;
   }

	/**
	 * Remove a record by the current key.
	 * <p>
	 * @param key byte array containing index value
	 * @return true if OK
	 */
	public boolean deleteByKey(byte key[]) {
      if ( !this.isOpen || this.isDamaged ) return false;
	   if ( this.mode != COBOLFile.Mode.READWRITE ) return false;

	   boolean rc;
	   switch ( this.baseDCB.getOrientation() ) {
	      case INDEXED:
	         // For indexed files the value is placed in the current key, which may be an alternate
	         // key. An SQL file gets it together with the raw bytes; a plain file deletes by the key
	         // now in the record, since its delete with bytes takes them as the whole record.
	         this._key.fromByteArray( key );
	         rc = this._ifile instanceof VDBIndexedFile ? this._ifile.delete( null, this._key, key, 0, 0.0 ) : this._ifile.delete();
	         break;
         case NUMBERED:
            this._key.fromByteArray( key );
            rc = this._rfile.delete();
            break;
	      case NONINDEXED:
	      case LINESEQUENTIAL:
	      case LINEAR:
	         rc = true;
	         break;
	      default:
	         rc = true;
	         break;
	   }
      return !rc;
	}
	

   /**
    * Remove the record last read.
    * <p>
    * @return true if OK
    */
   public boolean delete() {
      if ( !this.isOpen || this.isDamaged ) return false;
      // A record must have been read since the last open or key switch, so the underlying file
      // knows which record to delete.
      if ( !this.hasRead || this.mode != COBOLFile.Mode.READWRITE ) return false;

      boolean rc;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            rc = this._ifile.delete();
            break;
         case NUMBERED:
            rc = this._rfile.delete();
            break;
         case NONINDEXED:
	      case LINESEQUENTIAL:
	      case LINEAR:
	         rc = true;
	         break;
         default:
            rc = true;
            break;
      }
      return !rc;
   }

	/**
	 * Close the file.
	 */
	public void close() {
      // Closing a closed or damaged file does nothing. The underlying file object is kept, so
      // deleteFile() still works after close.
      if ( !this.isOpen || this.isDamaged ) return;
      switch ( this.baseDCB.getOrientation() ) {
         case INDEXED:
            this._ifile.close();
            break;
         case NUMBERED:
            this._rfile.close();
            break;
         case NONINDEXED:
         case LINESEQUENTIAL:
         case LINEAR:
            this._sfile.close();
            break;
      }
      // hasStarted is not reset here.
      this.hasRead = false;
      this.isOpen = false;
	}
	
	/**
	 * Physically delete the file. This is irreversible!
	 * <p>
	 * @return true if OK, false if the file was never opened
	 */
	public boolean deleteFile() {
	   // This returns false when no underlying file was ever created, which happens only on
	   // open(). It does not check whether the file is still open.
	   switch ( this.baseDCB.getOrientation() ) {
	      case INDEXED:
	         if ( this._ifile == null ) return false;
	         return this._ifile.deleteFile();
	      case NUMBERED:
	         if ( this._rfile == null ) return false;
	         return this._rfile.deleteFile();
	      case NONINDEXED:
	      case LINESEQUENTIAL:
	      case LINEAR:
	         if ( this._sfile == null ) return false;
	         return this._sfile.deleteFile();
	      default:
            return false;
	   }
	}

	/**
	 * Set an existing SQL connection. It is handed to the underlying file when the file is opened.
	 * <p>
	 * @param con the SQL database connection
	 */
	public void setConnection(Connection con) {
	   // The connection is stored only; it takes effect on the next open(). init() clears it,
	   // which happens in construction, not here.
	   this.sqlConnection = con;
	}
	
	/**
	 * Command-line test of the COBOL file API.
	 * <p>
	 * @param args flags and an optional file name
	 */
	public static void main(String args[]) {
	   boolean testRead = false;
	   boolean testWrite = false;
	   boolean testIndexed = false;
	   boolean testSequential = false;
	   boolean testLineSequential = false;
	   boolean testFixed = false;
	   boolean testVariable = false;
	   
	   String fname = null;
	   System.out.println( "COBOLFile - test COBOL index file API" );
	   for ( String flag : args ) {
	      if ( flag.equals( "-r" ) ) testRead = true;
	      else if ( flag.equals( "-w" ) ) testWrite = true;
	      else if ( flag.equals( "-i" ) ) { testIndexed = true; testSequential = false; testLineSequential = false; }
	      else if ( flag.equals( "-s" ) ) { testIndexed = false; testSequential = true; testLineSequential = false; }
	      else if ( flag.equals( "-l" ) ) { testIndexed = false; testSequential = false; testLineSequential = true; }
	      else if ( flag.equals( "-f" ) ) { testFixed = true; testVariable = false; }
	      else if ( flag.equals( "-v" ) ) { testFixed = false; testVariable = true; }
	      else if ( fname == null && flag.charAt(0) != '-' ) fname = flag;
	      else {
	         System.out.println( "java COBOLFile [-r] [-w] [-i|s|l] [-f|v] my-test-file.dat" );
	         System.out.println( "   -r   -- read the file" );
	         System.out.println( "   -w   -- write the file" );
	         System.out.println( "   -i|s|l -- index or sequentail or line-sequential test" );
	         System.out.println( "   -f|v -- fixed or variable test" );
	         System.exit( 1 );
	      }
	   }
	   // Defaults: write and read an indexed variable-length file
	   if ( !testRead && !testWrite ) { testWrite = true; testRead = true; }
	   if ( !testIndexed && !testSequential && !testLineSequential ) { testIndexed = true; }
	   if ( !testFixed && !testVariable ) { testVariable = true; }
	   if ( fname == null ) fname = "test-cobol-file.dat";
	   
      DCB.Orientation orientation; int keySize;
      if ( testIndexed ) {
         // The test records start with an 8-digit key, so the key is offset 0 with length 8. For
         // non-indexed runs the key arrays are ignored.
         orientation = DCB.Orientation.INDEXED; keySize = 8;
      }
      else if ( testSequential ) {
         orientation = DCB.Orientation.NONINDEXED; keySize = 0;
      }
      else if ( testLineSequential ) {
         orientation = DCB.Orientation.LINESEQUENTIAL; keySize = 0;
      }
      else {
         orientation = DCB.Orientation.LINEAR; keySize = 0;
      }
      DCB.RecordFormat recordformat; int minRecSize; int maxRecSize;
      if ( testFixed ) {
         recordformat = DCB.RecordFormat.F; minRecSize = 80; maxRecSize = 80;
      }
      else if ( testVariable ) {
         recordformat = DCB.RecordFormat.V; minRecSize = 1; maxRecSize = 80;
      }
      else {
         recordformat = DCB.RecordFormat.U; minRecSize = 1; maxRecSize = 1;
      }
	   COBOLFile f = null;
	   try {
	      // If the dataset already exists, its stored layout can override these arguments.
	      f = new COBOLFile( orientation, recordformat, null, fname, minRecSize, maxRecSize, new Integer[] { 0 }, new Integer[] { keySize } );
	   }
	   catch ( NoClassDefFoundError cnfe ) {
	      System.out.println( "FAIL: exception on open(write): " + cnfe );
	      System.exit( 1 );
	   }	   
	   if ( testWrite ) {
   	   // The open results are not checked. If an open fails, every later write and read fails or
   	   // returns null, and the test prints FAIL lines.
   	   f.open( Mode.WRITE );
   	   if ( !f.write( "12345678hi there".getBytes() ) ) System.out.println( "FAIL: could not write record with key 12345678" );
   	   if ( !f.write( "87654321bye there".getBytes() ) ) System.out.println( "FAIL: could not write record with key 87654321" );
   	   if ( !f.write( "00000000first record".getBytes() ) ) System.out.println( "FAIL: could not write record with key 00000000" ); 
   	   f.close();
	   }
	   if ( testRead ) {
   	   f.open( Mode.READ );
   	   String keymsg;
   	   byte buf[];
   	   // Test reading an existing record by key value
   	   if ( orientation == DCB.Orientation.INDEXED ) {
   	      // Indexed runs read by key in a different order than the records were written, to
   	      // exercise random access. Other orientations read in sequence.
   	      buf = f.read( "87654321".getBytes() ); keymsg = " with key 87654321=";
   	   }
   	   else {
   	      buf = f.read(); keymsg = " is=";
   	   }
   	   if ( buf != null ) System.out.println( "PASS record length " + buf.length + keymsg  + new String( buf ) );
   	   else System.out.println( "FAIL: record 87654321 not found, status=" + f.getStatus() );
   	   // Test reading an existing record by key value
         if ( orientation == DCB.Orientation.INDEXED ) {
            buf = f.read( "00000000".getBytes() ); keymsg = " with key 00000000=";
         }
         else {
            buf = f.read(); keymsg = " is=";
         }
   	   if ( buf != null ) System.out.println( "PASS record length " + buf.length + keymsg + new String( buf ) );
   	   else System.out.println( "FAIL: record 00000000 not found, status=" + f.getStatus() );
   	   // Test reading an existing record by key value
         if ( orientation == DCB.Orientation.INDEXED ) {
            buf = f.read( "12345678".getBytes() ); keymsg = " with key 12345678=";
         }
         else {
            buf = f.read(); keymsg = " is=";
         }
   	   if ( buf != null ) System.out.println( "PASS record length " + buf.length + keymsg + new String( buf ) );
   	   else System.out.println( "FAIL: record 12345678 not found, status=" + f.getStatus() );
         // Test reading a non-existing record by key value
         if ( orientation == DCB.Orientation.INDEXED ) {
            // A key shorter than the 8-byte key field makes this a partial-key read. No record
            // starts with it, so the read should return null.
            buf = f.read( "UNKNOWN".getBytes() ); keymsg = " with key UNKNOWN=";
         }
         else {
            buf = f.read(); keymsg = " should have been EOF but was=";
         }
         if ( buf != null ) System.out.println( "FAIL record length " + buf.length + keymsg + new String( buf ) );
         else System.out.println( "PASS: record UNKNOWN not found, status=" + f.getStatus() );
	   } 
	}
}
