/*
 * Groups related CFDI entries under one tipoRelacion, holding both a String form,
 * cfdisRelacionados, and a List form, cfdis. Nothing here converts one into the other or keeps
 * them in step.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;

import java.util.List;

public class CfdiRelacionadosDtoSupport {

	String tipoRelacion;
	String cfdisRelacionados;
	List<CfdiRelacionadoDto> cfdis;

	public String getTipoRelacion() {
		return tipoRelacion;
	}

	public void setTipoRelacion(String tipoRelacion) {
		this.tipoRelacion = tipoRelacion;
	}

	public String getCfdisRelacionados() {
		return cfdisRelacionados;
	}

	public void setCfdisRelacionados(String cfdisRelacionados) {
		this.cfdisRelacionados = cfdisRelacionados;
	}

	public List<CfdiRelacionadoDto> getCfdis() {
		return cfdis;
	}

	public void setCfdis(List<CfdiRelacionadoDto> cfdis) {
		this.cfdis = cfdis;
	}

}
