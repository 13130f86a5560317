package org.norvenex.addonmanager.xml.dom;

/**
 * A CDATA section. Its value is the text between "&lt;![CDATA[" and "]]&gt;"; toString prints
 * both.
 */
public class CDATANode extends Node implements ContentNode
{

  private String data;

  public CDATANode(String data)
  {
    this.data = data;
  }

  @Override
  public short getNodeType()
  {
    return CDATA_SECTION_NODE;
  }

  @Override
  public String getNodeName()
  {
    return "#cdata-section";
  }

  @Override
  public String getNodeValue()
  {
    return data;
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    CDATANode copy = new CDATANode(data);
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return "<![CDATA[" + data + "]]>";
  }
}
