/*
 * Builds the startup splash window and hands out the progress monitor that drives its bar. The
 * constructor creates the bar and a SplashProgressMonitor bound to this screen, splash builds and
 * shows the window, and dispose hides and releases it.
 */
package com.belnovio.cofac.spring.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Startup window with a progress bar that follows the building of the Spring context. The bar
 * exists from the start so the monitor can size it before the window is shown; the window itself
 * is built by splash, on the Swing thread.
 */
public class CofacSplashScreen {

	/**
	 * Null until splash runs and null again after dispose, which checks it, so a second dispose
	 * does nothing.
	 */
	JWindow frame;
	final JProgressBar progressbar;
	private final CoFacProgressMonitor progressMonitor;

	public CofacSplashScreen() {
		progressbar = new JProgressBar();
		progressbar.setStringPainted(false);
		// The monitor receives this screen before any window exists.
		progressMonitor = new SplashProgressMonitor(this);
	}

	public CoFacProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	public void splash() {
		JLabel title = new JLabel("CoFac", SwingConstants.CENTER);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 36f));
		JLabel subtitle = new JLabel("Iniciando ...", SwingConstants.CENTER);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
				BorderFactory.createEmptyBorder(30, 30, 20, 30)));
		panel.add(title, BorderLayout.NORTH);
		panel.add(subtitle, BorderLayout.CENTER);
		panel.add(progressbar, BorderLayout.SOUTH);
		JWindow window = new JWindow();
		window.getContentPane().add(panel);
		// A fixed 400 by 200 window, centred on the screen because setLocationRelativeTo gets
		// null.
		window.setSize(400, 200);
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		frame = window;
	}

	/**
	 * Hides the window before disposing of it, then drops the reference so a later splash builds a
	 * fresh window.
	 */
	public void dispose() {
		if (frame != null) {
			frame.setVisible(false);
			frame.dispose();
			frame = null;
		}
	}
}
