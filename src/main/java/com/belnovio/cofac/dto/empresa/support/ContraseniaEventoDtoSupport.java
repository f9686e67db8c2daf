/*
 * Records a password event: a concept, a user and a validity date, plus the company alias and RFC
 * taken from an EmpresaDto.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.global.EmpresaDto;
import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContraseniaEventoDtoSupport implements Serializable {
    String concepto;
    String empresa;
    String empresaRfc;
    String usuario;
    Date vigencia;

    /**
     * This is the only constructor. It keeps the alias and RFC rather than the EmpresaDto itself,
     * and a null empresa throws NullPointerException.
     */
    public ContraseniaEventoDtoSupport(String concepto, String usuario, Date vigencia, EmpresaDto empresa) {
        this.concepto = concepto;
        this.usuario = usuario;
        this.vigencia = vigencia;
        this.empresa = empresa.getAlias();
        this.empresaRfc = empresa.getRfc();
    }
}
