/*
 * Checks code folding of PL/I source and typing below a collapsed fold. The folder is given a
 * temporary file path, the same text as a Document, and a projection annotation model. Each fold
 * it adds is read back as a "first-last" pair of 1-based line numbers in a sorted set. The tab
 * test builds a real source viewer whose preference store turns tabs into four spaces. It
 * collapses a fold over the first three lines, sends a Tab key event to the widget, and checks the
 * document text.
 */
package com.welbenex.epli.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.epli.ui.EPLIEditorPreferencePage;
import com.welbenex.epli.ui.EPLIPlugin;

/**
 * Folding ranges of PROC, BEGIN, DO and SELECT blocks, read from the saved file, and typing below a
 * collapsed fold (needs a display: run under xvfb-run).
 */
class EPLICodeFolderTest {

	private static final String SOURCE =
			  "MAIN: PROC OPTIONS(MAIN);\n"            // 1
			+ "  DCL I FIXED BIN;\n"                   // 2
			+ "  /* do not fold: proc begin end; */\n" // 3
			+ "  PUT LIST('end; do;');\n"              // 4
			+ "  DO I = 1 TO 3;\n"                     // 5
			+ "    SELECT (I);\n"                      // 6
			+ "      WHEN (1) PUT LIST(I);\n"          // 7
			+ "    END;\n"                             // 8
			+ "  END;\n"                               // 9
			+ "  INNER: BEGIN;\n"                      // 10
			+ "    PUT LIST('x');\n"                   // 11
			+ "  END INNER;\n"                         // 12
			+ "END MAIN;\n";                           // 13

	/** First and last line (1-based) of every fold. */
	private static TreeSet<String> folds(Path dir, String text) throws Exception {
		// The same text goes to the file and to the Document, so line numbers taken from the
		// Document match what the folder reads.
		File file = dir.resolve("main.pli").toFile();
		Files.writeString(file.toPath(), text);
		Document document = new Document(text);
		ProjectionAnnotationModel model = new ProjectionAnnotationModel();
		new EPLICodeFolder(file.getPath(), document, model).buildFoldInfo();
		TreeSet<String> result = new TreeSet<String>();
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			Object annotation = it.next();
			// Only EPLIFoldAnnotation entries are counted; any other annotation in the model is
			// skipped.
			if (!(annotation instanceof EPLIFoldAnnotation))
				continue;
			Position p = model.getPosition((EPLIFoldAnnotation) annotation);
			int first = document.getLineOfOffset(p.getOffset()) + 1;
			int last = document.getLineOfOffset(p.getOffset() + p.getLength() - 1) + 1;
			// As strings, "10-12" sorts before "5-9", but the assertions compare whole sets, so
			// the order doesn't matter.
			result.add(first + "-" + last);
		}
		return result;
	}

	@Test
	void blocksFoldFromTheirKeywordToTheLineOfTheirEnd(@TempDir Path dir) throws Exception {
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("1-13", "5-9", "6-8", "10-12")), folds(dir, SOURCE));
	}

	@Test
	void namedEndClosesTheInnerBlocksLeftOpen(@TempDir Path dir) throws Exception {
		String text = "P: PROC;\n  DO;\n    X = 1;\nEND P;\n";
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("1-4", "2-4")), folds(dir, text));
	}

	@Test
	void tabAsSpacesBelowCollapsedFoldFillsToTheCaretLinesTabStop() {
		PreferenceStore store = new PreferenceStore();
		store.setValue(EPLIEditorPreferencePage.TABS_ARE_SPACES, true);
		store.setValue(EPLIEditorPreferencePage.TAB_WIDTH, 4);
		EPLIPlugin plugin = new EPLIPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		Shell shell = new Shell(Display.getDefault());
		EPLISourceViewer viewer = new EPLISourceViewer(shell, null, null, false, SWT.NONE);
		viewer.configure(new EPLISourceViewerConfiguration(plugin.getEPLITextTools(), null));
		Document document = new Document("P: PROC;\nX;\nY;\nABCDEF\n");
		viewer.setDocument(document, new AnnotationModel());
		viewer.enableProjection();
		ProjectionAnnotation fold = new ProjectionAnnotation();
		viewer.getProjectionAnnotationModel().addAnnotation(fold, new Position(0, 15));
		viewer.getProjectionAnnotationModel().collapse(fold);
		StyledText text = viewer.getTextWidget();
		// The offset is searched in the widget's text because collapsing removes hidden lines from
		// the widget. Plus 6 puts the caret after F, at column 6.
		text.setSelection(text.getText().indexOf("ABCDEF") + 6);
		Event tab = new Event();
		tab.character = '\t';
		tab.keyCode = SWT.TAB;
		// With tab width 4, column 6 fills to the tab stop at column 8, so the expected line is
		// "ABCDEF" followed by two spaces.
		text.notifyListeners(SWT.KeyDown, tab);
		assertEquals("P: PROC;\nX;\nY;\nABCDEF  \n", document.get());
		shell.dispose();
	}
}
