/*
 * Holds one serie string with its own int id and the remotoCategoriaId it is grouped under. Both
 * ids read 0 until set, and nothing here checks the serie's format.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

public class RemotoSerieDto extends AbstractDto {

    int id;
    int remotoCategoriaId;
    String serie;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRemotoCategoriaId() {
        return remotoCategoriaId;
    }

    public void setRemotoCategoriaId(int remotoCategoriaId) {
        this.remotoCategoriaId = remotoCategoriaId;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }
}
