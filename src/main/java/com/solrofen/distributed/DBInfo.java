package com.solrofen.distributed;

/**
 * Connection settings of one database id, as HibernateTool.initConfig reads them.
 */
public class DBInfo {
	private String id;
	private String url;
	private String name;
	private String pwd;
	private String driver;
	private String dialect;

	public DBInfo(String id, String url, String name, String pwd, String driver, String dialect) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.pwd = pwd;
		this.driver = driver;
		this.dialect = dialect;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The user name of the connection.
	 */
	public String getName() {
		return name;
	}

	public String getPwd() {
		return pwd;
	}

	public String getDriver() {
		return driver;
	}

	public String getDialect() {
		return dialect;
	}
}
