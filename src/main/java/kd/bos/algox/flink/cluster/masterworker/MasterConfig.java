package kd.bos.algox.flink.cluster.masterworker;

import kd.bos.algox.flink.utils.AkkaProtocolUtil;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.GlobalConfiguration;

public class MasterConfig {

    /**
     * The master's Flink configuration: flink-conf.yaml in the folder algox.master.conf.dir (default
     * conf), with the RPC transport settings applied.
     */
    public static Configuration loadConfiguration() {
        Configuration configuration = GlobalConfiguration
                .loadConfiguration(ConfigurationUtil.getString("algox.master.conf.dir", "conf"));
        AkkaProtocolUtil.setAkkaProtocol(configuration);
        AkkaProtocolUtil.setAkkaFrameSize(configuration, false);
        return configuration;
    }
}
