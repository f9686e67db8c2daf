/*
 * Makes the runtime name look like Oracle's, invokes the private static removeCryptoRestrictions
 * reflectively, and expects no exception, then restores the real name.
 */
package com.belnovio.cofac;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The start on an Oracle runtime (the one name the JCE step acts on) whose AES keys are already
 * unlimited, as on Java 9 and later: lifting the limits must not stop the start.
 */
class StartupLauncherTest {

	@Test
	void anOracleRuntimeWithUnlimitedAesStarts() throws Exception {
		// Kept so that finally can put the real name back for tests that run later in the same
		// JVM.
		String name = System.getProperty("java.runtime.name");
		System.setProperty("java.runtime.name", "Java(TM) SE Runtime Environment");
		try {
			Method removeCryptoRestrictions = StartupLauncher.class.getDeclaredMethod("removeCryptoRestrictions");
			removeCryptoRestrictions.setAccessible(true);
			// invoke gets a null receiver because the method is static.
			assertDoesNotThrow(() -> removeCryptoRestrictions.invoke(null));
		} finally {
			System.setProperty("java.runtime.name", name);
		}
	}
}
