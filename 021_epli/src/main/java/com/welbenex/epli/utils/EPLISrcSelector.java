package com.welbenex.epli.utils;

import com.welbenex.epli.ui.EPLIPlugin;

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

//*******************************************************************
// Program: EPLISrcSelector.java
// 
// Description:
//   Provides a dialog which the programmer may use to select the
// declaring program which should be used to discover the definition
// of the tag which is being processed in the editor.
//*******************************************************************
public class EPLISrcSelector
{
  
  final Shell SrcSelectShell;
  
  public String selSrc = "";
  public String selPrj = "";
  public String selPrg = "";           // The program name
  public String selJavaSrc = "";       // Any associated Java code
  
  public static String EPLI_DEFN_LOOKUP_WORKSET = "EPLI_DEFN_LOOKUP_WORKSET";
  
  /**
   * Blocks until the dialog closes. The choice is left in the public sel fields. They stay empty
   * strings if the dialog is closed without a selection.
   */
  public EPLISrcSelector(ArrayList<String[]> prgList)
  {
    
    // Create the shell
    SrcSelectShell = new Shell(Display.getDefault(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    
    // Set up to place the shell in the center of the display
    int colorId = 1;
    Display display = Display.getDefault();
    Color bgColor = display.getSystemColor(colorId);
    Rectangle monitor = display.getPrimaryMonitor().getBounds();
    Rectangle alertRect = SrcSelectShell.getBounds();
    // Centers on the primary monitor. For example, a 1920-wide monitor at x=0 with an 800-wide
    // shell gives a left edge of (1920-800)/2 = 560.
    int leftSide = monitor.x + (monitor.width - alertRect.width) / 2;
    int top = monitor.y + (monitor.height - alertRect.height) / 2;
    SrcSelectShell.setLocation(leftSide, top);
    SrcSelectShell.setBackground(bgColor);
    
    // Set the shell text
    SrcSelectShell.setText("Declaring Program Selection:");
    
    // Now add a table of programs
    final Table prgTable = new Table(SrcSelectShell, 82692);
    // Set the layout
    FormLayout layout = new FormLayout ();
    layout.marginWidth = 4;
    layout.marginHeight = 4;
    SrcSelectShell.setLayout (layout);
    
    SrcSelectShell.addListener(SWT.Resize, new Listener()
    {
      public void handleEvent(Event event) 
      {
        SrcSelectShell.layout();
      }
    }
    );
    
    // Add the use-as-workset button to the display
    final Button bWork = new Button(SrcSelectShell, SWT.CHECK);
    bWork.setText("[Use as Workset]");
    bWork.setBackground(bgColor);
    
    // Set form data for the table
    FormData data = new FormData();
    data.left = new FormAttachment (0, 0);
    data.right = new FormAttachment (100, -4);
    data.top = new FormAttachment (0, 0);
    // Stops the table 25 pixels above the bottom so the checkbox, placed 15 pixels above the
    // bottom, is not covered.
    data.bottom = new FormAttachment (100, -25);
    prgTable.setLayoutData(data);
    
    // Set form data for the Workset button
    FormData data1 = new FormData();
    data1.left = new FormAttachment (0, 5);
    data1.top = new FormAttachment (100, -15);
    bWork.setLayoutData(data1);
    
    // Set the shell size and open it
    SrcSelectShell.setSize(1000,300);
    SrcSelectShell.open();
    
    // Now add the columns to the table, etc.
    prgTable.setHeaderVisible(true);
    prgTable.setLinesVisible(true);

    // Define the callback for column header...
    Listener sortListener = new Listener()
    {
      public void handleEvent(Event e)
      {
        TableItem[] items = prgTable.getItems();
        Collator collator = Collator.getInstance(Locale.getDefault());
        TableColumn prevCol = prgTable.getSortColumn();
        TableColumn column = (TableColumn) e.widget;
        int dir = prgTable.getSortDirection();
        int clickDir;
        // Clicking the current sort column reverses its direction. Clicking any other column
        // starts ascending.
        if (prevCol == column)
          clickDir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
        else
        {
          clickDir = SWT.UP;
          prgTable.setSortColumn(column);
        }
        
        // Find the column index to sort on
        int sortDir = clickDir;
        String s = column.getText();
        int index = 0;
        // The column is found by its header text. The hidden fourth column has no sort listener,
        // so index stays 0, 1 or 2.
        if (s.equalsIgnoreCase("Project"))
          index = 0;
        if (s.equalsIgnoreCase("Program"))
          index = 1;
        if (s.equalsIgnoreCase("Path"))
          index = 2;
                
        // Do the sort...insertion sort on the table items.
        for (int i = 1; i < items.length; i++)
        {
          String value1 = items[i].getText(index);
          for (int j = 0; j < i; j++)
          {
            String value2 = items[j].getText(index);
            if (sortDir == SWT.UP)
            {
              if (collator.compare(value1, value2) < 0)
              {
                // Move the item ahead of the j-th one
                String[] ss = new String[] {items[i].getText(0),items[i].getText(1),items[i].getText(2),items[i].getText(3)};
                items[i].dispose();
                TableItem item = new TableItem(prgTable, SWT.NONE, j);
                item.setText(ss);
                // Disposing and re-creating shifts the rows, so the array is re-read. The break
                // then moves on to the next i.
                items = prgTable.getItems();
                break;
              }
            }
            else
            {
              if (collator.compare(value1, value2) > 0)
              {
                // Move the item ahead of the j-th one
                String[] ss = new String[] {items[i].getText(0),items[i].getText(1),items[i].getText(2),items[i].getText(3)};
                items[i].dispose();
                TableItem item = new TableItem(prgTable, SWT.NONE, j);
                item.setText(ss);
                items = prgTable.getItems();
                break;
              }
            }
          }
        }
        prgTable.setSortColumn(column);
        prgTable.setSortDirection(clickDir);
      }
    };

    // Create the columns of the table, define sort order
    TableColumn tcProject = new TableColumn(prgTable, SWT.NONE);
    tcProject.setText("Project");
    tcProject.setWidth(100);
    tcProject.addListener(SWT.Selection, sortListener);
    // Shows a descending indicator on Project at first, so the first click on Project sorts
    // ascending.
    prgTable.setSortColumn(tcProject);
    prgTable.setSortDirection(SWT.DOWN);
    
    TableColumn tcPrgName = new TableColumn(prgTable, SWT.NONE);
    tcPrgName.setText("Program");
    tcPrgName.setWidth(100);
    tcPrgName.addListener(SWT.Selection, sortListener);
    TableColumn tcPrgPath = new TableColumn(prgTable, SWT.NONE);
    tcPrgPath.setText("Path");
    tcPrgPath.setWidth(700);
    tcPrgPath.addListener(SWT.Selection, sortListener);
    
    // Hidden column holding the associated Java source
    TableColumn tcPrgSrc = new TableColumn(prgTable, SWT.NONE);
    tcPrgSrc.setText("");
    // Zero width keeps the Java source text in each row without showing it.
    tcPrgSrc.setWidth(0);
        
    for (int i=0; i<prgList.size(); i++)
    {
      // Each row is inserted at index 0, so rows appear in reverse of prgList order. Each String[]
      // fills columns in the order project, program, path, Java source.
      TableItem tb = new TableItem(prgTable, SWT.NONE, 0);
      tb.setText(prgList.get(i));
    }
    
    SrcSelectShell.addListener (SWT.Traverse, new Listener ()
    {
      public void handleEvent (Event event)
      {
        switch (event.detail)
        {
          case SWT.TRAVERSE_ESCAPE:
            SrcSelectShell.close ();
            // Consumes the Escape traversal so it is not processed further after the shell is
            // closed.
            event.detail = SWT.TRAVERSE_NONE;
            event.doit = false;
            break;
        }
      }
    }
    );
    
    //
    // The user has picked a Program
    //
    prgTable.addListener(SWT.Selection, new Listener()
    {
      public void handleEvent(Event event)
      {
        // Get the path, program, project and Java source of the selection
        selSrc = prgTable.getSelection()[0].getText(2);
        selPrg = prgTable.getSelection()[0].getText(1);
        selPrj = prgTable.getSelection()[0].getText(0);
        selJavaSrc = prgTable.getSelection()[0].getText(3);
        // The workset is saved only if the checkbox is ticked when the row is picked.
        if (bWork.getSelection())
        {
          // The user has selected a program, save it in the
          // defined workset location if that option was chosen.
          IPreferenceStore store = EPLIPlugin.getDefault().getPreferenceStore();
          if (store != null)
          {
            // Since we have a store, put this defined workset path info into it.
            store.setValue(EPLI_DEFN_LOOKUP_WORKSET,selPrj+","+selPrg+","+selSrc+","+selJavaSrc);
          }
        }
        // Exit the dialog
        SrcSelectShell.close();
      }
    });
    
    // Now run the dialog until the user selects
    while (SrcSelectShell.isDisposed() == false)
    {
      // Runs the event loop here, which makes the constructor modal until the shell is disposed by
      // Escape, the close button or a selection.
      if (Display.getDefault().readAndDispatch() == false)
        Display.getDefault().sleep();
    }
  }
  
}
// EPLISrcSelector
