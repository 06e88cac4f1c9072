package kd.bos.algox.flink.type;

import kd.bos.algo.DataType;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.GenericTypeInfo;

public class TypeUtil {

    /**
     * RowX travels as a generic (Kryo) type, which carries every value the DataTypes hold.
     */
    public static TypeInformation<RowX> toRowXType(DataType[] dataTypes) {
        return new GenericTypeInfo<>(RowX.class);
    }
}
