/*
 * Maps the algox.ha.type setting to a high-availability kind; names must match exactly, case
 * included, and any unknown or absent value yields zookeeper.
 */
package kd.bos.algox.flink.cluster.masterworker;

import kd.bos.util.ConfigurationUtil;

public enum AlgoxHaType {

    zookeeper,
    redis;

    private static AlgoxHaType from(String type) {
        for (AlgoxHaType value : values()) {
            if (value.name().equals(type)) {
                return value;
            }
        }
        return zookeeper;
    }

    static AlgoxHaType getAlgoxHaType() {
        return AlgoxHaType.from(ConfigurationUtil.getString("algox.ha.type", "zookeeper"));
    }
}
