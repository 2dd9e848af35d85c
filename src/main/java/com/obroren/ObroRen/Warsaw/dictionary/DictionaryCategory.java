/*
 * Represents one dictionary category: its display name, its list of entries and an optional icon
 * resource. The icon is found by lowercasing the name and looking it up in a static
 * name-to-drawable table built once when the class loads. Names not in the table get a null icon,
 * which the adapter treats as no icon. The constructor and setCategory both redo the lookup, so
 * the icon always follows the current name.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import com.obroren.ObroRen.Warsaw.R;

import java.util.HashMap;
import java.util.List;

public class DictionaryCategory
{
	/**
	 * Keys are lowercase because lookups lowercase the category name first; a name that differs in
	 * spelling or spacing gets no icon.
	 */
	private static final String CATEGORY_COMMON_SIGNS = "common signs";
	private static final String CATEGORY_BASICS = "basics";
	private static final String CATEGORY_NUMBERS = "numbers";
	private static final String CATEGORY_TIME = "time";
	private static final String CATEGORY_MONEY = "money";
	private static final String CATEGORY_EATING = "eating";
	private static final String CATEGORY_EMERGENCY = "emergencies";
	private static final String CATEGORY_PROBLEMS = "problems";
	private static final String CATEGORY_LANGAUGES = "languages";
	private static final String CATEGORY_TRANSPORTATION = "transportation";
	private static final String CATEGORY_LODGING = "lodging";
	private static final String CATEGORY_SHOPPING = "shopping";
	private static final String CATEGORY_CLOCK_TIME = "clock time";
	private static final String CATEGORY_ORDINAL_NUMBERS = "ordinal numbers";
	private static final String CATEGORY_DURATION = "duration";
	private static final String CATEGORY_TIME_TABLE = "timetable"; // time("trains, buses,...")
	private static final String CATEGORY_DIRECTIONS = "directions";
	private static final String CATEGORY_SEASONS = "seasons";
	private static final String CATEGORY_DAYS = "days";
	private static final String CATEGORY_MONTHS = "months";
	private static final String CATEGORY_TAXI = "taxi";
	private static final String CATEGORY_BARS = "bars";
	private static final String CATEGORY_DRIVING = "driving";
	private static final String CATEGORY_COLORS = "colors";
	private static final String CATEGORY_AUTHORITY = "authority";	
	
	/**
	 * Shared by every instance and filled only in the static block below.
	 */
	private static HashMap<String, Integer> categoryToResourceId = null;
	
	static
	{
		categoryToResourceId = new HashMap<String, Integer>();
		categoryToResourceId.put(CATEGORY_COMMON_SIGNS, R.drawable.lang_sings_32);
		categoryToResourceId.put(CATEGORY_BASICS, R.drawable.lang_basics_32);
		categoryToResourceId.put(CATEGORY_PROBLEMS, R.drawable.lang_problems_32); 
		categoryToResourceId.put(CATEGORY_NUMBERS, R.drawable.lang_numbers_32);
		// Several categories share one drawable: numbers and ordinal numbers; time, clock time and
		// duration; and days and months.
		categoryToResourceId.put(CATEGORY_ORDINAL_NUMBERS, R.drawable.lang_numbers_32);
		categoryToResourceId.put(CATEGORY_TIME, R.drawable.lang_time_32);
		categoryToResourceId.put(CATEGORY_CLOCK_TIME, R.drawable.lang_time_32);
		categoryToResourceId.put(CATEGORY_DURATION, R.drawable.lang_time_32);
		categoryToResourceId.put(CATEGORY_COLORS, R.drawable.lang_colors_32);
		categoryToResourceId.put(CATEGORY_DAYS, R.drawable.lang_dates_32);
		categoryToResourceId.put(CATEGORY_TIME_TABLE, R.drawable.lang_timetable_32);
		categoryToResourceId.put(CATEGORY_MONTHS, R.drawable.lang_dates_32);
		categoryToResourceId.put(CATEGORY_TRANSPORTATION, R.drawable.lang_transportation_32);
		categoryToResourceId.put(CATEGORY_DIRECTIONS, R.drawable.lang_directions_32);
		categoryToResourceId.put(CATEGORY_TAXI, R.drawable.lang_taxi_32); 
		categoryToResourceId.put(CATEGORY_LANGAUGES, R.drawable.lang_lang_32); 
		// Lodging, eating and bars use tab_ drawables, while the other categories use lang_*_32
		// ones.
		categoryToResourceId.put(CATEGORY_LODGING, R.drawable.tab_hotel);
		categoryToResourceId.put(CATEGORY_MONEY, R.drawable.lang_money_32); 
		categoryToResourceId.put(CATEGORY_EATING, R.drawable.tab_restaurant);
		categoryToResourceId.put(CATEGORY_BARS, R.drawable.tab_bar);
		categoryToResourceId.put(CATEGORY_SHOPPING, R.drawable.lang_shopping_32);
		categoryToResourceId.put(CATEGORY_DRIVING, R.drawable.lang_driving_32);
		categoryToResourceId.put(CATEGORY_AUTHORITY, R.drawable.lang_authority_32);
		categoryToResourceId.put(CATEGORY_EMERGENCY, R.drawable.lang_emergency_32);
		categoryToResourceId.put(CATEGORY_SEASONS, R.drawable.lang_seasons_32);
	}
		
	private String category;
	/**
	 * Null means no icon; the field is an Integer rather than an int so that absence can be
	 * represented.
	 */
	private Integer iconResourceId = null;
	/**
	 * Not set by the constructor; the loader attaches a list with setEntries right after creating
	 * the category and keeps adding to that same list.
	 */
	private List<DictionaryEntry> entries = null;
	
	public DictionaryCategory(String category)
	{
		super();
		this.category = category;
		// Worked case: "Clock Time" lowercases to "clock time" and maps to lang_time_32, while
		// "Weather" is absent and gives null. A null category throws NullPointerException here.
		iconResourceId = categoryToResourceId.containsKey(category.toLowerCase()) ? categoryToResourceId.get(category.toLowerCase()) : null;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
		// Recomputed so the icon stays consistent with the new name.
		iconResourceId = categoryToResourceId.containsKey(category.toLowerCase()) ? categoryToResourceId.get(category.toLowerCase()) : null;
	}

	public List<DictionaryEntry> getEntries()
	{
		return entries;
	}

	public void setEntries(List<DictionaryEntry> entries)
	{
		this.entries = entries;
	}
	
	/**
	 * Returns the drawable resource id or null; callers must check for null before unboxing.
	 */
	public Integer getIcon()
	{
		return iconResourceId;
	}
}
