/*
 * Shows the launcher's search results in a list, one row per app or contact, with an icon and a
 * name whose matched part is highlighted. addAll drops repeated apps and contacts before handing
 * items to the ArrayAdapter base. getView then draws each row, loading app icons from the
 * PackageManager and contact photos through Picasso. setSearchQuery stores the query that getView
 * reads on its next pass, so it should be set before the list redraws.
 */
package welletro.simplesln.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import welletro.simplesln.model.ContactInfo;
import welletro.simplesln.model.ContentItem;
import welletro.simplesln.com.welletro2.R;
import welletro.simplesln.prefs.T9Matcher;

/**
 * Each row is made of an icon and a name, found through a ViewHolder kept in the row view's tag.
 */
public class ResultListAdapter extends ArrayAdapter<ContentItem> {

    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * May be null or empty, in which case getView adds no highlight.
     */
    private String searchQuery;
    private final PackageManager packageManager;

    /**
     * resId is both the layout that getView inflates and the resource passed to the ArrayAdapter
     * base.
     */
    public ResultListAdapter(Context context, int resId) {
        super(context, resId);
        this.inflater = LayoutInflater.from(context);
        layoutResId = resId;
        packageManager = context.getPackageManager();
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    // Skips apps with an already added package name and contacts with an already added name.
    @Override
    public void addAll(Collection<? extends ContentItem> collection) {
        // A null or empty collection skips filtering and goes straight to the base class.
        if (collection != null && collection.size() > 0) {
            List<ContentItem> processedItems = new ArrayList<ContentItem>();
            // The maps are used as sets keyed by package name and contact name, and the stored 0
            // is never read. They are new on each call, so items are compared only within this
            // collection and not with items added earlier.
            HashMap<String, Integer> dupeCheckList = new HashMap<String, Integer>();
            HashMap<String, Integer> dupeContactList = new HashMap<String, Integer>();
            for (ContentItem item : collection) {
                // The first item with a given key is kept. Items that are neither an app with a
                // non-null app nor a contact are not added at all.
                if (item.type == ContentItem.ITEM_APP_TYPE && item.app != null) {
                    if (!dupeCheckList.containsKey(item.app.packageName)) {
                        processedItems.add(item);
                    }
                    dupeCheckList.put(item.app.packageName, 0);
                } else if (item.type == ContentItem.ITEM_CONTACT_TYPE) {
                    if (!dupeContactList.containsKey(item.contact.name)) {
                        processedItems.add(item);
                    }
                    dupeContactList.put(item.contact.name, 0);
                }
            }
            // Order is kept: for apps a, b, a the list becomes a, b.
            super.addAll(processedItems);
        } else super.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already has its holder in its tag, so only a new row needs inflating and
        // looking up.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.app_icon);
            holder.name = convertView.findViewById(R.id.app_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContentItem entry = this.getItem(position);

        String displayName = "";
        if (entry.type == ContentItem.ITEM_APP_TYPE) {
            // A settings entry shows the name derived from its action, and any other app shows its
            // package label.
            displayName = TextUtils.isEmpty(entry.app.getDisplayName()) ? entry.app.label : entry.app.getDisplayName();
            // A photo still loading for the contact this row showed before must not replace the icon.
            Picasso.with(getContext()).cancelRequest(holder.icon);
            try {
                // If the package is not found, the stack trace is logged and the default icon is
                // shown.
                ApplicationInfo info = packageManager.getApplicationInfo(entry.app.packageName, 0);
                Drawable icon = info.loadIcon(packageManager);
                holder.icon.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The generic activity icon stands in for a package that is no longer installed.
                holder.icon.setImageDrawable(packageManager.getDefaultActivityIcon());
            }
        } else if (entry.type == ContentItem.ITEM_CONTACT_TYPE) {
            ContactInfo info = entry.contact;
            displayName = info.name;
            int defaultImageResId = R.mipmap.ic_profile_default;
            // Builds the contact's photo URI, for example contacts/15/photo for contact id 15.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, info.id);
            Uri uri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            // Picasso shows the default profile image until the photo loads, and it binds the
            // request to this ImageView, so a later load or cancel on the same view replaces it.
            Picasso.with(getContext())
                    .load(uri)
                    .placeholder(defaultImageResId).into(holder.icon);
        }

        // Highlights the part of the name matched by the current query.
        SpannableStringBuilder sb = new SpannableStringBuilder(displayName);
        if (!TextUtils.isEmpty(searchQuery)) {
            // A negative start means nothing to highlight. Otherwise the two values are the first
            // and last matched characters, both inclusive.
            int[] positions = T9Matcher.matchPositions(searchQuery, displayName);
            if (positions[0] >= 0 && (positions[1] >= positions[0])) {
                final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#85A3CE"));
                // The span end is exclusive, hence the +1. For example, positions {2, 4} colour
                // characters 2, 3 and 4.
                sb.setSpan(fcs, positions[0], positions[1] + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        holder.name.setText(sb);
        return convertView;
    }

    /**
     * Caches the two child views so that a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
