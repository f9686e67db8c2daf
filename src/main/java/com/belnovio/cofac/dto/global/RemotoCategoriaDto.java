/*
 * Holds a categoria string with its own int id and the int remotoEmpresaId it belongs to. Both ids
 * read 0 until set, and nothing here checks that they refer to an existing record.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

public class RemotoCategoriaDto extends AbstractDto {

    int id;
    int remotoEmpresaId;
    String categoria;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRemotoEmpresaId() {
        return remotoEmpresaId;
    }

    public void setRemotoEmpresaId(int remotoEmpresaId) {
        this.remotoEmpresaId = remotoEmpresaId;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }
}
