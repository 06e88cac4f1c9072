/*
 * Provides one shared Hessian serializer that writes a single object to a stream and reads one
 * back. Both directions use the non-strict serializer factory so that they match. Each call also
 * closes the stream it is given.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serializer.HessianSerializerFactory;

public final class Utils {

    private Utils() {
    }

    private static final Log log = LogFactory.getLog("NettyTransport");

    /**
     * One instance holds no per-call state and is shared by every caller, so newHessianSerialize
     * returns it instead of building a new one.
     */
    private static final HessianSerialize hessianSerialize = new HessianSerialize();

    public static HessianSerialize newHessianSerialize() {
        return hessianSerialize;
    }

    /**
     * 基于Hessian的序列器
     */
    public static class HessianSerialize implements Serialize {

        @Override
        public String getName() {
            return "hessian";
        }

        /**
         * 序列化过程
         */
        @Override
        public void serialize(Object object, OutputStream outputStream) throws IOException {
            try {
                Hessian2Output output = new Hessian2Output(outputStream);
                output.setSerializerFactory(HessianSerializerFactory.NOSTRICTMODE_SERIALIZER_FACTORY);
                output.writeObject(object);
                // The Hessian writer is closed before the caller's stream so that whatever it has
                // buffered is handed on while that stream is still open. After this call the
                // stream is closed and cannot be written to again.
                output.close();

                outputStream.close();
            } catch (IOException e) {
                // The error is logged and then rethrown as it is, so the caller still sees the
                // original IOException.
                log.error("Serialize object fail, msg: " + e.getMessage(), e);
                throw e;
            }
        }

        @Override
        public Object deserialize(InputStream inputStream) throws IOException {
            // Reads exactly one object and then closes both the stream and the reader, so a stream
            // holding several objects cannot be read by a second call.
            Hessian2Input h2i = new Hessian2Input(inputStream);
            h2i.setSerializerFactory(HessianSerializerFactory.NOSTRICTMODE_SERIALIZER_FACTORY);
            Object object = h2i.readObject();
            inputStream.close();
            h2i.close();
            return object;
        }
    }

}
