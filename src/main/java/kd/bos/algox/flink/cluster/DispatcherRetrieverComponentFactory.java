/*
 * Builds Flink's standard session components: a session dispatcher runner, a standalone resource
 * manager and a session REST endpoint. Right after creating them, it starts an RPC retriever that
 * follows the leading dispatcher through the high-availability services. It hands that retriever
 * to a consumer given at construction. LocalMasterStarter passes
 * LocalMasterRuntimeContext::setDispatcherGatewayRetriever, so code elsewhere in the same JVM can
 * reach the dispatcher over RPC. The retriever is published only after the components have been
 * created.
 */
package kd.bos.algox.flink.cluster;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.failure.FailureEnricher;
import org.apache.flink.runtime.blob.BlobServer;
import org.apache.flink.runtime.clusterframework.types.ResourceID;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.dispatcher.DispatcherId;
import org.apache.flink.runtime.dispatcher.ExecutionGraphInfoStore;
import org.apache.flink.runtime.dispatcher.SessionDispatcherFactory;
import org.apache.flink.runtime.dispatcher.runner.DefaultDispatcherRunnerFactory;
import org.apache.flink.runtime.entrypoint.component.DefaultDispatcherResourceManagerComponentFactory;
import org.apache.flink.runtime.entrypoint.component.DispatcherResourceManagerComponent;
import org.apache.flink.runtime.heartbeat.HeartbeatServices;
import org.apache.flink.runtime.highavailability.HighAvailabilityServices;
import org.apache.flink.runtime.metrics.MetricRegistry;
import org.apache.flink.runtime.resourcemanager.StandaloneResourceManagerFactory;
import org.apache.flink.runtime.rest.SessionRestEndpointFactory;
import org.apache.flink.runtime.rpc.FatalErrorHandler;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.runtime.security.token.DelegationTokenManager;
import org.apache.flink.runtime.webmonitor.retriever.LeaderGatewayRetriever;
import org.apache.flink.runtime.webmonitor.retriever.MetricQueryServiceRetriever;
import org.apache.flink.runtime.webmonitor.retriever.impl.RpcGatewayRetriever;
import org.apache.flink.util.concurrent.ExponentialBackoffRetryStrategy;

/**
 * The session master's components, plus a retriever of the leading dispatcher handed to whoever
 * submits jobs in this process.
 */
public class DispatcherRetrieverComponentFactory extends DefaultDispatcherResourceManagerComponentFactory {

    /**
     * Receives one new retriever on each create call.
     */
    private final Consumer<LeaderGatewayRetriever<DispatcherGateway>> retrieverConsumer;

    public DispatcherRetrieverComponentFactory(Consumer<LeaderGatewayRetriever<DispatcherGateway>> retrieverConsumer) {
        super(DefaultDispatcherRunnerFactory.createSessionRunner(SessionDispatcherFactory.INSTANCE),
                StandaloneResourceManagerFactory.getInstance(), SessionRestEndpointFactory.INSTANCE);
        this.retrieverConsumer = retrieverConsumer;
    }

    @Override
    public DispatcherResourceManagerComponent create(Configuration configuration, ResourceID resourceId,
            Executor ioExecutor, RpcService rpcService, HighAvailabilityServices highAvailabilityServices,
            BlobServer blobServer, HeartbeatServices heartbeatServices, DelegationTokenManager delegationTokenManager,
            MetricRegistry metricRegistry, ExecutionGraphInfoStore executionGraphInfoStore,
            MetricQueryServiceRetriever metricQueryServiceRetriever, Collection<FailureEnricher> failureEnrichers,
            FatalErrorHandler fatalErrorHandler) throws Exception {
        // The parent creates the components first. If that throws, no retriever is started or
        // handed over, and the consumer is never called.
        DispatcherResourceManagerComponent component = super.create(configuration, resourceId, ioExecutor,
                rpcService, highAvailabilityServices, blobServer, heartbeatServices, delegationTokenManager,
                metricRegistry, executionGraphInfoStore, metricQueryServiceRetriever, failureEnrichers,
                fatalErrorHandler);
        // DispatcherId::fromUuid turns the leader's session id into the dispatcher's fencing
        // token. The backoff allows 10 retries, with delays that start at 10 ms and double up to a
        // 500 ms cap: 10, 20, 40, 80, 160, 320, then 500 ms for the rest.
        RpcGatewayRetriever<DispatcherId, DispatcherGateway> retriever = new RpcGatewayRetriever<>(rpcService,
                DispatcherGateway.class, DispatcherId::fromUuid,
                new ExponentialBackoffRetryStrategy(10, Duration.ofMillis(10), Duration.ofMillis(500)));
        // Starting the retriever on the dispatcher leader retriever makes it follow every leader
        // change. Until the first leader is resolved, it holds no gateway.
        highAvailabilityServices.getDispatcherLeaderRetriever().start(retriever);
        retrieverConsumer.accept(retriever);
        return component;
    }
}
