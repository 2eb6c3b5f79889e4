/*
 * Checks the partition types that the text tools' partitioner gives to sample PL/I text.
 * partitioned connects a new partitioner to a document and installs it, and typeAt asks for the
 * partition that holds the first occurrence of a marker. The tests cover compiler options, plain
 * code, both comment forms, both quote forms, EXEC CICS and a string left unclosed.
 */
package com.welbenex.epli.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.epli.editor.EPLITextTools;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.junit.jupiter.api.Test;

/**
 * The editor's partitions: strings, comments, compiler options and EXEC statements, as the
 * partitioner of the text tools sets them up.
 */
class EPLIFastPartitionScannerTest {

	private static IDocument partitioned(String text) {
		Document document = new Document(text);
		IDocumentPartitioner partitioner = new EPLITextTools().createDocumentPartitioner();
		partitioner.connect(document);
		// Installing the partitioner on the document is what makes getPartition in typeAt answer
		// with its partition types.
		document.setDocumentPartitioner(partitioner);
		return document;
	}

	private static String typeAt(IDocument document, String marker) throws Exception {
		// indexOf finds the first occurrence, so markers must be unique in the text: "HELLO:" is
		// used because "HELLO" also appears in END HELLO.
		return document.getPartition(document.get().indexOf(marker)).getType();
	}

	@Test
	void partitionTypes() throws Exception {
		IDocument d = partitioned("*process list;\n"
				+ "HELLO: PROC OPTIONS(MAIN); /* the proc\n spans */\n"
				+ "  PUT LIST('quoted /* no comment */'); PUT LIST(\"dq\");\n"
				+ "  EXEC CICS SEND TEXT\n FROM(X);\n"
				+ "  // line comment\n"
				+ "END HELLO;\n");
		assertEquals(IEPLIPartitions.EPLI_COMPILER_OPTIONS, typeAt(d, "list;"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(d, "HELLO:"));
		assertEquals(IEPLIPartitions.EPLI_MULTI_LINE_COMMENT, typeAt(d, "spans"));
		assertEquals(IEPLIPartitions.EPLI_SINGLE_QUOTE_STRING, typeAt(d, "no comment"));
		assertEquals(IEPLIPartitions.EPLI_DOUBLE_QUOTE_STRING, typeAt(d, "dq"));
		assertEquals(IEPLIPartitions.EPLI_EXEC_CICS, typeAt(d, "FROM(X)"));
		assertEquals(IEPLIPartitions.EPLI_SINGLE_LINE_COMMENT, typeAt(d, "line comment"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(d, "END HELLO"));
	}

	@Test
	void unclosedStringEndsAtTheLineAndCommentsDoNotOpenInStrings() throws Exception {
		// The quote on the first line is never closed; Y = 1 being default content shows the
		// string stops at the line end, and the comment after it is still found.
		IDocument d = partitioned("X = 'open\nY = 1; /* c */\n");
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(d, "Y = 1"));
		assertEquals(IEPLIPartitions.EPLI_MULTI_LINE_COMMENT, typeAt(d, "c */"));
	}
}
