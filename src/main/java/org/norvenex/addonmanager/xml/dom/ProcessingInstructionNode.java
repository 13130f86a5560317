package org.norvenex.addonmanager.xml.dom;

/**
 * A processing instruction, the XML declaration included, kept as the text between "&lt;?" and
 * "?&gt;". Its name is the target, its value what follows the target.
 */
public class ProcessingInstructionNode extends Node implements ContentNode
{

  private String data;

  public ProcessingInstructionNode(String data)
  {
    this.data = data;
  }

  @Override
  public short getNodeType()
  {
    return PROCESSING_INSTRUCTION_NODE;
  }

  @Override
  public String getNodeName()
  {
    return data.split("\\s", 2)[0];
  }

  @Override
  public String getNodeValue()
  {
    String[] split = data.split("\\s", 2);
    return split.length < 2 ? "" : split[1].trim();
  }

  @Override
  public org.w3c.dom.Node cloneNode(boolean deep)
  {
    ProcessingInstructionNode copy = new ProcessingInstructionNode(data);
    copy.setOwnerDocument(getOwnerDocument());
    return copy;
  }

  @Override
  public String toString()
  {
    return "<?" + data + "?>";
  }
}
