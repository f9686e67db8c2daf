/*
 * Manages catalog rows per categoria, and stores each configured tax-key list as one string under
 * a configuration key that is read back as a list.
 */
package com.belnovio.cofac.dao.api.main;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;

import java.util.List;

/**
 * The company's tax catalog (table impuesto), kept per categoria, and the lists of tax keys stored
 * in the configuration under a key, split into transferred ("t") and withheld ("r") taxes.
 */
public interface TaxDao {

	ImpuestoDto insertImpuesto(ImpuestoDto dto);

	/**
	 * The row to change is chosen by the nombreUnico argument, not by the dto.
	 */
	void updateImpuesto(String nombreUnico, ImpuestoDto dto);

	/**
	 * Deletion is keyed by both categoria and nombreUnico.
	 */
	void deleteImpuesto(String categoria, String nombreUnico);

	List<ImpuestoDto> findByCategoria(String categoria);

	void saveConfigKeys(String configKey, String config);

	List<String> findConfigKeys(String configKey);

	// The callers' other names for the same lookups.
	default List<ImpuestoDto> findByTipo(String categoria) { return findByCategoria(categoria); }
	default List<ImpuestoDto> findImpuestos(String categoria) { return findByCategoria(categoria); }
	default List<ImpuestoDto> findByDocumentType(String categoria) { return findByCategoria(categoria); }
	/**
	 * All three history names return findConfigKeys for the same key, so they always agree.
	 */
	default List<String> getHistorial(String configKey) { return findConfigKeys(configKey); }
	default List<String> getImpuestoHistory(String configKey) { return findConfigKeys(configKey); }
	default List<String> obtenerHistorial(String configKey) { return findConfigKeys(configKey); }
}
