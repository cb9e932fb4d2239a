/*
 * Positions a floating separator label and the list's title view for a sticky-header list. bind
 * records the header height and the collapsed position derived from the static baseY.
 * setScrollOffset then moves both views from those stored values as the list scrolls, so bind must
 * run first. reset and resetAndCopyTitle park the separator off screen at -300 and put the title
 * back at 0.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltetix.contour.R;

public class ListTitleController {

    private Context context;

    private TextView separatorView;
    private TextView titleView;

    private ViewHost host;

    /**
     * Shared by all instances and read by bind; it must be set before bind is called.
     */
    public static float baseY;

    float headerHeight = 0;
    float scrollOffset = 0;
    float topY;
    float collapsedY;


    boolean expanded = false;

    boolean visible;

    /**
     * The separator is inflated without a parent and parked at y = -300, above the visible area,
     * until bind places it.
     */
    public ListTitleController(Context activity, ViewHost viewHost) {
        this.context = activity;
        this.host = viewHost;
        this.visible = true;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        separatorView = (TextView) inflater.inflate(R.layout.list_item_separator, null);
        separatorView.setY(-300);
        host.removeItemView(separatorView);
        ViewGroup.LayoutParams lp = separatorView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleView = (TextView) host.getChildView(R.id.listTitle);

    }

    /**
     * expanded is set from stickyFlag, so inside the non-sticky branch it is always false. The
     * separator goes to collapsedY and the title to -headerHeight. Example: baseY 200 and header
     * height 60 give collapsedY 140 and title y -60.
     */
    public void bind(View headerView, int position, boolean stickyFlag, String text) {

        headerHeight = headerView.getHeight();
        expanded = stickyFlag;

        TextView textView = (TextView) headerView.findViewById(R.id.listTitle);
        String prevText = (String) textView.getText();
        topY = baseY;

        collapsedY = topY - headerHeight;
        if (!stickyFlag) {
            separatorView.setText(prevText);
            float separatorY = expanded ? topY : collapsedY;
            separatorView.setY(separatorY);
            titleView.setY(expanded ? 0 : -headerHeight);
            titleView.setText(text);

        }
        else {
            separatorView.setText(text);
        }


    }

    public void reset() {
        separatorView.setY(-300);
        titleView.setY(0);
    }

    /**
     * Null or empty text is ignored, so the current title is kept.
     */
    public void setTitle(String text) {
        if (text != null && text.length() > 0) {
            titleView.setText(text);
        }
    }
    /**
     * Copies the separator's text into the title only when the flag is true.
     */
    public void resetAndCopyTitle(boolean STICKY_HEADERS_ENABLED) {
        separatorView.setY(-300);
        titleView.setY(0);
        if (STICKY_HEADERS_ENABLED) {
        titleView.setText(separatorView.getText());
        }

    }

    /**
     * Both views move together by the offset. Example with collapsedY 140 and header 60: offset 20
     * puts the separator at 160 and the title at -40.
     */
    public void setScrollOffset(float offset) {
        String text = (String) titleView.getText();
        this.scrollOffset = offset;
        float separatorY = collapsedY + offset;
        separatorView.setY(separatorY);
            float titleY = this.scrollOffset - headerHeight;
            titleView.setY(titleY);
    }
}
