/*
 * Carries an int id and one text value through getter and setter pairs with no checks, and id
 * reads 0 until set.
 */
package com.belnovio.cofac.dto.empresa.cfdi.donataria;

import com.belnovio.common.dto.AbstractDto;

public class DonatariaObjetoSocialDto extends AbstractDto {
  int id;
  String objetoSocial;

  public int getId() {
	return id;
  }

  public void setId(int id) {
	this.id = id;
  }

  public String getObjetoSocial() {
	return objetoSocial;
  }

  public void setObjetoSocial(String objetoSocial) {
	this.objetoSocial = objetoSocial;
  }
}
