/*
 * Walks a parsed PL/I compilation unit and fills the symbol table with procedures, labels and
 * declared names. visitCompilationUnit hands each procedure block to visitProcedureBlock. That
 * method enters a scope named after the procedure, records MAIN, RETURNS and the parameters in a
 * ProcedureDeclarator, visits the body and then exits the scope. Inside a body, declare statements
 * flow through visitDeclareGroup and visitDeclareItem, which turn attribute lists into one type
 * specifier plus array, INITIAL and DEFINED declarators. The resulting symbols are defined in
 * whatever scope is current at that moment, so declarations must be visited between a procedure's
 * enterScope and exitScope.
 */
package com.welbenex.compiler;

import com.welbenex.compiler.symtab.Scope;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.SymbolType;
import com.welbenex.compiler.symtab.SymbolTypeSpecifier;
import com.welbenex.compiler.symtab.decl.ArrayDeclarator;
import com.welbenex.compiler.symtab.decl.DefinedDeclarator;
import com.welbenex.compiler.symtab.decl.InitDeclarator;
import com.welbenex.compiler.symtab.decl.ProcedureDeclarator;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier.Base;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier.Scale;
import com.welbenex.compiler.symtab.spec.BitSpecifier;
import com.welbenex.compiler.symtab.spec.BuiltinSpecifier;
import com.welbenex.compiler.symtab.spec.EntrySpecifier;
import com.welbenex.compiler.symtab.spec.FILESpecifier;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.compiler.symtab.spec.LabelSpecifier;
import com.welbenex.compiler.symtab.spec.MultiSpecifier;
import com.welbenex.compiler.symtab.spec.PictureSpecifier;
import com.welbenex.compiler.symtab.spec.PointerSpecifier;
import com.welbenex.compiler.symtab.spec.StringSpecifier;
import com.welbenex.epli.pli.PLII;
import com.welbenex.epli.pli.PLII.*;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Logger;

public class PLIDeclarationVisitor extends ExpressionParser {

    private final static Logger LOG = Logger.getLogger(PLIDeclarationVisitor.class.getName());

    /**
     * Derived once in the constructor and stamped on every procedure symbol that is defined in a
     * parent scope.
     */
    private final String module;

    public PLIDeclarationVisitor(SymbolTable symbolTable, String sourceFilePath) {
        super(symbolTable);

        // The module name is the file name with everything from the first dot removed, so
        // "src/app.v1.pli" gives "app.v1.pli" and then "app".
        String[] temp = Paths.get(sourceFilePath).getFileName().toString().split("\\.");
        // When the file name has no dot, split returns the whole name as temp[0], so the module is
        // the full file name.
        final Path path = Paths.get(temp[0]);
        this.module = path.getFileName().toString();
    }

    /**
     * Only procedure blocks are visited here. The return value is the same symbol table the
     * visitor was built with, now filled.
     */
    @Override
    public Object visitCompilationUnit(CompilationUnitContext ctx) {

        for (ProcedureContext p : ctx.procedure()) {
            visitProcedureBlock(p.procedureBlock());
        }

        return symbolTable;
    }

    /**
     * The scope is entered before anything else, so the procedure symbol can be defined in that
     * scope's parent and the body's declarations land in the new scope.
     */
    @Override
    public Object visitProcedureBlock(PLII.ProcedureBlockContext ctx) {
        // Only the first entry name names the scope and the symbol; any further entry names are
        // not recorded here.
        String procedure = ctx.declareProcedureEntry().entryName(0).getText();
        Scope currentScope = symbolTable.enterScope(ctx.getStart().getLine(), procedure);
        Symbol symbol  = Symbol.create( getStart(ctx), getStop(ctx), procedure);
        ProcedureDeclarator declarator = new ProcedureDeclarator(symbol);

        // Each options-and-returns clause is checked for the MAIN option and for a RETURNS
        // attribute list. The RETURNS type is carried by a separate symbol named "RETURNS" that
        // spans the whole block.
        for ( OptionsAndReturnssContext c : ctx.declareProcedureEntry().optionsAndReturnss()) {

            if (c.procedureOptions() != null) {
                for  (ProcedureOptionContext o : c.procedureOptions().procedureOption() ) {
                    if (o.MAIN() != null) {
                        declarator.setMain(true);
                    }
                }
            }
            if (c.RETURNS() != null) {
                SymbolTypeSpecifier specifier = evaluateSpecifier(c.attributeList());
                Symbol returns = Symbol.create( getStart(ctx), getStop(ctx), "RETURNS");
                returns.addSpecifier(specifier);
                declarator.setReturns(returns);
            }
        }

        if (ctx.declareProcedureEntry().formalParameterList() != null ) {
            for (IdentifierContext i : ctx.declareProcedureEntry().formalParameterList().identifier()) {
                // Parameters start as bare symbols with no specifier. visitDeclareItem later swaps
                // in the declared symbol when the body declares a name matching the parameter.
                Symbol parameter = Symbol.create( getStart(ctx), getStop(ctx), i.getText());
                declarator.addParameter(parameter);
            }
        }

        symbol.addDeclarator(declarator);

        // The procedure is defined only when the new scope has a parent, and then in that parent,
        // so callers in the enclosing scope can resolve it.
        if (currentScope.getParent() != null) {
            symbol.setModule(module);
            currentScope.getParent().define(symbol);
        }

        // The body is visited only after the procedure is defined, because visitDeclareItem
        // resolves the procedure by the scope name to replace parameters. exitScope must follow so
        // that later siblings are not declared inside this procedure.
        Object ret = super.visitProcedureBlock(ctx);
        symbolTable.exitScope(ctx.getStart().getLine(), currentScope);
        return ret;
    }

    /**
     * The visited group yields one symbol or null. A multi carrier ("#" or "TEMP") is unpacked one
     * level, and only its member symbols are defined in the current scope.
     */
    @Override
    public Object visitDeclareStatement(DeclareStatementContext ctx) {

        LOG.fine("entering ---------------- visitDeclareStatement");

        Symbol symbol = (Symbol) visit(ctx.declareGroup());
        if (symbol != null) {
            if (symbol.isMulti()) {
                MultiSpecifier specifier = (MultiSpecifier) symbol.getMultiSpecifier();
                for (Symbol s : specifier.getSymbols()) {
                    symbolTable.getCurrentScope().define(s);
                }
            } else {
                symbolTable.getCurrentScope().define(symbol);
            }
        }
        LOG.fine("exiting  ---------------- visitDeclareStatement "+symbol);
        return symbol;
    }

    /**
     * Handles two shapes: a simple named item, or a parenthesised factored list of items. Items
     * with BUILTIN or ENTRY are logged and yield null, so nothing is defined for them.
     */
    @Override
    public Object visitDeclareItem(DeclareItemContext ctx) {

        String name = ctx.name() != null ? ctx.name().getText() : null;
        LOG.fine("entering visitDeclareItem " + name);

        if (name != null) {
            // simple name
            Symbol symbol = evaluateDeclaration(ctx, name);
            SymbolType type = symbol.getSpecifier();
            if (type.isBuiltin() || type.isEntry()) {
                LOG.warning("[" + ctx.getStart().getLine() + "] ignoring " + ctx.getText() + " BUILTIN or ENTRY");
            } else {
                Scope currentScope  = symbolTable.getCurrentScope();
                // The current scope carries the procedure name given to enterScope, so this finds
                // the enclosing procedure's symbol. If the declared name matches a formal
                // parameter, the bare parameter is replaced in the declarator. The symbol is still
                // returned either way, so it is also defined in the scope.
                Symbol procedure = symbolTable.resolve(currentScope.getName());
                if (procedure != null) {
                    ProcedureDeclarator pDeclarator = (ProcedureDeclarator) procedure.getProcedureDeclarator();
                    Symbol parameter = pDeclarator.getParameter(symbol.getName());
                    if (parameter != null) {
                        pDeclarator.replaceParameter(parameter, symbol);
                        return symbol;
                    }
                }
                return symbol;
            }
            return null;
        }

        if (ctx.declareGroup() != null) {
            // declare group

            SymbolTypeSpecifier type = evaluateSpecifier(ctx.attributeList());
            if (type.isBuiltin() || type.isEntry()) {
                LOG.warning("[" + ctx.getStart().getLine() + "] ignoring " + ctx.getText() + " BUILTIN or ENTRY");
            } else {
                ArrayList<SymbolType> declarators = evaluateDeclarator(ctx.attributeList());
                ArrayList<Symbol> symbols = new ArrayList<Symbol>();
                // parseMulti recurses into nested groups before visiting each item, so the
                // innermost group's items come first in symbols.
                parseMulti(ctx.declareGroup(), symbols);

                if (symbols.size() > 0) {
                    MultiSpecifier specifier = new MultiSpecifier();

                    for (Symbol s : symbols) {
                        // With no attributes after the parentheses, each name keeps its own, as in
                        // DCL (URL CHAR(60), USR CHAR(20)).
                        if (ctx.attributeList() == null) {
                            specifier.getSymbols().add(s);
                            continue;
                        }
                        // A fresh symbol keeps only the name and position of the inner item. Any
                        // attributes the inner item carried are replaced by the shared type and
                        // declarators.
                        Symbol symbol = Symbol.create(s.getStart(), s.getStop(), s.getName());
                        symbol.addSpecifier(type);
                        for ( SymbolType declarator : declarators) {
                            symbol.addDeclarator(declarator);
                        }
                        specifier.getSymbols().add(symbol);
                    }
                    // placeholder symbol carrying all factored names
                    Symbol symbol = Symbol.create(getStart(ctx), getStop(ctx), "#");
                    symbol.addSpecifier(specifier);
                    return symbol;
                }
            }
        }

        // Reached when the item is BUILTIN or ENTRY, or when a factored list produced no symbols.
        return null;
    }

    /**
     * Collects the items of a nested declare group into members, innermost group first. It sets
     * each item's level number, which visitDeclareGroup relies on when it assembles structures.
     */
    private Symbol parseGroup(DeclareGroupContext ctx, ArrayList<Symbol> members) {

        if (ctx.declareGroup() != null) {
            parseGroup(ctx.declareGroup(), members);
        }

        Symbol symbol = (Symbol) visitDeclareItem(ctx.declareItem());

        if (symbol != null) {
            if (ctx.level() != null) {
                // Integer.parseInt throws NumberFormatException if the level text is not a plain
                // integer.
                int level = Integer.parseInt(ctx.level().getText());
                symbol.setLevel(level);
            }
            members.add(symbol);
        }
        return symbol;
    }

    @Override
    public Object visitDeclareGroup(DeclareGroupContext ctx) {

        LOG.fine("entering visitDeclareGroup ");
        ArrayList<Symbol> members = new ArrayList<Symbol>();


        // parse the members first....
        if (ctx.declareGroup() != null) {
            parseGroup(ctx.declareGroup(), members);
        }

        // The outer item is appended last, after every nested member collected by parseGroup.
        Symbol symbol = (Symbol) visitDeclareItem(ctx.declareItem());

        if (symbol != null) {

            if (ctx.level() != null) {
                int level = Integer.parseInt(ctx.level().getText());
                symbol.setLevel(level);
            }

            members.add(symbol);
        }

        // The first collected member decides the shape. If it is a structure, every later member
        // is inserted as a field under it. For example, DCL 1 REC, 2 A CHAR(5), 2 B FIXED inserts
        // A and B into REC's GroupSpecifier. How the levels nest is left to insertField.
        if (members.size() > 0) {
            Symbol root = members.get(0);
            if (root.isStrucutre()) {
                // assemble members...
                GroupSpecifier groupSpecifier = (GroupSpecifier) root.getGroupSpecifier();
                for (int i = 1; i < members.size(); i++) {
                    groupSpecifier.insertField(members.get(i), root);
                }
                return root;
            }
            // Several unrelated items become one "TEMP" carrier with a (-1,-1) position. Like "#",
            // it is unpacked by visitDeclareStatement and never defined under its own name; a
            // factored "#" member gives its names, as visitDeclareStatement unpacks one level only.
            if (members.size() > 1) {
                MultiSpecifier multiSpecifier = new MultiSpecifier();
                for (int i = 0; i < members.size(); i++) {
                    if (members.get(i).isMulti()) {
                        multiSpecifier.getSymbols().addAll(((MultiSpecifier) members.get(i).getMultiSpecifier()).getSymbols());
                    } else {
                        multiSpecifier.getSymbols().add(members.get(i));
                    }
                }
                Symbol temp = Symbol.create(new Position(-1, -1), new Position(-1, -1), "TEMP");
                temp.addSpecifier(multiSpecifier);
                return temp;
            }
            // A single non-structure member is returned unchanged for visitDeclareStatement to
            // define.
            return root;
        }

        return null;
    }


    /**
     * Each non-empty label prefix becomes a symbol with a LabelSpecifier. It is added through
     * symbolTable.add rather than defined in the current scope. The children are then visited as
     * usual.
     */
    @Override
    public Object visitLabelPrefixes(LabelPrefixesContext ctx) {
        for (LabelPrefixContext l : ctx.labelPrefix()) {
            String s = l.ID().getSymbol().getText();
            if (s.compareTo("")!=0) {
                Symbol label = Symbol.create(getStart(ctx), getStop(ctx), s);
                label.addSpecifier(new LabelSpecifier());
                symbolTable.add(label);
            }
        }
        return super.visitLabelPrefixes(ctx);
    }

    /**
     * Same traversal order as parseGroup, but no level numbers are set, because factored names
     * form a flat list.
     */
    private Object parseMulti(DeclareGroupContext declareGroup, ArrayList<Symbol> symbols) {

        if (declareGroup.declareGroup() != null) {
            parseMulti(declareGroup.declareGroup(), symbols);
        }

        Symbol symbol = (Symbol) visitDeclareItem(declareGroup.declareItem());
        if (symbol != null) {
            symbols.add(symbol);
        }
        return symbol;
    }

    /**
     * Builds a symbol from one attribute list: a single type specifier plus every declarator, in
     * the order the attributes appear.
     */
    private Symbol evaluateDeclaration(DeclareItemContext ctx, String name) {

        SymbolTypeSpecifier type = evaluateSpecifier(ctx.attributeList());
        Symbol symbol = Symbol.create(getStart(ctx), getStop(ctx), name);
        symbol.addSpecifier(type);

        ArrayList<SymbolType> declarators = evaluateDeclarator(ctx.attributeList());
        for (SymbolType declarator : declarators) {
            symbol.addDeclarator(declarator);
        }
        return symbol;
    }

    /**
     * The first matching test wins, in this order: BUILTIN, ENTRY, CHARACTER, BIT, FIXED or FLOAT,
     * PICTURE, FILE, POINTER. Anything else, including a missing attribute list, becomes a
     * GroupSpecifier tied to the current scope. That is why a bare "1 REC" is treated as a
     * structure root.
     */
    private SymbolTypeSpecifier evaluateSpecifier(AttributeListContext context) {

        if (context != null) {

            if (isBUILTIN(context)) {
                return new BuiltinSpecifier();
            } else if (isENTRY(context)) {
                return new EntrySpecifier();
            } else if (isCHARACTER(context)) {

                // A length of -1 means no length was given. When several lengths appear, the last
                // one wins. For example, CHAR(10) VARYING gives StringSpecifier(10, true).
                int length = -1;
                boolean varying = false;

                for (AttributeContext ac : context.attribute()) {
                    if (ac.dataAttribute() != null) {
                        if (ac.dataAttribute().VARYING() != null) {
                            varying = true;
                        }
                        if (ac.dataAttribute().length() != null) {
                            length = Integer.parseInt(ac.dataAttribute().length().getText());
                        }
                    }
                }
                return new StringSpecifier(length, varying);
            } else if (isBIT(context)) {
                int length = -1;
                boolean varying = false;

                for (AttributeContext ac : context.attribute()) {
                    if (ac.dataAttribute() != null) {
                        if (ac.dataAttribute().VARYING() != null) {
                            varying = true;
                        }
                        if (ac.dataAttribute().length() != null) {
                            length = Integer.parseInt(ac.dataAttribute().length().getText());
                        }
                    }
                }
                return new BitSpecifier(length, varying);
            } else if (isFIXED(context) || isFLOAT(context)) {
                // FIXED takes precedence if both FIXED and FLOAT appear. For example, FIXED
                // DEC(7,2) gives base FIXED, scale DECIMAL, precision 7 and decimals 2. BINARY is
                // checked after DECIMAL, so it overrides DECIMAL within the same attribute. When
                // neither appears, setScale is not called.
                Base base = isFIXED(context) ? Base.FIXED : Base.FLOAT;
                ArithmeticSpecifier specifier = new ArithmeticSpecifier(base);
                for (AttributeContext ac : context.attribute()) {
                    if (ac.dataAttribute() != null) {
                        if (ac.dataAttribute().DECIMAL() != null) {
                            specifier.setScale(Scale.DECIMAL);
                        }
                        if (ac.dataAttribute() != null && ac.dataAttribute().BINARY() != null) {
                            specifier.setScale(Scale.BINARY);
                        }
                        if (ac.dataAttribute() != null && ac.dataAttribute().numberOfDigits() != null && ac.dataAttribute().numberOfDigits().NUMBER() != null) {
                            int precision = Integer.parseInt(ac.dataAttribute().numberOfDigits().NUMBER().getText());
                            specifier.setPrecision(precision);
                        }
                        if (ac.dataAttribute() != null && ac.dataAttribute().scalingFactor() != null && ac.dataAttribute().scalingFactor().NUMBER() != null) {
                            int decimals = Integer.parseInt(ac.dataAttribute().scalingFactor().NUMBER().getText());
                            specifier.setDecimals(decimals);
                        }
                    }
                }
                return specifier;
            } else if (isPICTURE(context)) {
                // isPICTURE tested the same condition, so this loop always finds a PICTURE
                // attribute and returns its string constant text as written.
                for (AttributeContext ac : context.attribute()) {
                    if (ac.dataAttribute() != null && ac.dataAttribute().PICTURE() != null) {
                        return new PictureSpecifier(ac.dataAttribute().stringConstant().getText());
                    }
                }
            } else if (isFILE(context)) {
                // Each file attribute is stored as its source text, in order.
                FILESpecifier fs = new FILESpecifier();
                for (AttributeContext ac : context.attribute()) {
                    if (ac.fileAttributes() != null && ac.fileAttributes().fileAttribute() != null) {
                        for (FileAttributeContext fileAttribute :ac.fileAttributes().fileAttribute() ) {
                            fs.getAttributes().add(fileAttribute.getText());
                        }
                    }
                }
                return fs;
            } else if (isPOINTER(context)) {
                return new PointerSpecifier();
            }
        }

        // The group fallback records BASED from the locator reference and LIKE from the structure
        // variable's text. If either appears more than once, the last one wins.
        GroupSpecifier groupSpecifier = new GroupSpecifier(symbolTable.getCurrentScope());
        if (context != null && context.attribute() != null) {
            for (AttributeContext ac : context.attribute()) {
                if (ac.BASED() != null && ac.locatorReference() != null) {
                    groupSpecifier.setBased(ac.locatorReference().reference());
                }
                if (ac.LIKE() != null) {
                    groupSpecifier.setLike(ac.structureVariable().getText());
                }
            }
            return groupSpecifier;
        }
        return groupSpecifier;
    }

    /**
     * Produces one declarator per array-bound, INITIAL or DEFINED attribute, in attribute order.
     * The result is empty when the list is null or carries none of these.
     */
    private ArrayList<SymbolType> evaluateDeclarator(AttributeListContext context) {

        ArrayList<SymbolType> declarators = new ArrayList<SymbolType>();
        // Holds the most recent DEFINED declarator, so a POSITION attribute later in the same list
        // can attach its expression to it.
        DefinedDeclarator defined = null;

        if (context != null) {

            for (int i = 0; i < context.attribute().size(); i++) {

                AttributeContext attribute = context.attribute().get(i);
                DataAttributeContext dataAttribute = attribute.dataAttribute();

                if (dataAttribute != null) {

                    if (dataAttribute.attributeBound().size() > 0) {

                        ArrayDeclarator declarator = new ArrayDeclarator();
                        for (AttributeBoundContext b : dataAttribute.attributeBound()) {
                            // Each dimension keeps its lower bound, 1 where none is given, and its
                            // upper bound. For example, (0:10,3) adds dimensions 0:10 and 1:3.
                            int bound = Integer.parseInt(b.upperBound().getText());
                            declarator.addDimension(b.lowerBound() == null ? 1 : Integer.parseInt(b.lowerBound().getText()), bound);
                        }
                        declarators.add(declarator);
                    }
                }
                // One InitDeclarator collects all items of one INITIAL attribute. Each item adds
                // whichever of expression, constant and reference it has.
                if (attribute.initialItem().size() > 0) {

                    InitDeclarator declarator = new InitDeclarator();

                    for (InitialItemContext init : attribute.initialItem()) {

                        if (init.expression() != null) {
                            declarator.addExpression(init.expression());
                        }
                        if (init.constant() != null) {
                            declarator.addConstant(init.constant());
                        }
                        if (init.reference() != null) {
                            declarator.addReference(init.reference());
                        }
                    }
                    declarators.add(declarator);
                }
                if (attribute.DEFINED() != null) {
                    String reference = attribute.reference().getText();
                    defined = new DefinedDeclarator(reference);
                    declarators.add(defined);
                }
                // POSITION is applied only after a DEFINED attribute has appeared earlier in the
                // list. If no DEFINED came first, the POSITION attribute is ignored.
                if (attribute.POSITION() != null && defined != null) {
                    if (defined != null) {
                        if (attribute.expression() != null) {
                            defined.setPosition(attribute.expression());
                        }
                    } else {
                        LOG.warning("POSITION without DEFINED");
                    }
                }
            }
        }
        return declarators;
    }

    /**
     * The is* tests below each scan every attribute and return true on the first match. They are
     * called only with a non-null list, as evaluateSpecifier checks before calling them.
     */
    private boolean isBUILTIN(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.BUILTIN() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isENTRY(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.ENTRY() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isCHARACTER(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().CHARACTER() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isFIXED(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().FIXED() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isFLOAT(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().FLOAT() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * FILE, BUILTIN and ENTRY are tested on the attribute itself. CHARACTER, BIT, FIXED, FLOAT,
     * PICTURE and POINTER are tested on its data attribute.
     */
    private boolean isFILE(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.FILE() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isBIT(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().BIT() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isPICTURE(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().PICTURE() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isPOINTER(AttributeListContext context) {
        for (AttributeContext ac : context.attribute()) {
            if (ac.dataAttribute() != null && ac.dataAttribute().POINTER() != null) {
                return true;
            }
        }
        return false;
    }
}
