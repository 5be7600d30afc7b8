// Stand-in for the host's datasqillTransformationRequest.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.variables.FmVariableManager;

public class datasqillTransformationRequest {

	private final long requestId;

	private final String command;

	private final Action action;

	private final FmVariableManager variables;

	public datasqillTransformationRequest(long requestId, String command, Action action, FmVariableManager variables) {
		this.requestId = requestId;
		this.command = command;
		this.action = action;
		this.variables = variables;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getCommand() {
		return command;
	}

	public Action getAction() {
		return action;
	}

	public FmVariableManager getVariables() {
		return variables;
	}
}
