package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The journal protocol "textfile:&lt;path&gt;" (also "text:"): the records of Syserr appended to
 * the text file at the path (UTF-8); each write opens and closes it, so tasks may share one file.
 */
public class TextFile extends Syserr
{
	@Override
	public void writeJournal(TransactionEnvironment environment, String type, String name, String text,
			boolean immediate, boolean newLine)
	{
		// The line end is added here so that the whole record goes out in one write.
		String line = record(environment, type, name, text) + (newLine ? System.lineSeparator() : "");
		// One lock for every TextFile, whatever its path, so journals sharing a file don't
		// interleave lines.
		synchronized (TextFile.class) {
			try {
				Files.write(Paths.get(reference), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			} catch (IOException e) {
				// A failed write is raised as IOERR (17).
				throw new TransactionException(e, "Journal " + reference + " can't be written", 17);
			}
		}
	}
}
