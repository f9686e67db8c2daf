/*
 * Progress dialog that also serves as a Notifier: onMessage, onTotal and onCount are routed to the
 * subtitle and the progress bar. The setters and callbacks post their changes with
 * SwingUtilities.invokeLater, so a worker thread never touches the components directly. Those
 * changes apply in the order they were posted.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.ui.TitledDialogPane;
import com.belnovio.common.util.LocationUtils;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog shown while a background thread works. The caller starts the thread and then calls
 * updateTitleAndMessages on the event thread, which shows the dialog (blocking when modal). The
 * thread reports through the setters, which may be called from any thread, and calls hideProgress
 * when it ends, which hides the dialog. The "Cancelar" button only hides the dialog; a task that
 * allows cancelling enables it with setActionEnabled and checks isVisible.
 */
public class ProgressDialog extends JDialog implements Notifier {

	final TitledDialogPane titledPane = new TitledDialogPane();
	final JLabel messageLabel = new JLabel(" ");
	final JProgressBar progressBar = new JProgressBar();
	final JButton actionButton = new JButton("Cancelar");

	public ProgressDialog(Window owner) {
		this(owner, true);
	}

	public ProgressDialog(Window owner, boolean modal) {
		super(owner);
		setModal(modal);
		setResizable(false);
		// The title-bar close button does nothing, so the dialog is hidden only by the Cancelar
		// button or by hideProgress.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// The bar stays indeterminate until onTotal or setProgressIndeterminate(false) switches it
		// to counting.
		progressBar.setIndeterminate(true);
		actionButton.setEnabled(false);
		actionButton.addActionListener(e -> setVisible(false));

		JPanel header = new JPanel(new BorderLayout());
		header.add(titledPane.getPane(), BorderLayout.CENTER);
		header.add(new JSeparator(), BorderLayout.SOUTH);
		JPanel body = new JPanel(new MigLayout("insets 10", "[400!]"));
		body.add(messageLabel, "growx, wrap");
		body.add(progressBar, "growx, wrap 10");
		body.add(actionButton, "center");
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(body, BorderLayout.CENTER);
	}

	/**
	 * Sets the window title and the header, then shows the dialog. Called on the event thread.
	 */
	public void updateTitleAndMessages(String title, String message) {
		setTitle(title);
		titledPane.setTitle(title);
		titledPane.setSubtitle(message);
		// pack runs before centering so the new title and subtitle size the window first. With a
		// modal dialog, setVisible then blocks the calling event-thread code until the dialog is
		// hidden.
		pack();
		LocationUtils.centerToParent(this);
		setVisible(true);
	}

	public void showProgress(String title, String message) {
		updateTitleAndMessages(title, message);
	}

	/**
	 * Ends the progress: the dialog is hidden on the event thread.
	 */
	public void hideProgress() {
		// Posted rather than run directly, so a worker can call this from any thread.
		SwingUtilities.invokeLater(new HideDialogTask(this));
	}

	public void setSubtitle(String text) {
		SwingUtilities.invokeLater(new SetTextTask2(this, text));
	}

	public void setProgressIndeterminate(boolean indeterminate) {
		SwingUtilities.invokeLater(new IndeterminateTask(this, indeterminate));
	}

	public void setProgressMaximum(int maximum) {
		SwingUtilities.invokeLater(() -> progressBar.setMaximum(maximum));
	}

	public void setProgressValue(int value) {
		SwingUtilities.invokeLater(new ProgressValueTask(this, value));
	}

	public void setProgress(int value) {
		setProgressValue(value);
	}

	public void setActionEnabled(boolean enabled) {
		SwingUtilities.invokeLater(() -> actionButton.setEnabled(enabled));
	}

	@Override
	public void onMessage(String msg) {
		setSubtitle(msg);
	}

	/**
	 * The total of the work: the bar stops being indeterminate and counts up to it.
	 */
	@Override
	public void onTotal(int total) {
		// Both changes are queued in this order, so the bar leaves indeterminate mode before its
		// maximum is set, and later onCount values are drawn against that maximum.
		setProgressIndeterminate(false);
		setProgressMaximum(total);
	}

	@Override
	public void onCount(int count) {
		setProgressValue(count);
	}
}
