/*
 * Runs a DbInput. open() reinstalls the captured request context and sharding hint, then queries
 * through DB with the input's route, SQL and parameters. hasNext and next read the resulting
 * DataSet, and close() releases the DataSet and the hint. open() must come first, because dataSet
 * stays null until it runs.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbInputExecutor extends InputExecutor<DbInput> {

	private static final Log log = LogFactory.getLog(DbInputExecutor.class);

	private transient DataSet dataSet;

	public DbInputExecutor(DbInput input) {
		super(input, input.getRowMeta());
	}

	public void close() {
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Throwable t) {
				// Close errors are only logged, so the sharding hint below is still closed.
				log.error("error when close DataSet", t);
			}
		}
		if (input.getShardingHintContext() != null) {
			input.getShardingHintContext().close();
		}
	}

	@Override
	public Row next() {

		// Returns null once the DataSet is exhausted instead of throwing.
		if (!dataSet.hasNext()) {
			return null;
		}

		Row row = dataSet.next();
		return convertRow(row);
	}

	public void open() {
		RequestContext.set(input.getRequestContext());
		if (input.getShardingHintContext() != null) {
			input.getShardingHintContext().set();
		}
		dataSet = DB.queryDataSet(input.getAlgoKey(), DBRoute.of(input.getRouteKey()), input.getSql(),
				input.getParams());
	}

	public boolean hasNext() {
		return dataSet.hasNext();
	}

	protected Row convertRow(Row row) {
		// With no data types, the source row passes through unchanged; otherwise its values are
		// rebuilt under this executor's row layout.
		if (dataTypes == null) {
			return row;
		}

		return RowFactory.createRow(rowMeta, ((AbstractRow) row).values());
	}

}
