/*
 * Mutable XML element node holding a tag name, attributes, child elements and text, with toString
 * producing the markup recursively. The attribute map and child list are created lazily on first
 * use, so empty elements allocate neither.
 */
package com.netease.xml.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class XmlElement
{
  private HashMap attributes;
  private ArrayList children;
  private String tagName;
  private String text;
  
  public XmlElement(String tagName)
  {
    this.tagName = tagName;
  }
  
  /**
   * Replaces the five XML special characters with entity references; for example a<'b' becomes
   * a&lt;&apos;b&apos;.
   */
  private static void appendEscaped(StringBuffer out, String value)
  {
    int length = value.length();
    for (int i = 0; i < length; i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
      case '"': 
        out.append("&quot;");
        break;
      case '&': 
        out.append("&amp;");
        break;
      case '\'': 
        out.append("&apos;");
        break;
      case '<': 
        out.append("&lt;");
        break;
      case '>': 
        out.append("&gt;");
        break;
      default: 
        out.append(c);
      }
    }
  }
  
  /**
   * Null children are ignored; the argument is returned so the new child can be used right away.
   */
  public final XmlElement addChild(XmlElement child)
  {
    if (child != null) {
      getChildren().add(child);
    }
    return child;
  }
  
  public final ArrayList getChildren()
  {
    if (this.children == null) {
      this.children = new ArrayList();
    }
    return this.children;
  }
  
  public final int getChildCount()
  {
    // Reads the field directly so counting does not create the list.
    return (this.children == null) || (this.children.isEmpty()) ? 0 : this.children.size();
  }
  
  public final String getTagName()
  {
    return this.tagName;
  }
  
  public final String getText()
  {
    return this.text;
  }
  
  /**
   * Null names or values are dropped; a repeated name overwrites the earlier value.
   */
  public final void putAttribute(String name, String value)
  {
    if ((name == null) || (value == null)) {
      return;
    }
    if (this.attributes == null) {
      this.attributes = new HashMap();
    }
    this.attributes.put(name, value);
  }
  
  public final void setText(String text)
  {
    this.text = text;
  }
  
  @Override
  public final String toString()
  {
    // Attribute values are single-quoted and escaped, in HashMap iteration order; text wins over
    // children, so an element with text emits no children. Example: tag a, attribute x='1<2' and
    // text hi give <a x='1&lt;2'>hi</a>; with nothing set, <a/>.
    StringBuffer out = new StringBuffer("<");
    out.append(this.tagName);
    Map attributeMap;
    if (this.attributes == null) {
      attributeMap = null;
    } else {
      attributeMap = Collections.unmodifiableMap(this.attributes);
    }
    if ((attributeMap != null) && (attributeMap.size() > 0)) {
      for (Map.Entry entry : (Set<Map.Entry>)attributeMap.entrySet())
      {
        out.append(' ');
        out.append((String)entry.getKey());
        out.append("='");
        appendEscaped(out, (String)entry.getValue());
        out.append("'");
      }
    }
    if (this.text != null)
    {
      out.append('>');
      appendEscaped(out, this.text);
      out.append("</");
      out.append(this.tagName);
      out.append('>');
    }
    else if (getChildCount() > 0)
    {
      out.append('>');
      for (XmlElement child : (ArrayList<XmlElement>)getChildren()) {
        out.append(child.toString());
      }
      out.append("</");
      out.append(this.tagName);
      out.append('>');
    }
    else
    {
      out.append("/>");
    }
    return out.toString();
  }
}
