/*
 * Streams a CollectionInput as rows. open() takes an iterator over the collection, and hasNext and
 * next walk it, turning each array into a Row under the input's layout. The constructor charges
 * the collection's cell count to QuoteCalculator, and close() returns that amount.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.mm.QuoteCalculator;
import kd.bos.algo.input.CollectionInput;

public class CollectionInputExecutor extends InputExecutor<CollectionInput> {

	private transient Iterator<Object[]> iter = null;

	private long currentCells;

	public CollectionInputExecutor(CollectionInput input) {
		super(input, input.getRowMeta());

		// 内存检查
		// 不需要初始化完成再检查，只需计算collection与rowMeta的大小
		if (input != null && input.getCollection() != null) {
			// Cells are rows times fields: for example, 1000 arrays with 5 fields charge 5000
			// cells.
			currentCells = input.getCollection().size() * input.getRowMeta().getFieldCount();
			QuoteCalculator.addAndGetCells(currentCells);
		}
	}

	public void close() {
		// 内存释放
		QuoteCalculator.addAndGetCells(-currentCells);

		this.iter = null;
		this.input = null;
	}

	@Override
	public Row next() {
		Object[] values = iter.next();
		return RowFactory.createRow(rowMeta, values);
	}

	public void open() {
		this.iter = input.getCollection().iterator();
	}

	public boolean hasNext() {
		return iter.hasNext();
	}

}
