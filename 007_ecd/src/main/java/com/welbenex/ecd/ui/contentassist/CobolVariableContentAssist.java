/*
 * Shows a resizable popup with a two-column tree of a CobolVariableElement hierarchy, listing
 * names and pictures, with a search field under it. If no root is given, a timer polls once per
 * second until resetInput supplies one, and then sets it as the tree input. Typing in the search
 * field calls locateElement, which walks the tree depth-first and selects the first name that
 * starts with the search text; pressing Enter continues after the last match. The popup closes on
 * Escape or when focus leaves both widgets while the pointer is outside the shell.
 */
package com.welbenex.ecd.ui.contentassist;

import java.awt.MouseInfo;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class CobolVariableContentAssist {
	Shell shell;
	Point location;
	CobolVariableElement topElement;
	TreeViewer treeview;
	static String QUAL_STR = "Hold <Shift> to toggle case, <Alt> to use qualified name during insert";
	Timer timer;
	int offset;
	/**
	 * Passed to the content provider; it is 0, or the length of the initial search text.
	 */
	int replace;
	IDocument document;
	Text search;
	/**
	 * findNext and doSearch steer locateElement: doSearch allows matching, and findNext makes the
	 * walk skip past the last match.
	 */
	boolean findNext = false;
	boolean doSearch = false;
	String srchText = "";
	/**
	 * Text and element of the last successful match, used to resume the search from that point.
	 */
	String lastSrchText = "";
	CobolVariableElement lastSrchItem = null;
	/**
	 * Set when focus is moved on purpose, so that the next FocusOut or Escape is consumed instead
	 * of closing the popup.
	 */
	boolean ignoreFocusOut = false;
	String proposalPrefix = "";
	Label	statusLabel;
	ITextViewer viewer;
	static Color colorRed;
	
	static {
		// Display.getCurrent returns null off the UI thread, so this class must first be loaded on
		// the UI thread.
		Display disp = Display.getCurrent();
		colorRed = disp.getSystemColor(SWT.COLOR_RED);
	}
	
	public CobolVariableContentAssist(ITextViewer viewer, 
			Point location, CobolVariableElement topElem, 
			IDocument doc, int off, String propPrefix) {
		this.location = location;
		this.topElement = topElem;
		this.document = doc;
		this.offset = off;
		this.replace = 0;
		this.viewer = viewer;
		proposalPrefix = propPrefix;
	}

	public CobolVariableContentAssist(ITextViewer viewer, 
				Point location, CobolVariableElement topElem, 
				IDocument doc, int off, String initialSearch,
				String propPrefix) {
		this.location = location;
		this.topElement = topElem;
		this.document = doc;
		this.offset = off;
		this.srchText = initialSearch;
		// For example, an initial search of "cust" gives replace = 4.
		this.replace = initialSearch.length();
		proposalPrefix = propPrefix;
		this.viewer = viewer;
	}

	public void open() {
		shell = new Shell(Display.getDefault(), SWT.RESIZE);
		try {
			GridData gd;
			shell.setSize(new Point(400, 200));
			// The popup is moved up by 200 pixels when it would end within 20 pixels of the bottom
			// of the screen; for example, y 900 on a 1080-pixel screen becomes 700. This changes
			// the caller's Point.
			int ydim = MouseInfo.getPointerInfo().getDevice().getDisplayMode().getHeight();
			if (location.y + 220 > ydim) {
					location.y = location.y - 200;
			}
			shell.setLocation(location);
			GridLayout layout = new GridLayout(1, false);
			layout.marginRight  = 0;
			layout.marginLeft   = 0;
			layout.marginHeight = 0;
			layout.marginBottom = 0;
			layout.verticalSpacing = 2;
			shell.setLayout(layout);
			treeview = new TreeViewer(shell, 
					SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.RESIZE);
			treeview.getTree().setHeaderVisible(true);
			TreeViewerColumn col1 = new TreeViewerColumn(treeview, SWT.NONE);
			TreeViewerColumn col2 = new TreeViewerColumn(treeview, SWT.NONE);
			col1.setLabelProvider(new TreeViewerCellLabelProvider());
			col1.getColumn().setWidth(300);
			col1.getColumn().setResizable(true);
			col1.getColumn().setText("Data Fields");
			col2.setLabelProvider(new TreeViewerCellLabelProvider());
			col2.getColumn().setWidth(300);
			col2.getColumn().setResizable(true);
			col2.getColumn().setText("Picture|Usage");
			treeview.setContentProvider(new CobolContentAssistProvider(
												viewer, document, offset, 
												replace, shell,
												proposalPrefix));
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			treeview.getTree().setLayoutData(gd);
			treeview.setAutoExpandLevel(3);
			treeview.setInput(topElement);
			statusLabel = new Label(shell, SWT.LEFT | SWT.BOTTOM | SWT.WRAP);
			final Composite cmp = new Composite(shell, SWT.NONE);
			layout = new GridLayout(3, false);
			layout.marginRight  = 0;
			layout.marginLeft   = 0;
			layout.marginHeight = 0;
			layout.marginBottom = 0;
			layout.verticalSpacing = 2;
			cmp.setLayout(layout);
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			cmp.setLayoutData(gd);
			Label lbl = new Label(cmp, SWT.LEFT);
			lbl.setText("Search:");
			search = new Text(cmp, SWT.NONE);
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			search.setLayoutData(gd);
			search.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			lbl = new Label(cmp, SWT.RIGHT);
			lbl.setText("Press [Enter] to find next");
			// With no tree yet, the search field stays disabled and SetInput polls every second;
			// the timer is cancelled when the shell is disposed.
			if (topElement == null) {
				statusLabel.setText("loading");
				timer = new Timer();
				timer.schedule(new SetInput(), 0, 1000);
				shell.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event event) {
						timer.cancel();
					}
				});
				search.setEnabled(false);
			} else
				statusLabel.setText(QUAL_STR);
			gd = new GridData();
			gd.verticalAlignment = SWT.BOTTOM;
			gd.horizontalAlignment = SWT.FILL;
			statusLabel.setLayoutData(gd);
			// The bounds are captured once here, so moving or resizing the popup later does not
			// update the check on focus loss.
			final Rectangle rect = shell.getBounds();
			Listener listener = new Listener() {
				public void handleEvent(Event event) {
					if (event.type == SWT.Traverse) {
						switch (event.detail) {
						case SWT.TRAVERSE_ESCAPE:
							if (ignoreFocusOut) {
								ignoreFocusOut = false;
								break;
							}
							treeview.getTree().getShell().dispose();
							break;
						case SWT.TRAVERSE_RETURN:
							// Enter searches again only when the text still starts with the last
							// matched text; findNext makes the walk resume after that match.
							if (event.widget == search) {
								srchText = search.getText().trim().replace('-', '_').toLowerCase();
								if ( !srchText.isEmpty() && !lastSrchText.isEmpty() && 
										srchText.startsWith(lastSrchText)) {
									doSearch = false;
									findNext = true;
									CobolVariableElement retFi = locateElement(topElement);
									if (retFi != null) {
										treeview.expandToLevel(retFi, 1);
										treeview.setSelection(new StructuredSelection(retFi), true);
									}
								}
							}
							break;
						case SWT.TRAVERSE_TAB_PREVIOUS:
						case SWT.TRAVERSE_TAB_NEXT:
							// The tab key is cancelled and focus swaps between the tree and the
							// search field; the flag stops the resulting FocusOut from closing the
							// popup.
							event.doit = false;
							ignoreFocusOut = true;
							if (event.widget == treeview.getTree())
								search.setFocus();
							else
								treeview.getTree().setFocus();
							break;
						}
					} else if (event.type == SWT.FocusOut) {
						if (ignoreFocusOut) {
							ignoreFocusOut = false;
							return;
						}
						// Focus loss while the pointer is inside the popup's original bounds
						// leaves it open.
						if ( rect.contains(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y) ) {
						      return;
						}
						treeview.getTree().getShell().dispose();
					}
					return;
				}
			};
			treeview.getTree().addListener(SWT.FocusOut, listener);
			treeview.getTree().addListener(SWT.Traverse, listener);
			search.addListener(SWT.FocusOut, listener);
			search.addListener(SWT.Traverse, listener);
			shell.open();
			treeview.getTree().setFocus();
			search.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent arg0) {
					srchText = search.getText().trim().replace('-', '_').toLowerCase();
					// If the new text does not extend the last match, the search restarts from the
					// root. Otherwise it resumes at the last match, which can itself match again:
					// after "cu" found cust_id, typing "cus" tests cust_id first.
					if ( !srchText.isEmpty() && !srchText.equalsIgnoreCase(lastSrchText)) {
						if (lastSrchText.isEmpty() || !srchText.startsWith(lastSrchText))
							lastSrchItem = topElement;
						doSearch = false;
						CobolVariableElement retFi = locateElement(topElement);
						if (retFi != null) {
							treeview.expandToLevel(retFi, 1);
							treeview.setSelection(new StructuredSelection(retFi), true);
						}
					}
				}
				
			});
			// setText fires the modify listener, so an initial search text selects its first match
			// when the popup opens.
			if ( !srchText.isEmpty()) {
				ignoreFocusOut = true;
				search.setFocus();
				search.setText(srchText);
				search.setSelection(srchText.length());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// returns the matching element, or null if none is found
	private CobolVariableElement locateElement(CobolVariableElement curTop) {
		// Pre-order walk in which only nodes reached after doSearch turns on can match. In a plain
		// search, doSearch turns on at lastSrchItem, so that node is tested. In a find-next
		// search, doSearch turns on only after lastSrchItem fails the test, so the walk continues
		// with its children and the nodes after it. There is no wrap-around: null means nothing
		// matches past that point.
		if (findNext == false && lastSrchItem == curTop) {
			doSearch = true;
		}
		// The comparison is case-sensitive against the stored name, which is why the search text
		// is lowercased and hyphens become underscores; "CUST-ID" becomes "cust_id".
		if (doSearch == true && String.valueOf(curTop.getName()).startsWith(srchText)) {
			lastSrchText = srchText;
			lastSrchItem = curTop;
			return curTop;
		}
		
		if (findNext == true && lastSrchItem == curTop) {
			doSearch = true;
			findNext = false;
		}
		if (curTop.hasChildren()) {
			CobolVariableElement[] children = curTop.getChildren();
			for (CobolVariableElement elem : children) {
				CobolVariableElement retElem = locateElement(elem);
				if (retElem != null)
					return retElem;
			}
		}
		return null;
	}
	
	public void resetInput(CobolVariableElement elem) {
		// Only the field is set; the tree shows the new root only if the polling timer is still
		// running.
		topElement = elem;
	}
	
	class SetInput extends TimerTask {
		@Override
		public void run() {
			// The timer thread posts the work to the UI thread, because widgets may be touched
			// only there.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// A tick can still run after the shell has closed and before the dispose
					// listener cancels the timer.
					if (statusLabel.isDisposed())
						return;
					if (topElement == null)
						statusLabel.setText(statusLabel.getText() + ".");
					else {
						timer.cancel();
						treeview.setInput(topElement);
						statusLabel.setText(QUAL_STR);
						search.setEnabled(true);
					}
				}
			});
		}
	}
	class TreeViewerCellLabelProvider extends CellLabelProvider {
		@Override
		public void update(ViewerCell arg0) {
			Object obj = arg0.getElement();
			if (obj instanceof CobolVariableElement) {
				if (arg0.getColumnIndex() == 0) {
					// Filler entries are shown as FILLER in red; other names are upper-cased with
					// underscores turned into hyphens.
					if ( ((CobolVariableElement)obj).isFiller() ) {
						arg0.setForeground(colorRed);
						arg0.setText("FILLER");
					} else
						arg0.setText(String.valueOf(((CobolVariableElement) obj).getName()).toUpperCase().replace('_', '-'));
				} else if (arg0.getColumnIndex() == 1) {
					char[] pic = ((CobolVariableElement) obj).getPicString();
					if (pic != null)
						arg0.setText(String.valueOf(pic).toUpperCase());
				}
			}
		}
	}

}
