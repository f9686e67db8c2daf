package com.belnovio.common.swing.statusbar;

import javax.swing.JComponent;

/**
 * Proporciona acceso al <i>Status Bar</i> utilizado por la aplicacion.
 */
public interface StatusBarService {
	/**
	 * Message kinds, one for each setter below: OK, INFO, WARN, ERROR and NONE pair with setOk,
	 * setInfo, setWarn, setError and setNone.
	 */
	public enum ICON {
		OK, INFO, WARN, ERROR,NONE
	}


    /**
     * Obtiene el componente asociado a la barra de status.
     * @return El componente asociado a la barra de status.
     */
	public JComponent getControl();
	
	/**
	 * Establece un mensaje de terminacion exitosa en la barra de status de la aplicacion
	 * @param msg Cadena con el mensaje.
	 */
	public void setOk(String msg);

	/**
	 * Establece un mensaje informativo en la barra de status de la aplicacion
	 * @param msg Cadena con el mensaje.
	 */
	public void setInfo(String msg);
	
	
    /**
     * Establece un mensaje de terminacion con advertencia en la barra de status de la aplicacion.
     * @param msg Cadena con el mensaje.
    */
    public void setWarn(String msg);
	
	
	/**
	 * Establece un mensaje de error en la barra de status de la aplicacion.
	 * @param msg Cadena con el mensaje.
	 */
	public void setError(String msg);
	
	
	/**
	 * Sets a message of the NONE kind, the counterpart of ICON.NONE among these setters.
	 */
	public void setNone(String msg);

	/**
	 * Establece un mensaje de error a partir de una excepcion. 
	 * @param e Excepcion producida por una instruccion.
	 */
	public void setException(Exception e);
}
