/*
 * Evaluates a COBOL-style conditional breakpoint expression against the debugged program and
 * decides whether execution should stop. parseConditionalBreak rewrites the text into
 * space-separated tokens, walks them as comparisons joined by AND, OR and parentheses, and hands
 * each comparison to validateExpr. validateExpr classifies each operand, resolves identifiers
 * through messages sent to the program element, and maps compare results through parseResult, with
 * getStringValue, simplifyExpr and getUnsignedValueOf resolving subscripts and reference
 * modifications. The static invalidExpr flag and _currentframe are shared by every method, so
 * parseConditionalBreak must run first to reset the flag and set the frame. Errors show a dialog,
 * and most of them make the evaluation return true.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;

public class CobolParsers {
	
	/**
	 * Set by validateExpr and getUnsignedValueOf whenever an error dialog has been shown;
	 * parseConditionalBreak stops its token scan once it is set, and simplifyExpr checks it after
	 * each lookup.
	 */
	static boolean invalidExpr=false;
	static String breakpointCondTitle="COBOL Breakpoint Conditional Expression";
	/**
	 * Frame passed with every sendMessageIDE call in this class; only parseConditionalBreak
	 * assigns it, so the helper methods rely on that method having been called first.
	 */
	static CDIStackFrame _currentframe;
	/**
	 * Returns whether the breakpoint should stop: the value of the condition, or true when the
	 * text cannot be parsed, so a malformed condition suspends instead of being passed over.
	 */
	public static boolean parseConditionalBreak(CDIDebugTarget ecdTarget, String expr, IJavaThread thread, IJavaObject progelement, CDIStackFrame currentframe)
	{	
		_currentframe=currentframe;
		boolean badsyntax=false,result=false;
		String leftopr="",rightopr="",operator="",logicOpr="";
		int iopenp=0,icount=0,icounta=0;
		// Cleared on each call because the flag is static and would otherwise carry an earlier
		// failure into this evaluation.
		invalidExpr=false;
		//Deal with Nested Parenthesis 
		StringBuilder newExpr=new StringBuilder(100);
		int openparen=0,startIndex=-1;
		String prevToken="";
        // Marks subscript and reference-modification parentheses: a '(' after a name other than OR
        // or AND becomes '[', its matching ')' becomes ']', and spaces inside are dropped, so "TBL
        // (I, J)" becomes "TBL [I,J]". prevToken keeps the last completed name even across spaces
        // or operators, while a '(' at the start or after AND/OR stays a grouping parenthesis.
        for(int xx =0; xx < expr.length(); xx++ ) {
        	char ch =expr.charAt(xx);
			if (ch >= '0' && ch <= '9' || ch=='-' || ch=='_' || ch >='a' && ch <= 'z' || ch >='A' && ch <= 'Z') {
				if (startIndex==-1) startIndex= xx;
			} else if (startIndex!=-1){
				prevToken = expr.substring(startIndex,xx);
				startIndex=-1;
			}			
        	if (ch == '(' && !prevToken.isEmpty() && !prevToken.equalsIgnoreCase("OR") && !prevToken.equalsIgnoreCase("AND")) {ch='['; openparen++;}
        	if (ch == ')' && openparen>0) {ch=']';openparen--;}
        	if (ch != ' ' || openparen<=0 ) newExpr.append(ch);
         }
		// Joins the bracket to its name, e.g. "TBL [I,J]" becomes "TBL[I,J]", so later splitting
		// keeps it as one token.
		String bracketedExpr=newExpr.toString().replaceAll("\\s+\\[","[");
		// Used only in the syntax-error dialog, where parentheses holding no comparison character
		// are also shown as brackets.
		String expr2Prompt =bracketedExpr.replaceAll("\\((?=[^><=]*\\))","[");
		// Normalises to single-space tokens: drops IS, pads <, >, =, ( and ) with spaces, rejoins
		// >= and <=, fuses NOT with a following sign, and links OF/IN qualifiers into one name.
		// For example "A OF B IS NOT = 5" becomes "A_OF_B NOT= 5".
		expr=bracketedExpr.replaceAll(" (?i)IS ", " ").replaceAll("<|>|=|\\(|\\)", " $0 ").replaceAll("\\s+", " ").replaceAll("> =", " >= ").replaceAll("< =", " <= ").replaceAll("\\s+", " ").replaceAll(" (?i)NOT\\s+< ", " NOT< ").replaceAll(" (?i)NOT\\s+> ", " NOT> ").replaceAll(" (?i)NOT\\s+= ", " NOT= ").replaceAll("\\s+(?i)OF\\s+", "_OF_").replaceAll("\\s+(?i)IN\\s+", "_OF_").trim();
		String eparts[]= expr.split(" +");		  
		// Depth of grouping parentheses, used by the short-circuit skips below.
		int iopenp2=0;
		// Pending comparison: the first operand goes to term1 and later ones to term2, until a
		// ')', AND or OR flushes them to validateExpr.
		String term1="",term2="";
		
		for (int i=0;i<eparts.length;i++) { 
			String eoper=eparts[i];
			boolean isOperand=false,isOper=false;
			// A quoted literal split at its spaces is joined back into one operand.
			if (eoper.length() > 0 && (eoper.charAt(0)==34 || eoper.charAt(0)==39)) {
				while ((eoper.length()<2 || eoper.charAt(eoper.length()-1)!=eoper.charAt(0)) && i+1 < eparts.length) eoper+=" "+eparts[++i];
			}
			// Names are lowercased with hyphens turned into underscores, e.g. WS-AMT becomes
			// ws_amt, while quoted literals and negative integers keep their text; the qualifier
			// marker goes back to upper case _OF_.
			if (eoper.indexOf(34)==-1 && eoper.indexOf(39)==-1 && !eoper.matches("-[0-9]+")) {
				eoper= eoper.toLowerCase().replaceAll("_of_","_OF_").replaceAll("_in_","_OF_").replaceAll("-","_");
			}
			// Anything not in this list, including quoted literals, numbers and names, counts as
			// an operand.
			if (eoper.equals("(") || eoper.equals(")") || 
					eoper.equals(">") || eoper.equals("<") || eoper.equals("=") || eoper.equals(">=") || eoper.equals("<=") ||
					eoper.equalsIgnoreCase("AND") || eoper.equalsIgnoreCase("OR") || eoper.equalsIgnoreCase("NOT") || eoper.equalsIgnoreCase("NOT=") || eoper.equalsIgnoreCase("NOT<") || eoper.equalsIgnoreCase("NOT>")
				)
				isOper=true;
			else
				isOperand=true;
		
			if (isOperand) {
				if (term1.isEmpty()) {
					term1=eoper;
				} else
					term2=eoper;
			}
			if (isOper) {
				// A comparison sign needs a left operand already; NOT alone may come first, as in
				// NOT flag for a level 88 test.
				if (	eoper.equals(">") || eoper.equals("<") || eoper.equals(">=") || eoper.equals("<=") || eoper.equals("=") || eoper.equalsIgnoreCase("NOT") || eoper.equalsIgnoreCase("NOT=") || eoper.equalsIgnoreCase("NOT>") || eoper.equalsIgnoreCase("NOT<") ) {
					operator=eoper;
					if (term1.isEmpty() && !eoper.equalsIgnoreCase("NOT")) {
						badsyntax=true;break;						
					}
				}
				else if (eoper.equals("(")) {
					iopenp2++;
				}
				else if (eoper.equals(")") || eoper.equalsIgnoreCase("AND") || eoper.equalsIgnoreCase("OR")) {
					// End of a comparison: it is evaluated and the terms are cleared for the next
					// one; with an empty term1, as after a ')' that already flushed, nothing is
					// evaluated and result keeps the earlier value.
					if (!term1.isEmpty())
				    {
				    		result=validateExpr(ecdTarget,expr,term1,term2,operator,thread,progelement);
				       	if (invalidExpr) break;				        
				     }
					term1="";term2="";operator="";logicOpr="";
					// After a ')' the next token must be AND or OR (consumed here as the joining
					// operator) or another ')'; anything else is a syntax error, and at the end of
					// the text no joining operator is set.
					if (eoper.equals(")")) {
						iopenp2--;
						if (i + 1 < eparts.length)
						{ if (eparts[i+1].equalsIgnoreCase("AND") || eparts[i+1].equalsIgnoreCase("OR")) {logicOpr=eparts[i+1];i++;}
						  else if (eparts[i+1].equals(")")) continue;
					     else {badsyntax=true;break;}}
					} else 
						logicOpr=eoper;
						// Short circuit: a false term before AND skips to the next OR at the same
						// level; when none follows it makes the whole result false at top level,
						// and inside parentheses the scan jumps to the ")" that closes
						// the current group, so the rest of the group is skipped.
						if (logicOpr.equalsIgnoreCase("AND")) { 
							if (result==false) { 
								// Looks ahead for an OR at the same depth; depth below zero means
								// the enclosing group closed first. For "A = 1 AND B = 2 OR C = 3"
								// with A not 1, k stops at the OR and the loop's i++ resumes at C,
								// so only C = 3 decides the result.
								int k=i+1,depth=0;
								while (k < eparts.length && depth>=0 && !(depth==0 && eparts[k].equalsIgnoreCase("OR"))) {
									if (eparts[k].equals("(")) depth++;
									if (eparts[k].equals(")")) depth--;
									k++;
								}
								if (k < eparts.length && depth==0) {i=k; continue;}
								if (iopenp2==0) break;      //Sub Expr Evaluates to false.
								// Inside a group, j advances until the depth falls one below the
								// current level, the ')' closing the group; i lands there and the
								// for-loop moves past it, so the group's false value meets the AND
								// or OR that follows.
								iopenp=iopenp2;
								int j=i;
								while (j < eparts.length && iopenp2 >=0 && iopenp2!=iopenp-1) {
									j++;
									if (j < eparts.length && eparts[j].equals("(")) iopenp2++;
									if (j < eparts.length && eparts[j].equals(")")) iopenp2--;
								}
								if (j >= eparts.length || iopenp2 <0) {badsyntax=true;break;}//Mismatch in parenthesis
								else 
								  i=j;						
							}													
						}
						else if (logicOpr.equalsIgnoreCase("OR")) {
							// Mirror of the AND case: a true term before OR returns true at top
							// level, since term1 was just cleared and the final evaluation is
							// skipped; inside a group it skips to the closing ')' as above.
							if (result==true) { 
								if (iopenp2==0) break;      //Sub Expr Evaluates to true.
								iopenp=iopenp2;
								int j=i;
								while (j < eparts.length && iopenp2>=0 && iopenp2!=iopenp-1) {
									j++;
									if (j < eparts.length && eparts[j].equals("(")) iopenp2++;
									if (j < eparts.length && eparts[j].equals(")")) iopenp2--;									
								}
								if (j >= eparts.length || iopenp2 <0) {badsyntax=true;break;}//Mismatch in parenthesis
								else 
								    i=j;						
							}
						}
					}
				}			
		}
		// Evaluates the last comparison, which has no following AND, OR or ')' to flush it.
		if (!invalidExpr && !badsyntax && !term1.isEmpty())
		{
			result=validateExpr(ecdTarget,expr,term1,term2,operator,thread,progelement);
		}
		// Syntax errors show the bracketed form and return true, so the breakpoint stops.
		if (badsyntax) {
			JOptionPane.showMessageDialog(null, "Unable to compile breakpoint Conditional:-\n"+expr2Prompt, "COBOL Breakpoints", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		else
			return result;
	}
	/**
	 * Evaluates one comparison term1 operator term2, or a level 88 test when term2 is empty, and
	 * returns its truth value; on the errors it detects it shows a dialog headed by fullExpr, sets
	 * invalidExpr and returns true.
	 */
	public static boolean validateExpr(CDIDebugTarget ecdTarget, String fullExpr, String term1, String term2, String operator, IJavaThread thread, IJavaObject progelement) 
	{
		String idErrorMsg="";
		String datatype1="V",datatype2="V";
		// bltyperef1 and bltyperef3 mark a parenthesised subscript on term1 and term2, bltyperef2
		// and bltyperef4 a reference modification (a colon), and both are set for an index
		// followed by a second group, as in tbl(2)(1:3).
		boolean bltyperef1=false,bltyperef2=false,bltyperef3=false,bltyperef4=false,blterm2empty=false;
		Object objReturnVal=null;
		IJavaObject objCobVar1=null,objCobVar2=null;
		idErrorMsg="["+fullExpr+"]\n\n";
		try {
			// Brackets made by parseConditionalBreak are turned back into parentheses before the
			// operands are inspected.
			term1=term1.replaceAll("\\[","(");term1=term1.replaceAll("\\]",")");
			term2=term2.replaceAll("\\[","(");term2=term2.replaceAll("\\]",")");
			int intval;
			if (term1.isEmpty()) {
				JOptionPane.showMessageDialog(null, idErrorMsg+"Empty expression:-\n"+term1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr=true;
				return true;
			}
			else if ( (term1.indexOf("'")!=-1) || term1.indexOf("\"")!=-1 ) { //string Literals
				datatype1="S";
			}
			else { //Not string Literal
				try { intval=Integer.parseInt(term1);
					  datatype1="I";//integer literal
				} catch (NumberFormatException ne) {		   								
						if (term1.indexOf(")(")!=-1) { bltyperef1=true;bltyperef2=true;} //Message On substring
						else if (term1.indexOf(":")!=-1)  bltyperef2=true; //Reference modification
						else if (term1.indexOf("(")!=-1) bltyperef1=true; //table Index or substring 
 			   								   
						// Each run of letters, digits and underscores that is not all digits is
						// looked up, so every name in a subscript such as tbl(idx) must exist; the
						// first name found is the operand itself and fixes datatype1.
						Pattern pattern = Pattern.compile("([\\p{Alnum}_]*)");
						Matcher matcher = pattern.matcher(term1);
						int ibound=0;
						while (matcher.find()) 
						{
							if (matcher.group().isEmpty()) continue;
							if (matcher.group().matches("[\\p{Digit}]*")) continue;
							IJavaValue selfName = ecdTarget.newValue(matcher.group());
						   	IJavaValue pFrameLevel = ecdTarget.newValue("");
						   	// The lookup sends the name and an empty frame level to
						   	// _debug_getCobolHoverVariable on the program element; a null or JDI
						   	// null result means the name is unknown.
						   	IJavaValue _this = ecdTarget.sendMessageIDE(
								"ConditionalBreakPoint CobolParsers", _currentframe,  progelement,"_debug_getCobolHoverVariable",
								"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", 
								new IJavaValue[] { selfName, pFrameLevel });			    	
						   	if (_this instanceof JDINullValue || _this==null) {
								JOptionPane.showMessageDialog(null, idErrorMsg+"UnKnown Identifier:-"+matcher.group(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
							 	invalidExpr=true;
							 	return true;
						        }
							else
							{
								if (ibound==0) { //use only first id found to decide the datatype
									objCobVar1=(IJavaObject)_this;
									// The kind comes from the suffix of the runtime type name,
									// tested in this order, with any unmatched type counted as N.
									if (_this.getReferenceTypeName().endsWith("Level88")) 
							   			datatype1="8";
									else if (_this.getReferenceTypeName().endsWith("DataPointer")) 
										datatype1="D";
									else if (_this.getReferenceTypeName().endsWith("Variable")) 
										datatype1="V";
									else if (_this.getReferenceTypeName().endsWith("String")) 
										datatype1="C";									
									else 
										datatype1="N";									
								} 
								ibound++; 
							}
 			   			}
					      // Replaces names used inside a subscript or reference modification with
					      // their integer values, so only literal positions reach the runtime
					      // later.
					      term1= simplifyExpr(ecdTarget, idErrorMsg, term1, thread, progelement);
			}
		}
			 
			// With no right operand the comparison can only be a level 88 condition test.
			if ( term2.isEmpty()) { //Level 88 Expression
				blterm2empty=true;
			}
			else if ( (term2.indexOf("'")!=-1) || term2.indexOf("\"")!=-1 ) { //string Literals
				datatype2="S";
			}
			else { //Not string Literal
				try { intval=Integer.parseInt(term2);
				   	datatype2="I"; //Integer Literal
				 } catch (NumberFormatException ne) {		   
						if (term2.indexOf(")(")!=-1) {bltyperef3=true;bltyperef4=true;} //Message On substring
						else if (term2.indexOf(":")!=-1)  bltyperef4=true; //Reference modification
						else if (term2.indexOf("(")!=-1) bltyperef3=true; //table Index or substring 
						// Same identifier lookup as for term1, here fixing datatype2 and
						// objCobVar2.
						Pattern pattern = Pattern.compile("([\\p{Alnum}_]*)");
						Matcher matcher = pattern.matcher(term2);
						int ibound=0;
						while (matcher.find()) 
						{
							if (matcher.group().isEmpty()) continue;
							if (matcher.group().matches("[\\p{Digit}]*")) continue;
							IJavaValue selfName = ecdTarget.newValue(matcher.group());
						   	IJavaValue pFrameLevel = ecdTarget.newValue("");
						   	IJavaValue _this = ecdTarget.sendMessageIDE(
								"ConditionalBreakPoint CobolParsers", _currentframe,  progelement,"_debug_getCobolHoverVariable",
								"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", 
								new IJavaValue[] { selfName, pFrameLevel });
						   	
						   	if (_this instanceof JDINullValue || _this==null) {
								JOptionPane.showMessageDialog(null, idErrorMsg+"Unknown Identifier found in Expression:-"+matcher.group(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
						      invalidExpr=true; 
						      return true;
							}
							else { 
								if (ibound==0) { //use only first id found to decide the datatype
									objCobVar2=(IJavaObject)_this;
									if (_this.getReferenceTypeName().endsWith("Level88")) 
										datatype2="8";	
									else if (_this.getReferenceTypeName().endsWith("DataPointer")) 
										datatype2="D";
									else if (_this.getReferenceTypeName().endsWith("Variable")) 
										datatype2="V";
									else if (_this.getReferenceTypeName().endsWith("String")) 
										datatype2="C";	
									else 
										datatype2="N";
							   }
								ibound++;
							}
						}
						term2= simplifyExpr(ecdTarget, idErrorMsg, term2, thread, progelement);
				 	}
				} 
			
			 //Level 88 Compare Valid Only if other term is empty
			if (blterm2empty) {
				// Level 88 test rules: the name must be level 88, the operator empty or NOT, and
				// no reference modification; a subscript is allowed.
				if (!datatype1.equals("8")) {
					JOptionPane.showMessageDialog(null, idErrorMsg+"Identifier should be level 88:-"+term1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr=true; 
					return true;
				}
				else if (!operator.isEmpty() && !operator.equalsIgnoreCase("NOT")) {
					JOptionPane.showMessageDialog(null, idErrorMsg+"Operator not valid for level 88 check:-\n"+term1+" "+operator, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr=true; 
					return true;
				}
				else if (bltyperef2) {
					JOptionPane.showMessageDialog(null, idErrorMsg+"Reference not allowed for level 88:-"+term1, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr=true; 
					return true;
				}
				else {
					 Object _this=null;

					  // A subscript is passed as the text from the first '(' on, e.g. "(3)", to
					  // isTrue(String); otherwise isTrue() is used.
					  if (bltyperef1) {
					     IJavaValue msgparm1 = ecdTarget.getJavaDebugTarget().newValue(term1.substring(term1.indexOf('(')));
					   	_this = ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar1, "isTrue", "(Ljava/lang/String;)Z", new IJavaValue[] {msgparm1});
							}
					  else 
					  {
								_this =  ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar1, "isTrue", "()Z", null);
					  }				  
					  // The runtime's boolean is read back from its string form; NOT inverts it.
					  if (operator.isEmpty()) {
						  return new Boolean(_this.toString()).booleanValue();
					 	}	
					  else {
						  return !(new Boolean(_this.toString()).booleanValue());
					  }				  
				}
			}
			else if (!blterm2empty) {
				// A level 88 name may not appear on either side of a two-operand comparison.
				if (!blterm2empty && (datatype1.equals("8") || datatype2.equals("8"))) {
					JOptionPane.showMessageDialog(null, idErrorMsg+"Invalid usage of Level88 in expression:-\n"+term1+" "+operator+" "+term2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr=true; 
					return true;					
				}
			}

			// Validate Other Combinations like Datapointer ,Numeric ,String etc.
			//Datapointer Vs Anything else
			boolean blerrorinexpr=false;
			// A DataPointer may only meet another DataPointer, a Variable or a numeric item, with
			// no reference modification on either side.
			if (datatype1.equals("D")) {
				
				if (bltyperef2 || bltyperef4) blerrorinexpr=true;
				if (!blerrorinexpr && 
					(datatype2.equals("S") ||
					datatype2.equals("I") ||
					datatype2.equals("8") ||
					datatype2.equals("C")
					)) 
				{
					blerrorinexpr=true;
				}
			 
			} 
			if (!blerrorinexpr && datatype2.equals("D")) {
				
				if (bltyperef4 || bltyperef2) blerrorinexpr=true;
				if (!blerrorinexpr && 
					(datatype1.equals("S") ||
					datatype1.equals("I") ||
					datatype1.equals("8") ||
					datatype1.equals("C")
					)) 
				{
					blerrorinexpr=true;
				}
				// If only term2 is a DataPointer, the operands are swapped and the operator
				// reversed, so the branch below sees the pointer as term1; e.g. "x < p" is
				// rechecked as "p > x".
				if (!blerrorinexpr && !datatype1.equals("D"))
					return validateExpr(ecdTarget, fullExpr, term2, term1, reverseOp(operator), thread, progelement); 
			}
			if (blerrorinexpr) {
				JOptionPane.showMessageDialog(null, idErrorMsg+"Expression not valid for Datapointer comparison:-\n"+term1+" "+operator+" "+term2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr=true; 
				return true;
			}
		
			
			// Pointer comparison runs in the runtime through _debug_compare on the two operand
			// texts; parseResult maps its signed integer to the operator.
			if (datatype1.equals("D")) {
				   IJavaValue msgparm1 = ecdTarget.newValue(term1); 
				   IJavaValue msgparm2 = ecdTarget.newValue(term2);					  

				   IJavaValue iresult = ecdTarget.sendMessageIDE(
					"ConditionalBreakPoint CobolParsers", _currentframe,  progelement,"_debug_compare",
					"(Ljava/lang/String;Ljava/lang/String;)I",
					new IJavaValue[] { msgparm1, msgparm2 });
				   if (parseResult(operator,Integer.parseInt(iresult.getValueString()))) {
					 return true;
				   } else
					 return false;
		   }
			
			//Numeric can be Compared with Numeric or Integer literals Only
			if (!blerrorinexpr && datatype1.equals("N")) {
				// A numeric item allows no reference modification on either side and may only meet
				// another numeric item or an integer literal.
				if (bltyperef2 || bltyperef4) blerrorinexpr=true;
				if (!blerrorinexpr 
					&& (datatype2.equals("S") || 
					   datatype2.equals("8") || 
					   datatype2.equals("V") ||
					   datatype2.equals("C"))
					) {
					blerrorinexpr=true;
				}
			}
			if (!blerrorinexpr && datatype2.equals("N")) {
				if (bltyperef4 || bltyperef2) blerrorinexpr=true;
				if (!blerrorinexpr && 
					(datatype1.equals("S") || 
					   datatype1.equals("8") || 
					   datatype1.equals("V") ||
					   datatype1.equals("C"))
					) {
					blerrorinexpr=true;
				}
				// An integer literal left of a numeric item is moved to the right with the
				// operator reversed, so "5 < n" is evaluated as "n > 5".
				if (!blerrorinexpr && datatype1.equals("I")) 
					return validateExpr(ecdTarget, fullExpr, term2, term1, reverseOp(operator), thread, progelement);
			}
			if (blerrorinexpr) {
				JOptionPane.showMessageDialog(null, idErrorMsg+"Expression not valid for Numeric comparison:-\n"+term1+" "+operator+" "+term2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr=true; 
				return true;
			}
			
			// Numeric values are compared in the runtime through _debug_compare, as pointers are,
			// with subscripts already reduced to literals by simplifyExpr.
			if (datatype1.equals("N")) { //Compare Numeric
				   IJavaValue msgparm1 = ecdTarget.newValue(term1); 
				   IJavaValue msgparm2 = ecdTarget.newValue(term2);					  
				   IJavaValue iresult = ecdTarget.sendMessageIDE(
					"ConditionalBreakPoint CobolParsers", _currentframe,  progelement,"_debug_compare",
					"(Ljava/lang/String;Ljava/lang/String;)I",
					new IJavaValue[] { msgparm1, msgparm2 });
				   if (parseResult(operator,Integer.parseInt(iresult.getValueString()))) {
					 return true;
				   } else
					 return false;
		           }
			
			//Variables and Strings are not comparable with Integers, Level 88 or Numerics
			blerrorinexpr=false;
			// Text-like operands (V, C) cannot meet integer literals, level 88 names or numeric
			// items.
			if (( datatype1.equals("V") || datatype1.equals("C")  ) && (datatype2.equals("I") || datatype2.equals("8") || datatype2.equals("N")) ) {
				blerrorinexpr=true;
			}
			if (!blerrorinexpr && (( datatype2.equals("V") || datatype2.equals("C") ) && (datatype1.equals("I") || datatype1.equals("8") || datatype1.equals("N") )) ) {
				blerrorinexpr=true;
			}
			if (blerrorinexpr) {
				JOptionPane.showMessageDialog(null, idErrorMsg+"Expression not valid for Non Numeric comparison:-\n"+term1+" "+operator+" "+term2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
				invalidExpr=true; 
				return true;
			}
			// Compared as trimmed text: a Variable holding "ABC  " against 'ABC' gives "ABC"
			// compareTo "ABC", which is 0, so = is true.
			if (datatype1.equals("V") || datatype2.equals("V") || datatype1.equals("C") || datatype2.equals("C") ) {
				//Compare as text, literals without their quotes
				String strval1="",strval2="";
				if (datatype1.equals("V") || datatype1.equals("C"))
					strval1=getStringValue(ecdTarget, term1, objCobVar1, thread, bltyperef1, bltyperef2);
				else
					strval1=term1.replaceAll("'", "").replaceAll("\"", "");
				if (datatype2.equals("V") || datatype2.equals("C"))
					strval2=getStringValue(ecdTarget, term2, objCobVar2, thread, bltyperef3, bltyperef4);
				else
					strval2=term2.replaceAll("'", "").replaceAll("\"", "");				
				return(parseResult(operator, strval1.trim().compareTo(strval2.trim()) ));
			}
			//Literal comparisons: Integer with Integer, String with String
			 intval=0;			
			// Only literal pairs remain here; a quoted literal against an integer literal is
			// rejected.
			if ( (datatype1.equals("S") && datatype2.equals("I")) ||
				 (datatype1.equals("I") && datatype2.equals("S")) 
			   )
				{ 
					JOptionPane.showMessageDialog(null, idErrorMsg+"Expression not valid for Non Numeric comparison:-\n"+term1+" "+operator+" "+term2, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
					invalidExpr=true; 
					return true;
			   } 
			else if (datatype1.equals("I") && datatype2.equals("I") )
			{
				// Integer literals are reduced to -1, 0 or 1 for parseResult; e.g. 7 against 3
				// gives 1, so > and >= are true.
				int leftval=Integer.parseInt(term1);
				int rightval=Integer.parseInt(term2);
				int i88Check=0;
				
				if ( leftval==rightval) i88Check=0;
				if ( leftval>rightval) i88Check=1;
				if ( leftval<rightval) i88Check=-1;
					
				return(parseResult(operator, i88Check));
			} 
			else if (datatype1.equals("S") && datatype2.equals("S") )
			{
				// Two quoted literals are compared with their quotes included, by
				// String.compareTo.
				return (parseResult(operator, term1.compareTo(term2)));
			} 
			// Any pairing not handled above evaluates as true.
			return true;
		} catch (Exception e) {
			// An exception during lookup or comparison is reported and treated as an invalid
			// expression, so the evaluation returns true.
			JOptionPane.showMessageDialog(null, idErrorMsg+"Error evaluating expression:-\n"+term1+" "+operator+" "+term2+"\n\n"+e.getMessage(), breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
			invalidExpr=true;
		   return true;
		}
		
	} 
	/**
	 * Returns the text of a Variable or String operand, applying a subscript through
	 * getIndexedValue and a 1-based reference modification as a substring; on an exception it
	 * prints the trace and returns the text fetched so far, which may be null.
	 */
	static String getStringValue(CDIDebugTarget ecdTarget, String term1, IJavaObject objCobVar1, IJavaThread thread, boolean bltyperef1, boolean bltyperef2) {
		int isubstr_from=0,isubstr_len=0;
		String strval1=null;
		try {
		IJavaValue msgparm1;
		// A runtime String object is returned as is, and any subscript or reference modification
		// on the term is not applied.
		if (objCobVar1.getReferenceTypeName().endsWith("String")) 
			{
			return objCobVar1.getValueString();
			}
		 // Only the text between the first '(' and the first ')' is sent, so "tbl(2)(1:3)" asks
		 // for index 2.
		 if (bltyperef1) {
			 //index between the first parentheses
			 msgparm1 = ecdTarget.getJavaDebugTarget().newValue( term1.substring( term1.indexOf('(')+1, term1.indexOf(')'))); 
		   	strval1 = ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar1, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {msgparm1}).getValueString();
		
		    		}
		 else 
		 {			
			strval1= ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar1, "toText", "()Ljava/lang/String;", null).getValueString();		 }
		 if (!bltyperef2) return strval1; 
		 // Reference modification comes from the last parenthesised group as start:length, the
		 // length optional. For "name(3:2)" on "ABCDEF" the start becomes index 2 and the result
		 // is "CD"; "name(3:)" yields "CDEF".
		 String strarray[]=term1.substring(term1.lastIndexOf('(')+1,term1.lastIndexOf(')')).split(":");
		 if (strarray!=null) {
			 isubstr_from=0;
			 isubstr_len=0;
			 if (strarray.length==2) {isubstr_len=Integer.parseInt(strarray[1]);}
			 isubstr_from=Integer.parseInt(strarray[0])-1; //convert cobol index to java index
		 }
		 if (isubstr_len==0) return strval1.substring(isubstr_from);
		 else
		   return strval1.substring(isubstr_from,isubstr_from+isubstr_len);
		
		} catch (Exception e) {
			e.printStackTrace();
			return strval1;
		}
	}
	
	/**
	 * Turns a compare-style result (negative, zero, positive) into the truth of operator; NOT<
	 * behaves as >=, NOT> as <=, and an empty or unrecognised operator gives false. For example -3
	 * with "<" is true, and 2 with ">" is true.
	 */
	static boolean parseResult(String operator,int iresult) 
	{
		if (operator.equals("=")) {
			if (iresult == 0)
				return true;
			else
				return false;
		} else if (operator.equalsIgnoreCase("NOT=")) {
			if (iresult != 0)
				return true;
			else
				return false;
		} else if (operator.equals(">")) {
			if (iresult >= 1)
				return true;
			else
				return false;
		} else if (operator.equals("<")) {
			if (iresult < 0)
				return true;
			else
				return false;
		} else if (operator.equals(">=") || operator.equalsIgnoreCase("NOT<") ) {
			if (iresult >= 0)
				return true;
			else
				return false;
		} else if (operator.equals("<=")|| operator.equalsIgnoreCase("NOT>")) {
			if (iresult <=0 )
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Rewrites a subscript or reference-modification term so that each name nested inside it
	 * becomes its integer value from getUnsignedValueOf, restarting the scan after each
	 * replacement until only the outer name at index 0 remains. For "tbl(idx)", idx ends on the
	 * ')' that drops the depth below zero, so it is replaced, say by 3, giving "tbl(3)"; the next
	 * pass finds only tbl and returns "tbl(3)".
	 */
	static String simplifyExpr(CDIDebugTarget ecdTarget,String idErrorMsg, String parserExpr, IJavaThread thread, IJavaObject progelement) 
	{
		int unsignedval1,strarray_len=0,ibeginnameIndex=0,idepth=0,itokenStart=0;
		String sExp1="",sIdentifier="",sRemainingExpr="";
		boolean blinName=false,blisLiteral=false;
		String oldParserExpr=parserExpr;
		
		// Without parentheses there is nothing to resolve.
		if (parserExpr.indexOf('(') ==-1) return parserExpr;
			
		for (int yy =0; yy < parserExpr.length(); yy++) {			
			char ch =parserExpr.charAt(yy);
			// blinName tracks a run of letters, digits and underscores and blisLiteral whether the
			// run is all digits; the end of a non-numeric run records its start and resets the
			// depth, so the depth counts only parentheses after the latest name.
			if (!((ch >= 'a' && ch <= 'z') ||  
			  (ch >= '0' && ch <= '9') || 
			   ch =='_' || 
			  (ch >= 'A' && ch <= 'Z')
			  )) {
				//a name (not a number) just ended: it becomes the identifier to resolve
				if (blinName && !blisLiteral) {ibeginnameIndex=itokenStart;idepth=0;}
				blinName=false;blisLiteral=false;
			} else if (blinName) {
				if (ch < '0' || ch > '9') blisLiteral=false;
			} else {
				itokenStart=yy;blinName=true;
				blisLiteral= ch >= '0' && ch <= '9';
			}
			if (ch =='(' ) {idepth++;}			
			
			// A name ending just before a ',' or ':' at that depth is a subscript or start
			// position, e.g. "name(pos:2)" becomes "name(4:2)" when pos holds 4; the scan then
			// starts over on the new text.
			if (ch == ',' && idepth==0) {
				sIdentifier=parserExpr.substring(ibeginnameIndex,yy);
				sExp1=parserExpr.substring(0, ibeginnameIndex);
				sRemainingExpr=parserExpr.substring(yy);
				unsignedval1=getUnsignedValueOf(ecdTarget, idErrorMsg, sIdentifier, thread,progelement);
				if (invalidExpr) return oldParserExpr;
				parserExpr=sExp1+ unsignedval1 + sRemainingExpr;
				yy=-1;idepth=strarray_len=ibeginnameIndex=itokenStart=0;blinName=blisLiteral=false;continue;
			}
			if (ch ==':' && idepth==0) {
				sIdentifier=parserExpr.substring(ibeginnameIndex,yy);
				sExp1=parserExpr.substring(0, ibeginnameIndex);
				sRemainingExpr=parserExpr.substring(yy);
				unsignedval1=getUnsignedValueOf(ecdTarget, idErrorMsg, sIdentifier, thread,progelement);
				if (invalidExpr) return oldParserExpr;
				parserExpr=sExp1+ unsignedval1 + sRemainingExpr;
				yy=-1;idepth=strarray_len=ibeginnameIndex=itokenStart=0;blinName=blisLiteral=false;continue;
			}
		
			// A ')' at depth zero closes the latest name's own group, and a second group directly
			// after it stays with the name; depth below zero means the name had no group and ends
			// before this ')'.
			if (ch ==')') {
				idepth--;
				if (idepth <=0) {
					if (idepth < 0 ) strarray_len=yy;
					else {if (yy+1 < parserExpr.length()) 
						  {if (parserExpr.charAt(yy+1)=='(') continue;
						  else strarray_len=yy+1;
						  }else strarray_len=yy;}
					
					// When the latest name begins at index 0 it is the operand itself, which the
					// caller resolves, so the text is returned as it is.
					if (ibeginnameIndex==0) return parserExpr;
					sIdentifier=parserExpr.substring(ibeginnameIndex,strarray_len);
					sExp1=parserExpr.substring(0, ibeginnameIndex);
					sRemainingExpr=parserExpr.substring(strarray_len);
					unsignedval1=getUnsignedValueOf(ecdTarget, idErrorMsg, sIdentifier, thread,progelement);
					// On a failed lookup the input text is returned as received, with invalidExpr
					// already set by getUnsignedValueOf.
					if (invalidExpr) return oldParserExpr;
					parserExpr=sExp1+ unsignedval1 + sRemainingExpr;
					yy=-1;idepth=strarray_len=ibeginnameIndex=itokenStart=0;blinName=blisLiteral=false;continue;
				}
							
			}
				
		}
	return parserExpr;
 }
		
	
	
	/**
	 * Resolves one subscript or position name to an int: splits at '(' into the name, an optional
	 * index group and an optional start:length group, fetches the value (a String directly,
	 * getIndexedValue for an index, toNumericString otherwise), applies the 1-based substring and
	 * parses it. An unknown name shows a dialog, sets invalidExpr and returns 0; other exceptions
	 * are printed and give 1.
	 */
	static int getUnsignedValueOf(CDIDebugTarget ecdTarget,String idErrorMsg, String ident, IJavaThread thread, IJavaObject progelement) 
	{
		String sIdentifier=ident;
		int unsignedval1=1;
		try {
			String sidentifier2="",sFinal="";
			String strarray[]=null,srefmod[]=null;
			strarray=sIdentifier.split("\\(");
			
			if (strarray.length>2) {
				// A third part is taken as a reference modification; its trailing ')' is dropped
				// before splitting on ':'.
				srefmod=strarray[2].substring(0, strarray[2].length()-1).split(":");
			}			
			if (strarray.length>1){
			if (strarray[1].indexOf(':')!=-1) {
				srefmod=strarray[1].substring(0, strarray[1].length()-1).split(":");
			} else 
				sidentifier2="("+strarray[1];
			}
			sIdentifier=strarray[0];
			
			IJavaValue indexedMember=null;
			IJavaValue selfName = ecdTarget.newValue(sIdentifier);
		   	IJavaValue pFrameLevel = ecdTarget.newValue("");
		   	
		   	IJavaValue _this = ecdTarget.sendMessageIDE(
						"ConditionalBreakPoint CobolParsers", _currentframe,  progelement,"_debug_getCobolHoverVariable",
						"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", 
						new IJavaValue[] { selfName, pFrameLevel });
		   	
		   	
		   	if (_this instanceof JDINullValue || _this==null) {
			    	JOptionPane.showMessageDialog(null, idErrorMsg+"Unknown Identifier or problems extracting Identifier value:-\n"+sIdentifier, breakpointCondTitle, JOptionPane.ERROR_MESSAGE);
			    	invalidExpr=true;return 0;
			   }
			
		   	if (_this.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
				sFinal=_this.getValueString();
			   					
		   	}
		   	else {
			   	IJavaObject objCobVar=(IJavaObject)_this;
			   	if (!sidentifier2.isEmpty()) {
				     // The index without its parentheses, e.g. "3" from "(3)", is sent to
				     // getIndexedValue.
				     IJavaValue msgparm1 = ecdTarget.newValue(sidentifier2.substring(1,sidentifier2.length()-1));
						_this = ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {msgparm1});
			  	}
			   	else 
				{
							_this =  ecdTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", _currentframe, objCobVar, "toNumericString", "()Ljava/lang/String;", null);
				}		
			   sFinal=_this.getValueString();
				
			}				   
				    
			int isubstr_from=0,isubstr_len=0;
				    // Start is 1-based: for value "00123" and "(3:2)" the substring spans indexes
				    // 2 to 4, "12", parsed as 12.
				    if (srefmod!=null && srefmod.length>0) {
					    isubstr_from=Integer.parseInt(srefmod[0]);
					    if (srefmod.length==2) {
						isubstr_len=Integer.parseInt(srefmod[1]);
						sFinal=sFinal.substring(isubstr_from - 1, isubstr_from + isubstr_len -1); //convert cobol index to java index
					    }
					    else {
						sFinal=sFinal.substring(isubstr_from - 1);
					    }			    	
				    }
				   return Integer.parseInt(sFinal);
	    
		} catch (Exception e) {
			System.out.println("Exception while obtaining unsigned value of "+sIdentifier);
		    e.printStackTrace();
		} 
		
				
	return unsignedval1;
		
	}
	
	/**
	 * Mirrors the operator for swapped operands, so a op b becomes b reversed-op a; NOT< maps to
	 * <= and NOT> to >=, while = and NOT= are symmetric and come back unchanged.
	 */
	static String reverseOp(String operator)
	{

		if (operator.equals(">") ) return "<";
		else if (operator.equals("<")) return ">";
		else if (operator.equals(">=") || operator.equalsIgnoreCase("NOT<")) return "<=";
		else if (operator.equals("<=") || operator.equalsIgnoreCase("NOT>")) return ">=";
		return operator;
	}
}
