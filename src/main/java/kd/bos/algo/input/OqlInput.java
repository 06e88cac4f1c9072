/*
 * Describes an ORM OQL query input. The constructor stores the algo key, OQL text, parameters and
 * row layout, and captures the current request context and sharding hint, which the executor
 * reinstalls before it runs the query. It throws AlgoException when no request context is set.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 根据ORM的Oql查询语句获取数据.<br>
 * 
 */
@SdkPublic
public class OqlInput implements Input {

	private static final long serialVersionUID = -3913277397170123219L;

	private RequestContext rc;
	private String algoKey;
	private String oql;
	private Object[] params;
	private RowMeta rowMeta;

	private ShardingHintContext shardingHintContext;

	public OqlInput(String algoKey, String oql, Object[] params, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.oql = oql;
		this.params = params;
		this.rowMeta = rowMeta;

		RequestContext r = RequestContext.get();
		if (r == null) {
			throw new AlgoException("RequestContext can't be null.");
		}
		this.rc = RequestContext.copy(r);

		// Null when no hint is active; in that case the executor skips both set and close.
		this.shardingHintContext = ShardingHintContext.get();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getOql() {
		return oql;
	}

	public Object[] getParams() {
		return params;
	}

	@SdkInternal
	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

}
