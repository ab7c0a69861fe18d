/*
 * Builds MainActivity through its full lifecycle, then prints the app name and every text on the
 * screen, walking the content view depth first. It asserts nothing, so it passes whenever the
 * screen can be built.
 */
package com.zenvolin.spotify.timer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, through MainActivity's lifecycle under Robolectric, and prints
 * the texts that its screen shows. Run it alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getString(R.string.app_name));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty view prints its hint in brackets, so the empty minutes field shows as its
            // hint.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]";
            // CompoundButton extends TextView, so the boxes take this branch and gain a [x] or [ ]
            // mark before their label.
            String box = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + box + text);
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so the lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
