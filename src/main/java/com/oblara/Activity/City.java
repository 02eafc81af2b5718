/*
 * Plain holder for one city entry, with public fields that are also reachable through getters and
 * setters for name, pinyi and pinyiFirstLetter.
 */
package com.oblara.Activity;

public class City {
	public String name;
	public String pinyi;
	public String pinyiFirstLetter;
	public String id;
	public String registerUrl;
	/**
	 * Defaults to the empty string; the other fields stay null until set.
	 */
	public String siteName = "";
	public String isHot;
	public City() {}
	/**
	 * Sets only name and pinyi.
	 */
	public City(String name, String pinyi){
		this.name = name;
		this.pinyi = pinyi;
	}
	/**
	 * Sets every field but pinyi.
	 */
	public City(String id, String name, String pinyiFirstLetter, String siteName,
			String registerUrl, String isHot) {
		super();
		this.name = name;
		this.id = id;
		this.pinyiFirstLetter = pinyiFirstLetter;
		this.siteName = siteName;
		this.registerUrl = registerUrl;
		this.isHot = isHot;
	}
	public String getPinyiFirstLetter() {
		return pinyiFirstLetter;
	}
	public void setPinyiFirstLetter(String pinyiFirstLetter) {
		this.pinyiFirstLetter = pinyiFirstLetter;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPinyi() {
		return pinyi;
	}
	public void setPinyi(String pinyi) {
		this.pinyi = pinyi;
	}

}
