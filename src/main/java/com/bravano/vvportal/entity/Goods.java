/*
 * Plain serializable record of an item with price, payment and download state. It has only a
 * no-argument constructor, so callers fill the public fields directly, and Series extends it.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Goods implements Serializable {
	public int id;
	public String identifier;
	public int companyId;
	public String companyIdentifier;
	public String name;
	public String cover;
	public double curPrice;
	public double oriPrice;
	public int payed;
	public int dStatus;
	public int dProgress;
	public long updateTime;
	public long validPeriod;

	public Goods() {
	}

}
