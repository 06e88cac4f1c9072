/*
 * Describes an ORM entity query input: entity name, selected fields and filters, plus an optional
 * row layout and cache size. The three shorter constructors pass null for the missing rowMeta or
 * cacheSize and delegate to the full one. The full constructor resolves the layout, then captures
 * the current request context and sharding hint for the executor to reinstall when it opens.
 * Construction throws AlgoException when no request context is set.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 根据ORM实体、filter等条件获取输入数据.<br>
 * 
 * 如果不指定rowMeta，则通过ORM接口访问实体元数据来创建rowMeta。
 * 
 *
 */
@SdkPublic
public class OrmInput implements Input {

	private static final long serialVersionUID = -342283476069474203L;

	private RequestContext rc;
	private ShardingHintContext shardingHintContext;
	private String algoKey;
	private String entityName;
	private String selectFields;
	private QFilter[] filters;
	private RowMeta rowMeta;
	/**
	 * Null unless a constructor taking cacheSize was used; it is only stored here and returned by
	 * getCacheSize.
	 */
	private Integer cacheSize;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this(algoKey, entityName, selectFields, filters, null, null);
	}

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, Integer cacheSize) {
		this(algoKey, entityName, selectFields, filters, null, cacheSize);
	}

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
		this(algoKey, entityName, selectFields, filters, rowMeta, null);
	}

	/**
	 * The layout is resolved before the context check, so the metadata lookup still runs even when
	 * construction then fails because no context is set.
	 */
	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta,
			Integer cacheSize) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		if (rowMeta == null) {
			this.rowMeta = ORM.create().createRowMeta(entityName, selectFields);
		} else {
			this.rowMeta = rowMeta;
		}
		this.cacheSize = cacheSize;

		RequestContext r = RequestContext.get();
		if (r == null) {
			throw new AlgoException("RequestContext can't be null.");
		}
		this.rc = RequestContext.copy(r);

		this.shardingHintContext = ShardingHintContext.get();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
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

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	public Integer getCacheSize() {
		return cacheSize;
	}
}
