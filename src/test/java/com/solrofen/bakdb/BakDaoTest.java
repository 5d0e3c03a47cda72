/*
 * Tests BakDao on database id "bak". A class fixture fills the current table dao_item and the
 * archive tables arch_item_2024 and arch_item_2025. The tests read those rows back by column or by
 * table prefix, and the fixture drops the tables afterwards.
 */
package com.solrofen.bakdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrofen.distributed.Item;

public class BakDaoTest {
	private static final String[] TABLES = { "dao_item", "arch_item_2024", "arch_item_2025" };

	@BeforeClass
	public static void createTables() {
		BakDao dao = new BakDao("bak");
		Session session = dao.getSession();
		for (String table : TABLES) {
			session.createSQLQuery("DROP TABLE IF EXISTS " + table).executeUpdate();
			session.createSQLQuery("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(50))")
					.executeUpdate();
		}
		session.createSQLQuery("INSERT INTO dao_item VALUES (10, 'current')").executeUpdate();
		// Ids 2 and 3 both hold 'two', and id 1 sits in both archive tables under different names,
		// which lets the prefix tests tell the two tables apart.
		session.createSQLQuery("INSERT INTO arch_item_2024 VALUES (1, 'old'), (2, 'two'), (3, 'two')")
				.executeUpdate();
		session.createSQLQuery("INSERT INTO arch_item_2025 VALUES (1, 'new')").executeUpdate();
		dao.close();
	}

	@AfterClass
	public static void dropTables() {
		BakDao dao = new BakDao("bak");
		for (String table : TABLES) {
			dao.getSession().createSQLQuery("DROP TABLE " + table).executeUpdate();
		}
		dao.close();
	}

	@Test
	public void locateByColumnsAndLock() {
		BakDao dao = new BakDao("bak");
		assertEquals(10, ((Item) dao.locate(Item.class, new Object[] { "current" },
				new String[] { "name" })).id);
		// Clearing the session means locateLock does not get back the instance that locate left in
		// the session.
		dao.clear();
		assertEquals(10, ((Item) dao.locateLock(Item.class, new Object[] { "current" },
				new String[] { "name" })).id);
		assertNull(dao.locate(Item.class, new Object[] { "none" }, new String[] { "name" }));
		dao.close();
	}

	@Test
	public void locateSearchesTheLastSortingTableFirst() {
		BakDao dao = new BakDao("bak");
		// Id 1 must come from arch_item_2025 ('new'), not from arch_item_2024 ('old').
		assertEquals("new", ((Item) dao.locate(Item.class, 1, "arch_item_", "id")).name);
		assertNull(dao.locate(Item.class, 99, "arch_item_", "id"));
		assertNull(dao.locate(Item.class, null, "arch_item_", "id"));
		dao.close();
	}

	@Test
	public void listReturnsTheFirstNonEmptyTablesRows() {
		BakDao dao = new BakDao("bak");
		// Only arch_item_2024 has rows named 'two', so both rows come from it; a null value gives
		// null rather than an empty list.
		List rows = dao.list(Item.class, "two", "arch_item_", "name");
		assertEquals(2, rows.size());
		assertEquals("two", ((Item) rows.get(0)).name);
		assertNull(dao.list(Item.class, null, "arch_item_", "name"));
		dao.close();
	}
}
