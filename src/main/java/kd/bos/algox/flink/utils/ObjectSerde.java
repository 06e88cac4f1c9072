/*
 * Turns objects into Java-serialized bytes and back through Flink's InstantiationUtil, and wraps
 * any failure in AlgoXException.
 */
package kd.bos.algox.flink.utils;

import kd.bos.algox.AlgoXException;

import org.apache.flink.util.InstantiationUtil;

/**
 * Java serialization of the objects sent to the master.
 */
public class ObjectSerde {

    public static byte[] toBytes(Object object) {
        try {
            return InstantiationUtil.serializeObject(object);
        } catch (Exception e) {
            throw new AlgoXException("Error when serialize " + object.getClass().getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromBytes(byte[] bytes) {
        try {
            // Classes resolve through this class's loader; the cast is unchecked, so a wrong T
            // fails at the caller.
            return (T) InstantiationUtil.deserializeObject(bytes, ObjectSerde.class.getClassLoader());
        } catch (Exception e) {
            throw new AlgoXException("Error when deserialize.", e);
        }
    }
}
