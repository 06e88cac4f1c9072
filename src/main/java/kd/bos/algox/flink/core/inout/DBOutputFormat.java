/*
 * Flink sink that writes each incoming row as one parameter set of a fixed SQL statement on a
 * database route, sending the rows in batches. open binds the request context, starts a
 * transaction if needTx is set, and picks one of two batch implementations from a system property.
 * writeRecord fills the parameters, typed by sqlTypes when present, and flushes every
 * batchInterval rows; close flushes the rest and tears everything down. The setters take effect
 * only if they are called before open.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;
import java.util.ArrayList;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.PreparedBatch;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

public class DBOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = -2821686075873207315L;
    private static final Log LOG = LogFactory.getLog(DBOutputFormat.class);

    private static final int DEFAULT_BATCH_INTERVAL = 5000;

    /**
     * Rows added since the last flush; flush resets it to zero.
     */
    private int batchCount = 0;

    private RequestContext rc;
    private String sql;
    private Batch batch;
    /**
     * JDBC type codes, one per column. When this is null, parameters are passed untyped.
     */
    private int[] sqlTypes;
    /**
     * Rows per flush; it is also the initial capacity of the list in the in-memory batch.
     */
    private int batchInterval = DEFAULT_BATCH_INTERVAL;
    private String routeKey;
    private DataType[] dataTypes;
    private boolean needTx;
    /**
     * Transaction opened in open when needTx is set; close closes it and clears it.
     */
    private TXHandle tx;

    private ShardingHintContext shardingHintContext;

    public DBOutputFormat(RequestContext rc, String routeKey, String sql) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.rc = rc;
    }

    /**
     * Also derives sqlTypes, which replaces any earlier setSqlTypes value; a later setSqlTypes
     * call replaces it again.
     */
    public void setDataTypes(DataType[] dataTypes) {
        this.dataTypes = dataTypes;
        this.sqlTypes = convertToSqlTypes(dataTypes);
    }

    public void setSqlTypes(int[] sqlTypes){
        this.sqlTypes = sqlTypes;
    }

    /**
     * Values of 100 or less are ignored, leaving the previous value, which is 5000 by default.
     */
    public void setBatchInterval(int batchInterval) {
        if (batchInterval > 100) {
            this.batchInterval = batchInterval;
        }
    }

    public void setRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }

    public void setShardingHintContext(ShardingHintContext shardingHintContext) {
        this.shardingHintContext = shardingHintContext;
    }

    public DataType[] getDataTypes(){
    	return dataTypes;
    }
    
    /**
     * Maps each column's DataType to its SQL type code, index for index.
     */
    private static int[] convertToSqlTypes(DataType[] dataTypes) {
        int[] sqlTypes = new int[dataTypes.length];
        for (int i = 0; i < sqlTypes.length; i++) {
            sqlTypes[i] = DataType.toSqlType(dataTypes[i]);
        }
        return sqlTypes;
    }

    @Override
    public void close() throws IOException {
        // Pending rows are flushed before the batch is closed. The batch, the sharding hint, the
        // transaction and the request context are closed in finally, even if the flush throws.
        try {
            if (batch != null) {
                try {
                    flush();
                } finally {
                    try {
                        batch.close();
                    } catch (Throwable ignored) {

                    }
                    batch = null;
                }
            }
        } finally {
            if (shardingHintContext != null) {
                shardingHintContext.close();
            }
            if (tx != null) {
                tx.close();
                tx = null;
            }
            RequestContext.set(null);
        }
    }

    @Override
    public void configure(Configuration configuration) {

    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        // Binds the request context to the worker thread; close clears it again.
        RequestContext.set(rc);
        if (needTx) {
            tx = TX.required("AlgoX.DBOutput");
        }
        // Setting the system property algox.output.dbOutputUseDBPrepared to true selects a
        // prepared-statement batch. Otherwise rows are buffered in memory and sent with
        // DB.executeBatch.
        if(Boolean.parseBoolean(System.getProperty("algox.output.dbOutputUseDBPrepared","false"))){
            batch = new DBPrepareBatch(DB.prepareBatch(DBRoute.of(routeKey), sql));
        }else{
            batch = new DBBatch(DBRoute.of(routeKey), sql, batchInterval);
        }
        
        if(shardingHintContext != null) {
        	shardingHintContext.set();
        }
    }

    @Override
    public void writeRecord(RowX out) throws IOException {
        // The in-memory batch needs the column count before the first setParam allocates the row
        // array.
        if(batch instanceof DBBatch){
            ((DBBatch) batch).setRowSize(out.size());
        }

        for (int i = 0; i < out.size(); i++) {
            if(sqlTypes == null) {
            	batch.setParam(i, out.get(i));
            } else {
            	batch.setParam(i, new SqlParameter(sqlTypes[i], out.get(i)));
            }
            
        }
        batch.addBatch();

        batchCount++;
        // For example, with batchInterval 5000, rows 1 to 4999 are buffered and the 5000th
        // triggers a flush.
        if (batchCount >= batchInterval) {
            // execute batch
            flush();
        }
    }

    /**
     * Sends the buffered rows and resets the counter. It is package-private, and close also calls
     * it for the remaining rows.
     */
    void flush() {
        batch.executeBatch();
        batchCount = 0;
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        if (dataTypes == null)
            throw new AlgoException("dataTypes needs, please setDataTypes first.");
        return TypeUtil.toRowXType(dataTypes);
    }

    public void setNeedTx(boolean needTx) {
        this.needTx = needTx;
    }

    /**
     * Minimal batching contract: set the parameters of the current row, add the row, execute all
     * pending rows, and release resources.
     */
    interface Batch {
        void setParam(int index, Object param);

        void addBatch();

        void executeBatch();

        void close();
    }

    /**
     * Forwards each call to a PreparedBatch obtained from DB.prepareBatch.
     */
    private static class DBPrepareBatch implements Batch {
        private final PreparedBatch delegate;
        
        public DBPrepareBatch(PreparedBatch delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setParam(int index, Object param) {
        	delegate.setParam(index, param);
        }
        @Override
        public void addBatch() {
            delegate.addBatch();
        }

        @Override
        public void executeBatch() {
            delegate.executeBatch();
        }

        @Override
        public void close() {
            delegate.close();
        }
    }

    /**
     * Collects each row as an Object array and passes the whole list to DB.executeBatch on
     * execute; batchSize only sizes the list.
     */
    private static class DBBatch implements Batch{
        private final int batchSize;
        private final DBRoute route;
        private final String sql;
        private ArrayList<Object[]> batch;
        /**
         * writeRecord sets this before each row, and it must be set before setParam allocates the
         * row.
         */
        private int rowSize = -1;
        private Object[] row;

        public DBBatch(DBRoute route, String sql, int batchSize){
            this.route = route;
            this.sql = sql;
            this.batchSize = batchSize;
        }

        public void setRowSize(int rowSize) {
            this.rowSize = rowSize;
        }

        @Override
        public void setParam(int index, Object param) {
            if(row == null){
                // A fresh array is allocated for each row because addBatch keeps the reference in
                // the list.
                row = new Object[rowSize];
            }
            row[index] = param;
        }

        @Override
        public void addBatch() {
            if(batch==null){
                batch = new ArrayList<>(batchSize);
            }
            batch.add(row);
            row = null;
        }

        @Override
        public void executeBatch() {
            // An empty or missing list makes no database call. The list is dropped either way, so
            // the next row starts a new one.
            if(batch != null &&!batch.isEmpty()){
                DB.executeBatch(route, sql, batch);
            }
            batch = null;
        }

        @Override
        public void close() {
            // Discards unsent rows; the outer close flushes them first.
            batch = null;
            row = null;
        }
    }


}
