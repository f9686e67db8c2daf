package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.SucursalDto;

/**
 * Permite realizar operaciones básicas con una entidad de tipo {@link SucursalDto}.
 */
public interface BranchDao extends BaseDao<SucursalDto> {

	/**
	 * Almacena una entidad de tipo sucursal en la base de datos.
	 *
	 * @param sucursal la entidad a almacenar.
	 * @return la llave primaria de la entidad almacenada.
	 */
	int saveBranch(SucursalDto sucursal);
	
	/**
	 * Actualiza una entidad de tipo sucursal en la base de datos.
	 *
	 * @param sucursal la entidad a actualizar.
	 */
	void updateBranch(SucursalDto sucursal);
	
	/**
	 * Elimina una sucursal previamente almacenada en la base de datos.
	 *
	 * @param sucursalId la llave primaria de la entidad a eliminar.
	 */
	void deleteBranch(int sucursalId);

}
