// Stand-in for the platform's ORM: entities are tables, queried by SQL on the route in orm.route.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

	private final ORMHint hint = new ORMHint();

	public static ORM create() {
		return new ORM();
	}

	public ORMHint hint() {
		return hint;
	}

	/** select selectFields from entityName [where f1 c1 ? and ...], filter values as parameters. */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		StringBuilder sql = new StringBuilder("select ").append(selectFields).append(" from ").append(entityName);
		List<Object> params = new ArrayList<>();
		for (int i = 0; filters != null && i < filters.length; i++) {
			QFilter f = filters[i];
			sql.append(i == 0 ? " where " : " and ").append(f.getProperty()).append(' ').append(f.getCompare())
					.append(" ?");
			params.add(f.getValue());
		}
		return queryDataSet(algoKey, sql.toString(), params.toArray());
	}

	/** The OQL text runs as SQL. */
	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		return DB.queryDataSet(algoKey, DBRoute.of(System.getProperty("orm.route", "default")), oql, params);
	}

	public RowMeta createRowMeta(String entityName, String selectFields) {
		DataSet ds = queryDataSet("ORM.createRowMeta", "select " + selectFields + " from " + entityName + " where 1=0",
				null);
		try {
			return ds.getRowMeta();
		} finally {
			ds.close();
		}
	}
}
