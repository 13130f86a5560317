/*
 * Stores the raw data of text-like nodes and serves the same string both as the node value and as
 * character data. Subclasses supply the node type, name and printed form. The data is set only in
 * the constructor; the editing and length methods here do not change it.
 */
package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**
 * Base of the text and comment nodes: their data, kept exactly as written.
 */
public abstract class CharacterDataNode extends Node implements CharacterData
{

  private String data;

  protected CharacterDataNode(String data)
  {
    this.data = data;
  }

  @Override
  public String getNodeValue() throws DOMException
  {
    // Because this returns the stored data, Node.getTextContent returns it directly for these
    // nodes; only a null data makes getTextContent fall back to the children, and with no children
    // that gives "".
    return data;
  }

  @Override
  public String getData() throws DOMException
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
}
