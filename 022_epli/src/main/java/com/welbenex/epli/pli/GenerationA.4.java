package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Emits Java declarations for PL/I variables, groups, ordinals, files, external entries and ON
 * units, one kind per request value.
 */
public class GenerationA extends PLIBaseVisitor<Object> {

    /**
     * Base class of every generated group class. It is static, so it is shared by all generators
     * and must be set before groups are emitted.
     */
    protected static String InheritClass;
    /**
     * Must be non-null before an automatic pass meets an ON unit. Blocks are appended in
     * generation order.
     */
    protected LinkedList<OnConditionBlock> onConditionBlocks;

    /**
     * Generate variables, and groups, bottom-up
     * @param blockSym the block whose declarations are generated
     * @param request the generation stage being requested
     */
    protected void generateVariables(Symbol blockSym, int request) {
        // A null block or a builtin produces no output.
        if (blockSym == null)
            return;
        Attributes attr = blockSym.getAttributes();
        if (attr.isBuiltin())
            return;

        List<Symbol> vars = null;
        // For request 4, an automatic group or variable passed in directly is emitted itself
        // rather than its children. Any other request walks the block's children.
        if (request == 4 && (blockSym.isGroup() || attr.isVariable()) && attr.isAutomatic() ) {
            // Process block symbol itself
            vars = new ArrayList<Symbol>();
            vars.add(blockSym);
        } else {
            // Process definitions inside block symbol
            vars = blockSym.getChildren();
        }
        // A symbol with no children produces no output.
        if (vars == null)
            return;

        for (Symbol aVariable : vars) {
            attr = aVariable.getAttributes();
            if (attr.isBuiltin())
                continue;
            switch (request) {
                case -6:
                case 6: // ON-unit instances
                    // ON units declared in nested BEGIN blocks get their instances emitted at this
                    // level.
                    if (attr.isBeginBlock()) {
                        generateVariables(aVariable, request);
                        continue;
                    }
                    // The constructor's subject is the file reference if present, otherwise the
                    // condition reference, otherwise null.
                    if (attr.isUnspecified() && attr.getMisc("ONUNIT") != null) {
                        // This cast relies on an automatic pass (4 or 5) having already run on
                        // this scope and replaced basedOn with an OnConditionBlock. If request 6
                        // runs first, basedOn still holds the statement context and the cast
                        // fails.
                        OnConditionBlock conditionBlock = (OnConditionBlock) attr.getBasedOn();
                        if (conditionBlock.fileReference != null) {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName,
                                    conditionBlock.fileReference != null ? conditionBlock.fileReference.referencedName() : "null");
                        } else if (conditionBlock.conditionReference != null) {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName,
                                    conditionBlock.conditionReference != null ? conditionBlock.conditionReference.referencedName() : "null");
                        } else {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName, "null");
                        }
                        aVariable.setGenerated();
                        attr.mark();
                    }
                    continue;

                case -5:
                case -4:
                case 4:
                case 5: // Automatics, with and without a qualifier
                {
                    String saveQualifier = aVariable.getQualifier();
                    // Request 4/-4 takes only symbols without a qualifier, and request 5/-5 takes
                    // only qualified ones. Each symbol is therefore emitted by exactly one of the
                    // two passes.
                    if( (request == 4 || request == -4) == (saveQualifier != null) )
                        continue;
                    // The qualifier is cleared so the declaration is emitted under its unqualified
                    // name. Line 277 puts it back.
                    if( saveQualifier != null )
                        aVariable.setQualifier(null);
                    // A negative request means the symbol is a member of a group being expanded,
                    // so the static and BASED filter does not apply. At positive requests, statics
                    // and BASED variables without a handle pointer are left to case 2, and
                    // EXTERNAL symbols are never handled here.
                    if (!attr.isExternal() && (request < 0 || !attr.isStatic() && (!attr.isBased() || attr.isHandlePointer()))) {
                        if (aVariable.endToken() != null) {
                            ErrorHandler.GenerateListing(aVariable.endToken());
                        }
                        // Declarations in nested BEGIN blocks are emitted into the current scope
                        // with the same request.
                        if( attr.isBeginBlock()){
                            generateVariables(aVariable, request);
                        }
                        else
                        if( attr.isParameter() && attr.isGroup() ){
                            // A BYVALUE or INONLY group parameter that may be modified is replaced
                            // by a copy, so changes do not reach the caller. An aliased parameter
                            // is copied through the alias's class.
                            if ((attr.isByValue() || attr.isInOnly()) && attr.mightBeModified() ) {
                                generate("%n%1$s = new %2$s(%3$s);", aVariable.declaredName(),
                                        aVariable.hasAlias()? aVariable.getAlias().className():aVariable.className(),
                                        aVariable.declaredName());
                            }
                            // The parameter is marked generated even when no copy is emitted.
                            aVariable.setGenerated();
                            attr.mark();
                        } else {
                            // A symbol already emitted by an earlier pass is not declared again.
                            if (aVariable.isGenerated())
                                continue;
                            if (attr.isGroup() ) {
                                if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                                    generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName());
                                // The group's class is written before the field that instantiates
                                // it. Its members are generated with -4 so they bypass the
                                // positive-request filter.
                                generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                                generateVariables(aVariable, -4);
                                generateGroupMethods(aVariable);
                                generate("%n} // of %1$s", aVariable.className());
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            // A member is declared without an initializer. A
                                            // symbol that is not a member is given its own new
                                            // instance.
                                            if( aVariable.isMember() )
                                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%nArray<%1$s> %2$s = %3$s;",
                                                        attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        }
                                        aVariable.setGenerated();
                                        attr.mark();
                                    }
                                } else if (!attr.isBased() || attr.isHandlePointer()) {
                                    if (attr.isControlled()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                    } else if (attr.isWrappered()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else {
                                            // Wrapped types are initialised from the INITIAL
                                            // attribute through CodeBlock rather than with a
                                            // no-argument constructor.
                                            String init = CodeBlock.InitialValue(attr, false);
                                            generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                        }
                                        aVariable.setGenerated();
                                        attr.mark();
                                    } else {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                    }
                                }
                            } else if (attr.isOrdinalVariable() && !attr.isParameter()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                String init;
                                if (attr.isControlled()) {
                                    // A CONTROLLED variable starts as a new empty wrapper instead
                                    // of its INITIAL value.
                                    init = "new " + attr.getFullType() + "()";
                                } else {
                                    init = attr.getInitial(0);
                                }
                                if (init == null) {
                                    // Without an INITIAL value, an ordinal variable starts at the
                                    // first value of its ORDINAL type. An unknown type, or one
                                    // with no values, trips the assertion.
                                    Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                    if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                        init = ordVal.getChildren().get(0).ordinalName();
                                    } else {
                                        EPLI.Assert(false);
                                    }
                                }
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                                aVariable.setGenerated();
                                attr.mark();
                            } else if (attr.isFile() && !attr.isParameter()) {
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", "IPLIFile", aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = %3$s(%4$s);", "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                                aVariable.setGenerated();
                                attr.mark();
                            } else if (attr.isVariable() && !attr.isParameter()) {
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        if( attr.getMisc("DYNAMIC") != null && !attr.isControlled() ){
                                            // A DYNAMIC, non-CONTROLLED array loses its DYNAMIC
                                            // attribute and gets no declaration in this pass. The
                                            // attribute set is made mutable only for the removal.
                                            // The symbol is not marked generated.
                                            attr.resetImmutable().removeAttribute("DYNAMIC").setImmutable();
                                        } else if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                            aVariable.setGenerated();
                                            attr.mark();
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%nArray<%1$s> %2$s = %3$s;", attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                            aVariable.setGenerated();
                                            attr.mark();
                                        }
                                    }
                                } else if (attr.isWrappered()) {
                                    String init = CodeBlock.InitialValue(attr, false);
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                    aVariable.setGenerated();
                                    attr.mark();
                                } else {
                                    // BASED scalars get no declaration here.
                                    if (attr.isBased())
                                        continue;
                                    String init;
                                    if (attr.isControlled()) {
                                        init = "new " + attr.getFullType() +"()";
                                    } else {
                                        init = CodeBlock.InitialValue(attr, false);
                                    }
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                                    aVariable.setGenerated();
                                    attr.mark();
                                }
                            } else if (attr.isParameter() && (attr.isByValue() || attr.isInOnly()) && attr.mightBeModified()) {
                                // Array or Complex parameters BYVALUE or INONLY get a 'copy' of the parameter, if allowed to be modified.
                                if (attr.isArray()) {
                                    // Array parameters are copied through the Array copy
                                    // constructor.
                                    generate("%n%2$s = new Array<%1$s>(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                } else if (attr.isGroup()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%2$s = new %1$s(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                } else if (!attr.isImmutable()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%2$s = new %1$s(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                }
                                aVariable.setGenerated();
                                attr.mark();
                            } else if (attr.isUnspecified() && attr.getMisc("ONUNIT") != null && attr.getValue() != null) {
                                // Builds the ON-unit class from the stored ON statement.
                                // Afterwards the value is cleared and basedOn is replaced by the
                                // OnConditionBlock, so the check for a non-null value lets each ON
                                // unit produce its class only once.
                                OnConditionBlock conditionBlock = (OnConditionBlock) visit((ParserRuleContext) attr.getValue());
                                conditionBlock.className = aVariable.className();
                                // The instance name is the class name with its second character
                                // lowercased, for example "_OnErr" becomes "_onErr". A class name
                                // shorter than two characters makes substring throw.
                                conditionBlock.instanceName = new StringBuilder(conditionBlock.className).replace(1, 2, conditionBlock.className.substring(1, 2).toLowerCase())
                                        .toString();
                                // basedOn still holds the ON statement's context here. It is
                                // copied into statementctx before line 273 overwrites it with the
                                // block.
                                conditionBlock.statementctx = (ParserRuleContext) attr.getBasedOn();
                                // The handler's subject type is IPLIFile when the ON unit names a
                                // file, and Condition otherwise.
                                generate("%n/**%n * ON UNIT for %2$s%n */%nclass %1$s extends OnUnit {"+
                                        "%npublic %1$s(Condition.CONDITION _condition, %3$s _subject) {"+
                                        "%nsuper(_condition, _subject);%n}%n%n@Override%npublic void handler(" +
                                        "Condition _condition) {",
                                        conditionBlock.className, conditionBlock.conditionName, conditionBlock.fileReference != null?
                                                "IPLIFile" : "Condition");
                                // Generate the ON-unit handler statements
                                visit(conditionBlock.statementctx);
                                generate("%n} // of handler%n} // of %1$s ON UNIT", conditionBlock.className);
                                // Keeps the block so request 6 can later emit its instance.
                                onConditionBlocks.add(conditionBlock);
                                attr.setValue(null);
                                attr.setBasedOn(conditionBlock);
                            }
                        }
                    }
                    // Restores the qualifier cleared above, once this symbol's declarations are
                    // emitted.
                    if( saveQualifier != null )
                        aVariable.setQualifier(saveQualifier);
                    continue;
                }

                case -3:
                case 3: // Groups, and group parameters
                    if (!attr.isProcedure() && !attr.isLabel()
                            && (request < 0 || attr.isParameter() && attr.isGroup())) {
                        if (attr.isGroup()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                if (aVariable.hasAlias()) {
                                    generate("%n/** %1$s */", "Group "+aVariable.pliName()+" Parameter aliased for Group "
                                            +aVariable.getAlias().pliName());
                                } else {
                                    generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName()+" Parameter");
                                }
                            }
                            // An aliased group parameter gets only the Javadoc line above. No
                            // class is generated for it.
                            if (!aVariable.hasAlias()) {
                                if (attr.isStatic()) {
                                    generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                                } else {
                                    generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                                }
                                aVariable.setGenerated();
                                attr.mark();
                                // A negative request lets every member through the filter at line
                                // 285, not only group parameters.
                                generateVariables(aVariable, -3);
                                generateGroupMethods(aVariable);
                                generate("%n} // of %1$s", aVariable.className());
                                if (!attr.isParameter()) {
                                    if (attr.isArray()) {
                                        if (attr.isBased() && !attr.isHandlePointer())
                                            continue;
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                            aVariable.setGenerated();
                                            attr.mark();
                                            continue;
                                        }
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                        else
                                            generate("%nArray<%1$s> %2$s = %3$s;",
                                                    attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        aVariable.setGenerated();
                                        attr.mark();
                                        continue;
                                    }
                                    if (attr.isBased() && !attr.isHandlePointer())
                                        continue;
                                    if (attr.isControlled()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                        continue;
                                    }
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                }
                            }
                            continue;
                        }
                        if (attr.isOrdinalVariable()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            String init = attr.getInitial(0);
                            if (init == null) {
                                Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                    init = ordVal.getChildren().get(0).ordinalName();
                                } else {
                                    EPLI.Assert(false);
                                }
                            }
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                            else if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        if (attr.isFile()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", "IPLIFile", aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s(%4$s);", "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        if (attr.isVariable()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if (attr.isArray()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                generate("%nArray<%1$s> %2$s = %3$s;", attr.getBaseType(), aVariable.declaredName(),
                                        CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isBased() && !attr.isHandlePointer())
                                continue;
                            if (attr.isControlled()) {
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isWrappered()) {
                                String init = CodeBlock.InitialValue(attr, false);
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            String init = CodeBlock.InitialValue(attr, false);
                            generate(genAnnotations(aVariable,false));
                            generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        }
                    }
                    continue;

                case -2:
                case 2: // Static variables and groups, ordinals, files and external entries
                    if (!attr.isProcedure() && !attr.isLabel()) {
                        if (attr.isEntry() && attr.isExternal()) {
                            // Only external entries that are referenced get an instance. Linkages
                            // other than OPTLINK and PLI produce nothing.
                            if ( !aVariable.getUsed().isEmpty() ) {
                                switch( attr.getLinkage() ) {
                                    case OPTLINK:
                                    case PLI:
                                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                                            generate("%n/**%n * %1$s%n * %2$s%n */", "External PROCEDURE OPTIONS(LINKAGE("+attr.getLinkage().toString()+")) "+
                                                    aVariable.pliName(), "instance variable");
                                        // Qualifies the class with its package when there is one.
                                        // For example, package "app" and class "Sub" give
                                        // "app.Sub", and an empty package gives "Sub".
                                        String klass = (aVariable.packageName().isEmpty()?"":aVariable.packageName()+".")+aVariable.className();
                                        // The empty first argument leaves the modifier as plain
                                        // "private". The fourth argument is the STATIC flag,
                                        // printed as true or false.
                                        generate("%nprivate%1$s %2$s %3$s = (%2$s) EPLI.RegisterProgram(%2$s.class, %4$s);", "",
                                                klass, aVariable.instanceName(), attr.isStatic() );
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            continue;
                        }
                        // At positive requests this case emits only STATIC, field and BASED
                        // (without handle pointer) symbols. Plain automatics are left to the
                        // automatic passes, and EXTERNAL ones to the external section. Negative
                        // requests are group members and all pass.
                        if (request >= 0 && (!attr.isStatic() && !attr.isField() &&
                                (!attr.isBased() || attr.isHandlePointer()) || attr.isExternal())) {
                            continue;
                        }
                        if (aVariable.endToken() != null) {
                            ErrorHandler.GenerateListing(aVariable.endToken());
                        }
                        if (attr.isGroup()) {
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName()+" Parameter");
                            }
                            if (attr.isStatic()) {
                                generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                            } else {
                                generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                            }
                            aVariable.setGenerated();
                            attr.mark();
                            // Members are generated with -2 so they pass the positive-request
                            // filter at line 456.
                            generateVariables(aVariable, -2);
                            generateGroupMethods(aVariable);
                            generate("%n} // of %1$s", aVariable.className());
                            if (!attr.isParameter()) {
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%nArray<%1$s> %2$s = %3$s;", attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        }
                                    }
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                aVariable.setGenerated();
                                attr.mark();
                                aVariable.setGenerated();
                            }
                            continue;
                        }
                        if (attr.isOrdinalVariable()) {
                            if (attr.isBased() && !attr.isHandlePointer())
                                continue;
                            String init;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = attr.getInitial(0);
                                if (init == null) {
                                    Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                    if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                        init = ordVal.getChildren().get(0).ordinalName();
                                    } else {
                                        EPLI.Assert(false);
                                    }
                                }
                            }
                            // Only STATIC ordinal variables become private static fields.
                            if (attr.isStatic()) {
                                generate(genAnnotations(aVariable,false));
                                generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(),
                                        aVariable.declaredName(), init);
                            } else {
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            }
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        if (attr.isOrdinal()) {
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                generate("%n/**%n * %1$s%n */", "Ordinal "+aVariable.pliName());
                            }
                            generate("%npublic static enum %1$s {", aVariable.ordinalName());
                            aVariable.setGenerated();
                            attr.mark();
                            // Maps the ordinal's INTERNALSTORAGE attribute to the Java type used
                            // for its values.
                            String valueType = Utils.toBasicType(aVariable.getAttributes().getMisc("INTERNALSTORAGE"));
                            // Complex ordinals carry an explicit value per constant, cast to the
                            // INTERNALSTORAGE type. For example, with type int, "A((int) 5), " is
                            // followed by a value field, a constructor and value().
                            if (attr.getMisc("COMPLEXORDINAL") != null) {
                                for (Symbol ordValue : aVariable.getChildren()) {
                                    generate("%n%1$s((%3$s) %2$s), ", ordValue.ordinalValue(), ordValue.getValue(), valueType);
                                }
                                generate(";%n%2$s value;%n%1$s(%2$s i) { value=i; }%n%2$s value() { return value; }%n}",
                                    aVariable.ordinalName(),valueType);
                                continue;
                            }
                            // A plain ordinal's value() is its position, so constants take 0, 1, 2
                            // and so on in declaration order. Java accepts the trailing ", "
                            // before ";".
                            for (Symbol ordValue : aVariable.getChildren()) {
                                generate("%n%1$s, ", ordValue.ordinalValue());
                            }
                            generate(";%npublic %1$s value() {%nreturn (%1$s) ordinal();%n}%n}", valueType );
                            continue;
                        }
                        // A file variable is created through PLIFile.New from its declared
                        // attributes, unless it is a member.
                        if (attr.isFile()) {
                            if( aVariable.isMember() )
                                generate(attr.isStatic()?
                                    "%nprivate static %1$s %2$s;":
                                    "%nprivate %1$s %2$s;", "IPLIFile",aVariable.declaredName());
                            else
                                generate(attr.isStatic()?
                                    "%nprivate static %1$s %2$s = %3$s(%4$s);":
                                    "%nprivate %1$s %2$s = %3$s(%4$s);",
                                        "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        if (attr.isVariable() && (!attr.isBased() || attr.isHandlePointer())) {
                            String init;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = attr.getInitial(0);
                            }
                            if (attr.isArray()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate( attr.isStatic()?
                                            "%nprivate static %1$s %2$s;":
                                            "%nprivate %1$s %2$s;",
                                            attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate( attr.isStatic()?
                                                    "%nprivate static %1$s %2$s = new %1$s(%3$s);":
                                                    "%nprivate %1$s %2$s = new %1$s(%3$s);",
                                                    attr.getFullType(), aVariable.declaredName(), "");
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate(attr.isStatic()?
                                        "%nprivate static Array<%1$s> %2$s;":
                                        "%nprivate Array<%1$s> %2$s;",
                                        attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate(attr.isStatic()?
                                            "%nprivate static Array<%1$s> %2$s = %3$s;":
                                            "%nprivate Array<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true));
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isWrappered()) {
                                init = CodeBlock.InitialValue(attr, false);
                                generate(genAnnotations(aVariable,false));
                                if (attr.isStatic()) {
                                    if( aVariable.isMember() )
                                        generate("%nprivate static %1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%nprivate static %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(),init);
                                } else {
                                    if( aVariable.isMember() )
                                        generate("%nprivate %1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%nprivate %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(),init);
                                }
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isBased())
                                continue;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = CodeBlock.InitialValue(attr, false);
                            }
                            generate(genAnnotations(aVariable,false));
                            if (attr.isStatic()) {
                                if( aVariable.isMember() )
                                    generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                                else
                                    generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            } else
                                generate("%nprivate %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        }
                        continue;
                    }
                    // Procedures and labels contribute nothing themselves. Their nested
                    // declarations are walked with the same request.
                    generateVariables(aVariable, request);
                    continue;

                case -1:
                case 1: // External groups and variables, handled below
                    break;

                case 0: // Look for external top-level groups and variables
                    if (!attr.isProcedure() && !attr.isLabel()) {
                        if (attr.isExternal() && (attr.isGroup() || attr.isVariable()) && aVariable.isTopLevel()) {
                            // Switches the request to 1 and drops through to the external section.
                            // The local request stays 1 for the remaining siblings in this loop.
                            request = 1;
                            break;
                        }
                        continue;
                    }
                    // Procedures and labels are searched recursively for external top-level
                    // declarations.
                    generateVariables(aVariable, request);
                    continue;

                default:
                    // Reached only for an unknown request value.
                    EPLI.Assert(false);
                    continue;
            }

            // External groups and variables, each top-level one in its own class file
            if (!attr.isProcedure() && !attr.isLabel()) {
                // At positive requests only EXTERNAL symbols are emitted here.
                if (request >= 0 && !attr.isExternal())
                    continue;
                if ((attr.isGroup() || attr.isVariable()) && aVariable.isTopLevel()) {
                    // Each top-level external group or variable opens its own class file. Line 847
                    // closes it with generateClassFile(null, null).
                    generateClassFile(aVariable.className(), attr.isProcedure() ? "Procedure": attr.isGroup()?"Group":"Variable");
                    if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) ){
                        generate("%n");
                        generate("%n// %1$s","External level-1 structure  "+aVariable.pliName());
                    }
                    aVariable.setGenerated();
                }
                if (attr.isGroup() ) {
                    if (aVariable.endToken() != null)
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    // A nested external group becomes a static inner class of the enclosing
                    // structure's class.
                    if( !aVariable.isTopLevel() ) {
                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                            generate("%n/**%n * %1$s%n */", "Group "+aVariable.className());
                        generate(genAnnotations(aVariable,false));
                        generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                        aVariable.setGenerated();
                    }
                    // A negative request makes line 681 accept members that are not themselves
                    // EXTERNAL.
                    generateVariables(aVariable, -1);
                    if (attr.isArray()) {
                        if (!attr.isBased() || attr.isHandlePointer()) {
                            if (attr.isControlled()) {
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                attr.mark();
                                aVariable.setGenerated();
                            } else {
                                if( aVariable.isMember() )
                                    generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate("%nArray<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                attr.mark();
                                aVariable.setGenerated();
                            }
                        }
                    } else if (!attr.isBased() || attr.isHandlePointer()) {
                        if (attr.isControlled()) {
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                            attr.mark();
                            aVariable.setGenerated();
                        } else if (!attr.isStatic() && (attr.isHandlePointer() || attr.isRedefined() || attr.isByAddr())) {
                            String init = CodeBlock.InitialValue(attr, false);
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        } else if (!attr.isStatic()) {
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                            attr.mark();
                            aVariable.setGenerated();
                        }
                    }
                } else if (attr.isOrdinalVariable()) {
                    if (aVariable.endToken() != null) {
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    }
                    String init = attr.getInitial(0);
                    if (attr.isBased() && !attr.isHandlePointer())
                        continue;
                    if (attr.isControlled()) {
                        init = "new " + attr.getFullType() + "()";
                    } else if (init == null) {
                        Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                        if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                            init = ordVal.getChildren().get(0).ordinalName();
                        } else {
                            EPLI.Assert(false);
                        }
                    }
                    generate(genAnnotations(aVariable,false));
                    // External ordinal variables become public static fields of their class file.
                    generate("%npublic static %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                    attr.mark();
                    aVariable.setGenerated();
                } else if (attr.isFile()) {
                    if (aVariable.endToken() != null) {
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    }
                    generate(genAnnotations(aVariable,false));
                    // External file variables become public static fields initialised through
                    // PLIFile.New.
                    generate("%npublic static %1$s %2$s = %3$s(%4$s);", "IPLIFile",
                            aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                    attr.mark();
                    aVariable.setGenerated();
                } else if (attr.isVariable() ) {
                    if (aVariable.endToken() != null)
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    String init = attr.getInitial(0);
                    if( attr.isArray() ){
                        if (!attr.isBased() || attr.isHandlePointer()) {
                            if (attr.isControlled() ) {
                                generate(genAnnotations(aVariable,false));
                                // A positive request means a top-level symbol in its own class
                                // file, which gets a static field. A negative request means a
                                // group member, which gets an instance field.
                                generate((request>0)?"%npublic static %1$s %2$s = new %1$s(%3$s);":"%npublic %1$s %2$s = new %1$s(%3$s);", attr.getFullType(), aVariable.declaredName(), "");
                                attr.mark();
                                aVariable.setGenerated();
                            } else {
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%nArray<%1$s> %2$s;",
                                            attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate("%nArray<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(),
                                            CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                attr.mark();
                                aVariable.setGenerated();
                            }
                        }
                    } else if (attr.isWrappered()) {
                        init = CodeBlock.InitialValue(attr, false);
                        generate(genAnnotations(aVariable,false));
                        generate((request>0)?"%npublic static %1$s %2$s = %3$s;":"%npublic %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                        aVariable.setGenerated();
                        attr.mark();
                    } else {
                        // BASED external scalars get no declaration here.
                        if (attr.isBased())
                            continue;
                        if( attr.isControlled() )
                            init = "new " + attr.getFullType() + "()";
                        else
                            init = CodeBlock.InitialValue(attr, false);
                        generate(genAnnotations(aVariable,false));
                        if( aVariable.isMember() )
                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                        else
                            generate((request>0)?"%npublic static %1$s %2$s = %3$s;":"%npublic %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                        attr.mark();
                        aVariable.setGenerated();
                    }
                }
                // Closes the class opened for a group, or for a top-level variable at line 684.
                // Group methods must be written before the closing brace.
                if ((attr.isGroup() || aVariable.isTopLevel()) && !attr.isEntry()) {
                    if (attr.isGroup())
                        generateGroupMethods(aVariable);
                    // A level-1 symbol whose declaration has not yet been marked gets a single
                    // shared static instance of its own class.
                    if (aVariable.getLevel() == 1 && !attr.isFile() && !attr.isMarked()) {
                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) ){
                            generate("%n");
                            generate("%n// %1$s","Single instance for this static external variable " + aVariable.className() + " (" + aVariable.pliName() + ")");
                        }
                        generate("%npublic static %1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                        aVariable.setGenerated();
                        attr.mark();
                    }
                    generate("%n} // of %1$s", aVariable.className());
                    // After a nested group's class is closed, a field of that type is declared in
                    // the enclosing class.
                    if (aVariable.getLevel() > 1) {
                        generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                        aVariable.setGenerated();
                        attr.mark();
                    }
                }
                // Only top-level groups and variables that are not entries opened a class file, so
                // only they close one here.
                if (!attr.isGroup() && !attr.isVariable() || !aVariable.isTopLevel() || attr.isEntry())
                    continue;
                // Close the class file of the top-level structure
                generateClassFile(null, null);
                continue;
            }
            // Procedures and labels in the external passes are walked for nested declarations.
            generateVariables(aVariable, request);
        }
    }
}
