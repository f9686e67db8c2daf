/*
 * Plain property holder for one legend row: an int id, the disposicionFiscal and norma strings,
 * and the textoLeyenda text. No field is checked, so the strings may be null and id reads 0 until
 * set.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

/**
 * Tabla de leyendas fiscales.
 */
public class LeyendaFiscalDto extends AbstractDto {

    int id;
    String disposicionFiscal;
    String norma;
    String textoLeyenda;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisposicionFiscal() {
        return disposicionFiscal;
    }

    public void setDisposicionFiscal(String disposicionFiscal) {
        this.disposicionFiscal = disposicionFiscal;
    }

    public String getNorma() {
        return norma;
    }

    public void setNorma(String norma) {
        this.norma = norma;
    }

    public String getTextoLeyenda() {
        return textoLeyenda;
    }

    public void setTextoLeyenda(String textoLeyenda) {
        this.textoLeyenda = textoLeyenda;
    }
}
