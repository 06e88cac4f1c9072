/*
 * Describes a SQL query input. The constructor records the algo key, route key, SQL, parameters
 * and row layout, and captures the current request context and sharding hint so that the executor
 * can reinstall them when it opens. Construction fails with AlgoException when no request context
 * is set.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 根据sql获取输入数据.<br>
 * 
 */
@SdkPublic
public class DbInput implements Input {

	private static final long serialVersionUID = -2451623793361277192L;

	private RequestContext rc;
	private ShardingHintContext shardingHintContext;
	private String algoKey;
	private String routeKey;
	private String sql;
	private Object[] params;
	private RowMeta rowMeta;

	public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.routeKey = routeKey;
		this.sql = sql;
		this.params = params;
		this.rowMeta = rowMeta;

		RequestContext r = RequestContext.get();
		if (r == null) {
			throw new AlgoException("RequestContext can't be null.");
		}
		// Construction stops above when no context is set, so this field is always filled once the
		// object exists.
		this.rc = RequestContext.copy(r);

		// Null when no hint is active; the executor checks for null before setting or closing it.
		this.shardingHintContext = ShardingHintContext.get();
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
