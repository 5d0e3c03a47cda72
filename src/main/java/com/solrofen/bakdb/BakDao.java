/*
 * Wraps one named Hibernate configuration obtained through HibernateTool, so every method works on
 * the session registered under the name given to the constructor. The constructor loads that
 * configuration the first time a name is seen and then begins a transaction, and close ends the
 * session. Lookups either build a Criteria of column equalities or, for data spread over several
 * tables, list matching tables from information_schema and query each one with native SQL.
 * Failures generally come back as null rather than as exceptions.
 */
package com.solrofen.bakdb;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.solrofen.distributed.HibernateTool;

public class BakDao {
	/**
	 * Shared by every instance and only ever holds true, so a present key means that configuration
	 * was already initialised.
	 */
	private static final Map<String, Boolean> daoMap = new HashMap<>();
	private String name;
	public BakDao(String name) {
		synchronized (daoMap) {
			// The check and the initialisation run under one lock, so concurrent constructors with
			// the same name load the configuration once.
			if(daoMap.get(name) == null){
				initConfig(name);
			}
		}
		this.name = name;
		// Begins a transaction as soon as the object exists, so each instance should be paired
		// with a call to close.
		HibernateTool.beginTransaction(name);
	}

	public void close() {
		HibernateTool.closeSession(name);
	}

	/**
	 * Values and columns are paired by index; an empty value array adds no restriction and returns
	 * the first row of any kind.
	 */
	public Object locate(Class<?> clz, Object[] value, String column[]) {
		Session session = HibernateTool.getSession(name);
		try {
			Criteria query = session.createCriteria(clz);
			for (int i = 0; i < value.length; i++) {
				query.add(Restrictions.eq(column[i], value[i]));
			}
			query.setMaxResults(1);
			if (query.list().size() > 0)
				return query.list().get(0);
			else
				return null;
		} catch (HibernateException ex) {
			return null;
		}
	}

	public Object locateLock(Class<?> clz, Object[] value, String column[]) {
		Session session = HibernateTool.getSession(name);
		try {
			Criteria query = session.createCriteria(clz);
			for (int i = 0; i < value.length; i++) {
				query.add(Restrictions.eq(column[i], value[i]));
			}
			query.setMaxResults(1);
			if (query.list().size() > 0) {
				Object rlt = query.list().get(0);
				// UPGRADE asks the database to lock the found row for update inside the current
				// transaction.
				session.lock(rlt, LockMode.UPGRADE);
				return rlt;
			} else
				return null;
		} catch (HibernateException ex) {
			return null;
		}
	}

	public void clear() {
		Session session = HibernateTool.getSession(name);
		try {
			session.clear();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	// Searches every table whose name starts with tableName, newest name first, for a row with the given key.
	public Object locate(Class<?> clz, Serializable id, String tableName, String keyName) {
		// A null key returns before any session or query work.
		if(id == null)return null;
		Session session = HibernateTool.getSession(name);
		Object bpo = null;
		try {
			// The connection's catalog is used as the schema, so only tables of the current
			// database are searched.
			String databaseName = session.connection().getCatalog();
			SQLQuery query = session.createSQLQuery("SELECT table_name FROM information_schema.TABLES WHERE TABLE_SCHEMA=? and table_name like ? order by table_name desc");
			query.setString(0,databaseName);
			// With tableName "bak_order", tables "bak_order_1" and "bak_order_2" match, and the
			// descending order checks "bak_order_2" first.
			query.setString(1,tableName + "%");
			ArrayList<String>tables = (ArrayList<String>)query.list();
			for(int i = 0;i<tables.size();i++){
				StringBuffer sql = new StringBuffer("select * from ");
				sql.append(tables.get(i)).append(" where ").append(keyName).append("=?");
				query = session.createSQLQuery(sql.toString());
				query.addEntity(clz);
				query.setParameter(0,id);
				// More than one row in a table makes uniqueResult throw, which the catch turns
				// into null and ends the search.
				bpo = query.uniqueResult();
				if(bpo != null){
					return bpo;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return bpo;
	}

	// Like locate, but returns the first non-empty result list found across the prefixed tables.
	public List list(Class<?> clz, Serializable id, String tableName, String keyName) {
		if (id == null) {
			return null;
		}
		Session session = HibernateTool.getSession(name);
		List result = null;
		try {
			String databaseName = session.connection().getCatalog();
			SQLQuery query = session.createSQLQuery("SELECT table_name FROM information_schema.TABLES WHERE TABLE_SCHEMA=? and table_name like ? order by table_name desc");
			query.setString(0,databaseName);
			query.setString(1,tableName + "%");
			ArrayList<String> tables = (ArrayList<String>)query.list();
			for (int i = 0; i < tables.size(); i++) {
				StringBuffer sql = new StringBuffer("select * from ");
				sql.append(tables.get(i)).append(" where ").append(keyName).append("=?");
				query = session.createSQLQuery(sql.toString());
				query.addEntity(clz);
				query.setParameter(0, id);
				result = query.list();
				// An empty list moves on to the next table; if none matches, the last empty list
				// comes back, or null when no table matched the prefix.
				if (result != null && result.size() > 0) {
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	public Session getSession(){
		return HibernateTool.getSession(name);
	}
	/**
	 * For name "bak" the classpath resource "hibernate_bak.cfg.xml" is loaded; it is only reached
	 * while daoMap is locked.
	 */
	private void initConfig(String name) {
		HibernateTool.initConfig(name,
				getClass().getClassLoader().getResource("hibernate_" + name + ".cfg.xml"));
		daoMap.put(name, true);
	}
	public static void main(String[] args) {
		for(int i=0;i<5;i++){
			new Thread(new Runnable(){
				public void run() {
					try {
						// Reads Thread's private target field by reflection to print the class of
						// the Runnable each of the five threads was started with.
						Field f = Thread.class.getDeclaredField("target"); 
						f.setAccessible(true); 
						System.out.println(f.get(Thread.currentThread()).getClass().getName()); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
