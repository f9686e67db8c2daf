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
	int createFixedAsset(ActivoFijoDto fixedAsset);

	void updateFixedAsset(ActivoFijoDto fixedAsset);

	void deleteFixedAsset(int id);

	/**
	 * Disposal and activation are separate from lockAsset and unlockAsset. Each call takes only
	 * the asset id.
	 */
	void disposeFixedAsset(int id);

	void activateFixedAsset(int id);

	BigDecimal getAccumulatedDepreciation(int id);

	int createDepreciationEntry(int year, PolizaDto entry, List<PolizaMovimientoDto> lines);

	void assignAssetToAccount(int empresaId, int flatAccountId);

	void revalueFixedAsset(int id);

	void recalculateDepreciation(int id);

	/**
	 * Three payment methods share the signature (int, PagoRealizadoDto) and return int. Choose by
	 * name, since the types do not tell them apart.
	 */
	int createAssetPayment(int year, PagoRealizadoDto payment);

	void linkAssetToEntry(int year, int period);

	int recordAssetPayment(int year, PagoRealizadoDto bankAccount);

	int registerAssetPayment(int year, PagoRealizadoDto bankAccount);

	void scheduleAssetDepreciation(int year, Date finalDate, String userId);

	void lockAsset(int id);

	void postDepreciationEntry(int empresaId, PolizaDto entry, List<PolizaMovimientoDto> movements);

	void unlockAsset(int id);

	int countAssets(List<Filter> filters);

	/**
	 * page and size page the results. findDepreciation takes the same filter list and returns a
	 * single row.
	 */
	List<ActivoFijoDepreciacionDto> searchDepreciations(List<Filter> filters, List<Order> orders, int page,
			int size);

	ActivoFijoDepreciacionDto findDepreciation(List<Filter> filters);

}
