/*
 * Builds the rows of a sliding menu from parallel lists of titles and icon resource ids; the row
 * count comes from titles alone. A row whose title equals R.string.comm_mypatternstxt shows
 * patternCount as a badge, hidden when the count is zero. A row equal to
 * R.string.comm_connectedappshdr shows the error icon when connected is true. Every other row
 * hides both extras.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    /**
     * Static, so it is shared by all instances and overwritten by each constructor.
     */
    private static LayoutInflater inflater = null;
    List<String> titles;
    private List<Integer> icons;
    Context context;
    int patternCount;
    boolean connected;
    /**
     * If icons is non-null, it must have at least as many entries as titles, because getView
     * indexes it by row position.
     */
    public MenuListAdapter(final MainActivity context, final List<String> titles, List<Integer> icons, int patternCount, boolean connected) {
        this.titles = titles;
        this.icons = icons;
        this.context = context;
        this.patternCount = patternCount;
        this.connected = connected;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only rows built after this call show the new count.
     */
    public void setPatternCount(int count) {
        this.patternCount = count;
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    /**
     * Returns the position itself as the item, not the title.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a fresh row on each call and sets it up from the title at position i.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View rowView;
        rowView = inflater.inflate(R.layout.sliding_menu_list_item, null);

        holder.title = (TextView) rowView.findViewById(R.id.lblListHeaderSlideView);
        holder.title.setText(titles.get(i));

        holder.icon = (ImageView) rowView.findViewById(R.id.menuIcon);
        if (icons != null) {
            holder.icon.setImageResource(icons.get(i));
        }
        holder.patternCountView = (OnyxTextView) rowView.findViewById(R.id.lb_patternCntSlideView);
        holder.errorIcon= (ImageView) rowView.findViewById(R.id.lb_errorConnectedApps);

        String patternText = context.getResources().getString(R.string.comm_mypatternstxt);
        String connectedApps = context.getResources().getString(R.string.comm_connectedappshdr);
        // Matching is by exact text, so a title that differs from the resource string falls to the
        // last branch. The error icon's visibility is left as inflated on this row.
        if (titles.get(i).equals(patternText)) {
            holder.patternCountView.setText(patternCount+"");
            int patternCnt = patternCount;
            if (patternCnt == 0) {
                holder.patternCountView.setVisibility(View.GONE);
            }
        }
        else if(titles.get(i).equals(connectedApps) && connected ) {
            holder.errorIcon.setVisibility(View.VISIBLE);
            holder.patternCountView.setVisibility(View.GONE);

        }
        else {
            holder.patternCountView.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);

        }

        return rowView;

    }

    public class ViewHolder {

        TextView title;
        ImageView icon;
        TextView patternCountView;
        ImageView errorIcon;



    }

}
