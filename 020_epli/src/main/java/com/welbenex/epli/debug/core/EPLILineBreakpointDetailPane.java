/*
 * Shows and edits the settings of a selected EPLI line breakpoint in a debug detail pane.
 * createControl builds a five-column grid of check boxes, radio buttons and text fields, and their
 * listeners write each change straight to the breakpoint held in clbp. display copies that
 * breakpoint's hit count, trigger state, suspend policy and condition into the widgets, and hides
 * the pane when the selection is empty. createControl must run before display, and the listeners
 * act on whichever breakpoint display stored last.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.breakpoints.EPLILineBreakpoint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.IDetailPane2;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

public class EPLILineBreakpointDetailPane implements IDetailPane2
{
	public final static String ID = "EPLILineBreakpointDetailPane";
	public final static String NAME = "EPLI Line Breakpoint Detail Pane";
	public static final String DESCRIPTION = "Pane that displays the attributes of a EPLI Line Breakpoint";
	
	/**
	 * Root composite; display toggles its visibility rather than rebuilding the controls.
	 */
	Composite selectionGroup;
	private Text countText;
	private Text ConditionText;
	Button HitBttn;
	Button TriggBttn;
	Button ThreadBttn;
	Button VmBttn;
	Button ConditionBttn;
	/**
	 * The breakpoint currently shown, replaced on each display call; every listener writes to it.
	 */
	EPLILineBreakpoint clbp = null;	
	
    @Override
	public void init(IWorkbenchPartSite site)
	{		
	}

    @Override
	public Control createControl(Composite parent)
	{
		selectionGroup = new Composite(parent, SWT.NONE);
        selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Each row needs five cells: row 1 is the trigger box plus four fillers, row 2 is hit box,
        // count field, filler and the two radios, row 3 is the condition box plus four fillers,
        // and row 4 is the condition text spanning all five.
        GridLayout layout = new GridLayout(5, false);
		layout.verticalSpacing = 10;
		selectionGroup.setLayout(layout);
		
		TriggBttn = new Button(selectionGroup, SWT.CHECK);
		TriggBttn.setText("Trigger Point");
		
		// Four blank labels finish row 1 so the hit count controls start a new row.
		Label dummyLabel = new Label(selectionGroup, SWT.NONE);
		dummyLabel = new Label(selectionGroup, SWT.NONE);
		dummyLabel = new Label(selectionGroup, SWT.NONE);
		dummyLabel = new Label(selectionGroup, SWT.NONE);
		
		HitBttn = new Button(selectionGroup, SWT.CHECK);
		HitBttn.setText("Hit count:");
		
		countText = new Text(selectionGroup, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER,
                false, false, 1, 1);
        data.widthHint = 44;
        countText.setLayoutData(data);
        // Stays disabled until the hit box is checked, or until display loads a breakpoint with a
        // positive hit count.
        countText.setEnabled(false);
        countText.addListener(SWT.Verify, numericVerifyListener);
        countText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event)
			{
			}
			@Override
			public void focusLost(FocusEvent event)
			{
				// The count is committed only when the field loses focus, not on each keystroke.
				setHitCount();
			}
        	
        });

        // Fills the third column so the two radio buttons take columns four and five.
        dummyLabel = new Label(selectionGroup, SWT.NONE);
	
        // Suspend Thread is the default until display reads the breakpoint's actual policy.
        ThreadBttn = new Button(selectionGroup, SWT.RADIO);
		ThreadBttn.setText("Suspend Thread");
		ThreadBttn.setSelection(true);
		
		VmBttn = new Button(selectionGroup, SWT.RADIO);
		VmBttn.setText("Suspend VM");
		
		ConditionBttn = new Button(selectionGroup, SWT.CHECK);
		ConditionBttn.setText("Enable Condition");
		
		// These labels pad row 3 so the condition text begins on its own row.
		dummyLabel = new Label(selectionGroup, SWT.NONE);

		dummyLabel = new Label(selectionGroup, SWT.NONE);
		dummyLabel = new Label(selectionGroup, SWT.NONE);
		dummyLabel = new Label(selectionGroup, SWT.NONE);
		ConditionText = new Text(selectionGroup, SWT.BORDER);
		ConditionText.setEnabled(true);
		data = new GridData(SWT.FILL, SWT.FILL, true,
                true, 5, 1);
        data.widthHint = 434;
        ConditionText.setLayoutData(data);
        ConditionText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event)
			{
			}
			@Override
			public void focusLost(FocusEvent event)
			{
				try
				{
					// The text is stored exactly as typed, including an empty string.
					clbp.setCondition(ConditionText.getText());
				}
				catch (CoreException e)
				{
					e.printStackTrace();
				}
			}
        });
        
		// One listener serves all five buttons and picks its action by comparing event.widget.
		SelectionListener ClickListener = new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent event)
			{				
			}

			@Override
			public void widgetSelected(SelectionEvent event)
			{								
				try
				{
					if (event.widget.equals(TriggBttn))
					{
						if (TriggBttn.getSelection())
						{
							clbp.setTriggerPoint(true);
						}
						else
						{
							clbp.setTriggerPoint(false);
						}
					}					
					else if (event.widget.equals(ConditionBttn))
					{
						if (ConditionBttn.getSelection())
						{
							clbp.setConditionEnabled(true);
							ConditionText.setEnabled(true);
							// Moving focus into the field means leaving it later commits the
							// condition through focusLost.
							ConditionText.setFocus();
						}
						else
						{
							clbp.setConditionEnabled(false);
							ConditionText.setEnabled(false);
						}
					}
					else if (event.widget.equals(ThreadBttn) && ThreadBttn.getSelection())
					{
						// suspend thread
						clbp.setSuspendPolicy(IJavaBreakpoint.SUSPEND_THREAD);						
					}
					else if (event.widget.equals(VmBttn) && VmBttn.getSelection())
					{
						// suspend VM
						clbp.setSuspendPolicy(IJavaBreakpoint.SUSPEND_VM);						
					}
					else if (event.widget.equals(HitBttn))
					{
						if (HitBttn.getSelection())
						{
							// Checking only enables the field; the number is stored by setHitCount
							// once focus leaves it.
							countText.setEnabled(true);
							countText.setFocus();
						}
						else  // Hitcount off
						{
							// Clearing the field and storing -1 matches how setHitCount and
							// display both treat a count of zero or less as no hit count.
							countText.setText("");
							countText.setEnabled(false);
							try
							{
								clbp.setHitCount(-1);
							}
							catch (CoreException | NumberFormatException e)
							{
								e.printStackTrace();
							}
						}
					}
				} catch (CoreException e)
				{
					e.printStackTrace();
				}
			}
			
		};

		TriggBttn.addSelectionListener(ClickListener);
		ConditionBttn.addSelectionListener(ClickListener);
		ThreadBttn.addSelectionListener(ClickListener);
		VmBttn.addSelectionListener(ClickListener);
		HitBttn.addSelectionListener(ClickListener);
		
		return selectionGroup;
	}
	
	/*----------------------------------------------------------------------------
	 * setHitCount()
	 * Store the GUI hitcount value; zero or blank means no hitcount (-1)
	 * and unchecks the hit count button.
	 *----------------------------------------------------------------------------*/	
private void setHitCount()
{
	String hitCountStr = countText.getText();
	
	// For example "0" unchecks the box and stores -1, while "12" is stored as 12. The verify
	// listener admits only digits, so parsing fails only past int range, e.g. "9999999999", which
	// prints the error and leaves the breakpoint unchanged.
	if (hitCountStr.isEmpty() || hitCountStr.equals("0"))  // Hitcount field not used
	{
		HitBttn.setSelection(false);
		countText.setText("");
		hitCountStr = "-1";
	}
	
	try
	{
		clbp.setHitCount(Integer.parseInt(hitCountStr));
	}
	catch (CoreException | NumberFormatException e)
	{
		e.printStackTrace();
	}
}

    @Override
	public void dispose()
	{
		// Do nothing.
	}

    @Override
	public void display(IStructuredSelection selection)
	{

		// Only the first selected element is checked; a non-empty selection of anything else
		// leaves the pane as it was.
		if (selection.getFirstElement() instanceof EPLILineBreakpoint)
		{
			if (!selectionGroup.isVisible())
			{
				selectionGroup.setVisible(true);
			}
			try
			{
				clbp = (EPLILineBreakpoint) selection.getFirstElement();

				int hitCount = clbp.getHitCount();

				// A count of 0 or less, such as the -1 written when hit counting is turned off,
				// shows as unchecked with an empty field.
				if (hitCount > 0)
				{
					HitBttn.setSelection(true);
					countText.setEnabled(true);
					countText.setText(hitCount + "");
				}
				else // no hitcount
				{
					HitBttn.setSelection(false);
					countText.setEnabled(false);
					countText.setText("");
				}
				
				if (clbp.isTriggerPoint())
				{
					TriggBttn.setSelection(true);					
				}
				else
				{
					TriggBttn.setSelection(false);
				}
				
				// Any policy other than SUSPEND_THREAD is shown as suspend VM, matching the two
				// values written by the radio handler.
				if (clbp.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_THREAD)  // suspend thread
				{
					ThreadBttn.setSelection(true);
					VmBttn.setSelection(false);
				}
				else  // suspend VM
				{
					ThreadBttn.setSelection(false);
					VmBttn.setSelection(true);
				}
				
				if (clbp.isConditionEnabled())
				{
					ConditionBttn.setSelection(true);
					ConditionText.setEnabled(true);
				}
				else
				{
					ConditionBttn.setSelection(false);
					ConditionText.setEnabled(false);
				}
				
				// A null condition is shown as empty text.
				if (clbp.getCondition() != null)
				{
					ConditionText.setText(clbp.getCondition());
				}
				else
				{
					ConditionText.setText("");
				}
				
			} catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
		else if  (selection.isEmpty())
		{
			// Once hidden, the pane is shown again by the visibility check above on the next
			// breakpoint selection.
			selectionGroup.setVisible(false);
		}
	}

    @Override
	public boolean setFocus()
	{
		// Do nothing.
		return false;
	}

    @Override
	public String getID()
	{
		return ID;
	}

    @Override
	public String getName()
	{
		return NAME;
	}

    @Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

    @Override
	public ISelectionProvider getSelectionProvider()
	{
		return null;
	}
	
    /**
     * Created as a field initializer, so it already exists when createControl attaches it to
     * countText.
     */
    Listener numericVerifyListener = new Listener() {
           	    	
      	public void handleEvent(Event event)
      	{
      		// event.text holds only the text being inserted; for a deletion it is empty, the loop
      		// does nothing and the edit goes through.
      		String string = event.text;
      		char[] chars = new char[string.length()];
      		string.getChars(0, chars.length, chars, 0);
      		
      		for (int i = 0; i < chars.length; i++)
      		{
      			// One non-digit rejects the whole insertion, so pasting "12a" inserts nothing.
      			if (!('0' <= chars[i] && chars[i] <= '9'))
      			{
      				event.doit = false;
      				return;
      			}
      		}
      	}
    };
}
