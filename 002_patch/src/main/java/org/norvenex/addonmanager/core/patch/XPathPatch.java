package org.norvenex.addonmanager.core.patch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.InternalNamespaceContext;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Patch whose data is an XML document of add elements. Each add inserts its child nodes at the
 * node its path attribute selects in the target XML file.
 */
public class XPathPatch extends AbstractPatch {

	public static final Log logger = LogFactory.getLog("addonmanager.patch");

	public static final String PATCH_TYPE_ID = "xpp";

	public static final String INSERT_AFTER = "after";
	public static final String INSERT_BEFORE = "before";
	public static final String INSERT_FIRST = "first";
	public static final String INSERT_LAST = "last";

	/**
	 * Positions accepted from the position attribute. Any other value, or a missing one, falls
	 * back to last.
	 */
	private static List<String> supported_positions = new ArrayList<String>();

	private byte[] data;

	static {
		supported_positions.add(INSERT_AFTER);
		supported_positions.add(INSERT_BEFORE);
		supported_positions.add(INSERT_FIRST);
		supported_positions.add(INSERT_LAST);
	}

	public XPathPatch(PatchFactory patchFactory, byte[] data) {
		super(patchFactory);
		this.data = data;
	}

	@Override
	public List<Patch> apply(String filepath, File file) {
		//get patch DOM
		InputStream in = new ByteArrayInputStream(data);
		Document patchDoc = null;
		Document docToPatch = null;
		try {
			patchDoc = UtilXml.readXmlDocument(true, in, false, null);
			docToPatch = UtilXml.readXmlDocument(new FileInputStream(file), false, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Unable to load dom tree");
		}
		//get xml elements
		Element root = patchDoc.getDocumentElement();
		NodeList childs = root.getChildNodes();
		// Only element children of the root are processed, so text and comments between add
		// elements are skipped. Any element other than add aborts the whole patch before anything
		// is written.
		for (int index = 0; index < childs.getLength(); index++) {
			Node element = childs.item(index);
			if (element.getNodeType() == Node.ELEMENT_NODE) {
				if (! "add".equals(element.getNodeName())) {
					throw new java.lang.UnsupportedOperationException(element.getNodeName()+ "is not yet supported");
				}
				Node pathNode = element.getAttributes().getNamedItem("path");
				String pathAttr = pathNode == null ? null : pathNode.getNodeValue();
				if (pathAttr == null) {
					throw new java.lang.UnsupportedOperationException(element.getNodeName()+ "is not yet supported without a path attribute");
				}
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				Node target = null;
				try {
					// Prefixes in the path are resolved against the namespaces of the document
					// being patched.
					xpath.setNamespaceContext(new InternalNamespaceContext(docToPatch));
					// With XPathConstants.NODE only the first matching node in document order is
					// used, even if the path selects several.
					target = (Node) xpath.evaluate(pathAttr, docToPatch, XPathConstants.NODE);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new AddOnManagerException("xPath value [" + pathAttr + "] is not valid for document " + filepath);
				}
				// A path matching nothing stops the patch. The file on disk is unchanged at that
				// point, since writing starts only after every add is processed.
				if (target == null) {
					logger.warn("xPath value [" + pathAttr + "] is not valid for document " + filepath);
					throw new AddOnManagerException("xPath value [" + pathAttr + "] is not valid for document " + filepath);
				}
				String position = null;
				if (element.getAttributes().getNamedItem("position") != null && element.getAttributes().getNamedItem("position").getNodeValue() != null) {
					position = element.getAttributes().getNamedItem("position").getNodeValue();
				} else {
					logger.warn("position was not recognized. using last");
					position = INSERT_LAST;
				}
				if (! supported_positions.contains(position)) {
					logger.warn("position was not recognized. using last");
					position = INSERT_LAST;
				}

				//apply patch
				try {
					addNode(docToPatch, target, position, element.getChildNodes());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		//save DOM
		File tmpFileToPatch = null;
		PrintWriter out = null;
		List<Patch> revertPatchSet = null;
		try {
			// All adds are done in memory first. The result is written to a duplicate, and the
			// real file changes only through the copy below.
			tmpFileToPatch = duplicateFile(file);
			out = new PrintWriter(tmpFileToPatch, "UTF-8");
			String content = UtilXml.writeXmlDocument(docToPatch);
			// Only a serialized XInclude declaration written exactly this way also gets an
			// explicit xml namespace declaration beside it.
			out.print(content.replace("xmlns:xi=\"http://www.w3.org/2001/XInclude\"", "xmlns:xi=\"http://www.w3.org/2001/XInclude\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\""));
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Error when duplicate file with the filepath : '%s'", filepath, ex);
		}
		try {
			out.close();
			//generate the patchs for a backup
			PlainOldPatchFactory popf = new PlainOldPatchFactory();
			// A diff from the patched duplicate to the original, taken before the original is
			// overwritten, is returned as the patch that undoes this one.
			revertPatchSet = popf.generatePatches(tmpFileToPatch, file, null);
			copyFile(tmpFileToPatch, file);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AddOnManagerException("Unable to save the file : '%s'", filepath, ex);
		}
		System.out.println("[P] ".concat(filepath));
		return revertPatchSet;
	}

	@Override
	    public String getPatchTypeId() {
		return PATCH_TYPE_ID;
	}

	@Override
    public byte[] getInternalRepresentation() {
		return Arrays.copyOf(data, data.length);
    }

	@Override
	public InputStream getPatchStream() {
		return new ByteArrayInputStream(data);
	}

	/**
	 * Inserts deep copies of every patch child, whitespace text nodes included, relative to
	 * target. Target itself is never replaced.
	 */
	private void addNode(Document doc, Node target, String position, NodeList patchContent) {
		if (INSERT_BEFORE.equals(position)) {
			for (int index = 0; index < patchContent.getLength(); index++) {
				// Each copy goes directly before target, so the copies keep their patch order.
				target.getParentNode().insertBefore(doc.importNode(patchContent.item(index), true), target);
			}
		} else if (INSERT_AFTER.equals(position)) {
			for (int index = 0; index < patchContent.getLength(); index++) {
				if (target.getNextSibling() == null) {
					target.getParentNode().appendChild(doc.importNode(patchContent.item(index), true));
				} else {
					target.getParentNode().insertBefore(doc.importNode(patchContent.item(index), true), target.getNextSibling());
				}
			}
		} else if (INSERT_FIRST.equals(position)) {
			for (int index = 0; index < patchContent.getLength(); index++) {
				if (target.getFirstChild() == null) {
					target.appendChild(doc.importNode(patchContent.item(index), true));
				} else {
					target.insertBefore(doc.importNode(patchContent.item(index), true), target.getFirstChild());
				}
			}
		} else {
			// Any position other than before, after or first, including last, appends in patch
			// order.
			for (int index = 0; index < patchContent.getLength(); index++) {
				target.appendChild(doc.importNode(patchContent.item(index), true));
			}
		}
	}

}
