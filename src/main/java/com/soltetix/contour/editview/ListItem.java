/*
 * Holds one row of an editable list together with its display state. The kind decides how the
 * numeric fields are read: a carb row keeps a base and a scale and derives its amount as their
 * product, and a unit row keeps an amount and a unit index. The label for either comes from
 * setUnitType, which branches on kind and so must run after kind is set. The status flags are
 * plain fields that clone copies onto a fresh row, and toString writes the kind's fields as
 * marker-separated text.
 */
package com.soltetix.contour.editview;

import android.content.Context;

import app.model.ReadingEntry;
import app.util.AppUtils;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import java.util.Locale;

/**
 * Kind 6 is a carb entry (base value times scale), kind 7 a unit-indexed value and kind 5 a name
 * only; other kinds wrap a record.
 */
public class ListItem {
	//Generic class container that holds a row's information.
	
	int kind;
	String name;
	boolean confirmed; //Whether the amount of this item has been confirmed.
	/**
	 * isNewItem and setNewItem read and write this flag inverted.
	 */
	boolean active; //Whether a record associated with this entry is active (a stored item, not a new one).
	boolean selected; //Whether this item has been ticked off.
	boolean deletable; //Whether the user may delete this item.
	boolean editing; //Whether the amount is being edited.
	
	/**
	 * Stays null for kinds other than 6 and 7, since setUnitType leaves it unchanged for them.
	 */
	String unitLabel; //Display unit label
	int unitIndex; //Selected unit index
	float computedValue; //Amount for the general entry
	float baseValue; //Base amount per serving
	float scale; //Serving scale
	
	/*Serving fraction strings*/
	String[] unitSuffixes;
	
	/*Unit*/
	String[] units = AppUtils.getUnitNames();
	
	//Associated record reference
	ReadingEntry owner;
	
	public ListItem(int kind,String name)
	{
		//Constructor for entries with only a name
		this.kind = kind;
		this.name = name;
		
		selected = false;
		confirmed = true;
	}
	public ListItem(int kind,String name,ReadingEntry owner)
	{
		//Constructor for entries backed by a record
		this.kind = kind;
		this.name = name;
		this.owner = owner;
		
		selected = false;
		confirmed = true;
	}
	/**
	 * For kind 6 the arguments are a base value and a serving scale; for any other kind baseValue
	 * is read as a unit index and scale as the value.
	 */
	public ListItem(int kind,String name,float baseValue,float scale)
	{
		 if (kind == 6)
		 {
			 //Break scale into serving length (float). e.g: 0.5 scale = 0.5 servings
			 this.kind = kind;
			 this.name = name;

			 this.baseValue = baseValue;
			 this.scale = scale;
			 
			 //Load the serving fraction strings
			 unitSuffixes = ActivityCallbacks.unitSuffixes;
			 // kind is already set, so this takes the carb branch: index 0 is stored and the label
			 // is read from the carbUnitString setting.
			 setUnitType(0);
			 
			 // A negative base value marks the entry inactive; a scale of 0 or less leaves it
			 // active but unselected.
			 if (this.baseValue >= 0) {	 
				 active = true;
				 if (this.scale > 0) {
					 selected = true;
					 // Example: base 15 and scale 2 give an amount of 30; with a scale of 0 or
					 // less the amount stays 0.
					 setAmount(this.baseValue * this.scale);
					} else {
						selected = false;
					}
			 } else {
			 
				 active = false;
				 selected = false;
			 }
		 }else //baseValue holds the unit index, scale holds the value
		{
			this.kind = kind;
			this.name = name; 
			this.computedValue = scale; //Give the value as is
			
			// The cast truncates, so 2.9 becomes unit index 2; an index outside the unit names
			// leaves an empty label.
			setUnitType((int)baseValue); //Define the unit string name
			
			active = true;
			selected = false;
		}
		// Every entry built here starts unconfirmed; clone then copies the original's confirmed flag
		// onto it.
		confirmed = false; //Unconfirmed
	}
	
	public void setSelected(boolean newSelected)
	{
		//Set row selected
		selected = newSelected;
	}
	public void setUnitType(int newIndex)
	{
		//Set the unit label, depending on the kind of row
		unitIndex = newIndex;
		
		String strGen = "";
		
		switch (kind) {
		case 7: {
			
			if (newIndex >= 0 && newIndex < units.length)
			{
				//Copy unit in index
				strGen = units[newIndex];
				unitLabel = strGen;
				
				// The first unit name is shown with the localized units label instead.
				if (unitLabel!=null && unitLabel.equals(units[0])) {
					unitLabel = unitLabelFor(0);
				}
			} else {
				unitLabel = strGen;
			}
			break;
		}
		case 6: { /* Carb */
			//Carb unit string from settings
			strGen = DataManager.getInstance().getSettingAsString("carbUnitString");
			unitLabel = strGen;
			break;
		}
		default: 
			
			return;
		}
	}
	public void setAmount(float newComputed)
	{
		computedValue = newComputed;
	}
	public void setName(String name)
	{
		//Set row name
		this.name = name;
	}
	public float getServings()
	{
		return this.scale;
	}
	public void toggleSelected()
	{
		//Toggle class' row 'selected' status
		selected = !selected;
	}
	/**
	 * Compares name (null-aware), base, scale, amount and unit index with exact float equality;
	 * kind and the status flags are not compared, and the argument must not be null.
	 */
	public boolean sameAs(ListItem entry)
	{
		//Compare it with another table row
		return ((entry.getName() == null ? this.name == null : entry.getName().equals(this.name)) &&
				entry.getCarbs() == this.baseValue &&
				entry.getServings() == this.scale &&
				entry.getAmount() == this.computedValue &&
				entry.getUnitType() == this.unitIndex);
	}
	@Override
	public ListItem clone()
	{
		//Create a copy of this entry (the owner record is shared)
		ListItem r = null;
		
		// Rebuilds through the constructor for the kind and then overwrites the flags, because the
		// four-argument constructor sets selected, active and confirmed itself; e.g. a carb row
		// with scale 0 is built unselected, then setSelected restores the original's state.
		switch (kind) {
		case 5: {
			r = new ListItem(kind, name);
			break;
		}
		case 6: {
			// The amount is recomputed, not copied: it is base times scale when base is at least 0
			// and scale is above 0, and 0 otherwise.
			r = new ListItem(kind, name, baseValue, scale);
			break;
		}
		case 7: {
			// For kind 7 the constructor reads the unit index from baseValue and the value from
			// scale, so these arguments are in that order.
			r = new ListItem(kind, name, unitIndex, computedValue);
			break;
		}
		default: 

			r = new ListItem(kind, name, owner);
			break;
		}
		
		//Mirror status flags.
		r.setSelected(this.selected);
		// Negated because setNewItem stores the negation into active, so the copy's active matches
		// this one.
		r.setNewItem(!this.active);
		r.setEditing(this.editing);
		r.setConfirmed(this.confirmed);
		r.setDeletable(this.deletable);
		
		return r;
	}
	public float getCarbs()
	{
		//Get this row's base value.
		return baseValue;
	}
	public String getServingText(String unit)
	{
		//Create a string with: e.g 1/4, 3/4. 
		int val = (int)Math.floor(scale);
		float res = scale - val;
		
		// Turns the fraction into quarters. Scale 2.75 gives val 2, res 0.75, fraction 3, so
		// suffix index 2. Below 0.25 no suffix is added.
		int fraction = (int)(Math.floor(res*100) / 25.0);
		// res stays below 1, so fraction is at most 3 and the index at most 2; the suffix array is
		// loaded only by the carb constructor and needs three entries.
		int realIndex = fraction - 1;
		String safe = "";
		if (fraction > 0)
		{
			safe = " " + unitSuffixes[realIndex];
		}
		
		// With no whole part the text starts with a space, e.g. scale 0.5 gives a space, the
		// second suffix, a space and the unit.
		if (val == 0)
		{
			return String.format("%s %s",safe,unit);
			
		}else {
			return String.format("%d%s %s",val,safe,unit);
		}
	}
	public ReadingEntry getLocation()
	{
		return this.owner;
	}
	/**
	 * Returns the localized units string and also stores it in unitLabel, so calling it changes
	 * the row's label.
	 */
	public String unitLabelFor(int index)
	{
		Context c = DataManager.getInstance().getContext();
		String myUnitString = c.getString(R.string.comm_uunits);
		unitLabel = myUnitString;
		return myUnitString;
	}
	public boolean isNewItem()
	{
		return !active;
	}
	public boolean isEditing()
	{
		return editing;
	}
	public boolean isSelected()
	{
		return selected;
	}
	public int getType()
	{
		return kind;
	}
	public String getUnitLabel()
	{
		return unitLabel;
	}
	public int getUnitType()
	{
		return unitIndex;
	}
	public float getAmount()
	{
		return computedValue;
	}
	public String getAmountText(Locale locale)
	{
		if(kind == 6)
			return String.format(locale,"%s %s",AppUtils.formatFloatTrimmed(computedValue, 2),unitLabel);
		
		float decValue;
		// Only unit indexes 0 and 2 keep decimals. Index 0 with 2.5 gives one decimal, while whole
		// values fall through to the integer format. Index 2 with 1.25 gives 1.25. Any other index
		// goes straight to the integer format.
		switch (unitIndex) {
		case 0: {
			// Case 0 falls through into case 2 when the value is whole, and ends at the integer
			// format below.
			if (computedValue % 1 != 0) { //integer part check
				return String.format(locale,"%.1f %s",computedValue,unitLabel);
			}
		}
		case 2: {
			decValue = computedValue % 1; //decimal places 
			
			if (decValue != 0) { //integer part check
				// Exactly .5 prints one decimal; any other fraction prints two.
				if (decValue == .5) { //Minimal
					return String.format(locale,"%.1f %s",computedValue,unitLabel);
				}else {
					return String.format(locale,"%.2f %s",computedValue,unitLabel);
				}
			}
		}}
		
		// The cast truncates toward zero, so for an index other than 0 or 2 a value of 1.7 shows
		// as 1.
		return String.format(locale, "%d %s", (int)computedValue,unitLabel);
	}
	public String getName()
	{
		return name;
	}
	public boolean isConfirmed()
	{
		return confirmed;
	}
	public boolean isDeletable()
	{
		return deletable;
	}
	public void setNewItem(boolean newItem)
	{
		active = !newItem;
	}
	/**
	 * setServings and setCarbs keep the amount equal to base times scale; e.g. base 12 with
	 * servings 0.5 gives 6. An amount set directly through setAmount is replaced by the next call
	 * to either.
	 */
	public void setServings(float newScale)
	{
		scale = newScale;
		setAmount(baseValue * scale);
	}
	public void setConfirmed(boolean newConfirmed)
	{
		confirmed = newConfirmed;
	}
	public void setCarbs(float newBaseValue)
	{
		baseValue = newBaseValue;
		
		setAmount(baseValue * scale);
	}
	public void setDeletable(boolean newDeletable)
	{
		deletable = newDeletable;
	}
	public void setLocation(ReadingEntry owner)
	{
		// Merges into the existing record instead of replacing it, so clones sharing that record
		// see the change; this needs a row that was built with a record.
		this.owner.mergeFrom(owner);
	}
	public void setEditing(boolean edit)
	{
		editing = edit;
	}
	@Override
	public String toString()
	{
		if (kind == 6) {
			// Text form with markers, so fields can be split back out later.
			return name + "<<f>>" + baseValue + "<<f>>" + scale + "<<f>>";
		}else if (kind == 7)
		{
			// Example: a carb row named Rice with base 15 and scale 2 gives
			// Rice<<f>>15.0<<f>>2.0<<f>>; a unit row writes its amount before its index. Other
			// kinds fall back to the default Object text.
			return name + "<<i>>" + computedValue + "<<i>>" + unitIndex + "<<i>>";
		}else if (kind == 5)
		{
			return name;
		}
		
		return super.toString();
	}
}
