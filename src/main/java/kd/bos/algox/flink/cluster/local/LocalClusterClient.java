/*
 * Runs AlgoX jobs against an in-process cluster: on the first submit or cancel it starts a local
 * master and worker, waits for the master's dispatcher gateway, and then hands the actual RPCs to
 * ClusterClientMan. Startup state comes from LocalMasterRuntimeContext, which supplies the
 * gateway, the configuration and any recorded startup exception. Setting the system property
 * algox.local.enable to exactly "false" makes submit and cancel fail at once.
 */
package kd.bos.algox.flink.cluster.local;

import java.util.concurrent.locks.LockSupport;

import kd.bos.algox.AlgoXException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.cluster.ClusterClientMan;
import kd.bos.algox.jobclient.JobDetail;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;

public class LocalClusterClient implements ClusterClient {

    public static final LocalClusterClient instance = new LocalClusterClient();

    private boolean enable = true;

    /**
     * Volatile so that isAlgoXNode sees the flag without taking the lock held by ensureStart.
     */
    private volatile boolean started;

    public LocalClusterClient() {
        if ("false".equals(System.getProperty("algox.local.enable"))) {
            enable = false;
        }
    }

    /**
     * Synchronized so that concurrent first calls start the master and worker only once; it then
     * polls every 100 ms, for up to 60 s, until the gateway appears or a startup exception is
     * recorded.
     */
    private synchronized void ensureStart() {
        if (!started) {
            try {
                LocalMasterStarter.startup();
                LocalWorkerStarter.startup();
                int timeout = 60000;
                long startingTime = System.currentTimeMillis();
                Throwable t = null;
                while (LocalMasterRuntimeContext.getDispatcherGateway() == null
                        && System.currentTimeMillis() - startingTime < timeout) {
                    t = LocalMasterRuntimeContext.getException();
                    if (t != null) {
                        break;
                    }
                    LockSupport.parkNanos(100_000_000L);
                }
            } finally {
                // Set even when startup threw or timed out, so no second attempt is made; callers
                // detect the failure through a null gateway instead.
                started = true;
            }
        }
    }

    @Override
    public Object submitJob(JobContext context, int timeoutSeconds) {
        if (!enable) {
            throw new AlgoXException("AlgoX local cluster disabled.");
        }
        ensureStart();
        Configuration configuration = LocalMasterRuntimeContext.getConfiguration();
        DispatcherGateway dispatcher = LocalMasterRuntimeContext.getDispatcherGateway();
        Throwable t = LocalMasterRuntimeContext.getException();
        // A null gateway after ensureStart means startup failed or did not finish in time; the
        // recorded exception is reported if there is one.
        if (dispatcher == null) {
            if (t != null) {
                throw new AlgoXException("Algox start error: " + t.getMessage(), t);
            }
            throw new AlgoXException("Algox not started, see starting log for detail.");
        }
        return ClusterClientMan.submitJob(context, configuration, dispatcher, timeoutSeconds, true);
    }

    @Override
    public void cancelJob(JobContext context, String jobId, int timeoutSeconds) {
        if (!enable) {
            throw new AlgoXException("AlgoX local cluster disabled.");
        }
        ensureStart();
        DispatcherGateway dispatcher = LocalMasterRuntimeContext.getDispatcherGateway();
        Throwable t = LocalMasterRuntimeContext.getException();
        if (dispatcher == null) {
            if (t != null) {
                throw new AlgoXException("Algox start error: " + t.getMessage(), t);
            }
            throw new AlgoXException("Algox not started, see starting log for detail.");
        }
        ClusterClientMan.cancelJob(jobId, dispatcher, timeoutSeconds);
    }

    public JobDetail getJobDetail(Object jobId) {
        return this.getJobDetail(jobId, null);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    public String getMonitorUrl() {
        return getMonitorUrl(null);
    }

    @Override
    public JobDetail getJobDetail(Object jobId, String region) {
        // The region is ignored and startup is not triggered here; without a gateway, the lookup
        // surfaces as an AlgoException from ClusterClientMan.
        DispatcherGateway dispatcher = LocalMasterRuntimeContext.getDispatcherGateway();
        return ClusterClientMan.getJobDetail(jobId, dispatcher);
    }

    public String getMonitorUrl(String region) {
        return LocalConfigurationLoader.getWebUrl();
    }

    /**
     * True once any start attempt has finished, whether or not it succeeded.
     */
    public boolean isAlgoXNode() {
        return started;
    }
}
