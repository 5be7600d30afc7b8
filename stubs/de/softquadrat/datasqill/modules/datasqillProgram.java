// Stand-in for the host's datasqillProgram: what a module implements.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.variables.FmVariableManager;

public interface datasqillProgram {

	datasqillTransformationAnswer execute(datasqillTransformationRequest request);

	default FmVariableManager getVariableManager(datasqillTransformationRequest request) {
		return request.getVariables();
	}
}
