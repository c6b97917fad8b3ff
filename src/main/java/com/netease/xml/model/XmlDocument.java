/*
 * Holds one root XmlElement, created or replaced by createRoot, and serializes the whole tree
 * through it, so toString needs a root first.
 */
package com.netease.xml.model;

public final class XmlDocument
{
  private XmlMessageType type = XmlMessageType.Request;
  private XmlElement root;
  
  public final void createRoot(String tagName)
  {
    this.root = new XmlElement(tagName);
  }
  
  public final XmlElement getRoot()
  {
    return this.root;
  }
  
  @Override
  public final String toString()
  {
    return this.root.toString();
  }
}
