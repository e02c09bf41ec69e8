package com.ixvatro.efa.http;

import org.xml.sax.helpers.DefaultHandler;

/** Base of the SAX handlers that parse EFA XML responses. */
public class EfaResponseHandler extends DefaultHandler {
}
