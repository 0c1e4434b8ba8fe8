package com.fenrelin.relaxingpiano;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: binds a CustomCheckboxPreference whose title is long, under Robolectric,
 * and prints whether the title wraps.
 * Run: mvn -q test-compile exec:exec@start -Dstart.class=com.fenrelin.relaxingpiano.CheckboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class CheckboxExample {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(CheckboxExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void bind() {
        TextView title = bindLongTitle(RuntimeEnvironment.getApplication());
        System.out.println("Title: " + title.getText());
        System.out.println("Wraps over several lines: " + (title.getMaxLines() > 1));
    }

    /**
     * Binds a CustomCheckboxPreference with a long title to its layout and returns the title's
     * view.
     */
    static TextView bindLongTitle(Context context) {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep playing the relaxing piano tracks when the screen is turned off");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        preference.onBindViewHolder(holder);
        return (TextView) holder.findViewById(android.R.id.title);
    }
}
