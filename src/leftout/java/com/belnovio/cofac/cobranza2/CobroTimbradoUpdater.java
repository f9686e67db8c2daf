/*
 * Runnable that copies an issued XML id and UUID onto every CobroRealizadoDto listed in the
 * owner's params under the cobro's id. It then marks each record as timbrado and pushes it into
 * the context table's pojo model so the row redraws.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;

import java.util.List;

class CobroTimbradoUpdater implements Runnable {

	CobroTimbradoUpdater(StampingTask owner, IngresoDto cobro, int modifiedId, String modifiedUuid) {
		super();
		this.owner = owner;
		this.cobro = cobro;
		this.emitidoXmlId = modifiedId;
		this.emitidoUuid = modifiedUuid;
	}

	final StampingTask owner;
	final IngresoDto cobro;
	final int emitidoXmlId;
	final String emitidoUuid;

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The params entry for this cobro id must be a List of CobroRealizadoDto.
		List<CobroRealizadoDto> listados = (List<CobroRealizadoDto>) owner.params.get(cobro.getId());
		for (CobroRealizadoDto reg : listados) {
			reg.setEmitidoXmlId(emitidoXmlId);
			reg.setEmitidoUuid(emitidoUuid);
			reg.setTimbrado(true);
			this.owner.context.getTable().getPojoModel().updatePojo(reg);
		}
	}

}
