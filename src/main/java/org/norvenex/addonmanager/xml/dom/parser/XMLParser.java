/*
 * Builds a DocumentNode from a character stream by reading through an XMLParserReader, which gives
 * one-character peek and read plus a multi-character lookingAt test that consumes nothing.
 * parseDocument checks the next characters to choose processing instruction, comment, DOCTYPE, the
 * single root element or whitespace. parseElement recurses for nested elements and calls the small
 * readers for names, spaces, attribute values and delimited sections. Every node gets the document
 * as its owner before it is appended. Syntax errors throw XMLParserException built with this
 * parser, and parse wraps read failures into the same exception.
 */
package org.norvenex.addonmanager.xml.dom.parser;

import java.io.IOException;
import java.io.Reader;

import org.norvenex.addonmanager.xml.dom.AttributeNode;
import org.norvenex.addonmanager.xml.dom.CDATANode;
import org.norvenex.addonmanager.xml.dom.CommentNode;
import org.norvenex.addonmanager.xml.dom.DocumentNode;
import org.norvenex.addonmanager.xml.dom.ElementNode;
import org.norvenex.addonmanager.xml.dom.EndElementNode;
import org.norvenex.addonmanager.xml.dom.NameNode;
import org.norvenex.addonmanager.xml.dom.Node;
import org.norvenex.addonmanager.xml.dom.ProcessingInstructionNode;
import org.norvenex.addonmanager.xml.dom.SpaceNode;
import org.norvenex.addonmanager.xml.dom.TextNode;

/**
 * Parses a whole XML text into a {@link DocumentNode} that keeps every character: whitespace
 * inside tags goes to space nodes, text and attribute values stay raw, and end tags are kept as
 * written, so the document prints back exactly as read.
 */
public class XMLParser {

	private final XMLParserReader reader;

	public XMLParser(Reader reader) {
		this.reader = new XMLParserReader(reader);
	}

	public XMLParserReader getReader() {
		return reader;
	}

	/**
	 * The reader is consumed as parsing goes, so a second call on the same parser finds the end of
	 * text at once and throws "no root element".
	 */
	public DocumentNode parse() throws XMLParserException {
		try {
			return parseDocument();
		} catch (IOException e) {
			throw new XMLParserException(this, "unable to read the text: %s", e.getMessage(), e);
		}
	}

	private DocumentNode parseDocument() throws IOException, XMLParserException {
		DocumentNode document = new DocumentNode();
		ElementNode root = null;
		// The prefixes "<?", "<!--" and "<!DOCTYPE" are tested before the bare "<" because each
		// also starts with '<' and would otherwise be parsed as an element.
		while (reader.peek() != -1) {
			Node node;
			if (reader.lookingAt("<?")) {
				node = parseProcessingInstruction();
			} else if (reader.lookingAt("<!--")) {
				node = parseComment();
			} else if (reader.lookingAt("<!DOCTYPE")) {
				node = parseDoctype();
			} else if (reader.lookingAt("<")) {
				if (root != null) {
					// The '<' of the second root is read before throwing, so the reader's line and
					// column point at that character.
					reader.read();
					throw new XMLParserException(this, "more than one root element");
				}
				root = parseElement(document);
				node = root;
			} else {
				// Outside the root only whitespace is allowed as text. It is kept as a TextNode so
				// that line breaks between the prolog, the root and the end of the file print
				// back. Any other character is read and named in the error.
				String space = readSpace();
				if (space.isEmpty())
					throw new XMLParserException(this, "unexpected %s outside the root element", describe(reader.read()));
				node = new TextNode(space);
			}
			node.setOwnerDocument(document);
			document.appendInternalChild(node);
		}
		// Text made only of whitespace, comments or processing instructions is refused here.
		if (root == null)
			throw new XMLParserException(this, "no root element");
		return document;
	}

	/**
	 * Expects the reader at the '<' of a start tag. Children are appended in this order: a
	 * NameNode, then attributes (and a SpaceNode before '>' or '/>'), then the content, then an
	 * EndElementNode holding the end tag exactly as written.
	 */
	private ElementNode parseElement(DocumentNode document) throws IOException, XMLParserException {
		reader.read();
		String name = readName();
		ElementNode element = new ElementNode();
		element.setOwnerDocument(document);
		element.appendInternalChild(new NameNode(name));

		// Attributes, each with the space before it, up to the space before '>' or '/>'.
		int c;
		while (true) {
			String space = readSpace();
			c = reader.peek();
			// For example, `<a b="1" />` keeps the " " before '/' as a SpaceNode, while `<a/>`
			// gets none.
			if (c == '>' || c == '/') {
				if (!space.isEmpty())
					element.appendInternalChild(new SpaceNode(space));
				reader.read();
				if (c == '/' && reader.read() != '>')
					throw new XMLParserException(this, "'/' not followed by '>' in <%s>", name);
				break;
			}
			// An attribute needs whitespace before it, so `<a b="1"c="2">` fails on 'c' because
			// the space read before it is empty.
			if (space.isEmpty() || !isNameStart(c))
				throw new XMLParserException(this, "unexpected %s in <%s>", describe(reader.read()), name);
			AttributeNode attribute = parseAttribute(document);
			// A repeated attribute name is refused before the second attribute is appended.
			if (element.hasAttribute(attribute.getName()))
				throw new XMLParserException(this, "attribute %s repeated in <%s>", attribute.getName(), name);
			// The whitespace before an attribute is held by the attribute itself, not added as a
			// sibling SpaceNode.
			attribute.setSpaceNode(new SpaceNode(space));
			element.appendInternalChild(attribute);
		}
		element.initPrefixLookups();
		// A self-closing tag has no content and gets no EndElementNode.
		if (c == '/')
			return element;

		while (!reader.lookingAt("</")) {
			Node node;
			if (reader.lookingAt("<!--")) {
				node = parseComment();
			} else if (reader.lookingAt("<![CDATA[")) {
				// Tested before the bare '<' branch because CDATA also starts with '<'. The node
				// holds only the text between the delimiters.
				node = new CDATANode(readUntil("<![CDATA[", "]]>", "CDATA section"));
			} else if (reader.lookingAt("<?")) {
				node = parseProcessingInstruction();
			} else if (reader.peek() == '<') {
				node = parseElement(document);
			} else if (reader.peek() == -1) {
				throw new XMLParserException(this, "element <%s> is not closed", name);
			} else {
				// A text run goes up to the next '<' or the end of text and keeps entity
				// references raw. If the text ends here, the next pass of the loop reports the
				// element as not closed.
				StringBuilder text = new StringBuilder();
				while (reader.peek() != '<' && reader.peek() != -1)
					text.append((char) reader.read());
				node = new TextNode(text.toString());
			}
			node.setOwnerDocument(document);
			element.appendInternalChild(node);
		}

		// These two reads skip the "</" that ended the content loop.
		reader.read();
		reader.read();
		String endName = readName();
		if (!endName.equals(name))
			throw new XMLParserException(this, "end tag </%s> does not match <%s>", endName, name);
		// Whitespace is allowed between the end name and '>' and is kept, so "</a >" prints back
		// as "</a >".
		String space = readSpace();
		if (reader.read() != '>')
			throw new XMLParserException(this, "end tag </%s> is not closed", endName);
		element.appendInternalChild(new EndElementNode("</" + endName + space + ">"));
		return element;
	}

	/**
	 * Reads name, then what stands between it and the opening quote, then the quoted value.
	 */
	private AttributeNode parseAttribute(DocumentNode document) throws IOException, XMLParserException {
		// The stored separator includes the spaces on both sides of '='. For example, `b = '1'`
		// gives the separator " = ", quote ' and value 1. The value runs to the first matching
		// quote, so the other kind of quote may appear inside it. A '<' or the end of text before
		// that quote is an error.
		String name = readName();
		String equals = readSpace();
		if (reader.read() != '=')
			throw new XMLParserException(this, "attribute %s has no '='", name);
		equals = equals + "=" + readSpace();
		int quote = reader.read();
		if (quote != '"' && quote != '\'')
			throw new XMLParserException(this, "value of attribute %s is not quoted", name);
		StringBuilder value = new StringBuilder();
		int c;
		while ((c = reader.read()) != quote) {
			if (c == -1 || c == '<')
				throw new XMLParserException(this, "value of attribute %s is not closed", name);
			value.append((char) c);
		}
		AttributeNode attribute = new AttributeNode(name, equals, (char) quote, value.toString());
		attribute.setOwnerDocument(document);
		return attribute;
	}

	private CommentNode parseComment() throws IOException, XMLParserException {
		return new CommentNode(readUntil("<!--", "-->", "comment"));
	}

	private ProcessingInstructionNode parseProcessingInstruction() throws IOException, XMLParserException {
		return new ProcessingInstructionNode(readUntil("<?", "?>", "processing instruction"));
	}

	/**
	 * The DOCTYPE is kept as raw text, up to the '>' outside quotes and the internal subset.
	 */
	private TextNode parseDoctype() throws IOException, XMLParserException {
		// depth counts the '[' and ']' of an internal subset, and quote holds the opening quote
		// while inside a literal. The loop stops only at a '>' outside both, so `<!DOCTYPE a
		// [<!ENTITY e "x>">]>` is read whole. The result is a TextNode, not a dedicated doctype
		// node.
		StringBuilder text = new StringBuilder();
		int depth = 0;
		int quote = 0;
		int c;
		do {
			c = reader.read();
			if (c == -1)
				throw new XMLParserException(this, "DOCTYPE is not closed");
			text.append((char) c);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			}
		} while (c != '>' || depth > 0 || quote != 0);
		return new TextNode(text.toString());
	}

	/**
	 * Skips start, then returns the text up to end, which is skipped too.
	 */
	private String readUntil(String start, String end, String what) throws IOException, XMLParserException {
		// The start delimiter is skipped by length only, so callers must have checked it with
		// lookingAt first.
		for (int i = 0; i < start.length(); i++)
			reader.read();
		StringBuilder data = new StringBuilder();
		// Near the end of text lookingAt returns false, so reading goes on until read returns -1
		// and the section is reported as not closed.
		while (!reader.lookingAt(end)) {
			int c = reader.read();
			if (c == -1)
				throw new XMLParserException(this, "%s is not closed", what);
			data.append((char) c);
		}
		for (int i = 0; i < end.length(); i++)
			reader.read();
		return data.toString();
	}

	/**
	 * The first character must pass isNameStart. Later ones may also be digits, '-' or '.'.
	 */
	private String readName() throws IOException, XMLParserException {
		if (!isNameStart(reader.peek()))
			throw new XMLParserException(this, "unexpected %s where a name is expected", describe(reader.read()));
		StringBuilder name = new StringBuilder();
		while (isNameStart(reader.peek()) || Character.isDigit(reader.peek()) || reader.peek() == '-' || reader.peek() == '.')
			name.append((char) reader.read());
		return name.toString();
	}

	private String readSpace() throws IOException {
		StringBuilder space = new StringBuilder();
		int c;
		while ((c = reader.peek()) == ' ' || c == '\t' || c == '\r' || c == '\n')
			space.append((char) reader.read());
		return space.toString();
	}

	private static boolean isNameStart(int c) {
		// Every character above 0x7F counts as a name character without further checks.
		return Character.isLetter(c) || c == '_' || c == ':' || c > 0x7F;
	}

	private static String describe(int c) {
		// -1 is reported as "end of file", so error messages never show the character cast from
		// -1.
		return c == -1 ? "end of file" : "'" + (char) c + "'";
	}
}
