package ua.lorletor.kassir;

import java.lang.reflect.Field;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.db.MyDatabaseHelper;

/** Test helper: the app keeps its database helper in static fields; each test starts with a new, empty database. */
public final class TestDb {

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { MyDatabaseHelper.class, DBConnector.class }) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
