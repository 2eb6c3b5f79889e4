/*
 * Maps symbolic color keys to RGB values read from the plugin preference store, and hands out SWT
 * Color objects cached per display and per RGB. getColor(String) resolves a key through myKeyTable
 * and then calls getColor(RGB), which creates each Color once per display and reuses it
 * afterwards. A display's Colors are disposed by a hook registered when that display is first
 * used, or by dispose() when auto-dispose is off.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.ui.EPLIEditorPreferencePage;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.ui.text.IColorManagerExtension;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class EPLIColorManager implements IColorManager, IColorManagerExtension
{
	/**
	 * Outer map is keyed by display; the inner map holds one Color per RGB created on that
	 * display, so equal RGBs share one Color.
	 */
	protected Map<Display, Map<RGB, Color>> myDisplayTable;
	protected Map<String, RGB> myKeyTable;
	/**
	 * When true, dispose() does nothing and cleanup relies on the display's disposeExec hook
	 * alone.
	 */
	protected boolean fAutoDisposeOnDisplayDispose;
	
	public EPLIColorManager()
	{
		this(true);
	}
	
	public EPLIColorManager( boolean autoDisposeOnDisplayDispose )
	{
		myDisplayTable = new HashMap<Display, Map<RGB, Color>>(2);
		myKeyTable = new HashMap<String, RGB>(10);
		fAutoDisposeOnDisplayDispose = autoDisposeOnDisplayDispose;
		initializeColorMapping();
	}

	public void dispose()
	{
		if( !fAutoDisposeOnDisplayDispose )
			dispose( Display.getCurrent() );
	}

	private void dispose( Display display )
	{
		// Disposes every live Color cached for this display; a display with no table is a no-op.
		Map colorTable = myDisplayTable.get( display );
		if( colorTable != null )
		{
			Iterator colorIter = colorTable.values().iterator();
			while( colorIter.hasNext() ) 
			{
				Color c = (Color)colorIter.next();
				if( c != null && !c.isDisposed() )
					c.dispose();
			}
		}
	}

	public Color getColor( String rgbString ) 
	{
		if( rgbString == null )
			return null;
		else
			return getColor( myKeyTable.get( rgbString ) );
	}

	public Color getColor( RGB rgb ) 
	{
		if( rgb == null )
			return null;
		final Display display = Display.getCurrent();
		Map colorTable = (Map) myDisplayTable.get( display );
		// First request on this display: create its table and register one disposeExec hook, so
		// its Colors are freed when the display is disposed.
		if( colorTable == null ) 
		{
			colorTable = new HashMap<RGB, Color>(10);
			myDisplayTable.put( display, colorTable );
			display.disposeExec( new Runnable() {
				public void run() {
					dispose( display );
				}
			});
		}
		Color color = (Color) colorTable.get( rgb );
		if( color == null ) 
		{
			color = new Color( Display.getCurrent(), rgb );
			colorTable.put( rgb, color );
		}
		return color;
	}

	protected void initializeColorMapping() 
	{
		IPreferenceStore store;
		try 
		{
			store = EPLIPlugin.getDefault().getPreferenceStore();
		}
		catch ( Exception e ) 
		{
			// Without a store no keys are mapped, and every getColor(String) lookup then returns
			// null.
			store = null;
		}
		
		if ( store != null )
		{
			// Each key takes the color stored under the first column of the matching
			// preference-page row, rows 0 through 9 in order.
			put( "epli_ml_comment", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[0][0] ) ); //$NON-NLS-1$
			put( "epli_sl_comment", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[1][0] ) ); //$NON-NLS-1$
			put( "epli_sq_string", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[2][0] ) ); //$NON-NLS-1$
			put( "epli_dq_string", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[3][0] ) ); //$NON-NLS-1$
			put( "epli_compiler", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[4][0] ) ); //$NON-NLS-1$
			put( "epli_numerics", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[5][0] ) ); //$NON-NLS-1$
			put( "epli_keywrds", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[6][0] ) ); //$NON-NLS-1$
			put( "epli_procedure_tags", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[7][0] ) ); //$NON-NLS-1$
			put( "epli_default", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[8][0] ) ); //$NON-NLS-1$
			put( "epli_exec_cics", PreferenceConverter.getColor( store, EPLIEditorPreferencePage.colorArray[9][0] ) ); //$NON-NLS-1$
		}
	}
	
	public void put( String key, RGB value) 
	{
		// Unlike bindColor, this overwrites an existing mapping.
		myKeyTable.put( key, value );
	}
	
	public void bindColor(String symbolicName, RGB fgRGB)
	{
		// Binding a name that already has an RGB throws UnsupportedOperationException; use put to
		// replace it.
		if( myKeyTable.get( symbolicName ) != null )
			throw new UnsupportedOperationException(); 
		else
			myKeyTable.put( symbolicName, fgRGB );
	}
	
	public void unbindColor(String symbolicName)
	{
		// Only the name mapping is dropped; a Color already cached for that RGB stays alive until
		// its display is disposed.
		myKeyTable.remove( symbolicName );
	}
}
