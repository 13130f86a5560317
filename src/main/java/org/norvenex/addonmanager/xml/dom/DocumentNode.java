/*
 * Keeps a file's top-level pieces in one list in the order they appear; the parser hands each
 * piece over through appendInternalChild, and toString joins their printed forms, so output
 * matches input. Child edits inherited from Node take a copy from getChildNodes and write it back
 * through setChildNodes. The create methods build nodes owned by this document but attached
 * nowhere, so the caller must insert them. importNode rebuilds an element piece by piece and
 * clones any other kind of node.
 */
package org.norvenex.addonmanager.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A whole file: the prolog (XML declaration, whitespace, comments, DOCTYPE), the root element and
 * the epilog, each kept as a child so toString prints the file as written.
 */
public class DocumentNode extends Node implements Document
{

  /**
   * Order here is print order; it also holds whitespace, declaration and other prolog and epilog
   * pieces, not only the root element.
   */
  private List<Node> contents = new ArrayList<>();

  @Override
  public short getNodeType()
  {
    return DOCUMENT_NODE;
  }

  @Override
  public String getNodeName()
  {
    return "#document";
  }

  @Override
  public String getNodeValue() throws DOMException
  {
    return null;
  }

  @Override
  public Node appendInternalChild(Node child) throws DOMException
  {
    contents.add(child);
    // Setting the parent lets sibling lookups and removeChild work on pieces added by the parser.
    child.setParentNode(this);
    return child;
  }

  @Override
  public org.w3c.dom.NodeList getChildNodes()
  {
    // A fresh list each call, so changing it alters nothing until it is passed to setChildNodes;
    // Node's insert, remove and replace methods rely on this.
    NodeList l = new NodeList();
    l.addAll(contents);
    return l;
  }

  @Override
  public void setChildNodes(org.w3c.dom.NodeList c)
  {
    // Parent links are not touched here; Node.insertBefore, removeChild and replaceChild set or
    // clear them after this call returns.
    contents.clear();
    for (int i = 0; i < c.getLength(); i++)
      contents.add((Node) c.item(i));
  }

  @Override
  public Element getDocumentElement()
  {
    // Prolog comments, processing instructions and whitespace are skipped by the type test, so the
    // first element found is the root; with no element at all the result is null.
    for (Node n : contents)
    {
      if (n.getNodeType() == ELEMENT_NODE)
        return (Element) n;
    }
    return null;
  }

  /**
   * The element has its name and end tag, so it prints "&lt;a ...&gt;...&lt;/a&gt;" (or
   * "&lt;a .../&gt;" once its end tag is dropped).
   */
  @Override
  public Element createElement(String tagName) throws DOMException
  {
    ElementNode element = new ElementNode();
    element.setOwnerDocument(this);
    element.appendInternalChild(new NameNode(tagName));
    // The end tag text is built from the given name, so createElement("x:add") ends with
    // "</x:add>".
    element.appendInternalChild(new EndElementNode("</" + tagName + ">"));
    return element;
  }

  /**
   * The attribute carries a single space, so it stands apart wherever it is inserted.
   */
  @Override
  public Attr createAttribute(String name) throws DOMException
  {
    // Quote 0 lets AttributeNode.toString pick the quote when printing; with the empty value it
    // prints as name="" until setValue is called.
    AttributeNode attribute = new AttributeNode(name, "=", (char) 0, "");
    attribute.setSpaceNode(new SpaceNode(" "));
    attribute.setOwnerDocument(this);
    return attribute;
  }

  @Override
  public Text createTextNode(String data)
  {
    // Owned by this document but with no parent until it is inserted somewhere.
    TextNode text = new TextNode(data);
    text.setOwnerDocument(this);
    return text;
  }

  @Override
  public Comment createComment(String data)
  {
    CommentNode comment = new CommentNode(data);
    comment.setOwnerDocument(this);
    return comment;
  }

  /**
   * A copy owned by this document, with no parent.
   */
  @Override
  public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException
  {
    Node copy;
    if (importedNode instanceof ElementNode)
    {
      ElementNode source = (ElementNode) importedNode;
      ElementNode element = new ElementNode();
      // Pieces are appended in the source element's order: name, attributes, the element's own
      // space node, contents, then the end tag.
      element.appendInternalChild((Node) source.getNameNode().cloneNode(false));
      for (int i = 0; i < source.getAttributes().getLength(); i++)
        element.appendInternalChild((Node) importNode(source.getAttributes().item(i), deep));
      if (source.getSpaceNode() != null)
        element.appendInternalChild((Node) source.getSpaceNode().cloneNode(false));
      // With deep false the contents are left out, but the end tag below is still copied.
      if (deep)
      {
        for (ContentNode content : source.getContents())
          element.appendInternalChild((Node) importNode((Node) content, true));
      }
      if (source.getEndElementNode() != null)
        element.appendInternalChild((Node) source.getEndElementNode().cloneNode(false));
      // Runs only after every piece has been appended to the new element.
      element.initPrefixLookups();
      copy = element;
    }
    else
    {
      // A node kind without its own cloneNode reaches Node.cloneNode, which throws
      // UnsupportedOperationException.
      copy = (Node) importedNode.cloneNode(deep);
    }
    // Only the returned top node gets this owner here; its parent stays null until the caller
    // inserts it.
    copy.setOwnerDocument(this);
    return copy;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // No separators are added between pieces, so any whitespace between them must exist as child
    // nodes to be printed.
    for (Node n : contents)
      builder.append(n);
    return builder.toString();
  }

  @Override
  public DocumentType getDoctype()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public DOMImplementation getImplementation()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public DocumentFragment createDocumentFragment()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public CDATASection createCDATASection(String data) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public ProcessingInstruction createProcessingInstruction(String target, String data)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public EntityReference createEntityReference(String name) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public org.w3c.dom.NodeList getElementsByTagName(String tagname)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public Element getElementById(String elementId)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String getInputEncoding()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String getXmlEncoding()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public boolean getXmlStandalone()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void setXmlStandalone(boolean xmlStandalone) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String getXmlVersion()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void setXmlVersion(String xmlVersion) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public boolean getStrictErrorChecking()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void setStrictErrorChecking(boolean strictErrorChecking)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public String getDocumentURI()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void setDocumentURI(String documentURI)
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public DOMConfiguration getDomConfig()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public void normalizeDocument()
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }

  @Override
  public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName)
      throws DOMException
  {
    throw new UnsupportedOperationException("operation not yet implemented");
  }
}
