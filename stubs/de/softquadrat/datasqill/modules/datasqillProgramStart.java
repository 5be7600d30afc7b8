// Stand-in for the host's start of a module: reads one request from the .properties file named by
// args[0], hands it to the module and prints the answer.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class datasqillProgramStart {

	public static void init(String[] args, datasqillProgram program) {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		datasqillTransformationAnswer answer = program.execute(readRequest(properties));
		System.out.println("error code: " + answer.getErrorCode());
		System.out.println("message: " + answer.getErrorMessage());
		System.out.println("rows processed: " + answer.getRowsProcessed());
		if (answer.getStatistics() != null) {
			for (datasqillStatistic statistic : answer.getStatistics()) {
				System.out.println("statistic " + statistic.getName() + ": " + statistic.getValue());
			}
		}
	}

	/**
	 * Keys: requestId, command, action (absent: no action), executingHostId, target.N and source.N as
	 * "type server owner name", attribute.NAME and variable.NAME.
	 */
	public static datasqillTransformationRequest readRequest(Properties properties) {
		FmVariableManager variables = new FmVariableManager();
		Map<String, String> attributes = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("variable.")) {
				variables.addVariable(new Variable(key.substring(9), "String", properties.getProperty(key)));
			} else if (key.startsWith("attribute.")) {
				attributes.put(key.substring(10), properties.getProperty(key));
			}
		}
		Action action = null;
		if (properties.getProperty("action") != null) {
			action = new Action(properties.getProperty("action"), objects(properties, "target."), objects(properties, "source."), attributes, Long.parseLong(properties.getProperty("executingHostId", "0")));
		}
		return new datasqillTransformationRequest(Long.parseLong(properties.getProperty("requestId", "0")), properties.getProperty("command"), action, variables);
	}

	private static List<ObjectDs> objects(Properties properties, String prefix) {
		List<ObjectDs> objects = new ArrayList<ObjectDs>();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				String[] fields = properties.getProperty(key).trim().split("\\s+", 4);
				objects.add(new ObjectDs(Long.valueOf(fields[0]), Long.valueOf(fields[1]), fields[2], fields[3]));
			}
		}
		return objects;
	}
}
