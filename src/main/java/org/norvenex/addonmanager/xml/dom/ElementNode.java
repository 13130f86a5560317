/*
 * Represents an XML element as a tree node that keeps its start tag's pieces (name, attributes,
 * closing whitespace), its content children and its end tag as separate nodes, so toString can
 * write the element back out from them. Children arrive through appendInternalChild, which sorts
 * each one by node type into the name slot, the attribute map, the content list or the end-tag
 * slot, and makes this element its parent. The namespace lookups read two maps that
 * initPrefixLookups fills from the xmlns attributes, so it must run after the attributes are
 * appended. Until then, or when the element declares no xmlns attributes, the lookups fall through
 * to the parent chain.
 */
package org.norvenex.addonmanager.xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

public class ElementNode extends Node implements Element, ContentNode
{

  /**
   * Holds the element's name and is null until a name node is appended. getNamespaceURI,
   * getLocalName, getPrefix and setPrefix all call through it, so they need it set.
   */
  private NameNode nameNode;

  /**
   * Attributes in the order they were appended, also indexed by name; see NamedNodeMap.
   */
  private NamedNodeMap attributes;

  /**
   * Whitespace that toString writes after the attributes and before '>' or '/>'.
   */
  private SpaceNode startTagFinalSpaceNode;

  /**
   * Children between the start and end tag, in document order. getChildNodes and hasChildNodes see
   * only this list, never the name, attribute, space or end-tag nodes.
   */
  private List<ContentNode> contents = new ArrayList<>();

  /**
   * When this is null and contents is empty, toString writes the element in self-closing form.
   */
  private EndElementNode endElementNode;

  /**
   * Maps each prefix to its namespace URI, with the empty string as the key for the default
   * namespace. Both maps stay null until initPrefixLookups finds an xmlns attribute, and they are
   * then created together.
   */
  private Map<String, String> prefixToNS = null;

  /**
   * Reverse of prefixToNS. If two prefixes bind the same URI, the prefix of the later attribute
   * wins.
   */
  private Map<String, String> NSToPrefix = null;

  /**
   * Starts with an empty attribute map; the name, space and end-tag slots stay null until they are
   * appended.
   */
  public ElementNode()
  {
    attributes = new NamedNodeMap();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getNodeType()
   */
  @Override
  public short getNodeType()
  {
    return Node.ELEMENT_NODE;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getNodeName()
   */
  @Override
  public String getNodeName()
  {
    // Delegates to getTagName, so it is null while no name node is set.
    return getTagName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getNodeValue()
   */
  @Override
  public String getNodeValue() throws DOMException
  {
    // Elements carry no value of their own.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
   */
  @Override
  public void setNodeValue(String nodeValue) throws DOMException
  {
  }

  /**
   * @return the contents
   */
  public List<ContentNode> getContents()
  {
    // Returns the live list itself, so a caller's changes alter this element's children directly.
    return contents;
  }

  /**
   * @param endElement
   *          the endElementNode to set
   */
  public void setEndElementNode(EndElementNode endElement)
  {
    // Replaces any existing end tag, whereas appendInternalChild keeps only the first one it
    // receives.
    this.endElementNode = endElement;

  }

  /**
   * @return the endElementNode
   */
  public EndElementNode getEndElementNode()
  {
    return endElementNode;
  }

  /**
   * @return the nameNode
   */
  public NameNode getNameNode()
  {
    return nameNode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getNamespaceURI()
   */
  @Override
  public String getNamespaceURI()
  {
    // Namespace data comes from the name node, not from this element's prefix maps.
    return this.nameNode.getNamespaceURI();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getLocalName()
   */
  @Override
  public String getLocalName()
  {
    return this.nameNode.getLocalName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getPrefix()
   */
  @Override
  public String getPrefix()
  {
    return nameNode.getPrefix();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#setPrefix(java.lang.String)
   */
  @Override
  public void setPrefix(String prefix) throws DOMException
  {
    nameNode.setPrefix(prefix);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getAttributes()
   */
  @Override
  public org.w3c.dom.NamedNodeMap getAttributes()
  {
    // Returns the internal map itself, so additions made through it change this element.
    return attributes;
  }

  /**
   * @return the startTagFinalSpaceNode
   */
  public SpaceNode getSpaceNode()
  {
    return startTagFinalSpaceNode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#hasAttributes()
   */
  @Override
  public boolean hasAttributes()
  {
    return !attributes.isEmpty();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#isDefaultNamespace(java.lang.String)
   */
  @Override
  public boolean isDefaultNamespace(String namespaceURI)
  {
    if (prefixToNS != null && prefixToNS.containsKey(""))
    {
      // A bare xmlns attribute here sets the default, shadowing the parent's; a URI bound to a
      // named prefix still asks the parent.
      return prefixToNS.get("").equals(namespaceURI);
    }

    // With no default declared here, the nearest ancestor that declares one decides. A root with
    // no parent answers false.
    if (getParentNode() != null)
    {
      return getParentNode().isDefaultNamespace(namespaceURI);
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#lookupNamespaceURI(java.lang.String)
   */
  @Override
  public String lookupNamespaceURI(String prefix)
  {
    String namespaceURI = null;

    if (prefixToNS != null)
    {
      // A null prefix asks for the default namespace, which is stored under the empty key. For
      // example, with xmlns="u1" and xmlns:p="u2", null gives "u1" and "p" gives "u2".
      namespaceURI = prefixToNS.get(prefix == null ? "" : prefix);
    }
    
    // The walk stops below a document node, so the top element's answer is final there, and a
    // prefix that nothing declares yields null.
    if (namespaceURI == null && getParentNode() != null && getParentNode().getNodeType() != Node.DOCUMENT_NODE )
    {
      namespaceURI = getParentNode().lookupNamespaceURI(prefix);
    }

    return namespaceURI;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#lookupPrefix(java.lang.String)
   */
  @Override
  public String lookupPrefix(String namespaceURI)
  {
    String prefix = null;

    if (NSToPrefix != null)
    {
      // The default namespace maps to the empty-string prefix, not null, so finding it here ends
      // the search at this element.
      prefix = NSToPrefix.get(namespaceURI);
    }
    
    // Unlike lookupNamespaceURI, this walk does not stop at a document parent; it asks whatever
    // parent exists.
    if (prefix == null && getParentNode() != null)
    {
      prefix = getParentNode().lookupPrefix(namespaceURI);
    }

    return prefix;
  }

  /*
   * (non-Javadoc)
   * 
   * @see Node#appendInternalChild(Node)
   */
  @Override
  public Node appendInternalChild(Node child) throws DOMException
  {
    // Only the content kinds enter contents, which is what getChildNodes exposes. The other
    // accepted kinds go into their own slots.
    switch (child.getNodeType())
    {
    case Node.ELEMENT_NODE:
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
    case Node.COMMENT_NODE:
      contents.add((ContentNode) child);
      break;
    case Node.ATTRIBUTE_NODE:
      // Attributes are keyed by their node name in the map.
      attributes.setNamedItem(child);
      break;
    case 10001: // space before the end of the start tag
      // Only the first of each special part is kept. A later one is dropped, yet it still gets
      // this element as its parent below.
      if (this.startTagFinalSpaceNode == null)
        this.startTagFinalSpaceNode = (SpaceNode) child;
      break;
    case 10002: // element name
      if (this.nameNode == null)
        this.nameNode = (NameNode) child;
      break;
    case 10005: // end tag
      if (this.endElementNode == null)
        this.endElementNode = (EndElementNode) child;
      break;
    default:
      // Any other type is refused with HIERARCHY_REQUEST_ERR before its parent is set.
      throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
          "invalid node type " + child.getNodeType());
    }

    // Every accepted child gets this element as parent, including attributes and the name and tag
    // parts, so their lookups can walk up from here.
    child.setParentNode(this);
    return child;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#hasChildNodes()
   */
  @Override
  public boolean hasChildNodes()
  {
    // Counts only content nodes, so an element that has attributes but no content reports false.
    return !contents.isEmpty();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Node#getChildNodes()
   */
  @Override
  public org.w3c.dom.NodeList getChildNodes()
  {
    // Builds a new list on each call, so changing the result does not touch contents.
    NodeList l = new NodeList();
    for (ContentNode n : contents)
    {
      l.add((Node) n);
    }
    return l;
  }

  /*
   * (non-Javadoc)
   * 
   * @see Node#setChildNodes(org.w3c.dom.NodeList)
   */
  @Override
  public void setChildNodes(org.w3c.dom.NodeList c)
  {
    // Replaces the content list with the given nodes in their given order. Each item must be a
    // ContentNode, or the cast throws ClassCastException.
    contents.clear();
    for (int i = 0; i < c.getLength(); i++)
    {
      contents.add((ContentNode) c.item(i));
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#hasAttribute(java.lang.String)
   */
  @Override
  public boolean hasAttribute(String name)
  {
    // Matches the full attribute name exactly as stored, such as "xmlns:p", through the name
    // index.
    return ((NamedNodeMap) getAttributes()).containsKey(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getAttribute(java.lang.String)
   */
  @Override
  public String getAttribute(String name)
  {
    // A missing attribute yields null.
    if (hasAttribute(name))
    {
      return getAttributes().getNamedItem(name).getNodeValue();
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getAttributeNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public String getAttributeNS(String namespaceURI, String localName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getAttributeNode(java.lang.String)
   */
  @Override
  public Attr getAttributeNode(String name)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getAttributeNodeNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public Attr getAttributeNodeNS(String namespaceURI, String localName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getElementsByTagName(java.lang.String)
   */
  @Override
  public org.w3c.dom.NodeList getElementsByTagName(String tagName)
  {
    // Checks only direct content children, not deeper descendants. The tag name is compared
    // literally, so "*" matches only a child whose name is "*".
    NodeList l = (NodeList) getChildNodes();
    NodeList result = new NodeList();
    for (int i = 0; i < l.getLength(); i++)
    {
      Node n = (Node) l.item(i);

      if (tagName.equals(n.getNodeName()))
      {
        result.add(n);
      }
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getElementsByTagNameNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getSchemaTypeInfo()
   */
  @Override
  public TypeInfo getSchemaTypeInfo()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#getTagName()
   */
  @Override
  public String getTagName()
  {
    // Null while no name node has been appended.
    return this.nameNode != null ? nameNode.getData() : null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#hasAttributeNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public boolean hasAttributeNS(String namespaceURI, String localName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#removeAttribute(java.lang.String)
   */
  @Override
  public void removeAttribute(String attrName) throws DOMException
  {
    // Looks up the node by name, then removes it from both the list and the name index through
    // NamedNodeMap.remove.
    NamedNodeMap attrList = (NamedNodeMap) getAttributes();
    attrList.remove(attrList.getNamedItem(attrName));
    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#removeAttributeNS(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void removeAttributeNS(String namespaceURI, String localName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#removeAttributeNode(org.w3c.dom.Attr)
   */
  @Override
  public Attr removeAttributeNode(Attr attr) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setAttribute(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void setAttribute(String name, String value) throws DOMException
  {
    // Creates the attribute through the owner document, so this element must belong to one.
    AttributeNode attribute = (AttributeNode) getOwnerDocument().createAttribute(name);
    attribute.setValue(value);
    attribute.setSpaceNode(new SpaceNode(" "));
    getAttributes().setNamedItem(attribute);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setAttributeNS(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void setAttributeNS(String namespaceURI, String qualifiedName,
      String value) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setAttributeNode(org.w3c.dom.Attr)
   */
  @Override
  public Attr setAttributeNode(Attr newAttr) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setAttributeNodeNS(org.w3c.dom.Attr)
   */
  @Override
  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setIdAttribute(java.lang.String,
   * boolean)
   */
  @Override
  public void setIdAttribute(String name, boolean isId) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setIdAttributeNS(java.lang.String,
   * java.lang.String, boolean)
   */
  @Override
  public void setIdAttributeNS(String namespaceURI, String localName,
      boolean isId) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.dom.Element#setIdAttributeNode(org.w3c.dom.Attr,
   * boolean)
   */
  @Override
  public void setIdAttributeNode(Attr idAttr, boolean isId)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");

  }

  /**
   * Builds the prefix/namespace lookup maps from the xmlns attributes.
   */
  public void initPrefixLookups()
  {
    // Scans in attribute order. When two xmlns attributes declare the same prefix or the same URI,
    // the later one overrides the earlier one in the maps.
    for (int i = 0; i < attributes.getLength(); i++)
    {
      AttributeNode node = (AttributeNode) attributes.item(i);

      // A name of "xmlns" binds the default namespace under the empty prefix, and "xmlns:p" binds
      // prefix "p".
      if (node.getNodeName().startsWith("xmlns"))
      {
        // The limit of 2 keeps everything after the first colon, so "xmlns:a:b" gives the prefix
        // "a:b".
        String[] split = node.getNodeName().split(":", 2);
        String prefix = "";

        if (split.length == 2)
        {
          prefix = split[1];
        }

        if (prefixToNS == null)
        {
          prefixToNS = new HashMap<>();
          NSToPrefix = new HashMap<>();
        }
        
        prefixToNS.put(prefix, node.getNodeValue());
        NSToPrefix.put(node.getNodeValue(), prefix);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Rebuilds the source text from the stored parts in order: the name, the attributes, the
    // closing space, then either '/>' or '>' followed by the contents and the end tag.
    StringBuilder builder = new StringBuilder();
    builder.append("<");
    if (this.nameNode != null)
    {
      builder.append(this.nameNode);
    }

    // No separator is added between attributes, so any spacing must come from the attribute nodes
    // themselves.
    for (int i = 0; i < this.attributes.getLength(); i++)
      builder.append(this.attributes.get(i));

    if (this.startTagFinalSpaceNode != null)
      builder.append(this.startTagFinalSpaceNode);
    
    // The self-closing form is used only when both the contents and the end tag are absent. An
    // element with children but no end tag is written with '>' and its children and nothing after
    // them.
    if(this.contents.isEmpty() && this.endElementNode == null)
      builder.append("/>");
    else
    {
      builder.append(">");
      for(ContentNode contentNode : this.contents)
        builder.append(contentNode);
      if(this.endElementNode != null)
        builder.append(this.endElementNode);
    }
    return builder.toString();
  }
}
