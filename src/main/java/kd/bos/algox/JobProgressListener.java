/*
 * Three static hooks, one for a job starting, finishing and failing. Each writes one info log line
 * with the job id, title and region. The id is typed Object, so any id form prints through its
 * toString.
 */
package kd.bos.algox;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs each state a waited-for job passes through.
 */
public class JobProgressListener {

	private static final Log log = LogFactory.getLog(JobProgressListener.class);

	public static void start(Object jobId, String title, String region) {
		log.info("AlgoX job started: " + jobId + ", title: " + title + ", region: " + region);
	}

	public static void finished(Object jobId, String title, String region) {
		log.info("AlgoX job finished: " + jobId + ", title: " + title + ", region: " + region);
	}

	public static void failed(Object jobId, String title, String region) {
		log.info("AlgoX job failed: " + jobId + ", title: " + title + ", region: " + region);
	}
}
