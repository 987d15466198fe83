package mobi.quarador.music.standard.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import quarador.android.a105dollyparton.R;

/**
 * Backs the share targets list. Every call reads menu.targets, so that list must be set before the
 * adapter is attached.
 */
public final class ShareAdapter extends BaseAdapter {
    final ShareMenu menu;
    private Context context;

    /*
     * Constructs an instance of ShareAdapter.
     *
     * @param sm       the ShareMenu holding the share targets.
     * @param c        the Context used to inflate the row layout.
     */
    public ShareAdapter(ShareMenu sm, Context c) {
        super();
        menu = sm; context = c;
    }

    /*
     * Returns the number of share targets.
     */
    public final int getCount() {
        return menu.targets.size();
    }

    /*
     * Returns the ShareTarget at the given position.
     *
     * @param position      position of the ShareTarget in the targets.
     */
    public final Object getItem(int position) {
        return menu.targets.get(position);
    }

    /**
     * The row id is just the position.
     */
    public final long getItemId(int position) {
        return position;
    }

    /*
     * Inflates and populates the "rowlayout" XML Layout with the icon and label of a share target.
     *
     * @param position      position of the ShareTarget in the targets.
     * @param convertView   a previously inflated row to reuse, or null.
     * @param parent        adapter view
     *
     * @return View         the row view for this ShareTarget.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        /* check if we have a convertView to reuse*/
        if (convertView == null) {
            /* views are inflated from layouts programmatically */
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlayout, parent, false);

            // The holder is stored as the row's tag, so a reused convertView skips the
            // findViewById lookups.
            viewHolder = new ViewHolder(this);
            viewHolder.label = convertView.findViewById(R.id.label);
            viewHolder.icon = convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewGroup.LayoutParams lp = viewHolder.icon.getLayoutParams();
        // Icons are square at one seventh of the screen width, for example 1080 / 7 = 154 px. A
        // screenWidth of 0 leaves them zero-sized.
        lp.width =  menu.screenWidth/7;
        lp.height = menu.screenWidth/7;
        viewHolder.icon.setLayoutParams(lp);
        viewHolder.icon.setBackgroundDrawable(menu.targets.get(position).icon);
        viewHolder.label.setText(menu.targets.get(position).label);
        // setTextSize(float) uses scaled pixels, so this is 12 sp.
        viewHolder.label.setTextSize(12);
        return convertView;
    }
}
