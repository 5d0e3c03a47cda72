/*
 * Declares what a database access object offers: commit, rollBack and close for the transaction,
 * writes that may throw HException, lookups by id or column values with optional locking, plus
 * flush, clear and raw Session or Connection access.
 */
package com.solrofen.db;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.Session;

import com.solrofen.distributed.HException;

public interface Dao {
	public void commit();

	public void close();

	public void rollBack();

	public void insert(Object obj) throws HException;

	public void delete(Object obj) throws HException;

	public void save(Object obj) throws HException;

	public Object locate(Class<?> clz, Serializable id);

	public Object locate(Class<?> clz, Object[] value, String column[]);

	public Object locateLock(Class<?> clz, Object[] value, String column[]);

	public Object locateLock(Class<?> clz, Serializable id);

	public Connection getConnection();

	public Session getSession();

	public void flush();
	
	public void clear();
}
