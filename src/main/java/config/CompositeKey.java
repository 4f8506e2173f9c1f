/*
 * Extends KeyBase and defines a private two-tilde delimiter constant.
 */
package config;

import keys.KeyBase;

public class CompositeKey extends KeyBase {
	
	private static final String DELIMITER = "~~";
}
