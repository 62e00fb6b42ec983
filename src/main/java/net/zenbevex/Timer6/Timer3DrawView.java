/*
 * Draws the start time, the current time and the elapsed time as text on each redraw that the
 * activity's timer requests. The first draw after gene is reset to 0 records the start time, and
 * every later draw measures from it. The activity writes str_tag, timeint and the alarm fields
 * before attaching the view, and onDraw reads them on every frame.
 */
package net.zenbevex.Timer6;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Calendar;

class Timer3DrawView extends View {
    public int displayWidth;
    public int displayHeight;

    int i,j;
    public int k;
    public int N = 1500;
    public int M = 800;
    public int color;
    public int back_color;
    public int H;
    int L;
    public char direct = 'E';
    public int GENE_MAX = 10000; // 世代のカウントの上限
    /**
     * Frame counter. The activity sets it to 0 on each start, so the next draw captures a new
     * start time.
     */
    public long gene = 0;
    int wp =1;
    int tobichi;
    float TOBI = (float) 0.05;
    float QS = (float)50.0;
    float Q = (float)5.0;
    float D = (float)0.1;
    int retsu0,retsuM,gyou0,gyouN;
    int hour,minute,second;
    int hour1,minute1,second1;
    int ela_hour, ela_minute, ela_second;
    String text_keika, text_kaisijikoku, text_jikoku;
    /**
     * Tag of the last clicked button. It is set before the view is first attached, so it is
     * non-null whenever onDraw runs.
     */
    public String str_tag;
    Calendar calendar = Calendar.getInstance();
    final int year = calendar.get(Calendar.YEAR);
    final int month = calendar.get(Calendar.MONTH);
    final int day = calendar.get(Calendar.DAY_OF_MONTH);
    int timeint = 0;
    int hourAlarm = 0, minuteAlarm = 0;
    int secondAlarm = 0, minuteAlarm2 = 0, hourAlarm2 = 0;

    final int ms = calendar.get(Calendar.MILLISECOND);
    String str_hour, str_minute, str_second;
    

    public Timer3DrawView(Context context) {
        super(context);
        this.setFocusable(true);
    }

 @Override
 protected void onDraw(Canvas canvas) {
  text_keika = "";

  canvas.drawColor(Color.WHITE); //全画面を白で塗りつぶす

  calendar = Calendar.getInstance();
  hour = calendar.get(Calendar.HOUR_OF_DAY);
  minute = calendar.get(Calendar.MINUTE);
  second = calendar.get(Calendar.SECOND);
  gene++;
  
  if(hour < 10){ str_hour = "0";}else{ str_hour = ""; }
  if(minute < 10){ str_minute = "0";}else{ str_minute = ""; }
  if(second < 10){ str_second = "0";}else{ str_second = ""; }
  if(gene == 1){
    text_kaisijikoku = "開始時刻" + str_hour + hour + ":" + str_minute + minute + ":" + str_second + second;
    hour1 = hour; minute1 = minute; second1 = second;
  }
  text_jikoku =  "現在時刻" + str_hour + hour + ":" + str_minute + minute + ":" + str_second + second;

  //経過時間の計算
  ela_hour = hour - hour1;
  ela_minute = minute - minute1;
  ela_second = second - second1;
  
  // Borrows across the fields so that one day wraps. With start 23:59:50 and now 00:00:10, the
  // differences -23, -59, -40 become 00:00:20. Spans of 24 hours or more wrap around.
  if(ela_second < 0){ ela_second += 60; ela_minute--; }
  if(ela_minute < 0){ ela_minute += 60; ela_hour--; }
  if(ela_hour < 0){ ela_hour += 24; }

  if(ela_hour < 10){ str_hour = "0";}else{ str_hour = ""; }
  if(ela_minute < 10){ str_minute = "0";}else{ str_minute = ""; }
  if(ela_second < 10){ str_second = "0";}else{ str_second = ""; }
  
  text_keika = "経過時間" + str_hour + ela_hour + ":" + str_minute + ela_minute + ":" + str_second + ela_second;
  
  //キャンバスに文字列を描画
  Paint p = new Paint();
  p.setColor(Color.BLUE);
  p.setTextSize(22);
  canvas.drawText(text_kaisijikoku,10.0f,30.0f,p);
  canvas.drawText(text_jikoku,10.0f,60.0f,p);
  canvas.drawText(text_keika,10.0f,90.0f,p);
  
  
  //アラーム時間チェック
  
  if(str_tag.equals("kaisi")  ){
    // In timer mode, from 0:timeint:00 to 0:timeint:40 elapsed (for example 00:03:00 to 00:03:40),
    // each frame sleeps 500 ms on the UI thread.
    if(ela_hour == 0 && ela_minute == timeint){
        if(ela_second  >= 00 && ela_second <= 40){
   	    try{
    	        Thread.sleep(500);
   	    }catch(Exception e){
    	
   	    }
        }
    }
  }else{
	  minuteAlarm2 = (minuteAlarm + 1) % 60;
  }
  // The hour rolls only when the minute wrapped, so 23:59 gives 0:00. In timer mode minuteAlarm2
  // is not recomputed and keeps its last value, while the check below still runs.
  if(minuteAlarm2 == 0 ){hourAlarm2 = (hourAlarm + 1) % 24;}
  else{ hourAlarm2 = hourAlarm;}

  if((hour == hourAlarm && minute == minuteAlarm) || (hour == hourAlarm2 && minute == minuteAlarm2)){
	  try{
	        Thread.sleep(500);
	  }catch(Exception e){	    }
  }

 }
  
 //画面の寸法取得
 @Override
 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
  this.displayWidth = w;
  this.displayHeight = h;
 }
 
}
