/*
 * Receives push messages, turns each data payload into a system notification, and registers the
 * notification channels those notifications are posted to. onMessageReceived reads the type,
 * message and image keys, then downloads and decodes the optional image. It then dispatches on
 * type to a helper that builds the matching Intent and calls showNotification, which checks the
 * user's notification setting, builds the notification for the running SDK level and posts it. On
 * API 26+ createNotificationChannels has to have run before posting, because the channel ids
 * passed to showNotification must already be registered.
 */
package com.obvotra.components.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvotra.components.R;
import com.obvotra.components.activities.ComponentsApplication;
import com.obvotra.components.fragments.HomeFragment;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService{
    /**
     * Target of the intents for the default, open and job notification types. It is null after
     * construction, and getActivityIntent and getJobIntent pass it straight to the Intent
     * constructor.
     */
    public Class<?> activityClass;

    public FcmMessageService(){
        this.activityClass = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logDebug("MLFirebaseMsgService", "Notification: "+remoteMessage);
        if (remoteMessage != null) {
            AppUtils.logDebug("MLFirebaseMsgService", "NotificationFrom: "+remoteMessage.getFrom());
            AppUtils.logDebug("MLFirebaseMsgService", "Notification Message Body: " +remoteMessage.getNotification());
            AppUtils.logDebug("MLFirebaseMsgService", "Notification Message Data: " +remoteMessage.getData());

            if (remoteMessage.getNotification() != null) {
                AppUtils.logDebug("MLFirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
            }

            // A message with no data entries reaches the message check below with a null message,
            // and it is only logged.
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                String type = data.get("type");
                String message = data.get("message");
                String image_uri = data.get("image");

                AppUtils.logDebug("MLFirebaseMsgService", "Notification Type: " + type);
                AppUtils.logDebug("MLFirebaseMsgService", "Notification Message: " + message);
                AppUtils.logDebug("MLFirebaseMsgService", "Notification uri: " + image_uri);

                Bitmap image_bmp = null;
                // The image is fetched only when the image key is present. It is downloaded into a
                // new file in the app cache directory, named with the notif prefix and the jpg
                // extension, and it is decoded only if the download reports success. Otherwise
                // image_bmp stays null and the notification keeps the text style.
                if(image_uri!=null) {
                    String folder = AppUtils.getAppCacheDir(this).getAbsolutePath();
                    String notif_temp_filename = FileSaveUtils.getFileName(this, folder, "notif", "jpg");
                    // The full path is rebuilt from the folder and the returned name, so
                    // downloadImage and loadBitmap use the same file.
                    File notif_temp_file = new File(folder + "/" + notif_temp_filename);
                    AppUtils.logDebug("MLFirebaseMsgService", "tmp notification image folder " + folder + " image " + notif_temp_filename);

                    boolean correct = ImageUtils.downloadImage(this, image_uri, notif_temp_file.getAbsolutePath());

                    if (correct) {
                        image_bmp = ImageUtils.loadBitmap(notif_temp_file);
                    }
                }

                // Without a message nothing is posted, even if an image was downloaded above.
                if (message == null)
                    AppUtils.logError("MLFirebaseMsgService", "Notification arrived with empty message. Bundle:" + data);
                else {
                    // A missing type, "open" and any unrecognised type all get the same default
                    // notification: the activityClass intent on info_channel. Each other type
                    // reads its own payload keys, for example url for market, url and prefix for
                    // job, and effid for effid.
                    if(type == null || type.equals("open"))
                        showNotification(this, message, getActivityIntent(), "info_channel", image_bmp);
                    else if(type.equals("market")){
                        showMarketNotification(message, data.get("url"), image_bmp);
                    }
                    else if(type.equals("effid")){
                        showEffectNotification(message, data.get("effid"), image_bmp);
                    }
                    else if(type.equals("job")){
                        showJobNotification(message, data.get("url"), data.get("prefix"), image_bmp);
                    }
                    else if(type.equals("url")){
                        showUrlNotification(message, data.get("url"), image_bmp);
                    }
                    else if(type.equals("community")){
                        showCommunityNotification(message, data.get("activity"), image_bmp);
                    }
                    else{
                        showNotification(this, message, getActivityIntent(), "info_channel", image_bmp);
                    }



                    AppUtils.logDebug("MLFirebaseMsgService", "Received: " + data.toString());
                }
            }
        }
    }

    /**
     * Every notification type passes through here. The notification setting is checked again, so a
     * disabled setting suppresses the notification even when a caller did not check it. The steps
     * are: build a big-text notification, swap in a big-picture style when a bitmap exists, add
     * colour and channel by SDK level, attach the content intent, then post.
     */
    private static void showNotification(Context context, String msg, Intent intent, String channel_id, Bitmap image_bmp){
        if(HomeFragment.isNotificationsEnabled(context)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            AppUtils.logDebug("MLFirebaseMsgService", "Notification: " + msg + " app: " + context.getString(R.string.app_name));

            // CLEAR_TOP brings an existing instance of the target activity to the front and closes
            // the activities above it, instead of stacking a new copy over them.
            if (intent != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AppUtils.logDebug("MLFirebaseMsgService", "notif channel " + channel_id);

            // The title is always the app name, and the message is both the collapsed text and the
            // big text. Auto-cancel removes the notification when it is tapped, and
            // only-alert-once stops it alerting again when the same id is updated while still
            // shown.
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notif_icon)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSound(defaultSoundUri).setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentText(msg);

            // setStyle replaces the BigTextStyle set above, so with an image the expanded view
            // shows the picture and the message remains only as the collapsed content text.
            if(image_bmp!=null && AppConfig.sdkVersion>=16){
                notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(image_bmp));
                notificationBuilder.setContentText(msg);
            }
            // setColor exists from API 21 and setChannelId from API 26, hence the version checks.
            if (AppConfig.sdkVersion >= 21)
                notificationBuilder.setColor(context.getResources().getColor(R.color.notif_color));

            // On API 26+ the channel decides importance and sound. The id must be one registered
            // by createNotificationChannels, or the notification is not shown.
            if (AppConfig.sdkVersion >= 26)
                notificationBuilder.setChannelId(channel_id);

            if (intent != null) {
                // Request code 0 is shared by all notifications. With FLAG_UPDATE_CURRENT, a new
                // intent equal to a pending one (same action, data and component) replaces that
                // one's extras. For example, a second job notification overwrites the first one's
                // url and prefix.
                // FLAG_IMMUTABLE is required when targeting API 31+; older versions ignore it.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(contentIntent);
            }

            // The id is always 1, so each new notification replaces any earlier one from this
            // service that is still shown.
            if (notificationManager != null)
                notificationManager.notify(1, notificationBuilder.build());
            else
                AppUtils.logError("MLFirebaseMsgService", "Error in notification manager");
        }
    }

    /**
     * Job notifications go out only while ComponentsApplication reports the app as not visible;
     * when it is visible the message is dropped.
     */
    private void showJobNotification(String msg, String server, String prefix, Bitmap image_bmp){
        AppUtils.logDebug("MLFirebaseMsgService", "Job Notification: " + msg+ " app: " + getString(R.string.app_name) + " server: " + server + " prefix: " + prefix );
        AppUtils.logDebug("MLFirebaseMsgService", "App visible: " + ComponentsApplication.isVisible());

        if(HomeFragment.isNotificationsEnabled(this) && !ComponentsApplication.isVisible()) {
            showNotification(this, msg, getJobIntent(server, prefix), "effect_channel", image_bmp);
        }
    }

    private void showEffectNotification(String msg, String effid, Bitmap image_bmp){
        AppUtils.logDebug("MLFirebaseMsgService", "Effid Notification: " + msg+ " app: " + getString(R.string.app_name)+ " effid: "+ effid );
        if(HomeFragment.isNotificationsEnabled(this)) {
            AppUtils.logDebug("MLFirebaseMsgService", "ENTRO EN NOTIFF EFFID");
            showNotification(this, msg, getEffectIntent(effid), "effect_channel", image_bmp);
        }
    }

    private void showCommunityNotification(String msg, String activity_string, Bitmap image_bmp){
        AppUtils.logDebug("MLFirebaseMsgService", "Community Notification: " + msg+ " app: " + getString(R.string.app_name));
        if(HomeFragment.isNotificationsEnabled(this)) {
            AppUtils.logDebug("MLFirebaseMsgService", "ENTRO EN NOTIFF COMMUNITY");
            showNotification(this, msg, getCommunityIntent(activity_string), "community_channel", image_bmp);
        }
    }

    private void showMarketNotification(String msg, String market_package, Bitmap image_bmp){
        AppUtils.logDebug("MLFirebaseMsgService", "Market Notification: " + msg+ " app: " + getString(R.string.app_name) + " market_package: " + market_package );
        if(HomeFragment.isNotificationsEnabled(this)) {
            showNotification(this, msg, getMarketIntent(market_package), "apps_channel", image_bmp);
        }
    }

    private void showUrlNotification(String msg, String url, Bitmap image_bmp){
        AppUtils.logDebug("MLFirebaseMsgService", "Market Notification: " + msg+ " app: " + getString(R.string.app_name) + " url: " + url );
        if(HomeFragment.isNotificationsEnabled(this)) {
            showNotification(this, msg, getUrlIntent(url), "apps_channel", image_bmp);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context){
        // Registers all notification channels; only available on API 26+

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Six channels are registered in one call. Registering a channel id that already exists
        // keeps the user's settings for it, so calling this again does not reset them.
        List<NotificationChannel> channels = new ArrayList<>(10);
        channels.add(createInfoChannel(context));
        channels.add(createAlertChannel(context));
        channels.add(createCommunityChannel(context));
        channels.add(createEffectChannel(context));
        channels.add(createAppsChannel(context));
        channels.add(createPromoChannel(context));
        mNotificationManager.createNotificationChannels(channels);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createInfoChannel(Context context){
        String name = context.getString(R.string.info_channel_name);
        String description = context.getString(R.string.info_channel_description);
        // The info, alert and community channels use default importance, which may make sound. The
        // effect, apps and promo channels use low importance, which on API 26+ shows the
        // notification without sound, whatever sound the builder sets.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("info_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createAlertChannel(Context context){
        String name = context.getString(R.string.alert_channel_name);
        String description = context.getString(R.string.alert_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("alert_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createCommunityChannel(Context context){
        String name = context.getString(R.string.community);
        String description = context.getString(R.string.community_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("community_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createEffectChannel(Context context){
        String name = context.getString(R.string.effect_channel_name);
        String description = context.getString(R.string.effect_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("effect_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createAppsChannel(Context context){
        String name = context.getString(R.string.apps_channel_name);
        String description = context.getString(R.string.apps_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("apps_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static NotificationChannel createPromoChannel(Context context){
        String name = context.getString(R.string.promo_channel_name);
        String description = context.getString(R.string.promo_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("promo_channel", name, importance);
        channel.setDescription(description);

        return channel;
    }

    /**
     * An explicit intent to activityClass in this app, used for the default and open types.
     */
    public Intent getActivityIntent(){
        return new Intent(this, activityClass);
    }

    /**
     * An implicit view intent, so any installed app that handles the URL's scheme can open it.
     */
    public Intent getUrlIntent(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        return intent;
    }

    /**
     * The payload value is appended directly to AppConfig.marketPrefix with no separator added.
     * The result is opened by whichever app handles that URI.
     */
    public Intent getMarketIntent(String market_package){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppConfig.marketPrefix+market_package));

        return intent;
    }

    public Intent getEffectIntent(String effid){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppUtils.buildEffectUri(AppUtils.getAppNameLower(getPackageName()),effid)));
        // setPackage limits resolution of the effect URI to this app's own activities, so no other
        // app receives it.
        intent.setPackage(getPackageName());

        return intent;
    }

    public Intent getCommunityIntent(String activity_string){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String str = AppUtils.buildActivityUri(AppUtils.getAppNameLower(getPackageName()),activity_string);
        AppUtils.logDebug("MLFirebaseMsgService", "Community Notification Uri: "+str );
        intent.setData(Uri.parse(str));
        // As with effects, the URI is resolved only inside this package.
        intent.setPackage(getPackageName());

        return intent;
    }

    public Intent getJobIntent(String server, String prefix){
        // Unlike the view intents, this intent is explicit and carries the server and the
        // shortened prefix as extras.
        Intent intent = new Intent(this, activityClass);

        intent.putExtra("url",server);
        AppUtils.logDebug("MLFirebaseMsgService","prefix: "+prefix);
        // Only the part after the first underscore is kept: "job_abc_1" becomes "abc_1", while
        // "abc" has no underscore and is kept as it is.
        prefix = (prefix.contains("_")) ? prefix.substring(prefix.indexOf("_") + 1) : prefix;
        intent.putExtra("prefix",prefix);
        return intent;
    }
}
