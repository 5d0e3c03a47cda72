/*
 * Keeps, per database id, one SessionFactory plus one ThreadLocal slot each for a session and a
 * transaction, so every thread gets its own session and transaction per id. An initConfig overload
 * must register an id first, since the other methods fetch its ThreadLocal without a check.
 * getSession opens a session lazily, and beginTransaction starts one transaction that is reused
 * until commitTransaction or rollbackTransaction clears the slot. closeSession commits, unbinds
 * both and closes.
 */
package com.solrofen.distributed;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;

public class HibernateTool {
	private static Logger log = Logger.getLogger(HibernateTool.class);

	private static Map<String, SessionFactory> sessionFactory = new ConcurrentHashMap<String, SessionFactory>();
	private static final Map<String, ThreadLocal> threadSession = new ConcurrentHashMap<String, ThreadLocal>();
	private static final Map<String, ThreadLocal> threadTransaction = new ConcurrentHashMap<String, ThreadLocal>();

	/**
	 * DBInfo's connection values override those in the XML; registering an id again swaps in fresh
	 * ThreadLocals, so sessions bound under the old ones are no longer found.
	 */
	public static void initConfig(DBInfo dbInfo, Document doc) {
		Configuration conf = new Configuration().configure(doc);
		conf.setProperty("hibernate.connection.url", dbInfo.getUrl());
		conf.setProperty("hibernate.connection.username", dbInfo.getName());
		conf.setProperty("hibernate.connection.password", dbInfo.getPwd());
		conf.setProperty("hibernate.connection.driver_class", dbInfo.getDriver());
		conf.setProperty("hibernate.dialect", dbInfo.getDialect());
		SessionFactory factory = conf.buildSessionFactory();
		sessionFactory.put(dbInfo.getId(), factory);
		threadTransaction.put(dbInfo.getId(), new ThreadLocal());
		threadSession.put(dbInfo.getId(), new ThreadLocal());
	}

	/**
	 * Builds the id's factory from a whole configuration file, connection settings included.
	 */
	public static void initConfig(String id, URL cfg) {
		SessionFactory factory = new Configuration().configure(cfg).buildSessionFactory();
		sessionFactory.put(id, factory);
		threadTransaction.put(id, new ThreadLocal());
		threadSession.put(id, new ThreadLocal());
	}

	public static SessionFactory getSessionFactory(String id) {
		return sessionFactory.get(id);
	}

	public static Session getSession(String id) throws HException {
		// The first call on a thread opens and binds a session; later calls on that thread get the
		// same one until closeSession.
		Session s = (Session) threadSession.get(id).get();
		try {
			if (s == null) {
				s = getSessionFactory(id).openSession();
				threadSession.get(id).set(s);
			}
		} catch (HibernateException ex) {
			throw new HException(ex);
		}
		return s;
	}

	public static void closeSession(String id) throws HException {
		// Commits first. A failed commit rolls back and throws, after the session is unbound
		// and closed.
		try {
			commitTransaction(id);
		} finally {
			try {
				Session s = (Session) threadSession.get(id).get();
				threadSession.get(id).set(null);
				threadTransaction.get(id).set(null);
				if (s != null && s.isOpen())
					s.close();
			} catch (HibernateException ex) {
				throw new HException(ex);
			}
		}
	}

	public static void beginTransaction(String id) throws HException {
		Transaction tx = (Transaction) threadTransaction.get(id).get();
		try {
			// An existing transaction is kept, so a second begin on the same thread does nothing.
			if (tx == null) {
				tx = getSession(id).beginTransaction();
				threadTransaction.get(id).set(tx);
			}
		} catch (HibernateException ex) {
			throw new HException(ex);
		}
	}

	public static void commitTransaction(String id) throws HException {
		Transaction tx = (Transaction) threadTransaction.get(id).get();
		try {
			// A transaction already committed or rolled back is skipped, yet the slot is cleared
			// either way.
			if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack())
				tx.commit();
			threadTransaction.get(id).set(null);
		} catch (HibernateException ex) {
			ex.printStackTrace();
			// On a failed commit the transaction is rolled back, which also clears its slot,
			// before the error is rethrown.
			rollbackTransaction(id);
			throw new HException(ex);
		}
	}

	public static void rollbackTransaction(String id) throws HException {
		Transaction tx = (Transaction) threadTransaction.get(id).get();
		try {
			// Cleared before the rollback, so even a failing rollback leaves no stale transaction
			// for the next begin.
			threadTransaction.get(id).set(null);
			if (tx != null && !tx.wasCommitted()
					&& !tx.wasRolledBack()) {
				tx.rollback();
			}
		} catch (HibernateException ex) {
			throw new HException(ex);
		}
	}
	
	public static void setTransactionTimeOut(String id,int timeout) {
		// Only acts on a transaction already begun on this thread; otherwise nothing happens.
		Transaction tx = (Transaction) threadTransaction.get(id).get();
		if (tx != null)
			tx.setTimeout(timeout);
	}

	public static void main(String[] args) {
	}
}
