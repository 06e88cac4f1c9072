// Stand-in for the platform's query filter: one "property compare ?" condition.
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String compare;
	private final Object value;

	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCompare() {
		return compare;
	}

	public Object getValue() {
		return value;
	}
}
