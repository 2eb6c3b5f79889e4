/*
 * Keeps a sequential file's records as strings in an in-memory list: open loads them from the XML
 * document when the mode needs the old records, read and write work on the list, and close
 * rewrites the whole document from it when the file was opened for output. Each operation stores a
 * two-digit status code through status, which priorError reports.
 */
package com.welbenex.ecs.exec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A sequential file kept as an XML document: a <code>records</code> element holding one
 * <code>record</code> element per record, whose text is the record's data. The file is named by
 * the alias of its DD name. INPUT reads the records in order; OUTPUT and EXTEND write the
 * document at CLOSE.
 */
public class XmlFile extends basicFile {
	private final ArrayList<String> records = new ArrayList<String>();
	/**
	 * Index of the record the next read returns; open resets it to 0.
	 */
	private int next;
	private boolean isOpen, output, input;
	private int priorErrorCode;

	/**
	 * An unknown or malformed charset name falls back to the platform default instead of failing
	 * the operation.
	 */
	private Charset charset() {
		try {
			return dataCharset != null ? Charset.forName(dataCharset) : Charset.defaultCharset();
		} catch (RuntimeException e) {
			return Charset.defaultCharset();
		}
	}

	@Override
	public String getFilename() {
		return ddName == null ? null : aliasFilename(ddName);
	}

	/**
	 * Success means a code below 10, so 05 still counts as success while 10 (end of file) does
	 * not.
	 */
	private boolean status(int code) {
		priorErrorCode = code;
		return code < 10;
	}

	@Override
	public boolean open(int mode) {
		if (isOpen)
			return status(41);
		mode = setOpenMode(mode);
		String name = getFilename();
		if (name == null)
			return status(35);
		File f = new File(name);
		records.clear();
		next = 0;
		// Example: a plain WRITE open gives output true, input false and keep false, so the list
		// starts empty and close replaces the file; EXTEND sets keep, so the old records are
		// loaded first and writes append to them.
		output = (mode & (FileConstants.WRITE | FileConstants.EXTEND)) != 0;
		input = !output || (mode & FileConstants.READ) != 0;
		boolean keep = !output || (mode & (FileConstants.EXTEND | FileConstants.READ)) != 0;
		if (keep) {
			// A missing file opens empty for output or OPTIONAL modes; an OPTIONAL input open
			// returns 05 and its first read returns 10.
			if (!f.exists()) {
				if (output || (mode & FileConstants.OPTIONAL) != 0) {
					isOpen = true;
					return status(output ? 0 : 5);
				}
				return status(35);
			}
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
				NodeList list = doc.getElementsByTagName("record");
				for (int i = 0; i < list.getLength(); i++)
					records.add(list.item(i).getTextContent());
			} catch (Exception e) {
				// A file that cannot be parsed gives 39 and the file stays closed.
				return status(39);
			}
		}
		isOpen = true;
		return status(0);
	}

	@Override
	public boolean close() {
		if (!isOpen)
			return status(42);
		// The file is marked closed before writing, so a failed write (30) still leaves it closed.
		isOpen = false;
		if (!output)
			return status(0);
		try (OutputStream out = new FileOutputStream(getFilename())) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("records");
			doc.appendChild(root);
			for (String r : records) {
				Element e = doc.createElement("record");
				e.setTextContent(r);
				root.appendChild(e);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, charset().name());
			t.transform(new DOMSource(doc), new StreamResult(out));
			return status(0);
		} catch (Exception e) {
			return status(30);
		}
	}

	@Override
	public boolean read(Variable record) {
		if (!isOpen || !input)
			return status(47);
		if (next >= records.size())
			return status(10);
		// Example: a 5-byte record holding "AB" reads as "AB" followed by three spaces; longer
		// text is cut at the record length.
		byte[] data = records.get(next++).getBytes(charset());
		byte[] field = new byte[record.length()];
		java.util.Arrays.fill(field, Variable.SPACE_BYTE);
		System.arraycopy(data, 0, field, 0, Math.min(data.length, field.length));
		record.getMemory().copy(field, 0, record.getAddress(), field.length);
		return status(0);
	}

	@Override
	public boolean write(Variable record) {
		if (!isOpen || !output)
			return status(48);
		record.flushToMemory();
		byte[] data = record.getMemory().getBytes(record.getAddress(), record.length());
		int end = data.length;
		// Trailing spaces are dropped, so "AB   " is stored as "AB"; read pads them back. An
		// all-space record is stored as empty text.
		while (end > 0 && data[end - 1] == Variable.SPACE_BYTE)
			end--;
		records.add(new String(data, 0, end, charset()));
		return status(0);
	}

	@Override
	public void unlock() {
	}

	@Override
	public void init() {
		if (isOpen)
			close();
	}

	@Override
	public int priorError() {
		return priorErrorCode;
	}

	@Override
	public Numeric getLinageCounter() {
		return null;
	}

	@Override
	public Object getObject() {
		return records;
	}
}
