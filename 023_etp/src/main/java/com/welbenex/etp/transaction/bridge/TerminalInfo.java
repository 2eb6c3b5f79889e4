/*
 * Reports fixed terminal characteristics for ASSIGN and INQUIRE TERMINAL. Apart from the user
 * area, no method changes any field, so each getter returns its field's initial value. The screen
 * sizes, extended colour and highlight, 3270 and extended data stream, and erase/write alternate
 * are set, and the national language is 'E'. Every other number, flag and string is 0, false or
 * null.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Description of a terminal, as ASSIGN and INQUIRE TERMINAL report it: a 3270 model 2 with
 * extended data stream (24 x 80, colour and highlighting) unless set otherwise.
 */
public class TerminalInfo
{
	/**
	 * The current, default and alternate screens are all 24 rows by 80 columns.
	 */
	private int alternateScreenHeight = 24;
	private int alternateScreenWidth = 80;
	private int defaultScreenHeight = 24;
	private int defaultScreenWidth = 80;
	private int delimiter;
	private int gCHARS;
	private int gCODES;
	/**
	 * These report zero for the most recent map's position and size; there is no setter to record
	 * a map.
	 */
	private int mostRecentMapColumn;
	private int mostRecentMapHeight;
	private int mostRecentMapLine;
	private int mostRecentMapWidth;
	/**
	 * The tab, overflow, station and teller values read 0.
	 */
	private int numberOfTabs;
	private int overflowDestinationCount;
	private int overflowLDCNumber;
	private int overflowPageNumber;
	/**
	 * screenHeight and screenWidth hold the current size, which equals the default size of 24 by
	 * 80.
	 */
	private int screenHeight = 24;
	private int screenWidth = 80;
	private int stationId;
	private int tellerId;
	/**
	 * Feature flags with no initializer read false.
	 */
	private boolean hasAPLKeyboardFeature;
	private boolean hasAPLTextFeature;
	private boolean hasBackgroundTransparencyCapability;
	/**
	 * Colour and highlighting default to true, matching the extended data stream flags set below.
	 */
	private boolean hasExtendedColorCapability = true;
	private boolean hasExtendedHilightCapability = true;
	private boolean hasFieldOutlineCapability;
	private boolean hasGoodMorningMessageIndicator;
	private boolean hasProgrammedSymbolsCapability;
	private boolean hasSOSICapability;
	private boolean hasValidationCapability;
	/**
	 * The 3270, extended data stream and erase/write alternate flags start true, while the SCS
	 * flag starts false, so the terminal reads as a 3270 device.
	 */
	private boolean is3270DataStreamDevice = true;
	private boolean is3270ExtendedDataStreamSupported = true;
	private boolean isEraseWriteAlternativeSupported = true;
	private boolean isKatakanaSupported;
	private boolean isMSRControlSupported;
	private boolean isPartitionsSupported;
	private boolean isSCSDataStreamDevice;
	private boolean isTerminalUnattended;
	private boolean isTextKeyboardSupported;
	private boolean isTextPrintSupported;
	/**
	 * The partition, language, net name and signal fields are null, and callers must allow for
	 * that.
	 */
	private String currentPartitionSet;
	private String languageInUse;
	private String mostRecentInputPartition;
	private String netName;
	private String overflowLDCMnemonic;
	private String overflowPartitionPage;
	private String signalData;
	/**
	 * 'E' is the only national language value, and it has no setter.
	 */
	private char nationalLanguageInUse = 'E';
	/**
	 * The terminal user area is null until setTCTUA is called, and is shared by reference with the
	 * caller.
	 */
	private byte[] tctua;

	/**
	 * Plain getters; each reads one field and has no side effect.
	 */
	public int getAlternateScreenHeight() { return alternateScreenHeight; }

	public int getAlternateScreenWidth() { return alternateScreenWidth; }

	public int getDefaultScreenHeight() { return defaultScreenHeight; }

	public int getDefaultScreenWidth() { return defaultScreenWidth; }

	public int getDelimiter() { return delimiter; }

	public int getGCHARS() { return gCHARS; }

	public int getGCODES() { return gCODES; }

	public int getMostRecentMapColumn() { return mostRecentMapColumn; }

	public int getMostRecentMapHeight() { return mostRecentMapHeight; }

	public int getMostRecentMapLine() { return mostRecentMapLine; }

	public int getMostRecentMapWidth() { return mostRecentMapWidth; }

	public int getNumberOfTabs() { return numberOfTabs; }

	public int getOverflowDestinationCount() { return overflowDestinationCount; }

	public int getOverflowLDCNumber() { return overflowLDCNumber; }

	public int getOverflowPageNumber() { return overflowPageNumber; }

	public int getScreenHeight() { return screenHeight; }

	public int getScreenWidth() { return screenWidth; }

	public int getStationId() { return stationId; }

	public int getTellerId() { return tellerId; }

	public boolean hasAPLKeyboardFeature() { return hasAPLKeyboardFeature; }

	public boolean hasAPLTextFeature() { return hasAPLTextFeature; }

	public boolean hasBackgroundTransparencyCapability() { return hasBackgroundTransparencyCapability; }

	public boolean hasExtendedColorCapability() { return hasExtendedColorCapability; }

	public boolean hasExtendedHilightCapability() { return hasExtendedHilightCapability; }

	public boolean hasFieldOutlineCapability() { return hasFieldOutlineCapability; }

	public boolean hasGoodMorningMessageIndicator() { return hasGoodMorningMessageIndicator; }

	public boolean hasProgrammedSymbolsCapability() { return hasProgrammedSymbolsCapability; }

	public boolean hasSOSICapability() { return hasSOSICapability; }

	public boolean hasValidationCapability() { return hasValidationCapability; }

	public boolean is3270DataStreamDevice() { return is3270DataStreamDevice; }

	public boolean is3270ExtendedDataStreamSupported() { return is3270ExtendedDataStreamSupported; }

	public boolean isEraseWriteAlternativeSupported() { return isEraseWriteAlternativeSupported; }

	public boolean isKatakanaSupported() { return isKatakanaSupported; }

	public boolean isMSRControlSupported() { return isMSRControlSupported; }

	public boolean isPartitionsSupported() { return isPartitionsSupported; }

	public boolean isSCSDataStreamDevice() { return isSCSDataStreamDevice; }

	public boolean isTerminalUnattended() { return isTerminalUnattended; }

	public boolean isTextKeyboardSupported() { return isTextKeyboardSupported; }

	public boolean isTextPrintSupported() { return isTextPrintSupported; }

	public String getCurrentPartitionSet() { return currentPartitionSet; }

	public String getLanguageInUse() { return languageInUse; }

	public String getMostRecentInputPartition() { return mostRecentInputPartition; }

	public String getNetName() { return netName; }

	public String getOverflowLDCMnemonic() { return overflowLDCMnemonic; }

	public String getOverflowPartitionPage() { return overflowPartitionPage; }

	public String getSignalData() { return signalData; }

	public char getNationalLanguageInUse() { return nationalLanguageInUse; }

	/** The operator id: the one the security manager has for the user, else the default. */
	public String getOperatorId(String fromSecurity, String defaultOperatorId)
	{
		// Reads no field: getOperatorId(null, "OP1") returns "OP1", and a non-null first argument
		// is returned whatever the default.
		return fromSecurity != null ? fromSecurity : defaultOperatorId;
	}

	/**
	 * Returns the stored array itself, so a caller's writes change this terminal's user area.
	 */
	public byte[] getTCTUA() { return tctua; }

	/**
	 * Stores the reference as passed, null included, with no copy or length check.
	 */
	public void setTCTUA(byte[] tctua) { this.tctua = tctua; }
}
