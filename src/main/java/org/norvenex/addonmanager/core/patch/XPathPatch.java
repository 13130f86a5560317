/*
 * Applies an XML edit script to an XML file. The script's root element holds operations named
 * x:delete-element, x:delete-attribute, x:add-element, x:add-attribute and x:update-attribute.
 * Each one finds its target through an XPath in its path attribute, and they run in document order
 * against a DOM parsed from the target as UTF-8. An operation that throws stops the patch before
 * anything is written. Otherwise the edited tree is written into a duplicate of the file, a
 * PlainOldPatchFactory diffs that duplicate against the unchanged original to produce the revert
 * patches, and only then is the duplicate copied over the original.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.norvenex.addonmanager.xml.dom.AttributeNode;
import org.norvenex.addonmanager.xml.dom.NamedNodeMap;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Patch using XML format. This patch is responsible of saving a file
 * It manage 5 operrations. add-element,add-attribute,update-attribute,delete-element,delete-attribute
 *
 */
public class XPathPatch extends AbstractPatch{

	public static final Log logger = LogFactory.getLog("addonmanager.patch");

    public static final String PATCH_TYPE_ID = "xpp";

    /**
     * The script as XML bytes. It is parsed afresh on each apply call, so the object holds no DOM
     * between calls.
     */
    private byte[] data;

    @Override
	public boolean isOptional() {
		return optional;
	}

	public XPathPatch(PatchFactory patchFactory, byte[] data, final boolean optional) {
        super(patchFactory, optional);
        this.data = data;
    }

    public List<Patch> apply(String path, File file) {

    	// An optional patch whose target file is missing is skipped: it prints "[I]" and the path,
    	// and returns an empty revert list.
    	if (optional && !file.exists()) {
            System.out.println("[I] "+path);
            return new ArrayList<Patch>();
    	}

		org.w3c.dom.Document patchDoc = null;
		org.w3c.dom.Document docToPatch = null;
		XMLParser p = null;

		// Load the patch data
		final InputStream in = new ByteArrayInputStream(data);
		try {
			// The script bytes are decoded as UTF-8 before the parser sees them.
			p = new XMLParser(new InputStreamReader(in, Charset.forName("UTF-8")));
			patchDoc = p.parse();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Unable to load dom tree. xpp patch may be mis formatted");
		}

		// Load the xml to be patched
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"))) {
			// The target is read as UTF-8 as well, and try-with-resources closes the reader even
			// when parsing fails.
			p = new XMLParser(reader);
			docToPatch = p.parse();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Unable to load dom tree. ["+path+"] is not a valid xml file");
		}

		// Only element children count as operations. Text nodes such as the indentation between
		// them are skipped, and elements with other names are ignored.
		NodeList operations = patchDoc.getDocumentElement().getChildNodes();
		int length = operations.getLength();
		for (int i = 0; i<length; i++) {
			Node element = operations.item(i);
			if (element.getNodeType() == Node.ELEMENT_NODE) {
				// Both delete forms share deleteNode, which chooses how to remove a node by the
				// type of node its XPath finds.
				if ("x:delete-element".equals(element.getNodeName()) || "x:delete-attribute".equals(element.getNodeName())) {
					deleteNode(docToPatch, element.getAttributes().getNamedItem("path").getNodeValue());
				} else if ("x:add-element".equals(element.getNodeName())) {
					// addNode receives path followed by the script's previous value. For example,
					// path "/r/list" and previous "/item[2]" give "/r/list/item[2]". An empty
					// previous gives path itself, which addNode treats as insert first.
					addNode(docToPatch, element.getAttributes().getNamedItem("path").getNodeValue(),
							element.getAttributes().getNamedItem("path").getNodeValue()+element.getAttributes().getNamedItem("previous").getNodeValue(),
							element.getChildNodes());
				} else if ("x:add-attribute".equals(element.getNodeName())) {
					// Unlike add-element, previous is passed unchanged here. "/" and "//" mean
					// first and last, and any other value names the attribute that the new one
					// follows.
					addAttrNode(docToPatch, element.getAttributes().getNamedItem("path").getNodeValue(),
							element.getAttributes().getNamedItem("name").getNodeValue(),
							element.getAttributes().getNamedItem("value").getNodeValue(),
							element.getAttributes().getNamedItem("previous").getNodeValue());
				} else if ("x:update-attribute".equals(element.getNodeName())) {
					updateAttrNode(docToPatch, element.getAttributes().getNamedItem("path").getNodeValue(),
							element.getAttributes().getNamedItem("value").getNodeValue());
				}
			}
		}

		// Save changes
		File tmpFileToPatch = null;
		PrintWriter out = null;

		try {
			// The edited tree is written through its toString() output, encoded as UTF-8 into the
			// duplicate.
			tmpFileToPatch = duplicateFile(file);
			out = new PrintWriter(tmpFileToPatch, "UTF-8");
			out.print(docToPatch.toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Error when duplicate file with the filepath : '%s'", path, ex);
		}

		List<Patch> revertPatchSet = null;
		try {
			// Closing flushes the writer before the diff reads the duplicate.
			out.close();
			PlainOldPatchFactory popf = new PlainOldPatchFactory();
			// The edited duplicate is the diff's old side and the untouched file its new side, so
			// the returned patch restores the current content. The null goes to a manager argument
			// that this method does not read.
			revertPatchSet = popf.generatePatches(optional, tmpFileToPatch, file, null);
			// The original is overwritten only after the revert patches exist.
			copyFile(tmpFileToPatch, file);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Unable to save the file : '%s'", path, ex);
		}

		System.out.println("[P] ".concat(path));
		return revertPatchSet;
    }

    /**
     * This methode will add element with the given nodeList in parameter
     * @param doc
     * @param path
     * @param previous
     * @param nodeToAdd
     */
    private void addNode(org.w3c.dom.Document doc, String path, String previous, NodeList nodeToAdd) {
    	// Inserts deep copies of nodeToAdd under the node at "path". "/", or "path" itself (an
    	// empty "previous" attribute), puts them first, "//" puts them last, and any other value
    	// puts them after the node found at that XPath.
   		Node parent = UtilXml.getNodeFromXPath(doc, path);

   		// A path that selects nothing aborts the whole patch.
   		if (parent == null) {
   			System.out.println("Patch failed. ["+path+"] is not a vlid xpath");
   			throw new AddOnManagerException("Patch failed. ["+path+"] is not a vlid xpath");
   		}

   		int length = nodeToAdd.getLength();
   		Node before = null;
   		if (previous.equals("/") || previous.equals(path)) {
   			before = parent.getFirstChild();
   			for (int i=0; i<length; i++) {
   				Node item = nodeToAdd.item(i);
               	Node importNode = doc.importNode(item, true);
               	parent.insertBefore(importNode, before);
               	// The next copy goes after this one, before the same first child, so the order
               	// is kept.
               	before = importNode.getNextSibling();
   			}
    	} else if (previous.equals("//")) {
   				for (int i=0; i<length; i++) {
           			Node item = nodeToAdd.item(i);
                   	Node importNode = doc.importNode(item, true);
                   	parent.appendChild(importNode);
   				}
    	} else {
    		// Any other value is resolved as an XPath over the whole document, and the copies are
    		// placed right after the node it finds.
    		Node previousNode = UtilXml.getNodeFromXPath(doc, previous);
    		if (previousNode == null) {
    			throw new AddOnManagerException("Patch failed. cannot find previous node denoted by :["+previous+"]");
    		} else {
    			Node sibling = previousNode.getNextSibling();
    			// When that node is the last child, the copies are appended at the end. Otherwise
    			// each copy is inserted before the same sibling, so they keep their order: a and
    			// then b before s gives a, b, s.
    			if (sibling == null) {
    				for (int i=0; i<length; i++) {
                		Node item = nodeToAdd.item(i);
                    	Node importNode = doc.importNode(item, true);
                    	parent.appendChild(importNode);
    				}
    			} else {
    				for (int i=0; i<length; i++) {
                		Node item = nodeToAdd.item(i);
                    	Node importNode = doc.importNode(item, true);
                    	parent.insertBefore(importNode, sibling);
    				}
    			}
    		}
    	}
   	}

    private void updateAttrNode(org.w3c.dom.Document doc, String path, String value) {

    	// Only an AttributeNode result is accepted. An element or any other node found at path is
    	// rejected.
    	Object obj = UtilXml.getNodeFromXPath(doc, path);

    	if (obj == null)
    		throw new AddOnManagerException("Patch failed. cannot find attribute denoted by ["+path+"]");
    	else if (obj instanceof AttributeNode) {
    		Node node = (Node)obj;
    		// For an attribute node this sets the attribute's value.
    		node.setNodeValue(value);
    	} else {
    		throw new AddOnManagerException("Patch failed. This path is not valid for an attrivute ["+path+"]");
    	}
    }

    private void addAttrNode(org.w3c.dom.Document doc, String path, String name, String value, String previous) {
       	// The node found at path receives the attribute and is cast to Element, so path must
       	// select an element.
       	Node parent = UtilXml.getNodeFromXPath(doc, path);

       	if (parent == null) {
       		throw new AddOnManagerException("Patch failed. cannot find attribute denoted by [" + path + "]");
       	}

       	Attr newAttr = doc.createAttribute(name);
       	newAttr.setValue(value);

       	Element current = (Element)parent;
       	// The cast to the project's NamedNodeMap gives index-based add methods, so the new
       	// attribute can be placed at a chosen position.
       	NamedNodeMap attrList = (NamedNodeMap) current.getAttributes();

       	if ("/".equals(previous)) {
   			attrList.add(0, (AttributeNode) newAttr);
   		} else if ("//".equals(previous)) {
   			attrList.add((AttributeNode) newAttr);
   		} else {
       		// pos is one past the matching attribute. With attributes a, b, c and previous "b",
       		// pos is 2, and the new attribute goes between b and c. The first match by name wins.
       		int pos = -1;
       		for (int index = 0; index < attrList.getLength(); index++) {
       			Node att = attrList.item(index);
       			if (previous.equals(att.getNodeName())) {
       				pos = index+1;
       				break;
               	}
           	}
       		// A previous name that matches no attribute aborts the patch.
       		if (pos == -1)
       			throw new AddOnManagerException("Patch failed. cannot find attribute named: [" + previous + "] for node denoted by ["+path+"]");

       		attrList.add(pos, (AttributeNode) newAttr);
       	}
   	}

    public String getPatchTypeId() {
        return XPathPatch.PATCH_TYPE_ID;
    }

    public byte[] getInternalRepresentation() {
        return Arrays.copyOf(this.data, this.data.length);
    }

	public InputStream getPatchStream() {
		return new ByteArrayInputStream(this.data);
	}

    /**
    * This methode will delete the node with the given path
    * @param doc : The document to patch
    * @param path : the xPath of the node to delete
    */
   private void deleteNode(org.w3c.dom.Document doc, String path) {

       // AttributeNode is tested first because an attribute is also a Node and would otherwise be
       // removed as a child.
       Object obj = UtilXml.getNodeFromXPath(doc, path);

       if (obj == null) {
           throw new AddOnManagerException("Patch failed. ["+path+"] is not a valid xpath");
       } else if (obj instanceof AttributeNode) {
           Node node = (Node)obj;
           // The attribute is removed by its name from the attribute map of the node that its
           // getParentNode() returns.
           node.getParentNode().getAttributes().removeNamedItem(node.getNodeName());
       } else if (obj instanceof Node) {
           Node node =(Node)obj;
           Node previousSibling = node.getPreviousSibling();
           // A text node just before the element is removed too when validXmlIndetationString
           // accepts its value, so deleting an element does not leave its indentation behind.
           if (previousSibling != null && previousSibling.getNodeType() == Node.TEXT_NODE && UtilXml.validXmlIndetationString(previousSibling.getNodeValue())) {
               previousSibling.getParentNode().removeChild(previousSibling);
           }
			node.getParentNode().removeChild(node);
       }

   }

}
