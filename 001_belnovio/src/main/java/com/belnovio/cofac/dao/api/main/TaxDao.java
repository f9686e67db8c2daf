package com.belnovio.cofac.dao.api.main;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;

import java.util.List;

/**
 * The company's tax catalog (table impuesto), kept per categoria, and the lists of tax keys stored
 * in the configuration under a key, split into transferred ("t") and withheld ("r") taxes.
 */
public interface TaxDao {

	ImpuestoDto insertImpuesto(ImpuestoDto dto);

	void updateImpuesto(String nombreUnico, ImpuestoDto dto);

	void deleteImpuesto(String categoria, String nombreUnico);

	List<ImpuestoDto> findByCategoria(String categoria);

	void saveConfigKeys(String configKey, String config);

	List<String> findConfigKeys(String configKey);
}
