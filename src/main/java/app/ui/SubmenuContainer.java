/*
 * Frame layout that, on construction, inflates the submenu_container layout into itself through
 * the context's layout inflater service, so that layout's views become its children.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.soltetix.contour.R;

public class SubmenuContainer extends FrameLayout
{
  private LayoutInflater inflater;

  public SubmenuContainer(Context context)
  {
    super(context);

    this.inflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    this.inflater.inflate(R.layout.submenu_container, this);
  }
}
