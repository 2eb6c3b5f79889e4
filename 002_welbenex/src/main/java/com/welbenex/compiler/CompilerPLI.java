package com.welbenex.compiler;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.SyntaxTree;
import com.welbenex.compiler.generator.Generator;
import com.welbenex.compiler.generator.GeneratorJP;
import com.welbenex.compiler.preproc.PreProcessor;
import com.welbenex.compiler.preproc.PreProcessorDLI;
import com.welbenex.compiler.preproc.PreProcessorETP;
import com.welbenex.compiler.preproc.PreProcessorMPP;
import com.welbenex.compiler.preproc.PreProcessorOutput;
import com.welbenex.compiler.preproc.PreProcessorSQL;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.utils.TreeUtils;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLIVersion;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.pli.PLII;
import com.welbenex.epli.pli.PLIT;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Compile a PL/I program
 */
public class CompilerPLI {
	private final CompilerSettings settings;
	private SyntaxTree ast;
	private final SymbolTable symbolTable;
	private final ArrayList<String> javaFiles = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param settings Compiler settings
	 */
	public CompilerPLI(CompilerSettings settings) {
		this.settings = settings;
		symbolTable = new SymbolTable();
	}

	/**
	 * Placeholder reader; always returns an empty string.
	 *
	 * @param fileName Input file name
	 * @return Empty string
	 * @throws Exception Exception thrown
	 */
	private String read(String fileName) throws Exception {
		return "";
	}

	/**
	 * Create the Java code generator.
	 *
	 * @return Code generator
	 */
	Generator getGenerator() {
		return new GeneratorJP(ast, symbolTable, settings);
	}

	/**
	 * Pre-process the input data.
	 *
	 * @param fileName Input file name
	 * @return Pre-processor output
	 */
	private PreProcessorOutput preProcess(String fileName) {
		ArrayList<PreProcessor> preProcessors = new ArrayList<>();
		PreProcessorOutput output = new PreProcessorOutput(fileName);
		// Until a pre-processor runs, the output code is the input file name itself; each
		// pre-processor takes the previous file name and returns the next one.
		output.setCode(fileName);

		Boolean PreprocessMacro = (Boolean) settings.getOption(CompilerOptions.PreprocessMacro);
		if (PreprocessMacro) {
			preProcessors.add(new PreProcessorMPP(settings));
		}
		Boolean PreprocessSQL = (Boolean) settings.getOption(CompilerOptions.PreprocessSQL);
		if (PreprocessSQL) {
			preProcessors.add(new PreProcessorSQL(settings, this));
		}
		Boolean PreprocessETP = (Boolean) settings.getOption(CompilerOptions.PreprocessETP);
		if (PreprocessETP) {
			preProcessors.add(new PreProcessorETP(settings));
		}
		Boolean PreprocessDLI = (Boolean) settings.getOption(CompilerOptions.PreprocessDLI);
		if (PreprocessDLI) {
			preProcessors.add(new PreProcessorDLI(settings));
		}

		// Pre-processors run in the fixed order macro, SQL, ETP, DLI, each reading the previous
		// output; the first failure stops the chain with RC -1.
		for (PreProcessor p : preProcessors) {
			try {
				fileName = p.process(fileName);
				output.setCode(fileName);
			} catch (Exception e) {
				output.setRC(-1);
				e.printStackTrace();
				return output;
			}
		}
		return output;
	}

	/**
	 * Parse PL/I syntax to create a parse tree.
	 *
	 * @param InputFileName Input PL/I code to parse
	 * @return PL/I parse tree
	 * @throws Exception Exception thrown
	 */
	public ParseTree parseTree(String InputFileName) throws Exception {
		ErrorHandler.Error(-1, null, 11, "PL/I Compiling '" + InputFileName + "'...");

		Charset InputCharset = (Charset) settings.getOption(CompilerOptions.InputCharset);
		CharStream in = CharStreams.fromFileName(InputFileName, InputCharset);
		PLIT lexer = new PLIT(in);
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);

		CommonTokenStream tokens = new CommonTokenStream(lexer);
		PLII parser = new PLII(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);

		// Build parse tree
		ParseTree tree = parser.compilationUnit();
		List<String> ruleNamesList = Arrays.asList(parser.getRuleNames());
		TreeUtils.toPrettyTree(tree, ruleNamesList);
		return tree;
	}

	/**
	 * Walk PL/I declaration parse tree to create the symbol table.
	 *
	 * @param tree PL/I parse tree
	 * @param InputFileName Input PL/I code to parse
	 * @return Symbol table
	 * @throws Exception Exception thrown
	 */
	public SymbolTable parseSymbols(ParseTree tree, String InputFileName) throws Exception {
		PLIDeclarationVisitor declarations = new PLIDeclarationVisitor(symbolTable, InputFileName);
		declarations.visit(tree);
		return symbolTable;
	}

	/**
	 * Generate an AST for the input program.
	 *
	 * @param InputFileName Input PL/I file to parse
	 * @return Parse result:  0 == success
	 * @throws Exception Exception thrown
	 */
	public int parse(String InputFileName) throws Exception {

		// Build parse tree
		ParseTree tree = parseTree(InputFileName);
		// A syntax error (0200E) ends the compile here with its return code
		if (EPLICompiler.GetRC() > 4) {
			return EPLICompiler.GetRC();
		}

		// Build symbol table
		parseSymbols(tree, InputFileName);
		// Symbols are resolved before the code visitor runs, since it builds nodes from the
		// completed table.
		symbolTable.resolve();

		// Build AST from parse tree
		ast = new SyntaxTree();
		PLICodeVisitor code = new PLICodeVisitor(symbolTable);
		ast.addNode((Node) code.visit(tree));
		return 0;
	}

	/**
	 * @return Symbol Table
	 */
	public SymbolTable getSymbolTable() {
		return symbolTable;
	}

	/**
	 * @return Abstract Syntax Tree
	 */
	public SyntaxTree getAST() {
		return ast;
	}

	/**
	 * Get the collected java files.
	 *
	 * @return Collected java files
	 */
	public ArrayList<String> getJavaFiles() {
		return javaFiles;
	}

	/**
	 * Compile a PL/I source file.
	 *
	 * @param InputFileName PL/I source file name
	 * @return Parse status:  0 == success
	 * @throws Exception Exception thrown
	 */
	public int compile(String InputFileName) throws Exception {
		int rc = 0;

		// The input name is pushed before pre-processing, so messages from every stage refer to
		// the original file.
		EPLICompiler.CompUnitPush(InputFileName);
		// -2 resets the return code, so messages of the options or of an earlier file don't count
		EPLICompiler.SetRC(-2);

		// Pre-process
		PreProcessorOutput preProcessorOutput = preProcess(InputFileName);
		if (preProcessorOutput.getRC() == 0) {

			// Process the file as a PL/I program
			rc = parse(preProcessorOutput.getCode());
			if (rc == 0) {

				// Generate the Java program
				Generator generator = getGenerator();
				// The generator receives the original file name, not the pre-processed one, so
				// output naming follows the source.
				rc = generator.process(InputFileName);
				if (rc == 0) {

					// Save the generated Java program to a file
					String outputFilename = generator.getOutputName() + ".java";
					String code = generator.getCode();
					writeOutputFile(outputFilename, code);
				}
			}
		}
		return rc;
	}

	/**
	 * Write the generated Java code to a file.
	 *
	 * @param name  Output file name
	 * @param code  Generated Java code
	 * @throws Exception Exception thrown
	 */
	private void writeOutputFile(String name, String code) throws Exception {
		String outputDir = ".";

		File outputFileDir = (File) settings.getOption(CompilerOptions.OutputDirectory);
		if (outputFileDir != null) {
			outputDir = outputFileDir.toString();
		}
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + File.separator + name));
		writer.write(code);
		writer.close();
		// The full path is recorded so that main can pass it straight to javac.
		javaFiles.add(outputDir + File.separator + name);
	}

	public static void main(String[] args) {
		int files = 0;
		int status = 0;
		List<String> javaFiles = new ArrayList<>();
		boolean headerPrinted = false;

		String Version = EPLIVersion.ProductVersionAndCopyright();

		// Quiet log output
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s %n");
		Logger root = Logger.getLogger("");
		root.setLevel(Level.WARNING);
		for (Handler handler : root.getHandlers()) {
			handler.setLevel(Level.WARNING);
		}

		CompilerSettings settings = new CompilerSettings();
		int n = EPLI.Process(args);
		// The return value of EPLI.Process is replaced; the settings parser decides where file
		// arguments begin.
		n = settings.parseCommandLine(args);
		settings.sanityCheck();
		CompilerPLI compiler = new CompilerPLI(settings);
		for (; n < args.length; n++) {
			String filename = args[n];
			// A missing file ends the whole run with code 16 after printing usage, even if earlier
			// files compiled.
			if (new File(filename).exists()) {
				if (!headerPrinted) {
					ErrorHandler.Error(-1, null, 11, Version.isEmpty() ? "Elastic PL/I Compiler" : Version);
					headerPrinted = true;
				}
				// A separator message is printed between files but not before the first.
				if (files > 0) {
					ErrorHandler.Error(-1, null, 10);
				}

				try {

					// Compile to Java
					status = compiler.compile(filename);
					if(status == 0) {
						// The compiler object is shared between files, and its list keeps growing,
						// so files from earlier compiles are added again on each success.
						javaFiles.addAll(compiler.getJavaFiles());
					} else {
						System.exit(status);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ErrorHandler.Error(16, (String) null, 0, 0, 107, e.getMessage());
					System.exit(16);
				}
				files++;
			} else {
				ErrorHandler.Error(16, (String) null, 0, 0, 105, filename);
				settings.usage(16);
				System.exit(16);
			}
		}

		// When requested, javac the generated Java files; when javac fails, nothing is jarred or run
		if (compileJava(settings, javaFiles) != 0) {
			System.exit(16);
		}

		// When requested, jar the class files
		makeJar(settings);

		// When requested, run the program
		runJava(settings);
		System.exit(0);
	}

	/**
	 * When specified, compile the generated Java code.
	 *
	 * @param settings  Compiler CLI options
	 * @param javaFiles  Java files to compile
	 * @return javac's return code.
	 */
	private static int compileJava(CompilerSettings settings, List<String> javaFiles) {
		int rc = 0;

		String JavaC = (String) settings.getOption(CompilerOptions.JavaC);
		Boolean GenerateClass = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.GenerateClass);
		if (GenerateClass) {
			ErrorHandler.Error(-1, null, 11, "Building:  Class files");

			// Build up the command to compile the java
			Vector<String> javacCommandArray = new Vector<>();

			// javac, and any additional parameters
			int posn = 0;
			// The regex splits on runs of spaces only when an even number of double quotes
			// follows, so quoted text stays whole: javac -g "-d my dir" gives three arguments,
			// with the quotes kept in the third.
			for (String subarg : JavaC.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
				javacCommandArray.insertElementAt(subarg, posn++);
			}

			// Class Path
			String ClassPath = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.ClassPath);
			Vector<String> JarFiles = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.JarFiles);
			if ((ClassPath != null) || (JarFiles.size() > 0)) {
				// Index 1 only works because the option string put the executable at index 0;
				// "-cp" and its value at 2 then sit ahead of any extra javac arguments, which
				// shift right.
				javacCommandArray.insertElementAt("-cp", 1);
				StringBuilder classPath = new StringBuilder();
				if (ClassPath != null) {
					classPath.append(ClassPath);
				}
				for (String aJar : JarFiles) {
					if (classPath.length() > 0) {
						classPath.append(File.pathSeparator);
					}
					classPath.append(aJar);
				}

				// Define the path to the existing directory when all else fails
				String preCWD = File.pathSeparator + ".";
				String postCWD = "." + File.pathSeparator;
				// The current directory is appended only when neither ":." nor ".:" (with the
				// platform separator) already appears, so "." at either end of the path also
				// counts as present.
				if ((classPath.indexOf(preCWD) < 0) && (classPath.indexOf(postCWD) < 0)) {
					if (classPath.length() > 0) {
						classPath.append(File.pathSeparator);
					}
					classPath.append(".");
				}

				// Define the path to the generated multi-compunit application.  Ignore if already defined, or when "."
				File OutputDirectory = (File) settings.getOption(com.welbenex.compiler.CompilerOptions.OutputDirectory);
				// This is a substring test, so an output path contained in a longer entry is
				// treated as already present and is not added.
				if (!OutputDirectory.getName().equals(".") && classPath.indexOf(OutputDirectory.getPath()) < 0) {
					if (classPath.length() > 0) {
						classPath.append(File.pathSeparator);
					}
					classPath.append(OutputDirectory.getPath());
				}

				// Index 2 keeps the path value right after the "-cp" inserted at index 1.
				javacCommandArray.insertElementAt(classPath.toString(), 2);
			}

			// Build java files
			File OutputDirectory = (File) settings.getOption(com.welbenex.compiler.CompilerOptions.OutputDirectory);
			javacCommandArray.add("-d");
			javacCommandArray.add(OutputDirectory.getPath());
			javacCommandArray.addAll(javaFiles);

			// Extra class files
			Vector<String> ClassFiles = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.ClassFiles);
			javacCommandArray.addAll(ClassFiles);

			// Execute javac
			ProcessBuilder pb = new ProcessBuilder(javacCommandArray.toArray(new String[]{}));
			pb.inheritIO();
			Process p = null;
			Boolean Debugging = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.Debugging);
			try {
				if (Debugging) {
					StringBuilder cmd = new StringBuilder();
					for (String arg : pb.command()) {
						if (arg.contains("'") || arg.contains(" ") || arg.contains("$")) {
							cmd.append("\"");
							cmd.append(arg);
							cmd.append("\"");
						} else if (arg.contains("\"")) {
							cmd.append("'");
							cmd.append(arg);
							cmd.append("'");
						} else {
							cmd.append(arg);
						}
						cmd.append(" ");
					}
					ErrorHandler.Error(0, null, 16, cmd.toString());
				}
				p = pb.start();
			} catch (IOException e1) {
				ErrorHandler.Error(16, null, 157, pb.command());
				EPLI.Exit(16);
			}
			try {
				rc = p.waitFor();
				// Exit code 1 is not reported here, so only codes other than 0 and 1 produce
				// message 158; rc is still returned unchanged.
				if ((rc != 0) && (rc != 1)) {
					ErrorHandler.Error(16, null, 158, JavaC);
				}
			} catch (InterruptedException e) {
				ErrorHandler.Error(16, null, 159, JavaC);
				EPLI.Exit(16);
			}
		}

		return rc;
	}

	/**
	 * Add all class files in a directory.
	 *
	 * @param fileNames Collected file names
	 * @param origdir   Original directory
	 * @param dir       Last directory
	 */
	static public void addAllClassFiles(Vector<String> fileNames, Path origdir, Path dir) {
		// The extra 1 drops the separator after the root, so with root "out" the file
		// "out/a/B.class" is recorded as "a/B.class", relative to the jar's working directory.
		int strip = origdir.toString().length() + 1;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path path : stream) {
				if (path.toFile().isDirectory()) {
					addAllClassFiles(fileNames, origdir, path);
				} else {
					if (path.getFileName().toString().endsWith(".class")) {
						// Names are added relative to the root given, which must match the
						// directory the jar process runs in.
						fileNames.add(path.toString().substring(strip));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Insert a zip or jar archive.
	 *
	 * @param settings Compiler settings
	 * @param fileNames Collected file names
	 * @param jarFileName Archive file name
	 */
	private static void addAllFromJar(CompilerSettings settings, Vector<String> fileNames,String jarFileName) {
		Vector<String> jarCommandArray = new Vector<>();

		// When we can't figure it out, assume we've dropped JAVA_HOME/bin from the path
		String Jar = (String) settings.getOption(CompilerOptions.Jar);
		if ((Jar == null) || (Jar.length() <= 0)) {
			jarCommandArray.addElement("jar");
		} else {
			// Only the first token of the jar option is used, because extraction needs the bare
			// executable and not the creation arguments.
			jarCommandArray.addElement(Jar.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)")[0]);
		}

		// Extract the archive
		jarCommandArray.addElement("xf");

		// If found...
		File jarFile =new File(jarFileName);
		File OutputDirectory = (File) settings.getOption(CompilerOptions.OutputDirectory);
		if(jarFile.canRead()) {
			jarCommandArray.addElement(jarFile.getAbsolutePath());

			// Execute jar
			ProcessBuilder pb = new ProcessBuilder(jarCommandArray.toArray(new String[]{}));
			// Extraction runs in the output directory so the extracted entries land beside the
			// compiled classes that makeJar packages from there.
			pb.directory(OutputDirectory);
			pb.inheritIO();
			Process p = null;
			Boolean Debugging = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.Debugging);
			try {
				if (Debugging) {
					StringBuilder cmd = new StringBuilder();
					for (String arg : pb.command()) {
						if (arg.contains("'") || arg.contains(" ") || arg.contains("$")) {
							cmd.append("\"");
							cmd.append(arg);
							cmd.append("\"");
						} else if (arg.contains("\"")) {
							cmd.append("'");
							cmd.append(arg);
							cmd.append("'");
						} else {
							cmd.append(arg);
						}
						cmd.append(" ");
					}
					ErrorHandler.Error(0, null, 16, cmd.toString());
				}
				p = pb.start();
			} catch (IOException e1) {
				ErrorHandler.Error(16, null, 157, pb.command());
				EPLI.Exit(16);
			}
			try {
				int rc = p.waitFor();
				if ((rc != 0) && (rc != 1)) {
					ErrorHandler.Error(16, null, 158, pb.command());
				}
			} catch (InterruptedException e) {
				ErrorHandler.Error(16, null, 159, pb.command());
				EPLI.Exit(16);
			}

			// Add the archive's top-level entries to the file names
			try {
				JarFile jf = new JarFile(jarFile);
				// Only top-level names are recorded; the jar command then takes each whole
				// directory recursively, so nested entries need not be listed.
				for (Enumeration<JarEntry> enumje = jf.entries(); enumje.hasMoreElements(); ) {
					JarEntry je = enumje.nextElement();
					String jename = je.getName();
					if(je.isDirectory()) {
						// Directory entries end with "/"; one character is dropped to get the bare
						// name.
						String jenametrimmed = jename.substring(0,jename.length()-1);
						// Jar entry names always use "/", so this comparison with File.separator
						// filters nested entries only where the separator is "/".
						// META-INF is left out: a dependency's INDEX.LIST or signature would hide the
						// program's classes or fail the jar's check.
						if (!jenametrimmed.contains(File.separator) && !jenametrimmed.equals("META-INF")) {
							fileNames.addElement(jenametrimmed);
						}
					}
					else {
						if (!jename.contains(File.separator)) {
							fileNames.addElement(jename);
						}
					}
				}
			}
			catch(IOException e) {}
		}
	}

	/**
	 * When specified, create the jar files.
	 *
	 * @param settings  Compiler CLI options
	 * @return jar's return code.
	 */
	private static int makeJar(CompilerSettings settings) {
		int rc = 0;

		Boolean GenerateJar = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.GenerateJar);
		if (GenerateJar) {
			ErrorHandler.Error(-1, null, 11, "Building:  Jar file");

			// Build up the jar command
			Vector<String> jarCommandArray = new Vector<>();

			// jar, and any additional parameters
			String Jar = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.Jar);
			int posn = 0;
			boolean needsJarArgs = true;
			// The same quote-aware split as for javac is used; any token that already looks like
			// jar mode, manifest or archive name turns off the generated "cf"/"cfm" arguments.
			for (String subarg : Jar.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
				jarCommandArray.insertElementAt(subarg, posn++);
				// "cf" is matched case-sensitively while "cfm" and the manifest name are not.
				if (subarg.equals("cf") || subarg.equalsIgnoreCase("cfm") || subarg.equalsIgnoreCase("MANIFEST.MF") || subarg.endsWith(".jar")) {
					needsJarArgs = false;
				}
			}

			// cf JarFileName, or cfm JarFileName MANIFEST.MF when there is a main class
			String MainClass = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.MainClass);
			File OutputDirectory = (File) settings.getOption(com.welbenex.compiler.CompilerOptions.OutputDirectory);
			if (needsJarArgs) {
				if (MainClass == null) {
					// Without a main class the archive is always named PLI.jar and has no
					// Main-Class entry.
					MainClass = "PLI";
					jarCommandArray.insertElementAt("cf", posn++);
					jarCommandArray.insertElementAt(MainClass + ".jar", posn++);
				} else {

					// Build manifest file
					File manfest = new File(OutputDirectory.getAbsolutePath() + File.separator + "MANIFEST.MF");
					try {
						manfest.createNewFile();
						PrintStream manfeststream = new PrintStream(manfest);
						manfeststream.println("Manifest-Version: 1.0");
						manfeststream.println("Main-Class: " + MainClass);
						manfeststream.close();

						// Add it to the Jar
						jarCommandArray.insertElementAt("cfm", posn++);
						jarCommandArray.insertElementAt(MainClass + ".jar", posn++);
						jarCommandArray.insertElementAt("MANIFEST.MF", posn++);
					} catch (IOException e) {
						EPLI.Assert(true);
					}
				}
			}

			// Class files in the output directory
			addAllClassFiles(jarCommandArray, OutputDirectory.toPath(), OutputDirectory.toPath());

			// Extra class files
			Vector<String> ClassFiles = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.ClassFiles);
			jarCommandArray.addAll(ClassFiles);

			// Extra jar files
			Vector<String> JarFiles = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.JarFiles);
			for(String anItem : JarFiles) {
				if (anItem.endsWith(".jar")) {
					// Filter everything down to just individual class names, and let the jar command resolve it
					addAllFromJar(settings, jarCommandArray, anItem);
				}
			}

			// Extra classpath files
			String ClassPath = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.ClassPath);
			if (ClassPath != null) {
				// ClassPath is split on the platform path separator; entries ending in ".jar" are
				// unpacked into the final jar and a directory's content is taken as it is (the output
				// directory's classes are in already).
				for(String anItem : ClassPath.split(File.pathSeparator)) {
					if (anItem.endsWith(".jar")) {
						addAllFromJar(settings, jarCommandArray, anItem);
					} else if (new File(anItem).isDirectory() && !new File(anItem).getAbsoluteFile().toPath().normalize()
							.equals(OutputDirectory.getAbsoluteFile().toPath().normalize())) {
						jarCommandArray.add("-C");
						jarCommandArray.add(new File(anItem).getAbsolutePath());
						jarCommandArray.add(".");
					}
				}
			}

			// Execute jar
			ProcessBuilder pb = new ProcessBuilder(jarCommandArray.toArray(new String[]{}));
			pb.directory(OutputDirectory);
			pb.inheritIO();
			Process p = null;
			Boolean Debugging = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.Debugging);
			String JavaC = (String) settings.getOption(CompilerOptions.JavaC);
			try {
				if (Debugging) {
					StringBuilder cmd = new StringBuilder();
					for (String arg : pb.command()) {
						if (arg.contains("'") || arg.contains(" ") || arg.contains("$")) {
							cmd.append("\"");
							cmd.append(arg);
							cmd.append("\"");
						} else if (arg.contains("\"")) {
							cmd.append("'");
							cmd.append(arg);
							cmd.append("'");
						} else {
							cmd.append(arg);
						}
						cmd.append(" ");
					}
					ErrorHandler.Error(0, null, 16, cmd.toString());
				}
				p = pb.start();
			} catch (IOException e1) {
				ErrorHandler.Error(16, null, 157, pb.command());
				EPLI.Exit(16);
			}
			try {
				rc = p.waitFor();
				if ((rc != 0) && (rc != 1)) {
					ErrorHandler.Error(16, null, 158, JavaC);
				}
			} catch (InterruptedException e) {
				ErrorHandler.Error(16, null, 159, JavaC);
				EPLI.Exit(16);
			}
		}

		return rc;
	}

	/**
	 * If specified, execute the generated Java code.
	 *
	 * @param settings  Compiler CLI options
	 * @return java's return code, or -1 when unable to execute.
	 */
	private static int runJava(CompilerSettings settings) {
		String MainClass = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.MainClass);
		Boolean ExecuteProgram = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteProgram);
		Boolean ExecuteDebug = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteDebug);
		if ((ExecuteProgram) && (MainClass != null)) {
			if (ExecuteDebug) {
				ErrorHandler.Error(-1, null, 11, "Debugging: " + MainClass);
			} else {
				ErrorHandler.Error(-1, null, 11, "Executing: " + MainClass);
			}
			if (MainClass == null) {
				ErrorHandler.Error(8, null, 160);
				return -1;
			}

			// Build up the command to run java
			Vector<String> javaCommandArray = new Vector<>();

			// java executable/parameters
			int posn = 0;
			String Java = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.Java);
			for (String subarg : Java.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
				javaCommandArray.insertElementAt(subarg, posn++);
			}

			// Class path
			String ClassPath = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.ClassPath);
			Vector<String> JarFiles = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.JarFiles);
			File OutputDirectory = (File) settings.getOption(com.welbenex.compiler.CompilerOptions.OutputDirectory);
			if ((ClassPath != null) || (JarFiles.size() > 0)) {
				// As with javac, this relies on a single-token java command so that "-cp" lands at
				// 1 and its value at 2.
				javaCommandArray.insertElementAt("-cp", 1);
				StringBuilder classPath = new StringBuilder();
				// The absolute output directory comes first on the run class path so generated
				// classes take precedence; "." is left out here.
				if (!OutputDirectory.getName().equals(".")) {
					classPath.append(OutputDirectory.getAbsolutePath());
					classPath.append(File.pathSeparator);
				}
				if (ClassPath != null) {
					classPath.append(ClassPath);
				}
				for (String aJar : JarFiles) {
					if (classPath.length() > 0) {
						classPath.append(File.pathSeparator);
					}
					classPath.append(aJar);
				}
				javaCommandArray.insertElementAt(classPath.toString(), 2);
			}

			// System Properties
			Properties ExecuteProperties = (Properties) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteProperties);
			if (ExecuteProperties != null) {
				for (Enumeration<Object> enumer = ExecuteProperties.keys(); enumer.hasMoreElements(); ) {
					Object oneKey = enumer.nextElement();
					if (oneKey instanceof String) {
						String name = (String) oneKey;
						String value = ExecuteProperties.getProperty(name);
						// Only String keys are passed on; each becomes a -D option placed before
						// the main class, where the JVM reads it.
						javaCommandArray.add("-D" + name + "=" + value);
					}
				}
			}

			// Add the debugger options
			Boolean ExecuteSuspend = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteSuspend);
			int ExecutePort = (Integer) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecutePort);
			if (ExecuteDebug) {
				// A null suspend option counts as "n"; the port value is unboxed without a null
				// check.
				javaCommandArray.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=" + (ExecuteSuspend == null ? "n" : (ExecuteSuspend ? "y" : "n")) + ",address=" + ExecutePort);
			}

			// Class to run (package qualified, when needed)
			String CurrentPackageName = (String) settings.getOption(com.welbenex.compiler.CompilerOptions.CurrentPackageName);
			// The main class is qualified with the package only when the package name is
			// non-empty.
			if (CurrentPackageName != null && !CurrentPackageName.isEmpty()) {
				javaCommandArray.add(CurrentPackageName + "." + MainClass);
			} else {
				javaCommandArray.add(MainClass);
			}

			// Add extra Java program parameters
			Vector<String> ExecuteArgs = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteArgs);
			if (ExecuteArgs != null) {
				javaCommandArray.addAll(ExecuteArgs);
			}

			// Build up the process to run java with any additional parameters
			ProcessBuilder pb = new ProcessBuilder(javaCommandArray.toArray(new String[]{}));

			// Set the execute directory
			File ExecuteDirectory = (File) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteDirectory);
			if (ExecuteDirectory != null) {
				pb.directory(ExecuteDirectory);
			}
			pb.inheritIO(); // Inherit stdin/stdout

			// Set the execute environment variables
			Vector<String> ExecuteEnvs = (Vector<String>) settings.getOption(com.welbenex.compiler.CompilerOptions.ExecuteEnvs);
			if (ExecuteEnvs != null) {
				Map<String, String> env = pb.environment();
				for (String aNameValue : ExecuteEnvs) {
					int idx = aNameValue.indexOf('=');
					// An entry without "=", or one starting with "=", is stored whole as the name
					// with an empty value.
					if (idx > 0) {
						env.put(aNameValue.substring(0, idx), aNameValue.substring(idx + 1));
					} else {
						env.put(aNameValue, "");
					}
				}
			}

			// Build a process to execute the generated code
			Process p = null;
			Boolean Debugging = (Boolean) settings.getOption(com.welbenex.compiler.CompilerOptions.Debugging);
			try {
				if (Debugging) {
					StringBuilder cmd = new StringBuilder();
					for (String arg : pb.command()) {
						if (arg.contains("'") || arg.contains(" ") || arg.contains("$")) {
							cmd.append("\"");
							cmd.append(arg);
							cmd.append("\"");
						} else if (arg.contains("\"")) {
							cmd.append("'");
							cmd.append(arg);
							cmd.append("'");
						} else {
							cmd.append(arg);
						}
						cmd.append(" ");
					}
					ErrorHandler.Error(0, null, 16, cmd.toString());
				}
				p = pb.start();
			} catch (IOException e1) {
				ErrorHandler.Error(16, null, 161, pb.command());
				EPLI.Exit(16);
			}
			try {
				int rc = p.waitFor();

				// If running under test automation, don't print anything in order to align with the PL/I output, and return the exit code to reconcile with the expected
				if (System.getenv("TESTING") == null) {
					ErrorHandler.Error(-1, null, 10);
					ErrorHandler.Error(-1, null, 11, "Exit Code: " + rc);
					return -1;
				} else {
					return rc;
				}
			} catch (InterruptedException e) {

				// If running under test automation, don't print anything in order to align with the PL/I output
				if (System.getenv("TESTING") == null) {
					ErrorHandler.Error(16, null, 159, Java);
					EPLI.Exit(16);
					return -1;
				} else {
					return -1;
				}
			}
		}

		// Only give an error message when anything indicated execution to be attempted
		if(ExecuteProgram || ExecuteDebug) {
			ErrorHandler.Error(-1, null, 11, "Executing: Can't execute, No PROC OPTIONS(MAIN) Procedure");
		}
		return -1;
	}
}
