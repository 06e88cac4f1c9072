/*
 * Static holders through which the master's startup hands its results to the rest of the process.
 * Each field is volatile and written on its own, without a lock. A reader may therefore see the
 * configuration already set while the dispatcher is still null. With both the gateway and the
 * exception null, the master has neither reached its dispatcher nor reported an error yet.
 */
package kd.bos.algox.flink.cluster.local;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.webmonitor.retriever.LeaderGatewayRetriever;

/**
 * What the in-process master left once started: its configuration, its dispatcher, or the error
 * that stopped it.
 */
public class LocalMasterRuntimeContext {
    private static volatile LeaderGatewayRetriever<DispatcherGateway> dispatcherGatewayRetriever;
    private static volatile Configuration configuration;
    /**
     * Startup errors, fatal master errors and worker startup errors all land here. A later error
     * replaces an earlier one.
     */
    private static volatile Throwable exception;

    /**
     * Null until the dispatcher has been reached.
     */
    public static DispatcherGateway getDispatcherGateway() {
        LeaderGatewayRetriever<DispatcherGateway> retriever = dispatcherGatewayRetriever;
        // getNow returns only a gateway that is already resolved. The result is null both before a
        // retriever is set and while its leader is still unknown.
        return retriever == null ? null : retriever.getNow().orElse(null);
    }

    public static void setDispatcherGatewayRetriever(LeaderGatewayRetriever<DispatcherGateway> retriever) {
        dispatcherGatewayRetriever = retriever;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setConfiguration(Configuration configuration) {
        LocalMasterRuntimeContext.configuration = configuration;
    }

    public static Throwable getException() {
        return exception;
    }

    public static void setException(Throwable exception) {
        LocalMasterRuntimeContext.exception = exception;
    }
}
