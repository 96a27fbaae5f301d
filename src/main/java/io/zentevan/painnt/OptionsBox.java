/*
 * Singleton holding the currently chosen style, its display details and the photo to paint, shared
 * by every caller in the process. reset restores item defaults and rereads alwaysHD from the
 * default shared preferences. setItem copies an effect's fields and derives medium and large
 * thumbnail URLs. setPhotoPath swaps the photo and clears the chosen index.
 */
package io.zentevan.painnt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.utils.AppUtils;

public class OptionsBox{

	/**
	 * Created on the first getInstance call and kept afterwards; contexts passed on later calls
	 * are ignored.
	 */
	private static OptionsBox instance = null;

  String itemId;
  String itemTitle;
  String itemDescription;
  String itemSubtitle;
  String itemExtraA;
  String itemExtraB;
  String thumbMdUrl;
  String thumbLgUrl;
  String itemKey;
  String itemType;
  String categoryName;
  /**
   * reset never touches photoPath, frame, chosenName, itemDescription or itemType, so these keep
   * their values across resets.
   */
  String photoPath = "";
  Frame frame = new Frame(0, "None", null);
  boolean alwaysHD;
  boolean changed;
  public int chosenIndex;
  public String chosenName;
  int downloads;
  String author;
  int price;
	
	public static OptionsBox getInstance(Context context){
		if (instance == null){
			instance = new OptionsBox(context);
		}
		
		return instance;
	}
		
	private OptionsBox(Context context){
		reset(context);
	}
	
	/*
	 * Reset to the original state
	 */
	public void reset(Context context){
		// A null context makes alwaysHD false instead of reading the preference.
		if (context != null){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			alwaysHD = pref.getBoolean("alwaysHD", false);
		}
		else{
			alwaysHD = false;
		}

    itemId = "";
    itemTitle = "";
    author = "";
    downloads = 0;
    price = 0;
    itemSubtitle = "";
    itemExtraA = "";
    itemExtraB = "";
    thumbMdUrl = "";
    thumbLgUrl = "";
    categoryName = "";
		itemKey = "";
    changed = false;
    chosenIndex = -1;
	}
	
	/*
	 * Reset the item fields from the adapterObject
	 */
	public void setItem(final PaintingEffect item){
    itemId = Integer.toString(item.effectId);
    itemTitle = item.title;
    itemDescription = item.description;
    itemSubtitle = item.styleTags;
    // Only shared styles carry downloads, author and the two extras; plain effects get zeros and
    // empty strings.
    if (item instanceof SharedStyleEffect) {
      downloads = ((SharedStyleEffect)item).shared;
      author = ((SharedStyleEffect)item).username;
      price = ((SharedStyleEffect)item).userId;
      itemExtraA = ((SharedStyleEffect)item).size;
      itemExtraB = ((SharedStyleEffect)item).weight;
    } else {
      downloads = 0;
      author = "";
      price = 0;
      itemExtraA = "";
      itemExtraB = "";
    }
    // For example, ".../painnt_previews/42.jpg" becomes ".../painnt_previews/md_42.jpg" for medium
    // and ".../painnt_previews/lg_42.jpg" for large. An input that already has md_ is kept for
    // medium, and md_ is swapped for lg_ to get the large URL.
    if (item.thumbnailUrl.contains("md_")) {
      thumbMdUrl = item.thumbnailUrl;
    } else {
      thumbMdUrl = item.thumbnailUrl.replace("painnt_previews/", "painnt_previews/md_");
    }
    AppUtils.logDebug("OptionsBox", "thumb md "+thumbMdUrl);
    if (item.thumbnailUrl.contains("lg_")) {
      thumbLgUrl = item.thumbnailUrl;
    } else if (item.thumbnailUrl.contains("md_")) {
      thumbLgUrl = item.thumbnailUrl.replace("painnt_previews/md_", "painnt_previews/lg_");
    } else {
      thumbLgUrl = item.thumbnailUrl.replace("painnt_previews/", "painnt_previews/lg_");
    }
    AppUtils.logDebug("OptionsBox", "thumb lg "+thumbLgUrl);
		itemKey = item.ipvmString;
    itemType = item.nnString;

    setCategory(item.category);

		applyChanges();
	}
	
	private void applyChanges(){
	}

  public void setCategory(int cat) {
    // Ids 1 to 7 map to names; any other id, including 8, gives an empty name.
    switch (cat) {
      case 1: categoryName = "classic"; break;
      case 2: categoryName = "modern"; break;
      case 3: categoryName = "sketch"; break;
      case 4: categoryName = "mosaic"; break;
      case 5: categoryName = "trippy"; break;
      case 6: categoryName = "material"; break;
      case 7: categoryName = "nature"; break;
      default: categoryName = ""; break;
    }
  }
	
	/*
	 * Set a new photo path for the style to be applied
	 */
	public void setPhotoPath(String path){
		AppUtils.logDebug("OptionsBox", "setting new photo "+path);
		photoPath = path;
		// A new photo invalidates the previous choice, so the chosen index goes back to -1.
		chosenIndex = -1;
	}

  public void setFrame(Frame frame) {
    // A null frame is ignored and the current frame is kept.
    if (frame != null) {
      AppUtils.logDebug("OptionsBox", "setting new frame "+frame.name);
      this.frame = frame;
    }
  }
}
