package com.solrofen.util;

/**
 * One file for TransferUtil.fileUploadMethod: the form field name and the file's bytes.
 */
public class UploadFile {
	private String name;
	private byte[] data;

	public UploadFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}
}
