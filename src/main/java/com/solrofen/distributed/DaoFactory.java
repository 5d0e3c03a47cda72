package com.solrofen.distributed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DaoFactory {
	/**
	 * Reads database id's settings from the classpath resource dbinfo.properties, keys
	 * "<id>.url", "<id>.name", "<id>.pwd", "<id>.driver" and "<id>.dialect".
	 */
	public static DBInfo getDbInfo(String id) {
		Properties props = new Properties();
		try (InputStream input = DaoFactory.class.getClassLoader().getResourceAsStream(
				"dbinfo.properties")) {
			props.load(input);
		} catch (IOException e) {
			throw new HException(e);
		}
		return new DBInfo(id, props.getProperty(id + ".url"), props.getProperty(id + ".name"),
				props.getProperty(id + ".pwd"), props.getProperty(id + ".driver"),
				props.getProperty(id + ".dialect"));
	}
}
