/*
 * Asks the cluster's monitor URL over HTTP for one job's details and parses the JSON with Flink's
 * strict REST mapper. checkJobExists reduces the result to whether details came back.
 */
package kd.bos.algox.flink.jobclient;

import java.io.IOException;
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
        // The jobId is appended to the path exactly as given.
        String url = ClusterFactory.getFactory().getClusterClient().getMonitorUrl() + "/jobs/" + jobId;
        int code;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // On 200 the body is parsed and returned; the finally block still disconnects before
            // the method returns.
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    return RestMapperUtils.getStrictObjectMapper().readValue(in, JobDetailsInfo.class);
                }
            }
        } catch (IOException e) {
            throw new AlgoXException("Error when get job detail: " + jobId, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only for non-200 codes. 404 and 400 give null, and any other code throws with
        // the code in the message.
        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_BAD_REQUEST) {
            return null;
        }
        throw new AlgoXException("Error when get job detail: " + jobId + ", HTTP " + code);
    }

    public static boolean checkJobExists(String jobId) {
        return getJobDetailsInfo(jobId) != null;
    }
}
