/*
 * Sets up an H2 source table of three rows and an empty target whose via column records which job
 * wrote each row. It then commits three copy jobs to the local cluster through one FlinkJobClient.
 * The first two are committed directly, and the third is committed with asyncCommit while the main
 * thread waits on a latch. Afterwards it prints the target rows and asks the client for the last
 * job's progress and existence, and the cluster for its monitor URL. The local cluster is used
 * because algox.cluster.type is never set, which makes ClusterFactory fall back to it.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.jobclient.FlinkJobClient;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * Copies rows from a source table to a target table on the in-process local cluster, through
 * DbInput, OrmInput and OqlInput, each to a DbOutput.
 */
public class ExampleLocalJob {

	static final String URL = "jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		System.setProperty("db.route.demo.url", URL);
		System.setProperty("orm.route", "demo");
		System.setProperty("algox.local.worker.memory", "64");
		System.setProperty("algox.worker.network.memory", "64");
		System.setProperty("algox.local.worker.threads", "4");
		RequestContext.set(new RequestContext());
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("create table src(id int, name varchar(20))");
			st.execute("insert into src values (1, 'apple'), (2, 'pear'), (3, 'plum')");
			// Each job's insert fills via with a fixed tag (db, orm or oql), so the rows can be
			// told apart after all three jobs have run.
			st.execute("create table dst(id int, name varchar(20), via varchar(10))");
		}
		RowMeta meta = new RowMeta(new String[] { "id", "name" },
				new DataType[] { DataType.IntegerType, DataType.StringType });
		FlinkJobClient client = new FlinkJobClient();

		JobContext db = new JobContext("db-copy");
		// The parameters are null because this query has no placeholders.
		db.createInput(new DbInput("demo", "demo", "select id, name from src", null, meta))
				.output(new DbOutput("demo", "insert into dst values (?, ?, 'db')", meta));
		client.commit(db, 60, 120, TimeUnit.SECONDS);

		JobContext orm = new JobContext("orm-copy");
		// The filter id > 1 sends pear (2) and plum (3). This DbOutput is given a null rowMeta,
		// unlike the other two.
		orm.createInput(new OrmInput("demo", "src", "id, name", new QFilter[] { new QFilter("id", ">", 1) }))
				.output(new DbOutput("demo", "insert into dst values (?, ?, 'orm')", null));
		client.commit(orm, 60, 120, TimeUnit.SECONDS);

		JobContext oql = new JobContext("oql-copy");
		// The parameter 3 makes this job copy only plum.
		oql.createInput(new OqlInput("demo", "select id, name from src where id = ?", new Object[] { 3 }, meta))
				.output(new DbOutput("demo", "insert into dst values (?, ?, 'oql')", meta));
		// The count is one and both callbacks count it down, so await returns whether the job
		// finishes or fails. Without countDown in onFailed, a failed job would leave main waiting
		// forever.
		CountDownLatch done = new CountDownLatch(1);
		String jobId = client.asyncCommit(oql, 60, 120, TimeUnit.SECONDS, new AlgoXCallBack() {
			public void onFinished() {
				done.countDown();
			}

			public void onFailed(Exception e) {
				e.printStackTrace();
				done.countDown();
			}
		});
		done.await();

		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select id, name, via from dst order by via, id")) {
			while (rs.next()) {
				System.out.println("target row: " + rs.getInt(1) + " " + rs.getString(2) + " (" + rs.getString(3) + ")");
			}
		}
		System.out.println("job " + jobId + " progress: " + client.getJobProgress(jobId) + "%");
		System.out.println("checkJobExists(" + jobId + "): " + client.checkJobExists(jobId));
		System.out.println("checkJobExists(00000000000000000000000000000000): "
				+ client.checkJobExists("00000000000000000000000000000000"));
		// This is the local cluster's URL, since algox.cluster.type is unset in this run.
		System.out.println("monitor URL: " + ClusterFactory.getFactory().getClusterClient().getMonitorUrl());
		System.exit(0);
	}
}
