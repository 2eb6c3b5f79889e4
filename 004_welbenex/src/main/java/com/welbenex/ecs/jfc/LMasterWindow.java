/*
 * A layer sized as a grid of cells: its pixel size is its column and line counts times the cell
 * width and height, and it paints its own background and border. Each setter stores its value and
 * repaints. The int overloads take any non-zero number as on and map color numbers through
 * getCobolColor. paintComponent fills first, with a vertical gradient or the background, then
 * draws the border on top.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * The layer of an {@link LWindow} that holds its controls: a grid of lines and columns of cells,
 * painted plain or with a gradient, with an optional border.
 */
@SuppressWarnings("serial")
public class LMasterWindow extends LComponent {

	/**
	 * The grid starts at 80 by 25 cells; setColumnLineCount keeps these counts when it is given a
	 * count of 0 or less.
	 */
	private int columnCount = 80;
	private int lineCount = 25;
	private boolean gradient;
	private Color gradientForeground;
	private Color gradientBackground;
	private boolean gradientBorder;
	private int borderThickness;
	private Color borderColor;

	public void setColumnCount(int columns) {
		setColumnLineCount(columns, lineCount);
	}

	public void setLineCount(int lines) {
		setColumnLineCount(columnCount, lines);
	}

	/** Size the layer to the given number of cells; a count of 0 or less keeps the one it has. */
	public void setColumnLineCount(int columns, int lines) {
		if (columns > 0)
			columnCount = columns;
		if (lines > 0)
			lineCount = lines;
		// The size is worked out again on every call, even when neither count changed, so a
		// changed cell size is picked up; for example, 80 columns of 8-pixel cells make 640
		// pixels.
		Dimension d = new Dimension(columnCount * getCellWidth(), lineCount * getCellHeight());
		setPreferredSize(d);
		// Setting the size as well as the preferred size resizes the layer at once instead of at
		// the next layout.
		setSize(d);
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setGradient(boolean state) {
		gradient = state;
		repaint();
	}

	public void setGradient(int state) {
		setGradient(state != 0);
	}

	public boolean isGradient() {
		return gradient;
	}

	public int getGradient() {
		return gradient ? 1 : 0;
	}

	public void setGradientForeground(Color c) {
		gradientForeground = c;
		repaint();
	}

	public void setGradientForeground(int color) {
		setGradientForeground(getCobolColor(color));
	}

	public Color getGradientForeground() {
		return gradientForeground;
	}

	public void setGradientBackground(Color c) {
		gradientBackground = c;
		repaint();
	}

	public void setGradientBackground(int color) {
		setGradientBackground(getCobolColor(color));
	}

	public Color getGradientBackground() {
		return gradientBackground;
	}

	public void setGradientBorder(boolean state) {
		gradientBorder = state;
		repaint();
	}

	public void setGradientBorder(int state) {
		setGradientBorder(state != 0);
	}

	public boolean isGradientBorder() {
		return gradientBorder;
	}

	public int getGradientBorder() {
		return gradientBorder ? 1 : 0;
	}

	public void setBorderThickness(int n) {
		borderThickness = n;
		repaint();
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public void setBorderColor(Color c) {
		borderColor = c;
		repaint();
	}

	public void setBorderColor(int color) {
		setBorderColor(getCobolColor(color));
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/** Give the focus back to the first control that takes it. */
	public void snatchFocus() {
		// Controls are tried in the container's order, and a hidden, disabled or unfocusable one
		// is passed over; nothing happens when none of them qualifies.
		for (Component c : getComponents()) {
			if (c.isFocusable() && c.isEnabled() && c.isVisible()) {
				c.requestFocusInWindow();
				return;
			}
		}
	}

	protected void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		// Both gradient colors must be set; with either one null, the plain branch below is used
		// instead.
		if (gradient && gradientForeground != null && gradientBackground != null) {
			((Graphics2D) g).setPaint(new GradientPaint(0, 0, gradientForeground, 0, h, gradientBackground));
			g.fillRect(0, 0, w, h);
		} else if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, w, h);
		}
		if (borderThickness > 0 && borderColor != null) {
			g.setColor(borderColor);
			// Each pass draws a one-pixel frame inset by i, so a thickness of 3 on a 100 by 50
			// layer draws frames of 99 by 49, 97 by 47 and 95 by 45.
			for (int i = 0; i < borderThickness; i++)
				g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}
}
