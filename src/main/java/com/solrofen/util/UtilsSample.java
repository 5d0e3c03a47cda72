/*
 * Uploads a local GIF as form field "file" with two "ext" parameters to an image-upload endpoint
 * through Utils.jsonToObject, then prints each string of the returned array.
 */
package com.solrofen.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

public class UtilsSample {
	public static void uploadImage() throws Exception {
		List<UploadFile> files = new ArrayList<UploadFile>();
		files.add(new UploadFile("file",readFile("d:\\haha.gif")));
		NameValuePair[] ext = {new NameValuePair("ext","gif"),new NameValuePair("ext","jpg")};
		String[] rlt = Utils.jsonToObject("http://image.sample.example/imgupload/UploadImage.json", ext, files, String[].class);
		for (String r : rlt) {
			System.out.println(r);
		}
		
	}
	/**
	 * The buffer is sized by available() and filled by one read; the stream closes even if reading
	 * throws.
	 */
	private static byte[] readFile(String path) throws Exception {
		InputStream stream = new FileInputStream(path);
		try {
			byte[] rlt = new byte[stream.available()];
			stream.read(rlt);
			return rlt;
		} finally {
			stream.close();
		}
	}
	public static void main(String[] args) {
		try {
			uploadImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
