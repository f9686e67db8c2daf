/*
 * Defines the four incapacity types, codes 01 to 04, as constants and adds them to the shared
 * tipos catalog when the class loads. A new type needs both a constant and a tipos.add call in the
 * static block, placed after its declaration.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Catálogo de tipos de incapacidad del complemento de nómina (c_TipoIncapacidad).
 */
public class CatalogoTipoIncapacidad {

	public static final NamedDescription riesgoTrabajo = new NamedDescription("01", "Riesgo de trabajo", false);
	public static final NamedDescription enfermedadGeneral = new NamedDescription("02", "Enfermedad en general", false);
	public static final NamedDescription maternidad = new NamedDescription("03", "Maternidad", false);
	public static final NamedDescription cuidadosHijos = new NamedDescription("04", "Licencia por cuidados médicos de hijos diagnosticados con cáncer", false);

	public static final DescriptionCatalog tipos = new DescriptionCatalog();
	static {
		tipos.add(riesgoTrabajo);
		tipos.add(enfermedadGeneral);
		tipos.add(maternidad);
		tipos.add(cuidadosHijos);
	}

}
