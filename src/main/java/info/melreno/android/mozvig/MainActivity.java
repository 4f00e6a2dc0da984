/*
 * Builds the whole editing screen in code and connects it to an EditView, which holds the picture
 * being edited. The screen is a scrollable toolbar of image buttons above the editor, with an
 * optional ad banner at the bottom. Pictures come from the gallery picker (request 1) or the
 * camera (request 2). Each picture is checked against pixel limits that onCreate sets from the API
 * level and screen size, then decoded with a sample size and handed to the EditView. Toolbar
 * clicks set the edit mode and brush width on the EditView, and setImageEditEnabled keeps each
 * button's enabled state, background and alpha in line with that view's state. Save and send
 * render the EditView to a bitmap and write it as a numbered JPEG, and send then shares that file.
 */
package info.melreno.android.mozvig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import info.melreno.android.mozvig.EditView.EditMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One onClick handles every button by comparing the clicked view with each field, so a new button
 * needs both a field and a branch in onClick.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Read only in onCreate. When true, no AdView is built or loaded and mAdView stays null, which
	 * the lifecycle methods check before forwarding calls.
	 */
	public boolean DebugMode = false;
	
	/**
	 * The editing surface, built in onCreate with the chosen processLevel. Image loading, mode and
	 * width changes, saving and the info menu all go through it.
	 */
	private EditView mView;
	private ImageButton mToolBtn_load;
	private ImageButton mToolBtn_save;
	private ImageButton mToolBtn_camera;
	private ImageButton mToolBtn_size_small;
	private ImageButton mToolBtn_size_normal;
	private ImageButton mToolBtn_size_big;
	private ImageButton mToolBtn_send;
	private ImageButton mToolBtn_move;
	private ImageButton mToolBtn_mozaic;
	private ImageButton mToolBtn_vig;
	private ImageButton mToolBtn_eraser;
	
	private Button mHelpButton;
	private LinearLayout mHelpButtonHolder;
	
	/**
	 * Brush width code: 1 small, 2 normal, 3 big. onCreate starts it at 2. setImageEditEnabled
	 * reads the width back from mView, not from this field.
	 */
	private int mTouchWidth = 1;
	/**
	 * File URI the camera app is told to write to. onActivityResult reads its path for request 2,
	 * and onSaveInstanceState keeps it so it survives the activity being recreated while the
	 * camera runs.
	 */
	private Uri mCameraIntentUri;
	
	/**
	 * Pixel-count thresholds (width times height) set in onCreate. A picture above MAXPixels is
	 * refused, above LV4Pixels it is decoded at sample size 4, and above LV2Pixels at sample size
	 * 2. They are static, so the most recent onCreate sets them for all instances.
	 */
	public static int LV2Pixels;
	public static int LV4Pixels;
	public static int MAXPixels;
	
	private AdView mAdView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Screen size in pixels, used both for the process level and for toolbar spacing below.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = disp.getWidth();
        int height = disp.getHeight();
        
        // Passed to the EditView constructor. It ends as 1 or 2 before Honeycomb, or 3 or 4 from
        // Honeycomb on, and KitKat adds one more, so the range is 1 to 5.
        int processLevel = 1;
        
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            LV2Pixels = 1280 * 1024;		// > --process 2
            LV4Pixels = 3500 * 1280;			// > --process 4
            MAXPixels = 10000 * 1280;		// safe limit of max image size. if it over, no load
        	// The threshold is 1280*720 = 921,600 screen pixels.
        	if(width * height > (1280 * 720)) processLevel = 2;
        } else {
        	// honeycomb(api level 11) or later.
        	processLevel = 3;
        	if(width * height > (1280 * 720)) processLevel = 4;
        	// Screens of at least 1,600,000 pixels get higher resize thresholds but a lower
        	// refusal limit. For example, 2560x1600 = 4,096,000 takes this branch with MAXPixels
        	// 30,000,000, while 1280x800 = 1,024,000 takes the other with MAXPixels 17,500,000.
        	if(width * height >= 1600000) {
        		LV2Pixels = 3000 * 1500;
        		LV4Pixels = 6400 * 2200;
        		MAXPixels = 10000 * 3000;
        	} else {
        		LV2Pixels = 2000 * 1280;
        		LV4Pixels = 7980 * 1000;
        		MAXPixels = 14000 * 1250;
        	}
        	
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            	// api level 19 or later: allow somewhat larger images.
            	LV2Pixels = (int)(LV2Pixels * 1.1);
            	LV4Pixels = (int)(LV4Pixels * 1.1);
            	MAXPixels = (int)(MAXPixels * 1.1);
            	processLevel++;
        	}
        }

        // A camera target saved in onSaveInstanceState is kept when the activity is recreated.
        mCameraIntentUri = (savedInstanceState == null) ? null : savedInstanceState.getParcelable("mCameraIntentUri");
        
        // Vertical stack: the scrolling toolbar on top and the editor frame below it. rootLayout
        // later places this above the ad holder.
        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setBackgroundColor(Color.BLACK);
        
        Bitmap tbtn_load_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_load);
        Bitmap tbtn_camera_bmp;
        Bitmap tbtn_save_bmp;
        Bitmap tbtn_mozaic_bmp;
        Bitmap tbtn_vig_bmp;
        Bitmap tbtn_eraser_bmp;
        Bitmap tbtn_send_bmp;
        
        // The width of the large load icon decides which icon set is used. If fewer than nine of
        // them fit across the screen (for example 720 / 96 = 7), the smaller "tbtns" set is
        // decoded instead and its width is measured again.
        int tbtn_width = tbtn_load_bmp.getWidth();
        
        if( (width / tbtn_width) < 9 ) {
        	// phone
        	tbtn_load_bmp.recycle();
        	tbtn_load_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_load);
            tbtn_camera_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_camera);
        	tbtn_save_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_save);
        	tbtn_mozaic_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_mozaic);
            tbtn_vig_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_vig);
            tbtn_eraser_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_eraser);
            tbtn_send_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtns_send);
        	tbtn_width = tbtn_load_bmp.getWidth();
        } else {
        	// pad
        	tbtn_camera_bmp = BitmapFactory.decodeResource(getResources(),R.drawable.tbtn_camera);
        	tbtn_save_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_save);
        	tbtn_mozaic_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_mozaic);
            tbtn_vig_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_vig);
            tbtn_eraser_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_eraser);
            tbtn_send_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tbtn_send);
        }

        mToolBtn_load = new ImageButton(getApplicationContext());
        mToolBtn_load.setImageBitmap(tbtn_load_bmp);
        mToolBtn_load.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_load.setOnClickListener(this);
        
        // Side margin for each button: screen width minus seven padded icon widths, divided by
        // 16.2, truncated and clamped to 2..14. For example, width 480 with 48 px icons gives (480
        // - 52.36*7) / 16.2 = 7. A negative result, when the icons are wider than the screen,
        // becomes 2.
        int tbbtn_space = (int)((width - ( (tbtn_width * 1.07 + 1) * 7 )) / 16.2);
        if( tbbtn_space < 2 ) {
        	tbbtn_space = 2;
        }
        if( tbbtn_space > 14 ) {
        	tbbtn_space = 14;
        }
        
        // Top margin is width/200 + 5, clamped to 5..10, and bottom margin is width/500 + 4,
        // clamped to 4..8. For width 1080 that gives 10 and 6.
        int tbbtn_uspace = width / 200 + 5;
        int tbbtn_dspace = width / 500 + 4;
        
        if(tbbtn_uspace < 5) {
        	tbbtn_uspace = 5;
        }
        if(tbbtn_uspace > 10) {
        	tbbtn_uspace = 10;
        }
        if(tbbtn_dspace < 4) {
        	tbbtn_dspace = 4;
        }
        if(tbbtn_dspace > 8) {
        	tbbtn_dspace = 8;
        }
        
        // Every button gets the same margins. The order of the addView calls is the order from
        // left to right: load, camera, save, mozaic, vig, eraser, small, normal, big, move, send.
        LinearLayout.LayoutParams tbLoadParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbLoadParam.topMargin = tbbtn_uspace;
        tbLoadParam.bottomMargin = tbbtn_dspace;
        tbLoadParam.leftMargin = tbbtn_space;
        tbLoadParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_load, tbLoadParam);

        mToolBtn_camera = new ImageButton(getApplicationContext());
        mToolBtn_camera.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_camera.setImageBitmap(tbtn_camera_bmp);
        mToolBtn_camera.setOnClickListener(this);
        LinearLayout.LayoutParams tbCameraParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbCameraParam.topMargin = tbbtn_uspace;
        tbCameraParam.bottomMargin = tbbtn_dspace;
        tbCameraParam.leftMargin = tbbtn_space;
        tbCameraParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_camera, tbCameraParam);
        
        mToolBtn_save = new ImageButton(getApplicationContext());
        mToolBtn_save.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_save.setImageBitmap(tbtn_save_bmp);
        mToolBtn_save.setOnClickListener(this);
        LinearLayout.LayoutParams tbSaveParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbSaveParam.topMargin = tbbtn_uspace;
        tbSaveParam.bottomMargin = tbbtn_dspace;
        tbSaveParam.leftMargin = tbbtn_space;
        tbSaveParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_save, tbSaveParam);

        mToolBtn_mozaic = new ImageButton(getApplicationContext());
        mToolBtn_mozaic.setImageBitmap(tbtn_mozaic_bmp);
        mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_mozaic.setOnClickListener(this);
        LinearLayout.LayoutParams tbMozaic = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbMozaic.topMargin = tbbtn_uspace;
        tbMozaic.bottomMargin = tbbtn_dspace;
        tbMozaic.leftMargin = tbbtn_space;
        tbMozaic.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_mozaic, tbMozaic);
        
        mToolBtn_vig = new ImageButton(getApplicationContext());
        mToolBtn_vig.setImageBitmap(tbtn_vig_bmp);
        mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_vig.setOnClickListener(this);
        LinearLayout.LayoutParams tbVig = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbVig.topMargin = tbbtn_uspace;
        tbVig.bottomMargin = tbbtn_dspace;
        tbVig.leftMargin = tbbtn_space;
        tbVig.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_vig, tbVig);
        
        mToolBtn_eraser = new ImageButton(getApplicationContext());
        mToolBtn_eraser.setImageBitmap(tbtn_eraser_bmp);
        mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_eraser.setOnClickListener(this);
        LinearLayout.LayoutParams tbEraser = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbEraser.topMargin = tbbtn_uspace;
        tbEraser.bottomMargin = tbbtn_dspace;
        tbEraser.leftMargin = tbbtn_space;
        tbEraser.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_eraser, tbEraser);

        // The three size buttons and the move button use fixed drawables whichever icon set was
        // picked above.
        mToolBtn_size_small = new ImageButton(getApplicationContext());
        mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_size_small.setImageResource(R.drawable.tbtns_small);
        mToolBtn_size_small.setOnClickListener(this);
        LinearLayout.LayoutParams tbSizeSmallParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbSizeSmallParam.topMargin = tbbtn_uspace;
        tbSizeSmallParam.bottomMargin = tbbtn_dspace;
        tbSizeSmallParam.leftMargin = tbbtn_space;
        tbSizeSmallParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_size_small, tbSizeSmallParam);
        
        mToolBtn_size_normal = new ImageButton(getApplicationContext());
        mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_size_normal.setImageResource(R.drawable.tbtns_normal);
        mToolBtn_size_normal.setOnClickListener(this);
        LinearLayout.LayoutParams tbSizeNormalParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbSizeNormalParam.topMargin = tbbtn_uspace;
        tbSizeNormalParam.bottomMargin = tbbtn_dspace;
        tbSizeNormalParam.leftMargin = tbbtn_space;
        tbSizeNormalParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_size_normal, tbSizeNormalParam);

        mToolBtn_size_big = new ImageButton(getApplicationContext());
        mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_size_big.setImageResource(R.drawable.tbtns_big);
        mToolBtn_size_big.setOnClickListener(this);
        LinearLayout.LayoutParams tbSizeBigParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbSizeBigParam.topMargin = tbbtn_uspace;
        tbSizeBigParam.bottomMargin = tbbtn_dspace;
        tbSizeBigParam.leftMargin = tbbtn_space;
        tbSizeBigParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_size_big, tbSizeBigParam);

        mToolBtn_move = new ImageButton(getApplicationContext());
        mToolBtn_move.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_move.setImageResource(R.drawable.tbtn_move);
        mToolBtn_move.setOnClickListener(this);
        LinearLayout.LayoutParams tbMoveParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbMoveParam.topMargin = tbbtn_uspace;
        tbMoveParam.bottomMargin = tbbtn_dspace;
        tbMoveParam.leftMargin = tbbtn_space;
        tbMoveParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_move, tbMoveParam);

        mToolBtn_send = new ImageButton(getApplicationContext());
        mToolBtn_send.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_send.setImageBitmap(tbtn_send_bmp);
        mToolBtn_send.setOnClickListener(this);
        LinearLayout.LayoutParams tbSendParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tbSendParam.topMargin = tbbtn_uspace;
        tbSendParam.bottomMargin = tbbtn_dspace;
        tbSendParam.leftMargin = tbbtn_space;
        tbSendParam.rightMargin = tbbtn_space;
        toolbar.addView(mToolBtn_send, tbSendParam);
        
        mView = new EditView( this, processLevel );
        
        // The HorizontalScrollView lets the toolbar scroll sideways when the buttons are wider
        // than the screen.
        FrameLayout.LayoutParams toolBarParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        HorizontalScrollView toolHolder = new HorizontalScrollView(this);
        toolHolder.setBackgroundColor(Color.BLACK);
        toolHolder.addView( toolbar, toolBarParam );
        FrameLayout.LayoutParams toolHolderParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        
        // viewParam fills the parent and is used both for mView inside viewHolder and for
        // viewHolder inside baseLayout.
        LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        FrameLayout viewHolder = new FrameLayout(getApplicationContext());
        viewHolder.addView(mView, viewParam);
        // The help button sits centred over the editor in the same FrameLayout.
        // setImageEditEnabled(true) hides it and nothing shows it again, so it appears only until
        // the first picture loads.
        mHelpButtonHolder = new LinearLayout(getApplicationContext());
        mHelpButtonHolder.setGravity(Gravity.CENTER);
        mHelpButton = new Button(getApplicationContext());
        mHelpButton.setText(R.string.help_label);
        mHelpButton.setOnClickListener(this);
        LinearLayout.LayoutParams helpButtonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mHelpButtonHolder.addView(mHelpButton, helpButtonParam);
        FrameLayout.LayoutParams helpParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        viewHolder.addView(mHelpButtonHolder, helpParam);
        
        baseLayout.addView(toolHolder, toolHolderParam);
        baseLayout.addView(viewHolder, viewParam);
        
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// Weight 1 lets baseLayout take all the height the ad holder leaves over.
		mainParam.weight = 1.0f;
		
        LinearLayout rootLayout = new LinearLayout(getApplicationContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(baseLayout, mainParam);
        
        if(!DebugMode) {
        
	        // The ad banner goes below the editor, centred, with fixed padding and margins.
	        LinearLayout adHolder = new LinearLayout(getApplicationContext());
	        adHolder.setHorizontalGravity(Gravity.CENTER);
	        adHolder.setPadding(0, 8, 0, 8);
	        
	        LinearLayout.LayoutParams adHolderParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        adHolderParam.topMargin = 12;
	        adHolderParam.bottomMargin = 10;
	        
	        mAdView = new AdView( this );
	        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        mAdView.setAdSize(AdSize.BANNER);
	        
	        adHolder.addView(mAdView, adHolderParam);
	        rootLayout.addView(adHolder);
        } else {
        	mAdView = null;
        }
        
        // The starting state is mozaic mode with normal width. Both must be set on mView before
        // setImageEditEnabled, which reads them to choose the backgrounds it draws.
        mView.setEditMode(EditMode.MOZAIC);
        mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
        mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_down);
        mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
        mTouchWidth = 2;
        mView.setTouchWidth(mTouchWidth);
        
        setContentView(rootLayout);
        // With no picture loaded, the mode and size buttons start disabled and dimmed. This
        // replaces the size backgrounds set just above with their disabled variants.
        setImageEditEnabled(false);

        // The disable branch of setImageEditEnabled does not touch save, move or send, so they are
        // dimmed and disabled here. The enable branch restores them.
        mToolBtn_save.setAlpha(0x30);
        mToolBtn_save.setBackgroundResource(R.drawable.btn_up_n);
        mToolBtn_save.setEnabled(false);
        mToolBtn_move.setAlpha(0x30);
        mToolBtn_move.setBackgroundResource(R.drawable.btn_up_n);
        mToolBtn_move.setEnabled(false);
        mToolBtn_send.setAlpha(0x30);
        mToolBtn_send.setBackgroundResource(R.drawable.btn_up_n);
        mToolBtn_send.setEnabled(false);
        
        if(!DebugMode) {
	        // 広告をロードします。
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
        }
    }
    
    /**
     * Shows the help page in a WebView whose URL comes from a string resource, inside a dialog
     * with one close button. Used by the help button and by the help menu item.
     */
    public void showDocDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        WebView docView = new WebView(MainActivity.this);
        docView.loadUrl(getResources().getString(R.string.help_file));
        builder.setView(docView);
        builder.setPositiveButton(getResources().getString(R.string.help_close),
                new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        builder.show();
	}
    
    /**
     * Switches the mode and size buttons between usable and dimmed. Both branches show the same
     * pressed pattern: the current mode's button, with both erase modes mapping to the eraser, and
     * the current width's button. The enabled look uses btn_up/btn_down, and the dimmed look uses
     * the _n variants at alpha 0x30. A touch width outside 1..3 leaves the size backgrounds as
     * they were.
     */
    public void setImageEditEnabled(boolean enable) {
        
    	if(enable) {
    		
            mHelpButtonHolder.setVisibility(View.GONE);
    		
			mToolBtn_mozaic.setEnabled(true);
			mToolBtn_vig.setEnabled(true);
			mToolBtn_eraser.setEnabled(true);
			mToolBtn_size_big.setEnabled(true);
			mToolBtn_size_normal.setEnabled(true);
			mToolBtn_size_small.setEnabled(true);

			if(mView.getEditMode() == EditMode.MOZAIC) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_down);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up);
			}
			if(mView.getEditMode() == EditMode.VIG) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_down);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up);
			}
			if(mView.getEditMode() == EditMode.MOZAIC_ERASE) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_down);
			}
			if(mView.getEditMode() == EditMode.VIG_ERASE) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_down);
			}
			
	    	switch(mView.getTouchWidth()) {
		    	case 1:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_down);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
					break;
		    	case 2:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_down);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
					break;
		    	case 3:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_down);
					break;
	    	}

			// Only this branch enables save, move and send. After onCreate they stay enabled even
			// when editing is switched off again.
			mToolBtn_save.setAlpha(0xff);
			mToolBtn_save.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_save.setEnabled(true);
			mToolBtn_move.setAlpha(0xff);
			mToolBtn_move.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_move.setEnabled(true);
			mToolBtn_send.setAlpha(0xff);
			mToolBtn_send.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_send.setEnabled(true);

			mToolBtn_mozaic.setAlpha(0xff);
			mToolBtn_vig.setAlpha(0xff);
			mToolBtn_eraser.setAlpha(0xff);
			mToolBtn_move.setAlpha(0xff);
			mToolBtn_size_big.setAlpha(0xff);
			mToolBtn_size_normal.setAlpha(0xff);
			mToolBtn_size_small.setAlpha(0xff);

    	} else {
            
			// Save, move and send are left as they are here. While move mode is on, the move
			// button therefore stays usable so it can switch move mode off, and save and send stay
			// available.
			mToolBtn_mozaic.setEnabled(false);
			mToolBtn_vig.setEnabled(false);
			mToolBtn_eraser.setEnabled(false);
			mToolBtn_size_big.setEnabled(false);
			mToolBtn_size_normal.setEnabled(false);
			mToolBtn_size_small.setEnabled(false);
			
			if(mView.getEditMode() == EditMode.MOZAIC) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_down_n);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up_n);
			}
			if(mView.getEditMode() == EditMode.VIG) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_down_n);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up_n);
			}
			if(mView.getEditMode() == EditMode.MOZAIC_ERASE) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_down_n);
			}
			if(mView.getEditMode() == EditMode.VIG_ERASE) {
				mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_vig.setBackgroundResource(R.drawable.btn_up_n);
				mToolBtn_eraser.setBackgroundResource(R.drawable.btn_down_n);
			}
			
	    	switch(mView.getTouchWidth()) {
		    	case 1:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_down_n);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up_n);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up_n);
					break;
		    	case 2:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up_n);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_down_n);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up_n);
					break;
		    	case 3:
					mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up_n);
					mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up_n);
					mToolBtn_size_big.setBackgroundResource(R.drawable.btn_down_n);
					break;
	    	}
			
	    	mToolBtn_mozaic.setAlpha(0x30);
			mToolBtn_vig.setAlpha(0x30);
			mToolBtn_eraser.setAlpha(0x30);
			mToolBtn_size_big.setAlpha(0x30);
			mToolBtn_size_normal.setAlpha(0x30);
			mToolBtn_size_small.setAlpha(0x30);
    	}
 	}

	/**
	 * Internal app storage, used by saveImage when the public pictures folder cannot be created.
	 */
	public String getAppFilesDir() {
		return getFilesDir().getAbsolutePath();
	}
	
	/**
	 * A subfolder named after the package, inside the shared Pictures directory on external
	 * storage.
	 */
	public String getAppPictureDir() {
	    File appPictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return appPictureDir.toString() + "/" + getPackageName();
	}
    
    /**
     * Loads a picture file in two passes. The first decode reads only the bounds, to reject
     * non-images and pictures above MAXPixels. The second decodes the pixels at a sample size
     * chosen from LV2Pixels and LV4Pixels. Used for the camera result, where the picture is a
     * plain file path.
     */
    private void loadImageFile( String fpath ) {
        BitmapFactory.Options optTmp = new BitmapFactory.Options();
        optTmp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fpath, optTmp);
        
        // A bounds decode of a file that is not an image leaves outWidth below 1.
        if(optTmp.outWidth < 1) {
        	// not image file!!
        	return;
        }
        
        // Example on a device with LV2Pixels 4,950,000, LV4Pixels 15,488,000 and MAXPixels
        // 33,000,000: a 4000x3000 picture has 12,000,000 pixels, so it is not refused and gets
        // sample size 2, decoding to about 2000x1500.
        int si_width = optTmp.outWidth;
        int si_height = optTmp.outHeight;
        
        if( (si_width * si_height) > MAXPixels ) {
        	// Too Large Image.
        	String mes = (String)getText(R.string.img_too_large_text);
        	mes = mes.replace(":width:", String.valueOf(optTmp.outWidth));
        	mes = mes.replace(":height:", String.valueOf(optTmp.outHeight));
        	AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
			dlg.setMessage(mes);
			dlg.setPositiveButton("OK", null);
			dlg.show();
        	return;
        }
        
        // The current picture is released only after the size checks pass, so a refused file
        // leaves the editor as it was.
        mView.releaseImage();
        
		int samplesize = 1;
		
		// The checks run in rising order and the later one overrides, so the sample size ends as
		// 1, 2 or 4, since LV4Pixels is larger than LV2Pixels in every branch of onCreate.
		if(si_width * si_height > LV2Pixels) {
			samplesize = 2;
		}
		
		if(si_width * si_height > LV4Pixels) {
			samplesize = 4;
		}

		// The same Options object is reused. inJustDecodeBounds must be cleared, or the second
		// decode would again return no bitmap.
		optTmp.inJustDecodeBounds = false;
		optTmp.inSampleSize = samplesize;

		Bitmap bmp = BitmapFactory.decodeFile(fpath, optTmp);
		
		if( (bmp == null) || (bmp.getWidth() < 1) ) {
			return;
		}
		
		// The message shows the original width and height, not the reduced ones.
		if(samplesize > 1) {
			String mes = (String)getText(R.string.img_resized_text);
			mes = mes.replace(":width:", String.valueOf(si_width));
			mes = mes.replace(":height:", String.valueOf(si_height));
			AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
			dlg.setMessage(mes);
			dlg.setPositiveButton("OK", null);
			dlg.show();
		}

		// The bitmap is recycled as soon as setImage returns, so any pixels the EditView needs
		// must be taken during that call.
		mView.setImage(bmp);
		
		bmp.recycle();
		
		// The move button's background is reset to the up state when a new picture loads.
		mToolBtn_move.setBackgroundResource(R.drawable.btn_up);
		
		setImageEditEnabled(true);
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 88 to a new numbered file and asks the media scanner
	 * to index it. Returns the file path, or null when no folder, file or encoding could be had.
	 */
	private String saveImage( Bitmap bmp ) {
		String resultPath = null;
	    
	    // Tries the public Pictures subfolder first. If it cannot be created, falls back to
	    // internal storage, and gives up with null when neither exists.
	    File saveDir = new File( getAppPictureDir() );
	    if(!saveDir.exists()) {
	    	if(!saveDir.mkdirs()) {
	    		saveDir = null;
	    	}
	    }
	    if(saveDir == null) {
	    	saveDir = new File(getAppFilesDir());
    	    saveDir.mkdirs();
	    	if(!saveDir.exists()) {
	    		return null;
	    	}
	    }
	    
	    String saveFileNamePrefix = "mv";
	    String saveFileName = null;
	    String saveFilePath = null;
	    
		// Files are named "mv" + yyyyMMdd + "_" + n + ".jpg", so the numbering starts again at 1
		// each day.
		String datestr = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
		
		// find the first unused numbered file name for today
		int imgNo = 1;
		// Tries n = 1, 2, 3 and so on until a name has no existing file. saveFilePath still holds
		// that name when the loop ends. A gap left by a deleted file is filled before higher
		// numbers are used.
		while(saveFileName == null) {
			String tmpFileName = saveFileNamePrefix + datestr + "_" + imgNo + ".jpg";
			saveFilePath = saveDir + "/" + tmpFileName;
			File testExist = new File(saveFilePath);
			if(!testExist.exists()) {
				saveFileName = tmpFileName;
			}
			imgNo++;
		}
		
        File imgFile = new File(saveFilePath);
        FileOutputStream fos;
        // If the stream cannot be opened, null is returned and no file is written.
        try {
            fos = new FileOutputStream(imgFile);
        }
        catch (Exception e) {
            return null;
        }
        
        resultPath = saveFilePath;
        try {
            // After a successful encode the file is flushed and passed to MediaScannerConnection
            // so gallery apps can list it. The scan-completed callback does nothing. A false
            // return from compress makes the method return null.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 88, fos)) {
                fos.flush();
                final String[] filePaths = { resultPath };
                MediaScannerConnection.scanFile(this, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
				    @Override
				    public void onScanCompleted(String path, Uri uri) {}
				});
            } else {
                resultPath = null;
            }
        }
        catch (Exception e) {
        }
        finally {
            // The stream is closed on every path that reaches this point, and close errors are
            // ignored.
            try{
                fos.close();
            } catch (Exception e) {
            }
        }
		return resultPath;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Gallery result. It repeats loadImageFile but reads from a content URI through the
        // ContentResolver. A new stream is opened for each pass, because the bounds decode
        // consumes the first one.
        if(requestCode == 1) {
	    	if( resultCode == Activity.RESULT_OK ){
	    		Uri uri = data.getData();
	            if( uri != null ){
	            	
	            	int si_width = 0;
	            	int si_height = 0;
	            	
	            	// just get image size...
	                BitmapFactory.Options optTmp = new BitmapFactory.Options();
	                optTmp.inJustDecodeBounds = true;
	                try {
	                	// Any failure to open or decode leaves both sizes at 0, which the check
	                	// below treats as not an image.
	                	InputStream input = getContentResolver().openInputStream(uri);
	                    BitmapFactory.decodeStream(input, null, optTmp);
	                    input.close();
	                    si_width = optTmp.outWidth;
	                    si_height = optTmp.outHeight;
	                } catch (Exception e) {
	                }
	                
	                if(si_width < 1) {
	                	// not image file!!
	                	return;
	                }
	                
	                // Example: with MAXPixels 17,500,000, a 5000x4000 picture (20,000,000 pixels)
	                // is refused and the editor keeps its current picture.
	                if( (si_width * si_height) > MAXPixels ) {
	                	// Too Large Image.
	                	String mes = (String)getText(R.string.img_too_large_text);
	                	mes = mes.replace(":width:", String.valueOf(si_width));
	                	mes = mes.replace(":height:", String.valueOf(si_height));
	                	AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
            			dlg.setMessage(mes);
            			dlg.setPositiveButton("OK", null);
            			dlg.show();
	                	return;
	                }
	                
	                mView.releaseImage();
	                
            		int samplesize = 1;
            		
            		if(si_width * si_height > LV2Pixels) {
            			samplesize = 2;
            		}
            		
            		if(si_width * si_height > LV4Pixels) {
            			samplesize = 4;
            		}
	                		                
	                optTmp.inJustDecodeBounds = false;
	                optTmp.inSampleSize = samplesize;
	                
	                Bitmap bmp = null;
	                try {
	                	InputStream input = getContentResolver().openInputStream(uri);
	                    bmp = BitmapFactory.decodeStream(input, null, optTmp);
	                    input.close();
	                } catch (Exception e) {
	                }
	                
	                if( (bmp == null) || (bmp.getWidth() < 0) ) {
	                	return;
	                }
	                
                	if(samplesize > 1) {
                		String mes = (String)getText(R.string.img_resized_text);
                		mes = mes.replace(":width:", String.valueOf(si_width));
                		mes = mes.replace(":height:", String.valueOf(si_height));
                		AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
            			dlg.setMessage(mes);
            			dlg.setPositiveButton("OK", null);
            			dlg.show();
                	}

                	mView.setImage(bmp);
                	
                	bmp.recycle();
                	
                	mToolBtn_move.setBackgroundResource(R.drawable.btn_up);
                	
                	setImageEditEnabled(true);
	            }
	        } else {
	            // A cancelled or failed pick also clears the saved camera URI.
	            mCameraIntentUri = null;
	        }
	    }

        // Camera result. The camera app has written the picture to the file named in
        // mCameraIntentUri, which is then loaded by its path. If the activity was recreated while
        // the camera ran, that field comes from the saved state restored in onCreate.
        if(requestCode == 2) {
	    	if( resultCode == Activity.RESULT_OK ){
	    		loadImageFile( mCameraIntentUri.getPath() );
	        } else {
	            mCameraIntentUri = null;
	        }
        }
    }
    
	@Override
	public void onClick(View v) {
		
		// The branches are independent ifs, but at most one matches because each compares v with a
		// different view.
		if(v == mHelpButton) {
			showDocDialog();
		}
		
		if(v == mToolBtn_load) {
			// The picker's result comes back to onActivityResult under request code 1.
			Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
		}

		if(v == mToolBtn_camera) {

			// The file name is IMG_ followed by the date and time to the second, in DCIM/Camera on
			// external storage. Two captures in the same second get the same name.
			Date date = new Date(System.currentTimeMillis());
	    	SimpleDateFormat dataFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
			String filename = dataFormat.format(date) + ".jpg";
			
			mCameraIntentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", filename ));
			
			Intent intent = new Intent();
	        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraIntentUri);
	        startActivityForResult( intent, 2 );
		}

		if(v == mToolBtn_save) {
		    // createBitmap returns null when there is nothing to save, and then nothing happens.
		    // Otherwise the rendered copy is recycled after writing, and the saved path is shown
		    // in a toast.
		    Bitmap bmp = mView.createBitmap();
		    if(bmp == null) {
		    	return;
		    }
		    String path = saveImage(bmp);
		    bmp.recycle();
		    if(path != null) {
	    		Toast.makeText(this, path, Toast.LENGTH_LONG).show();
		    }
		    System.gc();
		}

		// Each mode button updates the pressed look of all three mode buttons and then tells the
		// view. The eraser calls onEraserClick instead of setting a mode, and setImageEditEnabled
		// shows both erase modes as the eraser.
		if(v == mToolBtn_mozaic) {
			mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_down);
			mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up);
			mView.setEditMode( EditMode.MOZAIC );
		}

		if(v == mToolBtn_vig) {
			mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_vig.setBackgroundResource(R.drawable.btn_down);
			mToolBtn_eraser.setBackgroundResource(R.drawable.btn_up);
			mView.setEditMode( EditMode.VIG );
		}

		if(v == mToolBtn_eraser) {
			mToolBtn_mozaic.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_vig.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_eraser.setBackgroundResource(R.drawable.btn_down);
			mView.onEraserClick();
		}

		// The size buttons store 1, 2 or 3 and pass it on, so the pressed button always matches
		// the width the view was given.
		if(v == mToolBtn_size_small) {
			mToolBtn_size_small.setBackgroundResource(R.drawable.btn_down);
			mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
			mTouchWidth = 1;
            mView.setTouchWidth(mTouchWidth);
		}

		if(v == mToolBtn_size_normal) {
			mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_down);
			mToolBtn_size_big.setBackgroundResource(R.drawable.btn_up);
			mTouchWidth = 2;
            mView.setTouchWidth(mTouchWidth);
		}

		if(v == mToolBtn_size_big) {
			mToolBtn_size_small.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_size_normal.setBackgroundResource(R.drawable.btn_up);
			mToolBtn_size_big.setBackgroundResource(R.drawable.btn_down);
			mTouchWidth = 3;
            mView.setTouchWidth(mTouchWidth);
		}

		if(v == mToolBtn_send) {
		    // Send first saves the picture as a file so it can be shared by file URI. If saving
		    // fails, no share chooser appears.
		    Bitmap bmp = mView.createBitmap();
		    if(bmp == null) {
		    	return;
		    }
		    String imgPath = saveImage(bmp);
		    bmp.recycle();

		    if(imgPath != null) {
		        Intent intent = new Intent(Intent.ACTION_SEND); 
		        intent.setType("image/jpg");
		        // The read-permission flag lets the receiving app open the shared file. NEW_TASK
		        // starts the chooser in its own task, and a null title gives the default chooser
		        // heading.
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(Intent.createChooser(intent, null));
		    }
		    System.gc();
		}
		
		if(v == mToolBtn_move) {
			// onMoveClick toggles move mode inside the view, and isMoving reports the result.
			// While moving, the mode and size buttons are disabled, and leaving move mode enables
			// them again.
			mView.onMoveClick();
			
			if(mView.isMoving()) {
				mToolBtn_move.setBackgroundResource(R.drawable.btn_down);
				setImageEditEnabled(false);
			} else {
				mToolBtn_move.setBackgroundResource(R.drawable.btn_up);
				setImageEditEnabled(true);
			}
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item except info when no picture is loaded, which returns false.
		switch (item.getItemId()) {
    
            case R.id.action_version:
            	{
                	String mes = (String)getText(R.string.ver_text);
                	AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
        			dlg.setMessage(mes);
        			dlg.setPositiveButton("OK", null);
        			dlg.show();
            	}
                break;
            case R.id.action_help:
                showDocDialog();
                break;
			// When the view's scale is not 1.0, the alternative message text is used. :rate: is
			// the scale times 100, truncated, so 0.456 shows as 45.
			case R.id.action_info:
				{
					String mes;
					Rect rec = mView.getImageRect();
					
					if(rec == null)
						return false;
					if(mView.getImageViewScale() != 1.0)
						mes = (String)getText(R.string.info_text_r);
					else
						mes = (String)getText(R.string.info_text);
					
					mes = mes.replace(":width:", String.valueOf(rec.width()));
					mes = mes.replace(":height:", String.valueOf(rec.height()));
					mes = mes.replace(":rate:", String.valueOf( (int)(mView.getImageViewScale() * 100) ));
					AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
					dlg.setMessage(mes);
					dlg.setPositiveButton("OK", null);
					dlg.show();
				}
				break;
		}
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    	// The menu is inflated once. onPrepareOptionsMenu then shows or hides the info item each
    	// time the menu opens.
    	getMenuInflater().inflate(R.menu.main_loaded, menu);
    	return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The info item is shown only while the view reports an image rectangle, so info is only
		// offered for a loaded picture.
		menu.findItem(R.id.action_info).setVisible(mView.getImageRect() != null);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up and always consumed. Only the Yes button finishes the
		// activity, and No just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
	        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

	        dlgBuilder.setTitle(getResources().getString(R.string.exit_confirm));
	        
	        dlgBuilder.setPositiveButton(
	            getResources().getString(R.string.yes_label),
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	MainActivity.this.finish();
	                }
	            }
	        );
	        
	        dlgBuilder.setNegativeButton(
	            getResources().getString(R.string.no_label),
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            }
	        );

	        dlgBuilder.show();
	        return true;
		} else {
		    return super.onKeyUp(keyCode, event);
		}
	}
    
	@Override
	public void onResume() {
	    super.onResume();
		// mAdView is null when DebugMode skipped the banner, so each lifecycle forward checks for
		// that first.
		if(mAdView != null) {
	        mAdView.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the camera target so a camera result that arrives after recreation can still find
	    // its file.
	    outState.putParcelable("mCameraIntentUri", mCameraIntentUri);
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, the reverse of onResume, where super runs first.
		if(mAdView != null) {
	        mAdView.pause();
		}
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(mAdView != null) {
	        mAdView.destroy();
		}
		// The editor gets its own onDestroy call before the activity finishes tearing down.
		mView.onDestroy();
	    super.onDestroy();
	}
}
