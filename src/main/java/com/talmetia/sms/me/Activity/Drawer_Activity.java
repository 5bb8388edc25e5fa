/*
 * Shows a settings-style drawer screen. Its rows either hand a filter code back to the screen that
 * opened it, open the schedule screen, or open outside links, and its switch toggles the app-wide
 * dark theme. onCreate inflates the layout. bindViews then looks up every view and sets the switch
 * from AppMain.getDark() before bindClickListeners attaches any handler, so that initial state
 * never triggers a theme change. The filter rows and the schedule row share AdManager's click
 * counter: every interval-th such click first shows an interstitial, and the row's action runs
 * when the ad closes or fails. Toggling dark mode recolors views and system bars in place and
 * recreates the home screen if it exists.
 */
package com.talmetia.sms.me.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.AppMain;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;
import com.suke.widget.SwitchButton;

/**
 * The activity itself is the click listener for all ten rows, and onClick dispatches on the
 * clicked view's id.
 */
public class Drawer_Activity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private CoordinatorLayout mainBackLayout;
    private AppBarLayout appBarLayout;

    /**
     * The five cards, eight dividers and ten arrows are looked up only so applyThemeColors can
     * recolor them after a theme switch; nothing else in this class reads them.
     */
    private CardView card1, card2, card3, card4, card5;
    private View divider1, divider2, divider3, divider4, divider5, divider6, divider7, divider8;
    private ImageView arrow1, arrow2, arrow3, arrow4, arrow5, arrow6, arrow7, arrow8, arrow9, arrow10;

    // Drawer items
    private LinearLayout allMsgLayout, knownPersonLayout, unknownPersonLayout, transactionLayout;
    private LinearLayout privacyPolicyLayout, rateUsLayout, promotionLayout;
    private LinearLayout junkLayout, blockLayout, scheduleLayout;

    /**
     * Row labels recolored together in applyThemeColors; darkModeText labels the switch and has no
     * clickable layout of its own here.
     */
    private TextView allMsgText, knownPersonText, unknownPersonText, transactionText;
    private TextView privacyPolicyText, rateUsText, promotionText;
    private TextView junkText, blockText, scheduleText;

    private TextView darkModeText, headerText;
    /**
     * Its checked state mirrors AppMain.getDark() when the screen is built, and its change
     * listener drives the whole theme switch.
     */
    private SwitchButton darkModeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer);

        bindViews();
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status bar for non-dark mode
        if (!AppMain.getDark()) {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                // The window must draw system bar backgrounds for setStatusBarColor to have any
                // effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
            }
            if (Build.VERSION.SDK_INT >= 23) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ori_black));
            }
        }
    }

    /**
     * Must run before bindClickListeners and applyThemeColors, which dereference the fields
     * assigned here.
     */
    private void bindViews() {
        collapsingToolbar = findViewById(R.id.collapsing_toll);
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        mainBackLayout = findViewById(R.id.main_back);

        // Cards
        card1 = findViewById(R.id.card_1);
        card2 = findViewById(R.id.card_2);
        card3 = findViewById(R.id.card_3);
        card4 = findViewById(R.id.card_4);
        card5 = findViewById(R.id.card_5);

        // Dividers
        divider1 = findViewById(R.id.view_1);
        divider2 = findViewById(R.id.view_2);
        divider3 = findViewById(R.id.view_3);
        divider4 = findViewById(R.id.view_4);
        divider5 = findViewById(R.id.view_5);
        divider6 = findViewById(R.id.view_6);
        divider7 = findViewById(R.id.view_7);
        divider8 = findViewById(R.id.view_8);

        // Arrows
        arrow1 = findViewById(R.id.arrow_1);
        arrow2 = findViewById(R.id.arrow_2);
        arrow3 = findViewById(R.id.arrow_3);
        arrow4 = findViewById(R.id.arrow_4);
        arrow5 = findViewById(R.id.arrow_5);
        arrow6 = findViewById(R.id.arrow_6);
        arrow7 = findViewById(R.id.arrow_7);
        arrow8 = findViewById(R.id.arrow_8);
        arrow9 = findViewById(R.id.arrow_9);
        arrow10 = findViewById(R.id.arrow_10);

        // Layouts
        allMsgLayout = findViewById(R.id.all_msg);
        allMsgText = findViewById(R.id.all_msg_t);
        knownPersonText = findViewById(R.id.known_person_t);
        unknownPersonText = findViewById(R.id.unknown_person_t);
        transactionText = findViewById(R.id.transaction_t);
        privacyPolicyText = findViewById(R.id.privacypolicy_t);
        rateUsText = findViewById(R.id.rateus_t);
        promotionText = findViewById(R.id.promotion_t);
        darkModeText = findViewById(R.id.dark_mode_t);
        scheduleText = findViewById(R.id.schedule_t);
        blockText = findViewById(R.id.block_t);
        junkText = findViewById(R.id.junk_t);

        knownPersonLayout = findViewById(R.id.known_person);
        unknownPersonLayout = findViewById(R.id.unknown_person);
        transactionLayout = findViewById(R.id.transaction);
        privacyPolicyLayout = findViewById(R.id.privacypolicy);
        rateUsLayout = findViewById(R.id.rateus);
        promotionLayout = findViewById(R.id.promotion);
        junkLayout = findViewById(R.id.junk);
        blockLayout = findViewById(R.id.block);
        scheduleLayout = findViewById(R.id.schedule);
        headerText = findViewById(R.id.header_text);

        darkModeSwitch = findViewById(R.id.dark_mode);

        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.black));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.black));
        collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
        // This value is in pixels, so the visible gap changes with screen density.
        collapsingToolbar.setExpandedTitleMarginStart(40);

        // This runs before bindClickListeners registers the change listener, so setting the
        // initial state here cannot run the theme-switch handler.
        if (AppMain.getDark()) {
            darkModeSwitch.setChecked(true);
        } else {
            darkModeSwitch.setChecked(false);
        }
        // fromHtml renders the b tag, so only the second phrase appears bold.
        headerText.setText(Html.fromHtml("FILTERED BY <b>SMS FILTER</b>"));
    }

    /**
     * Routes the ten row layouts to onClick on this activity; the dark-mode switch gets its own
     * listener instead.
     */
    private void bindClickListeners() {
        allMsgLayout.setOnClickListener(this);
        knownPersonLayout.setOnClickListener(this);
        unknownPersonLayout.setOnClickListener(this);
        transactionLayout.setOnClickListener(this);
        promotionLayout.setOnClickListener(this);
        junkLayout.setOnClickListener(this);
        scheduleLayout.setOnClickListener(this);
        blockLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);

        darkModeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
                // Each branch sets AppCompat's default night mode and the AppMain flag, then
                // recolors this screen in place and sets the bars. The stored flag is what
                // onResume and bindViews read later.
                if (isChecked) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    AppMain.setDark(true);
                    applyThemeColors();
                    applyDarkModeBars();
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    AppMain.setDark(false);
                    applyThemeColors();
                    applyLightModeBars();
                }
                // Home_Activity.instance is a static reference; when it is non-null that screen is
                // recreated so it rebuilds under the new theme, and when it is null nothing else
                // happens.
                if (Home_Activity.instance != null) {
                    Home_Activity.instance.recreate();
                }
            }
        });
    }

    /** Status and navigation bars for dark mode: clears the light bar flags */
    private void applyDarkModeBars() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
            View decor = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 26) {
                // Clears one bit with AND-NOT instead of replacing the flag set, so other system
                // UI flags survive. Example: LIGHT_STATUS|LIGHT_NAV becomes 0 after both masks on
                // API 26 and up; on 23 to 25 only the status bit is cleared.
                getWindow().getDecorView().setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                // Reads the flags back from the decor view, so this mask works on the value
                // already written by the navigation-bar mask.
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ori_black));
        }
    }

    /** Status and navigation bars for light mode: sets the light bar flags */
    private void applyLightModeBars() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Assigns instead of ORing, dropping any other system UI flags. On API 26 and up
                // the next call overwrites this one with both light flags, so the navigation bar
                // icons turn dark as well.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= 26) {
                    getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
                }
            }
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
            // In light mode both bars take statusbar_color, while dark mode uses ori_black for the
            // navigation bar.
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
        }
    }

    /** Helper to finish this activity and pass a type back to caller */
    private void finishWithType(int type) {
        // The int under key "type" identifies the row: 0 all messages, 1 known, 2 unknown, 3
        // transaction, 4 promotion, 5 junk, 6 block, matching the cases in onClick.
        Intent i = new Intent();
        i.putExtra("type", type);
        setResult(RESULT_OK, i);
        finish();
        // Called after finish so this exit uses the slide animation instead of the default one.
        overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
    }

    /**
     * Each color resource is resolved again through ContextCompat and applied. The same ids are
     * used in both modes, so any visible change depends on those resources resolving differently
     * for the current night configuration.
     */
    private void applyThemeColors() {
        // Background
        mainBackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statusbar_color));
        appBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statusbar_color));
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.black));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.black));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));

        // Cards
        card1.setCardBackgroundColor(ContextCompat.getColor(this, R.color.drawer_card_back));
        card2.setCardBackgroundColor(ContextCompat.getColor(this, R.color.drawer_card_back));
        card3.setCardBackgroundColor(ContextCompat.getColor(this, R.color.drawer_card_back));
        card4.setCardBackgroundColor(ContextCompat.getColor(this, R.color.drawer_card_back));
        card5.setCardBackgroundColor(ContextCompat.getColor(this, R.color.drawer_card_back));

        // Text colors
        allMsgText.setTextColor(ContextCompat.getColor(this, R.color.black));
        knownPersonText.setTextColor(ContextCompat.getColor(this, R.color.black));
        unknownPersonText.setTextColor(ContextCompat.getColor(this, R.color.black));
        transactionText.setTextColor(ContextCompat.getColor(this, R.color.black));
        privacyPolicyText.setTextColor(ContextCompat.getColor(this, R.color.black));
        rateUsText.setTextColor(ContextCompat.getColor(this, R.color.black));
        promotionText.setTextColor(ContextCompat.getColor(this, R.color.black));
        darkModeText.setTextColor(ContextCompat.getColor(this, R.color.black));
        scheduleText.setTextColor(ContextCompat.getColor(this, R.color.black));
        blockText.setTextColor(ContextCompat.getColor(this, R.color.black));
        junkText.setTextColor(ContextCompat.getColor(this, R.color.black));

        // Dividers
        divider1.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider2.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider3.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider4.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider5.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider6.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider7.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));
        divider8.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_divider));

        // Arrows
        arrow1.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow2.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow3.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow4.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow5.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow6.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow7.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow8.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow9.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
        arrow10.setColorFilter(ContextCompat.getColor(this, R.color.gray_arrow), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super and without setting a result, so the opener receives
        // RESULT_CANCELED and no type extra.
        finish();
        overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
    }

    @Override
    public void onClick(View view) {
        // A new AdConfig is built on each click to read the interval. The interval must be
        // nonzero, because the long modulo below throws ArithmeticException on a zero divisor.
        long interval = new AdConfig(this).getDrawerAdInterval();
        switch (view.getId()) {
            // All messages returns type 0 at once, with no ad and no change to the counter.
            case R.id.all_msg:
                finishWithType(0);
                break;
            case R.id.known_person:
                // Example with interval 3: at count 0 this click shows an interstitial, counts 1
                // and 2 go straight through, and count 3 shows one again. Both callbacks repeat
                // the same finishWithType, so the row's action happens whether the ad closes or
                // fails.
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(1); }
                        @Override public void onAdFailed() { finishWithType(1); }
                    });
                } else { finishWithType(1); }
                // The counter goes up on every gated click, right after showInterstitial returns and not
                // when the ad closes. It lives in the AdManager instance, not in this screen.
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.unknown_person:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(2); }
                        @Override public void onAdFailed() { finishWithType(2); }
                    });
                } else { finishWithType(2); }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.transaction:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(3); }
                        @Override public void onAdFailed() { finishWithType(3); }
                    });
                } else { finishWithType(3); }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.promotion:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(4); }
                        @Override public void onAdFailed() { finishWithType(4); }
                    });
                } else { finishWithType(4); }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.junk:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(5); }
                        @Override public void onAdFailed() { finishWithType(5); }
                    });
                } else { finishWithType(5); }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.block:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() { finishWithType(6); }
                        @Override public void onAdFailed() { finishWithType(6); }
                    });
                } else { finishWithType(6); }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.schedule:
                if (AdManager.getInstance().clickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override public void onAdClosed() {
                            // Unlike the filter rows, schedule starts another screen and leaves
                            // this one open, so going back returns here; it still advances the
                            // shared counter.
                            Intent intent = new Intent(Drawer_Activity.this, Schedule_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                        }
                        @Override public void onAdFailed() {
                            Intent intent = new Intent(Drawer_Activity.this, Schedule_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                        }
                    });
                } else {
                    Intent intent = new Intent(Drawer_Activity.this, Schedule_Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                }
                AdManager.getInstance().clickCount += 1L;
                break;
            case R.id.privacypolicy:
                // Opens the privacy policy address from string resources in whatever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
                break;
            case R.id.rateus:
                // Tries the market: scheme first; if no activity handles it, the same listing
                // opens as an https web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.messenger.os.ios")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.messenger.os.ios")));
                }
                break;
        }
    }
}
