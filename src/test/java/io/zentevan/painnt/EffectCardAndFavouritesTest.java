/*
 * Opens the main grid, taps an item's card button and acts on the entries of the card dialog,
 * checking which screen, dialog, toast or grid each entry leads to. The card tests cover using,
 * describing, sharing, related effects and browsing a category, plus a locked effect and a shared
 * style's author. The favourite tests cover two adds in quick succession, a failing folder copy,
 * and listing offline, backing up, clearing, restoring and removing. Grid titles, badges and
 * drawer navigation come from MainScreen's helpers.
 */
package io.zentevan.painnt;

import static io.zentevan.painnt.MainScreen.badge;
import static io.zentevan.painnt.MainScreen.gridTitles;
import static io.zentevan.painnt.MainScreen.openFromDrawer;
import static io.zentevan.painnt.MainScreen.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoritesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6 and 7: the effect card of an item and the favourites it keeps. */
public class EffectCardAndFavouritesTest extends AppTestBase {

    /** Taps the card button of the grid's item titled title; returns the card's list. */
    private static ListView openCard(Main main, String title) {
        // setSelection scrolls the item into view so the grid has a child for it. Children exist
        // only for visible items, so the adapter position is turned into a child index: position
        // 14 with first visible 12 gives child 2.
        GridView grid = main.findViewById(R.id.gridview_fml);
        int position = gridTitles(main).indexOf(title);
        assertTrue(title, position >= 0);
        grid.setSelection(position);
        idle(200);
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        item.findViewById(R.id.button_card).performClick();
        idle(200);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        return card.findViewById(R.id.card_list);
    }

    private static List<String> entries(ListView card) {
        List<String> names = new ArrayList<>();
        // Entries are read from the adapter rather than from the drawn rows, so entries off screen
        // still count.
        for (int i = 0; i < card.getAdapter().getCount(); i++) {
            names.add(card.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** Taps the card's entry whose text starts with name. */
    private static void tap(Main main, ListView card, String name) {
        // Cleared first, so nextStarted afterwards returns only what this tap started, or null if
        // it started nothing.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < card.getAdapter().getCount(); i++) {
            // startsWith matches entries with text after the label, such as the browse entry
            // followed by the category name, or the "by " entry followed by the author.
            if (card.getAdapter().getItem(i).toString().startsWith(name)) {
                card.performItemClick(null, i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no card entry " + name + " in " + entries(card));
    }

    @Test
    public void job07_cardUsesDescribesSharesRelatesAndBrowsesTheEffect() {
        Main main = openMain();
        openFromDrawer(main, "New");
        ListView card = openCard(main, "Oil Classic");
        // The card of this effect must list exactly these six entries, in this order.
        assertEquals(Arrays.asList(main.getString(R.string.use_effect), main.getString(R.string.description),
                main.getString(R.string.share_this_effect), main.getString(R.string.related_effects),
                main.getString(R.string.add_favorite), main.getString(R.string.browse_category) + " Classic"), entries(card));

        tap(main, card, main.getString(R.string.use_effect));
        Intent preview = nextStarted(main);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Using the effect starts PreviewActivity and sets the chosen item id on OptionsBox to
        // 101.
        assertEquals("101", OptionsBox.getInstance(main).itemId);

        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.description));
        Intent info = nextStarted(main);
        assertEquals(StyleInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("101", info.getStringExtra("effid"));
        assertEquals("Oil Classic", info.getStringExtra("effname"));

        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.share_this_effect));
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the effect's link with its id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.zentevan.painnt://effid=101"));

        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.related_effects));
        Dialog related = ShadowDialog.getLatestDialog();
        assertTrue(related instanceof RelatedDialog && related.isShowing());
        // The related dialog loads its effects, so the wait ends once one of them is drawn.
        assertTrue(waitFor(() -> texts(related.getWindow().getDecorView()).contains("Portrait Glow"), 5000));
        assertTrue(texts(related.getWindow().getDecorView()).containsAll(Arrays.asList("Old Master", "Autumn Leaves")));
        // A free related effect opens like one of the grid.
        GridView relatedGrid = related.findViewById(R.id.related_gridview);
        // Only the child showing Wood Grain is clicked. Its id, 110, then becomes the chosen item
        // and PreviewActivity starts.
        for (int i = 0; i < relatedGrid.getChildCount(); i++) {
            if (texts(relatedGrid.getChildAt(i)).contains("Wood Grain")) {
                relatedGrid.performItemClick(relatedGrid.getChildAt(i), i, i);
            }
        }
        assertTrue(waitFor(() -> "110".equals(OptionsBox.getInstance(main).itemId), 5000));
        assertEquals(PreviewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        related.dismiss();

        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.browse_category));
        // Browsing the category leaves only its two effects in the grid.
        assertEquals(Arrays.asList("Oil Classic", "Old Master"), gridTitles(main));
    }

    @Test
    public void job07_lockedEffectOffersTheSubscriptionAndSharedStyleOpensItsAuthor() {
        Main main = openMain();
        openFromDrawer(main, "Classic");
        tap(main, openCard(main, "Old Master"), main.getString(R.string.use_effect));
        // The locked effect starts no screen; instead, a dialog naming it appears.
        assertEquals(null, nextStarted(main));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Old Master"));
        ShadowDialog.getLatestDialog().dismiss();

        openFromDrawer(main, "Shared styles");
        List<String> styles = gridTitles(main);
        assertTrue(styles.toString(), styles.size() > 0);
        ListView card = openCard(main, styles.get(0));
        String by = main.getString(R.string.by) + " ";
        String author = null;
        // The loop keeps the last entry that begins with "by ", cut to the author's name. That
        // name must match the profile's name extra.
        for (String entry : entries(card)) {
            author = entry.startsWith(by) ? entry.substring(by.length()) : author;
        }
        assertNotNull(entries(card).toString(), author);
        tap(main, card, by);
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivityPainnt.class.getName(), profile.getComponent().getClassName());
        assertEquals(author, profile.getStringExtra("name"));
    }

    @Test
    public void job06_twoFavouritesAddedBackToBackAreBothKept() {
        Main main = openMain();
        // The two adds come one after the other, without waiting between them.
        FavoritesManager.addFavorite("101", main, AppConfig.favoriteSource, null);
        FavoritesManager.addFavorite("102", main, AppConfig.favoriteSource, null);
        assertTrue(waitFor(() -> FavoritesManager.getFavsCount(main) == 2, 5000));
        // The extra idle after both are counted lets any late write land, so a lost favourite
        // would still show in both counts.
        idle(500);
        assertEquals(2, FavoritesManager.countFavorites(main));
        assertEquals(2, FavoritesManager.getFavsCount(main));
    }

    @Test
    public void job06_aFavouriteFolderCopyThatMissesAFileReportsFailure() {
        // The effect folder that Main copies into the favourites when one is added.
        File effect = new File(app.getCacheDir(), "effect101");
        // The source folder holds only an empty model folder, and the copy must return false.
        new File(effect, "model").mkdirs();
        assertFalse(FileSaveUtils.copyFolder(effect, new File(app.getFilesDir(), "favs101")));
    }

    @Test
    public void job06_favouriteFromTheCardIsListedOfflineBackedUpClearedAndRestored() {
        Main main = openMain();
        openFromDrawer(main, "Classic");
        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.add_favorite));
        assertTrue(waitFor(() -> main.getString(R.string.added).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("1", badge(main, "Favorites"));
        assertTrue(entries(openCard(main, "Oil Classic")).contains(main.getString(R.string.remove_favorite)));
        ShadowDialog.getLatestDialog().dismiss();

        // Offline, the favourites list still shows the effect.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is saved and restored, so the later steps run online again.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openFromDrawer(main, "Favorites");
        assertEquals(Arrays.asList("Oil Classic"), gridTitles(main));
        shadowOf(cm).setActiveNetworkInfo(online);

        // Back up, clear, restore (the FAB of the favourites list).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The backup needs mounted storage and the write permission. button1 is the dialog's
        // positive button, and the toast must start with the count, 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.fab_save).performClick();
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("1 "), 3000));
        main.findViewById(R.id.fab_clear).performClick();
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(300);
        // After clearing, the empty view shows and the badge is blank. Restoring brings the badge
        // back to 1 and the grid back to the one effect.
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_empty).getVisibility());
        assertEquals("", badge(main, "Favorites"));
        main.findViewById(R.id.fab_restore).performClick();
        assertTrue(waitFor(() -> "1".equals(badge(main, "Favorites")), 5000));
        assertEquals(Arrays.asList("Oil Classic"), gridTitles(main));

        // Removed from the card, the list is empty again.
        tap(main, openCard(main, "Oil Classic"), main.getString(R.string.remove_favorite));
        // Removing the favourite from the card shows the removed toast and empties the list again.
        assertEquals(main.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_empty).getVisibility());
        assertEquals("", badge(main, "Favorites"));
    }
}
