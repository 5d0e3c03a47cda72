import java.sql.Statement;

import com.solrofen.bakdb.BakDao;
import com.solrofen.distributed.Dao;

/**
 * Writes and reads a row through Dao("example"), copies it into the archive table note_2025 and
 * finds it there through BakDao("archive").
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Dao dao = new Dao("example");
		dao.insert(new Note(1, "written by insert"));
		dao.commit();
		dao.begin();
		dao.insertOrUpdate(new Note(1, "changed by insertOrUpdate"));
		dao.commit();
		dao.begin();
		dao.clear();
		System.out.println("Dao.locate: " + dao.locate(Note.class, 1));

		Statement st = dao.getConnection().createStatement();
		st.executeUpdate("CREATE TABLE IF NOT EXISTS note_2025 LIKE note");
		st.executeUpdate("REPLACE INTO note_2025 SELECT * FROM note");
		dao.close(); // commits the copy

		BakDao archive = new BakDao("archive");
		System.out.println("BakDao.locate in note_*: " + archive.locate(Note.class, 1, "note_", "id"));
		archive.close();
	}
}
