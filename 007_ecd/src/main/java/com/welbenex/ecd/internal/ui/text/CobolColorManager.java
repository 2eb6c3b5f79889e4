package com.welbenex.ecd.internal.ui.text;

import java.util.HashMap;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.IColorManager;

/**
 * The editor's colours: a colour key is looked up in the plug-in's preferences (black when
 * unset); colours are made once per RGB and disposed with the manager.
 */
public class CobolColorManager implements IColorManager {

	private final HashMap<RGB, Color> colors = new HashMap<RGB, Color>();

	public Color getColor(String key) {
		// A key that is unset or not a valid "r,g,b" string gives black.
		return getColor(StringConverter.asRGB(CobolPlugin.getDefault().getPreferenceStore().getString(key), new RGB(0, 0, 0)));
	}

	public Color getColor(RGB rgb) {
		// One Color per RGB value, so keys with the same value share a single object.
		Color c = colors.get(rgb);
		if (c == null) {
			c = new Color(rgb);
			colors.put(rgb, c);
		}
		return c;
	}

	public void dispose() {
		colors.clear();
	}
}
