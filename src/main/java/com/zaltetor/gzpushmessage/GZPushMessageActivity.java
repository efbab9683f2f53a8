/*
 * Shows a full-screen push message built from the GZPushMessage singleton's current message info.
 * onCreate copies the background, cancel-button and confirm-button settings into fields, scales
 * each from a 1280x768 design layout to the real screen, and wires up the background tap. When a
 * cancel button exists, it starts disabled while CountDownHandler posts itself one message per
 * second, showing the remaining seconds in timeText, and enables the button once the count reaches
 * zero. The background tap, click1, click2 and Back all clear the singleton's showing flag before
 * the screen closes.
 */
package com.zaltetor.gzpushmessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class GZPushMessageActivity extends Activity  {
	/**
	 * Resolved once in onCreate; when null, the tap handlers start no activity but still notify
	 * the delegate and close.
	 */
	ActivityInfo browserApp;//打开第三方浏览器
	
	/** 点击确定按钮打开的链接 */
	private String clickconfirmurl;
	
	/**
	 * Link opened by a background tap, used only when isCanClick is set.
	 */
	private String clickLinkStr;
	/** 推送背景图片 */
	private String Image;
	/**
	 * Design-space size of the background, multiplied by ratioW and ratioH in onCreate.
	 */
	private int ImgWidth;
	private int ImgHeight;
	
	/** 推送取消按钮 */
	private ImageButton cancleButton;
	/**
	 * Position and size in the design space; all stay zero when the message has no cancel button.
	 */
	private int cancleBtnX;
	private int cancleBtnY;
	private int cancleBtnWidth;
	private int cancleBtnHeight;
	private String cancleBtnImg;
	/**
	 * Countdown length in seconds; initTimer turns it into milliseconds for the first message.
	 */
	private int cancleBtnDelayTime;
	
	/** 推送确定按钮 */
	private int confirmBtnX;
	/**
	 * Confirm geometry uses the same design space and scaling as the cancel button.
	 */
	private int confirmBtnY;
	private int confirmBtnWidth;
	private int confirmBtnHeight;
	private String confirmBtnImg;
	
	/** 推送背景图是否可点击 */
	private boolean isCanClick;
	
	/** 推送倒计时时间下定义 */
	private TextView timeText;
	
	/**倒计时参数定义 */
	private static final int GZPM_MESSAGE_DELAY_TIME = 88888;
	/**
	 * Created only when a cancel button exists, so onDestroy has to null-check it.
	 */
	private CountDownHandler mCountDownHandler;
	
	/** 推送窗口缩放比例 */
	private float ratioW;
	/**
	 * Set in onCreate before any view is sized; every design-space value is multiplied by one of
	 * these two.
	 */
	private float ratioH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gzpush_message);
		// Orientation comes from the launching intent's ScreenOrientation extra, with sensor
		// landscape when the extra is absent.
		int screenOrientation = this.getIntent().getIntExtra("ScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setRequestedOrientation(screenOrientation);

		// 获取浏览器
		browserApp = getBrowserApp(this);
		
		// 取消按钮
		if (GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton() != null) {
			// The singleton's current message info is read again on each access, so it must stay
			// set while this screen is created; floats are truncated to int.
			this.cancleBtnX = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getX();
			this.cancleBtnY = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getY();
			this.cancleBtnWidth = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getWidth();
			this.cancleBtnHeight = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getHeight();
			this.cancleBtnImg = GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getLocalImageUrl();
			this.cancleBtnDelayTime = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton().getDelayTime();
		}
		
		// 初始化背景图配置
		if (GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround() != null) {
			// With no background, Image stays null and ImgWidth and ImgHeight stay zero, so the
			// image view below is sized 0x0.
			this.Image = GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround().getLocalImageUrl();
			this.ImgWidth = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround().getWidth();
			this.ImgHeight = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround().getHeight();
			this.clickLinkStr = GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround().getOpenUrl();
			this.isCanClick = GZPushMessage.sharedInstance().getCurMessageInfo().getBackGround().isCanClick();
		}
		
		// 确定按钮
		if (GZPushMessage.sharedInstance().getCurMessageInfo().getButton() != null) {
			this.confirmBtnX = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getX();
			this.confirmBtnY = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getY();
			this.confirmBtnWidth = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getWidth();
			this.confirmBtnHeight = (int)GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getHeight();
			this.confirmBtnImg = GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getLocalImageUrl();
			this.clickconfirmurl = GZPushMessage.sharedInstance().getCurMessageInfo().getButton().getOpenUrl();
		}
		
		// 缩放比例
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		// Landscape screens divide by 1280x768, portrait ones by 768x1280. Example: a 1920x1080
		// landscape screen gives ratioW 1.5 and ratioH 1.40625.
		if (dm.widthPixels > dm.heightPixels) {
			ratioW = dm.widthPixels*1.0f/1280;
			ratioH = dm.heightPixels*1.0f/768;
		} else {
			ratioW = dm.widthPixels*1.0f/768;
			ratioH = dm.heightPixels*1.0f/1280;
		}
		
		// 初始化背景图片属性
		ImageView backImg = findViewById(R.id.back_image);
		Bitmap bm = BitmapFactory.decodeFile(Image);
		backImg.setImageBitmap(bm);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)backImg.getLayoutParams();
	    // On that screen a 1000x600 design image becomes 1500x843 pixels, the int cast dropping
	    // the .75.
	    params1.width = (int)(ImgWidth * ratioW);
	    params1.height = (int)(ImgHeight * ratioH);
	    backImg.setLayoutParams(params1); 

	    // 背景图是否可点击
	    if (isCanClick) {
	    	// Opens clickLinkStr in the resolved browser, calls pushMessageDidClick only when a
	    	// delegate exists and the message asks for callbacks, clears showing and closes;
	    	// click2 runs the same steps with the confirm link.
	    	backImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				      Intent intent = new Intent();
				      intent.setData(Uri.parse(clickLinkStr));
				      intent.setAction(Intent.ACTION_VIEW);
				      if (browserApp != null) {
				    	  // Pinning the intent to the resolved browser activity means the link is
				    	  // started only when one was found.
				    	  intent.setClassName(browserApp.packageName, browserApp.name);
				    	  startActivity(intent);
				      }
				      
				      if (GZPushMessage.sharedInstance().getDelegate() != null &&
				    		  GZPushMessage.sharedInstance().getCurMessageInfo().isCallBack()) {
				    	  GZPushMessage.sharedInstance().getDelegate().pushMessageDidClick();
				      }
				      
				      GZPushMessage.sharedInstance().setShowing(false);
				      
				      finish();
				}
			});
	    }
	    
		// 取消按钮初始化定义
		if (GZPushMessage.sharedInstance().getCurMessageInfo().getCancelButton() != null) {
			cancleButton = findViewById(R.id.cancle_button);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cancleButton.getLayoutParams();
			// Design X and Y become the left and top margins inside the RelativeLayout, scaled on
			// their own axes.
			params.setMargins((int)(cancleBtnX*ratioW), (int)(cancleBtnY*ratioH), 0, 0);
			params.height = (int)(cancleBtnHeight*ratioH);
			params.width = (int)(cancleBtnWidth*ratioW);
			// The countdown starts only after cancleButton is assigned, because initTimer disables
			// it and CountDownHandler later reads it.
			cancleButton.setLayoutParams(params); 

			// 开始倒计时
			initTimer();
		}
		
		// 确定按钮初始化定义
		if (GZPushMessage.sharedInstance().getCurMessageInfo().getButton() != null) {
			ImageButton confirmButton = findViewById(R.id.confirm_image);
			// The confirm image is decoded from its local path now, while the cancel image is
			// applied only when the countdown ends.
			Bitmap bm1 = BitmapFactory.decodeFile(confirmBtnImg);
			confirmButton.setImageBitmap(bm1);
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)confirmButton.getLayoutParams();
			params2.setMargins((int)(confirmBtnX*ratioW), (int)(confirmBtnY*ratioH), 0, 0);
			params2.height = (int)(confirmBtnHeight*ratioH);
			params2.width = (int)(confirmBtnWidth*ratioW);
			confirmButton.setLayoutParams(params2); 
		}
	}

	/**
	 * Cancel handler: unlike the two click paths, pushMessageDidQuit is sent whenever a delegate
	 * exists, without checking isCallBack.
	 */
	public void click1(View v) {
		if (GZPushMessage.sharedInstance().getDelegate() != null) {
            GZPushMessage.sharedInstance().getDelegate().pushMessageDidQuit();
		}
		
		GZPushMessage.sharedInstance().setShowing(false);
	      
		finish();
	}
	
	/**
	 * Confirm handler, mirroring the background tap but opening clickconfirmurl.
	 */
	public void click2(View v) {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(clickconfirmurl));
	    if (browserApp != null) {
	    	intent.setClassName(browserApp.packageName, browserApp.name);
	    	startActivity(intent);
	    }
	    
	    if (GZPushMessage.sharedInstance().getDelegate() != null && 
	    		GZPushMessage.sharedInstance().getCurMessageInfo().isCallBack()) {
	    	GZPushMessage.sharedInstance().getDelegate().pushMessageDidClick();
	    }
	      
		GZPushMessage.sharedInstance().setShowing(false);
	      
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the screen too, so the next showMessage can run.
		GZPushMessage.sharedInstance().setShowing(false);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The countdown holds the screen only weakly; it stops with the screen.
		if (mCountDownHandler != null) {
			mCountDownHandler.removeMessages(GZPM_MESSAGE_DELAY_TIME);
		}
		super.onDestroy();
	}

	/**
	 * 倒计时
	 */
	private void initTimer() {
		// timeText gets the cancel button's scaled margins and size, so the seconds are drawn
		// exactly over the button.
		timeText = findViewById(R.id.timeText);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
		params.setMargins((int)(cancleBtnX*ratioW), (int)(cancleBtnY*ratioH), 0, 0);
		params.height = (int)(cancleBtnHeight*ratioH);
		params.width = (int)(cancleBtnWidth*ratioW);
		timeText.setLayoutParams(params);

		mCountDownHandler = new CountDownHandler(this);
		Message message = mCountDownHandler.obtainMessage();
		message.arg1 = 0;
		message.arg2 = 1;
		message.what = GZPM_MESSAGE_DELAY_TIME;
		// obj carries the remaining milliseconds and is what handleMessage reads; a 5 s delay puts
		// 5000 here.
		message.obj = cancleBtnDelayTime * 1000;
		
		// The first message arrives after one second; the button stays disabled until the count
		// reaches zero.
		mCountDownHandler.sendMessageDelayed(message, 1000);
		cancleButton.setEnabled(false);
	}

	/**
	 * Static with a weak reference so pending delayed messages don't keep the activity reachable.
	 */
	private static class CountDownHandler extends Handler {
		final WeakReference<GZPushMessageActivity> activityWeakReference;

		CountDownHandler(GZPushMessageActivity activity) {
			activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			GZPushMessageActivity activity = activityWeakReference.get();

			switch (msg.what) {
				case GZPM_MESSAGE_DELAY_TIME:
					int value = (Integer)msg.obj;
					// Trace for a 3 s delay: messages show 3, 2, 1 and then 0, and the one
					// carrying 0 enables the button, about four seconds after initTimer.
					activity.getTimeText().setText(String.valueOf(value / 1000));
					
					// A new message is built because the handled one is recycled by the looper
					// after dispatch; at zero it is simply not sent.
					Message message = Message.obtain();
					message.arg1 = 0;
					message.arg2 = 1;
					message.what = GZPM_MESSAGE_DELAY_TIME;
					message.obj = value - 1000;
					
					if (value > 0) {
						this.sendMessageDelayed(message, 1000);
					} else {
						// 取消按钮亮
						Bitmap bm1 = BitmapFactory.decodeFile(activity.getCancleBtnImg());
						// cancleBtnImg is first applied here, together with enabling the button
						// and hiding the seconds.
						activity.getCancleButton().setImageBitmap(bm1);
						activity.getCancleButton().setEnabled(true);
						activity.getTimeText().setVisibility(View.GONE);
					}
					
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * These getters let the static CountDownHandler reach the activity's views and image path.
	 */
	public ImageButton getCancleButton() {
		return cancleButton;
	}

	public String getCancleBtnImg() {
		return cancleBtnImg;
	}
	
	public TextView getTimeText() {
		return timeText;
	}
	
	/**
	 * 获取第三方浏览器应用信息
	 */
	public static ActivityInfo getBrowserApp(Context context) {
		// Queries activities that VIEW a browsable http URI and returns the first match as the
		// PackageManager orders them, or null when none resolves.
		ActivityInfo activityInfo = null;  
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setDataAndType(Uri.parse("http://"), null);
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		if(resolveInfoList.size() > 0) {
			activityInfo = resolveInfoList.get(0).activityInfo;
		}
		return activityInfo;
	}
}
