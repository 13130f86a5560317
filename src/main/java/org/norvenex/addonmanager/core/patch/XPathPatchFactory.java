/*
 * Compares two XML files and writes their differences as an XPath patch document made of
 * x:add-element, x:delete-element, x:update-attribute, x:add-attribute and x:delete-attribute
 * operations, and reads such patches back from a stream. generatePatches parses both files, then
 * diffNodeList walks the root's children, recursing into matched elements and handing attribute
 * comparison to diffAttrList. Added nodes that follow one another under the same parent are merged
 * into a single add operation through addedtoLastOp, getLastAddop and insertBefore, with start and
 * end marker comments placed around them. The lastAddedXpth and patch fields carry state across
 * these calls and across calls on the same instance. Reverts and files that fail to parse fall
 * back to PlainOldPatchFactory.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.norvenex.addonmanager.core.util.io.ToByteArrayStreamConsumer;
import org.norvenex.addonmanager.xml.dom.ElementNode;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A patch factory for patches defined as {@link XPathPatch}
 */
public class XPathPatchFactory implements PatchFactory 
{
    public static final Log logger = LogFactory.getLog("addonmanager.patch");
   /**
    * XPath of the node most recently placed into an add operation; addedtoLastOp compares it with
    * the path of the node processed just before the current one to decide whether to merge.
    */
   public  String lastAddedXpth=null;
    /**
     * Last formatted patch text; it stays set between calls, so a failed formatting step reuses
     * the previous call's text.
     */
    private String patch="";
	@Override
	public Set<String> getSupportedPatchTypeId() {
		// A new set is built on each call, so callers may change it without touching this factory.
		Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();
		supportedPatchTypeIds.add(XPathPatch.PATCH_TYPE_ID);
		return supportedPatchTypeIds;
	}

	@Override
	public boolean isFileTypeSupported(File file) {

		// Support requires both tests below: the first line starts with "<?xml" followed by at
		// least one character, and the whole file parses.
		if (file == null)
			return false;

		// If the first line is an XML declaration
        Scanner fileScanner = null;
        try
        {
            fileScanner = new Scanner(file);
        }

        catch (FileNotFoundException e)
        {
            // a missing file is rejected by the well-formedness check below
        }

        boolean supported = false;
        if (fileScanner!=null)
        {
            if (fileScanner.hasNextLine())
            {
                String line = fileScanner.nextLine();
                // The pattern needs at least one character after "xml", so a line such as <?xml
                // version="1.0"?> matches, while a bare "<?xml", an empty file or a file opening
                // directly with its root element leaves supported false.
                if (line.matches("^<\\?xml(.+)$"))
                {
                    supported = true;
                }
            }

            fileScanner.close();
        }
        // If xml is well-formed
        try (FileReader reader = new FileReader(file))
        {
            XMLParser parser = new XMLParser(reader);
            Document doc = parser.parse();
            // If parse returns null, this call throws and the catch below returns false.
            doc.getDocumentElement();

        }
        catch (Exception e)
        {
            return false;
        }
        return supported;
	}

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile,
			File newFile, AddOnManager adm) {
		// Delegates to the four-argument boolean overload with isRevert set to false.
		return generatePatches(optional, oldFile, newFile, false, adm);
	}

	@Override
	public List<Patch> generatePatches(boolean optional,
			File oldFile, File newFile, String nb, AddOnManager adm) {
		// The nb argument is passed on here but is dropped again by the next overload, so it has
		// no effect on the generated patches.
		return generatePatches(optional, oldFile, newFile, nb, false, adm);
	}

	@Override
	public List<Patch> generatePatches(boolean optional,
			File oldFile, File newFile,String nb, boolean isRevert, AddOnManager adm) {

		// Forwards only optional, the two files, isRevert and adm.
		return generatePatches(optional, oldFile, newFile, isRevert, adm);
	}

	@Override
	public List<Patch> generatePatches(boolean optional, File oldFile,
			File newFile, boolean isRevert, AddOnManager adm) {

		// Stays empty when the diff finds no element-level changes, so callers get an empty list
		// rather than an empty patch.
		List<Patch> patches = new ArrayList<Patch>();

		PlainOldPatchFactory popf = new PlainOldPatchFactory();

		if (isRevert == true) {
			// Reverts are generated as plain-old patches
			return popf.generatePatches(optional, oldFile, newFile, adm);
		}

		Document oldDoc;
		Document newDoc;
                
                // Read the files 
                try (FileReader oldReader = new FileReader(oldFile); FileReader newReader = new FileReader(newFile))
                {
                    XMLParser parser = new XMLParser(oldReader);
                    oldDoc = parser.parse();
                    parser = new XMLParser(newReader);
                    newDoc = parser.parse();
                }
                
                // If loading of a file fails, use the Plain Old Patch Factory
                catch (Exception e)
                {
                    return popf.generatePatches(optional, oldFile, newFile, adm);
                }
                
		Document xppPatch = UtilXml.createPatchDocument();
		// Only the root's children are diffed; the root elements themselves are not compared, so a
		// change to the root's own attributes yields no operation.
		NodeList oldNodeList = oldDoc.getDocumentElement().getChildNodes();
		NodeList newNodeList = newDoc.getDocumentElement().getChildNodes();

                // Calculate the difference according to the given Xpath
		diffNodeList(oldNodeList, newNodeList,UtilXml.getXPath(oldDoc.getDocumentElement()),
                newDoc.getDocumentElement().getNodeName(), adm, xppPatch);
                
                // Trailing line separator to beautify the generated patch file
                xppPatch.getDocumentElement().appendChild(xppPatch.createTextNode(System.getProperty("line.separator")));
		// Whitespace text nodes are always appended, so emptiness is judged on element children
		// only.
		if(isEmptyPatch(xppPatch.getDocumentElement()))
                    return patches;
                try{
                    patch = formatPatch(xppPatch);
                }catch(Exception e){
                    // the previously formatted patch is kept
                }
              // The text is encoded with the platform default charset.
              patches.add(new XPathPatch(this,patch.getBytes(), optional));
		return patches;
	}
        
               /**
                * Element children of the patch root that have no contents lose their end element,
                * so they are written as empty elements; the cast requires the patch document's
                * elements to be ElementNode instances, and any exception here is caught by
                * generatePatches.
                */
               public String formatPatch(Document xppDoc)
        {
            
                NodeList childs = xppDoc.getDocumentElement().getChildNodes();
                // element childs without contents are written as empty elements
                
                for( int i=0;i<childs.getLength();i++){
                    Node child =childs.item(i);
                    if(child.getNodeType() == Node.ELEMENT_NODE){
                        ElementNode en = (ElementNode)child;
                    if (en.getContents().isEmpty())
                        en.setEndElementNode(null);
                    }
}
            // Serialization relies on the document's toString.
            return xppDoc.toString();
        }
        /**
         * Returns true when the element has no element children, so a patch holding only
         * whitespace text counts as empty.
         */
        public boolean isEmptyPatch(Element patch)
        {
            NodeList childs =  patch.getChildNodes();
            if(childs.getLength()>0)
            {
                for( int i=0;i<childs.getLength();i++)
                {
                    Node item =  childs.item(i);
                    if(item.getNodeType() == Node.ELEMENT_NODE)
                    {
                        return false;
                    }   
                }
                
            }
            return true;
        }

	private void diffNodeList(NodeList oldNodeList,
			NodeList newNodeList, String originalPath,
			String rootName, AddOnManager adm, Document xppPatch) {
		// Records one single-entry map (node name to id) per new element or comment; the deletion
		// pass uses it, relying on map equality so that {a=1} built later equals {a=1} recorded
		// here.
		List<Map<String, String>> newElementList = new ArrayList<Map<String, String>>();
		int nbNewNodes = newNodeList.getLength();
		int nbOldNodes = oldNodeList.getLength();

		String idOld;
		String idNew;
		// path becomes the XPath of the current new node, and previousPath the XPath of the node
		// handled just before it, or originalPath for the first one.
		String path=originalPath;
                String previousPath= originalPath;
                
		for (int i = 0; i < nbNewNodes; i++) {
			Node newNode = newNodeList.item(i);
			// Text nodes are skipped, so whitespace changes alone never produce operations.
			if (newNode.getNodeType() == Node.ELEMENT_NODE||newNode.getNodeType() == Node.COMMENT_NODE) {
				idNew = UtilXml.getNodeIdValuesForXpath(newNode,
						rootName);
				if(idNew== null){
                                    // Without an id from UtilXml, the node's index is used as its
                                    // id, so elements without an id are matched by position.
                                    idNew =  UtilXml.indexOfNode(newNode)+"";
				}
				Map<String, String> elementMap = new HashMap<String, String>();
				elementMap.put(newNode.getNodeName(), idNew);
				newElementList.add(elementMap);

                                previousPath=path;
                                // This path also serves as the parent path when recursing into a
                                // matched element's children.
                                path = UtilXml.getXPath(newNode,rootName);
				Boolean exist = false;

				for (int j = 0; j < nbOldNodes; j++) {
					Node oldNode = oldNodeList.item(j);
					if (oldNode.getNodeType() == Node.ELEMENT_NODE||oldNode.getNodeType() == Node.COMMENT_NODE) {
                                        idOld = UtilXml.getNodeIdValuesForXpath(oldNode, rootName);
                                    if(idOld==null){
                                    idOld = UtilXml.indexOfNode(oldNode)+"";
                                    
                                    }
                                        if ((idOld != null)||"entity-engine-xml".equals(rootName))
                                        {
                                            // Comments are matched only by full equality, never by
                                            // name and id, so an edited comment counts as added.
                                            if((oldNode.getNodeType()==Node.COMMENT_NODE)||(newNode.getNodeType()==Node.COMMENT_NODE)){
                                                if(oldNode.isEqualNode(newNode)){
                                                    
                                                    exist = true;
                                                    break;
                                                }else
                                                  continue;  
                                            }
                                        // Elements match when both name and id agree; a matching
                                        // pair that is not fully equal gets its attributes diffed
                                        // and its children diffed recursively, while an equal pair
                                        // produces nothing.
                                        if (oldNode.getNodeName().equals(newNode.getNodeName())&& idOld.equals(idNew)) 
                                        {
                                            
						if (!oldNode.isEqualNode(newNode))
                                                {
							NamedNodeMap oldAttrList = oldNode.getAttributes();
							NamedNodeMap newAttrList = newNode.getAttributes();
							diffAttrList(oldAttrList, newAttrList, path,
									newNode.getNodeName(), xppPatch);

							diffNodeList(oldNode.getChildNodes(),
									newNode.getChildNodes(), path, rootName, adm,
									xppPatch);
						}
						exist = true;
						break;
							}
                                        }
					}
				}

				// No old counterpart was found, so the node is added either by merging into the
				// previous add operation or in a new one.
				if (exist == false) {
                                    
                   // we have to indent the Comment tag as same as the added Tag
                    //to beautify the generated patch file. 
                    String shift = UtilXml.getLeftShift(newNode); 
                    Element lastAddOp = getLastAddop(xppPatch);
                                    
                    // Merging happens when the previous sibling was itself just added under the
                    // same parent path, e.g. new children a2 then a3 both missing from the old
                    // file end up in one x:add-element.
                    if (addedtoLastOp(lastAddOp,originalPath,previousPath,newNode,shift,rootName))
                            continue;
                                    
                    Element addNode = xppPatch.createElement("x:add-element");
                    xppPatch.getDocumentElement().appendChild(
                    xppPatch.createTextNode(System.getProperty("line.separator")+"    "));
                    xppPatch.getDocumentElement().appendChild(addNode);
                    addNode.setAttribute("path"
                                            , originalPath);
                
                    // When previousPath begins with originalPath, only the remainder is stored,
                    // e.g. prefix P and previousPath P + "a[1]/" give "a[1]/"; otherwise the full
                    // path is kept.
                    if(previousPath.startsWith(originalPath))
                    addNode.setAttribute("previous"
                                            , previousPath.substring(originalPath.length()));
                    else
                    addNode.setAttribute("previous"
                                            , previousPath);

                    // The marker comments are labelled with the artifact id of the registry's last
                    // add-on.
                    String addonName = adm.getRegistry().getLastAddOn().getArtifactId();
                    //check If this is a single added node or in addon modifications
                    if(!findAddonnModificationTag(newNode))
                    addOpStartComment(xppPatch,addNode,shift,addonName);
                    else
                    addNode.appendChild(xppPatch.createTextNode(
                            System.getProperty("line.separator")+shift));
                    
                    // Must be recorded before the next sibling is processed so addedtoLastOp can
                    // recognise a run of consecutive additions.
                    lastAddedXpth=UtilXml.getXPath(newNode, rootName);   
                                    
                    addNode.appendChild(UtilXml.importNode(xppPatch, newNode));
		
                    // Only writes the end marker when addOpStartComment flagged this operation.
                    addOpEndComment(xppPatch,addNode,shift,addonName);
				}

			}
		}

		// Only old elements are checked here, so a removed comment never yields a delete
		// operation.
		for (int i = 0; i < nbOldNodes; i++) {
			Node oldNode = oldNodeList.item(i);
			if (oldNode.getNodeType() == Node.ELEMENT_NODE) {
				idOld = UtilXml.getNodeIdValuesForXpath(oldNode, rootName);
				if(idOld==null)
                                    idOld= UtilXml.indexOfNode(oldNode)+"";

				 Map<String, String> elementMap = new HashMap<String, String>();
				elementMap.put(oldNode.getNodeName(), idOld);
				// Missing from the new list means no new element had the same name and id, e.g.
				// old item[3] with no new item[3] is deleted.
				if (newElementList.contains(elementMap) == false) {
					path  = originalPath + oldNode.getNodeName() + "[" + idOld
							+ "]" + "/";
					Element deleteNode = xppPatch
							.createElement("x:delete-element");
					xppPatch.getDocumentElement().appendChild(
							xppPatch.createTextNode(System
									.getProperty("line.separator")+"    "));
					xppPatch.getDocumentElement().appendChild(deleteNode);
                                    // The delete path is the old node's own XPath.
                                    deleteNode.setAttribute("path",UtilXml.getXPath(oldNode,rootName));

				}
			}
		}

	}

	/**
	 * Attributes are matched by name only; a value change gives x:update-attribute, a new name
	 * x:add-attribute, and a vanished name x:delete-attribute.
	 */
	private void diffAttrList(NamedNodeMap oldList, NamedNodeMap newList,
			String path, String elementName, Document xppPatch) {
		int nbNewAttr = newList.getLength();
		int nbOldAttr = oldList.getLength();
		List <String> newAttrList = new ArrayList<String>();

		for (int i = 0; i < nbNewAttr; i++) {
			Node newAttr = newList.item(i);
			Boolean exist = false;
			String nameNewAttr = newAttr.getNodeName();
			String valueNewAttr = newAttr.getNodeValue();
			// Names collected here drive the deletion pass below.
			newAttrList.add(nameNewAttr);
			for (int j = 0; j < nbOldAttr; j++) {
				Node oldAttr =oldList.item(j);
				String nameOldAttr = oldAttr.getNodeName();
				String valueOldAttr = oldAttr.getNodeValue();

				if (nameOldAttr.equals(nameNewAttr)) {
					if (!valueOldAttr.equals(valueNewAttr)) {
						Element updateNode = xppPatch
								.createElement("x:update-attribute");
						xppPatch.getDocumentElement()
								.appendChild(
										xppPatch.createTextNode(System
												.getProperty("line.separator")+"    "));
						xppPatch.getDocumentElement().appendChild(updateNode);
                                           // The update targets the old attribute's XPath while
                                           // carrying the new value.
                                           updateNode.setAttribute("path", UtilXml.getXPath(oldAttr));
						updateNode.setAttribute("value", valueNewAttr);
						xppPatch.getDocumentElement().appendChild(
								xppPatch.createTextNode(System
										.getProperty("line.separator")));

					}

					exist = true;
					break;
				}
			}
			if (exist == false) {
				Element addNode = xppPatch
						.createElement("x:add-attribute");
				xppPatch.getDocumentElement().appendChild(
						xppPatch.createTextNode(System
								.getProperty("line.separator") + "    "));
				xppPatch.getDocumentElement().appendChild(addNode);
                                 // The add targets the XPath of the element owning the new
                                 // attribute.
                                 addNode.setAttribute("path",UtilXml.getXPath(newAttr.getParentNode()));
				addNode.setAttribute("name",
						newAttr.getNodeName());
				addNode.setAttribute("value", valueNewAttr);
                                Node previousSibling= newAttr.getPreviousSibling();
                                 // previous is the name of whatever getPreviousSibling returns, or
                                 // "/" when it returns null.
                                 if(previousSibling!=null)
                                addNode.setAttribute("previous",
						previousSibling.getNodeName());
                                else
                                addNode.setAttribute("previous","/");    
				xppPatch.getDocumentElement().appendChild(
						xppPatch.createTextNode(System
								.getProperty("line.separator")));
			}
		}

		for (int i = 0; i < nbOldAttr; i++) {
			Node oldAttr = oldList.item(i);
			String nameOldAttr = oldAttr.getNodeName();
			if (newAttrList.contains(nameOldAttr) == false) {
				Element deleteNode = xppPatch
						.createElement("x:delete-attribute");
				xppPatch.getDocumentElement().appendChild(xppPatch.createTextNode(System.getProperty("line.separator")+"    "));
				xppPatch.getDocumentElement().appendChild(deleteNode);
                                // Built from the path passed in plus "/@" and the name, e.g. P and
                                // name "type" give P + "/@type".
                                deleteNode.setAttribute("path",path+"/@"+nameOldAttr);

				xppPatch.getDocumentElement().appendChild(xppPatch.createTextNode(System.getProperty("line.separator")));
			}
		}
	}
        
          /**
           * getElementsByTagName lists matches in document order, so the last item is the add
           * operation appended most recently; returns null when there is none.
           */
          public Element getLastAddop(Document xppPatch)
        {
            if(xppPatch==null)
                return null;
            NodeList list = xppPatch.getDocumentElement().getElementsByTagName("x:add-element");
            if(list.getLength()>0)
            {
                return (Element) list.item(list.getLength()-1);
                }
            return null;
        }
          
        public void addOpStartComment(Document xppPatch,Node opNode,String shift,String addonName)
        {
            // The "BAM"/"N" user data flags that a start marker was written, which addOpEndComment
            // checks before writing the end marker.
            opNode.setUserData("BAM", "N",null);
                    //add indentation and start comment
                    opNode.appendChild(xppPatch.createTextNode(System.getProperty("line.separator")+shift
                            +"<!--#Bam# "+addonName+" -->"+System.getProperty("line.separator")+shift));
            
        }   
        public void addOpEndComment(Document xppPatch, Node opNode,String shift,String addonName)
        {
            // Operations created without a start marker get no end marker either, keeping the pair
            // balanced.
            if(("N").equals(opNode.getUserData("BAM"))){
                
                    //add indentation and end comment
                    opNode.appendChild(xppPatch.createTextNode(System.getProperty("line.separator")+shift
                            +"<!--#Eam# "+addonName+" -->"));
                    //newline
                    xppPatch.getDocumentElement().appendChild(xppPatch.createTextNode(System.getProperty("line.separator")));
            }
        }

	@Override
	public Patch parsePatch(boolean		optional,
							String      patchTypeId,
							InputStream patchData)
	{
		
		// run is called directly, so the whole stream is read into memory before the patch is
		// built.
		ToByteArrayStreamConsumer consumer = new ToByteArrayStreamConsumer(patchData);
		consumer.run();

		if (consumer.getException() != null)
		{
			// A read failure is rethrown wrapped with its cause rather than yielding a partial
			// patch.
			throw new PatchException("An unexpected exception occured during reading patch data", consumer.getException());
		}
		
		return new XPathPatch(this, consumer.getByteArray(), optional);
	}


    /**
     * Appends newNode to the last add operation and returns true only when the previous sibling's
     * XPath equals lastAddedXpth and that operation's path equals originalPath; otherwise returns
     * false and the caller creates a new operation.
     */
    public boolean addedtoLastOp(Element lastAddOp, String originalPath, String previousPath, Node newNode,String shift,String rootName){
        //Search for last add operation
        //allow combining the added elements that is included in the same upper path
        if(lastAddedXpth!=null&&
                lastAddedXpth.equals(previousPath)){
            if((lastAddOp!=null)&&(lastAddOp.getAttribute("path")!=null)){
                //Check if combining the new addition with same last add operation
                String lastPath = lastAddOp.getAttribute("path");
                if(lastPath.equals(originalPath)){
                    // this means the last 2 added element included in the same <add-element> ***** (Important Note)
                    // we need to track lastAddedXpth to allow several added elements etc <a2></a2>  <a3></a3>
                    lastAddedXpth=UtilXml.getXPath(newNode, rootName);   
                        //if there is BAM ,allow him to commit with other Add
                        // in this case we have to insert before the Eam comment
                        //this Last slib will always be Eam if the BAM exists 
                        NodeList addChilds= lastAddOp.getChildNodes();
                        Node lastChild = addChilds.item(addChilds.getLength()-1);
                        // The end marker is written by addOpEndComment as a text node whose value
                        // holds the comment markup, which is why text nodes are tested too.
                        if((lastChild.getNodeType()==Node.COMMENT_NODE||lastChild.getNodeType()==Node.TEXT_NODE)&&lastChild.getNodeValue().contains("#Eam#")){
                            // The reference passed is the next sibling of the last child, which is
                            // null, so insertBefore places the node just before that last child,
                            // the end marker.
                            insertBefore(lastAddOp.getOwnerDocument() ,lastAddOp ,UtilXml.importNode(lastAddOp.getOwnerDocument(), newNode) ,(lastChild.getNextSibling()) ,shift );
                        }
                        else{
                            lastAddOp.appendChild(lastAddOp.getOwnerDocument().createTextNode(
                                    System.getProperty("line.separator")+shift));
                            lastAddOp.appendChild(UtilXml.importNode(lastAddOp.getOwnerDocument(), newNode));
                        }
                   return true;
                    }
                }
           }
        return false;
    }

    /**
     * Rebuilds op's child list with a line-break text node and newNode inserted. The first loop
     * stops one short of the last child or at ref, so with ref null and children [t, c, end] it
     * collects t and c, newPos is 2, and the result is t, c, text, newNode, end.
     */
    public void insertBefore(Document xppPatch, Node op ,Node newNode ,Node ref ,String shift ){
 NodeList oldChilds=  op.getChildNodes();
 List <Node> newList=new ArrayList<Node>();
 int newPos=0;
 for(int i=0;i< oldChilds.getLength()-1;i++){
     Node child = oldChilds.item(i);
     if(child.isSameNode(ref))
         break;
     newList.add(child);
 }
   newPos=newList.size();  
   for(int i=newPos;i< oldChilds.getLength();i++){
     Node child = oldChilds.item(i);
     newList.add(child);
 }
 // Every existing child is detached first so that re-appending them in the new order does not
 // leave duplicates.
 for(int i=0;i<newList.size();i++){ 
     op.removeChild(newList.get(i));
 }

    newList.add(newPos,xppPatch.createTextNode(System.getProperty("line.separator")+shift));
    newList.add(newPos+1,newNode);
    for( Node n : newList)
        op.appendChild(n);
    }
        
    /*
     * A recursive method to check if the addition is single added to the xml file
     * or subset addition under an addon comments
     */
     private boolean findAddonnModificationTag(Node previous){
       // Called with the added node itself; an element returns false at once, while a comment or
       // text node continues through its following siblings until a marker comment is found or a
       // non-comment, non-text node ends the search.
       if(previous==null)
           return false;
  
       if(previous.getNodeType()==Node.COMMENT_NODE){
           boolean find =false;
           String value= previous.getNodeValue();
          // Markers are recognised by prefix, so a comment reading "#Eam# name" counts.
          if(value.startsWith("#Bam#")||value.startsWith("#Eam#"))
                       find=true;
           return  find ||findAddonnModificationTag(previous.getNextSibling());}
        else if(previous.getNodeType()==Node.TEXT_NODE)
               return 	findAddonnModificationTag(previous.getNextSibling());
            else
                return false;
                
    }
}
