package org.norvenex.addonmanager.xml.dom;

/**
 * Marks the nodes an element may contain: elements, text, CDATA, comments and processing
 * instructions.
 */
public interface ContentNode
{
}
