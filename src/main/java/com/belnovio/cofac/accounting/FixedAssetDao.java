/*
 * Declares data access for fixed assets held as ActivoFijoDto and their depreciation rows held as
 * ActivoFijoDepreciacionDto. Beyond create, update and delete, it covers activation, acquisition
 * INPC assignment, depreciation entries and payments, update calculations, and disposals with or
 * without a journal entry. The defaults count and findPage map the generic names onto
 * countActivoFijo and findActivoFijo. The remaining defaults are aliases that pass their arguments
 * through unchanged.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface FixedAssetDao extends BaseDao<ActivoFijoDto> {
	/**
	 * Returns an int; saveActivoFijo forwards here.
	 */
	int insertActivoFijo(ActivoFijoDto fixedAsset);

	void updateActivoFijo(ActivoFijoDto fixedAsset);

	void deleteActivoFijo(int id);

	/**
	 * Activation and deactivation are separate from the disposal methods. Each call takes only
	 * the asset id.
	 */
	void activarActivoFijo(int id);

	void desactivarActivoFijo(int id);

	BigDecimal asignarInpcAdquisicion(int id);

	/**
	 * crearPolizaDepreciacion and asociarPolizaDepreciacion are separate calls. The first builds
	 * an entry from a PolizaDto and its lines for a depreciacionId; the second links an existing
	 * polizaId to a depreciacionId.
	 */
	int crearPolizaDepreciacion(int depreciacionId, PolizaDto entry, List<PolizaMovimientoDto> lines);

	void asociarPolizaDepreciacion(int depreciacionId, int polizaId);

	void calcularActualizacion(int id);

	void cancelarActualizacion(int id);

	/**
	 * Three payment methods share the signature (int, PagoRealizadoDto) and return int. Choose by
	 * name, since the types do not tell them apart.
	 */
	int crearPagoDepreciacion(int id, PagoRealizadoDto payment);

	void asociarPagoDepreciacion(int depreciacionId, int pagoId);

	int crearPagoDeduccionInmediata(int id, PagoRealizadoDto payment);

	int crearPagoInflacion(int id, PagoRealizadoDto payment);

	/**
	 * The plain disposal takes a date and a reason, while darDeBajaConPoliza takes an entry and
	 * its movements instead. Each has its own cancel method.
	 */
	void darDeBaja(int id, Date fecha, String motivo);

	void cancelarBaja(int id);

	void darDeBajaConPoliza(int id, PolizaDto entry, List<PolizaMovimientoDto> movements);

	void cancelarBajaConPoliza(int id);

	int countActivoFijo(List<Filter> filters);

	/**
	 * pageSize comes before pageNumber; findPage and listarActivosFijos forward in that order.
	 */
	List<ActivoFijoDto> findActivoFijo(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

	ActivoFijoDto findOneActivoFijo(List<Filter> filters);

	int countDepreciaciones(List<Filter> filters);

	/**
	 * page and size page the results. findOneDepreciacion takes the same filter list and returns a
	 * single row.
	 */
	List<ActivoFijoDepreciacionDto> findDepreciaciones(List<Filter> filters, List<Order> orders, int page,
			int size);

	ActivoFijoDepreciacionDto findOneDepreciacion(List<Filter> filters);

	default int count(List<Filter> filters) {
		return countActivoFijo(filters);
	}

	default List<ActivoFijoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findActivoFijo(filters, orders, pageSize, pageNumber);
	}

	/*
	 * Callers' other names for the methods above.
	 */

	default int saveActivoFijo(ActivoFijoDto fixedAsset) {
		return insertActivoFijo(fixedAsset);
	}

	default void removeActivoFijo(int id) {
		deleteActivoFijo(id);
	}

	/**
	 * The English and Spanish names for activation reach the same methods: activateActivoFijo
	 * calls activarActivoFijo, and deactivateActivoFijo calls desactivarActivoFijo.
	 */
	default void activateActivoFijo(int id) {
		activarActivoFijo(id);
	}

	default void deactivateActivoFijo(int id) {
		desactivarActivoFijo(id);
	}

	default void actualizarEstado(int id) {
		cancelarBaja(id);
	}

	default int contarActivosFijos(List<Filter> filters) {
		return countActivoFijo(filters);
	}

	default List<ActivoFijoDto> listarActivosFijos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findActivoFijo(filters, orders, pageSize, pageNumber);
	}

	/**
	 * Overloads the four-argument findActivoFijo by arity. A single filter list returns one
	 * ActivoFijoDto through findOneActivoFijo, not a page.
	 */
	default ActivoFijoDto findActivoFijo(List<Filter> filters) {
		return findOneActivoFijo(filters);
	}

	default ActivoFijoDto obtenerActivoFijo(List<Filter> filters) {
		return findOneActivoFijo(filters);
	}

	default int contarDepreciaciones(List<Filter> filters) {
		return countDepreciaciones(filters);
	}

	default List<ActivoFijoDepreciacionDto> listarDepreciaciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findDepreciaciones(filters, orders, pageSize, pageNumber);
	}

	default ActivoFijoDepreciacionDto obtenerDepreciacion(List<Filter> filters) {
		return findOneDepreciacion(filters);
	}
}
