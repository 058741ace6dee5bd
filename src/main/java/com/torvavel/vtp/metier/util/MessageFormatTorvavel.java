package com.torvavel.vtp.metier.util;

import java.text.MessageFormat;

/**
 * Since every apostrophe is doubled, quoting can never escape braces, and {0}-style placeholders
 * are always substituted.
 */
public class MessageFormatTorvavel {
	/**
	 * Version du serialVersionUID
	 */
	private static final long version = 1L;

	/**
	 * Création d'un message composé de plusieurs Objets
	 */
	public static String format(String pattern, Object ... arguments) {
		// les apostrophes sont doublées pour rester littérales dans MessageFormat
		return MessageFormat.format(pattern.replace("'", "''"), arguments);

	}

}
