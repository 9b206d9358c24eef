/*
 * Receives push messages and, only while the static foreground flag is false, posts them as a
 * high-priority system notification that opens the app's launcher activity. Other code sets the
 * flag through setAppInForeground. The notification channel is created in onCreate, before any
 * message arrives, and sendNotification posts to it. Content comes from the message's notification
 * block, or else from "title" and "body" data keys, and every data pair travels into the launch
 * intent as an extra.
 */
package com.ixvabex.island;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging 服务
 * 处理推送消息的接收和显示
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "FCM";
    private static final String CHANNEL_ID = "fcm_default_channel";
    
    // 应用是否在前台
    private static boolean s_IsAppInForeground = false;
    
    /**
     * 设置应用前台状态
     */
    public static void setAppInForeground(boolean isInForeground)
    {
        s_IsAppInForeground = isInForeground;
    }
    
    /**
     * 获取应用是否在前台
     */
    public static boolean isAppInForeground()
    {
        return s_IsAppInForeground;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // 创建通知渠道
        createNotificationChannel();
    }
    
    /**
     * 接收推送消息，应用在后台时显示系统通知
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        
        // 如果应用在前台，不显示系统通知
        if (s_IsAppInForeground)
        {
            Log.d(TAG, "App is in foreground, skipping notification");
            return;
        }
        // 处理消息数据
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        
        // 处理通知消息
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A notification block wins. Data pairs are still copied into the tap intent, so the
            // opened activity can read them as extras.
            sendNotification(
                remoteMessage.getNotification().getTitle(),
                remoteMessage.getNotification().getBody(),
                remoteMessage.getData()
            );
        }
        else
        {
            // 如果没有通知字段，但有数据字段，也显示通知
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            if (title != null || body != null)
            {
                sendNotification(title, body, remoteMessage.getData());
            }
        }
    }
    
    /**
     * 当FCM Token更新时调用
     */
    @Override
    public void onNewToken(String token)
    {
        // The token is not stored or sent anywhere here; only a generic line is logged.
        Log.d(TAG, "Refreshed token");
    }
    
    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannel()
    {
        // Channels exist only from API 26. On older versions the builder's priority and defaults
        // control the alert instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // 创建新渠道（高重要性，支持横幅显示）
            String channelName = "Firebase Cloud Messaging";
            String channelDescription = "Firebase Cloud Messaging通知渠道";
            int importance = NotificationManager.IMPORTANCE_HIGH; // 高重要性，支持横幅
            
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                channelName,
                importance
            );
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            // Bypassing Do Not Disturb also depends on the user granting the app Do Not Disturb
            // access.
            channel.setBypassDnd(true); // 绕过勿扰模式
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * 发送通知
     */
    private void sendNotification(String title, String messageBody, Map<String, String> data)
    {
        // Without a launcher intent nothing is posted, because there would be no activity for a
        // tap to open.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
        {
            return;
        }
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // 将数据添加到Intent中
        if (data != null)
        {
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        
        // 普通通知的PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // 全屏通知的PendingIntent
        Intent fullScreenIntent = new Intent(intent);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (data != null)
        {
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                fullScreenIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 1, fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        // 获取应用名称作为默认标题
        String appName = "通知";
        // getIdentifier returns 0 when no resource has that name, so the title falls back to the
        // fixed string and the icon to the system info icon.
        int stringId = getResources().getIdentifier("app_name", "string", getPackageName());
        if (stringId != 0)
        {
            appName = getString(stringId);
        }
        
        // 获取通知图标，如果不存在则使用系统默认图标
        int iconId = getResources().getIdentifier("ic_notification", "drawable", getPackageName());
        if (iconId == 0)
        {
            iconId = android.R.drawable.ic_dialog_info;
        }
        
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setContentTitle(title != null ? title : appName)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setFullScreenIntent(fullScreenPendingIntent, true) // 启用全屏通知（横幅）
                        .setPriority(NotificationCompat.PRIORITY_MAX) // 最高优先级
                        .setDefaults(NotificationCompat.DEFAULT_ALL) // 使用默认的声音、振动和灯光
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 在锁屏上显示
                        .setOnlyAlertOnce(false) // 每次都显示横幅
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE); // 消息类别
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        if (notificationManager != null)
        {
            // 使用固定的通知ID，这样多次推送的通知会覆盖之前的通知
            // 这样可以确保只有一个通知显示在系统通知栏
            int notificationId = 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
