/*
 * Opens the Eclipse plug-ins' SWT and JFace dialogs on a real Display without a workbench and
 * drives them by sending events to the controls they contain. The tests then check the effects:
 * saved control blocks, preference values, system properties, converted data files, style colours
 * and built conditions. Every test shares the one static display. pump dispatches pending events,
 * and find, shellTitled and tables locate controls and shells by type, text or title. Where a
 * dialog's open call blocks in its own event loop, the test first queues its clicks with asyncExec
 * or timerExec, so they run inside that loop and close the dialog.
 */
package com.welbenex.ecd.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.GenericPropertyEditorPage;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.wizards.GenerateDDLWizard;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.SqlColumn;
import com.welbenex.ecs.util.String2;
import com.welbenex.ecs.util.Transform;
import com.welbenex.testutil.PostgreSQL;

/** The plug-ins' dialogs outside the workbench. Needs a display: run under xvfb-run. */
class EcdDialogsTest {

	/**
	 * Created once before all tests and disposed after them. Every shell and widget in the class
	 * belongs to it.
	 */
	static Display display;

	@TempDir
	File dir;

	@BeforeAll
	static void display() {
		display = new Display();
	}

	@AfterAll
	static void dispose() {
		display.dispose();
	}

	/**
	 * Ten rounds of dispatching every queued event, each followed by a 10 ms sleep, give dialogs
	 * time to lay out and handle posted work before the test reads them.
	 */
	static void pump() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			while (display.readAndDispatch())
				;
			Thread.sleep(10);
		}
	}

	/** The first control of the class whose text is the given one (any when null). */
	static <T extends Control> T find(Control c, Class<T> type, String text) {
		// Only Button and Text controls supply a text to compare. Any other type matches only when
		// text is null, which then returns the first control of that type found depth-first.
		if (type.isInstance(c)) {
			String t = c instanceof Button ? ((Button) c).getText() : c instanceof Text ? ((Text) c).getText() : null;
			if (text == null || text.equals(t))
				return type.cast(c);
		}
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) {
				T r = find(k, type, text);
				if (r != null)
					return r;
			}
		return null;
	}

	static Shell shellTitled(String title) {
		// Returns the first shell whose title equals title, or null when none is open.
		for (Shell s : display.getShells())
			if (title.equals(s.getText()))
				return s;
		return null;
	}

	@Test
	void dcbEditorSavesControlBlock() throws Exception {
		String path = new File(dir, "CUST.DAT").getPath();
		// OpenDialog returns here without closing the dialog, so the test pumps and then finds the
		// shell by its title.
		new DCBEditorDialog(DCB.class).OpenDialog("CUST.DAT", path, new Point[1]);
		pump();
		Shell shell = shellTitled("Data Control Block");
		// The controls are picked by their position inside the first group, so indexes 5 and 10
		// follow the dialog's layout order.
		Control[] group = ((Composite) ((Composite) shell.getChildren()[0]).getChildren()[0]).getChildren();
		Combo format = (Combo) group[5];
		format.select(0);
		format.notifyListeners(SWT.Selection, new Event());
		Text recMax = (Text) group[10];
		recMax.setText("80");
		// Save reacts to a MouseDown event, not to a Selection event.
		find(shell, Button.class, "Save").notifyListeners(SWT.MouseDown, new Event());
		pump();

		assertTrue(shell.isDisposed());
		assertTrue(DCB.exists("CUST.DAT", path));
		DCB dcb = new DCB("CUST.DAT", path, false);
		assertEquals(Integer.valueOf(80), dcb.getRecordMaximum());
	}

	@Test
	void propertyPageStoresValues() throws Exception {
		// The page is built from this XML. Its one text field starts at the default copylib, which
		// is how the test finds it.
		String xml = "<page><categories><category label='Compiler'><properties width='1' height='1'>"
				+ "<property type='text' label='Copy path' preferenceName='source.copypath' defaultValue='copylib'/>"
				+ "</properties></category></categories></page>";
		GenericPropertyEditorPage page = new GenericPropertyEditorPage(null, new ByteArrayInputStream(xml.getBytes()));
		PreferenceStore store = new PreferenceStore(new File(dir, "compiler.prefs").getPath());
		page.setPreferenceStore(store);
		PreferenceManager pm = new PreferenceManager();
		pm.addToRoot(new PreferenceNode("compiler", page));
		PreferenceDialog dialog = new PreferenceDialog(null, pm);
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump();
		find(dialog.getShell(), Text.class, "copylib").setText("/src/cpy");
		find(dialog.getShell(), Button.class, "Apply and Close").notifyListeners(SWT.Selection, new Event());
		pump();
		assertEquals("/src/cpy", store.getString("source.copypath"));
		// Apply and Close must also write the store to the file it was created with, not only
		// change the in-memory value.
		assertTrue(Files.readString(new File(dir, "compiler.prefs").toPath()).contains("source.copypath=/src/cpy"));
	}

	@Test
	void ddlWizardChoosesDialectForXfdUtils() throws Exception {
		String[] choice = new String[1];
		boolean[] varchar = new boolean[1];
		IGenerateHandler handler = new IGenerateHandler() {
			// The wizard reports its choices through these two callbacks. The one-element arrays
			// let the anonymous class write them.
			public void setDbms(String dbms) {
				choice[0] = dbms;
			}

			public void setUseVarchar(boolean useVarchar) {
				varchar[0] = useVarchar;
			}
		};
		WizardDialog dialog = new WizardDialog(null, new GenerateDDLWizard(handler, Arrays.asList("POSTGRES", "MYSQL")));
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump();
		// Opening the wizard already reports the first dialect in the list.
		assertEquals("POSTGRES", choice[0]);
		Table table = find(dialog.getShell(), Table.class, null);
		// A Selection event with detail CHECK on item 1 checks MYSQL the way a click on its check
		// box does.
		Event check = new Event();
		check.detail = SWT.CHECK;
		check.item = table.getItem(1);
		table.notifyListeners(SWT.Selection, check);
		Button useVarchar = find(dialog.getShell(), Button.class, "Use VARCHAR for CHAR(PIC X)");
		useVarchar.setSelection(true);
		useVarchar.notifyListeners(SWT.Selection, new Event());
		find(dialog.getShell(), Button.class, "&Finish").notifyListeners(SWT.Selection, new Event());
		pump();
		assertEquals("MYSQL", choice[0]);
		assertTrue(varchar[0]);

		File xfd = new File(dir, "customer.xml");
		File ddl = new File(dir, "customer_ddl.sql");
		Files.writeString(xfd.toPath(), "<?xml version=\"1.0\"?>\n<dataset name=\"xfd_customer\">\n"
				+ " <column name=\"cust_id\" sqltype=\"NZ\" piclen=\"6\"/>\n</dataset>\n");
		// The dialect name the wizard reported must be a valid XfdUtils.Database constant. The DDL
		// it writes carries the dataset name.
		XfdUtils.generateDDL(xfd.getPath(), ddl.getPath(), XfdUtils.Database.valueOf(choice[0]), varchar[0]);
		assertTrue(Files.readString(ddl.toPath()).contains("xfd_customer"));
	}
	/** In the open connection dialog: defines the PostgreSQL connection of that name and URL, applies it and closes. */
	static void defineConnection(String name, String url) {
		// The settings table is the one with nine rows whose first cell reads "Connection Name".
		// Rows 0 to 4 take name, user, password, URL and driver in column 1. If no table matches,
		// settings stays null and the loop fails.
		Shell shell = shellTitled("VDB/VSQL Connection Settings:-");
		Table settings = null;
		for (Table t : tables(shell))
			if (t.getItemCount() == 9 && "Connection Name".equals(t.getItem(0).getText(0)))
				settings = t;
		String[] values = { name, PostgreSQL.USER, PostgreSQL.PASSWORD, url, PostgreSQL.DRIVER };
		for (int i = 0; i < values.length; i++)
			settings.getItem(i).setText(1, values[i]);
		find(shell, Button.class, "Apply").notifyListeners(SWT.Selection, new Event());
		find(shell, Button.class, "Close").notifyListeners(SWT.MouseDown, new Event());
	}

	@Test
	void sqlConnectionDialogDefinesConnection() throws Exception {
		// Queued before OpenDialog, which blocks, so defineConnection runs inside the dialog's
		// event loop and its Close ends the call.
		display.asyncExec(() -> defineConnection("pgtest", PostgreSQL.URL));
		new SqlConnDialog(new SqlConnDialog.DriverClassLoader(new URL[0], getClass().getClassLoader()), false).OpenDialog();

		assertEquals(PostgreSQL.URL, System.getProperty("sql.pgtest.url"));
		// The saved settings start with the connection name followed by a comma.
		assertTrue(CobolPlugin.getDefault().getPreferenceStore().getString("COBOLPLUGIN_SQLCONN_SETTINGS").startsWith("pgtest,"));
		try (Connection c = DriverManager.getConnection(System.getProperty("sql.pgtest.url"),
				System.getProperty("sql.pgtest.user"), System.getProperty("sql.pgtest.password"))) {
			assertTrue(c.isValid(5));
		}
	}

	/** A URL holding "," and ";" is saved so that Transform reads the same URL back. */
	@Test
	void sqlConnectionDialogSavesSeparatorsInValues() throws Exception {
		// The URL adds a comma and a semicolon so that the saved settings must keep the values
		// apart.
		String url = PostgreSQL.URL + "?ApplicationName=a,b;c";
		display.asyncExec(() -> defineConnection("pgsep", url));
		new SqlConnDialog(new SqlConnDialog.DriverClassLoader(new URL[0], getClass().getClassLoader()), false).OpenDialog();

		// Transform's private static sqlConnAttribs and setupSqlConn are reached by reflection to
		// parse exactly what the dialog saved.
		Field attribs = Transform.class.getDeclaredField("sqlConnAttribs");
		Method setup = Transform.class.getDeclaredMethod("setupSqlConn");
		attribs.setAccessible(true);
		setup.setAccessible(true);
		attribs.set(null, CobolPlugin.getDefault().getPreferenceStore().getString("COBOLPLUGIN_SQLCONN_SETTINGS"));
		// The property is cleared so that only setupSqlConn can set it again.
		System.clearProperty("sql.pgsep.url");
		setup.invoke(null);
		// The static field is emptied again so later tests in this JVM do not see these settings.
		attribs.set(null, "");
		assertEquals(url, System.getProperty("sql.pgsep.url"));
	}

	@Test
	void transformConvertsIntoOutputDataset() throws Exception {
		String in = new File(dir, "IN.DAT").getPath();
		String out = new File(dir, "OUT.DAT").getPath();
		// The input is a non-indexed file of fixed 10-byte records. Thirty bytes therefore hold
		// exactly three records.
		DCB dcb = new DCB("IN.DAT", in, true);
		dcb.setOrientation("NONINDEXED");
		dcb.setRecordFormat("F");
		dcb.setRecordMinimum(10);
		dcb.setRecordMaximum(10);
		dcb.saveDCB();
		dcb.unlockDCB();
		Files.write(new File(in).toPath(), "REC0000001REC0000002REC0000003".getBytes());
		// Each entry of the test class path becomes a URL, so the class loaders given to the view
		// and the dialog see the same runtime classes.
		URL[] runtime = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(f -> {
			try {
				return new File(f).toURI().toURL();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).toArray(URL[]::new);
		RecordEditorView view = new RecordEditorView(in, new URLClassLoader(runtime));
		TransformDialog dialog = new TransformDialog(new Shell(display), SWT.NONE, DCB.class, new URLClassLoader(runtime));
		String[] counts = new String[3];
		display.asyncExec(() -> {
			Shell shell = shellTitled("Transform Data");
			// The dataset name and path fields are found by their current text and pointed at
			// OUT.DAT and its path.
			find(shell, Text.class, "IN.DAT").setText("OUT.DAT");
			find(shell, Text.class, in).setText(out);
			Button start = find(shell, Button.class, "Start");
			start.notifyListeners(SWT.Selection, new Event());
			Runnable[] poll = new Runnable[1];
			poll[0] = () -> {
				// Start stays disabled while the conversion runs. The poll re-arms every 100 ms
				// until it is enabled again, then reads the read, written and duplicate counts and
				// exits.
				if (!start.isEnabled()) {
					display.timerExec(100, poll[0]);
					return;
				}
				counts[0] = dialog.readLabel.getText();
				counts[1] = dialog.writeLabel.getText();
				counts[2] = dialog.lblDupslabel.getText();
				find(shell, Button.class, "Exit").notifyListeners(SWT.MouseDown, new Event());
			};
			display.timerExec(100, poll[0]);
		});
		// After 30 seconds every shell is disposed so that openDialog returns even if the
		// conversion never ends.
		display.timerExec(30000, () -> {
			for (Shell s : display.getShells())
				s.dispose();
		});
		dialog.openDialog(view, "IN.DAT", in, new Point[1]);

		// Three records read, three written and no duplicates. The output then reads back record
		// by record in the input's order.
		assertEquals("[3, 3, 0]", Arrays.toString(counts));
		COBOLFile file = new COBOLFile(new DCB("OUT.DAT", out, false));
		assertTrue(file.open(COBOLFile.Mode.READ));
		assertEquals("REC0000001", new String(file.read()));
		assertEquals("REC0000002", new String(file.read()));
		assertEquals("REC0000003", new String(file.read()));
	}

	/** The connections and driver jars set in the Transform dialog's connection dialog go to the conversion. */
	@Test
	void transformTakesConnectionSettings() throws Exception {
		String in = new File(dir, "IN.DAT").getPath();
		// The drivers are stored as a comma list, and the dialog must pass them on joined by the
		// platform's path separator.
		CobolPlugin.getDefault().getPreferenceStore().setValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS, "/drivers/a.jar,/drivers/b.jar");
		TransformDialog dialog = new TransformDialog(new Shell(display), SWT.NONE, DCB.class, new URLClassLoader(new URL[0]));
		display.asyncExec(() -> {
			Shell shell = shellTitled("Transform Data");
			// The inner asyncExec is queued before the button opens the connection dialog, so
			// defineConnection runs inside that dialog's loop and closes it before Exit is
			// pressed.
			display.asyncExec(() -> defineConnection("pgconv", PostgreSQL.URL));
			find(shell, Button.class, "VDB/VSQL Conn...").notifyListeners(SWT.MouseDown, new Event());
			find(shell, Button.class, "Exit").notifyListeners(SWT.MouseDown, new Event());
		});
		dialog.openDialog(new RecordEditorView(in, null), "IN.DAT", in, new Point[1]);

		// The connection values start with "SQLCONN-ATTRIBS:". The new connection may follow
		// earlier entries ending in a semicolon and is followed by the user.
		assertTrue(dialog.sqlconnValues[0].matches("SQLCONN-ATTRIBS:(.*;)?pgconv," + PostgreSQL.USER + ",.*"), dialog.sqlconnValues[0]);
		assertEquals("/drivers/a.jar" + File.pathSeparator + "/drivers/b.jar", dialog.driverInfo);
	}

	@Test
	void dcbLookUpPicksDataset() throws Exception {
		String path = new File(dir, "CUST.DAT").getPath();
		DCB dcb = new DCB("CUST.DAT", path, true);
		dcb.setRecordMaximum(80);
		dcb.saveDCB();
		// The look-up dialog searches the location held in this preference, which here is the .dcb
		// path inside the temporary directory.
		CobolPlugin.getDefault().getPreferenceStore().setValue(DCBLookUpDialog.STORE_DCB_LOOKUP, new File(dir, ".dcb").getPath());
		DCBLookUpDialog dialog = new DCBLookUpDialog(new Shell(display), SWT.NONE);
		// Queued ahead of the blocking OpenDialog, the OK click accepts the only saved dataset,
		// and OpenDialog returns true.
		display.asyncExec(() -> find(shellTitled(DCBLookUpDialog.DCB_TITLE), Button.class, "OK").notifyListeners(SWT.MouseDown, new Event()));
		assertTrue(dialog.OpenDialog());
		assertEquals("CUST.DAT", dialog.dsnName);
		assertEquals(path, dialog.dsnPath);
	}

	@Test
	void sourceViewerColoursCode() throws Exception {
		Shell shell = new Shell(display);
		CobolSourceViewer viewer = new CobolSourceViewer(shell, null, null, false, SWT.NONE);
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		tools.setDocFormat(1);
		// Offset 0 falls in the sequence number 000100, offset 11 on MOVE, and offset 23 on
		// WS-NAME, and each must take its own colour.
		Document doc = new Document("000100     MOVE 'A' TO WS-NAME.\n");
		IDocumentPartitioner partitioner = tools.createDocumentPartitioner();
		partitioner.connect(doc);
		doc.setDocumentPartitioner(partitioner);
		// The reconciler must be installed before setDocument so that the document's first
		// presentation is coloured.
		new CobolSourceViewerConfiguration(tools, null).getPresentationReconciler(viewer).install(viewer);
		viewer.setDocument(doc);
		pump();
		StyledText text = viewer.getTextWidget();
		assertEquals(new RGB(128, 64, 0), text.getStyleRangeAtOffset(0).foreground.getRGB());
		assertEquals(new RGB(127, 0, 85), text.getStyleRangeAtOffset(11).foreground.getRGB());
		assertEquals(new RGB(0, 0, 0), text.getStyleRangeAtOffset(23).foreground.getRGB());
		shell.dispose();
	}

	@Test
	void xfdConditionDialogBuildsWhenCondition() throws Exception {
		Shell parent = new Shell(display);
		// A one-level tree: the layout item CUSTREC holds the two columns, each carrying its
		// SqlColumn as data. The dialog is opened on the CUST-NAME item.
		TreeItem layout = new TreeItem(new Tree(parent, SWT.NONE), SWT.NONE);
		layout.setText("CUSTREC");
		TreeItem id = new TreeItem(layout, SWT.NONE);
		id.setText("CUST-ID[0,6]");
		id.setData(new SqlColumn("CUST-ID", 0, 6, 0, 16, 6, "NZ", "cust"));
		TreeItem name = new TreeItem(layout, SWT.NONE);
		name.setText("CUST-NAME[6,20]");
		name.setData(new SqlColumn("CUST-NAME", 6, 20, 0, 0, 20, "A", "cust"));
		XFDCondDialog dialog = new XFDCondDialog(parent, SWT.NONE, SqlColumn.class, String2.class, Numeric.class, name);
		display.asyncExec(() -> {
			Shell shell = shellTitled("XFD Expression Builder");
			// The condition combo is the second child of the first combo's parent, and index 4
			// picks the "IS > THAN" condition.
			Combo cond = (Combo) find(shell, Combo.class, null).getParent().getChildren()[1];
			cond.select(4);
			cond.notifyListeners(SWT.Selection, new Event());
			StyledText operand = find(shell, StyledText.class, null);
			operand.notifyListeners(SWT.FocusIn, new Event());
			operand.setText("42");
			// The focus-in prepares the operand field, and the inserted line break ends its input
			// of 42 before OK.
			operand.insert("\r\n");
			find(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		});
		Object[] data = new Object[5];
		assertTrue(dialog.open(data));

		// Although the dialog was opened on CUST-NAME, the result names CUST-ID. data holds the
		// SqlColumn in 0, the value bytes in 1, null in 2, the condition in 3 and the column name
		// in 4.
		assertEquals(0, dialog.retValue);
		assertEquals("CUST-ID IS > THAN  [42] ", dialog.retString);
		assertEquals("CUST-ID", data[4]);
		assertEquals("IS > THAN", data[3]);
		assertEquals(null, data[2]);
		// The column decodes the value bytes from offset 0, which must give 42.
		assertEquals(0, new BigDecimal(42).compareTo((BigDecimal) ((SqlColumn) data[0]).snagValue((byte[]) data[1], 0)));
		parent.dispose();
	}

	/**
	 * Collects every Table in the control tree depth-first, parent before children, so callers can
	 * pick one by its contents.
	 */
	static java.util.List<Table> tables(Control c) {
		java.util.List<Table> l = new java.util.ArrayList<Table>();
		if (c instanceof Table)
			l.add((Table) c);
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				l.addAll(tables(k));
		return l;
	}
}
