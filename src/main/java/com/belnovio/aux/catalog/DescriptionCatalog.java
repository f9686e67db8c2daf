package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

/**
 * Permite acceder a un catálogo en base al campo descripción y obtener el nombre correspondiente
 * 
 */
public class DescriptionCatalog {
	/**
	 * entries keeps insertion order and repeated entries. Each map keeps only the last entry added
	 * for a repeated key, name or description.
	 */
	private List<NamedDescription> entries = new ArrayList<>();
	private Map<String, NamedDescription> byCompositeKey = new HashMap<>();
	private Map<String, NamedDescription> byName = new HashMap<>();
	private Map<String, NamedDescription> byDescription = new HashMap<>();

	/**
	 * Añade una entrada al catálogo
	 * 
	 * @param entry Entrada a agregar
	 */
	public void add(NamedDescription entry) {
		entries.add(entry);
		// For TaxTypeCatalog.isr the composite key is "001/ISR".
		byCompositeKey.put(toKey(entry), entry);
		byName.put(entry.getName(), entry);
		byDescription.put(entry.getDescription(), entry);
	}

	/**
	 * Obtiene el catálogo completo
	 * @return Lista de entradas en el catálogo
	 */
	public List<NamedDescription> getEntries() {
		// A read-only view, so entries added later are visible through it. Callers cannot modify
		// it.
		return Collections.unmodifiableList(entries);
	}

	/**
	 * Obtiene la lista de nombres
	 * @return Lista de nombres
	 */
	public List<String> getNames() {
		// A new snapshot on each call; later adds do not appear in lists already returned.
		return Collections.unmodifiableList(entries.stream().map(entry -> entry.getName()).collect(Collectors.toList()));
	}

	/**
	 * Obtiene la lista de descripciones en sola
	 * @return Lista de descripcisones
	 */
	public List<String> getDescriptions() {
		return Collections.unmodifiableList(entries.stream().map(entry -> entry.getDescription()).collect(Collectors.toList()));
	}

	/**
	 * Obtiene la lista de llaves
	 * @return Lista de llaves
	 */
	public List<String> getKeys() {
		return Collections.unmodifiableList(entries.stream().map(entry -> toKey(entry)).collect(Collectors.toList()));
	}

	/**
	 * Rellena el combo con los objetos {@link NamedDescription} del catálogo
	 * @param comboBox ComboBox a rellenar
	 */
	public void fillComboBox(JComboBox comboBox) {
		// Adds the entries themselves, so the combo shows each one through its toString. The
		// selected item is a NamedDescription, not a String.
		for (NamedDescription entry : entries)
			comboBox.addItem(entry);
	}

	
	/**
	 * Rellena el combo con la llave en base a combinar nombre y descipción
	 * @param comboBox ComboBox a rellenar
	 */
	public void fillComboBoxWithKeys(JComboBox comboBox) {
		for (NamedDescription entry : entries)
			comboBox.addItem(toKey(entry));
	}
	
	/**
	 * Busca una entrada en el catálogo
	 * 
	 * @param value Llave, valor o cadena a buscar
	 * @return Entrada e catálogo encontrada
	 */
	public NamedDescription find(String value) {
		// The composite key is checked first, then the name, then the description. A value that is
		// one entry's name and another entry's description resolves to the name match. null finds
		// nothing and returns null.
		NamedDescription entry =  byCompositeKey.get(value);
		if (entry == null)
			entry = byName.get(value);
		if (entry == null)
			entry = byDescription.get(value);
		return entry;
	}

	/**
	 * Busca un elemento, exclusivamente por su atributo nombre
	 * 
	 * @param name Nombre del objeto
	 * @return Descripción encontrada
	 */
	public NamedDescription findByName(String name) {
		// Unlike find, a description or a "name/description" key returns null here.
		return byName.get(name); 
	}
	
	/**
	 * Convierte un objeto {@link NamedDescription} a llave {@link String} concatenando nombre y descripción
	 * 
	 * @param entry Entrada a convertir
	 * @return Llave obtenida
	 */
	public static String toKey(NamedDescription entry) {
		return entry.getName() + "/" + entry.getDescription();
	}

	/** La llave 'nombre/descripcion' de la entrada, o nulo si no hay entrada. */
	public static String format(NamedDescription entry) {
		return entry == null ? null : toKey(entry);
	}

	/** La llave 'nombre/descripcion' del valor en el catálogo, o el valor mismo si no aparece en él. */
	public static String withDescription(String value, DescriptionCatalog catalog) {
		String key = findKey(value, catalog);
		return key == null ? value : key;
	}

	/**
	 * Busca la llave correspondiente como 'nombre/descripcion' en cualquiera de los catálogos proporcionados
	 * en caso de no localizar alguna no se regresa valor anguno
	 * 
	 * @param value Valor a buscar en cada catálogo
	 * @param catalogs Arreglo de catálogos a explorar en orden de aparición
	 * @return Primer valor coincidente
	 */
	public static String findKey(String value, DescriptionCatalog... catalogs) {
		// The first catalog in argument order that resolves the value wins. With no catalogs, or
		// no match, the result is null.
		for(DescriptionCatalog catalog : catalogs) {
			NamedDescription entry = catalog.find(value);
			if(entry != null)
				return toKey(entry);
		}
		return null;
	}
	
	/**
	 * Busca el valor correspondiente a nombre y descripción en base a la especificación de cualquiera de las partes
	 * 
	 * @param value Valor a buscar
	 * @param catalogs Listado de catálogos a considerar
	 * @return Descripción encontrada, o nulo en caso contrario
	 */
	public static String findDescription(String value,DescriptionCatalog... catalogs) {
		
		for(DescriptionCatalog catalog : catalogs) {
			NamedDescription entry =  catalog.find(value);
			if(entry != null)
				return entry.getDescription();
		}	
		
		// No se encontró
		return null;
	}
	
	/**
	 * Busca el objeto {@link NamedDescription} dentro de los catálogos proporcionados
	 * @param value Valor a buscar
	 * @param catalogs Catálogos en los que se efectuará la búsqueda
	 * @return Objeto {@link NamedDescription} que refiere al elemento buscado o nulo si no aparece dentro de ningún catálogo
	 */
	public static NamedDescription findEntry(String value,DescriptionCatalog... catalogs) {
		
		for(DescriptionCatalog catalog : catalogs) {
			NamedDescription entry =  catalog.find(value);
			if(entry != null)
				return entry;
		}	
		
		// No se encontró
		return null;
	}
}
