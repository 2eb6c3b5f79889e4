package com.welbenex.jcl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads a job deck (or a procedure or INCLUDE member) and, with echo, copies each line read into the
 * job's card listing.
 */
public class EchoInputStream extends InputStream {

	private final InputStream in;
	private final LinkedList<String> cards;
	private final boolean echo;
	private final StringBuilder line = new StringBuilder();

	public EchoInputStream(File f, LinkedList<String> cards, boolean echo) throws FileNotFoundException {
		this.in = new FileInputStream(f);
		this.cards = cards;
		this.echo = echo;
	}

	@Override
	public int read() throws IOException {
		int c = in.read();
		// A line ends at '\n', or at end of input when a last line has no newline; an empty final
		// read adds no card.
		if (c == '\n' || (c < 0 && line.length() > 0)) {
			if (echo && cards != null) {
				int end = line.length();
				// A "\r\n" line ending leaves its '\r' out of the card.
				if (end > 0 && line.charAt(end - 1) == '\r') {
					end--;
				}
				cards.add(line.substring(0, end));
			}
			line.setLength(0);
		} else if (c >= 0) {
			// Each byte becomes one char, as in ISO-8859-1.
			line.append((char) c);
		}
		return c;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
