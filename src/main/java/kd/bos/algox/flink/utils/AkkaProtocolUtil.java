package kd.bos.algox.flink.utils;

import kd.bos.util.ConfigurationUtil;

import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.SecurityOptions;

/**
 * RPC transport settings of master and worker.
 */
public class AkkaProtocolUtil {

    /**
     * SSL for the RPC between master and workers, off unless algox.akka.ssl.enable is true.
     */
    public static void setAkkaProtocol(Configuration configuration) {
        configuration.setBoolean(SecurityOptions.SSL_INTERNAL_ENABLED,
                ConfigurationUtil.getBoolean("algox.akka.ssl.enable", false));
    }

    /**
     * The largest RPC message, from algox.akka.framesize (for the local cluster algox.local.akka.framesize
     * first); unset keeps Flink's own.
     */
    public static void setAkkaFrameSize(Configuration configuration, boolean local) {
        String frameSize = local ? ConfigurationUtil.getString("algox.local.akka.framesize") : null;
        if (frameSize == null) {
            frameSize = ConfigurationUtil.getString("algox.akka.framesize");
        }
        if (frameSize != null) {
            configuration.setString(AkkaOptions.FRAMESIZE, frameSize);
        }
    }
}
