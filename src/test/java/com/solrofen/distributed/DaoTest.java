/*
 * Tests Dao on database id "test" with table dao_item, which the class fixture creates and drops.
 * Results are checked through nameOf, which reads with a fresh Dao, so only committed rows count.
 * Each test uses its own ids because the table persists across tests, which run in no fixed order.
 */
package com.solrofen.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.engine.SessionFactoryImplementor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DaoTest {
	/**
	 * Runs the statements on the Dao's JDBC connection and commits, so the changes are visible to
	 * Dao instances created later.
	 */
	private static void sql(String... statements) throws Exception {
		Dao dao = new Dao("test");
		Statement st = dao.getConnection().createStatement();
		for (String s : statements) {
			st.executeUpdate(s);
		}
		dao.commit();
		dao.close();
	}

	@BeforeClass
	public static void createTable() throws Exception {
		sql("DROP TABLE IF EXISTS dao_item",
				"CREATE TABLE dao_item (id INT PRIMARY KEY, name VARCHAR(50))");
	}

	@AfterClass
	public static void dropTable() throws Exception {
		sql("DROP TABLE dao_item");
	}

	private static String nameOf(int id) {
		Dao dao = new Dao("test");
		Item item = (Item) dao.locate(Item.class, id);
		dao.close();
		return item == null ? null : item.name;
	}

	@Test
	public void writeCommitRollbackSaveDeleteThroughTheInterface() {
		com.solrofen.db.Dao dao = new Dao("test");
		dao.insert(new Item(1, "one"));
		dao.commit();
		dao.close();
		assertEquals("one", nameOf(1));

		dao = new Dao("test");
		dao.insert(new Item(2, "two"));
		// The insert is flushed before the rollback, so the null below shows that the rollback
		// discards flushed writes as well.
		dao.flush();
		dao.rollBack();
		dao.close();
		assertNull(nameOf(2));

		dao = new Dao("test");
		Item item = (Item) dao.locate(Item.class, new Object[] { "one" }, new String[] { "name" });
		assertEquals(1, item.id);
		item.name = "uno";
		dao.save(item);
		dao.commit();
		dao.close();
		assertEquals("uno", nameOf(1));

		dao = new Dao("test");
		dao.delete(dao.locate(Item.class, 1));
		dao.commit();
		dao.close();
		assertNull(nameOf(1));
	}

	@Test
	public void closeUnbindsAndClosesTheSessionWhenTheCommitFails() throws Exception {
		sql("INSERT INTO dao_item VALUES (5, 'five')");
		Dao dao = new Dao("test");
		Session session = dao.getSession();
		// Id 5 already exists, so the commit inside close fails. Afterwards the old session must
		// be closed and getSession must hand out a new one, which the second close releases.
		dao.insert(new Item(5, "again"));
		try {
			dao.close();
			fail("duplicate key committed");
		} catch (HException e) {
		}
		assertFalse(session.isOpen());
		assertNotSame(session, dao.getSession());
		dao.close();
	}

	@Test
	public void locateLockInBothForms() {
		Dao dao = new Dao("test");
		dao.insert(new Item(3, "three"));
		dao.commit();
		dao.begin();
		dao.setTransactionTimeOut(5);
		// Clearing empties the session, so locateLock has to query the database instead of
		// returning the instance inserted above.
		dao.clear();
		assertEquals("three", ((Item) dao.locateLock(Item.class, 3)).name);
		dao.clear();
		assertEquals(3, ((Item) dao.locateLock(Item.class, new Object[] { "three" },
				new String[] { "name" })).id);
		// Removes row 3 so that this test leaves no row behind.
		dao.delete(dao.getSession().get(Item.class, 3));
		dao.commit();
		dao.close();
	}

	@Test
	public void insertOrUpdateInsertsThenUpdates() {
		Dao dao = new Dao("test");
		dao.insertOrUpdate(new Item(4, "first"));
		dao.commit();
		dao.close();
		assertEquals("first", nameOf(4));

		dao = new Dao("test");
		// Id 4 now exists, so this second call must update the row rather than fail on the key.
		dao.insertOrUpdate(new Item(4, "second"));
		dao.commit();
		dao.close();
		assertEquals("second", nameOf(4));
	}

	@Test
	public void factoryUsesTheDialectOfDbInfo() {
		new Dao("test").close();
		assertEquals(DaoFactory.getDbInfo("test").getDialect(),
				((SessionFactoryImplementor) HibernateTool.getSessionFactory("test")).getDialect()
						.getClass().getName());
	}

	@Test
	public void nullIdGivesNull() {
		Dao dao = new Dao("test");
		assertNull(dao.locate(Item.class, null));
		assertNull(dao.locateLock(Item.class, null));
		dao.close();
	}
}
