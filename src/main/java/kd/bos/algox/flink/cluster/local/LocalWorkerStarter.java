package kd.bos.algox.flink.cluster.local;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.plugin.PluginUtils;
import org.apache.flink.runtime.taskexecutor.TaskExecutorResourceUtils;
import org.apache.flink.runtime.taskexecutor.TaskManagerRunner;

/**
 * The in-process Flink TaskManager of the local cluster.
 */
public class LocalWorkerStarter {
    private static final Log log = LogFactory.getLog(LocalWorkerStarter.class);

    private static boolean started;

    /**
     * Starts the worker once; an error goes to LocalMasterRuntimeContext.
     */
    public static synchronized void startup() {
        if (started) {
            return;
        }
        started = true;
        try {
            startWorker(LocalConfigurationLoader.loadWorkerConfiguration());
        } catch (Throwable t) {
            log.error("Local worker start error", t);
            LocalMasterRuntimeContext.setException(t);
        }
    }

    /**
     * A TaskManager in this JVM. The memory options a configuration leaves unset are filled on a
     * copy, as in-process execution needs them.
     */
    public static TaskManagerRunner startWorker(Configuration configuration) throws Exception {
        Configuration conf = TaskExecutorResourceUtils.adjustForLocalExecution(new Configuration(configuration));
        TaskManagerRunner runner = new TaskManagerRunner(conf, PluginUtils.createPluginManagerFromRootFolder(conf),
                TaskManagerRunner::createTaskExecutorService);
        runner.start();
        return runner;
    }
}
