/*
 * Names the properties of an ingreso as String constants, so other code can refer to a property
 * through a constant instead of repeating the literal. The class holds no state and no methods,
 * and being abstract it cannot be instantiated. Each value is a compile-time constant that Java
 * copies into every class using it, so a changed value only takes effect once those classes are
 * recompiled.
 */
package com.belnovio.cofac.dto.empresa;

/**
 * Nombres de las propiedades de un ingreso
 */
public abstract class IngresoDto_ {
    /**
     * Every value in this class is the camelCase form of its constant's words; for example,
     * SUCURSAL_ID holds "sucursalId" and FOLIOS_CFDI_ID holds "foliosCfdiId".
     */
    public static final String ID = "id";
    /**
     * Modalidad de emisión
     */
    public static final String MODALIDAD = "modalidad";
    public static final String SUCURSAL_ID = "sucursalId";

    /**
     * Receptor
     */
    public static final String PERSONA_ID = "personaId";
    /**
     * The receptor's name and RFC are flat properties beside PERSONA_ID, not a nested object, so
     * each one is addressed by its own prefixed name.
     */
    public static final String PERSONA_NOMBRE = "personaNombre";
    public static final String PERSONA_RFC = "personaRfc";
    public static final String DOMICILIO_ID = "domicilioId";

    /**
     * Agente
     */
    public static final String AGENTE_VENTAS_ID = "agenteVentasId";
    /**
     * AGENTE_VENTAS_ID and AGENTE_VENTAS hold the same strings as the agenteVentasId and
     * agenteVentas fields of PersonaDto in this package.
     */
    public static final String AGENTE_VENTAS = "agenteVentas";
    public static final String USO = "uso";
    public static final String CATEGORIA = "categoria";

    public static final String STATUS = "status";
    public static final String FECHA_EXPEDICION = "fechaExpedicion";
    public static final String FECHA_CANCELACION = "fechaCancelacion";
    public static final String SERIE = "serie";
    public static final String FOLIO = "folio";

    /**
     * Condiciones de pago
     */
    public static final String FORMA_PAGO = "formaPago";
    public static final String CONDICIONES_PAGO = "condicionesPago";

    /**
     * Tipo y metodo pago
     */
    public static final String TIPO_COMPROBANTE = "tipoComprobante";
    public static final String EXPORTACION = "exportacion";
    public static final String METODO_PAGO = "metodoPago";
    public static final String CUENTA_PAGO = "cuentaPago";
    public static final String LUGAR_EXPEDICION = "lugarExpedicion";

    /**
     * Descuento
     */
    public static final String DESCUENTO = "descuento";
    public static final String MOTIVO_DESCUENTO = "motivoDescuento";

    /**
     * Moneda
     */
    public static final String MONEDA = "moneda";
    public static final String TIPO_CAMBIO = "tipoCambio";

    /**
     * SUBTOTAL, TOTAL and TOTAL_LETRA are only names; nothing in this class relates their values
     * or computes one from another.
     */
    public static final String SUBTOTAL = "subtotal";
    public static final String TOTAL = "total";
    public static final String TOTAL_LETRA = "totalLetra";
    public static final String CONFIRMACION = "confirmacion";
    public static final String IMPUESTOS = "impuestos";

    public static final String XML_ID = "xmlId";
    public static final String CANCELACION_ID = "cancelacionId";
    public static final String UUID = "uuid";
    public static final String IMPORTADO = "importado";
    public static final String IGNORAR = "ignorar";
    public static final String ENVIADO = "enviado";
    public static final String ENVIADO_CANCELACION = "enviadoCancelacion";
    public static final String FOLIOS_CFDI_ID = "foliosCfdiId";
    public static final String CERTIFICADO_EMISOR = "certificadoEmisor";

    /**
     * Datos donativos o donataria
     */
    public static final String DONATARIA_ID = "donatariaId";
    public static final String DONATARIA_OBJETO_SOCIAL_ID = "donatariaObjetoSocialId";

    public static final String ORIGEN_ID = "origenId";
    public static final String ORIGEN = "origen";
    public static final String NOMINA_ID = "nominaId";
    /**
     * The nómina values are flattened the same way, each with a nomina prefix, rather than grouped
     * under NOMINA_ID.
     */
    public static final String NOMINA_FECHA_PAGO = "nominaFechaPago";
    public static final String NOMINA_FECHA_INICIAL_PAGO = "nominaFechaInicialPago";
    public static final String NOMINA_FECHA_FINAL_PAGO = "nominaFechaFinalPago";
    public static final String NOMINA_DIAS_PAGADOS = "nominaDiasPagados";
    public static final String NOMINA_REGISTRO_PATRONAL = "nominaRegistroPatronal";

    public static final String CONTABILIDAD = "contabilidad";
    public static final String STATUS_BANCO = "statusBanco";

    /**
     * EXTRA holds "extra", the same string as the extra field name in PersonaDto and
     * CobroRealizadoDto.
     */
    public static final String TIPO_DOCUMENTO = "tipoDocumento";
    public static final String EXTRA = "extra";
    public static final String RF_EMISOR = "rfEmisor";
}
