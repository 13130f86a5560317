package org.norvenex.addonmanager.xml.dom.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the characters of the parsed text with a few characters of look-ahead, and knows the line
 * and column of the last character read (both count from 1; a line end belongs to its line).
 */
public class XMLParserReader {

	private final Reader reader;

	private final char[] buffer = new char[8192];

	private int position;

	private int limit;

	private int line = 1;

	private int column;

	private boolean lineEnded;

	public XMLParserReader(Reader reader) {
		this.reader = reader;
	}

	public int getCurrentLine() {
		return line;
	}

	public int getCurrentColumn() {
		return column;
	}

	/**
	 * @return false when the text ends before count more characters
	 */
	private boolean fill(int count) throws IOException {
		while (limit - position < count) {
			System.arraycopy(buffer, position, buffer, 0, limit - position);
			limit -= position;
			position = 0;
			int n = reader.read(buffer, limit, buffer.length - limit);
			if (n < 0)
				return false;
			limit += n;
		}
		return true;
	}

	/**
	 * @return the next character without reading it, or -1 at the end of the text
	 */
	public int peek() throws IOException {
		return fill(1) ? buffer[position] : -1;
	}

	/**
	 * @return the next character, or -1 at the end of the text
	 */
	public int read() throws IOException {
		if (!fill(1))
			return -1;
		char c = buffer[position++];
		if (lineEnded) {
			line++;
			column = 0;
		}
		column++;
		lineEnded = c == '\n';
		return c;
	}

	/**
	 * @return whether the next characters are s; none is read
	 */
	public boolean lookingAt(String s) throws IOException {
		if (!fill(s.length()))
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (buffer[position + i] != s.charAt(i))
				return false;
		}
		return true;
	}
}
