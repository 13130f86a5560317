package org.norvenex.addonmanager.core.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.io.ToByteArrayStreamConsumer;
import org.norvenex.addonmanager.xml.dom.AttributeNode;
import org.norvenex.addonmanager.xml.dom.SpaceNode;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities class for the Xml Patch Generation.
 * Generate an xml file for patch containing instructions of change for each xml file modified.
 */
public class DomPatchFactory implements PatchFactory {

	/**
	 * Error log
	 */
	public static final Log logger = LogFactory.getLog("addonmanager.patch");

	/**
	 * Map for element index
	 */
	private Map<String, String> idMap;

	/**
	 * Generated content.
	 */
	private String patch;

	/**
	 * Buffered content waiting to be written to the patch.
	 */
	private String writeBuffer;

	/**
	 * Collected comment and text content.
	 */
	private String commentBuffer;

	/**
	 * Constructor
	 */
	public DomPatchFactory() {
		// All output state lives in these fields and generatePatches rewrites them, so one
		// instance must not run two generations at once.
		idMap = loadMapId();
		patch = "";
		writeBuffer = "";
		commentBuffer = "";
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#getSupportedPatchTypeId()
	 */
	public Set<String> getSupportedPatchTypeId() {
		final Set<String> supportedPatchTypeIds = new LinkedHashSet<String>();
		supportedPatchTypeIds.add(DomPatch.PATCH_TYPE_ID);
		return supportedPatchTypeIds;
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#isFileTypeSupported(java.io.File)
	 */
	public boolean isFileTypeSupported(final File file) {
		Scanner scanner = null;
		try {
			scanner = new Scanner(file);
		} catch (final FileNotFoundException ex) {
			return false;
		}
		// Only the first line is checked, and it must start with "<?xml" plus at least one more
		// character. An empty or unreadable file is not supported.
		try {
			return scanner.hasNextLine() && scanner.nextLine().matches("^<\\?xml(.+)$");
		} finally {
			scanner.close();
		}
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#generatePatches(java.io.File, java.io.File, org.norvenex.addonmanager.core.AddOnManager)
	 */
	public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final AddOnManager adm) {
		return generatePatches(optional, oldFile, newFile, false, adm);
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#generatePatches(java.io.File, java.io.File, boolean, org.norvenex.addonmanager.core.AddOnManager)
	 */
	public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final boolean isRevert, final AddOnManager adm) {
		List<Patch> patches = new ArrayList<Patch>();
		final Document oldDoc, newDoc;
		try (FileReader oldReader = new FileReader(oldFile); FileReader newReader = new FileReader(newFile)) {
			XMLParser parser = new XMLParser(oldReader);
			oldDoc = parser.parse();
			parser = new XMLParser(newReader);
			newDoc = parser.parse();
		} catch (final Exception ex) {
			// If either file fails to parse as XML, a plain text patch is produced instead.
			final PlainOldPatchFactory popf = new PlainOldPatchFactory();
			return popf.generatePatches(optional, oldFile, newFile, adm);
		}
		patch = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator") + "<patch>" + System.getProperty("line.separator");
		// Only the children of the root are compared, so attribute changes on the root element
		// itself produce no instruction. The root name switches on the id rules for
		// entity-engine-xml files.
		final NodeList oldNodeList = oldDoc.getDocumentElement().getChildNodes();
		final NodeList newNodeList = newDoc.getDocumentElement().getChildNodes();
		diffNodeList(oldNodeList, newNodeList, "/", newDoc.getDocumentElement().getNodeName(), adm);
		patch = patch.concat("</patch>");
		final PlainOldPatchFactory popf = new PlainOldPatchFactory();
		final List<Patch> popList = popf.generatePatches(optional, oldFile, newFile, adm);
		final List<Patch> editedPopList = new ArrayList<Patch>();
			for (final Patch pop : popList) {
				editedPopList.add(editPop((PlainOldPatch) pop, patch));
			}
			final DomPatch dop = new DomPatch(this, patch.getBytes(), optional);
		// Revert always returns the unedited plain pops, and the dop built above is discarded.
		if (isRevert) { // Generating PoP
			return popList;
		}
		// The dop is offered only when the plain diff yields a single pop and editPop left no
		// change in it. Any remaining change means the plain pops are returned instead.
		if ((editedPopList.size() == 1) && (editedPopList.get(0) == null)) { // Propose dop if all edited pop are null
			patches.add(dop);
		} else { // Else, use this pops
			System.out.println("Dop creation failed, creation of Pop instead.");
			patches.addAll(popList);
		}
		return patches;
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#generatePatches(java.io.File, java.io.File, java.lang.String, boolean, org.norvenex.addonmanager.core.AddOnManager)
	 */
	public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final String nb, final boolean isRevert, final AddOnManager adm) {
		return generatePatches(optional, oldFile, newFile, isRevert, adm);
	}

	/* (non-Javadoc)
	 * @see org.norvenex.addonmanager.core.patch.PatchFactory#generatePatches(java.io.File, java.io.File, java.lang.String, org.norvenex.addonmanager.core.AddOnManager)
	 */
	public List<Patch> generatePatches(final boolean optional, final File oldFile, final File newFile, final String nb, final AddOnManager adm) {
		return generatePatches(optional, oldFile, newFile, nb, false, adm);
	}

	public Patch parsePatch(final boolean optional, final String patchTypeId, final InputStream in) {
		// read patch
		final ToByteArrayStreamConsumer consumer = new ToByteArrayStreamConsumer(in);
		// The whole stream is read into memory before the patch is built. A read failure surfaces
		// as PatchException.
		consumer.run();
		if (consumer.getException() != null) {
			throw new PatchException("An unexpected exception occured during reading patch data", consumer.getException());
		}
		// instanciate patch
		return new DomPatch(this, consumer.getByteArray(), optional);
	}

	/**
	 * Compare two NodeList and write content for the xml patch file.
	 * 
	 * @param oldNodeList first list to compare (original)
	 * @param newNodeList second list to compare (modified)
	 * @param originalPath actual path of element for target and previous attribute
	 * @param rootName name of the root element.
	 * @param adm The addonManager used to get the name of the last add-on.
	 */
	private void diffNodeList(final NodeList oldNodeList, final NodeList newNodeList, final String originalPath, final String rootName, final AddOnManager adm) {
		final List<Map<String, String>> newElementList = new ArrayList<Map<String, String>>();
		final int nbNewNodes = newNodeList.getLength();
		final int nbOldNodes = oldNodeList.getLength();
		String path = "";
		String previousPath = "";
		path = originalPath;
		previousPath = originalPath;

		for (int i = 0; i < nbNewNodes; i++) {
			final Node newNode = newNodeList.item(i);
			// For entity-engine-xml every element is identifiable, and its id is its name plus all
			// its attributes. Any attribute change therefore reads as a delete of the old element
			// plus an add of the new one.
			if ((newNode.getNodeType() == Node.ELEMENT_NODE) && isId(newNode, idMap, rootName)) {
				final String idNew = getId(newNode, idMap, rootName);
				final Map<String, String> elementMap = new HashMap<String, String>();
				elementMap.put(newNode.getNodeName(), idNew);
				newElementList.add(elementMap);
				previousPath = path;
				// For example, "/" + "service" + "[createFoo]" + "/" gives "/service[createFoo]/".
				// previousPath keeps the path of the previous identifiable sibling so the add can
				// be placed after it, or originalPath for the first one.
				path = originalPath + newNode.getNodeName() + "[" + idNew + "]" + "/";
				Boolean exist = false;
				for (int j = 0; j < nbOldNodes; j++) {
					final Node oldNode = oldNodeList.item(j);
					if (oldNode.getNodeType() == Node.ELEMENT_NODE) {
						final String idOld = getId(oldNode, idMap, rootName);
						if ((idOld != null || "entity-engine-xml".equals(rootName)) && oldNode.getNodeName().equals(newNode.getNodeName()) 
								&& idOld.equals(idNew))
						{
							// Matched elements are descended into only when they differ, so equal
							// subtrees produce no output.
							if (!oldNode.isEqualNode(newNode)) {
								final NamedNodeMap oldAttrList = oldNode.getAttributes();
								final NamedNodeMap newAttrList = newNode.getAttributes();
								diffAttrList(oldAttrList, newAttrList, path, newNode.getNodeName());
								diffNodeList(oldNode.getChildNodes(), newNode.getChildNodes(), path, rootName, adm);
							}
							exist = true;
							break;
						}
					}
				}
				if (!exist) { // Add element in Dop if not already exist
					if("entity-engine-xml".equals(rootName))
					{
						previousPath = "//";
					}
					// The added element is wrapped in #Bam#/#Eam# comments naming the last add-on
					// in the registry, unless the text and comments directly before or after it
					// already hold such a marker. Those surrounding runs are copied along with the
					// element.
					write("<x:add path=\"" + originalPath + "\" previous=\"" + previousPath + "\">");
					final String addonName = adm.getRegistry().getLastAddOn().getArtifactId();
					if(!findAndAddAddonnModification(unstackBeforeComment(newNode.getPreviousSibling())))
						write(System.getProperty("line.separator") + "<!--#Bam# " + addonName + " -->" + System.getProperty("line.separator"));
					write(commentBuffer);
					commentBuffer = "";
					write(newNode.toString());
					// Collects the run after the element into commentBuffer. It is written before
					// the closing marker so both stay inside the add.
					final boolean isEam = findAndAddAddonnModification(newNode.getNextSibling());
					write(commentBuffer);
					commentBuffer = "";
					if(!isEam)
						write(System.getProperty("line.separator") + "<!--#Eam# " + addonName + " -->" + System.getProperty("line.separator"));
					// Drops anything still held in writeBuffer so it is not flushed into a later
					// instruction.
					clearBuffer();
					write(System.getProperty("line.separator") + "</x:add>" + System.getProperty("line.separator"));
				}
			}
		}
		for (int i = 0; i < nbOldNodes; i++) {
			final Node oldNode = oldNodeList.item(i);
			if ((oldNode.getNodeType() == Node.ELEMENT_NODE) && isId(oldNode, idMap, rootName)) {
				final String idOld = getId(oldNode, idMap, rootName);
				final Map<String, String> elementMap = new HashMap<String, String>();
				elementMap.put(oldNode.getNodeName(), idOld);
				// Identity is the pair name to id, and Map equality lets a plain list lookup find
				// it.
				if (!newElementList.contains(elementMap)) { // Remove element from Dop if not exist in new Element List
					// An old element with children is deleted by its parent path with its full
					// content inlined. A childless one is addressed by its own name[id] path.
					if(oldNode.hasChildNodes()) {
						path = originalPath;
						write("<x:delete path=\"" + path + "\">" + System.getProperty("line.separator") + oldNode + System.getProperty("line.separator") + "</x:delete>" + System.getProperty("line.separator"));
						continue;
					}
					
					path = originalPath + oldNode.getNodeName() + "[" + idOld + "]" + "/";
					write("<x:delete path=\"" + path + "\" />" + System.getProperty("line.separator"));
				}
			}
		}
	}

	/**
	 * Compare two NamedNodeMap (attribute list) and write content for the xml patch file.
	 * 
	 * @param oldList first list to compare
	 * @param newList second list to compare
	 * @param path actual path of element for target and previous attribute
	 * @param elementName name of the element owning the attributes.
	 */
	private void diffAttrList(final NamedNodeMap oldList, final NamedNodeMap newList, final String path, final String elementName) {
		final int nbNewAttr = newList.getLength();
		final int nbOldAttr = oldList.getLength();
		final List<String> newAttrList = new ArrayList<String>();

		for (int i = 0; i < nbNewAttr; i++) { // Iterate through attributes of the new node
			final Node newAttr = newList.item(i);
			Boolean exist = false;
			final String nameNewAttr = newAttr.getNodeName();
			final String valueNewAttr = newAttr.getNodeValue();
			newAttrList.add(nameNewAttr);
			// Id attributes are skipped because they form the element's path. A change to them
			// makes it a different element, which diffNodeList handles.
			if (!checkAttrId(elementName, nameNewAttr, idMap)) {
				for (int j = 0; j < nbOldAttr; j++) {
					final Node oldAttr = oldList.item(j);
					final String nameOldAttr = oldAttr.getNodeName();
					final String valueOldAttr = oldAttr.getNodeValue();
					if (nameOldAttr.equals(nameNewAttr)) { // Modification of old node content
						if (!valueOldAttr.equals(valueNewAttr)) {
							// A changed value is written as a delete then an add. "#i" is the
							// attribute's position in the new element. When the parser kept the
							// whitespace before the attribute, "!code" carries that whitespace as
							// encoded by getSpaceCode.
							write("<x:delete path=\"" + path + "@" + nameOldAttr + "\" />" + System.getProperty("line.separator"));
							if(newAttr instanceof AttributeNode) {
								final AttributeNode attr = (AttributeNode) newAttr;
								final SpaceNode spaceNode = attr.getSpaceNode();
								final String space = spaceNode.getData(); 
								final String spaceCode = getSpaceCode(space);
								write("<x:add path=\"" + path + "@" + nameNewAttr + "#" + i + "!" + spaceCode + "\" value=" + quote(valueNewAttr) + " />" + System.getProperty("line.separator"));
							} else {
								write("<x:add path=\"" + path + "@" + nameNewAttr + "#" + i + "\" value=" + quote(valueNewAttr) + " />" + System.getProperty("line.separator"));
							}
						}
						exist = true;
						break;
					}
				}
				if (!exist) {
					if(newAttr instanceof AttributeNode) {
						final AttributeNode attr = (AttributeNode) newAttr;
						final SpaceNode spaceNode = attr.getSpaceNode();
						final String space = spaceNode.getData(); 
						final String spaceCode = getSpaceCode(space);
						write("<x:add path=\"" + path + "@" + nameNewAttr + "#" + i + "!" + spaceCode + "\" value=" + quote(valueNewAttr) + " />" + System.getProperty("line.separator"));
					} else {
						write("<x:add path=\"" + path + "@" + nameNewAttr + "#" + i + "\" value=" + quote(valueNewAttr) + " />" + System.getProperty("line.separator"));
					}
				}
			}
		}

		for (int i = 0; i < nbOldAttr; i++) { // Iterate through attributes of the old node
			final Node oldAttr = oldList.item(i);
			final String nameOldAttr = oldAttr.getNodeName();
			// Only names are matched here, so value changes are handled by the loop above.
			if (!newAttrList.contains(nameOldAttr)) {
				// Remove attribute from DOP file if not present in new node
				write("<x:delete path=\"" + path + "/@" + nameOldAttr + "\" />" + System.getProperty("line.separator"));
			}
		}

	}

	/**
	 * Puts a raw attribute value in quotes for the patch: '"' unless the value holds one, as a value
	 * read in single quotes may.
	 */
	private static String quote(final String value) {
		return value.contains("\"") ? "'" + value + "'" : "\"" + value + "\"";
	}

	/**
	 * Edit PoP file to clean useless xml element Modification in the patch file.
	 * 
	 * @param pop Patch object from PlainOldPatchFactory
	 * @param dop dop string content
	 * @return the edited pop, null if no modification in pop file
	 */
	@Deprecated
	private PlainOldPatch editPop(final PlainOldPatch pop, final String dop) {
		BufferedReader reader = new BufferedReader(new StringReader(pop.toString()));
		String newPop = "";
		try {
			String lineText;
			String buffer = "";
			String oldCurrentElement = "";
			String newCurrentElement = "";
			int oldBegin = 0;
			int oldLength = 0;
			int newBegin = 0;
			int newLength = 0;
			int interval = 0;
			int oldInterval = 0;
			Boolean dopInARow = false;
			Boolean blockEdited = false;
			//TODO verify if byte char value corresponds with file content.
			while ((lineText = reader.readLine()) != null) {
				if (lineText.length() > 0 && lineText.getBytes()[0] == 64) { // line beginning with @
					// The previous hunk is emitted only if at least one of its changed lines was
					// kept, so hunks whose every change is in the dop vanish.
					if ((buffer != "") && blockEdited) {
						// interval counts the +/- lines dropped from this hunk because the dop
						// already carries them, so the new-side length shrinks by that many.
						// oldInterval is the total dropped in earlier emitted hunks and shifts
						// this hunk's new-side start. With "+10,5", two drops here and three
						// earlier, the header becomes "+7,3".
						newLength = newLength - interval;
						newBegin = newBegin - oldInterval;
						newPop = newPop.concat("@@ -" + oldBegin + "," + oldLength + " +" + newBegin + "," + newLength + " @@" + System.getProperty("line.separator"));
						newPop = newPop.concat(buffer);
						oldInterval = oldInterval + interval;
					}
					// A header such as "@@ -12,4 +12,6 @@" splits on spaces into "-12,4" and
					// "+12,6". Both parts must carry a comma-separated length, or the index
					// lookups throw ArrayIndexOutOfBoundsException.
					final String[] tab = lineText.split(" ");
					final String begin = tab[1].replaceFirst("-", "");
					final String end = tab[2].replaceFirst("\\+", "");
					final String[] beginTab = begin.split(",");
					final String[] endTab = end.split(",");
					oldBegin = Integer.valueOf(beginTab[0]);
					oldLength = Integer.valueOf(beginTab[1]);
					newBegin = Integer.valueOf(endTab[0]);
					newLength = Integer.valueOf(endTab[1]);

					blockEdited = false;
					buffer = "";
					interval = 0;
				} else if (lineText.length() > 0 && (lineText.getBytes()[0] == 32 || lineText.getBytes()[0] == 92)) { // line beginning with "space" or "\" character
					dopInARow = false;
					if (lineText.contains(">")) {
						oldCurrentElement = "";
						newCurrentElement = "";
					} else if (lineText.contains("<")) {
						final String[] tmp = lineText.split("</?");
						final String[] elementTab = tmp[1].split("[\\s|>]");
						oldCurrentElement = elementTab[0];
						newCurrentElement = elementTab[0];
					}
					buffer = buffer.concat(lineText + System.getProperty("line.separator"));
				} else if ((lineText.length() > 0 && lineText.getBytes()[0] == 45)) { // line beginning with '-' character
					// Splitting on "<" or "</" isolates the tag, and the element name runs up to
					// whitespace, '>' or '|'. For example, "+  <service name=\"a\">" yields
					// "service". Lines of identifiable elements are always dropped, since the dop
					// addresses those elements by id.
					final String[] tmp = lineText.split("</?");
					if (tmp.length > 1) {
						final String[] elementTab = tmp[1].split("[\\s|>]");
						newCurrentElement = elementTab[0];
						// A changed line of an unidentifiable element is dropped only when some
						// dop line starts with the same text minus its leading sign.
						if (!isId(newCurrentElement, idMap)) {
							final BufferedReader readerDop = new BufferedReader(new StringReader(dop));
							String line = "";
							Boolean exist = false;
							while ((line = readerDop.readLine()) != null) {
								if (line.startsWith(lineText.substring(1))) {
									exist = true;
									break;
								}
							}
							if (!exist) {
								dopInARow = false;
								buffer = buffer.concat(lineText + System.getProperty("line.separator"));
								blockEdited = true;
							} else {
								dopInARow = true;
								interval++;
							}
						} else {
							interval++;
						}

					}
					if (lineText.matches(">")) {
						newCurrentElement = "";
					}
					// A line with no tag continues the previous element. It is dropped only if the
					// line before it was dropped too (dopInARow) and the dop also contains it.
					if (tmp.length <= 1) {
						if (!isId(newCurrentElement, idMap)) {
							if (dopInARow) {
								final BufferedReader readerDop = new BufferedReader(new StringReader(dop));
								String line = "";
								Boolean exist = false;
								while ((line = readerDop.readLine()) != null) {
									if (line.startsWith(lineText.substring(1))) {
										exist = true;
										break;
									}
								}
								if (!exist) {
									buffer = buffer.concat(lineText + System.getProperty("line.separator"));
									blockEdited = true;
									dopInARow = false;
								} else {
									dopInARow = true;
									interval++;
								}
							} else {
								buffer = buffer.concat(lineText + System.getProperty("line.separator"));
								blockEdited = true;
							}
						} else {
							interval++;
						}
					}

				} else if ((lineText.length() > 0 && lineText.getBytes()[0] == 43)) { // line beginning with '+' character
					final String[] tmp = lineText.split("</?");
					if (tmp.length > 1) {
						final String[] elementTab = tmp[1].split("[\\s|>]");
						newCurrentElement = elementTab[0];
						if (!isId(newCurrentElement, idMap)) {
							final BufferedReader readerDop = new BufferedReader(new StringReader(dop));
							String line = "";
							Boolean exist = false;
							while ((line = readerDop.readLine()) != null) {
								if (line.startsWith(lineText.substring(1))) {
									exist = true;
									break;
								}
							}
							if (!exist) {
								dopInARow = false;
								buffer = buffer.concat(lineText + System.getProperty("line.separator"));
								blockEdited = true;
							} else {
								dopInARow = true;
								interval++;
							}
						} else {
							interval++;
						}

					}

					if (lineText.matches(">")) {
						newCurrentElement = "";
					}
					if (tmp.length <= 1) {
						if (!isId(newCurrentElement, idMap)) {
							if (dopInARow) {
								final BufferedReader readerDop = new BufferedReader(new StringReader(dop));
								String line = "";
								Boolean exist = false;
								while ((line = readerDop.readLine()) != null) {
									if (line.startsWith(lineText.substring(1))) {
										exist = true;
										break;
									}
								}
								if (!exist) {
									buffer = buffer.concat(lineText + System.getProperty("line.separator"));
									blockEdited = true;
									dopInARow = false;
								} else {
									dopInARow = true;
									interval++;
								}
							} else {
								buffer = buffer.concat(lineText + System.getProperty("line.separator"));
								blockEdited = true;
							}
						} else {
							interval++;
						}
					}
				}

			}
			reader.close();
			if (blockEdited) {
				newLength = newLength - interval;
				newBegin = newBegin - oldInterval;
				newPop = newPop.concat("@@ -" + oldBegin + "," + oldLength + " +" + newBegin + "," + newLength + " @@" + System.getProperty("line.separator"));
				newPop = newPop.concat(buffer);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw new AddOnManagerException("Unable to edit pop file");
		}
		reader = new BufferedReader(new StringReader(newPop));
		String line = "";
		Boolean isEdited = false;
		try {
			while ((line = reader.readLine()) != null) {
				// The pop counts as edited only if some line still begins with '+' (43) or '-'
				// (45). Otherwise null is returned, which the caller reads as the dop covering
				// every change.
				if (line.getBytes()[0] == 43 || line.getBytes()[0] == 45) {
					isEdited = true;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw new AddOnManagerException("Unable to edit pop file");
		}
		PlainOldPatch nPop = null;
		if (isEdited) {
			final PlainOldPatchFactory popf = new PlainOldPatchFactory();
			nPop = new PlainOldPatch(popf, newPop.getBytes(), pop.isOptional());
		}
		return nPop;
	}
	/**
	 * Unstack the text and comment nodes preceding a node, up to the first #Bam# or #Eam# comment encountered.
	 * @param node the node to start from
	 * @return the node from which comments are to be collected, null if none.
	 */
	private Node unstackBeforeComment(final Node node) {
		// Walks backward over the run of text and comment siblings. A #Bam# marker makes the node
		// before it the start, and an #Eam# marker the node after it. With no marker, the earliest
		// node of the run is the start. An element or no sibling directly before yields null.
		if(node == null) {
			return null;
		}
		if(node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.COMMENT_NODE) {
			return null;
		}
		// getNodeValue of a comment excludes "<!--", so the marker must follow it with no space,
		// as the markers written by diffNodeList do.
		if(node.getNodeValue().startsWith("#Bam#")) {
			return node.getPreviousSibling();
		}
		if(node.getNodeValue().startsWith("#Eam#")) {
			return node.getNextSibling();
		}
		final Node child = unstackBeforeComment(node.getPreviousSibling());
		if(child != null) {
			return child;
		}
		return node;
	}

	/**
	 * Copy the previous text node or comment node following the first Add-on modification comments encountered.
	 * From previous post-sibling to the first Pre opened comment node.
	 * @param previous start node (first !)
	 * @return is an Add-on comment found
	 */
	private boolean findAndAddAddonnModification(final Node previous) {
		// Walks forward through text and comment siblings, appending each to commentBuffer, and
		// stops at the first element or the end. Returns true if any comment in the run starts
		// with #Bam# or #Eam#.
		if(previous == null) {
			return false;
		}
		if(previous.getNodeType() == Node.COMMENT_NODE) {
			boolean find = false;
			final String value = previous.getNodeValue();
			commentBuffer = commentBuffer + previous.toString();
			if(value.startsWith("#Bam#") || value.startsWith("#Eam#")) {
				find = true;
			}
			// The non-short-circuit | keeps collecting the rest of the run into commentBuffer
			// after a marker is found.
			return  find | findAndAddAddonnModification(previous.getNextSibling());
		} else if(previous.getNodeType() == Node.TEXT_NODE) {
			commentBuffer = commentBuffer + previous.getNodeValue();
			return findAndAddAddonnModification(previous.getNextSibling());
		}
		return false;
	}
	
	
	/**
	 * Add the previous text node or comment node following the first Add-on modification comments encountered.
	 * From previous sibling to the first Pre opened comment node.
	 * Or
	 * Add all comment node and text node witch are contain in the nearest opened comment and text node following
	 * in post-sibling. 
	 * only comment node with #Bam# or #Eam# tag are aded to the dop file.
	 * @param previous start node (first if before, otherwise !)
	 * @param before operation mode
	 */
	private void addTextOrComment(final Node previous, final boolean before) {
		if(previous == null) {
			return;
		}
		if(previous.getNodeType() != Node.TEXT_NODE && previous.getNodeType() != Node.COMMENT_NODE) {
			return;
		}
		if(before) {
			addTextOrComment(previous.getPreviousSibling(), before);
		}
		if(previous.getNodeType() == Node.COMMENT_NODE) {
			final String value = previous.getNodeValue();
			if((before && !value.startsWith("#Bam#")) || (!before && !value.startsWith("#Eam#"))) {
				return;
			}
			write(previous.toString());
		} else {
			write(previous.getNodeValue(), true);
		}
		if(!before) {
			addTextOrComment(previous.getNextSibling(), before);
		}
	}
	
	/**
	 * Write content in patch string.
	 * @param content string to add
	 * @param inBuffer content to buffer, use for comment wrapping.
	 */
	private void write(final String content, final boolean inBuffer) {
		// Buffered content waits for the next unbuffered write, which flushes it first so order is
		// kept. clearBuffer discards it instead.
		if (inBuffer) {
			writeBuffer = writeBuffer.concat(content);
		} else {
			if(!writeBuffer.isEmpty()) { // Write buffer first
				patch = patch.concat(writeBuffer);
				clearBuffer();
			}
			patch = patch.concat(content);
		}
	}
	
	/**
	 * Write content in patch string
	 * @param content string to add
	 */
	private void write(final String content) {
		write(content, false);
	}
	
	/** Clear the write buffer. */
	private void clearBuffer() {
		writeBuffer = "";
	}

	/**
	 * Create a String encoded Space node content.
	 * encoding format : number + type (S for space and R for return)
	 * 
	 * @param space The space content.
	 * @return The code for this space String.
	 */
	private String getSpaceCode(final String space) {
		// Run-length encodes whitespace byte by byte. Each run becomes its count followed by R for
		// a newline (10) or S for a space (32), and any other byte gives the count with no letter.
		// "\n    " gives "1R4S", "  \n\n" gives "2S2R", and an empty string gives "0".
		String code = "";
		final byte[] bytes = space.getBytes();
		final int length = space.length();

		byte previous = 0;
	    int nb = 0;
	    for(int i = 0 ;  i < length ; i++) { 
	        final byte b = bytes[i];
	        if(previous != b && 0 != nb) {
			    code = code.concat(String.valueOf(nb));
			    if(previous == 10) {
			    	code = code.concat("R");
			    } else if(previous == 32) {
			    	code = code.concat("S");
			    }
			    nb = 1;
			    previous = b;
	        } else {
	        	nb++;
	        	previous = b;
	        }
	    }
	    code = code.concat(String.valueOf(nb));
	    if(previous == 10) {
	    	code = code.concat("R");
	    } else if(previous == 32) {
	    	code = code.concat("S");
	    }
		return code;
	}
	
	/**
	 * Return an id from idMap
	 * 
	 * @param node The node to be tested.
	 * @param idMap The Map containing name of attributes that are identifiers.
	 * @param rootName The root element name.
	 * @return The id found, null otherwise.
	 */
	public static String getId(final Node node, final Map<String, String> idMap, final String rootName) {
		// Every attribute name and value is appended in NamedNodeMap order, so <Product
		// productId="P1"/> gives "ProductproductIdP1".
		if("entity-engine-xml".equals(rootName)) {
			final StringBuilder id = new StringBuilder();
			id.append(node.getNodeName());
			if(node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
				final NamedNodeMap attributes = node.getAttributes();
				for(int index = 0; index < attributes.getLength();index++) {
					final Node attr = attributes.item(index);
					id.append(attr.getNodeName()).append(attr.getNodeValue());
				}
			}
			return id.toString();
		}
		return getId(node, idMap);
	}

	/**
	 * Return an id from idMap.
	 * 
	 * @param node The node to be tested.
	 * @param idMap The Map containing name of attributes that are identifiers.
	 * @return The id found, null otherwise.
	 */
	public static String getId(final Node node, final Map<String, String> idMap) {
		// The id is the values of the attributes listed for the element name, in map order, joined
		// with "|". An absent attribute leaves an empty slot, so an alias with only name="x" gives
		// "|x". Non-elements and unmapped names give null.
		String id = "";
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		final String idValueList = idMap.get(node.getNodeName());
		if (idValueList == null) {
			return null;
		}
		final String[] idValueTable = idValueList.split("\\|");
		int i = 0;
		for (final String value : idValueTable) {
			i++;
			if (node.getAttributes().getNamedItem(value) != null) {
				id = id.concat(node.getAttributes().getNamedItem(value).getNodeValue());
			}
			if (i != idValueTable.length) {
				id = id.concat("|");
			}
		}
		return id;
	}

	/**
	 * Return whether a regard node is an identifiable element or not.
	 * 
	 * @param node The node to be tested.
	 * @param idMap The Map containing name of attributes that are identifiers.
	 * @param rootName The root element name.
	 * @return true if the node is an identifiable element, false otherwise.
	 */
	public static boolean isId(final Node node, final Map<String, String> idMap, final String rootName) {
		if("entity-engine-xml".equals(rootName)) {
			return true;
		}
		return isId(node, idMap);
	}

	/**
	 * Return whether a regard node is an identifiable element or not.
	 * 
	 * @param node The node to be tested.
	 * @param idMap The Map containing name of attributes that are identifiers.
	 * @return true if the node is an identifiable element, false otherwise.
	 */
	public static boolean isId(final Node node, final Map<String, String> idMap) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		if (idMap.containsKey(node.getNodeName())) {
			return true;
		}
		return false;
	}

	/**
	 * Return whether a regard element is an identifiable element or not.
	 * 
	 * @param elementName The name of the element to be tested.
	 * @param idMap The Map containing name of attributes that are identifiers.
	 * @return true if the element name is identify as an id, false otherwise.
	 */
	public static boolean isId(final String elementName, final Map<String, String> idMap) {
		if (idMap.containsKey(elementName)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if a regard attribute is an identifiable attribute or not.
	 * 
	 * @param element
	 *            The regard root element name.
	 * @param attr
	 *            The name of the attribute to be tested.
	 * @param idMap
	 *            The Map containing name of attributes that are identifiers.
	 * @return true if the attribute name is identify as an id, false otherwise.
	 */
	public static boolean checkAttrId(final String element, final String attr, final Map<String, String> idMap) {
		final String idValueList = idMap.get(element);
		if (idValueList == null) {
			return false;
		}
		final String[] idValueTable = idValueList.split("\\|");
		for (final String value : idValueTable) {
			if (value.equals(attr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Construct the list of identifier for element in OFBiz xml file.
	 * 
	 * @return The map in which identifiers are saved.
	 */
	public static Map<String, String> loadMapId() {
		// Values are attribute names joined by "|", and their order fixes the order of the parts
		// in getId. A new map is built on each call.
		final Map<String, String> idMap = new HashMap<String, String>();
		// entityengine.xml
		idMap.put("service", "name");
		idMap.put("attribute", "name");
		idMap.put("implements", "service");
		idMap.put("override", "name");
		idMap.put("permission-service", "service-name");
		idMap.put("check-permission", "permission");
		idMap.put("exclude", "field-name");
		idMap.put("resource-loader", "name");
		idMap.put("classpath", "location");
		idMap.put("entity-resource", "location");
		idMap.put("service-resource", "location");
		idMap.put("test-suite", "location");
		idMap.put("webapp", "name");
		// prop xml file
		idMap.put("property", "key");
		idMap.put("value", "xml:lang");
		// entitymodel.xml file
		idMap.put("entity", "entity-name");
		idMap.put("extend-entity", "entity-name");
		idMap.put("view-entity", "entity-name");
		idMap.put("member-entity", "entity-alias");
		idMap.put("alias", "entity-alias|name");
		idMap.put("alias-all", "entity-alias");
		idMap.put("view-link", "entity-alias|rel-entity-alias");
		idMap.put("field", "name|use-when");
		idMap.put("prim-key", "field");
		idMap.put("relation", "fk-name|rel-entity-name");
		idMap.put("key-map", "field-name");
		idMap.put("index", "name");
		idMap.put("index-field", "name");
		idMap.put("simple-method", "method-name");
		// services.xml file
		idMap.put("include", "location");
		// webapp xml file
		idMap.put("handler", "name");
		idMap.put("request-map", "uri");
		idMap.put("response", "name");
		idMap.put("event", "invoke");
		idMap.put("view-map", "name");
		// screenWidget xml file
		idMap.put("screen", "name");
		idMap.put("form", "name");
		// EclipseClasspath xml file
		idMap.put("classpathentry", "path");
		// Menu
		idMap.put("menu", "name");
		idMap.put("menu-item","name");
		idMap.put("link", "target");
		idMap.put("parameter", "param-name");
		return idMap;
	}
}
