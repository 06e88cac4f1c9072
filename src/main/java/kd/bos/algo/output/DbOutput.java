/*
 * Describes a database write target for algorithm output: the route key and SQL given at
 * construction, the row layout, optional per-column SQL types, a batch size and a transaction
 * flag, all read back through getters by whatever performs the write. The constructor also keeps a
 * copy of the calling thread's request context and the current sharding hint, so both travel with
 * the object rather than being looked up at write time.
 */
package kd.bos.algo.output;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 输出到数据库
 */
@SdkPublic
public class DbOutput extends AbstractOutput {

    private static final long serialVersionUID = -2451623793361277192L;

    private static final int DEFAULT_BATCH_INTERVAL = 5000;
    /**
     * 数据库批操作大小，小于等于100的设置值会被忽略
     */
    private int batchInterval = DEFAULT_BATCH_INTERVAL;
    /**
     * Copy of the request context taken in the constructor; setRequestContext replaces it as a
     * whole.
     */
    private RequestContext rc;
    /**
     * sql语句
     */
    private String sql;
    /**
     * 目标数据库
     */
    private String routeKey;

    /**
     * 数据行结构
     */
    private RowMeta rowMeta;

    /**
     * sql语句的类型
     */
    private int[] sqlTypes;

    /**
     * 是否使用事务
     */
    private boolean needTx;

    /**
     * 分表相关信息
     */
    private ShardingHintContext shardingHintContext;

    /**
     * Throws AlgoException when no request context is bound to the current thread, so an instance
     * can only be built inside a request.
     */
    public DbOutput(String routeKey, String sql, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
        RequestContext r = RequestContext.get();
        if (r == null) {
            throw new AlgoException("RequestContext can't be null.");
        }
        rc = RequestContext.copy(r);

        shardingHintContext = ShardingHintContext.get();
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }


    public void setSqlTypes(int[] sqlTypes) {
        this.sqlTypes = sqlTypes;
    }

    /**
     * Values of 100 or less are dropped without error and the previous size stays; for example,
     * setBatchInterval(50) on a new instance leaves 5000.
     */
    public void setBatchInterval(int batchInterval) {
        if (batchInterval > 100) {
            this.batchInterval = batchInterval;
        }
    }

    public void setRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }


    public RequestContext getRequestContext() {
        return rc;
    }

    public String getSql() {
        return sql;
    }


    public int getBatchInterval() {
        return batchInterval;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public int[] getSqlTypes() {
        return sqlTypes;
    }

    public boolean isNeedTx() {
        return needTx;
    }

    public void setNeedTx(boolean needTx) {
        this.needTx = needTx;
    }

    @SdkInternal
    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }
}
