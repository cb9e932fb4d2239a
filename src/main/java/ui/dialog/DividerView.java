package ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.AppUtils;

public class DividerView extends View
{
    RelativeLayout.LayoutParams layoutParams;

    public DividerView(Context context, int id, int type)
    {
        super(context);
        setId(id);
        setBackgroundColor(Color.parseColor("#A9A9A9"));
        if (type == 0)
        {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPxInt(1));
        } else if (type == 1)
        {
            layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPxInt(1), AppUtils.dpToPxInt(80));
        } else
        {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPxInt(0));
            // Color.alpha(0) evaluates to 0, which is a fully transparent colour.
            setBackgroundColor(Color.alpha(0));
        }
        this.setLayoutParams(layoutParams);
    }

    public void anchorAbove(int id)
    {
        layoutParams.addRule(RelativeLayout.ABOVE, id);
        this.setLayoutParams(layoutParams);
    }

    public void anchorBelow(int id)
    {
        layoutParams.addRule(RelativeLayout.BELOW, id);
        this.setLayoutParams(layoutParams);
    }

    public void anchorRightOf(int id)
    {
        layoutParams.addRule(RelativeLayout.RIGHT_OF, id);
        this.setLayoutParams(layoutParams);
    }
}
