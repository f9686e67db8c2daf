package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;

/**
 * Permite realizar operaciones básicas con una entidad de tipo {@link CuentaBancariaDto}.
 */
public interface BankAccountDao extends BaseDao<CuentaBancariaDto> {
	
	/**
	 * Inserta una nueva cuenta bancaria en la base de datos.
	 *
	 * @param empresaId la llave primaria de la empresa.
	 * @param bank el nombre del banco.
	 * @param account el número de cuenta.
	 * @param clabe la clabe interbancaria.
	 * @param alias un alias para la cuenta.
	 * @return la llave primaria asignada a la entidad guardada.
	 */
	int insertAccount(int empresaId, String bank, String account, String clabe, String alias);

	/**
	 * Almacena una entidad de tipo cuenta bancaria en la base de datos.
	 *
	 * @param cuentaBancaria la entidad a almacenar.
	 * @return la llave primaria de la entidad almacenada.
	 */
	int saveAccount(CuentaBancariaDto cuentaBancaria);
	
	/**
	 * Actualiza una entidad de tipo cuenta bancaria en la base de datos.
	 * 
	 * @param account la entidad a actualizar.
	 */
	void updateAccount(CuentaBancariaDto account);
	
	/**
	 * Elimina una cuenta bancaria previamente almacenada en la base de datos.
	 *
	 * @param cuentaBancariaId la llave primaria de la entidad a eliminar.
	 */
	void deleteAccount(int cuentaBancariaId);

}
