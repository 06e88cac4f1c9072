// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {

	void error(String message, Throwable t);

	void warn(String message);

	void warn(Throwable t);

	void info(String message);
}
