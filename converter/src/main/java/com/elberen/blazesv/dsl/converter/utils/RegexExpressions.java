/*
 * Turns wildcard expressions containing "*" into regular expressions, passing null or star-free
 * expressions through unchanged.
 */
package com.elberen.blazesv.dsl.converter.utils;

public class RegexExpressions {

    public static final String ANY_PATH_VARIABLE = "[^/]+";
    public static final String ANY = ".*";

    public static String createSwaggerRegex(String expression) {
        if (expression == null || !expression.contains("*")) {
            return expression;
        }
        // replace "any" values and everything after by matching any characters
        if ("*/*".equals(expression) || "*".equals(expression)) {
            return ANY;
        } else {
            String[] splitted = expression.split("\\*");
            return "(" + splitted[0] + ")" + ANY + "$";
        }
    }
}
