/*
 * These tests check a DOM whose nodes implement the org.w3c.dom interfaces, built by XMLParser
 * from a Reader. The Document's toString prints the source back exactly, keeping comments, the
 * DOCTYPE, quote style, spacing and entity references as written. OFBIZ is a sample entity model
 * that mixes all of these features. Tests parse it joined with "\n" or "\r\n", walk and edit its
 * nodes, build new nodes, import nodes across documents and check that malformed input throws
 * XMLParserException.
 */
package org.norvenex.addonmanager.xml.dom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.norvenex.addonmanager.xml.dom.parser.XMLParserException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlDomTest
{

  /**
   * The sample has a prolog comment, an internal DOCTYPE subset, a tab, a single-quoted value,
   * spaces around '=', an end tag with a space, CDATA, a processing instruction and a trailing
   * comment; the final "" makes the joined text end with a line separator.
   */
  private static final String[] OFBIZ = {
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
      "<!-- Licensed under the Apache License -->",
      "<!DOCTYPE entitymodel [ <!ENTITY nbsp \"&#160;\"> ]>",
      "<entitymodel xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"",
      "\txsi:noNamespaceSchemaLocation=\"http://ofbiz.apache.org/dtds/entitymodel.xsd\">",
      "    <!-- ======= Party ======= -->",
      "    <title>Entités &amp; co&nbsp;</title>",
      "    <entity entity-name=\"Party\"",
      "            package-name='org.ofbiz.party'",
      "            title = \"Party &quot;Entity&quot;\" >",
      "      <field name=\"partyId\" type=\"id-ne\"/>",
      "      <field name=\"description\" type=\"description\" ></field >",
      "      <description><![CDATA[a < b && c]]></description>",
      "      <?php echo 1; ?>",
      "    </entity>",
      "    <empty />",
      "</entitymodel>",
      "<!-- end -->",
      "" };

  private static Document parse(String xml) throws XMLParserException
  {
    return new XMLParser(new StringReader(xml)).parse();
  }

  @Test
  public void parsedFilePrintsBackByteForByte(@TempDir Path dir) throws Exception
  {
    // Both separators are tried, so a "\r\n" file must print back with "\r\n" too.
    for (String lineEnd : new String[] { "\n", "\r\n" })
    {
      byte[] bytes = String.join(lineEnd, OFBIZ).getBytes(StandardCharsets.UTF_8);
      Path file = Files.write(dir.resolve("entitymodel.xml"), bytes);
      Document doc = new XMLParser(
          new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)).parse();
      // Bytes are compared, so any change to encoding, whitespace or quoting fails the test.
      assertArrayEquals(bytes, doc.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void nodesReadThroughW3cInterfaces() throws Exception
  {
    Document doc = parse(String.join("\n", OFBIZ));
    Element root = doc.getDocumentElement();
    assertEquals("entitymodel", root.getNodeName());
    assertSame(doc, root.getParentNode());
    assertSame(doc, root.getOwnerDocument());

    // Children of the root alternate between whitespace text and markup, so the first child is "\n
    // " and the next one is the comment.
    Node comment = root.getFirstChild().getNextSibling();
    assertEquals(Node.COMMENT_NODE, comment.getNodeType());
    assertEquals(" ======= Party ======= ", comment.getNodeValue());
    assertEquals("<!-- ======= Party ======= -->", comment.toString());
    assertEquals("\n    ", comment.getPreviousSibling().getNodeValue());

    Node title = comment.getNextSibling().getNextSibling();
    // Text is kept undecoded: &amp; and &nbsp; stay as written.
    assertEquals("Entités &amp; co&nbsp;", title.getFirstChild().getNodeValue());
    assertEquals("Entités &amp; co&nbsp;", title.getTextContent());

    Element entity = (Element) title.getNextSibling().getNextSibling();
    // The cast gives access to getSpaceNode; attributes are siblings in the order written, with
    // none before the first and none after the last.
    AttributeNode attr = (AttributeNode) entity.getAttributes().getNamedItem("title");
    assertEquals("Party &quot;Entity&quot;", attr.getNodeValue());
    assertSame(entity, attr.getParentNode());
    assertEquals("package-name", attr.getPreviousSibling().getNodeName());
    assertNull(entity.getAttributes().item(0).getPreviousSibling());
    assertNull(attr.getNextSibling());
    // The space node holds the whitespace written before the attribute, here the newline and
    // indent before title.
    assertEquals("\n            ", attr.getSpaceNode().getData());

    // A new value keeps the quote and the spacing written around '='.
    attr.setValue("New");
    assertTrue(doc.toString().contains("'org.ofbiz.party'\n            title = \"New\" >"));

    Node field = entity.getFirstChild().getNextSibling();
    assertTrue(field.isEqualNode(parse("<field name=\"partyId\" type=\"id-ne\"/>").getDocumentElement()));
    // Equality takes spacing into account: a second space between the attributes makes the nodes
    // unequal.
    assertFalse(field.isEqualNode(parse("<field name=\"partyId\"  type=\"id-ne\"/>").getDocumentElement()));

    // The namespace of x:b comes from the prefix declared on its parent.
    Element b = (Element) parse("<x:a xmlns:x=\"urn:x\"><x:b/></x:a>").getDocumentElement().getFirstChild();
    assertEquals("urn:x", b.getNamespaceURI());
  }

  @Test
  public void createdNodesPrintAsWellFormedXml() throws Exception
  {
    Document doc = parse("<x:patch xmlns:x=\"urn:x\">\n</x:patch>");
    Element root = doc.getDocumentElement();
    Element add = doc.createElement("x:add-element");
    root.appendChild(add);
    add.setAttribute("path", "/a");
    add.setAttribute("value", "say \"hi\"");
    Element del = doc.createElement("x:delete");
    root.appendChild(del);
    del.appendChild(doc.createComment("#Bam# addon "));
    del.appendChild(doc.createTextNode("a &lt; b"));
    // New elements print with explicit end tags, a value containing double quotes is printed in
    // single quotes, and text is printed as given.
    assertEquals("<x:patch xmlns:x=\"urn:x\">\n<x:add-element path=\"/a\" value='say \"hi\"'></x:add-element>"
        + "<x:delete><!--#Bam# addon -->a &lt; b</x:delete></x:patch>", doc.toString());

    // As XPathPatchFactory.formatPatch does for an empty operation.
    ((ElementNode) add).setEndElementNode(null);
    // As XPathPatch.addAttrNode inserts an attribute first.
    Attr first = doc.createAttribute("name");
    first.setValue("n");
    ((NamedNodeMap) add.getAttributes()).add(0, (AttributeNode) first);
    String printed = doc.toString();
    assertTrue(printed.contains("<x:add-element name=\"n\" path=\"/a\" value='say \"hi\"'/>"));
    // Parsing the printed text again prints the same string.
    assertEquals(printed, parse(printed).toString());
  }

  @Test
  public void importNodeCopiesDeeplyIntoTheDocument() throws Exception
  {
    Document source = parse(String.join("\r\n", OFBIZ));
    // Index 5 counts whitespace text nodes: 0 text, 1 comment, 2 text, 3 title, 4 text, 5 entity.
    Node entity = source.getDocumentElement().getChildNodes().item(5);
    Document doc = parse("<root/>");
    Node copy = doc.importNode(entity, true);
    assertSame(doc, copy.getOwnerDocument());
    assertSame(doc, copy.getFirstChild().getOwnerDocument());
    assertNull(copy.getParentNode());
    assertEquals(entity.toString(), copy.toString());

    // Edits to the copy's attribute and children leave the source entity unchanged, so the copy is
    // deep.
    copy.getAttributes().getNamedItem("title").setNodeValue("changed");
    copy.removeChild(copy.getFirstChild());
    assertEquals("Party &quot;Entity&quot;", entity.getAttributes().getNamedItem("title").getNodeValue());
    assertEquals(Node.TEXT_NODE, entity.getFirstChild().getNodeType());
  }

  @Test
  public void childOperationsKeepOrderAndParentLinks() throws Exception
  {
    Document doc = parse("<a><b/><c/></a>");
    Element a = doc.getDocumentElement();
    Node b = a.getFirstChild();
    Node c = a.getLastChild();

    Node d = doc.createElement("d");
    a.insertBefore(d, c);
    // A null reference appends; a reference that is not a child also appends, as the printed order
    // shows.
    a.insertBefore(doc.createElement("e"), null);
    a.insertBefore(doc.createElement("f"), doc.createElement("notAChild"));
    assertSame(a, d.getParentNode());
    assertSame(d, b.getNextSibling());
    // Parsed b and c keep their self-closing form, while created elements print with end tags.
    assertEquals("<a><b/><d></d><c/><e></e><f></f></a>", a.toString());

    assertSame(c, a.replaceChild(doc.createTextNode("t"), c));
    assertSame(b, a.removeChild(b));
    assertNull(b.getParentNode());
    assertNull(c.getParentNode());
    assertEquals("<a><d></d>t<e></e><f></f></a>", a.toString());
    // b is no longer a child, so removing it again throws DOMException.
    assertThrows(DOMException.class, () -> a.removeChild(b));
  }

  @Test
  public void malformedXmlThrowsWithLineAndColumn()
  {
    XMLParserException e = assertThrows(XMLParserException.class, () -> parse("<a>\n  <b></c>\n</a>"));
    assertTrue(e.getMessage().startsWith("[2, 8] "), e.getMessage());

    // Cases cover empty input, no root, unclosed and mismatched tags, faulty attributes, two
    // roots, text outside the root and unterminated comment, tag and CDATA.
    String[] malformed = { "", "<?xml version=\"1.0\"?>\n<!-- no root -->\n", "<a>", "<a><b></a>",
        "<a b=1/>", "<a b/>", "<a b=\"1/>", "<a b='1'c='2'/>", "<a b='1' b='2'/>", "<a/><b/>",
        "text<a/>", "<a/>text", "<a><!-- x</a>", "<a/", "<a><![CDATA[x</a>" };
    for (String xml : malformed)
      assertThrows(XMLParserException.class, () -> parse(xml), xml);
  }
}
