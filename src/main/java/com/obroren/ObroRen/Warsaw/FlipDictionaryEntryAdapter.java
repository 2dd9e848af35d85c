/*
 * Builds a two-sided flip tile for each dictionary entry: the header with the flags_gb image on
 * one face, and the translation with the target language's flag on the other. All tiles share the
 * one colour and the language code given to the constructor. Each entry's translation direction
 * decides which face is visible when the view is returned.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obroren.ObroRen.Warsaw.dictionary.DictionaryEntry;

import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

public class FlipDictionaryEntryAdapter extends ArrayAdapter<DictionaryEntry> {
	private Context context;

	private List<DictionaryEntry> entries     = null;
	private int color = Color.argb(255, 255, 0 , 0);
	/**
	 * The language code passed to Helpers.getFlagResId to pick the flag on the back face.
	 */
	private String lang = null;
	
	public FlipDictionaryEntryAdapter(Context context, int textViewResourceId,
			List<DictionaryEntry> objects, int color, String lang) {
		super(context, textViewResourceId, objects);
		this.context = context;
        this.entries = objects;
        this.color = color;
        this.lang = lang;
	}

	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		View entryView = convertView;
 
        // Views are recycled, so colour, text, images and face visibility are all set again on
        // every call.
        if (entryView == null) {
        	LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	entryView = vi.inflate(R.layout.flip_tile_item, null);
        }
 
        DictionaryEntry entry = entries.get(position);

        ImageView      imgFront = (ImageView)      entryView.findViewById(R.id.flipFrontImage);
        ImageView      imgBack = (ImageView)      entryView.findViewById(R.id.flipBackImage);
        FlowTextView   txtFront = (FlowTextView)   entryView.findViewById(R.id.flipFrontTopText);
        FlowTextView   txtBack = (FlowTextView) entryView.findViewById(R.id.flipBackTopText);
        View           tileFace = entryView.findViewById(R.id.animFlipTileFace);
        
        GradientDrawable gradTile = (GradientDrawable) tileFace.getBackground();
        gradTile.setColor(color);
        
        // One paint object is shared by both text views of the tile.
        TextPaint   textPaint = new TextPaint();
        textPaint.setColor (Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        txtFront.setTextPaint(textPaint);
        txtFront.setTextSize(Helpers.convertDpToPixel( context.getResources().getInteger(R.integer.translationFlipFontSize), context ));

        txtBack.setTextPaint(textPaint);
        txtBack.setTextSize(Helpers.convertDpToPixel( context.getResources().getInteger(R.integer.translationFlipFontSize), context ));

        // direction 0 shows the English side first
        if(entry.getTranslationDirection() == DictionaryEntry.DIR_NORMAL) {
        	entryView.findViewById(R.id.animFlipTileFront).setVisibility(View.VISIBLE);
        	entryView.findViewById(R.id.animFlipTileBack).setVisibility(View.GONE);
        } else {
        	entryView.findViewById(R.id.animFlipTileFront).setVisibility(View.GONE);
        	entryView.findViewById(R.id.animFlipTileBack).setVisibility(View.VISIBLE);
        }
        
		txtFront.setText( entry.getHeader() );
		// The pronunciation is appended in parentheses only when the trimmed translation is under
		// 35 characters and a pronunciation exists, e.g. a 20-character translation with
		// pronunciation p shows "translation (p)"; at 35 or more the translation shows alone.
		if(entry.getTranslation().trim().length() < 35) {
			txtBack.setText( entry.getTranslation().trim() + (entry.getPronunciation() != null? " (" +entry.getPronunciation() + ")" : "") );
		} else 
			txtBack.setText( entry.getTranslation().trim() );

		// The front flag is fixed; only the back flag depends on lang.
		imgFront.setImageResource(R.drawable.flags_gb);
		imgBack.setImageResource(Helpers.getFlagResId(lang));
        
        return entryView;
    }
}
