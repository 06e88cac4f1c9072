/*
 * Turns a JobContext into a Flink JobGraph by adding, for each input node, one source and one sink
 * to a single ExecutionEnvironment. The source is an InputExecutorFormat over an executor picked
 * from the Input's class, and the sink is a DBOutputFormat configured from the node's DbOutput.
 * Reading and writing types each come from their own side's RowMeta, falling back to the other
 * side's. The finished plan, named after the job, is translated with a default parallelism of 1.
 */
package kd.bos.algox.flink.core;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.inout.DBOutputFormat;
import kd.bos.algox.flink.core.inout.DbInputExecutor;
import kd.bos.algox.flink.core.inout.InputExecutorFormat;
import kd.bos.algox.flink.core.inout.OqlInputExecutor;
import kd.bos.algox.flink.core.inout.OrmInputExecutor;

import org.apache.flink.api.dag.Pipeline;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.client.FlinkPipelineTranslationUtil;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.jobgraph.JobGraph;

/**
 * 将JobContext的执行计划翻译为Flink的JobGraph: each input is read by its executor and written by a
 * DBOutputFormat.
 */
public class JobGraphTranslate {

    public static JobGraph translate(JobContext context, Configuration configuration) {
        ExecutionEnvironment env = new ExecutionEnvironment(configuration);
        for (JobContext.InputNode node : context.getInputs()) {
            Input input = node.getInput();
            DbOutput output = node.getOutput();
            // Reading types come from the input's RowMeta, or from the output's when the input has
            // none.
            DataType[] inputTypes = dataTypes(input.getRowMeta(), output.getRowMeta());
            InputExecutorFormat format = new InputExecutorFormat(createExecutor(input, context), inputTypes);

            DBOutputFormat outputFormat = new DBOutputFormat(output.getRequestContext(), output.getRouteKey(),
                    output.getSql());
            // Writing types take the output's RowMeta first. A node whose input lacks a RowMeta,
            // with an output of [Long, String], gets [Long, String] on both formats.
            outputFormat.setDataTypes(dataTypes(output.getRowMeta(), input.getRowMeta()));
            // SQL types are set only when the output has them; otherwise the format keeps its own.
            if (output.getSqlTypes() != null) {
                outputFormat.setSqlTypes(output.getSqlTypes());
            }
            outputFormat.setBatchInterval(output.getBatchInterval());
            outputFormat.setNeedTx(output.isNeedTx());
            outputFormat.setShardingHintContext(output.getShardingHintContext());
            env.createInput(format).output(outputFormat);
        }
        // The plan is taken after the loop, so it holds every node's source-sink pair.
        Pipeline plan = env.createProgramPlan(context.getJobName());
        return FlinkPipelineTranslationUtil.getJobGraph(JobGraphTranslate.class.getClassLoader(), plan,
                configuration, 1);
    }

    private static DataType[] dataTypes(RowMeta rowMeta, RowMeta fallback) {
        RowMeta meta = rowMeta != null ? rowMeta : fallback;
        if (meta == null) {
            throw new AlgoException("Neither the input nor the output has a rowMeta.");
        }
        return meta.getDataTypes();
    }

    /**
     * Checked in the order DbInput, OrmInput, OqlInput. Only the first two executors get the
     * JobContext, and any other Input class throws.
     */
    private static InputExecutor<?> createExecutor(Input input, JobContext context) {
        if (input instanceof DbInput) {
            return new DbInputExecutor((DbInput) input, context);
        } else if (input instanceof OrmInput) {
            return new OrmInputExecutor((OrmInput) input, context);
        } else if (input instanceof OqlInput) {
            return new OqlInputExecutor((OqlInput) input);
        }
        throw new AlgoException("Unsupported input: " + input.getClass().getName());
    }
}
