/*
 * Builds the screen in code and turns button clicks into AlarmService starts plus a live clock
 * view. The start button picks a 1, 3 or 5 minute timer from the radio group. The setting button
 * validates the hour, minute and second fields and the next-day box. Both stop any running
 * AlarmService, start a fresh one with the time in its extras, and attach Timer3DrawView with a 10
 * ms redraw timer. The cancel button removes the pending alarm, and a confirmed single tap stops
 * the service, which ends the sound and the notification.
 */
package net.zenbevex.Timer6;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Timer6Activity extends Activity implements GestureDetector.OnGestureListener,
						GestureDetector.OnDoubleTapListener, View.OnClickListener{

	// WRAP_CONTENT
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	LinearLayout layout;
	/**
	 * Built in onCreate and attached on the first successful start; onClick writes its public
	 * fields directly.
	 */
	Timer3DrawView view;
	/**
	 * Stays null until the view is first attached.
	 */
	Timer timer;
    // ハンドラ
    Handler handler = new Handler();    
    // GestureDetector
    private GestureDetector gestureDetector;
    private EditText hourText;       // 時用EditText
    private EditText minuteText;     // 分用EditText
    private EditText secondText;     // 秒用EditText
    /**
     * Button ids 0, 1 and 2 map to 1, 3 and 5 minutes in onClick.
     */
    private RadioGroup radioGroup;
    private CheckBox ckBox;
    
   
    /** This method is called once when the Activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
           
        // コンテンツビュー作成・設定
        super.onCreate(savedInstanceState);

        // Must come before any content is added, since requestWindowFeature throws once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトルバーを消す
  
	    // レイアウト作成・設定
	    layout = new LinearLayout(this);
	    LinearLayout layout_s2, layout_s3;
		layout_s2 = new LinearLayout(this);layout_s3 = new LinearLayout(this);
	    layout.setBackgroundColor(Color.rgb(255, 255, 255));
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout_s2.setOrientation(LinearLayout.HORIZONTAL);layout_s3.setOrientation(LinearLayout.HORIZONTAL);
        setContentView(layout);

        //startボタン--------------------------------------------------------
        Button comdButton = new Button(this);
        comdButton.setText("タイマー開始");
            comdButton.setTextSize(12.0f);
        // Tags route clicks in onClick: "kaisi" starts the timer, "settei" sets the clock alarm,
        // and any other tag cancels.
        comdButton.setTag("kaisi");
        comdButton.setOnClickListener(this);
        layout.addView(comdButton);
        setContentView(layout);

        //1分ラジオボタンの設定
        RadioButton radioButton0 = new RadioButton(this);
        // These explicit ids are what getCheckedRadioButtonId returns in onClick.
        radioButton0.setId(0);
        radioButton0.setText("1分計");
        radioButton0.setTextSize(12.0f);
        radioButton0.setTextColor(Color.rgb(0, 0, 0));
        //3分ラジオボタンの設定
        RadioButton radioButton1 = new RadioButton(this);
        radioButton1.setId(1);
        radioButton1.setText("3分計");
        radioButton1.setTextSize(12.0f);
        radioButton1.setTextColor(Color.rgb(0, 0, 0));
        //5分ラジオボタンの設定
        RadioButton radioButton2 = new RadioButton(this);
        radioButton2.setId(2);
        radioButton2.setText("5分計");
        radioButton2.setTextSize(12.0f);
        radioButton2.setTextColor(Color.rgb(0, 0, 0));
        radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.addView(radioButton0,new LinearLayout.LayoutParams(WC, WC));
        radioGroup.addView(radioButton1,new LinearLayout.LayoutParams(WC, WC));
        radioGroup.addView(radioButton2,new LinearLayout.LayoutParams(WC, WC));
        radioGroup.check(0);
        layout.addView(radioGroup);

        //settingボタン------------------------------------------------------------------------
        Button settingButton = new Button(this);
        settingButton.setText("アラーム設定");
            settingButton.setTextSize(12.0f);
        settingButton.setTag("settei");
        settingButton.setOnClickListener(this);
        layout.addView(settingButton);

        // アラーム時刻の入力欄
        TextView textView2 = new TextView(this);
           textView2.setText("アラーム時刻　時");
        textView2.setTextSize(12.0f);
        textView2.setTextColor(Color.rgb(0, 0, 0));
           layout_s2.addView(textView2, new LinearLayout.LayoutParams(WC, WC));
        hourText = new EditText(this);
        // The "00" default means an untouched field still parses.
        hourText.setText("00", TextView.BufferType.NORMAL);
            layout_s3.addView(hourText, new LinearLayout.LayoutParams(WC, WC));  // EditText

        TextView textView3 = new TextView(this);
            textView3.setText("分");
        textView3.setTextSize(12.0f);
        textView3.setTextColor(Color.rgb(0, 0, 0));
            layout_s2.addView(textView3, new LinearLayout.LayoutParams(WC, WC));
        minuteText = new EditText(this);
            minuteText.setText("00", TextView.BufferType.NORMAL);
            layout_s3.addView(minuteText, new LinearLayout.LayoutParams(WC, WC));  // EditText

        TextView textView4 = new TextView(this);
            textView4.setText("秒");
        textView4.setTextSize(12.0f);
        textView4.setTextColor(Color.rgb(0, 0, 0));
        layout_s2.addView(textView4, new LinearLayout.LayoutParams(WC, WC));
        secondText = new EditText(this);
            secondText.setText("00", TextView.BufferType.NORMAL);
            layout_s3.addView(secondText, new LinearLayout.LayoutParams(WC, WC));  // EditText

        ckBox = new CheckBox(this);
        ckBox.setText("翌日");
        ckBox.setTextColor(Color.rgb(0, 0, 0));
        ckBox.setChecked(false); 
   	    layout_s3.addView(ckBox, new LinearLayout.LayoutParams(WC, WC));
   	    layout.addView(layout_s2, new LinearLayout.LayoutParams(WC, WC));
   	    layout.addView(layout_s3, new LinearLayout.LayoutParams(WC, WC));

        //cancelボタン-------------------------------------------------------
        Button cancelButton = new Button(this);
        cancelButton.setText("アラーム取り消し");
            cancelButton.setTextSize(12.0f);
        cancelButton.setTag("cancel");
        cancelButton.setOnClickListener(this);
        layout.addView(cancelButton);

		// タイマービューの作成
		view = new Timer3DrawView(this.getApplication());
   	    
     // GestureDetectorクラスのインスタンスを生成
   	    gestureDetector = new GestureDetector(this, this);
	}
    
    // ダイアログを表示させるメソッド
    private static void showDialog(Context context, String title, String text) {
    	    // The OK button has no listener, so it only dismisses the dialog.
    	    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    	    ad.setTitle(title);
    	    ad.setMessage(text);
    	    ad.setPositiveButton("OK", null);
    	    ad.show();
    }

	//イベントの処理
	@Override
	public void onClick(View v) {

	  // Stored on the view because onDraw branches on this tag every frame.
	  view.str_tag = (String) v.getTag();
	  if(view.str_tag .equals("kaisi")){
	    if(radioGroup.getCheckedRadioButtonId() == 0){
		  view.timeint = 1;
	    }
	    if(radioGroup.getCheckedRadioButtonId() == 1){
		  view.timeint = 3;
	    }
	    if(radioGroup.getCheckedRadioButtonId() == 2){
		  view.timeint = 5;
	    }
	  } else if(view.str_tag .equals("settei")) {
    	String str1, str2, str3;
        // 0 marks clock-time mode, both here and in the extras sent to AlarmService.
        view.timeint = 0;
    	  try {
           // EditTextの文字列を取得
 	       str1 = hourText.getText().toString();
           // A non-numeric or empty field throws NumberFormatException, which ends in the re-enter
           // dialog.
           view.hourAlarm = Integer.parseInt(str1);
	       str2 = minuteText.getText().toString();
	       view .minuteAlarm = Integer.parseInt(str2);
           str3 = secondText.getText().toString();
           view.secondAlarm = Integer.parseInt(str3);
    	  }catch (Exception Err) {
    		  showDialog(this, "設定時刻", "再入力して下さい。");    
    		  return;
    	  }
    	  // The bounds accept 24 and 60. Calendar is lenient by default, so 24:00:00 becomes
    	  // 00:00:00 of the next day.
    	  if (view.hourAlarm > 24) {
    		  showDialog(this, "設定時刻", "時を再入力して下さい。");
    		  return;
    	  }else if(view.minuteAlarm > 60) {
    		  showDialog(this, "設定時刻", "分を再入力して下さい。");
    		  return;
    	  }else if(view.secondAlarm > 60){
    		  showDialog(this, "設定時刻", "秒を再入力して下さい。");
    		  return;
    	  }
    	  
 	      Calendar calendar = Calendar.getInstance();
 	      calendar.setTimeInMillis(System.currentTimeMillis());
 	      long current_time = calendar.getTimeInMillis();
 	      int year_n = calendar.get(Calendar.YEAR);
          int month_n = calendar.get(Calendar.MONTH);
          int day_n = calendar.get(Calendar.DAY_OF_MONTH);
   	   
          calendar.set(year_n, month_n, day_n, view.hourAlarm, view.minuteAlarm, view.secondAlarm);
          long  alarm_time = calendar.getTimeInMillis();
 	   
    	  // Without the next-day box, a time not later than now is rejected. Because set keeps the
    	  // current milliseconds, at 10:00:00.500 an input of 10:00:00 gives equal millis and
    	  // fails. With the box checked any time passes, and AlarmService adds a day.
    	  if(ckBox.isChecked() == false	&& alarm_time <= current_time){
    		  showDialog(this, "設定時刻", "再入力して下さい。");
    		  return; 
    	  }
	  } else {
		  // Cancel removes only the pending alarm. The service, the view and the redraw timer are
		  // left as they are.
		  Log.v("INFO", "cancel button");
		  AlarmCancel();
		  return;		  
	  }
	  
	  // アラーム提示サービス起動
      if(isServiceRunning("net.zenbevex.Timer6.AlarmService")){
    	  // サービス停止
    	  Intent intent = new Intent(this, AlarmService.class);
    	  // Stopping first means startService creates a new instance whose alarm_rec is 0, so it
    	  // schedules instead of playing.
    	  stopService(intent);
      }
	  Intent intent = new Intent(this, AlarmService.class);
	  if(view.timeint != 0 ){
		  // Only one mode's extras are sent, and AlarmService checks timeint before h_m_s and
		  // yokujitu.
		  intent.putExtra("timeint" ,Integer.toString(view.timeint));
	  }else{
          String str4;
		  if(ckBox.isChecked() == true){
	         str4 = "true";
		  }else{
	         str4 = "false";
		  }
		  intent.putExtra("yokujitu" , str4);
		  // For example, 7, 5, 0 is sent as "7/5/0" without padding.
		  intent.putExtra("h_m_s" , Integer.toString(view.hourAlarm) + "/" + Integer.toString(view.minuteAlarm) + "/" + Integer.toString(view.secondAlarm));
	  }
	  
	  startService(intent);

	  // If the view is already attached, resetting gene makes the next draw record a new start
	  // time while the existing timer keeps redrawing.
	  if(view.getParent() != null){
		  view.gene =0;
	  }else{
		      view.gene = 0;
		      layout.addView(view); // 画面の作成
		      // タイマーの生成
		      timer = new Timer(false);
		      // TimerTask.run executes on the timer's own non-daemon thread every 10 ms. The
		      // Handler was created with this Activity on the main thread, so the posted
		      // invalidate runs on the UI thread.
		      timer.schedule(new TimerTask() { // （10ミリ秒ごとに実行）
			     @Override
			     public void run() {
				  // タイマーの処理をhandlerに登録する
				  handler.post(new Runnable() {
				     public void run() {
					view.invalidate(); // 再描画
				     }
				  });
			      }
		      },0,10);
	  }
	}

	@Override
	protected void onDestroy() {
		// The redraw timer holds the view and this Activity, so it ends with the screen.
		if(timer != null){
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Matches by fully qualified class name among the services that ActivityManager reports. An
	 * empty list gives false.
	 */
	private boolean isServiceRunning(String className) {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		boolean isRunning = false;
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public void AlarmCancel(){
	  // アラーム提示サービス
	  Intent i = new Intent(this, AlarmService.class);
      // This must equal the PendingIntent that AlarmService schedules (same component, request
      // code 0, FLAG_ONE_SHOT) for AlarmManager.cancel to find it; Intent extras play no part in
      // the match. If nothing is pending, cancel does nothing and the toast still shows.
      PendingIntent sender = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        
      // アラーム
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE); 

      // アラーム設定の削除
      am.cancel(sender);

      // 文言
      showToast(this, "アラーム設定を取消しました。");
   }
	
	private static void showToast(Context context, String text){
    	Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	  /*
	   * (non-Javadoc)
	   * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	   */
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
	    // GestureDetector.onTouchEventメソッドを実行して、タッチパネルへの
	    // イベントをGestureDetectorクラスに処理させる
	    if (gestureDetector.onTouchEvent(event)) {
	      // タッチパネルへのイベントがGestureDetectorで処理された場合はtrueを返す
	      return true;
	    } else {
	      // タッチパネルへのイベントに対してGestureDetectorで処理されなかった場合は
	      // Activityの通常の処理を実行
	      return super.onTouchEvent(event);
	    }
	  }
	  /*
	   * (non-Javadoc)
	   * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	   */
	  public boolean onDown(MotionEvent motionEvent) {
	    // タッチ感知が開始されたときに呼び出されるメソッド
	    Log.v("INFO", "onDown"); return false;
	  }
	  /*
	   * (non-Javadoc)
	   * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	   */
	  public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float x, float y) {
	    // フリックが感知されたときに呼び出されるメソッド
		Log.v("INFO", "onFling");        
	    // This callback and the other gesture callbacks below only log or do nothing and return
	    // false, so they consume no gesture.
	    return false;
	  }
	  public void onLongPress(MotionEvent motionEvent) {
	    // 長押しが感知されたときに呼び出されるメソッド
		  
	  }
	  public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float x, float y) {
	    // スクロールが感知されたときに呼び出されるメソッド
	    Log.v("INFO", "onScroll");        
	    return false;
	  }
	  public void onShowPress(MotionEvent motionEvent) {
	    // タッチが感知されたときに呼び出されるメソッド
	    Log.v("INFO", "onShowPress"); 
	  }
	  public boolean onSingleTapUp(MotionEvent motionEvent) {
	    // タップが離されたときに呼び出されるメソッド
	    Log.v("INFO", "onSingleTapUp");        
	    return false;
	  }
	
	  /** (非 Javadoc)
	   * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	   */
	  public boolean onDoubleTap(MotionEvent motionEvent) {
	    // ダブルタップ（同じ場所に2回の連続タップ）が感知されたときに呼び出されるメソッド
		Log.v("INFO", "onDoubleTap");        
	    return false;
	  }
	  /* (非 Javadoc)
	   * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
	   */
	  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
	    // ダブルタップの2回目で呼び出されるメソッド
		Log.v("INFO", "onDoubleTapEvent"); 
	    return false;
	  }
	  /* (非 Javadoc)
	   * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	   */
	  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
	    // シングルタップが確定したときに呼び出されるメソッド(アラームサービスを停止する)
		Intent intent = new Intent(this, AlarmService.class);
		stopService(intent);
	    return false;
	  }

}
