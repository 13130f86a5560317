/*
 * Keeps an element's attributes both in insertion order, as the list it extends, and in a
 * name-keyed hash map, so DOM lookups by index and by name both work. The overridden add and
 * remove methods update both views together. The namespace-aware methods handle only a null
 * namespace, where they fall back to the plain-name versions.
 */
package org.norvenex.addonmanager.xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;

public class NamedNodeMap extends ArrayList<AttributeNode> implements org.w3c.dom.NamedNodeMap
{

  private static final long serialVersionUID = -3114275727760964914L;

  /**
   * Kept in step with the list only by the add and remove overrides below.
   */
  private Map<String, AttributeNode> attributesByName = new HashMap<String, AttributeNode>();

  /*
   * (non-Javadoc)
   * 
   * @see java.util.ArrayList#add(java.lang.Object)
   */
  @Override
  public boolean add(AttributeNode attribute)
  {
    // The name index is updated only when the list accepts the element, and ArrayList.add always
    // does, so this returns true.
    if (super.add(attribute))
    {
      attributesByName.put(attribute.getNodeName(), attribute);
      return true;
    }
    else
    {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.ArrayList#add(int, java.lang.Object)
   */
  @Override
  public void add(int index, AttributeNode attribute)
  {
    super.add(index, attribute);
    attributesByName.put(attribute.getNodeName(), attribute);
    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.ArrayList#remove(int)
   */
  @Override
  public AttributeNode remove(int index)
  {
    // ArrayList throws IndexOutOfBoundsException before the index is touched, so both views stay
    // consistent.
    AttributeNode attribute = super.remove(index);
    attributesByName.remove(attribute.getNodeName());
    return attribute;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.ArrayList#remove(java.lang.Object)
   */
  @Override
  public boolean remove(Object o)
  {
    // The index entry is removed only if the list contained o; otherwise both views are left as
    // they were.
    if (super.remove(o))
    {
      AttributeNode attribute = (AttributeNode) o;
      attributesByName.remove(attribute.getNodeName());
      return true;
    }
    else
    {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#getLength()
   */
  @Override
  public int getLength()
  {
    return size();
  }

  /**
   * Exact-name test on the index, used by ElementNode.hasAttribute.
   */
  public boolean containsKey(String key)
  {
    return attributesByName.containsKey(key);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#getNamedItem(java.lang.String)
   */
  @Override
  public org.w3c.dom.Node getNamedItem(String name)
  {
    // Null when no attribute has that name.
    return attributesByName.get(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#getNamedItemNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName)
      throws DOMException
  {
    if (namespaceURI == null)
    {
      // A null namespace means a plain attribute name, so localName is looked up as the full name.
      return this.getNamedItem(localName);
    }
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#item(int)
   */
  @Override
  public org.w3c.dom.Node item(int index)
  {
    // An out-of-range index throws IndexOutOfBoundsException from ArrayList.
    return get(index);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#removeNamedItem(java.lang.String)
   */
  @Override
  public org.w3c.dom.Node removeNamedItem(String name) throws DOMException
  {
    // Removes from the index first, then from the list. An unknown name returns null and changes
    // nothing.
    AttributeNode attribute = attributesByName.remove(name);
    if (attribute != null)
    {
      super.remove(attribute);
      return attribute;
    }
    return attribute;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#removeNamedItemNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName)
      throws DOMException
  {
    if (namespaceURI == null)
    {
      return this.removeNamedItem(localName);
    }
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#setNamedItem(org.w3c.dom.Node)
   */
  @Override
  public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node node) throws DOMException
  {

    AttributeNode attribute = (AttributeNode) node;
    // The existence check uses the name index.
    AttributeNode oldAttribute = (AttributeNode) getNamedItem(node.getNodeName());
    if (oldAttribute != null)
    {
      // TODO : replace attribute
      throw new UnsupportedOperationException("operation not yet implemented");
    }
    else
    {
      // Goes through the overridden add, so both the list and the index gain the attribute.
      add(attribute);
    }
    return attribute;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.NamedNodeMap#setNamedItemNS(org.w3c.dom.Node)
   */
  @Override
  public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node node) throws DOMException
  {
    // Nodes without a namespace are stored under their plain name through setNamedItem.
    if (node.getNamespaceURI() == null)
    {
      return this.setNamedItem(node);
    }
    throw new UnsupportedOperationException("operation not yet implemented");
  }
}
