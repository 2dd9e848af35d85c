/*
 * Adapts a list of dictionary entries to an expandable list in which each group has one child, and
 * both rows show the same entry. The entry's direction decides which side is the heading and which
 * is revealed on expanding. A null list gives no groups, and views handed back by the list are
 * reused.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obroren.ObroRen.Warsaw.R;

import java.util.List;

/**
 * One group per dictionary entry with its single child: the phrase is the group, the other side
 * the child. DIR_NORMAL shows the English header first, DIR_REVERSED the translation.
 */
public class DictionaryAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<DictionaryEntry> entries;

	public DictionaryAdapter(Context context, List<DictionaryEntry> entries)
	{
		this.context = context;
		this.entries = entries;
	}

	/**
	 * Appends the pronunciation in parentheses when there is one, so translation "A" with
	 * pronunciation "B" gives "A (B)". Without a pronunciation the translation stands alone.
	 */
	private static String translationText(DictionaryEntry entry)
	{
		return entry.getTranslation() + (entry.getPronunciation() != null ? " (" + entry.getPronunciation() + ")" : "");
	}

	@Override
	public int getGroupCount()
	{
		return entries == null ? 0 : entries.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Every entry has exactly one child, whatever its content.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return entries.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// The child is the group's own entry, so childPosition is ignored.
		return entries.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions and hasStableIds reports false, so an id does not follow an
		// entry when the list changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// A recycled view is cast straight to TextView, so the group layout's root must be a
		// TextView.
		TextView v = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.dictionary_group_item, parent, false));
		DictionaryEntry entry = entries.get(groupPosition);
		v.setText(entry.getTranslationDirection() == DictionaryEntry.DIR_NORMAL ? entry.getHeader() : translationText(entry));
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		TextView v = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.dictionary_child_item, parent, false));
		DictionaryEntry entry = entries.get(groupPosition);
		// This is the opposite choice to the group view, so the two rows together show both the
		// header and the translation.
		v.setText(entry.getTranslationDirection() == DictionaryEntry.DIR_NORMAL ? translationText(entry) : entry.getHeader());
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}
}
