/*
 * Holds one dictionary row built from a split string array: a header word, its translation, an
 * optional pronunciation, and which way the pair is shown, DIR_NORMAL or DIR_REVERSED.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

public class DictionaryEntry
{
	public static final int DIR_NORMAL = 0;
	public static final int DIR_REVERSED = 1;
	
	private String header = null;
	private String translation = null;
	private String pronunciation = null;
	private int translationDirection = 0;
	
	/**
	 * The array needs at least two elements, header first and translation second; a third element
	 * is read as the pronunciation.
	 */
	public DictionaryEntry(String[] entry)
	{
		this.header = entry[0].trim();
		
		// A one-character header is padded with a space on each side, so "a" becomes " a ".
		if(this.header.length() == 1)
			this.header = (' ' + this.header + ' ');
		
		this.translation = entry[1].trim();
		
		if(entry.length > 2)
		{
			this.pronunciation = entry[2].trim();
			
			// The pronunciation becomes null when fewer than two characters remain after removing
			// dots and trimming, so "x." is dropped but "ab." is kept.
			if(this.pronunciation.replace(".", "").trim().length() < 2)
				this.pronunciation = null;
		}
	}

	public String getPronunciation() {
		return pronunciation;
	}

	public void setPronunciation(String pronunciation) {
		this.pronunciation = pronunciation;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}
	
	public void setTranslationDirection(int dir)
	{
		translationDirection = dir;
	}
	
	public int getTranslationDirection()
	{
		return translationDirection;
	}
}
