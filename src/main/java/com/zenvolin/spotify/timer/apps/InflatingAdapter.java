/*
 * Base adapter that splits view creation from data binding. Subclasses supply newView for
 * inflating and bindView for filling in a view. getView and getDropDownView create a view only
 * when no recycled one is passed in, reject a null result from newView, then always bind. The
 * LayoutInflater is made once from the constructor's context and passed to every newView call.
 */
package com.zenvolin.spotify.timer.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class InflatingAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    public InflatingAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private View callNewView(LayoutInflater inflater, int position, ViewGroup container) {
        return newView(inflater, position, container);
    }

    private void callBindView(int position, View view) {
        bindView(position, view);
    }

    public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

    public abstract void bindView(int position, View view);

    /**
     * Final, so drop-down rows always follow the inflate-then-bind path through the private
     * helpers.
     */
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        // A recycled view is reused as it is. The list hands back only a view of the same item
        // type, so bindView can assume the layout newView made for that type.
        if (view == null) {
            view = callNewView(inflater, position, container);
            if (view == null) {
                throw new IllegalStateException("newView result must not be null.");
            }
        }

        callBindView(position, view);
        return view;
    }

    /**
     * Same create-then-bind flow as getDropDownView, but it calls the abstract methods directly
     * and may be overridden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        if (view == null) {
            view = newView(inflater, position, container);
            if (view == null) {
                throw new IllegalStateException("customView result must not be null.");
            }
        }

        bindView(position, view);
        return view;
    }
}
