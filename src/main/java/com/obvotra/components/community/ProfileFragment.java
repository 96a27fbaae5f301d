/*
 * Shows a community user's profile: a header with avatar, follower, following and post counts,
 * name, bio and an edit or follow button, above a list of that user's creations. A profileId of -1
 * stands for the signed-in user's own profile and any other value for another user. onCreateView
 * builds the views, then checkProfile either renders a loaded profile or starts requestProfile or
 * getInstanceProfile, which fetch on worker threads and post updateProfile back to the UI thread.
 * The creations list is fed by a CreationListAdapter that rebuildAdapter recreates, and the
 * adapter reports back through emptyRunnable and errorRunnable. The static ownProfile and
 * CommunityUtils.userCache, keyed by user id with -1 for the own profile, are shared with other
 * instances and other code.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.community.CommunityAuth.User;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.fragments.BaseFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		CommunityAuth.CommunityTabListener, CommunityAuth.CommunityRefreshListener, CommunityAuth.ProfileListener {

	private View rootView;
	/**
	 * Own profile shared by every instance; getInstanceProfile writes it from a worker thread, and
	 * requestProfile writes it on the UI thread when this fragment shows the own profile.
	 */
	public static User ownProfile;
	/**
	 * Set from the static when the instance is constructed, so a new fragment starts with whatever
	 * own profile is loaded; checkProfile replaces it when the ids differ.
	 */
	protected User userProfile=ownProfile;
	private View progressView;
	private View refreshView;
	private View emptyMessageView;
	private View headerView;
	/**
	 * -1 selects the own profile; onCreate and requestProfile turn the signed-in user's real id
	 * into -1, so the own profile always gets the own-profile UI.
	 */
	public int profileId = -1;
	private SwipeRefreshLayout swipeContainer;
	private CircleImageView avatarView;
	private ListView creationsList;
	private CreationListAdapter creationsAdapter;
	private PhotoPickerDialog pickerDialog;
	private AppCustomDialog dialog;
	private ProgressDialog progressDialog;

	private static final String TAG = "TabProfile";
	
	public ProfileFragment(){
		super();
	}

	/**
	 * Saved in onPause and onConfigurationChanged, then reapplied in onCreateView and after a
	 * rotation.
	 */
	private int firstVisiblePosition = 0;
	/**
	 * Passed to every adapter and used in onPause; onDestroy sets it to null.
	 */
	private Handler handler = new Handler();


	/**
	 * Public hook called from onCreateView before the header is added; here it only logs.
	 */
	public void setupListView(ListView listView) {
		AppUtils.logError("TabProfile", "generateSharedStyleView: WRONG!!!");
	}

	/**
	 * Empty callback handed to the adapter: stops the swipe spinner, then shows the empty message
	 * when there is no adapter or it has no items.
	 */
	private Runnable emptyRunnable = new Runnable() {
		public void run() {
			AppUtils.logDebug(TAG, "emptyAdapter");
			if(swipeContainer != null){
				swipeContainer.setRefreshing(false);
			}
			updateEmptyState();
		}
	};

	private void updateEmptyState() {
		if (creationsAdapter == null || creationsAdapter.isEmpty()) {
			setEmptyMessageVisible(true);
		} else {
			setEmptyMessageVisible(false);
		}
	}

	private void setEmptyMessageVisible(boolean visible) {
		if (emptyMessageView != null) {
			emptyMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setRefreshVisible(boolean visible) {
		if (refreshView != null) {
			refreshView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Used before a reload so that neither the retry button nor the empty message stays visible
	 * while new data loads.
	 */
	private void hideCreationsRefresh() {
		if (refreshView != null) {
			refreshView.setVisibility(View.GONE);
		}
		setEmptyMessageVisible(false);
	}


	/**
	 * Error callback handed to the adapter: drops the adapter's data through release, redraws, and
	 * shows the refresh button so the user can retry through loadRunnable.
	 */
	private Runnable errorRunnable = new Runnable() {
		public void run() {
			AppUtils.logDebug(TAG, "errorAdapter");
			if(swipeContainer != null){
				swipeContainer.setRefreshing(false);
			}
			if (creationsAdapter != null) {
				creationsAdapter.release();
				creationsAdapter.notifyDataSetChanged();
			}
			setRefreshVisible(true);
		}
	};

	/**
	 * Keeps the shown dialog in a field so onPause can dismiss it.
	 */
	Runnable dialogRunnable = new Runnable() {
		public void run() {
			dialog = InternetUtils.showNoInternetDialog(getActivity());
		}
	};

	/**
	 * Runs on the worker thread the refresh button starts, so the server config refresh stays off
	 * the UI thread while the adapter rebuild is posted to it. getActivity() is called several
	 * times, and the catch logs a null from it if the fragment detaches between calls.
	 */
	private Runnable loadRunnable = new Runnable() {
		public void run() {
			try {
				if (getActivity() != null) {
					ServerConfig.refreshServerConfig(getActivity());
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideCreationsRefresh();
							rebuildAdapter(true);
							if (creationsAdapter != null) {
								creationsAdapter.reload();
								setEmptyMessageVisible(false);
							}
						}
					});
					// Checked after the rebuild is posted, so the no-internet dialog appears while
					// the list tries to reload.
					if (!InternetUtils.isNetworkAvailable(getActivity()))
						getActivity().runOnUiThread(dialogRunnable);
				}
			}catch(NullPointerException ex){
				AppUtils.printStackTrace(ex);
			}
		}
	};

	
	/**
	 * Always reports true.
	 */
	@Override
	public boolean releaseActivity(List<DrawerItem> drawerItems) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the optional "id" and "name" arguments. With no arguments the own profile is
		// shown.
		Bundle extras = getArguments();

		if (extras != null) {
			profileId = extras.getInt("id", -1);
			String name = extras.getString("name");
			if (name != null) {
				// Assumes the host is an AppCompatActivity; the name only becomes the title and
				// turns on the up arrow.
				AppCompatActivity activity = (AppCompatActivity) getActivity();
				activity.setTitle(name);
				ActionBar actionBar =  activity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		} else {
			profileId = -1;
		}

		// Example: an authenticated user with own id 42 opens a profile with id 42; profileId
		// becomes -1, so the avatar picker and edit button appear instead of follow.
		if (CommunityUtils.isAuthenticated(getContext())) {
			if (ownProfile != null && ownProfile.id == profileId) {
				profileId = -1;
			}
		}

		AppUtils.logDebug(TAG, "args id: " + profileId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppUtils.logDebug(TAG, "onCreateView");
		rootView = inflater.inflate(R.layout.tab_profile, container, false);
		if (rootView != null) {
			headerView = rootView.findViewById(R.id.tabprofile_header);
			// Header shown on tablets and in portrait, hidden on phones in landscape;
			// onConfigurationChanged applies the same rule.
			if (AppUtils.isTablet(getActivity()) || getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
			}

			// Followers opens the list in activity mode 2 and following in mode 1, both with
			// request code 114, which onActivityResult answers with a forced profile refetch.
			// Before the profile has loaded, a tap only requests it.
			rootView.findViewById(R.id.followers_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (userProfile != null) {
						AnalyticsUtils.sendEvent(getContext(), "user", "go_users_followers", "");
						Intent intent = new Intent(getActivity(), FollowedFollowingActivity.class);
						intent.putExtra("profile_id", userProfile.id);
						intent.putExtra("profile_server", userProfile.serverUrl);
						intent.putExtra("activity_mode", 2);
						startActivityForResult(intent, 114);
					} else {
						requestProfile(false, CommunityUtils.ONE_HOUR);
					}
				}
			});



			rootView.findViewById(R.id.following_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (userProfile != null) {
						AnalyticsUtils.sendEvent(getContext(), "community", "go_users_following", "");
						Intent intent = new Intent(getActivity(), FollowedFollowingActivity.class);
						intent.putExtra("profile_id", userProfile.id);
						intent.putExtra("profile_server", userProfile.serverUrl);
						intent.putExtra("activity_mode", 1);
						startActivityForResult(intent, 114);
					} else {
						requestProfile(false, CommunityUtils.ONE_HOUR);
					}
				}
			});

			swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swipeContainer.setOnRefreshListener(ProfileFragment.this);
			swipeContainer.setColorSchemeResources(R.color.refresh_color, R.color.refresh_color_2,
				R.color.refresh_color_3, R.color.refresh_color_4);

			avatarView = (CircleImageView) rootView.findViewById(R.id.profile_avatar);
			// Only the own profile gets the photo picker; other profiles get the avatar's
			// background cleared, and its foreground too on API 23 and later, where that setter
			// exists.
			if (profileId == -1) {
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Kept in a field so onActivityResult and onRequestPermissionsResult can
						// forward to it and onDestroy can dismiss it.
						pickerDialog = new PhotoPickerDialog(getActivity(), R.style.PickPhotoDialogStyle) {
							@Override
							public Intent prepareIntent(Intent photoPickerIntent) {
								// Asks the picker intent for a 1:1 crop.
								photoPickerIntent.putExtra("aspectX", 1);
								photoPickerIntent.putExtra("aspectY", 1);
								return photoPickerIntent;
							}

							@Override
							public void onPhotoPicked(final String chosenPhoto) {
								AppUtils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + chosenPhoto);
								AppUtils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + new File(chosenPhoto).exists());
								AppUtils.logDebug(TAG, "setNewImageInfo chosenPhoto: " + new File(chosenPhoto).length());

								// Uploads only when the own profile is loaded; otherwise the
								// avatar falls back to the default placeholder.
								if (ownProfile != null) {
									progressDialog = new ProgressDialog(getContext(), R.style.Theme_ProgressDialogStyle);
									progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									progressDialog.setMessage(getString(R.string.loading));
									progressDialog.show();

									// Splits at the last slash: "/a/b/c.jpg" gives path "/a/b/"
									// and filename "c.jpg"; with no slash, lastIndexOf returns -1,
									// so path is "" and filename is the whole string.
									String path = chosenPhoto.substring(0, chosenPhoto.lastIndexOf("/") + 1);
									String filename = chosenPhoto.substring(chosenPhoto.lastIndexOf("/") + 1);
									AppUtils.logDebug(TAG, "path: " + path + ", filename: " + filename);

									// The output directory and file name given are those of the
									// picked file itself, and the form below uploads that same
									// path.
									ImageUtils.resizeImage(chosenPhoto, new File(path), filename, 500);

									List<NameValuePair> parameters = new ArrayList<NameValuePair>();
									parameters.add(new NameValuePair("user[image]", chosenPhoto));
									// On success the own profile is fetched again, forced and with
									// NO_DELAY, then the header, the list and the drawer header
									// are refreshed. The progress dialog is dismissed on success,
									// on a refetch error and on a post error alike.
									CommunityUtils.postForm(getActivity(), CommunityUtils.updateUserUrl(ownProfile.serverUrl), parameters,
											new Runnable() {
												@Override
												public void run() {
													ProfileFragment.this.getInstanceProfile(getActivity(), true, new Runnable() {
														@Override
														public void run() {
															userProfile = ownProfile;
															updateProfile();
															notifyCreationsChanged();

															Activity mainDrawerActivity = getActivity();
															if (mainDrawerActivity instanceof MainDrawerActivity) {
																((MainDrawerActivity) mainDrawerActivity).refreshDrawerHeader();
															}

															if (progressDialog != null) {
																progressDialog.dismiss();
															}
														}
													}, new Runnable() {
														@Override
														public void run() {
															if (progressDialog != null) {
																progressDialog.dismiss();
															}
														}
													}, CommunityUtils.NO_DELAY);
												}
											}, new CommunityUtils.ErrorCallback() {
												@Override
												public void onError(int code, String message) {
													if (progressDialog != null) {
														progressDialog.dismiss();
													}
												}
											}, -100, null);
								} else {
									GlideHelper.loadUrlWithPlaceholder(getActivity(), null, avatarView, R.drawable.default_profile);
								}
							}

						};
						pickerDialog.show();
					}
				});
			} else {
				// Clears the avatar's background resource, since other users' avatars take no
				// taps.
				avatarView.setBackgroundResource(0);
				if(AppConfig.sdkInt >= 23) {
					avatarView.setForeground(null);
				}
			}

			// The edit button is set here for the own profile and again by updateProfile, so it
			// appears before the profile loads.
			if (CommunityUtils.isAuthenticated(getContext()) && profileId == -1) {
				setupEditButton();
			}

			AppUtils.logDebug(TAG, "firstVisiblePosition create: " + firstVisiblePosition);
			creationsList = (ListView) rootView.findViewById(R.id.listview_creations);
			if (creationsList != null) {
				setupListView(creationsList);

				// Inflated with the list as its layout parent but not attached; it holds the
				// progress view, the empty message and the refresh button, and as a list header it
				// scrolls with the creations.
				ViewGroup creationsTitle = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.creations_title, creationsList, false);
				progressView = creationsTitle.findViewById(R.id.creations_progress);
				emptyMessageView = creationsTitle.findViewById(R.id.creations_empty_message);
				setEmptyMessageVisible(false);

				refreshView = creationsTitle.findViewById(R.id.creations_refresh);
				// Each tap starts a new thread running loadRunnable.
				refreshView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.logDebug(TAG, "REFRESH BUTTON");
						new Thread(loadRunnable).start();
					}
				});


				creationsList.addHeaderView(creationsTitle);
				// Clips to padding only on API 10 and below; later versions let items draw into
				// the padding.
				if(AppConfig.sdkInt <= 10){
					creationsList.setClipToPadding(true);
				} else {
					creationsList.setClipToPadding(false);
				}

				creationsList.setSelection(firstVisiblePosition);

				// Must follow the header inflation, because the adapter receives progressView. It
				// reloads only when it has no items yet.
				rebuildAdapter(false);
				if(creationsAdapter.isEmpty()){
					creationsAdapter.reload();
				}
			} else {
				AppUtils.logDebug(TAG, "lv null");
			}
			// Runs after every view is found, because updateProfile writes into them.
			checkProfile();
		}
		return rootView;
	}

	/**
	 * Does nothing.
	 */
	public void reset() {

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Saves the position before super runs, while the list still shows the old layout.
		if(creationsList != null) {
			firstVisiblePosition = creationsList.getFirstVisiblePosition();
			AppUtils.logDebug(TAG, "firstVisiblePosition before onConf: " + firstVisiblePosition);
		}
		super.onConfigurationChanged(newConfig);
		if(creationsList != null) {
			creationsList.clearFocus();
			// After 250 ms the saved position is selected again and the list is redrawn, giving
			// the rotated layout time to settle.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//screen rotated, returning to original position
								creationsList.setSelection(firstVisiblePosition);
								creationsList.invalidate();
								AppUtils.logDebug(TAG, "firstVisiblePosition after onConf: " + firstVisiblePosition);
							}
						});
					}
				}
			}, 250);
		}
		// Applies the header rule from onCreateView using the new configuration's orientation.
		if(headerView != null) {
			if (AppUtils.isTablet(getActivity()) || newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				headerView.setVisibility(View.VISIBLE);
				headerView.invalidate();
			}
			else {
				headerView.setVisibility(View.GONE);
			}
		}

		// After 250 ms, asks the adapter again for the view at the saved first position, passing
		// the list's first child as the view to reuse, provided that position is not past the last
		// visible one.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (creationsList != null) {
					int first = firstVisiblePosition;
					int last = creationsList.getLastVisiblePosition();
					if (first <= last) {
						View v = creationsList.getChildAt(first - firstVisiblePosition);
						creationsList.getAdapter().getView(first, v, creationsList);
					}
				}
			}
		}, 250);
	}

	/**
	 * Renders at once when the loaded profile matches profileId. For the own profile (-1) it uses
	 * ownProfile or fetches it with force. For another user it calls requestProfile with a
	 * one-hour ttl. Example: a fresh instance for user 42 whose ownProfile has id 7 compares 7
	 * with 42, finds profileId is not -1, and requests profile 42.
	 */
	private void checkProfile() {
		AppUtils.logDebug(TAG, "checkProfile");
		AppUtils.logDebug(TAG, "checkProfile: id: " + profileId + ", user_profile: " + userProfile);
		AppUtils.logDebug(TAG, "checkProfile: profile: " + ownProfile);
		if (userProfile != null) {
			AppUtils.logDebug(TAG, "checkProfile: user_id: " + userProfile.id);
		}
		if (userProfile != null && userProfile.id == profileId) {
			updateProfile();
		} else {
			if (profileId == -1) {
				if (ownProfile != null) {
					userProfile = ownProfile;
					updateProfile();
				} else {
					getInstanceProfile(getActivity(), true, new Runnable() {
						@Override
						public void run() {
							userProfile = ownProfile;
							updateProfile();
						}
					}, null, CommunityUtils.NO_DELAY);
				}
			} else {
				requestProfile(false, CommunityUtils.ONE_HOUR);
			}
		}
	}

	/**
	 * Runs on a new thread. The writes to userProfile, profileId and ownProfile, updateProfile and
	 * the back navigation are posted to the UI thread.
	 */
	private void requestProfile(final boolean forceAllUser, final Long ttl) {
		AppUtils.logDebug("requestProfile", "user_profile: " + userProfile + ", id: " + profileId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				User profile = null;
				boolean isLocal = false;
				// The user cache is skipped for a forced call and for a call passing
				// CommunityUtils.NO_DELAY, as onRefresh does. Every other call takes a cached
				// entry when one exists.
				if (!forceAllUser && !(ttl == CommunityUtils.NO_DELAY) && CommunityUtils.userCache != null && CommunityUtils.userCache.containsKey(profileId)) {
					AppUtils.logDebug(TAG, "request_profile: all_users");
					profile = CommunityUtils.userCache.get(profileId);
					isLocal = true;
				}
				// Fetches over the network when the cache was skipped, missed, or held null for
				// this id.
				if (!isLocal || profile == null) {
					profile = fetchProfile(getActivity(), profileId, ttl);
					AppUtils.logDebug(TAG, "request_profile: getProfile");
				}

				AppUtils.logDebug(TAG, "request_profile: user_profile: " + profile);
				if (profile != null) {
					AppUtils.logDebug(TAG, "request_profile: user_id: " + profile.id);
					AppUtils.logDebug(TAG, "request_profile: user_profile.following: " + profile.following);
					if (CommunityUtils.userCache != null) {
						// Cached under profileId, which is -1 for the own profile, so
						// getInstanceProfile's -1 lookup can find it.
						CommunityUtils.userCache.put(profileId, profile);
					}
					final User loaded = profile;
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread, so updateProfile sees these writes. A
								// loaded own profile also replaces the static, and a profile whose
								// id turns out to be the own id switches this fragment to
								// own-profile mode.
								userProfile = loaded;
								if (profileId == -1) {
									ownProfile = loaded;
								}
								if (ownProfile != null && profileId == ownProfile.id) {
									profileId = -1;
								}
								AppUtils.logDebug(TAG, "request_profile: updateProfile");
								updateProfile();
							}
						});
					}
				} else {
					// A failed fetch for another user leaves the screen through a back press; a
					// failed own-profile fetch changes nothing.
					final Activity activity = getActivity();
					if (activity != null && profileId != -1) {
						AppUtils.logDebug(TAG, "user_profile: " + profile + ", id: " + profileId + ", force: " + forceAllUser + ", ttl: " + String.valueOf(ttl));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.onBackPressed();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Retrieves the user's profile, using a network request or a cached value as appropriate
	 *
	 * The profile will be available via the {@link #ownProfile} variable
	 *
	 * @param runOk the method to call when the profile information is available
	 */
	public static void getInstanceProfile(final Activity activity, boolean force, final Runnable runOk, final Runnable runError, final Long ttl) {
		AppUtils.logDebug("getInstanceProfile", "profile: " + ownProfile);
		// Shows a toast only in debug mode, and only after a failed fetch.
		final Runnable runErrorSupport = new Runnable() {
			@Override
			public void run() {
				AppUtils.logDebug("getInstanceProfile", "error_support_profile");
				if (activity != null && AppConfig.debugMode) {
					Toast.makeText(activity, R.string.error_profile, Toast.LENGTH_SHORT).show();
				}
			}
		};
		AppUtils.logDebug("getInstanceProfile", "a: " + activity);
		AppUtils.logDebug("getInstanceProfile", "force: " + force + ", ttl != 0L: " + (ttl != 0L) + ", run: " + runOk);
		AppUtils.logDebug("getInstanceProfile", "profile: " + ownProfile);
		// Takes one of three paths. A loaded profile without force runs runOk at once on the
		// caller's thread. A cached -1 entry with a nonzero ttl is used even when force is set,
		// and also runs runOk on the caller's thread. Any other case fetches on a new thread and
		// posts runOk or runError to the UI thread.
		if (ownProfile != null && !force) {
			if (runOk != null) {
				runOk.run();
			}
			return;
		} else if (CommunityUtils.userCache != null && CommunityUtils.userCache.containsKey(-1) && ttl != 0L) {
			ownProfile = CommunityUtils.userCache.get(-1);
			if (runOk != null) {
				runOk.run();
			}
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final User profile = fetchProfile(activity, -1, ttl);
				// Assigned even when the fetch returns null, so a failed fetch clears the shared
				// own profile.
				ownProfile = profile;
				AppUtils.logDebug("getInstanceProfile", "a: " + activity + ", profile: " + profile + ", run: " + runOk);
				// Without an activity no callback runs at all, on success or on failure.
				if (activity != null) {
					if (profile != null) {
						if (CommunityUtils.userCache != null) {
							// Stored under the real id and under -1, so lookups by user id and
							// own-profile lookups both hit.
							CommunityUtils.userCache.put(profile.id, profile);
							CommunityUtils.userCache.put(-1, profile);
						}
						if (runOk != null) {
							activity.runOnUiThread(runOk);
						}
					} else {
						if (runError != null) {
							AppUtils.logDebug(TAG, "Refresh token run error profile null");
							activity.runOnUiThread(runError);
						}
						if (AppConfig.debugMode) {
							activity.runOnUiThread(runErrorSupport);
						}
					}
				}
			}

		}).start();
	}

	/**
	 * Blocking network call; every caller here runs it on a worker thread. The own profile uses
	 * the own-profile URL with request code 108 and true as the last argument, while other users
	 * use the user URL with -100 and false. Returns null when there is no activity, no response,
	 * or parseUser gives null.
	 */
	private static User fetchProfile(Activity activity, int id, Long ttl) {
		User user = null;
		if (activity != null) {
			AppUtils.logDebug("UsersCreationsFragment", "TAB PROFILE FRAGMENT");
			String userResponse;
			if (id == -1) {
				userResponse = CommunityUtils.fetchWithAccessToken(activity, CommunityUtils.ownProfileUrl(CommunityUtils.serverUrl(activity)), null, null, 108, ttl, true);
			} else {
				userResponse = CommunityUtils.fetchWithAccessToken(activity, CommunityUtils.userProfileUrl(CommunityUtils.serverUrl(activity), id), null, null, -100, ttl, false);
			}
			AppUtils.logDebug(TAG, "response profile: " + userResponse);
			if (userResponse != null) {
				user = CommunityUtils.parseUser(userResponse);
			}
		}
		return user;
	}

	/**
	 * Turns the shared edit_profile button into the edit action; the analytics label is the own id
	 * when loaded, otherwise profileId. The result arrives as request code 112.
	 */
	private void setupEditButton() {
		Button button = (Button) rootView.findViewById(R.id.edit_profile);
		button.setText(R.string.edit_profile);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.sendEvent(getContext(), "user", "edit_profile", Integer.toString(
						ownProfile != null ? ownProfile.id : profileId));

				Intent intent = new Intent(getContext(), EditProfileActivity.class);
				startActivityForResult(intent, 112);
			}
		});
	}

	/**
	 * Needs both a profile and inflated views, and does nothing otherwise. The bio is set and
	 * shown only when non-empty and is never hidden again here.
	 */
	private void updateProfile() {
		AppUtils.logDebug(TAG, "updateProfile");
		if (userProfile != null && rootView != null) {
			Activity mainDrawerActivity = getActivity();
			if (mainDrawerActivity!=null && mainDrawerActivity instanceof MainDrawerActivity) {
				((MainDrawerActivity)mainDrawerActivity).refreshDrawerHeader();
			}

			CommunityUtils.loadProfileAvatar(getActivity(), userProfile.avatar, userProfile.avatarVersion, avatarView, true);
			((TextView) rootView.findViewById(R.id.followers_number)).setText(Integer.toString(userProfile.followers));
			((TextView) rootView.findViewById(R.id.following_number)).setText(Integer.toString(userProfile.following_count));
			((TextView) rootView.findViewById(R.id.post_number)).setText(Integer.toString(userProfile.creationCount));
			((TextView) rootView.findViewById(R.id.username)).setText(userProfile.name);
			if (userProfile.description != null && !userProfile.description.equals(""))  {
				((TextView) rootView.findViewById(R.id.bio)).setText(userProfile.description);
				rootView.findViewById(R.id.bio).setVisibility(View.VISIBLE);
			}

			AppUtils.logDebug(TAG, "updateProfile id: " + profileId);
			if (CommunityUtils.isAuthenticated(getContext()) && profileId == -1) {
				setupEditButton();
			} else {
				// The same button becomes follow or unfollow for other users, or when not
				// authenticated. Both callbacks of each action force a profile refetch with
				// NO_DELAY, so the label and counts follow the server's state whether the action
				// succeeded or failed.
				final Button follow = (Button) rootView.findViewById(R.id.edit_profile);
				final Runnable run = new Runnable() {
					@Override
					public void run() {
						requestProfile(true, CommunityUtils.NO_DELAY);
					}
				};

				if (CommunityUtils.isAuthenticated(getContext()) && userProfile.following) {
					follow.setText(R.string.unfollow);
					follow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CommunityUtils.confirmUnfollow(getActivity(), profileId, run, run);
						}
					});
				} else {
					follow.setText(R.string.follow);
					follow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CommunityUtils.followUser(getActivity(), profileId, run, run);
						}
					});
				}
			}
		}
	}

	/**
	 * Releases the old adapter before replacing it. The own profile loads the signed-in creations
	 * URL in my-profile mode, any other id loads that user's creations URL in profile mode.
	 * Without an activity the old, released adapter stays set on the list.
	 */
	private void rebuildAdapter(boolean force) {
		AppUtils.logDebug(TAG, "cleanAdapter");

		if (creationsAdapter != null) {
			creationsAdapter.release();
		}
		if (getActivity() != null) {
			if (profileId == -1) {
				creationsAdapter = new CreationListAdapter(getActivity(), this, CommunityUtils.creationsUrl(CommunityUtils.serverUrl(getContext())), emptyRunnable, errorRunnable, CreationListAdapter.Mode.mode_my_profile, progressView, handler, force);
			} else {
				creationsAdapter = new CreationListAdapter(getActivity(), this, CommunityUtils.userCreationsUrl(CommunityUtils.serverUrl(getContext()), profileId), emptyRunnable, errorRunnable, CreationListAdapter.Mode.mode_profile, progressView, handler, force);
			}
			if (creationsList != null) {
				creationsList.setAdapter(creationsAdapter);
				creationsList.invalidate();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logDebug(TAG, "before onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

		super.onActivityResult(requestCode, resultCode, data);
		AppUtils.logDebug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		// Any OK result first dismisses the picker dialog; cancelled results skip the switch.
		if (resultCode == Activity.RESULT_OK) {
			if (pickerDialog != null) {
				pickerDialog.dismiss();
			}

			switch (requestCode) {
				// 108 triggers a full refresh.
				case 108:
					onRefresh();
					break;
				// 109 refreshes fully when the result says "dirty", otherwise it reloads the
				// profile from the one-hour cache and redraws the list.
				case 109:
					if (data != null && data.getBooleanExtra("dirty", false)) {
						onRefresh();
					} else {
						requestProfile(false, CommunityUtils.ONE_HOUR);
						notifyCreationsChanged();
					}
					break;
				// 112 comes from the edit screen, and data must be non-null here. A "logout" extra
				// logs out; otherwise the updated static own profile is shown again.
				case 112:
					Bundle extras = data.getExtras();
					if (extras != null && extras.getBoolean("logout")) {
						AppUtils.logDebug(TAG, "LOGOUT");
						CommunityUtils.logout(getActivity());
					} else {
						userProfile = ownProfile;
						updateProfile();
						notifyCreationsChanged();
					}
					break;
				// 114 comes from the followers and following screens; follow counts may have
				// changed, so the profile is refetched with force.
				case 114:
					requestProfile(true, CommunityUtils.ONE_HOUR);
					notifyCreationsChanged();
					break;
				// Any other code is forwarded to the picker, which handles the photo selection
				// results.
				default:
					if (pickerDialog != null) {
						pickerDialog.handleActivityResult(requestCode, resultCode, data);
					}
					break;
			}
		}
		// Runs for any result, cancelled ones included: if the list is still showing progress, a
		// full refresh is started.
		if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
			onRefresh();
		}
	}


	/**
	 * Stops the spinner at once, refetches the profile bypassing the cache, then 150 ms later
	 * rebuilds the adapter with force and reloads the creations.
	 */
	@Override
	public void onRefresh() {
		AppUtils.logDebug(TAG, "onRefresh");
		if (swipeContainer != null) {
			swipeContainer.setRefreshing(false);
		}
		requestProfile(false, CommunityUtils.NO_DELAY);

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideCreationsRefresh();
				rebuildAdapter(true);
				if (creationsAdapter != null) {
					creationsAdapter.reload();
				}
			}
		}, 150);
	}

	@Override
	public void onResume() {
		AppUtils.logDebug("ActivityCicle", "onResume "+TAG);
		// An empty or absent creation cache causes a full refresh. Otherwise the existing adapter
		// gets the activity back that onPause removed.
		if(CommunityUtils.creationCache == null || CommunityUtils.creationCache.isEmpty()){
			onRefresh();
		} else {
			if (creationsAdapter != null) {
				creationsAdapter.setActivity(getActivity());
				creationsAdapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		AppUtils.logDebug("ActivityCicle", "onPause "+TAG);
		AppUtils.logDebug(TAG, "firstVisiblePosition pause: " + firstVisiblePosition);
		// Saves the scroll position, pauses the adapter and detaches it from the activity until
		// onResume.
		if (creationsList != null) {
			firstVisiblePosition = creationsList.getFirstVisiblePosition();
		}
		if (creationsAdapter != null) {
			creationsAdapter.pause();
			creationsAdapter.setActivity(null);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		// Removes the pending like task and posts it again, so it runs next instead of waiting for
		// any delay it was scheduled with.
		if (CommunityUtils.pendingLikeRunnable != null) {
			handler.removeCallbacks(CommunityUtils.pendingLikeRunnable);
			handler.post(CommunityUtils.pendingLikeRunnable);
		}
		super.onPause();
	}

	/**
	 * Releases the adapter and picker dialog and drops the handler and swipe container; the static
	 * ownProfile is kept.
	 */
	@Override
	public void onDestroy() {
		userProfile = null;
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}

		if(creationsAdapter != null) {
			creationsAdapter.release();
		}
		swipeContainer = null;
		handler = null;

		super.onDestroy();
	}
	
	/**
	 * Listener entry point: the same full refresh as a swipe.
	 */
	@Override
	public void refreshProfile() {
		onRefresh();
	}

	/**
	 * Reloads the profile through the one-hour cache, then either does a full refresh or only
	 * redraws the list.
	 */
	@Override
	public void reloadProfile(boolean refresh) {
		requestProfile(false, CommunityUtils.ONE_HOUR);
		if (refresh) {
			onRefresh();
		} else {
			notifyCreationsChanged();
		}
	}

	@Override
	public void notifyCreationsChanged() {
		if (creationsAdapter != null) {
			creationsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Forwards permission results to the picker dialog when one exists.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.logDebug(TAG, "onRequestPermissionsResult");
		if (pickerDialog != null) {
			pickerDialog.onPermissionResult(getActivity(), requestCode, permissions, grantResults);
		}
	}

	/**
	 * Has no arguments, so the instance shows the own profile (profileId -1).
	 */
	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}

}
