/*
 * Action that downloads the SAT certificates and imports them. Each invocation calls startDownload
 * on its SatCertificatePanel, which runs the work on a separate thread.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadCertAction extends DefaultAction {

	/**
	 * Panel that owns the progress dialog and the certificate table the download fills.
	 */
	final SatCertificatePanel owner;

	DownloadCertAction(final SatCertificatePanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Descargar");
		putValue(Action.SHORT_DESCRIPTION, "Descargar los certificados del sitio del SAT e Importarlos");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.startDownload();
	}
}
