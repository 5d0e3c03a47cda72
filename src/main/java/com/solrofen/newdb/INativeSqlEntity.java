/*
 * Exposes an entity's values in the positional order its named insert query binds.
 */
package com.solrofen.newdb;

public interface INativeSqlEntity {
	public Object[] toArrayValues();
}
