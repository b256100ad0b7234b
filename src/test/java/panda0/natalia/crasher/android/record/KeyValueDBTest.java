/*
 * Checks that KeyValueDB keeps a separate key set for each table chosen with useTable, replaces a
 * key's value in place, and stores a key holding quotes and SQL text verbatim while the other
 * table keeps its records.
 */
package panda0.natalia.crasher.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueDBTest {

	@Test
	public void tablesKeepTheirOwnKeysAndReplaceInPlace() {
		KeyValueDB db = KeyValueDB.getInstance(RuntimeEnvironment.getApplication());
		db.useTable("tFirst");
		db.store("a", "1");
		db.store("b", "1");
		// Storing a again replaces its value, so the table still holds two records with a first.
		db.store("a", "2");
		List<KVRecord> all = db.getAllKVRecord();
		assertEquals(2, all.size());
		assertEquals("a", all.get(0).getKey());
		assertEquals("2", all.get(0).getValue());

		db.useTable("tSecond");
		assertNull(db.getKVRecord("a"));
		db.store("x'; DROP TABLE tFirst; --", "v");
		assertEquals("v", db.getKVRecord("x'; DROP TABLE tFirst; --").getValue());

		db.useTable("tFirst");
		assertEquals("1", db.getKVRecord("b").getValue());
	}
}
