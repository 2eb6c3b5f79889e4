/*
 * Maps one field of a fixed-layout byte record to a database column and converts values between
 * the two. Each instance holds the field's byte offsets and lengths (several pairs for a composite
 * key column), a usage code and an SQL type code, plus an IDatatype view that each of the four
 * public access methods first rebinds to the caller's buffer through DatatypeGenerator.setMemory.
 * retrieve copies a ResultSet value into the record, updateColumn writes a caller value into the
 * record and returns it as an object, and snagValue and snagToString read the record back out. The
 * first character of the SQL type code picks the conversion; for dates the rest of it gives a
 * field-by-field layout that storeDate writes and toDateLike reads. getColumns builds the column
 * list for a table from JDBC metadata.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Holds the layout and type of one column; the datatype view is mutable state shared by every call
 * on the instance, and each binding lasts until the next call rebinds it.
 */
public class SqlColumn implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Parallel with length, one entry per key component; a plain column has exactly one entry, and
	 * every binding of the datatype view uses only entry 0.
	 */
	private int[] offset;
	private int[] length;
	private int usage;
	private int pictureLength;
	private String sqltype;
	private String table;
	private int place;
	private int scale;
	private boolean keyfield;
	/**
	 * Typed view over the record bytes, created from the usage code and the offset and length
	 * given to the constructor.
	 */
	IDatatype datatypeColumn;	
	/**
	 * Set only by the XML constructor, always upper-cased; stays empty otherwise.
	 */
	private String picString = "";
	
	public SqlColumn(String x_name, int x_offset, int x_length, int x_place, int x_usage, 
			int x_piclen, String x_sqltype, String x_table) {
		name = x_name;
		place = x_place;
		// A name such as idx10_4__20_6 is read as key components separated by double underscores,
		// each an offset and a length joined by one underscore, giving offsets {10, 20} and
		// lengths {4, 6}.
		if (name.startsWith("idx") || name.startsWith("IDX")) {
			final String[] keyComponents = name.substring(3).split("__");
			offset = new int[keyComponents.length];
			length = new int[keyComponents.length];
			for (int i=0; i<keyComponents.length; i++) {
				int idx = keyComponents[i].indexOf('_');
				// A component with no underscore, or one starting with it (as in a bare idx),
				// throws away any components already parsed and falls back to the single offset
				// and length passed in; a non-numeric part below does the same.
				if (idx <=0) {
					offset = new int[] {x_offset};
					length = new int[] {x_length};
					break;
				} else {
					try {
						offset[i] = Integer.parseInt(keyComponents[i].substring(0,  idx));
						length[i] = Integer.parseInt(keyComponents[i].substring(idx+1));
					} catch (NumberFormatException e) {
						offset = new int[] {x_offset};
						length = new int[] {x_length};
						break;
					}
				}
			}
		} else {
			offset = new int[] {x_offset};
			length = new int[] {x_length};
		}
		
		usage = x_usage;
		pictureLength = x_piclen;
		sqltype = x_sqltype;
		table = x_table;
		
		// The view is always built from the passed offset and length, not from the parsed
		// components; scale is still its default 0 here because this constructor never assigns it.
		datatypeColumn = DatatypeGenerator.create(x_usage, null, x_offset, x_length, x_place, scale, pictureLength);
		if (datatypeColumn instanceof Variable) {
			((Variable)datatypeColumn).setAlwaysFlush(true);
		}
		// The packed sign encoding is a static setting on Variable, filled from the NUMPROC global
		// parameter only by the first column constructed while it is unset.
		if (Variable.getPackedSignEncoding() == null) {
			Variable.setPackedSignEncoding(RuntimeEnvironment.getGlobalParameter("NUMPROC"));
		}
	}
	
	public SqlColumn createWorkingCopy() {
		// Copy at offset 0 sized by the first component only; for an idx name the constructor
		// re-parses the name, so the offsets come from the name again unless that parsing falls
		// back.
		return new SqlColumn(name, 0, this.length[0], place, usage, pictureLength, sqltype, table);
	}
	
	public IDatatype getIDataTypeColumn() {
		return datatypeColumn;
	}
	
	/**
	 * Matches each attribute on its local name or, when that is empty, its qualified name; unknown
	 * names are ignored and a later attribute overwrites an earlier one, so usage and type both
	 * set the usage code. offset and length must be present, since the view is built from their
	 * first entries, and a numeric value that does not parse throws NumberFormatException. This
	 * constructor leaves the packed sign encoding untouched.
	 */
	public SqlColumn(Attributes atts) {
		pictureLength = 0;
		place = 0;
		scale = 0;
		if (atts != null) {
			int l = atts.getLength();
			for (int i = 0; i < l; i++) {
				String ele = atts.getLocalName(i);
				if (ele == null || ele.length() == 0) {
					ele = atts.getQName(i);
				}
				if (ele != null) {
					String val = atts.getValue(i);
					if (val != null) {
						if ("name".equals(ele)) {
							name = val;
						} else if ("offset".equals(ele)) {
							offset = new int[] {Integer.parseInt(val.trim())};
						} else if ("length".equals(ele)) {
							length = new int[] {Integer.parseInt(val.trim())};
						} else if ("usage".equals(ele)) {
							usage = Integer.parseInt(val.trim());
						} else if ("type".equals(ele)) {
							usage = Integer.parseInt(val.trim());
						} else if ("piclen".equals(ele)) {
							pictureLength = Integer.parseInt(val.trim());
						} else if ("sqltype".equals(ele)) {
							sqltype = val;
						} else if ("table".equals(ele)) {
							table = val;
						} else if ("place".equals(ele)) {
							place = Integer.parseInt(val.trim());
						} else if ("scale".equals(ele)) {
							scale = Integer.parseInt(val.trim());
						} else if ("picstring".equals(ele)) {
							picString = val.toUpperCase();
						}
					}
				}
			}
		}	
		
		
		datatypeColumn = DatatypeGenerator.create(usage, null, offset[0], length[0], place, scale, pictureLength);
		if (datatypeColumn instanceof Variable) {
			((Variable)datatypeColumn).setAlwaysFlush(true);
		}
	}
	

	public boolean isKeyField() {
		return keyfield;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String s) {
		name = s;
	}

	public int getOffset() {
		return offset[0];
	}
	
	public boolean isSplitKey() {
		// True only when the idx name parsed into two or more components.
		return offset.length > 1;
	}
	
	public int getComponentCount() {
		return offset.length;
	}
	
	public int getOffset(int n) {
		return offset[n];
	}
	
	/**
	 * Collapses any key components into one offset; later bindings use the new value, but the
	 * datatype view itself is not rebuilt.
	 */
	public void setOffset(int off) {
		offset = new int[] {off};
	}

	public int getLength() {
		// Total over all components, so lengths 4 and 6 give 10.
		int tot = 0;
		for (int j = 0; j < length.length; j++) {
			tot += length[j];
		}
		return tot;
	}
	
	public boolean isTypeNumeric() {
		// Throws ClassCastException when the view is not a Variable.
		return ((Variable)datatypeColumn).isTypeNumeric();
	}
	
	public int getLength(int n) {
		return length[n];
	}

	public void setLength(int len) {
		length = new int[] {len};
	}

	public int getPictureLength() {
		return pictureLength;
	}

	public int getUsage() {
		return usage;
	}

	public String getSqlType() {
		return sqltype;
	}
	public String getPicString() {
		return picString;
	}
	public String getTable() {
		return table;
	}
	public int getPlace() {
		return place;
	}
	
	public int getScale() {
		return scale;
	}

	// Writes the calendar value into data[] using the date format taken from the column length or sqltype
	private void storeDate(Calendar cal, byte[] data, int offset) {
		// The format comes from the first length (4, 6, 8 or 14 bytes map to the patterns below),
		// but an sqltype longer than one character replaces it with everything after its first
		// character. With neither, the format ? writes a single '0' byte, because its empty text
		// is padded to one digit.
		String x1 = null, x;
		switch(length[0]) {
			case 4:
				x = "MMDD";
				break;
			case 6: 
				x = "YYMMDD";
				break;
			case 8: 
				x = "YYYYMMDD";
				break;
			case 14: 
				x = "YYYYMMDDHHNNSS";
				break;
			default:
				x = null;
				break;
		}
		if (sqltype.length() > 1) {
			x1 = sqltype.substring(1);
			x = x1;
		}
		if (x == null) {
			x = "?";
		}
		int nib = 0;
		char c;
		int i, j, k, l, m;
		boolean hasNib = false;
		int fx, count;
		l = x.length();
		fx = -1;
		int csz;
		// Each pass handles one run of the same letter, and the step i+=count-1, i++ skips the
		// whole run. An @ followed by 0 to 8 sets a binary width for the next field only, since fx
		// is reset once that field is written.
		for (i=0; i<l; i+=count-1, i++) {
			count = 1;
			c = x.charAt(i);
			if (c == '@') {
				i++;
				c = x.charAt(i);
				if (c >= '0' && c <= '8') {
					fx = c -'0';
					i++;
					c = x.charAt(i);
				}
			}
			j = i+1;
			while (j < l && c == x.charAt(j)) {
				count++;
				j++;
			}
			String x3 = null;
			csz = 0;
			final Calendar c1 = cal;
	
			// csz keeps the numeric value for binary output and x3 its decimal text. T gives
			// hundredths of a second, so 1234 ms gives 234 % 1000, then 23; digits are literal
			// constants, and any other letter gives empty text.
			switch (c) {
			case 'Y':
				csz = c1.get(Calendar.YEAR);
				x3 = String.valueOf(csz);
				break;
			case 'C': 
				csz = c1.get(Calendar.YEAR) /100;
				x3 = String.valueOf(csz);
				break;
			case 'J': 
			case 'E':
				csz = c1.get(Calendar.DAY_OF_YEAR);
				x3 = String.valueOf(csz);
				break;
			case 'M':
				csz = c1.get(Calendar.MONTH)+1;
				x3 = String.valueOf(csz);
				break;
			case 'D':
				csz = c1.get(Calendar.DAY_OF_MONTH);
				x3 = String.valueOf(csz);
				break;
			case 'H': 
				x3 = String.valueOf(csz = c1.get(Calendar.HOUR_OF_DAY));
				break;
			case 'N':
				csz = c1.get(Calendar.MINUTE);
				x3 = String.valueOf(csz);
				break;
			case 'S': 
				csz = c1.get(Calendar.SECOND);
				x3 = String.valueOf(csz);
				break;
			case 'T':
				csz = (int)((c1.getTime().getTime() % 1000) / 10);
				x3 = String.valueOf(csz);
				break;
			case '0':
				csz = 0;
				x3 = "0";
				break;
			case '1': 
				csz = 1;
				x3 = "1";
				break;
			case '2': 
				csz = 2;
				x3 = "2";
				break;
			case '3': 
				csz = 3;
				x3 = "3";
				break;
			case '4': 
				csz = 4;
				x3 = "4";
				break;
			case '5': 
				csz = 5;
				x3 = "5";
				break;
			case '6': 
				csz = 6;
				x3 = "6";
				break;
			case '7': 
				csz = 7;
				x3 = "7";
				break;
			case '8': 
				csz = 8;
				x3 = "8";
				break;
			case '9': 
				csz = 9;
				x3 = "9";
				break;
			default:
				x3 = "";
				break;
			}
			
			if (fx < 0) {
				// Text output keeps the last count digits or pads with leading zeros, so year 2024
				// under YY writes 24 and month 3 under MM writes 03; the pad string holds 32
				// zeros.
				if (x3.length() > count) {
					x3 = x3.substring(x3.length()-count);
				} else if (x3.length() < count) {
					x3 = "00000000000000000000000000000000".substring(0, count-x3.length()) + x3;
				}
				
				m = x3.length();
				for (k = 0; k < m; k++) {
					data[offset++] = (byte)(x3.charAt(k) & 255);
				}
			} else {
				switch(fx) {
					case 0: // Binary Coded Decimal
						// Two consecutive @0 fields share one byte with the first in the high
						// nibble, so @01@02 writes 0x12; an unpaired last nibble is held but never
						// written.
						if (hasNib) {
							nib <<= 4;
							nib |= csz;
							data[offset++] = (byte)nib;
							nib = 0;
							hasNib = false;
						} else {
							nib = csz;
							hasNib = true;
						}	
						break;
					case 1: // 1 byte binary
						// Multi-byte binary fields are written low byte first, so 2024 as @2Y
						// writes 0xE8 then 0x07; toDateLike reads them back in the same order.
						data[offset++] = (byte)(csz & 255);
						break;
					case 2: // 2 byte binary
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						break;
					case 4: // 4 byte binary
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						break;
					case 8: // 8 byte binary
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						data[offset++] = (byte)(csz & 255);
						csz >>= 8;
						break;
				}
				fx=-1;
			}
			
		}
	}

	// retrieve from DB, put deposit into data[]
	public void retrieve(ResultSet rs, byte[] data) throws SQLException {
		// Binds the view at the first offset only. A missing sqltype is stored back into the field
		// as A, so later calls also see A.
		DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);
		if (sqltype == null || sqltype.length() == 0) {sqltype="A";}

		String result;
		
		// With a null ResultSet each branch stores a neutral value (false, zero, one blank or a
		// one-byte zero array); an SQL NULL gets the same value wherever the getter returns null.
		switch (sqltype.charAt(0)) {
		case 'L':
			if (rs == null) {
				datatypeColumn.fromBoolean(false);

			} else {
				datatypeColumn.fromBoolean(rs.getBoolean(name));

			}

			break;
		case 'N':
		
			// The second character picks the numeric form: Z, P and unknown letters go through
			// BigDecimal text, 1 is float, 2 is double, and B is a binary integer sized by the
			// first length.
			if (sqltype.length() > 1) {
				
				// Sq: Numeric
				float floatV;
				double doubleV;
				byte byteV;
				short shortV;
				int intV;
				long longv;
				switch (sqltype.charAt(1)) {
					case 'Z':
					case 'P':
						if (rs == null) {
							intV=0;
							datatypeColumn.fromInt(intV);
						} else {
							final BigDecimal result1 = rs.getBigDecimal(name);

							if (result1 != null) {
								result = result1.toString();

								datatypeColumn.fromText(result);
							} else {
								intV=0;
								datatypeColumn.fromInt(intV);
							}
						}
						break;
					case '1':
						if (rs == null) {
							floatV=0.0f;
							datatypeColumn.fromFloat(floatV);
						} else {
							datatypeColumn.fromFloat(rs.getFloat(name));
						}
						break;
					case '2':
						if (rs == null) {
							doubleV = 0.0D;
							datatypeColumn.fromDouble(doubleV);
						} else {
							datatypeColumn.fromDouble(rs.getDouble(name));
						}
						break;
					case 'B':
						// Lengths 1, 2, 4 and 8 use the matching JDBC getter; any other length
						// falls back to BigDecimal text.
						switch(length[0]) {
							case 1:
								if (rs == null) {
									byteV=0;
									datatypeColumn.fromByte(byteV);
								} else {
									datatypeColumn.fromByte(rs.getByte(name));
								}
								break;
							case 2:
								if (rs == null) {
									shortV=0;
									datatypeColumn.fromShort(shortV);
								} else {
									datatypeColumn.fromShort(rs.getShort(name));
								}
								break;
							case 4:
								if (rs == null) {
									intV=0;
									datatypeColumn.fromInt(intV);
								} else {
									datatypeColumn.fromInt(rs.getInt(name));
								}
								break;
							case 8:
								if (rs == null) {
									longv = 0;
									datatypeColumn.fromLong(longv);
								} else {
									datatypeColumn.fromLong(rs.getLong(name));
								}
								break;
							default:
								
								if (rs == null) {
									intV=0;
									datatypeColumn.fromInt(intV);
								} else {
									final BigDecimal result1 = rs.getBigDecimal(name);

									if (result1 != null) {
										result = result1.toString();

										datatypeColumn.fromText(result);
									} else {
										intV=0;
										datatypeColumn.fromInt(intV);
									}
								}
						}
						break;
					default:
						if (rs == null) {
							intV=0;
							datatypeColumn.fromInt(intV);
						} else {
							final BigDecimal result1 = rs.getBigDecimal(name);

							if (result1 != null) {
								result = result1.toString();

								datatypeColumn.fromText(result);
							} else {
								intV=0;
								datatypeColumn.fromInt(intV);
							}
						}
					
						break;
				}	
			} else {
				if (rs == null) {
					datatypeColumn.fromInt(0);
				} else {
					final BigDecimal result1 = rs.getBigDecimal(name);

					if (result1 != null) {
						result = result1.toString();

						datatypeColumn.fromText(result);
					} else {
						final int result2 = 0;

						datatypeColumn.fromInt(result2);
					}
				}
			}
			break;
		case 'A':
			// Sq: X CHAR
		case 'C': // Group

			if (rs == null) {
				result = " ";
				datatypeColumn.fromText(result);
			} else {
				result = rs.getString(name);

				if (result != null) {
					datatypeColumn.fromText(result);
				} else {
					datatypeColumn.fromText(" ");
				}
			}
			
			break;
		case 'S':
			if (rs == null) {
				result = " ";

				datatypeColumn.fromText(result);
			} else {
				String x = rs.getString(name);
				if (x != null) {
					result = x;
					datatypeColumn.fromText(result);
				} else {
					result = " ";
					datatypeColumn.fromText(result);
				}
			}

			break;
			
		case 'D':
			if (rs == null) {
				result = " ";

				datatypeColumn.fromText(result);
			} else {
				// Dates bypass the datatype view: storeDate formats the calendar straight into
				// data at the first offset.
				final Date tza = rs.getDate(name);
				if (tza == null) {
					datatypeColumn.fromText(" ");
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTime(tza);
					
					storeDate(cal, data, offset[0]);
				}
			}

			break;
			
		case 'B':
		
			if (rs == null) {
				final byte[] result3 = new byte[1];
				datatypeColumn.fromByteArray(result3);
			} else {
				final byte[] result1 = rs.getBytes(name);

				if (result1 != null) {
					datatypeColumn.fromByteArray(result1);
				} else {
					datatypeColumn.fromByteArray(new byte[1]);
				}
			}
			break;

		default:
			
			if (rs == null) {
				result = " ";

				datatypeColumn.fromText(result);
			} else {
				final String result2 = rs.getString(name);

				if (result2 == null) {
					datatypeColumn.fromText(" ");
				} else {
					result = result2;

					datatypeColumn.fromText(result);
				}
			}
			break;
		}
	}
	
	

	/* update column and return the stored value in the type matching the sqltype */
	public Object updateColumn(byte[] data, int offsetIntoData, Object value) throws NumberFormatException {


		// Binds the view at the first offset, as retrieve does, and defaults a missing sqltype to
		// A in the field.
		DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);
		int m;
		if (sqltype == null || sqltype.length() == 0) {sqltype="A";}
		
		String strval = null;
		byte[] byteValue = null;
		if (value instanceof String) {
			strval = (String)value;
		} 
		
		// A byte[] value is stored as raw bytes whatever the sqltype, before the switch runs, and
		// an empty array becomes a single zero byte. Any other non-String value leaves strval
		// null, so the switch treats it as empty.
		if (value instanceof byte[]) {
			byteValue = (byte[])value;
			if (byteValue.length == 0) {
				byteValue = new byte[1];
			}
			datatypeColumn.fromByteArray(byteValue);
			return datatypeColumn.toByteArray();
		}
	
		// Each branch writes into the record and returns the stored value: a boxed number,
		// normalized BigDecimal text, or the view's text or bytes. Null or empty input stores zero
		// for numbers and one blank for text.
		switch (sqltype.charAt(0)) {
				
			case 'N':

				if (sqltype.length() > 1) {

					// Numeric
					float floatV;
					double doubleV;
					byte byteV;
					short shortV;
					int intV;
					long longv;
					BigDecimal b;
					String result;
					switch (sqltype.charAt(1)) {
					
					case 'Z':
					case 'P':
						if (strval == null || strval.isEmpty()) {
							intV = 0;
							datatypeColumn.fromInt(intV);
							return new Integer(intV);
						} else {
							// new BigDecimal throws NumberFormatException on text such as 12a, and
							// the method lets it propagate; otherwise the normalized text (012.50
							// becomes 12.50) is both stored and returned.
							b = new BigDecimal(strval);
							result = b.toString();
							datatypeColumn.fromText(result);
							return result;
						}
						// Numeric: Binary

					case 'B':
						switch(length[0]) {
							case 1:
								if (strval == null || strval.isEmpty()) {
									byteV=0;
									datatypeColumn.fromByte(byteV);
									return new Byte(byteV);
								} else {
									// For a 1-byte binary column the string is parsed as a
									// byte value.
									byteV = Byte.parseByte(strval);
									datatypeColumn.fromByte(byteV);
									return new Byte(byteV);
								}
							case 2:
								if (strval == null || strval.isEmpty()) {
									shortV=0;
									datatypeColumn.fromShort(shortV);
									return new Short(shortV);
								} else {
									shortV = Short.parseShort(strval);
									datatypeColumn.fromShort(shortV);
									return new Short(shortV);
								}

							case 4:
								if (strval == null || strval.isEmpty()) {
									intV=0;
									datatypeColumn.fromInt(intV);
									return new Integer(intV);
								} else {
									intV = Integer.parseInt(strval);
									
									datatypeColumn.fromInt(intV);
									return new Integer(intV);
								}
							case 8:
								if (strval == null || strval.isEmpty()) {
									longv = 0;
									datatypeColumn.fromLong(longv);
									return (new Long(longv));
								} else {
									longv = Long.valueOf(strval);
									datatypeColumn.fromLong(longv);
									return (new Long(longv));
								}
							default:
								if (strval == null || strval.isEmpty()) {
									intV=0;
									datatypeColumn.fromInt(intV);
									return new Integer(intV);
								} else {

									b = new BigDecimal(strval);
									result = b.toString();

									datatypeColumn.fromText(result);
									return result;
								}
						}

						// Numeric: Float
					case '1':
						if (strval == null || strval.isEmpty()) {
							floatV=(float)0.0;
							datatypeColumn.fromFloat(floatV);
							return new Float(floatV);
						} else {
							floatV = Float.valueOf(strval);
							
							datatypeColumn.fromFloat(floatV);
							return new Float(floatV);
						}
							// Numeric: Double
					case '2':
						if (strval == null || strval.isEmpty()) {
							doubleV=0.0D;
							datatypeColumn.fromDouble(doubleV);
							return new Double(doubleV);
						} else {
							doubleV = Double.valueOf(strval);
							datatypeColumn.fromDouble(doubleV);
							return new Double(doubleV);
						}
							// Neither
					default:
						if (strval == null || strval.isEmpty()) {
							intV=0;
							datatypeColumn.fromInt(intV);
							return new Integer(intV);
						} else {
							b = new BigDecimal(strval);
							result = b.toString();
							datatypeColumn.fromText(result);
							return result;
						}
					}	
				} 

				// Only a bare N reaches this point, because every case of the two-character switch
				// returns.
				if (strval == null || strval.isEmpty()) {
					m = 0;
					datatypeColumn.fromInt(m);
					return new Integer(m);
				} else {
					BigDecimal b = new BigDecimal(strval);

					m = 0;
					String result = b.toString();
					datatypeColumn.fromText(result);
					return result;
				}
			
			case 'A':
				// CHAR
			case 'C': // Group

				if (strval != null) {
					if (strval.isEmpty()) {
						strval = " ";
					}
					datatypeColumn.fromText(strval);
				} else {
					datatypeColumn.fromText(" ");
				}
				return datatypeColumn.toText();
			case 'S':

				if (strval != null) {
					if (strval.isEmpty()) {
						strval = " ";
					}
					datatypeColumn.fromText(strval);
				} else {
					datatypeColumn.fromText(" ");
				}

				return datatypeColumn.toText();
				
			case 'B':
			
				// A B column given a non-array value stores a single zero byte.
				if (byteValue == null) {
					byteValue = new byte[1];
				}
				datatypeColumn.fromByteArray(byteValue);


				return datatypeColumn.toByteArray();
			// Any other first character, L and D included, stores the text form, with null or
			// empty text becoming one blank.
			default:

				if (strval == null || strval.isEmpty()) {
					strval = " ";
				}
				datatypeColumn.fromText(strval);
				return datatypeColumn.toText();
			}
	}	
				
	

	/* snag column and return string representation; suitable for tables derived from live dbs */

	public String snagToString(byte[] data, int offsetIntoData){
		// Unlike the other accessors, this one adds offsetIntoData to the first offset, so it can
		// read a record placed inside a larger buffer.
		int offset;
		offset = this.offset[0] + offsetIntoData;
		DatatypeGenerator.setMemory(datatypeColumn, data, offset);
		String result = "";
		if (datatypeColumn instanceof Numeric) {
			// Numeric views are returned as plain decimal text, so a value of 1E+3 reads as 1000.
			result = datatypeColumn.toBigDecimal().toPlainString();
		} else {
			result = datatypeColumn.toText();
		}
		
		return result;
	}
	
	/**
	 * Rebuilds a java.sql time value from the bound view's bytes, reading the same format string
	 * that storeDate writes; snagValue binds the view before calling it.
	 */
	private Object toDateLike() {
		int c1, c2; 
		int year = 0, month=0, date=0, hour=0, minute=0, second=0, milli=0;
		int i, j, count, l;
		String x, x1;
		int fx;
		char c;
		
		int yearCount = 0;
		switch(length[0]) {
			case 4:
				x = "MMDD";
				break;
			case 6: 
				x = "YYMMDD";
				break;
			case 8: 
				x = "YYYYMMDD";
				break;
			case 14: 
				x = "YYYYMMDDHHNNSS";
				break;
			default:
				x = null;
				break;
		}
		if (sqltype.length() > 1) {
			x1 = sqltype.substring(1);
			x = x1;
		}
		if (x == null) {
			x = "?";
		}
		l = x.length();
		fx = -1;
		// j2 walks the view's bytes in step with the format, and each field consumes count digit
		// bytes or its binary width.
		byte[] j1 = datatypeColumn.toByteArray();
		int j2 = 0;
		int k2;
		c1=0;
		long lx;
		// Walk the format string and read each field from the column bytes
		for (i=0; i<l; i+=count-1, i++) {
			count = 1;
			c = x.charAt(i);
			if (c == '@') {
				i++;
				c = x.charAt(i);
				
				if (c >= '0' && c <= '8') {
					fx = c -'0';
					i++;
					c = x.charAt(i);
				}
			}
			j = i+1;
			while (j < l && c == x.charAt(j)) {
				count++;
				j++;
			}
			
			lx=0;
			switch (fx) {
			
			// Here 0 means ASCII digits, decoded as byte minus '0', unlike the BCD meaning it has
			// in storeDate. Multi-byte binary is read low byte first, as storeDate writes it.
			case -1:
			case 0: // Character digits
				
				for (k2 = 0; k2 < count; k2++) {
					lx *= 10;
					lx += j1[j2++] - 48;
				}
				break;
			case 1: // 1 byte binary
				lx = j1[j2++];
				break;
			case 2: // 2 byte binary
				lx = (j1[j2++] & 255);
				lx |= (j1[j2++] & 255) << 8;
				break;
			case 4: // 4 byte binary
				lx = (j1[j2++] & 255);
				lx |= (j1[j2++] & 255) << 8;
				lx |= (j1[j2++] & 255) << 16;
				lx |= (j1[j2++] & 255) << 24;
				break;
			case 8: // 8 byte binary
				// The shift is done on a long, so the upper bytes are placed above bit 31.
				lx = (j1[j2++] & 255);
				lx |= (long)(j1[j2++] & 255) << 8;
				lx |= (long)(j1[j2++] & 255) << 16;
				lx |= (long)(j1[j2++] & 255) << 24;
				lx |= (long)(j1[j2++] & 255) << 32;
				lx |= (long)(j1[j2++] & 255) << 40;
				lx |= (long)(j1[j2++] & 255) << 48;
				lx |= (long)(j1[j2++] & 255) << 56;
				break;
			}
			// Literal digits, J, E and other letters consume their bytes but set nothing; the
			// month is kept zero-based as Calendar expects.
			switch (c) {
			case 'Y':
				yearCount = count;
				year = (int)lx;
				break;
			// A one-digit century is an offset from 19, so 0 means 19 and 1 means 20; a two-digit
			// century is taken as it stands, and longer runs are ignored.
			case 'C': // century
				if (count == 1) {
					c2 = (int)lx;
					c2 += 19;
					c1 = c2;
				} else if (count == 2) {
					c2 = (int)lx;
					c1 = c2;
				}
				break;
			case 'M': 
				c2 = (int)lx;
				month = --c2;
				break;
			case 'D':
				c2 = (int)lx;
				date = c2;
				break;
			case 'H': 
				c2 = (int)lx;
				hour = c2;
				break;
			case 'N':
				c2 = (int)lx;
				minute = c2;
				break;
			case 'S': 
				c2 = (int)lx;
				second = c2;
				break;
			case 'T':
				c2 = (int)lx;
				milli = c2 * 10;
				break;
			}
			fx=-1;
		}
		// Converts year to years since 1900: CYYMMDD over 1240315 gives century 20 and year 24, so
		// 24 + 2000 - 1900 = 124, which becomes 2024 after the +1900 below. A two-digit year with
		// no century is already counted from 1900, so 85 means 1985, and a two-digit century of 00
		// counts as no century.
		if (c1 != 0) {
			if (yearCount == 2) {
				year += (100*c1);
				year -= 1900;
			} else if (yearCount == 4){
				year -= 1900;
			}
		} else if (yearCount == 2) {
		} else if (yearCount == 4) {
			year -= 1900;
		}
		
		// The result type depends on which parts are non-zero: a date together with a time, or any
		// hundredths, gives a Timestamp; a time alone gives a Time; anything else gives a Date. So
		// 20240315000000 in the 14-byte format yields a Date, because midnight counts as no time.
		boolean timeSet = false;
		boolean dateSet = false;
		boolean timestampSet = false;
		if (hour !=0 || minute!=0 || second!=0) {
			timeSet = true;
		}
		if (year !=0 || month !=0 || date !=0) {
			dateSet = true;
		}
		if ((dateSet && timeSet) || milli != 0) {
			timestampSet = true;
		}
		Calendar cal = Calendar.getInstance();
		if (timestampSet) {
			cal.set(Calendar.YEAR, year + 1900);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, date);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
			cal.set(Calendar.MILLISECOND, milli);
			return new Timestamp(cal.getTimeInMillis());
			
		} else if (timeSet){
			cal.set(Calendar.YEAR, year + 1900);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, date);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
			return new Time(cal.getTimeInMillis());
		} else {
			cal.set(Calendar.YEAR, year + 1900);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, date);
			return new java.sql.Date(cal.getTimeInMillis());
		}
	}
		
	/* snag column and return its value in the type matching the sqltype */
	public Object snagValue(byte[] data, int offsetIntoData) {

		// Binds at the first offset, as retrieve does; the returned object's type follows the
		// sqltype.
		DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);
		
		if (sqltype == null || sqltype.length() == 0) {sqltype="A";}

		switch (sqltype.charAt(0)) {
			
		case 'L':
			return new Boolean(datatypeColumn.toBoolean());
			
		case 'N':
			if (sqltype.length() > 1) {
			
				
				switch (sqltype.charAt(1)) {
				
				case 'P':
				case 'Z':
					return datatypeColumn.toBigDecimal();
				// F returns the view's text rather than a number.
				case 'F':
					return datatypeColumn.toText();
				case '1':
					return new Float(datatypeColumn.toFloat());
				case '2':
					return new Double(datatypeColumn.toDouble());
				case 'B':
					// A binary length other than 1, 2, 4 or 8 falls through to default and returns
					// a BigDecimal.
					switch(length[0]) {
						case 1:
							return new Byte(datatypeColumn.toByte());
						case 2:
							return new Short(datatypeColumn.toShort());
						case 4:
							return new Integer(datatypeColumn.toInt());
						case 8:
							return new Long(datatypeColumn.toLong());
					}
				default:
					return datatypeColumn.toBigDecimal();
				}	
			} else {
				return datatypeColumn.toBigDecimal();
			}
			
		case 'A':
	
		case 'C': 
			// Group
		case 'S':
			return datatypeColumn.toText();
			
			
		case 'D':
			
			// Dates are decoded field by field in toDateLike rather than by the view.
			return toDateLike();
			
		case 'B':
		
			return datatypeColumn.toByteArray();
		default:
			return datatypeColumn.toText();
		}
		
		
	}
	
	@Override
	public String toString() {
		// Lists every component, for example offsets as (10 20 ) with a trailing space inside the
		// parentheses.
		String off = "(";
		for (int i=0; i<offset.length; i++) {
			off += offset[i] + " ";
		}
		off += ")";
		String len = "(";
		for (int i=0; i<length.length; i++) {
			len += length[i] + " ";
		}
		len += ")";
		return "\nSqlColumn: name=" + name + ", offset=" + off + ", length=" + len +
				", piclen=" + pictureLength + ", table=" + table +", keyfield=" + keyfield + 
				", usage=" + usage + ". sqltype=" + sqltype + ", place=" + place + ", scale=" + scale;
	}

	public static Vector<SqlColumn> getColumns(String dbTable, Connection conn) {

		// Reads dbTable as catalog.schema.table, schema.table or table; the limit of 3 keeps any
		// further dots inside the last part.
		String[] components = dbTable.split("\\.", 3);
		String sys = null;
		String schPat = null;
		String tabPat = null;
		String colPat = null;
		String dbType = "unk";
		try {
			// If the product name cannot be read, dbType stays unk and no DB2 or MySQL case
			// applies.
			dbType = conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
		}
		if (components.length == 3) {
			// For DB2 every part is upper-cased before the lookup.
			if (dbType.startsWith("DB2")) {
				sys = components[0].toUpperCase();
				schPat = components[1].toUpperCase();
				tabPat = components[2].toUpperCase();
			} else {
				sys = components[0];
				schPat = components[1];
				tabPat = components[2];
			}
		} else if (components.length == 2) {
			if (dbType.startsWith("DB2")) {
				sys = null;
				schPat = components[0].toUpperCase();
				tabPat = components[1].toUpperCase();
			} else if (dbType.startsWith("MySQL")) {
				sys = components[0];
				schPat = components[0];
				tabPat = components[1];	
			} else {
				sys = null;
				schPat = components[0];
				tabPat = components[1];
				
			} 
		} else {
			if (dbType.startsWith("DB2")) {
				sys = null;
				schPat = null;
				tabPat = components[0].toUpperCase();
			} else { 
				sys = null;
				schPat = null;
				tabPat = components[0];
			}
		}
		
		
		Vector<SqlColumn> ret = new Vector<SqlColumn>();
		
		
		
		int off, len;
		
		try {
			 // Runs the metadata query at most twice: if the first run finds no columns, every
			 // pattern is upper-cased and the query runs once more.
			 int go = 2;
			while(go-- > 0) {
				ResultSet results = conn.getMetaData().getColumns(sys, schPat, tabPat, colPat);


				while (results.next()) {
					final String colNam = results.getString("COLUMN_NAME");
					
					// For idx names the first valid off_len pair sets off and len, and each later
					// pair resets off to 0 and adds its length, so IDX10_4__20_6 gives off 0 and
					// len 10; the constructor then re-parses the name into separate components.
					if (colNam.startsWith("IDX") || colNam.startsWith("idx")) {
						final String[] keyComponents = colNam.substring(3).split("__");
						off = 0;
						len = 0;
						for (String comp : keyComponents) {
							String[] offLen = comp.split("_");
							if (offLen.length == 2) {
								try {
									int keyComponentOff = Integer.parseInt(offLen[0]);
									int keyComponentLen = Integer.parseInt(offLen[1]);
									if (len == 0) {
										off = keyComponentOff;
										len = keyComponentLen;
									} else {
										off = 0;
										len += keyComponentLen;
									}
								} catch (NumberFormatException e) {
								}
							}
						}
					}else {
						off = 0;
						// Other columns start at offset 0 and take COLUMN_SIZE as their length; a
						// size that does not parse ends the whole call with null.
						len = Integer.parseInt(results.getString("COLUMN_SIZE"));
					}
					// Picture length equals len, usage and place are 0, and the table recorded is
					// the pattern, upper-cased if the retry ran.
					final SqlColumn sc = new SqlColumn(colNam, off, len, 0, 0, len,
							results.getString("TYPE_NAME").toUpperCase(), tabPat);
					ret.add(sc);
				}
				results.close();
				if (ret.size() > 0) {
					go = 0;
				} else {
					if (sys != null) {sys = sys.toUpperCase();}
					if (schPat != null) {schPat = schPat.toUpperCase();}
					if (tabPat != null) {tabPat = tabPat.toUpperCase();}
					if (colPat != null) {colPat = colPat.toUpperCase();}
					
				}
			}
			// Returns the list, which is empty when both runs found nothing; an SQLException or a
			// bad size returns null instead and drops any columns already collected.
			return ret;
		} catch (SQLException e) {
			
		} catch (NumberFormatException e) {
			
		}
		return null;
	}
	
}
