/*
 * Schedules a wake-up alarm that restarts this same service, then plays a sound when the alarm
 * fires. On the first start of an instance, it reads the target time from the intent extras and
 * sets a one-shot AlarmManager entry. The time comes either as minutes from now or as an
 * hour/minute/second string with a next-day flag. The next start on the same instance wakes the
 * screen and starts playback. A status-bar notification with id 0 is posted when the alarm is
 * scheduled; it is removed, and the player released, when the service is destroyed.
 */
package net.zenbevex.Timer6;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmService extends Service implements MediaPlayer.OnCompletionListener {

	// メディアプレイヤーのオブジェクト
	public MediaPlayer player;
	
	/**
	 * Set to 0 until the first onStartCommand on this instance, then 1. Because it lives on the
	 * instance, the sound branch runs only if the same service object is still alive when the
	 * alarm restarts it; a fresh instance schedules again instead.
	 */
	int alarm_rec = 0;
	
	/**
	* サービス開始時に呼ばれるコールバック.<br>
	* 初回は指定時刻にこのサービスを再び起動するアラームを設定し、2回目以降はアラーム音を鳴らす.
	*
	* onStartCommand.
	* @param intent インテント(サービスの開始に対するインテント)
	* @param flags 開始要求のフラグ
	* @param startId サービス開始時に生成されたサービスの開始単位のID
	* @return 戻り値
	*/	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        
		int timeint = 0, hourAlarm = 0, minuteAlarm = 0, secondAlarm = 0;
        String text = "";

        if(alarm_rec == 0){
            alarm_rec = 1;
            Bundle extras = intent.getExtras();  
            if (extras != null) {
               
               // timeint is minutes as a decimal string. When it is present it takes priority, and
               // h_m_s is not read.
               text = extras.getString("timeint");
               if(text != null){
            	   timeint = Integer.valueOf(text);
               }
               else {
                   text = extras.getString("h_m_s");
                   if(text != null){
                       // Expects three '/'-separated integers; for example "7/30/0" means
                       // 07:30:00. Fewer parts throw ArrayIndexOutOfBoundsException and
                       // non-numbers throw NumberFormatException, and neither is caught here.
                       String[] h_m_s  = text.split("/");
                       hourAlarm = Integer.valueOf(h_m_s[0]);
                       minuteAlarm = Integer.valueOf(h_m_s[1]);
                       secondAlarm = Integer.valueOf(h_m_s[2]);
                       // 翌日指定の有無
                       text = extras.getString("yokujitu");
                   }else {
                       text = extras.getString("yokujitu");
                       if(text == null){
                          showToast(this, "不正データを受け取りました。");
                       }
                   }
               }
            }
            
            // アラーム通知のためのアラーム設定
            Intent i = new Intent(this, AlarmService.class);
            // Uses the same component, request code 0 and FLAG_ONE_SHOT as
            // Timer6Activity.AlarmCancel, so that call matches and cancels this alarm.
            PendingIntent sender = 
                    PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
            
            // アラーム時刻の設定
            Calendar calendar = Calendar.getInstance();
            if(timeint != 0){
            	calendar.setTimeInMillis(System.currentTimeMillis());
            	calendar.add(Calendar.SECOND, timeint*60);
            }else{
                int year_n = calendar.get(Calendar.YEAR);
                int month_n = calendar.get(Calendar.MONTH);
                int day_n = calendar.get(Calendar.DAY_OF_MONTH);
         	   
                // set leaves the millisecond field at its current value. For "7/30/0" the result
                // is today at 07:30:00 plus those milliseconds, moved one day ahead below if the
                // flag is "true".
                calendar.set(year_n, month_n, day_n, hourAlarm, minuteAlarm, secondAlarm);
                // text now holds the yokujitu extra or null. Comparing from the literal treats
                // null as false.
                if("true".equals(text)){
                	//翌日
             	   calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            
            // アラーム設定
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE); 
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            
            showToast(this, "アラームサービスを開始しました。");
            showNotification(this, R.drawable.icon, "アラームサービス", 
               "アラームサービス", "アラームサービスを開始しました。");


        }else{
            // アラーム鳴動
       	     player = null;
         	// The bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. playSound
         	// returns once playback has started, so the lock is released right after, and
         	// ON_AFTER_RELEASE keeps the screen on a while longer.
         	PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
        	PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Your App Tag");
        	wakelock.acquire();
            playSound();
            Toast.makeText(this, "Alerm! Alarm!", Toast.LENGTH_SHORT).show();
            wakelock.release();
        }
		return START_NOT_STICKY;
	}
	
	/**
	* サービス停止時に呼ばれるコールバック.<br>
	* ステータスバーに通知中のメッセージが表示されている場合には、これを削除する.
	*
	* onDestroy.
	*/	
	@Override
	public void onDestroy() {
    	// Notification Managerの取得  
    	NotificationManager nm = 
    			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
		// Removes the notice that showNotification posted under the same id 0.
		nm.cancel(0);

		stopSound();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Releases any earlier player first, so only one plays at a time; onCompletion releases this
	 * one when the track ends.
	 */
	public void playSound(){
		try{
			// メディアプレイヤーが再生中の場合は停止する
			stopSound();

			// メディアプレイヤーのインスタンス生成
			player = MediaPlayer.create(this, R.raw.schumann);
			player.setVolume(4.0f, 4.0f);

			// 再生位置を一番最初にする
			player.seekTo(0);
			// 再生開始
			player.start();
			// 再生完了のリスナー
			player.setOnCompletionListener(this);
			
		} catch(Exception e){
			Log.v("INFO", e.getMessage());
		}
	}
	
	/**
	 * The null check plus the reset to null let playSound, onCompletion and onDestroy call this in
	 * any order. Exceptions from stop or release are swallowed.
	 */
	public void stopSound(){
		try{
			if(player != null){
				// 再生停止
				player.stop();
				player.setOnCompletionListener(null);
				player.release();
				player = null;
			}
		} catch(Exception e){
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// 効果音の終了処理
		stopSound();

	}
	
    /**
     * Cancelling id 0 before notify replaces any earlier notice. Tapping the notice opens
     * Timer6Activity.
     */
    private void showNotification(Context context, int iconID, String ticker,   
            String title, String message) {  
  
        // Notification Managerの取得  
        NotificationManager nm = 
        		(NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
  
        // Notificationのインスタンス化  
        Notification notification = new Notification(iconID, ticker, 
            System.currentTimeMillis());  
  
        PendingIntent intent = PendingIntent.getActivity(context, 0, 
            new Intent(context, Timer6Activity.class), 0);  
  
        // Notificationに詳細情報を設定  
        notification.setLatestEventInfo(context, title, message, intent);    
  
        // 通知 
		nm.cancel(0);
        nm.notify(0, notification);  
    }  
	
	private static void showToast(Context context, String text){
    	Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
}
