/*
 * Shows a connection report: the current location's flag and name, connected or disconnected
 * state, the smart route status, an optional rating prompt and an optional native ad. The
 * connection state and duration come from the launching intent's extras, and the duration is shown
 * only when disconnected. The rating prompt appears only for run counts 6 through 15 and never
 * once AppPrefs records a rating. A rating either starts the in-app review flow or marks the app
 * rated locally. The ad is shown only when connect ads are enabled and shouldPromptRating returns
 * false.
 */
package com.zenvibex.vpn.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import ads.NativeAdManager;
import base.BaseActivity;
import app.config.AppPrefs;
import app.config.UserInfo;
import util.DurationFormatter;
import util.FlagLoader;

import us.brarolio.speedvpn.R;

public class ReportActivity extends BaseActivity {
    /**
     * Read from the "connected" and "duration" extras; they stay false and 0 when the intent has
     * none.
     */
    private boolean connected;
    private long durationMillis;
    private AppPrefs settings;
    private View ratingView;
    private View ratingThumb;
    private RatingBar ratingBar;
    private TextView smartRouteStatus;
    private ViewGroup smartRouteWrapper;
    private Handler handler;

    /**
     * If the review request fails nothing happens. Once a launched flow completes, the app is
     * marked rated and the prompt is hidden whether or not a review was actually left.
     */
    private void requestReview() {
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewManager.launchReviewFlow(ReportActivity.this, task.getResult())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    settings.setRated(true);
                                    ratingView.setVisibility(View.GONE);
                                    Toast.makeText(ReportActivity.this,
                                            R.string.rate_complete_msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });
    }

    /**
     * True for vipType 1, or for vipType 0 with a subscription id and either seconds left on it or
     * a data time before the VIP end. Example: vipType 0, subsId set, 0 seconds remaining, data
     * time 100, VIP end 200 gives true. Any other vipType gives false.
     */
    private boolean shouldPromptRating(UserInfo ui) {
        boolean needRate = false;
        if (ui.getVipType() == 1) {
            needRate = true;
        } else if (ui.getVipType() == 0 &&
                ui.getSubsId() != null &&
                ui.getSubsRemainingSec() > 0) {
            needRate = true;
        } else if (ui.getVipType() == 0 &&
                ui.getSubsId() != null &&
                ui.getDataTimeSec() < ui.getVipEndSec()) {
            needRate = true;
        }
        return needRate;
    }

    private void updateSmartRouteStatus() {
        // The wrapper is always made visible; only the text and color depend on whether the smart
        // proxy is active.
        smartRouteWrapper.setVisibility(View.VISIBLE);
        if (settings.isSmartProxyActive()) {
            smartRouteStatus.setText(R.string.smart_route_on);
            smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
        } else {
            smartRouteStatus.setText(R.string.smart_route_off);
            smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handler = new Handler();
        settings = AppPrefs.getInstance(this);

        ratingView = findViewById(R.id.ratingView);
        ratingThumb = findViewById(R.id.ratingThumb);
        ratingThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestReview();
            }
        });

        ratingBar = (RatingBar) findViewById(R.id.reportRatingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only changes made by the user count, so a rating set in code does not trigger
                // anything.
                if (fromUser) {
                    // Example: 5 stars anywhere, or any rating with geo "us", opens the review
                    // flow; 4 stars elsewhere is only recorded locally with a thank-you toast.
                    if ("us".equals(settings.getGeo()) || rating == 5f) {
                        // trigger real review flow
                        requestReview();
                    } else {
                        settings.setRated(true);
                        ratingView.setVisibility(View.GONE);
                        Toast.makeText(ReportActivity.this,
                                R.string.rate_complete_msg2, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // for google review, run count above 5 and up to 15
        int runCount = settings.getRunCount();
        // Run count 5 hides the prompt, 6 through 15 show it, and 16 hides it again.
        if (runCount > 5 && runCount <= 15) {
            ratingView.setVisibility(View.VISIBLE);
        } else {
            ratingView.setVisibility(View.GONE);
        }

        // Checked after the run-count rule, so a recorded rating always wins.
        if (settings.isRated()) {
            ratingView.setVisibility(View.GONE);
        }

        // parse from bundle
        Bundle bundle = getIntent().getExtras();
        // With no extras the screen shows the disconnected state with a zero duration.
        if (bundle != null) {
            connected = bundle.getBoolean("connected", false);
            durationMillis = bundle.getLong("duration", 0);
        }

        // other info
        Drawable flag = FlagLoader.getFlag(settings.getCurrentLocation());

        ImageView imageFlag = (ImageView) findViewById(R.id.imgFlag);
        imageFlag.setImageDrawable(flag);

        TextView textLocation = (TextView) findViewById(R.id.textLocation);
        textLocation.setText(settings.getCurrentLocationName());

        final TextView connectionStatus = (TextView) findViewById(R.id.connectionStatus);
        TextView textDuration = (TextView) findViewById(R.id.textDuration);
        TextView textTip = (TextView) findViewById(R.id.textTip);
        smartRouteWrapper = (ViewGroup)findViewById(R.id.smartRouteWrapper);
        smartRouteStatus = (TextView) findViewById(R.id.smartRouteStatus);
        updateSmartRouteStatus();

        if (connected) {
            connectionStatus.setText(R.string.vpn_connected);
            connectionStatus.setTextColor(getResources().getColor(R.color.main_status_on));
            textTip.setVisibility(View.VISIBLE);
            textDuration.setVisibility(View.GONE);
        } else {
            connectionStatus.setText(R.string.vpn_disconnected);
            connectionStatus.setTextColor(getResources().getColor(R.color.main_status_off));
            textTip.setVisibility(View.GONE);
            textDuration.setVisibility(View.VISIBLE);
            textDuration.setText(DurationFormatter.format(durationMillis));
        }

        final ViewGroup adWrapper = (ViewGroup) findViewById(R.id.ad_wrapper);
        // The ad is hidden when connect ads are off or when the user qualifies for the rating
        // prompt.
        if (!settings.isConnectAd() || shouldPromptRating(settings.getUserInfo())) {
            adWrapper.setVisibility(View.GONE);
        } else {
            // init ads
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Uses the app-wide NativeAdManager; the wrapper is made visible only when an
                    // ad has already loaded, and nothing changes otherwise.
                    NativeAdManager ads = ExApplication.nativeAdManager;
                    if (ads != null && ads.isLoaded()) {
                        adWrapper.setVisibility(View.VISIBLE);
                        ads.showNativeAd(ReportActivity.this, adWrapper);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow just closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
