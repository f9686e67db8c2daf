/*
 * Loads the global vacation tables once and indexes them by table name and then by each whole year
 * of seniority, so that a caller finds a row with a name and a year count.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Order;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class VacationTableLoader extends QueryDaoSupport {
    @Autowired
    protected GlobalDataContext globalDataContext;
    @Autowired
    protected EmpresaDataContext empresaDataContext;

    /**
     * A row covering seniority 5 to 9 fills keys 5 through 9 with that same row, and a row whose
     * final year is below its initial year adds none. Rows come sorted by name and starting year,
     * so where ranges overlap, the later-starting row replaces the earlier one.
     */
    protected Map<String, Map<Integer, TablaVacacionesDto>> getVacationTables() {
        List<TablaVacacionesDto> list = globalDataContext.globalTablaVacacionesDao().find(null,
                Order.toList(Order.asc("e.nombre"), Order.asc("e.antiguedadinicial")), -1, -1);
        Map<String, Map<Integer, TablaVacacionesDto>> out = new HashMap<>();
        for (TablaVacacionesDto dto : list) {
            Map<Integer, TablaVacacionesDto> byAntiguedad = out.get(dto.getNombre());
            if (byAntiguedad == null) {
                byAntiguedad = new HashMap<>();
                out.put(dto.getNombre(), byAntiguedad);
            }
            // Cada año de antigüedad del rango apunta a la misma fila de la tabla
            for (int i = dto.getAntiguedadInicial(); i <= dto.getAntiguedadFinal(); i++)
                byAntiguedad.put(i, dto);
        }
        return out;
    }
}
