package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.DataType;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.io.GenericInputFormat;
import org.apache.flink.api.common.io.NonParallelInput;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.core.io.GenericInputSplit;

/**
 * Flink input format that reads one input through its AlgoX executor, in a single task.
 */
public class InputExecutorFormat extends GenericInputFormat<RowX> implements NonParallelInput, ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;

    private final InputExecutor<?> executor;
    private final DataType[] dataTypes;

    public InputExecutorFormat(InputExecutor<?> executor, DataType[] dataTypes) {
        this.executor = executor;
        this.dataTypes = dataTypes;
    }

    @Override
    public void open(GenericInputSplit split) throws IOException {
        super.open(split);
        executor.open();
    }

    @Override
    public boolean reachedEnd() {
        return !executor.hasNext();
    }

    /**
     * The reuse object Flink hands in may lack its values, so each row gets a RowX of its own.
     */
    @Override
    public RowX nextRecord(RowX reuse) {
        return executor.next(new RowX(dataTypes.length));
    }

    @Override
    public void close() {
        executor.close();
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return TypeUtil.toRowXType(dataTypes);
    }
}
