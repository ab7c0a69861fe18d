/*
 * Adapter for the app-chooser list, which mixes String headers with ResolveInfo app rows. The
 * item's runtime type decides the view type, the layout, whether the row can be tapped and its id.
 * App icons load off the main thread through IconLoadTask. The task puts itself in the icon view's
 * tag, so a recycled view shows only the icon for the app it is bound to now. setItems must be
 * called before getCount reports any rows.
 */
package com.zenvolin.spotify.timer.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvolin.spotify.timer.R;

import java.util.List;

public class AppListAdapter extends InflatingAdapter {
    private List<Object> items;
    private final PackageManager packageManager;

    /**
     * Loads one app icon in the background. The ImageView's tag records which task owns that view.
     */
    private static class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
        private final ImageView imageView;
        private final ResolveInfo info;
        private final PackageManager packageManager;

        public IconLoadTask(ImageView imageView, ResolveInfo info, PackageManager packageManager) {
            this.imageView = imageView;
            this.info = info;
            this.packageManager = packageManager;

            // A task for a different package is cancelled and replaced. A task for the same
            // package is left running, and the new one cancels itself. Since AsyncTask skips
            // onPostExecute for a cancelled task, only the earlier task sets the icon.
            if (imageView.getTag() != null && imageView.getTag() instanceof IconLoadTask) {
                IconLoadTask task = (IconLoadTask) imageView.getTag();
                if (task.info.activityInfo.packageName.equals(info.activityInfo.packageName)) {
                    // The same app's icon is already loading into this view; let that task finish
                    cancel(true);
                    return;
                } else {
                    task.cancel(true);
                }
            }

            // Clears any icon left from the view's previous binding until the new one arrives.
            imageView.setImageDrawable(null);
            imageView.setTag(this);
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return info.loadIcon(packageManager);
        }

        @Override
        protected void onPostExecute(final Drawable icon) {
            super.onPostExecute(icon);

            // Stops a late result from overwriting a recycled view. For example, a view bound to
            // app A and then to app B holds B's task in its tag, so A's result fails this check
            // and is dropped.
            if (equals(imageView.getTag())) {
                try {
                    imageView.setImageDrawable(icon);
                } catch (Exception ex) {
                    // If setting the drawable directly throws, the same update is retried through
                    // the view's message queue.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(icon);
                        }
                    });
                }
            }
        }
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView label;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.image);
            label = (TextView) view.findViewById(R.id.text);

            view.setTag(this);
        }
    }

    public AppListAdapter(Context context) {
        super(context);
        packageManager = context.getPackageManager();
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        View view;

        // Type 0 is a ResolveInfo app row with icon and label. Type 1 is a String header inflated
        // as a TextView. bindView depends on these two layouts.
        switch (getItemViewType(position)) {
            case 0: {
                view = inflater.inflate(R.layout.item_list, container, false);
                ViewHolder vh = new ViewHolder(view);
                view.setTag(vh);
                break;
            }
            case 1: {
                view = inflater.inflate(R.layout.item_header, container, false);
                break;
            }
            default:
                throw new IllegalStateException("Unknown");
        }

        return view;
    }

    @Override
    public void bindView(int position, View view) {
        switch (getItemViewType(position)) {
            case 0: {
                ResolveInfo resolveInfo = (ResolveInfo) getItem(position);
                ViewHolder vh = (ViewHolder) view.getTag();
                // A new task starts on every bind, including when a recycled view is bound again.
                // The constructor check above decides whether it replaces the running load.
                new IconLoadTask(vh.icon, resolveInfo, packageManager).execute();
                vh.label.setText(resolveInfo.activityInfo.name);
                break;
            }
            case 1: {
                TextView textView = (TextView) view;
                textView.setText(getItem(position).toString());
                break;
            }
        }
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // App rows use the ResolveInfo's labelRes, and headers use the String's hash code.
        return (getItemViewType(position) == 0) ? ((ResolveInfo) getItem(position)).labelRes : getItem(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The runtime type of the item decides the row kind, so buildAppList's String entries
        // become headers.
        return (getItem(position) instanceof ResolveInfo) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // One type more than the base adapter, so a header view and an app view are recycled
        // separately.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be tapped. This matches the type-0 check in
        // AppChooserDialog.onItemClick.
        return getItemViewType(position) == 0;
    }
}
