/*
 * Wraps a JavaScript ScriptEngine obtained by the name "javascript" and prepares its engine-scope
 * bindings for analysis scripts. The constructor binds an optional workspace as GLOBAL and the
 * constants of several enums under their plain names. It then evaluates a Java.type declaration
 * for each class in constructorsToBind, so scripts can construct those classes by simple name.
 * Commands run one at a time through runCommand are recorded in a history that can be copied or
 * written out as a script; runScript evaluates a whole reader without recording it.
 */
package oliver.scripting;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import oliver.logic.impl.CustomLut;
import oliver.logic.impl.ExtraColumnAdder;
import oliver.logic.impl.HeatmapAverager;
import oliver.logic.impl.HeatmapNormalizer;
import oliver.logic.impl.ReferenceTable;
import oliver.logic.impl.SaResult;
import oliver.logic.impl.SignificanceAnalysis;
import oliver.logic.impl.SubmapBuilder;
import oliver.map.Heatmap;
import oliver.ui.workspace.HmWorkspace;

public class ScriptRunner {
	private static final Class<?>[] enumsToBind = {
			HeatmapNormalizer.TransformationType.class,
			SignificanceAnalysis.Aggrogator.class,
			SignificanceAnalysis.ThresholdType.class,
			SignificanceAnalysis.PercentileType.class,
			SaResult.CombinedColorScheme.class
	};
	private static final Class<?>[] constructorsToBind = {
			Heatmap.class,
			HeatmapAverager.class,
			HeatmapNormalizer.class,
			ExtraColumnAdder.class,
			SubmapBuilder.class,
			SignificanceAnalysis.class,
			ReferenceTable.class,
			CustomLut.class
	};
	
	/**
	 * Each character here is replaced with "_" by getValidHandle.
	 */
	private static final String illegalChars = ".- ,()*+=!";
	
	private final ScriptEngine engine;
	
	/**
	 * Cuts the handle at its first dot, then replaces each illegal character; for example "my
	 * data.v2.csv" becomes "my data" and then "my_data". Pattern.quote is needed because
	 * replaceAll takes a regex and most of these characters are regex metacharacters.
	 */
	public static String getValidHandle(String handle) {
		if (handle.contains(".")) {
			handle = handle.substring(0, handle.indexOf("."));
		}
		
		for(int i=0; i<illegalChars.length(); i++) {
			handle = handle.replaceAll(Pattern.quote(illegalChars.substring(i,i+1)), "_");
		}
		
		return handle;
	}
	
	private final List<String> cmdHistory = new ArrayList<>();
	
	public ScriptRunner() throws Exception {
		this(null);
	}
	
	/**
	 * Enum constants are bound after GLOBAL in the same engine scope, so an enum constant named
	 * GLOBAL would replace the workspace binding.
	 */
	public ScriptRunner(HmWorkspace workspace) throws Exception {
		ScriptEngineManager manager = new ScriptEngineManager();
		engine = manager.getEngineByName("javascript");
		if (workspace != null) {
			addScriptableMember("GLOBAL", workspace);
		}
		
		// bind names in various enums, so scripts can refer to enum constants by their plain names
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		for(Class<?> clazz: enumsToBind) {
			// clazz will be an enum
			for(Object e: clazz.getEnumConstants()) {
				Enum<?> enumConstant = (Enum<?>) e;
				// Constants from all enums share one scope, so if two enums have a constant of the
				// same name, the enum later in enumsToBind wins.
				bindings.put(enumConstant.name(), e);
			}
		}
		
		
		// bind java constructors
		String errorMessage = null;
		for(Class<?> clazz: constructorsToBind) {
			try {
				engine.eval(MessageFormat.format(
						"var {0} = Java.type(\"{1}\")",
						clazz.getSimpleName(),
						clazz.getName()));
			} catch(ScriptException ex) {
				// Binding failures are collected so that every class is tried and the exception
				// lists all failing class names, with stack traces printed to the console.
				if (errorMessage == null) {
					errorMessage = "Exceptions occured while binding the following java types to the script enterpreter:";
				}
				errorMessage += "\n    " + clazz.getName();
				ex.printStackTrace();
			}
		}
		if (errorMessage!=null) {
			errorMessage += "\nSee jvm concsole for details";
			throw new Exception(errorMessage);
		}
	}

	
	public Object addScriptableMember(String handle, Object obj) {
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put(handle, obj);
		return obj;
	}
	
	public void removeScriptableMember(String handle) {
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.remove(handle);
	}

	public void clearHistory() {
		cmdHistory.clear();
		
	}

	public List<String> getHistory() {
		return new ArrayList<>(cmdHistory);
	}

	public Object runCommand(String cmd) throws ScriptException {
		// The command is recorded only after eval returns, so commands that throw never enter the
		// history written by writeHistorytoScript.
		Object result = engine.eval(cmd);
		cmdHistory.add(cmd);
		return result;
	}

	public void runScript(BufferedReader br) throws Exception {
		// read all lines
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\n");
		}
		// Lines are rejoined with "\n" and evaluated as one unit; the script is not added to the
		// history.
		engine.eval(sb.toString());
	}

	public void writeHistorytoScript(PrintStream ps) {
		for(String cmd: cmdHistory) {
			ps.println(cmd);
		}
	}
}
