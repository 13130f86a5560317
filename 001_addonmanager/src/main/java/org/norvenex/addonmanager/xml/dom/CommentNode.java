package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;

/**
 * A comment. Its value is the text between "&lt;!--" and "--&gt;"; toString prints both.
 */
public class CommentNode extends Node implements Comment, ContentNode
{

  private String data;

  public CommentNode(String data)
  {
    this.data = data;
  }

  @Override
  public short getNodeType()
  {
    return COMMENT_NODE;
  }

  @Override
  public String getNodeName()
  {
    return "#comment";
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
    CommentNode copy = new CommentNode(data);
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return "<!--" + data + "-->";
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
