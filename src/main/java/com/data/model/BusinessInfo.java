/*
 * Keeps every value of one business as plain fields, set through setters and read back through
 * getters, with several getter and setter names aliased onto one field. Each String field starts
 * non-null, mostly as an empty string, so a value never set reads as "" rather than null.
 * setWorkHours rebuilds the opening hours from JSON. setAttributes installs a product's variants
 * both as the full list and as a separate matching list. The full variant list and the module and
 * statistics arrays are kept as the objects passed in, not copied.
 */
package com.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A business (and its app): the one the owner manages, and the current business of the session.
 * Several names read one value: the id is also the app id and the biz key; the name is also the
 * short name and the biz name; phone 1 is the office phone and phone 2 the mobile phone; the
 * Facebook page, Twitter, Google+, Instagram and Yelp entries are also their ids or URLs; the city
 * is the town, the zip the postal code, the country and state their ids; the theme is the template
 * and the theme folder; the trial days are the days left; the status is "active". The five theme
 * colours are main, secondary, text, background and accent (the button colour).
 */
public class BusinessInfo implements Serializable {
	/**
	 * One field sits behind getBizId, getId, getAppId and getBizKey, and both setId and setBizId
	 * write it. A change through either setter shows under all four getters.
	 */
	private String bizId = "";
	/**
	 * Written only through setShortName, but read by getName, getBizName, getBizShortName and
	 * getShortName.
	 */
	private String name = "";
	private String icon = "";
	private String logo = "";
	private String splash = "";
	private String copyright = "";
	private String layout = "";
	private String viewType = "";
	private String modId = "";
	private String modName = "";
	private String numMod = "";
	/**
	 * Read as both getTemplate and getThemeFolder; setTheme is its one setter.
	 */
	private String theme = "";
	private String layoutStyle = "";
	/**
	 * Colours are kept as the strings given; no format is checked when they are set.
	 */
	private String mainColor = "";
	private String secondaryColor = "";
	private String textColor = "";
	private String backgroundColor = "";
	private String accentColor = "";
	/**
	 * phone1 and phone2 each take two setter names, setPhone1/setOfficePhone and
	 * setPhone2/setMobilePhone, so whichever was called last decides the value read back.
	 */
	private String phone1 = "";
	private String phone2 = "";
	private String email = "";
	private String website = "";
	private String facebookPage = "";
	private String twitter = "";
	private String googlePlus = "";
	private String instagram = "";
	private String yelp = "";
	/**
	 * Country and state hold ids. getCountryId and getStateId return whatever
	 * setCountry/setCountryId or setState/setStateId stored last, and city takes both setCity and
	 * setTown.
	 */
	private String country = "";
	private String state = "";
	private String city = "";
	private String street = "";
	private String streetNumber = "";
	/**
	 * The zip is set by setZip or setPostalCode and read only through getPostalCode.
	 */
	private String zip = "";
	private String paymentMethodToken = "";
	private String paymentMethodType = "";
	private String cvv = "";
	private String ccLastDigits = "";
	private String paymentName = "";
	private String paymentEmail = "";
	private String currentPlanId = "";
	private String currentPlanGroup = "";
	private String currentPlanName = "";
	private String currentPlanPrice = "";
	private String applStatus = "";
	private String googleStatus = "";
	private String amazonStatus = "";
	private String status = "";
	private String trialDays = "";
	/**
	 * onSale and activateFlag are ints defaulting to 0, while the other status values are strings
	 * defaulting to empty.
	 */
	private int onSale;
	private int activateFlag;
	private String paidStatus = "";
	private String accountId = "";
	/**
	 * owner stays false until setOwner is called.
	 */
	private boolean owner;
	/**
	 * Starts as "[]", an empty JSON array, so getPermissions yields a valid array even when
	 * nothing was set.
	 */
	private String permissions = "[]";
	private String storagePath = "";
	/**
	 * Starts as "0" rather than empty, so a business with no discount set reads as a zero
	 * discount.
	 */
	private String membershipDiscount = "0";
	private String sessionId = "";
	private String sessionKey = "";
	private String token = "";
	/**
	 * The two attribute lists start as separate empty lists and are replaced together by
	 * setAttributes.
	 */
	private AttributeList allAttributes = new AttributeList();
	private AttributeList matchingAttributes = new AttributeList();
	/**
	 * getWorkingHours returns this held list itself; setWorkHours replaces it with a new list
	 * rather than editing it.
	 */
	private ArrayList<DayHours> workingHours = new ArrayList<>();
	/**
	 * Transient, so Java serialization skips these arrays. Deserializing a Serializable object
	 * does not rerun these field initializers, so all five arrays come back null rather than
	 * empty.
	 */
	private transient JSONArray modules = new JSONArray();
	private transient JSONArray statsInstalls = new JSONArray();
	private transient JSONArray statsEntries = new JSONArray();
	private transient JSONArray statsTopPages = new JSONArray();
	private transient JSONArray statsInstallLocation = new JSONArray();

	public String getBizId() { return bizId; }
	public String getId() { return bizId; }
	public String getAppId() { return bizId; }
	public String getBizKey() { return bizId; }
	public void setBizId(String bizId) { this.bizId = bizId; }
	public void setId(String id) { this.bizId = id; }
	public String getName() { return name; }
	public String getBizName() { return name; }
	public String getBizShortName() { return name; }
	public String getShortName() { return name; }
	public void setShortName(String name) { this.name = name; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	public String getSplash() { return splash; }
	public void setSplash(String splash) { this.splash = splash; }
	public String getCopyright() { return copyright; }
	public void setCopyright(String copyright) { this.copyright = copyright; }
	public String getLayout() { return layout; }
	public void setLayout(String layout) { this.layout = layout; }
	public String getViewType() { return viewType; }
	public void setViewType(String viewType) { this.viewType = viewType; }
	public String getModId() { return modId; }
	public void setModId(String modId) { this.modId = modId; }
	public String getModName() { return modName; }
	public void setModName(String modName) { this.modName = modName; }
	public String getNumMod() { return numMod; }
	public void setNumMod(String numMod) { this.numMod = numMod; }
	public String getTemplate() { return theme; }
	public String getThemeFolder() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public void setLayoutStyle(String layoutStyle) { this.layoutStyle = layoutStyle; }
	public String getMainColor() { return mainColor; }
	/**
	 * The numbered colour setters map in order to main (1), secondary (2), text (3), background
	 * (4) and accent (5). Every colour but main also has a named setter on the same field, so
	 * setThemeColor5, setAccentColor and setButtonColor all write one accent value.
	 */
	public void setThemeColor1(String color) { mainColor = color; }
	public void setThemeColor2(String color) { secondaryColor = color; }
	public void setSecondaryColor(String color) { secondaryColor = color; }
	public void setThemeColor3(String color) { textColor = color; }
	public void setTextColor(String color) { textColor = color; }
	public void setThemeColor4(String color) { backgroundColor = color; }
	public void setBackgroundColor(String color) { backgroundColor = color; }
	public String getAccentColor() { return accentColor; }
	public String getTextColor() { return textColor; }
	public void setThemeColor5(String color) { accentColor = color; }
	public void setAccentColor(String color) { accentColor = color; }
	public void setButtonColor(String color) { accentColor = color; }
	public String getOfficePhone() { return phone1; }
	public void setPhone1(String phone) { phone1 = phone; }
	public void setOfficePhone(String phone) { phone1 = phone; }
	public String getMobilePhone() { return phone2; }
	public void setPhone2(String phone) { phone2 = phone; }
	public void setMobilePhone(String phone) { phone2 = phone; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getWebsite() { return website; }
	public void setWebsite(String website) { this.website = website; }
	public String getFacebook() { return facebookPage; }
	public void setFacebookPage(String page) { facebookPage = page; }
	public void setFacebookId(String page) { facebookPage = page; }
	public String getTwitter() { return twitter; }
	public void setTwitter(String twitter) { this.twitter = twitter; }
	public void setTwitterUrl(String twitter) { this.twitter = twitter; }
	public String getGooglePlus() { return googlePlus; }
	public void setGooglePlus(String googlePlus) { this.googlePlus = googlePlus; }
	public void setGooglePlusUrl(String googlePlus) { this.googlePlus = googlePlus; }
	public String getInstagram() { return instagram; }
	public void setInstagram(String instagram) { this.instagram = instagram; }
	public void setInstagramUrl(String instagram) { this.instagram = instagram; }
	public String getYelp() { return yelp; }
	public void setYelp(String yelp) { this.yelp = yelp; }
	public void setYelpId(String yelp) { this.yelp = yelp; }
	public String getCountryId() { return country; }
	public void setCountry(String country) { this.country = country; }
	public void setCountryId(String country) { this.country = country; }
	public String getStateId() { return state; }
	public void setState(String state) { this.state = state; }
	public void setStateId(String state) { this.state = state; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public void setTown(String city) { this.city = city; }
	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }
	public String getStreetNumber() { return streetNumber; }
	public void setStreetNumber(String streetNumber) { this.streetNumber = streetNumber; }
	public String getPostalCode() { return zip; }
	public void setZip(String zip) { this.zip = zip; }
	public void setPostalCode(String zip) { this.zip = zip; }
	public void setPaymentMethodToken(String paymentMethodToken) { this.paymentMethodToken = paymentMethodToken; }
	public void setPaymentMethodType(String paymentMethodType) { this.paymentMethodType = paymentMethodType; }
	public void setCvv(String cvv) { this.cvv = cvv; }
	public void setCcLastDigits(String ccLastDigits) { this.ccLastDigits = ccLastDigits; }
	public void setPaymentName(String paymentName) { this.paymentName = paymentName; }
	public void setPaymentEmail(String paymentEmail) { this.paymentEmail = paymentEmail; }
	public void setCurrentPlanId(String currentPlanId) { this.currentPlanId = currentPlanId; }
	public void setCurrentPlanGroup(String currentPlanGroup) { this.currentPlanGroup = currentPlanGroup; }
	public void setCurrentPlanName(String currentPlanName) { this.currentPlanName = currentPlanName; }
	public void setCurrentPlanPrice(String currentPlanPrice) { this.currentPlanPrice = currentPlanPrice; }
	public void setApplStatus(String applStatus) { this.applStatus = applStatus; }
	public void setGoogleStatus(String googleStatus) { this.googleStatus = googleStatus; }
	public void setAmazonStatus(String amazonStatus) { this.amazonStatus = amazonStatus; }
	public String getActive() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getDaysLeft() { return trialDays; }
	public void setTrialDays(String trialDays) { this.trialDays = trialDays; }
	public void setOnSale(int onSale) { this.onSale = onSale; }
	public int getActivateFlag() { return activateFlag; }
	public String getPaidStatus() { return paidStatus; }
	public void setPaidStatus(String paidStatus) { this.paidStatus = paidStatus; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setOwner(boolean owner) { this.owner = owner; }
	public void setStoragePath(String storagePath) { this.storagePath = storagePath; }
	public void setActivateFlag(int activateFlag) { this.activateFlag = activateFlag; }
	public boolean isOwner() { return owner; }
	/** The permissions that hide parts of the owner's app, as a JSON array string. */
	public String getPermissions() { return permissions; }
	public String getStoragePath() { return storagePath; }
	public String getMembershipDiscount() { return membershipDiscount; }
	public void setMembershipDiscount(String membershipDiscount) { this.membershipDiscount = membershipDiscount; }
	public String getSessionId() { return sessionId; }
	public String getSessionKey() { return sessionKey; }
	public String getToken() { return token; }
	/**
	 * Both getters return the held AttributeList objects, not copies, so callers editing them
	 * change this business.
	 */
	public AttributeList getAllAttributes() { return allAttributes; }
	public AttributeList getMatchingAttributes() { return matchingAttributes; }
	/** The variants of the product shown: all of them, and all still match until an attribute is picked. */
	public void setAttributes(AttributeList variants) {
		// The passed list itself becomes the full list, so later changes made to it show through
		// getAllAttributes.
		allAttributes = variants;
		// The matching list is a new AttributeList, so it is a different object from the full
		// list. The groups it receives are the same group objects as in variants, not copies of
		// them.
		matchingAttributes = new AttributeList();
		matchingAttributes.getGroups().addAll(variants.getGroups());
	}
	/** The opening hours, Monday first. */
	public ArrayList<DayHours> getWorkingHours() { return workingHours; }

	/** Opening hours as [{day_no, day_start_hour, day_end_hour, day_is_active}]. */
	public void setWorkHours(JSONArray json) {
		// A new list is started on each call, so earlier hours are dropped, not merged. An empty
		// array leaves no hours, and a null array fails at json.length() with a
		// NullPointerException.
		workingHours = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			// optJSONObject gives null for an entry that is not an object, and such entries are
			// skipped. For example, [{day_no:1}, "x", {day_no:2}] yields two days, kept in array
			// order.
			JSONObject day = json.optJSONObject(i);
			if (day != null) workingHours.add(DayHours.parse(day));
		}
	}

	/**
	 * The array is stored as passed, not copied, and getModules returns that same object.
	 */
	public void setModules(JSONArray modules) { this.modules = modules; }
	public JSONArray getModules() { return modules; }
	public void setStatsInstalls(JSONArray statsInstalls) { this.statsInstalls = statsInstalls; }
	public void setStatsEntries(JSONArray statsEntries) { this.statsEntries = statsEntries; }
	public void setStatsTopPages(JSONArray statsTopPages) { this.statsTopPages = statsTopPages; }
	public void setStatsInstallLocation(JSONArray locations) { this.statsInstallLocation = locations; }
}
