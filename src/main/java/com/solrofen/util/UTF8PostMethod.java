package com.solrofen.util;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A PostMethod whose request, form parameters included, is encoded in UTF-8 instead of
 * PostMethod's default ISO-8859-1.
 */
public class UTF8PostMethod extends PostMethod {
	public UTF8PostMethod(String url) {
		super(url);
	}

	public String getRequestCharSet() {
		return "UTF-8";
	}
}
