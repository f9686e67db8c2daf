/*
 * Gives a dialog built without its constructor a text area and blocks the Swing thread with a
 * queued sleep. It then appends two lines from the test thread, waits for the event queue to
 * drain, and checks that both lines are there in order.
 */
package com.belnovio.cofac.Con.payroll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The PTU calculation (CalculationTask) writes its lines one after another from its own thread
 * while the Swing thread is busy. The dialog is a window, which a headless run can't construct:
 * it is made without its constructor and given the text area it builds.
 */
class PtuReportDialogTest {

	@Test
	void linesAppendedFromTheWorkerWhileTheSwingThreadIsBusyAllStay() throws Exception {
		PtuReportDialog dialog = (PtuReportDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(PtuReportDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		dialog.textArea = new JTextArea();
		// Fixed to a newline, so the expected text is the same on every platform.
		dialog.lineSeparator = "\n";

		SwingUtilities.invokeLater(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		dialog.appendText("Terminado");
		dialog.appendText("----");
		// invokeAndWait returns only after every event queued before it has run, including the 300
		// ms sleep and any update appendText queued, so the text is final when it is read.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals("Terminado\n----", dialog.textArea.getText());
	}
}
