/*
 * Configures the EPLI source viewer: it lists the partition content types, gives each one a
 * damager/repairer pair inside a cached presentation reconciler, and builds a new model reconciler
 * bound to the editor on each request. Colors come from the color manager of the EPLITextTools
 * instance passed in. Default-type text is scanned by one static keyword scanner that every
 * configuration shares. resetCodeScanner and resetReconciler clear these caches so the next
 * getPresentationReconciler call rebuilds them. Resetting only the reconciler reuses the existing
 * scanner and its rules.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.parser.EPLICodeScanner;
import com.welbenex.epli.parser.EPLIReconcilingStrategy;
import com.welbenex.epli.parser.NonRuleBasedDamagerRepairer;
import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.utils.HTMLTextPresenter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;

public class EPLISourceViewerConfiguration extends SourceViewerConfiguration
{
	/**
	 * Fallback tab width, used when the viewer is null or reading its widget throws.
	 */
	private int defaultTabWidth = 8;
	private char tabChar = '\t';
	
	/**
	 * Cached presentation reconciler, built by the first getPresentationReconciler call and reused
	 * until resetReconciler sets it to null.
	 */
	private PresentationReconciler reconciler;
	/**
	 * Static, so every configuration and editor shares one scanner; getCodeScanner creates it
	 * lazily and resetCodeScanner drops it.
	 */
	private static EPLICodeScanner codeScanner;

    EPLITextTools _epliTextTools;    
    EPLIEditor _epliEditor;
	
	public EPLISourceViewerConfiguration(EPLITextTools epliTextTools, EPLIEditor epliEditor)
	{
		super();
		_epliTextTools = epliTextTools;
		_epliEditor = epliEditor;
	}

	public IColorManager getColorManager()
	{
		return _epliTextTools.getColorManager();
	}
	
	public void resetCodeScanner()
	{
		// The old scanner's rules are cleared before it is dropped; the null field makes the next
		// getCodeScanner build a new EPLICodeScanner from the current color manager.
		if (codeScanner != null)
    		codeScanner.resetRules();
		
		codeScanner = null;
	}
	
	public RuleBasedScanner getCodeScanner()
	{		
    	if (codeScanner == null)
			codeScanner = new EPLICodeScanner(getColorManager());
    			
		return codeScanner;
	}
	
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer)
    {
        return new EPLIAnnotationHover();
    }		
	
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        // These names must match the partition types the document partitioner produces and the
        // keys passed to setDamager and setRepairer in getPresentationReconciler.
        return new String[] {
            	IDocument.DEFAULT_CONTENT_TYPE,
            	"__epli_single_line_comment",
            	"__epli_multi_line_comment",
				"__epli_string",
				"__epli_dbl_quote_string",
				"__epli_compiler_options"
            };
    }

	public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType)
    {
        return "|";
    }

	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType)
	{
		// The tab comes first because the viewer uses the first prefix when shifting text right.
		return new String[] { "\t", "    ", "" };
	}
	
	public void resetReconciler()
	{
		// Only the presentation reconciler is cached here; the code scanner stays unless
		// resetCodeScanner is also called.
		reconciler = null;
	}
		
	@SuppressWarnings("deprecation")
	public IReconciler getReconciler(ISourceViewer sourceViewer)
	{
		// A new strategy and reconciler are made on every call, each tied to this configuration's
		// editor.
		EPLIReconcilingStrategy strategy = new EPLIReconcilingStrategy();
		strategy.setEditor(_epliEditor);
			
		// This local shadows the field of the same name, so the cached presentation reconciler is
		// left untouched; the true argument and setIsIncrementalReconciler both ask for
		// incremental reconciling.
		MonoReconciler reconciler = new MonoReconciler(strategy, true);
				
		reconciler.setIsIncrementalReconciler(true);		
			
		return reconciler;
	}
	
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
	{
		if(reconciler != null)
			return reconciler;
		
		IColorManager colorManager = getColorManager();
		RuleBasedScanner codeScanner = getCodeScanner();
		
		// The default token gives the epli_default color to default-type text that no rule
		// matches; it is set again on every rebuild, including on the shared static scanner.
		codeScanner.setDefaultReturnToken(
			new Token(
				new TextAttribute( 
					colorManager.getColor("epli_default"))));

        reconciler = new PresentationReconciler();
        
		IPreferenceStore preferenceStore = null;
        // If the plugin or its store cannot be reached, the exception is swallowed and
        // highlighting stays enabled.
        try
        {
        	preferenceStore = EPLIPlugin.getDefault().getPreferenceStore();
        } catch (Exception ex)
        {
        	preferenceStore = null;
        }
		
		boolean highlightingEnabled = true;
		if(preferenceStore != null)
			highlightingEnabled = preferenceStore.getBoolean("EPLIEditorPreferencePage.highlighting_enabled");
		
        // With highlighting off, every partition type set up here falls back to epli_default. A
        // SingleTokenScanner has no rules, so the whole damaged region gets one attribute.
        DefaultDamagerRepairer ddr = new DefaultDamagerRepairer(
            new SingleTokenScanner(
                    new TextAttribute( 
                        colorManager.getColor( highlightingEnabled ? "epli_sl_comment" : "epli_default"))));
            
        reconciler.setDamager(ddr, "__epli_single_line_comment"); 
        reconciler.setRepairer(ddr, "__epli_single_line_comment");

		// Multi-line comments and compiler options are repaired with NonRuleBasedDamagerRepairer
		// rather than a token scanner; the variable is reused for both.
		NonRuleBasedDamagerRepairer ndr = new NonRuleBasedDamagerRepairer(
            new TextAttribute( 
                colorManager.getColor( highlightingEnabled ?"epli_ml_comment" : "epli_default")));
 
		reconciler.setDamager(ndr, "__epli_multi_line_comment");
		reconciler.setRepairer(ndr, "__epli_multi_line_comment");		
		
		ndr = new NonRuleBasedDamagerRepairer(
            new TextAttribute(
            	colorManager.getColor(highlightingEnabled ?"epli_compiler" : "epli_default")));
 		reconciler.setDamager(ndr, "__epli_compiler_options");
		reconciler.setRepairer(ndr, "__epli_compiler_options");		

        ddr = new DefaultDamagerRepairer(
        
        	new SingleTokenScanner(
                new TextAttribute(
                    colorManager.getColor(highlightingEnabled ?"epli_sq_string" : "epli_default"))));
        reconciler.setDamager(ddr, "__epli_string");
        reconciler.setRepairer(ddr, "__epli_string");

        ddr = new DefaultDamagerRepairer(
        	new SingleTokenScanner(
                new TextAttribute(
                    colorManager.getColor(highlightingEnabled ? "epli_dq_string" : "epli_default"))));
        reconciler.setDamager(ddr, "__epli_dbl_quote_string");
        reconciler.setRepairer(ddr, "__epli_dbl_quote_string");
                
        // Default-type text goes through the keyword scanner, so its rules still color it when
        // highlighting is disabled.
        ddr = new DefaultDamagerRepairer(codeScanner);
        reconciler.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE);

        return reconciler;
    
	}
	
	public int getTabWidth(ISourceViewer sourceViewer)
	{
		// Starts at 8 and is replaced by the widget's tab setting. A width above 20 is capped and
		// written back to the widget, so 32 becomes 20 both here and on screen. A null viewer or
		// any exception gives 8.
		int tabWidth = defaultTabWidth;
		
		try 
		{
			if(sourceViewer != null) 
			{
				tabWidth = sourceViewer.getTextWidget().getTabs();
				if(tabWidth > 20) {
					tabWidth = 20;
					sourceViewer.getTextWidget().setTabs(20);
				}
			}
		} catch (Exception ex) {
			tabWidth = defaultTabWidth;				
		}
		
		return tabWidth;
	}
	
	public char getTabChar()
	{
		return tabChar;
	}
	
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
	{
		// Defaults cutDown to true; the flag is only passed through to HTMLTextPresenter.
		return getInformationControlCreator(sourceViewer, true);
	}

	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer, final boolean cutDown)
	{
		
		return new IInformationControlCreator()
		{
			public IInformationControl createInformationControl(Shell parent)
			{
				// A new control is created for each request, on the given parent shell.
				return new DefaultInformationControl(parent, new HTMLTextPresenter(cutDown));
			}
		};
	}
		    
    /**
     * With no rules, every character returns the default token, so a whole partition is colored
     * with the attribute given to the constructor. As an inner class, each instance needs an
     * enclosing configuration.
     */
    public class SingleTokenScanner extends BufferedRuleBasedScanner 
    {
        public SingleTokenScanner(Object uglyKeyForColor) 
        {
            setDefaultReturnToken(new Token(uglyKeyForColor));
        }
    }

}
