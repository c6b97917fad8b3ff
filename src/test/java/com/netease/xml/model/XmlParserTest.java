package com.netease.xml.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
	private static XmlDocument parse(String xml) throws Exception {
		return new XmlParser().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
	}

	@Test
	public void buildsTheTreeAndWritesItBackEscaped() throws Exception {
		XmlDocument doc = parse("<r v='1'>\n <a k=\"x &amp; &lt;y&gt;\">  t &quot;q&apos; </a>\n <b><c/></b>\n</r>");
		XmlElement a = (XmlElement) doc.getRoot().getChildren().get(0);
		assertEquals("t \"q'", a.getText());
		assertEquals("<r v='1'><a k='x &amp; &lt;y&gt;'>t &quot;q&apos;</a><b><c/></b></r>", doc.toString());
	}

	@Test(expected = XmlException.class)
	public void malformedDocumentFails() throws Exception {
		parse("<r><a></r>");
	}
}
