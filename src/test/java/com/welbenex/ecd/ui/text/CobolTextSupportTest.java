/*
 * Builds JFace Documents partitioned by the plugin's CobolTextTools, then checks the partitions,
 * the code scanner's colours and CobolWordFinder, with no display needed. partitions lists each
 * region as its type and trimmed text. In format 1, fixed form, columns 1-6 and those after 72 are
 * ignore areas, and a * or / in column 7 starts a comment line. Format 2, free form, has no
 * sequence area.
 */
package com.welbenex.ecd.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.text.cobol.CobolCodeScanner;

/** Editor text support on a Document: partitions, colours and words (no display needed). */
class CobolTextSupportTest {

	/**
	 * The format is set on the tools before the partitioner is created, and the partitioner is
	 * connected to the document before it is installed on it.
	 */
	private static Document document(int format, String text) {
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		tools.setDocFormat(format);
		Document d = new Document(text);
		IDocumentPartitioner p = tools.createDocumentPartitioner();
		p.connect(d);
		d.setDocumentPartitioner(p);
		return d;
	}

	private static List<String> partitions(int format, String text) throws Exception {
		return partitions(document(format, text));
	}

	private static List<String> partitions(Document d) throws Exception {
		List<String> l = new ArrayList<String>();
		for (ITypedRegion r : d.computePartitioning(0, d.getLength()))
			l.add((r.getType() + " " + d.get(r.getOffset(), r.getLength()).trim()).trim());
		return l;
	}

	@Test
	void fixedFormatAreas() throws Exception {
		// The third line is 23 characters before the pad, so 23 + 52 puts SEQ at columns 76-78,
		// past column 72.
		String pad = " ".repeat(80 - 28);
		String comment = "000400*THIS IS A COMMENT LINE";
		// The comment line is padded to 72, so PAY00001 fills columns 73-80.
		List<String> l = partitions(1, "000100 PROCEDURE DIVISION.\n000200*A COMMENT\n000300     DISPLAY \"HI\"" + pad + "SEQ\n"
				+ comment + " ".repeat(72 - comment.length()) + "PAY00001\n");
		assertEquals(List.of("__cobol_ignore_area 000100", "__dftl_partition_content_type PROCEDURE DIVISION.",
				"__cobol_ignore_area 000200", "__cobol_single_line_comment *A COMMENT", "__cobol_ignore_area 000300",
				"__dftl_partition_content_type DISPLAY", "__cobol_string \"HI\"", "__dftl_partition_content_type",
				"__cobol_ignore_area SEQ", "__cobol_ignore_area 000400", "__cobol_single_line_comment *THIS IS A COMMENT LINE",
				"__cobol_ignore_area PAY00001"), l);
	}

	/** A '/' (page eject) in the indicator area starts a comment line as '*' does, also before a '*'. */
	@Test
	void slashLinesAreComments() throws Exception {
		// / marks a comment line even when * follows it.
		assertEquals(List.of("__cobol_ignore_area 000200", "__cobol_single_line_comment / PAGE EJECT", "__cobol_ignore_area 000300",
				"__cobol_single_line_comment /*****", "__cobol_ignore_area 000400", "__dftl_partition_content_type DISPLAY",
				"__cobol_string \"HI\"", "__dftl_partition_content_type ."),
				partitions(1, "000200/ PAGE EJECT\n000300/*****\n000400     DISPLAY \"HI\".\n"));
	}

	/** Typing rescans from the damaged line with the partition it lies in, as the editor does. */
	@Test
	void editsKeepTheFixedFormatAreas() throws Exception {
		String comment = "000300*THIS IS A COMMENT LINE";
		Document d = document(1, comment + " ".repeat(72 - comment.length()) + "PAY00001\n000400     DISPLAY X.");
		// Offset 29 lies just after the comment text, so two padding blanks become ZZ, still
		// inside the comment partition.
		d.replace(29, 2, "ZZ");
		d.replace(d.getLineOffset(1) + 12, 2, "ZZ");
		assertEquals(List.of("__cobol_ignore_area 000300", "__cobol_single_line_comment *THIS IS A COMMENT LINEZZ",
				"__cobol_ignore_area PAY00001", "__cobol_ignore_area 000400", "__dftl_partition_content_type DZZPLAY X."),
				partitions(d));
	}

	@Test
	void freeFormatHasNoSequenceArea() throws Exception {
		// In free form, 000100 is ordinary code.
		assertEquals(List.of("__dftl_partition_content_type 000100 MOVE", "__cobol_string 'A'",
				"__dftl_partition_content_type TO WS-NAME."), partitions(2, "000100 MOVE 'A' TO WS-NAME.\n"));
	}

	/** A "//" comment starts at its marker; a comment on the last line without a newline stays a comment. */
	@Test
	void commentMarkersAndLastLineKeepTheirPartitions() throws Exception {
		// The // comment runs to the end of its line, and *LAST at the start of the last line,
		// with no newline after it, is still a comment.
		assertEquals(List.of("__dftl_partition_content_type MOVE A TO B", "__cobol_single_line_comment // NOTE",
				"__dftl_partition_content_type DISPLAY B.", "__cobol_single_line_comment *LAST"),
				partitions(2, "MOVE A TO B // NOTE\nDISPLAY B.\n*LAST"));
	}

	@Test
	void codeIsColouredAndWordsFound() throws Exception {
		Document d = new Document("MOVE 'A' TO WS-NAME.");
		// The scanner runs on the plain document, not through a partitioner, with null as its
		// second argument.
		CobolCodeScanner scanner = new CobolCodeScanner(CobolPlugin.getDefault().getCobolTextTools().getColorManager(), null);
		scanner.setRange(d, 0, d.getLength());
		List<String> l = new ArrayList<String>();
		// Tokens whose data is not a TextAttribute are skipped, so only coloured words are listed.
		for (IToken t = scanner.nextToken(); !t.isEOF(); t = scanner.nextToken()) {
			if (t.getData() instanceof TextAttribute) {
				RGB rgb = ((TextAttribute) t.getData()).getForeground().getRGB();
				l.add(d.get(scanner.getTokenOffset(), scanner.getTokenLength()) + " " + rgb.red + "," + rgb.green + "," + rgb.blue);
			}
		}
		// The keywords, the string literal and the user word each get their own colour; the period
		// is not in the list.
		assertEquals(List.of("MOVE 127,0,85", "'A' 42,0,255", "TO 127,0,85", "WS-NAME 0,0,0"), l);

		// Offset 14 is the hyphen in WS-NAME, which starts at 12, and the word found spans the
		// hyphen.
		IRegion word = CobolWordFinder.findWord(d, 14, false);
		assertEquals("WS-NAME", d.get(word.getOffset(), word.getLength()));
	}
}
