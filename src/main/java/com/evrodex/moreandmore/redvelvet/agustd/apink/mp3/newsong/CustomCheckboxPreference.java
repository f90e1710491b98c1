/*
 * Checkbox preference whose title can wrap onto several lines instead of being held to one.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            // Each bind turns off single-line mode so a long title wraps instead of being cut; the
            // null check covers layouts that have no view with the standard title ID.
            title.setSingleLine(false);
        }
    }
}
