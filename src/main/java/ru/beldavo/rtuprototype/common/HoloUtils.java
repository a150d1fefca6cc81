package ru.beldavo.rtuprototype.common;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Helpers for the action bar (ActionBarSherlock) menus.
 */
public class HoloUtils {

    /**
     * Shows or hides the item with the given id; does nothing when the menu has no such item.
     */
    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }
}
