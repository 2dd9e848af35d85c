/*
 * Builds the coloured tiles of a category list. Each getView call recycles or inflates a flip
 * tile, paints its face with a palette colour picked by position, shows the category's icon if it
 * has one and sets the caption. Icons are decoded once per resource id into a static cache shared
 * by all instances. One AnimRot3D touch listener, built from the constructor's action callback,
 * serves every tile, and each tile carries its position in a view tag.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obroren.ObroRen.Warsaw.dictionary.DictionaryCategory;

import java.util.HashMap;
import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

public class FlipDictionaryCategoryAdapter extends ArrayAdapter<DictionaryCategory> {
	/**
	 * Thirteen opaque tile colours, cycled through by position.
	 */
	private static int[] WindowsColors = 
		{
		Color.argb(255, 27, 161, 226), 
		Color.argb(255, 160, 80, 0),
		Color.argb(255, 51, 153, 51),
		Color.argb(255, 230, 113, 184),
		Color.argb(255, 162, 0, 255),
		Color.argb(255, 229, 20, 0),
		Color.argb(255, 75, 75, 75),
		Color.argb(255, 0, 171, 169),
		Color.argb(255, 162, 193, 57),
		Color.argb(255, 216, 0, 115),
		Color.argb(255, 240, 150, 9),
		Color.argb(255, 16, 128, 221),
		Color.argb(255, 255, 102, 0),
		};
	/**
	 * Wraps a non-negative index onto the palette, e.g. 14 % 13 = 1 gives the second colour; a
	 * negative index yields a negative remainder and the array access fails.
	 */
	public static int getColor(int index)
	{
		return WindowsColors[index % WindowsColors.length];
	}
	private Context context;

	private List<DictionaryCategory> categories     = null;
	/**
	 * Static, so each new adapter overwrites it with 40 dp converted to pixels for its own
	 * context; it is used as both the icon width and height.
	 */
	private static float imgSize = 0.0f;
	private AnimRot3D rot3d =  null;	
	
	/**
	 * Static, so it is shared by all adapter instances and lives as long as the class; nothing
	 * here removes entries.
	 */
	private static HashMap<Integer, Bitmap> resIdToIcon = new HashMap<Integer, Bitmap>();
	
	public FlipDictionaryCategoryAdapter(Context context, int textViewResourceId,
			List<DictionaryCategory> objects, OnTouchActionInterface actionListener) {
		super(context, textViewResourceId, objects);
		this.context = context;
        this.categories = objects;
        imgSize = Helpers.convertDpToPixel(40.0f, context);
        // This single listener instance is attached to every tile the adapter returns.
        this.rot3d = new AnimRot3D(actionListener);
        
	}

	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		View tileView = convertView;
 
        // A recycled view still holds whatever the previous item set, so every property below is
        // set again on each call.
        if (tileView == null) {
        	LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	tileView = vi.inflate(R.layout.flip_tile_item, null);
        }
 
        DictionaryCategory category = categories.get(position);
        
        ImageView      imgFront = (ImageView)      tileView.findViewById(R.id.flipFrontImage);
        FlowTextView   txtFront = (FlowTextView)   tileView.findViewById(R.id.flipFrontTopText);
        View           tileFace = tileView.findViewById(R.id.animFlipTileFace);
        
        // The tile background is cast to GradientDrawable, so the layout must give it a shape
        // drawable; mutate() gives each tile its own copy, so the colours are not shared.
        GradientDrawable gradTile = (GradientDrawable) tileFace.getBackground().mutate();
        gradTile.setColor(WindowsColors[position % WindowsColors.length]);
        
        // The icon is forced to imgSize square. The else branch clears and hides the image so a
        // recycled tile does not keep the previous category's icon.
        if(category.getIcon() != null) {
        	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgFront.getLayoutParams();
        	p.height = (int) imgSize;
        	p.width = (int) imgSize;
        	imgFront.setLayoutParams(p);
	        imgFront.setVisibility(View.VISIBLE);
	        imgFront.setImageBitmap(loadIcon(category.getIcon()));
        }else {
        	imgFront.setImageBitmap(null);
        	imgFront.setVisibility(View.GONE);
        }
        
        TextPaint   textPaint = new TextPaint();
        textPaint.setColor (Color.WHITE);
        textPaint.setFakeBoldText(true);
        txtFront.setTextPaint(textPaint);
        // The font size comes from an integer resource in dp, converted to pixels.
        txtFront.setTextSize(Helpers.convertDpToPixel( context.getResources().getInteger(R.integer.categoryFlipFontSize), context ));

		txtFront.setText( category.getCategory() );
        
        // The position is kept on the view itself because rot3d is one object for all tiles and
        // receives only the touched view.
        tileView.setTag(R.id.id_position_tag, position);
        
        
        tileView.setOnTouchListener(rot3d);        
        
        return tileView;
    }
	
	// decoded icons are cached per resource id
	private Bitmap loadIcon(int resID) {
		// Checks the cache first and decodes only on a miss; whatever decodeResource returns is
		// stored, null included.
		Bitmap res = null;
		if(resIdToIcon.containsKey(resID))
			res = resIdToIcon.get(resID);
		else {
			res = BitmapFactory.decodeResource(getContext().getResources(), resID);
			resIdToIcon.put(resID, res);
		}
		return res;
	}
}
