package com.welbenex.ece.core.presentation.controller.bms.html;

import com.welbenex.ece.core.presentation.api.Form;
import com.welbenex.ece.core.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapSetObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;

public class HTMLForm implements Form {

	private static final String DEFAULT_TITLE = "Elastic Transaction Platform";	//$NON-NLS-1$

	private static final String DEFAULT_METADATA = "Elastic Transaction Platform";	//$NON-NLS-1$

	private static final String CSS_DIR = "css/";	//$NON-NLS-1$

	private static final String SCRIPTS_DIR = "scripts/";	//$NON-NLS-1$

	// JavaScript libraries
	private static final String KEYMAP_SCRIPT = "etpbms_keymap.js";	//$NON-NLS-1$

	private static final String INTERACTION_SCRIPT = "etpbms_interaction.js";	//$NON-NLS-1$

	private static final String JQUERY_SCRIPT = "jquery-2.1.3.min.js"; //$NON-NLS-1$

	public static final String JQUERY_ISLOADING_SCRIPT = "jquery.isloading.min.js";	//$NON-NLS-1$

	private static final String BOOTSTRAP_SCRIPT = "bootstrap.min.js"; //$NON-NLS-1$

	private static final String MASKED_SCRIPT = "maskedinput.js"; //$NON-NLS-1$

	private static final String AUTONUM_SCRIPT = "autonumeric.js"; //$NON-NLS-1$

	private static final String TABID_SCRIPT = "tabid.js"; //$NON-NLS-1$

	public static final String WEBSOCKET_SCRIPT = "websocket.js"; //$NON-NLS-1$

	private static final String UTILS_SCRIPT = "utils.js"; //$NON-NLS-1$

	// Cascading style sheets
	private static final String BOOTSTRAP = "bootstrap.css"; //$NON-NLS-1$

	private static final String STYLESHEET = "etpbms_stylesheet.css";	//$NON-NLS-1$

	public static final String FONT_AWESOME = "font-awesome.min.css"; //$NON-NLS-1$

	public static final String ISLOADING = "isloading.css";	//$NON-NLS-1$

	private static final int MAX_PF = 24;

	private static final int MAX_PA = 3;

	private static final String[] LINEPOS = {"00", "40.8em;", "39.1em;", 	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "37.4em;", "35.7em;", "34.0em;", 			//$NON-NLS-1$ //$NON-NLS-2$
                                "32.3em;", "30.6em;", "28.9em;", 			//$NON-NLS-1$ //$NON-NLS-2$
                                "27.2em;", "25.5em;", "23.8em;", 			//$NON-NLS-1$ //$NON-NLS-2$
                                "22.1em;", "20.4em;", "18.7em;", 			//$NON-NLS-1$ //$NON-NLS-2$
								"17.0em;", "15.3em;", "13.6em;", 			//$NON-NLS-1$ //$NON-NLS-2$
								"11.9em;", "10.2em;", "8.5em;",				//$NON-NLS-1$ //$NON-NLS-2$
								"6.8em;", "5.1em;", "3.4em;", 				//$NON-NLS-1$ //$NON-NLS-2$
								"1.7em;", "0em;" };								//$NON-NLS-1$ //$NON-NLS-2$

	private static final double COLPOS = 0.3;

	private static final double COLMULTIPLE = 0.6;

	private static final String SPACES = "                                                                                                                                    ";

	private DisplayMapObject map;

	private String postAction;
	
	private int termLines = 24;

	private int termColumns = 80;

	private Map<String, String> symbolValues;
	
	private String displayObject;
	
	private String customForm;

	HTMLForm(DisplayMapSetObject mapSet, DisplayMapObject map, String postAction) {
		this.map = map;
		this.postAction = postAction;
	}
	
	HTMLForm(String htmlText, String postAction) {
		this.customForm = htmlText;
		this.postAction = postAction;
	}

	/**
	 * Set the symbol values that will be merged into the map at runtime.
	 * 
	 * @param symbolValues Symbol values
	 */
	@Override
	public void setSymbolValues(Map<String,String> symbolValues) {
		// Clearing the cached page forces the next getDisplayObject call to rebuild it with these
		// values.
		this.symbolValues = symbolValues;
		displayObject = null;
	}

	/**
	 * Turn an untrusted string into HTML-standard text.
	 * 
	 * @param htmlText HTML text input
	 * @return HTML standard text
	 */
	private String convertToHTML(String htmlText) {
		// Escapes markup characters, drops carriage returns and turns each newline into a break
		// tag. A null input returns null, so callers that concatenate must handle that.
		if (htmlText == null) {
			return null;
		}
		final int length = htmlText.length();
		final StringBuffer sb = new StringBuffer(length);
		char ch;
		boolean dash = false;

		for (int i = 0; i < length; ++i) {
			ch = htmlText.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\r':
				// ignore carriage return
				break;
			case '\n':
				sb.append("<br>\n"); //$NON-NLS-1$
				break;
			// Dashes are kept as they are, so "--" and "---" show and post back unchanged. The
			// continue keeps the dash flag set for the next character only.
			case '-':
				if (dash) {
					sb.append("-"); //$NON-NLS-1$
				} else {
					sb.append("-");	//$NON-NLS-1$
					dash = true;
					continue;
				}
				break;
			default:
				sb.append(ch);
			}
			// Any other character ends a pending dash pair.
			dash = false;
		}

		return sb.toString();
	}

	/**
	 * Return a symbol value from the merge hash table, or the symbol reference
	 * itself if substitution is off.
	 * 
	 * @param name Name of symbol
	 * @param substitute If true, substitute the values. If false, leave the symbols in place.
	 * @return Value belonging to symbol or an empty string if no match
	 */
	private String getSymbolValue(String name, boolean substitute) {
		// With substitution off, the symbol reference is written back literally so a later merge
		// can replace it.
		if (!substitute) {
			return "&"+name+";";	//$NON-NLS-1$ //$NON-NLS-2$
		}

		// The action URL comes from the constructor rather than the symbol table, and it is
		// returned without HTML escaping.
		if ("DFH_ACTION_URL".equalsIgnoreCase(name) && postAction != null) {	//$NON-NLS-1$
			return postAction;
		}

		// A missing table or a missing symbol both yield an empty string, never null.
		if (symbolValues == null) {
			return ""; //$NON-NLS-1$
		}

		String value = symbolValues.get(name);
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		return convertToHTML(value);
	}

	/**
	 * Place all of the HREFs, CSS, meta-data and JavaScript in the heading
	 */
	private void buildHeadingSection(PrintWriter pw, String leading, boolean substitute) {
		// The stylesheets come first, and jQuery must load before the inline script below, which
		// calls $ on document ready.
		pw.println(leading+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+STYLESHEET+"\">");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+BOOTSTRAP+"\">");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+FONT_AWESOME+"\">");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+ISLOADING+"\">");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+KEYMAP_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+INTERACTION_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+JQUERY_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+JQUERY_ISLOADING_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+BOOTSTRAP_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+MASKED_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+AUTONUM_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+TABID_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+UTILS_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+WEBSOCKET_SCRIPT+"\"></script>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		pw.println(leading+"<script type=\"text/javascript\">"); //$NON-NLS-1$
		pw.println(leading+"<!--");								//$NON-NLS-1$
		// Terminal dimensions are exposed as globals for the client scripts.
		pw.println(leading+"   var termLines="+termLines+";");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"   var termColumns="+termColumns+";");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pw.println(leading+"// -->");							//$NON-NLS-1$
		pw.println(leading+"var isLoading = false;");	//$NON-NLS-1$
		// The submit handler shows the loading overlay on the form named after the map.
		pw.println(leading+"$(document).ready(function() {$( 'form[name=\""+map.getName()+"\"]' ).submit( function( event ) { isloadingOverlay(); });});");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		pw.println(leading+"</script>");						//$NON-NLS-1$

		pw.println(leading+"<link href='https://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");	//$NON-NLS-1$
	}

	/**
	 * Turn a hex-string into its non-hex representation.
	 * 
	 * @param data Hex value
	 * @return unhexified value
	 */
	private final static String HEX_CODES = "0123456789ABCDEF";	//$NON-NLS-1$
	/**
	 * Decodes two hex digits per character. An odd-length input is padded with a leading zero, so
	 * "A41" is read as "0A41" and gives the characters 0x0A and 0x41.
	 */
	private String fromHexString(String data) {
		if (data == null) {
			return null;
		}

		final int length = data.length();
		if (length % 2 != 0) {
			data = "0"+data;	//$NON-NLS-1$
		}

		final String hexString = data.toUpperCase();
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// Two hex digits per character
		final int count = hexString.length() / 2;
		
		for (int i = 0; i < count; i++) {
			final int n1 = HEX_CODES.indexOf(hexString.charAt(pos++));
			final int n2 = HEX_CODES.indexOf(hexString.charAt(pos++));
			// The high digit is shifted into the upper nibble: "F1" gives (15 << 4) | 1 = 0xF1.
			final int n = (n1 << 4) | n2;
			sb.append((char) n);
		}
		return sb.toString();
	}
	
	/**
	 * DBCS conversion hook; currently returns the value unchanged.
	 * 
	 * @param data DBCS value
	 * @return Character string
	 */
	private String fromDBCS(String data) {
		return data;
	}

	/**
	 * Get the number of consumed bytes by a COBOL picture clause.
	 * 
	 * @param pic The picture clause
	 * @return Number of bytes (0 on failure)
	 */
	private int getPICLength(String pic) {
		// Counts bytes in the picture. Sign, implied-decimal, scaling symbols and spaces add
		// nothing. G and N add 2 each, and every other symbol adds 1.
		if (pic == null) {
			return 0;
		}

		pic = pic.trim();
		final int n = pic.length();
		int size = 0;
		// Byte width of the last symbol, used for a following repeat count
		int width = 0;

		try {
			for (int i = 0; i < n; i++) {
				switch (pic.charAt(i)) {
				case 'p':
				case 's':
				case 'P':
				case 'S':
				case 'v':
				case 'V':
				case ' ':
					width = 0;
					continue;

				case 'g':
				case 'G':
				case 'n':
				case 'N':
					size += 2;
					width = 2;
					continue;

				// A repeat count adds (count - 1) times the width of the previous symbol, because
				// that symbol was already counted once. For example, "X(5)" gives 1 + 4 = 5,
				// "N(3)" gives 2 + 2*2 = 6, and "S9(4)V99" gives 4 + 2 = 6.
				case '(':
					int i2 = pic.indexOf(')', i + 1);
					if (i2 >= 0) {
						int n2 = Integer.parseInt(pic.substring(i + 1, i2).trim());
						size += (n2 - 1)*width;
						i = i2;
					} else {
						// If there is no closing parenthesis, the scan stops and keeps the size
						// counted so far.
						i = n;
					}
					continue;

				default:
					size += 1;
					width = 1;
				}
			}

		} catch (Exception e) {
			return 0;
		}

		return size;
	}

	/**
	 * Get the length of the field in characters.
	 * 
	 * @param mapField Display field
	 * @param preferOutput Selects the order in which the pictures are checked
	 * @return Length
	 */
	private int getFieldLength(DisplayFieldObject mapField, boolean preferOutput) {
		// An explicit length always wins. Otherwise the smaller of the input and output picture
		// lengths is used, and a missing picture simply drops out.
		int length = mapField.getLength();
		if (length > 0) {
			return length;
		}

		String outPicture = mapField.getPICOUT();
		String inPicture = mapField.getPICIN();
		int outLength = getPICLength(outPicture);
		int inLength = getPICLength(inPicture);

		if (preferOutput) {
			if (inPicture == null) {
				return outLength;
			}
			if (outPicture == null) {
				return inLength;
			}
			return outLength <= inLength ? outLength : inLength;
		}

		if (outPicture == null) {
			return inLength;
		}
		if (inPicture == null) {
			return outLength;
		}
		return inLength <= outLength ? inLength : outLength;
	}

	/**
	 * Output the fields to support the updated form.
	 * 
	 * @param pw Output writer
	 * @param leading Leading whitespace for lines
	 * @param substitute If true, substitute the values. If false, leave the symbols in place.
	 */
	private void buildScreenImageSection(PrintWriter pw, String leading, boolean substitute) {
		DisplayFieldObject mapField, mapFields[];
		mapFields = map.getFieldsSorted();
		if (mapFields == null || mapFields.length == 0) {
			return;
		}
		final int maxFields = mapFields.length;

		pw.println(leading+"<div id=\"screenimage\">");	//$NON-NLS-1$

		// Calculate relative offsets based on the map
		int lineOffset = map.getLine();
		if (lineOffset <= 0) {
			lineOffset = 0;
		} else {
				--lineOffset;
		}

		int columnOffset = map.getColumn();
		if (columnOffset <= 0) {
			columnOffset = 0;
		} else {
			--columnOffset;
		}

		int mapColumns = map.getMapColumns();
		// When the map declares no width, the terminal width is used to split relative positions.
		if (mapColumns <= 0) {
			mapColumns = termColumns;
		}

		// Dump the fields
		for (int i = 0; i < maxFields; ++i) {
			mapField = mapFields[i];
			int line = mapField.getLine();
			int column = mapField.getColumn();
			int relative = mapField.getPosition();

			// A relative position is split into row and column using the map width. For example,
			// position 165 with 80 columns gives row 2, column 5 before the map offset is added.
			if (relative >= 0) {
				final int ln = relative/mapColumns;
				final int col = relative - ln*mapColumns;
				line = ln + lineOffset;
				column = col + columnOffset;
			} else {
				// Absolute field coordinates are 1-based like the map origin, and values of zero
				// or less are pinned to the map origin.
				if (line <= 0) {
					line = lineOffset;
				} else {
					line = line - 1 + lineOffset;
				}
				if (column <= 0) {
					column = columnOffset;
				} else {
					column = column - 1 + columnOffset;
				}
			}
			
			String fieldName = mapField.getName();

			int occurs = mapField.getOccurs();
			if (occurs < 1) {
				occurs = 1;
			}

			int outLine = line;
			int outColumn = column;

			// Repeated fields get names suffixed with _1, _2 and so on, and each occurrence is
			// placed after the previous one.
			for (int q = 1; q <= occurs; q++) {
				int highlight = 0;
				int color = 0;
				int initAttributes = 0;
				int initOutline = 0;

				String occurrenceName = fieldName;
				if (occurs > 1) {
					occurrenceName += "_" + q; //$NON-NLS-1$
				}
				
				String attrValue = null;
				if (occurrenceName != null && symbolValues != null) {
					attrValue = symbolValues.get(occurrenceName + "___ecobol_attrb"); //$NON-NLS-1$
				}
				
				// The runtime attribute string overrides the map. Character 0 holds the attribute
				// byte, and characters 1, 3 and 5 hold colour, highlight and outline. The value
				// 0xFF in any of those three keeps the map default. The string must be at least 6
				// characters long when it is non-empty.
				if (attrValue != null && attrValue.length() > 0) {
					initAttributes = (int) attrValue.charAt(0) & 0xFF;
					color = (int) attrValue.charAt(1) & 0xFF;
					if (color == 0xFF) {
						color = mapField.getColor();
					}
					highlight = (int) attrValue.charAt(3) & 0xFF;
					if (highlight == 0xFF) {
						highlight = mapField.getHighlight();
					}
					initOutline = (int) attrValue.charAt(5) & 0xFF;
					if (initOutline == 0xFF) {
						initOutline = mapField.getOutline();
					}

				} else {
					initAttributes = mapField.getAttributes();
					color = mapField.getColor();
					highlight = mapField.getHighlight();
					initOutline = mapField.getOutline();
				}
				
				// Bit 0x20 marks a protected field. When both 0x04 and 0x08 are set the field is
				// dark, and a dark protected field is not emitted at all.
				boolean isProtected = (initAttributes & 0x20) == 0x20 || (initAttributes & 0x30) == 0x30;
				boolean dark = (initAttributes & 0xC) == 0xC;
				boolean hidden = (isProtected && dark);
				String intensity = ""; //$NON-NLS-1$
				// Only the 0x08 bit pattern without 0x04 counts as bright. Every other pattern,
				// including dark, gets the "norm" class.
				if ((initAttributes & 0xC) == 0x8) {
					intensity = " brt"; //$NON-NLS-1$
				} else {
					intensity = " norm"; //$NON-NLS-1$
				}
				intensity = intensity.trim();

				if (intensity.length() == 0) {
					intensity = null;
				}

				String clr = null;

				// Attribute colour bytes map to CSS classes defined in the stylesheet, and unknown
				// values fall back to "defaultfg".
				switch (color) {
				case 0xF1:
					clr = "bluefg"; //$NON-NLS-1$
					break;
				case 0xF2:
					clr = "redfg"; //$NON-NLS-1$
					break;
				case 0xF3:
					clr = "pinkfg"; //$NON-NLS-1$
					break;
				case 0xF4:
					clr = "greenfg"; //$NON-NLS-1$
					break;
				case 0xF5:
					clr = "turquoisefg"; //$NON-NLS-1$
					break;
				case 0xF6:
					clr = "yellowfg"; //$NON-NLS-1$
					break;
				case 0xF7:
					clr = "neutral2fg"; //$NON-NLS-1$
					break;
				case 0xF8:
					clr = "blackfg"; //$NON-NLS-1$
					break;
				case 0xF9:
					clr = "deepbluefg"; //$NON-NLS-1$
					break;
				case 0xFA:
					clr = "orangefg"; //$NON-NLS-1$
					break;
				case 0xFB:
					clr = "purplefg"; //$NON-NLS-1$
					break;
				case 0xFC:
					clr = "palegreenfg"; //$NON-NLS-1$
					break;
				case 0xFD:
					clr = "paleturquoisefg"; //$NON-NLS-1$
					break;
				case 0xFE:
					clr = "greyfg"; //$NON-NLS-1$
					break;
				case 0xF0:
					clr = "neutral1fg"; //$NON-NLS-1$
					break;
				default:
					clr = "defaultfg"; //$NON-NLS-1$
				}

				String hi = ""; //$NON-NLS-1$
				// Only the first matching highlight is applied, in the order blink, reverse,
				// underline.
				if ((highlight & 0xF1) == 0xF1) {
					hi += " blink"; //$NON-NLS-1$
				} else if ((highlight & 0xF2) == 0xF2) {
					hi += " reverse"; //$NON-NLS-1$
				} else if ((highlight & 0xF4) == 0xF4) {
					hi += " underline"; //$NON-NLS-1$
				}
				hi = hi.trim();
				if (hi.length() == 0) {
					hi = null;
				}

				// Outline bits combine into several classes. When all four sides are set, "box" is
				// added as well.
				String outline = ""; //$NON-NLS-1$
				if ((initOutline & 0x04) == 0x04) {
					outline += " over"; //$NON-NLS-1$
				}
				if ((initOutline & 0x01) == 0x01) {
					outline += " under"; //$NON-NLS-1$
				}
				if ((initOutline & 0x08) == 0x08) {
					outline += " left"; //$NON-NLS-1$
				}
				if ((initOutline & 0x02) == 0x02) {
					outline += " right"; //$NON-NLS-1$
				}
				if ((initOutline & 0x0F) == 0x0F) {
					outline += " box"; //$NON-NLS-1$
				}

				outline = outline.trim();
				if (outline.length() == 0) {
					outline = null;
				}

				// Unnamed fields are literal text. They have no symbol value and render as pre
				// blocks with no id.
				if (occurrenceName == null) {
					// Fields without names are constants

					if (!hidden) {
						// Dump the field's constants
						String value = mapField.getInitial();
						if (value == null) {
							value = fromDBCS(mapField.getGINIT());
							if (value == null) {
								value = fromHexString(mapField.getHexInitial());
								if (value == null) {
									value = ""; //$NON-NLS-1$
								}
							}
						}
						// Show NUL bytes as spaces
						value = value.replace((char) 0, ' ');
						
						String field = "line"+(1+line)+" col"+(2+column);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
						// LINEPOS is indexed by 0-based line plus 1, giving distances from the
						// bottom in 1.7em steps. Line 0 gives 40.8em and line 23 gives 1.7em, so
						// the line must stay between 0 and 24.
						String style = "position: absolute; "+"bottom: "+LINEPOS[line+1];	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// The left offset is (column + 2) * 0.6 - 0.3 em, so column 0 sits at
						// 0.9em.
						style += " left: "+new DecimalFormat("#.##").format((column+2)*COLMULTIPLE - COLPOS) + "em;";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						int length = value.length();

						int fieldLength = getFieldLength(mapField, true);
						
						int chunksize = length;

						if (hi != null) {
							field += (" "+hi);	//$NON-NLS-1$
						}
						if (outline != null) {
							field += (" "+outline);	//$NON-NLS-1$
						}
						if (clr != null) {
							field += " "+clr;	//$NON-NLS-1$
						}
						if (intensity != null) {
							field += " "+intensity;	//$NON-NLS-1$
						}
						if (fieldLength > 0) {
							field += " len"+fieldLength;	//$NON-NLS-1$
						}

						// Wrap constants that run past the right edge of the terminal
						if (++column <= termColumns && (column + length) > termColumns) {
							chunksize = termColumns - column;
						
							int offset = 0;
							do {
								String chunk = value.substring(offset, offset + chunksize);
								pw.println(leading+"   <pre class=\""+field+"\" style=\""+style+"\">"+convertToHTML(chunk)+"</pre>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
								column = 1;
								line++;
								length -= chunksize;
								
								// Rewrites only the leading line/col classes of each continuation
								// chunk and keeps the style classes after them.
								int endPos = field.indexOf(' ', field.indexOf("col")); //$NON-NLS-1$
								if (endPos >= 0) {
									field = "line"+(line+1)+" col1"+field.substring(endPos);	//$NON-NLS-1$ //$NON-NLS-2$
								} else {
									field = "line"+(line+1)+" col1";	//$NON-NLS-1$ //$NON-NLS-2$
								}
								style = "position: absolute; "+"bottom: "+LINEPOS[line+1];	//$NON-NLS-1$ //$NON-NLS-2$
								// Continuation chunks always start at the left margin.
								style += " left: "+new DecimalFormat("#.##").format(COLPOS)+"em;";	//$NON-NLS-1$ //$NON-NLS-2$ 

								offset += chunksize;
								chunksize = (column + length) > termColumns ? (termColumns - column) : length;
							} while ((column + length) >  termColumns);
							
							String chunk = value.substring(offset);
							pw.println(leading+"   <pre class=\""+field+"\" style=\""+style+"\">"+convertToHTML(chunk)+"</pre>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
						} else {
							pw.println(leading+"   <pre class=\""+field+"\"  style=\""+style+"\">"+convertToHTML(value)+"</pre>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						}
					}
					continue;
				}
				
				// Protected named fields render as read-only text. Their value comes from
				// getSymbolValue, which already escapes it.
				if (isProtected) {
					if (hidden) {
						// Ignore hidden field
						continue;
					}

					int fieldLength = getFieldLength(mapField, true);

					String field = ""; //$NON-NLS-1$
					String style = ""; //$NON-NLS-1$

					// For repeated fields, the running position is normalised to the map width,
					// converted to 1-based for the class and LINEPOS index, and then moved right
					// by the field length for the next occurrence.
					if (occurs > 1) {
						outLine += ( outColumn / mapColumns );
						outColumn = outColumn % mapColumns;

						outLine++;
						outColumn++;
						
						// An occurrence that would start at the map width wraps to column 1 of the
						// next line.
						if (outColumn == mapColumns) {
							outColumn = 1;
							outLine++;
						}

						field = "line"+outLine+" col"+(1+outColumn);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						style = "position: absolute; " + "bottom: "+LINEPOS[outLine];	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						style += " left: "+ new DecimalFormat("#.##").format(COLMULTIPLE * (outColumn + 1) - COLPOS) + "em;";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

						outLine--;
						outColumn--;
						outColumn = (outColumn + fieldLength);

					} else {
						field = "line"+(1+line)+" col"+(2+column);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
						style = "position: absolute; " + "bottom: "+LINEPOS[line+1];	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						style += " left: "+ new DecimalFormat("#.##").format(COLMULTIPLE * (column + 2) - COLPOS) +"em;";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}

					if (hi != null) {
						field += (" "+hi);	//$NON-NLS-1$
					}
					if (outline != null) {
						field += (" "+outline);	//$NON-NLS-1$
					}
					if (clr != null) {
						field += " "+clr;	//$NON-NLS-1$
					}
					if (intensity != null) {
						field += " "+intensity;	//$NON-NLS-1$
					}

					if (fieldLength > 0) {
						field += (" len"+fieldLength);	//$NON-NLS-1$
					}

					String value = getSymbolValue(occurrenceName, substitute);
					if (value == null) {
						value = ""; //$NON-NLS-1$
					}
					// Show NUL bytes as spaces
					value = value.replace((char) 0, ' ');
					pw.println(leading+"   <pre id=\""+occurrenceName+"\" class=\""+field+"\" style=\""+style+"\">"+value+"</pre>");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					

				} else {
					String type = "text";	//$NON-NLS-1$
					// A hidden unprotected field is still submitted as a hidden input. A dark
					// unprotected field becomes a password box so the text is masked.
					if (hidden) {
						type = "hidden";	//$NON-NLS-1$
					} else if (dark) {
						type = "password";	//$NON-NLS-1$
					}

					int fieldLength = getFieldLength(mapField, true);

					String field = ""; //$NON-NLS-1$
					String style = ""; //$NON-NLS-1$

					if (occurs > 1) {
						outLine += ( outColumn / mapColumns );
						outColumn = outColumn % mapColumns;

						outLine++;
						outColumn++;
						
						if (outColumn == mapColumns) {
							outColumn = 1;
							outLine++;
						}

						field = "line"+outLine+" col"+(1+outColumn);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						style = "position: absolute; " + "bottom: "+LINEPOS[outLine];	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						style += " left: "+ new DecimalFormat("#.##").format(COLMULTIPLE * (outColumn + 1) - COLPOS) + "em;";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

						outLine--;
						outColumn--;
						outColumn = (outColumn + fieldLength);

					} else {
						field = "line"+(1+line)+" col"+(2+column);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
						style = "position: absolute; " + "bottom: "+LINEPOS[line+1];	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						style += " left: "+ new DecimalFormat("#.##").format(COLMULTIPLE * (column + 2) - COLPOS) +"em;";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}

					if (hi != null) {
						field += (" "+hi);	//$NON-NLS-1$
					}
					if (outline != null) {
						field += (" "+outline);	//$NON-NLS-1$
					}
					if (clr != null) {
						field += " "+clr;	//$NON-NLS-1$
					}
					if (intensity != null) {
						field += " "+intensity;	//$NON-NLS-1$
					}
					
					String value = getSymbolValue(occurrenceName, substitute);
					// Input values are trimmed, so leading or trailing blanks from the program are
					// not shown in the box.
					if (value == null) {
						value = ""; //$NON-NLS-1$
					} else {
						value = value.replace((char) 0, ' ');
						value = value.trim();
					}

					String trigger = mapField.getEvent();
					String bits[] = null;
					int nBits = 0;

					// The event string is comma-separated: handler name, event type, dialog
					// message, then optional handler arguments. It needs at least three parts.
					if (trigger != null) {
						// Error dialog shown by the field's event handler
						bits = trigger.split(",");	//$NON-NLS-1$
						String eventName = bits[0];
						String message = bits[2];
						nBits = bits.length;

						pw.println(leading+"   <!-- BEGIN MODAL DIALOG: "+occurrenceName+" -->");	//$NON-NLS-1$ //$NON-NLS-2$
						pw.println(leading+"   <div class=\"modal fade\" id=\""+eventName+"_"+occurrenceName	//$NON-NLS-1$ //$NON-NLS-2$
								+"\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\""+eventName	//$NON-NLS-1$
								+"Label\" aria-hidden=\"true\" style \"display:none\">");	//$NON-NLS-1$
						pw.println(leading+"     <div class=\"modal-dialog\">");	//$NON-NLS-1$
						pw.println(leading+"       <div class=\"modal-content\">");	//$NON-NLS-1$
						pw.println(leading+"         <div class=\"modal-header\">");	//$NON-NLS-1$
						pw.println(leading+"           <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button> <h4 class=\"modal-title redfg\" id=\""	//$NON-NLS-1$
								+eventName+"Modal\">DATA ENTRY ERROR</h4>");	//$NON-NLS-1$
						pw.println(leading+"         </div>");	//$NON-NLS-1$
						pw.println(leading+"         <div id=\"modal-body_"+occurrenceName+"\" class=\"modal-body blackfg\">");	//$NON-NLS-1$ //$NON-NLS-2$
						// Line breaks are flattened because the message is written inside a single
						// HTML line.
						pw.println(leading+"         "+message.replace("\n", " ").replace("\r", " "));	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						pw.println(leading+"         </div>");	//$NON-NLS-1$
						pw.println(leading+"         <div class=\"modal-footer\">");	//$NON-NLS-1$
						pw.println(leading+"           <button type=\"button\" class=\"btn btn-primary\" data-dismiss=\"modal\">CLOSE</button>");	//$NON-NLS-1$
						pw.println(leading+"         </div>");	//$NON-NLS-1$
						pw.println(leading+"       </div>");	//$NON-NLS-1$
						pw.println(leading+"     </div>");	//$NON-NLS-1$
						pw.println(leading+"   </div>");	//$NON-NLS-1$
						pw.println(leading+"   <!-- END MODAL DIALOG: "+occurrenceName+" -->");	//$NON-NLS-1$ //$NON-NLS-2$
					}

					pw.println(leading+"   <input id=\""+occurrenceName+"\" name=\""+occurrenceName+"\"");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					String otherInput = mapField.getHtmlInput();
					if (otherInput != null) {
						pw.println(leading+"      "+otherInput);	//$NON-NLS-1$
					}
					pw.println(leading+"      class=\"mapfield len"+fieldLength+ " " + field +	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"\" type=\""+type+"\"");	//$NON-NLS-1$ //$NON-NLS-2$
					pw.println(leading+"      style=\"" + style + "\" ");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					pw.println(leading+"      size=\""+fieldLength+"\" maxlength=\""+fieldLength+"\"");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

					pw.println(leading+"      onFocus=\"setCurrentField(this)\"");	//$NON-NLS-1$
					String fmask = mapField.getFmask();
					String nmask = mapField.getNmask();
					String masks[];
					// An fmask takes priority over an nmask. Its comma-separated parts are passed
					// to getFmask as quoted arguments.
					if (fmask != null) {
						masks = fmask.split(",");	//$NON-NLS-1$
						int nMasks = masks.length;
						pw.println(leading+"      style=\"text-align:right\"");	//$NON-NLS-1$
						pw.print(leading+"      onFocusIn=\"getFmask('"+occurrenceName+"','"+masks[0]);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						for (int qq = 1; qq < nMasks; qq++) {
							pw.print( "','"+masks[qq]);	//$NON-NLS-1$
						}
						pw.println("')\"");	//$NON-NLS-1$
					} else if (nmask != null) {
						masks = nmask.split(",");	//$NON-NLS-1$
						int nMasks = masks.length;
						boolean isDecimal = false;
						boolean isCurrency = false;
						if (masks[0].toUpperCase().equals("DEC")) {	//$NON-NLS-1$
							isDecimal = true;
						}
						if (nMasks >1 && masks[1].toUpperCase().equals("CUR")) {	//$NON-NLS-1$
							isCurrency = true;
						}
						pw.println(leading+"      style=\"text-align:right\"");	//$NON-NLS-1$
						pw.print(leading+"      onFocusIn=\"getNmask('"+occurrenceName+"', ");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						if (isCurrency) {
							pw.print("',', 'deny', ");	//$NON-NLS-1$
						} else {
							pw.print("'', 'keep', ");	//$NON-NLS-1$
						}
						// An explicit third part overrides the default minimum value of '0' or
						// '0.00'.
						if (nMasks >= 3 && !masks[2].equals("")) {	//$NON-NLS-1$
							pw.print("'"+masks[2]+"', '");	//$NON-NLS-1$ //$NON-NLS-2$
						} else {
							if (isDecimal) {
								pw.print("'0.00', '");	//$NON-NLS-1$
							} else {
								pw.print("'0', '");	//$NON-NLS-1$
							}
						}
						if (nMasks >= 4 && !masks[3].equals("")) {	//$NON-NLS-1$
							pw.println(masks[3]+"')\"");	//$NON-NLS-1$
						} else {
							// The default maximum value is a run of nines that fits the field. For
							// example, for length 10, DEC gives 7 nines plus ".99", DEC with CUR
							// reserves 2 + 10/4 and gives 6 nines, and CUR alone reserves -1 + 2 =
							// 1 and gives 9 nines.
							if (isDecimal) {
								int reserve = 3;
								if (isCurrency) {
									reserve--;
									reserve += (fieldLength) / 4;
								}
								for (int qq = 0; qq < fieldLength - reserve; qq++) {
									pw.print("9");	//$NON-NLS-1$
								}
								pw.println(".99')\"");	//$NON-NLS-1$
							} else {
								int reserve = 0;
								if (isCurrency) {
									reserve--;
									reserve += (fieldLength) / 4;
								}
								for (int qq = 0; qq < fieldLength - reserve; qq++) {
									pw.print("9");	//$NON-NLS-1$
								}
								pw.println("')\"");	//$NON-NLS-1$
							}
						}
					}
					pw.println(leading+"      onFocusOut=\"checkCurrentField(this)\"");	//$NON-NLS-1$
					
					if (trigger != null) {
						pw.print(leading+"      onBlur=\"" + bits[0] + "('" + occurrenceName + "'");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						// Extra event arguments are passed unquoted when they look numeric and as
						// quoted strings otherwise.
						for (int bit = 3; bit < nBits; bit++) {
							if (isNumeric(bits[bit])) {
								pw.print(","+bits[bit]); //$NON-NLS-1$
							} else {
								pw.print(",'"+bits[bit]+"'"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						pw.println(")\"");	//$NON-NLS-1$
					}
					pw.println(leading+"      value=\""+value+"\">"); //$NON-NLS-1$ //$NON-NLS-2$
					
				}
			}
		}
		pw.println(leading+"</div>");	//$NON-NLS-1$
	}

	/**
	 * Accepts an optional sign, digits and an optional fraction, such as "3", "-1.5" or ".5". It
	 * rejects "5." and the empty string.
	 */
	public boolean isNumeric(String str) {
	    return str.matches("[-+]?\\d*\\.?\\d+");  //match a number with optional sign and decimal.
	}

	/**
	 * Output the function keys into the PF panel.
	 * 
	 * @param pw Output
	 * @param leading Leading characters to place on each line
	 * @param substitute If true, insert symbol values into the output
	 */
	private void buildFootingSection(PrintWriter pw, String leading, boolean substitute) {
		// Writes PF1 to PF24, PA1 to PA3, Clear and Enter as submit buttons whose names carry the
		// key pressed. Reset only resets the form locally.
		pw.println(leading+"<div id=\"buttonpanel\">");	//$NON-NLS-1$

		for (int f = 1; f <= MAX_PF; f++) {
			pw.println( leading+"   <input class=\"pkey f"+f+"\" type=\"submit\" name=\"DFH_PF" + f +	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"\" value=\"PF"+f+"\">");	//$NON-NLS-1$ //$NON-NLS-2$
		}
		for (int a = 1; a <= MAX_PA; a++) {
			pw.println( leading+"   <input class=\"pkey a"+a+"\" type=\"submit\" name=\"DFH_PA" + a +	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"\" value=\"PA"+a+"\">");	//$NON-NLS-1$ //$NON-NLS-2$
		}
		pw.println(leading+"   <input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");	//$NON-NLS-1$ //$NON-NLS-2$
		pw.println(leading+"   <input class=\"resetkey\" type=\"reset\" value=\"Reset\">");	//$NON-NLS-1$
		pw.println(leading+"   <input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");	//$NON-NLS-1$ //$NON-NLS-2$

		pw.println(leading+"</div>");	//$NON-NLS-1$
	}

	
	/**
	 * Produce the display object.
	 * 
	 * @param substitute If true, substitute the symbol values
	 */
	private void buildDisplayObject(boolean substitute) {
		// A custom form
		if (customForm != null) {
			// Custom HTML is used as given, and symbol references are merged only when
			// substitution is on.
			if (!substitute) {
				displayObject = customForm;
			} else {
				displayObject = mergeSymbols(customForm);
			}
			return;
		}

		// BMS-derived form
		
		String cursor = getSymbolValue("DFH_CURSOR", substitute);	//$NON-NLS-1$

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String leading = ""; //$NON-NLS-1$

		// The form is written in a fixed order: head with assets, body with cursor focus, form,
		// screen image, then the key panel.
		pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");	//$NON-NLS-1$
		pw.println("<html>");	//$NON-NLS-1$
		pw.println("   <head>");	//$NON-NLS-1$
		pw.println("      <title>"+DEFAULT_TITLE+"</title>");	//$NON-NLS-1$ //$NON-NLS-2$
		pw.println("      <meta http-equiv=\"Content-Type\"");	//$NON-NLS-1$
		pw.println("         content=\"text/html; charset=" + getWorkspaceCharset() + "\">");	//$NON-NLS-1$ //$NON-NLS-2$
		
		pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");	//$NON-NLS-1$
		pw.println("      <meta name=\"generator\" content=\""+DEFAULT_METADATA+"\">");	//$NON-NLS-1$ //$NON-NLS-2$

		// Build the JavaScript and CSS into the CICS heading section
		buildHeadingSection(pw, "      ", substitute);	//$NON-NLS-1$
		
		pw.println("   </head>");	//$NON-NLS-1$

		// Set cursor when form is loaded
		pw.println("   <body onLoad=\"focusOnEditableField('"+escapeJavaScriptString(cursor)+"');\">");	//$NON-NLS-1$ //$NON-NLS-2$

		// Locate a field with a FORM event; its handler becomes the onsubmit function
		DisplayFieldObject[] fields = map.getFieldsSorted();
		int index = 0;
		int nBits = 0;
		int endIndex = fields.length;
		String bits[] = null;
		String QName = null;
		String fieldName = null;
		
		for (; index < endIndex; index++) {
			DisplayFieldObject mapField = fields[index];
			String trigger = mapField.getEvent();
			if (trigger == null) {
				continue;
			}
			
			bits = trigger.split(",");	//$NON-NLS-1$
			if (bits[1].toUpperCase().equals("FORM")) {	//$NON-NLS-1$
				QName = bits[0];
				nBits = bits.length;
				fieldName = mapField.getName();
				// Index -1 marks that a FORM event was found. The first matching field wins, and
				// its handler gates submission.
				index = -1;
				break;
				
			}
		}

		if (index == -1) {
			pw.print("      <form name=\""+map.getName()+"\" method=\"POST\" ");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			pw.print("onsubmit=\"return " + QName + "('" + fieldName + "'");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
			for (int bit = 3; bit < nBits; bit++) {
				if (isNumeric(bits[bit])) {
					pw.print(","+bits[bit]); //$NON-NLS-1$
				} else {
					pw.print(",'"+bits[bit]+"'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// Only the form with an event handler gets an explicit action. The other form posts
			// back to the current URL.
			pw.println(")\" action=\""+getSymbolValue("DFH_ACTION_URL", substitute)+"\">");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			pw.println("      <form name=\""+map.getName()+"\" method=\"POST\" onsubmit=\"return allowSubmit()\">");	//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The cursor value is also posted back in a hidden field, so the program receives it with
		// the keys.
		pw.println(leading+"         <input type=\"hidden\" name=\"DFH_CURSOR\" value=\""+cursor+"\">");	//$NON-NLS-1$ //$NON-NLS-2$
		pw.println(leading+"         <div id=\"screen\">");	//$NON-NLS-1$
		pw.println(leading+"            <div id=\"floatfix\">");	//$NON-NLS-1$
	
		leading = "               ";	//$NON-NLS-1$

		buildScreenImageSection(pw, leading, substitute);
		
		pw.println("            </div>");	//$NON-NLS-1$
		pw.println("            <div id=\"floatfix\">");	//$NON-NLS-1$

		buildFootingSection(pw, leading, substitute);
		
		pw.println("            </div>");	//$NON-NLS-1$
		pw.println("         </div>");	//$NON-NLS-1$
		pw.println("      </form>");	//$NON-NLS-1$
		pw.println("   </body>");	//$NON-NLS-1$
		pw.println("</html>");	//$NON-NLS-1$

		displayObject = sw.toString();
	}

	/**
	 * Escape text for use inside a single-quoted JavaScript string literal.
	 * 
	 * @param text Text to escape
	 * @return Escaped text
	 */
	private String escapeJavaScriptString(String text) {
		// Escapes the backslash first in the output, along with quote, newline and carriage
		// return, so the text cannot close the quoted literal. A null input returns null.
		if (text == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\\\"); //$NON-NLS-1$
				break;
			case '\'':
				sb.append("\\'"); //$NON-NLS-1$
				break;
			case '\n':
				sb.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				sb.append("\\r"); //$NON-NLS-1$
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private String getWorkspaceCharset() {
		// Falls back to UTF-8 when the workspace encoding is unknown or unsupported by this JVM.
		String defaultName = StandardCharsets.UTF_8.name();
		try {
			String name = ResourcesPlugin.getEncoding();
			return Charset.isSupported(name) ? name : defaultName;
		} catch (IllegalArgumentException e) {
			return defaultName;
		}
	}
	
	/**
	 * Replace any symbolic variables in the pre-built HTML with passed values.
	 * 
	 * @param html Generically built map
	 * @return Merged HTML
	 */
	private String mergeSymbols(String html) {
		// The action URL is merged first, then every symbol in the table is replaced with its
		// escaped value. This needs setSymbolValues to have supplied a map.
		if (postAction != null) {
			html = html.replaceAll("&DFH_ACTION_URL;", postAction);	//$NON-NLS-1$
		}
		Set<String> symbolNames = symbolValues.keySet();
		
		for (String name: symbolNames) {
			String value = symbolValues.get(name);
			if (value == null) {
				value = ""; //$NON-NLS-1$
			}
			html = html.replace("&"+name+";", convertToHTML(value)); //$NON-NLS-1$ //$NON-NLS-2$			
		}
		return html;
	}

	/**
	 * Build the display object in memory. The "substitute" parameter should be true
	 * if the symbols have been given values. If false, then the tag symbols will 
	 * appear in their place.
	 * 
	 * @param substitute If true, substitute the values. If false, leave the symbols in place.
	 * @return HTML text of the form
	 */
	@Override
	public Object getDisplayObject(boolean substitute) {
		// The first build is cached, and the substitute flag of later calls is ignored until
		// setSymbolValues clears the cache.
		if (displayObject != null) {
			return displayObject;
		}
		buildDisplayObject(substitute);
		return displayObject;
	}
 }
