/*
 * Reads rows from a SQL query as an input source. open takes one permit from the shared input gate
 * with the configured timeout, binds the request context and sharding hint, and runs the query
 * under the job's read/write mode. It then returns the permit and closes the hint, so the gate
 * limits concurrent query starts but not the reading itself. next and hasNext stream rows from the
 * DataSet, and close closes it.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DbInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.InputSemaphore;
import kd.bos.algox.flink.core.InputSemaphoreFactory;
import kd.bos.algox.flink.utils.SplittingReadWriteUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbInputExecutor extends InputExecutor<DbInput> {

    private static final Log log = LogFactory.getLog(DbInputExecutor.class);

    /**
     * Transient, so it is not serialized with the executor; open creates it.
     */
    private transient DataSet dataSet;

    private JobContext jobContext;

    public DbInputExecutor(DbInput input, JobContext jobContext) {
        super(input, input.getRowMeta());
        this.jobContext = jobContext;
    }

    @Override
    public void close() {
        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (Throwable t) {
                log.error("error when close DataSet", t);
            }
        }
    }

    @Override
    public RowX next(RowX out) {
        // open must run first, because dataSet is null before it.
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
        // acquire an input permit to limit concurrent queries
        InputSemaphore semaphore = null;
        boolean acquireSuccess = false;
        try {
            semaphore = InputSemaphoreFactory.getSemaphore();
            // This returns false after the timeout. The query still runs, but no permit is
            // released for it.
            acquireSuccess = semaphore.acquire(1, InputSemaphoreFactory.getTimeout());
        } catch (InterruptedException e) {
            log.error("Acquire semaphore error", e);
        }
        RequestContext.set(input.getRequestContext());
        if(input.getShardingHintContext()!=null){
        	input.getShardingHintContext().set();
        }
        try(ThreadReadWriteContext readWriteContext = SplittingReadWriteUtils.recover(jobContext.getReadWriteMode())) {
            dataSet = DB.queryDataSet(input.getAlgoKey(), DBRoute.of(input.getRouteKey()), input.getSql(), input.getParams());
        } finally {
            // Only a permit that was actually taken is returned, and it goes back to the instance
            // it came from, even if the factory has since swapped that instance.
            if (semaphore != null && acquireSuccess) {
                semaphore.release(1);
            }
            // The sharding hint is closed after the query, as in OqlInputExecutor.
            if(input.getShardingHintContext()!=null){
                input.getShardingHintContext().close();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }
}
