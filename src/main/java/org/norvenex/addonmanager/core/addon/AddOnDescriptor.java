package org.norvenex.addonmanager.core.addon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Add-on descriptor defined by the add-on.xml file.
 * 
 * This file is valid against XML Schema.
 * 
 */
public class AddOnDescriptor {

    /** The indentation string used when setting multi-line properties. */
    private final String INDENTATION = "  ";

    /** The props Xml file. */
    private Document doc;

    /** The document element wherein addon properties are defined. */
    private Element addOnElement;

    /** The document element wherein group id are defined. */
    private Element groupElement;

    /** The document element wherein ofbiz version are defined. */
    private Element ofbizVersionElement;

    /** The document element wherein addon artifact id are defined. */
    private Element artifactIdElement;

    /** The document element wherein name are defined. */
    private Element nameElement;

    /** The document element wherein version are defined. */
    private Element versionElement;

    /** The changelog element. */
    private Element changelog;

    /** The license element. */
    private Element license;

    /** The developers element. */
    private Element developers;

    /**
     * Constructs a descriptor from an existing add-on descriptor.
     * 
     * @param in input stream of existing add-on descriptor
     * @throws AddOnManagerException if an exception occurs
     */
    public AddOnDescriptor(final InputStream in) {
        try {
            doc = UtilXml.readXmlDocument(in, true, null);
            addOnElement = doc.getDocumentElement();
            // Only direct children of the root are scanned, so nested elements such as
            // license/name or developer/name are never taken for the add-on name.
            NodeList list = addOnElement.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeName() == "artifactId") {
                    artifactIdElement = (Element) list.item(i);
                }
                if (list.item(i).getNodeName() == "name") {
                    nameElement = (Element) list.item(i);
                }
                if (list.item(i).getNodeName() == "version") {
                    versionElement = (Element) list.item(i);
                }
                if (list.item(i).getNodeName() == "groupId") {
                    groupElement = (Element) list.item(i);
                }
                if (list.item(i).getNodeName() == "ofbiz-version") {
                    ofbizVersionElement = (Element) list.item(i);
                }
            }
        } catch (Exception ex) {
            // Any read or parse failure surfaces as an AddOnManagerException carrying the cause.
            throw new AddOnManagerException("An unexpected exception occured while reading add-on descriptor", ex);
        }
    }

    /**
     * Constructor. Creates a new empty descriptor for an add-on.
     * 
     * @param name the name of the add-on
     */
    public AddOnDescriptor(final String name) {
        // Template for a new add-on. The append order below is the element order in the saved
        // file: groupId, artifactId, name, version, ofbiz-version, changelog, license, developers.
        doc = UtilXml.makeEmptyXmlDocument("add-on");
        addOnElement = doc.getDocumentElement();
        addOnElement.setAttribute("xmlns:xsd", "http://www.w3.org/2000/10/XMLSchema");
        addOnElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        addOnElement.setAttribute("xsi:noNamespaceSchemaLocation", "http://addons.example/dtd/add-on.xsd");

        groupElement = doc.createElement("groupId");
        groupElement.setTextContent("org.norvenex");
        doc.getDocumentElement().appendChild(groupElement);
        artifactIdElement = doc.createElement("artifactId");
        artifactIdElement.setTextContent(name);
        doc.getDocumentElement().appendChild(artifactIdElement);
        nameElement = doc.createElement("name");
        nameElement.setTextContent("add a short description here");
        doc.getDocumentElement().appendChild(nameElement);
        versionElement = doc.createElement("version");
        // version is set by AddOn class
        doc.getDocumentElement().appendChild(versionElement);
        ofbizVersionElement = doc.createElement("ofbiz-version");
        ofbizVersionElement.setTextContent("xxxxxx");
        doc.getDocumentElement().appendChild(ofbizVersionElement);
        changelog = doc.createElement("changelog");
        doc.getDocumentElement().appendChild(changelog);

        Element changeitem = doc.createElement("changeitem");
        changeitem.setAttribute("date", "yyyy-MM-dd HH:mm");
        changeitem.setAttribute("version", "");
        changeitem.setTextContent("first release");
        changelog.appendChild(changeitem);

        license = doc.createElement("license");

        Element nameNode = doc.createElement("name");
        nameNode.setTextContent("Apache 2");
        license.appendChild(nameNode);

        Element urlNode = doc.createElement("url");
        urlNode.setTextContent("http://www.apache.org/licenses/LICENSE-2.0.txt");
        license.appendChild(urlNode);

        Element copyrightNode = doc.createElement("copyright");
        copyrightNode.setTextContent("maker.example");
        license.appendChild(copyrightNode);
        doc.getDocumentElement().appendChild(license);

        developers = doc.createElement("developers");

        Element developer = doc.createElement("developer");

        Element developerName = doc.createElement("name");
        developerName.setTextContent("your name here");
        developer.appendChild(developerName);

        Element roles = doc.createElement("roles");

        Element role = doc.createElement("role");
        role.setTextContent("developer");
        roles.appendChild(role);

        developer.appendChild(roles);
        developers.appendChild(developer);
        doc.getDocumentElement().appendChild(developers);
    }

    /**
     * Gets the group id of the add on
     * 
     * @return group id of the add on
     */
    public String getGroupId() {
        // An absent group id or name reads as an empty string, whereas an absent version or
        // ofbiz-version reads as null.
        return groupElement == null ? "" : groupElement.getTextContent();
    }

    /**
     * Gets the artifact id of the add on
     * 
     * @return artifact id of the add on
     */
    public String getArtifactId() {
        // Requires an artifactId element; every descriptor built by the name constructor has one.
        return artifactIdElement.getTextContent();
    }

    /**
     * Gets the name of the add-on.
     * 
     * @return The name of the add-on.
     */
    public String getName() {
        return nameElement == null ? "" : nameElement.getTextContent();
    }

    /**
     * Gets the version of the add-on.
     * 
     * @return the version of the add-on
     */
    public String getVersion() {
        if (versionElement == null)
            return null;
        return versionElement.getTextContent();
    }

    /**
     * Gets the version of Ofbiz handled by this addon
     * 
     * @return the avalaible version of Ofbiz
     */
    public String getOfbizVersion() {
        if (ofbizVersionElement == null)
            return null;
        return ofbizVersionElement.getTextContent();
    }

    /**
     * Sets the version of the add-on.
     * 
     * @param version the version of the add-on
     */
    public void setVersion(final String version) {
        // A descriptor without a version element gets one appended as the last child of the root.
        if (versionElement == null) {
            versionElement = doc.createElement("version");
            doc.getDocumentElement().appendChild(versionElement);
        }
        versionElement.setTextContent(version);
    }

    /**
     * Gets the description of the add-on.
     * 
     * @return The description of the add-on.
     */
    public String getDescription() {
        // getElementsByTagName searches all descendants, so the first description element anywhere
        // below the root is used.
        return getMultiLineTextElement(addOnElement, "description");
    }

    /**
     * Sets the description of the add-on.
     * 
     * @param description the description of the add-on.
     */
    public void setDescription(final String description) {
        setMultiLineTextElement(addOnElement, "description", description, INDENTATION);
    }

    /**
     * Saves the descriptor file by writing it to the specified output stream.
     * 
     * @param out the stream in which the descriptor will be written
     * @throws IOException if an I/O error occurs writing to the stream.
     */
    public void save(final OutputStream out) throws IOException {
        UtilXml.writeXmlDocument(out, doc);
    }

    /**
     * Gets text of element name with the specified name stored in the specified parent element. The method considers
     * that there is only one element with the specified name. The text's leading indentation is removed as
     * well as tailing indentation and carriage returns.
     * 
     * @param parentElement
     * @param elementName
     * @return text stored in the element or null
     */
    private String getMultiLineTextElement(final Element parentElement, final String elementName) {
        String text = null;
        NodeList elements = parentElement.getElementsByTagName(elementName);
        if (elements.getLength() > 0) {
            Element element = (Element) elements.item(0);
            // Strips the first line break with its surrounding blanks, the indentation after each
            // line break, and the final line break with what follows it. Blank lines collapse as
            // well. "\n    one\n    two\n  " becomes "one\ntwo".
            text = element.getTextContent().replaceAll("^\\s*\n\\s*", "").replaceAll("\n\\s+", "\n").replaceAll(
                "\n\\s*$", "");
        }
        return text;
    }

    /**
     * Sets multi-line text of an element. If the specified text is null, an existing element with the specified name is
     * removed. Otherwise the element is created under the specified parent element if it does not exist, and its text
     * is set. Multi-line text is indented with the specified indentation string, the indentation level being computed
     * upon element location below the document root.
     * 
     * @param parentElement the element where the new element is stored (or the one to be modified)
     * @param elementName the name of the child to store additional description elements
     * @param text the text to store in the element
     * @param indentation the indentation string for indentation level
     * @return the modified or created element, or null if removed.
     */
    private Element setMultiLineTextElement(Element parentElement, final String elementName,
        String text, final String indentation) {
        NodeList elements = parentElement.getElementsByTagName(elementName);
        Element element = null;
        // Null text removes the first matching element, and the method then returns null.
        if (text == null) {
            if (elements.getLength() > 0) {
                element = (Element) elements.item(0);
                element.getParentNode().removeChild(element);
                element = null;
            }
        } else {
            if (elements.getLength() <= 0) {
                element = doc.createElement(elementName);
                parentElement.appendChild(element);
            }
            // The NodeList from getElementsByTagName is live, so when the element was just
            // appended, item(0) returns it.
            element = (Element) elements.item(0);
            // compute indentation level
            int indentationLevel = 1;
            // Level is 1 when the parent is the document root, plus one per step up to the root.
            // parentElement is reused as the walk variable and is not needed after this loop.
            while (parentElement != null && parentElement != doc.getDocumentElement()) {
                parentElement = (Element) parentElement.getParentNode();
                indentationLevel++;
            }
            // Create lines with indentation
            String[] lines = text.split("\n");
            // Single-line text is stored as is, without indentation.
            if (lines.length > 1) {
                StringBuilder s = new StringBuilder("\n");
                for (String line : lines) {
                    for (int i = 0; i < indentationLevel; i++) {
                        s.append(indentation);
                    }
                    s.append(line).append("\n");
                }
                // The closing line is indented one level less. With "  " and a root parent, "a\nb"
                // becomes "\n  a\n  b\n", which getMultiLineTextElement turns back into "a\nb".
                for (int i = 0; i < indentationLevel - 1; i++) {
                    s.append(indentation);
                }
                text = s.toString();
            }
            element.setTextContent(text);
        }
        return element;
    }

    /**
     * Creates and writes to the specified output stream the default ivy file for the add-on descriptor.
     * 
     * @param out the stream to write the ivy file default content
     * @throws IOException if an I/O error occurs during the operation.
     */
    public void createDefaultIvyFile(final OutputStream out) throws IOException {
        // A document separate from the descriptor's own; the local name shadows the field.
        Document doc = UtilXml.makeEmptyXmlDocument("ivy-module");

        StringBuilder sb = new StringBuilder("\n   Licensed to the Apache Software Foundation (ASF) under one\n");
        sb.append("   or more contributor license agreements.  See the NOTICE file\n");
        sb.append("   distributed with this work for additional information\n");
        sb.append("   regarding copyright ownership.  The ASF licenses this file\n");
        sb.append("   to you under the Apache License, Version 2.0 (the\n");
        sb.append("   \"License\"); you may not use this file except in compliance\n");
        sb.append("   with the License.  You may obtain a copy of the License at\n");
        sb.append("\n");
        sb.append("     http://www.apache.org/licenses/LICENSE-2.0\n");
        sb.append("\n");
        sb.append("   Unless required by applicable law or agreed to in writing,\n");
        sb.append("   software distributed under the License is distributed on an\n");
        sb.append("   \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY\n");
        sb.append("   KIND, either express or implied.  See the License for the\n");
        sb.append("   specific language governing permissions and limitations\n");
        sb.append("   under the License.    \n");

        Comment comment = doc.createComment(sb.toString());
        Element ivyElement = doc.getDocumentElement();
        // The license comment is inserted before the root element, so it appears ahead of
        // ivy-module.
        ivyElement.getParentNode().insertBefore(comment, ivyElement);
        ivyElement.setAttribute("version", "2.0");

        Element infoElement = doc.createElement("info");
        infoElement.setAttribute("module", getArtifactId());
        infoElement.setAttribute("organisation", getGroupId());
        // Module, organisation and revision mirror artifactId, groupId and version; for an add-on
        // from newAddOnFromScratch the revision is SNAPSHOT.
        infoElement.setAttribute("revision", getVersion());
        ivyElement.appendChild(infoElement);
        Element dependencies = doc.createElement("dependencies");
        // The sample dependency is only a comment, so the generated file declares no dependencies.
        Comment dependencyComment = doc.createComment("<dependency name=\"addon-artifactId\" rev=\"0.0.0.0\" org=\"org.norvenex\" transitive=\"true\" />");
        dependencies.appendChild(dependencyComment);
        ivyElement.appendChild(dependencies);

        UtilXml.writeXmlDocument(out, doc);
    }
}
