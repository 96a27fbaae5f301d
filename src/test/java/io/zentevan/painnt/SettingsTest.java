package io.zentevan.painnt;

import static io.zentevan.painnt.MainScreen.openFromDrawer;
import static io.zentevan.painnt.MainScreen.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvotra.components.files.MemoryUtils;

import org.junit.Test;

/**
 * Job 9: the settings screen of the drawer. (Its notifications switch is tested with the push
 * messages it silences, OutsideEventsTest.)
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void job09_settingsShowTheVersionAndTheTileSizeTheRendererUsesAndKeeps() {
        Main main = openMain();
        openFromDrawer(main, "Settings");
        assertEquals(main.getString(R.string.settings_free_version),
                ((TextView) main.findViewById(R.id.settings_status)).getText().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.settings_notifications)).isChecked());
        // Painnt saves in one format and has no HD switch: those rows are not shown.
        assertEquals(View.GONE, main.findViewById(R.id.settings_format_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_always_hd).getVisibility());

        Spinner tiles = main.findViewById(R.id.settings_tile_size);
        assertEquals(Integer.toString(MemoryUtils.getTileSize()), tiles.getSelectedItem());
        int other = MemoryUtils.getTileSize() == 600 ? 700 : 600;
        tiles.setSelection(indexOf(other));
        idle(300);
        assertEquals(other, MemoryUtils.getTileSize());

        // A later start renders with the chosen size and shows it.
        Main again = openMain();
        openFromDrawer(again, "Settings");
        assertEquals(other, MemoryUtils.getTileSize());
        assertEquals(Integer.toString(other), ((Spinner) again.findViewById(R.id.settings_tile_size)).getSelectedItem());
    }

    private static int indexOf(int size) {
        for (int i = 0; i < MemoryUtils.TILE_SIZES.length; i++) {
            if (MemoryUtils.TILE_SIZES[i] == size) {
                return i;
            }
        }
        throw new AssertionError("no tile size " + size);
    }
}
