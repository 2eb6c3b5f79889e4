/*
 * Walks a PL/I parse tree as a visitor phase built on EPLIPhase1A, creating symbols for
 * procedures, entry names, parameters, BEGIN labels, declared names and ordinal members. It turns
 * attribute subtrees into Attributes objects, which combineAttributes merges in source order, and
 * renders constants as source-style strings for INITIAL text. Block visitors call enterBlock and
 * leaveBlock, and procedure and BEGIN blocks also bracket their bodies with Symbol.Enter and
 * Symbol.Leave. When GenerateSMAP is on they record scope lines. Three pieces of state tie the
 * visits together: CurrentLevel from a declare group, Associates collected from dimension bounds,
 * and nextOrdinalValue counted across DEFINE ORDINAL members.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.tokens.SourceToken;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.antlr.v4.runtime.ParserRuleContext;

public class EPLIPhase1B extends EPLIPhase1A {
    /**
     * Name passed to checkAndCorrect when a generic descriptor's attributes are checked in
     * visitGenericDescriptor. It is static, so every instance of this visitor reads the same
     * value.
     */
    private static String RecentDeclareSymbolName = null;
    /**
     * Level-number text of the declare group now being visited, or null when that group has no
     * level. visitDeclareGroup sets it before it visits its declareItem, and visitDeclareItem
     * passes it to createOrMergeSymbol.
     */
    private String CurrentLevel;
    /**
     * Symbols named in dimension bounds. visitAttributeBound adds to this list while an item's
     * attributes are visited, and visitDeclareItem moves the whole list onto the declared symbol
     * and then clears it, so each item starts with an empty list.
     */
    private List<Symbol> Associates = new LinkedList<Symbol>();

    // constructor
    public EPLIPhase1B() {
        super();
        CurrentLevel = null;
    }
    
    @Override 
    public Object visitLineDirective(PLI.LineDirectiveContext ctx) {
        // The directive's own line in the current file; both branches below measure from it.
        int curFileLineNo = ctx.getStart().getLine();
        int lineNo = curFileLineNo;
        String absoluteOrRelativeAjustment = ctx.lineNumber().getText();
        try {
            // Integer.parseInt accepts a leading '+' or '-', so "+3" gives 3 and "-2" gives -2. If
            // the text fails to parse, the assertion fires and lineNo stays at the directive's own
            // line.
            lineNo = Integer.parseInt(absoluteOrRelativeAjustment);
        } catch (NumberFormatException e) {
            EPLI.Assert(false);
        }
        String newFileName = null;
        if (ctx.dataset()!=null) {
            newFileName = ctx.dataset().getText();
        }
        // A signed number is a relative adjustment and is passed through as given. The
        // non-short-circuit '|' still reads only the first character in both tests.
        if ((absoluteOrRelativeAjustment.charAt(0)=='+') |
            (absoluteOrRelativeAjustment.charAt(0)=='-')) {
            ErrorHandler.SourceOverride(newFileName, lineNo);
        } else {
            // absolute line number references next directive
            ErrorHandler.SourceOverride(newFileName, lineNo-curFileLineNo-1);
        }
        return null;
    }

    @Override
    public Object visitCompilationUnit(PLI.CompilationUnitContext ctx) { 
        // The procedure is visited first, so the whole symbol table exists before the
        // whole-program passes below run.
        maybeVisit(ctx.noise());
        maybeVisit(ctx.procedure());
        // Resolves any references that are still undefined after every block has been visited,
        // before the checks that start from Symbol.Top.
        resolveUndefined();
        // Clears the current procedure so the checks below are not made relative to the last
        // procedure visited.
        Symbol.CurrentProc(null);
        checkAndCorrect(Symbol.Top());
        holdArguments();
        // Storage calculation starts from the root, passing null and 0, once all symbols have been
        // checked and corrected.
        calculateStorage(null, 0);
        // The phase's result is the compiler's return code, not a tree value.
        return EPLICompiler.GetRC();
    }
    
    @Override 
    public Object visitProcedure(PLI.ProcedureContext ctx) { 
        visit(ctx.procedureBlock());
        return null;
    }
    
    // Note: declare procedure entry defines Symbol starting new scope
    @Override 
    public Object visitProcedureBlock(PLI.ProcedureBlockContext ctx) { 
        // Resolves pending references while the enclosing block is still current, so they are
        // resolved in the scope where they were written.
        resolveUndefined();
        // The enclosing block number, read before enterBlock. It becomes the last field of this
        // block's scope record.
        int pscope = blockNumber;
        enterBlock(true);
        // Creates the entry symbols and enters the first one as the new scope. A null result means
        // an entry name clashed with a non-entry symbol, and the body is not visited.
        Symbol procSym = (Symbol)visit(ctx.declareProcedureEntry());
        if (procSym==null) return null;
        if (EPLICompiler.GenerateSMAP) {
            ErrorHandler.storeParserScope(ctx, blockNumber); 
            // With preprocessor tokens, the start and stop tokens are mapped back to the original
            // source, so the recorded lines and file id refer to the file the user wrote rather
            // than to the expanded text.
            if (EPLICompiler.hasPreProcTokens()) {
                SourceToken startToken = EPLICompiler.getOriginalToken(ctx.start);
                procSym.setTrueLine(startToken.getTokenLine());
                procSym.setFileId(startToken.getFileid());
                SourceToken endToken = EPLICompiler.getOriginalToken(ctx.stop);
                ErrorHandler.addScopeInfo(startToken.getFileid() +
                                          ":" +
                                          blockNumber +
                                          ":" +
                                          startToken.getTokenLine() +
                                          ":" +
                                          endToken.getTokenLine() +
                                          ":" +
                                          pscope);
            } else {
                procSym.setTrueLine(ctx.start.getLine());
                procSym.setFileId(EPLICompiler.fileID);
                ErrorHandler.addScopeInfo(EPLICompiler.fileID +
                        ":" +
                        blockNumber +
                        ":" +
                        ctx.start.getLine() +
                        ":" +
                        ctx.stop.getLine() +
                        ":" +
                        pscope);
            }
        }
        // Keeps the procedure's block context keyed by its symbol, so it can be found again from
        // the symbol.
        ProcContext.put(procSym, ctx); // hash the procedure's block context
        // A nested procedure without a qualifier gets "int" followed by the className of its
        // nearest enclosing procedure. The loop skips BEGIN and other non-procedure parents, and
        // it relies on some ancestor being a procedure.
        if ((procSym.getDepth()>1) && (procSym.getQualifier()==null)) {
            Symbol within = procSym.getParent();
            while(! within.getAttributes().isProcedure()) within = within.getParent();
            procSym.setQualifier("int"+within.className());
        }
        // The statement list may be absent (maybeVisit), but the END statement is always visited.
        maybeVisit(ctx.statementList());
        visit(ctx.endStatement());
        // propagate the procedure's BYVALUE/BYADDR option to its parameters
        if (procSym.getAttributes().isByAddr() || procSym.getAttributes().isByValue()) {
            for(Symbol aParm : procSym.getParameters()) {
                // BYVALUE is tested first. BYADDR is added only when that test fails, that is,
                // when the procedure is not BYVALUE or the parameter already has BYVALUE.
                if (procSym.getAttributes().isByValue() && !aParm.getAttributes().isByValue()) {
                    aParm.getAttributes().addAttribute("BYVALUE");
                } else if (procSym.getAttributes().isByAddr() && !aParm.getAttributes().isByAddr()) {
                    aParm.getAttributes().addAttribute("BYADDR");
                }
            }
        }
        // A second resolve pass runs while this block is still current, catching names used in its
        // body before the scope is left.
        resolveUndefined();
        holdNestedUses(ctx, procSym);
        // Resets the DEFAULT rules registered at this block depth, so they do not reach sibling
        // blocks.
        Attributes.resetDefaults(blockDepth);
        leaveBlock(true);
        // Matches the Symbol.Enter done in visitDeclareProcedureEntry.
        Symbol.Leave();
        return null; 
    }
    
    @Override 
    public Object visitBeginBlock(PLI.BeginBlockContext ctx) { 
        // Same block-entry sequence as a procedure, but enterBlock(false) marks it as a
        // non-procedure block.
        resolveUndefined();
        int pscope = blockNumber;
        enterBlock(false);
        
        if (EPLICompiler.GenerateSMAP) {
            ErrorHandler.storeParserScope(ctx, blockNumber); 
            if (EPLICompiler.hasPreProcTokens()) {
                SourceToken startToken = EPLICompiler.getOriginalToken(ctx.start);
                SourceToken endToken = EPLICompiler.getOriginalToken(ctx.stop);
                // The scope record uses the same fileId:block:startLine:endLine:parentBlock form
                // as for procedures.
                ErrorHandler.addScopeInfo(startToken.getFileid()+":"+
                                          blockNumber+
                                          ":"+
                                          startToken.getTokenLine()+
                                          ":"+
                                          endToken.getTokenLine()+
                                          ":"+
                                          pscope);                
            } else {
                ErrorHandler.addScopeInfo(EPLICompiler.fileID+":"+blockNumber+":"+ctx.start.getLine()+":"+ctx.stop.getLine()+":"+pscope);    
            } 
        }
        
        // The BEGIN's labels come back as symbols, or null when there are none. Each label is
        // marked BEGIN.
        List<Symbol> labelPrefixSyms = (List<Symbol>)visit(ctx.labelPrefixes());
        if (labelPrefixSyms==null) {
            labelPrefixSyms = new LinkedList<Symbol>();
        } else {
            for(Symbol aSym : labelPrefixSyms) {
                aSym.getAttributes().addAttribute("BEGIN"); 
            }
        }
        // A generated label "BEGIN_" plus the block's absolute location, at level "0", is put at
        // the head of the list. This gives every BEGIN block a scope symbol even when it has no
        // label, and that head symbol is the one entered.
        labelPrefixSyms.add(0, Symbol.createOrMergeSymbol("0", "BEGIN_"+absloc(ctx), new Attributes().addAttribute("LABEL").addAttribute("BEGIN"), loc(ctx), blockNumber, blockDepth, ctx.getStart()));
        Symbol.Enter(labelPrefixSyms.get(0));
        
        visit(ctx.statementList());
        // Names used in the body are resolved before the END is visited and the scope is left.
        resolveUndefined();
        visit(ctx.endStatement());
        leaveBlock(false);
        Attributes.resetDefaults(blockDepth);
        Symbol.Leave();
        return null; 
    }
    
    @Override 
    public Object visitDoBlock(PLI.DoBlockContext ctx) { 
        // Labels are visited before enterBlock, so they are handled with the enclosing block's
        // number and depth.
        visit(ctx.labelPrefixes());
        int pscope = blockNumber;
        // pscope is read before enterBlock for the same reason as in the other block visitors.
        enterBlock(false);
        
        if (EPLICompiler.GenerateSMAP) {
            ErrorHandler.storeParserScope(ctx, blockNumber);
            if (EPLICompiler.hasPreProcTokens()) {
                SourceToken startToken = EPLICompiler.getOriginalToken(ctx.start);
                SourceToken endToken = EPLICompiler.getOriginalToken(ctx.stop);
                ErrorHandler.addScopeInfo(startToken.getFileid()+":"+
                                          blockNumber+
                                          ":"+
                                          startToken.getTokenLine()+
                                          ":"+
                                          endToken.getTokenLine()+
                                          ":"+
                                          pscope);
            } else {
            ErrorHandler.addScopeInfo(EPLICompiler.fileID+":"+blockNumber+":"+ctx.start.getLine()+":"+ctx.stop.getLine()+":"+pscope);
            }           
        }

        // A DO group gets a block number and scope record, but, unlike procedure and BEGIN blocks,
        // no Symbol.Enter or Symbol.Leave, so it opens no symbol scope.
        visitChildren(ctx);
        leaveBlock(false);
        Attributes.resetDefaults(blockDepth);
        return null; 
    }
    
    /**
     * Visits each parse-rule context in the list and merges every Attributes it returns into one
     * new object, in list order. A null list gives empty Attributes, elements that are not
     * ParserRuleContext are ignored, null results are skipped, and any other result type trips the
     * assertion.
     */
    private Attributes combineAttributes(List<?> ctxlist) {
        Attributes attributes = new Attributes();
        if (ctxlist!=null) {
            for(Object atrctx : ctxlist) {
                if (atrctx instanceof ParserRuleContext) {
                    ParserRuleContext prctx = (ParserRuleContext)atrctx;
                    // Points error reporting at the attribute being visited, so messages raised
                    // inside it carry that token.
                    ErrorHandler.recentToken = prctx.getStart();
                    Object obj = visit(prctx);
                    if (obj==null) continue;
                    if (obj instanceof Attributes) {
                        Attributes attr2 = (Attributes)obj;
                        attributes.merge(attr2);
                    } else {
                        EPLI.Assert(false);
                    }
                }
            }
        }
        return attributes;
    }
    
    @Override
    public Object visitDefineStatement(PLI.DefineStatementContext ctx) { 
        if (ctx.ALIAS() != null) {
            // Alias attributes are merged first, and ALIAS is added on top before the alias symbol
            // is created at level "1".
            Attributes aliasAttributes = combineAttributes(ctx.aliasAttribute());
            aliasAttributes.addAttribute("ALIAS");
            visit(ctx.alias);
            Symbol.createOrMergeSymbol("1", ctx.alias.getText(), aliasAttributes, loc(ctx), blockNumber, blockDepth, ctx.alias.getStart());
        }
        if (ctx.ORDINAL() != null) {
            // The ordinal type itself is FIXED BIN STATIC, and its precision is added only after
            // every member has been counted.
            Attributes ordinalAttributes = new Attributes().
                                               addAttribute("ORDINAL").
                                               addAttribute("FIXED").
                                               addAttribute("BIN").
                                               addAttribute("STATIC");
            visit(ctx.ordinal);
            Symbol.createOrMergeSymbol("1", ctx.ordinal.getText(), ordinalAttributes, loc(ctx), blockNumber, blockDepth, ctx.ordinal.getStart());
            // The counter is restarted for each ORDINAL. Each visitOrdinalValue uses it and then
            // advances it, so after the loop it is one past the last member's value.
            nextOrdinalValue = 0L;
            for(ParserRuleContext ordvalctx : ctx.ordinalValue()) {
                visit(ordvalctx);
            }
            // set precision default
            if (nextOrdinalValue<=127)
                ordinalAttributes.addAttribute("PRECISION(7)");
            else if (nextOrdinalValue<=32767L)
                ordinalAttributes.addAttribute("PRECISION(15)");
            else if (nextOrdinalValue<=2147483647L)
                ordinalAttributes.addAttribute("PRECISION(31)");
            else
                ordinalAttributes.addAttribute("PRECISION(63)");
            // values were skipped, so the ordinal is discontinuous
            if (nextOrdinalValue!=ctx.ordinalValue().size()) {
                ordinalAttributes.addMisc("COMPLEXORDINAL", "ON");
            }
        }
        if (ctx.STRUCTURE() != null) {
        }
        return null;
    }
    
    @Override 
    public Object visitOrdinalValue(PLI.OrdinalValueContext ctx) { 
        visit(ctx.name());
        String name = ctx.name().getText();
        // VALUE(n) moves the counter to n only when n is not below it. A smaller n raises error
        // 337 with the name and the expected value, and the counter keeps counting.
        if (ctx.VALUE() != null) {
            visit(ctx.NUMBER());
            try {
                // A number too large for a long throws NumberFormatException, which is ignored, so
                // the member takes the counter's current value.
                long nextOrd = Long.parseLong(ctx.NUMBER().getText());
                if (nextOrd<nextOrdinalValue) {
                    ErrorHandler.Error(4, ctx.getStart(), 
                                       337, name, nextOrdinalValue);
                } else {
                    nextOrdinalValue = nextOrd;
                }
            } catch (NumberFormatException e) {
            }
        }
        Attributes ordinalAttributes = new Attributes().
                                           addAttribute("ORDINAL").
                                           addAttribute("FIXED").
                                           addAttribute("BIN");
        // Each member's precision and value type follow its own value: 127 is stored as a byte
        // with PRECISION(7), and 128 as a short with PRECISION(15). The casts therefore never
        // truncate.
        if (nextOrdinalValue<=127) {
            ordinalAttributes.addAttribute("PRECISION(7)").
                              setValue((byte)nextOrdinalValue);
        } else if (nextOrdinalValue<=32767L) {
            ordinalAttributes.addAttribute("PRECISION(15)").
                              setValue((short)nextOrdinalValue);
        } else if (nextOrdinalValue<=2147483647L) {
            ordinalAttributes.addAttribute("PRECISION(31)").
                              setValue((int)nextOrdinalValue);
        } else {
            ordinalAttributes.addAttribute("PRECISION(63)").
                              setValue(nextOrdinalValue);
        }
        // Members are level "2" symbols, one below the level "1" ordinal created in
        // visitDefineStatement.
        Symbol.createOrMergeSymbol("2", name, ordinalAttributes, loc(ctx), blockNumber, blockDepth, ctx.name().getStart());
        // The next member without VALUE gets one more than this one.
        nextOrdinalValue++;
        return null; 
    }

    @Override 
    public Object visitAttributeList(PLI.AttributeListContext ctx) { 
        // Gives one Attributes for the whole list, which visitDeclareItem takes as the item's
        // attributes.
        return combineAttributes(ctx.attribute());     
    }

    @Override 
    public Object visitAttribute(PLI.AttributeContext ctx) {
        // Each attribute form returns an Attributes object. The first matching form decides the
        // result, and any form not tested here falls through to its raw text at the end.
        if (ctx.dataAttribute() != null) {
            return visit(ctx.dataAttribute());
        }
        if (ctx.FILE() != null) {
            Attributes fileAttrs = ctx.fileAttributes() == null ? new Attributes() : (Attributes)visit(ctx.fileAttributes());
            fileAttrs.addAttribute("FILE");
            return fileAttrs;
        }
        if (ctx.INITIAL() != null) {
            // Rebuilds the INITIAL text from each item's visited value. INITIAL(1,'A') becomes
            // INITIAL(1,"A"), because string constants come back already wrapped in double quotes.
            StringBuilder reconstitute = new StringBuilder("INITIAL(");
            int comma = 0;
            for(ParserRuleContext initprc : ctx.initialItem()) {
                Object initObj = visit(initprc);
                // An item whose visit gives nothing is kept as its source text.
                if (initObj==null) initObj = initprc.getText(); 
                if (initObj instanceof Symbol) {
                    Symbol sym = (Symbol)initObj;
                    reconstitute.append(sym.referencedName());
                } else if (initObj instanceof Object[]) {
                    reconstitute.append("(");
                    for(int j=0; j<((Object[])initObj).length; j++) {
                        reconstitute.append((((Object[])initObj)[j]).toString());
                        if (j<((Object[])initObj).length-1) {
                            reconstitute.append(',');
                        }
                    }
                    reconstitute.append(")");
                } else { 
                    reconstitute.append(initObj.toString()); 
                }
                // Adds a comma after every item but the last, so the text has no trailing comma.
                if (++comma<ctx.initialItem().size()) reconstitute.append(',');
            }
            reconstitute.append(')');
            Attributes initAttrs = new Attributes();
            initAttrs.addAttribute(reconstitute.toString());
            return initAttrs;
        }
        if (ctx.BASED() != null) {
            Attributes basedAttrs = new Attributes();
            // The whole attribute text, such as BASED(P), is kept as the attribute name.
            basedAttrs.addAttribute(ctx.getText());
            if (ctx.locatorReference() != null) {
                Object symOrUndef = visit(ctx.locatorReference());
                // A non-builtin symbol or an Undefined reference is stored directly. Any other
                // result stores the locator's context instead, and visitDeclareItem visits it
                // again once the declared symbol exists.
                if (((symOrUndef instanceof Symbol) && !((Symbol)symOrUndef).getAttributes().isBuiltin()) || (symOrUndef instanceof Undefined)) {
                    basedAttrs.setBasedOn(symOrUndef);
                } else {
                    basedAttrs.setBasedOn(ctx.locatorReference()); // pass along the prc in the attributes
                }
            }
            return basedAttrs;
        }
        if (ctx.LIKE() != null) {
            // The LIKE target is kept only as text after "LIKE=".
            return new Attributes().addAttribute("LIKE="+ctx.structureVariable().getText());
        }
        if (ctx.ENTRY() != null) {
            // An ENTRY constant is marked EXT here, an ENTRY VARIABLE is not; parameter
            // descriptors, when present, become its parameter list.
            Attributes entryAttrs = new Attributes().addAttribute("ENTRY");
            // Checks the sibling attributes in the same list for VARIABLE, ignoring case.
            if (!(ctx.getParent() instanceof PLI.AttributeListContext
                    && ((PLI.AttributeListContext)ctx.getParent()).attribute().stream().anyMatch(a -> a.getText().equalsIgnoreCase("VARIABLE"))))
                entryAttrs.addAttribute("EXT");
            if (ctx.parameterDescriptorsList() != null) {
                Object obj = visit(ctx.parameterDescriptorsList());
                if (obj!=null) {
                    if (obj instanceof List) {
                        // The parameter descriptors, one Attributes per parameter, become the
                        // entry's parameter list.
                        entryAttrs.setParmList((List<Attributes>)obj);
                    }
                }
            }
            return entryAttrs;
        }
        if (ctx.OPTIONS() != null) {
            return visit(ctx.entryOptions());
        } 
        if (ctx.RETURNS() != null) {
            Attributes functionAttrs = new Attributes().addAttribute("RETURNS");
            Object obj = visit(ctx.attributeList());
            if (obj != null) {
                // The nested attribute list describes the returned value and is attached through
                // addReturns rather than merged.
                functionAttrs.addReturns((Attributes)obj);
            } 
            return functionAttrs;
        } 
        if (ctx.GENERIC() != null) {
            return visit(ctx.genericEntry());
        } 
        if (ctx.DEFINED() != null) {
            Attributes defAttrs = new Attributes().addAttribute("DEF "+ctx.reference().getText());
            // DEFINED keeps its base reference as "DEF name", and POSITION, when present, adds
            // "POS(expr)".
            return ctx.POSITION() == null ? defAttrs : defAttrs.addAttribute("POS("+ctx.expression().getText()+")"); 
        }
        return new Attributes().addAttribute(ctx.getText());
    }

    @Override 
    public Object visitDataAttribute(PLI.DataAttributeContext ctx) { 
        Attributes attrs = new Attributes();
        // Without bounds the whole attribute text is the attribute.
        if (ctx.attributeBound().size()==0) {
            attrs.addAttribute(ctx.getText());
        } else { //  dimension has special handling
            // Cleared before the bounds are visited, so only this dimension list can cause DYNAMIC
            // to be added.
            dynamicArray = false;
            StringBuilder dims = new StringBuilder();
            for(ParserRuleContext abctx : ctx.attributeBound()) {
                if (dims.length()>0) dims.append(',');
                // Bounds 10 and 0:5 give DIM(10,0:5).
                dims.append(visit(abctx).toString() ); 
            }
            dims.insert(0, "DIM(");
            dims.append(')');
            attrs.addAttribute(dims.toString());
            if (dynamicArray) attrs.addAttribute("DYNAMIC");
        }
        return attrs; 
    }

    @Override 
    public Object visitParameterDescriptorsList(PLI.ParameterDescriptorsListContext ctx) { 
        LinkedList<Attributes> pl = new LinkedList<Attributes>();
        // Keeps one entry per parameter, in descriptor order, so positions match parameter
        // numbers.
        for(ParserRuleContext prc : ctx.parameterDescriptors()) {
            Attributes attr = (Attributes)visit(prc);
            pl.add(attr);
        }
        return pl; 
    }

    @Override 
    public Object visitParameterDescriptors(PLI.ParameterDescriptorsContext ctx) { 
        Attributes attrs = new Attributes();
        // A descriptor of only "*" yields empty Attributes, which still holds that parameter's
        // position.
        for(ParserRuleContext atrctx : ctx.parameterDescriptor()) {
            Attributes attr = (Attributes)visit(atrctx);
            if (attr != null) {
                attrs.merge(attr);
            }
        }
        return attrs; 
    }

    @Override 
    public Object visitParameterDescriptor(PLI.ParameterDescriptorContext ctx) { 
        if (ctx.alignAssignInoutConnAttr()!=null) {
            return visit(ctx.alignAssignInoutConnAttr());
        }
        if (ctx.dataAttribute()!=null) {
            return visit(ctx.dataAttribute());
        } else if (ctx.BYVALUE()!=null) {
            return new Attributes().addAttribute("BYVALUE");
        } else if (ctx.BYADDR()!=null) { 
            return new Attributes().addAttribute("BYADDR");
        } else if (ctx.OPTIONAL()!=null) { 
            return new Attributes().addAttribute("OPTIONAL");
        } else if (ctx.STAR()!=null) {
            return new Attributes();
        } else {
            EPLI.Assert(false);
            return null;
        }
    }

    @Override 
    public Object visitInitialItem(PLI.InitialItemContext ctx) { 
        Object ret=null;
        // Constant, reference and expression are tested in that order, and a later non-null child
        // overrides an earlier one. With none present the result is null, which visitAttribute
        // replaces with the item's text.
        if (ctx.constant() != null)
            ret = visit(ctx.constant());
        if (ctx.reference() != null)
            ret = visit(ctx.reference());
        if (ctx.expression() != null)
            ret = visit(ctx.expression());
        return ret;
    }

    @Override 
    public Object visitConstant(PLI.ConstantContext ctx) { 
        // Each constant form is rendered as a String by its own visitor. If no form matches, the
        // result is null.
        if (ctx.stringConstant() != null) {
            return (String)visit(ctx.stringConstant());
        }
        if (ctx.integerConstant() != null) {
            return (String)visit(ctx.integerConstant());
        }
        if (ctx.decimalConstant() != null) {
            return (String)visit(ctx.decimalConstant());
        }     
        if (ctx.complexConstant() != null) {
            return (String)visit(ctx.complexConstant());
        }
        if (ctx.floatConstant() != null) {
            return (String)visit(ctx.floatConstant());
        }
        if (ctx.hexConstant() != null) {
            return (String)visit(ctx.hexConstant());
        }
        if (ctx.binaryConstant() != null) {
            return (String)visit(ctx.binaryConstant());
        }
        if (ctx.bitConstant() != null) {
            return (String)visit(ctx.bitConstant());
        }
        if (ctx.hexBitConstant() != null) {
            return (String)visit(ctx.hexBitConstant());
        }
        if (ctx.graphicConstant() != null) {
            return (String)visit(ctx.graphicConstant());
        }
        return null; 
    }

    @Override 
    public Object visitRepeatedStringConstant(PLI.RepeatedStringConstantContext ctx) { 
        // Returns the content without its delimiters, with doubled quotes already collapsed.
        String strConst = (String)visit(ctx.quotedString());
        if (strConst==null) return "";
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            // A factor of n appends n-1 more copies, so both 0 and 1 leave a single copy.
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for(int j=1; j<i; j++) { sb.append(strConst); }
        }
        // escape backslash and quote if present
        if (sb.indexOf("\\")>=0) sb = new StringBuilder(sb.toString().replace("\\", "\\\\"));
        if (sb.indexOf("\"")>=0) {
            sb =  new StringBuilder(sb.toString().replace("\"", "\\\""));
        }
        // The result is a double-quoted literal. For example, (2)'A"B' becomes "A\"BA\"B".
        sb.insert(0, '"');
        sb.append('"');
        return sb.toString(); 
    }
        
    @Override 
    public Object visitStringConstant(PLI.StringConstantContext ctx) { 
        StringBuilder sb = new StringBuilder();
        // Joins the rendered pieces in source order. A piece that visits to null is left out.
        for(PLI.RepeatedStringConstantContext strctx : ctx.repeatedStringConstant()) {
            String strConst = (String)visit(strctx);
            if (strConst!=null) sb.append(strConst) ; 
        }
        return sb.toString(); 
    }

    @Override 
    public Object visitBinaryConstant(PLI.BinaryConstantContext ctx) {
        String strConst = ctx.BINARYCONSTANT().getText();
        // Drops the trailing suffix character and then, when the constant is quoted, the quotes.
        // Both "101B" and "'101'B" reduce to 101.
        strConst = strConst.substring(0, strConst.length()-1);
        char quote = strConst.charAt(0);
        if (quote=='\'' || quote=='"') {
            strConst = strConst.substring(1, strConst.length()-1);
        }
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            // A factor repeats only constants without a point. A constant with a point raises
            // error 246 at severity 8 and keeps one copy.
            if (strConst.indexOf('.')<0) {
                for(int j=1; j<i; j++) { sb.append(strConst); }
            } else { // can't do repeat on float binary constant
                ErrorHandler.Error(8, ctx.getStart(), 
                                   246, ctx.BINARYCONSTANT().getText());
            }
        }
        // With factor 2, "101B" becomes "101101B".
        sb.append('B');
        return sb.toString(); 
    }
    
    @Override 
    public Object visitBitConstant(PLI.BitConstantContext ctx) { 
        String strConst = ctx.BITCONSTANT().getText();
        // Removes the opening quote and the closing quote with its B. For example, '10'B becomes
        // 10.
        strConst = strConst.substring(1, strConst.length()-2);
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for(int j=1; j<i; j++) { sb.append(strConst) ; }
        }
        // With factor 2, '10'B is rebuilt as '1010'B.
        sb.insert(0, '\'');
        sb.append("'B");
        return sb.toString(); 
    }
            
    @Override 
    public Object visitIntegerConstant(PLI.IntegerConstantContext ctx) { 
        // One number is returned as written. With two numbers the first is a repeat factor, so
        // (3)12 becomes "121212".
        if (ctx.NUMBER().size()==1) {
            return ctx.NUMBER(0).getText();
        } else {
            int multiplier = Integer.parseInt(ctx.NUMBER(0).getText());
            String strConst = ctx.NUMBER(1).getText();
            StringBuilder sb = new StringBuilder(strConst);
            for(int j=1; j<multiplier; j++) { 
                sb.append(strConst); 
            }
            return sb.toString(); 
        }
    }

    @Override 
    public Object visitHexBitConstant(PLI.HexBitConstantContext ctx) { 
        String strConst = ctx.HEXBITCONSTANT().getText();
        // Removes the opening quote and the closing quote plus B4 or BX, turns each hex digit into
        // its four bits, then rebuilds the constant as the bit string '...'B: '0F'B4 becomes
        // '00001111'B.
        StringBuilder bits = new StringBuilder();
        for (char c : strConst.substring(1, strConst.length()-3).toCharArray())
            bits.append(String.format("%4s", Integer.toBinaryString(Character.digit(c, 16))).replace(' ', '0'));
        strConst = bits.toString();
        StringBuilder sb = new StringBuilder(strConst);
        // The repeat applies to the expanded bits, so (2)'0F'B4 gives '0000111100001111'B.
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for(int j=1; j<i; j++) { sb.append(strConst) ; }
        }
        sb.insert(0, '\'');
        sb.append("'B");
        return sb.toString(); 
    }

    @Override 
    public Object visitGraphicConstant(PLI.GraphicConstantContext ctx) {
        // A graphic constant is rendered exactly as the string constant it contains.
        return (String)visit(ctx.stringConstant());
    }
    
    @Override  
    public Object visitHexConstant(PLI.HexConstantContext ctx) { 
        String strConst = ctx.HEXCONSTANT().getText();
        // Removes the opening quote and the closing quote with its X. For example, '0F'X becomes
        // 0F.
        strConst = strConst.substring(1, strConst.length()-2);
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            // The digits are repeated before requoting, so (2)'0F'X gives '0F0F'X.
            for(int j=1; j<i; j++) { sb.append(strConst) ; }
        }
        sb.insert(0, '\'');
        sb.append("'X");
        return sb.toString(); 
    }

    
    @Override 
    public Object visitQuotedString(PLI.QuotedStringContext ctx) { 
        String strConst;
        if (ctx.SQUOTEDSTRING()!=null) {
            strConst = ctx.SQUOTEDSTRING().getText();
            // Strips the delimiters, collapses a doubled quote to one, drops line breaks and turns
            // each tab into four spaces. 'IT''S' becomes IT'S. CRLF is removed before LF, so no
            // stray carriage return remains.
            strConst = strConst.substring(1, strConst.length()-1).
                                replace("''", "'").
                                replace("\r\n", "").
                                replace("\n", "").
                                replace("\t","    ");
        } else {
            strConst = ctx.DQUOTEDSTRING().getText();
            // Double-quoted strings get the same treatment, with doubled double quotes collapsed.
            strConst = strConst.substring(1, strConst.length()-1).
                                replace("\"\"", "\"").
                                replace("\r\n", "").
                                replace("\n", "").
                                replace("\t", "    ");
        }
        return strConst; 
    }

    @Override  
    public Object visitAttributeBound(PLI.AttributeBoundContext ctx) {
        Object lb = null;
        Object ub = null;
        
        if (ctx.lowerBound() != null) {
            lb = visit(ctx.lowerBound());
            // A symbol used as a bound is recorded in Associates for the item being declared and
            // replaced by its referenced name.
            if (lb!=null && lb instanceof Symbol) {
                Associates.add((Symbol)lb);
                lb = ((Symbol)lb).referencedName();
            }
        } 
        // A "*" upper bound is kept as "*".
        if (ctx.STAR()!=null) {
            ub = "*";
        } else {
            ub = visit(ctx.upperBound());
            if (ub instanceof Symbol) {
                Associates.add((Symbol)ub);
                ub = ((Symbol)ub).referencedName();
            }
        }
        // Returns "ub" for a bare bound, or "lb:ub", for example "0:10".
        if (lb==null)
            return (String)ub;
        else
            return (String)lb+":"+(String)ub; 
    }

    /** OPEN's STREAM or RECORD completes a FILE declared with neither, so the file is made of that kind. */
    @Override
    public Object visitOpenOptionsGroup(PLI.OpenOptionsGroupContext ctx) {
        Symbol file = Symbol.Lookup(ctx.fileReference().getText());
        // Applies only when the file symbol, looked up by its raw reference text, has neither
        // STREAM nor RECORD yet. Each STREAM or RECORD option in this OPEN is added under its
        // upper-cased text, using the same misc key form as visitFileAttribute.
        if (file != null && ctx.fileAttributes() != null && file.getAttributes().getMisc("STREAM") == null && file.getAttributes().getMisc("RECORD") == null)
            for (PLI.FileAttributeContext a : ctx.fileAttributes().fileAttribute())
                if (a.STREAM() != null || a.RECORD() != null)
                    file.getAttributes().addMisc(a.getText().toUpperCase(), "ON");
        // The options are still visited normally after the file has been updated.
        return visitChildren(ctx);
    }

    @Override 
    public Object visitFileAttributes(PLI.FileAttributesContext ctx) { 
        // Merges every file attribute's misc entries into one Attributes, in order.
        return combineAttributes(ctx.fileAttribute());
    }

    @Override 
    public Object visitFileAttribute(PLI.FileAttributeContext ctx) { 
        Attributes fileAttrs = new Attributes();
        
        if (ctx.ENVIRONMENT() != null) {
            StringBuilder sb = new StringBuilder();
            // ENVIRONMENT keeps its entries' texts joined by commas, for example "F,RECSIZE(80)".
            for(ParserRuleContext dcbctx : ctx.dcbEntry()) {
                visit(dcbctx);
                if (sb.length() > 0) sb.append(",");
                sb.append(dcbctx.getText());
            }
            fileAttrs.addMisc("ENVIRONMENT", sb.toString());
        } else if (ctx.TITLE() != null) {
            visit(ctx.title);
            fileAttrs.addMisc("TITLE", ctx.title.getText());
        } else if (ctx.LINESIZE() != null) {
            visit(ctx.linesize);
            fileAttrs.addMisc("LINESIZE", ctx.linesize.getText());
        } else if (ctx.PAGESIZE() != null) {
            visit(ctx.pagesize);
            fileAttrs.addMisc("PAGESIZE", ctx.pagesize.getText());
        } else {
            // Any other file attribute is a flag stored under its upper-cased text, so "stream"
            // becomes STREAM=ON, which is what visitOpenOptionsGroup checks.
            fileAttrs.addMisc(ctx.getText().toUpperCase(), "ON");
        }                
        return fileAttrs; 
    }
    
    @Override 
    public Object visitDcbEntry(PLI.DcbEntryContext ctx) { 
        // DCB entries are only visited. Their text is taken by visitFileAttribute.
        return visitChildren(ctx); 
    }    

    @Override 
    public Object visitProcedureOptions(PLI.ProcedureOptionsContext ctx) { 
        Attributes allAttrs = new Attributes();
        // Merges every option's attributes. Results that are null or not Attributes are skipped.
        for(ParserRuleContext poctx : ctx.procedureOption()) {
            Object pobj = visit(poctx);
            if (pobj!=null && pobj instanceof Attributes) {
                allAttrs.merge((Attributes)pobj);
            }
        }
        return allAttrs;
    }

    @Override  
    public Object visitProcedureOption(PLI.ProcedureOptionContext ctx) { 
        // The NOMAP argument lists, when present, are visited before the option itself is
        // classified.
        maybeVisit(ctx.nomaplist);
        maybeVisit(ctx.nomapinlist);
        maybeVisit(ctx.nomapoutlist);
        Attributes symbolOptions = new Attributes();
        // A recognized option is stored as its full text, such as MAIN or BYVALUE, which is what
        // the procedure's isByValue and isByAddr later test.
        if (ctx.MAIN()!=null ||
            ctx.BYADDR()!=null ||
            ctx.BYVALUE()!=null ||
            ctx.NOEXECOPS()!=null || 
            ctx.JAVA()!=null ||
            ctx.COBOL()!=null ||
            ctx.PLILINK()!=null) {
            symbolOptions.addOption(ctx.getText());
        } else if (ctx.ORDER()!=null ||
                   ctx.REORDER()!=null ||
                   ctx.RECURSIVE()!=null ||
                   ctx.REENTRANT()!=null) {
            symbolOptions.addOption(ctx.getText());
        } else {
            // Any other option raises message 386 at severity 4 and leaves the returned attributes
            // empty.
            ErrorHandler.Error(4, ctx.getStart(), 
                               386, ctx.getText()); 
        }
        return symbolOptions;
    }

    @Override  
    public Object visitEntryOptions(PLI.EntryOptionsContext ctx) {
        Attributes combined = new Attributes();
        // Results that are not Attributes are skipped. Every entry option visitor returns
        // Attributes, possibly empty.
        for(ParserRuleContext prc : ctx.entryOption()) {
            Object obj = visit(prc);
            if (obj instanceof Attributes) {
                Attributes sym2 = (Attributes)obj;
                combined.merge(sym2);
            }
        }
        return combined;
    }

    @Override 
    public Object visitEntryOption(PLI.EntryOptionContext ctx) {
        Attributes symbolOptions = new Attributes();
        // A LINKAGE, JAVA, COBOL or PLILINK option passes this test and also the next one.
        if (ctx.LINKAGE()!=null ||
            ctx.JAVA()!=null ||
            ctx.COBOL()!=null ||
            ctx.PLILINK()!=null ||
            ctx.CDECL()!=null ||
            ctx.ASSEMBLER()!=null ||
            ctx.STDCALL()!=null
                ) {
            symbolOptions.addOption(ctx.getText());
        }
        if (ctx.BYADDR()!=null ||
            ctx.BYVALUE()!=null ||
            ctx.LINKAGE()!=null ||
            ctx.PACKAGE()!=null ||
            ctx.CLASS()!=null ||
            ctx.METHOD()!=null ||
            ctx.JAVA()!=null ||
            ctx.COBOL()!=null ||
            ctx.PLILINK()!=null
               ) {
            symbolOptions.addOption(ctx.getText());
        } else if (ctx.CDECL()!=null ||
                   ctx.ASSEMBLER()!=null ||
                   ctx.STDCALL()!=null) {
            symbolOptions.addOption(ctx.getText());
            ErrorHandler.Error(4, ctx.getStart(), 
                               386, ctx.getText());
        } else {
            ErrorHandler.Error(4, ctx.getStart(), 
                               386, ctx.getText());
        }
        return symbolOptions;        
    }
    
    @Override 
    public Object visitDeclareStatement(PLI.DeclareStatementContext ctx) {
        // Collects every name the statement declares, in source order, including the members of
        // factored groups.
        Vector<Symbol> newSymList = (Vector<Symbol>)visit(ctx.declareGroup());
        for(Symbol aChild : newSymList) {
            // Defaults are applied by name, depth and group status, and then the result is
            // checked. A symbol with no children is checked as a leaf.
            aChild.getAttributes().applyDefaults(aChild.getName(), aChild.getDepth(), aChild.isGroup());
            aChild.getAttributes().checkAndCorrect(aChild.getName(), aChild.getChildren()==null, aChild.getDclLoc());
            if (aChild.getAttributes().isStatic() && (!aChild.getParent().getAttributes().isExternal())) {
            }
        }
        return newSymList;
    }
    
    @Override 
    public Object visitDeclareGroup(PLI.DeclareGroupContext ctx) {
        Vector<Symbol> ret = new Vector<Symbol>();
        
        maybeVisit(ctx.noise());       
        // A nested group holds the items written before this one, so it is visited first to keep
        // the symbols in source order.
        if (ctx.declareGroup()!=null) {
            Object obj = visit(ctx.declareGroup());
            if (obj instanceof Vector<?>) {
                Vector<?> vec2 = (Vector<?>)obj;
                for(Object a : vec2) {
                    if (a instanceof Symbol) {
                        Symbol s = (Symbol)a;
                        ret.add(s);
                    }
                }
            }
        } 
        if (ctx.level() != null) {
            visit(ctx.level());
            // The level must be set before declareItem is visited, because visitDeclareItem reads
            // it when it creates the symbol.
            CurrentLevel = ctx.level().getText();
        } else {
            CurrentLevel = null;            
        }
        // Only Symbol entries from the item's result are kept.
        Object obj = visit(ctx.declareItem());
        if (obj instanceof Vector<?>) {
            Vector<?> vec = (Vector<?>)obj;
            for(Object a : vec) {
                if (a instanceof Symbol) {
                    Symbol s = (Symbol)a;
                    ret.add(s);
                }
            }
        }
        return ret;
    }
        
    @Override 
    public Object visitDeclareItem(PLI.DeclareItemContext ctx) {
        // Visiting the attribute list first fills Associates from dimension bounds and records any
        // BASED locator.
        Object obj = maybeVisit(ctx.attributeList());  // returns the combined Attributes
        Attributes symbolAttributes;
        if (obj!=null && obj instanceof Attributes) {
            symbolAttributes = (Attributes)obj;
        } else {
            symbolAttributes = new Attributes();
        }
        // A name declared with no attributes is marked GENERICVARIABLE.
        if (symbolAttributes.isUnspecified()) {
            symbolAttributes.addAttribute("GENERICVARIABLE");
        }
        Vector<Symbol> allSyms = new Vector<Symbol>();
        if (ctx.name()!=null) {
            visit(ctx.name());
            String name = ctx.name().getText();
            Symbol s = Symbol.createOrMergeSymbol(CurrentLevel, name, symbolAttributes, loc(ctx.name()), blockNumber, blockDepth, ctx.name().getStop());
            if (EPLICompiler.GenerateSMAP) {
                if (EPLICompiler.hasPreProcTokens()) {
                    SourceToken startToken = EPLICompiler.getOriginalToken(ctx.start);
                    s.setTrueLine(startToken.getTokenLine());
                    s.setFileId(startToken.getFileid());
                } else {
                    s.setTrueLine(ctx.start.getLine());
                    s.setFileId(EPLICompiler.fileID);
                }
            }
            // Moves the bound symbols collected for this item onto it and clears the list, so they
            // are not attached to the next item.
            if (Associates!=null && !Associates.isEmpty()) {
                s.addAssociates(Associates);
                Associates.clear();
            }
            // record as associate any symbols used in locator reference in the based attribute
            Object locatorVisitedObject = symbolAttributes.getBasedOn();
            // A locator stored as a context is visited again now that the declared symbol exists.
            // An Undefined locator gets the symbol added to its associated list, which is created
            // on first use. A resolved pointer symbol gets the symbol as an associate.
            if (symbolAttributes.isBased() && (locatorVisitedObject!=null)) {
                if (locatorVisitedObject instanceof ParserRuleContext) {
                    locatorVisitedObject = visit((ParserRuleContext)symbolAttributes.getBasedOn());
                }
                if (locatorVisitedObject instanceof Undefined) {
                    if (((Undefined)locatorVisitedObject).associated==null) {
                        ((Undefined)locatorVisitedObject).associated = new LinkedList<Symbol>();
                    }
                    ((Undefined)locatorVisitedObject).associated.add(s);
                } else if (locatorVisitedObject instanceof Symbol) {
                    ((Symbol)locatorVisitedObject).addAssociates(new LinkedList<Symbol>(List.of(s))); // the pointer locates s
                }
            }
            allSyms.add(s);
        } else if (ctx.declareGroup()!=null) {
            obj = maybeVisit(ctx.declareGroup());
            if (obj != null && obj instanceof Vector<?>) {
                Vector<?> nameList = (Vector<?>)obj;
                // Counts every entry, Symbol or not, so each index matches the name's position in
                // the factored list.
                int item=0;
                for(Object obj2 : nameList) {
                    if (obj2 instanceof Symbol) {
                        Symbol sym = (Symbol)obj2;
                        // Attributes written after a factored group apply to each name inside it.
                        sym.getAttributes().merge(symbolAttributes);
                        String oneInit = symbolAttributes.getInitial(item);                        
                        // redo INIT statments for all members of nameList
                        if (!symbolAttributes.isArray() 
                                && oneInit!=null
                                && nameList.size()>1 
                                && symbolAttributes.getInitialCount()>1) {
                                sym.getAttributes().removeAttribute("INIT").addAttribute("INIT("+oneInit+")");
                        }
                        sym.getAttributes().checkAndCorrect(sym.getName(), !sym.isGroup(), sym.getDclLoc());
                        allSyms.add(sym);
                    }
                    item++;
                }
            }            
        } else {
            EPLI.Assert(false, "grammar");
        }
        return allSyms;
    }
    
    @Override  
    public Object visitDeclareProcedureEntry(PLI.DeclareProcedureEntryContext ctx) {
        Attributes procAttributes = new Attributes();
        int numOfReturns = 0;
        // Each options or RETURNS context is handed back unvisited and is visited here according
        // to its type.
        for(ParserRuleContext oARctx : ctx.optionsAndReturnss()) {
            ParserRuleContext oARctxctx = (ParserRuleContext)visit((PLI.OptionsAndReturnssContext)oARctx);
            if (oARctxctx==null) continue;
            if (oARctxctx instanceof PLI.ProcedureOptionsContext) {
                Object optionsAttrs = visit((PLI.ProcedureOptionsContext)oARctxctx);
                if (optionsAttrs!=null && optionsAttrs instanceof Attributes) {
                    procAttributes.merge((Attributes)optionsAttrs);
                }
            } else {
               // Only the first item that is not an options list may be RETURNS. Any other item
               // raises error 384 and trips the assertion.
               if (numOfReturns++==0 && oARctxctx instanceof PLI.AttributeListContext) { 
                   Object returnsAttrs = visit((PLI.AttributeListContext)oARctxctx); 
                   if (returnsAttrs!=null && returnsAttrs instanceof Attributes) {                   
                       procAttributes.addAttribute("RETURNS");
                       procAttributes.addReturns((Attributes)returnsAttrs);
                   }
               } else {
                   ErrorHandler.Error(4, ctx.getStart(), 384);
                   EPLI.Assert(false);
               }
            }
        }

        if (ctx.ENTRY()!=null) procAttributes.addAttribute(ctx.ENTRY().getText());
        if (ctx.PROCEDURE()!=null) {
            procAttributes.addAttribute(ctx.PROCEDURE().getText());
            // The outermost procedure, at procedure depth 1, is PUBLIC EXT. Nested procedures are
            // PRIVATE INT.
            if (procDepth==1) {
                procAttributes.addAttribute("PUBLIC");
                procAttributes.addAttribute("EXT");
            } else {
                procAttributes.addAttribute("PRIVATE");
                procAttributes.addAttribute("INT");
            }
        }
        Symbol currentBlock = null;
        for(PLI.EntryNameContext entconctx: ctx.entryName()) {
            visit(entconctx);
            String procEntryName = entconctx.getText();
            // Looks up the name first with 0 and then with 1.
            Symbol procEntrySym = Symbol.Lookup(0, procEntryName);
            if (procEntrySym==null) {
                procEntrySym = Symbol.Lookup(1, procEntryName);
            }
            if (procEntrySym!=null) {
                // An earlier ENTRY declaration of the name is removed so that this procedure's
                // symbol replaces it. A non-entry symbol of that name is error 302, and the null
                // result stops visitProcedureBlock.
                if (procEntrySym.getAttributes().isEntry()) {
                    Symbol.Remove(procEntrySym);
                } else {
                    ErrorHandler.Error(8, entconctx.getStart(), 302, procEntryName);
                    return null;
                }
            }
            // All entry names share procAttributes and are created at level "0".
            procEntrySym = Symbol.createOrMergeSymbol("0", procEntryName, procAttributes, loc(entconctx), blockNumber, blockDepth, entconctx.getStart());
            if (currentBlock==null) {
                currentBlock = procEntrySym;
            } else {
                // Later entry names become aliases of the first one, which is the symbol that
                // opens the scope.
                procEntrySym.setAliasFor(currentBlock);
            }
            // The parameter list is visited for each entry name and attached to each of them.
            Object fpl = maybeVisit(ctx.formalParameterList());
            if (fpl != null && fpl instanceof List<?>) {
                // A BYVALUE procedure gives BYVALUE to every parameter, whether the list holds
                // Attributes or symbols.
                if (procAttributes.isByValue()) {
                    Attributes byValueAttr = new Attributes().addAttribute("BYVALUE");
                    for(Object oneFpl : (List<?>)fpl) {
                        if (oneFpl instanceof Attributes) {
                            ((Attributes)oneFpl).merge(byValueAttr);
                        } else if (oneFpl instanceof Symbol) {
                            ((Symbol)oneFpl).getAttributes().merge(byValueAttr);                        }
                    }
                }
                procEntrySym.getAttributes().setParmList((List)fpl);
            }
        }
        // The first entry name becomes the current scope. visitProcedureBlock's Symbol.Leave ends
        // it.
        Symbol.Enter(currentBlock);
        return currentBlock; 
    }

    @Override 
    public Object visitOptionsAndReturnss(PLI.OptionsAndReturnssContext ctx) {
        // Returns the child context itself, not its visit result, so that
        // visitDeclareProcedureEntry can tell the kinds apart by type.
        if (ctx.attributeList()!=null) {
            return ctx.attributeList();
        } else if (ctx.procedureOptions()!=null) {
            return ctx.procedureOptions();
        }
        return null;
    }

    @Override  
    public Object visitFormalParameterList(PLI.FormalParameterListContext ctx) { 
        int parmNo = 1;
        List<Symbol> parameters = new LinkedList<Symbol>();
        // Each parameter becomes a level "1" symbol with PARAM and a 1-based position: (A,B) gives
        // PARMNO=1 and PARMNO=2.
        for(ParserRuleContext fplctx : ctx.identifier()) {
            visit(fplctx);
            String formalParmName = fplctx.getText();
            // In UPPERCASE mode parameter names are upper-cased before the symbol is created.
            if (EPLICompiler.is(EPLICompiler.MODES.UPPERCASE))
                formalParmName = formalParmName.toUpperCase();
            Attributes attr = new Attributes();
            attr.addAttribute("PARAM");
            attr.addAttribute("PARMNO="+(parmNo++));
            parameters.add(Symbol.createOrMergeSymbol("1", formalParmName, attr, loc(fplctx), blockNumber, blockDepth, fplctx.getStart()));
        }
        return parameters; 
    }

    @Override 
    public Object visitDefaultStatement(PLI.DefaultStatementContext ctx) { 
        return visitChildren(ctx); 
    }

    @Override 
    public Object visitDefaultSpecification(PLI.DefaultSpecificationContext ctx) { 
        // DESCRIPTORS is rejected with error 322 at severity 8, reported without a token.
        if (ctx.DESCRIPTORS()!=null) {
            ErrorHandler.Error(8, null, 322);
            return null;
        }
        Attributes attr = (Attributes)visit(ctx.attributeList());
        // Each RANGE such as A:C is registered as a default expression "RANGE(A:C)" at the current
        // block depth. Block exits clear these through Attributes.resetDefaults.
        if (ctx.RANGE()!=null && ctx.defaultIdentifiers()!=null) {
            Object obj = visit(ctx.defaultIdentifiers());
            if (obj instanceof List<?>) {
                List<?> defids = (List<?>)obj;
                for(Object obj2 : defids) {
                    if (obj2 instanceof String) {
                        if (EPLICompiler.is(EPLICompiler.MODES.UPPERCASE))
                            obj2 = ((String)obj2).toUpperCase();
                        attr.addDefaults(new Attributes.AttrExpr("RANGE("+(String)obj2+")"), blockDepth);
                    }
                }
            }
        } else if (ctx.attrExpression()!=null) {
            // Without RANGE, the attribute expression itself is registered as the default
            // condition.
            Attributes.AttrExpr attrExpr = (Attributes.AttrExpr)visit(ctx.attrExpression());
            attr.addDefaults(attrExpr, blockDepth);
        }       
        return visitChildren(ctx); 
    }

    @Override 
    public Object visitDefaultIdentifiers(PLI.DefaultIdentifiersContext ctx) { 
        List<String> ret = new LinkedList<String>();
        if (ctx.STAR()!=null) {
            // RANGE(*) covers both letter cases through two ranges.
            ret.add("A:Z");
            ret.add("a:z");
        }
        for(ParserRuleContext didctx : ctx.defaultIdentifierPair()) {
            ret.add((String)visit(didctx));
        }
        return ret; 
    }

    @Override 
    public Object visitDefaultIdentifierPair(PLI.DefaultIdentifierPairContext ctx) {
        visit(ctx.lo);
        if (ctx.hi != null) {
            visit(ctx.hi);
            String lo = ctx.lo.getText();
            String hi = ctx.hi.getText();
            // A reversed pair raises message 324 at severity 4 and is swapped, so C:A becomes
            // "A:C". The comparison is String.compareTo, which orders by character code.
            if (lo.compareTo(hi)>0) {
                ErrorHandler.Error(4, ctx.getStart(), 324);
                return hi+":"+lo;
            } else {
                return lo+":"+hi;
            }
        } else {
            return ctx.lo.getText();
        }
    }

    @Override 
    public Object visitAttrExpression(PLI.AttrExpressionContext ctx) { 
        // AND builds a node with true and OR with false. NOT wraps its single operand, and
        // parentheses pass their inner expression through unchanged.
        if (ctx.AND()!=null) {
            return new Attributes.AttrExpr((Attributes.AttrExpr)visit(ctx.attrExpression().get(0)), (Attributes.AttrExpr)visit(ctx.attrExpression().get(1)), true);
        }
        if (ctx.OR()!=null) {
            return new Attributes.AttrExpr((Attributes.AttrExpr)visit(ctx.attrExpression().get(0)), (Attributes.AttrExpr)visit(ctx.attrExpression().get(1)), false);
        }
        if (ctx.NOT()!=null) {
            return new Attributes.AttrExpr((Attributes.AttrExpr)visit(ctx.attrExpression().get(0)), true);
        }
        if (ctx.LPAREN()!=null) {
            return visit(ctx.attrExpression().get(0));
        }
        if (ctx.attributeName() != null) {
            return visit(ctx.attributeName());
        }
        EPLI.Assert(false);
        return null;
    }

    @Override  
    public Object visitAttributeName(PLI.AttributeNameContext ctx) { 
        // A leaf holding the attribute name as written.
        return new Attributes.AttrExpr(ctx.getText());
    }

    @Override 
    public Object visitGenericEntry(PLI.GenericEntryContext ctx) {
        // A generic entry is stored as ENTRY GENERIC, with one Attributes per WHEN clause in its
        // parameter list.
        Attributes ret = new Attributes().addAttribute("ENTRY").addAttribute("GENERIC");
        List<Attributes> genericEntryList = new LinkedList<Attributes>();
        for(PLI.GenericWhenContext gwCtx : ctx.genericWhen()) {
            genericEntryList.add((Attributes)visit(gwCtx));
        }
        if (ctx.OTHERWISE()!=null) {
            // OTHERWISE adds a last element with no descriptors that names its target entry. In
            // generic lists setBasedOn carries an entry name, not a locator.
            genericEntryList.add(new Attributes().setBasedOn(ctx.entryName().getText()));
        }
        ret.setParmList(genericEntryList);
        return ret;
    }

    @Override 
    public Object visitGenericWhen(PLI.GenericWhenContext ctx) {
        String entryName = ctx.entryName().getText();
        // Each WHEN clause records its target entry name through setBasedOn and its descriptors as
        // the parameter list.
        Attributes ret = new Attributes().addAttribute("ENTRY").setBasedOn(entryName);
        List<Attributes> genericWhenParmList = new LinkedList<Attributes>();
        for(PLI.GenericDescriptorContext gdCtx : ctx.genericDescriptor()) {
            genericWhenParmList.add((Attributes)visit(gdCtx));
        }
        ret.setParmList(genericWhenParmList);
        return ret;
    }

    @Override 
    public Object visitGenericDescriptor(PLI.GenericDescriptorContext ctx) {
        Attributes ret = new Attributes();
        for(PLI.GenericAttributeContext gaCtx : ctx.genericAttribute()) {
            // Each generic attribute and alignment word, already upper-cased, is added as an
            // attribute name, and the result is checked as a leaf.
            ret.addAttribute((String)(visit(gaCtx)));
        }
        for(PLI.AlignAssignInoutConnAttrContext aaicCtx : ctx.alignAssignInoutConnAttr()) {
            ret.addAttribute((String)(visit(aaicCtx)));
        }
        ret.checkAndCorrect(RecentDeclareSymbolName, true, loc(ctx));
        return ret;
    }
    
    @Override 
    public Object visitAlignAssignInoutConnAttr(PLI.AlignAssignInoutConnAttrContext ctx) {
        // The upper-cased text is used as an attribute name by visitGenericDescriptor.
        return ctx.getText().toUpperCase();
    }
    
    @Override 
    public Object visitGenericAttribute(PLI.GenericAttributeContext ctx) {
        // Upper-cased in the same way as alignment words, so both kinds add attribute names in one
        // case.
        return ctx.getText().toUpperCase();
    }

}
