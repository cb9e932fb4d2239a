/*
 * Builds a dialog's buttons into a given RelativeLayout from a map of button data keyed 1 to n,
 * and uses those keys as the buttons' view ids. Buttons are chained with RelativeLayout rules
 * through DividerView separators. Divider ids are offset by 99 (horizontal dividers between rows)
 * or 999 (vertical dividers between side-by-side buttons), so they do not clash with button ids.
 * Every key from 1 to the map size must be present.
 */
package ui.dialog;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class DialogButtonLayout
{
    Context context;
    String layoutType;
    int buttonCount = -1;
    HashMap<Integer, HashMap<String, Object>> buttons;
    ButtonActionListener listener;

    public DialogButtonLayout(Context context, String layoutType, HashMap<Integer, HashMap<String, Object>> buttons, ButtonActionListener listener)
    {
        this.context = context;
        this.buttons = buttons;
        buttonCount = buttons.size();
        this.listener = listener;
        this.layoutType = layoutType;
    }

    public RelativeLayout buildLayout(RelativeLayout layout)
    {
        // In the "AllHarizontalLastVertical" layout, buttons 1 and 2 share the first row and each
        // later button takes its own full-width row. For example, with 3 buttons: button 1 is on
        // the left, button 2 is right of divider 1001, divider 102 is below button 2, and button 3
        // is below divider 102.
        if (!layoutType.isEmpty() && layoutType.equals("AllHarizontalLastVertical"))
        {
            for (int index = 1; index <= buttonCount; index++)
            {
                DialogButton button = null;
                // A lone odd last button is also full width; for example, with one button, button
                // 1 gets number 0.
                if ((index == buttonCount && index % 2 != 0) || index > 2)
                {
                    button = new DialogButton(context, index, 0, buttons.get(index), listener);
                } else if (index == 1)
                {
                    button = new DialogButton(context, index, 1, buttons.get(index), listener);
                } else if (index == 2)
                {
                    button = new DialogButton(context, index, 2, buttons.get(index), listener);
                }
                // Each button after the first row sits full width below a horizontal divider.
                if (index > 2)
                {
                    DividerView div = new DividerView(context, index + 99, 0);
                    div.anchorBelow(index - 1);
                    layout.addView(div);
                    button.anchorBelow(index + 99);
                }
                if (index == 2)
                {
                    DividerView div = new DividerView(context, index + 999, 1);
                    div.anchorRightOf(index - 1);
                    layout.addView(div);
                    button.anchorRightOf(index + 999);
                }
                layout.addView(button);
            }
        }else
        {
            // Other layouts work as follows. With more than two buttons, each one is full width
            // and stacked below a horizontal divider. With exactly two, they sit side by side as
            // half-width buttons with vertical divider 1001 between them. A single button is full
            // width.
            for (int index = 1; index <= buttonCount; index++)
            {
                DialogButton button = null;
                if ((index == buttonCount && index % 2 != 0) || buttonCount > 2)
                {
                    button = new DialogButton(context, index, 0, buttons.get(index), listener);
                } else
                {
                    button = new DialogButton(context, index, 3, buttons.get(index), listener);
                }
                if (index % 2 == 0 && buttonCount <= 2)
                {
                    DividerView div = new DividerView(context, index + 999, 1);
                    div.anchorRightOf(index - 1);
                    button.anchorRightOf(index + 999);
                    if (index > 2)
                        button.anchorBelow(index + 99 - 1);
                    if (index == buttonCount)
                    {
                        // Type 2 is a zero-height, transparent spacer (id 101 for two buttons)
                        // placed below the pair, which gives the vertical divider a view to sit
                        // above.
                        DividerView div1 = new DividerView(context, index + 99, 2);
                        div1.anchorBelow(index - 1);
                        div1.anchorBelow(index);
                        div.anchorAbove(index + 99);
                        layout.addView(div1);
                    } else
                    {
                        div.anchorAbove(index + 99 + 1);
                    }
                    layout.addView(div);
                } else if (index > 1)
                {
                    DividerView div = new DividerView(context, index + 99, 0);
                    div.anchorBelow(index - 1);
                    layout.addView(div);
                    button.anchorBelow(index + 99);
                }
                layout.addView(button);
            }
        }
        return layout;
    }
}
