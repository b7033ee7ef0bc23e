/*
 * Short-lived activity that does one notification job per launch, chosen by the intent's action in
 * onResume, then finishes. A receive-message intent turns its title and message extras into a
 * system notification whose tap starts this handler again with the view action. The view and
 * launch actions open the launch activity on its library tab and cancel a notification, while the
 * close action only cancels. The protected getters are hooks a subclass overrides to swap actions,
 * target classes or icon while reusing the dispatch in onResume.
 */
package com.landemex.vodacast.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.landemex.vodacast.R;
import com.landemex.vodacast.service.FirebaseMessagingServiceImpl;

import java.util.Random;

public class NotificationActivity extends FragmentActivity {

    protected String getActionViewMessage() {
        return ACTION_VIEW_MESSAGE;
    }
    protected String getActionLaunchMessage() {
        return ACTION_LAUNCH_MESSAGE;
    }
    protected String getActionCloseMessage() {
        return ACTION_CLOSE_MESSAGE;
    }

    protected String getActionReceiveMessage() {
        return FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE;
    }
    protected Class<?> getLaunchActivity() {
        return MainActivity.class;
    }
    protected Class<?> getNotificationHandler() {
        return NotificationActivity.class;
    }
    protected int getNotificationIcon() {
        return R.drawable.notification_icon;
    }

    //Tags
    public static final String ACTION_VIEW_MESSAGE = "com.landemex.vodacast.activity.NotificationActivity.ACTION_VIEW_MESSAGE";
    public static final String ACTION_LAUNCH_MESSAGE = "com.landemex.vodacast.activity.ClipNotificationActivity.ACTION_LAUNCH_MESSAGE";
    public static final String ACTION_CLOSE_MESSAGE = "com.landemex.vodacast.activity.ClipNotificationActivity.ACTION_CLOSE_MESSAGE";

    @Override
    protected void onResume() {
        super.onResume();

        // Dispatch needs non-null extras even for actions that read none; with no extras or no
        // matching action nothing runs and finish() is not called here.
        if(getIntent().getExtras() != null) {
            String action = getIntent().getAction();

            if (action != null) {
                if (action.equals(getActionReceiveMessage())) {
                    onNotification();
                }
                else if (action.equals(getActionViewMessage())) {
                    onViewNotification();
                }
                else if (action.equals(getActionLaunchMessage())) {
                    onLaunchNotification();
                }
                else if (action.equals(getActionCloseMessage())) {
                    onCancelNotification();
                }
            }
        }
    }

    private void onNotification() {
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        // An empty or missing message posts nothing, but the activity still finishes below.
        if (!TextUtils.isEmpty(message)) {
            String ticker = String.format("%s - New Message", getResources().getString(R.string.app_name));

            try {
                // Whitespace runs collapse to single spaces and the result is cut to 45
                // characters. For example, app name "App" and message "Hi\n\n  there" give "App -
                // Hi there". If formatting fails, the generic ticker set above stays.
                ticker = String.format("%s - %s", getResources().getString(R.string.app_name), message.replaceAll("\\s+", " "));

                if (ticker.length() > 45) {
                    ticker = ticker.substring(0, 45);
                }
            }
            catch (Exception ignored) {}

            Random random = new Random();
            // The same random number is the PendingIntent request code and the notification id.
            // Each notification therefore gets its own PendingIntent rather than matching an
            // earlier one with equal action, whose old extras flags 0 would keep.
            int contentIntentId = random.nextInt();

            Intent intent = new Intent(getBaseContext(), getNotificationHandler())
                    .setAction(getActionViewMessage())
                    .putExtra("message", message)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

            // Channels exist only from API 26. Recreating an existing channel id updates just its
            // name and description, so the badge, light and vibration settings take effect only on
            // first creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "push_notification_channel";
                String channelName = "Push Notification";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription("Displays news and promotional content.");
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle((TextUtils.isEmpty(title) ? String.format("%s", getResources().getString(R.string.app_name)) : title))
                    .setTicker(ticker)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setChannelId("push_notification_channel");

            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), contentIntentId, intent, 0);

            builder.setContentIntent(contentIntent);
            // The expanded notification shows the whole message, while the collapsed content text
            // is one line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(contentIntentId, builder.build());
        }

        finish();
    }

    private void onViewNotification() {
        onLaunchNotification();
    }

    private void onLaunchNotification() {

        try {
            // SINGLE_TOP with CLEAR_TOP brings an existing launch activity forward and clears
            // activities above it instead of stacking a new instance. selected_item_id asks it to
            // open the library tab.
            Intent launch = new Intent(getBaseContext(), getLaunchActivity())
                    .setAction(Intent.ACTION_MAIN)
                    .putExtra("getConfig", true)
                    .putExtra("fromNotification", false)
                    .putExtra("selected_item_id", R.id.navigation_library)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(launch);
        } catch (Exception ignored) {}

        // The id extra defaults to 0 when absent; launch failures are ignored, so cancel and
        // finish still run.
        int id = getIntent().getIntExtra("id", 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        finish();
    }

    private void onCancelNotification() {
        int id = getIntent().getIntExtra("id", 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        finish();
    }
}
