package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;

/**
 * Runnable that passes the given IngresoDto to updatePojo on the table's pojo model, which it
 * reaches through the owner CancelIngresoTask's servicio.
 */
class UpdatePojoTask implements Runnable {

	final CancelIngresoTask owner;
	final IngresoDto dto;
	
	UpdatePojoTask(CancelIngresoTask owner, IngresoDto dto) {
		this.owner = owner;
		this.dto = dto;
	}
	
	@Override
	public void run() {
		this.owner.servicio.getTable().getPojoModel().updatePojo(this.dto);
	}

}
