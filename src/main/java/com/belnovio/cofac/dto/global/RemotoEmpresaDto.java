/*
 * Links a remote entry, by remotoId, to a company, by empresaId, under its own int id, and keeps
 * the company's alias as a string alongside. The ids read 0 until set, the alias may be null, and
 * no field is checked.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

public class RemotoEmpresaDto extends AbstractDto {

    int id;
    int remotoId;
    int empresaId;
    String empresaAlias;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRemotoId() {
        return remotoId;
    }

    public void setRemotoId(int remotoId) {
        this.remotoId = remotoId;
    }

    public int getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(int empresaId) {
        this.empresaId = empresaId;
    }

    public String getEmpresaAlias() {
        return empresaAlias;
    }

    public void setEmpresaAlias(String empresaAlias) {
        this.empresaAlias = empresaAlias;
    }

}
