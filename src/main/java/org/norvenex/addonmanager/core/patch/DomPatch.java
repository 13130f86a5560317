/*
 * Applies an XML patch to an XML file. The patch root's direct children are "x:delete" and "x:add"
 * instructions, and each one edits the parsed tree of the target file. Elements are located by
 * path segments of the form name[id], where the id comes from DomPatchFactory.getId and this
 * instance's idMap. Once every instruction has run, the tree is written to a duplicate of the
 * file. PlainOldPatchFactory then builds line-based revert patches from that patched copy back to
 * the original, and the copy replaces the file. The raw patch bytes are kept as given and served
 * as a stream or as a copy.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.xml.dom.AttributeNode;
import org.norvenex.addonmanager.xml.dom.SpaceNode;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Specific Patch implementation for DOM (Document Object Model) file patch.
 * <p>
 * <b>Note:</b> This implementation can be applied only on file with xml structure. 
 *
 */
public class DomPatch extends AbstractPatch {

    public static final Log logger = LogFactory.getLog("addonmanager.patch");
    /**
     * Unique id type for the current patch.
     */
    public static final String PATCH_TYPE_ID = "dop";
    /** Patch data in byte array to be flushed in the output stream */
    private byte[] data;
    
    /**
     * Element-name-to-id-attribute map loaded by DomPatchFactory.loadMapId for each instance. It
     * is used for every id lookup: resolving paths in getNode, choosing children to delete, and
     * finding id elements in lastNonIdElement.
     */
    private Map<String, String> idMap;
    /**
     * @see org.norvenex.addonmanager.core.patch.Patch#isOptional()
     */
    public boolean isOptional() {
        return optional;
    }

    /**
     * Default Constructor for the specific implementation.
     * 
     * @param patchFactory : patch factory object
     * @param data : the current data type send in general to the factory which generated the patch
     * @param optional : if true, a missing target file is ignored when applying
     */
    public DomPatch(PatchFactory patchFactory, byte[] data, boolean optional) {
        super(patchFactory, optional);
        idMap = DomPatchFactory.loadMapId(); 
        this.data = data;
    }

    /**
     * @see org.norvenex.addonmanager.core.patch.Patch#apply(java.lang.String, java.io.File)
     */
    public List<Patch> apply(String path, File file) {       
        InputStream in = new ByteArrayInputStream(data);
        Document patch = null;
        Document fileToPatch = null;
        // An optional patch whose target is absent only prints an "[I]" line and returns an empty
        // revert list. Nothing is parsed or written.
        if (optional && !file.exists()) {
            // file do not exists for the previous version 
            // nothing to do
            System.out.println("[I] " + path);
            return new ArrayList<Patch> (); 
        }
        try {
            // The patch and the file are both read as UTF-8 by the project's XMLParser. A failure
            // parsing either one ends in the same AddOnManagerException, after the stack trace is
            // printed. The file reader is closed by the try-with-resources block.
            XMLParser p = new XMLParser(new InputStreamReader(in, Charset.forName("UTF-8")));
            patch = p.parse();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"))) {
                p = new XMLParser(reader);
                fileToPatch = p.parse();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new AddOnManagerException("Unable to load dom tree");
        }
        // Only direct children of the patch root are instructions, and they run in document order,
        // so each one sees the edits of those before it. Whitespace text and comments between
        // instructions match neither name and are skipped.
        NodeList instructions = patch.getDocumentElement().getChildNodes();
        int length = instructions.getLength();
        for (int i = 0; i < length; i++) {
            Node element = instructions.item(i);
            if ("x:delete".equals(element.getNodeName())) {
                String pathAttr = element.getAttributes().getNamedItem("path").getNodeValue();
                // A delete with a body removes children of the node at "path" that the body
                // describes. A delete without a body treats "path" itself as the element or
                // attribute to remove.
                if (element.hasChildNodes()) {
                    NodeList nodeList = element.getChildNodes();
                    Node target = getNode(fileToPatch, pathAttr);
                    Node nodeToDelete = clearNodeList(nodeList);
                    // The body element must first match a child of the target in name, attributes
                    // and children, or the whole instruction fails. The removal below then
                    // compares ids only, so every attributed child whose id equals the body's id
                    // is removed.
                    if (hasMatchingChild(target, nodeToDelete)) {
                        // remove node in fileToPatch (will remove all node(wich have attributes) child node equal to nodeToDelete)
                        NodeList targetChildren = target.getChildNodes();
                        int childCount = targetChildren.getLength();
                        for (int j = 0; j < childCount; j++) {
                            Node n = targetChildren.item(j);
                            if (n.hasAttributes()) {
                                // Children are compared by their id from DomPatchFactory.getId: the
                                // values of the attributes that idMap names for their element name.
                                String idToDelete = DomPatchFactory.getId(nodeToDelete, idMap);
                                String childId = DomPatchFactory.getId(n, idMap);
                                if(idToDelete.equals(childId)) {
                                    target.removeChild(targetChildren.item(j));
                                }
                            }                      
                        }
                    } else {
                        throw new PatchException("Patch failed : Node to delete didn't find");
                    }
                } else {
                    deleteNode(fileToPatch, pathAttr);
                }
            } else if ("x:add".equals(element.getNodeName())) {
                String pathAttr = element.getAttributes().getNamedItem("path").getNodeValue();
                // Without "previous", the instruction adds one attribute: "path" must end in
                // @name#position and "value" supplies its text. With "previous", all children of
                // the instruction, including text nodes, are inserted as nodes.
                if (element.getAttributes().getNamedItem("previous") == null) {
                    String value = element.getAttributes().getNamedItem("value").getNodeValue();            
                    addAttrNode(fileToPatch, pathAttr, value);                   
                } else {
                    String previous = element.getAttributes().getNamedItem("previous").getNodeValue();
                    NodeList nodeToAdd = element.getChildNodes();
                    addNode(fileToPatch, pathAttr, previous, nodeToAdd);
                }

            }
        }
        PrintWriter out = null;
        File tmpFileToPatch = null;
        List<Patch> revertPatchSet = null;
        try {
            // The order here is required: write the patched tree to the copy, close it, diff it
            // against the untouched file, and only then overwrite the file.
            tmpFileToPatch = duplicateFile(file);
            out = new PrintWriter(tmpFileToPatch, "UTF-8");
            out.print(fileToPatch.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new AddOnManagerException("Error when duplicate file with the filepath : '%s'", path, ex);
        }
        try {
            // Closing the PrintWriter flushes its buffer, so the diff below reads the complete
            // patched content.
            out.close();
            PlainOldPatchFactory popf = new PlainOldPatchFactory();
            // The patched copy is passed as the old file and the still-original file as the new
            // one, so the returned patches turn the patched content back into the original.
            // Running this after copyFile would diff two identical files.
            revertPatchSet = popf.generatePatches(optional, tmpFileToPatch, file, null);
            copyFile(tmpFileToPatch, file);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new AddOnManagerException("Unable to save the file : '%s'", path, ex);
        }
        System.out.println("[P] ".concat(path));
        return revertPatchSet;
    }

    /**
     * @see org.norvenex.addonmanager.core.patch.Patch#getPatchTypeId()
     */
    public String getPatchTypeId() {
        return PATCH_TYPE_ID;
    }

    /**
     * @see org.norvenex.addonmanager.core.patch.Patch#getInternalRepresentation()
     */
    public byte[] getInternalRepresentation() {
        // Arrays.copyOf hands out a new array, so callers cannot alter the bytes this patch
        // applies.
        return Arrays.copyOf(data, data.length);
    }

    /**
     * @see org.norvenex.addonmanager.core.patch.Patch#getPatchStream()
     */
    public InputStream getPatchStream() {
        // Each call returns a fresh stream positioned at the start of the same held array.
        return new ByteArrayInputStream(data);
    }

    private void deleteNode(Document doc, String path) {
        Node target = getNode(doc, path);
        Pattern p = Pattern.compile("(@.*)");
        Matcher m = p.matcher(path);
        String attributePath = null;
        if (m.find()) {
            attributePath = m.group();
        }
        if (attributePath != null) {
            target.getAttributes().removeNamedItem(attributePath.substring(1));
        } else {
            target.getParentNode().removeChild(target);
        }      
    }
    
    /**
     * Returns the one child that is neither text nor comment, or null when there is none; more
     * than one is refused.
     */
    private Node clearNodeList(NodeList nodes) {
        int length = nodes.getLength();
        int nbNode = 0;
        Node nodeCleared = null;
        for (int i = 0; i < length; i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.COMMENT_NODE && n.getNodeType() != Node.TEXT_NODE) {
                nodeCleared = n;
                nbNode++;
            }
        }
        // A body of whitespace around one element passes. Two sibling elements in one delete body
        // are refused.
        if (nbNode > 1) {
            throw new PatchException("Patch failed : Cannot delete more thant one node per instruction x:delete");
        }
        return nodeCleared;
    }
    
    /**
     * Looks for an element child of target with the same name as nodeToDelete, where both have
     * attributes and the same attribute count. Attributes must agree in name and value position by
     * position, in each map's own order. The first child that matches this way decides the result:
     * later siblings are not tried. If nodeToDelete has no children, it matches only a childless
     * target child. Otherwise the child counts must be equal, and each element child must in turn
     * match some child of the candidate.
     */
    private boolean hasMatchingChild(Node target, Node nodeToDelete) {
        boolean match = false;
        NodeList targetList = target.getChildNodes();
        int targetLength = targetList.getLength();
        for (int i = 0; i < targetLength; i++) {
            Node targetItem = targetList.item(i);
            if (targetItem.getNodeType() != Node.COMMENT_NODE && targetItem.getNodeType() != Node.TEXT_NODE) {
                if (targetItem.getNodeName().equals(nodeToDelete.getNodeName()) && nodeToDelete.hasAttributes() && targetItem.hasAttributes()) {
                    NamedNodeMap attrList = nodeToDelete.getAttributes();
                    int attrListLength = attrList.getLength();
                    NamedNodeMap targetAttrList = targetItem.getAttributes();
                    int targetAttrListLength = targetAttrList.getLength();
                    // Attribute lists of different lengths never match, even when all of
                    // nodeToDelete's attributes are present on the candidate.
                    if (attrListLength == targetAttrListLength) {
                        int attrMatch = 0;
                        for (int j = 0; j < targetAttrListLength; j++) {
                            Node attr = attrList.item(j);
                            Node targetAttr = targetAttrList.item(j);
                            if (attr.getNodeName().equals(targetAttr.getNodeName()) && attr.getNodeValue().equals(targetAttr.getNodeValue())) {
                                attrMatch++;
                            }
                        }
                        if (attrMatch == attrListLength) {
                            match = true;
                        }
                    }
                }
                if (match) {
                    // found node who match 
                    if (nodeToDelete.hasChildNodes()) {
                        if (targetItem.hasChildNodes()) {
                            boolean totalMatch = true;
                            NodeList children = nodeToDelete.getChildNodes();
                            int length = children.getLength();
                            int targetChildrenLength = targetItem.getChildNodes().getLength();
                            // These counts include text and comment nodes, so a difference in
                            // whitespace between the patch and the file makes the match fail.
                            if (length == targetChildrenLength) {
                                for (int j = 0; j < length; j++) {
                                    Node child = children.item(j);
                                    if (child.getNodeType() != Node.COMMENT_NODE && child.getNodeType() != Node.TEXT_NODE) {
                                        // The recursion looks for each element child anywhere
                                        // among the candidate's children, not at the same
                                        // position.
                                        totalMatch = totalMatch && hasMatchingChild(targetItem, child);
                                    }
                                }
                                return totalMatch;
                            } else {
                            // size of node children dont match
                                return false;
                            } 
                        } else {
                            return false;
                        }
                    } else {
                        // a match is found in attributes
                        if (targetItem.hasChildNodes()) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return match;
    }
     
    private void addAttrNode(Document doc, String path, String value) {
        Node target = getNode(doc, path);
        Pattern p = Pattern.compile("(@.*)");
        Matcher m = p.matcher(path);
        String attributePath = null;
        if (m.find()) {
            attributePath = m.group();
        }
        if (attributePath != null) {
            String[] attrPart = attributePath.substring(1).split("!");    
            String attrNameAndPosition = attrPart[0];
            String[] attrNameAndPositionSplited = attrNameAndPosition.split("#");
            String attrName = attrNameAndPositionSplited[0];
            String attrPos = attrNameAndPositionSplited[1];
            Attr newAttr = doc.createAttribute(attrName);
            newAttr.setValue(value);
            if (attrPart.length > 1) {
                String spaceCode = attrPart[1];
                if (spaceCode != null) {
                    AttributeNode attr = (AttributeNode) newAttr;
                    attr.setSpaceNode(createSpaceNode(spaceCode));
                }
            }
            Element current = (Element) target;
            // Only the project's NamedNodeMap supports insertion at an index. For any other map
            // the attribute goes through setNamedItem and the position is not used.
            if (current.getAttributes() instanceof org.norvenex.addonmanager.xml.dom.NamedNodeMap) {
                org.norvenex.addonmanager.xml.dom.NamedNodeMap attrList = (org.norvenex.addonmanager.xml.dom.NamedNodeMap) current.getAttributes();
                attrList.add(Integer.valueOf(attrPos),(AttributeNode)newAttr);
            } else {
                current.getAttributes().setNamedItem(newAttr);
            }
        }      
    }
    
    /**
     * Moves forward from nextNode past text and comment nodes to the first other node, or returns
     * null at the end of the sibling list. A comment starting "#Bam#" stops the walk and is itself
     * returned. A comment starting "#Eam#" returns its next sibling without skipping further.
     */
    private Node skipAfterComment (Node nextNode) {
        if (nextNode == null) {
            return null;
        }
        if (nextNode.getNodeType() == Node.TEXT_NODE) {
            return skipAfterComment(nextNode.getNextSibling());
        }
        if (nextNode.getNodeType() == Node.COMMENT_NODE) {
            String value = nextNode.getNodeValue();
            if (value.startsWith("#Bam#")) {
                // return a node wich will be use to dont increment the current next sibling.
                return nextNode;
            }
            if (value.startsWith("#Eam#")) {
                return nextNode.getNextSibling();
            }
            return skipAfterComment(nextNode.getNextSibling());
        }
        return nextNode;
    }
 
    /**
     * Inserts the nodes into the element at path, just after the element named by previous.
     * previous "//" means append at the end. When previous resolves to a node equal to target, the
     * new nodes go after the last non-id element leading its children, before the id elements.
     * Because insertBefore with a null reference appends, a null nextNode at any stage places the
     * nodes last.
     */
    private void addNode(Document doc, String path, String previous, NodeList nodeToAdd) {
        Node target = getNode(doc, path);
        Node previousNode;
        Node nextNode = null;
        if (previous.equals("//")) {
            // nextNode stays null: the nodes are appended at the end of target
        } else {
            previousNode = getNode(doc, previous);
            // isEqualNode compares structure and content, not identity, so a different but
            // identical node also takes this branch.
            if (target.isEqualNode(previousNode)) {
                // insert after the last non-id element preceding the first id element
                nextNode = lastNonIdElement(previousNode.getFirstChild()).getNextSibling();
            } else {
                nextNode = previousNode.getNextSibling();
            }
            nextNode = skipAfterComment(nextNode);
            if (nextNode != null) {
                // Stepping back to the sibling before the found element, normally its leading
                // whitespace, inserts the new nodes before that whitespace rather than between it
                // and the element.
                if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                    // insert before the sibling preceding the element
                    nextNode = nextNode.getPreviousSibling();
                }
            }
        }
        int length = nodeToAdd.getLength();
        for (int i = 0; i < length; i++) {
            Node item = nodeToAdd.item(i);
            // Each child is deep-imported into the target document. Inserting all of them before
            // the same reference node keeps their original order.
            Node importNode = doc.importNode(item, true);
            target.insertBefore(importNode, nextNode);
        }    
    }
    /**
     * Parse the xml document according the x-path argument and retrieve the last node
     * wich can match the xpath pattern
     * 
     * @param doc document to parse
     * @param path possible x-path value
     * @return the last matching node according the x-path input
     */
    private Node getNode(Document doc, String path) {
        // Splits path into segments matching name[id] and descends one segment at a time, starting
        // among the children of the document element. Within each level, the first element whose
        // name and computed id both match is taken. For "config[main]/entry[timeout]@value", the
        // result is the entry with id "timeout" inside the config with id "main". A path with no
        // segments yields the document element.
        Node target = doc.getDocumentElement();
        // Only letters and hyphens directly before "[" are captured as the element name. Anything
        // after the last "]", such as an @ suffix, is not part of any segment.
        Pattern p = Pattern.compile("[a-zA-Z\\-]*\\[[^\\[\\]]*\\]"); 
        Matcher m = p.matcher(path);
        List<String> elementList = new ArrayList<String>();
        while (m.find()) {
            elementList.add(m.group());
        }
        int size = elementList.size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                String element = elementList.get(i);
                NodeList list = target.getChildNodes();
                String[] elementPart = element.split("\\["); 
                String elementName = elementPart[0];
                String elementId = elementPart[1].split("\\]")[0];
                
                int length = list.getLength();
                for (int j = 0; j < length; j++) {
                    Node current = list.item(j);
                    if (current.getNodeType() == Node.ELEMENT_NODE) {
                        if (current.getNodeName().equals(elementName) && elementId.equals(DomPatchFactory.getId(current, idMap))) {
                            target = current;
                            break;
                        }      
                    }
                    // Reaching the last child without a match throws. A match on the last child
                    // breaks out first. An element with no children skips the loop and leaves
                    // target unchanged.
                    if (j == (length - 1)) {
                        throw new PatchException("DOP patch failed: node " + path + " not found");
                    }    
                }
            }
        }
        return target;
        
    }
    /**
     * Gets the last non-id element found before the first id element, starting at the given node.
     * 
     * @param node node in input
     * @return the last non-id element before the first id element, or the input node if there is none
     */
    private Node lastNonIdElement(Node node) {
        Node lastNonId = node;
        Node currentNode = node;
        // Stops at the first id element or at the end of the siblings. Along the way it remembers
        // the latest non-id element seen after the starting node.
        while (!(currentNode.getNodeType() == Node.ELEMENT_NODE && DomPatchFactory.isId(currentNode, idMap))) {
            currentNode = currentNode.getNextSibling();
            if (currentNode == null) {
                break;
            }
            if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && !DomPatchFactory.isId(currentNode, idMap)) {
               lastNonId = currentNode;
            }
        }
        return lastNonId;
    }
    /**
     * Creates the SpaceNode corresponding to the given value
     *
     * @param spaceCode pairs of a count digit and a space type
     * @return The SpaceNode created
     */
    private SpaceNode createSpaceNode(String spaceCode) {	    
        String space = "";
	// The code is read in pairs of bytes: a single count digit, then a type byte. A type byte of
	// 82 adds that many newlines, and any other value adds spaces. For "2a1b" the result is three
	// spaces. An odd length makes the type lookup run past the end, and a non-digit count throws
	// NumberFormatException.
	byte[] bytes = spaceCode.getBytes();
        int length = spaceCode.length();
        for (int i = 0; i < length; i = i + 2) {
            String nbString = new String(new byte[]{bytes[i]});
            int nb = Integer.valueOf(nbString);
            byte spaceType = bytes[i + 1];
            for (int j = 0; j < nb; j++) {
                if (spaceType == 82) {
                    //if spaceType = 82 -> we must write '\n' character
                    space = space.concat("\n");   
                } else {
                    //corresponding to the same default space input
                    space = space.concat(" ");  
                }
            }   
        }
        return new SpaceNode(space);
    }
}
