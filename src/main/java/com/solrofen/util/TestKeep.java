/*
 * Requests the keep.url system property's URL, or a default, through TransferUtil a hundred times,
 * 100 ms apart.
 */
package com.solrofen.util;

public class TestKeep {
	
	
	public static void main(String[] args) throws Exception {
		new TransferUtil();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			TransferUtil.getMethod(System.getProperty("keep.url", "http://203.0.113.106/up/lt.jsp"),null,null);
		}
	}
}
