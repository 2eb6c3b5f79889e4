package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.pli.helpers.ArrayDoSpec;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.Reference;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/** 
 * Implement PLI Grammar rules for
 * <ul>
 * <li>OPEN
 * <li>GET
 * <li>PUT
 * <li>CLOSE
 * <li>DELETE
 * <li>LOCATE
 * <li>READ
 * <li>REWRITE
 * <li>UNLOCK
 * <li>WRITE
 * </ul>
 */
public class GenerationF extends GenerationE {
	/** Combine the results of a list of <code>expression</code>
	 * @param ctxlist collection of parser tree contexts
	 * @return an Attributes object which is the Attributes so far
	 */
	private Attributes combineAttributes(List<?> ctxlist) {
		Attributes attributes = new Attributes();
		// A null list gives empty Attributes, and entries that are not rule contexts are skipped.
		if (ctxlist == null) return attributes;
		for (Object atrctx : ctxlist) {
			if (atrctx instanceof ParserRuleContext) {
				ParserRuleContext prctx = (ParserRuleContext)atrctx;
				// recentToken is set before each visit so that errors raised inside the visit
				// point at that attribute.
				ErrorHandler.recentToken = prctx.getStart();
				attributes.merge((Attributes)visit(prctx));
			}
		}
		return attributes;
	}
	
	/** Check for inconsistent file options
	 * @param ctxlist collection of parser tree contexts
	 * @return true if the option appears more than once (an error is flagged), else false
	 */
	private boolean fileOptInconsistent(List<?> ctxlist) {
		// Zero or one occurrence is accepted. With two or more, error 344 is reported at the first
		// occurrence.
		if (ctxlist == null || ctxlist.size() <= 1) return false;
		Object obj = ctxlist.get(0);
		if (obj instanceof TerminalNode) {
			TerminalNode tn = (TerminalNode)obj;
			ErrorHandler.Error(4,tn.getSymbol(),344,tn.getText().toUpperCase());
		} else if (obj instanceof ParserRuleContext) {
			ParserRuleContext prc = (ParserRuleContext)obj;
			ErrorHandler.Error(4,prc.getStart(),344,prc.getText().toUpperCase());
		}
		return true; //error flagged
	}

	@Override public Object visitFileReference(PLI.FileReferenceContext ctx) {
		Reference ref = (Reference)visit(ctx.reference());
		if (ref == null) return null;
		// Null means the error has already been reported, and callers stop on null. The locator
		// and area visitors follow the same rule for POINTER and AREA.
		if (!ref.attributes().isFile()) {
			ErrorHandler.Error(8,ctx.getStart(),339,ref.pliName());
			return null;
		}
		return ref;
	}

	@Override public Object visitLocatorReference(PLI.LocatorReferenceContext ctx) {
		Reference ref = (Reference)visit(ctx.reference());
		if (ref == null) return null;
		if (!ref.attributes().isPointer()) {
			ErrorHandler.Error(8,ctx.getStart(),368,ref.pliName());
			return null;
		}
		return ref;
	}

	@Override public Object visitAreaReference(PLI.AreaReferenceContext ctx) {
		Reference ref = (Reference)visit(ctx.reference());
		if (ref == null) return null;
		if (!ref.attributes().isArea()) {
			ErrorHandler.Error(8,ctx.getStart(),369,ref.pliName());
			return null;
		}
		return ref;
	}

	/** If we are a <code>PUT</code> statement */
	private static boolean PutGetItemCurrentlyAPut = true;
	/** Current column for <code>/columnno</code> calculation  */
	private static int PutGetItemCurrentColumn = 1;
	/** The PUT or GET file base expression */
    private static String PutGetItemInfoBase = null;
	/** The PUT or GET <code>stream</code> name */
    private static String PutGetItemInfoStream = null;
    /** Is the <code>stream</code> file a PRINT file in PUT statements */
    private static boolean PutGetItemInfoPrint = false;
	/** The GET <code>copy</code> expression */
    private static String PutGetItemInfoCopyStream = null;
    /** The GET <code>copy</code> expression token */
    private static Token PutGetItemInfoCopyToken = null;
    /** The PUT/GET <code>string</code> expression */
    private static String PutGetString = null;
    /** The PUT <code>string</code> target's attributes: what is put is cut or padded to it */
    private static Attributes PutGetStringAttr = null;
    
    /** Initialize global put/get information */
    public void PutGetItemInfoInit() {
    	PutGetItemCurrentlyAPut = true;
    	PutGetItemCurrentColumn = 1;
	    PutGetItemInfoBase = null;
	    PutGetItemInfoStream = null;
	    PutGetItemInfoCopyStream = null;
	    PutGetItemInfoCopyToken = null;
	    PutGetString = null;
    }

	/** local utility class of details of a single item of a GET/PUT */
	private class PutGetItemInfo {
        boolean isPut = false;
        int skipAmount = 0;
        int pageAmount = 0;
        List<Object> dataSpecification = null;
        
        public PutGetItemInfo(boolean isPut) {
        	this.isPut = isPut;
        }
        
        /**
         * With a non-empty format this emits String.format("fmt", args), and with only arguments
         * it emits them as the expression itself. For example, format "A= %9d" and buffer "a" give
         * String.format("A= %9d", a), or "A= %9d;" when forprint is set. The target is the STRING
         * variable if one is set, otherwise print or println on the stream. Nothing is emitted
         * when both builders are empty, and both are emptied after use.
         */
        private void flushBufferAndFormat(StringBuilder format, StringBuilder buffer, boolean forprint,boolean println) {
			if (format.length()!=0) {
				format.insert(0,"String.format(\"");
				if (forprint) format.append(";");
				format.append("\", ");
				format.append(buffer);
				format.append(")");
				if (PutGetString != null) { 
					generateStore(PutGetString, convertObjFromTo(format.toString(), Attributes.STRING, PutGetStringAttr));
				} else {
					generate(println?"%n%1$s.println(%2$s);":"%n%1$s.print(%2$s);",PutGetItemInfoStream, format.toString());
				}
				format.setLength(0); buffer.setLength(0); 
			} else if (buffer.length()!=0) {
				if (PutGetString != null) {
					generateStore(PutGetString, convertObjFromTo(buffer.toString(), Attributes.STRING, PutGetStringAttr));
				} else {
					generate(println?"%n%1$s.println(%2$s);":"%n%1$s.print(%2$s);",PutGetItemInfoStream, buffer.toString());
				}
				buffer.setLength(0);
			}
		}
        
        /** Build up a string with the <code>String.format</code> expression and arguments for the various <code>DATA</code> listed items 
         * Handle each element of a Group or array
         * @param buffer current arguments
         * @param format current edit formats
         * @param symbol symbol of item to be generated
         * @param forprint true if the stream is a <code>PRINT</code> file
         */
		private void putGenerateOneDataItem(StringBuilder buffer, StringBuilder format, Symbol symbol, boolean forprint) {
			// Arguments are separated by commas, and formats by a newline and blank on PRINT files
			// or a single blank otherwise. The first item on a PRINT file gets a leading blank.
			if (symbol == null) return;
			Attributes attr = symbol.getAttributes();
			String javaType = attr.getJavaType();
			if (buffer.length() > 0 && !(attr.isGroup() && !attr.isArray())) { // a structure's elements separate themselves
				buffer.append(","); 
				if (forprint) { 
					format.append("%n "); 
				} else {
					format.append(' ');
				}
			} else if (forprint && format.length()==0) 
				format.append(' ');
			// A non-array group recurses into its elements, so a whole structure goes into one
			// String.format call.
			if (attr.isGroup() && !attr.isArray()) {
				for (Symbol oneElementSym : symbol.getElements()) {
					putGenerateOneDataItem(buffer,format,oneElementSym,forprint);
				}
			} else if (attr.isArray()) {
				// Arrays print through Array.toString with a mode flag: 1 for String, 2 for
				// Boolean and BitN, 0 for everything else.
				format.append("%s");
		        buffer.append("Array.toString("); 
	        	buffer.append(symbol.referencedName()); buffer.append(",\""); buffer.append(symbol.pliName()); buffer.append("\",");
	        	if ("String".equals(javaType)) 
	        		buffer.append("1)");
	        	else if ("Boolean".equals(javaType)||javaType.equals("BitN")) 
	        		buffer.append("2)");
	        	else
	        		buffer.append("0)");
			} else {
				// Scalars print as "NAME= " and a width chosen by Java type. A BigDecimal with 7
				// digits and scale 2 gives "%7.2f", and a fixed CHAR(10) gives '%10s'.
				format.append(symbol.pliName()); format.append("= ");
				String refName = symbol.dereferencedName();
				switch(javaType) {
		        case "Byte":    buffer.append(refName); format.append("%3d"); break;
		        case "Short":   buffer.append(refName); format.append("%5d"); break;
		        case "Float": case "Double":    buffer.append(refName); format.append("%f"); break;
		        case "Integer": buffer.append(refName); format.append("%9d"); break;
		        case "Long":    buffer.append(refName); format.append("%16d"); break;
		        case "java.math.BigInteger": 
	        		buffer.append(refName); format.append("%");format.append(attr.getDigits());format.append('d'); 
	        		break;
		        case "java.math.BigDecimal":
		        	buffer.append(refName); 
		        	format.append('%');format.append(attr.getDigits());format.append('.');format.append(attr.getScaling());format.append('f'); 
		        	break;
				case "String":
					buffer.append("EPLIConversion.toVarData(");buffer.append(refName);buffer.append(",");buffer.append(attr.getDigits());buffer.append(")");
					if (attr.isVarying()) {
						format.append("'%s'");
					} else { 
						format.append("'%");format.append(attr.getDigits());format.append("s'"); 
					}
					break;
		        default:        buffer.append(refName); format.append("%s"); break;
				}
			}
        	
        }

        /** Generate a single PUT statement 
         *  <ul>
         *  <li>PUT [stream]? [skip] [(data items)] [edit list items]
         *  </ul>
         */
        public void putGenerate() {
        	// Each PAGE is emitted as three empty println calls.
        	for (int i=0; i<pageAmount; i++) {
        		generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,"");
        		generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,"");
        		generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,"");
        	}
        	// When the item has data, its last SKIP becomes the println that ends the data output
        	// rather than a separate blank line. SKIP(3) with data gives two blank lines and then
        	// the data printed with println.
        	boolean println = false;
        	if (skipAmount>0 && dataSpecification != null) {
        		skipAmount--;
        		println = true;
        	}
        	for (int i=0; i<skipAmount; i++) {
        		generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,"");
        	}
        	if (dataSpecification != null) {
		        StringBuilder buffer = new StringBuilder();
		        StringBuilder format = new StringBuilder();
		        Object anItem; 
		        boolean concat = false; boolean isString = false; boolean isData = false; boolean isEdit = false; boolean isList = false; boolean isFormat = false;
				// Markers start with '~'. Any marker except ~FORMAT~ first flushes the pending
				// arguments, so each section starts its own print. ~FORMAT~ does not flush, so
				// formats collected before an ~EDIT~ stay joined to the arguments that follow.
				for (Object anItem2 : dataSpecification) {
					anItem = anItem2;
					// Only non-empty strings whose first character is '~' are treated as section
					// markers.
					if (anItem instanceof String && ((String)anItem).length()>0 && ((String)anItem).charAt(0)=='~') {
						if (!((String)anItem).equals("~FORMAT~") && buffer.length()>0) {
					   		flushBufferAndFormat(format,buffer,isData&&!PutGetItemInfoPrint,println);
					   		println = false;
						}
					}

					if (anItem instanceof String && "~LIST~".equals(anItem)) {
			        	isList = true; isFormat = false; isEdit = false; isData = false;
			        } else if (anItem instanceof String && "~EDIT~".equals(anItem)) {
			        	isEdit = true; isFormat = false; isList = false; isData = false;
			        } else if (anItem instanceof String && "~DATA~".equals(anItem)) {
			        	isData = true; isFormat = false; isList = false; isEdit = false;
			        } else if (anItem instanceof String && "~FORMAT~".equals(anItem)) {
			        	isFormat = true; isEdit = false; isList = false; isData = false;
			        } else if (anItem instanceof String && "~STRING~".equals(anItem)) {
			        	isString = true; isFormat = false; isEdit = false; isList = false; isData = false;
			        } else if (isList) { // LIST form 
			        	// LIST values are concatenated with +" "+ into a single expression, so the
			        	// printed values are separated by one blank.
			        	if (concat) 
			        		buffer.append("+\" \"+");
			        	else
			        		concat = true;
			        	if (anItem instanceof ExprResult) {
			        		Object tmp = ((ExprResult)anItem).value;
			        		if ( ((ExprResult)anItem).attr.getJavaType()!=null) {
			        			Attributes fromAttr = new Attributes(((ExprResult)anItem).attr);
			        			if (!((ExprResult)anItem).attr.isCharacter() && !((ExprResult)anItem).attr.isBit()) {
			        				fromAttr.setDigits(0);
			        				fromAttr.setScaling(0);
			        			}
					        	anItem = GenerationA.convertObjFromTo(tmp,((ExprResult)anItem).attr,Attributes.STRING);
					        	if (!(anItem instanceof String)) anItem = anItem.toString();
			        		} else {
			        			anItem = tmp.toString();
			        		}
			        	}
			        	
			        	if (anItem instanceof Integer) {
			        		buffer.append((Integer)anItem);
			        	} else if (anItem instanceof Double) {
			        		buffer.append((Double)anItem);
			        	} else if (anItem instanceof Long) {
			        		buffer.append((Long)anItem);
			        	} else if (anItem instanceof String) {
			        		String str = anItem.toString();
			        		// Each string argument is wrapped in parentheses unless it already
			        		// starts with '(', so that + keeps its precedence. For example, a+b
			        		// becomes (a+b)+" "+(c).
			        		if (str.charAt(0)=='(') {
			        			buffer.append(str);
			        		} else {
			        			buffer.append("("); buffer.append(str); buffer.append(")");
			        		}
			        	} else {
			        		EPLI.Assert(false);
			        	}
			        } else if (isData) {
						if (anItem instanceof ExprResult) {
							putGenerateOneDataItem(buffer,format,((ExprResult)anItem).symbol,PutGetItemInfoPrint);
				        } else if (anItem instanceof ArrayDoSpec) {
				        	// A DO loop flushes everything pending, then generates its own loop
				        	// code. It ends with a println, or on non-PRINT streams with a ";"
				        	// separator.
				        	if (concat) 
				        		buffer.append(",");
				        	else
				        		concat = true;
				        	if (format.length()>0 || buffer.length()>0) {
				        		flushBufferAndFormat(format,buffer,isData&&PutGetItemInfoPrint,println); println = false;
				        	}
				        	((ArrayDoSpec)anItem).genArrayDoSpec(PutGetItemInfoStream);
				        	if (PutGetItemInfoPrint) {
					        	if (println)  
				        			generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,""); 
				        	} else {
					        	if (println) 
				        			generate("%n%1$s.println(%2$s);",PutGetItemInfoStream,"\";\""); 
					        	else  
				        			generate("%n%1$s.print(%2$s);",PutGetItemInfoStream,"\";\""); 
				        	}
				        	anItem = null;
				        } else { 
				        	// Anything other than a symbol or a DO loop inside DATA is rejected
				        	// with error 348.
				        	ErrorHandler.Error(4, PutGetItemInfoCopyToken,348,anItem);
				        }
			        } else if (isEdit) {
			        	if (concat) 
			        		buffer.append(",");
			        	else
			        		concat = true;
			        	
			        	// EDIT items are reduced to their value text and become comma-separated
			        	// String.format arguments.
			        	if (anItem instanceof ExprResult) 
			        		anItem = ((ExprResult)anItem).value;
			        	
			        	if (anItem instanceof Integer) {
			        		buffer.append(anItem);
			        	} else if (anItem instanceof Long) {
			        		buffer.append(anItem);
			        	} else if (anItem instanceof Double) {
			        		buffer.append(anItem);
			        	} else if (anItem instanceof String) {
			        		buffer.append((String)anItem);
			        	} else if (anItem instanceof Reference) {
			        		buffer.append(((Reference)anItem).toString());
			        	} else {
			        		EPLI.Assert(false);
			        	}
			        } else if (isFormat) {
			        	if (anItem instanceof String) {
			        		String oneFormat = (String)anItem;
			        		// Picture formats arrive as "%p" plus the picture text. String.format
			        		// has no such conversion, so the argument is printed with %s.
			        		if (oneFormat.startsWith("%p")) { // PICTURE
		        				format.append("%s");
			        		} else {
			        			format.append(oneFormat);
			        		}
			        	} else {
			        		EPLI.Assert(false);
			        	}
			        } else if (isString) {
			        	if (anItem instanceof String) 
			        		PutGetString = (String)anItem;
			        } else {
			        	EPLI.Assert(false);
			        }
				}
				flushBufferAndFormat(format,buffer,isData&&!PutGetItemInfoPrint,println);
        	}
        }

        /** Generate the start of a GET statement: a <code>try</code> block and the scanner <code>_in</code> to read from */
        public void getStart() {
        	// _in reads either from the file's scanner or from a new scanner over the UTF-8 bytes
        	// of the STRING source. It stands before the try, so a catch can give ONSOURCE the text that failed.
        	if (PutGetString == null) {
        		generate("%n{ %1$s %2$s = %3$s;","java.util.Scanner","_in",PutGetItemInfoStream);
        	} else {
        		generate("%n{ %1$s %2$s = %3$s;","java.util.Scanner","_in",
        				"new java.util.Scanner(new java.io.ByteArrayInputStream("+PutGetString+".getBytes(java.nio.charset.StandardCharsets.UTF_8)))");
        	}
        	generate("%ntry {");
        }

        /** Generate the end of a GET statement: raise CONVERSION for scanner exceptions, ENDFILE at the end of a file */
        public void getEnd() {
        	// InputMismatchException is a subclass of NoSuchElementException, so its catch must
        	// come first or the generated Java will not compile. Each other scanner failure raises
        	// CONVERSION with its own message code.
        	generate("%n} catch(%1$s %2$s) {","java.util.InputMismatchException","_e");
        	generate("%nBuiltin.ONSOURCE(_in.next());");
        	generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s,(Condition) null,%3$s);",
        			"CONVERSION","INPUTMISMATCH","_e.getMessage()");
        	generate("%n} catch(%1$s %2$s) {","java.util.NoSuchElementException","_f");
        	// the end of a file's input raises ENDFILE for that file; the end of a STRING source CONVERSION
        	if (PutGetString == null)
        		generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%1$s, (IPLIFile) %2$s, %2$s.getDDName());",
        			"ENDFILE",PutGetItemInfoBase);
        	else
        		generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s);",
        			"CONVERSION","ENDOFLINE");
        	generate("%n} catch(%1$s %2$s) {","java.lang.NumberFormatException","_g");
        	generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s,(Condition) null,%3$s);",
        			"CONVERSION","NUMBERFORMATGET","_g.getMessage()");
        	generate("%n} catch(%1$s %2$s) {","java.lang.NullPointerException","_h");
        	// F(w) finds no w characters: with nothing but blanks left in a file's input that is ENDFILE
        	if (PutGetString == null)
        		generate("%nif (!_in.useDelimiter(\"%3$s\").hasNext())%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%1$s, (IPLIFile) %2$s, %2$s.getDDName());%nelse",
        			"ENDFILE",PutGetItemInfoBase,"\\\\p{javaWhitespace}+");
        	generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s);",
        			"CONVERSION","ENDOFLINE");
        	generate("%n}%n}");
        }
        
        /** The guts of a GET statement to read a single item
         * @param er the item to be read into
         * @param indices array indices of the item, or null if not an array element
         */
        private void getItem(ExprResult er,String indices) {
        	// A wrapped scalar is read into a local, which its holder then takes.
        	if (indices == null && er.attr.isWrappered() && er.value.toString().endsWith(".ref()")) {
        		String holder = er.value.toString().substring(0, er.value.toString().length()-6);
        		generate("%n{ %1$s _v = %2$s.ref();", er.javaType, holder);
        		getItem(new ExprResult(GenerationF.this, "_v", er.javaType, er.attr.baseAttributes(), er.symbol, er.name), null);
        		generate("%n%1$s.assign(_v); }", holder);
        		return;
        	}
        	// A non-null indices value means an array element, so the value is stored with
        	// set(value, indices) instead of being assigned.
        	switch(er.javaType) {
			// The BigDecimal is cut to the declared scale with RoundingMode.DOWN. With scale 2,
			// input 3.149 becomes 3.14. An arithmetic item's text is converted by EPLIConversion, so
			// text that is no number raises CONVERSION and the conversion is retried with what its unit leaves in ONSOURCE.
			case "java.math.BigDecimal":
				if (indices == null)
					generate("%n%3$s = EPLIConversion.to%1$s(_in.next()).setScale(%2$d, java.math.RoundingMode.DOWN);","BigDecimal",er.attr.getScaling(),er.value.toString());
				else
					generate("%n%2$s.set(EPLIConversion.to%1$s(_in.next()), %3$s);","BigDecimal",er.value.toString(),indices);
				break;
			// The value is read with nextLong, so it must fit in a long.
			case "java.math.BigInteger":
				if (indices == null)
					generate("%n%3$s = %2$s.valueOf(_in.next%1$s());","Long",er.javaType,er.value.toString());
				else
					generate("%n%3$s.set(%2$s.valueOf(_in.next%1$s()), %4$s);","Long",er.javaType,er.value.toString(),indices);
				break;
			case "Boolean":
				if (indices == null) { 
					// One whitespace-delimited token is read, and the delimiter stays changed for
					// later reads in the same scanner.
					generate("%n%1$s = %2$s(_in.useDelimiter(\"%3$s\").next());",er.value.toString(),"EPLIConversion.toBit1","\\\\p{javaWhitespace}+");
				} else {
					generate("%n%1$s.set(%2$s(_in.useDelimiter(\"%3$s\").next()), %4$s);",er.value.toString(),"EPLIConversion.toBit1","\\\\p{javaWhitespace}+",indices);
				}
				break;
			case "BitN":
				if (indices == null) { 
					generate("%n%1$s = %2$s(_in.useDelimiter(\"%3$s\").next(),%4$d);",er.value.toString(),"EPLIConversion.toBitN","\\\\p{javaWhitespace}+",er.attr.getDigits());
				} else {
					generate("%n%1$s.set(%2$s(_in.useDelimiter(\"%3$s\").next(),%4$d), %5$s);",er.value.toString(),"EPLIConversion.toBitN","\\\\p{javaWhitespace}+",er.attr.getDigits(),indices);
				}
				break;
			case "FixedBin":
				if (indices == null)
					generate("%n%3$s = %2$s.valueOf(_in.next%1$s());","Double",er.javaType,er.value.toString());
				else
					generate("%n%3$s.set(new %2$s(_in.next%1$s()), %4$s);","Double",er.javaType,er.value.toString(),indices);
				break;
			case "String": {
				// the item takes the target's length: padded or cut to CHAR(n), cut to a VARYING one's maximum
				String item = "_in.useDelimiter(\"\\\\p{javaWhitespace}+\").next()";
				if (er.attr.getDigits() > 0)
					item = (er.attr.isVarying() ? "EPLIConversion.toVarChar(" : "EPLIConversion.toFixedChar(") + item + "," + er.attr.getDigits() + ")";
				if (indices == null)
					generate("%n%1$s = %2$s;",er.value.toString(),item);
				else
					generate("%n%1$s.set( %2$s, %3$s);",er.value.toString(),item,indices);
				break;
			}
			case "Integer":
				if (indices == null)
					generate("%n%1$s = EPLIConversion.toInteger(_in.next());",er.value.toString());
				else
					generate("%n%1$s.set(EPLIConversion.toInteger(_in.next()), %2$s);",er.value.toString(),indices);
				break;
			case "Short": case "Byte":
			case "Long": case "Double": case "Float":
				if (indices == null)
					generate("%n%2$s = EPLIConversion.to%1$s(_in.next());",er.javaType,er.value.toString());
				else
					generate("%n%2$s.set(EPLIConversion.to%1$s(_in.next()), %3$s);",er.javaType,er.value.toString(),indices);
				break;
			// A group is read element by element, each with a new ExprResult built from the child
			// symbol.
			case "Group":
				for (Symbol aChild :  er.symbol.getElements()) {
					getItem(new ExprResult(GenerationF.this,aChild.referencedName(),aChild.getAttributes().getFullType(),new Attributes(aChild.getAttributes()),aChild,aChild.pliName()),null);
				}
				break;
			default: 
	        	// Arrays become nested loops _i1.._iN running from the lower to the upper bound
	        	// inclusive, around one element read. For bounds 1:3,1:4 this gives for _i1=1..3 {
	        	// for _i2=1..4 { x.set(..., _i1,_i2) } }.
	        	if (er.javaType.startsWith("Array<") && er.attr.isArray()) {
	        		StringBuilder indexes = new StringBuilder();
	        		for (int i=0; i<er.attr.getDimensions(); i++) {
	        			if (indexes.length()>0) indexes.append(",");
	        			StringBuilder index = new StringBuilder("_i").append(i+1);
	        			indexes.append(index);
	        			generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {",index.toString(),er.attr.getLBound(i),er.attr.getHBound(i));
	        		}
	        		getItem(new ExprResult(GenerationF.this,er.symbol.referencedName(),er.attr.getJavaType(),new Attributes(er.attr),er.symbol,er.symbol.pliName()),indexes.toString());
	        		for (int i=0; i<er.attr.getDimensions(); i++) {
	        			generate("%n}");
	        		}
	        	} else {
	        		// Any other type is reported as error 340.
	        		ErrorHandler.Error(4, PutGetItemInfoCopyToken,340,er.value.toString());
	        	}
				break;
        	}
        }
        
        /** Generate a single GET statement 
         *  <ul>
	 	 *	<li>GET [file]? [copy]? [skip] data(value,value) [edit list items]
		 *	<li>GET [file]? [copy]? [skip] [value, value] [edit list items]
		 *	<li>GET [file]? [copy]? [skip] list(value,value) [edit list items]
		 *  </ul>
         * <p>Consider:<br>
         * <code>GET DATA(data2);</code><br>
         */
        public void getGenerate() {
        	// The loop starts at 1 because visitGetItem adds 1 to every SKIP count. A count of n
        	// therefore discards n-1 input lines.
        	for (int i=1; i<skipAmount; i++) {
        		generate("%n_in.nextLine();");
        	}
        	if (dataSpecification != null) {
        		List<String> editFormats = new LinkedList<String>();
        		int column = 1; boolean isData = false; boolean isEdit = false; boolean isList = false; boolean isFormat = false; boolean isString = false;
        		int currentEditFormatNum = 0;
				for (Iterator<Object> dsdliter = dataSpecification.iterator(); dsdliter.hasNext(); ) {
					Object anItem = dsdliter.next();
					if (anItem instanceof String && "~LIST~".equals(anItem)) {
			        	isList = true; isFormat = false; isEdit = false; isData = false;
			        	// blanks, commas and other whitespace all separate LIST items
			        	generate("%n%1$s","_in.useDelimiter(\"[ ,\\t\\f\\n\\r\\u00A0\\u2007\\u202F]+\");");
			        } else if (anItem instanceof String && "~EDIT~".equals(anItem)) {
			        	isEdit = true; isFormat = false; isList = false; isData = false;
			        	currentEditFormatNum = 0;
			        } else if (anItem instanceof String && "~DATA~".equals(anItem)) {
			        	isData = true; isFormat = false; isList = false; isEdit = false;
			        } else if (anItem instanceof String && "~FORMAT~".equals(anItem)) {
			        	isFormat = true; isEdit = false; isList = false; isData = false;
			        	// special delimiter for EDIT FORMAT to prevent scanner error
					     generate("%n%1$s","_in.useDelimiter(\"!@#$%\");");
			        } else if (anItem instanceof String && "~STRING~".equals(anItem)) {
			        	isString = true; isData = false; isFormat = false; isList = false; isEdit = false;
			        } else if (isList) { // LIST form 
						if (anItem instanceof ExprResult) {
							ExprResult er = (ExprResult)anItem;
							if (er.symbol == null) {
								ErrorHandler.Error(4, PutGetItemInfoCopyToken,340,er.value.toString());
							} else {
								// A target such as "a.get(_i)" is split into the array "a" and the
								// index text "_i", dropping the closing parenthesis, so getItem
								// emits a set call.
								int arrayGetter = er.value.toString().indexOf(".get(");
								if (arrayGetter > 0) {
									String indexes = er.value.toString().substring(arrayGetter+5,er.value.toString().length()-1);
									er.value = er.value.toString().substring(0,arrayGetter);
									getItem(er,indexes);
								} else {
									getItem(er,null);
								}
							}
				        } else {
				        	EPLI.Assert(false);
				        }
			        } else if (isData) { // DATA form 
						// DATA items are read by their PL/I name through getData on the base.
						// Listed scalar types are cast and assigned, and other types are passed
						// for update in place.
						if (anItem instanceof ExprResult) {
							switch (((ExprResult)anItem).attr.getFullType()) {
							case "Integer": case "Short": case "Byte": 
							case "String": case "FixedBin": case "Long": 
							case "Double": case "Float": case "Boolean":
							case "java.math.BigInteger": case "java.math.BigDecimal":
								generate("%n%1$s = %2$s.%3$s(%4$s, %5$s);",((ExprResult)anItem).symbol.referencedName(), 
										"("+((ExprResult)anItem).attr.getFullType()+")"+PutGetItemInfoBase,"getData", 
										"\""+((ExprResult)anItem).name+"\"",((ExprResult)anItem).symbol.referencedName());
								break;
							default:
								generate("%n%1$s.%2$s(%3$s, %4$s);",PutGetItemInfoBase,"getData", 
										"\""+((ExprResult)anItem).name+"\"",((ExprResult)anItem).symbol.referencedName());
							}
				        } else if (anItem instanceof ArrayDoSpec) {
				        	ErrorHandler.Error(4, PutGetItemInfoCopyToken,353);
							switch (((ArrayDoSpec)anItem).array.getAttributes().getFullType()) {
							case "Integer": case "Short": case "Byte": 
							case "String": case "Long": case "Double": case "Float": 
							case "Boolean":	case "java.util.BigInteger": case "java.util.BigDecimal":
								generate("%n%1$s = %2$s.%3$s(%4$s, %5$s);",((ArrayDoSpec)anItem).array.referencedName(), 
										"("+((ArrayDoSpec)anItem).array.getAttributes().getFullType()+")"+PutGetItemInfoBase,") getData", 
										"\""+((ArrayDoSpec)anItem).array.getName()+"\"",((ArrayDoSpec)anItem).array.referencedName());
								break;
							default:
								generate("%n%1$s.%2$s(%3$s, %4$s);",PutGetItemInfoBase,"getData", 
										"\""+((ArrayDoSpec)anItem).array.getName()+"\"",((ArrayDoSpec)anItem).array.referencedName());
							}
				        } else { 
				        	EPLI.Assert(false);
				        }
			        } else if (isFormat) {
			        	// Formats are collected in order, and the EDIT items that follow are
			        	// matched against them.
			        	if (anItem instanceof String) {
			        		editFormats.add((String)anItem);
			        	} else {
			        		EPLI.Assert(false);
			        	}
			        } else if (isEdit) {
			        	
			        	// In GET, format strings starting with '=' consume one data item, and all
			        	// others are positioning statements. Positioning statements are emitted as
			        	// they come until the next '=' entry, which is then bound to this item
			        	// with its '=' stripped.
			        	while (currentEditFormatNum < editFormats.size() && editFormats.get(currentEditFormatNum).charAt(0) != '=') {
			        		generate("%n%1$s",editFormats.get(currentEditFormatNum++));
			        	}
			        	if (currentEditFormatNum < editFormats.size()) {
			        		String genScannerMethod = editFormats.get(currentEditFormatNum++);
							if (anItem instanceof ExprResult) {
								ExprResult er = ((ExprResult)anItem);
								switch(er.attr.getFullType()) {
								case "String":
									if (er.attr.isVarying())
										generate("%n%1$s = %2$s;",er.value.toString(),
											"EPLI.toVarChar("+genScannerMethod.substring(1)+","+er.attr.getDigits()+")");
									else
										generate("%n%1$s = %2$s;",er.value.toString(),
											"EPLI.toFixedChar("+genScannerMethod.substring(1)+","+er.attr.getDigits()+")");
									break;
								case "Integer": case "Short": case "Byte": case "Long": case "Double": case "Float": 
									generate("%n%1$s = %2$s.valueOf(%3$s);",er.value.toString(),
											er.javaType,genScannerMethod.substring(1));
								    break;
								case "FixedBin": 
									generate("%n%1$s = %2$s.valueOf(%3$s, %4$s, %5$s);",er.value.toString(),
											er.javaType,genScannerMethod.substring(1),
											er.attr.getDigits(),er.attr.getScaling());
								    break;
								default:
									if (er.attr.getFullType().startsWith("Array<")) {
										generate("%n%1$s.set(%2$s.valueOf(%3$s), %4$s);",er.value.toString().replaceAll("\\.get\\(.*",""),
												er.javaType,
												genScannerMethod.substring(1,genScannerMethod.length()-1),
												er.value.toString().replaceAll(".*,",""));
									} else {
										ErrorHandler.Error(4, PutGetItemInfoCopyToken,352,er.javaType);
									}
								}
					        } else {
					        	EPLI.Assert(false);
					        }
				        	// Positioning formats that follow the consumed one, such as a trailing
				        	// X or SKIP, are emitted now so they run before the next item is read.
				        	while (currentEditFormatNum<editFormats.size() && editFormats.get(currentEditFormatNum).charAt(0) != '=') {
				        		generate("%n%1$s",editFormats.get(currentEditFormatNum++));
					        	}
				        }
			        } else if (isString) {
			        	if (anItem instanceof String) 
			        		PutGetString = (String)anItem;
			        } else {
			        	EPLI.Assert(false);
			        }
			    }
		        
		        // endData is generated once, after all DATA items of the item have been read.
		        if (isData) {
		        	generate("%n%1$s.%2$s();",PutGetItemInfoBase,"endData");
		        }
        	}
        }
	}

	/**
	 * Code is generated only for a character expression with a symbol; anything else produces no
	 * output and no error. The ~STRING~ prefix makes putGenerate assign to that variable instead
	 * of printing.
	 */
	@Override 
	public Object visitPutStringStatement(PLI.PutStringStatementContext ctx) {
		PutGetItemInfoInit();
		targetType = null;
		Object obj = visit(ctx.expression());
		if (obj instanceof ExprResult) {
			ExprResult er = (ExprResult)obj;
			if (er.attr.isCharacter() && er.symbol != null) {
				targetType = CHARVAR;
				@SuppressWarnings("unchecked")
				LinkedList<Object> dsdl = (LinkedList<Object>)visit((ctx.dataSpecification()));
		       	dsdl.add(0,"~STRING~"); dsdl.add(1, er.value.toString());
		       	PutGetItemInfo pli = new PutGetItemInfo(true);
		       	pli.dataSpecification = dsdl;
		       	PutGetStringAttr = er.attr;
				pli.putGenerate();
			}
		}
        return null;
	}

	@SuppressWarnings("unchecked")
	@Override 
	public Object visitPutStatement(PLI.PutStatementContext ctx) {
		PutGetItemInfoInit();
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        List<PutGetItemInfo>putGroupList = null;
        // Initialize our global PUT/GET statement variables
        PutGetItemCurrentlyAPut = true;
        PutGetItemCurrentColumn = 1;
        // CHARVAR makes the expressions in this statement evaluate as varying character strings.
        targetType = CHARVAR;
		generateOnBlockStart(null,ctx);
		// This token locates errors reported later by the item generators.
		PutGetItemInfoCopyToken = ctx.getStart();            
        // The default stream is the declared SYSPRINT, or Sysprint.sysprint when none is declared.
        // The latter is always treated as a PRINT file.
        Symbol syssym = Symbol.Lookup("SYSPRINT");
        if (syssym == null) {
			PutGetItemInfoStream = "Sysprint.sysprint.printStream()"; 
			PutGetItemInfoPrint = true;
        } else {
			PutGetItemInfoStream = syssym.referencedName()+".printStream()"; 
			PutGetItemInfoPrint = syssym.getAttributes().getMisc("PRINT")!=null;
        }
        
        Object pglObject = visit(ctx.putGroup());
        if (pglObject instanceof List) {
        	putGroupList = (List<PutGetItemInfo>)pglObject;
        	for (int i=0; i<putGroupList.size(); i++) {
        		PutGetItemInfo pii = putGroupList.get(i);
        		// an item with data takes over one SKIP of the following item, so its data line ends with a println
        		if (i+1<putGroupList.size() && pii.dataSpecification != null) {
        			if (putGroupList.get(i+1).skipAmount > 0) {
        				pii.skipAmount++;
        				putGroupList.get(i+1).skipAmount--;
        			}
        		}
        		pii.putGenerate();
        	}
        }
		PutGetItemInfoStream = null; 
        targetType = null;
        return null;
	}

	/** putGroup:	putGroup putItem
	 *	| putItem
	 *	;
	 * @return a list of PutGetItemInfo objects
	 */
	@SuppressWarnings("unchecked")
	@Override public Object visitPutGroup(PLI.PutGroupContext ctx) {
    	// The rule is left-recursive, so the innermost group builds the list first and items end
    	// up in source order.
    	List<PutGetItemInfo>putGroupList = null;
    	if (ctx.putGroup() != null) {
    		Object putGroupObj = visit(ctx.putGroup());
        	if (putGroupObj instanceof List) {
        		putGroupList = (List<PutGetItemInfo>)putGroupObj;
        	}
    	} else {
    		putGroupList = new LinkedList<PutGetItemInfo>();
    	}
        Object piiObject = visit(ctx.putItem());
        if (piiObject instanceof PutGetItemInfo) {
        	PutGetItemInfo pii = (PutGetItemInfo)piiObject;
           	putGroupList.add(pii);
        }
        return putGroupList;
    }
	
	/** <p>putItem:	stream fileReference? pageline sskip dataGroup (NOGO|WAIT)?
	 *	| stream fileReference? PAGE pageline dataGroup 
	 *	| stream? PAGE (LINE|SKIP) sskip dataGroup (NOGO|WAIT)?
	 *	| stream fileReference? dataGroup
	 */
	@SuppressWarnings("unchecked")
	@Override public Object visitPutItem(PLI.PutItemContext ctx) {
		PutGetItemInfo thisItem = new PutGetItemInfo(true);
		// A FILE option replaces the shared stream for this item and all later items of the
		// statement.
		if (ctx.fileReference() != null) { // stream
			Reference frObject = (Reference)visit(ctx.fileReference());
			if (frObject != null) {
				PutGetItemInfoStream = frObject.toString()+".printStream()";
				PutGetItemInfoPrint = frObject.lastSymbol().getAttributes().getMisc("PRINT")!=null;
			}
		}
		
		if (ctx.PAGE() != null)
			thisItem.pageAmount++; 
		
		if (ctx.SCIP() != null) { // skip but not page
			// The SKIP count is evaluated as FIXED BIN(31), and the previous target type is
			// restored afterwards.
			Attributes saveAttr = targetType;
			targetType = new Attributes().addAttribute("FIXED").addAttribute("BIN")
					.addAttribute("PRECISION(31)").setPrimitive().setJavaType("Integer");
			ExprResult skipAmt = (ExprResult)maybeVisit(ctx.skipno); // will typically be null unless an expression
			targetType = saveAttr;
			// A bare SKIP counts one line. A quoted literal such as "3" adds 3. A run-time
			// expression, or text that does not parse, counts as one.
			if (skipAmt == null) {
				thisItem.skipAmount++;
			} else if (skipAmt.value instanceof String || skipAmt.value instanceof Reference) {
				String erValueRefString = skipAmt.value.toString();
				try {
					if (erValueRefString.charAt(0)=='"')
						thisItem.skipAmount += Integer.parseInt(erValueRefString.substring(1, erValueRefString.length() - 1));
					else
						thisItem.skipAmount++;
				} catch (NumberFormatException e) {
					thisItem.skipAmount++;
				}
			} else if (skipAmt.value instanceof Integer) {
				thisItem.skipAmount += (Integer)skipAmt.value;
			}
		}
		
		if (ctx.LINE() != null) {
		} 
		
		if (ctx.dataSpecification() != null)  { // (data items) or edit list
			Object dsObject = visit(ctx.dataSpecification());
			if (dsObject != null && dsObject instanceof List)
				thisItem.dataSpecification = (List<Object>)dsObject;
		}
        
		return thisItem;
	}

	/** dataSpecificationFormatList:
	 *	formatItems 
	 *	| dataSpecificationFormatList (COMMA formatItems)* 
	 */
	@SuppressWarnings("unchecked")
	@Override 
	public Object visitDataSpecificationFormatList(PLI.DataSpecificationFormatListContext ctx) { 
		List<Object> dsfl = new LinkedList<Object>();
		for (Object fictx : ctx.formatItems()) {
			Object listOfObjects = visit((ParserRuleContext)fictx);
			if (listOfObjects instanceof List)
				dsfl.addAll((List<Object>)listOfObjects);
		}
		return dsfl;
	}
	  
	/** formatItems:
	 *	(NUMBER LEFT_PAREN)? formatItem (RIGHT_PAREN)?
	 */
	@Override 
	public Object visitFormatItems(PLI.FormatItemsContext ctx) {
		// A repetition factor adds the same format string that many times. For example, 3(A(5))
		// yields three copies, and a factor of 0 yields none.
		List<Object> dsfl = new LinkedList<Object>();
		Object fi = visit(ctx.formatItem());
		if (ctx.NUMBER() == null) {
			dsfl.add(fi);
		} else {
			for (int i=0; i<Integer.parseInt(ctx.NUMBER().getText()); i++) 
				dsfl.add(fi);
		}
		return dsfl;
	}

	/** returns a String for format and NOT wrappered as an ExprResult
	 * formatItem:	A (LEFT_PAREN sdExpression RIGHT_PAREN)?
	 *	| X (LEFT_PAREN sdExpression RIGHT_PAREN)?
	 *	| SCIP (LEFT_PAREN sdExpression RIGHT_PAREN)?
	 *	| COLUMN LEFT_PAREN sdExpression RIGHT_PAREN
	 *	| PAGE 
	 *	| quotedString
	 *  ;
	 */
	@Override public Object visitFormatItem(PLI.FormatItemContext ctx) { 
		if (ctx.formatFEP() != null)
			return visit(ctx.formatFEP());
		
		StringBuilder sb = new StringBuilder();
		ExprResult erConstant = null;
		ExprResult erVariable = null;
        if (ctx.expression() != null) {
    		// The expression is visited twice. The untyped visit shows whether it is an Integer
    		// constant, and the CHARVAR visit gives expression text that can be spliced into
    		// generated code.
    		targetType = null;                  // get (evaluate) an expression of unknown type
            erConstant = (ExprResult)visit(ctx.expression());
    		targetType = CHARVAR;               // get (evaluate) the expression again, but this time as varying character
            erVariable = (ExprResult)visit(ctx.expression());
    		targetType = null;
        }

		if (PutGetItemCurrentlyAPut) {
			// A(10) gives "%-10.10s" and advances the column by 10. A without a width gives "%s". A
			// run-time width is spliced into the format literal with "+expr+", so the column
			// becomes unknown.
			if (ctx.A() != null) { // A columns wide
				sb.append("%");
				if (erConstant != null) {
					// left-justified in w columns and cut to w: %-w.ws
					if (erConstant.value instanceof Integer) {
						sb.append("-" + erConstant.value + "." + erConstant.value);
						PutGetItemCurrentColumn += (Integer)erConstant.value;
			        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
			        	sb.append("-\"+"); sb.append(erVariable.value.toString()); sb.append("+\".\"+"); sb.append(erVariable.value.toString()); sb.append("+\"");
			        	PutGetItemCurrentColumn = -1;
			        } else {
			        	EPLI.Assert(false);
			        }				
		        }
				sb.append("s");
			} else if (ctx.X() != null) { // X columns wide, non-destructive move
				if (erConstant.value instanceof Integer) {
					for (int i=0; i<((Integer)erConstant.value).intValue(); i++) {
						sb.append(' ');
					}
					PutGetItemCurrentColumn += (Integer)erConstant.value;
		        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
		        	sb.append("\"+PLIStream.Spaces("); 
		        	sb.append(convertObjFromTo(erConstant.value.toString(),erConstant.javaType,"Integer")); 
		        	sb.append(")+\"");
		        	PutGetItemCurrentColumn = -1;
		        } else {
		        	EPLI.Assert(false);
		        }				
			} else if (ctx.SCIP() != null) { // skip before col 1, or to later in same PUT/GET
				if (erConstant == null) {
					sb.append("%n");
				} else if (erConstant.value instanceof Integer) {
					for (int i=0; i<((Integer)erConstant.value).intValue(); i++) {
						sb.append("%n"); 
					}
		        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
		        	sb.append("\"+PLIStream.Lines("); 
		        	sb.append(convertObjFromTo(erConstant.value.toString(),erConstant.javaType,"Integer")); 
		        	sb.append(")+\"");
		        } else {
		        	EPLI.Assert(false);
		        }				
                PutGetItemCurrentColumn = 1;
			} else if (ctx.PAGE() != null) { // newpage
				sb.append("\f");
				PutGetItemCurrentColumn = 1;
			} else if (ctx.COLUMN() != null) { // column #
				if (erConstant.value instanceof Integer && PutGetItemCurrentColumn > 0) {
					for (int i=PutGetItemCurrentColumn; i<((Integer)erConstant.value).intValue(); i++) {
						sb.append(' ');
					}
					PutGetItemCurrentColumn = (Integer)erConstant.value;
				} else {
					ErrorHandler.Error(4, ctx.getStart(), 346);
					sb.append("          ");
				}
			} else {
				ErrorHandler.Error(8, ctx.getStart(), 347);
			}
		} else {
			// In GET, the leading '=' marks this fragment as consuming a data item. ".{0,w}" reads
			// at most w characters of the current line.
			if (ctx.A() != null) { // A columns wide
				sb.append("= _in.findInLine(\".{0,");
				if (erConstant.value instanceof Integer) {
					sb.append( ((Integer)erConstant.value).intValue() );
					PutGetItemCurrentColumn += (Integer)erConstant.value;
		        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
		        	sb.append("\"+"); sb.append(erVariable.value.toString()); sb.append("+\"");
		        	PutGetItemCurrentColumn = -1;
		        } else {
		        	EPLI.Assert(false);
		        }				
				sb.append("}\")");
			} else if (ctx.X() != null) { // X columns wide, non-destructive move
				sb.append("_in.findInLine(\".{0,");
				if (erConstant.value instanceof Integer) {
					sb.append( ((Integer)erConstant.value).intValue() );
					PutGetItemCurrentColumn += (Integer)erConstant.value;
		        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
		        	sb.append("\"+"); sb.append(erVariable.value.toString()); sb.append("+\"");
		        	PutGetItemCurrentColumn = -1;
		        } else {
		        	EPLI.Assert(false);
		        }				
				sb.append("}\");");
			} else if (ctx.SCIP() != null) { // skip before col 1, or to later in same PUT/GET
				// A constant count below 6 is unrolled into nextLine calls, while a run-time count
				// generates a loop.
				if (erConstant == null) {
			        sb.append(CodeBlock.Format("%n_in.nextLine();"));
				} else if (erConstant.value instanceof Integer && ((Integer)erConstant.value).intValue()<6) {
					for (int i=0; i<((Integer)erConstant.value).intValue(); i++) {
				        sb.append(CodeBlock.Format("%n_in.nextLine();"));
					}
		        } else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
		        	sb.append(CodeBlock.Format("%nfor (int %1$s=0; %1$s<%2$s; %1$s++) {", "_i", convertObjFromTo(erConstant.value.toString(),erConstant.javaType,"Integer")));
               		sb.append(CodeBlock.Format("%n_in.nextLine();"));
               		sb.append(CodeBlock.Format("%n}"));
		        } else {
		        	EPLI.Assert(false);
		        }				
                PutGetItemCurrentColumn = 1;
			} else if (ctx.PAGE() != null) {
				sb.append("_in.findInLine(\"\f\");");
				PutGetItemCurrentColumn = 1;
			} else if (ctx.COLUMN() != null) { // column #
				// COLUMN skips the difference between the target and the current column. From
				// column 1, COLUMN(5) gives ".{4}".
				sb.append("_in.findInLine(\".{");
				if (erConstant.value instanceof Integer) {
					if (PutGetItemCurrentColumn > 0 && PutGetItemCurrentColumn < ((Integer)erConstant.value).intValue()) {
					sb.append( ((Integer)erConstant.value).intValue()-PutGetItemCurrentColumn);
					PutGetItemCurrentColumn = (Integer)erConstant.value;
					} else {
						sb.append(0);
					}
				} else if (erConstant.value instanceof String || erConstant.value instanceof Reference) {
					if (PutGetItemCurrentColumn > 0) {
						sb.append("\"+(");
						sb.append(convertObjFromTo(erConstant.value.toString(),erConstant.javaType,"Integer")); sb.append("-");
						sb.append(PutGetItemCurrentColumn);
						sb.append(")+\"");
						PutGetItemCurrentColumn = -1;
						}
				} else {
					EPLI.Assert(false);
				}				
				sb.append("}\");");
			} else {
				ErrorHandler.Error(8, ctx.getStart(), 347);
			}
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * Set the string to a Java String.format picture or number-of-characters parameter
	 * formatFEP:
	 *	F (numberOfCharacters (LEFT_PAREN sdExpression RIGHT_PAREN)? )?
	 *	| E (numberOfCharacters (LEFT_PAREN sdExpression RIGHT_PAREN)? )?
	 *	| P quotedString 
	 */
	@Override public Object visitFormatFEP(PLI.FormatFEPContext ctx) { 
		StringBuilder sb = new StringBuilder();
		targetType = null;
		ExprResult er1 = null; 
		ExprResult er2 = null; 
		ExprResult er3 = null; 
		String picSpec = null;
		if (ctx.quotedString() != null) {
			visit(ctx.quotedString()); 
			picSpec = ctx.quotedString().getText();
			// Quotes are stripped. In a single-quoted picture, '' becomes ' and " is escaped for
			// the Java literal; in a double-quoted picture, "" becomes \".
			if (picSpec.charAt(0) == '\'') 
				picSpec = picSpec.substring(1,picSpec.length()-1).replace("''", "'").replace("\"","\\\"");
			else
				picSpec = picSpec.substring(1,picSpec.length()-1).replace("\"\"", "\\\"");
		} else if (ctx.expression().size() > 0) {
	        er1 = (ExprResult)visit(ctx.expression(0));
	        if (ctx.expression().size()>1) {
		        er2 = (ExprResult)visit(ctx.expression(1));
		        if (ctx.expression().size()>2) {
			        er3 = (ExprResult)visit(ctx.expression(2));
		        }
	        }
		} // end if
        
		if (PutGetItemCurrentlyAPut) {
			// F(8) gives "%8d" and F(8,2) gives "%8.2f". E(w,d) gives "%w.de" the same way.
			if (ctx.F() != null) {
				sb.append("%");
				if (er1.value instanceof Integer) {
					sb.append(((Integer)er1.value).intValue()); 
					PutGetItemCurrentColumn += ((Integer)er1.value).intValue();
		        } else {
		        	sb.append("\"+"); sb.append(er1.value.toString()); sb.append("+\"");
		        	PutGetItemCurrentColumn = -1;
		        }
				if (er2 != null) {
					sb.append('.');
					if (er2.value instanceof Integer) {
						sb.append(((Integer)er2.value).intValue()); 
				    } else {
						sb.append("\"+"); sb.append(er2.value.toString()); sb.append("+\"");
				    }
					sb.append("f"); 
				} else {
					sb.append("d"); 
				}
			} else if (ctx.E() != null) {
				sb.append("%");
				if (er1.value instanceof Integer) {
					sb.append(((Integer)er1.value).intValue()); 
					PutGetItemCurrentColumn += ((Integer)er1.value).intValue();
				} else {
					sb.append("\"+"); sb.append(er1.value.toString()); sb.append("+\"");
					PutGetItemCurrentColumn = -1;
				}
				if (er2 != null) {
					sb.append('.');
					sb.append(er2.value.toString()); 
					sb.append("e"); 
				} else {
					sb.append("e"); 
				}
			} else if (ctx.P() != null) {
				sb.append("%p");
				sb.append(picSpec);
				PutGetItemCurrentColumn += new Attributes().addAttribute("PIC'"+picSpec+"'").getDigits();
			} else EPLI.Assert(false,"PUT/GET directive not F,E or P");
		} else {
			// GET F(6) reads exactly 6 characters and F(6,2) reads 7, with the value trimmed. E is
			// not accepted in GET and reports error 347.
			if (ctx.F() != null) {
				sb.append("= _in.findInLine(\".{");
				if (er1.value instanceof Integer) {
					if (er2==null) sb.append(((Integer)er1.value).intValue()); 
					else sb.append(((Integer)er1.value).intValue()+1);
					PutGetItemCurrentColumn += ((Integer)er1.value).intValue();
		        } else if (er1.value instanceof String || er1.value instanceof Reference) {
		        	sb.append("\"+"); sb.append(er1.value.toString()); if (er2!=null) sb.append("+1"); sb.append("+\"");
		        	PutGetItemCurrentColumn = -1;
		        } else EPLI.Assert(false);
				sb.append("}\").trim()");
			} else if (ctx.E() != null) {
				ErrorHandler.Error(8, ctx.getStart(), 347);
			} else if (ctx.P() != null) {
				// P'ZZ9' reads as many characters as its picture describes, here 3, trimmed as F's
				int width = new Attributes().addAttribute("PIC'"+picSpec+"'").getDigits();
				sb.append("= _in.findInLine(\".{");
				sb.append(width);
				sb.append("}\").trim()");
				PutGetItemCurrentColumn += width;
			}
		}
			
		return sb.toString(); 
	}

	/** 
	 * GET/PUT FILE & COPY & SKIP & LIST & DATA & EDIT & SKIP & STRING 
	 *	getStatement:
	 *	GET fileReference? copyToSysPrint? getGroup? semi
	 */
	@SuppressWarnings("unchecked")
	@Override public Object visitGetStatement(PLI.GetStatementContext ctx) {
		PutGetItemInfoInit();
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        List<PutGetItemInfo>getGroupList = null;
        PutGetItemCurrentlyAPut = false;
        PutGetItemCurrentColumn = 1;
        targetType = null;
		generateOnBlockStart(null,ctx);
		PutGetItemInfoCopyToken = ctx.getStart();            
		// The default source is SYSIN. The file serves as the DATA base (as GET FILE(f) DATA) and its
		// scanner as the read source.
		String tmp = Symbol.Lookup("SYSIN").referencedName();
		PutGetItemInfoBase = tmp;
		PutGetItemInfoStream = tmp+".scanner()"; 
        
        Object gglObject = visit(ctx.getGroup());
	    // All items share one try block, so one set of catches covers the whole GET. getStart and
	    // getEnd only use the shared fields, so calling them on the first item suffices.
	    if (gglObject instanceof List) {
       		// Generate all GET items within one try block
       		if (((List<?>) gglObject).size()>0) {
       			getGroupList = (List<PutGetItemInfo>)gglObject;
       			getGroupList.get(0).getStart();
       			for (PutGetItemInfo gii : getGroupList) {
       				gii.getGenerate();
       			}
       			getGroupList.get(0).getEnd();
       		}
        }
		PutGetItemInfoBase = null; 
	    PutGetItemInfoCopyStream = null;
    
		PutGetItemInfoStream = null; 
        return null;
	}

	/*
	  getStringStatement: 
		GET fileReference? STRING LEFT_PAREN expression RIGHT_PAREN getGroup?
	*/
	@Override public Object visitGetStringStatement(PLI.GetStringStatementContext ctx) {
		PutGetItemInfoInit();
		PutGetItemCurrentlyAPut = false;
		targetType = null;
		Object obj = visit(ctx.expression());
		if (obj instanceof ExprResult) {
			ExprResult er = (ExprResult)obj;
			if (er.attr.isCharacter() && er.symbol != null) {
				@SuppressWarnings("unchecked")
				LinkedList<Object> dsdl = (LinkedList<Object>)visit((ctx.dataSpecification()));
		       	dsdl.add(0,"~STRING~"); dsdl.add(1, er.value.toString());
		       	PutGetItemInfo pli = new PutGetItemInfo(false);
		       	pli.dataSpecification = dsdl;
		       	// the items are read, as a GET's, by the scanner _in, here over the string
		       	PutGetString = er.value.toString();
		       	pli.getStart();
				pli.getGenerate();
				pli.getEnd();
			}
		}
        return null;
	}

	/** gets:	getItem
	 *	| getGroup getItem
	 */
	@SuppressWarnings("unchecked")
	@Override public Object visitGetGroup(PLI.GetGroupContext ctx) {
    	List<PutGetItemInfo>getGroupList = null;
    	if (ctx.getGroup() != null) {
    		Object getGroupObj = visit(ctx.getGroup());
        	if (getGroupObj instanceof List) {
        		getGroupList = (List<PutGetItemInfo>)getGroupObj;
        	}
    	} else {
    		getGroupList = new LinkedList<PutGetItemInfo>();
    	}
        Object piiObject = visit(ctx.getItem());
        if (piiObject instanceof PutGetItemInfo) {
        	PutGetItemInfo pii = (PutGetItemInfo)piiObject;
        	getGroupList.add(pii);
        }
        return getGroupList;
    }

	/** 
	 * getItem:
	 *	stream fileReference? skip dataSpecification?
	 *	| copy copyFile? pageline skip dataSpecification?
	 */
	@SuppressWarnings("unchecked")
	@Override public Object visitGetItem(PLI.GetItemContext ctx) {
		PutGetItemInfo thisItem = new PutGetItemInfo(false);
		if (ctx.file != null) {
			Object frObject = visit(ctx.file);
			if (frObject != null && frObject instanceof Reference) {
				PutGetItemInfoBase = ((Reference)frObject).toString();
				PutGetItemInfoStream = PutGetItemInfoBase+".scanner()";
			}
		}
		
		if (ctx.copy != null) {
			Object cpObject = visit(ctx.copy);
			if (cpObject != null && cpObject instanceof Reference) {
				PutGetItemInfoCopyStream = ((Reference)cpObject).toString()+".printStream()";
			}
		}
		
		if (ctx.SCIP() != null) { // skip but not page
			ExprResult skipAmt = (ExprResult)maybeVisit(ctx.skipno);
			if (skipAmt == null) {
				thisItem.skipAmount++;
			} else if (skipAmt.value instanceof Integer) {
				thisItem.skipAmount = (Integer)skipAmt.value;
			} else if (skipAmt.value instanceof String || skipAmt.value instanceof Reference) {
				try {
					String erValueRefString = skipAmt.value.toString();
					thisItem.skipAmount = Integer.parseInt(erValueRefString.charAt(0)=='"' ? erValueRefString.substring(1, erValueRefString.length() - 1) : erValueRefString);
				} catch (NumberFormatException e) {
					thisItem.skipAmount++;
				}
			} 
			// The extra 1 offsets getGenerate, whose skip loop starts at 1. A bare SKIP gives 2,
			// so one nextLine is emitted. SKIP(3) gives 4, so three are emitted. No SKIP leaves 0,
			// so none is emitted.
			thisItem.skipAmount+=1;
		}
		
		if (ctx.dataSpecification() != null)  { // (data items) or edit list
			Object dsObject = visit(ctx.dataSpecification());
			if (dsObject != null && dsObject instanceof List)
				thisItem.dataSpecification = (List<Object>)dsObject;
		}
        
		return thisItem;
	}

	/*
	  dataSpecification: 
		LEFT_PAREN
			  DATA
			| EDIT LEFT_PAREN dataSpecificationDataList RIGHT_PAREN dataSpecificationFormatList dataSpecificationDataList
			| LIST LEFT_PAREN
			| dataSpecificationDataList
		RIGHT_PAREN
	 */
	private List<Object> dsdl = null;
	/**
	 * These fields are shared with visitDataSpecificationDataList, which walks dsdl from index 1
	 * through dsdlnum to choose each data item's target type.
	 */
	private int dsdlnum = 0;
	@SuppressWarnings("unchecked")
	@Override public Object visitDataSpecification(PLI.DataSpecificationContext ctx) {
		dsdl = new LinkedList<Object>();

		// putGetDataLabels is true only for DATA, and DATA items are then evaluated without a
		// target type.
		putGetDataLabels = (ctx.DATA()!=null);
		if (putGetDataLabels) targetType = null;
		
		if (ctx.DATA() != null) {
			dsdl.add("~DATA~");
			if (ctx.dataSpecificationDataList().size()==0) {
				// DATA without a list takes every symbol in the scope of the current procedure.
				for (Symbol aDataSym : Symbol.AllWithinScope(Symbol.CurrentProc())) {
					dsdl.add(new ExprResult(this,aDataSym.referencedName(),aDataSym.getAttributes().getJavaType(),
							aDataSym.getAttributes(),aDataSym,aDataSym.pliName()));
				}
			} else {
				Object dsdlObject = visit(ctx.dataSpecificationDataList(0));
				if (dsdlObject != null && dsdlObject instanceof List)
					dsdl.addAll((List<?>) dsdlObject);
			}
        } else if (ctx.EDIT() != null) {
        	// Each EDIT pair is laid out as ~FORMAT~, then its formats, then ~EDIT~, then its data
        	// items.
        	for (int i=0; i<ctx.dataSpecificationFormatList().size(); i++) {
        		List<?> dsflList = (List<?>)visit(ctx.dataSpecificationFormatList(i));
        		// the data items' look-ahead (visitDataSpecificationDataList) reads this pair's formats, a P'...' one converting its item to the picture
        		List<Object> all = dsdl;
        		dsdl = new LinkedList<Object>();
        		dsdl.add("~FORMAT~");
        		if (dsflList != null) dsdl.addAll(dsflList);
        		List<?> dsdlList = (List<?>)visit(ctx.dataSpecificationDataList(i));
        		dsdl = all;
			    dsdl.add("~FORMAT~");
	        	int addUpTo = dsdlList.size();
        		if (dsflList != null) {
        			int j=0;
		        	for (Object aFormatItem : dsflList) {
		        		// Only formats that still hold a '%' once "%n" is removed consume a data
		        		// item. With 2 items and formats A(5),X(1),F(3),A(2), the count reaches
		        		// zero at F(3). A(2) is then flagged with error 300 and the rest of that
		        		// format list is dropped.
		        		if (aFormatItem instanceof String && ((String)aFormatItem).replace("%n","").indexOf('%') >= 0) {
		        			if (addUpTo--==0) {
		        				// a repeated item (5 F(6)) stands for several formats: j may pass the written ones
		        				PLI.DataSpecificationFormatListContext dsfl = ctx.dataSpecificationFormatList(i);
		        				ErrorHandler.Error(4,ctx.getStart(),300,dsfl.formatItems(Math.min(j, dsfl.formatItems().size()-1)).getText());
		        				break;
		        			}
		        		}
		        		dsdl.add(aFormatItem);
		        		j++;
	        		}
        		}
			    dsdl.add("~EDIT~");
        		if (dsdlList != null) dsdl.addAll(dsdlList);
        	}
        } else {
        	dsdl.add("~LIST~");
        	Object dsdlObject = visit(ctx.dataSpecificationDataList(0));
        	if (dsdlObject instanceof List)
        		dsdl.addAll((List<Object>) dsdlObject);
        }
		return dsdl;
	}

	/*
	  dataSpecificationDataList:
		  dataListItem (COMMA dataListItem)*
	 */
	@Override public Object visitDataSpecificationDataList(PLI.DataSpecificationDataListContext ctx) {
		List<Object> ret = new LinkedList<Object>();
		dsdlnum = 0;
		for (PLI.DataListItemContext dlic : ctx.dataListItem()) {
			if (PutGetItemCurrentlyAPut) {
				// find the next format item to set the target type of this data item
				while (true) {
					dsdlnum++;
					// The lookahead stops with no target type at the end of dsdl or at a null
					// entry. Empty strings and SKIP (%n) entries are passed over. A "%p" entry sets the picture, %..s
					// sets CHAR, %..d sets FIXED BIN(31), and any other '%' entry clears the
					// target.
					if (dsdl == null || dsdlnum >= dsdl.size() || dsdl.get(dsdlnum) == null) {
						targetType = null;
						break;
					}
					String picSpec = (String)dsdl.get(dsdlnum);
					if (picSpec.isEmpty()) {
						continue;
					} else if (picSpec.startsWith("%p")) {
						targetType = new Attributes().addAttribute("PIC'"+picSpec.substring(2)+"'").calculateStorage();
						break;
					} else if (picSpec.charAt(0)=='%' && picSpec.charAt(picSpec.length()-1)=='s') {
						targetType = new Attributes().addAttribute("CHAR").calculateStorage();
						break;
					} else if (picSpec.charAt(0)=='%' && picSpec.charAt(picSpec.length()-1)=='d') {
						targetType = new Attributes().addAttribute("FIXED").addAttribute("BIN")
							.addAttribute("PRECISION(31)").addAttribute("PRIMITIVE").calculateStorage();
						break;
					} else if (picSpec.charAt(0)=='%' && !picSpec.replace("%n","").isEmpty()) {
						targetType = null;
						break;
					}
				}
			}
			
			Object dliObject = visit(dlic);
			if (dliObject != null) {
				// A picture variable printed under a different picture format is edited with that
				// format's picture through toString(picture).
				if (targetType != null && targetType.isPicture() && dliObject instanceof ExprResult) {
					ExprResult exprResult = (ExprResult)dliObject;
					if (exprResult.symbol != null && exprResult.symbol.getAttributes().isPicture() &&
							!(exprResult.symbol.getAttributes().getPicture().equals(targetType.getPicture())))
						exprResult.value = exprResult.value.toString()+".toString(\""+targetType.getPicture()+"\")";
				}
				ret.add(dliObject);
			}
		}
		return ret;
	}

	/** dataListItem:
	 *	expression
	 *	| dataListDo
	 *	;
	 */
	@Override public Object visitDataListItem(PLI.DataListItemContext ctx) { 
		if (ctx.expression() != null)
			return visit(ctx.expression());
		else
			return visit(ctx.dataListDo());
	}
	  
	/* (non-Javadoc)
	 *  dataListDo:
	 *	LEFT_PAREN dataListDoItem dataListDoSymbols identifier doSpecification RIGHT_PAREN
	 *	;
	 */
	@Override public Object visitDataListDo(PLI.DataListDoContext ctx) { 
		Object dataListDoItem = visit(ctx.dataListDoItem());
	    // The loop variable gets a "_" prefix, like the subscripts built in visitDataListDoItem.
	    String loopVar = "_"+(String)visit(ctx.identifier());
		
	    ExprResult[] doSpecification = (ExprResult[])visit(ctx.doSpecification());
		if (dataListDoItem == null || doSpecification==null) return null;
		// Only "DO var = integer TO integer" with integer constant bounds is accepted. Anything
		// else is reported with message 336 and yields null.
		if (doSpecification[0] == null || doSpecification[1] == null || !(doSpecification[0].value instanceof Integer) || !(doSpecification[1].value instanceof Integer) ) {
			ErrorHandler.Error(0, ctx.getStart(),336,"GET/PUT (only 'DO var = integer TO integer' supported)");
    	    return null;
		}
		
	    ArrayDoSpec ret;
	    // A nested DO wraps the inner spec one dimension higher. In ((A(I,J) DO J=1 TO 3) DO I=1
	    // TO 2), the outer spec has dimension 2.
	    if (dataListDoItem instanceof ArrayDoSpec) {
	    	ArrayDoSpec innerDoSpec = (ArrayDoSpec)dataListDoItem;
	    	ret = new ArrayDoSpec(this,PutGetItemCurrentlyAPut,innerDoSpec,innerDoSpec.dimension+1,loopVar,((Integer)doSpecification[0].value).intValue(),((Integer)doSpecification[1].value).intValue());
	    	if (ret.consistencyError()) {
				ErrorHandler.Error(8, ctx.getStart(),350,innerDoSpec.dimension+1);
	    	}
	    } else if (dataListDoItem instanceof ExprResult) {
	    	ExprResult array = (ExprResult)dataListDoItem;
	    	ret = new ArrayDoSpec(this,PutGetItemCurrentlyAPut,array.symbol,1,loopVar,((Integer)doSpecification[0].value).intValue(),((Integer)doSpecification[1].value).intValue());
	    	if (ret.consistencyError()) {
				ErrorHandler.Error(8, ctx.getStart(),350,1);
				ret = null;
	    	}
	    } else {
        	EPLI.Assert(false);
        	ret = null;
	    }
    	return ret;
	}

	/** dataListDoItem:
	 *	dataListDo
	 *	| reference
	 *	;
	 */
	@Override public Object visitDataListDoItem(PLI.DataListDoItemContext ctx) { 
		if (ctx.dataListDo() != null) 
			return visit(ctx.dataListDo());
		Reference rf = (Reference)visit(ctx.reference());
		if (rf == null) {
			ErrorHandler.Error(8, ctx.getStart(),351,ctx.reference().getText());
			return null;
		}
		if (rf.attributes().isArray() == false) {
			ErrorHandler.Error(8, ctx.getStart(),365,rf.pliName());
			return null;
		}
		int dimension = 0;
		// Each identifier becomes a "_"-prefixed Integer subscript. If the reference rejects one,
		// error 350 reports the dimension reached.
		for (ParserRuleContext idxctx : ctx.identifier()) {
			dimension++;
			String lv = "_"+(String)visit(idxctx);
			if (rf.add(new ExprResult(this, lv, "Integer"))==null) {
				ErrorHandler.Error(8, ctx.getStart(),350,dimension);
				return null;
			}
		}
    	return new ExprResult(this, rf.toString(), rf.type(), rf.attributes(), rf.lastSymbol(), rf.pliName());
	}

	/** Generate an OPEN statement by visiting each of its options groups
	 * <p><code>openStatement:   OPEN labelPrefixes semi openOptionsList</code>
	 */
	@Override public Object visitOpenStatement(PLI.OpenStatementContext ctx) {
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        visitChildren(ctx);
		return null;
	}

	/** 
	 * Generate a new <code>File</code> <code>Attributes</code> object by combining all options
	 *	<code>openOptionsList:   </code>
	 *	<code>| openOptionsList COMMA openOptionsGroup</code>
	 *	<code>| openOptionsGroup</code>
	 *	<code> openOptionsGroup:  </code>
	 *	<code>| fileReference fileAttributes?</code>
	 *	<code>fileAttributes:        fileAttribute+</code>
	 *	<code>fileAttribute:         FILENAME (LEFT_PAREN expression RIGHT_PAREN)?</code>
	 *	<code>| REPLY</code>
	 *	<code>| INPUT</code>
	 *	<code>| OUTPUT</code>
	 *	<code>| UPDATE</code>
	 *	<code>| SEQUENTIAL</code>
	 *	<code>| RECORD</code>
	 *	<code>| STREAM</code>
	 *	<code>| PRINT</code>
	 *	<code>| DIRECT</code>
	 *	<code>| KEYED</code>
	 *	<code>| TRANSIENT</code>
	 *	<code>| BUFFERED</code>
	 *	<code>| UNBUFFERED</code>
	 *	<code>| TITLE LEFT_PAREN sdExpression RIGHT_PAREN</code>
	 *	<code>| LINESIZE LEFT_PAREN sdExpression RIGHT_PAREN</code>
	 *	<code>| PAGESIZE LEFT_PAREN sdExpression RIGHT_PAREN</code>
	 */
	@Override public Object visitOpenOptionsGroup(PLI.OpenOptionsGroupContext ctx) { 
        // A file constant gets a DDNAME from its ordinal value, and a file variable, marked
        // VARIABLE, does not.
        Reference fileConstOrVar = (Reference)visit(ctx.fileReference());
        Attributes fileAttributes  = ctx.fileAttributes() == null ? new Attributes().addAttribute("FILE") : (Attributes)visit(ctx.fileAttributes());
        // Name a DDNAME for this FILE unless it is a file variable
        if (fileConstOrVar != null && fileAttributes != null && fileAttributes.getMisc("VARIABLE")==null) 
        	fileAttributes.addMisc("DDNAME", fileConstOrVar.lastSymbol().ordinalValue());
        	
        if (fileConstOrVar == null || fileAttributes  == null) 
        	return null;
        EPLI.Assert(fileAttributes.isFile());
        EPLI.Assert(fileConstOrVar.attributes().isFile());
        
		generateOnBlockStart(null,ctx);
		// Open answers the file it is given, so the file stays unassigned (an internal procedure may use it)
		String lineSize = fileAttributes.getMisc("LINESIZE");
		String pageSize = fileAttributes.getMisc("PAGESIZE");
		if (lineSize == null && pageSize == null) { 
			generate("%nPLIFile.Open(%2$s, %3$s, %4$s, %5$s);", fileConstOrVar.toString(), 
				fileConstOrVar.toString(),fileAttributes.toPLIFileAttrs(),fileAttributes.getMisc("TITLE"),fileAttributes.getMisc("ENVIRONMENT"));
		} else {
			if (lineSize == null) lineSize="0";
			if (pageSize == null) pageSize="0";
			generate("%nPLIFile.Open(%2$s, %3$s, %4$s, %5$s, %6$s, %7$s);", fileConstOrVar.toString(), 
					fileConstOrVar.toString(),fileAttributes.toPLIFileAttrs(),fileAttributes.getMisc("TITLE"),fileAttributes.getMisc("ENVIRONMENT"),
					lineSize, pageSize);
		}
       return null;
	}
	  
	/** Generate a new <code>File</code> <code>Attributes</code> object by combining all options
	 *	<code>fileAttributes:	 fileAttribute+</code>
	 * @see #visitFileAttribute(PLI.FileAttributeContext)
	 */
	@Override public Object visitFileAttributes(PLI.FileAttributesContext ctx) { 
        // FILE is always added, which the assertion in visitOpenOptionsGroup relies on.
        Attributes attr = combineAttributes(ctx.fileAttribute());
        attr.addAttribute("FILE");
		return attr;
	}
	
	/** Generate an <code>attributes</code> object for a single File attribute
	 *	<code>fileAttribute:
			  FILENAME (LEFT_PAREN expression RIGHT_PAREN)?
			| REPLY	
			| INPUT
			| OUTPUT
			| UPDATE
			| SEQUENTIAL
			| RECORD 
			| STREAM
			| PRINT
			| DIRECT
			| KEYED
			| TRANSIENT
		    | BUFFERED
		    | UNBUFFERED
		    | TITLE LEFT_PAREN sdExpression RIGHT_PAREN
		    | LINESIZE LEFT_PAREN sdExpression RIGHT_PAREN
		    | PAGESIZE LEFT_PAREN sdExpression RIGHT_PAREN
		    | ENVIRONMENT LEFT_PAREN dcbEntry+ RIGHT_PAREN
		;
	*/
	@Override public Object visitFileAttribute(PLI.FileAttributeContext ctx) {
        // TITLE, LINESIZE, PAGESIZE and ENVIRONMENT are stored as miscellaneous strings, and
        // LINESIZE and PAGESIZE are evaluated as FIXED BIN(31). A bare keyword is stored in upper
        // case with "ON", so "input" becomes INPUT=ON.
        Attributes fileAttrs = new Attributes();
        if (ctx.title != null) {
        	ExprResult er = (ExprResult)visit(ctx.title);
        	fileAttrs.addMisc("TITLE", er.value.toString());
        } else if (ctx.linesize != null) {
        	targetType = FIXEDBIN31;
        	ExprResult er = (ExprResult)visit(ctx.linesize);
        	fileAttrs.addMisc("LINESIZE", er.value.toString());
        } else if (ctx.pagesize != null) {
        	targetType = FIXEDBIN31;
        	ExprResult er = (ExprResult)visit(ctx.pagesize);
        	fileAttrs.addMisc("PAGESIZE", er.value.toString());
        } else if (!ctx.dcbEntry().isEmpty()) {
        	StringBuilder sb = new StringBuilder();
        	// The ENVIRONMENT value is the source text of each dcbEntry, joined by commas.
        	for (ParserRuleContext dcbctx : ctx.dcbEntry()) {
        		visit(dcbctx);
        		if (sb.length() > 0) sb.append(",");
        		sb.append(dcbctx.getText());
        	}
        	fileAttrs.addMisc("ENVIRONMENT",sb.toString());
        } else {
        	fileAttrs.addMisc(ctx.getText().toUpperCase(),"ON");
        }
        targetType = null;
        return fileAttrs;
	}
	  
	/** Generate a <code>Properties</code> object for a single DCB entry
	 * <p><code>dcbEntry:	identifier (COMMA? identifier)*  DECIMAL_CONSTANT+ identifier?</code>
	 */
	@Override public Object visitDcbEntry(PLI.DcbEntryContext ctx) {
        // The first identifier names the property. Its value joins the string forms of all later
        // children with no separator.
        Properties ret = new Properties();
        StringBuilder dcbValues  = new StringBuilder();
        visit(ctx.identifier(0));
        String dcbName = ctx.identifier(0).getText();
        for (int i=1; i<ctx.children.size(); i++) {
        	dcbValues.append(ctx.children.get(i));
        }
        ret.setProperty(dcbName,dcbValues.toString());
		return ret;
	}
	  
	/** Check for and ignore an environment list
	 * <p><code>closeOptionsGroup:</code><br>
	 * <code>fileReference (LEFT_PAREN DECIMAL_CONSTANT environmentList? RIGHT_PAREN)?</code>
	 */
	@Override public Object visitCloseOptionsGroup(PLI.CloseOptionsGroupContext ctx) { 
		// Environment options are visited for their side effects and then ignored.
		maybeVisit(ctx.environmentList());
		return visit(ctx.fileReference());
	}
	  
	/** Generate a CLOSE statement
	 * <p><code>closeStatement:  CLOSE labelPrefixes semi closeOptionsList</code><br>
	 * <code>closeOptionsList:   closeOptionsGroup (COMMA closeOptionsGroup)*</code><br>
	 * @see #visitCloseOptionsGroup(PLI.CloseOptionsGroupContext)
	 */
	@Override public Object visitCloseStatement(PLI.CloseStatementContext ctx) { 
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
		for (ParserRuleContext coctx : ctx.closeOptionsGroup() ) {
			Reference fileConstOrVar = (Reference)visit(coctx);
			if (fileConstOrVar != null) {
				generateOnBlockStart(null,coctx);
				generate("%n%1$s.close();",fileConstOrVar.toString());
			}
		}
		return null;
	}

	/** Generate a DELETE statement
	 * <p><code>deleteStatement: DELETE labelPrefixes semi FILE LEFT_PAREN reference RIGHT_PAREN fromSdExpr deleteOption*</code><br>
	 * <code>deleteOption:  KEY LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 * <code>|  EVENT LEFT_PAREN variable RIGHT_PAREN</code>
	 */
	@Override public Object visitDeleteStatement(PLI.DeleteStatementContext ctx) { 
	    visit(ctx.semi());
	    visit(ctx.labelPrefixes());
	    // All options are visited before the null check so that every problem is reported. A
	    // missing KEY leaves the argument list empty.
	    Reference fileRef = (Reference)reqVisit(ctx.file,"DELETE FILE",ctx);
	    targetType = null;
	    ExprResult keyER = (ExprResult)maybeVisit(ctx.key);
	    String keyClause;
	    if (keyER == null) {
	    	keyClause = "";
	    } else {
	    	keyClause = "EPLIConversion.toBytes("+keyER.value.toString()+")";
	    }
        notSupportedVisit(ctx.event,"DELETE EVENT");
        if (fileRef == null) return null;		

		// A FILE or KEY option given more than once reports error 344 and generates nothing.
		if (fileOptInconsistent(ctx.FILE()) || fileOptInconsistent(ctx.KEY())) return null;
	    
  		generateOnBlockStart(null,ctx);
	    generate("%n%1$s.delete(%2$s);",fileRef.toString(),keyClause);
		
		return null;
	}

	/** Generate a LOCATE statement
	 * <p><code>locateStatement: LOCATE labelPrefixes semi (FILE LEFT_PAREN reference RIGHT_PAREN locateFromKey | keyToSdExpr)? variable locateOption*</code><br>
	 * <code>locateOption:  KEYFROM LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 * <code>|  SET LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 */
	@Override public Object visitLocateStatement(PLI.LocateStatementContext ctx) { 
	    visit(ctx.semi());
	    visit(ctx.labelPrefixes());
	    Reference fileRef = (Reference)reqVisit(ctx.file,"LOCATE FILE",ctx);
	    targetType = null;
	    ExprResult keyFromER = (ExprResult)maybeVisit(ctx.keyfrom);
	    String keyClause;
	    if (keyFromER == null) {
	    	keyClause = "new byte[0]";
	    } else {
	    	keyClause = "EPLIConversion.toBytes("+keyFromER.value.toString()+")";
	    }
        notSupportedVisit(ctx.set,"LOCATE SET");
        if (fileRef == null) return null;		

		if (fileOptInconsistent(ctx.FILE()) || fileOptInconsistent(ctx.SET()) || fileOptInconsistent(ctx.KEYFROM())) return null;
	    
  		generateOnBlockStart(null,ctx);
	    generate("%n%1$s.locate(%2$s);",fileRef.toString(),keyClause);
		
		return null;
	}

	/** Generate a REWRITE statement
	 * <p><code>rewriteStatement: REWRITE labelPrefixes (FILE LEFT_PAREN reference RIGHT_PAREN)? rewriteFromKey rewriteOption*</code><br>
	 * <code>rewriteOption: KEY LEFT_PAREN sdExpression RIGHT_PAREN	|  EVENT LEFT_PAREN variable RIGHT_PAREN</code>
	 */
	@Override public Object visitRewriteStatement(PLI.RewriteStatementContext ctx) { 
	    visit(ctx.semi());
	    visit(ctx.labelPrefixes());
	    Reference fileRef = (Reference)reqVisit(ctx.file,"REWRITE FILE",ctx);
	    targetType = null;
	    Reference fromER = (Reference)reqVisit(ctx.from,"REWRITE FROM",ctx);
	    ExprResult keyER = (ExprResult)maybeVisit(ctx.key);
	    String keyClause;
	    if (keyER == null) {
	    	keyClause = "";
	    } else {
	    	keyClause = "EPLIConversion.toBytes("+keyER.value.toString()+")";
	    }
        notSupportedVisit(ctx.event,"REWRITE EVENT");
        if (fileRef == null || fromER == null) return null;		

		if (fileOptInconsistent(ctx.FILE()) || fileOptInconsistent(ctx.KEY())) return null;
	    
		// When generating XFD, a group record's last symbol is marked IORECORD.
		if (EPLICompiler.is(EPLICompiler.MODES.GENERATEXFD)) {
			if (fromER.attributes().isGroup()) {
				fromER.symbols.get(fromER.symbols.size()-1).addAttribute("IORECORD");
			}
		}

  		generateOnBlockStart(null,ctx);
	    generate("%n%1$s.rewrite(EPLIConversion.toBytes(%2$s)%3$s);",fileRef.toString(),fromER.toString(),keyER == null ? "" : ", " + keyClause);
		
		return null;
	} // rewriteStatement
	
	/** Generate a WRITE statement of the contents of a record
	 * <p><code>writeStatement: WRITE labelPrefixes semi FILE LEFT_PAREN reference RIGHT_PAREN FROM LEFT_PAREN reference RIGHT_PAREN fromSdExpr writeOption*</code><br>
	 * <code>writeOption: KEYFROM LEFT_PAREN reference RIGHT_PAREN</code><br>
	 * <code>|  KEYTO LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 * <code>|  EVENT LEFT_PAREN variable RIGHT_PAREN</code><br>
	 */
	@Override public Object visitWriteStatement(PLI.WriteStatementContext ctx) { 
	    visit(ctx.semi());
	    visit(ctx.labelPrefixes());
	    Reference fileRef = (Reference)reqVisit(ctx.file,"WRITE FILE",ctx);
	    // FROM is evaluated with a GROUP target type.
	    targetType = GROUP;
	    Reference fromER = (Reference)reqVisit(ctx.from,"WRITE FROM",ctx);
	    targetType = null;
	    ExprResult keyFromER = (ExprResult)maybeVisit(ctx.keyfrom);
	    Reference keyToER = (Reference)maybeVisit(ctx.keyto);
	    String keyClause;
	    if (keyFromER == null) {
	    	keyClause = "";
	    } else {
	    	keyClause = "EPLIConversion.toBytes("+keyFromER.value.toString()+")";
	    }
        notSupportedVisit(ctx.event,"WRITE EVENT");
        if (fileRef == null || fromER ==  null) return null;		

		if (fileOptInconsistent(ctx.FILE()) || fileOptInconsistent(ctx.FROM()) || fileOptInconsistent(ctx.KEYFROM()) || fileOptInconsistent(ctx.KEYTO())) return null;

		if (EPLICompiler.is(EPLICompiler.MODES.GENERATEXFD)) {
			if (fromER.attributes().isGroup()) {
				fromER.symbols.get(fromER.symbols.size()-1).addAttribute("IORECORD");
			}
		}	    

  		generateOnBlockStart(null,ctx);
	    generate("%n%1$s.write(EPLIConversion.toBytes(%2$s)%3$s);",fileRef.toString(),fromER.toString(),keyFromER == null ? "" : ", " + keyClause);
	    // After the write, KEYTO receives the key from the file's keyto().
	    if (keyToER != null)
	    	generateKeyTo(fileRef.toString(), keyToER);
		
		return null;
	}

	/** Generate a READ statement into a variable, converting the record to the type of the variable
	 * <p><code>readStatement: READ labelPrefixes (semi FILE LEFT_PAREN reference RIGHT_PAREN)? INTO LEFT_PAREN reference RIGHT_PAREN fromSdExpr readOption*</code><br>
	 * <code>readOption: SET LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 * <code>readOption: IGNORE LEFT_PAREN sdExpression RIGHT_PAREN</code><br>
	 * <code>|  EVENT LEFT_PAREN variable RIGHT_PAREN</code><br>
	 */
	@Override public Object visitReadStatement(PLI.ReadStatementContext ctx) { 
	    visit(ctx.semi());
	    visit(ctx.labelPrefixes());
	    Reference fileRef = (Reference)reqVisit(ctx.file,"READ FILE",ctx);
	    targetType = GROUP;
	    Reference intoRef = (Reference)reqVisit(ctx.into,"READ INTO",ctx);
	    targetType = null;
	    ExprResult keyER = (ExprResult)maybeVisit(ctx.key);
	    Reference keyToER = (Reference)maybeVisit(ctx.keyto);
		notSupportedVisit(ctx.NOLOCK(),"READ NOLOCK");
		notSupportedVisit(ctx.set,"READ SET");
		notSupportedVisit(ctx.ignore,"READ IGNORE");
		notSupportedVisit(ctx.event,"READ EVENT");

        if (fileRef == null || intoRef == null) return null;
		if (fileOptInconsistent(ctx.FILE()) || fileOptInconsistent(ctx.INTO()) || fileOptInconsistent(ctx.KEY()) || fileOptInconsistent(ctx.KEYTO())) return null;
		
		if (EPLICompiler.is(EPLICompiler.MODES.GENERATEXFD)) {
			if (intoRef.attributes().isGroup()) {
				intoRef.symbols.get(intoRef.symbols.size()-1).addAttribute("IORECORD");
			}
		}	    

		String keyClause = "";
				
		if (keyER != null)
    		keyClause = "EPLIConversion.toBytes("+keyER.value.toString()+")";
		
		EPLITYPES eplitypeof = intoRef.attributes().getEPLIType();
        boolean wrappered = intoRef.attributes().isWrappered();
        String intovar =intoRef.toString();
        
        // Elementary targets are converted with EPLIConversion.to<class>, and wrapped targets are
        // set through assign. Aggregate targets are filled through fromBytes, and the remaining
        // types report error 387.
        switch (eplitypeof) {
        case BIT1: case CHARVAR: 
        case FIXEDBIN07: case FIXEDBIN15: case FIXEDBIN31: case FIXEDBIN63:
        case FLOATBIN32: case FLOATBIN64: 
        case FLOATDEC06: case FLOATDEC16: 
        case FIXEDDECpq: case FIXEDBINpq:
        case BITVAR:  case CHAR: case BUFFER:
        case COMPLEX:
	        case BITn: case FIXEDBINn: case FLOATBINn: case FLOATDECpq:
	  		generateOnBlockStart(null,ctx);
	  		// FIXED BIN(p,q) takes its p,q; a java.math type (its scale), Byte or byte[] has no to<class>(byte[]): the target is fromBytes' model
	  		String conv = eplitypeof == EPLITYPES.FIXEDBINpq ? "FixedBin.valueOf(%1$s.read(%3$s), " + intoRef.attributes().getDigits() + ", " + intoRef.attributes().getScaling() + ")"
	  			: eplitypeof.javaclassnameof().contains(".") || eplitypeof == EPLITYPES.FIXEDBIN07 || eplitypeof == EPLITYPES.BUFFER ? "EPLIConversion.fromBytes(%2$s, %1$s.read(%3$s))" : "EPLIConversion.to%4$s(%1$s.read(%3$s))";
	  		boolean viaRef = intovar.endsWith(".ref()"); // a parameter or based target is set through its Pointer
		    generate(viaRef?"%n%5$s.assign(" + conv + ");":wrappered?"%n%2$s.assign(" + conv + ");":"%n%2$s = " + conv + ";",fileRef.toString(),intovar,keyClause,eplitypeof.javaclassnameof(),intovar.substring(0, intovar.length() - (viaRef ? 6 : 0)));
        	break;
        case AREA: case ARRAY: case BASED: case CONTROLLED: 
        case GROUP: 
	        if (eplitypeof==EPLITYPES.BASED || eplitypeof==EPLITYPES.BASED ) {
	        }
	  		generateOnBlockStart(null,ctx);
		    generate("%n%2$s.fromBytes(%1$s.read(%3$s));",fileRef.toString(),intovar,keyClause);
        	break;
        case ARGUMENT: case CONDITION: case FILE:  case FILERECORD:  case FILESTREAM:  
        case OFFSET: case ORDINAL: case ORDINALCON: case OTHER: 
        case PICTURE9: case PICTUREX: case POINTER:  
			ErrorHandler.Error(8, ctx.getStart(),387,eplitypeof.toString(),intovar);
        	break;
        default:
        	break;
        } // switch (eplitypeof)
	    if (keyToER != null)
	    	generateKeyTo(fileRef.toString(), keyToER);
		
		return null;
	} // readStatement
	
	
	/** KEYTO: the key of the record last read or written, as text, converted to the target as an assignment converts it */
	private void generateKeyTo(String file, Reference keyTo) {
		String target = keyTo.toString();
		if (keyTo.attributes().isGroup() || keyTo.attributes().isArray()) {
			generate("%n%2$s.fromBytes(%1$s.keyto());", file, target);
			return;
		}
		generateStore(target, convertObjFromTo("EPLIConversion.toString(" + file + ".keyto())", Attributes.STRING, keyTo.attributes()));
	}

	/** Generate an empty stub for an UNLOCK statement
	 * <p><code>unlockStatement: UNLOCK labelPrefixes semi FILE reference fromSdExpr string</code>
	 */
	@Override public Object visitUnlockStatement(PLI.UnlockStatementContext ctx) { 
        visit(ctx.semi());
        visit(ctx.labelPrefixes());
        // UNLOCK reports message 336 and generates no code.
        ErrorHandler.Error(0,ctx.getStart(),336,"UNLOCK");
		return null;
	}

}
