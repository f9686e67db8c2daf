package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Map;

/**
 * Obtiene la información de un ingreso o egreso para poder generar un PDF
 */
public class IncomeExpenseReport extends PdfTemplateProvider
{

  //Obtiene los datos del ingreso o egreso indicado en el mapa
  @Override
  public Object getData(final Map<String, Object> info)
  {
    //bean referencia al objeto necesario para generar el reporte PDF
    final Object bean = info.get("dto");
    //dataXml convierte el bean a una cadena XML
    String dataXml = null;

    //Verifica el tipo de objeto bean
    if (bean instanceof IngresoDto)
    {
      // Any bean that is not an IngresoDto is cast as EgresoDto; a different type throws
      // ClassCastException.
      dataXml = this.toXml(getDataService().getIngresoXml((IngresoDto) bean));
    }
    else
    {
      dataXml = this.toXml(getDataService().getEgresoXml((EgresoDto) bean));
    }

    return this.buildReport(dataXml);
  }//getData
}//IncomeExpenseReport
