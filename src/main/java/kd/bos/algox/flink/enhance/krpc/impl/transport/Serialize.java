/*
 * Contract for a named serializer that writes an object to a stream and reads one back.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 序列器
 */
public interface Serialize {

    String getName();

    void serialize(Object object, OutputStream outputStream) throws IOException;

    Object deserialize(InputStream inputStream) throws IOException;
}
