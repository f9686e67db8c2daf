/*
 * Builds one TransporteDto from the current result row, reading vehicle, owner and three
 * insurance-policy column groups by label. The class inherits mapRow from RowMapperBase and
 * overrides it to delegate to mapTransporte. It also uses that base's convertDate for the three
 * expiry dates.
 */
package com.belnovio.cofac.mapper.cartaporte;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class TransporteRowMapper extends RowMapperBase<TransporteDto> {

    /**
     * These labels are all lowercase; JDBC matches column labels without regard to case, so they
     * still find camel-case aliases. Any SQLException is rethrown unchecked through SneakyThrows.
     */
    @SneakyThrows
    public TransporteDto mapTransporte(ResultSet rs, int rowNumber) {
        TransporteDto transporte = new TransporteDto();

        transporte.setId(rs.getInt("id"));
        transporte.setNombre(rs.getString("nombre"));
        transporte.setTipo(rs.getString("tipo"));
        transporte.setSubtipo(rs.getString("subtipo"));
        // getInt yields 0 for a NULL propietarioid, so a row without an owner id shows 0 rather
        // than null.
        transporte.setPropietarioId(rs.getInt("propietarioid"));
        transporte.setPropietario(rs.getString("propietario"));
        transporte.setPropietarioRfc(rs.getString("propietariorfc"));
        transporte.setPropietarioIdentificacionFiscal(rs.getString("propietarioidentificacionfiscal"));
        transporte.setPropietarioPaisResidencia(rs.getString("propietariopaisresidencia"));
        transporte.setPlaca(rs.getString("placa"));
        transporte.setModelo(rs.getString("modelo"));
        transporte.setEjes(rs.getInt("ejes"));
        transporte.setLlantas(rs.getInt("llantas"));
        transporte.setRentado(rs.getBoolean("rentado"));
        transporte.setAseguradoraRc(rs.getString("aseguradorarc"));
        transporte.setPolizaRc(rs.getString("polizarc"));
        // getDate returns a java.sql.Date, or null for NULL. Each of the three vencimiento columns
        // passes through the same inherited convertDate before it is stored.
        transporte.setVencimientoPolizaRc(convertDate(rs.getDate("vencimientopolizarc")));
        transporte.setAseguradoraMa(rs.getString("aseguradorama"));
        transporte.setPolizaMa(rs.getString("polizama"));
        transporte.setVencimientoPolizaMa(convertDate(rs.getDate("vencimientopolizama")));
        transporte.setAseguradoraCarga(rs.getString("aseguradoracarga"));
        transporte.setPolizaCarga(rs.getString("polizacarga"));
        transporte.setVencimientoPolizaCarga(convertDate(rs.getDate("vencimientopolizacarga")));

        return transporte;
    }

    @Override
    public TransporteDto mapRow(ResultSet rs, int rowNumber) {
        return mapTransporte(rs, rowNumber);
    }
}
