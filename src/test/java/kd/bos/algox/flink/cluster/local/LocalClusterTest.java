/*
 * Runs end-to-end jobs through FlinkJobClient on the in-process local cluster, against an H2
 * database on route t with a three-row table src. The alias slow, mapped to Thread.sleep, keeps a
 * job running. Tests cover blocking commits (plain, in a transaction and with prepared
 * statements), async commit with a callback, progress and existence checks, cancel on running
 * timeout, explicit cancel, input errors, local configuration loading, the disabled switch and the
 * input semaphore. Each copy job writes to a table of its own because all tests share one cluster.
 */
package kd.bos.algox.flink.cluster.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.InputSemaphoreFactory;
import kd.bos.algox.flink.core.inout.DbInputExecutor;
import kd.bos.algox.flink.jobclient.FlinkJobClient;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.messages.webmonitor.JobDetails;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs on the in-process local cluster, started once for the class.
 */
public class LocalClusterTest {

	private static final String URL = "jdbc:h2:mem:local;DB_CLOSE_DELAY=-1";
	private static final RowMeta META = new RowMeta(new String[] { "id", "name" },
			new DataType[] { DataType.IntegerType, DataType.StringType });
	/**
	 * Thread.sleep returns void, so slow(60000) yields null and every row passes the filter. Each
	 * row first waits 60000 ms, which keeps the job running long enough to time out or be
	 * cancelled.
	 */
	private static final String SLOW = "select id, name from src where slow(60000) is null";
	private final FlinkJobClient client = new FlinkJobClient();

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("db.route.t.url", URL);
		System.setProperty("algox.local.worker.memory", "64");
		System.setProperty("algox.worker.network.memory", "64");
		System.setProperty("algox.local.worker.threads", "4");
		// The inputs built by copyJob need a RequestContext on the thread.
		RequestContext.set(new RequestContext());
		execute("create table src(id int, name varchar(20))", "insert into src values (1, 'a'), (2, 'b'), (3, 'c')",
				"create alias slow for 'java.lang.Thread.sleep(long)'");
	}

	private static void execute(String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	private static int count(String table) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Creates the target table if absent and builds a one-node job copying the query's rows into
	 * it; params bind to the query's placeholders in order.
	 */
	private static JobContext copyJob(String sql, String table, boolean needTx, Object... params) throws Exception {
		execute("create table if not exists " + table + "(id int, name varchar(20))");
		JobContext context = new JobContext("copy to " + table);
		DbOutput output = new DbOutput("t", "insert into " + table + " values (?, ?)", META);
		output.setNeedTx(needTx);
		Input input = new DbInput("algo", "t", sql, params, META);
		context.createInput(input).output(output);
		return context;
	}

	private static class Callback implements AlgoXCallBack {
		/**
		 * Completes with null from onFinished or with the exception from onFailed, so a null
		 * result means success.
		 */
		final CompletableFuture<Exception> result = new CompletableFuture<>();

		public void onFinished() {
			result.complete(null);
		}

		public void onFailed(Exception e) {
			result.complete(e);
		}
	}

	@Test
	public void commitWritesRowsPlainInTxAndPrepared() throws Exception {
		// Each commit blocks until the job ends: 60 s to commit, 120 s to run.
		client.commit(copyJob("select id, name from src", "plain", false), 60, 120, TimeUnit.SECONDS);
		assertEquals(3, count("plain"));
		// Parameter 0 in id > ? keeps all three rows, so the count is still 3.
		client.commit(copyJob("select id, name from src where id > ?", "tx", true, 0), 60, 120, TimeUnit.SECONDS);
		assertEquals(3, count("tx"));
		// Switches the output to prepared statements for this one commit; the finally block clears
		// it so later tests are unaffected.
		System.setProperty("algox.output.dbOutputUseDBPrepared", "true");
		try {
			client.commit(copyJob("select id, name from src", "prepared", false), 60, 120, TimeUnit.SECONDS);
		} finally {
			System.clearProperty("algox.output.dbOutputUseDBPrepared");
		}
		assertEquals(3, count("prepared"));
	}

	@Test
	public void asyncCommitCallsBackAndJobIsFollowed() throws Exception {
		Callback callback = new Callback();
		String jobId = client.asyncCommit(copyJob("select id, name from src", "async", false), 60, 120,
				TimeUnit.SECONDS, callback);
		// A null result means onFinished was called.
		assertEquals(null, callback.result.get(60, TimeUnit.SECONDS));
		assertEquals(3, count("async"));
		// A finished job reports progress 100.
		assertEquals(100, client.getJobProgress(jobId));
		assertTrue(client.checkJobExists(jobId));
		// A freshly generated JobID that was never submitted is reported absent.
		assertFalse(client.checkJobExists(new JobID().toHexString()));
	}

	@Test
	public void commitAutoCancelStopsJobPastItsTimeout() throws Exception {
		try {
			// A running timeout of 2 s against SLOW's 60 s sleep makes commitAutoCancel throw
			// RunningTimeoutException.
			client.commitAutoCancel(copyJob(SLOW, "slow", false), 60, 2, TimeUnit.SECONDS);
			fail();
		} catch (RunningTimeoutException expected) {
		}
		// Then waits up to 30 s until every job the dispatcher knows has reached a globally
		// terminal state, which shows the timed-out job was cancelled; jobs from other tests count
		// too.
		long end = System.currentTimeMillis() + 30_000;
		while (LocalMasterRuntimeContext.getDispatcherGateway().requestMultipleJobDetails(Time.seconds(10)).get()
				.getJobs().stream().anyMatch(job -> !job.getStatus().isGloballyTerminalState())) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void cancelEndsRunningJob() throws Exception {
		JobContext context = copyJob(SLOW, "cancelled", false);
		Callback callback = new Callback();
		String jobId = client.asyncCommit(context, 60, 120, TimeUnit.SECONDS, callback);
		// Gives the job a second to start running before it is cancelled.
		Thread.sleep(1000);
		client.cancel(context, jobId, 30, TimeUnit.SECONDS);
		// A non-null result means the callback went through onFailed.
		assertTrue(callback.result.get(60, TimeUnit.SECONDS) != null);
		JobDetail detail = LocalClusterClient.instance.getJobDetail(JobID.fromHexString(jobId));
		assertEquals(JobStatus.FAILED, detail.getStatus());
		// Cancellation is reported as FAILED with that message.
		assertEquals("Job has been canceled", detail.getException().getMessage());
	}

	@Test
	public void failingInputGivesItsOwnError() throws Exception {
		try {
			client.commit(copyJob("select id, name from missing_table", "failed", false), 60, 120, TimeUnit.SECONDS);
			fail();
		} catch (AlgoException e) {
			// The error carries the input's own query failure rather than a generic job failure.
			assertTrue(e.getMessage(), e.getMessage().contains("KDException: Query failed on route t"));
		}
	}

	@Test
	public void configurationFromTextAndFromOldKeys() {
		// Text configuration holds key=value pairs separated by newlines.
		System.setProperty("algox.local.config", "algox.master.port=7801\nalgox.master.memory=300");
		try {
			Configuration text = LocalConfigurationLoader.getConfiguration();
			assertEquals(7801, (int) text.get(JobManagerOptions.PORT));
			int webPort = text.get(RestOptions.PORT);
			// No web port is given, so the loader picks one above the master port and publishes it
			// as algox.local.master.webport.
			assertTrue(webPort > 7801);
			assertEquals(String.valueOf(webPort), System.getProperty("algox.local.master.webport"));

			// Without text configuration, the separate keys apply: master port 7811, and
			// algox.local.master.webport 7812 wins over algox.master.webport 7813.
			System.clearProperty("algox.local.config");
			System.clearProperty("algox.local.master.port");
			System.setProperty("algox.master.port", "7811");
			System.setProperty("algox.local.master.webport", "7812");
			System.setProperty("algox.master.webport", "7813");
			Configuration old = LocalConfigurationLoader.getConfiguration();
			assertEquals(7811, (int) old.get(JobManagerOptions.PORT));
			assertEquals(7812, (int) old.get(RestOptions.PORT));
		} finally {
			System.clearProperty("algox.local.config");
			System.clearProperty("algox.master.port");
			System.clearProperty("algox.master.webport");
		}
	}

	@Test
	public void disabledLocalClusterRefusesJobs() throws Exception {
		System.setProperty("algox.local.enable", "false");
		try {
			// A fresh client reads the switch at submit time and refuses with that exact message.
			new LocalClusterClient().submitJob(copyJob("select id, name from src", "disabled", false), 10);
			fail();
		} catch (AlgoException e) {
			assertEquals("AlgoX local cluster disabled.", e.getMessage());
		} finally {
			System.clearProperty("algox.local.enable");
		}
	}

	@Test
	public void inputSemaphoreLimitsOpensAndKeepsHeldPermitsOnResize() throws Exception {
		// One permit; the test takes it, so an executor's open has to wait.
		ConfigurationUtil.set("algox.input.semaphore.count", "1");
		ConfigurationUtil.set("algox.input.semaphore.enable", "true");
		try {
			InputSemaphoreFactory.getSemaphore().acquire(1);
			DbInputExecutor executor = new DbInputExecutor(
					new DbInput("algo", "t", "select id, name from src", null, META), new JobContext("semaphore"));
			CompletableFuture<Void> opened = CompletableFuture.runAsync(executor::open);
			Thread.sleep(500);
			// After 500 ms, open is still blocked on the permit.
			assertFalse(opened.isDone());
			InputSemaphoreFactory.getSemaphore().release(1);
			// Releasing the permit lets open finish within 10 s.
			opened.get(10, TimeUnit.SECONDS);
			executor.close();

			// Resize check: with a count of 3, two permits are taken, leaving 1. Raising the count
			// to 5 gives 5 - 2 = 3 available, so held permits stay counted as held.
			ConfigurationUtil.set("algox.input.semaphore.count", "3");
			InputSemaphoreFactory.getSemaphore().acquire(2);
			ConfigurationUtil.set("algox.input.semaphore.count", "5");
			assertEquals(3, InputSemaphoreFactory.getSemaphore().availablePermits());
		} finally {
			ConfigurationUtil.set("algox.input.semaphore.enable", "false");
		}
	}
}
