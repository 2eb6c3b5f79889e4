/*
 * Tests a BMS controller that renders maps through an HTML form presenter and turns posted forms
 * back into map data. Each test builds a send command, lets the controller write the page into the
 * presenter, then checks the HTML or the bytes and status a receive gives. In the receive test,
 * the send, the form update and the receive all go to one controller, in that order.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Map field attributes from the BMS source and from the symbolic map, as the HTML page shows
 * them, and the input a RECEIVE MAP makes of a post (map set ETPTSET.bms).
 */
public class BMSControllerTest
{
	private static String line(String page, String id)
	{
		// Returns the element's start tag from its '<' up to, not including, its '>'; if the id is
		// absent both searches give -1 and substring throws.
		int at = page.indexOf("id=\"" + id + "\"");
		return page.substring(page.lastIndexOf('<', at), page.indexOf('>', at));
	}

	@Test
	void fieldAttributes()
	{
		HTMLFormPresenter presenter = new HTMLFormPresenter("/post");
		BMSController controller = new BMSController(presenter);
		// The cast holds only because the factory returns a send command for this code.
		BMSSendMapCommand send = (BMSSendMapCommand) BMSController.createBMSCommand(2);
		send.setName("ETPTMAP");
		send.setMapSet("ETPTSET");
		assertTrue(controller.send(send));
		String page = presenter.getDisplay();
		assertTrue(page.contains("class=\"line1 col3 defaultfg brt len6\">TITLE"), page);
		assertTrue(line(page, "NAME").contains("type=\"text\""), page);
		assertTrue(line(page, "OUT").startsWith("<pre"), page);
		assertTrue(line(page, "PIN").contains("type=\"password\""), page);
		assertTrue(page.contains("name=\"DFH_CURSOR\" value=\"NAME\""), page);

		// the program protects NAME (attribute ASKIP,BRT) and puts the cursor on OUT (length -1)
		byte[] map = new byte[53];
		map[14] = (byte) 0xF8;
		map[23] = map[24] = (byte) 0xFF;
		send = (BMSSendMapCommand) BMSController.createBMSCommand(2);
		send.setName("ETPTMAP");
		send.setMapSet("ETPTSET");
		send.setDataOnly(true);
		send.setFrom(map);
		send.setLength(map.length);
		send.setCursor(-2);
		assertTrue(controller.send(send));
		page = presenter.getDisplay();
		assertTrue(line(page, "NAME").startsWith("<pre") && line(page, "NAME").contains("brt"), page);
		assertTrue(page.contains("name=\"DFH_CURSOR\" value=\"OUT\""), page);
		// The expected 330 is read as four 80-column lines plus 10, OUT's place on the screen.
		assertEquals(4 * 80 + 10, controller.getCursorPosition());
	}

	@Test
	void literalContinuedAfterALineWithAWholeLiteral()
	{
		// CONTSET.bms: INITIAL goes on at the blank in column 16 of the line after it, and the line
		// before it holds the whole literal of PICOUT
		HTMLFormPresenter presenter = new HTMLFormPresenter("/post");
		BMSSendMapCommand send = (BMSSendMapCommand) BMSController.createBMSCommand(2);
		send.setName("CONTMAP");
		send.setMapSet("CONTSET");
		assertTrue(new BMSController(presenter).send(send));
		assertTrue(presenter.getDisplay().contains("OR PF12 TO LEAVE THE MENU<"), presenter.getDisplay());
	}

	@Test
	void receiveMapTakesChangedFields()
	{
		HTMLFormPresenter presenter = new HTMLFormPresenter("/post");
		BMSController controller = new BMSController(presenter);
		BMSSendMapCommand send = (BMSSendMapCommand) BMSController.createBMSCommand(2);
		send.setName("ETPTMAP");
		send.setMapSet("ETPTSET");
		controller.send(send);
		// The post carries all three fields, the AID '1' and PIN as the cursor field.
		controller.updateFormRequest(new FormRequest(Map.of("NAME", "ab", "OUT", "", "PIN", "1234"), '1', "PIN"));
		BMSReceiveMapCommand receive = (BMSReceiveMapCommand) BMSController.createBMSCommand(17);
		receive.setName("ETPTMAP");
		receive.setMapSet("ETPTSET");
		BMSReceiveResult result = controller.receive(receive);
		byte[] data = result.getData();
		// The 2 and 4 match the lengths of "ab" and "1234", and the empty OUT gives 0; NAME's text
		// is padded with blanks to 8 bytes.
		assertEquals(2, data[13]);
		assertEquals("ab      ", new String(data, 15, 8));
		assertEquals(0, data[24]);
		assertEquals(4, data[47]);
		assertEquals('1', result.getAID());
		// The cursor comes back on PIN, the field the post named, counted the same way as above.
		assertEquals(6 * 80 + 10, result.getCursorPosition());

		// nothing changed: MAPFAIL
		controller.updateFormRequest(new FormRequest(Map.of("NAME", "ab", "PIN", "1234"), '\'', "NAME"));
		// NAME and PIN repeat the last post and OUT is left out, so receive gives null and sets
		// response code 36.
		assertNull(controller.receive(receive));
		assertEquals(36, controller.getBMSStatus().getResponseCode());
		assertFalse(controller.getBMSStatus().getStatusMessage().isEmpty());
	}
}
