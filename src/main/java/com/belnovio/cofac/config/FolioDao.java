package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;

import java.util.List;

/**
 * Permite realizar operaciones básicas con una entidad de tipo {@link FoliosCfdiDto}.
 */
public interface FolioDao {
	
	/**
	 * Almacena una entidad de tipo folio de CFDI en la base de datos.
	 *
	 * @param folio la entidad a almacenar.
	 * @return la llave primaria (identificador único) de la entidad almacenada.
	 */
	int saveFolio(FoliosCfdiDto folio);

	/**
	 * Actualiza una entidad de tipo folio de CFDI previamente almacenada en la base de datos.
	 *
	 * @param folio la entidad a actualizar.
	 */
	void updateFolio(FoliosCfdiDto folio);

	/**
	 * Elimina una entidad de tipo folio de CFDI previamente almacenada en la base de datos.
	 *
	 * @param folioId el identificador de la entidad a encontrar y eliminar.
	 */
	void deleteFolio(int folioId);
	
	/**
	 * Asigna un rango de valores de folios para una entidad de tipo folio de CFDI previamente almacenada en la base de datos.
	 *
	 * @param folioId el identificador de la entidad a encontrar.
	 * @param range el valor del rango a asignar.
	 */
	void setFolioRange(int folioId, int range);

	/**
	 * Busca una entidad de tipo folio de CFDI previamente almacenada en la base de datos.
	 *
	 * @param folioId el identificador de la entidad a encontrar.
	 * @return la entidad encontrada.
	 */
	FoliosCfdiDto findFolio(int folioId);

	/**
	 * Obtiene la lista de folios de CFDI para una serie dada del comprobante.
	 *
	 * @param serie la serie del comprobante.
	 * @return la lista encontrada.
	 */
	List<FoliosCfdiDto> findFoliosBySerie(String serie);

	/**
	 * Obtiene la lista de series para un rango dado del comprobante.
	 *
	 * @param range el rango del comprobante.
	 * @return la lista encontrada.
	 */
	List<String> findSeries(String range);

	/**
	 * Busca una entidad de tipo folio de CFDI previamente almacenada en la base de datos.
	 *
	 * @param series la serie a buscar.
	 * @param range el rango a buscar.
	 * @return la entidad encontrada.
	 */
	FoliosCfdiDto findFolioByKeys(String series, String range);

}
