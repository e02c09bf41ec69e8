/*
 * Holds one fare offer or purchased ticket as a serializable shopping-cart item. It carries tariff
 * data, fare, validity dates, route endpoints, optional string attributes and a list of ticket
 * options kept sorted by their order. The no-argument constructor seeds currency and unit name
 * from AppConfig, and the remaining state arrives through setters. The cart methods getTitle,
 * getPrice and getFormattedPrice map onto name, fare and AppConfig-based currency formatting,
 * while getDescription builds a one-line route summary. copy() returns a new ticket that
 * duplicates the endpoints and options but shares arrays, the attribute map and the extension with
 * the source.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ticket implements Serializable,ShoppingCart.ShoppingCartItem{
	private String category=null;
	/**
	 * Defaults to EUR, and the constructor replaces it with AppConfig's code when one is
	 * configured; getFormattedFare does not read this field.
	 */
	private String currencyCode="EUR";
	private String comment=null;
	private String details=null;
	
	/**
	 * Both prices stay -1 until a setter runs, so getFormattedFare formats -1 for a ticket whose
	 * fare was never set.
	 */
	private float fare=-1;
	private float grossFare=-1;
	
	private String key=null;
	private String name=null;
	private String orgId=null;
	private String ownerType=null;
	private String person=null;
	private String secondaryTrafficNetworkId=null;
	String selectedTicketingBackend=null;
	private String tariffArea=null;
	TicketExtension ticketExtension=null;
	int[] ticketingBackendIconResIds=null;
	String[] ticketingBackends=null;
	/**
	 * Kept sorted by TicketOption.getOrder only through addTicketOption; a list passed to
	 * setTicketOptions is stored as given and not re-sorted.
	 */
	List<TicketOption> ticketOptions=null;
	private String touchedZones=null;
	private String trafficNetworkId=null;
	private String unitName=null;
	private String units=null;
	
	int viewHierarchyLevel = 0;
	
	Map<String,String> attributes=null;
	private String tariffInfo;
	private String uid;
	private Date cancellableTo;
	Date validFrom;
	private Odv origin;
	private Odv destination;
	private boolean purchasable;
	
	Date purchasedAt;
	
	Date validTo;
	
	String via;
	
	/**
	 * Mixes in exactly the fields that equals compares, treating null as 0, so equal tickets hash
	 * alike; fare enters by its float bit pattern and purchasable by the usual 1231/1237
	 * constants.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result
				+ ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result
				+ ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result
				+ ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result
				+ ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}
	/**
	 * Compares only fare, key, name, purchasable, purchasedAt, tariff area, uid, unitName, units
	 * and both validity dates, so two tickets that differ only in route, options, attributes or
	 * currency are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ticket other = (Ticket) obj;
		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which
		// matches how hashCode treats fare.
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (purchasable != other.purchasable)
			return false;
		if (purchasedAt == null) {
			if (other.purchasedAt != null)
				return false;
		} else if (!purchasedAt.equals(other.purchasedAt))
			return false;
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null)
				return false;
		} else if (!getTariffArea().equals(other.getTariffArea()))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (unitName == null) {
			if (other.unitName != null)
				return false;
		} else if (!unitName.equals(other.unitName))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (validFrom == null) {
			if (other.validFrom != null)
				return false;
		} else if (!validFrom.equals(other.validFrom))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		return true;
	}
	/**
	 * Pairs with a null key or value are ignored, and the map is only created when the first
	 * accepted pair arrives.
	 */
	public void addAttribute(String key,String value){
		if(key!=null && value!=null){
			if(attributes==null){
				attributes=new HashMap<>();
			}
			attributes.put(key,value);
		}
	}
	
	public void addTicketOption(TicketOption ticketOption){
		// Sets the option's back-reference to this ticket before storing it; the list is then
		// re-sorted by getOrder on every add, so options can arrive in any order.
		ticketOption.ticket=this;
		if(this.ticketOptions==null)
			this.ticketOptions=new ArrayList<>();
		this.ticketOptions.add(ticketOption);
		Collections.sort(this.ticketOptions,new Comparator<TicketOption>() {

			@Override
			public int compare(TicketOption lhs, TicketOption rhs) {
				return lhs.getOrder().compareTo(rhs.getOrder());
			}
		});
	}
	
	/**
	 * Empties the list in place but leaves it non-null, so getTicketOptions afterwards returns an
	 * empty list rather than null.
	 */
	public void clearTicketOptions(){
		if(this.ticketOptions!=null)
			this.ticketOptions.clear();
	}
	
	/**
	 * Returns an empty string when no attribute was ever added, but null when the map exists and
	 * lacks the key, so callers see two different "absent" values.
	 */
	public String getAttribute(String key){
		return attributes==null?"":attributes.get(key);
	}
	
	/**
	 * Linear search that returns the first option whose type equals the argument, or null when
	 * nothing matches or no option list exists.
	 */
	public TicketOption findTicketOptionByType(String type){
		
		TicketOption retVal=null;
		if(this.ticketOptions!=null){
			for (TicketOption ticketOption : ticketOptions) {
				if(ticketOption.type.equals(type)){
					retVal = ticketOption;
					break;
				}
			}
			
		}
		return retVal;
	}

	
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public float getGrossFare() {
		return grossFare;
	}
	public void setGrossFare(float grossFare) {
		this.grossFare = grossFare;
	}
	
	public Date getCancellableTo() {
		return cancellableTo;
	}
	public String getCategory() {
		return category;
	}
	public String getCurrencyCode() {
		return currencyCode;
	}
	@Override
	public String getDescription(Context context) {
		
		final String areaTitle = context==null?"":context.getString(R.string.zone);
		String retVal = tariffArea!=null?areaTitle + " " + tariffArea + ", " : ""; 
		retVal+=origin!=null?origin.getFullName() : "";
		retVal+=via!=null?" → " + via  : "";
		retVal+=destination!=null?" → " + destination.getFullName() : "";
		retVal+=ownerType!=null?", " + ownerType : "";
		// Turns an arrow standing alone between commas into one comma, and a doubled comma into
		// one; with area "A", an empty via string and owner "Adult", the text "<label> A,  → ,
		// Adult" becomes "<label> A, Adult".
		retVal =retVal.replaceAll(", +→ +,", ",").replace(",,", ",");
		return retVal;
	}
	public Odv getDestination() {
		return destination;
	}
	public String getDetails() {
		return details;
	}
	public final float getFare() {
		return fare;
	}
	/**
	 * Formats with the default locale's currency layout and the app-wide AppConfig currency code,
	 * falling back to EUR; Currency.getInstance throws IllegalArgumentException if that configured
	 * code is not a valid ISO 4217 code.
	 */
	public String getFormattedFare(){
		final NumberFormat formatter = NumberFormat.getCurrencyInstance();
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if(currencyCode==null)
			currencyCode="EUR";
		Currency cur= Currency.getInstance(currencyCode);
	    formatter.setCurrency(cur);
	    
	    
		return formatter.format(getFare());
	}
	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getKey() {
		return key;
	}
	public final String getName() {
		return name;
	}
	public String getOrgId() {
		return orgId;
	}

	public Odv getOrigin() {
		return origin;
	}
	public String getOwnerType() {
		return ownerType;
	}
	public String getPerson() {
		return person;
	}
	@Override
	public float getPrice() {
		return fare;
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}
	public String getSecondaryTrafficNetworkId() {
		return secondaryTrafficNetworkId;
	}
	public String getSelectedTicketingBackend() {
		// With nothing selected and exactly one backend offered, that single backend counts as
		// selected; otherwise the stored choice, possibly null, is returned.
		return selectedTicketingBackend== null && ticketingBackends!=null && ticketingBackends.length==1?ticketingBackends[0]:selectedTicketingBackend;
	}
	
	public String getTariffArea() {
		return tariffArea;
	}
	public String getTariffInfo() {
		return tariffInfo;
	}
	
	public TicketExtension getTicketExtension() {
		return ticketExtension;
	}
	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResIds;
	}
	public String[] getTicketingBackends() {
		return ticketingBackends;
	}
	public List<TicketOption> getTicketOptions() {
		return ticketOptions;
	}
	@Override
	public String getTitle() {
		return name;
	}
	
	public String getTouchedZones() {
		return touchedZones;
	}
	
	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}
	
	public String getUid() {
		return uid;
	}
	public String getUnitName() {
		return unitName;
	}

	public final String getUnits() {
		return units;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getVia() {
		return via;
	}

	public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	}

	public boolean isPurchasable() {
		return purchasable;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
	public void setCancellableTo(Date cancellableTo) {
		this.cancellableTo = cancellableTo;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setCurrencyCode(String currency) {
		this.currencyCode = currency;
	}
	public void setDestination(Odv destination) {
		this.destination = destination;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public final void setFare(float fareAdult) {
		this.fare = fareAdult;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public final void setName(String name) {
		this.name = name;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public void setOrigin(Odv origin) {
		this.origin = origin;
	}
	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}
	public void setPerson(String person) {
		this.person = person;
	}
	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}
	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}
	public void setSecondaryTrafficNetworkId(String secondaryTrafficNetworkId) {
		this.secondaryTrafficNetworkId = secondaryTrafficNetworkId;
	}
	public void setSelectedTicketingBackend(String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}

	public void setTariffArea(String tariffArea) {
		this.tariffArea = tariffArea;
	}
	public void setTariffInfo(String tariffInfo) {
		this.tariffInfo = tariffInfo;
	}
	public void setTicketExtension(TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}
	public void setTicketingBackendIconResId(int[] ticketingBackendIconResIds) {
		this.ticketingBackendIconResIds = ticketingBackendIconResIds;
	}
	public void setTicketingBackends(String[] ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}
	public void setTicketOptions(List<TicketOption> ticketOptions) {
		this.ticketOptions = ticketOptions;
	}
	public void setTouchedZones(String touchedZones) {
		this.touchedZones = touchedZones;
	}
	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	public final void setUnits(String unitsAdult) {
		this.units = unitsAdult;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public void setViewHierarchyLevel(int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	@Override
	public String toString() {
		return "Ticket [uid=" + uid + ", currencyCode=" + currencyCode + ", fare=" + fare + ", name=" + name + ", tariffArea=" + tariffArea + ", "
				+ " purchdhasedAt=" + purchasedAt + " validFrom=" + validFrom + ", origin=" + origin + ", destination=" + destination + ", via=" + via
				+ ", ticketOptions=" + ticketOptions + "]";
	}
	
	/**
	 * Looks up "Ticket." plus the key with spaces turned into underscores, so "Day Pass" becomes
	 * "Ticket.Day_Pass"; when I18n returns the lookup key unchanged, the entry counts as
	 * untranslated and the raw key is returned. A null key throws NullPointerException.
	 */
	public static String getTranslatedName(String key) {
		String name = "Ticket." + key.replaceAll(" ", "_");
		String translatedName = I18n.get(name);
		if (translatedName.equals(name)) {
			name = key; // untranslated, use default value
		}
		else {
			name = translatedName; // use translated value
		}
		return name;
	}
	
	/**
	 * Same lookup with ".Child" appended, as in "Ticket.Day_Pass.Child"; when untranslated it
	 * falls back to the plain key, not to the adult translation.
	 */
	public static String getTranslatedNameChild(String key) {
		String name = "Ticket." + key.replaceAll(" ", "_") + ".Child";
		String translatedName = I18n.get(name);
		if (translatedName.equals(name)) {
			name = key; // untranslated, use default value
		}
		else {
			name = translatedName; // use translated value
		}
		return name;
	}

	/**
	 * Currency is overwritten only when AppConfig supplies one, but unitName is copied even when
	 * AppConfig's value is null.
	 */
	public Ticket(){
		final String currency = AppConfig.getInstance().Ticket_CurrencyCode;
		if(currency!=null){
			this.setCurrencyCode(currency);
		}
		this.setUnitName(AppConfig.getInstance().Ticket_UnitName);
	}
	
    /**
     * Strings, dates and primitives are assigned directly; the backend and icon arrays, the
     * attribute map and the ticket extension are shared references, so changing them on either
     * ticket affects both.
     */
    private Ticket(Ticket tic) {
        this.comment = tic.comment;

        this.grossFare = tic.grossFare;
        this.secondaryTrafficNetworkId = tic.secondaryTrafficNetworkId;
        this.tariffInfo = tic.tariffInfo;
        this.ticketingBackends = tic.ticketingBackends;
        this.validTo = tic.validTo;
        this.uid = tic.uid;
        this.cancellableTo = tic.cancellableTo;
        // Origin and destination are duplicated through Odv.copy, so editing the copy's endpoints
        // leaves the source untouched.
        if (tic.origin != null) this.origin = tic.origin.copy();
        if (tic.destination != null) this.destination = tic.destination.copy();
        this.via = tic.via;
        this.category = tic.category;
        this.currencyCode = tic.currencyCode;
        this.details = tic.details;
        this.fare = tic.fare;
        this.key = tic.key;
        this.name = tic.name;
        this.person = tic.person;
        this.viewHierarchyLevel = tic.viewHierarchyLevel;
        this.purchasable = tic.purchasable;
        this.purchasedAt = tic.purchasedAt;
        this.selectedTicketingBackend = tic.selectedTicketingBackend;
        this.tariffArea = tic.tariffArea;
        this.ticketExtension = tic.ticketExtension;
        this.ticketingBackendIconResIds = tic.ticketingBackendIconResIds;
        this.ownerType = tic.ownerType;
        this.orgId = tic.orgId;
        this.validFrom = tic.validFrom;
        this.trafficNetworkId = tic.trafficNetworkId;
        this.touchedZones = tic.touchedZones;
        this.unitName = tic.unitName;
        this.units = tic.units;
        this.attributes = tic.attributes;
        // Each option is rebuilt through TicketOption's copying constructor with this copy passed
        // in, in the source's order, so no re-sort is needed; a source with a null list keeps null
        // here.
        if (tic.ticketOptions != null) {
            this.ticketOptions = new ArrayList<>();
            for (TicketOption option : tic.ticketOptions) {
                this.ticketOptions.add(new TicketOption(option,this));
            }
        }
    }

    public Ticket copy(){
        return new Ticket(this);
    }
}
