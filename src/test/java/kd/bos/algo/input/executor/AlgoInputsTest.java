/*
 * Tests the input executors against an in-memory H2 table, fruit, with three rows, reached as
 * route t through system properties. Cases cover the memory-cell quota of collection inputs, DB
 * and ORM reads, the sharding hint captured when an input is built, a Hessian round trip of a
 * non-serializable value, and the need for a RequestContext. Each test gets a fresh
 * RequestContext; cleanup clears it, closes any hint left on the thread and unsets the quota.
 */
package kd.bos.algo.input.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.mm.QuoteCalculator;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Utils;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.ShardingHintContext;

public class AlgoInputsTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
	 * created once stays for every test.
	 */
	private static final String URL = "jdbc:h2:mem:algoinputs;DB_CLOSE_DELAY=-1";
	private static final String QUOTA = "algo.memory.cells.quota";
	private static final RowMeta META = new RowMeta(new String[] { "id", "name" },
			new DataType[] { DataType.LongType, DataType.StringType });

	@BeforeClass
	public static void createTable() throws Exception {
		System.setProperty("db.route.t.url", URL);
		System.setProperty("orm.route", "t");
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("create table fruit(id int, name varchar(20))");
			st.execute("insert into fruit values (1, 'apple'), (2, 'pear'), (3, 'plum')");
		}
	}

	@Before
	public void bindContext() {
		RequestContext.set(new RequestContext());
	}

	@After
	public void clear() {
		RequestContext.set(null);
		// Closes a hint that a failing test left behind, so it cannot reach the next test on this
		// thread.
		if (ShardingHintContext.get() != null) {
			ShardingHintContext.get().close();
		}
		ConfigurationUtil.set(QUOTA, null);
	}

	@Test
	public void collectionRowsAreCountedWhileOpenAndRefusedPastTheQuota() {
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "apple" }, new Object[] { 2, "pear" });
		// addAndGetCells(0) reads the counter without changing it; it serves as a baseline because
		// other code may already hold cells.
		long before = QuoteCalculator.addAndGetCells(0);
		CollectionInputExecutor executor = new CollectionInputExecutor(new CollectionInput(META, rows));
		executor.open();
		// Two rows of two fields count as 4 cells while the executor is open, and closing gives
		// them back.
		assertEquals(before + 4, QuoteCalculator.addAndGetCells(0));
		assertEquals(Arrays.asList(row(1L, "apple"), row(2L, "pear")), rest(executor));
		executor.close();
		assertEquals(before, QuoteCalculator.addAndGetCells(0));

		// A quota of before + 3 is one short of the 4 cells needed, so the constructor itself
		// throws and the counter stays at before.
		ConfigurationUtil.set(QUOTA, String.valueOf(before + 3));
		assertThrows(AlgoException.class, () -> new CollectionInputExecutor(new CollectionInput(META, rows)));
		assertEquals(before, QuoteCalculator.addAndGetCells(0));
	}

	@Test
	public void dbInputReadsTheQueryAgainstRowMetaThenNull() {
		// Parameter 1 in id > ? keeps ids 2 and 3; META's LongType makes them 2L and 3L although
		// the column is int.
		DbInputExecutor executor = new DbInputExecutor(new DbInput("algo", "t",
				"select id, name from fruit where id > ? order by id", new Object[] { 1 }, META));
		executor.open();
		try {
			assertEquals(Arrays.asList(row(2L, "pear"), row(3L, "plum")), rest(executor));
			// After the rows run out, next() gives null.
			assertNull(executor.next());
		} finally {
			executor.close();
		}
	}

	@Test
	public void ormInputReadsFilteredRowsWithAndWithoutRowMeta() {
		QFilter[] filters = { new QFilter("id", "<", 3) };
		OrmInput typed = new OrmInput("algo", "fruit", "id, name", filters, META, 100);
		OrmInput derived = new OrmInput("algo", "fruit", "id, name", filters);
		// Without a RowMeta, the meta is derived from the two selected fields.
		assertEquals(2, derived.getRowMeta().getFieldCount());
		assertEquals(Arrays.asList(row(1L, "apple"), row(2L, "pear")), read(new OrmInputExecutor(typed)));
		// The derived meta yields Integer ids where META yields Long, and Integer 1 does not equal
		// Long 1L, so the two expectations differ.
		assertEquals(Arrays.asList(row(1, "apple"), row(2, "pear")), read(new OrmInputExecutor(derived)));
	}

	@Test
	public void inputsReadUnderTheHintTheyWereBuiltWithAndCloseIt() {
		// The hint is on the thread only while the inputs are built and is closed before any is
		// opened. Each executor must put that same hint back on open and remove it on close.
		ShardingHintContext hint = new ShardingHintContext();
		hint.set();
		List<InputExecutor<?>> executors = Arrays.asList(
				new DbInputExecutor(new DbInput("algo", "t", "select id, name from fruit where name = ?",
						new Object[] { "plum" }, META)),
				new OrmInputExecutor(new OrmInput("algo", "fruit", "id, name",
						new QFilter[] { new QFilter("name", "=", "plum") }, META, 100)),
				new OqlInputExecutor(new OqlInput("algo", "select id, name from fruit where name = ?",
						new Object[] { "plum" }, META)));
		hint.close();
		for (InputExecutor<?> executor : executors) {
			executor.open();
			assertSame(hint, ShardingHintContext.get());
			assertEquals(Arrays.asList(row(3L, "plum")), rest(executor));
			executor.close();
			assertNull(ShardingHintContext.get());
		}
	}

	@Test
	public void hessianRoundTripKeepsNonSerializableObjects() throws Exception {
		Object value = Arrays.asList("apple", 2L, new Fruit(3, "plum"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fruit is not Serializable, yet the Hessian round trip gives back an equal list.
		Utils.newHessianSerialize().serialize(value, out);
		assertEquals(value, Utils.newHessianSerialize().deserialize(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void inputsNeedARequestContext() {
		// With no RequestContext on the thread, every input constructor throws.
		RequestContext.set(null);
		assertThrows(AlgoException.class, () -> new DbInput("algo", "t", "select id from fruit", null, META));
		assertThrows(AlgoException.class, () -> new OqlInput("algo", "select id from fruit", null, META));
		assertThrows(AlgoException.class, () -> new OrmInput("algo", "fruit", "id", null, META));
	}

	private static List<List<Object>> read(InputExecutor<?> executor) {
		executor.open();
		try {
			return rest(executor);
		} finally {
			executor.close();
		}
	}

	/**
	 * Drains with hasNext/next and copies each row's values into a List, so rows compare by value.
	 */
	private static List<List<Object>> rest(InputExecutor<?> executor) {
		List<List<Object>> rows = new ArrayList<>();
		while (executor.hasNext()) {
			rows.add(Arrays.asList(((AbstractRow) executor.next()).values()));
		}
		return rows;
	}

	private static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	/** Not Serializable. */
	static class Fruit {
		/**
		 * equals and hashCode use both fields, so the deserialized copy compares equal to the
		 * original.
		 */
		int id;
		String name;

		Fruit(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Fruit && ((Fruit) o).id == id && Objects.equals(((Fruit) o).name, name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, name);
		}
	}
}
