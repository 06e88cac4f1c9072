/*
 * Holds process-wide static state that master startup fills in and job code reads: the dispatcher
 * gateway retriever, the loaded Flink configuration and any startup exception.
 * getDispatcherGateway needs the retriever to be set first. Until then it throws, wrapping the
 * recorded startup error when there is one. isEnable reports only whether a configuration has been
 * set.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXException;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.webmonitor.retriever.LeaderGatewayRetriever;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterRuntimeContext {
    private static final Logger log = LoggerFactory.getLogger(MasterRuntimeContext.class);
    private static LeaderGatewayRetriever<DispatcherGateway> dispatcherGatewayRetriever;
    private static Configuration configuration;
    private static Exception error;
    /**
     * Seconds to wait for the leader's gateway, starting at 30; the static block keeps it in step
     * with the algox.dispatcher.retriever.timeout setting.
     */
    private static int dispatcherRetrieverTimeout = 30;

    static {
        ConfigurationUtil.observeInteger("algox.dispatcher.retriever.timeout", dispatcherRetrieverTimeout,
                value -> dispatcherRetrieverTimeout = value);
    }

    public static DispatcherGateway getDispatcherGateway() {
        if (dispatcherGatewayRetriever == null) {
            if (error != null) {
                throw new AlgoXException("Master starting error.", error);
            }
            throw new AlgoXException("Master starting error, please read logs for detail.");
        }

        DispatcherGateway gateway = null;
        Exception dispatcherGatewayError = null;
        try {
            // Blocks until the current leader's gateway future completes or the timeout passes; a
            // timeout, interrupt or failed future is caught here and reported below as a lost
            // master.
            gateway = dispatcherGatewayRetriever.getFuture().get(dispatcherRetrieverTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            dispatcherGatewayError = e;
        }
        // A null gateway with no error and a caught error both end in an AlgoXException, so
        // callers never receive null.
        if (gateway == null) {
            if (dispatcherGatewayError == null) {
                log.warn("Master lost, try to get dispatcher but return null.");
                throw new AlgoXException("Master lost, try to get dispatcher but return null.");
            } else {
                log.warn("Master lost, the error msg: {}", dispatcherGatewayError.getMessage(), dispatcherGatewayError);
                throw new AlgoXException("Master lost, the error msg: " + dispatcherGatewayError.getMessage(), dispatcherGatewayError);
            }
        }
        return gateway;
    }

    public static void setException(Exception e) {
        MasterRuntimeContext.error = e;
    }

    /**
     * Does nothing; getDispatcherGateway reads only the retriever.
     */
    @Deprecated
    public static void setDispatcherGateway(DispatcherGateway dispatcherGateway) {

    }

    public static void setDispatcherGatewayRetriever(LeaderGatewayRetriever<DispatcherGateway> dispatcherGatewayRetriever) {
        MasterRuntimeContext.dispatcherGatewayRetriever = dispatcherGatewayRetriever;
    }

    public static LeaderGatewayRetriever<DispatcherGateway> getDispatcherGatewayRetriever() {
        return MasterRuntimeContext.dispatcherGatewayRetriever;
    }

    public static void setConfiguration(Configuration configuration) {
        MasterRuntimeContext.configuration = configuration;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static boolean isEnable() {
        return configuration != null;
    }


}
