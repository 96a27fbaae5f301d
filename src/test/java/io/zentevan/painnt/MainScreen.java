package io.zentevan.painnt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.adapters.LazyGridAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the job tests do on Main as its user: the drawer, the effect grid, the menu, the dialogs. */
final class MainScreen {

    private MainScreen() {
    }

    static Main openMain() {
        return AppTestBase.launch(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class));
    }

    /** The drawer's position of the entry named name. */
    static int drawerPosition(Main main, String name) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            if (name.equals(((DrawerItem) drawer.getExpandableListAdapter().getGroup(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no drawer entry " + name);
    }

    /** The count badge of a drawer entry as the drawer shows it, "" when hidden. */
    static String badge(Main main, String name) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        View row = drawer.getExpandableListAdapter().getGroupView(drawerPosition(main, name), false, null, drawer);
        TextView badge = row.findViewById(R.id.drawer_icon_news);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Taps the drawer entry named name. */
    static void openFromDrawer(Main main, String name) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        long packed = ExpandableListView.getPackedPositionForGroup(drawerPosition(main, name));
        drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
        AppTestBase.idle(500);
    }

    /** The titles the effect grid on screen holds, once its loading has settled. */
    static List<String> gridTitles(Main main) {
        GridView grid = main.findViewById(R.id.gridview_fml);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        AppTestBase.waitFor(() -> grid.getAdapter() != null && !swipe.isRefreshing(), 8000);
        AppTestBase.idle(300);
        List<String> titles = new ArrayList<>();
        LazyGridAdapter adapter = (LazyGridAdapter) grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(adapter.getEffect(i).title);
        }
        return titles;
    }

    /** The options menu of the action bar. */
    static Menu menu(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ActionMenuView) {
                return ((ActionMenuView) v).getMenu();
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no action bar menu");
    }

    /** The showing dialog whose texts hold text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && String.join("\n", AppTestBase.texts(d.getWindow().getDecorView())).contains(text)) {
                return d;
            }
        }
        return null;
    }
}
