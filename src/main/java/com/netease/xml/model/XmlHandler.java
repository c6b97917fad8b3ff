/*
 * SAX content handler that builds an XmlDocument tree as events arrive. A stack holds the open
 * elements: the first startElement creates the document root, later ones attach a new child to the
 * element on top, and endElement pops. Text is trimmed and stored on the innermost open element.
 */
package com.netease.xml.model;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlHandler
  extends DefaultHandler
{
  private XmlDocument document = new XmlDocument();
  private Stack stack = new Stack();
  
  /**
   * Trims leading and trailing whitespace by Character.isWhitespace; for example "  ab" plus a
   * newline gives "ab", and an all-whitespace string gives "" because end falls below start.
   */
  private static String trimText(String value)
  {
    if ((value == null) || ("".equals(value))) {
      return value;
    }
    int length = value.length();
    int start = 0;
    while ((start < length) && (Character.isWhitespace(value.charAt(start)))) {
      start++;
    }
    int end = length - 1;
    while ((end >= 0) && (Character.isWhitespace(value.charAt(end)))) {
      end--;
    }
    return end < start ? "" : value.substring(start, end + 1);
  }
  
  /**
   * Must run before each parse so that a new document and an empty stack are used.
   */
  public final void reset()
  {
    this.document = new XmlDocument();
    this.stack.clear();
  }
  
  @Override
  public final void characters(char[] chars, int start, int length)
  {
    String str = new String(chars, start, length);
    str = trimText(str);
    // Whitespace-only runs are skipped; otherwise each call replaces the text of the innermost
    // open element.
    if ((str == null) || (str.length() == 0)) {
      return;
    }
    ((XmlElement)this.stack.peek()).setText(str);
  }
  
  @Override
  public final void endDocument()
    throws SAXException
  {
    super.endDocument();
  }
  
  @Override
  public final void endElement(String uri, String localName, String qName)
  {
    if (!this.stack.empty()) {
      this.stack.pop();
    }
  }
  
  public final XmlDocument getDocument()
  {
    return this.document;
  }
  
  @Override
  public final void startDocument() {}
  
  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    XmlElement element;
    if (this.stack.empty())
    {
      this.document.createRoot(localName);
      this.stack.push(this.document.getRoot());
      element = this.document.getRoot();
    }
    else
    {
      XmlElement parent = (XmlElement)this.stack.peek();
      
      XmlElement child = new XmlElement(localName);
      parent.addChild(child);
      this.stack.push(child);
      element = child;
    }
    if ((attributes == null) || (element == null)) {
      return;
    }
    int count = attributes.getLength();
    for (int i = 0; i < count; i++) {
      element.putAttribute(attributes.getLocalName(i), attributes
        .getValue(i));
    }
  }
}
