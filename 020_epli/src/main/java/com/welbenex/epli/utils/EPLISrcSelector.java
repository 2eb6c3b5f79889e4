/*
 * Shows a modal, resizable window that lists candidate sources in a table, and blocks inside the
 * constructor until the user picks a row or closes the window. The constructor builds the shell, a
 * table with three visible columns and one zero-width column, and a checkbox. It fills the rows
 * from the given arrays, then runs its own event loop until the shell is disposed. Picking a row
 * copies its four cells into the public sel fields and, when the checkbox is ticked, also saves
 * them in the plug-in preference store. Callers read the fields after the constructor returns;
 * they stay empty strings if the window is closed without a pick.
 */
package com.welbenex.epli.utils;

import com.welbenex.epli.ui.EPLIPlugin;

import java.text.Collator;
import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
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

public class EPLISrcSelector {
	
	final Shell SrcSelectShell;
	/**
	 * Set only by the table selection listener; an empty string means nothing was picked.
	 */
	public String selSrc = "";
	public String selPrj = "";
	public String selPrg = "";

	public String selJavaSrc = "";
	
	/**
	 * Preference key under which a ticked checkbox stores the pick as project, program, path and
	 * Java source joined by commas.
	 */
	public static String EPLI_DEFN_LOOKUP_WORKSET = "EPLI_DEFN_LOOKUP_WORKSET";

	/**
	 * Each array is passed to setText, so element k becomes the text of column k: project,
	 * program, path, then the hidden Java source.
	 */
	public EPLISrcSelector(ArrayList<String[]> cpps) {
		SrcSelectShell = new Shell(Display.getDefault(), SWT.RESIZE | SWT.CLOSE
                | SWT.TITLE | SWT.APPLICATION_MODAL);

		Display display = Display.getDefault();
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
        // Center the shell on the primary monitor.
        org.eclipse.swt.graphics.Rectangle screen = display.getPrimaryMonitor()
                .getBounds();
        org.eclipse.swt.graphics.Rectangle bounds = SrcSelectShell.getBounds();
        int x = screen.x + (screen.width - bounds.width) / 2;
        int y = screen.y + (screen.height - bounds.height) / 2;
        SrcSelectShell.setLocation(x, y);

		SrcSelectShell.setBackground(white);
		SrcSelectShell.setText(EPLIPlugin.getResourceString("EPLISrcSelector.selection"));

		// We need to launch the selection table.
		final Table prgTable = new Table (SrcSelectShell, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.LEFT);
		// Create the form layout.
		final FormLayout layout2 = new FormLayout();
		layout2.marginWidth = 4;
		layout2.marginHeight = 4;
		SrcSelectShell.setLayout( layout2 );
		
		// Re-layout the shell whenever it is resized.
		SrcSelectShell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				SrcSelectShell.layout();
				}
			});
		
		final Button bWork = new Button (SrcSelectShell, SWT.CHECK);
		bWork.setText(EPLIPlugin.getResourceString("EPLISrcSelector.useworkset"));
		bWork.setBackground(white);
		
		
        // The table fills the shell except 4 pixels at the right and 25 at the bottom, leaving a
        // strip for the checkbox, whose top sits 15 pixels above the bottom edge.
        FormData spec = new FormData();
        spec.left = new FormAttachment(0, 0);
        spec.right = new FormAttachment(100, -4);
        spec.top = new FormAttachment(0, 0);
        spec.bottom = new FormAttachment(100, -25);
        prgTable.setLayoutData(spec);

        FormData bspec = new FormData();
        bspec.left = new FormAttachment(0, 5);
        bspec.top = new FormAttachment(100, -15);
        bWork.setLayoutData(bspec);

        SrcSelectShell.setSize(1000, 300);
        SrcSelectShell.open();

		// Create a table with first column = Project, second column = Program, 3rd column = Path. 	
		prgTable.setHeaderVisible(true);
		prgTable.setLinesVisible(true);
		// Reorders the rows in place by the clicked column. Clicking the current sort column flips
		// the direction; clicking another column starts ascending.
		Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				TableItem[] items = prgTable.getItems ();
				Collator myCollator = java.text.Collator.getInstance (java.util.Locale.getDefault ());
				TableColumn column = prgTable.getSortColumn ();
				TableColumn currentColumn = (TableColumn)e.widget;
				int dir = prgTable.getSortDirection ();
				// Example: Project is preset as the sort column with DOWN, so the first click on
				// Project gives UP, and a first click on Program also gives UP.
				if (column == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					prgTable.setSortColumn (currentColumn);
					dir = SWT.UP;
				}
				// sort the data based on column and direction
				int index = 0;
				String title = currentColumn.getText();
				// The column index is chosen by header text, so these strings must match the
				// titles set below; an unmatched title falls back to column 0.
				if (title.equalsIgnoreCase("Project"))
					index = 0;
				if (title.equalsIgnoreCase("Program"))
					index = 1;
				if (title.equalsIgnoreCase("Path"))
					index = 2;
				// For each row i, scan the rows above it and move row i to the first position j
				// where it sorts before row j (ascending) or after it (descending). SWT rows can't
				// be moved, so the row is copied out with all four cells, including the hidden
				// one, then disposed and recreated at index j. items is re-read so later indices
				// match the new order.
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText (index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText (index);
						if (dir == SWT.UP) {
							if (myCollator.compare (value1, value2) < 0) {
								String[] values = {items[i].getText (0), 
										items[i].getText (1),
										items[i].getText (2),
										items[i].getText (3)};
								items[i].dispose ();
								TableItem item = new TableItem (prgTable, SWT.NONE, j);
								item.setText (values);
								items = prgTable.getItems ();
								break;
							}
						} else {
							if (myCollator.compare (value1, value2) > 0) {
								String[] values = {items[i].getText (0), 
										items[i].getText (1),
										items[i].getText (2),
										items[i].getText (3)};
								items[i].dispose ();
								TableItem item = new TableItem (prgTable, SWT.NONE, j);
								item.setText (values);
								items = prgTable.getItems ();
								break;
							}
						}
					}
				}
				prgTable.setSortColumn (currentColumn);
				prgTable.setSortDirection (dir);
			}
		};

		TableColumn column0 = new TableColumn (prgTable, SWT.NONE);
		column0.setText ("Project");
		column0.setWidth (100);
		column0.addListener (SWT.Selection, sortListener);
		
		// Starts as DOWN, so the first click on Project sorts ascending.
		prgTable.setSortColumn (column0);
		prgTable.setSortDirection (SWT.DOWN);

		TableColumn column1 = new TableColumn (prgTable, SWT.NONE);
		column1.setText ("Program");
		column1.setWidth (100);
		column1.addListener (SWT.Selection, sortListener);

		TableColumn column2 = new TableColumn (prgTable, SWT.NONE);
		column2.setText ("Path");
		column2.setWidth (700);
		column2.addListener (SWT.Selection, sortListener);

		// Add a hidden column to hold the Java source
		TableColumn column3 = new TableColumn (prgTable, SWT.NONE);
		column3.setText ("");
		// Zero width hides the Java source cell while keeping it readable as column 3; this column
		// gets no sort listener.
		column3.setWidth (0);

		for (int i = 0; i < cpps.size(); i++) {
			// Each row is inserted at index 0, so rows appear in the reverse of the list order; an
			// empty list leaves an empty table.
			TableItem item = new TableItem (prgTable, SWT.NONE, 0);
			item.setText (cpps.get(i));
		}

		SrcSelectShell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch (event.detail) {
				// Escape closes, and so disposes, the shell, which ends the event loop below with
				// all sel fields still empty. doit=false stops further traversal handling.
				case SWT.TRAVERSE_ESCAPE:
					SrcSelectShell.close();
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				}
			}
		});

		// Add a listener for the table. If any item in the table is selected, store it in selSrc.
		prgTable.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				// SWT.SINGLE allows at most one selected row, so element 0 is the picked row.
				selSrc = prgTable.getSelection()[0].getText(2);		// Path
				selPrg = prgTable.getSelection()[0].getText(1);		// Program
				selPrj = prgTable.getSelection()[0].getText(0);		// Project
				selJavaSrc = prgTable.getSelection()[0].getText(3);	// Java Source

				// The preference is written only if the checkbox is ticked at the moment of the
				// pick; a missing preference store is skipped silently.
				if (bWork.getSelection()) {
					final IPreferenceStore pStore = EPLIPlugin.getDefault().getPreferenceStore();
					if (pStore!= null) {
						pStore.setValue(EPLI_DEFN_LOOKUP_WORKSET, selPrj + "," + selPrg + "," + selSrc + "," + selJavaSrc);
					}
				}
				// Closing here ends the loop below, so the constructor returns with the fields
				// set.
				SrcSelectShell.close();
			}
		});

		// Enter the event loop.. 
		while ( !SrcSelectShell.isDisposed() ) {
			// Running the UI loop inside the constructor makes it block like a modal dialog until
			// the shell is disposed.
			if ( !Display.getDefault().readAndDispatch() )  
				Display.getDefault().sleep();
			}
		
	}
}
