/*
 * Shows a modal window with one row per Project/Program/Path triple from the given list, and
 * blocks in its own event loop until that window is closed. Clicking a row copies its three cells
 * into the public fields. If the checkbox is ticked, it also saves them as one comma-joined string
 * in the plug-in preference store, then closes the window. Escape closes it without a choice, so
 * the fields stay empty. A header click reorders the rows by that column's text.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Popup Shell for Project/Program/Path selection
 *
 */
public class CobolSrcSelector {
	final Shell SrcSelectShell;
	/**
	 * These three fields stay empty strings unless a row was clicked before the window closed, so
	 * callers can test for "" to detect a cancel.
	 */
	public  String selSrc = "";
	public  String selPrj = "";
	public  String selPrg = "";
	
	/**
	 * Preference key under which the chosen row is saved as "project,program,path" when the
	 * workset checkbox is ticked.
	 */
	public static String COBOL_DEFN_LOOKUP_WORKSET = "COBOL_DEFN_LOOKUP_WORKSET"; 

	/**
	 * Each array in AL supplies the cell texts of one row, and its first three entries fill the
	 * three columns. The constructor returns only after the window is disposed.
	 */
	public CobolSrcSelector(ArrayList<String[]> AL) {
		SrcSelectShell = new Shell(Display.getDefault(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		Display d = Display.getDefault();
        Color mycolor = d.getSystemColor(SWT.COLOR_WHITE);
        Rectangle displayBounds = d.getPrimaryMonitor().getBounds();
        Rectangle shellBounds = SrcSelectShell.getBounds();

        // Centring uses the shell's size at this moment, which is taken before setSize below sets
        // it to 1000 by 300.
        int x = displayBounds.x + (displayBounds.width - shellBounds.width ) / 2;
        int y = displayBounds.y + (displayBounds.height - shellBounds.height) / 2;
        SrcSelectShell.setLocation(x,y);
        
        SrcSelectShell.setBackground(mycolor);
        SrcSelectShell.setText("Declaring Program Selection:");
		final Table prgTable = new Table(SrcSelectShell, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT | SWT.FULL_SELECTION);

		final FormLayout layout = new FormLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;

		SrcSelectShell.setLayout(layout);
		SrcSelectShell.addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event e) {
				SrcSelectShell.layout();
			}
		});
		final Button bWork = new Button(SrcSelectShell, SWT.CHECK);
		bWork.setText("[Use as Workset]");
		bWork.setBackground(mycolor);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, -4);
		data.top = new FormAttachment(0, 0);
		// The table stops 25 pixels above the bottom edge, leaving a strip where the checkbox,
		// placed 15 pixels above the bottom, is shown.
		data.bottom = new FormAttachment(100, -25);
		prgTable.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.top = new FormAttachment(100, -15);
		bWork.setLayoutData(data);

		SrcSelectShell.setSize(1000, 300);
		SrcSelectShell.open();
		
			prgTable.setHeaderVisible(true);
			prgTable.setLinesVisible(true);
			Listener sortListener = new Listener() {
				public void handleEvent(Event e) {
					// determine new sort column and direction
					TableItem[] items = prgTable.getItems();
					Collator collator = Collator.getInstance(Locale.getDefault());
					TableColumn sortColumn = prgTable.getSortColumn();
					TableColumn currentColumn = (TableColumn) e.widget;
					int dir = prgTable.getSortDirection();
					// A second click on the same column flips the direction, and a click on a
					// different column always starts ascending.
					if (sortColumn == currentColumn) {
						dir = (dir == SWT.UP ? SWT.DOWN : SWT.UP);
					} else {
						prgTable.setSortColumn(currentColumn);
						dir = SWT.UP;
					}
					final int direction = dir;
					String value =  currentColumn.getText();
					// The column index comes from the header text, and any unmatched text falls
					// back to column 0.
					int columnNum = 0;
					if (value.equalsIgnoreCase("Project")) {
						columnNum = 0;
					}
					if (value.equalsIgnoreCase("Program")) {
						columnNum = 1;
					}
					if (value.equalsIgnoreCase("Path")) {
						columnNum = 2;
					}
					
					// sort the data based on column and direction
					for (int i = 1; i < items.length; i++) {
						String value2 = items[i].getText(columnNum);
						for (int j = 0; j < i; j++) {							
							String value1 = items[j].getText(columnNum);
							if (direction == SWT.UP) {
								if (collator.compare(value2, value1) < 0) {
									String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2)};
									// The old item is disposed and a new one made at j, so the
									// item array is re-read because every index after j has
									// shifted.
									items[i].dispose();
									TableItem item = new TableItem(prgTable, SWT.NONE, j);
									item.setText(values);
									items = prgTable.getItems();
									break;
								}
							} else {
								if (collator.compare(value2, value1) > 0) {
									String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2)};
									items[i].dispose();
									TableItem item = new TableItem(prgTable, SWT.NONE, j);
									item.setText(values);
									items = prgTable.getItems();
									break;
								}
							}
						}
					}
					prgTable.setSortColumn(currentColumn);
					prgTable.setSortDirection(dir);
				}

			};
			TableColumn proColumn = new TableColumn(prgTable, SWT.NONE);
			proColumn.setText("Project");
			proColumn.setWidth(100);
			proColumn.addListener(SWT.Selection, sortListener);
			// The Project header starts out marked descending without the rows being sorted, so
			// the first click on it sorts ascending.
			prgTable.setSortColumn(proColumn);
			prgTable.setSortDirection(SWT.DOWN);
			
			TableColumn prgColumn = new TableColumn(prgTable, SWT.NONE);
			prgColumn.setText("Program");
			prgColumn.setWidth(100);
			prgColumn.addListener(SWT.Selection, sortListener);

			TableColumn pathColumn = new TableColumn(prgTable, SWT.NONE);
			pathColumn.setText("Path");
			pathColumn.setWidth(700);
			pathColumn.addListener(SWT.Selection, sortListener);

			for (int counter = 0; counter < AL.size(); counter++) {
				// Inserting each new row at index 0 shows the list in reverse order, so [A, B, C]
				// appears as C, B, A.
				final TableItem item = new TableItem(prgTable, SWT.NONE, 0);
				item.setText(AL.get(counter));
			}

		SrcSelectShell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				switch (e.detail) {
				case SWT.TRAVERSE_ESCAPE:
					SrcSelectShell.close();
					e.detail = SWT.TRAVERSE_NONE;
					// Clearing doit stops any further handling of the Escape key after the window
					// is closed.
					e.doit = false;
					break;
				}
			}
		});

		prgTable.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// This fires on a single click and reads the first selected row, taking column 2
				// as path, column 1 as program and column 0 as project.
				selSrc = prgTable.getSelection()[0].getText(2);
				selPrg = prgTable.getSelection()[0].getText(1);
				selPrj = prgTable.getSelection()[0].getText(0);
				if (bWork.getSelection() == true)  {
	    	 	    	IPreferenceStore ps = CobolPlugin.getDefault().getPreferenceStore();
    	 	    	if (ps!=null) {
    	 	    		 ps.setValue(COBOL_DEFN_LOOKUP_WORKSET,selPrj+","+selPrg+","+selSrc);
    	 	    	}
				}
				// Closing disposes the shell, which ends the wait loop below and lets the
				// constructor return to its caller.
				SrcSelectShell.close();
			}

		});

		while (!SrcSelectShell.isDisposed()) {
			if (!Display.getDefault().readAndDispatch()) {
				Display.getDefault().sleep();
			}
		}
	}
}
