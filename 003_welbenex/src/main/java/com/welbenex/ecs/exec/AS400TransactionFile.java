package com.welbenex.ecs.exec;

import com.welbenex.dds.AS400Console;
import com.welbenex.dds.AS400TransactionDevice;
import com.welbenex.dds.DDSFile;
import com.welbenex.dds.DisplayFileObject;
import com.welbenex.dds.DisplayRecordObject;
import com.welbenex.term.ScreenHandler;

import java.awt.Color;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides methods for performing I/O to an AS/400 display (DDS) transaction file
 * through a transaction device.
 */
public class AS400TransactionFile extends TransactionFile {
	public static final boolean debugMode=false;

	protected static void debug(String s){
		System.out.println("AS400TransactionFile: "+s);
	}

	//======================== AS400 TransactionFile specific fields ======
    protected String currentTerminal="Console";
    protected DDSFile file=null;
	protected DisplayFileObject fileObject=null;
	protected ScreenHandler term=null;
	private Hashtable<Object,ScreenHandler> deviceScreens=new Hashtable<Object,ScreenHandler>();
	protected int defaultFG=2;
	protected int defaultBG=0;
	protected long lastSubfileRecordRead=-1;
	
    /**
     * The subfile record number in the last record read.  This is only valid if the last
     * execution of <code>readSubfileRecord</code> was successful.
     */
    public long getLastSubfileRecordRead(){
	    return lastSubfileRecordRead;
    }
    public void setLastSubfileRecordRead(long n){
	    lastSubfileRecordRead=n;
    }	
	//===================== Terminal devices ================================
    /**
     * Opens the associated transaction file.
 	 * @param mode The open mode.
     */
    public boolean open(int mode){
    	
    	//call super's open
		boolean rc=super.open(mode);
		
		return rc;
    } 
   /** 
    * Acquires a terminal device to be used in subsequent interactions.  The device name is
    * truncated to 10 characters.
    * @param programDeviceName The name of the device for which information will be supplied. 
    * @return true iff the operation was successful.
    */
	public boolean acquire(String programDeviceName){
		// A null name is treated as empty; names over 10 characters are cut, so every later lookup
		// must use the same truncated name.
		if (programDeviceName==null)
			programDeviceName="";
		if (programDeviceName.length()>10)
			programDeviceName=programDeviceName.substring(0,10);
    		
		boolean rc=super.acquire(programDeviceName);
			
		if (rc) {
			AS400TransactionDevice device=getTerminalDevice(programDeviceName);
			
			//pass decimal info
			AS400TransactionDevice.setGroupingSeparator(XOpenInternational.groupingSymbol);
			AS400TransactionDevice.setZeroCharacter(XOpenInternational.zeroSymbol);
			AS400TransactionDevice.setCurrencySymbol(XOpenInternational.currencySymbol);
			AS400TransactionDevice.setDecimalSeparator(XOpenInternational.decimalSymbol);

			//add date
			device.setJobDate(RuntimeEnvironment.getJobDate());	
		}

		return rc;
	}

    //gets an allocated terminal device by name
    private AS400TransactionDevice getTerminalDevice(String programDeviceName){
        try{
            // Each entry in terminalDevices is an array whose first element is the device; an
            // entry of any other shape is treated as not allocated.
            Object elems[]=terminalDevices.get(programDeviceName);
            if (elems==null) return null;
            return (AS400TransactionDevice)elems[0];
        }catch(Exception e){/*fall through*/}

        return null;
    }	

    /**
     * Allocates a transaction device.
	 * @param assign2 The name of the device to allocate.
     */
    protected Object allocateTransactionDevice(String assign2) {
		//get attributes from global environment settings
		defaultFG=2;
		defaultBG=0;
		try{
		    String s=RuntimeEnvironment.getGlobalParameter("CONSOLEFG");
		    if (s!=null) {
				int val=ScreenProperty.getColorFromString(s);
				if (val>=0) defaultFG=val;
			}
		    s=RuntimeEnvironment.getGlobalParameter("CONSOLEBG");
		    if (s!=null) {
				int val=ScreenProperty.getColorFromString(s);
				if (val>=0) defaultBG=val;
			}
        }catch(Throwable t){ }
		
		//create screen handler for this device
		term=createScreenHandler(assign2,defaultFG,defaultBG);
		
		//connect to the local system when running on OS/400
		Object as400=null;
		try{
			// The local system connection is only tried when running on OS/400; any failure leaves
			// the device with no connection rather than stopping the allocation.
			String osname=System.getProperty("os.name").toUpperCase().trim();
			if (osname.indexOf("OS/400")>=0 || osname.indexOf("OS400")>=0 || osname.indexOf("ISERIES")>=0){
				AS400Connect con=AS400Connect.getAS400Connection(context,null);
				if (con!=null) {
					as400=con.getSystemConnection(7);
				}
			}
		}catch(Throwable t){
			as400=null;
		}
		
		AS400TransactionDevice device=new AS400Console(assign2,term,defaultFG,defaultBG,as400); 
		boolean rc=device.open();
		// A device that fails to open is not returned, so the current terminal stays unchanged.
		if (!rc) return null;
		deviceScreens.put(device,term);
		currentTerminal=assign2;
		return device;
    }

    /**
     * Deallocates a transaction device.
     * @param opfw The transaction device to deallocate.
     */
    protected boolean deallocateTransactionDevice(Object opfw) {
        if (opfw instanceof AS400TransactionDevice) {
            AS400TransactionDevice pfw=(AS400TransactionDevice)opfw;
			pfw.close();
			
			//close the screen handler (term) associated with this device
			ScreenHandler screen=deviceScreens.remove(pfw);
			// a screen handler shared with a device still allocated is ended with the last of them
			if (screen!=null && !deviceScreens.containsValue(screen)) screen.end();
			if (term==screen) term=null;
			
			currentTerminal=pfw.getName();
			return true;
		}
		return false;
    }

	/**
	 * If supported, scrolls a region of the device.  The device must be allocated by 
	 * <code>allocateTransactionDevice</code> prior to calling this function.
	 * @param linesFrom The first line number of the scroll region.
	 * @param linesTo The last line number of the scroll region.
	 * @param scrollUp true if scrolling up, false if scrolling down.
	 * @param lines The number of lines to scroll in the region.
	 * @return true iff the operation was successful.
	 */
	protected boolean scrollTransactionDevice(int linesFrom,int linesTo,boolean scrollUp,int lines){
        if (currentTerminal==null) return false;
        AS400TransactionDevice device=getTerminalDevice(currentTerminal);
        if (device==null) {
			iostatus(9,'G');
			return false;
		}

		if (!device.scroll(linesFrom,linesTo,scrollUp,lines)){
			iostatus(9,'G');
			return false;
		}

        return true;
    }

    /**
     * Opens the DDS file named by the transaction file name.  A "-SI" or "_SI" suffix
     * selects a separate indicator area.
     * @return 0 on success, -35 if the file is missing, -30 if it can't be opened.
     */
    protected int openTransactionFile(int openMode) {
        try{
	        // The first 12 characters of the transaction file name are a prefix, not part of the
	        // DDS name; a shorter name throws here and the method returns -30.
	        String s=getFilename().substring(12); //strip off the 12 character name prefix
	        
			//check for separate indicator area specification (ext)
			boolean useSeparateIndicator=false;
			int slen=s.length();
			// A suffix is only recognised when something precedes it: "X-SI" selects a separate
			// indicator area and opens DDS file "X", while "-SI" alone is taken as a plain file
			// name.
			if (slen>3){
				char sep=s.charAt(slen-3);
				// The separator is checked by position and "SI" is matched case-insensitively, so
				// "ORDERS_si" opens ORDERS with a separate indicator area.
				if (((sep=='-') || (sep=='_')) && (s.toUpperCase().endsWith("SI"))) {
					useSeparateIndicator=true;
					s=s.substring(0,slen-3);
				}
			}
		
	        file=new DDSFile(s);
			if (!file.exists()){
				iostatus(-35);
				warning("AS400TransactionFile.openTransactionFile","file missing and non optional open");
				return -35;
			}
			
			fileObject=file.getDisplayFileObject();

			//set use separate indicator area if specified with ext
	        if (useSeparateIndicator) {
		        fileObject.setUseSeparateIndicatorArea(true);
	        }

		}catch(Exception e){
			warning("AS400TransactionFile.openTransactionFile","can't open file");
			return -30;
		}

        return 0;
    }

    /**
     * Closes the transaction file.
     * @param closeMode The close mode.
     */
	protected int closeTransactionFile(int closeMode){
		if (file!=null){
            file.close();
			file=null;
		}
		return 0;
    }

    /**
     * Returns true iff the transaction file that was open is a new file.
     */
	protected boolean isNewTransactionFile() {return true;}

    /**
     * Seeks to the first record after all of the existing entries.
     */
    protected int seekPastLastValidRecord() {
		return 0;
    }

    /**
     * Updates the controlArea with the key pressed, the device name and the record format,
     * truncated to the length of the control area.
     */
    protected void updateControlArea(String ctrlP,String device,String format) {
		// Control area layout: 2 bytes of key status, 10 bytes of device name, then 10 bytes of
		// format name, 22 bytes in all. A shorter area receives only its own length of this text.
		if (controlArea==null) return;

		int controlAreaLength=controlArea.length();
		if (controlAreaLength<2) return; //control area is minimum of 2 bytes

		int ctrlpLen=0;
		if (ctrlP!=null) ctrlpLen=ctrlP.length();
		else{
			// A missing key status is stored as "99".
			ctrlP="99";
			ctrlpLen=2;
		}
		// A one-character status is padded on the left, so "5" becomes "05"; longer values keep
		// their last two characters, so "123" becomes "23".
		if (ctrlpLen<2) {
			ctrlP="00"+ctrlP;
			ctrlpLen+=2;
		}
		if (ctrlpLen>2){
			ctrlP=ctrlP.substring(ctrlpLen-2);
		}

		int deviceLen=0;
		if (device!=null) deviceLen=device.length();
		else device="";
		// Device and format names are padded with blanks or cut to exactly 10 characters.
		if (deviceLen<10){
			device=device+"          ";
			deviceLen+=10;
		}
		if (deviceLen>10){
			device=device.substring(0,10);
		}
		
		int formatLen=0;
	    if (format!=null) formatLen=format.length();
	    else format="";	
		if (formatLen<10){
			format=format+"          ";
			formatLen+=10;
		}
		if (formatLen>10){
			format=format.substring(0,10);
		}
		
		String s=ctrlP+device+format;

		// All three branches move the same first controlAreaLength characters; an area longer than
		// 22 bytes receives only the 22 built characters.
		if (controlAreaLength<12){ //move ctrlP only
			controlArea.move(s.substring(0,controlAreaLength));
		}else if (controlAreaLength<22){ //move ctrlP and device only
			controlArea.move(s.substring(0,controlAreaLength)); 
		}else{ //move all
			controlArea.move(s);
		}

    }

	
	//gets the first allocated device that has its invite flag set
	private AS400TransactionDevice getFirstInvitedDevice() {
		try{
            Enumeration<Object[]> e=terminalDevices.elements();
			while (e.hasMoreElements()) {
                Object[] elems=e.nextElement();
                if (elems==null) continue;
                AS400TransactionDevice dedicatedDevice=(AS400TransactionDevice)elems[0];
                if (dedicatedDevice==null) continue;
				if (dedicatedDevice.getInvite()) return dedicatedDevice;
            }
        }catch(Exception ex){
	        //fall through
        }
        
        return null;
	}

    protected int readSubfileRecord(String programDeviceName, Variable indicators, String recordName, long relativeRecord, Variable record, int minbytes, boolean okModified) {
		if (programDeviceName==null || programDeviceName.trim().length()==0) programDeviceName=currentTerminal;
			
		//get first accepting device, if any
		AS400TransactionDevice device=getFirstInvitedDevice();
		if (device==null) device=getTerminalDevice(programDeviceName);
		if (device==null) {
			iostatus(9,'G');
			return -90;
		}
		// The caller's device name, not the invited device's name, becomes the current terminal.
		currentTerminal=programDeviceName;
		
		//get first eligible record to be read
		if (recordName==null || recordName.trim().length()==0) {
			// With no format given, the read uses the last format written to the device; if
			// nothing was written yet the read fails with status 9,'K'.
			recordName=device.getNameOfLastRecordWritten();
			if (recordName==null || recordName.trim().length()==0) {
				iostatus(9,'K');
				return -90;
			}
		}
		recordName=recordName.trim();
		
		// Indicators then share the record buffer, which matches the layout where indicator bytes
		// lead the field data.
		if (indicators==null) indicators=record; //use 'record' shared buffer (array) for indicators array
		DisplayRecordObject recordObject=file.allocateDisplayRecordObject(recordName);
		if (recordObject==null) {
			iostatus(9,'K');
			return -90;
		}

		//check for response indicators and get indicator data offset if any are present
		Vector<Integer> responseIndicators=recordObject.getResponseIndicators();
		// The record object is released at once because only its response indicator list is used;
		// the device reads using the record name.
		file.deallocateDisplayRecordObject(recordObject); //only the indicator list is needed
		
		// Indicators are numbered 1 to 99, so index 0 is never used as an indicator.
		boolean[] indicatorArray=new boolean[100];
		int indicatorDataOffset=0;
		// Without a separate indicator area, response indicators sit in front of the field data,
		// one byte each, so the field data starts after that many bytes; three response indicators
		// give an offset of 3.
		if (!fileObject.getUseSeparateIndicatorArea() && responseIndicators!=null) indicatorDataOffset=responseIndicators.size();

		byte[] recordData=null;
		int recordDataLen=0;
		if (record!=null) {
			recordDataLen=record.length();
			recordData=new byte[recordDataLen];
		}
		
		int rc=device.readSubfileRecord(file,recordName,indicatorArray,relativeRecord,recordData,indicatorDataOffset,recordDataLen,okModified);
		if (rc!=0){
	
			// Integer.MIN_VALUE from the device is a general failure; -0x7FFFFFFF means no record
			// was found and is reported as end of data (status 1,'2', return -10). Any other
			// non-zero code falls through and is treated as a successful read.
			if (rc==Integer.MIN_VALUE){
				iostatus(-90);
				warning("AS400TransactionFile.readSubfileRecord","miscellaneous error");
				return -90;
			
			}else if (rc==-0x7FFFFFFF) {
				iostatus(1,'2');
				return -10;
			
			}
		}
				
		//move back the field data
		if (record!=null) 
			record.fromByteArray(recordData);

		//set indicators array
		setIndicatorArray(indicators,indicatorArray,responseIndicators);

		//give lastSubfileRecordRead the actual read value
		setLastSubfileRecordRead(device.getLastSubfileRecordRead());
		
		if (record==null) return 0;
		return minbytes;
	}

    protected int readRecord(String programDeviceName, Variable indicators, String formatName, Variable record, int minbytes) {
		if (programDeviceName==null || programDeviceName.trim().length()==0) programDeviceName=currentTerminal;
			
		//get first accepting device, if any
		AS400TransactionDevice device=getFirstInvitedDevice();
		if (device==null) device=getTerminalDevice(programDeviceName);
		if (device==null) {
			iostatus(9,'G');
			return -90;
		}
		currentTerminal=programDeviceName;
		
		//get first eligible record to be read
		if (formatName==null || formatName.trim().length()==0) {
			formatName=device.getNameOfLastRecordWritten();
			if (formatName==null || formatName.trim().length()==0) {
				iostatus(9,'K');
				return -90;
			}
		}
		formatName=formatName.trim();
		
		if (indicators==null) indicators=record; //use 'record' shared buffer (array) for indicators array
		// Reading consumes the invite, so the next read without a new invite goes back to the
		// named device.
		device.setInvite(false);

		DisplayRecordObject dr=device.getActiveRecord(formatName);
		if (dr==null) {
			
			//not active yet -- check if INZRCD applies before erroring out on not found
			DisplayRecordObject recordObject=file.allocateDisplayRecordObject(formatName);
			if (recordObject==null) {
				iostatus(9,'K');
				return -90;
			}
			
			if (recordObject.getInitializeRecord()){
				file.deallocateDisplayRecordObject(recordObject);
				//simulate case where program did a 'write' to this record
				writeRecord(programDeviceName,null,formatName,-1,null,0,true /*internal*/);
				device.write();
				dr=device.getActiveRecord(formatName); //now should be there if no error
			}else{
				file.deallocateDisplayRecordObject(recordObject);
			}
			//end INZRCD support block			
			
			if (dr==null) {
				iostatus(9,'K');
				return -90;
			}		
		}
		Vector<Integer> responseIndicators=dr.getResponseIndicators();

		boolean[] indicatorArray=new boolean[100];
		int indicatorDataOffset=0;
		if (!fileObject.getUseSeparateIndicatorArea() && responseIndicators!=null) indicatorDataOffset=responseIndicators.size();

		byte[] recordData=null;
		int recordDataLen=0;
		if (record!=null) {
			recordDataLen=record.length();
			recordData=new byte[recordDataLen];
		}
		
		//call the readRecord for the deviceName specified
		int rc=device.readRecord(file,formatName,indicatorArray,recordData,indicatorDataOffset,recordDataLen);
		if (rc!=0){
			iostatus(-90);
			return -90;
		}
		
		//get the status of the key pressed
		String stat=device.getKeyPressedString();
				
		//move back the field data
		if (record!=null) 
			record.fromByteArray(recordData);

		//set indicators array
		setIndicatorArray(indicators,indicatorArray,responseIndicators);
				
		// The control area gets the key pressed, the device name and the format, in that order.
		updateControlArea(stat,currentTerminal,formatName);
		
		if (record==null) return 0; 
		return minbytes;
	}

    protected int writeSubfileRecord(String programDeviceName, Variable indicatorsOrOptions, String recordName, long relativeRecord, Variable record, int minbytes) {
		if (programDeviceName==null || programDeviceName.trim().length()==0) programDeviceName=currentTerminal;
			
		//get the named device
		AS400TransactionDevice device=getTerminalDevice(programDeviceName);
		if (device==null) {
			iostatus(9,'G');
			return -90;
		}
		currentTerminal=programDeviceName;
		
		//get first eligible record to be written
		if (recordName==null || recordName.trim().length()==0) {
			recordName=file.getFirstRecordsFormatName();
			if (recordName==null) {
				iostatus(9,'K');
				return -90;
			}
		}
		recordName=recordName.trim();

		//do get on first record and if not found error out
		DisplayRecordObject recordObject=file.allocateDisplayRecordObject(recordName);
		if (recordObject==null) {
			iostatus(9,'K');
			return -90;
		}
		
		boolean[] indicatorArray=null;
		int indicatorDataOffset=0;
		
		// With no indicator variable, the option indicators are read from the front of the record
		// data.
		if (indicatorsOrOptions==null) indicatorsOrOptions=record; //use subsequent field data for option indicators
		
		//get option indicators
		Vector<Integer> optionIndicators=recordObject.getOptionIndicators();
		indicatorArray=getIndicatorArray(indicatorsOrOptions,optionIndicators);
		if (!fileObject.getUseSeparateIndicatorArea() && optionIndicators!=null)
			indicatorDataOffset=optionIndicators.size();
		
		byte[] recordData=null;
		if (record!=null) {
			recordData=record.toByteArray();
		}
		
		//get the control record that follows the subfile record
		DisplayRecordObject controlRecord=null;
		// The control record is the format that follows the subfile record format in the DDS file;
		// without one the write fails.
		controlRecord=file.allocateDisplayRecordObjectAfter(recordName);
		if (controlRecord==null) {
			iostatus(-90);
			return -90;
		}
		
		//do the write
		int rc=device.writeSubfileRecord(file,recordObject,controlRecord,indicatorArray,relativeRecord,recordData,indicatorDataOffset,minbytes);
		file.deallocateDisplayRecordObject(controlRecord);

		file.deallocateDisplayRecordObject(recordObject); //do deallocate
		
		if (rc!=0){
	
			if (rc==Integer.MIN_VALUE){
				iostatus(-90);
				warning("AS400TransactionFile.writeSubfileRecord","miscellaneous error");
				return -90;
			
			}else if (rc==1){
				iostatus(0,'M');
				return 0;
			
			}else if (rc==2) {
				iostatus(2,'4');
				warning("AS400TransactionFile.writeSubfileRecord","write beyond boundary");
				return -24;
			
			}else if (rc==-0x7FFFFFFD) {
				iostatus(2,'2');
				warning("AS400TransactionFile.writeSubfileRecord","write duplicate key");
				return -22;
			}
		}
		
		return 0;
		
	}

    protected int writeRecord(String programDeviceName, Variable indicators, String recordName, int linenumber, Variable record, int minbytes) {
		return writeRecord(programDeviceName,indicators,recordName,linenumber,record,minbytes,false /*external*/);
	}
	
    private int writeRecord(String programDeviceName, Variable indicatorsOrOptions, String recordName, int linenumber, Variable record, int minbytes, boolean internal) {
		if (programDeviceName==null || programDeviceName.trim().length()==0) programDeviceName=currentTerminal;
			
		//get the named device
		AS400TransactionDevice device=getTerminalDevice(programDeviceName);
		if (device==null) {
			iostatus(9,'G');
			return -90;
		}
		currentTerminal=programDeviceName;
		
		//get first eligible record to be written
		if (recordName==null || recordName.trim().length()==0) {
			recordName=file.getFirstRecordsFormatName();
			if (recordName==null) {
				iostatus(9,'K');
				return -90;
			}
		}
		//write out format specified buffer
		recordName=recordName.trim();

		//do get on first record and if not found error out
		DisplayRecordObject recordObject=file.allocateDisplayRecordObject(recordName);
		if (recordObject==null) {
			iostatus(9,'K');
			return -90;
		}

		boolean[] indicatorArray=null;
		int indicatorDataOffset=0;
		
		if (!internal){
		
			if (indicatorsOrOptions==null) indicatorsOrOptions=record; //use subsequent field data for option indicators
		
			//get option indicators
			Vector<Integer> optionIndicators=recordObject.getOptionIndicators();
			indicatorArray=getIndicatorArray(indicatorsOrOptions,optionIndicators);
			if (!fileObject.getUseSeparateIndicatorArea() && optionIndicators!=null)
				indicatorDataOffset=optionIndicators.size();
		
		}else{
			//create internal static array of "true" indicators
			indicatorArray=new boolean[100];
			for (int i=0;i<100;i++) indicatorArray[i]=true;
		}
		
		byte[] recordData=null;
		if (record!=null) {
			recordData=record.toByteArray();
		}
	
		//do the write operation
		int rc=device.writeRecord(file,recordObject,indicatorArray,linenumber,recordData,indicatorDataOffset,minbytes);
		
		file.deallocateDisplayRecordObject(recordObject); //do deallocate
		
		if (rc!=0){
	
			if (rc==Integer.MIN_VALUE){
				iostatus(-90);
				warning("AS400TransactionFile.writeRecord","miscellaneous error");
				return -90;
			
			}

		}
				
		return 0;
		
	}

    protected int rewriteSubfileRecord(String programDeviceName, Variable indicatorsOrOptions, String recordName, long relativeRecordId, Variable record, int minbytes) {
		if (programDeviceName==null || programDeviceName.trim().length()==0) programDeviceName=currentTerminal;
			
		//get the named device
		AS400TransactionDevice device=getTerminalDevice(programDeviceName);
		if (device==null) {
			iostatus(9,'G');
			return -90;
		}
		currentTerminal=programDeviceName;
		
		//get first eligible record to be written
		if (recordName==null || recordName.trim().length()==0) {
			recordName=file.getFirstRecordsFormatName();
			if (recordName==null) {
				iostatus(9,'K');
				return -90;
			}
		}
		//write out format specified buffer
		recordName=recordName.trim();

		//do get on first record and if not found error out
		DisplayRecordObject recordObject=file.allocateDisplayRecordObject(recordName);
		if (recordObject==null) {
			iostatus(9,'K');
			return -90;
		}
		
		boolean[] indicatorArray=null;
		int indicatorDataOffset=0;
		
		if (indicatorsOrOptions==null) indicatorsOrOptions=record; //use subsequent field data for option indicators
		
		//get option indicators
		Vector<Integer> optionIndicators=recordObject.getOptionIndicators();
		indicatorArray=getIndicatorArray(indicatorsOrOptions,optionIndicators);
		if (!fileObject.getUseSeparateIndicatorArea() && optionIndicators!=null)
			indicatorDataOffset=optionIndicators.size();
		
		byte[] recordData=null;
		if (record!=null) {
			recordData=record.toByteArray();
		}
		
		//do the write
		int rc=device.rewriteSubfileRecord(file,recordObject,indicatorArray,relativeRecordId,recordData,indicatorDataOffset,minbytes);
		file.deallocateDisplayRecordObject(recordObject); //deallocate
		
		if (rc!=0){
	
			if (rc==Integer.MIN_VALUE){
				iostatus(-90);
				warning("AS400TransactionFile.rewriteRecord","miscellaneous error");
				return -90;
			
			}else if (rc==-0x7FFFFFFC) { //missing or invalid key
				iostatus(2,'1');
				warning("AS400TransactionFile.rewriteRecord","invalid key, random record missing");
				return -23;
			
			}
		}
		
		return 0;
		
	}

	//not supported
    protected int rewriteRecord(String programDeviceName, Variable indicators, String recordName, Variable record, int minbytes) {
		return -30;
	}
	
	//gets rewrite status of current record
    protected int getCurrentRecordStatus() {
		AS400TransactionDevice device=getFirstInvitedDevice();
		if (device==null) device=getTerminalDevice(currentTerminal);
		// 2 is returned whenever no device is found or the last record read is still active; 0
		// only when it is no longer active.
		if (device==null) return 2;
		
		if (!device.getLastRecordReadActive()) return 0;
			
		return 2;
    }
	
	//return true iff write has a strict "key_non_present" error condition requiring a read before write
    protected boolean writeRequiresKeyNotPresent() {
		return false;
	}
	//return whether or not the current record has been modified since it was read
    protected boolean isCurrentRecordModified() {
		AS400TransactionDevice device=getFirstInvitedDevice();
		if (device==null) device=getTerminalDevice(currentTerminal);
		if (device==null) return false;
		return device.getLastRecordReadChanged();
	}
	
	//support methods
	private boolean[] getIndicatorArray(Variable indicators,Vector<Integer> optionIndicators){
	    boolean[] ret=new boolean[100];
		if (indicators==null) return ret;
		
		//get indicators array for transactionDevice
		if (fileObject.getUseSeparateIndicatorArea()){
			//load indicators from separate indicator area
			
			Variable indicatorDataParent=indicators.getParent();
			// The parent is flushed when there is one, so the indicator area's memory is current
			// before it is read.
			if (indicatorDataParent==null) indicatorDataParent=indicators;
			indicatorDataParent.flushToMemory();
			// The separate area holds up to 99 one-character flags: character i is indicator i+1,
			// and only '1' turns it on. An area of 120 bytes still maps only indicators 1 to 99.
			int length=indicators.length()*indicators.occurs();
			if (length>99) length=99;
			for (int i=0;i<length;i++){
				char ch=indicators.getChar(i);
				boolean isNum=Character.isDigit(ch);
				if (isNum && ch=='1'){
					ret[i+1]=true; //position 0 holds indicator 1
				}
			}
	    }else{
			//load indicators from field data
			
			if (optionIndicators==null) return ret;
			indicators.flushToMemory(); //get indicators as bytes in memory
			for (int i=0;i<optionIndicators.size();i++){
			    int indInt=0;
			    try{
			        indInt=optionIndicators.elementAt(i).intValue();
			    }catch(Exception e){
				    //fall through
			    }
			    // Character i of the field data holds option indicator number i from the list;
			    // numbers outside 1 to 99 or unreadable entries are skipped.
			    if (indInt>0 && indInt<100){
			        char ch=indicators.getChar(i);
			        if (ch=='1') ret[indInt]=true;
		    	}
		    }
	    }
	    return ret;
	}

	private void setIndicatorArray(Variable indicators,boolean[] indicatorsArray,Vector<Integer> optionIndicators){
		if (indicatorsArray==null || indicators==null) return;
		
		//set indicators array back from transactionDevice
		if (fileObject.getUseSeparateIndicatorArea()){
			//store indicators to separate indicator area
			
			Variable indicatorDataParent=indicators.getParent();
			if (indicatorDataParent==null) indicatorDataParent=indicators;
			indicatorDataParent.flushToMemory();
			int length=indicators.length()*indicators.occurs();
			if (length>99) length=99;
			// Writing back overwrites every position in the separate area with '1' or '0',
			// including indicators the read did not return.
			for (int i=0;i<length;i++){
				indicators.setChar(i,(indicatorsArray[i+1])?'1':'0'); //position 0 holds indicator 1
			}
	    }else{
			//store indicators in the field data area
			
			if (optionIndicators==null) return;
			indicators.flushToMemory(); //get indicators as bytes in memory
			for (int i=0;i<optionIndicators.size();i++){
			    int indInt=0;
			    try{
			        indInt=optionIndicators.elementAt(i).intValue();
			    }catch(Exception e){
				    //fall through
			    }
			    // Only the indicator positions listed for the format are written back; other bytes
			    // of the field data stay as they were.
			    if (indInt>0 && indInt<100){
			        char ch=(indicatorsArray[indInt])?'1':'0';
			        indicators.setChar(i,ch);
		    	}
		    }
	    }
	    return;
	}
	
   /**
    * Creates a ScreenHandler instance with the specified title text and default colors.
    */
	private ScreenHandler createScreenHandler(String title,int fgcolor,int bgcolor){

		ScreenHandler term=IO.current().getScreenHandler(title);
		
		term.setDefaultColors(fgcolor,bgcolor);

		//paint default colors on frame
		Color cForeground=ScreenProperty.getColorObject(fgcolor);
		Color cBackground=ScreenProperty.getColorObject(bgcolor);
		Container pfw=term.getPanelForWindow();
		if (pfw!=null) {
			pfw.setForeground(cForeground);
			pfw.setBackground(cBackground);
		}

		// The program is told not to exit when the screen is finished.
		Shutdown.exitWhenFinished(false);
		return term;
	}
}
