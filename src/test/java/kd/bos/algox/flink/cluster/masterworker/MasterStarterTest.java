/*
 * Starts, once for the class, an in-process ZooKeeper, a master with redis HA and a worker, then
 * runs jobs with algox.cluster.type masterworker against H2 route mw. Setup races a second
 * starter's redis SET of the start key against MasterStarter.startup while a watcher thread
 * records the value the starter writes. Tests check the outcome of the start lock, a copy job,
 * cancellation details and the monitor URL, the monitor URL's fallback for an unknown region, and
 * that redis HA leaves the ZooKeeper path in place.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.cluster.local.LocalWorkerStarter;
import kd.bos.algox.flink.jobclient.FlinkJobClient;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.context.RequestContext;
import kd.bos.zk.ZKFactory;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.flink.api.common.JobID;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientPauseMode;
import redis.clients.jedis.params.SetParams;

/** One master (redis HA) and one worker in this JVM; jobs go through MasterWorkerClusterClient. */
public class MasterStarterTest {
	static final String REDIS = "redis://127.0.0.1:6379", DB = "jdbc:h2:mem:mw;DB_CLOSE_DELAY=-1";
	/**
	 * REGION is unique per run, so the start key cannot collide with keys from earlier runs on the
	 * same redis.
	 */
	static final String REGION = "test" + System.nanoTime(), KEY = "algox-starting-" + REGION;
	static final RowMeta META = new RowMeta(new String[] { "id", "name" },
			new DataType[] { DataType.IntegerType, DataType.StringType });
	static TestingServer zk;
	/**
	 * lockSeen is the first value other than "other" seen on the start key; otherSeen is what the
	 * second starter reads back after its SET.
	 */
	static volatile String lockSeen, otherSeen;
	static volatile boolean starting = true;

	@BeforeClass
	public static void startMasterAndWorker() throws Exception {
		zk = zk();
		// Creates the HA path up front so the last test can check it survives startup.
		ZKFactory.getZKClient(zk.getConnectString()).create().creatingParentsIfNeeded().forPath("/algox-test/mw");
		useConf(zk, "mw");
		System.setProperty("redis.session.url", REDIS);
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.ha.type", "redis");
		System.setProperty("algox.cluster.region", REGION);
		System.setProperty("db.route.mw.url", DB);
		// Polls every 10 ms until startup ends or the key holds a value that is neither absent nor
		// "other".
		Thread watcher = new Thread(() -> {
			try (Jedis j = new Jedis(URI.create(REDIS))) {
				while (starting && lockSeen == null) {
					String value = j.get(KEY);
					lockSeen = "other".equals(value) ? null : value;
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
			}
		});
		watcher.start();
		// A second starter's SET waits behind paused writes: this starter finds the key free, its SET runs second.
		try (Jedis j = new Jedis(URI.create(REDIS))) {
			// Pauses writes for 1000 ms while reads are still served.
			j.clientPause(1000, ClientPauseMode.WRITE);
		}
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
			try (Jedis j = new Jedis(URI.create(REDIS))) {
				// SET with NX and a 3 s expiry; it waits behind the paused writes.
				j.set(KEY, "other", SetParams.setParams().nx().ex(3L));
				otherSeen = j.get(KEY);
			}
		});
		// The 200 ms wait lets the other SET queue before startup begins.
		Thread.sleep(200);
		MasterStarter.startup();
		// Once both starters are done, the watcher is told to stop.
		other.get();
		starting = false;
		watcher.join();
		// The worker uses the same master configuration, so it finds this master.
		LocalWorkerStarter.startWorker(MasterConfig.loadConfiguration());
		// Set only after startup, so the following jobs from FlinkJobClient go to the
		// master-worker cluster.
		System.setProperty("algox.cluster.type", "masterworker");
		sql("create table src(id int, name varchar(20))", "insert into src values (1, 'a'), (2, 'b'), (3, 'c')",
				"create table dst(id int, name varchar(20))", "create alias sleep for 'java.lang.Thread.sleep'");
	}

	@Test
	public void jobRunsOnTheMasterAndTheStartLockIsReleased() throws Exception {
		// A non-null lockSeen shows the start key held this starter's value during startup.
		assertNotNull("start lock held while starting", lockSeen);
		assertEquals("the other starter's lock is kept", "other", otherSeen);
		try (Jedis j = new Jedis(URI.create(REDIS))) {
			assertNull(j.get(KEY));
		}
		new FlinkJobClient().commit(job("select id, name from src", "dst"), 60, 120, TimeUnit.SECONDS);
		assertEquals(3, count("dst"));
	}

	@Test
	public void cancelDetailAndMonitorUrl() throws Exception {
		sql("create table slow(id int, name varchar(20))");
		CompletableFuture<Exception> end = new CompletableFuture<>();
		FlinkJobClient client = new FlinkJobClient();
		JobContext job = job("select id, name from src where sleep(60000) is null", "slow");
		String id = client.asyncCommit(job, 60, 120, TimeUnit.SECONDS, new AlgoXCallBack() {
			public void onFinished() {
				end.complete(null);
			}

			public void onFailed(Exception e) {
				end.complete(e);
			}
		});
		// The job is visible on the master right after asyncCommit returns.
		assertTrue(client.checkJobExists(id));
		client.cancel(job, id, 30, TimeUnit.SECONDS);
		assertNotNull("the job failed", end.get(60, TimeUnit.SECONDS));
		JobDetail detail = MasterWorkerClusterClient.instance.getJobDetail(JobID.fromHexString(id));
		assertEquals(JobStatus.FAILED, detail.getStatus());
		assertEquals("Job has been canceled", detail.getException().getMessage());
		// The first row's 60 s sleep is still running at cancel, so no row reaches slow.
		assertEquals(0, count("slow"));
		assertTrue(MasterWorkerClusterClient.instance.getMonitorUrl().startsWith("http://127.0.0.1:"));
	}

	@Test
	public void unknownRegionFallsBackToDefaultUncached() {
		String url = MasterWorkerClusterClient.instance.getMonitorUrl();
		assertEquals(url, MasterWorkerClusterClient.instance.getMonitorUrl("east"));
		System.setProperty("service.group", "east"); // now "east" answers here, "default" does not
		try {
			assertEquals(url, MasterWorkerClusterClient.instance.getMonitorUrl("east"));
		} finally {
			System.clearProperty("service.group");
		}
	}

	@Test
	public void redisHaSkipsTheZooKeeperCleanUp() throws Exception {
		// The path created in setup still exists after startup.
		assertNotNull(ZKFactory.getZKClient(zk.getConnectString()).checkExists().forPath("/algox-test/mw"));
	}

	static JobContext job(String query, String table) {
		// Inputs need a RequestContext on the calling thread, so one is set before they are built.
		RequestContext.set(new RequestContext());
		JobContext job = new JobContext("mw-" + table);
		job.createInput(new DbInput("mw", "mw", query, null, META))
				.output(new DbOutput("mw", "insert into " + table + " values (?, ?)", META));
		return job;
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	static int count(String table) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** An in-process ZooKeeper on loopback. */
	static TestingServer zk() throws Exception {
		// A null data directory with true means a temporary one deleted on close; the -1 values
		// keep the defaults, and the final true starts the server at once.
		return new TestingServer(new InstanceSpec(null, freePort(), freePort(), freePort(), true, -1, -1, -1,
				Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
	}

	/** conf/flink-conf.yaml on free ports, with this ZooKeeper and cluster id, as algox.master.conf.dir. */
	static void useConf(TestingServer zk, String clusterId) throws Exception {
		// Copies conf/flink-conf.yaml with rpc.port and rest.port replaced by free ports and
		// appends the ZooKeeper quorum, root path and cluster id.
		String conf = Files.readString(Paths.get("conf", "flink-conf.yaml"))
				.replaceAll("rpc.port: \\d+", "rpc.port: " + freePort())
				.replaceAll("rest.port: \\d+", "rest.port: " + freePort())
				+ "high-availability.zookeeper.quorum: " + zk.getConnectString()
				+ "\nhigh-availability.zookeeper.path.root: /algox-test\nhigh-availability.cluster-id: " + clusterId + "\n";
		// A new temporary directory under target each run keeps runs apart.
		Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "conf");
		Files.writeString(dir.resolve("flink-conf.yaml"), conf);
		System.setProperty("algox.master.conf.dir", dir.toString());
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose any free loopback port; the socket is closed on return so the
		// port can be reused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
