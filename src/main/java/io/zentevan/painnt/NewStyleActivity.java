/*
 * Lets a user submit an image as a new custom style. onCreate reads the user id and image path
 * from the launching intent, wires the form, slider labels and credit purchase dialog, then starts
 * a background check of whether the user may post. That check sets limitReached or badVersion, or
 * opens the photo picker, whose callback saves a resized copy in the app cache and points
 * imagePath at it. The go menu item validates the form and calls sendStyle, which posts it and
 * finishes with RESULT_OK on success. onActivityResult routes results to the picker, the billing
 * helper or an authentication check.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.account.TokenProvider;
import com.obvotra.components.activities.CommunityClassProvider;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.dialogs.DontShowAgainAlertBuilder;
import com.obvotra.components.fragments.OtherAppsFragment;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewStyleActivity extends TrackedActivity implements CommunityClassProvider {

	/**
	 * Read from the title input only when the go item is selected, so sendStyle posts the value
	 * captured at that moment.
	 */
	private String title;
	/**
	 * Starts as the intent's image extra and is replaced by the cached resized copy after each
	 * pick; a null value blocks submission in onOptionsItemSelected.
	 */
	private String imagePath;
	private String effectId;
	/**
	 * Stays 0 when the intent has no user_id extra, and showPhotoPicker does nothing unless it is
	 * above 0.
	 */
	private int userId;
	private TextInputEditText titleInput;
    private TextInputEditText descriptionInput;
    private TextInputEditText tagsInput;
	private BillingManager purchaseHelper;
	private ImageView imageView;

	/**
	 * Rebuilt on each showPhotoPicker call; onActivityResult creates a plain one if it is null so
	 * the result can still be handled.
	 */
	private AppLauncher photoPickerDialog;
	private ProgressDialog progressDialog;

	private Switch prioritySwitch;

	/**
	 * Set when the can-post check refuses posting or its response can't be read; submission then
	 * needs the priority switch on.
	 */
	private Boolean limitReached = false;

    private SeekBar brushWeightSeekBar;
    private SeekBar brushSizeSeekBar;
    private TextView brushSizeLabel;
    private TextView brushWeightLabel;

	private TextView canPostText;

	private TextView creditsText;

	private Dialog buyCreditsDialog;
	private Button credit5Button;
	private Button credit50Button;

	/**
	 * Once the server flags the version, every later go action shows the version dialog instead of
	 * sending.
	 */
	private boolean badVersion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_style);

		// Must run before the preview is loaded, because imagePath comes from the extras.
		loadIntentExtras();
		AppUtils.setActionBarTitle(this, getString(R.string.custom_styles), 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The else branch passes null, the same value imagePath already holds there.
		if (imagePath != null) {
			GlideHelper.loadUrlWithPlaceholder(this, imagePath, ((ImageView) findViewById(R.id.image_creation)), R.drawable.no_thumb);
		} else {
			GlideHelper.loadUrlWithPlaceholder(this, null, ((ImageView) findViewById(R.id.image_creation)), R.drawable.no_thumb);
		}

		/// More information
		TextView style_more_info = (TextView) findViewById(R.id.style_learn_more);
		String more_information = getString(R.string.more_info);
		if (style_more_info != null) {
			// getColor(int, Theme) exists only from API 23 (M), so older devices use the
			// single-argument form.
			if (AppConfig.sdkInt >= android.os.Build.VERSION_CODES.M) {
				style_more_info.setLinkTextColor(getResources().getColor(R.color.primary_color_dark, null));
			} else {
				//noinspection deprecation
				style_more_info.setLinkTextColor(getResources().getColor(R.color.primary_color_dark));
			}

			int color;
			if (AppConfig.sdkInt >= Build.VERSION_CODES.M) {
				color = getResources().getColor(R.color.blue, null);
			} else {
				//noinspection deprecation
				color = getResources().getColor(R.color.blue);
			}

			// The whole text, from 0 to its length, becomes one clickable span whose listener
			// opens the documentation page in a browser.
			SpannableString spannable_chain = CommunityUtils.makeClickableSpan(more_information, 0, more_information.length(), true, true, new CommunityAuth.TextLinkListener() {
				@Override
				public void onLinkClick(String text) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/custom-styles"));
					startActivity(i);
				}
			}, color);

			style_more_info.setText(spannable_chain);
			//noinspection deprecation
			style_more_info.setMovementMethod(LinkMovementMethod.getInstance());
			style_more_info.setHighlightColor(Color.TRANSPARENT); //remove color when touching
			style_more_info.setVisibility(View.VISIBLE);

			/// PRIORITY SWITCH
			prioritySwitch = (Switch) findViewById(R.id.use_credit_switch);
			// Reacts to clicks, not checked changes: turning priority on hides the can-post
			// warning, and turning it off shows it again only if the limit was hit.
			prioritySwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (prioritySwitch.isChecked()) {
						canPostText.setVisibility(View.GONE);
					} else if (limitReached) {
						canPostText.setVisibility(View.VISIBLE);
					}
				}
			});

            /// Brush labels
            brushWeightLabel = (TextView) findViewById(R.id.brush_weight_label);
            brushSizeLabel = (TextView) findViewById(R.id.brush_size_label);

			/// Credits
			creditsText = (TextView) findViewById(R.id.credits);
			// Credits come from the static ownProfile; when it is null the credits text and switch
			// keep their layout state.
			if (ProfileFragment.ownProfile != null) {
                creditsText.setText(Integer.toString(ProfileFragment.ownProfile.credits));
				// The switch can only be turned on when the profile reports at least one credit.
				prioritySwitch.setEnabled(ProfileFragment.ownProfile.credits > 0);
			}
		}

		// Same link setup as above, applied to the priority explanation with the same text and
		// destination.
		TextView priority_learn_more = (TextView) findViewById(R.id.priority_learn_more);
		if (priority_learn_more != null) {
			if (AppConfig.sdkInt >= android.os.Build.VERSION_CODES.M) {
				priority_learn_more.setLinkTextColor(getResources().getColor(R.color.primary_color_dark, null));
			} else {
				//noinspection deprecation
				priority_learn_more.setLinkTextColor(getResources().getColor(R.color.primary_color_dark));
			}

			int color;
			if (AppConfig.sdkInt >= Build.VERSION_CODES.M) {
				color = getResources().getColor(R.color.blue, null);
			} else {
				//noinspection deprecation
				color = getResources().getColor(R.color.blue);
			}

			SpannableString spannable_chain = CommunityUtils.makeClickableSpan(more_information, 0, more_information.length(), true, true, new CommunityAuth.TextLinkListener() {
				@Override
				public void onLinkClick(String text) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/custom-styles"));
					startActivity(i);
				}
			}, color);

			priority_learn_more.setText(spannable_chain);
			//noinspection deprecation
			priority_learn_more.setMovementMethod(LinkMovementMethod.getInstance());
			priority_learn_more.setHighlightColor(Color.TRANSPARENT); //remove color when touching
			priority_learn_more.setVisibility(View.VISIBLE);
		}

		// Hidden until the can-post check or the priority switch reveals it.
		canPostText = (TextView) findViewById(R.id.can_post);
		canPostText.setVisibility(View.GONE);

		/// FOCUS TITLE
        titleInput = (TextInputEditText) findViewById(R.id.input_title);
		titleInput.clearFocus();

		/// INPUT DESCRIPTION
        descriptionInput = (TextInputEditText) findViewById(R.id.input_description);

		/// INPUT TAGS
        tagsInput = (TextInputEditText) findViewById(R.id.input_tags);

		/// BRUSH WEIGHT SEEKBAR
		brushWeightSeekBar = (SeekBar) findViewById(R.id.brush_weight_seekbar);
		// Set before the listeners are attached, so these calls don't touch the labels; they keep
		// their layout text until a slider moves.
		brushWeightSeekBar.setProgress(1);

		/// BRUSH SIZE SEEKBAR
		brushSizeSeekBar = (SeekBar) findViewById(R.id.brush_size_seekbar);
		brushSizeSeekBar.setProgress(2);

		// Maps positions 0, 1 and 2 to soft, medium and strong; any other progress leaves the
		// label unchanged.
		brushWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (brushWeightSeekBar.getProgress()) {
					case 0:
						brushWeightLabel.setText(getString(R.string.soft));
						break;
					case 1:
						brushWeightLabel.setText(getString(R.string.medium));
						break;
					case 2:
						brushWeightLabel.setText(getString(R.string.strong));
						break;
					default:
						break;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Same three-way mapping for size: 0 small, 1 medium, 2 large.
		brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (brushSizeSeekBar.getProgress()) {
					case 0:
						brushSizeLabel.setText(getString(R.string.small));
						break;
					case 1:
						brushSizeLabel.setText(getString(R.string.medium));
						break;
					case 2:
						brushSizeLabel.setText(getString(R.string.large));
						break;
					default:
						break;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Set up once per activity; both pack buttons and the purchase result in onActivityResult
		// go through this helper.
		purchaseHelper = new BillingManager(this);
		purchaseHelper.setupBilling();

		/// BUY CREDITS BUTTON
		Button buyCreditsButton = (Button) findViewById(R.id.buyCredits);
		buyCreditsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click and kept in buyCreditsDialog so
				// onActivityResult can dismiss it when the purchase flow returns.
				buyCreditsDialog = new Dialog(NewStyleActivity.this);
				buyCreditsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View vd = getLayoutInflater().inflate(R.layout.buy_credits, null);
				buyCreditsDialog.setContentView(vd);

				/// BUTTON BUY 5 CREDITS
				credit5Button = (Button) vd.findViewById(R.id.credit5Button);
				credit5Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The 5-credit button starts pack 1 and the 50-credit button below starts
						// pack 3.
						purchaseHelper.buyCreditPack1(NewStyleActivity.this);
					}
				});

				/// BUTTON BUY 50 CREDITS
				credit50Button = (Button) vd.findViewById(R.id.credit50Button);
				credit50Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						purchaseHelper.buyCreditPack3(NewStyleActivity.this);
					}
				});

				buyCreditsDialog.show();
			}
		});

		imageView = (ImageView) findViewById(R.id.image_creation);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPicker();
			}
		});

		// Keeps the soft keyboard closed when the screen opens, together with clearing the title's
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Runs last so the views the result callbacks use, such as canPostText and the switch,
		// already exist.
		checkCanPost();
	}

	/**
	 * Fetches the can-post status for userId off the main thread and applies one of four outcomes
	 * on the UI thread. Example: bad_version 1 shows the version dialog whatever can_post is;
	 * bad_version 0 with can_post 1 opens the picker; bad_version 0 with any other can_post shows
	 * the limit text; a missing key or null parse result runs run_error.
	 */
	private void checkCanPost() {
		final Runnable run_ok = new Runnable() {
			@Override
			public void run() {
				showPhotoPicker();
				AppUtils.logDebug("NewCreation", "run: ok can_post");
			}
		};

		final Runnable run_error = new Runnable() {
			@Override
			public void run() {
				AppUtils.logDebug("NewCreation", "run: NOTok can_post");
				canPostText.setText(R.string.style_permission);
				canPostText.setVisibility(View.VISIBLE);
				limitReached = true;
			}
		};

		final Runnable run_not = new Runnable() {
			@Override
			public void run() {
				// Joins the upload-limit and credit hint strings with a newline.
				canPostText.setText(String.format("%s\n%s", getString(R.string.limit_upload), getString(R.string.user_credit)));
				canPostText.setVisibility(View.VISIBLE);
				limitReached = true;
			}
		};

		final Runnable run_bad_version = new Runnable() {
			@Override
			public void run() {
				showBadVersionDialog();
				badVersion = true;
			}
		};

		// The download must stay off the main thread; each outcome is posted back with
		// runOnUiThread because the runnables change views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final CachedDownloader loader = new CachedDownloader(NewStyleActivity.this);
				String response = loader.download(CommunityUtils.canPostUrl(NewStyleActivity.this, userId), 1L);
				JSONObject o1 = AppUtils.parseJson(response);
				try {
					// getInt throws JSONException for a missing key, and a null o1 raises
					// NullPointerException here; both go to the catch.
					int can_post = o1.getInt("can_post");
					int bad_version = o1.getInt("bad_version");
					// bad_version is tested first, so it takes precedence over can_post.
					if (bad_version == 1) {
						runOnUiThread(run_bad_version);
					} else if (can_post == 1) {
						runOnUiThread(run_ok);
					} else {
						runOnUiThread(run_not);
					}
				} catch (JSONException | NullPointerException e) {
					AppUtils.printStackTrace(e);
					runOnUiThread(run_error);
				}
			}
		}).start();

	}

	/**
	 * The positive button opens the store listing through openMarket, and the dismiss listener
	 * finishes the activity, so the screen closes once the dialog goes away.
	 */
	private void showBadVersionDialog() {
		DontShowAgainAlertBuilder b = new DontShowAgainAlertBuilder(this, R.style.Theme_AlertDialogStyle);
		b.setMessageWithPositive(R.string.bad_version, R.string.ok2, new Runnable() {
			@Override
			public void run() {
				OtherAppsFragment.openMarket(NewStyleActivity.this, new OtherAppsFragment.OtherApp("Painnt", null, "https://play.google.com/store/apps/details?id=io.zentevan.painnt", "http://stats.example/stats/?from_app=io.zentevan.painnt&from_platform=android&to_app=painnt&to_platform=ios", null));
			}
		});

		b.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
		b.show();
	}

	/**
	 * taken from the extras in the intent
	 */
	public void loadIntentExtras() {
		// A missing intent or extras bundle leaves userId at 0 and both strings null; getInt also
		// yields 0 when user_id is absent.
		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				userId = extras.getInt("user_id");
				effectId = extras.getString("effid");
				imagePath = extras.getString("image");
			}
		}
	}

	/**
	 * Does nothing for a userId of 0 or less or while finishing, and dismisses a picker still
	 * showing before replacing it, so only one is open.
	 */
	private void showPhotoPicker() {
		AppUtils.logDebug("NewCreation", "showUSPickPhoto: " + userId);
		if ((userId > 0) && !isFinishing()) {
			try {
				if (photoPickerDialog != null && photoPickerDialog.isShowing()) {
					photoPickerDialog.dismiss();
				}
				// onPhotoPicked saves the pick through saveResized with 1000 as its size argument
				// into a new cache file, then reloads the preview from that file.
				photoPickerDialog = new AppLauncher(this, null, -1, false, null) {
					@Override
					public void onPhotoPicked(String path) {

						File folder = AppUtils.getAppCacheDir(NewStyleActivity.this);
						// The name is built from the cache folder path, a style prefix and the jpg
						// extension.
						String style_tmp_filename = FileSaveUtils.getFileName(NewStyleActivity.this, folder.getAbsolutePath(), "style", "jpg");

						ImageUtils.saveResized(path, folder, style_tmp_filename, 1000);

						// From here imagePath names the resized cache copy, which is what
						// sendStyle uploads, not the picked path.
						imagePath = new File(folder, style_tmp_filename).getAbsolutePath();

						AppUtils.logDebug("NewCreation", "setNewImageInfo: " + path);
						if (imagePath != null) {
							GlideHelper.loadUrlWithPlaceholder(NewStyleActivity.this, imagePath, imageView, R.drawable.no_thumb);
						} else {
							GlideHelper.loadUrlWithPlaceholder(NewStyleActivity.this, null, imageView, R.drawable.no_thumb);
						}
					}
				};
				photoPickerDialog.show();
			} catch (IllegalArgumentException e) {
				AppUtils.printStackTrace(e);
			}
		}
	}

	/**
	 * Shows a progress dialog, turns the form into name-value pairs, appends the token and posts
	 * them to the new-style URL; run_ok runs after a successful post.
	 */
	private void sendStyle() {
		progressDialog = new ProgressDialog(this, R.style.Theme_ProgressDialogStyle);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(R.string.loading));
		try {
			// BadTokenException is thrown when the window can't take the dialog; it is logged and
			// sending goes on without a visible dialog.
			progressDialog.show();
		} catch (WindowManager.BadTokenException b) {
			AppUtils.logErrorWithThrowable("NewCreation", "Error showing dialog", b);
		}

		// The sliders have three positions, so 0 to 2 are copied unchanged; the starting values (2
		// here, 1 for weight) apply only to progress outside that range.
		int size = 2;
		switch (brushSizeSeekBar.getProgress()) {
			case 0:
				size = 0;
				break;
			case 1:
				size = 1;
				break;
			case 2:
				size = 2;
				break;
			default:
				break;
		}

		int weight = 1;
		switch (brushWeightSeekBar.getProgress()) {
			case 0:
				weight = 0;
				break;
			case 1:
				weight = 1;
				break;
			case 2:
				weight = 2;
				break;
			default:
				break;
		}

		// Every value is sent as a string: priority becomes "true" or "false", and file carries
		// the local path of the image.
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new NameValuePair("title", title));
		parameters.add(new NameValuePair("style_size_option", Integer.toString(size)));
		parameters.add(new NameValuePair("style_weight_option", Integer.toString(weight)));
		parameters.add(new NameValuePair("description", descriptionInput.getText().toString()));
		parameters.add(new NameValuePair("tags", tagsInput.getText().toString()));
		parameters.add(new NameValuePair("user_id", Integer.toString(userId)));
		parameters.add(new NameValuePair("priority", Boolean.toString(prioritySwitch.isChecked())));
		parameters.add(new NameValuePair("file", imagePath));
		parameters.add(new NameValuePair("platform", "android"));
		parameters.add(new NameValuePair("version", Integer.toString(AppUtils.getVersionCode(this))));

		// The token is added last through addTokenParameter.
		addTokenParameter(parameters);

		AppUtils.logDebug("NewCreation", "SENDSTYLE title: " + title);
		AppUtils.logDebug("NewCreation", "SENDSTYLE size: " + Integer.toString(size));
		AppUtils.logDebug("NewCreation", "SENDSTYLE weight: " + Integer.toString(weight));
		AppUtils.logDebug("NewCreation", "SENDSTYLE description: " + descriptionInput.getText().toString());
		AppUtils.logDebug("NewCreation", "SENDSTYLE tags: " + tagsInput.getText().toString());
		AppUtils.logDebug("NewCreation", "SENDSTYLE priority: " + Boolean.toString(prioritySwitch.isChecked()));
		AppUtils.logDebug("NewCreation", "SENDSTYLE user_id: " + Integer.toString(userId));
		AppUtils.logDebug("NewCreation", "SENDSTYLE file: " + imagePath);

		// Closes the progress dialog, adds one to the stored ustyles_count (0 becomes 1 on the
		// first upload), refreshes credits after a priority post, then returns RESULT_OK and
		// closes.
		Runnable run_ok = new Runnable() {
			@Override
			public void run() {

				try {
					// Dismissing can throw if the window is gone; the error is logged so the rest
					// of the success path still runs.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (IllegalArgumentException | WindowManager.BadTokenException e1) {
					AppUtils.logErrorWithThrowable("NewCreation", "Error dismissing dialog", e1);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewStyleActivity.this);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("ustyles_count", prefs.getInt("ustyles_count", 0) + 1);
				edit.apply();

				// Only a priority post reloads the profile; its callback updates the credits text
				// and switch from the new ownProfile.
				if (prioritySwitch.isChecked()) {
					ProfileFragment.getInstanceProfile(NewStyleActivity.this, true, new Runnable() {
						@Override
						public void run() {
							if (ProfileFragment.ownProfile != null) {
								creditsText.setText(Integer.toString(ProfileFragment.ownProfile.credits));
								prioritySwitch.setEnabled(ProfileFragment.ownProfile.credits > 0);
							}
						}
					}, null, 0L);
				}

				setResult(Activity.RESULT_OK);
				finish();
			}
		};

		// postForm gets the URL, the parameters, the success callback and the progress dialog.
		CommunityUtils.postForm(this, CommunityUtils.newPainntUrl(this), parameters, run_ok, progressDialog);
	}

	private void addTokenParameter(List<NameValuePair> parameters) {
		AppUtils.logDebug("NewCreation", "token log");
		// The token is looked up with the application context rather than the activity.
		parameters.add(new NameValuePair("token", TokenProvider.getToken(getApplicationContext())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The go item added here triggers submission in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.go, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home acts as back. Go checks in a fixed order and stops at the first problem: version flag,
	 * empty or "null" title, limit without priority, missing image, then network. Example: with
	 * limitReached true and the switch off, a titled form with an image only gets the limit toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnacc;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			returnacc = true;
		} else if (item.getItemId() == R.id.menu_go) {
			title = titleInput.getText().toString();
			AppUtils.logDebug("NewCreation", "onOptionsItemSelected: " + title);
			if (badVersion) {
				showBadVersionDialog();
			} else if (title.equals("") || title.equals("null")) {
				Toast.makeText(this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
			} else if (limitReached && !prioritySwitch.isChecked()) {
				Toast.makeText(this, R.string.limit_upload, Toast.LENGTH_SHORT).show();
			} else if (imagePath == null) {
				Toast.makeText(this, R.string.image_not_found, Toast.LENGTH_SHORT).show();
			} else {
				if (InternetUtils.isNetworkAvailable(this)) {
					sendStyle();
				} else {
					InternetUtils.showNoInternetDialog(this);
				}
			}
			returnacc = true;
		} else {
			returnacc = super.onOptionsItemSelected(item);
		}
		return returnacc;
	}

	/**
	 * Reloads the profile only when one is already cached, then updates the credits text and
	 * switch from the refreshed ownProfile.
	 */
	public void updateCredits() {
		AppUtils.logDebug("NewCreation", "updateCredits: ");
		if (ProfileFragment.ownProfile != null) {
			ProfileFragment.getInstanceProfile(NewStyleActivity.this, true, new Runnable() {
				@Override
				public void run() {
					if (ProfileFragment.ownProfile != null) {
						creditsText.setText(Integer.toString(ProfileFragment.ownProfile.credits));
						prioritySwitch.setEnabled(ProfileFragment.ownProfile.credits > 0);
					}
				}
			}, null, 0L);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Routes by request code: picker requests go to the picker, the purchase code dismisses
		// the buy dialog and hands over to billing, and a successful authentication result is
		// verified first.
		super.onActivityResult(requestCode, resultCode, data);
		AppUtils.logDebug("NewCreation", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

		if (AppLauncher.isPickerRequest(requestCode)) {
			// A plain AppLauncher is made when none exists so handleActivityResult can still be
			// called.
			if (photoPickerDialog == null) {
				photoPickerDialog = new AppLauncher(this);
			}
			if (photoPickerDialog.isShowing()) {
				photoPickerDialog.dismiss();
			}
			photoPickerDialog.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 20202) {
			// purchase flow result
			buyCreditsDialog.dismiss();
			purchaseHelper.handleActivityResult(this, requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK && requestCode == 101) {
			// authentication result: replay the original request afterwards
			CommunityUtils.verifyAuthenticationCode(NewStyleActivity.this, new Runnable() {
						@Override
						public void run() {
							if (data != null) {
								Bundle extras = data.getExtras();
								if (extras != null) {
									// The replay calls this method again with the request_code
									// extra and the same resultCode and data; getInt gives 0 when
									// that extra is absent.
									int request_code = extras.getInt("request_code");
									onActivityResult(request_code, resultCode, data);
								}
							}
						}
					}, new Runnable() {
						@Override
						public void run() {
							Toast.makeText(NewStyleActivity.this, R.string.error_short, Toast.LENGTH_SHORT).show();
						}
					}, data
			);
		}
	}

	@Override
	public Class<?> getCommunityClass() {
		// No community class is supplied for this screen.
		return null;
	}
}
