/*
 * Holds character data as the raw string it was created with, so entity references such as &amp;
 * stay unexpanded and toString prints the text back exactly as read. The node has no children, so
 * cloneNode gives the same copy whether deep or not. Splitting text and whole-text queries throw
 * UnsupportedOperationException instead of returning a result.
 */
package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * Character data kept exactly as written: entity references are not expanded.
 */
public class TextNode extends CharacterDataNode implements Text, ContentNode
{

  public TextNode(String data)
  {
    super(data);
  }

  @Override
  public short getNodeType()
  {
    return TEXT_NODE;
  }

  @Override
  public String getNodeName()
  {
    return "#text";
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    // The copy is built from the same raw data, so a clone prints identically to its source.
    TextNode copy = new TextNode(getData());
    // The copy keeps the owner document of the source node, so it belongs to the same document.
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return getData();
  }

  @Override
  public Text splitText(int offset) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public boolean isElementContentWhitespace()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String getWholeText()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public Text replaceWholeText(String content) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }
}
