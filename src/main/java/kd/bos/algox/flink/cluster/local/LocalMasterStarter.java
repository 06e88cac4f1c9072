/*
 * Runs Flink's standalone session cluster entrypoint inside this JVM. It changes two things: the
 * component factory also publishes the dispatcher retriever to LocalMasterRuntimeContext, and
 * fatal errors are recorded instead of ending the process. startup is synchronized and guarded by
 * a flag, so only the first call starts anything. The configuration is stored before the cluster
 * starts.
 */
package kd.bos.algox.flink.cluster.local;

import kd.bos.algox.flink.cluster.DispatcherRetrieverComponentFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.entrypoint.StandaloneSessionClusterEntrypoint;
import org.apache.flink.runtime.entrypoint.component.DefaultDispatcherResourceManagerComponentFactory;

/**
 * The in-process Flink session master of the local cluster.
 */
public class LocalMasterStarter extends StandaloneSessionClusterEntrypoint {
    private static final Log log = LogFactory.getLog(LocalMasterStarter.class);

    /**
     * Read and written only inside the synchronized startup.
     */
    private static boolean started;

    public LocalMasterStarter(Configuration configuration) {
        super(configuration);
    }

    /**
     * Starts the master once; its configuration and dispatcher, or the error, go to
     * LocalMasterRuntimeContext.
     */
    public static synchronized void startup() {
        if (started) {
            return;
        }
        // The flag is set before the attempt, so a failed start is never retried; every later call
        // returns at once.
        started = true;
        try {
            Configuration configuration = LocalConfigurationLoader.loadMasterConfiguration();
            // Stored before startCluster, so the configuration is available even if the start
            // fails.
            LocalMasterRuntimeContext.setConfiguration(configuration);
            new LocalMasterStarter(configuration).startCluster();
        } catch (Throwable t) {
            log.error("Local master start error", t);
            LocalMasterRuntimeContext.setException(t);
        }
    }

    /**
     * Recorded rather than ending the JVM, which hosts the caller too.
     */
    @Override
    public void onFatalError(Throwable exception) {
        log.error("Fatal error occurred in the local master.", exception);
        LocalMasterRuntimeContext.setException(exception);
    }

    @Override
    protected DefaultDispatcherResourceManagerComponentFactory createDispatcherResourceManagerComponentFactory(Configuration configuration) {
        // Each create call on this factory hands its new retriever to LocalMasterRuntimeContext.
        return new DispatcherRetrieverComponentFactory(LocalMasterRuntimeContext::setDispatcherGatewayRetriever);
    }
}
