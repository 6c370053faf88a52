/*
 * An abstract activity base that adds a shared audio player bar and a full-screen program detail
 * popup to its subclasses. A subclass calls generatePlayerView to build the bar and the popup,
 * then receives player events two ways: a broadcast receiver registered for the activity's whole
 * life, and a PlayerWatcher attached only between onResume and onPause. Both paths end in view
 * updates and in calls to PlayerManager. Playback state is shared through the App singleton and
 * through preference keys such as "is_play", "which_module", "curr_issue", "is_first_program" and
 * "is_last_program", which the icon, prev and next logic read back. Network program lists are
 * turned back into UTF-8 text, parsed with Gson into Programs, and handed to PlayerManager.
 */
package com.qualaza.dongwu.ui.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.Constant;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.ad.InsideAd;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.player.PlayerStatus;
import com.qualaza.dongwu.player.PlayerWatcher;
import com.qualaza.dongwu.ui.CommentActivity;
import com.qualaza.dongwu.ui.WebViewActivity;
import com.qualaza.dongwu.utils.PlayerUtils;
import com.qualaza.dongwu.utils.Rotate3d;
import com.qualaza.dongwu.utils.ScreenUtils;
import com.qualaza.dongwu.widget.RelateItemLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Subclasses must implement playHandle, which the receiver calls on each FLAG_PLAY_ACTION.
 * mainAvatarIV and mainAnimationDrawable are never assigned in this class, so the main-screen
 * avatar animation runs only once something outside it sets them.
 */
public abstract class PlayBaseActivity extends BaseActivity {
    private ViewFlipper mViewFlipper;
    private RelativeLayout programIntroRL;
    private ImageView detailPhotoIV;
    private TextView programTitleTV;
    private TextView programInfoTV;
    protected ImageView introAvatarIV;
    protected ImageView mainAvatarIV;
    private ImageView programIntroBack;
    private ImageView programIntroComment;
    private ImageView programIntroDownIV;
    private ImageView programIntroNextIV;
    protected ImageView programIntroPlayIV;
    private ImageView programIntroPrevIV;
    private ImageView programIntroShareIV;
    private ImageView shareIV;
    protected RelativeLayout progressRL;
    protected LinearLayout bufferRL;
    private TextView currPositionTV;
    private TextView durationTV;
    private SeekBar seekBar;
    protected AnimationDrawable introAnimationDrawable;
    protected AnimationDrawable mainAnimationDrawable;
    protected ImageView playIV;
    /**
     * Page-indicator dots for the two ViewFlipper pages. The enabled dot marks the shown page, and
     * viewChange keeps it in step with currentItem.
     */
    private ImageView[] imgs;
    private GestureDetector gestureDetector;
    private LinearLayout relateProgramLL;
    private RelativeLayout bottomRL;
    private ImageView showAdIV;
    private ImageView programIV;
    private RelativeLayout relateProgressBar;
    private InsideAd showAd;
    private PopupWindow mPopupWindow;
    protected LinearLayout bufferLL;
    protected LinearLayout bottomLL;
    /**
     * Swipe thresholds for onFling: the horizontal travel must exceed 120 pixels and the
     * horizontal speed must exceed 200 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * True only while the user drags the seek bar during playback. While it is set, FLAG_CHANGED
     * updates leave the popup's progress views alone, so the thumb is not pulled back to the
     * player position.
     */
    private boolean isSeekDrag = false;
    /**
     * Index of the enabled indicator dot, always 0 or 1. It starts at 0 to match imgs[0] being
     * enabled in initProgramInfoView.
     */
    private int currentItem = 0;
    private TextView bottomTitleTV;
    private TextView bottomTimeTV;

    /**
     * Both animations are rebuilt by leftRotate each time rotateRunnable runs, so each flip starts
     * from a fresh animation.
     */
    private Rotate3d leftAnimation3d;
    private Rotate3d rightAnimation3d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered here and unregistered in onDestroy, so it keeps working while
        // the activity is paused, unlike mPlayerWatcher. It can fire before generatePlayerView has
        // run, which is why the branches check bottomLL for null.
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("PREPARED_ACTION");
        filter.addAction("FLAG_PLAY_ACTION");
        filter.addAction("FLAG_DISABLE_ACTION");
        filter.addAction("FLAG_ABLE_ACTION");
        filter.addAction("FLAG_ABLE_PAUSE_ACTION");
        filter.addAction("GET_NEWEST_PROGRAM_ACTION");
        registerReceiver(bufferBroadcastReceiver, filter);
    }

    private BroadcastReceiver bufferBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Program currProgram = null;
            String action = intent.getAction();
            // Buffering is done: the progress views replace the buffering views and both play
            // buttons accept taps again. bottomLL, bufferLL, progressRL, bufferRL and the play
            // buttons are all assigned during generatePlayerView, so a non-null bottomLL means the
            // others are set too.
            if ("PREPARED_ACTION".equals(action)) {
                if (bottomLL != null) {
                    bottomLL.setVisibility(View.VISIBLE);
                    bufferLL.setVisibility(View.GONE);
                    progressRL.setVisibility(View.VISIBLE);
                    bufferRL.setVisibility(View.GONE);
                    playIV.setClickable(true);
                    programIntroPlayIV.setClickable(true);
                }
            } else if ("FLAG_PLAY_ACTION".equals(action)) {
                // The opposite of PREPARED_ACTION: buffering views are shown and the play buttons
                // stop taking taps until the next PREPARED_ACTION.
                currProgram = App.getInstance().getCurrentProgram();

                if (currProgram != null && bottomLL != null) {
                    bottomLL.setVisibility(View.GONE);
                    bufferLL.setVisibility(View.VISIBLE);
                    progressRL.setVisibility(View.GONE);
                    bufferRL.setVisibility(View.VISIBLE);
                    playIV.setClickable(false);
                    programIntroPlayIV.setClickable(false);
                    bottomTitleTV.setText(currProgram.getTitle());
                }
                // These two calls run even when the view block above was skipped. setProgramPhoto
                // ignores a null program, but playHandle receives the program as it is, null
                // included.
                setProgramPhoto(currProgram);
                playHandle(currProgram);
            } else if ("FLAG_DISABLE_ACTION".equals(action)) {
                playDisable();
            } else if ("FLAG_ABLE_ACTION".equals(action)) {
                playAble();
            } else if ("FLAG_ABLE_PAUSE_ACTION".equals(action)) {
                ableThenPlayIcon();
            } else if ("GET_NEWEST_PROGRAM_ACTION".equals(action)) {
                ConfigUrl configUrl = App.getInstance().getConfigUrl();
                if (configUrl != null) {
                    // The page number is the current size of the period list. For example, a list
                    // holding 3 periods requests "&page=3".
                    String getNewestPeriodUrl = configUrl.getAudioNewListsUrl() + "&page=" + App.getInstance().getPeriodList().size();
                    sendRequestNoDialog(Request.Method.GET, getNewestPeriodUrl, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                // ISO-8859-1 maps every byte to one char and back, so getBytes
                                // recovers the raw response bytes, which are then decoded as
                                // UTF-8. The checked exception is only printed, and the play list
                                // is then left unchanged.
                                String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                                Gson gson = new Gson();
                                Programs programs = gson.fromJson(responseStr, Programs.class);
                                ArrayList<Program> playList = programs.getPrograms();
                                // Marks the main list as the active module before the list is
                                // replaced, so later prev and next taps take the paged Main
                                // branch.
                                App.getPreferenceUtils().savePreferenceStr("which_module", "Main");
                                App.getInstance().setCurrPlayList(playList);
                                PlayerManager.getInstance(PlayBaseActivity.this).updatePlayList(playList);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs the
     * activity, so rotateRunnable runs on that thread.
     */
    Handler rotateHandler = new Handler();
    /**
     * Posted with a 4000 ms delay by showProgramIntroPage when an ad is shown. It turns the ad
     * image away and the intro panel into view, then hides the ad and brings the intro to the
     * front so the intro receives touches.
     */
    Runnable rotateRunnable = new Runnable() {
        public void run() {
            leftRotate();
            showAdIV.startAnimation(leftAnimation3d);
            programIntroRL.startAnimation(rightAnimation3d);
            showAdIV.setVisibility(View.GONE);
            programIntroRL.setVisibility(View.VISIBLE);
            programIntroRL.bringToFront();
        }
    };

    /**
     * A fixed pivot of 160,0 in pixels is shared by both rotations. It is not taken from the size
     * of the views.
     */
    private int mCenterX = 160;
    private int mCenterY = 0;

    /**
     * Builds the pair of rotations used by rotateRunnable. Both keep their end state and last one
     * second, so the outgoing ad and the incoming intro turn together.
     */
    public void leftRotate() {
        leftAnimation3d = new Rotate3d(0, -90, 0, 0, mCenterX, mCenterY);
        rightAnimation3d = new Rotate3d(90, 0, 0, 0, mCenterX, mCenterY);
        // 设置动画结束后保留结束状态
        leftAnimation3d.setFillAfter(true);
        leftAnimation3d.setDuration(1000);
        rightAnimation3d.setFillAfter(true);
        rightAnimation3d.setDuration(1000);
    }

    /**
     * Must run before showProgramIntroPage or any icon method, because it creates the views those
     * methods use. It returns only the bar. The popup holds the intro views and is shown later,
     * anchored to the tapped bar.
     */
    public View generatePlayerView() {
        View view = getLayoutInflater().inflate(R.layout.player_layout, null);
        bottomRL = (RelativeLayout) view.findViewById(R.id.bottomRL);
        // A tap on the bar opens the detail popup through ClickListener.
        bottomRL.setOnClickListener(new ClickListener());
        bottomLL = (LinearLayout) view.findViewById(R.id.bottomLL);
        bufferLL = (LinearLayout) view.findViewById(R.id.bufferLL);
        programIV = (ImageView) view.findViewById(R.id.programIV);
        bottomTitleTV = (TextView) view.findViewById(R.id.bottomTitleTV);
        bottomTimeTV = (TextView) view.findViewById(R.id.bottomTimeTV);
        shareIV = (ImageView) view.findViewById(R.id.shareIV);
        shareIV.setOnClickListener(new ClickListener());
        playIV = (ImageView) view.findViewById(R.id.playIV);
        View popupView = getLayoutInflater().inflate(R.layout.activity_program_intro, null);
        initProgramInfoView(popupView);
        // The last argument makes the popup focusable, so it takes key and touch focus while it is
        // open.
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // The pending flip is removed so it cannot run after the popup closes. Each show
                // posts a new one, and removeCallbacks drops every queued copy of this runnable.
                if (rotateHandler != null) {
                    rotateHandler.removeCallbacks(rotateRunnable);
                }
            }
        });
        mPopupWindow.setAnimationStyle(R.style.anim_program_intro_show);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the popup goes to the swipe detector first. Returning its result
                // lets unconsumed touches reach the popup's views. gestureDetector is created in
                // initProgramInfoView, which runs before this interceptor is installed.
                return gestureDetector.onTouchEvent(event);
            }
        });
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));// 这里设置显示PopuWindow之后在外面点击是否有效。如果为false的话，那么点击PopuWindow外面并不会关闭PopuWindow。
        return view;
    }

    /**
     * 初始化节目信息界面
     */
    private void initProgramInfoView(View popupView) {
        // Must run before gestureDetector is used by the popup's touch interceptor.
        // generatePlayerView calls it before installing that interceptor.
        programIntroRL = (RelativeLayout) popupView.findViewById(R.id.programIntroRL);
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        mViewFlipper = (ViewFlipper) popupView.findViewById(R.id.view_flipper);
        LinearLayout pointLL = (LinearLayout) popupView.findViewById(R.id.point_layout);
        // point_layout must have at least two child ImageViews. All dots are disabled, then the
        // first is enabled to match currentItem 0.
        imgs = new ImageView[2];
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = (ImageView) pointLL.getChildAt(i);
            imgs[i].setEnabled(false);
            imgs[i].setTag(i);
        }
        imgs[0].setEnabled(true);
        // The intro panel and the ad image get the same height from ScreenUtils, so the two
        // overlap exactly during the flip.
        programIntroRL.getLayoutParams().height = ScreenUtils.getProgramIntroHeight(this);
        detailPhotoIV = (ImageView) popupView.findViewById(R.id.detailPhotoIV);
        programInfoTV = (TextView) popupView.findViewById(R.id.programInfoTV);
        programTitleTV = (TextView) popupView.findViewById(R.id.programTitleTV);
        introAvatarIV = (ImageView) popupView.findViewById(R.id.programIntroAvatarIV);
        // Clearing and then resetting the background makes getBackground return a fresh
        // AnimationDrawable. The cast needs this resource to be an animation list.
        introAvatarIV.setBackgroundDrawable(null);
        introAvatarIV.setBackgroundResource(R.anim.program_intro_avatar_change);
        introAnimationDrawable = (AnimationDrawable) introAvatarIV.getBackground();
        relateProgramLL = (LinearLayout) popupView.findViewById(R.id.relateProgramLL);
        relateProgressBar = (RelativeLayout) popupView.findViewById(R.id.relateProgressRL);
        showAdIV = (ImageView) popupView.findViewById(R.id.showAdIV);
        showAdIV.setOnClickListener(new ClickListener());
        // The ad image is loaded only here, once per popup build. Visibility and link are decided
        // later in showProgramIntroPage.
        showAd = App.getInstance().getShowAd();
        if (showAd != null && showAd.getImageUrl() != null && showAd.getImageUrl().length() > 0) {
            ImageLoader.getInstance().displayImage(showAd.getImageUrl(), showAdIV, App.getInstance().getOptionsForProgramPhoto(0));
        }
        showAdIV.getLayoutParams().height = ScreenUtils.getProgramIntroHeight(this);
        programIntroBack = (ImageView) popupView.findViewById(R.id.programIntroBack);
        programIntroBack.setOnClickListener(new ClickListener());
        programIntroComment = (ImageView) popupView.findViewById(R.id.programIntroComment);
        programIntroComment.setOnClickListener(new ClickListener());
        programIntroDownIV = (ImageView) popupView.findViewById(R.id.programIntroDownIV);
        programIntroDownIV.setOnClickListener(new ClickListener());
        programIntroPrevIV = (ImageView) popupView.findViewById(R.id.programIntroPrevIV);
        programIntroPrevIV.setOnClickListener(new ClickListener());
        // Only the clickable state and icon of this button are managed in this class.
        // ClickListener has no case for its id.
        programIntroPlayIV = (ImageView) popupView.findViewById(R.id.programIntroPlayIV);
        programIntroNextIV = (ImageView) popupView.findViewById(R.id.programIntroNextIV);
        programIntroNextIV.setOnClickListener(new ClickListener());
        programIntroShareIV = (ImageView) popupView.findViewById(R.id.programIntroShareIV);
        programIntroShareIV.setOnClickListener(new ClickListener());
        progressRL = (RelativeLayout) popupView.findViewById(R.id.progressRL);
        bufferRL = (LinearLayout) popupView.findViewById(R.id.bufferRL);
        currPositionTV = (TextView) popupView.findViewById(R.id.currPositionTV);
        durationTV = (TextView) popupView.findViewById(R.id.durationTV);
        seekBar = (SeekBar) popupView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // A placeholder maximum. initPlayerItemValue and FLAG_CHANGED later set it to the
        // duration, so progress values match player positions.
        seekBar.setMax(100);
    }

    /**
     * One class serves every button. A new instance is attached per view, and each tap is
     * dispatched on the view id.
     */
    class ClickListener implements View.OnClickListener {

        public void onClick(View v) {
            switch (v.getId()) {
                // The tapped bar becomes the anchor for the popup.
                case R.id.bottomRL:
                    showProgramIntroPage(v);
                    break;
                case R.id.programIntroBack:
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    break;
                case R.id.programIntroComment:
                    forwardActivity(CommentActivity.class);
                    break;
                // Three outcomes: a download record already exists, so a toast is shown; Wi-Fi is
                // connected, so the download is queued at once; otherwise the user is asked first
                // in showDialog.
                case R.id.programIntroDownIV:
                    Program currentProgram = App.getInstance().getCurrentProgram();
                    if (isExist(currentProgram)) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.already_download), Toast.LENGTH_SHORT).show();
                    } else {
                        if (App.getNetUtils().isWifiConnected()) {
                            downProgram(currentProgram);
                        } else {
                            showDialog(currentProgram);
                        }
                    }
                    break;
                // In the Main module the list is paged. The stored issue must be numeric text,
                // because Integer.valueOf throws on anything else.
                case R.id.programIntroPrevIV:
                    String moduleNamePrev = App.getPreferenceUtils().getPreferenceStr("which_module");
                    if ("Main".equals(moduleNamePrev)) {
                        if (App.getPreferenceUtils().getPreferenceBoolean("is_first_program")) {
                            Toast.makeText(PlayBaseActivity.this.getApplicationContext(), "当前已经是第一首", Toast.LENGTH_SHORT).show();
                        } else {
                            String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
                            // A remainder of 1 marks the first issue on its page, so the previous
                            // page must be fetched first. For example, with a page size of 10,
                            // issue "11" gives 11 % 10 = 1, and the page before the one
                            // getPageNumWithIssue returns is requested.
                            if (Integer.valueOf(issue) % Constant.PER_PAGE_NUM == 1) {
                                int prevPageNum = PlayerUtils.getPageNumWithIssue(issue);
                                prevPageNum -= 1;
                                sendRequest(Request.Method.GET, App.getInstance().getConfigUrl().getAudioNewListsUrl() + "&page=" + prevPageNum, new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                                            Gson gson = new Gson();
                                            Programs programs = gson.fromJson(responseStr, Programs.class);
                                            ArrayList<Program> playList = programs.getPrograms();
                                            // The playing icon is shown before the player is given
                                            // the previous page's list.
                                            pauseIcon();
                                            PlayerManager.getInstance(App.getContext()).updatePrevPlayList(playList);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // The previous program is on the same page, so the player steps
                                // back without a request.
                                pauseIcon();
                                PlayerManager.getInstance(App.getContext()).prev();
                            }
                        }
                    } else if ("Search".equals(moduleNamePrev) || "DownManager".equals(moduleNamePrev) || "Category".equals(moduleNamePrev)) {
                        if (App.getPreferenceUtils().getPreferenceBoolean("is_first_program")) {
                            Toast.makeText(PlayBaseActivity.this.getApplicationContext(), "当前已经是第一首", Toast.LENGTH_SHORT).show();
                        } else {
                            pauseIcon();
                            PlayerManager.getInstance(App.getContext()).prev();
                        }
                    }
                    break;
                // Mirrors the prev case. The Main branch defers to operateNextPlay, which handles
                // page boundaries.
                case R.id.programIntroNextIV:
                    String moduleNameNext = App.getPreferenceUtils().getPreferenceStr("which_module");
                    if ("Main".equals(moduleNameNext)) {
                        if (App.getPreferenceUtils().getPreferenceBoolean("is_last_program")) {
                            Toast.makeText(PlayBaseActivity.this.getApplicationContext(), "当前已经是最后一首", Toast.LENGTH_SHORT).show();
                        } else {
                            operateNextPlay();
                        }
                    } else if ("Search".equals(moduleNameNext) || "DownManager".equals(moduleNameNext) || "Category".equals(moduleNameNext)) {
                        if (App.getPreferenceUtils().getPreferenceBoolean("is_last_program")) {
                            Toast.makeText(PlayBaseActivity.this.getApplicationContext(), "当前已经是最后一首", Toast.LENGTH_SHORT).show();
                        } else {
                            pauseIcon();
                            PlayerManager.getInstance(App.getContext()).next();
                        }
                    }
                    break;
                // Both share buttons, one in the popup and one in the bar, open the same share UI.
                case R.id.programIntroShareIV:
                case R.id.shareIV:
                    PlayerUtils.showShare(PlayBaseActivity.this);
                    break;
                case R.id.showAdIV:
                    // Clicks act only while the ad image is visible. The link comes from the ad
                    // read when the popup was last shown.
                    if (showAdIV.isShown()) {
                        forwardActivity(WebViewActivity.class, "ser_web_view", showAd.getLinkUrl());
                    }
                    break;
            }
        }
    }

    /**
     * Drives the two-page ViewFlipper in the popup. Returning true consumes the fling, while
     * returning false lets the touch reach the popup's views.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A right-to-left fling moves to page 1. For example, moving from x=400 to x=250 at
            // 500 px/s gives a travel of 150 > 120 and a speed of 500 > 200, so the flipper
            // advances.
            if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Already on the last page: flipping stops and the method falls through to return
                // false.
                if (mViewFlipper.getDisplayedChild() == 1)
                    mViewFlipper.stopFlipping();
                else {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.left_out));
                    viewChange(mViewFlipper.getDisplayedChild() + 1);
                    mViewFlipper.showNext();
                    // The related-program list is fetched again on every forward swipe, for the
                    // program current at that moment.
                    fillRelateView(App.getInstance().getCurrentProgram());
                    return true;
                }
            } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (mViewFlipper.getDisplayedChild() == 0)
                    mViewFlipper.stopFlipping();
                else {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.right_out));
                    viewChange(mViewFlipper.getDisplayedChild() - 1);
                    mViewFlipper.showPrevious();
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * 进入节目信息界面
     * 
     * @param view
     */
    public void showProgramIntroPage(View view) {
        // The popup always opens on page 0. One step back is enough because the flipper has only
        // two pages.
        if (mViewFlipper.getDisplayedChild() == 0)
            mViewFlipper.stopFlipping();
        else {
            viewChange(mViewFlipper.getDisplayedChild() - 1);
            mViewFlipper.showPrevious();
        }
        // The stored module decides how the prev and next state is computed. A null or empty value
        // leaves the previous flags and icons as they were.
        String moduleName = App.getPreferenceUtils().getPreferenceStr("which_module");
        if (moduleName != null && moduleName.length() > 0) {
            if ("Main".equals(moduleName)) {
                String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
                String totalCount = App.getPreferenceUtils().getPreferenceStr("save_program_total_count");
                if (issue != null && issue.length() > 0) {
                    setNextPrevStateForMain(issue, totalCount);
                } else {// 没有期号时把上一首、下一首置为不可点击
                    App.getPreferenceUtils().savePreferenceBoolean("is_last_program", true);
                    programIntroNextIV.setImageResource(R.drawable.program_intro_next_disable);
                    App.getPreferenceUtils().savePreferenceBoolean("is_first_program", true);
                    programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_disable);
                }
            } else if ("Search".equals(moduleName) || "DownManager".equals(moduleName) || "Category".equals(moduleName)) {
                setNextPrevStateForSearch();
            }
        }
        // The ad is read again here, so whether it is shown and the link it opens follow the
        // current App value. The image was taken when the popup was built.
        showAd = App.getInstance().getShowAd();
        if (showAd != null && showAd.getImageUrl() != null && showAd.getImageUrl().length() > 0) {
            if (mPopupWindow != null) {
                showAdIV.setVisibility(View.VISIBLE);
                programIntroRL.setVisibility(View.GONE);
                // With an ad, the popup opens on the ad image, and the intro panel rotates in 4000
                // ms later unless the popup is dismissed first.
                rotateHandler.postDelayed(rotateRunnable, 4000);
                mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        } else {
            // Without a usable ad image, the intro panel is shown at once and no rotation is
            // scheduled.
            if (mPopupWindow != null) {
                showAdIV.setVisibility(View.GONE);
                programIntroRL.setVisibility(View.VISIBLE);
                mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * 当模块为Main页面时根据期号判断上一首/下一首是否可点击
     * 
     * @param issue
     * @param totalCount
     */
    public void setNextPrevStateForMain(String issue, String totalCount) {
        // Issues are compared as strings. Only the exact text "01" marks the first issue, and the
        // stored total count must use the same format as the issue. Each of the first two branches
        // disables one direction and enables the other.
        if (issue.equals(totalCount)) {
            // The last-issue check comes first. If the issue is "01" and the total count is also
            // "01", next is disabled and prev stays enabled.
            App.getPreferenceUtils().savePreferenceBoolean("is_last_program", true);
            App.getPreferenceUtils().savePreferenceBoolean("is_first_program", false);
            programIntroNextIV.setImageResource(R.drawable.program_intro_next_disable);
            programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_selector);
        } else if ("01".equals(issue)) {
            App.getPreferenceUtils().savePreferenceBoolean("is_first_program", true);
            App.getPreferenceUtils().savePreferenceBoolean("is_last_program", false);
            programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_disable);
            programIntroNextIV.setImageResource(R.drawable.program_intro_next_selector);
        } else {
            App.getPreferenceUtils().savePreferenceBoolean("is_last_program", false);
            App.getPreferenceUtils().savePreferenceBoolean("is_first_program", false);
            programIntroNextIV.setImageResource(R.drawable.program_intro_next_selector);
            programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_selector);
        }
    }

    /**
     * 当模块为搜索/下载/分类时根据节目在播放列表中的位置判断上一首/下一首是否可点击
     */
    public void setNextPrevStateForSearch() {
        // A null play list leaves the flags and icons unchanged.
        ArrayList<Program> playList = App.getInstance().getCurrPlayList();
        if (playList != null) {
            String currProgramId = App.getPreferenceUtils().getPreferenceStr("program_id");
            // The position of the stored program id in the current list, or -1 if it is not found.
            int index = -1;
            for (int i = 0; i < playList.size(); i++) {
                if (currProgramId.equals(playList.get(i).getAudioId())) {
                    index = i;
                    break;
                }
            }
            // programIntroPrevIV acts as the marker that the popup views exist. programIntroNextIV
            // is assigned in the same method, so it exists too.
            if (programIntroPrevIV != null) {
                // Prev is enabled while a later list entry exists, and next while an earlier one
                // exists. For a list of 3: index 0 enables prev only, and index 2 enables next
                // only. A missing id (-1) enables prev only, and an empty list disables both.
                if (index < playList.size() - 1) {// 上一首
                    App.getPreferenceUtils().savePreferenceBoolean("is_first_program", false);
                    programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_selector);
                } else {
                    App.getPreferenceUtils().savePreferenceBoolean("is_first_program", true);
                    programIntroPrevIV.setImageResource(R.drawable.program_intro_prev_disable);
                }
                if (index > 0) {// 下一首
                    App.getPreferenceUtils().savePreferenceBoolean("is_last_program", false);
                    programIntroNextIV.setImageResource(R.drawable.program_intro_next_selector);
                } else {
                    App.getPreferenceUtils().savePreferenceBoolean("is_last_program", true);
                    programIntroNextIV.setImageResource(R.drawable.program_intro_next_disable);
                }
            }
        }
    }

    /**
     * Called from the receiver on FLAG_PLAY_ACTION, after the photo update, with the program from
     * App. That program may be null.
     */
    public abstract void playHandle(Program currentProgram);

    /**
     * 下一首播放的操作，当前期号为50的倍数时先请求下一页节目列表
     */
    public void operateNextPlay() {
        // The issue is read from preferences in every module, including when FLAG_AUTO_PLAY
        // triggers this method.
        String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
        int issueRemainder = Integer.valueOf(issue) % Constant.PER_PAGE_NUM;
        // A remainder of 0 marks the last issue on its page. For example, with a page size of 10,
        // issue "20" gives 20 % 10 = 0, so the page after the one getPageNumWithIssue returns is
        // fetched, and the player gets it through updateNextPlayList.
        if (issueRemainder == 0) {
            int currPageNum = PlayerUtils.getPageNumWithIssue(issue);
            currPageNum += 1;
            sendRequest(Request.Method.GET, App.getInstance().getConfigUrl().getAudioNewListsUrl() + "&page=" + currPageNum, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                        Gson gson = new Gson();
                        Programs programs = gson.fromJson(responseStr, Programs.class);
                        ArrayList<Program> playList = programs.getPrograms();
                        pauseIcon();
                        PlayerManager.getInstance(App.getContext()).updateNextPlayList(playList);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The next program is on the same page, so the player moves on without a request.
            pauseIcon();
            PlayerManager.getInstance(App.getContext()).next();
        }
    }

    /**
     * 对播放按钮进行操作
     */
    public void programPlayOperate() {
        // The icon flips from the stored is_play value before the player toggles. This keeps the
        // icon right only while that flag matches the player's real state.
        toggleIcon();
        PlayerManager.getInstance(App.getContext()).playOrPause();
    }

    public void toggleIcon() {
        // Each call inverts the stored flag and moves the icons and avatar animations to match.
        Boolean isPlay = App.getPreferenceUtils().getPreferenceBoolean("is_play");
        if (isPlay) {
            avatarAnimationStop();
            App.getPreferenceUtils().savePreferenceBoolean("is_play", false);
        } else {
            avatarAnimationStart();
            App.getPreferenceUtils().savePreferenceBoolean("is_play", true);
        }
    }

    /**
     * 播放器播放下一节目图标显示成播放状态
     */
    public void pauseIcon() {
        // Called before each prev, next or related-item play, so the UI shows the playing state
        // while the player switches programs.
        avatarAnimationStart();
        App.getPreferenceUtils().savePreferenceBoolean("is_play", true);
    }

    public void changePlayIcon() {
        // Called from onResume to redraw the icons from the stored flag after the activity returns
        // to the foreground.
        Boolean isPlay = App.getPreferenceUtils().getPreferenceBoolean("is_play");
        if (isPlay) {
            avatarAnimationStart();
        } else {
            avatarAnimationStop();
        }
    }

    private void avatarAnimationStart() {
        if (mainAnimationDrawable != null) {
            mainAnimationDrawable.start();
        }
        if (introAnimationDrawable != null) {
            introAnimationDrawable.start();
        }
        // playIV and programIntroPlayIV are both assigned during generatePlayerView, so checking
        // one covers both.
        if (playIV != null) {// 主界面播放控制按钮
            playIV.setImageResource(R.drawable.main_pause);
            programIntroPlayIV.setImageResource(R.drawable.program_intro_pause_selector);
        }
    }

    private void avatarAnimationStop() {
        if (mainAnimationDrawable != null) {
            mainAnimationDrawable.stop();
            // Stopping leaves the animation on its current frame. Resetting the background loads a
            // fresh drawable at frame one, and the field must then point to it, or a later start()
            // would drive the replaced drawable instead of the one on screen.
            mainAvatarIV.setBackgroundDrawable(null);
            mainAvatarIV.setBackgroundResource(R.anim.main_avatar_change);
            mainAnimationDrawable = (AnimationDrawable) mainAvatarIV.getBackground();
        }
        if (introAnimationDrawable != null) {
            introAnimationDrawable.stop();
            introAvatarIV.setBackgroundDrawable(null);
            introAvatarIV.setBackgroundResource(R.anim.program_intro_avatar_change);
            introAnimationDrawable = (AnimationDrawable) introAvatarIV.getBackground();
        }
        if (playIV != null) {// 主界面播放控制按钮
            playIV.setImageResource(R.drawable.main_play);
            programIntroPlayIV.setImageResource(R.drawable.program_intro_play_selector);
        }
    }

    public void playDisable() {
        // Only the clickable state changes. The prev and next icons keep the images set by the
        // last state computation.
        if (programIntroPrevIV != null) {
            programIntroPrevIV.setClickable(false);
            playIV.setClickable(false);
            programIntroPlayIV.setClickable(false);
            programIntroNextIV.setClickable(false);
            seekBar.setEnabled(false);
        }
        avatarAnimationStop();
    }

    /**
     * Re-enables the controls without touching the icons or the is_play flag.
     */
    public void playAble() {
        if (programIntroPrevIV != null) {
            programIntroPrevIV.setClickable(true);
            playIV.setClickable(true);
            programIntroPlayIV.setClickable(true);
            programIntroNextIV.setClickable(true);
            seekBar.setEnabled(true);
        }
    }

    /**
     * Used for the pause broadcast: the controls are re-enabled, and both the icons and the stored
     * flag switch to the not-playing state.
     */
    public void ableThenPlayIcon() {
        if (programIntroPrevIV != null) {
            programIntroPrevIV.setClickable(true);
            playIV.setClickable(true);
            programIntroPlayIV.setClickable(true);
            programIntroNextIV.setClickable(true);
            seekBar.setEnabled(true);
        }
        avatarAnimationStop();
        App.getPreferenceUtils().savePreferenceBoolean("is_play", false);
    }

    /**
     * 初始化保存在sharepreference里面的节目信息
     */
    public void initPlayerItemValue() {
        // Fills the views from the last state saved in preferences, with no network or player
        // call.
        String title = App.getPreferenceUtils().getPreferenceStr("curr_title");
        String desc = App.getPreferenceUtils().getPreferenceStr("curr_desc");
        int currPosition = App.getPreferenceUtils().getPreferenceInt("curr_position");
        int duration = App.getPreferenceUtils().getPreferenceInt("duration");
        String currentPositionInitStr = PlayerUtils.convertToStr(currPosition);
        String durationInitStr = PlayerUtils.convertToStr(duration);
        if (bottomTimeTV != null) {
            bottomTitleTV.setText(title);
            bottomTimeTV.setText(currentPositionInitStr + "/" + durationInitStr);
            programTitleTV.setText(title);
            programInfoTV.setText(desc);
            currPositionTV.setText(currentPositionInitStr);
            durationTV.setText(durationInitStr);
            // The seek bar's maximum becomes the duration, so its progress is in the same units
            // the seek listener later passes to seekTo.
            seekBar.setMax(duration);
            seekBar.setProgress(currPosition);
        }
    }

    /**
     * 显示当前节目的初始信息并停止播放动画
     */
    public void initPlayerItemValueWhenTermination() {
        // A current program must be set before this is called, because getTitle is called before
        // any null check.
        Program currProgram = App.getInstance().getCurrentProgram();
        String title = currProgram.getTitle();
        if (bottomTitleTV != null) {
            bottomTitleTV.setText(title);
            bottomTimeTV.setText("00:00/00:00");
            programTitleTV.setText(title);
            programInfoTV.setText(currProgram.getDescription());
            currPositionTV.setText("00:00");
            durationTV.setText("00:00");
            seekBar.setMax(100);
            seekBar.setProgress(0);
        }
        avatarAnimationStop();
        App.getPreferenceUtils().savePreferenceBoolean("is_play", false);
    }

    /**
     * 初始化正在播放的节目
     */
    public void initPlayInfo() {
        // The photo is refreshed only when a program exists, while the text fields always come
        // from preferences.
        Program currProgram = App.getInstance().getCurrentProgram();
        if (currProgram != null) {
            setProgramPhoto(currProgram);
        }
        initPlayerItemValue();
    }

    /**
     * 设置节目的图片
     * 
     * @param currProgram
     */
    public void setProgramPhoto(Program currProgram) {
        // Nothing loads while offline, so the views keep whatever images they already have. The
        // options supply each view's placeholder drawable.
        if (App.getNetUtils().isNetworkAvailable() && currProgram != null) {
            ImageLoader.getInstance().displayImage(currProgram.getPhoto(), programIV, App.getInstance().getOptionsForProgramPhoto(R.drawable.ic_program));
            ImageLoader.getInstance().displayImage(currProgram.getBigThumb(), detailPhotoIV, App.getInstance().getOptionsForProgramBigPhoto(R.drawable.program_detail_photo));
        }
    }

    /**
     * 判断该节目是否已经下载
     * 
     * @param currentProgram
     */
    private boolean isExist(Program currentProgram) {
        // Returns true only when a download record exists for the program's audio id. A null
        // program gives false.
        boolean flag = false;
        if (currentProgram != null) {
            DownloadEntity entity = DownloadEntityController.queryById(currentProgram.getAudioId());
            if (entity != null) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 下载节目
     * 
     * @param currentProgram
     */
    private void downProgram(Program currentProgram) {
        // If regroupEntity returns null, nothing is queued and no message is shown.
        DownloadEntity currEntity = PlayerUtils.regroupEntity(currentProgram);
        if (currEntity != null) {
            DownloadManager.getInstance(App.getContext()).add(currEntity);
        }
    }

    /**
     * 显示是否允许使用流量下载的对话框
     * 
     * @param currentProgram
     */
    private void showDialog(final Program currentProgram) {
        View dialogV = getLayoutInflater().inflate(R.layout.flow_dialog, null);
        // The dialog is shown before its buttons get listeners. This works because a tap can only
        // arrive later on the same thread.
        final AlertDialog dialog = new AlertDialog.Builder(PlayBaseActivity.this).setView(dialogV).create();
        dialog.show();
        dialogV.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK closes the dialog and then queues the download over mobile data. Cancel only
                // closes it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                downProgram(currentProgram);
            }
        });

        dialogV.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Handles the PlayerWatcher callbacks. Programs with a null value or an unlisted flag are
     * ignored.
     */
    private void updatePlayerStatus(Program currProgram) {
        if (currProgram != null) {
            switch (currProgram.getFlag()) {
                case Constant.FLAG_INIT:
                    // The program becomes App's current program, and the views are refilled from
                    // preferences.
                    App.getInstance().setCurrentProgram(currProgram);
                    setProgramPhoto(currProgram);
                    initPlayerItemValue();
                    break;
                case Constant.FLAG_BUFFERING:// 缓冲进度变更
                    int percent = currProgram.getProgressPosition();
                    // The float result is truncated to an int before the multiplication. For
                    // example, a maximum of 245000 gives a factor of 2450, so 40 percent becomes
                    // 98000. A maximum below 100, such as the starting value after a reset with a
                    // small duration, gives a factor of 0.
                    percent = percent * (int) (seekBar.getMax() / 100f);
                    seekBar.setSecondaryProgress(percent);
                    break;
                case Constant.FLAG_CHANGED:// 播放进度改变
                    String titleInfoChange = currProgram.getTitle();
                    int currentPositionChange = currProgram.getCurrPosition();
                    int durationChange = currProgram.getDuration();
                    String currentPositionChangeStr = PlayerUtils.convertToStr(currentPositionChange);
                    String durationChangeStr = PlayerUtils.convertToStr(durationChange);
                    // The bar's time text always updates. The popup fields update only when the
                    // user is not dragging the seek bar.
                    if (bottomTimeTV != null) {
                        bottomTimeTV.setText(currentPositionChangeStr + "/" + durationChangeStr);
                        if (!isSeekDrag) {
                            programTitleTV.setText(titleInfoChange);
                            programInfoTV.setText(currProgram.getDescription());
                            currPositionTV.setText(currentPositionChangeStr);
                            durationTV.setText(durationChangeStr);
                            seekBar.setMax(durationChange);
                            seekBar.setProgress(currentPositionChange);
                        }
                    }
                    break;
                case Constant.FLAG_AUTO_PLAY:
                    // Playback ended on its own, so the next program is played with the same
                    // page-boundary handling as the next button.
                    operateNextPlay();
                    break;
                default:
                    break;
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, the position label follows the thumb. Progress changes made by the
            // player leave it alone.
            if (isSeekDrag) {
                currPositionTV.setText(PlayerUtils.convertToStr(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Program currProgram = App.getInstance().getCurrentProgram();
            // A drag counts only if playback is in the PLAY state, so dragging while paused does
            // not hold back FLAG_CHANGED updates.
            if (currProgram.getStatus() == PlayerStatus.PLAY) {
                isSeekDrag = true;
                currPositionTV.setText(PlayerUtils.convertToStr(seekBar.getProgress()));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Every release clears the flag and seeks to the thumb position, even if no drag was
            // started above.
            isSeekDrag = false;
            PlayerManager.getInstance(App.getContext()).seekTo(String.valueOf(seekBar.getProgress()));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The watcher is attached only while the activity is in the foreground. Icons that missed
        // updates are redrawn by changePlayIcon.
        PlayerManager.getInstance(this).addObserver(mPlayerWatcher);
        changePlayIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerManager.getInstance(this).removeObserver(mPlayerWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(bufferBroadcastReceiver);
    }

    /**
     * Forwards each player status change to updatePlayerStatus on the activity.
     */
    private PlayerWatcher mPlayerWatcher = new PlayerWatcher() {

        public void onPlayStatusChanged(Program currProgram) {
            updatePlayerStatus(currProgram);
        }
    };

    public void viewChange(int position) {
        // Positions outside 0..1, or the page already marked, are ignored. For example, a
        // currentItem of 0 with a position of 1 disables dot 0 and enables dot 1, while a position
        // of 2 or -1 changes nothing.
        if (position < 0 || position > 1 || currentItem == position) {
            return;
        }
        imgs[currentItem].setEnabled(false);
        imgs[position].setEnabled(true);
        currentItem = position;
    }

    /**
     * 填充相关节目
     */
    public void fillRelateView(Program currentProgram) {
        // Old rows are cleared and the spinner is shown before the request. The response, a
        // missing config or a null program hides the spinner again.
        relateProgramLL.removeAllViews();
        relateProgressBar.setVisibility(View.VISIBLE);
        if (currentProgram != null) {
            try {
                // The category is URL-encoded as UTF-8 so it can sit in the query string beside
                // the raw id.
                String catenameVal = URLEncoder.encode(currentProgram.getCategory(), "UTF-8");
                String idVal = currentProgram.getAudioId();
                ConfigUrl configUrl = App.getInstance().getConfigUrl();
                if (configUrl != null) {
                    String relateListUrl = configUrl.getRelateListUrl() + "?catename=" + catenameVal + "&id=" + idVal;
                    sendRequestNoDialog(Request.Method.GET, relateListUrl, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            relateProgressBar.setVisibility(View.GONE);
                            // An empty response or an empty program list leaves the section with
                            // no rows.
                            if (response != null && response.length() > 0) {
                                try {
                                    String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                                    Gson gson = new Gson();
                                    Programs programs = gson.fromJson(responseStr, Programs.class);
                                    ArrayList<Program> programList = programs.getPrograms();
                                    if (programList != null && programList.size() > 0) {
                                        for (int i = 0; i < programList.size(); i++) {
                                            Program currProgram = programList.get(i);
                                            RelateItemLayout relateItemLayout = new RelateItemLayout(PlayBaseActivity.this);
                                            // A tap looks up its own row among the current
                                            // children. The row found supplies the related program
                                            // for the lookup and for the play call.
                                            relateItemLayout.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    for (int i = 0; i < relateProgramLL.getChildCount(); i++) {
                                                        final RelateItemLayout currLay = (RelateItemLayout) relateProgramLL.getChildAt(i);
                                                        if (currLay == v) {
                                                            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.right_in));
                                                            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(PlayBaseActivity.this, R.anim.right_out));
                                                            // The flipper returns to page 0 so the intro for the
                                                            // chosen program is visible.
                                                            viewChange(mViewFlipper.getDisplayedChild() - 1);
                                                            mViewFlipper.showPrevious();
                                                            // The page holding the related program's issue is
                                                            // fetched, so the player gets that program inside
                                                            // its own page.
                                                            int currPageNum = PlayerUtils.getPageNumWithIssue(currLay.getRelateProgram().getIssue());
                                                            sendRequestNoDialog(Request.Method.GET,
                                                                    App.getInstance().getConfigUrl().getAudioNewListsUrl() + "&page=" + currPageNum,
                                                                    new Response.Listener<String>() {

                                                                        @Override
                                                                        public void onResponse(String response) {
                                                                            try {
                                                                                String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
                                                                                Gson gson = new Gson();
                                                                                Programs programs = gson.fromJson(responseStr, Programs.class);
                                                                                ArrayList<Program> playList = programs.getPrograms();
                                                                                pauseIcon();
                                                                                // The module switches to Main and the play list is
                                                                                // replaced before play starts, so the later prev,
                                                                                // next and paging logic works on this page.
                                                                                App.getPreferenceUtils().savePreferenceStr("which_module", "Main");
                                                                                App.getInstance().setCurrPlayList(playList);
                                                                                PlayerManager.getInstance(PlayBaseActivity.this).play(currLay.getRelateProgram().getAudioId(), playList);
                                                                            } catch (UnsupportedEncodingException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                            relateItemLayout.setRelateTV(currProgram.getTitle());
                                            relateItemLayout.setRelateProgram(currProgram);
                                            relateProgramLL.addView(relateItemLayout);
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    relateProgressBar.setVisibility(View.GONE);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            relateProgressBar.setVisibility(View.GONE);
        }
    }

}
