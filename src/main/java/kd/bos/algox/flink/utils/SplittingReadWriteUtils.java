package kd.bos.algox.flink.utils;

import kd.bos.db.splittingread.ThreadReadWriteContext;

public class SplittingReadWriteUtils {

    /**
     * Puts the read/write mode of the job on this thread; closing the result restores the one
     * before. A null mode changes nothing and gives null.
     */
    public static ThreadReadWriteContext recover(String mode) {
        if (mode == null) {
            return null;
        }
        return ThreadReadWriteContext.create(ThreadReadWriteContext.Mode.valueOf(mode));
    }
}
