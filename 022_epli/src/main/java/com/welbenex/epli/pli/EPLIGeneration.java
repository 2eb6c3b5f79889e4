/*
 * Translates a parsed program into Java source text by walking the parse tree with a visitor and
 * printing code fragments to a PrintStream. Every fragment goes through one writer that re-indents
 * lines by counting braces, so indentation carries over from one call to the next and depends on
 * emit order. Declarations come from the symbol table rather than from the tree. The top-level
 * procedure is emitted inline, and nested procedures are queued and emitted afterwards as further
 * methods. Fields such as the current procedure symbol and the return flag link the procedure,
 * RETURN and PUT visitors, so those visits must happen in source order.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLIErrorHandler;
import com.welbenex.epli.EPLIVersion;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Each visit method either returns null after writing code, or returns a value for its parent to
 * use: a List of PutItemInfo, a List of data items, an Integer, or a quoted string's source text.
 */
public class EPLIGeneration extends PLIBaseVisitor<Object> {

    /**
     * Every fragment is printed here as soon as it is indented.
     */
    PrintStream out = null;

    /**
     * Number of spaces added to the indent for each '{' written and removed for each '}'.
     */
    static final int INDENT = 4;
    /**
     * Base class for the nested classes generated for groups. It is evaluated once, when this
     * class is initialized, so it reflects the compiler mode in effect at that moment.
     */
    static String InheritClass = EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)
            ? "Group"
            : "Variable";

    /**
     * Current indentation in spaces. It persists across generate calls, so a '{' emitted by one
     * call indents every later line until some later call emits the matching '}'.
     */
    int indent = 0;
    /**
     * Zero while a top-level procedure is being opened. It is raised while that procedure's body
     * is visited, so any procedure block met inside the body is deferred rather than emitted
     * inline.
     */
    int procDepth = 0;

    /**
     * Nested procedure blocks waiting to be emitted as separate methods after the main procedure.
     * The list can grow while it is being drained.
     */
    List<ParserRuleContext> privateMethods = new LinkedList<ParserRuleContext>();

    /**
     * Set when a procedure header is emitted and cleared when that procedure's block ends. RETURN
     * statements use it to check the procedure's declared return kind.
     */
    Symbol currentProcSym = null;
    /**
     * Holds "String" only while a PUT statement is being visited, and is null otherwise.
     */
    String targetStorageType = null;

    /**
     * Set by a RETURN statement so that a RETURN immediately following it emits nothing. PUT
     * statements and procedure block ends clear it.
     */
    boolean lastStatementWasReturn = false;

    /**
     * Resets the error handler's source position so that messages from this pass start from a
     * clean file and line state.
     */
    public EPLIGeneration(PrintStream out) {
        this.out = out;
        EPLIErrorHandler.SourceReset();
    }
    /**
     * Scans the block one character at a time. After each newline it inserts the current indent as
     * spaces, and it adjusts the indent at every brace, including braces inside string text.
     * Example: with indent 4, "\nfoo {" becomes "\n    foo {" and the indent becomes 8; a later
     * "\n}" gets 4 spaces and returns the indent to 4.
     */
    private void generate(String block, Object[] replacements) {
        StringBuilder ret = new StringBuilder(block);
        for (int p = 0; p < ret.length(); ++p) {
            switch (ret.charAt(p)) {
                case '\n':
                    // A line that starts with '}' is padded to one level less, because the brace
                    // itself only lowers the indent after the padding is chosen. At indent 4 or
                    // less it gets no padding at all.
                    if (p+1 < ret.length() && ret.charAt(p+1) == '}') {
                        if (indent > INDENT) {
                            // The padding goes in at position 1, which is just after the newline
                            // for blocks that start with a newline and a closing brace, such as
                            // the "%n}" and "%n} else {" idioms used throughout this file.
                            ret.insert(1, String.format("%1$-"+(indent-INDENT)+"s", ""));
                            p += (indent-INDENT);
                        }
                    } else if (indent > 0) {
                        // Advancing p past the inserted spaces keeps the scan from reading them
                        // back.
                        ret.insert(p+1, String.format("%1$-"+indent+"s", ""));
                        p += indent;
                    }
                    break;
                case '{':
                    indent += INDENT;
                    break;
                // A '}' with no matching '{' makes the indent negative and trips the assertion.
                case '}':
                    indent -= INDENT;
                    EPLI.Assert(indent >= 0);
                    break;
            }
        }
        // Formatting runs after the indent pass, so any braces produced by the replacements are
        // not counted. With no replacements the text is printed exactly as it stands, with no
        // format processing.
        if (replacements != null)
            out.print(String.format(ret.toString(), replacements));
        else
            out.print(ret.toString());
    }
    private void generate(String block) {
        generate(block, null);
    }

    /**
     * Emits declarations for the children of blockSym. Request 1 selects STATIC or EXTERNAL
     * children, and only when blockSym is at depth 0. Request 2 selects children that are neither.
     * A group becomes a nested class whose members are produced by recursing with the same
     * request, followed by one instance of that class. A scalar is declared only when it has a
     * storage type. A null symbol or a symbol with no children emits nothing.
     */
    private void generateVariables(Symbol blockSym, int request) {

        // emit declarations for the children of blockSym selected by request
        if (blockSym == null) return;
        List<Symbol> vars = blockSym.getChildren();
        if (vars == null) return;
        for (Symbol aVariable : blockSym.getChildren()) {
            Attributes attr = aVariable.getAttributes();
            // A child with no attributes is treated as a plain local variable with empty
            // attributes.
            if (attr == null) attr = new Attributes();

            switch (request) {
                case 1:     //  request static or external variables
                    if (blockSym.depth() == 0 && (attr.isStatic() || attr.isExternal())) {
                        // A STATIC group becomes a private static nested class. An EXTERNAL-only
                        // group becomes a package-level nested class.
                        if (aVariable.isGroup()) {
                            if (attr != null && attr.isStatic())
                                generate(CodeBlock.Idiom("%nprivate static class %1$s extends %2$s {",
                                        Utils.CamelCase(aVariable.getName()), InheritClass));
                            else
                                generate(CodeBlock.Idiom("%nclass %1$s extends %2$s {",
                                        Utils.CamelCase(aVariable.getName()), InheritClass));
                            generateVariables(aVariable, request);
                            generate(CodeBlock.Idiom("%n}"));
                            // Without a storage type the group is instantiated with its own class
                            // name in CamelCase. With one, the variable is typed by that storage
                            // name and given its initial value.
                            if (attr.getStorage() == null)
                                generate(CodeBlock.Idiom("%n%1$s %2$s = new %1$s();",
                                        Utils.CamelCase(aVariable.getName()),
                                        Utils.CamelBack(aVariable.getName())));
                            else
                                generate(CodeBlock.Idiom("%nprivate static %1$s %2$s = %3$s;",
                                        Utils.CamelCase(attr.getStorage()),
                                        Utils.CamelBack(aVariable.getName()),
                                        CodeBlock.InitialValue(attr)));
                        } else {
                            // java scalar
                            if (attr.getStorage() != null) {
                                String init = attr.getInitial();
                                init = CodeBlock.InitialValue(attr);
                                // The Java type is the storage string as it stands, and the
                                // variable name is the symbol name in CamelCase.
                                generate(CodeBlock.Idiom("%nprivate static %1$s %2$s = %3$s;",
                                        attr.getStorage(),
                                        Utils.CamelCase(aVariable.getName()), init));
                            }
                        }
                    }
                    break;
                case 2:     // request local variables
                    // Locals are emitted without a depth check, so this branch also fills the
                    // members of nested group classes during recursion.
                    if (!attr.isStatic() && !attr.isExternal()) {
                        if (aVariable.isGroup()) {
                            generate(CodeBlock.Idiom("%nclass %1$s extends %2$s {",
                                    Utils.CamelCase(aVariable.getName()), InheritClass));
                            generateVariables(aVariable, request);
                            generate(CodeBlock.Idiom("%n}"));
                            if (attr.getStorage() == null)
                                generate(CodeBlock.Idiom("%n%1$s %2$s = new %1$s();",
                                        Utils.CamelCase(aVariable.getName()),
                                        Utils.CamelBack(aVariable.getName())));
                            else
                                generate(CodeBlock.Idiom("%n%1$s %2$s = %3$s;",
                                        Utils.CamelCase(aVariable.getName()),
                                        Utils.CamelBack(aVariable.getName()),
                                        CodeBlock.InitialValue(attr)));
                        } else {
                            // java scalar
                            if (attr != null) {
                                if (attr.getStorage() != null) {
                                    String init = CodeBlock.InitialValue(attr);
                                    // Local scalars use the CamelBack form of the name, while the
                                    // static scalars in request 1 use CamelCase.
                                    generate(CodeBlock.Idiom("%n%1$s %2$s = %3$s;",
                                            attr.getStorage(),
                                            Utils.CamelBack(aVariable.getName()), init));
                                }
                            }
                        }
                    }
                    break;
                // Any request other than 1 or 2 trips the assertion.
                default:    EPLI.Assert(false);
            }
        }
    }

    /**
     * Lets optional children be visited without a null check at the call site.
     */
    private Object maybeVisit(ParserRuleContext ctx) {
        if (ctx != null)
            return visit(ctx);
        else
            return null;
    }

    /**
     * Visits every context in the list in order and returns the first non-null result. Later
     * results are discarded. A null or empty list yields null.
     */
    private Object maybeVisit(List ctx) {
        Object first = null;
        if (ctx != null) {
            for (Object aCtx : ctx) {
                if (first == null)
                    first = visit((ParserRuleContext)aCtx);
                else
                    visit((ParserRuleContext)aCtx);
            }
        }
        return first;
    }


    /**
     * Writes the whole Java class in a fixed order: the prolog with the opening class brace, user
     * code from the top-level procedure, the deferred nested procedures, a static main() for the
     * first MAIN procedure, and, outside DT/JAVA mode, the runtime interface methods. It finishes
     * with the closing brace and returns the compiler's return code.
     */
    @Override public Object visitProgram(PLI.ProgramContext ctx) {
        // The compile timestamp is taken from the local clock and written into the header comment
        // of the generated class.
        String compiledOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String prolog = CodeBlock.Idiom(
            EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)
                ? "package %1$s;%n" +
                  "import com.welbenex.epli.runtime.*;%n" +
                  "/*%n" +
                  " * generated by Sample Systems Co. %2$s%n" +
                  " * compiled on %3$s%n" +
                  " */%n" +
                  "public class %4$s {"
                : "package %1$s;%n" +
                  "import com.welbenex.epli.runtime.*;%n" +
                  "import com.welbenex.ecs.exec.*;%n" +
                  "import com.welbenex.ecs.api.ICallTarget;%n" +
                  "/*%n" +
                  " * generated by Sample Systems Co. %2$s%n" +
                  " * compiled on %3$s%n" +
                  " */%n" +
                  "public class %4$s extends CobolBase implements ICobolProgram, ICallTarget {",
                EPLICompiler.CurrentPackageName, EPLIVersion.ProductVersion(),
                compiledOn, EPLICompiler.CurrentClass);
        // An empty package name leaves the text "package ;" in the prolog, and it is removed so
        // the output has no package clause.
        if (EPLICompiler.CurrentPackageName.isEmpty())
            prolog = prolog.replace("package ;", "");
        generate(prolog);
        generate(CodeBlock.Idiom("%n"));
        generate(CodeBlock.Idiom("%n// %1$s", "============= BEGIN USER GENERATED CODE ============="));
        generate(CodeBlock.Idiom("%n"));

        // Compiler directives such as line directives are visited first, so that the source
        // position override is in place before the procedure is processed.
        maybeVisit(ctx.compilerDirective());

        // Visited with procDepth 0, so this emits the top-level procedure inline and queues any
        // nested procedure blocks it contains.
        visit(ctx.procedureBlock());

        // now gen private methods
        for (int i = 0; i < privateMethods.size(); ++i) {
            ParserRuleContext prcctx = privateMethods.get(i);
            // Each queued block is visited as if it were top level, so it is emitted as its own
            // method. Blocks nested inside it are appended to the list, and the index loop, which
            // re-reads size() on each pass, reaches them too.
            procDepth = 0;
            visit(prcctx);
        }

        generate(CodeBlock.Idiom("%n"));
        generate(CodeBlock.Idiom("%n// %1$s", "============== END USER GENERATED CODE =============="));
        generate(CodeBlock.Idiom("%n"));

        // Java: if procedure has MAIN create main method

        ListIterator<Symbol> symbIt = Symbol.Top().getChildren().listIterator();
        // Only direct children of the top symbol are checked, so only top-level procedures can
        // become the entry point.
        while (symbIt.hasNext()) {
            Symbol isItMain = symbIt.next();
            Attributes attr = isItMain.getAttributes();
            // The generated main() creates an instance of the generated class and calls the
            // procedure by its symbol name.
            if (attr != null && attr.isProcedure() && attr.hasMain()) {
                generate(CodeBlock.Idiom("%n"));
                generate(CodeBlock.Idiom("%n/*%n * %1$s%n */", "Main Entry Point"));
                generate(CodeBlock.Idiom("%nstatic public %1$s %2$s(%3$s) {",
                        "void", "main", "String[] _args"));
                generate(CodeBlock.Idiom("%n%1$s %2$s = new %1$s(%3$s);",
                        EPLICompiler.CurrentClass, "_programInstance", ""));
                // Outside DT/JAVA mode the call is wrapped in application setup and teardown. Any
                // Throwable escaping the procedure changes a zero return code to 1 before the
                // application exits.
                if (!EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)) {
                    generate(CodeBlock.Idiom("%ntry {"));
                    generate(CodeBlock.Idiom("%n%1$s.%2$s(%3$s, %4$s);",
                            "Context", "initializeApplication", "_programInstance", "_args"));
                }
                generate(CodeBlock.Idiom("%n%1$s.%2$s();",
                        "_programInstance", isItMain.getName()));
                if (!EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)) {
                    generate(CodeBlock.Idiom("%n%1$s.%2$s();",
                            "_programInstance._context", "exit"));
                    generate(CodeBlock.Idiom("%n} catch(%1$s %2$s) {",
                            "Throwable", "_throwableException"));
                    generate(CodeBlock.Idiom("%nif (%1$s) {",
                            "_programInstance != null && _programInstance._context != null && " +
                                    "_programInstance._context.getReturnInt() == 0"));
                    generate(CodeBlock.Idiom("%n%1$s.%2$s(%3$s);",
                            "_programInstance._context", "setReturnCode", "1"));
                    generate(CodeBlock.Idiom("%n}"));
                    generate(CodeBlock.Idiom("%n}"));
                    generate(CodeBlock.Idiom("%n%1$s.%2$s();",
                            "Context", "applicationExit"));
                }
                generate(CodeBlock.Idiom("%n}"));

                // Records this class as the program's entry class for the rest of the compiler.
                EPLICompiler.MainClass = EPLICompiler.CurrentClass;
                break;  // only the first MAIN procedure gets a main()
            }
        }


        // These members implement the runtime's callable interfaces. Every call path goes through
        // setup, which either creates a Context for this class or rebinds the existing one, and
        // then runs the method named after the lowercased class name.
        if (!EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)) {

            generate(CodeBlock.Idiom("%n"));
            generate(CodeBlock.Idiom("%n// %1$s", "CobolBase class fields"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s = null;", "Context", "_context"));
            generate(CodeBlock.Idiom("%nprivate static final %1$s %2$s = %3$s;",
                    "long", "serialVersionUID", "-1"));

            generate(CodeBlock.Idiom("%n"));
            generate(CodeBlock.Idiom("%n// %1$s", "ICallable interface methods - callable from COBOL"));
            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "String", "redirectCall", ""));
            generate(CodeBlock.Idiom("%n// %1$s", "no redirection to a class of a different name"));
            generate(CodeBlock.Idiom("%nreturn %1$s;", "null"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "cancel", ""));
            generate(CodeBlock.Idiom("%n// %1$s", "cancel async transaction operations"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Context", "setup", "Context _passContext"));
            // The context passed in is stored first. A new Context is created only if none was
            // passed, and otherwise the passed one is set up with this class's name and instance.
            generate(CodeBlock.Idiom("%n%1$s = %2$s;",
                    "_context", "_passContext"));
            generate(CodeBlock.Idiom("%nif (%1$s) {",
                    "_context==null"));
            generate(CodeBlock.Idiom("%n%1$s = %2$s;",
                    "_context", "new Context(_passContext,\"" + EPLICompiler.CurrentClass + "\",this)"));
            generate(CodeBlock.Idiom("%n} else {"));
            generate(CodeBlock.Idiom("%n%1$s.%2$s(%3$s);",
                    "_context", "setupContext", "_passContext,\"" + EPLICompiler.CurrentClass + "\",this"));
            generate(CodeBlock.Idiom("%n}"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "_context"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Object", "call", "Context _passContext"));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "setup", "_passContext"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "callGiving()"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Object", "call", "Context _passContext,parameterList _param"));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "setup", "_passContext"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "callGiving(_param)"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "call", ""));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "setup", "_context"));
            generate(CodeBlock.Idiom("%n%1$s.%2$s();",
                    "_context", "setProgramCalled"));
            generate(CodeBlock.Idiom("%n%1$s();",
                    "run", "-1,0"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Object", "callGiving", "parameterList _param"));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "call", "_param"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "_context.getReturnCode()"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Object", "callGiving", ""));
            generate(CodeBlock.Idiom("%n%1$s();",
                    "call"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "_context.getReturnCode()"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "call", "parameterList _param"));
            generate(CodeBlock.Idiom("%nif (%1$s) {",
                    "_context==null"));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "setup", "_context"));
            generate(CodeBlock.Idiom("%n}"));
            generate(CodeBlock.Idiom("%n%1$s.%2$s();",
                    "_context", "setProgramCalled"));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "run", "-1,0"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "run", "int start, int stop"));
            // run(start, stop) and perform(start, stop) ignore their bounds and always call the
            // same method, whose name is the class name in lowercase.
            generate(CodeBlock.Idiom("%n%1$s();",
                    EPLICompiler.CurrentClass.toLowerCase()));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "perform", "int start, int stop"));
            generate(CodeBlock.Idiom("%n%1$s();",
                    EPLICompiler.CurrentClass.toLowerCase()));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "void", "run", ""));
            generate(CodeBlock.Idiom("%n%1$s(%2$s);",
                    "run", "-1,0"));
            generate(CodeBlock.Idiom("%n}"));

            generate(CodeBlock.Idiom("%n"));
            generate(CodeBlock.Idiom("%n// %1$s", "ICallTarget - callable from Java"));
            generate(CodeBlock.Idiom("%n@Override"));
            generate(CodeBlock.Idiom("%npublic %1$s %2$s(%3$s) {",
                    "Object", "call", "boolean[] _byRef,java.lang.Object[] _param"));
            generate(CodeBlock.Idiom("%nreturn %1$s;",
                    "callGiving(new parameterList(_byRef,_param))"));
            generate(CodeBlock.Idiom("%n}"));
        }

        // This brace closes the class opened by the prolog, which should return the shared indent
        // to zero.
        generate(CodeBlock.Idiom("%n}"));
        generate(CodeBlock.Idiom("%n"));

        // The return value is the compiler's accumulated return code, not any generated text.
        return EPLICompiler.GetRC();
    }

    @Override public Object visitLineDirective(PLI.LineDirectiveContext ctx) {
        int oldLineNumber = ctx.getStart().getLine();
        int newLineNumber = oldLineNumber;
        try {
            newLineNumber = Integer.parseInt(ctx.INT().getText());
        } catch (NumberFormatException e) {
            // An INT token that fails to parse trips the assertion. Without assertions, the
            // directive's own line is used as the new line number.
            EPLI.Assert(false);
        }
        String newFileName = null;
        if (ctx.dataset() != null)
            newFileName = ctx.dataset().getText();
        EPLIErrorHandler.SourceOverride(newFileName, oldLineNumber - newLineNumber - 1);
        return null;
    }

    @Override public Object visitAttributeList(PLI.AttributeListContext ctx) {
        for (PLI.AttributeContext ctxatr : ctx.attribute())
            visit(ctxatr);
        return null;
    }

    /**
     * Each of the three option lists is optional, so each is visited only when present.
     */
    @Override public Object visitOptionsOption(PLI.OptionsOptionContext ctx) {
        maybeVisit(ctx.nomaplist);
        maybeVisit(ctx.nomapinlist);
        maybeVisit(ctx.nomapoutlist);
        return null;
    }

    /**
     * Declarations generate no code at this point. Their variables are emitted from the symbol
     * table by generateVariables when the procedure block is processed.
     */
    @Override public Object visitDeclareItem(PLI.DeclareItemContext ctx) {
        return null;
    }

    /**
     * Only a block reached at procDepth 0 is emitted. Any other block is queued in privateMethods
     * for visitProgram to emit later.
     */
    @Override public Object visitProcedureBlock(PLI.ProcedureBlockContext ctx) {

        if (procDepth == 0) {
            // The procedure symbol is looked up at level 0 under the text of the first entry
            // constant.
            Symbol procSym = Symbol.Lookup(0, ctx.declareProcedureEntry().entryConstant(0).getText());

            // symbols that have the STATIC or EXTERNAL attributes.
            generateVariables(procSym, 1);

            // emit code as method signature
            visit(ctx.declareProcedureEntry());

            // Raising the depth before the body is visited is what sends nested procedure blocks
            // to the queue instead of inlining them.
            ++procDepth;

            // symbols that lack the STATIC or EXTERNAL attributes.
            generateVariables(procSym, 2);

            // Statements run after the local declarations, so the generated code can refer to
            // those locals.
            visit(ctx.statementList());
            --procDepth;

            maybeVisit(ctx.label());

            // emit code as end of method
            generate(CodeBlock.Idiom("%n}"));

            // The header visit must have set the current procedure. It is cleared here because the
            // next header asserts that it is null.
            EPLI.Assert(currentProcSym != null);
            currentProcSym = null;
        } else
            privateMethods.add(ctx);

        // A RETURN at the end of one procedure must not suppress a RETURN at the start of the
        // next.
        lastStatementWasReturn = false;
        return null;
    }

    /**
     * Emits the method signature. It visits the header parts, takes the parameter symbols returned
     * by the formal parameter list, records the procedure as current, and then writes a public or
     * private method header. The return type is the storage type under RETURNS and void otherwise.
     */
    @Override public Object visitDeclareProcedureEntry(PLI.DeclareProcedureEntryContext ctx) {
        maybeVisit(ctx.entryConstant());
        // Only a List result is used as parameter symbols. Any other result leaves the parameter
        // list empty.
        Object obj = maybeVisit(ctx.formalParameterList());
        List parmSyms = null;
        if (obj instanceof List)
            parmSyms = (List)obj;
        maybeVisit(ctx.attributeList());
        maybeVisit(ctx.optionsList());
        Symbol procSym = Symbol.Lookup(0, ctx.entryConstant(0).getText());
        EPLI.Assert(procSym != null);
        EPLI.Assert(currentProcSym == null);
        currentProcSym = procSym;
        Attributes attr = procSym.getAttributes();
        EPLI.Assert(attr != null);
        String methodTemplate;
        String allParmsDecls = "";
        // Parameters with no storage type are skipped. Example: parameter storages "int" and
        // "String" produce the text "int, String".
        if (parmSyms != null) {
            for (Object anObj : parmSyms) {
                if (anObj instanceof Symbol) {
                    Symbol parmSym = (Symbol) anObj;
                    if (parmSym.getAttributes() != null && parmSym.getAttributes().getStorage() != null) {
                        if (!allParmsDecls.isEmpty())
                            allParmsDecls = allParmsDecls + ", ";
                        allParmsDecls = allParmsDecls + parmSym.getAttributes().getStorage();
                    }
                }
            }
        }
        if (attr.isPublic())
            methodTemplate = "%npublic %1$s %2$s(%3$s) {";
        else
            methodTemplate = "%nprivate %1$s %2$s(%3$s) {";
        // The opening '{' in the template raises the shared indent for the whole method body, and
        // visitProcedureBlock writes the matching '}'.
        if (attr.isReturns())
            generate(CodeBlock.Idiom(methodTemplate, attr.getStorage(), procSym.getName(), allParmsDecls));
        else
            generate(CodeBlock.Idiom(methodTemplate, "void", procSym.getName(), allParmsDecls));
        return null;
    }

    /**
     * Only the child visits happen here. This method writes no code of its own.
     */
    @Override public Object visitAssignStatement(PLI.AssignStatementContext ctx) {
        maybeVisit(ctx.reference());
        visit(ctx.expression());
        return null;
    }


    /**
     * Emits a Java return. A mismatch between the statement and the procedure's RETURNS attribute
     * is reported as a severity-8 error, but code is still emitted.
     */
    @Override public Object visitReturnStatement(PLI.ReturnStatementContext ctx) {
        EPLI.Assert(currentProcSym != null);
        // A RETURN that directly follows another RETURN writes nothing.
        if (lastStatementWasReturn)
            return null;
        if (ctx.expression() == null) {
            if (currentProcSym.getAttributes().isReturns())
                EPLIErrorHandler.Error(8,
                    ctx.getStart(), "Function '" +  currentProcSym.getName() + "' must RETURN a value.");
            generate(CodeBlock.Idiom("%nreturn;"));
        } else {
            if (!currentProcSym.getAttributes().isReturns())
                EPLIErrorHandler.Error(8,
                        ctx.getStart(), "Procedure '" +  currentProcSym.getName() + "' must not RETURN a value.");
            Object value = visit(ctx.expression());
            String result;
            // A value whose text starts with a quote is a string constant and is rewritten as a
            // Java string literal. An Integer is printed as is. A null value, such as from an
            // unhandled expression, falls back to the default initial value for the procedure's
            // attributes.
            if (value instanceof String && ((String) value).charAt(0) == '\'')
                result = "\"" + javaStringBody((String) value) + "\"";
            else if (value != null)
                result = value.toString();
            else
                result = CodeBlock.InitialValue(currentProcSym.getAttributes());
            generate(CodeBlock.Idiom("%nreturn %1$s;", result));
        }
        lastStatementWasReturn = true;
        return null;
    }

    /**
     * Drops the outer quotes, turns doubled quotes into single ones, then escapes backslashes
     * before double quotes so the backslashes added for quotes are not doubled. Example: 'it''s'
     * becomes it's.
     */
    private static String javaStringBody(String pliString) {
        return pliString.substring(1, pliString.length() - 1).replace("''", "'")
                .replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Collects one PUT item's options until all items of the statement are known: the target file,
     * the skip and page counts, and the data list tagged with mode markers.
     */
    private class PutItemInfo {
        String fileName = null;
        int skipAmount = 0;
        int pageAmount = 0;
        List<Object> dataSpecification = null;

        /**
         * Writes the item as println calls on the file expression, which defaults to the stream in
         * effect for this item. Each page count emits three empty lines. A skip count of n emits n
         * - 1 empty lines. The data, if any, is joined into a single println argument.
         */
        public void putGenerate(String fileDefault) {
            if (fileName == null)
                fileName = fileDefault;
            for ( int i = 0; i < pageAmount; i++) {
                generate(CodeBlock.Idiom("%n%1$s.println(%2$s);",
                        fileName, ""));
                generate(CodeBlock.Idiom("%n%1$s.println(%2$s);",
                        fileName, ""));
                generate(CodeBlock.Idiom("%n%1$s.println(%2$s);",
                        fileName, ""));
            }
            // The loop starts at 1 because visitPutItem stores the count plus one. Example:
            // SKIP(3) is stored as 4, and i = 1, 2, 3 emits three empty println calls.
            for ( int i = 1; i < skipAmount; i++) {
                generate(CodeBlock.Idiom("%n%1$s.println(%2$s);",
                        fileName, ""));
            }
            if (dataSpecification != null) {
                StringBuilder buffer = new StringBuilder();
                boolean concat = false;
                boolean isData = false;
                boolean isEdit = false;
                boolean isList = false;
                boolean isFormat = false;
                for (Object anItem : dataSpecification) {
                    // Marker strings switch the mode for the items that follow them and add
                    // nothing to the output.
                    if (anItem instanceof String && "~LIST~".equals((String)anItem)) {
                        isList = true;
                        isFormat = isEdit = isData = false;
                    }
                    else if (anItem instanceof String && "~EDIT~".equals((String)anItem)) {
                        isEdit = true;
                        isFormat = isList = isData = false;
                    }
                    else if (anItem instanceof String && "~DATA~".equals((String)anItem)) {
                        isEdit = true;
                        isFormat = isList = isData = false;
                    }
                    else if (anItem instanceof String && "~FORMAT~".equals((String)anItem)) {
                        isEdit = true;
                        isFormat = isList = isData = false;
                    }
                    else if (isList) {
                        if (concat)
                            buffer.append("+");
                        if (anItem instanceof Integer)
                            buffer.append(((Integer) anItem).intValue());
                        else if (anItem instanceof Double)
                            buffer.append(((Double) anItem).doubleValue());
                        else if (anItem instanceof String) {
                            String str = (String) anItem;
                            if (str.charAt(0) == '\'') {
                                buffer.append('"');
                                buffer.append(javaStringBody(str));
                                buffer.append('"');
                            } else {
                                buffer.append("(");
                                buffer.append(str);
                                buffer.append(")");
                            }
                        } else
                            EPLI.Assert(false);
                        concat = true;
                    } else if (isData) {

                    } else if (isEdit) {

                    } else if (isFormat) {

                    } else
                        EPLI.Assert(false);
                }
                // A println is emitted even when no list item was appended, which gives an empty
                // println() call.
                generate(CodeBlock.Idiom("%n%1$s.println(%2$s);",
                        fileName, buffer.toString()));
            }
        }
    }

    /**
     * Emits each PUT item in order. The stream starts as standard output, and each item's file,
     * whether explicit or inherited, becomes the default for the items after it.
     */
    @Override
    public Object visitPutStatement(PLI.PutStatementContext ctx) {
        List<PutItemInfo> putGroupList = null;

        // The target type is set only for the duration of the group visit and is reset to null
        // afterwards.
        targetStorageType = "String";
        Object pglObject = visit(ctx.putGroup());
        if (pglObject instanceof List)
            putGroupList = (List) pglObject;
        String output = "System.out";
        for ( PutItemInfo pii : putGroupList ) {
            pii.putGenerate(output);
            if (pii.fileName != null)
                output = pii.fileName;
        }

        targetStorageType = null;
        lastStatementWasReturn = false;
        return null;
    }

    /**
     * PUT groups nest to the left, so the innermost group creates the list and each outer level
     * appends its own item. The list therefore ends up in source order.
     */
    @Override public Object visitPutGroup(PLI.PutGroupContext ctx) {
        List<PutItemInfo> putGroupList = null;

        if (ctx.putGroup() != null) {
            Object putGroupObj = visit(ctx.putGroup());
            if (putGroupObj instanceof List)
                putGroupList = (List)putGroupObj;
        } else {
            putGroupList = new LinkedList<PutItemInfo>();
        }

        // The item is appended after the recursion, which is what keeps the source order.
        Object piiObject = visit(ctx.putItem());
        if (piiObject instanceof PutItemInfo) {
            PutItemInfo pii = (PutItemInfo)piiObject;
            putGroupList.add(pii);
        }

        return putGroupList;
    }

    /**
     * Builds one PutItemInfo from the item's options. The returned object is always a PutItemInfo,
     * even when no option is present.
     */
    @Override public Object visitPutItem(PLI.PutItemContext ctx) {
        Object piiObject = null;

        PutItemInfo thisItem = new PutItemInfo();
        piiObject = thisItem;

        if (ctx.fileReference() != null) {
            Object frObject = visit(ctx.fileReference());
            if (frObject instanceof String)
                thisItem.fileName = (String)frObject;
        }

        // PAGE sets the page count to 1, which later produces three blank lines.
        if (ctx.PAGE() != null)
            thisItem.pageAmount++;

        // The stored skip count is the requested number plus one: plain SKIP stores 2 and SKIP(n)
        // stores n + 1. A skip count that is neither null nor an Integer leaves the stored count
        // at 1.
        if (ctx.SCIP() != null) {
            Object skipAmt = maybeVisit(ctx.skipno);
            if (skipAmt == null)
                thisItem.skipAmount++;
            else if (skipAmt instanceof Integer)
                thisItem.skipAmount = ((Integer) skipAmt).intValue();
            ++thisItem.skipAmount;
        }

        if (ctx.LINE() != null)
            ;   // TODO: We need to know the current line on the current file!

        // Only a List result is kept as the item's data, and any other result leaves it null.
        if (ctx.dataSpecification() != null) {
            Object dsObject = visit(ctx.dataSpecification());
            if (dsObject != null && dsObject instanceof List)
                thisItem.dataSpecification = (List<Object>)dsObject;
        }

        return piiObject;
    }

    /**
     * Flattens the data list into one list led by a mode marker. DATA and LIST use only the first
     * data list. EDIT adds a "~FORMAT~" marker followed by the first format list when one is
     * present.
     */
    @Override public Object visitDataSpecification(PLI.DataSpecificationContext ctx) {
        List<Object> dsdl = null;
        if (ctx.dataSpecificationDataList() != null) {
            Object dsdlObject = visit(ctx.dataSpecificationDataList(0));
            if (dsdlObject instanceof List)
                dsdl = (List)dsdlObject;
        }
        List<Object> ret = new LinkedList<Object>();
        if (ctx.DATA() != null) {
            ret.add("~DATA~");
            if (dsdl != null)
                ret.addAll(dsdl);
        }
        else if (ctx.EDIT() != null) {
            ret.add("~EDIT~");
            if (dsdl != null)
                ret.addAll(dsdl);
            if (ctx.dataSpecificationFormatList() != null) {
                Object dsflObject = visit(ctx.dataSpecificationFormatList(0));
                if (dsflObject instanceof List) {
                    dsdl = (List) dsflObject;
                    ret.add("~FORMAT~");
                    ret.addAll(dsdl);
                }
            }
        }
        else {
            ret.add("~LIST~");
            if (dsdl != null)
                ret.addAll(dsdl);
        }
        return ret;
    }

    /**
     * This rule also nests to the left, so recursing first and then appending keeps items in
     * source order. Items whose value is null are dropped.
     */
    @Override public Object visitDataSpecificationDataList(PLI.DataSpecificationDataListContext ctx) {
        List<Object> ret = null;
        if (ctx.dataSpecificationDataList() != null) {
            Object dsdlObject = visit(ctx.dataSpecificationDataList());
            if (dsdlObject instanceof List)
                ret = (List<Object>)dsdlObject;
        }
        else
            ret = new LinkedList<Object>();
        Object dliObject = visit(ctx.dataListItem());
        if (dliObject != null)
            ret.add(dliObject);
        return ret;
    }

    /**
     * A data item's value is whatever its expression yields, which is an Integer, quoted source
     * text, or null.
     */
    @Override public Object visitDataListItem(PLI.DataListItemContext ctx) {
        return visit(ctx.expression());
    }

    /**
     * Each expression level forwards only its next-lower level and returns null otherwise. Through
     * the chain, only a bare constant yields a value, and every other form yields null.
     */
    @Override public Object visitExpression(PLI.ExpressionContext ctx) {
        if (ctx.expression6() != null)
            return visit(ctx.expression6());
        return null;
    }

    @Override public Object visitExpression6(PLI.Expression6Context ctx) {
        if (ctx.expression5() != null)
            return visit(ctx.expression5());
        return null;
    }

    @Override public Object visitExpression5(PLI.Expression5Context ctx) {
        if (ctx.expression4() != null)
            return visit(ctx.expression4());
        return null;
    }

    @Override public Object visitExpression4(PLI.Expression4Context ctx) {
        if (ctx.expression3() != null)
            return visit(ctx.expression3());
        return null;
    }

    @Override public Object visitExpression3(PLI.Expression3Context ctx) {
        if (ctx.expression2() != null)
            return visit(ctx.expression2());
        return null;
    }

    @Override public Object visitExpression2(PLI.Expression2Context ctx) {
        if (ctx.expression1() != null)
            return visit(ctx.expression1());
        return null;
    }

    @Override public Object visitExpression1(PLI.Expression1Context ctx) {
        if (ctx.constant() != null)
            return visit(ctx.constant());
        return null;
    }

    /**
     * A string constant is returned as its raw source text, quotes included. Callers rely on the
     * leading quote to tell literals from expressions.
     */
    @Override public Object visitConstant(PLI.ConstantContext ctx) {
        if (ctx.stringConstant() != null) {
            visit(ctx.stringConstant());
            return ctx.stringConstant().getText();
        }
        else
        if (ctx.INT() != null) {
            visit(ctx.INT());
            // The integer text is parsed directly, so a value outside the int range throws
            // NumberFormatException.
            return new Integer(Integer.parseInt(ctx.INT().getText()));
        }
        // Any other kind of constant yields a fixed quoted string, which callers treat like any
        // other string literal.
        return "'I don''t know'";
    }

    @Override
    public Object visitSemi(PLI.SemiContext ctx) {
        // Each statement's terminating semicolon updates the compiler's current source line, which
        // later diagnostics rely on.
        EPLICompiler.SourceLineNumber = ctx.getStart().getLine();
        return null;
    }
}
