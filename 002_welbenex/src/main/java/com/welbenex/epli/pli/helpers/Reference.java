/*
 * Builds a qualified PL/I reference as a chain of symbols, outermost first, with a parallel list
 * of subscripts or arguments for each symbol, and turns it into the text of a Java expression.
 * Callers add symbols and then subscripts through the add overloads: add(Symbol) fills in the
 * structure levels the reference left out, and add(ExprResult) gives each subscript to the first
 * array or function in the chain that can still take one. toString walks the chain once, applying
 * the pointer, BASED, CONTROLLED, wrapper, array, function, label and ordinal rules, and reads the
 * shared generator's targetType to choose conversions. attributes and type describe what the whole
 * reference yields, while pliName, hasAll and allLevels serve messages and ALL-subscript handling.
 */
package com.welbenex.epli.pli.helpers;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.Builtin;
import com.welbenex.epli.pli.GenerationA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Reference - reference to an entity
 */
public class Reference
{
	/**
	 * Generator shared with the caller; its targetType steers the conversions toString emits, and
	 * it also visits BASED expressions.
	 */
	private GenerationA generationA;
	/**
	 * Chain of symbols, outermost structure first; each entry lines up with the entry at the same
	 * position in indices.
	 */
	public ArrayList<Symbol> symbols;
	/**
	 * For each symbol, null when it takes no subscripts, otherwise the subscripts or arguments
	 * given so far, which may be empty.
	 */
	public ArrayList<List<ExprResult>> indices;
	/** Subscripts beyond a structure array's own dimensions, held for its member arrays (A(1,2).C). */
	private List<ExprResult> pending = new LinkedList<ExprResult>();

	/**
	 * Constructor - start reference to a variable
	 */
	public Reference( GenerationA generationA )
	{
		this.generationA = generationA;
		symbols = new ArrayList<Symbol>();
		indices = new ArrayList<List<ExprResult>>();
	}

	/**
	 * add a new variable to the reference
	 */
	public Reference add( Symbol symbol )
	{
		// A member named without all its qualifiers gets its missing group ancestors inserted, so
		// symbols always holds the full path down to it.
		Symbol intervening = symbol.getParent();
		if( intervening != null )
		{
			Symbol lastSpecifiedSym;
			int insertAt;
			// Ancestors are inserted right after the last symbol already in the chain, or at the
			// front when the chain is empty.
			int last = symbols.size()-1;
			if( last >= 0 )
			{
				lastSpecifiedSym = symbols.get( last );
				insertAt = last+1;
			}
			else
			{
				lastSpecifiedSym = null;
				insertAt = 0;
			}
			// Each ancestor goes in at the same position, which pushes the ones already inserted
			// to the right, so outer levels end up first: with an empty chain and C under B under
			// A, B goes in at 0, then A at 0, giving A,B and then A,B,C.
			while( intervening != null && intervening != lastSpecifiedSym && intervening.isGroup() )
			{
				// indices gets an entry at the same position so the two lists stay the same
				// length.
				symbols.add( insertAt,intervening );
				if( intervening.getAttributes().isArray() )
					indices.add( insertAt, new LinkedList<ExprResult>() );
				else
					indices.add( insertAt,null );
				intervening = intervening.getParent();
			}
		}
		symbols.add(symbol);
		if( symbol.getAttributes().isArray() )
			indices.add( new LinkedList<ExprResult>() );
		else
			indices.add(null);
		// Subscripts written before this member (A(1,2).C with A holding fewer dimensions) are
		// replayed now that C's array slots exist; pending is swapped out first because the
		// replayed add can put entries back into it.
		List<ExprResult> held = pending;
		pending = new LinkedList<ExprResult>();
		for( ExprResult index : held )
			add( index );
		return this;
	}

	/**
	 * add index to the variable
	 */
	public Reference add( ExprResult indexExpression )
	{
		// Returns this when some symbol takes the subscript, and null when it is out of range,
		// when it extends an ENTRY argument list, or when nothing can take it.
		for( int i=0; i<symbols.size(); i++ )
		{
			Attributes attr = symbols.get(i).getAttributes();
			// An array takes subscripts until it has one per dimension, so A(1,2) on a
			// two-dimensional A fills the first dimension and then the second.
			if( attr.isArray() && indices.get(i).size() < attr.getDimensions() )
			{
				// Only constant subscripts that are not ALL are range-checked.
				if( indexExpression.isConstant()
					&& indexExpression.attr.getMisc("ALL") == null )
				{
					int index = indexExpression.intValue();
					try
					{
						// Bounds are stored as text and are checked only when both parse as
						// integers; other bounds skip the check through the empty catch.
						int lowerBound = Integer.parseInt( attr.getLBound(indices.get(i).size()) );
						int upperBound = Integer.parseInt( attr.getHBound(indices.get(i).size()) );
						if( index < lowerBound || index > upperBound )
							return null;
					}
					catch( NumberFormatException nfe )
					{
					}
				}
				// The subscript goes to the first symbol in the chain that has room, so outer
				// arrays fill before the arrays of their members.
				indices.get(i).add( indexExpression );
				return this;
			}
			else if( attr.isFunction() && attr.isBuiltin() )
			{
				// A builtin function's argument list is created when first needed.
				if( i < indices.size() )
				{
					if( indices.get(i) == null )
						indices.set(i, new ArrayList<ExprResult>());
					indices.get(i).add( indexExpression );
					return this;
				}
			}
			else if( attr.isFunction() && !attr.isBuiltin() )
			{
				if( indices.get(i) == null )
					indices.set(i, new ArrayList<ExprResult>());
				// A user function takes as many arguments as it declares parameters.
				if( indices.get(i).size() < symbols.get(i).getParameters().size() )
				{
					indices.get(i).add(indexExpression);
					return this;
				}
				// Argument list extension
				else if( attr.isEntry() )
				{
					// An ENTRY past its declared parameters gains a parameter with the argument's
					// attributes; null is still returned to the caller here.
					indices.get(i).add(indexExpression);
					symbols.get(i).getAttributes().addParm( indexExpression.attr );
					return null;
				}
			}
		}
		// A subscript nothing took while the chain ends in a structure is held in pending for the
		// member arrays added later.
		if( !symbols.isEmpty() && symbols.get(symbols.size()-1).isGroup() )
		{
			pending.add( indexExpression );
			return this;
		}
		return null;
	}

	/** A BASED scalar or structure of its own, not a member or array. */
	private static boolean basedOverlay( Symbol sym )
	{
		// True for a BASED scalar or structure that is not an array, member or pointer; such a
		// symbol after a pointer is built as a new instance of its model over the pointer's
		// storage.
		Attributes attr = sym.getAttributes();
		return attr.isBased() && !attr.isArray() && !sym.isMember() && !attr.isPointer();
	}

	/*
	 * toString - convert reference to an expression
	 */
	public String toString()
	{
		int i;
		StringBuilder ret = new StringBuilder();
		// Set after a symbol declared with LIKE, so the symbol that comes right after it is
		// skipped.
		boolean skipTopLikedSymbol = false;

		for( i=0; i<symbols.size(); i++ )
		{
			boolean processed = false;
			boolean intermediateSymbol = i < symbols.size()-1 ? true : false;

			if( skipTopLikedSymbol ) skipTopLikedSymbol = false;
			else
			{
				Symbol sym = symbols.get(i);
				// If the referenced symbol is an aliased symbol, use the alias version of it
				// but only if it is not the first symbol within the symbol chain
				if( sym.hasAlias() && i > 0 )
					sym = sym.getAlias();
				Attributes attr = sym.getAttributes();
	
				// A BASED symbol reached through a pointer, P->Y: ret already holds the pointer's
				// text.
				if( i > 0 && symbols.get(i-1).getAttributes().isPointer() && attr.isBased() )
				{
					// P->Y with Y a BASED scalar or structure: Y's model overlaid on P's storage
					if( basedOverlay(sym) )
					{
						// The model is taken from Y's own name, using .model when Y is based on a
						// symbol and .ref() otherwise; continue skips every other step for Y.
						String model = sym.referencedName() + (attr.getBasedOn() instanceof Symbol ? ".model" : ".ref()");
						ret = new StringBuilder("new " + attr.getFullType() + "(" + model + ", " + ret + ").ref()");
						continue;
					}
					Symbol priorSym = symbols.get(i-1);
					Attributes priorAttr = priorSym.getAttributes();
					Object based = attr.getBasedOn();
					// A prior symbol that is the basing pointer itself, or has an untyped Pointer
					// type, needs no cast.
					if( based == priorSym ||
						("Pointer<Object>".equals(priorAttr.getFullType()))
						||
						("Pointer<Pointer<Object>>".equals(priorAttr.getFullType())) )
					{
					}
					else if( based != null && based == priorSym )
					{
						if( based != null && based instanceof Symbol )
							ErrorHandler.Error(8, null, 399,
								priorSym.pliName(),
								((Symbol)based).pliName(),
								sym.pliName()
								);
						else if( !"Pointer<Object>".equals(priorAttr.getFullType()) )
							ErrorHandler.Error(8, null, 399,
								priorSym.pliName(),
								priorAttr.getFullType().substring(8,priorAttr.getFullType().length()-1),
								sym.pliName()
								);
						else
							EPLI.Assert(false,"Reference.toString() unknown BASED");
					}
					else
					{
						// force the access to be on a casted variable, by building
						// (var).attr but we have var... - convert that to ((type)(var)).attr
						ret.insert( 0, ')' );
						// The inserts build the cast from the left: "p.ref()" becomes
						// "((T)p.ref())" with T the Java type of the BASED symbol.
						ret.insert( 0, attr.getJavaType() );
						ret.insert( 0, '(' );
						ret.insert( 0, '(' );
						ret.append( ')');
					}
					processed = true;
				}
	
				// A CONTROLLED variable is read through the current top of its allocation stack.
				if( attr.isControlled() )
				{
					if( ret.length() > 0 ) ret.append(".");
					ret.append( sym.declaredName() );
					ret.append( ".peek()" );
					processed = true;
				}
	
				// Taken by unwrapped symbols that are not parameters, or that are parameters
				// passed by value, arrays, structures or CONTROLLED; a wrapped symbol or a
				// by-address scalar parameter goes to the else branch.
				if( !attr.isWrappered()
					&& ( !sym.topLevel().getAttributes().isParameter()
						|| !attr.isByAddr() && !attr.isInOut()
						|| attr.isArray()
						|| attr.isGroup()
						|| attr.isControlled() ) )
				{
					if( attr.isHandlePointer() )
					{
						if( ret.length() > 0 )
						{
							ret.append(".");
							ret.append( sym.declaredName() );
						}
						else
							ret.append( sym.referencedName() );
						ret.append( ".ref()" );
						processed = true;
					}
				}
				else
				{
					// if the first (and maybe only) symbol is a wrappered
					// then we need to define a variable to contain the
					// reference
					if( ret.length() > 0 )
					{
						// the INTERNAL reference must replace any local variable that was created
						ret.append(".");
						ret.append( sym.declaredName() );
					}
					else
						ret.append( sym.referencedName() );
					// A wrapped symbol is dereferenced when it is inside the chain, or when it
					// ends the chain and is not a pointer.
					if( intermediateSymbol && attr.isWrappered()
						|| !intermediateSymbol && attr.isWrappered() && !attr.isPointer() )
					{
						ret.append( ".ref()" );
						// A wrapped pointer passed by address is cast to Pointer<Object> and
						// dereferenced a second time.
						if( attr.isPointer() && attr.isByAddr() )
						{
							ret.insert( 0, "((Pointer<Object>)" );
							ret.append( ").ref()" );
						}
					}
					processed = true;
				}
	
				// ADDING ARRAY INDICES
				if( attr.isArray() )
				{
					if( !indices.get(i).isEmpty() )
					{
						if( !processed )
						{
							if( ret.length() > 0 ) ret.append(".");
							ret.append( sym.fieldName() );
							processed = true;
						}
						List<ExprResult> exprs = indices.get(i);
						// One subscript per dimension selects an element with get; fewer give a
						// slice; an empty list adds no call, though the closing parenthesis below
						// is still appended.
						if( exprs.size() == attr.getDimensions() )
							ret.append( ".get(");
						else if( exprs.size() == 0 )
							;
						else if( exprs.size() < attr.getDimensions() )
							ret.append( ".getSlice(" );
						else
							EPLI.Assert(false);
						boolean comma = false;
						for( ExprResult er : exprs )
						{
							if( comma ) ret.append( "," );
							// ALL subscripts and ones with no value are written as null, so for
							// example B(*,2) on a two-dimensional array becomes .get(null,2).
							if( er.value != null
								&& er.attr.getMisc("ALL") == null )
								ret.append( er.value.toString() );
							else
								ret.append( "null" );
							comma = true;
						}
						ret.append( ")" );
						// When the text matches the generator's array-star search pattern, every
						// match of its replace pattern is removed.
						if( GenerationA.ARRAYSTARSEARCHPATTERN.matcher(ret).matches() )
						{
							ret = new StringBuilder(GenerationA.ARRAYSTARREPLACEPATTERN.matcher(ret).replaceAll(""));
						}
					}
				}

				// ADDING POINTER VALUES
				boolean appendExtraParen = false;
				// An instance pointer to an ENTRY opens "new Pointer<X>(new X"; the function
				// arguments below follow, and appendExtraParen closes the outer call.
				if( attr.isInstancePointer() )
				{
					if( attr.isEntry() )
					{
						String ptrTy = attr.getFullType();
						// Add a "new <typename>("
						ret.append( "new " );
						ret.append( ptrTy );
						// Add a "new <typename>()" at the end of the
						//		"new <typename>(" just added
						ret.append( '(' );
						ret.append( "new " );
						ret.append( ptrTy.substring(8,ptrTy.length()-1) );// type inside "Pointer<...>"
						appendExtraParen = true;
					}
					else
					{
						ret.append( sym.referencedName() );
						if( generationA.targetType != null && !generationA.targetType.isPointer() )
							ret.append( ".ref()" );
					}
					processed = true;
				}
				else if( attr.isPointer() )
				{
					// a based scalar or structure next overlays the pointer itself
					boolean basedScalarNext = i < symbols.size()-1 && basedOverlay(symbols.get(i+1));
					if( !processed && !attr.isProcedure() && !attr.isEntry() )
					{
						if( ret.length() > 0 ) ret.append(".");
						ret.append( sym.declaredName() );
						// The pointer is dereferenced unless the value being built is itself a
						// pointer.
						if( (generationA.targetType == null || !generationA.targetType.isPointer()) && !basedScalarNext )
							ret.append( ".ref()" );
						processed = true;
					}
					if( i < symbols.size()-1 && !basedScalarNext )
					{
						// When the next symbol's ON name is not this pointer, the pointer's text
						// is cast to that symbol's full type.
						if( !sym.getName().equals( symbols.get(i+1).getAttributes().getMisc("ON") ) )
						{
							ret.insert( 0, ")" );
							ret.insert( 0, symbols.get(i+1).getAttributes().getFullType() );
							ret.insert( 0, "((" );
							ret.append( ")" );
						}
					}
				}

				// check for BASED attribute
				if( attr.isBased() && !attr.isHandlePointer() )
				{
					Object refobj;
					// BASED resolution here is for symbols not reached through a pointer; the
					// pointer case was handled above.
					if( i==0 || !symbols.get(i-1).getAttributes().isPointer() )
					{
						Object basedOn = attr.getBasedOn();
						if( basedOn != null )
						{
							refobj = null;
							// A basing expression is visited with the address subject type set to
							// the class of the last symbol's top level, and it is cleared again
							// right after.
							if( basedOn instanceof ParserRuleContext )
							{
								Builtin.SetAddrSubjectType( lastSymbol().topLevel().className() );
								refobj = generationA.visit( (ParserRuleContext)basedOn );
								Builtin.SetAddrSubjectType( null );
							}
							else if( basedOn instanceof Symbol )
								refobj = new Reference(generationA).add((Symbol)basedOn);
							else
								EPLI.Assert(false);
							if( refobj != null && refobj instanceof Reference )
							{
								Reference ref = (Reference)refobj;
								// When a name was already written, each occurrence of the symbol's
								// referenced name is replaced by the pointer's expression;
								// otherwise the expression is appended.
								if( processed )
									ret = new StringBuilder(ret.toString().replace(sym.referencedName(),ref.toString()));
								else
									ret.append(ref.toString());
							} else ErrorHandler.Error(8,null,367,basedOn,pliName());
						} else ErrorHandler.Error(8,null,360,pliName());
					}
					processed = true;
				}

				// ADDING BUILTIN FUNCTION INVOCATIONS
				if( attr.isFunction() && attr.isBuiltin() )
				{
					if( indices != null && indices.size() > 0 )
					{
						// The builtin's text is taken from the first argument in the first index
						// list of the chain.
						ret.append( indices.get(0).get(0).value.toString() );
						if( attr.isPointer() )
						{
							ret.insert(0,"(");
							ret.append(").ref()");
						}
						processed = true;
					}
				}

				if( attr.isFunction() && !attr.isBuiltin() )
				{
					if( !processed )
					{
						if( ret.length() > 0 ) ret.append(".");
						ret.append( sym.referencedName() );
						processed = true;
					}
					// COBOL linkage gets no opening parenthesis, but the closing one below is
					// still appended.
					if( !attr.hasLinkage(Attributes.LinkageAttributes.COBOL) )
						ret.append( "(" );
					boolean comma = false;
					// Actual arguments are matched with formal parameters in order; arguments past
					// the formal list are written unconverted.
					Iterator<?> iter = attr.getParmList() == null ? null : attr.getParmList().iterator();
					if( indices.get(i) != null )
					{
						for( ExprResult actualParm : indices.get(i) )
						{
							if( comma ) ret.append( "," );
							comma = true;
							if( iter != null && iter.hasNext() )
							{
								Object next = iter.next();
								Attributes formalParmAttr;
								if( next instanceof Attributes )
									formalParmAttr = (Attributes)next;
								else if( next instanceof Symbol )
									formalParmAttr = ((Symbol)next).getAttributes();
								else
								{
									EPLI.Assert(false,"entryParmList not Sym or Attr");
									formalParmAttr = null;
								}
								Object convertedObj = GenerationA.convertObjFromTo(actualParm.value,actualParm.attr,formalParmAttr,null);
								// a wrapped argument passed by address is passed by its holder
								if( actualParm.attr.isWrappered() && formalParmAttr.isWrappered() && convertedObj.toString().endsWith(".ref()") )
									convertedObj = convertedObj.toString().substring(0, convertedObj.toString().length()-6);
								// a character constant is passed in a new Pointer (a dummy)
								else if( formalParmAttr.isWrappered() && convertedObj.toString().startsWith("\"") )
									convertedObj = "(new Pointer<"+formalParmAttr.getBaseType()+">("+convertedObj+"))";
								// targetType is set to the argument's attributes while its text is
								// produced and put back afterwards, so the outer expression's
								// target is unchanged.
								Attributes saveAttributes = generationA.targetType;
								generationA.targetType = actualParm.attr;
								ret.append( convertedObj.toString() );
								generationA.targetType = saveAttributes;
							}
							else
								ret.append( actualParm.value.toString() );
						}
					}
					ret.append( ")" );
				}
				if( appendExtraParen )
					ret.append( ')');
	
				// check for LABEL attribute
				if( attr.isLabel() )
				{
					ret.append( '"' );
					ret.append( sym.pliName() );
					Symbol inProc = sym.inProc();
					// Each enclosing procedure name is inserted right after the opening quote, so
					// label L in Q inside P becomes "P:Q:L".
					while( inProc != null )
					{
						ret.insert(1,':');
						ret.insert(1,inProc.pliName());
						inProc = inProc.inProc();
					}
					ret.append( '"' );
					processed = true;
				}

				// Plain variables and everything no step above has written.
				if( !processed )
				{
					if( ret.length() > 0 ) ret.append(".");
					// if the symbol is specifically an ordinal variable, then show the value
					if( attr.isOrdinalVariable() )
					{
						ret.append( sym.declaredName() );
						// Ordinal variables give their value for integer targets and their name
						// for String targets.
						if( generationA.targetType != null && (
							"Integer".equals( generationA.targetType.getJavaType() ) ||
							"Short".equals( generationA.targetType.getJavaType() ) ||
							"Byte".equals( generationA.targetType.getJavaType() ) ||
							"Long".equals( generationA.targetType.getJavaType() ) 
							)
						)
							ret.append( ".value()" );
						else if( generationA.targetType != null && "String".equals( generationA.targetType.getJavaType() ) )
							ret.append( ".toString()" );
					}
					// else if the symbol is specifically an ordinal member, then show the member
					else if( attr.isOrdinal() )
					{
						// Ordinal members are written by their ordinal name; a level-1 ordinal is
						// an error and makes toString return null.
						if( sym.getLevel() == 2 )
						{
							if( generationA.targetType != null && (
								"Integer".equals( generationA.targetType.getJavaType() ) ||
								"Short".equals( generationA.targetType.getJavaType() ) ||
								"Byte".equals( generationA.targetType.getJavaType() ) ||
								"Long".equals( generationA.targetType.getJavaType() ) 
								)
							)
							{
								// For an Integer target the ordinal's value is cast to the basic
								// type Utils gives for it and boxed, giving text of the form (new
								// Integer((int)X.value())).
								ret.append(sym.ordinalName());
								ret.append(".value()" );
								String savedRet = ret.toString();
								ret = new StringBuilder();
								ret.append("(new ");
								ret.append(generationA.targetType.getJavaType());
								ret.append("((");
								ret.append(Utils.toBasicType(generationA.targetType.getJavaType()));
								ret.append(")");
								ret.append(savedRet);
								ret.append("))");
							}
							else if( generationA.targetType != null && "String".equals( generationA.targetType.getJavaType() ) )
							{
								ret.append("\"");
								ret.append(sym.ordinalName());
								ret.append("\"");
							}
							else
								ret.append( sym.ordinalName() );
						}
						else if( sym.getLevel() == 1 )
						{
							ErrorHandler.Error(8,null,338,sym.pliName());
							return null;
						}
					}
					else
					{
						// Top-level symbols and structures are qualified by class when EXTERNAL;
						// otherwise the first symbol uses its referenced name and later ones their
						// declared name, with the two swapped for aliased symbols.
						if( sym.isTopLevel() || sym.getChildren() != null )
						{
							if( attr.isExternal() )
							{
								ret.append( sym.className() );
								ret.append( "." );
								ret.append( sym.declaredName() );
							}
							else if( attr.isStatic() )
								ret.append( sym.declaredName() );
							else if( sym.hasAlias() )
							{
								if( i == 0 )
									ret.append( sym.declaredName() );
								else
									ret.append( sym.referencedName() );
							}
							else
							{
								if( i == 0 )
									ret.append( sym.referencedName() );
								else
									ret.append( sym.declaredName() );
							}
						}
						else
							ret.append( sym.declaredName() );
					}
				}
				// Marks the following symbol of the chain to be skipped after a LIKE symbol.
				skipTopLikedSymbol = sym.getLike() != null;
			}
		}
		return ret.toString();
	}

	/**
	 * inverse of toString() - return debugging string in basic PL/I style
	 */
	public String pliName()
	{
		// Gives text such as P->R.A(x,x)() for messages, with -> before BASED symbols and one x
		// per dimension.
		StringBuilder ret = new StringBuilder();
		for( Symbol aSymbol : symbols )
		{
			if( ret.length() > 0 )
			{
				if( aSymbol.getAttributes().isBased() )
					ret.append( "->" );
				else
					ret.append( "." );
			}
			ret.append( aSymbol.getName() );
			if( aSymbol.getAttributes().isArray() )
			{
				ret.append( "(" );
				boolean comma = false;
				for( int i=0; i<aSymbol.getAttributes().getDimensions(); i++ )
				{
					if( comma ) ret.append( "," );
					ret.append( "x" );
					comma = true;
				}
				ret.append( ")" );
			}
			if( aSymbol.getAttributes().isFunction() )
				ret.append( "()" );
		}
		return ret.toString();
	}

	/**
	 * last symbol of a speficic INTERNAL reference
	 */
	public Symbol lastSymbol()
	{
		if( symbols.size() == 0 ) return null;
		else return symbols.get(symbols.size()-1);
	}

	/**
	 * referenced name of last symbol of a speficic INTERNAL reference
	 */
	public String referencedName()
	{
		if( symbols.size() == 0 ) return null;
		else return symbols.get(symbols.size()-1).referencedName();
	}

	/**
	 * attributes (basically) of a specific INTERNAL reference
	 */
	public Attributes attributes()
	{
		Symbol sym = lastSymbol();
		if( sym == null ) return null;

		// Works on a copy so the symbol's own attributes are not changed.
		Attributes refAttributes = new Attributes(sym.getAttributes());
		if( !refAttributes.isArray()
			|| indices.get(indices.size()-1).size() != refAttributes.getDimensions() )
			return refAttributes;

		// if not all elements are accessed, then the result is not an array
		boolean all = true;
		List<ExprResult> arridxes = indices.get(indices.size()-1);
		for( int i=0; i<arridxes.size(); i++ )
		{
			if( arridxes.get(i).attr.getMisc("ALL") == null )
			{
				all = false;
				break;
			}
		}
		// When any subscript is not ALL, the array, BASED and DEFINED attributes are dropped, so
		// A(1,*) yields the element attributes just as A(1,2) does.
		if( !all )
			refAttributes.removeAttribute("DIM").removeAttribute("BASED").removeAttribute("DEF");

		// Also dropped is what ties the attributes to a parameter passed by address, so a fully
		// subscripted parameter array yields a plain value.
		refAttributes.removeOption( "BYADDR" ).removeAttribute("PARAMETER").removeAttribute("PARMNO");

		return refAttributes;
	}

	/**
	 * return the type of the referenced object
	 */
	public String type()
	{
		Attributes attr = attributes();
		if( attr == null ) return null;
		// For a function reference the type of the returned value is used.
		if( attr.hasReturns() ) attr=attr.getReturns();
		if( attr.isOrdinalVariable() || attr.isOrdinal() )
		{
			// The ordinal's type follows from the text toString produces for it: a name for
			// String, and a number for .value().
			if( toString().endsWith(".toString()") ) return "String";
			else if( toString().endsWith(".value()") )
			{
				// A numeric target type is used as the type directly; otherwise a BINARY ordinal
				// is sized by its digits, so 15 digits gives Short and 16 gives Integer.
				if(		"Byte".equals(generationA.targetType.getJavaType())
					||	"Short".equals(generationA.targetType.getJavaType())
					|| 	"Integer".equals(generationA.targetType.getJavaType())
					||	"Long".equals(generationA.targetType.getJavaType())
					||	"Float".equals(generationA.targetType.getJavaType())
					||	"Double".equals(generationA.targetType.getJavaType()) )
					return generationA.targetType.getJavaType();
				else if( attr.isBinary() )
					if( attr.getDigits() <= 7 )
						return "Byte";
					else if( attr.getDigits() <= 15 )
						return "Short";
					else if( attr.getDigits() <= 31 )
						return "Integer";
					else
						return "Long";
			}
		}
		// Arrays report their full container type, scalars their Java type.
		if( attr.isArray() )
			return attr.getFullType();
		else
			return attr.getJavaType();
	}

	/**
	 * returns true if this Reference is the same as another
	 */
	public boolean equals( Reference to )
	{
		// Takes a Reference, so it overloads rather than overrides Object.equals; two references
		// are equal when they generate the same Java text.
		if( to == null ) return false;
		return toString().equals(to.toString());
	}

	/**
	 * add a list of values as indices
	 */
	public void add( List<String> indexStrings )
	{
		// Each string becomes a FIXED BIN(31) Integer subscript passed through add(ExprResult);
		// the results of those calls are not checked.
		Attributes fixedBin31Attr = new Attributes().addAttribute("FIXED").addAttribute("BIN").addAttribute("PRECISION(31)").addAttribute("PRIMITIVE");
		for( String anIndex : indexStrings )
			add( new ExprResult( generationA,anIndex,"Integer",fixedBin31Attr) );
	}

	/**
	 * The levels (outermost first) of the arrays that no subscript, or only ALL ones, picks an element of
	 */
	public List<Integer> allLevels()
	{
		// Returns positions in symbols whose list holds only null or ALL entries, which includes
		// an empty list such as an array with no subscripts.
		List<Integer> ret = new ArrayList<Integer>();
		for( int i=0; i<indices.size(); i++ )
			if( indices.get(i) != null && indices.get(i).stream().allMatch( e -> e == null || e.attr.getMisc("ALL") != null ) )
				ret.add( i );
		return ret;
	}

	/**
	 * Returns true if the reference has an index with an ALL
	 */
	public boolean hasAll()
	{
		if( indices != null )
		{
			for( int i=0; i<indices.size(); i++ )
			{
				if( indices.get(i) != null )
				{
					List<ExprResult> indexlist = indices.get(i);
					// True as soon as an array has fewer subscripts than dimensions or an ALL
					// subscript, so both A and A(*) count.
					for( int j=0; j<symbols.get(i).getAttributes().getDimensions(); j++ )
						if(	j >= indexlist.size()
							|| indexlist.get(j)!=null && indexlist.get(j).attr.getMisc("ALL") != null ) return true;
				}
			}
		}
		return false;
	}
}
