package com.galvirix.tizi;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple subclass of the {@link Preference} class which always keeps the
 * widget frame of the preference visible.
 *
 */
public class LayoutedPreference extends Preference
{
	public LayoutedPreference(Context context)
	{
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		// Preference hides the widget frame when no widget layout is set. Forcing it visible
		// reserves that space in every row.
		View widgetContainer = view.findViewById(android.R.id.widget_frame);
		if (widgetContainer.getVisibility() != View.VISIBLE)
		{
			widgetContainer.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
