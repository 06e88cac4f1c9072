package kd.bos.algox;

/**
 * Told how an asynchronously committed job ended.
 */
public interface AlgoXCallBack {

	void onFinished();

	void onFailed(Exception e);
}
