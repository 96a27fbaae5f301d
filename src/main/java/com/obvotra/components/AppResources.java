package com.obvotra.components;

/**
 * Maps the shared library's resource names onto the app's resources (one nested class per resource
 * kind, as the library code names them).
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Animations {
        private Animations() {
        }
        public static final int slide_out_down = R.anim.slide_out_down;
        public static final int slide_up_dialog = R.anim.slide_up_dialog;
    }

    public static final class Bools {
        private Bools() {
        }
        public static final int isPhablet = R.bool.isPhablet;
        public static final int isTablet = R.bool.isTablet;
    }

    public static final class ColorRes {
        private ColorRes() {
        }
        public static final int app_color = R.color.app_color;
        public static final int bg_color = R.color.bg_color;
        public static final int community_link_color = R.color.community_link_color;
        public static final int darkgray = R.color.darkgray;
        public static final int drawer_color_without_transparency = R.color.drawer_color_without_transparency;
        public static final int grid_text_bg = R.color.grid_text_bg;
        public static final int grid_text_color_alpha = R.color.grid_text_color_alpha;
        public static final int notif_color = R.color.notif_color;
        public static final int pa_color = R.color.pa_color;
        public static final int pf_color = R.color.pf_color;
        public static final int pickphotodialog_content_without_transparency = R.color.pickphotodialog_content_without_transparency;
        public static final int pm_color = R.color.pm_color;
        public static final int pnnt_color = R.color.pnnt_color;
        public static final int primary_color_dark = R.color.primary_color_dark;
        public static final int primary_color_dark_translucent = R.color.primary_color_dark_translucent;
        public static final int ps_color = R.color.ps_color;
        public static final int ptl_color = R.color.ptl_color;
        public static final int refresh_color = R.color.refresh_color;
        public static final int refresh_color_2 = R.color.refresh_color_2;
        public static final int refresh_color_3 = R.color.refresh_color_3;
        public static final int refresh_color_4 = R.color.refresh_color_4;
        public static final int sb_color = R.color.sb_color;
        public static final int search_hint_text_color = R.color.search_hint_text_color;
        public static final int search_text_color = R.color.search_text_color;
        public static final int sp_color = R.color.sp_color;
        public static final int sv_color = R.color.sv_color;
        public static final int transparent = R.color.transparent;
        public static final int white = R.color.white;
    }

    public static final class Dimen {
        private Dimen() {
        }
        public static final int image_viewpager_height = R.dimen.image_viewpager_height;
        public static final int image_viewpager_padding = R.dimen.image_viewpager_padding;
        public static final int image_viewpager_width = R.dimen.image_viewpager_width;
        public static final int image_viewpager_width_land = R.dimen.image_viewpager_width_land;
    }

    public static final class DimenRes {
        private DimenRes() {
        }
        public static final int relatedEffects_gridviewPadding = R.dimen.relatedEffects_gridviewPadding;
        public static final int relatedEffects_height = R.dimen.relatedEffects_height;
        public static final int relatedEffects_width = R.dimen.relatedEffects_width;
    }

    public static final class Dimens {
        private Dimens() {
        }
        public static final int drawer_size = R.dimen.drawer_size;
    }

    public static final class DrawableRes {
        private DrawableRes() {
        }
        public static final int alert_icon = R.drawable.alert_icon;
        public static final int btn_like = R.drawable.btn_like;
        public static final int button_selector_grid = R.drawable.button_selector_grid;
        public static final int clut_60s = R.drawable.clut_60s;
        public static final int clut_analog = R.drawable.clut_analog;
        public static final int clut_cold = R.drawable.clut_cold;
        public static final int clut_lomo = R.drawable.clut_lomo;
        public static final int clut_summer = R.drawable.clut_summer;
        public static final int clut_sunny = R.drawable.clut_sunny;
        public static final int clut_sutro = R.drawable.clut_sutro;
        public static final int clut_vivid = R.drawable.clut_vivid;
        public static final int clut_warm = R.drawable.clut_warm;
        public static final int default_profile = R.drawable.default_profile;
        public static final int delete = R.drawable.delete;
        public static final int drawer_android = R.drawable.drawer_android;
        public static final int drawer_community = R.drawable.drawer_community;
        public static final int drawer_home = R.drawable.drawer_home;
        public static final int drawer_menu_go = R.drawable.drawer_menu_go;
        public static final int drawer_menu_search = R.drawable.drawer_menu_search;
        public static final int drawer_settings = R.drawable.drawer_settings;
        public static final int drawer_shadow = R.drawable.drawer_shadow;
        public static final int drawer_tutorial = R.drawable.drawer_tutorial;
        public static final int like_fill = R.drawable.like_fill;
        public static final int logo = R.drawable.logo;
        public static final int no_thumb = R.drawable.no_thumb;
        public static final int no_thumb2 = R.drawable.no_thumb2;
        public static final int no_thumb_transparent = R.drawable.no_thumb_transparent;
        public static final int notif_icon = R.drawable.notif_icon;
        public static final int texfield_searchview_holo_light = R.drawable.texfield_searchview_holo_light;
        public static final int watermark = R.drawable.watermark;
    }

    public static final class Id {
        private Id() {
        }
        public static final int LinearLayout02 = R.id.LinearLayout02;
        public static final int action_search = R.id.action_search;
        public static final int ad_fml = R.id.ad_fml;
        public static final int ad_home = R.id.ad_home;
        public static final int add_comment_image = R.id.add_comment_image;
        public static final int app_icon = R.id.app_icon;
        public static final int app_logo_otherapps = R.id.app_logo_otherapps;
        public static final int appnameOtherApps = R.id.appnameOtherApps;
        public static final int appnameTutorial = R.id.appnameTutorial;
        public static final int avatar = R.id.avatar;
        public static final int bio = R.id.bio;
        public static final int button_card = R.id.button_card;
        public static final int button_comment = R.id.button_comment;
        public static final int button_follow = R.id.button_follow;
        public static final int button_like = R.id.button_like;
        public static final int button_ops = R.id.button_ops;
        public static final int button_refilter = R.id.button_refilter;
        public static final int button_share = R.id.button_share;
        public static final int button_view_original = R.id.button_view_original;
        public static final int buttons_layout = R.id.buttons_layout;
        public static final int camera = R.id.camera;
        public static final int cancel_button = R.id.cancel_button;
        public static final int cancel_video_status = R.id.cancel_video_status;
        public static final int cancel_video_status_pickphoto = R.id.cancel_video_status_pickphoto;
        public static final int card = R.id.card;
        public static final int cardview = R.id.cardview;
        public static final int cat_land = R.id.cat_land;
        public static final int cat_normal = R.id.cat_normal;
        public static final int category_layout = R.id.category_layout;
        public static final int category_listview = R.id.category_listview;
        public static final int category_more = R.id.category_more;
        public static final int category_name = R.id.category_name;
        public static final int change_size = R.id.change_size;
        public static final int comment = R.id.comment;
        public static final int comment_edit = R.id.comment_edit;
        public static final int comment_listview = R.id.comment_listview;
        public static final int comments_layout = R.id.comments_layout;
        public static final int community_fragment_container = R.id.community_fragment_container;
        public static final int community_search_pager = R.id.community_search_pager;
        public static final int community_tab_container = R.id.community_tab_container;
        public static final int content_frame = R.id.content_frame;
        public static final int corner_fav = R.id.corner_fav;
        public static final int corner_new = R.id.corner_new;
        public static final int created_with = R.id.created_with;
        public static final int creation_button_side = R.id.creation_button_side;
        public static final int creation_card_view = R.id.creation_card_view;
        public static final int creation_full_image = R.id.creation_full_image;
        public static final int creation_image = R.id.creation_image;
        public static final int creation_like_number = R.id.creation_like_number;
        public static final int creation_thumb = R.id.creation_thumb;
        public static final int creation_username = R.id.creation_username;
        public static final int creation_username_layout = R.id.creation_username_layout;
        public static final int creations_empty_message = R.id.creations_empty_message;
        public static final int creations_listview = R.id.creations_listview;
        public static final int creations_progress = R.id.creations_progress;
        public static final int creations_refresh = R.id.creations_refresh;
        public static final int date = R.id.date;
        public static final int descriptionOtherApps = R.id.descriptionOtherApps;
        public static final int descriptionTutorial = R.id.descriptionTutorial;
        public static final int done_coord_layout = R.id.done_coord_layout;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int edit_profile = R.id.edit_profile;
        public static final int edit_profile_description = R.id.edit_profile_description;
        public static final int edit_profile_logout = R.id.edit_profile_logout;
        public static final int edit_profile_name = R.id.edit_profile_name;
        public static final int edit_profile_progress = R.id.edit_profile_progress;
        public static final int edit_profile_save = R.id.edit_profile_save;
        public static final int effAutor = R.id.effAutor;
        public static final int effDescription = R.id.effDescription;
        public static final int effName = R.id.effName;
        public static final int effName_frame = R.id.effName_frame;
        public static final int effect_description = R.id.effect_description;
        public static final int effect_name = R.id.effect_name;
        public static final int effect_thumb = R.id.effect_thumb;
        public static final int explore_empty = R.id.explore_empty;
        public static final int explore_progress = R.id.explore_progress;
        public static final int fab_plus_favorite = R.id.fab_plus_favorite;
        public static final int fab_star = R.id.fab_star;
        public static final int fab_user_style = R.id.fab_user_style;
        public static final int facebook = R.id.facebook;
        public static final int failed_corner = R.id.failed_corner;
        public static final int favorites_empty = R.id.favorites_empty;
        public static final int favorites_empty_description = R.id.favorites_empty_description;
        public static final int favorites_empty_title = R.id.favorites_empty_title;
        public static final int followers_layout = R.id.followers_layout;
        public static final int followers_number = R.id.followers_number;
        public static final int following_layout = R.id.following_layout;
        public static final int following_number = R.id.following_number;
        public static final int frame_city = R.id.frame_city;
        public static final int frame_fruit = R.id.frame_fruit;
        public static final int frame_girl = R.id.frame_girl;
        public static final int frame_oldcar = R.id.frame_oldcar;
        public static final int frame_parent = R.id.frame_parent;
        public static final int frame_parrot = R.id.frame_parrot;
        public static final int frame_rose = R.id.frame_rose;
        public static final int gallery = R.id.gallery;
        public static final int gridview_container = R.id.gridview_container;
        public static final int gridview_fml = R.id.gridview_fml;
        public static final int gridview_optl = R.id.gridview_optl;
        public static final int hash_search = R.id.hash_search;
        public static final int header_profile_pic = R.id.header_profile_pic;
        public static final int header_top = R.id.header_top;
        public static final int header_username = R.id.header_username;
        public static final int home_image_pager = R.id.home_image_pager;
        public static final int home_listview_categories = R.id.home_listview_categories;
        public static final int home_swipedown_container = R.id.home_swipedown_container;
        public static final int icon_market = R.id.icon_market;
        public static final int image = R.id.image;
        public static final int imageOtherApps = R.id.imageOtherApps;
        public static final int imageTutorial = R.id.imageTutorial;
        public static final int image_frame = R.id.image_frame;
        public static final int left_drawer = R.id.left_drawer;
        public static final int likes_frame = R.id.likes_frame;
        public static final int likes_people = R.id.likes_people;
        public static final int line_bottom = R.id.line_bottom;
        public static final int list_otherapps = R.id.list_otherapps;
        public static final int list_tutorial = R.id.list_tutorial;
        public static final int listview_creations = R.id.listview_creations;
        public static final int lock = R.id.lock;
        public static final int lock_opt = R.id.lock_opt;
        public static final int main_content = R.id.main_content;
        public static final int more_information = R.id.more_information;
        public static final int new_creation_image = R.id.new_creation_image;
        public static final int new_creation_post = R.id.new_creation_post;
        public static final int new_creation_progress = R.id.new_creation_progress;
        public static final int new_creation_title = R.id.new_creation_title;
        public static final int ok_video_status = R.id.ok_video_status;
        public static final int ok_video_status_pickphoto = R.id.ok_video_status_pickphoto;
        public static final int option_search = R.id.option_search;
        public static final int original_thumb = R.id.original_thumb;
        public static final int pick_crop = R.id.pick_crop;
        public static final int pick_rechoose = R.id.pick_rechoose;
        public static final int pick_save = R.id.pick_save;
        public static final int pickphoto_header = R.id.pickphoto_header;
        public static final int pickphoto_scroll_view = R.id.pickphoto_scroll_view;
        public static final int play = R.id.play;
        public static final int post_number = R.id.post_number;
        public static final int preview_box = R.id.preview_box;
        public static final int preview_mask = R.id.preview_mask;
        public static final int preview_panel = R.id.preview_panel;
        public static final int preview_photo = R.id.preview_photo;
        public static final int preview_progress = R.id.preview_progress;
        public static final int profile_avatar = R.id.profile_avatar;
        public static final int progress = R.id.progress;
        public static final int progress_video = R.id.progress_video;
        public static final int progress_video_status = R.id.progress_video_status;
        public static final int progress_video_status_pickphoto = R.id.progress_video_status_pickphoto;
        public static final int refilter_array = R.id.refilter_array;
        public static final int refilter_array_thumbs = R.id.refilter_array_thumbs;
        public static final int refilter_back = R.id.refilter_back;
        public static final int refilter_dialog_allow_option = R.id.refilter_dialog_allow_option;
        public static final int refilter_number = R.id.refilter_number;
        public static final int refilter_original_thumb = R.id.refilter_original_thumb;
        public static final int refresh_layout = R.id.refresh_layout;
        public static final int related_gridview = R.id.related_gridview;
        public static final int related_noXmlDescription = R.id.related_noXmlDescription;
        public static final int root = R.id.root;
        public static final int search_button = R.id.search_button;
        public static final int search_plate = R.id.search_plate;
        public static final int search_src_text = R.id.search_src_text;
        public static final int send_button = R.id.send_button;
        public static final int sign_in_button = R.id.sign_in_button;
        public static final int sign_in_password = R.id.sign_in_password;
        public static final int sign_in_progress = R.id.sign_in_progress;
        public static final int sign_in_username = R.id.sign_in_username;
        public static final int splash = R.id.splash;
        public static final int style_progress = R.id.style_progress;
        public static final int swipe_container = R.id.swipe_container;
        public static final int switch_refilter = R.id.switch_refilter;
        public static final int tabprofile_header = R.id.tabprofile_header;
        public static final int text = R.id.text;
        public static final int text1 = R.id.text1;
        public static final int text1_pickphoto = R.id.text1_pickphoto;
        public static final int text_frame = R.id.text_frame;
        public static final int text_main_seen = R.id.text_main_seen;
        public static final int time_text = R.id.time_text;
        public static final int touch_image = R.id.touch_image;
        public static final int touch_image_toggle = R.id.touch_image_toggle;
        public static final int unlock_icon = R.id.unlock_icon;
        public static final int unlock_icon_options = R.id.unlock_icon_options;
        public static final int user_avatar = R.id.user_avatar;
        public static final int user_list = R.id.user_list;
        public static final int user_list_avatar = R.id.user_list_avatar;
        public static final int user_list_empty = R.id.user_list_empty;
        public static final int user_list_name = R.id.user_list_name;
        public static final int user_list_progress = R.id.user_list_progress;
        public static final int username = R.id.username;
        public static final int video_status_fml = R.id.video_status_fml;
        public static final int video_status_pickphoto = R.id.video_status_pickphoto;
        public static final int video_view = R.id.video_view;
        public static final int viewpager_gradient = R.id.viewpager_gradient;
        public static final int viewpager_image_imageview = R.id.viewpager_image_imageview;
        public static final int viewpager_image_title = R.id.viewpager_image_title;
        public static final int viewpager_progress = R.id.viewpager_progress;
        public static final int wait_progress = R.id.wait_progress;
        public static final int warning = R.id.warning;
    }

    public static final class IntegerRes {
        private IntegerRes() {
        }
        public static final int undobar_hide_delay = R.integer.undobar_hide_delay;
    }

    public static final class Layout {
        private Layout() {
        }
        public static final int activity_community_search = R.layout.activity_community_search;
        public static final int activity_creation_image = R.layout.activity_creation_image;
        public static final int activity_edit_profile = R.layout.activity_edit_profile;
        public static final int activity_new_creation = R.layout.activity_new_creation;
        public static final int activity_sign_in = R.layout.activity_sign_in;
        public static final int activity_touch_image = R.layout.activity_touch_image;
        public static final int activity_user_list = R.layout.activity_user_list;
        public static final int cat_other_app = R.layout.cat_other_app;
        public static final int cat_other_app_land = R.layout.cat_other_app_land;
        public static final int cat_tutorial = R.layout.cat_tutorial;
        public static final int comment_layout = R.layout.comment_layout;
        public static final int comment_listview = R.layout.comment_listview;
        public static final int community_activity = R.layout.community_activity;
        public static final int community_fragment = R.layout.community_fragment;
        public static final int creationlistview = R.layout.creationlistview;
        public static final int creations_title = R.layout.creations_title;
        public static final int custom_drawer_item = R.layout.custom_drawer_item;
        public static final int drawer = R.layout.drawer;
        public static final int fbgrid = R.layout.fbgrid;
        public static final int fbgrid_md = R.layout.fbgrid_md;
        public static final int fbgrid_md_giant = R.layout.fbgrid_md_giant;
        public static final int fbgrid_styles = R.layout.fbgrid_styles;
        public static final int fragment_creations = R.layout.fragment_creations;
        public static final int fragment_mainlazy = R.layout.fragment_mainlazy;
        public static final int header_drawer = R.layout.header_drawer;
        public static final int home_category = R.layout.home_category;
        public static final int home_fragment = R.layout.home_fragment;
        public static final int main = R.layout.main;
        public static final int name_image_object = R.layout.name_image_object;
        public static final int option_list = R.layout.option_list;
        public static final int otherapps_fragment = R.layout.otherapps_fragment;
        public static final int pickphotodialog = R.layout.pickphotodialog;
        public static final int progress_layout = R.layout.progress_layout;
        public static final int refilter_dialog = R.layout.refilter_dialog;
        public static final int related_dialog = R.layout.related_dialog;
        public static final int spinner_locktext_adapter = R.layout.spinner_locktext_adapter;
        public static final int splash = R.layout.splash;
        public static final int tab_profile = R.layout.tab_profile;
        public static final int tutorial_fragment = R.layout.tutorial_fragment;
        public static final int user_autocomplete_list_item = R.layout.user_autocomplete_list_item;
        public static final int user_list_item = R.layout.user_list_item;
        public static final int viewpager_home_header = R.layout.viewpager_home_header;
        public static final int viewpager_image = R.layout.viewpager_image;
    }

    public static final class MenuRes {
        private MenuRes() {
        }
        public static final int fml_menu = R.menu.fml_menu;
        public static final int options_search = R.menu.options_search;
    }

    public static final class Strings {
        private Strings() {
        }
        public static final int alert_channel_description = R.string.alert_channel_description;
        public static final int alert_channel_name = R.string.alert_channel_name;
        public static final int allow_public_refilter = R.string.allow_public_refilter;
        public static final int amazon_not_found = R.string.amazon_not_found;
        public static final int app_name = R.string.app_name;
        public static final int app_not_installed = R.string.app_not_installed;
        public static final int apps_channel_description = R.string.apps_channel_description;
        public static final int apps_channel_name = R.string.apps_channel_name;
        public static final int backup = R.string.backup;
        public static final int backup_favorites = R.string.backup_favorites;
        public static final int block_user = R.string.block_user;
        public static final int by = R.string.by;
        public static final int cancel = R.string.cancel;
        public static final int card = R.string.card;
        public static final int change = R.string.change;
        public static final int char_limit_warning = R.string.char_limit_warning;
        public static final int choose_server = R.string.choose_server;
        public static final int chooseframe = R.string.chooseframe;
        public static final int clear_favorites = R.string.clear_favorites;
        public static final int clipboard_text = R.string.clipboard_text;
        public static final int community = R.string.community;
        public static final int community_channel_description = R.string.community_channel_description;
        public static final int created_with = R.string.created_with;
        public static final int creation_refilters = R.string.creation_refilters;
        public static final int delete = R.string.delete;
        public static final int disallow_public_refilter = R.string.disallow_public_refilter;
        public static final int done = R.string.done;
        public static final int dont_show_again = R.string.dont_show_again;
        public static final int downloading = R.string.downloading;
        public static final int drawer_close = R.string.drawer_close;
        public static final int drawer_open = R.string.drawer_open;
        public static final int edit_profile = R.string.edit_profile;
        public static final int effect_channel_description = R.string.effect_channel_description;
        public static final int effect_channel_name = R.string.effect_channel_name;
        public static final int empty_favs = R.string.empty_favs;
        public static final int empty_userstyle = R.string.empty_userstyle;
        public static final int empty_userstyle_title = R.string.empty_userstyle_title;
        public static final int erase = R.string.erase;
        public static final int erase_favorite_message = R.string.erase_favorite_message;
        public static final int error_profile = R.string.error_profile;
        public static final int error_short = R.string.error_short;
        public static final int eula_text = R.string.eula_text;
        public static final int exit_refilter = R.string.exit_refilter;
        public static final int external_storage_off = R.string.external_storage_off;
        public static final int facebook_login = R.string.facebook_login;
        public static final int favorites = R.string.favorites;
        public static final int favorites_backup_dialog = R.string.favorites_backup_dialog;
        public static final int favorites_cleared = R.string.favorites_cleared;
        public static final int favorites_restored = R.string.favorites_restored;
        public static final int favorites_stored = R.string.favorites_stored;
        public static final int follow = R.string.follow;
        public static final int followers = R.string.followers;
        public static final int following = R.string.following;
        public static final int free = R.string.free;
        public static final int free_today = R.string.free_today;
        public static final int gps_error_message = R.string.gps_error_message;
        public static final int gps_error_title = R.string.gps_error_title;
        public static final int home = R.string.home;
        public static final int info_channel_description = R.string.info_channel_description;
        public static final int info_channel_name = R.string.info_channel_name;
        public static final int internet_action = R.string.internet_action;
        public static final int liked_by = R.string.liked_by;
        public static final int likes = R.string.likes;
        public static final int loading = R.string.loading;
        public static final int loading_effect = R.string.loading_effect;
        public static final int main = R.string.main;
        public static final int many_open_windows = R.string.many_open_windows;
        public static final int more_info = R.string.more_info;
        public static final int need_to_install = R.string.need_to_install;
        public static final int need_to_install2 = R.string.need_to_install2;
        public static final int no_fav1 = R.string.no_fav1;
        public static final int no_gallery_detected = R.string.no_gallery_detected;
        public static final int no_internet = R.string.no_internet;
        public static final int no_internet_title = R.string.no_internet_title;
        public static final int no_message_warning = R.string.no_message_warning;
        public static final int no_thanks = R.string.no_thanks;
        public static final int no_title_warning = R.string.no_title_warning;
        public static final int none = R.string.none;
        public static final int ok = R.string.ok;
        public static final int ok2 = R.string.ok2;
        public static final int ok_normal = R.string.ok_normal;
        public static final int package_name = R.string.package_name;
        public static final int permission_read_rejected = R.string.permission_read_rejected;
        public static final int permission_write_rejected = R.string.permission_write_rejected;
        public static final int pick_color = R.string.pick_color;
        public static final int play_not_found = R.string.play_not_found;
        public static final int please_wait = R.string.please_wait;
        public static final int premium = R.string.premium;
        public static final int processing = R.string.processing;
        public static final int promo_channel_description = R.string.promo_channel_description;
        public static final int promo_channel_name = R.string.promo_channel_name;
        public static final int ready2 = R.string.ready2;
        public static final int refilter_disabled = R.string.refilter_disabled;
        public static final int removed = R.string.removed;
        public static final int report_inappropriate = R.string.report_inappropriate;
        public static final int report_ok = R.string.report_ok;
        public static final int required_permission_read_storage = R.string.required_permission_read_storage;
        public static final int required_permission_write_storage = R.string.required_permission_write_storage;
        public static final int retry = R.string.retry;
        public static final int review_license = R.string.review_license;
        public static final int saved = R.string.saved;
        public static final int search = R.string.search;
        public static final int search_empty_description = R.string.search_empty_description;
        public static final int search_empty_title = R.string.search_empty_title;
        public static final int select_error = R.string.select_error;
        public static final int select_photo_first = R.string.select_photo_first;
        public static final int select_server_first = R.string.select_server_first;
        public static final int server_error = R.string.server_error;
        public static final int server_error_text = R.string.server_error_text;
        public static final int settings = R.string.settings;
        public static final int share = R.string.share;
        public static final int show_comments = R.string.show_comments;
        public static final int sign_in = R.string.sign_in;
        public static final int sign_in_failed = R.string.sign_in_failed;
        public static final int sign_in_missing = R.string.sign_in_missing;
        public static final int submit_community = R.string.submit_community;
        public static final int sure_confirm = R.string.sure_confirm;
        public static final int thumbnails = R.string.thumbnails;
        public static final int try_our_apps = R.string.try_our_apps;
        public static final int tutorials = R.string.tutorials;
        public static final int unfollow = R.string.unfollow;
        public static final int updating_favorites = R.string.updating_favorites;
        public static final int uploading_state = R.string.uploading_state;
        public static final int view_creation = R.string.view_creation;
        public static final int view_original = R.string.view_original;
    }

    public static final class Style {
        private Style() {
        }
        public static final int Theme_AlertDialogStyle = R.style.Theme_AlertDialogStyle;
        public static final int Theme_ProgressDialogStyle = R.style.Theme_ProgressDialogStyle;
    }

    public static final class StyleRes2 {
        private StyleRes2() {
        }
        public static final int CommentDialogStyle = R.style.CommentDialogStyle;
        public static final int PickPhotoDialogStyle = R.style.PickPhotoDialogStyle;
        public static final int Theme_AlertDialogStyle = R.style.Theme_AlertDialogStyle;
        public static final int Theme_ProgressDialogStyle = R.style.Theme_ProgressDialogStyle;
    }

    public static final class Styles {
        private Styles() {
        }
        public static final int Theme_ProgressDialogStyle = R.style.Theme_ProgressDialogStyle;
    }
}
