/*
 * Reads a VSE job stream in a single pass and builds a job from its EXEC statements. DLBL files
 * are gathered and handed to the next EXEC step, then the list is cleared. Lines after an EXEC
 * that do not end the data become that step's SYSIN in-stream data. Without a JOB statement it
 * reports HCI308E at card 1 and returns null.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses a VSE JCS deck: "// JOB name", "// DLBL file,'dataset.name'" (the files of the next step,
 * kept and made when missing, as DISP=MOD),
 * "// EXEC program[,PARM='...']" with its in-stream data up to "/*", and "/&amp;" at the end of the job.
 * POWER statements ("* $$") and the other statements (ASSGN, OPTION, LIBDEF, EXTENT, ...) have no
 * meaning here.
 */
public class JCSParser {

	public static JobCard processJob(int jobID, EchoInputStream eis, LinkedList<String> errorList) {
		JobCard job = new JobCard(jobID);
		job.jobFlavor = JobCard.Flavor.JCS;
		LinkedList<DDCard> files = new LinkedList<DDCard>();
		StepCard step = null;
		boolean started = false;
		int card = 0;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(eis, StandardCharsets.ISO_8859_1))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				card++;
				// "/&" ends the job; any lines after it are not read.
				if (line.startsWith("/&")) {
					break;
				}
				if (!line.startsWith("// ")) {
					continue;
				}
				String[] words = line.substring(3).trim().split("\\s+", 2);
				String op = words[0].toUpperCase();
				// Operands end at the first blank outside quotes, where the lookahead sees an even
				// number of quotes to the end; "PROG,PARM='A B' NOTE" gives PROG and PARM='A B'.
				List<String> ops = JCLParser.split(words.length > 1 ? words[1].trim().split("\\s+(?=(?:[^']*'[^']*')*[^']*$)")[0] : "");
				if (op.equals("JOB")) {
					job.jobName = ops.isEmpty() ? "" : ops.get(0);
					job.cardNumber(card);
					started = true;
				} else if (op.equals("DLBL") && ops.size() >= 2) {
					DDCard dd = new DDCard(null, jobID);
					dd.cardNumber(card);
					dd.setDDName(ops.get(0));
					dd.setDDDSN(JCLParser.unquote(ops.get(1)), null);
					dd.setDDDisp("MOD", "KEEP", "KEEP");
					files.add(dd);
				} else if (op.equals("EXEC") && !ops.isEmpty()) {
					step = new StepCard(null, jobID);
					step.cardNumber(card);
					// Steps are named from the size of jobSteps plus one, in EXEC order.
					step.setStepName("STEP" + (job.jobSteps.size() + 1));
					String pgm = ops.get(0);
					step.setStepPgm(pgm.toUpperCase().startsWith("PGM=") ? pgm.substring(4) : pgm);
					for (String o : ops) {
						if (o.toUpperCase().startsWith("PARM=")) {
							step.setStepParm(JCLParser.unquote(o.substring(5)));
						}
					}
					for (DDCard dd : files) {
						step.add(dd);
					}
					files.clear();
					job.add(step);
					DDCard sysin = null;
					br.mark(1 << 16);
					for (String data = br.readLine(); data != null && !data.startsWith("/*") && !data.startsWith("// ")
							&& !data.startsWith("/&"); data = br.readLine()) {
						card++;
						if (sysin == null) {
							sysin = new DDCard(null, jobID);
							sysin.cardNumber(card);
							sysin.setDDName("SYSIN");
							sysin.setDDInlineData(null);
							step.add(sysin);
						}
						sysin.setDDInlineData(data);
						br.mark(1 << 16);
					}
					br.reset();
				}
			}
		} catch (IOException e) {
			// A read failure is recorded at the card reached, and the job built so far is still
			// returned if JOB was seen.
			errorList.add(card + ":0:" + e.getMessage());
		}
		if (!started) {
			errorList.add("1:0:" + EBP.getMessage("HCI308E"));
			return null;
		}
		return job;
	}
}
