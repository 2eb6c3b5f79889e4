package com.welbenex.ecs.exec;

import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

/** Loads an image named by a program: a file, a URL, or a resource on the class path. */
public class MediaImage {

	public static Image getImage(String name) {
		if (name == null)
			return null;
		name = name.trim();
		if (name.length() == 0)
			return null;
		try {
			URL url = null;
			if (new File(name).isFile())
				url = new File(name).toURI().toURL();
			else if (name.indexOf("://") > 0)
				url = new URL(name);
			else
				url = Utilities.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
			if (url == null)
				return null;
			ImageIcon icon = new ImageIcon(url);
			return icon.getIconWidth() > 0 ? icon.getImage() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
