/*
 * Holds an end tag's exact text, whitespace included, and prints it unchanged; its node value is
 * that same text.
 */
package org.norvenex.addonmanager.xml.dom;

/**
 * An end tag as written, e.g. "&lt;/a &gt;".
 */
public class EndElementNode extends Node
{

  private String data;

  public EndElementNode(String data)
  {
    this.data = data;
  }

  @Override
  public short getNodeType()
  {
    return 10005;
  }

  @Override
  public String getNodeName()
  {
    return "#end-element";
  }

  @Override
  public String getNodeValue()
  {
    return data;
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    // The copy gets neither a parent nor an owner document.
    return new EndElementNode(data);
  }

  @Override
  public String toString()
  {
    return data;
  }
}
