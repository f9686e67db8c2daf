/*
 * Sets up StampingConfigPanel for credit notes by overriding its getters with a section title, a
 * checkbox label, a document type and two opaque key codes; all panel behaviour is inherited.
 */
package com.belnovio.cofac.config.settings;

public class CreditNoteSettings extends StampingConfigPanel {

	@Override
	public String getPrefix() {
		return "";
	}
	
	@Override
	protected String getTaxSectionTitle() {
		return "Configuraciones para la Generación de Notas de Crédito";
	}
	
	@Override
	protected String getCheckBoxLabel() {
		return "Genero Notas de Crédito";
	}
	
	@Override
	public String getSuffix() {
		return "";
	}

	@Override
	protected String getCategory() {
		// The category and stamper key are opaque codes that are returned exactly as written.
		return "__0203__";
	}

	@Override
	protected String getStamperKey() {
		return "__0223__";
	}

	@Override
	protected String getDocumentType() {
		return "Nota de Crédito";
	}

}
