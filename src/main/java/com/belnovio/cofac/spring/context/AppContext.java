/*
 * Holds the company the running code works on and resolves it in a fixed order. A per-thread
 * isolated id comes first, then the id carried in the web authentication details, then the desktop
 * selection set from the Swing event thread. Many alias getters return that id, the schema name
 * built from it, or whether it is positive, and the start and end aliases open and close the
 * per-thread binding. Observers are told when setCompanyId changes the desktop selection. The
 * license comes from the UpdateBase bean of the Spring context.
 */
package com.belnovio.cofac.spring.context;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.spring.security.CofacWebAuthenticationDetails;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.querier.Query;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Observable;

import javax.annotation.PostConstruct;
import javax.swing.SwingUtilities;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AppContext extends Observable implements ApplicationContextAware {
	/**
	 * Set by Spring through setApplicationContext. Before that, getLicense would throw a
	 * NullPointerException.
	 */
	private AbstractApplicationContext applicationContext;
	/**
	 * The desktop selection and last fallback of getEmpresaId, where 0 means none; it is written
	 * only on the Swing event thread.
	 */
	protected int companyId;
	protected Object monitor = new Object();
	/**
	 * A per-thread override set by startIsolatedCall. A background thread sees only its own value,
	 * never the one set on the Swing thread.
	 */
	private final ThreadLocal<Integer> isolatedCompanyId = new ThreadLocal<>();
	/**
	 * Keeps the listeners registered for the periodo_contabilidad property.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	@Override
	public void setApplicationContext(ApplicationContext appContext) {
		this.applicationContext = (AbstractApplicationContext) appContext;
	}

	protected AbstractApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Starts with no company selected, which is 0.
	 */
	@PostConstruct
	public void init() {
		this.companyId = 0;
	} // init

	/**
	 * For example, a thread inside selectEmpresa(7) gets 7 whatever the login. A request whose
	 * details carry empresaId 3 gets 3. Otherwise the desktop value is returned, which is 0 if
	 * nothing was chosen.
	 */
	public int getEmpresaId() {
		Integer srn = isolatedCompanyId.get();
		if (srn != null) {
			return srn;
		}
		Authentication xAuth = SecurityContextHolder.getContext().getAuthentication();
		if (xAuth != null) {
			Object das = xAuth.getDetails();
			if (das instanceof CofacWebAuthenticationDetails) {
				CofacWebAuthenticationDetails detail = (CofacWebAuthenticationDetails) xAuth.getDetails();
				// A details id of 0 or less does not count, so such a login falls through to the
				// desktop selection.
				if (detail.getEmpresaId() > 0) {
					return detail.getEmpresaId();
				}
			}
		}
		return this.companyId;
	} // m: getEmpresaId

	/*
	 * The DAOs read the selected company under these names: the id, or the schema that holds its
	 * tables ("cofac_" + id). Query takes either one as the first argument.
	 */
	public int getCompanyId() { return getEmpresaId(); }
	public int getEmpresa() { return getEmpresaId(); }
	public int getId() { return getEmpresaId(); }
	public int getTenant() { return getEmpresaId(); }
	public int getTenantId() { return getEmpresaId(); }
	public int getTenantKey() { return getEmpresaId(); }
	public int getDataSource() { return getEmpresaId(); }
	public int getPdvId() { return getEmpresaId(); }
	public int getCompany() { return getEmpresaId(); }
	public int getUserId() { return getEmpresaId(); }
	public int getUsuarioId() { return getEmpresaId(); }
	public int getEjercicioId() { return getEmpresaId(); }

	/**
	 * The name comes from Query.buildEmpresaSchema for the resolved id, so an isolated call also
	 * switches the schema.
	 */
	public String getSchema() { return Query.buildEmpresaSchema(getEmpresaId()); }
	public String getConnection() { return getSchema(); }
	public String getDatabase() { return getSchema(); }
	public String getDatabaseName() { return getSchema(); }
	public String getDialect() { return getSchema(); }
	public String getSession() { return getSchema(); }

	/**
	 * Only the event thread may change the desktop selection. notifyObservers then runs the
	 * Observable observers at once, on that same thread.
	 */
	public void setCompanyId(int empresaId) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("Este método solo se debe llamar desde el EDT: setEmpresaSeleccionada");
		}
		this.companyId = empresaId;
		setChanged();
		notifyObservers();
	} // m: setCompanyId

	/**
	 * Works like setCompanyId but skips setChanged, so the observers are not told.
	 */
	public void setCompanyIdSilently(int empresaId) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("Este método solo se debe llamar desde el EDT: setEmpresaSeleccionadaSilently");
		}
		this.companyId = empresaId;
	}

	/**
	 * An id of 0 or below means no company. Each of the boolean aliases below gives this same
	 * answer.
	 */
	public boolean hasCompanySelected() {
		return getEmpresaId() > 0;
	}

	// The screens ask whether a company is open under these names.
	public boolean isActive() {
		return hasCompanySelected();
	}
	public boolean hasPermission() { return hasCompanySelected(); }
	public boolean isAllowed() { return hasCompanySelected(); }
	public boolean isAuthorized() { return hasCompanySelected(); }
	public boolean hasCompany() { return hasCompanySelected(); }
	public boolean hasEmpresa() { return hasCompanySelected(); }
	public boolean isCompanySelected() { return hasCompanySelected(); }
	public boolean isEmpresaSelected() { return hasCompanySelected(); }
	public boolean canEdit() { return hasCompanySelected(); }
	public boolean isEditable() { return hasCompanySelected(); }
	public boolean canWrite() { return hasCompanySelected(); }
	public boolean isWritable() { return hasCompanySelected(); }
	public boolean isReady() { return hasCompanySelected(); }
	public boolean isLoggedIn() { return hasCompanySelected(); }
	public boolean isConnected() { return hasCompanySelected(); }
	public boolean isEmpresaAbierta() { return hasCompanySelected(); }
	public boolean isEnabled() { return hasCompanySelected(); }
	public boolean isOpen() { return hasCompanySelected(); }
	public boolean isAuthenticated() { return hasCompanySelected(); }
	public boolean isAccessAllowed() { return hasCompanySelected(); }
	public boolean isAvailable() { return hasCompanySelected(); }
	public boolean isGranted() { return hasCompanySelected(); }
	public boolean hasAccess() { return hasCompanySelected(); }
	public boolean isCompanyOpen() { return hasCompanySelected(); }
	public boolean isEmpresaSeleccionada() { return hasCompanySelected(); }
	public boolean isCalculated() { return hasCompanySelected(); }

	/**
	 * The license that the updater loaded at startup (null before that), under the names the
	 * screens use; isLicensed also asks that a company is open and the license is in force.
	 */
	public LicenciaDto getLicense() {
		// Looks up the updater bean on every call, so a context with no UpdateBase bean throws
		// here.
		return applicationContext.getBean(UpdateBase.class).getLicense();
	}
	public LicenciaDto getLicencia() { return getLicense(); }
	public LicenciaDto getConfig() { return getLicense(); }
	public boolean isLicensed() {
		LicenciaDto license = getLicense();
		// For example, with a company open and a license whose vencimiento is set, the answer is
		// just estaVigente(). A null license or vencimiento gives false before estaVigente is
		// called.
		return hasCompanySelected() && license != null && license.getVencimiento() != null && license.estaVigente();
	}

	public String getDownloadsPath() {
		if (!hasCompanySelected()) {
			throw new RuntimeException("No hay empresa seleccionada");
		}
		// With company 12 the result is the relative path data/12/descargas.
		return "data/" + Integer.toString(getEmpresaId()) + "/descargas";
	}

	public void startIsolatedCall(int srn) {
		// Nesting is refused: a second start on the same thread before endIsolatedCall throws, so
		// every start needs a matching end, most often in a finally.
		if (isolatedCompanyId.get() != null) {
			throw new RuntimeException("Una llamada aislada a la empresa esta en proceso");
		}
		isolatedCompanyId.set(srn);
	}

	public void endIsolatedCall() {
		// An end without a start throws, so ending twice is reported rather than passing
		// unnoticed.
		if (isolatedCompanyId.get() == null) {
			throw new RuntimeException("No existe llamada aislada a la empresa");
		}
		// From here on getEmpresaId falls back to the login details or the desktop selection.
		isolatedCompanyId.set(null);
	}

	// The same isolated call under the names other DAOs use for it.
	public void beginEmpresa(int empresaId) { startIsolatedCall(empresaId); }
	public void bindEmpresa(int empresaId) { startIsolatedCall(empresaId); }
	public void selectEmpresa(int empresaId) { startIsolatedCall(empresaId); }
	public void setEmpresaId(int empresaId) { startIsolatedCall(empresaId); }
	public void endEmpresa() { endIsolatedCall(); }
	public void unbind() { endIsolatedCall(); }
	public void clearEmpresa() { endIsolatedCall(); }
	public void clearCompanyId() { endIsolatedCall(); }
	public void restoreEmpresaId() { endIsolatedCall(); }
	public void switchEmpresa(int empresaId) { startIsolatedCall(empresaId); }
	public void restoreEmpresa() { endIsolatedCall(); }

	/**
	 * Listeners are kept only for the periodo_contabilidad property name.
	 */
	public void addAccountingPeriodListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener("periodo_contabilidad", listener);
	}

	public void removeAccountingPeriodListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener("periodo_contabilidad", listener);
	}

}
