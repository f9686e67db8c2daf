package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Map;

/**
 * Obtiene la información de un ingreso para generar el PDF.
 */
public class IncomeReport extends PdfTemplateProvider
{

  //Recibe un mapa para generar el PDF
  @Override
  public Object getData(final Map<String, Object> info)
  {
    //bean referencia al objeto ingreso con la información necesaria
    final IngresoDto bean = (IngresoDto) info.get("dto");
    //dataXml xml generado del objeto para poder generar el reporte
    final String dataXml = toXml(this.getDataService().getIngresoText(bean));

    // "dto" must hold an IngresoDto; another type throws ClassCastException before any report is
    // built.
    return this.buildReport(dataXml);
  }//getData
}//IncomeReport
