/*
 * Adds a horizontal column ruler above an EPLI source viewer and keeps EPLI partitioning and
 * syntax colouring on the documents it shows. The viewer wraps its normal control in an outer
 * canvas, and HorizontalRulerLayout places the ruler canvas above the viewer control inside it.
 * The ruler redraws when the text paints, scrolls, changes or when the viewport moves. Its tick
 * marks start after the width of the vertical ruler and its gap. When the tabs-as-spaces
 * preference is on, a key listener on the text widget turns a Tab key press into spaces up to the
 * next tab stop. The stop is found with getRealColumn, which expands tabs to get the column.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.parser.EPLICodeScanner;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

public class EPLISourceViewer extends ProjectionViewer {

	/**
	 * Builds the viewer with no overview ruler, so the annotation overview starts hidden.
	 */
	public EPLISourceViewer(Composite 				parent, 
							IVerticalRuler 			verticalRuler, 
							int 					styles)
	{
		this(parent, verticalRuler, null, false, styles);
	}

	public EPLISourceViewer(Composite 				parent, 
							IVerticalRuler 			verticalRuler, 
							IOverviewRuler 			overviewRuler, 
							boolean 				showAnnotationsOverview, 
							int 					styles)
	{
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		// The rulers are kept so their widths can give the pixel offset at which text column 1
		// starts on the horizontal ruler.
		vRuler = verticalRuler;
		isVRulerVisible = vRuler != null;
		oRuler = overviewRuler;
		// The overview counts as visible only when it was asked for and a ruler was actually
		// given.
		isORulerVisible = showAnnotationsOverview && (oRuler != null);
	}
	
	/** Whether a typed tab is replaced by spaces up to the next tab stop */
	private boolean tabsAreSpaces;
	
	public void setTabsAreSpaces(boolean b)
	{
		tabsAreSpaces = b;
	}
	
	public boolean getTabsAreSpaces()
	{
		return tabsAreSpaces;
	}
	
	private boolean isDigit(char c)
	{
		if ( (c>='0') && (c<='9') )
			return true;
		return false;
	}
	
	/**
	 * Rebuilds colouring for the whole document: it installs a new partitioner, rebuilds the code
	 * scanner and reconciler, and then repaints every partition from scratch. It does nothing
	 * until an EPLISourceViewerConfiguration is set and a document is present.
	 */
	public void resetPresentation()
	{
		if (viewerConfig == null)
			return;
		if (getDocument() == null)
			return;

		IDocument doc = getDocument();
		IDocumentPartitioner partitioner =
			EPLIPlugin
				.getDefault()
				.getEPLITextTools()
				.createDocumentPartitioner();
		// The partitioner is connected to the document before it is installed, so it has computed
		// partitions when asked.
		partitioner.connect(doc);
		doc.setDocumentPartitioner(partitioner);

		// A new scanner is created and its rules are loaded with the configuration's colour
		// manager before the reconciler is rebuilt, so the repairers pick up the new rules.
		viewerConfig.resetCodeScanner();
		((EPLICodeScanner)viewerConfig.getCodeScanner()).initRules(viewerConfig.getColorManager());
		TextPresentation presentation = new TextPresentation();
		viewerConfig.resetReconciler();
		IPresentationReconciler p = viewerConfig.getPresentationReconciler(this);

		ITypedRegion[] regions;
		try {
			// Partitions cover the full document range; if the range is rejected, no presentation
			// is applied.
			regions = doc.computePartitioning(0, doc.getLength());
		} catch (BadLocationException e1) {
			return;
		}
		for (int i = 0; i < regions.length; i++) {
			ITypedRegion region = regions[i];
			// Partitions whose content type has no repairer stay without colouring.
			IPresentationRepairer pr = p.getRepairer(region.getType()); 
			if (pr != null) {
				pr.setDocument(doc);
				pr.createPresentation(presentation, region);
			}
		}
		// Passing false means this call does not turn redraw off and on around the change itself.
		changeTextPresentation(presentation, false);
	}	
	
	
	private EPLISourceViewerConfiguration viewerConfig = null;
	
	public void configure(SourceViewerConfiguration configuration) {
		try {
			// If the configuration is not an EPLISourceViewerConfiguration, the failed cast is
			// ignored and viewerConfig keeps its earlier value (null at first). Tab expansion and
			// resetPresentation then stay inactive, but the base configuration still runs.
			viewerConfig = (EPLISourceViewerConfiguration) configuration;
		} catch (Exception e) {}
		super.configure(configuration);
	}
	
	public EPLISourceViewerConfiguration getSourceViewerConfiguration()
	{
		return viewerConfig;
	}
	
	// Installs an EPLI partitioner on the document before it is handed to the viewer.
	public void setDocument(IDocument document, IAnnotationModel annotationModel, int modelRangeOffset, int modelRangeLength)
	{
		// A null document is passed to the base viewer without a partitioner.
		if (document != null) {
			IDocumentPartitioner partitioner = EPLIPlugin.getDefault().getEPLITextTools().createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		super.setDocument(document, annotationModel, modelRangeOffset, modelRangeLength);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Horizontal Ruler Code
	private static final int HRULER_GAP_SIZE = 0;
	private boolean isHorizontalRulerVisible = true;
	private HorizontalRuler hRuler;
	private IVerticalRuler vRuler;
	private boolean isVRulerVisible;
	private IOverviewRuler oRuler;
	private boolean isORulerVisible;
	private Composite composite;

	public boolean isHorizontalRulerVisible() {
		return isHorizontalRulerVisible;
	}
	public void setHorizontalRulerVisible(boolean isVisible) {
		isHorizontalRulerVisible = isVisible;
	}
	/**
	 * Ruler widths and the 2-pixel gap count only while that ruler exists and is visible. Together
	 * they give the left offset of the text area.
	 */
	public int getVerticalRulerWidth() {
		if (vRuler != null && isVRulerVisible)
			return vRuler.getWidth();
		return 0;
	}
	public int getOverviewRulerWidth() {
		if (oRuler != null && isORulerVisible)
			return oRuler.getWidth();
		return 0;
	}
	public int getVerticalRulerGapSize() {
		if (vRuler != null && isVRulerVisible)
			return 2;
		return 0;
	}
	public HorizontalRuler getHorizontalRuler() {
		return hRuler;
	}
	public void setHorizontalRuler(HorizontalRuler hruler) {
		hRuler = hruler;
	}
	
	 /**
	  * Gives the visual column of an offset within its line, with tabs expanded to the next
	  * multiple of tabWidth. For the line "a\tb" with tabWidth 4, the offset after 'b' gives: 'a'
	  * to 1, the tab to 1+(4-1)=4, 'b' to 5. tabWidth must be positive, because it is used as a
	  * modulus.
	  */
	 int getRealColumn(IDocument doc, int offset, char tabChar, int tabWidth) {
		try {
			int lineIndex = doc.getLineOfOffset(offset);
			int lineOffset = doc.getLineOffset(lineIndex);
			int size = offset - lineOffset;
			// An offset at the start of a line is column 0, without reading any text.
			if (size == 0) return 0;

			int result = 0;
			String lines = doc.get(lineOffset, size);
			if (lines != null) {
				for (int i = 0; i < lines.length(); i++) {
					char c = lines.charAt(i);
					if (c == tabChar) {
						result = result + (tabWidth - (result % tabWidth));
					}
					else{
						result = result + 1;
					}
				}
			}
			return result;
		} catch (BadLocationException e) {
			// An offset outside the document gives -1.
			return -1;
		}
	}
	
	/**
	 * Creates the text widget as a CustomStyledText so that scrolling redraws the ruler. Tab
	 * settings come from the plugin preference store.
	 */
	protected StyledText createTextWidget(Composite parent, int styles) {
		final CustomStyledText stext = new CustomStyledText(parent,styles);
		IPreferenceStore pStore;
		try {
			pStore =  EPLIPlugin.getDefault().getPreferenceStore();
		} catch (Exception e) {
			// If the preference store cannot be reached, the widget is returned with default tabs
			// and without the tab listener or the ruler paint listener.
			return stext;
		}
		setTabsAreSpaces(pStore.getBoolean("EPLIEditorPreferencePage.tabs_are_spaces"));
		stext.setTabs(pStore.getInt("EPLIEditorPreferencePage.tab_width"));

		stext.addVerifyKeyListener(new VerifyKeyListener() {
		  public void verifyKey(VerifyEvent event){
			if (!stext.getEditable())
				return;
			if (!getTabsAreSpaces())
				return;
			// Any modifier key, such as Shift+Tab or Ctrl+Tab, leaves the key to its normal
			// handling.
			if (event.stateMask != 0)
				return;
			if (viewerConfig == null)
				return;
			char tabChar = viewerConfig.getTabChar();
			int tabWidth = viewerConfig.getTabWidth(EPLISourceViewer.this);
			if (tabWidth <= 0)
				return;
			IDocument doc = getDocument();
			if (event.character == tabChar){
				event.doit = false;
				Point selection = stext.getSelection();
				// The replacement covers the current selection, so a selected range is overwritten
				// by the spaces.
				int length = selection.y - selection.x;
				// The widget offset is mapped to the document, since folded regions hide lines.
				int realColumn = getRealColumn(doc, widgetOffset2ModelOffset(selection.x), tabChar, tabWidth);
				int tabStopOffset = tabWidth - (realColumn % tabWidth);
				String replaceString;
				try {
					// Takes the needed number of spaces from the literal; a count outside its
					// length falls back to an empty string.
					replaceString = "                     ".substring(0,tabStopOffset);
				} catch (Exception e1) {
					replaceString = "";
				}
				stext.replaceTextRange(selection.x, length, replaceString);
				int caretOffset = selection.x + replaceString.length();
				// The caret goes after the inserted spaces and the selection is collapsed there.
				stext.setCaretOffset(caretOffset);
				stext.setSelection(caretOffset, caretOffset);
			}
		  }
		});
		
		//Redraw the horizontal ruler whenever the text widget paints.
		stext.addPaintListener(
		  new PaintListener() {
			public void paintControl(PaintEvent event) {
				if (hRuler != null) {
					// the editor is changed, so redraw the horizontal ruler
					hRuler.redraw();
				}
		  	}
		  });
		return stext;
	}
	
	

	
	protected void createControl(Composite parent, int styles) {
		// The ruler object exists before the base control builds the text widget, so the paint
		// listener added in createTextWidget can reach it.
		hRuler = new HorizontalRuler();
		int styles2 = styles & ~SWT.BORDER;
				
		// This outer canvas becomes the viewer's top-level control and holds both the viewer and
		// the ruler.
		composite = new Canvas(parent, SWT.NONE);

		Layout layout = new HorizontalRulerLayout(HRULER_GAP_SIZE);
		composite.setLayout(layout);
		
		// The order matters: the base viewer control must be the composite's first child, because
		// HorizontalRulerLayout reads getChildren()[0] as the viewer. The ruler canvas is added
		// second.
		super.createControl(composite, styles2);
		hRuler.createControl(composite, this);
	}
	
	
	
    /**
     * Once the outer canvas exists, callers lay out and size that canvas instead of the inner
     * viewer control.
     */
    public Control getControl() {
        if (composite != null)
        	return composite;
        return super.getControl();
    }
	
    protected void handleDispose() {
        super.handleDispose();
        hRuler = null;
        vRuler = null;
        oRuler = null;
    
    		// drop the reference to the container holding the horizontal ruler
        composite = null;
		
    }
	

	
	/**
	 * Returns the width of the horizontal ruler mark.
	 * @return the default width, <code>1</code> is returned.
	 */
	public int getHorizontalRulerMarkWidth() {
		return 1;
	}
	

	/**
	 * @return returns whether grid lines are enabled
	 */
	public boolean isGridLinesEnabled() {
		return true;
	}
	
	public void showAnnotations(boolean show) {
		// showAnnotations and showAnnotationsOverview keep their own visibility flags, because the
		// ruler's offset depends on them.
		boolean originalIsVRulerVisible = isVRulerVisible;
		isVRulerVisible = show && vRuler != null;
		super.showAnnotations(show);
		// The outer canvas is laid out again only when visibility actually changed and the canvas
		// is still alive.
		if ((originalIsVRulerVisible != isVRulerVisible) && composite != null && !composite.isDisposed())
			composite.layout();
		
	}

	public void showAnnotationsOverview(boolean show) {
		boolean originalIsORulerVisible = isORulerVisible;
		isORulerVisible = show && oRuler != null;
		super.showAnnotationsOverview(show);
		if ((originalIsORulerVisible != isORulerVisible) && composite != null && !composite.isDisposed())
			composite.layout();
	}

	
	/**
	 * Paints column tick marks on a canvas above the text, lined up with the text widget's
	 * horizontal scroll position and font width. It listens to the viewer for viewport and text
	 * changes and removes those listeners when its canvas is disposed.
	 */
	class HorizontalRuler {
		/** The text viewer */
		private ITextViewer myTextViewer;
		/** The ruler's canvas */
		private Canvas myCanvas;
		/** The internal listener */
		private InternalListener myInternalListener= new InternalListener();
		
		/**
		 * Off-screen image with the same size as the canvas; it is replaced whenever the canvas
		 * size changes.
		 */
		private Image myBuffer;

		/**
		 * Constructor for HorizontalRuler.
		 */
		public HorizontalRuler() {
			super();
		}

		/**
		 * Returns the height of the ruler: one text line plus the viewer's top inset.
		 */
		public int getHeight() {
			if (myTextViewer == null)
				return 0;
	
			StyledText textWidget= myTextViewer.getTextWidget();
			if (textWidget == null) 
				return 0;
			// The ruler is exactly one text line high plus the viewer's top inset.
			return textWidget.getLineHeight() + myTextViewer.getTopInset();
		}
	
		public Control getControl() {
			return myCanvas;
		}
	
	
		public Control createControl(Composite parent, ITextViewer textViewer) {
	
			myTextViewer= textViewer;
	
			// NO_BACKGROUND means SWT does not clear the canvas, so each paint must fill the whole
			// area, which doubleBufferPaint does.
			myCanvas= new Canvas(parent, SWT.NO_BACKGROUND);
			myCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					if (myTextViewer != null)
						doubleBufferPaint(event.gc);
				}
			});
		
			myCanvas.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					// This calls the ruler's own handleDispose, which unregisters the listeners
					// and frees the buffer image.
					handleDispose();
					myTextViewer= null;
				}
			});
			
			if (myTextViewer != null) {
				myTextViewer.addViewportListener(myInternalListener);
				myTextViewer.addTextListener(myInternalListener);
			}
			
			return myCanvas;
		}
		
	
		private void handleDispose() {
			if (myTextViewer != null) {
				myTextViewer.removeViewportListener(myInternalListener);
				myTextViewer.removeTextListener(myInternalListener);
				myTextViewer= null;
			}
	
			if (myBuffer != null) {
				myBuffer.dispose();
				myBuffer= null;
			}
		}
	
		public int toDocumentColumnNumber(int x) {
			return 1;
		}	

		private void drawTickMarks(GC gc, int charWidth, int ruleroffset, int x1,
				int x2, int length, int rulerHeight) 
		{
			// Ticks are drawn only for columns 1 to 80.
			final int MAXLINELENGTH = 80;
			int yTopTickMark = 0;
			int margin = charWidth / 2;
			for (int i = 1; i <= MAXLINELENGTH; i++) {
				// The tick for column i sits at the right edge of that column's cell. For example,
				// with charWidth 8 and ruleroffset 20, column 10 is at x=100.
				int x = (i * charWidth) + ruleroffset;
				if (x < x1 || x > x2)
					continue;
				// Moves the tick from text coordinates into canvas coordinates by removing the
				// scroll start x1; ticks outside x1..x2 were skipped above.
				x = x - x1 + ruleroffset;
				// Every tenth column gets a label (i/10, so column 20 shows "2") and a tick 2
				// pixels taller. Every fifth column gets only the taller tick.
				if (i > 0 && i % 10 == 0) {
					yTopTickMark = rulerHeight - length - 2;
					String number = String.valueOf(i / 10);
					// Subtracting half the label's width and half a character centres the digit
					// over the middle of the column cell.
					int pos = gc.stringExtent(number).x / 2;
					gc.drawString(number, x - margin - pos, 0, true);
					gc.drawLine(x, yTopTickMark, x, rulerHeight - 1);
				} else if (i > 0 && i % 5 == 0) {
					yTopTickMark = rulerHeight - length - 2;
					gc.drawLine(x, yTopTickMark, x, rulerHeight - 1);
				} else {
					yTopTickMark = rulerHeight - length;
					gc.drawLine(x, yTopTickMark, x, rulerHeight - 1);
				}
			}
		}
		
		private void drawRulerMark(GC gc, int column, int charWidth, int ruleroffset, int x1,
				int x2, int length, int rulerHeight) 
		{
			column--;
			if (column < 0)
				return;
	
			int x = (column * charWidth) + ruleroffset;
			if (x < x1 || x > x2)
				return;
	
			x = x - x1 + ruleroffset;
			int yTopTickMark = rulerHeight - length;
	
			int currentWidth = gc.getLineWidth();
			gc.setLineWidth(currentWidth + 1);
			
			gc.drawLine(x + 1, yTopTickMark, x + 1, rulerHeight - 1);
			gc.setLineWidth(currentWidth);
		}		
	
	
		/**
		 * Works out which text pixels are visible, then draws ticks in that window using the text
		 * widget's font and average character width.
		 */
		private void doPaint(GC gc) {
			
			if (myTextViewer == null)
				return;
	
			StyledText textWidget= myTextViewer.getTextWidget();
			if (textWidget == null)
				return;

			int rulerHeight = getHeight();
			Rectangle clientArea = textWidget.getClientArea();


			int x1= textWidget.getHorizontalPixel(); 
			// This simplifies to the horizontal scroll bar's selection, which is the scroll
			// position in pixels.
			int x2 = x1 + (textWidget.getHorizontalBar().getSelection() - x1);//doc offset
			// A temporary GC on the text widget supplies its font metrics and font; it is disposed
			// straight away.
			GC textGC = new GC(textWidget);
			FontMetrics fm = textGC.getFontMetrics();

			int charWidth =fm.getAverageCharWidth();
			gc.setFont(textGC.getFont());
			textGC.dispose();

			int ruleroffset=getVerticalRulerWidth() + getVerticalRulerGapSize();
			// The visible window becomes [scroll + offset, scroll + offset + client width - 1], in
			// the same coordinates as the tick positions.
			x1 = x2 + ruleroffset;
			x2 = x1 + clientArea.width - 1;

			int originalLineWidth = gc.getLineWidth();
			gc.setLineWidth(getHorizontalRulerMarkWidth());
			gc.setLineStyle(SWT.LINE_SOLID);
			int length = 2;
	
			int center = rulerHeight / 2;
			drawTickMarks(gc, charWidth, ruleroffset, x1, x2, length, rulerHeight);
	
			gc.setLineWidth(originalLineWidth);
		}
	
		/**
		 * we support double buffering to paint into a memory image first.
		 * 
		 * @param gc the graphics context of the display device
		 */
		private void doubleBufferPaint(GC gc) {
			// Paints into the buffer image and then copies it to the canvas in one draw.
			Point size= myCanvas.getSize();

			// A canvas with no area is not painted.
			if (size.x <= 0 || size.y <= 0)
				return;
	
			if (myBuffer != null) {
				Rectangle r= myBuffer.getBounds();
				if (r.width != size.x || r.height != size.y) {
					myBuffer.dispose();
					myBuffer= null;
				}
			}
	
			if (myBuffer == null) 
				myBuffer= new Image(myCanvas.getDisplay(), size.x, size.y);
	
			GC bufferGC= new GC(myBuffer);
			try {
				bufferGC.setBackground(myCanvas.getBackground());
				bufferGC.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				bufferGC.fillRectangle(0, 0, size.x, size.y);
				doPaint(bufferGC);
			} finally {
				bufferGC.dispose();
			}
	
			gc.drawImage(myBuffer, 0, 0);
		}
		
		/**
		 * Triggers an asynchronous redraw of this ruler on the display thread.
		 */
		public void update() {
			if (myCanvas != null && !myCanvas.isDisposed()) {
				Display d= myCanvas.getDisplay();
				if (d != null) {
					// The redraw is queued on the display thread, so update can be called from
					// other threads.
					d.asyncExec(new Runnable() {
						public void run() {
							redraw();
						}
					});
				}
			}
		}
	
		private void redraw() {
			if (myCanvas != null && !myCanvas.isDisposed()) {
				// Paints straight away through a new GC, without waiting for a paint event;
				// callers must be on the display thread.
				GC gc= new GC(myCanvas);
				doubleBufferPaint(gc);
				gc.dispose();
			}
		}
	
		/**
		 * The internal listener class. 
		 */
	
		private class InternalListener implements IViewportListener, ITextListener {
	
			public void viewportChanged(int topPixel) {
				redraw();
			}
	
			public void textChanged(TextEvent e) {
				// Text events that arrive after disposal are ignored.
				if (myTextViewer == null) 
					return;
	
				redraw();
			}
		}
	}

	class HorizontalRulerLayout extends Layout {
		protected int rulerGap;

		protected HorizontalRulerLayout(int gap) {
			rulerGap= gap;
		}

		/**
		 * The preferred size is the viewer's size plus the ruler's height and gap when the ruler
		 * is shown.
		 */
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Point result= composite.getChildren()[0].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);

			HorizontalRuler horizontalRuler= getHorizontalRuler();
			if (horizontalRuler != null && isHorizontalRulerVisible) {
				result.y += horizontalRuler.getHeight() + rulerGap;
			}

			return result;
		}

		protected void layout(Composite parent, boolean flushCache) {
			Rectangle clArea= parent.getClientArea();
			Composite arrowComposite= (Composite) parent.getChildren()[0];
			HorizontalRuler horizontalRuler= getHorizontalRuler();

			if (horizontalRuler != null && isHorizontalRulerVisible) {
				int historyHeight= horizontalRuler.getHeight();
				// Example: a client height of 400, a ruler height of 15 and gap 0 put the ruler at
				// y 0 to 15 and the viewer at y 15 with height 385.
				arrowComposite.setBounds(0, historyHeight + rulerGap, clArea.width, clArea.height - (historyHeight + rulerGap));
				horizontalRuler.getControl().setBounds(0, 0, clArea.width, historyHeight);
			}
			else {
				arrowComposite.setBounds(0, 0, clArea.width, clArea.height);
			}

			// The viewer composite lays out its own children, such as the vertical ruler and the
			// text, inside its new bounds.
			arrowComposite.layout(flushCache);
		}
	}

	/**
	 * Text widget that keeps the horizontal ruler in step with scrolling and font changes.
	 */
	private class CustomStyledText extends StyledText {
		public CustomStyledText(Composite parent, int styles) {
			super(parent, styles);
		}
		
		//Scrolling the text also redraws the horizontal ruler
	    public void scroll(int destX, int destY, int x, int y, int width, int height, boolean all) {
			// Horizontal scrolling moves the visible columns, so the ruler is repainted to match.
			super.scroll(destX, destY, x, y, width, height, all);
			if (hRuler != null) {
				hRuler.redraw();
			}
		}

	    public void setFont(Font font) {
			// The ruler's height depends on the line height, so the outer canvas is laid out
			// again; any exception from that layout is ignored.
			super.setFont(font);
	    	try {
	    		((Composite)getControl()).layout();
	    	} catch (Exception e) {
	    	}
	    }
	}}
