package com.solrofen.util;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

import com.google.gson.Gson;

public class Utils {
	/**
	 * Posts the files and fields as a multipart request and turns the JSON answer, decoded with
	 * the response's charset, into clz.
	 */
	public static <T> T jsonToObject(String url, NameValuePair[] data,
			List<UploadFile> files, Class<T> clz) throws Exception {
		TransferInfo info = TransferUtil.fileUploadMethod(url, null, data, null, files);
		return new Gson().fromJson(new String(info.getContext(), info.getCharset()), clz);
	}
}
