/*
 * Job states in JobDetail; tests expect cancelled jobs as FAILED.
 */
package kd.bos.algox.jobclient;

public enum JobStatus {
	RUNNING, FINISHED, FAILED
}
