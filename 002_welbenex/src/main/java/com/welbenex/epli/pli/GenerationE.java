/*
 * Translates parsed SELECT, DELAY, ASSERT, STOP and EXIT statements, built-in function calls and
 * pseudovariable references into Java source text, which it emits through generate(). Every method
 * visits its subexpressions only after setting the inherited targetType field, which steers how
 * each expression is typed and converted, and then resets or restores that field. Built-in and
 * pseudovariable calls follow one path: look up a descriptor Symbol, check the argument count
 * against its children, and visit each argument against its formal's attributes. For built-ins
 * with a generic return type they also work out the result precision, then pass the argument texts
 * to Builtin.Idiom and return a Reference holding the descriptor and the resulting ExprResult.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.Reference;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Code-generation layer above GenerationD that shares its targetType, doBlock and
 * insideIfThenElseBlock state.
 */
public class GenerationE extends GenerationD {

   /**
    * Emits one of three shapes. With an Integer, Short or Byte selection value whose WHEN values
    * are all constants it emits a Java switch. With any other selection value it emits an
    * if/else-if chain comparing a temporary. With no selection value each WHEN is a Boolean test.
    * With no OTHERWISE, every shape raises the ERROR condition with NOOTHERWISE when no WHEN
    * matches.
    */
   @Override
   public Object visitSelectStatement(PLI.SelectStatementContext ctx) {
      visit(ctx.semi().get(0));
      visit(ctx.labelPrefixes());
      
      ExprResult selExpr;
      String selVar;
      boolean useSelect;
      if (ctx.selexpr !=null) {
         selExpr = (ExprResult)visit(ctx.selexpr);
         if (selExpr == null) {
            return null;
         }
         
         String selExprVal = selExpr.value.toString();
         // Appends .ref() only when the text doesn't already end with it, so the call is never
         // doubled.
         if (selExpr.attr.isWrappered() && !selExprVal.endsWith(".ref()")) {
            selExprVal += ".ref()";
         }
         // The temporary is a plain final local, so these addressing attributes no longer describe
         // it when comparisons are built against it.
         selExpr.attr.removeAttribute("BYADDR").removeAttribute("POINTER").removeAttribute("HANDLEPOINTER").removeAttribute("REDEFINED");
         // Bumping the shared counter keeps temporaries distinct; if doBlock was 2, this SELECT's
         // temporary is _sel3.
         doBlock++;
         selVar = "_sel"+doBlock;
         
         // The selection expression is evaluated once into the temporary, so each WHEN test reads
         // the temporary instead of evaluating the expression again.
         generate(
                 "%nfinal %1$s %2$s = %3$s;", 
                 selExpr.javaType, 
                 selVar, 
                 castTo(selExpr.javaType, selExprVal)
         );
         // A character value compares blank-padded, as IF does (EPLI.compareTo), not by a switch's exact match.
         useSelect = "Integer".equals(selExpr.javaType) || "Short".equals(selExpr.javaType) || "Byte".equals(selExpr.javaType);
         // WHEN values are visited as primitives of the select type so that constants print as
         // switch case labels; character ones keep their own length.
         targetType = useSelect ? new Attributes(selExpr.attr).removeAttribute("INITIAL").setPrimitive() : null;
      } else {
         selExpr = null;
         selVar = null;
         useSelect = false;
         // With no selection value each WHEN expression is visited as BIT(1) Boolean, so it can be
         // used directly as a condition.
         targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
      }
      
      // Entry i holds the values of the i-th WHEN and pairs with ctx.statement(i).
      List[] whenExprList = new List[ctx.expressionList().size()];
      for (int i = 0; i < whenExprList.length; i++) {
         whenExprList[i] = (List)visit(ctx.expressionList(i));
         if (useSelect) {
            for (Object explst: whenExprList[i]) {
               if (explst instanceof ExprResult) {
                  ExprResult oneCaseExprResult = (ExprResult)explst;
                  // A single non-constant value anywhere forces the if/else form for the whole
                  // SELECT.
                  if (!oneCaseExprResult.isConstant()) {
                     // case is a variable so must use IF/THEN/ELSE block
                     useSelect = false;
                     // WHEN lists 0..i were visited as primitive case labels, so they are visited
                     // again without the primitive flag. Lists after i are visited later in the
                     // outer loop with the updated targetType.
                     targetType.clearPrimitive();
                     for (int j = 0; j <= i; j++) {
                        whenExprList[j] = (List)visit(ctx.expressionList(j));
                     }
                     break;
                  }
               }
            }
         }
      }
      // Cleared so the WHEN and OTHERWISE bodies visited below are not converted toward the
      // selection type.
      targetType = null;
      
      if (useSelect) {
         // All constants of one WHEN become stacked case labels that fall through to the same
         // body; for example WHEN(1,2) yields case 1: and case 2:.
         generate("%nswitch (%1$s) {", selVar);
         for (int i = 0; i < whenExprList.length; i++) {
            for (Object explst: whenExprList[i]) {
               if (explst instanceof ExprResult) {
                  ExprResult oneCaseExprResult = (ExprResult)explst;
                  generate("%ncase %1$s:", oneCaseExprResult.value);
               }
            }
            ErrorHandler.GenerateListing(ctx.statement(i).getStop());
            // Marks that generation is inside a conditional body while the WHEN statement is
            // visited; it is popped straight after.
            insideIfThenElseBlock.push(Boolean.TRUE);
            visit(ctx.statement(i));
            insideIfThenElseBlock.pop();
            // Java rejects a statement that can't be reached, so break is added only when the body
            // doesn't already end in an unconditional branch.
            if (!BranchTargetBuffer.ContainsUnconditionalBranch(ctx.statement(i))) {
               generate("%nbreak;");
            }
         }
         
         // default is always emitted, so an unmatched value either runs OTHERWISE or raises the
         // condition.
         generate("%ndefault:");
         if (ctx.OTHERWISE() != null) {
            ErrorHandler.GenerateListing(ctx.OTHERWISE());
            insideIfThenElseBlock.push(Boolean.TRUE);
            visit(ctx.othstatement);
            insideIfThenElseBlock.pop();
         } else {
            generate(
                    "%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s);", 
                    "ERROR", 
                    "NOOTHERWISE"
            );
         }
         generate("%n}");
         
      } else if (selVar != null) {
         // Pointing the selection result at the temporary makes comparedTo build each test against
         // _selN rather than against the original expression.
         selExpr.value = selVar;
         // The first WHEN opens with if and later ones with else if; three WHENs give if, else if,
         // else if, then the closing else.
         String IForELSEIF = "%nif (%1$s) {";
         for (int i = 0; i < whenExprList.length; i++) {
            StringBuilder combinedWhenExprs = new StringBuilder();
            for (Object explst: whenExprList[i]) {
               if (explst instanceof ExprResult) {
                  ExprResult oneCaseExprResult = (ExprResult)explst;
                  if (combinedWhenExprs.length() > 0) {
                     combinedWhenExprs.append(" || ");
                  }
                  // Values of one WHEN are OR'ed together; WHEN(A,B) becomes the comparison with
                  // A, then " || ", then the comparison with B.
                  combinedWhenExprs.append(selExpr.comparedTo(oneCaseExprResult, " == ", ctx.getStart()).value);
               }
            }
            generate(IForELSEIF, combinedWhenExprs);
            ErrorHandler.GenerateListing(ctx.statement(i).getStop());
            insideIfThenElseBlock.push(Boolean.TRUE);
            visit(ctx.statement(i));
            insideIfThenElseBlock.pop();
            IForELSEIF = "%n} else if (%1$s) {";
         }
         
         generate("%n} else {");
         if (ctx.OTHERWISE() != null) {
            ErrorHandler.GenerateListing(ctx.OTHERWISE());
            insideIfThenElseBlock.push(Boolean.TRUE);
            visit(ctx.othstatement);
            insideIfThenElseBlock.pop();
         } else {
            generate(
                    "%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s);", 
                    "ERROR", 
                    "NOOTHERWISE"
            );
         }
         generate("%n}");
         
      } else {
         // Each WHEN value is converted to Boolean and OR'ed. Unlike the other two shapes, this
         // branch does not push insideIfThenElseBlock around the bodies.
         String IForELSEIF = "%nif (%1$s) {";
         for (int i = 0; i < whenExprList.length; i++) {
            StringBuilder combinedWhenExprs = new StringBuilder();
            for (Object explst: whenExprList[i]) {
               if (explst instanceof ExprResult) {
                  ExprResult oneCaseExprResult = (ExprResult)explst;
                  if (combinedWhenExprs.length() > 0) {
                     combinedWhenExprs.append(" || ");
                  }
                  combinedWhenExprs.append(convertObjFromTo(
                          oneCaseExprResult.value, 
                          oneCaseExprResult.javaType,
                          "Boolean"
                       ));
               }
            }
            generate(IForELSEIF, combinedWhenExprs);
            ErrorHandler.GenerateListing(ctx.statement(i).getStop());
            visit(ctx.statement(i));
            IForELSEIF = "%n} else if (%1$s) {";
         }
         
         generate("%n} else {");
         if (ctx.OTHERWISE() != null) {
            ErrorHandler.GenerateListing(ctx.OTHERWISE());
            visit(ctx.othstatement);
         } else {
            generate(
                    "%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s);", 
                    "ERROR", 
                    "NOOTHERWISE"
            );
         }
         generate("%n}");
      }
      
      return null;
   }
   
   /**
    * Returns one visit result per expression, in source order; an entry is null when its visit
    * returns null, which the SELECT loops skip through their instanceof test.
    */
   @Override
   public Object visitExpressionList(PLI.ExpressionListContext ctx) {
      LinkedList<ExprResult> ret = new LinkedList<ExprResult>();
      for (ParserRuleContext expctx: ctx.expression()) {
         ret.add((ExprResult)visit(expctx));
      }
      return ret;
   }

   /**
    * Handles call syntax in three ways. A name bound to a user function becomes a call, a name
    * bound to another user symbol becomes a subscripted reference, and anything else resolves to a
    * built-in descriptor. A built-in call is checked for argument count and its generic return
    * attributes are computed, then its argument texts go to Builtin.Idiom.
    */
   @Override
   public Object visitBuiltinFunction(PLI.BuiltinFunctionContext ctx) {
      String fcnName = ctx.children.get(0).getText();
      Symbol sym = Symbol.Lookup(fcnName);
      // A name that resolves to a non-builtin symbol was parsed as a built-in only because the
      // syntax is the same.
      if (sym != null && !sym.getAttributes().isBuiltin()) {
         Reference ref = new Reference(this);
         ref.add(sym);
         if (sym.getAttributes().isFunction()) {
            // Treat user-defined function as if it were built-in
            Iterator<Symbol> iter = sym.getChildren().iterator();
            Attributes saveTargetType = targetType;
            
            // Each argument is visited against the next parameter's attributes. Once the
            // parameters run out, later arguments keep the last parameter's target.
            for (int i = 0; i < ctx.expression().size(); i++) {
               if (iter.hasNext()) {
                  targetType = iter.next().getAttributes();
               }
               ref.add((ExprResult)visit(ctx.expression(i)));
            }
            targetType = saveTargetType;
            return ref;
         } else {
            // Treat user-defined subscripted reference as if it were built-in
            // Ensure the subscripts are FIXED BIN(15)
            Attributes saveTargetType = targetType;
            // Subscripts are visited as FIXED BIN(15) with Java type Integer so each index
            // converts to an int value.
            targetType = new Attributes()
                    .addAttribute("FIXED")
                    .addAttribute("BIN")
                    .addAttribute("PRECISION(15)")
                    .setJavaType("Integer")
            ;
            for (int i = 0; i < ctx.expression().size(); i++) {
               ref.add((ExprResult)visit(ctx.expression(i)));
            }
            targetType = saveTargetType;
            return ref;
         }
      }
      
      Symbol builtinSym = Builtin.Lookup(fcnName);
      if (builtinSym == null) {
         // An unknown built-in name is reported as error 317 at severity 8, and null is returned.
         ErrorHandler.Error(8, ctx.getStart(), 317, fcnName);
         return null;
      }
      
      // Perform basic sanity check on the number and types of parms
      int numFormalParms = builtinSym.getChildren()==null ? 0 : builtinSym.getChildren().size();
      if (builtinSym.getAttributes().hasMisc("FIRSTARGISRETURNTYPE")) {
         numFormalParms -= 1;
      }
      int numActualParms = ctx.expression().size();
      Attributes builtinReturnAttrs = builtinSym.getAttributes().getReturns();
      // A generic return type is set per call, so a new Symbol and new return Attributes are made
      // here for this call to change.
      if (builtinReturnAttrs.isGeneric()) {
         builtinSym = new Symbol(builtinSym);
         builtinReturnAttrs = new Attributes(builtinReturnAttrs);
         builtinSym.getAttributes().setReturns(builtinReturnAttrs);
      }
      // Fewer arguments are allowed only when every missing formal is optional; otherwise error
      // 330 at severity 8 is reported and null is returned.
      if (numActualParms < numFormalParms) {
         // too few built-in function parms
         // check they are all optional
         for (int i = numActualParms; i < numFormalParms; i++) {
            if (!builtinSym.getChildren().get(i).getAttributes().isOptional()) {
               ErrorHandler.Error(8, ctx.getStart(), 330, fcnName);
               return null;
            }
         }
      } else if (numActualParms > numFormalParms) {
         // too many built-in function parms
         if (!builtinSym.getChildren().get(numFormalParms-1).getAttributes().isOrMore()) {
            // Without an or-more last formal, the extra arguments are reported at severity 4 and
            // dropped by capping the count.
            ErrorHandler.Error(4, ctx.getStart(), 330, fcnName);
            numActualParms = numFormalParms;
         }
      }
      Attributes saveTargetType = targetType;
      boolean firstArgIsReturnObject = builtinSym.getAttributes().getMisc("FIRSTARGISRETURNTYPE") != null;
      // The return attributes must be computed when they are generic or when a return-type object
      // has to be passed as argument 0.
      boolean needReturnType = builtinReturnAttrs.isGeneric() || firstArgIsReturnObject;
      int firstArgSize = 0;
      // Slot 0 is reserved for the return-type object when needed; two arguments with that flag
      // give an array of three.
      Object[] fcnArgs = new Object[numActualParms + (firstArgIsReturnObject ? 1 : 0)];
      String returnTypeRequested = null;
      // Pbin and Pdec hold the widest binary and decimal float precisions, Qbin and Qdec the
      // largest scales, and PmQbin and PmQdec the largest integer-digit counts (p-q). N caps the
      // precision.
      int Pdec = 0;
      int Pbin = 0;
      int Qdec = 0;
      int Qbin = 0;
      int PmQdec = 0;
      int PmQbin = 0;
      int N = 256;      // From D.2
      for (int i = 0; i < numActualParms; i++) {
         // Check the types of each and viz. generic, calc return type
         
         Attributes formalParmAttr;
         // Arguments beyond the formals reuse the last formal, which the count check above only
         // allows when it is or-more.
         if (i < numFormalParms) {
            formalParmAttr = builtinSym.getChildren().get(i).getAttributes();
         } else if (builtinSym.getChildren().get(numFormalParms-1).getAttributes().isOrMore()) {
            formalParmAttr = builtinSym.getChildren().get(numFormalParms-1).getAttributes();
         } else {
            EPLI.Assert(false, "too many parms to built-in function");
            return null;
         }
         // A generic formal is visited with no target, so the argument keeps its own type and can
         // set the generic result.
         if (formalParmAttr.isGeneric()) {
            targetType = null;
         } else {
            // restrict parm conversion, do not coerce pointer, etc. where not wanted
            targetType = formalParmAttr;
         }
         Object expreval = visit(ctx.expression(i));
         if (expreval != null && expreval instanceof ExprResult) {
            ExprResult actualParmER = (ExprResult)expreval;
            Symbol actualParmSym = actualParmER.symbol;
            Attributes actualParmAttr = actualParmER.attr;
            // A function-valued argument contributes the attributes of what it returns.
            if (actualParmAttr.isFunction()) {
               actualParmAttr = actualParmAttr.getReturns();
            }
            // The first argument's digit count is passed on to the idiom. For a generic return,
            // that argument's Java type and attributes become the initial result.
            if (i == 0) {
               firstArgSize = actualParmAttr.getDigits();
               if (builtinReturnAttrs.isGeneric()) {
                  returnTypeRequested = actualParmAttr.getJavaType();
                  builtinReturnAttrs = actualParmAttr.isArray() ? actualParmAttr : actualParmAttr.baseAttributes();
               }
            } else if (i == 1 && builtinSym.getName().matches("(?i)MOD|REM") && "java.math.BigDecimal".equals(actualParmAttr.getJavaType())
                  && returnTypeRequested != null && returnTypeRequested.matches("Integer|Long|Short|Byte|java.math.BigInteger")) {
               // MOD and REM of a whole binary number by a decimal are decimal (the runtime's too): MOD(-7,2.5) is 0.5.
               returnTypeRequested = actualParmAttr.getJavaType();
               builtinReturnAttrs = actualParmAttr.baseAttributes();
            }
            // An array formal given a non-array member climbs to the nearest array ancestor,
            // stopping at level 1, and passes that ancestor's name instead.
            if (formalParmAttr.isArray() && !actualParmAttr.isArray() && actualParmSym != null) {
               while (!actualParmAttr.isArray() && actualParmSym.getLevel() > 1) {
                  actualParmSym = actualParmSym.getParent();
                  actualParmAttr = actualParmSym.getAttributes();
               }
               EPLI.Assert(actualParmAttr.isArray(), "builtin function parm must be an array");
               actualParmER.value = actualParmSym.referencedName();
            }
            fcnArgs[i+(firstArgIsReturnObject?1:0)] = convertObjFromTo(
                    actualParmER.value,
                    actualParmAttr.getJavaType(),
                    actualParmAttr.getJavaType()
            );
            // Only coded-arithmetic formals with no declared digits feed the precision
            // calculation; a formal with fixed digits doesn't widen the result.
            if (needReturnType && formalParmAttr.isCodedArithmetic() && formalParmAttr.getDigits() == 0x0) {
               if (actualParmAttr.isFixed()) {
                  if (actualParmAttr.isBinary()) {
                     /*
                        From last paragraph of section 6.1.7.3 on page 25:
                        fixed-binary numbers with precision (p,q) can be interpreted as fixed-binary numbers
                        with precision (p',q') using the method described in 6.1.7.4 so long as p' ≥ p + (q '-q)
                        and q' ≥ q.
                      */
                     if (actualParmAttr.getDigits()-actualParmAttr.getScaling() > PmQbin) {
                        PmQbin = actualParmAttr.getDigits()-actualParmAttr.getScaling();
                     }
                     if (actualParmAttr.getScaling() > Qbin) {
                        Qbin = actualParmAttr.getScaling();
                     }
                  } else {
                     /*
                        From last paragraph of section 6.1.7.2 on page 24:
                        decimal fixed-point numbers with precision (p,q) can be interpreted as decimal fixed numbers with
                        precision (p',q') using the method described in 6.1.7.4 if p' ≥ p + (q'-q) and so long as q' ≥q.
                     */
                     if (actualParmAttr.getDigits()-actualParmAttr.getScaling() > PmQdec) {
                        PmQdec = actualParmAttr.getDigits()-actualParmAttr.getScaling();
                     }
                     if (actualParmAttr.getScaling() > Qdec) {
                        Qdec = actualParmAttr.getScaling();
                     }
                  }
               } else if (actualParmAttr.isFloat()) {
                  if (actualParmAttr.isBinary()) {
                     if (actualParmAttr.getDigits() > Pbin) {
                        Pbin = actualParmAttr.getDigits();
                     }
                  } else {
                     if (actualParmAttr.getDigits() > Pdec) {
                        Pdec = actualParmAttr.getDigits();
                     }
                     if (actualParmAttr.getScaling() > Qdec) {
                        Qdec = actualParmAttr.getScaling();
                     }
                  }
               } else if (actualParmAttr.isPicture()) {
                  // if a picture is a parm then the result is not one of the arithmetic types
                  needReturnType = false;
                  Qdec = 0;
                  Pdec = 0;
                  Pbin = 0;
               } else {
                  EPLI.Assert(false, "builtin return type conversion not found");
               }
            }
         }
      }
      
      // Cases are tried in order: any binary fixed, then decimal fixed, then decimal float, then
      // binary float, each branch building the return attributes and, if needed, a zero value of
      // the matching Java type.
      if (needReturnType) {
         // calculate the return type for generic functions
         // appendix D.2 is used to determine the widest type and precision
         if (PmQbin > 0) {
            // With arguments FIXED BIN(15) and FIXED BIN(31,4), PmQbin=27 and Qbin=4, so Pbin=31
            // and the result is FIXED BIN(31,4).
            if ((PmQbin + Qbin) < N) {
               Pbin = PmQbin + Qbin;
            } else {
               // decimal digits corresponding to N binary digits
               Pbin = (int)Math.ceil(N / 3.32);
            }
            if (PmQdec == 0) {
               builtinReturnAttrs = new Attributes()
                  .addAttribute("FIXED")
                  .addAttribute("BIN")
                  .addAttribute("PREC("+Pbin+","+Qbin+")")
               ;
               if (firstArgIsReturnObject) { 
                  if (Qbin > 0) {
                     returnTypeRequested = "new FixedBin(0, "+Pbin+","+Qbin+")";
                  } else {
                     // For a whole result the zero's type follows Pbin: FIXED BIN(15) and FIXED
                     // BIN(31) give Pbin=31, which falls in the 16-31 band, so the zero is an
                     // Integer.
                     if (Pbin > 63) {
                        returnTypeRequested = "java.math.BigInteger.ZERO";
                     } else if (Pbin > 31) {
                        returnTypeRequested = "Long.valueOf((long) 0)";
                     } else if (Pbin > 15) {
                        returnTypeRequested = "Integer.valueOf((int) 0)";
                     } else if (Pbin > 7) {
                        returnTypeRequested = "Short.valueOf((short) 0)";
                     } else {
                        returnTypeRequested = "Byte.valueOf((byte) 0)";
                     }
                  }
               }
            } else {
               // Mixed binary and decimal fixed becomes decimal. With PmQdec=5, PmQbin=31 and
               // Qdec=2, ceil(31/3.32)=10, max(5,10)+2=12, so the result is FIXED DEC(12,2). Qbin
               // does not enter the sum.
               Pdec = Math.min(N, Math.max(PmQdec, (int)Math.ceil(PmQbin / 3.32)) + Qdec);
               builtinReturnAttrs = new Attributes()
                  .addAttribute("FIXED")
                  .addAttribute("DEC")
                  .addAttribute("PREC("+Pdec+","+Qdec+")")
               ;
               if (firstArgIsReturnObject) {
                  // Zero with the result's precision and scale, so the idiom can take its type
                  // from this object.
                  returnTypeRequested = 
                           "new java.math.BigDecimal(0, "
                         + "new java.math.MathContext("
                         + Pdec
                         + ", "
                         + "java.math.RoundingMode.DOWN"
                         + ")"
                         + ")"
                         + ".setScale(" + Qdec + ", " + "java.math.RoundingMode.DOWN" + ")"
                  ;
               }
            }
         } else if (PmQdec > 0) {
            // With DEC(7,2) and DEC(5,0), PmQdec=5 and Qdec=2, so Pdec=7 and the result is FIXED
            // DEC(7,2).
            if ((PmQdec + Qdec) < N) {
               Pdec = PmQdec + Qdec;
            } else {
               Pdec = N;
            }
            if (PmQbin == 0) {
               builtinReturnAttrs = new Attributes()
                  .addAttribute("FIXED")
                  .addAttribute("DEC")
                  .addAttribute("PREC("+Pdec+","+Qdec+")")
               ;
               if (firstArgIsReturnObject) {
                  returnTypeRequested = 
                           "new java.math.BigDecimal(0, "
                         + "new java.math.MathContext("
                         + Pdec
                         + ", "
                         + "java.math.RoundingMode.DOWN"
                         + ")"
                         + ")"
                         + ".setScale(" + Qdec + ", " + "java.math.RoundingMode.DOWN" + ")"
                  ;
               }
            } else if (Pdec > 0) {
               builtinReturnAttrs = new Attributes()
                  .addAttribute("FIXED")
                  .addAttribute("DEC")
                  .addAttribute("PREC("+Pdec+","+Qdec+")")
               ;
               if (firstArgIsReturnObject) {
                  returnTypeRequested = 
                           "new java.math.BigDecimal(0, "
                         + "new java.math.MathContext("
                         + Pdec
                         + ", "
                         + "java.math.RoundingMode.DOWN"
                         + ")"
                         + ")"
                         + ".setScale(" + Qdec + ", " + "java.math.RoundingMode.DOWN" + ")"
                  ;
               }
            }
        } else if (Pdec > 0) {
            builtinReturnAttrs = new Attributes()
               .addAttribute("FLOAT")
               .addAttribute("DEC")
               .addAttribute("PREC("+Pdec+","+Qdec+")")
			         ;
			         if (firstArgIsReturnObject) {
            builtinReturnAttrs.calculateStorage();
				           returnTypeRequested = builtinReturnAttrs.getJavaType() + ".valueOf((" + builtinReturnAttrs.getJavaType().toLowerCase() + ") 0.0)";
			         }            
         } else if (Pbin > 64) {
            builtinReturnAttrs = new Attributes()
               .addAttribute("FLOAT")
               .addAttribute("BIN")
               .addAttribute("PREC("+Pbin+")")
            ;
            if (firstArgIsReturnObject) {
               returnTypeRequested = 
                        "new java.math.BigDecimal(0, "
                      + "new java.math.MathContext("
                      + Pdec
                      + ", "
                      + "java.math.RoundingMode.DOWN"
                      + ")"
                      + ")"
                      + ".setScale(" + Qdec + ", " + "java.math.RoundingMode.DOWN" + ")"
               ;
            }
         } else if (Pbin > 32) {
            builtinReturnAttrs = new Attributes()
               .addAttribute("FLOAT")
               .addAttribute("BIN")
               .addAttribute("PREC("+Pbin+")")
            ;
            if (firstArgIsReturnObject) {
               returnTypeRequested = "Double.valueOf((double) 0.0)";
            }
         } else if (Pbin > 0) {
            builtinReturnAttrs = new Attributes()
               .addAttribute("FLOAT")
               .addAttribute("BIN")
               .addAttribute("PREC("+Pbin+")")
            ;
            if (firstArgIsReturnObject) {
               returnTypeRequested = "Float.valueOf((float) 0.0)";
            }
         }
         // Attributes built above by addAttribute have no Java type until calculateStorage derives
         // it.
         if (builtinReturnAttrs.getJavaType() == null) {
            builtinReturnAttrs.calculateStorage();
         }
         builtinSym.getAttributes().setReturns(builtinReturnAttrs);
         builtinSym.getAttributes().setJavaType(builtinReturnAttrs.getJavaType());
         if (firstArgIsReturnObject) {
            // The zero text must name the result's Java type; Integer passes for
            // "Integer.valueOf((int) 0)".
            EPLI.Assert(returnTypeRequested.contains(builtinReturnAttrs.getJavaType()), "unexpected type mismatch");
         }
      } else {
         // Coded arithmetic is no longer possible
         returnTypeRequested = "";
      }
      
      // Each missing optional formal gets its first INITIAL value, or "null" without one, and the
      // array grows one slot per formal. For example, one argument against three formals grows the
      // array from 1 to 3 slots.
      for (int i = numActualParms; i < numFormalParms; i++) {
         // Append missing optional parms
         Attributes attr = builtinSym.getChildren().get(i).getAttributes();
         if (attr.isOptional()) {
            String value;
            if (attr.isInitial()) {
               value = attr.getInitial(0);
            } else {
               value = "null";
            }
            Object[] newFcnArgs = new Object[fcnArgs.length+1];
            System.arraycopy(fcnArgs, 0, newFcnArgs, 0, fcnArgs.length);
            fcnArgs = newFcnArgs;
            fcnArgs[i+(firstArgIsReturnObject?1:0)] = value;
         }
      }
      if (firstArgIsReturnObject) {
         fcnArgs[0] = returnTypeRequested;
      }
      
      // Restored before Idiom so the idiom sees the caller's target, not the last formal's.
      targetType = saveTargetType;
      
      // The Reference holds the descriptor followed by the generated call text typed with the
      // computed return attributes.
      Reference ref = new Reference(this);
      ref.add(builtinSym);
      ref.add(new ExprResult(
              this, 
              Builtin.Idiom(builtinSym, fcnArgs, builtinReturnAttrs.getJavaType(), firstArgSize, targetType),
              builtinReturnAttrs.getJavaType(),
              builtinReturnAttrs
      ));
      return ref;
   }

   /**
    * Resolves a pseudovariable through a descriptor named "PV" plus its name and returns null,
    * with no error, if there is none. The arguments are then handled as in a built-in call, but
    * without the generic precision calculation.
    */
   @Override
   public Object visitPseudoVariable(PLI.PseudoVariableContext ctx) {
      String pvName = ctx.children.get(0).getText();
      Symbol pvSym = Builtin.Lookup("PV"+pvName);
      if (pvSym == null) {
         return null;
      }
      
      // Perform basic sanity check on the number and types of parms
      int numFormalParms = pvSym.getChildren()==null ? 0 : pvSym.getChildren().size();
      int numActualParms = ctx.expression().size();
      if (numActualParms < numFormalParms) {
         // too few built-in function parms
         // check they are all optional
         for (int i = numActualParms; i < numFormalParms; i++) {
            if (pvSym.getChildren().get(i).getAttributes().isOptional()) {
               continue;
            } else {
               ErrorHandler.Error(8, ctx.getStart(), 330, pvName);
               return null;
            }
         }
      } else if (numActualParms > numFormalParms) {
         // too many built-in function parms
         if (!pvSym.getChildren().get(numFormalParms-1).getAttributes().isOrMore()) {
            ErrorHandler.Error(4, ctx.getStart(), 330, pvName);
            numActualParms = numFormalParms;
         }
      }
      
      Attributes saveTargetType = targetType;
      String argAndReturnType = null;
      int firstArgSize = 0;
      Object fcnArgs[] = new Object[numActualParms];
      // Numbered alternates such as PVX1, PVX2 for a name X are tried for each argument. When one
      // is found, the argument is first visited with no target, and the first alternate whose i-th
      // formal attributes are contained in the argument's attributes replaces pvSym for the rest
      // of the call.
      for (int i = 0; i < numActualParms; i++) {
         // PV functions can be parameter dependant in the return
         // type so perform a manual a polymorphic search
         int alt = 1;
         Symbol pvSymAlt = Builtin.Lookup("PV"+pvName+(alt++), false);
         if (pvSymAlt != null) {
            targetType = null;
            ExprResult argExprResult = (ExprResult)visit(ctx.expression(i));
            while (pvSymAlt != null) {
               if (argExprResult.attr.contains(pvSymAlt.getChildren().get(i).getAttributes())) {
                  // e.g this matches on a parameter input type
                  pvSym = pvSymAlt;
                  break;
               }
               pvSymAlt = Builtin.Lookup("PV"+pvName+(alt++), false);
            }
         }
         
         // Arguments beyond the formals reuse the last formal's attributes, which only happens
         // when the count check above allowed or-more.
         if (i < numFormalParms) {
            targetType = pvSym.getChildren().get(i).getAttributes();
         } else {
            targetType = pvSym.getChildren().get(numFormalParms-1).getAttributes();
         }
         ExprResult argExprResult = (ExprResult)visit(ctx.expression(i));
         // The first argument sets the type given to the idiom. A generic return with a generic
         // formal takes the argument's type and symbol size, a generic return with a concrete
         // formal takes the formal's type, and otherwise the argument's javaType is used.
         if (i == 0) {
            if (pvSym.getAttributes().getReturns().isGeneric()) {
               if (targetType.isGeneric()) {
                  argAndReturnType = argExprResult.attr.getJavaType();
                  if (argExprResult.symbol != null) {
                     firstArgSize = argExprResult.symbol.getSize();
                  }
               } else {
                  argAndReturnType = targetType.getJavaType();
               }
            } else {
               argAndReturnType = argExprResult.javaType;
               if (argExprResult.symbol != null) {
                  firstArgSize = argExprResult.symbol.getSize();
               }
            }
            // When no Java type was found, the argument symbol's class name is used instead.
            if ((argAndReturnType == null || argAndReturnType.isEmpty())
                    &&
                argExprResult.symbol != null) {
               argAndReturnType = argExprResult.symbol.className();
            }
         }
         if (targetType != null && argExprResult != null && argExprResult.javaType != null) {
            fcnArgs[i] = convertObjFromTo(
                    argExprResult.value,
                    argExprResult.javaType,
                    targetType.getJavaType()
                 );
         } else if (targetType.isControlled()) {
            // For a CONTROLLED formal, the text before ".peek()" is passed; when the marker is
            // absent or starts the text, error 238 is reported and the slot stays null.
            int posn = argExprResult.value.toString().indexOf(".peek()");
            if (posn > 0) {
               fcnArgs[i] = argExprResult.value.toString().substring(0, posn);
            } else {
               ErrorHandler.Error(8, ctx.getStart(), 238, "CONTROLLED");
            }
         } else if (targetType.isArray()) {
            fcnArgs[i] = argExprResult.value.toString();
         }
      }
      
      // Only missing optional formals that also have an INITIAL value are filled; an optional
      // formal without one gets no slot, unlike the built-in path which passes "null".
      for (int i = numActualParms; i < numFormalParms; i++) {
         // Append missing optional parms
         Attributes attr = pvSym.getChildren().get(i).getAttributes();
         if (attr.isOptional() && attr.isInitial()) {
            Object[] newFcnArgs = new Object[fcnArgs.length+1];
            System.arraycopy(fcnArgs, 0, newFcnArgs, 0, fcnArgs.length);
            fcnArgs = newFcnArgs;
            fcnArgs[i] = attr.getInitial(0);
         }
      }
      
      targetType = saveTargetType;
      
      Reference ref = new Reference(this);
      ref.add(pvSym);
      // The result's Java type comes from the descriptor's attributes, while argAndReturnType is
      // passed only to the idiom.
      ref.add(new ExprResult(
              this, 
              Builtin.Idiom(pvSym, fcnArgs, argAndReturnType, firstArgSize, targetType),
              pvSym.getAttributes().getJavaType(),
              new Attributes(pvSym.getAttributes())
      ));
      return ref;
   }
   
   /**
    * Visits the delay as FIXED BIN(31) and passes it to Thread.sleep, which takes milliseconds. An
    * interrupt during the sleep ends it and sets the thread's interrupt flag again. Nothing is
    * emitted when the expression fails to visit.
    */
   @Override
   public Object visitDelayStatement(PLI.DelayStatementContext ctx) {
      visit(ctx.semi());
      visit(ctx.labelPrefixes());
      targetType = FIXEDBIN31;
      ExprResult er = (ExprResult)visit(ctx.expression());
      targetType = null;
      if (er != null) {
         generate("%ntry {%nThread.sleep(%1$s);%n} catch(InterruptedException e) {%nThread.currentThread().interrupt();%n}", er.value.toString());
      }
      return null;
   }
   
   /**
    * Emits Java assert statements, which are checked only when the JVM runs with assertions
    * enabled. UNREACHABLE gives assert false, and otherwise the test is visited as BIT(1) Boolean.
    */
   @Override
   public Object visitAssertStatement(PLI.AssertStatementContext ctx) {
      visit(ctx.semi());
      visit(ctx.labelPrefixes());
      if (ctx.UNREACHABLE() != null) {
         generate("%nassert %1$s;", "false");
         return null;
      }
      
      ExprResult displayER;
      ExprResult testER;
      targetType = new Attributes().addAttribute("BIT").addAttribute("PRECISION(1)").setJavaType("Boolean");
      testER = (ExprResult)visit(ctx.test);
      targetType = CHARVAR;         // assume a string value
      // The test is negated unless TRUE is present, so the generated assert fails when the source
      // condition says it should.
      if (ctx.TEXT() == null) {
         if (ctx.TRUE() == null) {
            testER.value = "!"+testER.value.toString();
         }
         generate("%nassert %1$s;", testER.value.toString());
      } else {
         // The display text is visited as a character value and becomes the assert message. If it
         // yields no value, no assert is emitted at all.
         displayER = (ExprResult)maybeVisit(ctx.display);
         if (displayER != null && displayER.value != null) {
            if (ctx.TRUE() == null) {
               testER.value = "!"+testER.value.toString();
            }
            generate("%nassert %1$s : %2$s;", testER.value, displayER.value.toString());
         }
      }
      targetType = null;
      
      return null;
   }
   
   /**
    * Emits the same runtime exit call as EXIT does.
    */
   @Override
   public Object visitStopStatement(PLI.StopStatementContext ctx) {
      visit(ctx.semi());
      visit(ctx.labelPrefixes());
      
      generate("%nBuiltin.PLIEXIT();");
      
      return null;
   }
   
   /**
    * Emits the same runtime exit call as STOP does.
    */
   @Override
   public Object visitExitStatement(PLI.ExitStatementContext ctx) {
      visit(ctx.semi());
      visit(ctx.labelPrefixes());
      
      generate("%nBuiltin.PLIEXIT();");
      
      return null;
   }
   
}
