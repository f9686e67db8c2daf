/*
 * Describes a stored document record together with the name and size of its linked file, as a bean
 * whose fields are bound through querier annotations rather than by logic in this class. The class
 * annotation declares documentosat under alias e, joined to archivo under alias arc with
 * e.archivo_id as the join source. DocumentoSatDto_ repeats these field names as string constants,
 * so renaming a field here leaves its constant stale unless that is changed too.
 */
package com.belnovio.cofac.dto.empresa.sat;

import com.belnovio.common.dto.AbstractDto;
import com.belnovio.querier.annotations.QuerierColumn;
import com.belnovio.querier.annotations.QuerierColumnId;
import com.belnovio.querier.annotations.QuerierJoin;
import com.belnovio.querier.annotations.QuerierJoinCondition;
import com.belnovio.querier.annotations.QuerierTable;

import java.time.LocalDateTime;

@QuerierTable(name = "documentosat", alias = "e", joins = {
	@QuerierJoin(name = "archivo", alias = "arc", conditions = {
		@QuerierJoinCondition(source = "e.archivo_id")
	})
})
public class DocumentoSatDto extends AbstractDto {

	@QuerierColumnId
	int id;
	@QuerierColumn
	LocalDateTime creacion;
	@QuerierColumn
	String usuario;
	@QuerierColumn
	String tipo;
	// archivoId is read through the main alias e, while archivoNombre and archivoTamanio come from
	// the joined alias arc. id, archivoId and archivoTamanio are primitive ints and read 0 when
	// unset.
	@QuerierColumn("e.archivo_id")
	int archivoId;
	@QuerierColumn("arc.nombre")
	String archivoNombre;
	@QuerierColumn("arc.tamanio")
	int archivoTamanio;
	@QuerierColumn
	String indicador;
	@QuerierColumn
	LocalDateTime expira;
	// extra is plain text on the Java side; the jsonb cast on its annotation is the only place it
	// is treated as JSON.
	@QuerierColumn(cast = "jsonb")
	String extra;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public LocalDateTime getCreacion() {
		return creacion;
	}

	public void setCreacion(LocalDateTime creacion) {
		this.creacion = creacion;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public int getArchivoId() {
		return archivoId;
	}

	public void setArchivoId(int archivoId) {
		this.archivoId = archivoId;
	}

	public String getArchivoNombre() {
		return archivoNombre;
	}

	public void setArchivoNombre(String archivoNombre) {
		this.archivoNombre = archivoNombre;
	}

	public int getArchivoTamanio() {
		return archivoTamanio;
	}

	public void setArchivoTamanio(int archivoTamanio) {
		this.archivoTamanio = archivoTamanio;
	}

	public String getIndicador() {
		return indicador;
	}

	public void setIndicador(String indicador) {
		this.indicador = indicador;
	}

	public LocalDateTime getExpira() {
		return expira;
	}

	public void setExpira(LocalDateTime expira) {
		this.expira = expira;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
