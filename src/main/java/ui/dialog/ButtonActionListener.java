/*
 * Callback that receives the data map of a clicked dialog button.
 */
package ui.dialog;

import java.util.HashMap;

public interface ButtonActionListener
{
    public void onButtonAction(HashMap<String,Object> data);
}
