/*
 * SAX handler that tracks the current element path as "/a/b/c" from local names and keeps the text
 * seen since the last element start. When an element whose path ends in ttb/dl/ur or ttb/stream
 * closes, that text is stored as the file URL or as the base64 string. Every callback goes to the
 * base handler first. After abort() all callbacks are ignored and isActive reports false.
 */
package com.ixvatro.efa.http.timetable;

import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TimetableResponseHandler extends EfaResponseHandler
{
	private boolean active = true;
	private String fileURL;
	private String base64String;
	/**
	 * Reset at every startElement, so it holds only the text after the most recent opening tag.
	 */
	private String innerText;
	private String xPath = "";
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (active) {
			super.characters(ch, start, length);
			this.innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (active) {
			super.endElement(uri, localName, qName);

			// XPathes are case sensitive !!!
			if (this.xPath.endsWith("/ttb/dl/ur"))
			{
				this.fileURL = this.innerText;
			}else if(this.xPath.endsWith("/ttb/stream"))
			{
				this.base64String = this.innerText;
			}
			
			StringBuilder builder = new StringBuilder(this.xPath);
			// Removes the last segment on the way out, e.g. "/x/ttb/dl/ur" becomes "/x/ttb/dl".
			builder.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
			this.xPath = builder.toString();
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (active) {
			super.startElement(uri, localName, qName, attributes);
			this.innerText = "";
			this.xPath += "/" + localName;
		}
	}
	
	public void abort()
	{
		this.active = false;
	}
	
	public boolean isActive()
	{
		return this.active;
	}
	
	public String getFileURL()
	{
		return this.fileURL;
	}
	
	public String getBase64String()
	{
		return this.base64String;
	}
}
