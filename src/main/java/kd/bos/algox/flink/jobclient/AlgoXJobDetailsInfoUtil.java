package kd.bos.algox.flink.jobclient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.algox.AlgoXException;
import kd.bos.algox.cluster.ClusterFactory;

import org.apache.flink.runtime.rest.messages.job.JobDetailsInfo;
import org.apache.flink.runtime.rest.util.RestMapperUtils;

/**
 * Reads a job's details from Flink's REST API at the cluster's monitor URL.
 */
public class AlgoXJobDetailsInfoUtil {

    /**
     * Null for a job the cluster does not know, or an id that is no job id.
     */
    public static JobDetailsInfo getJobDetailsInfo(String jobId) {
        String url = ClusterFactory.getFactory().getClusterClient().getMonitorUrl() + "/jobs/" + jobId;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return null;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new AlgoXException("Error when get job detail: " + jobId + ", HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    return RestMapperUtils.getStrictObjectMapper().readValue(in, JobDetailsInfo.class);
                }
            } finally {
                connection.disconnect();
            }
        } catch (AlgoXException e) {
            throw e;
        } catch (Exception e) {
            throw new AlgoXException("Error when get job detail: " + jobId, e);
        }
    }

    public static boolean checkJobExists(String jobId) {
        return getJobDetailsInfo(jobId) != null;
    }
}
