/*
 * Reads rows from an OQL query as an input source. open binds the request context and holds the
 * sharding hint only around the ORM query, closing it in finally. next and hasNext then stream
 * rows from the DataSet, and close closes it. Unlike the DB and ORM readers, it takes no input
 * permit.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OqlInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.xdb.hint.ShardingHintContext;

public class OqlInputExecutor extends InputExecutor<OqlInput> {


    private final static Log log = LogFactory.getLog(OqlInputExecutor.class);

    private transient DataSet dataSet;


    public OqlInputExecutor(OqlInput input) {
        super(input, input.getRowMeta());

    }

    @Override
    public void close() {
        if (dataSet != null) {
            try {
                // Close errors are logged, not rethrown, so shutdown continues.
                dataSet.close();
            } catch (Throwable t) {
                log.error("error when close DataSet", t);
            }
        }
    }

    @Override
    public RowX next(RowX out) {
        // Returns null at the end of the data instead of throwing; open must have run first.
        if (!dataSet.hasNext()) {
            // read finish
            return null;
        }
        Row row = dataSet.next();
        convertToRowX(out, row);
        return out;
    }

    @Override
    public void open() {
        RequestContext.set(input.getRequestContext());
        ShardingHintContext shardingHintContext = input.getShardingHintContext();
        if(shardingHintContext!=null){
            shardingHintContext.set();
        }
        try {
            dataSet = ORM.create().queryDataSet(input.getAlgoKey(),input.getOql(), input.getParams());
        } finally {
            if(shardingHintContext!=null){
                shardingHintContext.close();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }
}
