/*
 * Supplies a spinner with rows that pair a flag image with a country name, both taken by position
 * from two parallel lists. The row count comes from the image list, so the name list must be at
 * least as long. getView inflates a fresh row for every call and loads the image with Glide.
 */
package tun.proxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import tun.proxy.R;

public class CustomAdapterSpinner extends BaseAdapter {
    Context context;
    List<Integer> images = new ArrayList<>();
    List<String> countries = new ArrayList<>();
    LayoutInflater inflater;
    /**
     * Keeps the caller's list references rather than copying them, so later changes to those lists
     * show up in the rows.
     */
    public CustomAdapterSpinner(Context applicationContext, List<Integer> flags, List<String> countryNames) {
        this.context = applicationContext;
        this.images = flags;
        this.countries = countryNames;
        inflater = LayoutInflater.from(applicationContext);
    }
    @Override
    public int getCount() {
        // Only the image list sets the count, so a shorter name list makes getView throw an
        // IndexOutOfBoundsException at the missing index.
        return images.size();
    }
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Always inflates a new row and ignores the recycled view, so nothing from an earlier
        // position carries over.
        view = inflater.inflate(R.layout.spinner_custom_layout, null);
        ImageView icon = view.findViewById(R.id.imageView_spinner_item);
        TextView country = view.findViewById(R.id.textView_spinner_item);
        // Glide loads the drawable resource id asynchronously and fits it centred into the icon.
        Glide.with(context)
                .load(images.get(i))
                .apply(RequestOptions.fitCenterTransform())
                .into(icon);
        country.setText(countries.get(i));
        return view;
    }
}
