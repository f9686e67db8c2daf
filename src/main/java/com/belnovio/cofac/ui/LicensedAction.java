/*
 * getValue, isEnabled and actionPerformed each call initIfNeeded before their own work, and the
 * initialized flag lets initialize run at most once. Every read of the enabled state combines the
 * flag set by setEnabled with a fresh license check. After perform, the flag is reset from
 * isEnabledAfterAction, which can leave a one-shot action disabled.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.dto.global.LicenciaDto;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Base of the screen actions that need a license in force. The subclass sets its name, icon and
 * listeners in initialize, runs its work in perform and tells in isEnabledAfterAction whether it
 * can run again. With an expired license the action stays disabled and refuses to run.
 * <p>
 * initialize runs once, on the first use of the action (the first read of a value or of the
 * enabled state, as a button or menu item does when it takes the action), so it sees the fields
 * that the subclass constructor sets after super().
 */
public abstract class LicensedAction extends AbstractAction {

	private final LicenciaDto license;

	private boolean initialized;

	protected LicensedAction(LicenciaDto license) {
		this(license, true);
	}

	/**
	 * With initialize false the subclass calls initialize itself, once the fields it reads are set.
	 */
	protected LicensedAction(LicenciaDto license, boolean initialize) {
		this.license = license;
		// When the subclass opts out, the flag starts true, so initIfNeeded never calls initialize
		// and the subclass must call it itself.
		this.initialized = !initialize;
	}

	protected abstract void initialize();

	protected abstract void perform(ActionEvent e);

	/**
	 * Whether the action can run again once it has run; without a rule of its own it can.
	 */
	protected boolean isEnabledAfterAction() {
		return true;
	}

	protected boolean isLicensed() {
		// A license without an expiry date counts as not in force, just as a missing license does.
		return license != null && license.getVencimiento() != null && license.estaVigente();
	}

	private void initIfNeeded() {
		if (!initialized) {
			// The flag is set before initialize runs, so a getValue or isEnabled call made from
			// within initialize does not start it again.
			initialized = true;
			initialize();
		}
	}

	@Override
	public Object getValue(String key) {
		initIfNeeded();
		return super.getValue(key);
	}

	@Override
	public boolean isEnabled() {
		initIfNeeded();
		// Both must hold: the flag managed by setEnabled and the license check made on this read.
		return super.isEnabled() && isLicensed();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		initIfNeeded();
		if (!isLicensed()) {
			// actionPerformed is public and can be called without going through an enabled button,
			// so the license is checked again here.
			throw new RuntimeException("La licencia de CoFac no está vigente");
		}
		perform(e);
		// AbstractAction.setEnabled fires an "enabled" property change, so components bound to the
		// action update their state.
		setEnabled(isEnabledAfterAction());
	}
}
