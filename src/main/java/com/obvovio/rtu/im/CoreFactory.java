/*
 * Returns a new native-backed engine; each call builds a separate instance.
 */
package com.obvovio.rtu.im;

public class CoreFactory {
	public static Core createCore() {
        return new CoreImpl();
    }
}
