/*
 * Gives one database id a data-access object whose work runs on the calling thread's Hibernate
 * session and transaction, as kept by HibernateTool. The first construction for an id, under a
 * lock on a static map of set-up ids, parses a default Hibernate XML from the classpath once and
 * hands it with the id's DBInfo to HibernateTool. Every construction then starts or reuses a
 * transaction on the current thread. All later calls reach the session bound to whichever thread
 * makes them.
 */
package com.solrofen.distributed;

import com.solrofen.newdb.INativeSqlEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.w3c.dom.Document;

public class Dao implements com.solrofen.db.Dao {
	/**
	 * Ids whose session factory is already built; it is read and written only inside the
	 * constructor's synchronized block, so setup runs once per id even when constructors race.
	 */
	private static final Map<String, Boolean> daoMap = new HashMap<String, Boolean>();

	private String daoId;

	public Dao(String daoId) {
		this.daoId = daoId;
		synchronized (daoMap) {
			if (daoMap.get(daoId) == null) {
				this.initConfig(DaoFactory.getDbInfo(daoId));
			}
		}
		// If this thread already holds a transaction for the id, HibernateTool keeps it rather
		// than opening another.
		HibernateTool.beginTransaction(daoId);
	}

	public void insert(Object dpo) throws HException {
		try {
			HibernateTool.getSession(daoId).save(dpo);
		} catch (HibernateException ex) {
			ex.printStackTrace();
			throw new HException(ex);
		}
	}

	// Runs the named query "<SimpleClassName>_insert", binding the entity's values to arg0..argN.
	public void insertOrUpdate(INativeSqlEntity entity) {
		String tableName = entity.getClass().getSimpleName();
		Query query = HibernateTool.getSession(daoId).getNamedQuery(
				tableName + "_insert");
		Object[] values = entity.toArrayValues();
		// Values are bound by position, so the order from toArrayValues must match arg0, arg1 and
		// so on in the named query; an empty array runs it with nothing bound.
		for (int i = 0; i < values.length; i++) {
			query.setParameter("arg" + i, values[i]);
		}
		query.executeUpdate();
	}

	/**
	 * saveOrUpdate inserts a transient object and updates a detached one.
	 */
	public void save(Object dpo) throws HException {
		try {
			HibernateTool.getSession(daoId).saveOrUpdate(dpo);
		} catch (HibernateException ex) {
			throw new HException(ex);
		}
	}

	public void setTransactionTimeOut(int timeout) {
		HibernateTool.setTransactionTimeOut(daoId, timeout);
	}

	public void commit() {
		HibernateTool.commitTransaction(daoId);
	}

	public void begin() {
		HibernateTool.beginTransaction(daoId);
	}

	public void delete(Object po) throws HException {
		try {
			HibernateTool.getSession(daoId).delete(po);
		} catch (HibernateException ex) {
			throw new HException(ex);
		}
	}

	public void rollBack() {
		HibernateTool.rollbackTransaction(daoId);
	}

	public void close() {
		HibernateTool.closeSession(daoId);
	}

	/**
	 * Adds one equality test per value[i] against property column[i], so column needs at least as
	 * many entries as value; returns the first match, or null when none matches or Hibernate
	 * throws.
	 */
	public Object locate(Class<?> clz, Object[] value, String[] column) {
		Session session = HibernateTool.getSession(daoId);
		try {
			Criteria query = session.createCriteria(clz);
			for (int i = 0; i < value.length; i++) {
				query.add(Restrictions.eq(column[i], value[i]));
			}
			query.setMaxResults(1);
			if (query.list().size() > 0) {
				return query.list().get(0);
			}
			return null;
		} catch (HibernateException e) {
			return null;
		}
	}

	/**
	 * Same lookup as locate, then asks the session for an UPGRADE lock on the found object, which
	 * lasts until the thread's transaction ends.
	 */
	public Object locateLock(Class<?> clz, Object[] value, String[] column) {
		Session session = HibernateTool.getSession(daoId);
		try {
			Criteria query = session.createCriteria(clz);
			for (int i = 0; i < value.length; i++) {
				query.add(Restrictions.eq(column[i], value[i]));
			}
			query.setMaxResults(1);
			if (query.list().size() > 0) {
				Object rlt = query.list().get(0);
				session.lock(rlt, LockMode.UPGRADE);
				return rlt;
			}
			return null;
		} catch (HibernateException e) {
			return null;
		}
	}

	public void flush() {
		Session session = HibernateTool.getSession(daoId);
		try {
			session.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		Session session = HibernateTool.getSession(daoId);
		try {
			session.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null id returns null without opening a session.
	 */
	public Object locate(Class<?> clz, Serializable id) {
		if (id == null) {
			return null;
		}
		Session session = HibernateTool.getSession(daoId);
		Object bpo = null;
		try {
			bpo = session.get(clz, id);
		} catch (HibernateException e) {
			return null;
		}
		return bpo;
	}

	public Object locateLock(Class<?> clz, Serializable id) {
		if (id == null) {
			return null;
		}
		Session session = HibernateTool.getSession(daoId);
		Object bpo = null;
		try {
			bpo = session.get(clz, id, LockMode.UPGRADE);
		} catch (HibernateException e) {
			return null;
		}
		return bpo;
	}

	public Connection getConnection() {
		try {
			return HibernateTool.getSession(daoId).connection();
		} catch (HibernateException e) {
			e.printStackTrace();
			throw new HException(e.getMessage());
		}
	}

	public Session getSession() {
		return HibernateTool.getSession(daoId);
	}

	private void initConfig(DBInfo dbInfo) {
		if (defaultXml == null) {
			this.initXml();
		}
		HibernateTool.initConfig(dbInfo, defaultXml);
		daoMap.put(daoId, true);
	}

	private static Document defaultXml;

	/**
	 * Parses hibernate_default.cfg.xml with validation, namespaces and DTD loading turned off, so
	 * no external DTD is loaded; a failure is only printed, and the stream is closed in every
	 * case.
	 */
	private void initXml() {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		InputStream input = null;
		try {
			input = this.getClass().getClassLoader().getResourceAsStream(
					"hibernate_default.cfg.xml");
			domFactory.setValidating(false);
			domFactory.setFeature("http://xml.org/sax/features/namespaces",
					false);
			domFactory.setFeature("http://xml.org/sax/features/validation",
					false);
			domFactory
					.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
							false);
			domFactory
					.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			defaultXml = domBuilder.parse(input);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts five threads that each read Thread's private target field by reflection and print the
	 * class name of the Runnable they run.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 5; i++) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Field f = Thread.class.getDeclaredField("target");
						f.setAccessible(true);
						System.out.println(f.get(Thread.currentThread())
								.getClass().getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
