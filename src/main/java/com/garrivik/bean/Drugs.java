/*
 * Serializable bean for one drug: an int id and a name, followed by free-text fields such as
 * element, price, indications, manufacturers, dosage, validity and approval_number. Each field is
 * a plain getter/setter pair with no checks, so every String may be null until it is set.
 * Prescription keeps lists of these.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A drug: dictionary sheet, related drugs and prescription rows.
 */
public class Drugs implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 0 when setId is never called.
	 */
	private int id;
	private String name;
	private String element;
	/**
	 * The price is held as text, so it keeps whatever format the source supplied and is never
	 * parsed or validated here.
	 */
	private String price;
	private String indications;
	private String manufacturers;
	/**
	 * The snake_case fields keep matching snake_case accessors, such as getComponent_name, so
	 * their bean property names keep the underscores.
	 */
	private String component_name;
	private String english_name;
	private String dosage;
	private String adverseReaction;
	private String taboo;
	private String announcements;
	private String specialPerson;
	private String interaction;
	private String pharmacological;
	private String reposit;
	/**
	 * Kept as text, so nothing here reads it as a date or compares it.
	 */
	private String validity;
	private String approval_number;
	private String vender_add;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getElement() {
		return element;
	}
	public void setElement(String element) {
		this.element = element;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getIndications() {
		return indications;
	}
	public void setIndications(String indications) {
		this.indications = indications;
	}
	public String getManufacturers() {
		return manufacturers;
	}
	public void setManufacturers(String manufacturers) {
		this.manufacturers = manufacturers;
	}
	public String getComponent_name() {
		return component_name;
	}
	public void setComponent_name(String component_name) {
		this.component_name = component_name;
	}
	public String getEnglish_name() {
		return english_name;
	}
	public void setEnglish_name(String english_name) {
		this.english_name = english_name;
	}
	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public String getAdverseReaction() {
		return adverseReaction;
	}
	public void setAdverseReaction(String adverseReaction) {
		this.adverseReaction = adverseReaction;
	}
	public String getTaboo() {
		return taboo;
	}
	public void setTaboo(String taboo) {
		this.taboo = taboo;
	}
	public String getAnnouncements() {
		return announcements;
	}
	public void setAnnouncements(String announcements) {
		this.announcements = announcements;
	}
	public String getSpecialPerson() {
		return specialPerson;
	}
	public void setSpecialPerson(String specialPerson) {
		this.specialPerson = specialPerson;
	}
	public String getInteraction() {
		return interaction;
	}
	public void setInteraction(String interaction) {
		this.interaction = interaction;
	}
	public String getPharmacological() {
		return pharmacological;
	}
	public void setPharmacological(String pharmacological) {
		this.pharmacological = pharmacological;
	}
	public String getReposit() {
		return reposit;
	}
	public void setReposit(String reposit) {
		this.reposit = reposit;
	}
	public String getValidity() {
		return validity;
	}
	public void setValidity(String validity) {
		this.validity = validity;
	}
	public String getApproval_number() {
		return approval_number;
	}
	public void setApproval_number(String approval_number) {
		this.approval_number = approval_number;
	}
	public String getVender_add() {
		return vender_add;
	}
	public void setVender_add(String vender_add) {
		this.vender_add = vender_add;
	}
}
