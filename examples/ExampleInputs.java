/*
 * Creates an in-memory H2 table and runs each kind of input through its own executor in the
 * current thread, printing every row that comes back. The system properties route the name "demo"
 * to that database for both database and ORM lookups. A RequestContext is set before any executor
 * runs. The print method owns each executor's whole open, hasNext, next and close cycle.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.input.executor.CollectionInputExecutor;
import kd.bos.algo.input.executor.DbInputExecutor;
import kd.bos.algo.input.executor.OqlInputExecutor;
import kd.bos.algo.input.executor.OrmInputExecutor;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * Reads rows in this process through each input's executor: CollectionInput, DbInput, OrmInput
 * (with and without a rowMeta) and OqlInput, over an H2 table.
 */
public class ExampleInputs {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * the executors' later connections still find the fruit table.
	 */
	static final String URL = "jdbc:h2:mem:inputs;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		System.setProperty("db.route.demo.url", URL);
		System.setProperty("orm.route", "demo");
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("create table fruit(id int, name varchar(20))");
			st.execute("insert into fruit values (1, 'apple'), (2, 'pear'), (3, 'plum')");
		}
		RequestContext.set(new RequestContext());
		RowMeta meta = new RowMeta(new String[] { "id", "name" },
				new DataType[] { DataType.LongType, DataType.StringType });

		print("CollectionInput", new CollectionInputExecutor(new CollectionInput(meta,
				Arrays.asList(new Object[] { 7, "fig" }, new Object[] { 8, "kiwi" }))));
		// The parameter 3 binds to the placeholder, so of ids 1, 2 and 3 only 1 (apple) and 2
		// (pear) pass id < 3.
		print("DbInput", new DbInputExecutor(new DbInput("demo", "demo",
				"select id, name from fruit where id < ? order by id", new Object[] { 3 }, meta)));
		// The name <> 'pear' filter leaves apple and plum; the two OrmInput runs share it.
		QFilter[] filters = { new QFilter("name", "<>", "pear") };
		print("OrmInput", new OrmInputExecutor(new OrmInput("demo", "fruit", "id, name", filters, meta)));
		// No rowMeta is passed here, so the base executor starts with null rowMeta and dataTypes.
		print("OrmInput (derived rowMeta)", new OrmInputExecutor(new OrmInput("demo", "fruit", "id, name", filters)));
		// The pattern p% matches pear and plum but not apple.
		print("OqlInput", new OqlInputExecutor(new OqlInput("demo", "select id, name from fruit where name like ?",
				new Object[] { "p%" }, meta)));
		System.exit(0);
	}

	static void print(String name, InputExecutor<?> executor) {
		executor.open();
		try {
			while (executor.hasNext()) {
				// The cast to AbstractRow gives the whole value array for printing, where Row
				// alone offers only get by index.
				System.out.println(name + " row: " + Arrays.toString(((AbstractRow) executor.next()).values()));
			}
		} finally {
			// Closing in finally releases the executor even when a read throws.
			executor.close();
		}
	}
}
