/*
 * Creates the H2 tables, then starts the AlgoX master and a worker inside this JVM, with Redis
 * used for high availability. Only after that does it set algox.cluster.type to masterworker. The
 * job commit and the monitor URL lookup therefore both go to the master-worker client. One job
 * copies the three source rows through a DbInput into a DbOutput, and the target table is then
 * printed.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.cluster.local.LocalWorkerStarter;
import kd.bos.algox.flink.cluster.masterworker.MasterConfig;
import kd.bos.algox.flink.cluster.masterworker.MasterStarter;
import kd.bos.algox.flink.jobclient.FlinkJobClient;
import kd.bos.context.RequestContext;

/**
 * Starts the AlgoX master (conf/flink-conf.yaml) and a worker in this JVM, then copies rows from a
 * source table to a target table through the master-worker cluster. Needs redis-server on
 * 127.0.0.1:6379.
 */
public class ExampleMasterWorker {

	static final String URL = "jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		System.setProperty("algox.cluster.redis.url", "redis://127.0.0.1:6379");
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.ha.type", "redis"); // no ZooKeeper on this host: no ZooKeeper clean-up
		System.setProperty("db.route.demo.url", URL);
		RequestContext.set(new RequestContext());
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("create table src(id int, name varchar(20))");
			st.execute("insert into src values (1, 'apple'), (2, 'pear'), (3, 'plum')");
			st.execute("create table dst(id int, name varchar(20))");
		}

		MasterStarter.startup();
		// The worker is built from the master's loaded configuration; startWorker works on a copy,
		// so the master's configuration object is left unchanged.
		LocalWorkerStarter.startWorker(MasterConfig.loadConfiguration());

		// ClusterFactory reads this setting on every getClusterClient call, so it affects each
		// lookup made from here on.
		System.setProperty("algox.cluster.type", "masterworker");
		RowMeta meta = new RowMeta(new String[] { "id", "name" },
				new DataType[] { DataType.IntegerType, DataType.StringType });
		JobContext db = new JobContext("db-copy-on-master");
		db.createInput(new DbInput("demo", "demo", "select id, name from src", null, meta))
				.output(new DbOutput("demo", "insert into dst values (?, ?)", meta));
		new FlinkJobClient().commit(db, 60, 120, TimeUnit.SECONDS);

		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select id, name from dst order by id")) {
			while (rs.next()) {
				System.out.println("target row: " + rs.getInt(1) + " " + rs.getString(2));
			}
		}
		System.out.println("monitor URL: " + ClusterFactory.getFactory().getClusterClient().getMonitorUrl());
		System.exit(0);
	}
}
