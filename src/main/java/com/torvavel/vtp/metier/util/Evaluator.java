package com.torvavel.vtp.metier.util;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Evaluator {
	private static ScriptEngineManager manager = new ScriptEngineManager();
	private static ScriptEngine engine = manager.getEngineByName("JavaScript");

	/**
	 * "1,1+2" becomes "1.1+2" and prints 3.1.
	 */
	public static void main(String[] args) {
		String calc = "1,1+2";
		double r = Evaluator.evaluer(calc);
        
        System.out.println(r);
	}
	/**
	 * Every comma becomes a dot, so decimal commas work, but a comma can no longer separate
	 * arguments. A script error or an empty formula yields null; a whole result comes back as a Double.
	 */
	public static Double evaluer(String operation) {
		operation = operation.replaceAll(",", ".");
		try {
			Number resultat = (Number) engine.eval(operation);
			return resultat != null ? resultat.doubleValue() : null;
		} catch (ScriptException e) {
			e.printStackTrace();
			return null;
		}
	}

}
