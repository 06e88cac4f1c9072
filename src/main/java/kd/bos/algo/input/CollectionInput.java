/*
 * Holds a row layout and an in-memory collection of value arrays, one array per row, so an
 * executor can hand them out as rows without running any query.
 */
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@ScriptDeprecated
public class CollectionInput implements Input {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	private Collection<Object[]> collection;

	public CollectionInput(RowMeta rowMeta, Collection<Object[]> collection) {
		this.rowMeta = rowMeta;
		this.collection = collection;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public Collection<Object[]> getCollection() {
		return collection;
	}
}
