package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.text.CobolColorManager;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;

public class CobolTextTools  {

	private FastCobolPartitionScanner fPartitionScanner;
	
	private IColorManager myColorManager;

	public CobolTextTools() {
		myColorManager = new CobolColorManager();
		resetPartitionScanners();
	}

    public void dispose() {
		myColorManager.dispose();
		myColorManager = null;
	}

	public IColorManager getColorManager() {
		return myColorManager;
	}
	
    public void resetPartitionScanners() {
	    fPartitionScanner = new FastCobolPartitionScanner();
    }

   public void setDocFormat(int fmt) {
	   fPartitionScanner.setFormatInfo(fmt);
   }
	
	/**
	 * Returns the scanner which partitions Cobol documents.
	 */
	public IPartitionTokenScanner getPartitionScanner() {
		return fPartitionScanner;
	}
    
   /**
	 * Creates a document partitioner for Cobol documents.
	 * The partitioner  splits the document
	 * into areas to be handled by different scanners. 
	 * 
	 * @return the newly created document partitioner
     */
	 public IDocumentPartitioner createDocumentPartitioner() {
		String[] types = new String[] { 
				    "__cobol_multi_line_comment",
				    "__cobol_single_line_comment",
				    "__cobol_id_division",
				    "__cobol_env_division",
				    "__cobol_env_division_section",
				    "__cobol_data_division",
				    "__cobol_data_division_section",
				    "__cobol_data_division_group",
				    "__cobol_proc_division",
				    "__cobol_proc_division_section",
				    "__cobol_proc_division_paragraph",
				    "__cobol_string",
				    "__cobol_string",
				    "__cobol_ignore_area",
		   };
		return new FastPartitioner(getPartitionScanner(), types);
	}

	/*
	 * Bubble sort strings
	 */	
	public static final String[] sort(String strings[]) {	
		if (strings == null) return null;
	    
	    for (int i = strings.length-1; i >= 0; i--) {
	    	for (int j=0; j < i; j++) {
	    		String s1 = strings[j];
	    		String s2 = strings[j+1];
	    		if (s1.compareTo(s2) > 0) {
	    			strings[j] = s2;
	    			strings[j+1] = s1;
	    		}
	    		
	    	}
    	}
		return strings;
	}
    
	public String[] getStringArrayFromResource(String pref, boolean sortKeys, boolean uppercase) {
		String preferenceStr = CobolPlugin.getResourceString(pref);
		if (preferenceStr == null) return null;
		return getStringArrayFromPreference(preferenceStr, sortKeys, uppercase);
	}
	
	public String[] getStringArrayFromPreferenceStore(IPreferenceStore store,  String pref, boolean sortKeys, boolean uppercase) {
		String preferenceStr = store.getString(pref);
		if (preferenceStr == null) return null;
		return getStringArrayFromPreference(preferenceStr, sortKeys, uppercase);
	}
	
	private String[] getStringArrayFromPreference(String preferenceStr, boolean sortKeys, boolean uppercase) {
		if (preferenceStr == null) return null;
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(preferenceStr);
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			if (uppercase) key = key.toUpperCase();
			v.addElement(key);
		}
		int count = v.size();
		if (count == 0) return null;
		String tempkeys[] = new String[count];
		v.copyInto(tempkeys);
		if (sortKeys)
		 	tempkeys = sort(tempkeys);
		return tempkeys;
	}
	
	public String[] getDefaultKeywordsFromPreferenceStore(IPreferenceStore store, String pref) {
		String preferenceStr = store.getDefaultString(pref);
		if (preferenceStr == null) return null;
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(preferenceStr);
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			key = key.toUpperCase();
			v.addElement(key);
		}
		int count = v.size();
		if (count == 0) return null;
		String tempkeys[] = new String[count];
		v.copyInto(tempkeys);
		tempkeys = sort(tempkeys);
		return tempkeys;
	}

	public String[] getKeywordsFromPreferenceStore(IPreferenceStore store, String pref) {
		String preferenceStr = store.getString(pref);
		if (preferenceStr == null) return null;
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(preferenceStr);
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			key = key.toUpperCase();
			v.addElement(key);
		}
		int count = v.size();
		if (count == 0) return null;
		String tempkeys[] = new String[count];
		v.copyInto(tempkeys);
		tempkeys = sort(tempkeys);
		return tempkeys;
	}
	
	public void setKeywordsToPreferenceStore(IPreferenceStore store, String pref,  String keywords[]) {
		if ((keywords == null) || (keywords.length == 0)) {
			store.setValue(pref,"");
			return;
		}
		String preferenceStr;
		int size = keywords.length;
		preferenceStr = keywords[0];
		if (preferenceStr == null) preferenceStr = "";
		for (int x=1; x < size ; x++) {
			String temp = keywords[x];
			if (temp == null) temp =  "";
			preferenceStr = preferenceStr + " " + temp;
		}
		store.setValue(pref,preferenceStr);
		return;
	}

    public int getDefaultTabWidth() {
    	return 8;
    }

	public char getTabChar() {
		return '\u0009';
	}
}
