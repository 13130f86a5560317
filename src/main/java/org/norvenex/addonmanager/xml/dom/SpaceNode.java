package org.norvenex.addonmanager.xml.dom;

/**
 * Whitespace inside a tag, kept as written: before an attribute, or before the '>' or '/>' that
 * ends a start tag.
 */
public class SpaceNode extends Node
{

  private String data;

  public SpaceNode(String data)
  {
    this.data = data;
  }

  public String getData()
  {
    return data;
  }

  @Override
  public short getNodeType()
  {
    return 10001;
  }

  @Override
  public String getNodeName()
  {
    return "#space";
  }

  @Override
  public String getNodeValue()
  {
    return data;
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    return new SpaceNode(data);
  }

  @Override
  public String toString()
  {
    return data;
  }
}
