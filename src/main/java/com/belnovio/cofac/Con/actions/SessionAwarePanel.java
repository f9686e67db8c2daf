package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.util2.FilterBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.springframework.context.ApplicationContextAware;

/**
 * Base for panels that cache settings and follow the session context.
 */
public abstract class SessionAwarePanel extends AbstractController implements Observer, ApplicationContextAware {

	private List<Observer> observers = new ArrayList<>();
	private String rfcEmpresa;
	private List<String> accountingItems;
	private Boolean showIds;
	private Map<String, Integer> counts = new HashMap<>();
	private Map<String, Integer> estimulos = new HashMap<>();
	private Boolean redondearImportes;
	private List<Observer> detachedObservers = new ArrayList<>();
	
	protected SessionAwarePanel() {
		 
	}
	
	@Override
	public void onActivate() {
		// Reloads before registering itself, so the first reload happens without an observer
		// attached.
		clearCache();		
		while(detachedObservers.size()>0){
			registerObserver(detachedObservers.remove(0));
		}
		// Calling onActivate again without onDeactivate adds this panel to the list a second time.
		registerObserver(this);
	}
	@Override
	public void onDeactivate() {
		unregisterObservers();		
	}
	@Override
	public void update(Observable obs, Object arg) {
		// Any session-context change drops the cached values and reloads.
		clearCache();
	}

	// drops the cached values and lets the subclass reload
	private void clearCache(){
		rfcEmpresa=null;
		accountingItems=null;
		showIds=null;
		reloadData();		
	}

	protected abstract void reloadData();
	
	// an empty map or a missing tag means enabled
	protected boolean isEnabledFor(final Map<String, Boolean> items, final String tag){
		// A tag that maps to null throws NullPointerException when the value is unboxed.
		return items.size()>0 && items.containsKey(tag)?items.get(tag):true;
	}
	// the screens call the same check and list under these names
	protected boolean isColumnEnabled(final Map<String, Boolean> items, final String tag){
		return isEnabledFor(items, tag);
	}
	protected boolean columnProperty(final Map<String, Boolean> items, final String tag){
		return isEnabledFor(items, tag);
	}
	public void registerObserver(Observer observer) {
		observers.add(observer);
		getSessionContext().addObserver(observer);
	}	
	// the actions register themselves under these names
	public void registerAction(Observer observer) { registerObserver(observer); }
	public void addObserver(Observer observer) { registerObserver(observer); }
	protected void unregisterObservers() {
		// Removes from the front until the list is empty, detaching each observer. A second call
		// does nothing.
		while(observers.size()>0){
			Observer observer = observers.remove(0);
			getSessionContext().deleteObserver(observer);
			if(observer!=this) {
				detachedObservers.add(observer);
			}
		}
	}
	protected String getRfcEmpresa(){
		if(rfcEmpresa==null) {
			rfcEmpresa = getCatalogoDao().nombrePorClave("__004__");
		}
		return rfcEmpresa;
	}
	protected List<String> getAccountingItems(){
		// Outside Contabilidad this returns an immutable empty list without calling the settings
		// service or caching.
		if(!getUpdateBase().getLicense().isContabilidad()) {
			return Collections.emptyList();
		}
		if(accountingItems==null) {
			accountingItems = getCatalogoDao().listNombresCuaternarios();
		}
		return accountingItems;
	}
	protected boolean isShowIds(){
		// An inactive session always reports false and leaves the cached value alone.
		if(!getSessionContext().isActive()) {
			return false;
		}
		if(showIds==null) {
			showIds = getCatalogoDao().existePorClave("__832__");
		}
		return showIds.booleanValue();
	}
	/**
	 * Each tag is fetched from the company service once; later calls return the stored value.
	 */
	public int getCachedCount(String tag) {
		if(!counts.containsKey(tag)) {
			counts.put(tag, getCompanyService().countByName(tag));
		}
		return counts.get(tag).intValue();
	}
	/**
	 * Border-zone stimulus of a postal code (0 none, 1 north, 2 south), read once per code.
	 */
	public int getEstimuloCodigoPostal(String codigoPostal) {
		return estimulos.computeIfAbsent(codigoPostal, getCompanyService()::countMunicipiosByEstado);
	}
	/**
	 * The border-zone stimulus of the postal code where a comprobante was issued (1 north, 2
	 * south, 0 none); the tax calculation picks the 8% IVA bucket from it. An unknown code gives 0.
	 */
	public int getEstimuloLugarExpedicion(String lugarExpedicion) {
		CodigoPostalSatDto codigoPostal = getCompanyService().findCodigoPostal(FilterBuilders.eq("e.codigo", lugarExpedicion));
		return codigoPostal != null ? codigoPostal.getEff() : 0;
	}
	public boolean isRedondearImportes() {
		if(redondearImportes==null) {
			redondearImportes = getCompanyService().existsByName("__244__");
		}
		return redondearImportes;
	}
	
}
