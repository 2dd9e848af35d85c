/*
 * Renders each category as a row with its icon and name, decoding each icon resource once and
 * keeping the bitmap in a static cache shared by every adapter instance.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroren.ObroRen.Warsaw.R;

import java.util.HashMap;
import java.util.List;

public class DictionaryCategoryAdapter extends ArrayAdapter<DictionaryCategory>
{
	private List<DictionaryCategory> categories = null;
	private static HashMap<Integer, Bitmap> resIdToIcon = new HashMap<Integer, Bitmap>();
	
	public DictionaryCategoryAdapter(Context context, int textViewResourceId, List<DictionaryCategory> categories)
	{
		super(context, textViewResourceId, categories);
		this.categories = categories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		// A recycled row is reused when offered; only a fresh row is inflated.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.dictionary_category_item, null);
		}

		DictionaryCategory category = categories.get(position);

		ImageView categoryIcon = (ImageView)v.findViewById(R.id.category_icon);
		TextView categoryHeader = (TextView)v.findViewById(R.id.category_header);

		if(category.getIcon() != null)
		{
			categoryIcon.setVisibility(View.VISIBLE);
			categoryIcon.setImageBitmap(loadIcon(category.getIcon()));
		}
		else{
			// Clearing the bitmap matters for recycled rows, which may still show the previous
			// category's icon.
			categoryIcon.setImageBitmap(null);
			categoryIcon.setVisibility(View.GONE);
		}
		
		categoryHeader.setText(category.getCategory());

		return v;
	}
	
	private Bitmap loadIcon(int resourceId)
	{
		Bitmap b = null;
		// Nothing in this class removes entries, so each distinct icon is decoded once for the
		// life of the process.
		if(resIdToIcon.containsKey(resourceId))
		{
			b = resIdToIcon.get(resourceId);
		}
		else
		{
			b = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
			resIdToIcon.put(resourceId, b);
		}
		
		return b;
	}

}
