package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;

public class GenerationA extends PLIBaseVisitor<Object> {
	protected static final int INDENT = 4;

	/**
	 * Matches only when the whole expression ends in a get call whose arguments are all null, e.g.
	 * "a.get(null,null)".
	 */
	private static final Pattern ARRAYSTARSEARCHPATTERN = Pattern.compile(".*\\.get\\(null(,null)*\\)");
	/**
	 * Strips every all-null get call, so "a.get(null,null)" becomes "a" and the whole array is
	 * referenced instead of an element.
	 */
	private static final Pattern ARRAYSTARREPLACEPATTERN = Pattern.compile("\\.get\\(null(,null)*\\)");

	// INHERITS CLASS
	protected static String InheritClass = null;
	protected static String LHSPLIName = null;
	protected int blockDepth;
	protected int procDepth;

	private enum CONSTANT {
		NONCONST,
		FIXEDCONST,
		FLOATCONST,
		BOOLCONST,
		STRINGCONST
	}

	// Block/Group Handling
	protected int blockNumber = 0;
	protected int newBlockNumber = 0;
	protected Stack<Integer> blockNumberStack = new Stack<>();
	
	/**
	 * Block numbers come from a counter that only grows, so a number is never reused. The outer
	 * number is saved so that leaveBlock restores it, and each call must be paired with
	 * leaveBlock.
	 */
	protected int enterBlock() {
		blockNumberStack.push(blockNumber);
		blockNumber = ++newBlockNumber;
		return blockNumber;
	}
	
	protected int leaveBlock() {
		// Calling this without a matching enterBlock empties the stack and makes Stack.pop throw.
		blockNumber = blockNumberStack.pop();
		return blockNumber;
	}

	protected final Attributes compareToAttr = new Attributes().addAttribute("BIT(1)").setPrimitive();

	protected String outputDirectory; // Where to generate the output
	protected String packageDirectory; // subpackages of program and procedures
	protected String currentProcedureName; // Java name (!!!) of current procedure name
	protected Stack<Symbol> procedureSymbolStack = new Stack<>();
	protected String currentClass; // Java name (!!!) of current procedure class name
	protected String pushedClass; // save area while doing label generation
	protected int indent;
	protected int doBlock;
	protected List<ParserRuleContext> privateMethods;

	protected Attributes targetType;

	protected static final Attributes FIXEDBIN31 = new Attributes().addAttribute("FIXED").addAttribute("BIN(31)").setJavaType("Integer");
	protected static final Attributes CHARVAR = new Attributes().addAttribute("CHAR(0)").addAttribute("VARYING").setJavaType("String");
	protected static final Attributes GROUP = new Attributes().addAttribute("GENERICVARIABLE").setJavaType("Group");

	protected LinkedList<OnConditionBlock> onConditionBlocks; // Support 'ON' Stack
	protected boolean putGetDataLabels; // Are we emitting GET/PUT DATA labels?

	protected Stack<Boolean> insideIfThenElseBlock = null;

	private int statementOutputLineStart;
	private int statementOutputLineCount;

	class Reference {
		ArrayList<Symbol> symbols = new ArrayList<>();
		// indices is parallel; unusual since we need to mention a Symbol's index
		// with or without that Symbol having actual indices.
		ArrayList<List<ExprResult>> indices = new ArrayList<>();
		public Reference() {
		}
		/**
		 * Puts the group ancestors between the last listed symbol and this one in front of it,
		 * outermost first. Each ancestor is inserted at the same position, so A.B.C added after
		 * nothing gives A, B, C. indices stays parallel to symbols: a list for arrays, null
		 * otherwise.
		 */
		public Reference add(Symbol symbol) {
			Symbol intervening = symbol.getParent();
			int last;
			Symbol lastSpecifiedSym;
			if(intervening != null) {
				last = symbols.size()-1;
				int insertAt = 0;
				if(last >= 0) {
					lastSpecifiedSym = symbols.get(last);
					insertAt = last+1;
				} else {
					lastSpecifiedSym = null;
					insertAt = 0;
				}
				// Stops at the last symbol already listed or at the first ancestor that is not a
				// group.
				for(; intervening != null && intervening != lastSpecifiedSym ; intervening = intervening.getParent()) {
					if(!intervening.isGroup())
						break;
					symbols.add(insertAt, intervening);
					if(intervening.getAttributes().isArray()) {
						indices.add(insertAt, new LinkedList<ExprResult>());
					} else {
						indices.add(insertAt, null);
					}
				}
			}
			symbols.add(symbol);
			if(symbol.getAttributes().isArray()) {
				indices.add(new LinkedList<ExprResult>());
			} else {
				indices.add(null);
			}
			return this;
		}
		/**
		 * Gives the index to the first symbol that can still take one. Returns null when nothing
		 * takes it, when a constant is out of bounds, or when an extra argument is recorded for an
		 * ENTRY.
		 */
		public Reference add(ExprResult indexExpression) {
			Attributes attr;
			for(int i=0; i < symbols.size(); i++) {
				attr = symbols.get(i).getAttributes();
				// Constant subscripts are checked against numeric bounds. With bounds 1..10, an
				// index of 11 is rejected. ALL indices and bounds that are not numbers are not
				// checked.
				if(attr.isArray() && indices.get(i).size() < attr.getDimensions()) {
					if(indexExpression.isConstant() && indexExpression.attr.getMisc("ALL") == null) {
						// bounds check constant indices here
						int tmp1 = indexExpression.intValue();
						try {
							//For AutomaticArrays, there are no integer bounds so don't try to resolve errors
							int tmp2 = Integer.parseInt(attr.getLBound(indices.get(i).size()));
							int tmp3 = Integer.parseInt(attr.getHBound(indices.get(i).size()));
							if(tmp1 < tmp2 || tmp1 > tmp3) {
								return null;
							}
						} catch(NumberFormatException eee) {
						}
					}
					indices.get(i).add(indexExpression);
					return this;
				} else if(attr.isFunction() && attr.isBuiltin()) {
					if(i < indices.size()) {
						if(indices.get(i) == null) {
							indices.set(i, new ArrayList<ExprResult>());
						}
						indices.get(i).add(indexExpression);
						return this;
					}
				} else if(attr.isFunction() && !attr.isBuiltin()) {
					if(indices.get(i) == null) {
						indices.set(i, new ArrayList<ExprResult>());
					}
					if(indices.get(i).size() < symbols.get(i).getParameters().size()) {
						indices.get(i).add(indexExpression);
						return this;
					} else if(attr.isEntry()) {
						indices.get(i).add(indexExpression);
						symbols.get(i).getAttributes().addParm(indexExpression.attr);
						return null;
					}
				}
			}
			return null;
		}
		/**
		 * Builds the Java expression text for the whole qualified reference, one symbol at a time.
		 */
		public String toString() {
			StringBuilder ret = new StringBuilder();
			Symbol sym;
			Attributes attr;
			for(int i=0; i < symbols.size(); i++) {
				boolean processed = false;
				sym = symbols.get(i);
				//some aliases shouldn't be used at top level, but rather resolved
				//by the target symbol
				if(sym.hasAlias() && i > 0)
					sym = sym.getAlias();
				attr = sym.getAttributes();
				if(i > 0 && symbols.get(i-1).getAttributes().isPointer() && attr.isBased()) {
					Symbol priorSym = symbols.get(i-1);
					Attributes priorAttr = priorSym.getAttributes();
					Object basedOn = attr.getBasedOn();
					if(basedOn == priorSym || "Pointer<Object>".equals(priorAttr.getFullType())) {
						// Handle = Ptr.OffsetGrp;
					} else if(basedOn != null && basedOn == priorSym) {
						// The user did not specify the pointer it is based on; report an error
						if(basedOn != null && basedOn instanceof Symbol) {
							ErrorHandler.Error(8,null,399,priorSym.pliName(),((Symbol)basedOn).pliName(),sym.pliName());
						} else if(!"Pointer<Object>".equals(priorAttr.getFullType())) {
							ErrorHandler.Error(8,null,399,priorSym.pliName(),priorAttr.getFullType().substring(8,priorAttr.getFullType().length()-1),sym.pliName());
						} else {
							EPLI.Assert(false,"Reference.toString() unknown BASED");
						}
					} else {
						// Handle = ((System) Ptr.Base)
						ret.insert(0,')');
						ret.insert(0,attr.getJavaType());
						ret.insert(0,'(');
						ret.insert(0,'(');
						ret.append(')');
					}
					processed = true;
				}
				if(attr.isControlled()) {
					if(ret.length() > 0) ret.append(".");
					ret.append(sym.declaredName());
					ret.append(".peek()");
					processed = true;
				}
				// Wrappered items, and scalar BYADDR or INOUT parameters, are reached through
				// their wrapper. ".ref()" unwraps them unless the target type itself wants a
				// handle or redefine, or an immutable value is going to BYADDR.
				if(attr.isWrappered()
						|| (sym.topLevel().getAttributes().isParameter()
						&& (attr.isByAddr() || attr.isInOut())
						&& !attr.isArray() && !attr.isGroup() && !attr.isControlled())) {
					if(ret.length() > 0) {
						ret.append(".");
						ret.append(sym.declaredName());
					} else {
						ret.append(sym.referencedName());
					}
					if(attr.isHandlePointer() || attr.isRedefined() || attr.isByAddr()) {
						// Handle Redefines References of Different Storage Types
						if(targetType == null
							|| (
								!(targetType.isHandlePointer() || targetType.isRedefined())
								&& !(attr.isImmutable() && targetType.isByAddr())
							)
						)
							ret.append(".ref()");
					}
					processed = true;
				}
				if(attr.isArray() && !indices.get(i).isEmpty()) {
					//don't subscript further; we've covered that above
					if(!processed) {
						if(ret.length() > 0) ret.append(".");
						ret.append(sym.fieldName());
						processed = true;
					}
					List<ExprResult> exprs = indices.get(i);
					// "get" is used when every dimension is given, and "getSlice" when fewer are
					// given. ALL or missing indices are written as null.
					if(exprs.size()==attr.getDimensions()) {
						ret.append(".get(");
					} else if(exprs.size()==0) {
					} else if(exprs.size() < attr.getDimensions()) {
						ret.append(".getSlice(");
					} else {
						EPLI.Assert(false);
					}
					boolean comma = false;
					for(ExprResult er : exprs) {
						if(comma) ret.append(",");
						if(er.value == null || er.attr.getMisc("ALL") != null) {
							ret.append("null");
						} else {
							ret.append(er.value.toString());
						}
						comma = true;
					}
					ret.append(")");
					if(ARRAYSTARSEARCHPATTERN.matcher(ret).matches()) {
						ret = new StringBuilder(ARRAYSTARREPLACEPATTERN.matcher(ret).replaceAll(""));
					}
				}
				boolean appendExtraParen = false;
				if(attr.isInstancePointer()) {
					if(attr.isEntry()) {
						String ptrTy = attr.getFullType();
						ret.append("new ");
						ret.append(ptrTy);
						ret.append('(');
						ret.append("new ");
						// Drops the first 8 characters and the last one of the full type, so
						// "Pointer<X>" gives "X".
						ret.append(ptrTy.substring(8,ptrTy.length()-1));
						appendExtraParen = true;
					} else {
						ret.append(sym.declaredName());
						if(targetType != null && !targetType.isPointer()) {
							ret.append(".ref()");
						}
					}
					processed = true;
				} else if(attr.isPointer()) {
					if(!processed && !attr.isProcedure() && !attr.isEntry()) {
						if(ret.length() > 0) ret.append(".");
						ret.append(sym.declaredName());
						ret.append(".ref()");
						processed = true;
					}
					// A following symbol that is not declared ON this pointer is reached by
					// casting the pointer to that symbol's full type.
					if(i < symbols.size()-1 && !sym.getName().equals(symbols.get(i+1).getAttributes().getMisc("ON"))) {
						ret.insert(0,")");
						ret.insert(0,symbols.get(i+1).getAttributes().getFullType());
						ret.insert(0,"((");
						ret.append(")");
					}
				}
				if(attr.isBased() && !attr.isHandlePointer()) {
					if(i==0 || !symbols.get(i-1).getAttributes().isPointer()) {
						// Resolve what this variable is BASED on and use that reference
						// in place of (or after) the referenced name.
						Object basedOn = attr.getBasedOn();
						if(basedOn != null) {
							Object refobj = null;
							if(basedOn instanceof ParserRuleContext) {
								// The address subject type is set only while the BASED expression
								// is visited, then cleared so later visits do not see it.
								Builtin.SetAddrSubjectType(lastSymbol().topLevel().className());
								refobj = GenerationA.this.visit((ParserRuleContext)basedOn);
								Builtin.SetAddrSubjectType(null);
							} else if(basedOn instanceof Symbol) {
								refobj = new Reference().add((Symbol)basedOn);
							} else {
								EPLI.Assert(false);
							}
							if(refobj == null || !(refobj instanceof Reference)) {
								ErrorHandler.Error(8,null,367,basedOn,pliName());
							} else {
								Reference ref = (Reference)refobj;
								if(processed) {
									// When the name is already emitted, it is replaced in the text
									// by the expression the variable is BASED on.
									ret = new StringBuilder(ret.toString().replace(sym.referencedName(),ref.toString()));
								} else {
									ret.append(ref.toString());
								}
							}
						} else {
							ErrorHandler.Error(8,null,360,pliName());
						}
					}
					processed = true;
				}
				if(attr.isFunction() && attr.isBuiltin()) {
					if(indices != null && indices.size() > 0) {
						// A builtin emits the first argument recorded for the first symbol.
						ret.append(indices.get(0).get(0).value.toString());
						if(attr.isPointer()) {
							ret.insert(0,"(");
							ret.append(").ref()");
						}
						processed = true;
					}
				}
				if(attr.isFunction() && !attr.isBuiltin()) {
					if(!processed) {
						if(ret.length() > 0) ret.append(".");
						ret.append(sym.referencedName());
						processed = true;
					}
					if(!attr.hasLinkage(com.welbenex.epli.Attributes.LinkageAttributes.COBOL))
						ret.append("(");
					boolean comma = false;
					Iterator<?> iter = attr.getList()==null?null:attr.getList().iterator();
					if(indices.get(i) != null) {
						for(ExprResult actualParm:indices.get(i)) {
							if(comma) {
								ret.append(",");
							}
							comma=true;
							if(iter != null && iter.hasNext()) {
								Object next = iter.next();
								final Attributes formalParmAttr;
								if(next instanceof Attributes) {
									formalParmAttr = (Attributes)next;
								} else if(next instanceof Symbol) {
									formalParmAttr = ((Symbol)next).getAttributes();
								} else {
									EPLI.Assert(false,"entryParmList not Sym or Attr");
									formalParmAttr = null;
								}
								// Each actual argument is converted to the matching formal
								// parameter type. Arguments with no formal entry left are emitted
								// unchanged.
								ret.append(convertObjFromTo(actualParm.value,actualParm.attr,formalParmAttr,null).toString());
							} else {
								ret.append(actualParm.value.toString());
							}
						}
					}
					ret.append(")");
				}
				if(appendExtraParen) ret.append(')');
				// Labels become quoted strings qualified by the procedures that contain them,
				// outermost first. Label L in procedure B inside procedure A gives "A:B:L".
				if(attr.isLabel()) {
					ret.append('"');
					ret.append(sym.pliName());
					for(Symbol inProc = sym.inProc(); inProc != null; inProc = inProc.inProc()) {
						ret.insert(1, ':');
						ret.insert(1, inProc.pliName());
					}
					ret.append('"');
					processed = true;
				}
				if(!processed) {
					if(ret.length() > 0) ret.append(".");
					if(attr.isOrdinalVariable()) {
						ret.append(sym.declaredName());
						// An ordinal variable is unwrapped with ".value()" for integer targets and
						// ".toString()" for String targets.
						if(targetType != null && ("Integer".equals(targetType.getJavaType()) || "Short".equals(targetType.getJavaType()) || "Byte".equals(targetType.getJavaType()) || "Long".equals(targetType.getJavaType()))) {
							ret.append(".value()");
						} else if(targetType != null && "String".equals(targetType.getJavaType())){
							ret.append(".toString()");
						}
					} else if(attr.isOrdinal()) {
						// A level-2 ordinal value becomes a boxed number, a quoted name, or the
						// bare ordinal name, depending on the target type. Level 1 is the ordinal
						// type itself, which is reported and yields null.
						if(sym.getLevel() == 2) {
							if(targetType != null && ("Integer".equals(targetType.getJavaType()) || "Short".equals(targetType.getJavaType()) || "Byte".equals(targetType.getJavaType()) || "Long".equals(targetType.getJavaType()))) {
								ret.append(sym.ordinalName());
								ret.append(".value()");
								String tmp = ret.toString();
								ret = new StringBuilder();
								ret.append("(new ");
								ret.append(targetType.getJavaType());
								ret.append("((");
								ret.append(Utils.toBasicType(targetType.getJavaType()));
								ret.append(")");
								ret.append(tmp);
								ret.append("))");
							} else if(targetType != null && "String".equals(targetType.getJavaType())){
								ret.append("\"");
								ret.append(sym.ordinalName());
								ret.append("\"");
							} else {
								ret.append(sym.ordinalName());
							}
						} else if(sym.getLevel() == 1) {
							ErrorHandler.Error(8,null,338,sym.pliName());
							return null;
						}
					} else if(sym.isTopLevel() || sym.getChildren() != null) {
						// EXTERNAL items are qualified by their class. Otherwise, only the first
						// symbol uses its referenced name.
						if(attr.isExternal()) {
							ret.append(sym.className());
							ret.append(".");
							ret.append(sym.declaredName());
						} else if(attr.isStatic()) {
							ret.append(sym.declaredName());
						} else if(sym.hasAlias()) {
							//appropriately resolve
							if(i == 0)
								ret.append(sym.declaredName());
							else
								ret.append(sym.referencedName());
						} else if(i == 0) {
							ret.append(sym.referencedName());
						} else {
							ret.append(sym.declaredName());
						}
					} else {
						ret.append(sym.declaredName());
					}
				}
			}
			return ret.toString();
		}
		/**
		 * Builds a PL/I-style name for messages: "->" before BASED members, "x" for each
		 * dimension, "()" for functions. Example: "A.B(x,x)".
		 */
		public String pliName() {
			StringBuilder ret = new StringBuilder();
			for(Symbol symbol:symbols) {
				if(ret.length() > 0) {
					if(symbol.getAttributes().isBased()) {
						ret.append("->");
					} else {
						ret.append(".");
					}
				}
				ret.append(symbol.getName());
				if(symbol.getAttributes().isArray()) {
					ret.append("(");
					boolean comma = false;
					for(int i=0; i < symbol.getAttributes().getDimensions(); i++) {
						if(comma) {
							ret.append(",");
						}
						ret.append("x");
						comma=true;
					}
					ret.append(")");
				}
				if(symbol.getAttributes().isFunction()) {
					ret.append("()");
				}
			}

			return ret.toString();
		}
		public Symbol lastSymbol() {
			if(symbols.size()==0) return null;
			return symbols.get(symbols.size()-1);
		}
		public String referencedName() {
			if(symbols.size()==0)
				return null;
			return symbols.get(symbols.size()-1).referencedName();
		}
		/**
		 * Works on a copy of the last symbol's attributes. A full subscript drops DIM unless every
		 * index is ALL, and it always drops the parameter markers.
		 */
		public Attributes attributes() {
			Symbol sym = this.lastSymbol();
			if(sym == null) return null;
			Attributes refAttributes = new Attributes(sym.getAttributes());
			List<ExprResult> arridxes;
			if(refAttributes.isArray()
				&& indices.get(indices.size()-1).size()==refAttributes.getDimensions()) {
				
				boolean all = true;
				arridxes = indices.get(indices.size()-1);
				for(int i=0; i < arridxes.size(); i++) {
					if(arridxes.get(i).attr.getMisc("ALL") == null) {
						all = false;
						break;
					}
				}

				if(!all) {
					refAttributes.removeAttribute("DIM");
				}
				refAttributes.removeOption("BYADDR").removeAttribute("PARAMETER").removeAttribute("PARMNO");
				return refAttributes;
			} else {
				return refAttributes;
			}
		}
		public String type() {
			Attributes attr = attributes();
			if(attr == null) return null;
			if(attr.hasReturns())
				attr = attr.getReturns();
			if(attr.isOrdinalVariable() || attr.isOrdinal()) {
				// The ordinal type is read from the generated text's suffix. A numeric target type
				// wins. Otherwise the BINARY precision picks the type: up to 7 gives Byte, up to
				// 15 gives Short, up to 31 gives Integer, and anything larger gives Long.
				if(toString().endsWith(".toString()")) {
					return "String";
				} else if(toString().endsWith(".value()")) {
					if("Byte".equals(targetType.getJavaType()) || "Short".equals(targetType.getJavaType()) || "Integer".equals(targetType.getJavaType()) || "Long".equals(targetType.getJavaType()) || "Float".equals(targetType.getJavaType()) || "Double".equals(targetType.getJavaType()))
						return targetType.getJavaType();
					if(attr.isBinary()) {
						if(attr.getDigits() <= 7) {
							return "Byte";
						} else if(attr.getDigits() <= 15) {
							return "Short";
						} else if(attr.getDigits() <= 31) {
							return "Integer";
						} else {
							return "Long";
						}
					}
				}
			}
			if(attr.isArray())
				return attr.getFullType();
			return attr.getJavaType();
		}
		/**
		 * This overloads equals rather than overriding Object.equals, so collections do not use
		 * it. Two references are equal when they generate the same text.
		 */
		public boolean equals(Reference to) {
			if(to == null) return false;
			return toString().equals(to.toString());
		}
		/**
		 * Each string is added as a FIXED BIN(31) index. A rejected index is not reported here.
		 */
		public void add(List<String> indices2) {
			Attributes fixedBin31Attr = new Attributes().addAttribute("FIXED").addAttribute("BIN(31)").addAttribute("PRIMITIVE");
			for(String anIndex:indices2) {
				add(new ExprResult(anIndex,"Integer",fixedBin31Attr));
			}
		}
	}

}
