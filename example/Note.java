import com.solrofen.newdb.INativeSqlEntity;

/**
 * The example's entity, mapped to table note by Note.hbm.xml.
 */
public class Note implements INativeSqlEntity {
	int id;
	String text;

	public Note() {
	}

	public Note(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public Object[] toArrayValues() {
		return new Object[] { id, text };
	}

	public String toString() {
		return "Note " + id + ": " + text;
	}
}
