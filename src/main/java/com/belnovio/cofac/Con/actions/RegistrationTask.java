/*
 * Registers the client from the owner registration form, reporting progress in a text-area dialog,
 * storing the registered name and updating the displayed company name.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.OwnerRegistrationDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;

class RegistrationTask implements Runnable {

	final TextAreaDialog logger;
	final OwnerRegistrationDialog registrar;
	final AboutPanel panel;
	
	RegistrationTask(final AboutPanel panel, final TextAreaDialog logger, final OwnerRegistrationDialog registrar){
		this.panel = panel;
		this.logger = logger;
		this.registrar = registrar;
	} 
	
	@Override
	public void run() {
		// Short pause before the first message; an interruption is only printed and the task
		// carries on.
		try {Thread.sleep(500);}catch(final InterruptedException e) {e.printStackTrace();}
		logger.onMessage("Conectando con el servidor de acme ...");
		// Steps run in order and stop at the first failure, whose message is logged; the name is
		// stored only after registerClient succeeds, and finally always lets the user close the
		// log.
		try {
			final PropietarioDtoSupport dto = registrar.readForm();
			panel.getAppService().registerClient(dto);
			logger.onMessage("CoFac registrado a nombre de: "+dto.getNombre());
			panel.getCompanyService().setText("__510__", dto.getNombre());
			SwingInvoker.invoke(new CompanyNameUpdater(this, dto));
		}catch(final Exception e) {
			logger.onMessage(CatalogConstants.errorMessage(e));
		}finally{
			logger.enableClose();
		}
	}

}
