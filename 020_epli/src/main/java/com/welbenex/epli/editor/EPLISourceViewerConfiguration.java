/*
 * Configures the editor's source viewer. Seven partition content types are mapped to
 * damager/repairers: default code is coloured by a rule-based code scanner, and each other
 * partition gets a single colour. When the highlighting preference is off, every partition uses
 * the default colour. The presentation reconciler and the code scanner are cached until
 * resetReconciler and resetCodeScanner clear them, and the scanner is static, so all
 * configurations share it. It also supplies a reconciler whose strategy gets the editor, plus
 * annotation and text hovers and a capped tab width.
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
import org.eclipse.jface.text.ITextHover;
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
	private int defaultTabWidth = 8;
	private char tabChar = '\t';
	private PresentationReconciler reconciler;	
	/**
	 * Static, so one scanner is shared by all configurations and editors until resetCodeScanner
	 * discards it.
	 */
	private static EPLICodeScanner codeScanner;
	EPLITextTools _epliTextTools;
	EPLIEditor _epliEditor;
	private EPLITextHover textHover;

  public EPLISourceViewerConfiguration(EPLITextTools epliTextTools, EPLIEditor epliEditor)
	{
		super();
		this._epliTextTools = epliTextTools;
		this._epliEditor = epliEditor;
	}
	
  public IColorManager getColorManager()
	{
		return _epliTextTools.getColorManager();
	}
  
  public void resetCodeScanner() {
  	if(this.codeScanner != null) {
  		// The old scanner's rules are reset before the shared reference is dropped; the next
  		// getCodeScanner call builds a fresh one with the current colour manager.
  		this.codeScanner.resetRules();
  	}
  	this.codeScanner = null;
  }
  
  public RuleBasedScanner getCodeScanner()
	{
  	if (codeScanner == null)
  	{
			codeScanner = new EPLICodeScanner(getColorManager());
  	}
		return codeScanner;
	}
  
	// Tooltips for the ruler annotations
  public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer)
  {
  	return new EPLIAnnotationHover();
  }
  
  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
  	return new String[] { 
				IDocument.DEFAULT_CONTENT_TYPE,
				"__epli_single_line_comment",
				"__epli_multi_line_comment",
				"__epli_string",
				"__epli_dbl_quote_string",
				"__epli_exec_cics",
				"__epli_compiler_options"
			};
  }

  public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType){
  	return "|";
  }

  public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType){
  	// Shift right inserts the first entry, a tab; shift left removes whichever of these prefixes
  	// is found.
  	return new String[] {"\t","    ",""};
  }
  
  public void resetReconciler(){
  	// Clearing the cache makes the next getPresentationReconciler call rebuild it with the current
  	// highlight preference and colours.
  	this.reconciler = null;
  }
  
	public IReconciler getReconciler(ISourceViewer sourceViewer)
	{
		// A new strategy and reconciler are built on every call; the local reconciler shadows the
		// cached presentation reconciler field. The strategy is given the editor so it can act on
		// it.
		EPLIReconcilingStrategy epliReconcilingStrategy = new EPLIReconcilingStrategy();
		epliReconcilingStrategy.setEditor(this._epliEditor);
		MonoReconciler reconciler = new MonoReconciler(epliReconcilingStrategy, true);
		reconciler.setIsIncrementalReconciler(true);
		return reconciler;
	}
	
  public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
  {
  	if(this.reconciler != null)
  		return this.reconciler;  
 		  	
  	IColorManager colorManager = this.getColorManager();
  	
  	RuleBasedScanner codeScanner = getCodeScanner();
  	// Text that no scanner rule matches gets the default colour. This is set on the shared scanner
  	// each time the reconciler is rebuilt.
  	codeScanner.setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor("epli_default"))));
  	
  	this.reconciler = new PresentationReconciler();
  	boolean highlight = true;

  	IPreferenceStore store;
  	// If the plugin store cannot be read, highlight stays true and partitions keep their own
  	// colours.
  	try {
		store = EPLIPlugin.getDefault().getPreferenceStore();
	} catch (Exception e) {
		store = null;
  	}
  	if(store != null)
  		highlight = store.getBoolean("EPLIEditorPreferencePage.highlighting_enabled"); 

  	// With highlighting off, every partition, including comments and strings, maps to the default
  	// colour; for example, single-line comments then use the default colour instead of the
  	// single-line comment colour.
  	DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(colorManager.getColor(highlight ? "epli_sl_comment" : "epli_default"))));
  		this.reconciler.setDamager(dr, "__epli_single_line_comment");
  		this.reconciler.setRepairer(dr, "__epli_single_line_comment");

  	NonRuleBasedDamagerRepairer ndr = new NonRuleBasedDamagerRepairer(new TextAttribute(colorManager.getColor(highlight ? "epli_ml_comment" : "epli_default")));
  		this.reconciler.setDamager(ndr, "__epli_multi_line_comment");
  		this.reconciler.setRepairer(ndr, "__epli_multi_line_comment");
  		
    NonRuleBasedDamagerRepairer cmpo_ndr = new NonRuleBasedDamagerRepairer(new TextAttribute(colorManager.getColor(highlight ? "epli_compiler" : "epli_default")));
  		this.reconciler.setDamager(cmpo_ndr, "__epli_compiler_options");
  		this.reconciler.setRepairer(cmpo_ndr, "__epli_compiler_options");
  		
    NonRuleBasedDamagerRepairer cics_ndr = new NonRuleBasedDamagerRepairer(new TextAttribute(colorManager.getColor(highlight ? "epli_exec_cics" : "epli_default")));
  		this.reconciler.setDamager(cics_ndr, "__epli_exec_cics");
  		this.reconciler.setRepairer(cics_ndr, "__epli_exec_cics");

  	dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(colorManager.getColor(highlight ? "epli_sq_string" : "epli_default"))));
  		this.reconciler.setDamager(dr, "__epli_string");
  		this.reconciler.setRepairer(dr, "__epli_string");

     dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(colorManager.getColor(highlight ? "epli_dq_string" : "epli_default"))));
  		this.reconciler.setDamager(dr, "__epli_dbl_quote_string");
  		this.reconciler.setRepairer(dr, "__epli_dbl_quote_string");

  		// Only default-type text goes through the rule-based code scanner; every other partition
  		// is coloured as a single block.
  		dr = new DefaultDamagerRepairer(codeScanner);
  		this.reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
  		this.reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
			
  	return this.reconciler;
  }
  
	public int getTabWidth(ISourceViewer sourceViewer)
	{
		// the source viewer can be null
		int result = this.defaultTabWidth;
	  	// With a null viewer, or when reading the widget throws, the default of 8 is returned.
	  	if(sourceViewer != null) {
	  		try {
	  			result = sourceViewer.getTextWidget().getTabs();
	  			// Widths above 20 are also written back to the widget; for example, a widget tab
	  			// width of 32 becomes 20 and 20 is returned.
	  			if(result > 20) { // cap the tab width at 20
		  			result = 20; sourceViewer.getTextWidget().setTabs(20);
		  		}
	  		}
	  		catch (Exception e) {
	  			result = this.defaultTabWidth;
			}
	  	}
	  	return result;
	}

  public char getTabChar(){
  	return this.tabChar;
  }

	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		// The one-argument form always asks for the cut-down HTML presentation.
		return getInformationControlCreator(sourceViewer, true);
	}
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer, final boolean cutDown) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, new HTMLTextPresenter(cutDown));
			}
		};
	}
  
  public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
  	// Created on first use and then shared by every content type of this configuration.
  	if(this.textHover == null)
  		this.textHover = new EPLITextHover();
  	return this.textHover;
  }

	/**
	 * Has no rules, so every character yields the default token, which colours a whole partition
	 * with the single attribute given to the constructor.
	 */
	public class SingleTokenScanner extends BufferedRuleBasedScanner
	{
		public SingleTokenScanner(Object attr) {
			super();
			setDefaultReturnToken(new Token(attr));
		}
	}
}
