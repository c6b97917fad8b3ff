/*
 * Parses a UTF-8 byte stream into an XmlDocument, with a SAX XMLReader feeding one reused
 * XmlHandler, and wraps SAX failures in XmlException.
 */
package com.netease.xml.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class XmlParser
{
  private XMLReader reader;
  private XmlHandler handler;
  
  public XmlParser()
    throws SAXException
  {
    // Sets the SAX driver as a process-wide system property before XMLReaderFactory reads it.
    System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    this.reader = XMLReaderFactory.createXMLReader();
    this.handler = new XmlHandler();
    this.reader.setContentHandler(this.handler);
  }
  
  public final XmlDocument parse(InputStream stream)
    throws XmlException, IOException
  {
    // Resetting the shared handler means one parser must not parse on two threads at once.
    this.handler.reset();
    try
    {
      InputStreamReader streamReader = new InputStreamReader(
        stream, "UTF-8");
      this.reader.parse(new InputSource(streamReader));
    }
    catch (SAXException saxException)
    {
      throw new XmlException(saxException);
    }
    return this.handler.getDocument();
  }
}
