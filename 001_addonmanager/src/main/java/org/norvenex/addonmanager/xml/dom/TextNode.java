package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * Character data kept exactly as written: entity references are not expanded.
 */
public class TextNode extends Node implements Text, ContentNode
{

  private String data;

  public TextNode(String data)
  {
    this.data = data;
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
  public String getNodeValue() throws DOMException
  {
    return data;
  }

  @Override
  public String getData() throws DOMException
  {
    return data;
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    TextNode copy = new TextNode(data);
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return data;
  }

  @Override
  public void setData(String data) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public int getLength()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String substringData(int offset, int count) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void appendData(String arg) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void insertData(int offset, String arg) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void deleteData(int offset, int count) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void replaceData(int offset, int count, String arg) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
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
