package com.belnovio.cofac.ingreso;

import com.belnovio.base.catalogo.Pais;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.IngresoPartidaDto;
import com.belnovio.cofac.dto.empresa.support.extra.CartaPorteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.CartaPorteFiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.CartaPorteUbicacionExtra;
import com.belnovio.cofac.service.api.ingreso.CfdiStamping;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.FilterFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves catalog keys to display text for the CFDI stamping flow, using the global catalog DAOs.
 */
public class IngresoService extends QueryDaoSupport implements CfdiStamping {
	@Autowired
	private GlobalDataContext globalContext;
	@Autowired
	private EmpresaDataContext empresaContext;

	// Gathers the human-readable descriptions for catalog keys (SAT products, units, hazardous materials,
	// tariff fractions) and, when a carta porte is present, for its locations and parties.
	private Map<String, String> buildDescriptionMap(Map<String, Object> args) {
		// Globales
		List<IngresoPartidaDto> listaPartidas = (List<IngresoPartidaDto>)args.get("partidas");
		Map<String, String> map = new HashMap<>();
		globalContext.globalProductoServicioSatDao().query(Arrays.asList(FilterFactory.in("e.clave", listaPartidas.stream().map(p -> p.getCodigoSat()).distinct().collect(Collectors.toList()))), null, -1,
				-1).forEach(i -> {
					map.put(i.getClave(), i.getDescripcion());
				});
		globalContext.globalUnidadMedidaSatDao().query(Arrays.asList(FilterFactory.in("e.clave", listaPartidas.stream().map(p -> p.getUnidadSat()).distinct().collect(Collectors.toList()))), null, -1,
				-1).forEach(i -> {
					map.put(i.getClave(), i.getNombre());
				});

		if (args.containsKey("_return_cartaporte_")) {
			// Values in the form "clave/descripcion" are stored under "context|clave"
			BiConsumer<String, String> f = (c, d) -> {
				if (d == null || d.length() == 0) {
					return;
				}

				// Separators do not yield empty tokens, so anything other than exactly two pieces
				// (including a description that itself contains "/") is skipped rather than
				// stored.
				String[] ps = StringUtils.split(d, "/");
				if (ps.length != 2) {
					return;
				}

				// Only the key part is trimmed; the description is stored as given.
				map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(ps[0])), ps[1]);
			};

			// The context is the location identifier or the party name, so equal keys from
			// different locations or parties do not overwrite each other.
			BiConsumer<DomicilioBaseDto, String> g = (d, c) -> {
				f.accept(c, d.getPais());
				// Only fully catalogued countries have all address levels in "clave/descripcion"
				// form. Pais is dereferenced here, so callers must pass a non-null value.
				if (d.getPais().startsWith(Pais.CON_CATALOGO_COMPLETO.getName())) {
					f.accept(c, d.getEstado());
					f.accept(c, d.getMunicipio());
					f.accept(c, d.getLocalidad());
					f.accept(c, d.getColonia());
				} else if (d.getPais().startsWith(Pais.CON_CATALOGO_ESTADO_UNO.getName()) || d.getPais().startsWith(Pais.CON_CATALOGO_ESTADO_DOS.getName())) {
					f.accept(c, d.getEstado());
					// These levels are free text, so the trimmed text is both key and value. For
					// example, " Centro " gives "ctx|Centro" -> "Centro". Blank values all land on
					// "ctx|" with a null value.
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getMunicipio())), StringUtils.trimToNull(d.getMunicipio()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getLocalidad())), StringUtils.trimToNull(d.getLocalidad()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getColonia())), StringUtils.trimToNull(d.getColonia()));
				} else {
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getEstado())), StringUtils.trimToNull(d.getEstado()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getMunicipio())), StringUtils.trimToNull(d.getMunicipio()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getLocalidad())), StringUtils.trimToNull(d.getLocalidad()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getColonia())), StringUtils.trimToNull(d.getColonia()));
				}
			};

			CartaPorteExtra cp = (CartaPorteExtra)args.get("_return_cartaporte_");

			for (CartaPorteUbicacionExtra w : cp.getUbicaciones()) {
				// Unlike the parties below, locations are passed through without a country check.
				g.accept(w, w.getIdentificador());
			}

			globalContext.globalProductoServicioCartaPorteSatDao()
					.query(
							Arrays.asList(FilterFactory.in("e.clave", cp.getMercancias().stream().map(p -> p.getCodigoSat()).distinct().collect(Collectors.toList()))),
							null,
							-1,
							-1)
					.forEach(i -> {
						// This runs after the invoice-line catalogs, so a key found in both gets
						// the carta porte description.
						map.put(i.getClave(), i.getDescripcion());
					});
			globalContext
					.globalUnidadPesoSatDao()
					.query(
							Arrays.asList(FilterFactory.in("e.clave", cp.getMercancias().stream().map(p -> p.getUnidadSat()).distinct().collect(Collectors.toList()))),
							null,
							-1,
							-1)
					.forEach(i -> {
						map.put(i.getClave(), i.getNombre());
					});

			List<String> peligrosos = cp.getMercancias().stream().filter(p -> p.getMaterialPeligrosoSat() != null).map(p -> p.getMaterialPeligrosoSat()).collect(Collectors.toList());
			// Each lookup runs only when there is at least one key, so these queries never receive
			// an empty IN list.
			if (peligrosos.size() > 0) {
				globalContext
						.globalMaterialPeligrosoSatDao()
						.query(
								Arrays.asList(FilterFactory.in("e.clave", peligrosos)),
								null,
								-1,
								-1)
						.forEach(i -> {
							// The prefix keeps hazardous-material keys apart from product and unit
							// keys in the shared map.
							map.put("CveMatPel-" + i.getClave(), i.getDescripcion());
						});
			}

			List<String> fracciones = cp.getMercancias()
					.stream()
					.filter(p -> p.getFraccionArancelariaSat() != null)
					.map(p -> p.getFraccionArancelariaSat())
					.collect(Collectors.toList());
			if (fracciones.size() > 0) {
				globalContext
						.globalFraccionArancelariaSatDao()
						.query(
								Arrays.asList(FilterFactory.in("e.clave", fracciones)),
								null,
								-1,
								-1)
						.forEach(i -> {
							map.put("CveFracAran-" + i.getClave(), i.getDescripcion());
						});
			}
			if (StringUtils.isNotBlank(cp.getOperadorUno().getPais())) {
				g.accept(cp.getOperadorUno(), cp.getOperadorUno().getNombre());
			}
			if (cp.getOperadorDos() != null && StringUtils.isNotBlank(cp.getOperadorDos().getPais())) {
				g.accept(cp.getOperadorDos(), cp.getOperadorDos().getNombre());
			}
			if (cp.getNotificadoUno() != null && StringUtils.isNotBlank(cp.getNotificadoUno().getPais())) {
				g.accept(cp.getNotificadoUno(), cp.getNotificadoUno().getNombre());
			}
			if (cp.getNotificadoDos() != null && StringUtils.isNotBlank(cp.getNotificadoDos().getPais())) {
				g.accept(cp.getNotificadoDos(), cp.getNotificadoDos().getNombre());
			}

			LinkedHashMap<String, CartaPorteFiguraExtra> props = (LinkedHashMap<String, CartaPorteFiguraExtra>)args.get("_return_cartaporte_props_");
			LinkedHashMap<String, CartaPorteFiguraExtra> arres = (LinkedHashMap<String, CartaPorteFiguraExtra>)args.get("_return_cartaporte_arres_");
			// Parties without a country are skipped, because g requires a non-null country.
			for (CartaPorteFiguraExtra w : props.values()) {
				if (StringUtils.isNotBlank(w.getPais())) {
					g.accept(w, w.getNombre());
				}
			}

			for (CartaPorteFiguraExtra w : arres.values()) {
				if (StringUtils.isNotBlank(w.getPais())) {
					g.accept(w, w.getNombre());
				}
			}
		}

		return map;
	}
}
