// Stand-in for the platform's ORM query hint: a stored cache size only.
package kd.bos.orm;

public class ORMHint {

	private int cacheSize;

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public int getCacheSize() {
		return cacheSize;
	}
}
