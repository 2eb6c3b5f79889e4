/*
 * Writes the DDS source to CUSTDSP.dds, declares and opens a workstation transaction file, then
 * loops: WRITE the CUSTOMER record, READ it back and log the key, fields and F3 indicator. The
 * loop ends when F3 sets indicator 03. Otherwise the next WRITE turns on indicator 30 if the
 * amount came back as zeros. The log is printed once, after the file is closed.
 */
package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.AS400TransactionFile;
import com.welbenex.ecs.exec.Variable;

import java.io.File;
import java.io.FileWriter;

/**
 * A display file: WRITE the CUSTOMER format (a name and an amount to fill in, F3 to leave), READ
 * it back, and show what came back, until F3. The DDS source is written to CUSTDSP.dds.
 */
public class DisplayFileDemo {

	/**
	 * F3 comes back as indicator 03, and indicator 30 shows the red error line. NAME (20A) and
	 * AMOUNT (7S 2) make up a 27-character record.
	 */
	static final String DDS =
			  "     A                                      INDARA\n"
			+ "     A                                      CA03(03 'Exit')\n"
			+ "     A          R CUSTOMER\n"
			+ "     A                                  1  2'Customer entry'\n"
			+ "     A                                      DSPATR(HI)\n"
			+ "     A                                  3  2'Name . . :'\n"
			+ "     A            NAME          20A  B  3 14\n"
			+ "     A                                  4  2'Amount . :'\n"
			+ "     A            AMOUNT         7S 2B  4 14\n"
			+ "     A  30                              6  2'Amount must not be zero'\n"
			+ "     A                                      COLOR(RED)\n"
			+ "     A                                 23  2'F3=Exit'\n";

	public static void main(String[] args) throws Exception {
		File dds = new File("CUSTDSP.dds");
		FileWriter w = new FileWriter(dds);
		w.write(DDS);
		w.close();
		AS400TransactionFile file = new AS400TransactionFile();
		Variable status = new Variable("  ");
		Variable control = new Variable("                      ");
		file.declare(false, "WORKSTATION-CUSTDSP", 0, status, 0, null, 0, 0, false, 27, 27, null, 0, control);
		file.open(3);
		Variable indicators = new Variable(" ".repeat(99));
		// A 20-character name plus a 7-digit zero amount; READ fills this same Variable, so each
		// WRITE shows the last values typed.
		Variable record = new Variable("Jane Doe            0000000");
		StringBuilder log = new StringBuilder();
		while (true) {
			file.write(false, null, indicators, "CUSTOMER", 0, record);
			file.read(false, null, indicators, "CUSTOMER", record);
			String r = record.toString();
			log.append("key=" + control.toString().substring(0, 2) + " name=" + r.substring(0, 20).trim()
					+ " amount=" + r.substring(20, 27) + " in03=" + indicators.toString().charAt(2) + "\n");
			if (indicators.toString().charAt(2) == '1')
				break;
			boolean zero = r.substring(20, 27).equals("0000000");
			// Indicator n sits at index n-1: 29 spaces put the flag at index 29 (indicator 30),
			// and the area stays 99 long. A fresh area also leaves indicator 03 off.
			indicators = new Variable(" ".repeat(29) + (zero ? "1" : "0") + " ".repeat(69));
		}
		file.close();
		file.drop("Console");
		System.out.print(log);
		System.exit(0);
	}
}
