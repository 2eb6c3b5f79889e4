/*
 * Holds the color manager and partition scanner used by an EPLI editor, and builds the fast
 * document partitioner from them. The static helpers turn whitespace-separated keyword strings
 * from plugin resources or a preference store into arrays, optionally upper-cased and sorted, and
 * join arrays back into such strings. The color manager is created by the field initializer before
 * the constructor body runs, so the constructor's scanner receives it. After dispose it is null.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.parser.EPLIFastPartitionScanner;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;

/**
 * This collects together the tools for the text aspect of the application. For example,
 * it houses the key to running the fast partitioner, and the determination of what
 * keywords to use for special processing.
 */
public class EPLITextTools
{
	private EPLIFastPartitionScanner fPartitionScanner;
	private IColorManager myColorManager = new EPLIColorManager();

	/**
	 * Constructor for setting these things up.
	 */
	public EPLITextTools() 
	{
        
        resetPartitionScanners();
	}

	public void dispose() 
	{
		// Releases the manager's colors and drops it, so getColorManager and any later
		// resetPartitionScanners call see null.
		myColorManager.dispose();
        myColorManager = null;
	}

	public IColorManager getColorManager() 
	{
		return myColorManager;
	}

    public void resetPartitionScanners()
    {
		// Replaces the scanner; a partitioner made earlier keeps the scanner it was given, and
		// only later createDocumentPartitioner calls use the new one.
		fPartitionScanner= new EPLIFastPartitionScanner(myColorManager);
    }

	public IPartitionTokenScanner getPartitionScanner() 
    {
		return fPartitionScanner;
	}
	
	/*
	 * Use us when you want to make a document partitioner.
	 */
	public IDocumentPartitioner createDocumentPartitioner()
	{
        // Note that these values are passed out, but the actual coloration of them is done
        // through the presentation reconciler
        String[] types = new String[] { 
            	IDocument.DEFAULT_CONTENT_TYPE,
            	"__epli_single_line_comment",
            	"__epli_multi_line_comment",
				"__epli_string",
				"__epli_dbl_quote_string",
				"__epli_compiler_options",
				"__epli_exec_cics"
            };
		// Each call makes a new partitioner around the current scanner, so partitioners made
		// between resets share one scanner instance.
		return new FastPartitioner(getPartitionScanner(), types);

	}
    
    /*
     * Sorts the given array in place (bubble sort). Used when we need to 
     * load up keywords from Properties files.
     */
    public static final String[] sort(String[] source) 
    {
        if(source == null)
            return null;
        
        int length = source.length;
        String[] maxs = null;
        String max = null;
        // Each outer pass carries the largest remaining string to index j, so after that pass
        // source[j] is final. Example: {"c","a","b"}: pass j=2 gives {"a","c","b"}, then
        // {"a","b","c"}; pass j=1 swaps nothing. compareTo is case-sensitive, so "Z" sorts before
        // "a".
        for(int j = length - 1; j >= 0; j--) 
        {
            for(int i = 0; i < j; i++) 
            {
                String str1, str2;
                str1 = source[i];
                str2 = source[i+1];
                if(str1.compareTo(str2) > 0) 
                {
                    source[i] = str2;
                    source[i+1] = str1;
                }
            }
        }
        // The same array object that was passed in is returned.
        return source;
    }
 
 
    public static String[] getStringArrayFromResource(String name, boolean doSort, boolean toUpperCase) 
    {
        // A null resource string is returned as null.
        String str = EPLIPlugin.getResourceString(name);
        if(str == null)
            return null;
        
        return getStringArrayFromPreference(str, doSort, toUpperCase);
    }
    
    
    public static String[] getStringArrayFromPreferenceStore(IPreferenceStore pStore, String name, boolean doSort, boolean toUpperCase) 
    {
        // An absent key usually reads as an empty string, which getStringArrayFromPreference turns
        // into null rather than an empty array.
        String str = pStore.getString(name);
        if(str == null)
            return null;
        
        return getStringArrayFromPreference(str, doSort, toUpperCase);
    }
    
  
    private static String[] getStringArrayFromPreference(String str, boolean doSort, boolean toUpperCase) 
    {
        String[] strs;
    
        if(str == null)
            return null;
        
        Vector v = new Vector();
        // The default delimiters split on spaces, tabs and line breaks, and runs of them yield no
        // empty tokens. Example: "do  End\tloop" with toUpperCase and doSort gives
        // {"DO","END","LOOP"}.
        StringTokenizer tokenizer = new StringTokenizer(str);
        while(tokenizer.hasMoreTokens()) 
        {
            String currToken = tokenizer.nextToken();
            // Upper-casing comes before sorting, so the order is that of the upper-cased forms; it
            // uses the default locale.
            if(toUpperCase)
                currToken = currToken.toUpperCase();
            v.addElement(currToken);
        }
        int size = v.size();
        // A string with no tokens, empty or blank, gives null rather than an empty array.
        if(size == 0)
            return null;
        
        strs = new String[size];
        v.copyInto(strs);
        
        if(doSort)
            strs = sort(strs);     
   
        return strs;
    }    

    public static String[] getDefaultKeywordsFromPreferenceStore(IPreferenceStore pStore, String constant)
    {
        // Reads the store's default value, not the current one; the keywords are always
        // upper-cased and sorted.
        String str = pStore.getDefaultString(constant);
        if(str == null)
            return null;
        
        return getStringArrayFromPreference(str, true, true);                
    }

    public static String[] getKeywordsFromPreferenceStore(IPreferenceStore pStore, String constant)
    {
        // Same as getDefaultKeywordsFromPreferenceStore, but for the value currently stored.
        String str = pStore.getString(constant);
        if(str == null)
            return null;
        
        return getStringArrayFromPreference(str, true, true);                
    }
    
    public static void setKeywordsToPreferenceStore(IPreferenceStore pStore, String constant, String[] values)
    {
        // A null or empty array stores an empty string, which reads back through
        // getKeywordsFromPreferenceStore as null.
        if((values == null) || (values.length == 0))
        {
            pStore.setValue(constant, "");
        } else
        {
            int len = values.length;
            String currentKeywords = values[0];
            if(currentKeywords == null)
                currentKeywords = "";
            // Values are joined with single spaces and a null element becomes empty, so {"DO",
            // null, "END"} stores "DO  END", which reads back as {"DO","END"}. A value containing
            // spaces reads back as several keywords.
            for(int i = 1; i < len; i++)
            {
                String value = values[i];
                if(value == null)
                    value = "";
                currentKeywords += " " + value; 
            }
            
            pStore.setValue(constant, currentKeywords);
        }
    }
}
