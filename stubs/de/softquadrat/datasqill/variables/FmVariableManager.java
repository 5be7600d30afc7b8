// Stand-in for the host's FmVariableManager: variables by name, and FreeMarker over their values.
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FmVariableManager {

	private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);

	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

	public FmVariableManager() {
	}

	/** A local copy: what is added to it does not reach the parent. */
	public FmVariableManager(FmVariableManager parent) {
		variables.putAll(parent.variables);
	}

	public void addVariable(Variable variable) {
		variables.put(variable.getVariableName(), variable);
	}

	public Variable findVariable(String name) {
		return variables.get(name);
	}

	public String processTemplate(String text) throws IOException, TemplateException {
		Map<String, Object> model = new HashMap<String, Object>();
		for (Variable variable : variables.values()) {
			model.put(variable.getVariableName(), variable.getVariableValue());
		}
		StringWriter out = new StringWriter();
		new Template("template", text, CONFIGURATION).process(model, out);
		return out.toString();
	}
}
