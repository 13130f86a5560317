package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.Comment;

/**
 * A comment. Its value is the text between "&lt;!--" and "--&gt;"; toString prints both.
 */
public class CommentNode extends CharacterDataNode implements Comment, ContentNode
{

  public CommentNode(String data)
  {
    super(data);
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
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    CommentNode copy = new CommentNode(getData());
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return "<!--" + getData() + "-->";
  }
}
