package com.solrofen.distributed;

import com.solrofen.newdb.INativeSqlEntity;

/**
 * Test entity mapped to table dao_item by Item.hbm.xml.
 */
public class Item implements INativeSqlEntity {
	public int id;
	public String name;

	public Item() {
	}

	public Item(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Object[] toArrayValues() {
		return new Object[] { id, name };
	}
}
