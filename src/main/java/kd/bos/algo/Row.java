/*
 * A row's values, read by column index in RowMeta's field order.
 */
package kd.bos.algo;

public interface Row {

	Object get(int index);
}
