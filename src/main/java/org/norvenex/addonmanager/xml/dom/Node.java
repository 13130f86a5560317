/*
 * Common base for every node: it holds the parent, the owner document and a user-data map, and
 * builds navigation and child editing on two hooks, getChildNodes and setChildNodes. Each edit
 * takes the list from getChildNodes, changes it, writes it back with setChildNodes, and only then
 * fixes parent links. A subclass that keeps children must return a fresh, modifiable NodeList,
 * because the edits cast to it, and must accept that list back. Without an override, getChildNodes
 * gives an empty list and setChildNodes throws, so navigation returns null and edits throw.
 */
package org.norvenex.addonmanager.xml.dom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.UserDataHandler;

/**
 * Base of every node. The child operations work on a copy taken from getChildNodes and hand it back
 * through setChildNodes, so a node with children only has to provide those two.
 */
public abstract class Node implements org.w3c.dom.Node
{

  /**
   * Set by insertions and by subclasses' appendInternalChild, cleared by removal; sibling lookups
   * start from it.
   */
  private Node parentNode;

  /**
   * Set explicitly by the create methods, clones and importNode; nothing here derives it from the
   * parent.
   */
  private DocumentNode ownerDocument;

  /**
   * Created by the first setUserData call; the handler passed there is not stored.
   */
  private Map<String, Object> userData;

  public Node getParentNode()
  {
    return parentNode;
  }

  public void setParentNode(Node parentNode)
  {
    this.parentNode = parentNode;
  }

  public DocumentNode getOwnerDocument()
  {
    return ownerDocument;
  }

  public void setOwnerDocument(DocumentNode ownerDocument)
  {
    this.ownerDocument = ownerDocument;
  }

  /**
   * Hands a parsed piece to the node that owns it.
   */
  public Node appendInternalChild(Node child) throws DOMException
  {
    // Only node kinds that override this can take parsed pieces, as DocumentNode does.
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public void setChildNodes(org.w3c.dom.NodeList childNodes)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public org.w3c.dom.NodeList getChildNodes()
  {
    return new NodeList();
  }

  public boolean hasChildNodes()
  {
    return getChildNodes().getLength() > 0;
  }

  public org.w3c.dom.Node getFirstChild()
  {
    NodeList children = (NodeList) getChildNodes();
    // An empty child list gives null instead of an index error.
    return children.isEmpty() ? null : children.get(0);
  }

  public org.w3c.dom.Node getLastChild()
  {
    NodeList children = (NodeList) getChildNodes();
    return children.isEmpty() ? null : children.get(children.size() - 1);
  }

  public org.w3c.dom.Node getPreviousSibling()
  {
    return getSibling(-1);
  }

  public org.w3c.dom.Node getNextSibling()
  {
    return getSibling(1);
  }

  private org.w3c.dom.Node getSibling(int offset)
  {
    if (parentNode == null)
      return null;

    // An attribute's siblings are the attributes of its element. A node the parent does not list
    // (name, space and end-tag nodes, or a removed node) has none.
    List<?> siblings = getNodeType() == ATTRIBUTE_NODE ? (List<?>) parentNode.getAttributes()
        : (List<?>) parentNode.getChildNodes();
    // Example: with siblings [a, b, c], b gives a for offset -1 and c for +1, while a gives null
    // for -1 and c gives null for +1. For an attribute the parent's attribute map is cast to List,
    // so that map must also be a List.
    int index = siblings.indexOf(this);
    if (index < 0 || index + offset < 0 || index + offset >= siblings.size())
      return null;
    return (org.w3c.dom.Node) siblings.get(index + offset);
  }

  /**
   * A null reference, or one that is not a child, appends the new child.
   */
  public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild)
      throws DOMException
  {
    NodeList children = (NodeList) getChildNodes();
    int index = children.indexOf(refChild);
    // indexOf(null) is -1, so appendChild, which passes null, always lands in the append branch.
    if (index < 0)
      children.add((Node) newChild);
    else
      children.add(index, (Node) newChild);
    // Example: children [x, y] and insertBefore(n, y) write back [x, n, y]; the parent link is set
    // only after the write-back succeeds.
    setChildNodes(children);
    ((Node) newChild).setParentNode(this);
    return newChild;
  }

  public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException
  {
    return insertBefore(newChild, null);
  }

  public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException
  {
    NodeList children = (NodeList) getChildNodes();
    // A node not in the list leaves the children unchanged and raises NOT_FOUND_ERR.
    if (!children.remove(oldChild))
      throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child of this node");
    setChildNodes(children);
    ((Node) oldChild).setParentNode(null);
    return oldChild;
  }

  public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild)
      throws DOMException
  {
    NodeList children = (NodeList) getChildNodes();
    int index = children.indexOf(oldChild);
    if (index < 0)
      throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child of this node");
    // The new child takes the old one's position, and the old child is returned.
    children.set(index, (Node) newChild);
    setChildNodes(children);
    ((Node) oldChild).setParentNode(null);
    ((Node) newChild).setParentNode(this);
    return oldChild;
  }

  /**
   * Nodes are equal when they have the same type and print the same markup.
   */
  public boolean isEqualNode(org.w3c.dom.Node arg)
  {
    // Comparison is by printed markup, so name="a" and name='a' are not equal, and neither are two
    // elements that differ only in whitespace.
    return arg != null && getNodeType() == arg.getNodeType() && toString().equals(arg.toString());
  }

  public boolean isSameNode(org.w3c.dom.Node other)
  {
    return this == other;
  }

  public Object setUserData(String key, Object data, UserDataHandler handler)
  {
    if (userData == null)
      userData = new HashMap<>();
    // Returns the value previously stored under the key, or null.
    return userData.put(key, data);
  }

  public Object getUserData(String key)
  {
    return userData == null ? null : userData.get(key);
  }

  /**
   * The value of a node that has one, otherwise the text content of its children except comments
   * and processing instructions.
   */
  public String getTextContent() throws DOMException
  {
    // Nodes with a value return it directly; a DocumentNode has none, so its text comes from its
    // children, and a document holding [declaration, element] yields only the element's text
    // because processing instructions are skipped.
    if (getNodeValue() != null)
      return getNodeValue();

    StringBuilder builder = new StringBuilder();
    org.w3c.dom.NodeList children = getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      org.w3c.dom.Node child = children.item(i);
      if (child.getNodeType() != COMMENT_NODE && child.getNodeType() != PROCESSING_INSTRUCTION_NODE)
        builder.append(child.getTextContent());
    }
    return builder.toString();
  }

  public org.w3c.dom.NamedNodeMap getAttributes()
  {
    // Default for nodes without attributes; an attribute whose parent keeps this default reaches
    // getSibling with a null map.
    return null;
  }

  public boolean hasAttributes()
  {
    return false;
  }

  public void setNodeValue(String nodeValue) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public void normalize()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public boolean isSupported(String feature, String version)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String getNamespaceURI()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String getPrefix()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public void setPrefix(String prefix) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String getLocalName()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String getBaseURI()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public void setTextContent(String textContent) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String lookupPrefix(String namespaceURI)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public boolean isDefaultNamespace(String namespaceURI)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public String lookupNamespaceURI(String prefix)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  public Object getFeature(String feature, String version)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }
}
