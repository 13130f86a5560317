/*
 * Holds one attribute's pieces so it can be printed back unchanged: toString joins the optional
 * leading whitespace node, the name, the separator text, the quote and the raw value. The value
 * setters replace only the value, so an edit keeps the name, separator, quote and spacing as they
 * were. cloneNode copies every piece and the owner document, and gives the copy its own whitespace
 * node.
 */
package org.norvenex.addonmanager.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute printed as written: the space before it, its name, what stands between the name and
 * the opening quote (normally "="), and its value, raw, in its quotes.
 */
public class AttributeNode extends Node implements Attr
{

  private String name;

  private String equals;

  /**
   * 0 for an attribute the document created: it is printed in '"' unless its value holds one.
   */
  private char quote;

  /**
   * Printed between the quotes with no escaping, so any text given to setValue must already be
   * valid markup for an attribute value.
   */
  private String value;

  /**
   * Whitespace printed before the name; when null, nothing is printed there and the name follows
   * the preceding text directly.
   */
  private SpaceNode spaceNode;

  public AttributeNode(String name, String equals, char quote, String value)
  {
    this.name = name;
    this.equals = equals;
    this.quote = quote;
    this.value = value;
  }

  public SpaceNode getSpaceNode()
  {
    return spaceNode;
  }

  public void setSpaceNode(SpaceNode spaceNode)
  {
    this.spaceNode = spaceNode;
  }

  @Override
  public short getNodeType()
  {
    return ATTRIBUTE_NODE;
  }

  @Override
  public String getNodeName()
  {
    return name;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getNodeValue() throws DOMException
  {
    return value;
  }

  @Override
  public void setNodeValue(String nodeValue) throws DOMException
  {
    this.value = nodeValue;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  @Override
  public void setValue(String value) throws DOMException
  {
    this.value = value;
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    AttributeNode copy = new AttributeNode(name, equals, quote, value);
    // The copy gets a new SpaceNode built from the same data rather than sharing the original's
    // node object.
    if (spaceNode != null)
      copy.setSpaceNode(new SpaceNode(spaceNode.getData()));
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    // An explicit quote always wins; otherwise the quote is chosen at print time, so a value such
    // as say "hi" prints as name='say "hi"' and a value plain prints as name="plain".
    char q = quote != 0 ? quote : value.contains("\"") ? '\'' : '"';
    return (spaceNode != null ? spaceNode.getData() : "") + name + equals + q + value + q;
  }

  @Override
  public boolean getSpecified()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public Element getOwnerElement()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public TypeInfo getSchemaTypeInfo()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public boolean isId()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }
}
