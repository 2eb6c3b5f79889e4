package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** XML PARSE: the processing procedure is performed once per event, with the XML registers set. */
class XmlParseTest {

	private final Context context = new Context();
	private final List<String> events = new ArrayList<>();

	/**
	 * Each call records name:text:code. An empty event name never matches, so XML-CODE is then
	 * left alone.
	 */
	private ProcedurePointer recorder(int setCodeOnEvent, String event) {
		Runnable procedure = () -> {
			String name = context.getXmlEvent().toText().trim();
			events.add(name + ":" + context.getXmlText().toText() + ":" + context.getXmlCode().toInt());
			if (name.equals(event))
				context.getXmlCode().move(setCodeOnEvent);
		};
		return new ProcedurePointer(procedure, context, 1);
	}

	@Test
	void eachEventPerformsTheProcessingProcedure() {
		// The fourth argument comes back as the text of START-OF-DOCUMENT. END-OF-DOCUMENT has
		// empty text.
		context.xmlParse(new StringReader("<?xml version=\"1.0\"?><doc id=\"7\">hi<b/></doc>"),
				recorder(0, ""), null, "start");
		// An attribute gives a name event, then a characters event. The empty element <b/> still
		// gives both a start and an end.
		assertEquals(List.of("START-OF-DOCUMENT:start:0", "START-OF-ELEMENT:doc:0", "ATTRIBUTE-NAME:id:0",
				"ATTRIBUTE-CHARACTERS:7:0", "CONTENT-CHARACTERS:hi:0", "START-OF-ELEMENT:b:0",
				"END-OF-ELEMENT:b:0", "END-OF-ELEMENT:doc:0", "END-OF-DOCUMENT::0"), events);
	}

	@Test
	void aParseErrorOrAUserCodeEndsTheParse() {
		// a malformed document: an EXCEPTION event with XML-CODE 100, then the parse ends
		assertThrows(RuntimeException.class,
				() -> context.xmlParse(new StringReader("<doc><a></doc>"), recorder(0, ""), null, null));
		assertTrue(events.stream().anyMatch(e -> e.startsWith("EXCEPTION:") && e.endsWith(":100")), events.toString());
		// reported once: no second EXCEPTION event, XML-CODE keeps its 100
		assertEquals(1, events.stream().filter(e -> e.startsWith("EXCEPTION:")).count(), events.toString());
		assertEquals(100, context.getXmlCode().toInt());

		// the processing procedure sets a negative XML-CODE: no further event, the failure is
		// reported as an EXCEPTION event (600), and the parse ends
		events.clear();
		// -2 is set on the first START-OF-ELEMENT, doc, so <a/> and <b/> give no events. That
		// leaves two events, then the EXCEPTION with 600.
		RuntimeException stop = assertThrows(RuntimeException.class, () -> context
				.xmlParse(new StringReader("<doc><a/><b/></doc>"), recorder(-2, "START-OF-ELEMENT"), null, null));
		assertEquals("XML RUNTIME EXCEPTION 600", stop.getMessage());
		assertEquals(3, events.size(), events.toString());
		assertEquals(List.of("START-OF-DOCUMENT::0", "START-OF-ELEMENT:doc:0"), events.subList(0, 2));
		assertTrue(events.get(2).matches("EXCEPTION:.*XML USER EXCEPTION -2:600"), events.get(2));
	}
}
