package org.norvenex.addonmanager.xml.dom;

import java.util.ArrayList;

/**
 * A list of nodes, read through org.w3c.dom.NodeList as well.
 */
public class NodeList extends ArrayList<Node> implements org.w3c.dom.NodeList
{

  private static final long serialVersionUID = 4527930371804530151L;

  @Override
  public org.w3c.dom.Node item(int index)
  {
    return get(index);
  }

  @Override
  public int getLength()
  {
    return size();
  }
}
