package org.norvenex.addonmanager.xml.dom;

/**
 * The name of an element, e.g. "x:add" or "entity". Its namespace is looked up through the element
 * it names.
 */
public class NameNode extends Node
{

  private String data;

  public NameNode(String data)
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
    return 10002;
  }

  @Override
  public String getNodeName()
  {
    return "#name";
  }

  @Override
  public String getNodeValue()
  {
    return data;
  }

  /**
   * @return the part before the colon, or null when the name has none
   */
  @Override
  public String getPrefix()
  {
    int colon = data.indexOf(':');
    return colon < 0 ? null : data.substring(0, colon);
  }

  @Override
  public void setPrefix(String prefix)
  {
    data = prefix == null ? getLocalName() : prefix + ":" + getLocalName();
  }

  @Override
  public String getLocalName()
  {
    return data.substring(data.indexOf(':') + 1);
  }

  @Override
  public String getNamespaceURI()
  {
    return getParentNode() == null ? null : getParentNode().lookupNamespaceURI(getPrefix());
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    return new NameNode(data);
  }

  @Override
  public String toString()
  {
    return data;
  }
}
