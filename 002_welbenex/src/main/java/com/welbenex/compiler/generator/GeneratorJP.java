/*
 * Translates a parsed program tree and its symbol table into Java source, built as a JavaParser
 * CompilationUnit whose text getCode returns. process first visits the group declarations that
 * GroupWalker collects while no class is open. It then adds the main class, named after the input
 * file, and visits every top-level node. Declarations add fields and nested classes to the class
 * on top of the classes stack, and statements append to the block on top of currentBlockStmt.
 * Expression visitors return Java source text, which the statement visitors join and parse.
 * Procedures become nested classes with a static call method, labels become labelled blocks
 * reached by break or by a thrown Goto, and structure classes can be written to files of their
 * own.
 */
package com.welbenex.compiler.generator;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VoidType;
import com.welbenex.compiler.CompilerOptions;
import com.welbenex.compiler.CompilerSettings;
import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeAssignPseudo;
import com.welbenex.compiler.ast.NodeAssignStatement;
import com.welbenex.compiler.ast.NodeBeginBlock;
import com.welbenex.compiler.ast.NodeBinaryExpression;
import com.welbenex.compiler.ast.NodeBuiltinCall;
import com.welbenex.compiler.ast.NodeComment;
import com.welbenex.compiler.ast.NodeComparisionExpression;
import com.welbenex.compiler.ast.NodeDataDeclaration;
import com.welbenex.compiler.ast.NodeDataGroupDeclaration;
import com.welbenex.compiler.ast.NodeDataItemDeclaration;
import com.welbenex.compiler.ast.NodeDoBlock;
import com.welbenex.compiler.ast.NodeDoWhileBlock;
import com.welbenex.compiler.ast.NodeExecJava;
import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.ast.NodeFOpen;
import com.welbenex.compiler.ast.NodeFRead;
import com.welbenex.compiler.ast.NodeFWrite;
import com.welbenex.compiler.ast.NodeGoto;
import com.welbenex.compiler.ast.NodeIdentifier;
import com.welbenex.compiler.ast.NodeIfBlock;
import com.welbenex.compiler.ast.NodeLabel;
import com.welbenex.compiler.ast.NodeLiteral;
import com.welbenex.compiler.ast.NodeLogicalExpression;
import com.welbenex.compiler.ast.NodeMathExpression;
import com.welbenex.compiler.ast.NodeON;
import com.welbenex.compiler.ast.NodeProcedure;
import com.welbenex.compiler.ast.NodeProcedureCall;
import com.welbenex.compiler.ast.NodePutStatment;
import com.welbenex.compiler.ast.NodeReturn;
import com.welbenex.compiler.ast.NodeSelect;
import com.welbenex.compiler.ast.NodeSelectWhen;
import com.welbenex.compiler.ast.NodeUnaryExpression;
import com.welbenex.compiler.ast.SyntaxTree;
import com.welbenex.compiler.ast.TypeBigDecimal;
import com.welbenex.compiler.ast.TypeEvaluated;
import com.welbenex.compiler.ast.TypeInteger;
import com.welbenex.compiler.ast.TypeShort;
import com.welbenex.compiler.ast.TypeString;
import com.welbenex.compiler.symtab.Scope;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.SymbolType;
import com.welbenex.compiler.symtab.SymbolTypeSpecifier;
import com.welbenex.compiler.symtab.decl.ArrayDeclarator;
import com.welbenex.compiler.symtab.decl.InitDeclarator;
import com.welbenex.compiler.symtab.decl.ProcedureDeclarator;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier;
import com.welbenex.compiler.symtab.spec.BitSpecifier;
import com.welbenex.compiler.symtab.spec.FILESpecifier;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.compiler.symtab.spec.PictureSpecifier;
import com.welbenex.compiler.symtab.spec.PointerSpecifier;
import com.welbenex.compiler.symtab.spec.StringSpecifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each node calls back into the matching visit overload through accept. Statement and declaration
 * visitors return null and work by side effect on the two stacks. Expression visitors return a
 * Java source string, which is why callers cast the result to String.
 */
public class GeneratorJP extends Walker {
    /**
     * Expression visitors log each node at INFO level before generating its text.
     */
    private static final Logger LOG = Logger.getLogger(GeneratorJP.class.getName());
    private final SyntaxTree ast;
    private final SymbolTable symbolTable;
    /**
     * Read for the output directory of split group files, and written with the main class name
     * when the main procedure is generated.
     */
    private final CompilerSettings settings;
    /**
     * Set by process from the input file name and null before that. NodeProcedureCall compares
     * module names against it to decide whether a call needs a class prefix.
     */
    private String outputClassName;
    /**
     * The main unit holds the main class, and also the top-level group classes when split is
     * false.
     */
    private final CompilationUnit compilationUnit;
    /**
     * Open Java blocks, innermost on top; generated statements are added to the top block. Some
     * visitors check for an empty stack and then drop their statement. Others call peek directly
     * and fail with EmptyStackException when no block is open.
     */
    private Stack<BlockStmt> currentBlockStmt = new Stack<>();
    /**
     * Name of the procedure whose body is being generated, used to look up its symbol scope for
     * labels, READ targets and host references. visit(NodeProcedure) saves and restores it around
     * nested procedures.
     */
    private String currentScope;
    /**
     * How many ON units are being generated around the current statement: a unit is a class of
     * its own, so a GOTO in it can't break to the procedure's labels.
     */
    private int onUnits;
    /**
     * While true, each group class generated in the declaration phase goes to its own compilation
     * unit and is written as a separate .java file.
     */
    private boolean split = true;
    /**
     * The class on top receives new fields and member classes: the main class, a group class while
     * its members are visited, or a procedure class while its body is visited.
     */
    private final Stack<ClassOrInterfaceDeclaration> classes = new Stack<>();

    /**
     * Only stores the inputs and creates an empty unit; nothing is generated before process is
     * called.
     */
    public GeneratorJP(SyntaxTree ast, SymbolTable symbolTable, CompilerSettings settings) {
        this.ast = ast;
        this.symbolTable = symbolTable;
        this.settings = settings;
        this.compilationUnit = new CompilationUnit();
    }

    /**
     * The order of the two passes matters. Groups are visited while classes is empty, so top-level
     * group classes become top-level types, and only afterwards is the main class pushed for the
     * rest of the program. Always returns 0; failures surface as exceptions.
     */
    @Override
    public int process(String filename) {
        // Generated code names BigDecimal and runtime types without a package prefix, so both
        // imports must be present before any code is added.
        compilationUnit.addImport("java.math.BigDecimal");
        compilationUnit.addImport("com.welbenex.epli.runtime.*");

        // GroupWalker yields the group declaration nodes of the tree, and each is visited here,
        // before the main class exists.
        GroupWalker groupWalker = new GroupWalker();
        for( var group : groupWalker.walk(ast))
        {
            group.accept(this);
        }

        // Only the text of the file name before its first dot is used for the class name. For
        // example, "payroll_run.pli" becomes "payroll_run", and then "PayrollRun".
        var parts = Paths.get(filename).getFileName().toString().split("\\.");
        Path p = Paths.get(parts[0]);
        outputClassName = Utils.toCamelCase(p.getFileName().toString(),true,'_');
        // The main class is pushed so that data items and procedures visited next become its
        // members.
        var main = compilationUnit.addClass(outputClassName);
        classes.push(main);

        // On any failure the partially built unit is printed to standard output so the text
        // generated so far can be inspected, then the exception is rethrown unchanged.
        try {
        for( var node: ast.getNodes())
        {
            node.accept(this);
        }
        }
        catch (Exception e )
        {
            System.out.println(compilationUnit.toString());
            throw e;
        }
        return 0;
    }

    /**
     * Returns only the main unit; group classes written in split mode are not part of this text.
     */
    @Override
    public String getCode() {
        return compilationUnit.toString();
    }

    @Override
    public String getOutputName() {
        return outputClassName;
    }

// visit all the data nodes


    @Override
    public Object visit(NodeDataGroupDeclaration node) {
        // Two phases are chosen by the node's flags: a declaration phase that builds the group's
        // Java class, and an instantiation phase that adds a field holding an instance to the
        // current class. Because of the else if, at most one phase runs per visit, and
        // declarationCompleted or instantiationCompleted is called when its phase ends.
        CompilationUnit targetCU = this.compilationUnit;
        // In split mode a fresh unit with the same two imports receives a top-level group class,
        // so that class can be written out alone. Otherwise the class lands in the main unit.
        if( this.split )
        {
            targetCU = new CompilationUnit();
            targetCU.addImport("java.math.BigDecimal");
            targetCU.addImport("com.welbenex.epli.runtime.*");
        }
        String javaClassName = Utils.toCamelCase(node.getSymbol().getName(),true,'_');
        if( node.isDeclarationRequired() ) {
            ClassOrInterfaceDeclaration groupClass = null;
            // An empty class stack means a top-level group, visited from process before the main
            // class exists. addClass gives the class a public modifier, which remove(0) drops so
            // the class is package-private. Every group class extends the runtime Group type.
            if( classes.empty()) {
                groupClass = targetCU.addClass(javaClassName);
                groupClass.getModifiers().remove(0);
                groupClass.addExtendedType("Group");
            }
            else {
               // A group nested in an open class becomes a public member class of it, for example
               // a substructure inside its parent's class.
               groupClass = new ClassOrInterfaceDeclaration(NodeList.nodeList(new Modifier(Modifier.Keyword.PUBLIC)), false, javaClassName);
                groupClass.addExtendedType("Group");
                classes.peek().addMember(groupClass);
            }
            // Pushed so its members' declarations become fields of this class. It is popped before
            // the instance field is added, so that field goes to the parent class instead.
            classes.push(groupClass);

            for (Node n : node.getNodes()) {
                n.accept(this);
            }

            classes.pop();

            // Create an instance variable and initilize it
            if (node.getSymbol().getLevel() > 1) {
                String instanceName = Utils.toCamelCase(node.getSymbol().getName(), false, '_');
                if (node.getSymbol().isArray()) {
                    Type arrayType = StaticJavaParser.parseType("Array<" + javaClassName + ">");
                    ArrayDeclarator declarator = (ArrayDeclarator) node.getSymbol().getArrayDeclarator();
                    // Only one-dimensional arrays get a field; an array of more dimensions gets
                    // none. The Array arguments are the lower bound, the size, the owning class, a
                    // plain Object, a prototype element and the fully qualified name.
                    if (declarator.getDimensions().size() == 1) {
                        String owner = classes.peek().getName().asString();
                        Integer size = declarator.getDimensions().get(0);
                        Expression init = StaticJavaParser.parseExpression("new Array<" + javaClassName + ">(" + declarator.getLowerBounds().get(0) + "," + size + "," + owner + ".class, new Object(), new " + javaClassName + "(),\"" + node.getSymbol().getFullyQualifiedName() + "\")");
                        classes.peek().addFieldWithInitializer(arrayType, instanceName, init).setModifiers(NodeList.nodeList(new Modifier(Modifier.Keyword.PUBLIC)));
                    }
                } else {
                    classes.peek().addFieldWithInitializer(javaClassName, instanceName, StaticJavaParser.parseExpression("new " + javaClassName + "()")).setModifiers(NodeList.nodeList(new Modifier(Modifier.Keyword.PUBLIC)));
                }
            }

            // The if governs only the try statement, so declarationCompleted runs in both modes. A
            // failure to write is printed and not rethrown, so generation goes on without that
            // file.
            if( this.split)
                try {
                    writeOutputFile(javaClassName+".java",targetCU.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                node.declarationCompleted();
        }
        else if( node.isInstantiationRequired() )
        {
            // Instantiated groups become private static fields of the current class, in one of
            // three forms: a Pointer for a BASED group, an Array, or a plain instance.
            NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
            if( node.isBased() )
            {
                // The BASED expression is visited for its Java text, which becomes the Pointer's
                // second argument after a fresh instance of the group class.
                String based = (String) node.getBased().accept(this);
                String instanceName = Utils.toCamelCase(node.getSymbol().getName(),false,'_');
                Type ptype = StaticJavaParser.parseType("Pointer<" + javaClassName + ">");
                Expression init = StaticJavaParser.parseExpression("new Pointer<" + javaClassName + ">(new " + javaClassName + "()," + based + ")");
                classes.peek().addFieldWithInitializer(ptype, instanceName, init).setModifiers(modifiers);
            }
            else if( node.isArray()) {
                Type arrayType = StaticJavaParser.parseType("Array<" + javaClassName + ">");
                String instanceName = Utils.toCamelCase(node.getSymbol().getName(),false,'_');
                ArrayDeclarator declarator = (ArrayDeclarator) node.getSymbol().getArrayDeclarator();
                if( declarator.getDimensions().size() == 1)
                {
                    String owner = classes.peek().getName().asString();
                    Integer size = declarator.getDimensions().get(0);
                    // Same constructor shape as a substructure array, except that the last
                    // argument is the plain symbol name rather than the fully qualified one.
                    Expression init = StaticJavaParser.parseExpression("new Array<" + javaClassName + ">(" + declarator.getLowerBounds().get(0) + "," + size +"," + owner + ".class, new Object(), new " + javaClassName + "(),\"" + node.getSymbol().getName() + "\")");
                    classes.peek().addFieldWithInitializer(arrayType, instanceName, init).setModifiers(modifiers);
                }

            }
            else {

                String instanceName = Utils.toCamelCase(node.getSymbol().getName(),false,'_');
                classes.peek()
                        .addFieldWithInitializer(javaClassName, instanceName, StaticJavaParser.parseExpression("new " + javaClassName + "()") )
                        .setModifiers(modifiers);

            }
            node.instantiationCompleted();
        }


        return null;
    }

    /**
     * Picks a generator by the first kind the symbol matches, in the order string, picture, file,
     * pointer, arithmetic, bit. Procedure symbols produce nothing, and any other kind goes through
     * the generic branch below.
     */
    @Override
    public Object visit(NodeDataItemDeclaration node) {
        NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        // Don't process if there's no symbol
        Symbol symbol = node.getSymbol();
        if (symbol != null) {
            if (symbol.isString()) {
                declareString(symbol);
            } else if (symbol.isPicture()) {
                declarePicture(symbol);
            } else if (symbol.isFILE()) {
                declareFILE(symbol);
            } else if (symbol.isPointer()) {
                declarePointer(symbol);
            } else if (symbol.isAritmetic()) {
                declareAritmetic(symbol);
            } else if (symbol.isBit()) {
                declareBoolean(symbol);
            } else if (!symbol.isProcedure()) {
                // The generic branch maps the specifier with its annotation, for example a
                // group-typed item to its class name.
                Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol, true);

                String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
                ArrayDeclarator array = (ArrayDeclarator) symbol.getArrayDeclarator();

                // A pointed item is wrapped in Pointer with an empty string argument, and no
                // modifiers are set on this field.
                if (symbol.isPointed()) {
                    Type ftype = StaticJavaParser.parseType("Pointer<" + type.asString() + ">");
                    Expression init = StaticJavaParser.parseExpression("new Pointer<" + type.asString() + ">(" + "\"\"" + ")");
                    classes.peek().addFieldWithInitializer(ftype, javaName, init);
                } else if (array != null) {
                    // Only one dimension is handled. This constructor takes the size, the owning
                    // class, a new element and the plain name, without a lower bound.
                    Type ftype = StaticJavaParser.parseType("Array<" + type.asString() + ">");
                    if (array.getDimensions().size() == 1) {
                        String owner = classes.peek().getName().asString();
                        Integer size = array.getDimensions().get(0);
                        Expression init = StaticJavaParser.parseExpression("new Array<" + type + ">(" + size + "," + owner + ".class,new " + type + "(),\"" + symbol.getName() + "\")");
                        FieldDeclaration field = classes.peek().addFieldWithInitializer(ftype, javaName, init);
                        // Members of a structure (level above 1) get no modifiers, so code outside
                        // the structure class can reach them through the instance field. Level 1
                        // items are private static fields of the current class.
                        if (node.getSymbol().getLevel() > 1)
                            modifiers = NodeList.nodeList();
                        else
                            modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
                        field.setModifiers(modifiers);
                    }
                } else {

                    // Scalar fields get no initializer, so they start at Java's default for their
                    // type.
                    FieldDeclaration field = classes.peek().addField(type, javaName);
                    if (node.getSymbol().getLevel() > 1)
                        modifiers = NodeList.nodeList();
                    else
                        modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
                    field.setModifiers(modifiers);
                }
            }
        }
        return null;
    }


    /**
     * The target and the expression are turned into text. The value is then fitted to a FIXED
     * DECIMAL scale or a fixed CHARACTER length, and the statement is written either as an Array
     * set call or through TypeEvaluated.assign.
     */
    @Override
    public Object visit(NodeAssignStatement assignment) {
        // For a left-side target the identifier visitor adds no get calls for subscripts. An array
        // target therefore comes back as the bare array, and its subscripts are added by the set
        // call below.
        String target = (String) assignment.getTarget().accept(this);
        symbolTable.getCurrentScope().resolve(target);
        String expression = (String) assignment.getExpression().accept(this);
        String statement;
        // A FIXED DECIMAL target, a plain one or an array element, keeps its own scale: the places of a quotient beyond it are truncated,
        // a value with fewer places (a MOD or REM of a decimal constant, a constant) is filled up with zeros
        SymbolType spec = assignment.getTarget().getIdentifierNode().getSymbol().getSpecifier();
        // Example: a FIXED DECIMAL(9,2) target is assigned A/B, with A DECIMAL(5,2) and B
        // DECIMAL(3,1). The expression scale is 15 - 5 + 2 - 1 = 11, not 2, so the value is
        // wrapped in setScale(2, DOWN) and a quotient 12.34567890123 is stored as 12.34. The
        // expression text first passes through the evaluated type's asString.
        if (assignment.getExpression().getEvaluatedType() instanceof TypeBigDecimal && spec instanceof ArithmeticSpecifier && ((ArithmeticSpecifier) spec).getBase() == ArithmeticSpecifier.Base.FIXED
                && ((ArithmeticSpecifier) spec).getScale() == ArithmeticSpecifier.Scale.DECIMAL && decimalScale(assignment.getExpression()) != ((ArithmeticSpecifier) spec).getDecimals())
            expression = "(" + assignment.getExpression().getEvaluatedType().asString(expression) + ").setScale(" + ((ArithmeticSpecifier) spec).getDecimals() + ",java.math.RoundingMode.DOWN)";
        // A CHARACTER target that is not VARYING, a plain one or an array element, holds its length: a shorter string is padded
        // with blanks, a longer one cut
        if (assignment.getExpression().getEvaluatedType() instanceof TypeString && spec instanceof StringSpecifier && !((StringSpecifier) spec).isVarying()
                && ((StringSpecifier) spec).getLength() > 0)
            expression = "String.format(\"%-" + ((StringSpecifier) spec).getLength() + "." + ((StringSpecifier) spec).getLength() + "s\", " + expression + ")";

        // Each subscript expression is visited for its text, in order, to become the trailing
        // arguments of set.
        if( assignment.getTarget().getIdentifierNode().getSymbol().isArray()) {
            List<String> indexes = new ArrayList<>();

            for( NodeExpression index: assignment.getTarget().getIdentifierNode().getArrayExpressions()) {
                String tmp = (String) index.accept(this);
                indexes.add(tmp);
            }
            // The value is promoted to the target's type, because set takes the element type; a
            // decimal constant becomes a BigDecimal first, as below.
            TypeEvaluated rightType = assignment.getExpression().getEvaluatedType();
            String value = TypeEvaluated.promote(rightType, assignment.getTarget().getEvaluatedType(), assignment.getExpression() instanceof NodeLiteral && rightType instanceof TypeBigDecimal ? rightType.asString(expression) : expression);
            // The generated form is target.set(value, i1, i2, ...), with the value first and the
            // subscripts after it.
            statement = target + ".set(" + value + "," + String.join(",", indexes) + ");";
        }
        else
        {
            // A decimal constant is first turned into its BigDecimal text by asString, so it is
            // not taken as a Java double. TypeEvaluated.assign then builds the whole statement
            // text from the target and the two types.
            TypeEvaluated rightType = assignment.getExpression().getEvaluatedType();
            if( assignment.getExpression() instanceof NodeLiteral && rightType instanceof TypeBigDecimal ) {
                statement = TypeEvaluated.assign(target,assignment.getTarget().getEvaluatedType(), rightType ,  rightType.asString(expression));
            }
            else {
                statement = TypeEvaluated.assign(target,assignment.getTarget().getEvaluatedType(), rightType, expression);
            }
        }

        // The statement is added as text and parsed by JavaParser. A parse failure is rethrown
        // with the generated statement as its message. With no open block the assignment is
        // dropped.
        if( !currentBlockStmt.isEmpty())
        {
            try {
                currentBlockStmt.peek().addStatement(statement);
            }
            catch(Exception e )
            {
                throw new RuntimeException(statement,e );
            }
        }
        return null;
    }


    /**
     * A pseudo-variable assignment generates no code. The expression text becomes the line comment
     * of the current block, and a later one in the same block replaces it.
     */
    @Override
    public Object visit(NodeAssignPseudo pseudo )
    {
        String expression = (String) pseudo.getExpression().accept(this);
        currentBlockStmt.peek().setLineComment(expression);
        return null;
    }

    /**
     * A procedure other than the main one becomes a public static nested class named after it,
     * with a public static call method whose return and parameter types come from its declarator.
     * The main procedure becomes main(String[] args) on the current class. A nested procedure
     * opens its labels before emitting initial values, so those assignments land inside the label
     * blocks and the try block, while main emits them first.
     */
    @Override
    public Object visit(NodeProcedure node) {
        NodeList<Modifier> modifiers =  NodeList.nodeList(new Modifier(Modifier.Keyword.PUBLIC), new Modifier(Modifier.Keyword.STATIC));
        // The outer scope is saved here and restored at the end, so statements after a nested
        // procedure resolve in the right scope.
        String outerScope = currentScope;
        currentScope = node.getName();
        boolean pushedClass = false;
        if( !node.isMain() ) {
            Scope scope = symbolTable.getScope(node.getName());
            Symbol procedure = scope.resolve(node.getName());
            ProcedureDeclarator declarator = (ProcedureDeclarator) procedure.getProcedureDeclarator();
            // If the declarator is null, nothing is pushed, and nothing is popped at the end of
            // this method.
            if( declarator != null ) {
                // NodeProcedureCall uses the same conversion, with a lower first letter, to name
                // the call target, so the two must stay in step.
                String className = Utils.toCamelCase(node.getName(), false, '_');
                ClassOrInterfaceDeclaration inner = new ClassOrInterfaceDeclaration(modifiers, false, className);
                // Without a RETURNS type the method keeps JavaParser's default void return type.
                // Parameters are added in declared order, which NodeProcedureCall relies on when
                // it matches arguments by position.
                MethodDeclaration call = inner.addMethod("call").setModifiers(modifiers);
                if (declarator.getReturns() != null)
                    call.setType(getJavaType((SymbolTypeSpecifier) declarator.getReturns().getSpecifier(), null, true));
                for (Symbol parameter : declarator.getParameters()) {
                    String paramName = Utils.toCamelCase(parameter.getName(), false, '_');
                    Type type = getJavaType((SymbolTypeSpecifier) parameter.getSpecifier(), parameter, true);
                    call.addParameter(new Parameter(type, paramName));
                }

                // The class is added to the enclosing class before it is pushed, so procedures
                // nest in the Java output as they nest in the source.
                classes.peek().addMember(inner);
                this.classes.push(inner);
                pushedClass = true;
                // createBody gives the method an empty body and returns it; pushing it makes it
                // the target of every statement of the procedure.
                currentBlockStmt.push(call.createBody());
                processLabels(node);
                scopeInitialization(node);
            }
        }
        else {
            // main is added to the class on top of the stack, and the option records the output
            // class name as the entry point of the generated program.
            MethodDeclaration main = classes.peek().addMethod("main").setModifiers(modifiers);
            main.addParameter("String[]", "args");
            currentBlockStmt.push(main.createBody());
            scopeInitialization(node);
            settings.setOption(CompilerOptions.MainClass,this.outputClassName);
            processLabels(node);
        }


        // Every child is visited in order. Data declarations become fields of the procedure's
        // class, and statements go into the open block.
        for (Node n : node.getNodes()) {
            n.accept(this);
        }

        // This pops the method body and the class, when they were pushed above. Label and try blocks are expected
        // to have been closed already by NodeLabel visits.
        if( node.isMain() || pushedClass )
            currentBlockStmt.pop();
        if( pushedClass )
            classes.pop();
        currentScope = outerScope;
        return null;
    }

    /**
     * For labels A and B this builds A: { B: { try { ... } catch (com.welbenex.epli.runtime.Goto
     * e) { if (e.isTarget("A")) break A; if (e.isTarget("B")) break B; } } } and leaves the try
     * block open for the procedure's statements. Each labelled block is pushed before the next
     * label's block is added, so the first label is the outermost. The catch lies inside every
     * labelled block, so each break in it is legal Java. A Goto naming none of these labels leaves
     * the catch and execution continues after the try statement.
     */
    private void processLabels(NodeProcedure node )
    {
        for( var label: node.getLabels()) {
            var b = currentBlockStmt.peek();
            var s = new LabeledStmt(label.getName(),new BlockStmt());
            b.addStatement(s);
            currentBlockStmt.push((BlockStmt) s.getStatement());
        }
        // No try statement is generated for a procedure without labels, so a Goto thrown in it
        // propagates out of the method.
        if( node.getLabels().size() > 0 )
        {
            var catchParameters = new NodeList<Parameter>();
            BlockStmt catchBlock = new BlockStmt();
            for( var label: node.getLabels()) {
                IfStmt ifStmt = new IfStmt(StaticJavaParser.parseExpression("e.isTarget(\"" + label.getName() + "\")"),new BreakStmt(label.getName()),null);
                catchBlock.addStatement(ifStmt);
            }
            var catchClause = new CatchClause(new Parameter(StaticJavaParser.parseType("com.welbenex.epli.runtime.Goto"),"e"),catchBlock);
            BlockStmt tryBlock = new BlockStmt();
            TryStmt tryStmt = new TryStmt(tryBlock, NodeList.nodeList(catchClause),null);
            currentBlockStmt.peek().addStatement(tryStmt);
            currentBlockStmt.push(tryBlock);
        }
    }

    /**
     * A GOTO without a label generates nothing.
     */
    @Override
    public Object visit(NodeGoto node)
    {
        if( node.getLabel() != null ) {
            // A label in the current scope whose block is still open can be reached with a plain break, except from an ON unit.
            // Any other label is reached by throwing Goto and relying on an enclosing catch that checks isTarget.
            Symbol label = symbolTable.getScope(this.currentScope).inScope(node.getLabel().getName());
            // Java allows break L only inside the statement labelled L. Once NodeLabel has closed
            // that block, the jump has to go through a thrown Goto instead.
            if( label != null && onUnits == 0 && labelOpen(node.getLabel().getName()) )
            {
                BreakStmt breakStmt = new BreakStmt(node.getLabel().getName());
                currentBlockStmt.peek().addStatement(breakStmt);
            }
            else {
                ThrowStmt throwStmt = new ThrowStmt(StaticJavaParser.parseExpression("new Goto(\"" + node.getLabel().getName() + "\")"));
                currentBlockStmt.peek().addStatement(throwStmt);
            }
        }
        return null;
    }

    /**
     * Walks the open blocks from bottom to top and reports whether any of them is the body of a
     * labelled statement with this name.
     */
    private boolean labelOpen(String name) {
        for (BlockStmt b : currentBlockStmt)
            if (b.getParentNode().orElse(null) instanceof LabeledStmt && ((LabeledStmt) b.getParentNode().get()).getLabel().asString().equals(name))
                return true;
        return false;
    }

    @Override
    public Object visit(NodeLabel node )
    {
        // A label closes its labelled block and the blocks opened inside it (the try block after
        // the first label). The statements after it go into the enclosing block, which is where a
        // break to that label resumes.
        BlockStmt block;
        // If no open block carries this label, the loop keeps popping until the stack is empty,
        // and pop then throws EmptyStackException.
        do {
            block = currentBlockStmt.pop();
        } while (!(block.getParentNode().orElse(null) instanceof LabeledStmt
                && ((LabeledStmt) block.getParentNode().get()).getLabel().asString().equals(node.getName())));
        return null;
    }

    /**
     * A call becomes name.call(args) for a procedure of this module, Module.name.call(args) for
     * one in another module, or Builtin.NAME(args) for a builtin symbol. When the call stands
     * alone the text is added as a statement; inside an expression it is only returned to the
     * enclosing visitor.
     */
    @Override
    public Object visit(NodeProcedureCall node) {
        String statement = "";
        if (!currentBlockStmt.isEmpty()) {
            String targetClass = "";
            // The module name is converted with an upper first letter, as process converts the
            // file name into the class name. A procedure from the module being compiled therefore
            // compares equal and needs no prefix.
            String module = Utils.toCamelCase(node.getSymbol().getModule(),true,'_');
            if( module.compareTo(this.outputClassName) == 0 )
                targetClass = Utils.toCamelCase(node.getSymbol().getName(),false,'_');
            else
                targetClass = module + "." + Utils.toCamelCase(node.getSymbol().getName(),false,'_');


            ArrayList<String> parameters = new ArrayList<>();
            ProcedureDeclarator declarator = (ProcedureDeclarator) node.getSymbol().getProcedureDeclarator();

            for (int i = 0; i < node.getParams().size(); i++) {
                NodeExpression param = node.getParams().get(i);
                // Arguments are matched to the declared parameters by position; a call with more
                // arguments than declared parameters fails at get(i).
                Symbol declared = declarator.getParameters().get(i);

                String tmp = (String) param.accept(this);

                TypeEvaluated declaredType = Utils.getEvaluatedType(declared);
                TypeEvaluated actualType = param.getEvaluatedType();

                // Each argument's text is promoted from its evaluated type to the declared
                // parameter type, and a null result drops the argument.
                tmp = TypeEvaluated.promote(actualType, declaredType, tmp);

                if (tmp != null)
                    parameters.add(tmp);
            }
            if( node.getSymbol().isBuiltin())
                statement = "Builtin." + node.getSymbol().getName() + "(" + String.join(", ", parameters) + ")";
            else
                statement = targetClass + ".call(" + String.join(", ", parameters) + ")";
            // The statement text is returned in both cases. With no open block the result is the
            // empty string.
            if( !node.isInExpression())
                currentBlockStmt.peek().addStatement(statement + ";");
        }


        return statement;
    }


    /**
     * The expression text is parsed back into a JavaParser expression, so text that is not valid
     * Java makes StaticJavaParser throw.
     */
    @Override
    public Object visit(NodeReturn node) {
        ReturnStmt returnStmt = new ReturnStmt();
        if (node.hasExpression()) {
            String expression = (String) node.getExpression().accept(this);
            returnStmt.setExpression(StaticJavaParser.parseExpression(expression));
        }
        currentBlockStmt.peek().addStatement(returnStmt);
        return null;
    }

    /**
     * A DO with both start and stop, whose start evaluates to an integer, becomes a counted for
     * loop. Any other DO group, including one whose start has another type, becomes a plain nested
     * block that runs once.
     */
    @Override
    public Object visit(NodeDoBlock node) {

        if ( node.getStopExpression() != null && node.getStartExpression() != null) {
            TypeEvaluated type = node.getStartExpression().getEvaluatedType();
            if( type instanceof TypeInteger)
            {
                // For DO V = 1 TO 3 this parses for(int v = 1; v <= 3; v++); with an empty body,
                // which setBody then replaces. The loop runs for 1, 2 and 3, and not at all if
                // stop is below start. The loop variable is a new local int scoped to the for
                // statement, and the step is always one.
                String var = Utils.toCamelCase(node.getVariable(),false,'_');
                String start = (String) node.getStartExpression().accept(this);
                String stop = (String) node.getStopExpression().accept(this);
                ForStmt forStmt = StaticJavaParser.parseStatement("for(int " + var + " "
                        + " = " + start + ";" + var + " <=" + stop + ";" + var + "++);").asForStmt();
                // The body block is pushed before the children are visited so their statements
                // collect in it, then popped to become the loop body.
                currentBlockStmt.push(new BlockStmt());

                for (Node n : node.getNodes()) {
                    n.accept(this);
                }
                BlockStmt body = currentBlockStmt.pop();
                forStmt.setBody(body);
                // A loop generated with no enclosing open block is dropped.
                if (!currentBlockStmt.isEmpty())
                    currentBlockStmt.peek().addStatement(forStmt);

                return null;
            }
        }

        currentBlockStmt.push(new BlockStmt());

        for (Node n : node.getNodes()) {
            n.accept(this);
        }
        BlockStmt body = currentBlockStmt.pop();
        if (!currentBlockStmt.isEmpty())
            currentBlockStmt.peek().addStatement(body);

        return null;
    }


    /**
     * The condition text is built before the body. WHILE gives while (cond) body, tested before
     * each pass. UNTIL gives do body while (!(cond)), so the body runs at least once and stops
     * once the condition holds. A node with any other token has its body generated but not added.
     */
    @Override
    public Object visit(NodeDoWhileBlock node) {

        String expression = (String) node.getExpression().accept(this);

        currentBlockStmt.push(new BlockStmt());
        for (Node n : node.getNodes()) {
            n.accept(this);
        }
        BlockStmt body = currentBlockStmt.pop();

        if (node.getToken() == Node.Token.WHILE) {
            WhileStmt whileStmt = new WhileStmt(StaticJavaParser.parseExpression(expression), body);
            if (!currentBlockStmt.isEmpty())
                currentBlockStmt.peek().addStatement(whileStmt);
        }
        if (node.getToken() == Node.Token.UNTIL) {
            expression = "!(" + expression + ")";
            DoStmt untilStmt = new DoStmt(body, StaticJavaParser.parseExpression(expression));
            if (!currentBlockStmt.isEmpty())
                currentBlockStmt.peek().addStatement(untilStmt);
        }
        return null;
    }

    @Override
    public Object visit(NodeON node) {
        // An ON unit becomes an OnUnit whose handler runs the unit's statement, activated where
        // the ON statement stands. A file condition such as ENDFILE(F) is tied to its file.
        String condition = node.getCondition().toUpperCase();
        // For ENDFILE(INFILE) the name is ENDFILE and the file argument is ", " plus the Java name
        // of INFILE, taken from between the parentheses. ZERODIVIDE has no parentheses, so the
        // argument is empty, and CONDITION(...) gets no argument either. Because the condition was
        // upper-cased first, the file name is converted from its upper-case form.
        String name = condition.replaceFirst("\\(.*", "");
        String file = condition.equals(name) || name.equals("CONDITION") ? ""
                : ", " + Utils.toCamelCase(condition.substring(name.length() + 1, condition.length() - 1), false, '_');
        currentBlockStmt.push(new BlockStmt());
        // The counter is raised while the unit's statements are generated, so a GOTO in them
        // throws a Goto instead of breaking.
        onUnits++;
        for (Node n : node.getNodes()) {
            n.accept(this);
        }
        onUnits--;
        BlockStmt handler = currentBlockStmt.pop();
        // The handler block's printed text is spliced into an anonymous OnUnit subclass, for
        // example new OnUnit(Condition.CONDITION.ENDFILE, f) { public void handler(Condition
        // condition) { ... } }.onStatement(false);
        currentBlockStmt.peek().addStatement("new OnUnit(Condition.CONDITION." + name + file
                + ") { public void handler(Condition condition) " + handler + " }.onStatement(false);");
        return null;
    }

    @Override
    public Object visit(NodeBeginBlock node) {
        // A BEGIN block becomes a nested Java block.
        currentBlockStmt.push(new BlockStmt());
        for (Node n : node.getNodes()) {
            n.accept(this);
        }
        BlockStmt body = currentBlockStmt.pop();
        // Unlike the loop visitors, this adds to the enclosing block without checking that one is
        // open.
        currentBlockStmt.peek().addStatement(body);
        return null;
    }


    /**
     * A bare expression node generates no text and returns null; the visitors that collect
     * argument texts skip null results.
     */
    @Override
    public Object visit(NodeExpression expression) {
        return null;
    }

    /**
     * The then part is generated into its own block. The else block is always created, so an IF
     * without ELSE still prints an empty else branch. Each else-if is visited as an IfBlock of its
     * own, which adds a complete if statement to the else block, and the ELSE part follows it in
     * the same block.
     */
    @Override
    public Object visit(NodeIfBlock node) {
        String expression = (String) node.getCondition().accept(this);
        BlockStmt thenBlock, elseBlock = null;
        // Process the 'then' part
        currentBlockStmt.push(new BlockStmt());
        if (node.getThen() != null)
            node.getThen().accept(this);
        thenBlock = currentBlockStmt.pop();

        // Process the 'else' part
        currentBlockStmt.push(new BlockStmt());

        for (NodeIfBlock elif : node.getElseIf()) {
            elif.accept(this);
        }

        if (node.getElse() != null) {
            node.getElse().accept(this);
        }
        elseBlock = currentBlockStmt.pop();

        IfStmt ifstmt = new IfStmt(StaticJavaParser.parseExpression(expression), thenBlock, elseBlock);
        if (!currentBlockStmt.isEmpty())
            currentBlockStmt.peek().addStatement(ifstmt);

        return null;
    }


    /**
     * Generates a Java switch on the expression text. Each WHEN becomes a case whose values are
     * its labels and whose statements end with a plain break, and OTHERWISE becomes the default
     * entry. The case labels are parsed from the value texts, so Java requires them to be
     * constants of a type the switch accepts.
     */
    @Override
    public Object visit(NodeSelect node) {
        String expression = (String) node.getExpression().accept(this);
        NodeList<SwitchEntry> entries = new NodeList<>();

        for( NodeSelectWhen w : node.getWhens())
        {
            NodeList<Expression> labels = new NodeList<>();
            for( NodeExpression l : w.getConditions())
            {
                // Each value of a WHEN becomes a label of the same case.
                String e = (String)l.accept(this);

                labels.add(StaticJavaParser.parseExpression(e));
            }

            currentBlockStmt.push(new BlockStmt());
            for( Node n : w.getNodes()) {
                n.accept(this);
            }
            BlockStmt then = currentBlockStmt.pop();
            // A BreakStmt built with a label that removeLabel then strips is an unlabelled break,
            // which ends the switch rather than any labelled block.
            BreakStmt breakStmt = new BreakStmt("xx");
            breakStmt.removeLabel();
            then.addStatement(breakStmt);
            // Only the block's statements are taken, so the case body has no braces of its own.
            SwitchEntry entry = new SwitchEntry(labels, SwitchEntry.Type.STATEMENT_GROUP,then.getStatements());
            entries.add(entry);
        }
        if( node.hasOtherwise())
        {
            currentBlockStmt.push(new BlockStmt());
            node.getOtherwise().accept(this);
            BlockStmt def = currentBlockStmt.pop();
            BreakStmt breakStmt = new BreakStmt("xx");
            breakStmt.removeLabel();
            def.addStatement(breakStmt);
            SwitchEntry entry = new SwitchEntry(new NodeList<>(),SwitchEntry.Type.STATEMENT_GROUP,def.getStatements());
            entries.add(entry);
        }
        SwitchStmt switchStmt = new SwitchStmt(StaticJavaParser.parseExpression(expression),entries);
        if (!currentBlockStmt.isEmpty())
            currentBlockStmt.peek().addStatement(switchStmt);
        return null;
    }

    @Override
    public Object visit(NodeSelectWhen node) {
        return null;
    }

    /**
     * Each file in the OPEN list gets its own PLIFile.Open(file, null, null, null) call; with no
     * open block nothing is emitted.
     */
    @Override
    public Object visit(NodeFOpen node) {

        for (NodeExpression f : node.getFiles()) {
            String file = (String) f.accept(this);
            String statement = "PLIFile.Open(" + file + ",null, null, null);";

            if (!currentBlockStmt.isEmpty()) {
                currentBlockStmt.peek().addStatement(statement);
            }
        }
        return null;
    }

    @Override
    public Object visit(NodeFRead node) {
        // Reading into a string value needs a conversion to String
        String file = (String) node.getFile().accept(this);
        String statement = file + ".read()";
        // Only a string target gets an assignment, with a conversion to String. For other targets
        // the statement is just the read call.
        if( node.hasInto()) {
            NodeIdentifier into = (NodeIdentifier) node.getInto();
            Scope scope = this.symbolTable.getScope(this.currentScope);
            Symbol symbol = scope.resolve(into.getSymbol().getName());
            if (symbol.isString()) {
                String javaInto = (String) into.accept(this);
                statement = javaInto + " = EPLIConversion.toString(" + statement + ")";
            }
        }
        statement = statement + ";";

        if( !currentBlockStmt.isEmpty())  {
            currentBlockStmt.peek().addStatement(statement);
        }
        return null;
    }

    /**
     * WRITE generates no code and returns null.
     */
    @Override
    public Object visit(NodeFWrite node) {
        return null;
    }

    /**
     * Returns Java text for an arithmetic operation. It uses infix operators when the left type is
     * absent or Short or Integer (and also String for + and -), and BigDecimal methods otherwise.
     * The right operand's text is chosen by four cases, and one of them also changes the left
     * type.
     */
    @Override
    public Object visit(NodeMathExpression expression) {
        LOG.info(expression.getClass().getSimpleName() + " : " + expression);

        String left = (String) expression.getLeft().accept(this);
        TypeEvaluated leftType = expression.getLeft().getEvaluatedType();
        String tmp = "";
        String right = "";
        TypeEvaluated rightType = expression.getRight().getEvaluatedType();

        // Expressions with a heirachey of types
        if( expression.getLeft() instanceof NodeLiteral && expression.getRight() instanceof  NodeIdentifier)
        {
            left = TypeEvaluated.promote(expression.getLeft().getEvaluatedType(), expression.getRight().getEvaluatedType(), left);
            right = (String) expression.getRight().accept(this);
            leftType = expression.getRight().getEvaluatedType();
        }
        else if( expression.getRight() instanceof NodeIdentifier && rightType instanceof TypeBigDecimal ) {
            right = (String) expression.getRight().accept(this);
        }
        else if( expression.getRight() instanceof NodeLiteral && rightType instanceof TypeBigDecimal ) {
            right = (String) expression.getRight().accept(this);
            right = rightType.asString(right);
        }
        else {
            // In every other case the right text is promoted from its own type to the left type.
            tmp = (String) expression.getRight().accept(this);
            right = TypeEvaluated.promote(rightType, leftType, tmp);
        }

        // A nested operation keeps its own grouping: (A+B)*C stays (a+b)*c.
        if (expression.getLeft() instanceof NodeMathExpression)
            left = "(" + left + ")";
        if (expression.getRight() instanceof NodeMathExpression)
            right = "(" + right + ")";

        switch (expression.getToken()) {
            case PLUS:
                // With a String left operand, PLUS gives Java string concatenation through +.
                return  (leftType == null || leftType instanceof TypeString || leftType instanceof TypeShort || leftType instanceof TypeInteger ) ? left + "+" + right : left + ".add(" + right + ")";
            case MINUS:
                return  (leftType == null || leftType instanceof TypeString || leftType instanceof TypeShort || leftType instanceof TypeInteger)  ? left + "-" + right : left + ".subtract(" + right + ")";
            case MULTIPLY:
                // Multiply and divide use infix operators for untyped, short or integer left
                // operands; other typed left operands go through multiply and divide calls.
                return  (leftType == null || leftType instanceof TypeShort || leftType instanceof TypeInteger) ? left + "*" + right : left + ".multiply(" + right + ")";
            case DIVIDE:
                // A divisor other than a constant that isn't zero is checked, so that a zero raises ZERODIVIDE
                if (!(expression.getRight() instanceof NodeLiteral && ((NodeLiteral) expression.getRight()).getValue().matches(".*[1-9].*")))
                    right = "EPLIConversion.CheckZeroDivide(" + right + ")";
                // For a DECIMAL(5,2) dividend and a DECIMAL(3,1) divisor this emits
                // left.divide(right,11,java.math.RoundingMode.DOWN), with the scale taken from
                // decimalScale. A constant divisor such as 2 or 0.5 contains a non-zero digit and
                // is left unchecked, while 0 or a name is wrapped.
                return (leftType == null || leftType instanceof TypeShort || leftType instanceof TypeInteger) ? left + "/" + right : left + ".divide(" + right + "," + decimalScale(expression) + ",java.math.RoundingMode.DOWN)";

        }
        // Any other token yields null.
        return null;
    }

    /**
     * The decimal places of a FIXED DECIMAL value: the declared scale of a name, the digits after the
     * point of a constant, the most of the operands' for another operation, and for a quotient
     * PL/I's 15 - p1 + q1 - q2 (p1, q1 the dividend's precision and scale, q2 the divisor's scale);
     * a quotient truncates the rest.
     */
    private static int decimalScale(NodeExpression e) {
        // For A DECIMAL(5,2) divided by B DECIMAL(3,1) the result is 15 - 5 + 2 - 1 = 11. For A +
        // B it is max(2, 1) = 2, and for the constant 12.345 it is 6 - 2 - 1 = 3. A constant
        // without digits after the point, such as 12. or 7, gives 0, and so does any expression
        // not covered here.
        if (e instanceof NodeBinaryExpression && e.getToken() == Node.Token.DIVIDE)
            return 15 - decimalPrecision(((NodeBinaryExpression) e).getLeft()) + decimalScale(((NodeBinaryExpression) e).getLeft()) - decimalScale(((NodeBinaryExpression) e).getRight());
        if (e instanceof NodeBinaryExpression)
            return Math.max(decimalScale(((NodeBinaryExpression) e).getLeft()), decimalScale(((NodeBinaryExpression) e).getRight()));
        if (e instanceof NodeIdentifier && ((NodeIdentifier) e).getSymbol().getSpecifier() instanceof ArithmeticSpecifier)
            return ((ArithmeticSpecifier) ((NodeIdentifier) e).getSymbol().getSpecifier()).getDecimals();
        if (e instanceof NodeLiteral && ((NodeLiteral) e).getValue().matches("[0-9]*\\.[0-9]+"))
            return ((NodeLiteral) e).getValue().length() - ((NodeLiteral) e).getValue().indexOf('.') - 1;
        return 0;
    }

    /**
     * The digits of a FIXED DECIMAL operand: the declared precision of a name, the digits of a
     * constant, PL/I's max(p1 - q1, p2 - q2) + max(q1, q2) + 1 for a sum or difference; PL/I's
     * largest, 15, for another operation.
     */
    private static int decimalPrecision(NodeExpression e) {
        // For A DECIMAL(5,2) + B DECIMAL(3,1): max(5 - 2, 3 - 1) = 3, plus the sum's scale 2, plus
        // 1, gives 6. The min caps the result at 15. A constant counts only its digits, so 12.345
        // gives 5 and a sign or point adds nothing.
        if (e instanceof NodeBinaryExpression && (e.getToken() == Node.Token.PLUS || e.getToken() == Node.Token.MINUS)) {
            NodeExpression l = ((NodeBinaryExpression) e).getLeft(), r = ((NodeBinaryExpression) e).getRight();
            return Math.min(15, Math.max(decimalPrecision(l) - decimalScale(l), decimalPrecision(r) - decimalScale(r)) + decimalScale(e) + 1);
        }
        if (e instanceof NodeIdentifier && ((NodeIdentifier) e).getSymbol().getSpecifier() instanceof ArithmeticSpecifier)
            return ((ArithmeticSpecifier) ((NodeIdentifier) e).getSymbol().getSpecifier()).getPrecision();
        if (e instanceof NodeLiteral)
            return ((NodeLiteral) e).getValue().replaceAll("[^0-9]", "").length();
        return 15;
    }

    /**
     * Every comparison goes through EPLIComparison.compareTo, and its sign is tested against zero,
     * so mixed types are compared by the runtime rather than by Java operators. The right operand
     * is promoted to the left operand's type only when the two evaluated types differ. The text
     * keeps a blank on each side, for example " EPLIComparison.compareTo(a,b) > 0 ", and any other
     * token yields null.
     */
    @Override
    public Object visit(NodeComparisionExpression expression) {

        String left = (String) expression.getLeft().accept(this);
        TypeEvaluated leftType = expression.getLeft().getEvaluatedType();
        TypeEvaluated rightType = expression.getRight().getEvaluatedType();
        String right = (String) expression.getRight().accept(this);
        if( !leftType.is(rightType) )
            right = TypeEvaluated.promote(rightType,leftType,right);

        switch (expression.getToken()) {
            case GT: return " EPLIComparison.compareTo(" + left + "," + right + ") > 0 " ;
            case LT: return " EPLIComparison.compareTo(" + left + "," + right + ") < 0 " ;
            case GE: return " EPLIComparison.compareTo(" + left + "," + right + ") >= 0 "  ;
            case LE: return " EPLIComparison.compareTo(" + left + "," + right + ") <= 0 " ;
            case EQ:
                return " EPLIComparison.compareTo(" + left + "," + right + ") == 0 " ;
            case NE:
                return " EPLIComparison.compareTo(" + left + "," + right + ") != 0 ";
        }
        return null;
    }

    /**
     * Copies the left operand's evaluated type onto the right operand; no text is generated.
     */
    private void promoteFromTo(NodeExpression left, NodeExpression right)
    {
        right.setEvaluatedType(left.getEvaluatedType());
    }

    /**
     * Both operands are visited before the token is checked. AND and OR map to Java's
     * short-circuit && and ||, and any other token yields null.
     */
    @Override
    public Object visit(NodeLogicalExpression expression) {
        String left = (String) expression.getLeft().accept(this);
        String right = (String) expression.getRight().accept(this);
        if (expression.getLeft() instanceof NodeLogicalExpression)
            left = "(" + left + ")";
        if (expression.getRight() instanceof NodeLogicalExpression)
            right = "(" + right + ")";

        switch (expression.getToken()) {
            case AND:
                // A nested AND or OR operand is parenthesised, so the source grouping is kept.
                return left + " && " + right;
            case OR:
                return left + " || " + right;
        }
        return null;
    }

    /**
     * With an evaluated type, + and - go through that type's asString, the minus placed inside its
     * argument so the type's text wraps the negated value. With no type the sign is prefixed as it
     * is. NOT prefixes ! to the operand text without adding parentheses, and any other token
     * yields null.
     */
    @Override
    public Object visit(NodeUnaryExpression expression) {
        TypeEvaluated type = expression.getEvaluatedType();
        switch (expression.getToken()) {
            case PLUS:
                String exp = (String) expression.getExpression().accept(this);
                return type == null ? "+" + exp : type.asString(exp);
            case MINUS:
                exp = (String) expression.getExpression().accept(this);
                return type == null ? "-" + exp : type.asString("-" +exp);
            case NOT:
                exp = (String) expression.getExpression().accept(this);
                return "!" + exp;
        }
        return null;
    }

    /**
     * Builds a dotted Java access path. It starts from the name (or the Java form of the fully
     * qualified name when the node asks for the unique name), adds a get per subscript on the
     * right side and ref() or model() for a BASED structure, then the text of each child node. For
     * example, a right-side reference to a BASED structure with one subscript comes out as
     * name.get(i).model().member. A node without a symbol yields null.
     */
    @Override
    public Object visit(NodeIdentifier identifier) {
        LOG.info(identifier.getClass().getSimpleName() + " : " + identifier);

        Symbol symbol = identifier.getSymbol();
        if( symbol != null ) {
            String javaName = Utils.toCamelCase(symbol.getName(), false, '_');

            if( identifier.isUsedUniqueName())
                javaName = Utils.toCamelCase(symbol.getFullyQualifiedName(),false,'_');

            // Subscripts become get calls only on the right side. A left-side target is left bare
            // because NodeAssignStatement writes its subscripts into a set call.
            if( identifier.getSide() == Node.Side.RIGHT )
            {
                for (NodeExpression e : identifier.getArrayExpressions()) {
                        String index = (String) e.accept(this);
                        javaName = javaName + ".get(" + index + ")";
                }
            }
            ArrayList<String> s = new ArrayList<String>();
            s.add(javaName);

            if (symbol.isStrucutre()) {
                GroupSpecifier specifier = (GroupSpecifier) symbol.getGroupSpecifier();
                if( specifier.isBased() ) {
                    // A BASED structure is reached through ref() when it is assigned to and
                    // through model() when it is read.
                    if( identifier.getSide() == Node.Side.LEFT )
                        s.add("ref()");
                    else
                        s.add("model()");

                }
            }
            for (Node n : identifier.getNodes()) {
                s.add((String) n.accept(this));
            }
            return String.join(".", s);
        }
        return null;
    }

    /**
     * The literal is returned exactly as written; callers that need a BigDecimal wrap decimal
     * constants with asString themselves.
     */
    @Override
    public Object visit(NodeLiteral literal) {
        LOG.info(literal.getClass().getSimpleName() + " : " + literal);

        return literal.getValue();
    }

    @Override
    public Object visit(NodeBuiltinCall builtinCall) {

        LOG.info(builtinCall.getClass().getSimpleName() + " : " + builtinCall);
        ArrayList<String> parameters = new ArrayList<String>();

        Symbol builtin = builtinCall.getSymbol();
        for (NodeExpression param : builtinCall.getParams()) {
            TypeEvaluated evaluatedType = param.getEvaluatedType();
            String tmp = (String) param.accept(this);
            // A decimal constant goes to the builtin as a BigDecimal, not as a Java double.
            if (param instanceof NodeLiteral && evaluatedType instanceof TypeBigDecimal)
                tmp = evaluatedType.asString(tmp);

            if (tmp != null)
                parameters.add(tmp);
        }

       // Builtin calls inside expressions map to Builtin.name(args). Arguments that generate no
       // text are left out. The arithmetic ones return Object in the type of their first argument
       // (MAX and MIN: of a leading target argument), so the result is cast to the evaluated type.
       TypeEvaluated type = builtinCall.getEvaluatedType();
       String javaType = type instanceof TypeBigDecimal ? "BigDecimal" : type instanceof TypeShort ? "Short" : type instanceof TypeInteger ? "Integer" : null;
       // For MAX(A, B) with a BigDecimal result the arguments become BigDecimal.valueOf(0), a, b.
       // With a Short result the leading argument is Short.valueOf((short) 0), and with no known
       // type the first argument is repeated in front. An empty argument list gets no leading
       // argument.
       if (builtin.getName().matches("MAX|MIN") && !parameters.isEmpty())
           parameters.add(0, javaType == null ? parameters.get(0) : javaType.equals("Short") ? "Short.valueOf((short) 0)" : javaType + ".valueOf(0)");
       // Only these arithmetic builtins are cast, for example ((BigDecimal) Builtin.MAX(...)). Any
       // other builtin, or a result type outside the three above, is returned uncast.
       if (builtin.getName().matches("ABS|CEIL|FLOOR|MAX|MIN|MOD|REM") && javaType != null)
           return "((" + javaType + ") Builtin." + builtin.getName() + "(" + String.join(", ", parameters) + "))";
       return "Builtin." + builtin.getName() + "(" + String.join(", ", parameters) + ")";
    }

    /**
     * Only the procedure's direct children that are data declarations are examined, and a
     * structure is walked field by field. Each symbol with initial values gets assignments in the
     * open block, which is the start of the procedure body.
     */
    private void scopeInitialization(NodeProcedure node) {
        for( Node n: node.getNodes()) {
            if( n.getToken() == Node.Token.DATADECLARATION) {
                NodeDataDeclaration declaration = (NodeDataDeclaration)n;
                Symbol symbol = declaration.getSymbol();
                if( symbol.isStrucutre()) {
                    this.structureInitialization(symbol);
                }
                else {
                    this.simpleInitialization(symbol);
                }
            }
        }

    }

    /**
     * The comment text is attached to the current block as an orphan comment rather than to a
     * statement, and JavaParser prints a block's orphan comments inside it.
     */
    @Override
    public Object visit(NodeComment node) {
        Comment comment = new LineComment(node.getNotes());
        currentBlockStmt.peek().addOrphanComment(comment);
        return null;
    }

    @Override
    public Object visit(NodeExecJava node) {
        // The embedded code is inserted as a nested block, so any variables it declares stay
        // inside it; code without its own braces (as the pre-processors write it) gets them here.
        String code = node.getCode().trim();
        // A host reference as the SQL stage writes it, :name or :name(i), is the Java field of a
        // declared name; ":name(i)=x;" sets the element.
        Matcher ref = Pattern.compile(":([A-Za-z_#$@][\\w#$@.]*)(\\(([^()]*)\\))?(\\s*=(?!=)([^;]*))?").matcher(code);
        StringBuilder resolved = new StringBuilder();
        // For example, :X becomes the Java name of X, and :X(3) becomes that name with .get(3).
        // :X(3) = Y; becomes name.set(Y,3); and the semicolon stays because the value group stops
        // before it. :X = 1; keeps the assignment text after the name, and the (?!=) keeps == from
        // being taken as an assignment.
        while (ref.find()) {
            String name = Utils.toCamelCase(ref.group(1), false, '_');
            // Only the part of the reference before the first dot is looked up in the current
            // scope; a reference that does not resolve is left in the code unchanged.
            String java = symbolTable.getScope(currentScope).resolve(ref.group(1).split("\\.")[0]) == null ? ref.group()
                    : ref.group(2) == null ? name + (ref.group(4) == null ? "" : ref.group(4))
                    : ref.group(4) == null ? name + ".get(" + ref.group(3) + ")" : name + ".set(" + ref.group(5).trim() + "," + ref.group(3) + ")";
            // quoteReplacement keeps a $ or a backslash in the generated text from being read as a
            // group reference.
            ref.appendReplacement(resolved, Matcher.quoteReplacement(java));
        }
        code = ref.appendTail(resolved).toString();
        // The newline before the closing brace keeps a trailing line comment in the embedded code
        // from swallowing the brace.
        BlockStmt execJava = StaticJavaParser.parseBlock(code.startsWith("{") ? code : "{" + code + "\n}");
        currentBlockStmt.peek().addStatement(execJava);
        return null;
    }

    @Override
    public Object visit(NodePutStatment node) {
        // SKIP starts a new line; a LIST item is followed by a blank, an EDIT item is written as
        // it is. A whole array is written element by element, separated by blanks.
        if (node.isSkip())
            currentBlockStmt.peek().addStatement(StaticJavaParser.parseStatement("System.out.println();"));
        for (Node n : node.getNodes()) {
            String item = (String) n.accept(this);
            // A subscripted reference is written as the single element; only a whole array without
            // subscripts goes through Array.toString.
            if (n instanceof NodeIdentifier && ((NodeIdentifier) n).getIdentifierNode().getSymbol().isArray() && ((NodeIdentifier) n).getIdentifierNode().getArrayExpressions().isEmpty())
                item = "Array.toString(" + item + ", null, 0)";
            // For PUT LIST(A, B) this emits System.out.print((a) + " "); for each item, while PUT
            // EDIT passes the item text as it is. The println for SKIP is added before any item is
            // written.
            currentBlockStmt.peek().addStatement("System.out.print(" + (node.isEdit() ? item : "(" + item + ") + \" \"") + ");");
        }
        return null;
    }

    /**
     * Emits assignments for a symbol's initial values into the open block. BASED structures and
     * pointed symbols get none.
     */
    private void simpleInitialization(Symbol symbol) {
        if( symbol.hasInitializers()) {

            if( symbol.isStrucutre()) {
                GroupSpecifier specifier = (GroupSpecifier) symbol.getGroupSpecifier();
                if( specifier.isBased() )
                {
                }
            }
            else
            if (!symbol.isPointed()) {
                if( symbol.isArray() )
                {
                    ArrayDeclarator array = (ArrayDeclarator) symbol.getArrayDeclarator();
                    // Only the first dimension is walked. Subscripts start at the lower bound, so
                    // element lb+i gets initializer i. For example, 5 elements (1:5) with 2
                    // initializers assign elements 1 and 2, and elements 3 to 5 keep their defaults.
                    for( Integer i =0; i < array.getDimensions().get(0) - array.getLowerBounds().get(0) + 1; i++) {
                        // Each element is initialised by building a subscripted identifier and an
                        // assignment node and visiting them. The same scale, padding and Array.set
                        // handling as a source assignment therefore applies.
                        NodeLiteral index = NodeLiteral.create(symbol.getStart(),symbol.getStop(), Node.Token.INTEGER,new Integer(array.getLowerBounds().get(0) + i).toString());
                        NodeIdentifier identifier = NodeIdentifier.create(symbol.getStart(),symbol.getStop(), Node.Token.IDENTIFIER,symbol);
                        identifier.getArrayExpressions().add(index);

                        InitDeclarator initDeclarator = (InitDeclarator) symbol.getInitDeclarator();
                        if( i < initDeclarator.getInitializers().size() ) {
                            NodeExpression e = initDeclarator.getInitializers().get(i);
                            NodeAssignStatement statement = NodeAssignStatement.create(symbol.getStart(),symbol.getStop(), Node.Token.ASSIGMENT,identifier,e);
                            statement.accept(this);
                        }
                    }
                }
                else {
                    // A scalar gets one assignment per initial value, in order, so with several
                    // values the last one remains. The field is named by its fully qualified name,
                    // and the value is wrapped by asString when the symbol's type is known.
                    InitDeclarator initDeclarator = (InitDeclarator) symbol.getInitDeclarator();
                    for (NodeExpression e : initDeclarator.getInitializers()) {
                        String javaName = Utils.toCamelCase(symbol.getFullyQualifiedName(),false,'_');
                        TypeEvaluated symbolType = Utils.getEvaluatedType(symbol);
                        String expression = (String) e.accept(this);
                        String s  = javaName + " = " + (symbolType == null ? expression : symbolType.asString(expression)) + ";" ;
                        if (!currentBlockStmt.isEmpty())
                            currentBlockStmt.peek().addStatement(s);
                    }
                }

            }
        }
    }

    /**
     * Walks a structure's fields depth-first, recursing into substructures, so each leaf field
     * with initial values gets its assignments in field order.
     */
    private void structureInitialization( Symbol group) {

        GroupSpecifier specifier = (GroupSpecifier) group.getGroupSpecifier();
        for( Symbol symbol : specifier.getFields()) {
            if( symbol.isStrucutre()) {
                this.structureInitialization(symbol);
            }
            else {
                this.simpleInitialization(symbol);
            }
        }

    }
    /**
     * Prints the main unit to standard output with no trailing newline added.
     */
    @Override
    public void dump() {
        String code = compilationUnit.toString();
        System.out.print(code);
    }

    private Type getJavaType(SymbolTypeSpecifier type, Symbol symbol, boolean withAnnotation) {
        // Missing or unknown specifiers map to void
        if (type != null) {
            if (type.isBit()) {
                Type bool = PrimitiveType.booleanType();
                BitSpecifier specifier = (BitSpecifier)type;

                if( specifier.getLength() == 1 )
                    bool = PrimitiveType.booleanType();
                else
                    bool = StaticJavaParser.parseType("BitN");

                if( withAnnotation ) {
                    AnnotationExpr typeAnnotation = new SingleMemberAnnotationExpr(new Name("BIT"), StaticJavaParser.parseExpression("" + specifier.getLength()));
                    bool.setAnnotations(NodeList.nodeList(typeAnnotation));
                }
                return bool;
            }
            if (type.isString()) {
                StringSpecifier specifier = (StringSpecifier)type;

                Type string = StaticJavaParser.parseType("String");
                if( withAnnotation ) {
                    AnnotationExpr typeAnnotation = new SingleMemberAnnotationExpr(new Name("CHAR"), StaticJavaParser.parseExpression("" + specifier.getLength()));
                    string.setAnnotations(NodeList.nodeList(typeAnnotation));
                }
                return string;
            }
            if (type.isArithmetic()) {
                ArithmeticSpecifier specifier = (ArithmeticSpecifier)type;

                // Any DECIMAL scale maps to BigDecimal, FLOAT or not, because this test comes
                // before the FLOAT one.
                if (specifier.getScale() == ArithmeticSpecifier.Scale.DECIMAL) {
                    Type bigDecimal = StaticJavaParser.parseType("BigDecimal");
                    NodeList<MemberValuePair> pairs = NodeList.nodeList(new MemberValuePair("precision", StaticJavaParser.parseExpression("" + specifier.getPrecision())), new MemberValuePair("scale", StaticJavaParser.parseExpression("" + specifier.getDecimals())));
                    if( withAnnotation ) {
                        AnnotationExpr typeAnnotation = new NormalAnnotationExpr(new Name("DECIMAL"),pairs);
                        bigDecimal.setAnnotations(NodeList.nodeList(typeAnnotation));
                    }
                    return bigDecimal;
                } else if (specifier.getBase() == ArithmeticSpecifier.Base.FLOAT) {
                    int precision = specifier.getPrecision();
                    // A FLOAT precision above 32 gives Double; 32 or less gives Float.
                    if (precision > 32)
                        return StaticJavaParser.parseType("Double");
                    return StaticJavaParser.parseType("Float");
                } else {
                    int precision = specifier.getPrecision();
                    // The first matching range wins, because the ranges overlap at the edges. For
                    // example, 15 maps to Short, 16 and 32 to Integer, 64 to Long, and 65 or more falls
                    // through to primitive short.
                    if (precision < 8)
                        return StaticJavaParser.parseType("Byte");
                    else if (precision > 7 && precision <= 15)
                        return StaticJavaParser.parseType("Short");
                    else if (precision > 15 && precision <= 32)
                        return StaticJavaParser.parseType("Integer");
                    else if (precision > 31 && precision <= 64)
                        return StaticJavaParser.parseType("Long");
                    else
                        return PrimitiveType.shortType();
                }

            } else if (type instanceof FILESpecifier) {
                return StaticJavaParser.parseType("IPLIFile");
            } else if( type instanceof GroupSpecifier ) {
                // A group type takes the class name from the symbol, so this branch needs a
                // non-null symbol.
                String javaClassName = Utils.toCamelCase(symbol.getName(),true,'_');
                return  StaticJavaParser.parseType(javaClassName);

            } else if( type.isPicture()) {
                PictureSpecifier specifier = (PictureSpecifier)type;
                Type picture = StaticJavaParser.parseType("Picture");

                if( withAnnotation ) {
                    AnnotationExpr typeAnnotation = new SingleMemberAnnotationExpr(new Name("PIC"), new StringLiteralExpr(specifier.getPicture()));
                    picture.setAnnotations(NodeList.nodeList(typeAnnotation));
                }
                return picture;
            }
            else if (type.isPointer()) {
                PointerSpecifier specifier = (PointerSpecifier)type;
                return StaticJavaParser.parseType("Pointer");
            }
        }
        return new VoidType();
    }

    /**
     * CHARACTER items take one of three forms. A pointed one becomes a private static Pointer
     * started with an empty string. A one-dimensional array becomes a private static Array<String>
     * whatever its level. A scalar starts filled with blanks.
     */
    private void declareString(Symbol symbol) {
        Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,true);
        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        StringSpecifier string = (StringSpecifier) symbol.getStringSpecifier();

        if (symbol.isPointed()) {
            Type ftype = StaticJavaParser.parseType("Pointer<" + type.asString() + ">");
            Expression init = StaticJavaParser.parseExpression("new Pointer<" + type.asString() + ">(" + "\"\"" + ")");
            FieldDeclaration field = classes.peek().addFieldWithInitializer(ftype, javaName, init);
            field.setModifiers(NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC)));
        } else if (symbol.isArray()) {
            Type arrayType = StaticJavaParser.parseType("Array<String>");
            ArrayDeclarator declarator = (ArrayDeclarator) symbol.getArrayDeclarator();
            if (declarator.getDimensions().size() == 1) {
                String owner = classes.peek().getName().asString();
                Integer size = declarator.getDimensions().get(0);
                // String arrays get the bounds, an empty string as the starting value of each element
                // and the fully qualified name.
                Expression init = StaticJavaParser.parseExpression("new Array<String>(" + declarator.getLowerBounds().get(0) + "," + size +"," + owner + ".class,null,\"\",\"" + symbol.getFullyQualifiedName() + "\")");

                FieldDeclaration field = classes.peek().addFieldWithInitializer(arrayType, javaName, init);
                field.setModifiers(NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC)));
            }
        } else {
            // The initial value has as many blanks as the declared length, so CHAR(3) starts as
            // three blanks, the same padding an assignment gives a fixed-length string.
            StringBuilder sb = new StringBuilder(string.getLength());
            for(int i=0;i<string.getLength();i++)
                sb.append(" ");
            Expression init = StaticJavaParser.parseExpression("\"" + sb.toString() + "\"");
            FieldDeclaration field = classes.peek().addFieldWithInitializer(type, javaName,init);
            NodeList<Modifier> modifiers;
            if( symbol.getLevel() > 1 )
                modifiers = NodeList.nodeList();
            else
                modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
            field.setModifiers(modifiers);
        }
    }

    /**
     * PICTURE items are initialised from a Picture built with the picture string and "0"; for an
     * array, that Picture is the prototype element.
     */
    private void declarePicture(Symbol symbol) {
        NodeList<Modifier> modifiers = NodeList.nodeList();
        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,true);
        PictureSpecifier picture = (PictureSpecifier) symbol.getPictureSpecifier();
        if( symbol.isArray()) {
            Type arrayType = StaticJavaParser.parseType("Array<Picture>");
            ArrayDeclarator declarator = (ArrayDeclarator) symbol.getArrayDeclarator();
            if (declarator.getDimensions().size() == 1) {
                  String owner = classes.peek().getName().asString();
                Integer size = declarator.getDimensions().get(0);
                Expression init = StaticJavaParser.parseExpression("new Array<Picture>(" + declarator.getLowerBounds().get(0) + "," + size +"," + owner + ".class,new Object() ,new Picture(\"" + picture.getPicture() + "\",\"0\"),\"" + symbol.getFullyQualifiedName() + "\")");
                FieldDeclaration field = classes.peek().addFieldWithInitializer(arrayType, javaName,init);
                // An array member of a structure keeps no modifiers; only a level 1 array is
                // private static.
                if( symbol.getLevel() <= 1 )
                    field.setModifiers(NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC)));
            }

        }
        else {
            Expression init = StaticJavaParser.parseExpression("new Picture(\"" + picture.getPicture() + "\",\"0\")" );
            FieldDeclaration field = classes.peek().addFieldWithInitializer(type, javaName,init);
            if( symbol.getLevel() > 1 )
                modifiers = NodeList.nodeList();
            else
                modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
            field.setModifiers(modifiers);
        }
    }

    /**
     * FILE items are always private static fields. Array elements start from PLIFile.New(name,
     * null, null, null). A scalar file passes its attributes as an EnumSet, so INPUT and RECORD
     * give PLIFile.New("F",java.util.EnumSet.of(IPLIFile.Attr.INPUT,IPLIFile.Attr.RECORD)), and a
     * file without attributes passes only its name.
     */
    private void declareFILE(Symbol symbol)
    {
        NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        if( symbol.isArray() ) {
            Type arrayType = StaticJavaParser.parseType("Array<IPLIFile>");
            ArrayDeclarator declarator = (ArrayDeclarator) symbol.getArrayDeclarator();
            if( declarator.getDimensions().size()==1) {
                String owner = classes.peek().getName().asString();
                Integer size = declarator.getDimensions().get(0);
                Expression init = StaticJavaParser.parseExpression("new Array<IPLIFile>(" + declarator.getLowerBounds().get(0) + "," + size +"," + owner + ".class,new Object() ,PLIFile.New(\"" + symbol.getName() + "\",null,null,null),\"" + symbol.getFullyQualifiedName() + "\")");
                FieldDeclaration field = classes.peek().addFieldWithInitializer(arrayType, javaName,init);
                field.setModifiers(modifiers);
            }
        }
        else {
            Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol, true);
            FILESpecifier file = (FILESpecifier) symbol.getFILESpecifier();

            ArrayList<String> attributeList = new ArrayList<String>();
            for (String attribute : file.getAttributes()) {
                // Attribute names become enum constants as they stand, so each must name a
                // constant of IPLIFile.Attr for the generated code to compile.
                attributeList.add("IPLIFile.Attr." + attribute);
            }
            String enumSet = attributeList.size() == 0 ? "" : ",java.util.EnumSet.of(" + String.join(",", attributeList) + ")";
            Expression init = StaticJavaParser.parseExpression("PLIFile.New(\"" + symbol.getName() + "\"" + enumSet + ")" );
            FieldDeclaration field = classes.peek().addFieldWithInitializer(type, javaName,init);

            field.setModifiers(modifiers);
        }

    }

    /**
     * Every pointer is a private static Pointer started with new Pointer(), whatever its level.
     */
    private void declarePointer(Symbol symbol)
    {
        NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,true);
        PointerSpecifier pointerSpecifier = (PointerSpecifier) symbol.getPointerSpecifier();
        Expression init = StaticJavaParser.parseExpression("new Pointer()" );
        FieldDeclaration field = classes.peek().addFieldWithInitializer(type, javaName,init);

        field.setModifiers(modifiers);

    }

    /**
     * Arithmetic arrays use the type without annotation as the generic argument. The initial
     * element value follows that type: Integer.valueOf((int)0) for Integer, new
     * java.math.BigDecimal(0.0) for BigDecimal, and the int constant 0 for any other type.
     */
    private void declareAritmetic(Symbol symbol) {
        NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,true);

        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        if( symbol.isArray()) {
            ArrayDeclarator declarator = (ArrayDeclarator) symbol.getArrayDeclarator();
            if (declarator.getDimensions().size() == 1) {
                Type fType = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,false);
                type = StaticJavaParser.parseType("Array<" + fType + ">");
                String owner = classes.peek().getName().asString();
                Integer size = declarator.getDimensions().get(0);
                Expression init = StaticJavaParser.parseExpression("new Array<" + fType + ">(" + declarator.getLowerBounds().get(0) + "," + size + "," + owner + ".class,null,0,\"" + symbol.getFullyQualifiedName() + "\")");
                if( "Integer".compareTo(fType.asString()) == 0 )
                    init = StaticJavaParser.parseExpression("new Array<" + fType + ">(" + declarator.getLowerBounds().get(0) + "," + size + "," + owner + ".class,null,Integer.valueOf((int)0),\"" + symbol.getFullyQualifiedName() + "\")");
                else if( "BigDecimal".compareTo(fType.asString()) == 0 )
                    init = StaticJavaParser.parseExpression("new Array<" + fType + ">(" + declarator.getLowerBounds().get(0) + "," + size + "," + owner + ".class,null,new java.math.BigDecimal(0.0),\"" + symbol.getFullyQualifiedName() + "\")");

                // An array inside a structure is a field of its structure's class, reached from outside it
                classes.peek().addFieldWithInitializer(type, javaName, init).setModifiers(symbol.getLevel() > 1 ? NodeList.nodeList() : modifiers);
            }
        }
        else {
            // A scalar gets no initializer, so wrapper and BigDecimal fields start at null and a
            // primitive short at 0.
            FieldDeclaration field = classes.peek().addField(type, javaName);
            if (symbol.getLevel() > 1)
                modifiers = NodeList.nodeList();
            else
                modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));

            field.setModifiers(modifiers);
        }
    }

    /**
     * BIT items get no initializer, so a boolean starts false and a BitN field starts null. A
     * member of a structure gets no modifiers.
     */
    private void declareBoolean(Symbol symbol) {
        NodeList<Modifier> modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        Type type = getJavaType((SymbolTypeSpecifier) symbol.getSpecifier(), symbol,true);
        String javaName = Utils.toCamelCase(symbol.getName(),false,'_');
        FieldDeclaration field = classes.peek().addField(type, javaName);
        if (symbol.getLevel() > 1)
            modifiers = NodeList.nodeList();
        else
            modifiers = NodeList.nodeList(new Modifier(Modifier.Keyword.PRIVATE), new Modifier(Modifier.Keyword.STATIC));
        field.setModifiers(modifiers);
    }


    /**
     * Writes the text into the output directory from the settings, or into the working directory
     * when none is set. An existing file of the same name is overwritten, and the caller prints a
     * failure and ignores it.
     */
    private void writeOutputFile(String name, String code) throws Exception {

        String outputDir = ".";
        // The option is expected to hold a File; a value of another type makes this cast throw.
        File outputFileDir = (File)this.settings.getOption(CompilerOptions.OutputDirectory);
        if( outputFileDir != null ) {
            outputDir = outputFileDir.toString();
            File outFile = new File(outputDir);
            // The output directory and its parents are created here.
            outFile.mkdirs();
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir +File.separator + name));
        writer.write(code);
        writer.close();
    }

}
