package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Column types. Each knows its java.sql.Types code and how a raw value is rebuilt as its own Java
 * type.
 */
public enum DataType {

	StringType(Types.VARCHAR), IntegerType(Types.INTEGER), LongType(Types.BIGINT), BigDecimalType(Types.DECIMAL),
	BooleanType(Types.BOOLEAN), DateType(Types.DATE), TimestampType(Types.TIMESTAMP);

	private final int sqlType;

	DataType(int sqlType) {
		this.sqlType = sqlType;
	}

	public static int toSqlType(DataType dataType) {
		return dataType.sqlType;
	}

	/**
	 * The DataType of a java.sql.Types code; codes without a closer match read as strings.
	 */
	public static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return IntegerType;
		case Types.BIGINT:
			return LongType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return BigDecimalType;
		case Types.BIT:
		case Types.BOOLEAN:
			return BooleanType;
		case Types.DATE:
			return DateType;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return TimestampType;
		default:
			return StringType;
		}
	}

	/**
	 * Rebuilds a raw value as this type; null stays null.
	 */
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		switch (this) {
		case StringType:
			return value.toString();
		case IntegerType:
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
		case LongType:
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		case BigDecimalType:
			return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
		case BooleanType:
			return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
		case DateType:
			return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime())
					: java.sql.Date.valueOf(value.toString());
		default:
			return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
					: Timestamp.valueOf(value.toString());
		}
	}
}
