/*
 * Loads two scripts through jsyntaxpane's ScriptAction with AWT forced headless, so the test
 * passes only if neither load tries to show an error dialog.
 */
package com.belnovio.cofac.jsyntaxpane;

import jsyntaxpane.actions.ScriptAction;

import org.junit.jupiter.api.Test;

/**
 * The payroll formula editors take the Java kit's actions, among them a script action that the
 * class path's JavaScript engine runs: with the Mozilla compatibility script that the kit loads
 * first, the action's script (written with importPackage and importClass) loads without the error
 * dialog, which a headless run would raise as HeadlessException. The kit itself needs a display.
 */
class JavaSyntaxKitTest {

	@Test
	void scriptActionsOfTheKitLoadInTheJavaScriptEngine() {
		// Set before the loads, so an attempted dialog throws instead of blocking.
		System.setProperty("java.awt.headless", "true");
		new ScriptAction().getScriptFromURL(JavaSyntaxKit.MOZILLA_COMPAT);
		new ScriptAction().getScriptFromURL("jsyntaxpane/scripts/insertdate.js");
	}
}
