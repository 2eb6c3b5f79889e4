/*
 * Configures the COBOL source viewer, which covers content assist, partition content types, syntax
 * colouring, reconciling, hovers, tab handling and indentation. It draws colours from
 * CobolTextTools and editor services from CobolEditor. The code scanner and the presentation
 * reconciler are built lazily and cached, so later calls reuse them until resetReconciler drops
 * the reconciler. The text hover is also created once, while the reconciler, the annotation hover
 * and the content assistant are created anew on each call.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.CobolAnnotationHover;
import com.welbenex.ecd.internal.ui.text.HTMLTextPresenter;
import com.welbenex.ecd.internal.ui.text.cobol.CobolCodeScanner;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolContentAssistant;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolSourceViewerConfiguration
  extends SourceViewerConfiguration
{
  private CobolTextTools myCobolTextTools;
  private CobolEditor myCobolTextEditor;
  private int defaultTabWidth = 8;
  private char tabChar = '\t';
  private PresentationReconciler reconciler;
  private RuleBasedScanner codeScanner;
  private CobolTextHover textHover;

  /**
   * Without an editor there is no content assist. Otherwise one completion processor is bound to
   * the default partition only and is also handed back to the editor, so the editor and the
   * assistant share it.
   */
  public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
  {
    if (this.myCobolTextEditor == null) {
      return null;
    }
    CobolContentAssistant assistant = new CobolContentAssistant();
    CobolCompletionProcessor processor = new CobolCompletionProcessor(this.myCobolTextEditor, assistant);
    assistant.setContentAssistProcessor(processor, "__dftl_partition_content_type");

    IPreferenceStore store = null;
    try {
      store = CobolPlugin.getDefault().getPreferenceStore();
    }
    catch (Exception e) {
    }
    // The auto-activation settings come from the plugin preferences. If the store is unavailable,
    // auto-activation is turned off and the delay falls back to 500 ms.
    if (store != null) {
      assistant.enableAutoActivation(store.getBoolean("CobolEditorPreferencePage.auto_enabled"));

      assistant.setAutoActivationDelay(store.getInt("CobolEditorPreferencePage.auto_delay"));
    } else {
      assistant.enableAutoActivation(false);

      assistant.setAutoActivationDelay(500);
    }

    assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
    assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
    assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));

    this.myCobolTextEditor.setCompletionProcessor(processor);

    return assistant;
  }

  /**
   * When no text tools are given, the tab width stays 8 and the tab character stays '\t'.
   */
  public CobolSourceViewerConfiguration(CobolTextTools myCobolTextTools, CobolEditor myCobolTextEditor)
  {
    this.myCobolTextTools = myCobolTextTools;
    this.myCobolTextEditor = myCobolTextEditor;
    if (this.myCobolTextTools != null) {
      this.defaultTabWidth = this.myCobolTextTools.getDefaultTabWidth();
      this.tabChar = this.myCobolTextTools.getTabChar();
    }
  }

  /**
   * This requires text tools to have been supplied, because there is no null check here.
   */
  public IColorManager getColorManager()
  {
    return this.myCobolTextTools.getColorManager();
  }

  /**
   * The scanner is created on the first call and then returned for every later call, so only the
   * first viewer passed in is bound to it.
   */
  public RuleBasedScanner getCodeScanner(CobolSourceViewer myCobolTextEditorViewer)
  {
    if (this.codeScanner != null) {
      return this.codeScanner;
    }
    this.codeScanner = new CobolCodeScanner(getColorManager(), myCobolTextEditorViewer);
    return this.codeScanner;
  }

  protected ITextEditor getEditor() {
    return this.myCobolTextEditor;
  }

  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
  {
    // These are the partition types this viewer knows about. Not all of them receive a damager and
    // repairer in getPresentationReconciler.
    return new String[] { "__dftl_partition_content_type", "__cobol_multi_line_comment", "__cobol_single_line_comment", "__cobol_id_division", "__cobol_env_division", "__cobol_env_division_section", "__cobol_data_division", "__cobol_data_division_section", "__cobol_data_division_group", "__cobol_proc_division", "__cobol_proc_division_section", "__cobol_proc_division_paragraph", "__cobol_string", "__cobol_string", "__cobol_ignore_area" };
  }

  public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType)
  {
    // The same "|" prefix is returned for every content type.
    return "|";
  }

  /**
   * These are tried in order: a tab character, then four spaces, then an empty prefix.
   */
  public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType)
  {
    return new String[] { "	", "    ", "" };
  }

  /**
   * This drops only the cached presentation reconciler, so the next getPresentationReconciler call
   * rebuilds it. The IReconciler is unaffected, because it is never cached.
   */
  public void resetReconciler() {
    this.reconciler = null;
  }

  /**
   * Returns a new incremental reconciler with a COBOL strategy bound to the editor on every call.
   */
  public IReconciler getReconciler(ISourceViewer sourceViewer)
  {
    CobolReconcilingStrategy strategy = new CobolReconcilingStrategy();
    strategy.setEditor(this.myCobolTextEditor);
    MonoReconciler reconciler = new MonoReconciler(strategy, false);
    reconciler.setIsIncrementalReconciler(true);

    return reconciler;
  }

  /**
   * Returns the cached reconciler if one exists. Otherwise each division, section, paragraph,
   * group, ignore-area and default partition gets its own damager-repairer, and all of them share
   * one code scanner. The comment and string content types get none here. Setting the default
   * token on the shared scanner makes any text no rule matches use the "cbl_default" colour.
   */
  public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
  {
    if (this.reconciler != null) {
      return this.reconciler;
    }
    IColorManager colorManager = getColorManager();
    RuleBasedScanner codeScanner = getCodeScanner((CobolSourceViewer)sourceViewer);

    codeScanner.setDefaultReturnToken(new Token(new TextAttribute(colorManager
      .getColor("cbl_default"))));
    this.reconciler = new PresentationReconciler();

    DefaultDamagerRepairer dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__dftl_partition_content_type");
    this.reconciler.setRepairer(dr, "__dftl_partition_content_type");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_ignore_area");
    this.reconciler.setRepairer(dr, "__cobol_ignore_area");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_id_division");
    this.reconciler.setRepairer(dr, "__cobol_id_division");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_env_division");
    this.reconciler.setRepairer(dr, "__cobol_env_division");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_env_division_section");
    this.reconciler.setRepairer(dr, "__cobol_env_division_section");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_data_division");
    this.reconciler.setRepairer(dr, "__cobol_data_division");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_data_division_section");
    this.reconciler.setRepairer(dr, "__cobol_data_division_section");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_data_division_group");
    this.reconciler.setRepairer(dr, "__cobol_data_division_group");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_proc_division");
    this.reconciler.setRepairer(dr, "__cobol_proc_division");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_proc_division_section");
    this.reconciler.setRepairer(dr, "__cobol_proc_division_section");

    dr = new DefaultDamagerRepairer(codeScanner);
    this.reconciler.setDamager(dr, "__cobol_proc_division_paragraph");
    this.reconciler.setRepairer(dr, "__cobol_proc_division_paragraph");

    return this.reconciler;
  }

  /**
   * Reads the widget's tab width and caps it at 20, writing the cap back to the widget. For
   * example, a width of 32 becomes 20 in both the widget and the result. Without a viewer, or if
   * reading fails, the width set in the constructor is used.
   */
  public int getTabWidth(ISourceViewer sourceViewer)
  {
    if (sourceViewer != null) {
      try {
        int t = sourceViewer.getTextWidget().getTabs();
        if (t > 20) {
          t = 20;
          sourceViewer.getTextWidget().setTabs(20);
        }
        return t;
      }
      catch (Exception e) {
        return this.defaultTabWidth;
      }
    }
    return this.defaultTabWidth;
  }

  public char getTabChar()
  {
    return this.tabChar;
  }

  public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer)
  {
    return new CobolAnnotationHover();
  }

  /**
   * One hover instance is created lazily and shared by every content type.
   */
  public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType)
  {
    if (this.textHover == null)
      this.textHover = new CobolTextHover();
    return this.textHover;
  }

  /**
   * The single-argument form passes true for cutDown, which is handed to the HTML presenter of
   * each control it creates.
   */
  public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
    return getInformationControlCreator(sourceViewer, true);
  }
  public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer, final boolean cutDown) {
    return new IInformationControlCreator()
    {
      public IInformationControl createInformationControl(Shell parent)
      {
        return new DefaultInformationControl(parent, new HTMLTextPresenter(cutDown));
      }
    };
  }
}
