// Stand-in for the host's datasqillTransformationAnswer.
package de.softquadrat.datasqill.modules;

import java.util.List;

public class datasqillTransformationAnswer {

	private int errorCode;

	private String errorMessage;

	private long rowsProcessed;

	private List<datasqillStatistic> statistics;

	/** The module name and the host's fields that the module leaves unset are not kept here. */
	public datasqillTransformationAnswer(long requestId, int errorCode, String moduleName, String errorMessage, long rowsProcessed, Object unused6, long unused7, Object unused8, List<datasqillStatistic> statistics) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.rowsProcessed = rowsProcessed;
		this.statistics = statistics;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getRowsProcessed() {
		return rowsProcessed;
	}

	public void setRowsProcessed(long rowsProcessed) {
		this.rowsProcessed = rowsProcessed;
	}

	public List<datasqillStatistic> getStatistics() {
		return statistics;
	}

	public void setStatistics(List<datasqillStatistic> statistics) {
		this.statistics = statistics;
	}
}
