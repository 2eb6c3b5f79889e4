package com.welbenex.epli.editor;

import com.welbenex.epli.ui.EPLIEditorPreferencePage;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.ui.text.IColorManagerExtension;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * A central place to get colors and manage their disposal.
 */
public class EPLIColorManager implements IColorManager, IColorManagerExtension {

	/** Colors created per display. */
	protected Map<Display, Map<RGB, Color>> myDisplayTable= new HashMap<Display, Map<RGB, Color>>(2);
	
	/**
	 * Maps the color keys set below to RGB values; the Color objects themselves live in
	 * myDisplayTable.
	 */
	protected Map<String, RGB> myKeyTable= new HashMap<String, RGB>(10);

	protected boolean fAutoDisposeOnDisplayDispose;

	/**
	 * Creates a new color manager.
	 */
	public EPLIColorManager() {
		this(true);
	}
	
	/**
	 * @param autoDisposeOnDisplayDispose <code>true</code> if disposal shall be connected to the current <code>Display</code>, 
	 * and <code>dispose()</code> should not be called. 
	 */
	public EPLIColorManager(boolean autoDisposeOnDisplayDispose) {
		fAutoDisposeOnDisplayDispose= autoDisposeOnDisplayDispose;
		initializeColorMapping();
	}

	/*
	 * @see IColorManager#dispose()
	 */
	public void dispose() {
		// With auto-dispose on, colors are freed by the disposeExec hook in getColor, so calling
		// dispose here is a no-op.
		if (!fAutoDisposeOnDisplayDispose)
			dispose(Display.getCurrent());
	}

	private void dispose(Display display) {
		Map map= (Map) myDisplayTable.get(display);
		if (null != map) {
			Collection<Color> colors= map.values();
			
			for (Iterator<Color> i= colors.iterator(); i.hasNext();) {
				Color color= (Color) i.next();
				if (null != color && !color.isDisposed())
					color.dispose();
			}
		}
	}

	/*
	 * @see IColorManager#getColor(String)
	 */
	public Color getColor(String key) {
		if (key == null)
			return null;
		return getColor((RGB)myKeyTable.get(key));
	}

	public Color getColor(RGB rgb) {
		if (rgb == null)
			return null;

		// Uses the current thread's display, so this must be called on a UI thread; any other
		// thread has a null display and fails at disposeExec.
		final Display display= Display.getCurrent();
		Map<RGB, Color> map= myDisplayTable.get(display);
		if (null == map) {
			map= new HashMap<RGB, Color>(10);
			myDisplayTable.put(display, map);
			// Registers disposal once per display, when its color map is first created, so every
			// color made for that display is freed with it.
			display.disposeExec(new Runnable() {
				public void run() {
					dispose(display);
				}
			});
		}

		Color color= (Color)map.get(rgb);
		if (color == null) {
			// Colors are cached by RGB, so keys that share an RGB share one Color instance.
			color= new Color(Display.getCurrent(), rgb);
			map.put(rgb, color);
		}

		return color;
	}

	/**
	 * Initializes the key mapping table.  This default
	 * implementation gets the EPLI colors from the Preference Store.
	 */
	protected void initializeColorMapping() {
		IPreferenceStore store = null;
		// If the plugin or its store is not available, the table stays empty and getColor returns
		// null for every key.
		try {
			store = EPLIPlugin.getDefault().getPreferenceStore();
		} catch (Exception e) {
			
		}
		if (store != null) {
			put("epli_ml_comment", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[0][0])); //$NON-NLS-1$
			put("epli_sl_comment", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[1][0]));  //$NON-NLS-1$
			put("epli_sq_string", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[2][0]));  //$NON-NLS-1$
			put("epli_dq_string", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[3][0]));  //$NON-NLS-1$
			put("epli_compiler", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[4][0])); //$NON-NLS-1$
			put("epli_numerics", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[5][0]));  //$NON-NLS-1$
			put("epli_keywrds", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[6][0])); //$NON-NLS-1$
			put("epli_procedure_tags", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[7][0]));  //$NON-NLS-1$
			put("epli_default", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[8][0]));  //$NON-NLS-1$
		}
	}

	/**
	 * Adds an color-binding to the maps keytable.
	 * If a binding with the same key already exists, binding is replaced.
	 *
	 * @param key The key to bind the RGB to
	 * @param rgb The RGB to bind to the key
	 */
	public void put(String key, RGB rgb) {
		myKeyTable.put(key, rgb);
	}

	/*
	 * @see IColorManagerExtension#bindColor(String, RGB)
	 */
	public void bindColor(String key, RGB rgb) {
		// Unlike put, binding refuses to replace an existing key.
		RGB existingRGB= (RGB) myKeyTable.get(key);
		if (existingRGB != null) 
			throw new UnsupportedOperationException();
		
		myKeyTable.put(key, rgb);
	}

	/*
	 * @see IColorManagerExtension#unbindColor(String)
	 */
	public void unbindColor(String key) {
		myKeyTable.remove(key);
	}
}
