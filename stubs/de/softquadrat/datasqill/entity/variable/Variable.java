// Stand-in for the host's Variable: a named value. The stand-in keeps values as given, whatever
// the type name says.
package de.softquadrat.datasqill.entity.variable;

public class Variable {

	private final String variableName;

	private final Object variableValue;

	public Variable(String variableName, String variableType, Object variableValue) {
		this.variableName = variableName;
		this.variableValue = variableValue;
	}

	public String getVariableName() {
		return variableName;
	}

	public Object getVariableValue() {
		return variableValue;
	}
}
