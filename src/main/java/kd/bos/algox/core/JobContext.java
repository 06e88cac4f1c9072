package kd.bos.algox.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.output.DbOutput;

/**
 * 作业的描述与执行计划: each input created here flows to the DbOutput its handle names.
 */
public class JobContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private String title;
	private String region;
	private boolean disableLocalModel;
	private String readWriteMode;
	/**
	 * The plan is only needed to translate the job; the copies that travel with its executors
	 * leave it behind.
	 */
	private transient List<InputNode> inputs = new ArrayList<>();

	public JobContext(String jobName) {
		this.jobName = jobName;
	}

	public InputNode createInput(Input input) {
		InputNode node = new InputNode(input);
		inputs.add(node);
		return node;
	}

	public List<InputNode> getInputs() {
		return inputs;
	}

	/**
	 * Drops the plan once it has been committed.
	 */
	public void clear() {
		inputs.clear();
	}

	public String getJobName() {
		return jobName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isDisableLocalModel() {
		return disableLocalModel;
	}

	public void setDisableLocalModel(boolean disableLocalModel) {
		this.disableLocalModel = disableLocalModel;
	}

	public String getReadWriteMode() {
		return readWriteMode;
	}

	public void setReadWriteMode(String readWriteMode) {
		this.readWriteMode = readWriteMode;
	}

	/**
	 * One input of the plan and the output its rows go to.
	 */
	public static class InputNode {
		private final Input input;
		private DbOutput output;

		InputNode(Input input) {
			this.input = input;
		}

		public void output(DbOutput output) {
			this.output = output;
		}

		public Input getInput() {
			return input;
		}

		public DbOutput getOutput() {
			return output;
		}
	}
}
