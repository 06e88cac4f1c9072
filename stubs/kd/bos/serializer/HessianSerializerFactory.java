// Stand-in for the platform's Hessian settings: a factory that also takes non-Serializable objects.
package kd.bos.serializer;

import com.caucho.hessian.io.SerializerFactory;

public final class HessianSerializerFactory {

	public static final SerializerFactory NOSTRICTMODE_SERIALIZER_FACTORY = new SerializerFactory();

	static {
		NOSTRICTMODE_SERIALIZER_FACTORY.setAllowNonSerializable(true);
	}
}
