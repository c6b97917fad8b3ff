/*
 * Checked exception that XmlParser uses to wrap SAX parsing failures.
 */
package com.netease.xml.model;

public final class XmlException
  extends Exception
{
  public XmlException() {}
  
  public XmlException(Throwable cause)
  {
    super(cause);
  }
}
