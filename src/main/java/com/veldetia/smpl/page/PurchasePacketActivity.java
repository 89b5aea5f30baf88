/*
 * Shows one packet's price and duration and lets the user buy it, then waits on the event bus for
 * the outcome before closing with a result. The packet is looked up from the metadata extra in the
 * launching intent, and `state` decides which events and back presses take effect. A buy click
 * moves `state` to confirming and grows a curtain over the screen with a fading-in spinner.
 * `BUY_SUCCESS` closes the page with `RESULT_OK`. A recoverable `BUY_FAILED` shrinks the curtain
 * back and re-enables buying; any other failure closes the page with the error message.
 */
package com.veldetia.smpl.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.b.PacketItem;
import com.veldetia.smpl.b.PacketItems;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.drawable.SpinnerDrawable;
import com.veldetia.smpl.layout.BalancePanel;
import com.veldetia.smpl.util.DeviceUtils;
import com.veldetia.smpl.util.ErrorHelper;
import com.veldetia.smpl.util.NumberFormatter;
import com.veldetia.smpl.pojo.Packet;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Provides a page for Packet purchase.
 */
public class PurchasePacketActivity extends AppCompatActivity {

    /**
     * Run once the curtain has shrunk back to the header height after a recoverable purchase
     * failure, to restore the purchase UI.
     */
    interface Callback {
        void onFinished();
    }

    /**
     * Milliseconds the button frame's pop animation waits before it starts.
     */
    private static long animStartOffset = 250;

    /**
     * Intent extra that names the packet to show; if it is missing or no packet matches it,
     * `onCreate` closes the page at once with an error.
     */
    static final String PACKET_PURCHASE_METADATA = "com.veldetia.smpl.MainActivity.PACKET_PURCHASE_METADATA";
    /**
     * Optional intent extra passed on to `buyPacket`; a missing or empty value is sent as null.
     */
    static final String POKE_PURCHASE_METADATA_ASSET = "com.veldetia.smpl.MainActivity.POKE_PURCHASE_METADATA_ASSET";
    /**
     * Result extra: the packet metadata on success, and an error message or an empty string on
     * cancel or failure.
     */
    static final String RESULT_EXTRA_DATA = "com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA";

    /**
     * The page starts in `PACKET_INFO` and moves to `PURCHASE_CONFIRMING` on a buy click. A
     * `BUY_SUCCESS` or `BUY_FAILED` event moves it to `PURCHASE_SUCCESSFUL` or
     * `PURCHASE_UNSUCCESSFUL`.
     */
    private enum PurchaseState {
        PACKET_INFO,
        PURCHASE_CONFIRMING,
        PURCHASE_CONFIRMING_DELAYED,
        PURCHASE_SUCCESSFUL,
        PURCHASE_UNSUCCESSFUL,
    }

    /**
     * Read by `onBackPressed` and the event handler, so each must see the state set by the click
     * before any buy result arrives.
     */
    PurchaseState state;

    RelativeLayout rootLayout;

    RelativeLayout headerPanel;
    BalancePanel balancePanel;

    private TextView durationValueText;
    private TextView durationUnitText;

    private RelativeLayout buttonFrame;
    private Button purchaseButton;
    private View.OnClickListener buyClickListener;

    private TextView priceCurrencyLeft;
    private TextView priceValueText;
    private TextView priceCurrencyRight;

    private FrameLayout percentageFrame;
    private TextView discountText;

    private RelativeLayout priceOriginalFrame;
    private TextView originalPriceText;

    /**
     * Overlay whose height is animated from the header height to the screen height minus the
     * status bar, and back again on a recoverable failure.
     */
    FrameLayout curtainFrame;

    FrameLayout progressFrame;

    String packetMetadata;
    String pokeMetadataAsset;

    /**
     * Read from integer resources in `onCreate` and shared by the forward and reverse curtain
     * animations.
     */
    long slideDurationMs;
    long fadeDurationMs;
    long fadeDelayMs;

    /**
     * The latest curtain animator; each slide replaces it, and `cancelPurchaseAnimations` detaches
     * the listeners of the previous one.
     */
    ValueAnimator sizeAnimator;

    /**
     * `onDestroy` clears any callbacks still queued on it.
     */
    private Handler handler;

    private Animation popOutAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_packet);

        rootLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_purchase_packet_root);

        headerPanel = (RelativeLayout) findViewById(R.id.relative_layout_activity_purchase_packet_header_panel);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar_activity_purchase_packet_toolbar);
        setSupportActionBar(tb);

        TextView simValue = (TextView) tb.findViewById(R.id.text_view_toolbar_purchase_sim_number);
        simValue.setText(NumberFormatter.formatPhoneNumber(this, Account.getInstance(this).phoneNumber));

        balancePanel = (BalancePanel) findViewById(R.id.balance_panel_activity_purchase_packet_balance);

        durationValueText = (TextView)findViewById(R.id.text_view_activity_purchase_packet_duration_value);
        durationUnitText = (TextView)findViewById(R.id.text_view_activity_purchase_packet_duration_unit);

        buttonFrame = (RelativeLayout) findViewById(R.id.relative_layout_activity_purchase_packet_button_frame);
        purchaseButton = (Button)findViewById(R.id.button_activity_purchase_packet_button);
        // Attached to the button only while purchasing is enabled; `setPurchaseEnabled(false)`
        // detaches it.
        buyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The packet is looked up again at click time rather than reused from `onCreate`,
                // so a sync in between is reflected.
                Packet selectedPacket = PacketManager.getInstance(PurchasePacketActivity.this).findPacket(packetMetadata);
                if (pokeMetadataAsset != null && !pokeMetadataAsset.isEmpty()) {
                    PacketManager.getInstance(PurchasePacketActivity.this).buyPacket(selectedPacket, pokeMetadataAsset);
                } else {
                    PacketManager.getInstance(PurchasePacketActivity.this).buyPacket(selectedPacket, null);
                }

                // Set before the animations so that buy result events arriving from now on are
                // accepted.
                state = PurchaseState.PURCHASE_CONFIRMING;

                // Removing the up navigation and the buy listener, together with `onBackPressed`
                // ignoring this state, leaves the user no way to start a second purchase or leave
                // mid-purchase.
                setUpNavigationEnabled(false);
                setPurchaseEnabled(false);

                // Detaches the previous curtain animator's listeners so an earlier reverse slide
                // cannot keep resizing the curtain or fire its callback.
                cancelPurchaseAnimations();

                int windowHeight = DeviceUtils.getScreenHeight(PurchasePacketActivity.this);
                int statusHeight = DeviceUtils.getStatusBarHeight(PurchasePacketActivity.this);
                // Example: a 400 px header, a 1920 px screen and a 72 px status bar animate the
                // curtain from 400 to 1848 px over `slideDurationMs`.
                sizeAnimator = ValueAnimator.ofInt(headerPanel.getHeight(), windowHeight - statusHeight).setDuration(slideDurationMs);
                sizeAnimator.setInterpolator(AnimationUtils.loadInterpolator(PurchasePacketActivity.this, R.anim.custom_decelerate_interpolator));
                sizeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The curtain becomes visible only when the slide begins, so it never
                        // shows at its stale layout height.
                        setViewVisible(curtainFrame, true);
                    }
                });
                sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame writes the animated height into the layout params;
                        // `requestLayout` is what makes the new height take effect.
                        curtainFrame.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                        curtainFrame.requestLayout();
                    }
                });
                sizeAnimator.start();

                // Alpha is zeroed before the frame is made visible so it fades in from
                // transparent, starting `fadeDelayMs` after the call.
                progressFrame.setAlpha(0.0f);
                setViewVisible(progressFrame, true);
                progressFrame.animate()
                        .alpha(1.0f)
                        .setDuration(fadeDurationMs)
                        .setStartDelay(fadeDelayMs)
                        .setListener(null);
            }
        };
        setPurchaseEnabled(true);

        priceCurrencyLeft = (TextView)findViewById(R.id.text_view_activity_purchase_packet_price_currency_left);
        priceValueText = (TextView)findViewById(R.id.text_view_activity_purchase_packet_price_value);
        priceCurrencyRight = (TextView)findViewById(R.id.text_view_activity_purchase_packet_price_currency_right);

        percentageFrame = (FrameLayout)findViewById(R.id.frame_layout_activity_purchase_packet_percentage);
        // The discount text lives inside the percentage capsule, so it is looked up within that
        // frame.
        discountText = (TextView)percentageFrame.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);

        priceOriginalFrame = (RelativeLayout)findViewById(R.id.relative_layout_activity_purchase_packet_price_original_frame);
        originalPriceText = (TextView)findViewById(R.id.text_view_activity_purchase_packet_price_original);

        curtainFrame = (FrameLayout) findViewById(R.id.frame_layout_activity_purchase_packet_curtain);

        progressFrame = (FrameLayout) findViewById(R.id.frame_layout_activity_purchase_packet_progress_frame);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_activity_purchase_packet_progress_spinner);

        // Trick the spinner to be forced a static size, and change foreground color
        final float size = getResources().getDimension(R.dimen.connection_panel_on_spinner_size);
        final float radius = getResources().getDimension(R.dimen.connection_panel_on_spinner_radius);
        final float stroke = getResources().getDimension(R.dimen.connection_panel_on_spinner_stroke);
        final int color = android.support.v4.content.ContextCompat.getColor(this, R.color.accent);
        int[] colors = { color };
        SpinnerDrawable progress = new SpinnerDrawable((View)progressBar.getParent(), size, size, radius, stroke, colors);
        // A transparent background leaves only the accent-colored arc of the spinner drawn.
        progress.config.backgroundColor = android.support.v4.content.ContextCompat.getColor(this, android.R.color.transparent);
        progressBar.setIndeterminateDrawable(progress);

        handler = new Handler();

        Resources res = getResources();
        // The integer resources are widened to long for the animation APIs.
        slideDurationMs = res.getInteger(R.integer.anim_purchase_slide_ms);
        fadeDurationMs = res.getInteger(R.integer.anim_purchase_fade_ms);
        fadeDelayMs = res.getInteger(R.integer.anim_purchase_fade_delay_ms);

        popOutAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_out);
        // Fill-after keeps the button frame in the animation's end state. The 1.5 overshoot
        // tension makes it bounce past its final size, and the start is delayed by
        // `animStartOffset`.
        popOutAnimation.setFillAfter(true);
        popOutAnimation.setInterpolator(new OvershootInterpolator(1.5f));
        popOutAnimation.setStartOffset(animStartOffset);

        // The check avoids registering this object twice, which EventBus rejects with an
        // exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        packetMetadata = getIntent().getStringExtra(PACKET_PURCHASE_METADATA);
        pokeMetadataAsset = getIntent().getStringExtra(POKE_PURCHASE_METADATA_ASSET);
        // The page always starts in the info state, whatever happened in an earlier instance.
        state = PurchaseState.PACKET_INFO;

        final PacketItem foundItem = findPacket(packetMetadata);
        if (foundItem == null) {
            // No matching packet closes the page with `RESULT_CANCELED` and the "not available"
            // message.
            finishWithResult(false, getString(R.string.err_packet_not_available));
        } else {
            // The curtain and spinner start hidden; they only appear once a purchase begins.
            setViewVisible(curtainFrame, false);
            setViewVisible(progressFrame, false);
            setUpNavigationEnabled(true);

            balancePanel.refresh();
            setPurchaseEnabled(true);
            showPacket(foundItem);
            playPopIn();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        // Unregistering stops the bus from delivering events to a destroyed activity.
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves only from the info and failed states; while confirming or after success the
        // press is swallowed.
        if (PurchaseState.PACKET_INFO.equals(state)
            || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(state)) {

            // Back is reported as a cancel with an empty string as its data.
            finishWithResult(false, "");
        }
    }

    /**
     * Delivered on the main thread, so the handlers can touch views and start animations directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppEvent event) {
        switch ((AppEvent.AppEventType)event.type) {
            case BALANCE_SUCCESS: {
                balancePanel.refresh();
                break;
            }

            // A sync refreshes the shown packet only when no purchase is in flight, and closes the
            // page if the packet has disappeared.
            case SYNC_SUCCESS: {
                if (PurchaseState.PACKET_INFO.equals(state)
                    || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(state)) {

                    PacketItem foundItem = findPacket(packetMetadata);
                    if (foundItem == null) {
                        finishWithResult(false, getString(R.string.err_packet_not_available));
                    } else {
                        // to get the latest balance, perform the balance check
                        balancePanel.refresh();
                        showPacket(foundItem);
                    }
                }
                break;
            }

            // Results that arrive outside the confirming states are ignored, so a late duplicate
            // cannot finish the page twice.
            case BUY_SUCCESS: {
                if (PurchaseState.PURCHASE_CONFIRMING.equals(state)
                    || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(state)) {

                    state = PurchaseState.PURCHASE_SUCCESSFUL;
                    setViewVisible(progressFrame, false);
                    // `state` is already `PURCHASE_SUCCESSFUL` here, which makes
                    // `finishWithResult` suppress the exit transition.
                    finishWithResult(true, packetMetadata);
                }
                break;
            }

            case BUY_FAILED: {
                if (PurchaseState.PURCHASE_CONFIRMING.equals(state)
                    || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(state)) {

                    state = PurchaseState.PURCHASE_UNSUCCESSFUL;

                    // The manager's error message serves both as the error text and as the test of
                    // whether the user can retry.
                    final String message = PacketManager.getInstance(this).errorMessage;
                    if (!ErrorHelper.isRecoverable(PurchasePacketActivity.this, message)) {
                        // An unrecoverable error closes the page, passing the message back as
                        // result data.
                        finishWithResult(false, message);
                    } else {
                        // Re-enables the up navigation and buying, refreshes the balance, replays
                        // the button animation and shows the error in a snackbar, all only after
                        // the curtain has fully retracted.
                        final Callback callback = new Callback() {
                            @Override
                            public void onFinished() {
                                setUpNavigationEnabled(true);
                                balancePanel.refresh();
                                setPurchaseEnabled(true);
                                playPopIn();

                                Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
                            }
                        };

                        // Stops the forward slide's listeners and the spinner fade before the
                        // reverse animations are set up.
                        cancelPurchaseAnimations();

                        progressFrame.animate()
                                .alpha(0.0f)
                                .setDuration(fadeDurationMs)
                                .setStartDelay(fadeDelayMs)
                                .setListener(null);

                        // The reverse slide starts from the curtain's current height, so a failure
                        // that arrives mid-slide still retracts smoothly to the header height.
                        sizeAnimator = ValueAnimator.ofInt(curtainFrame.getHeight(), headerPanel.getHeight()).setDuration(slideDurationMs);
                        sizeAnimator.setInterpolator(AnimationUtils.loadInterpolator(PurchasePacketActivity.this, R.anim.custom_decelerate_interpolator));
                        sizeAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Both overlays are hidden at the end of the slide before the
                                // callback restores the purchase UI.
                                setViewVisible(curtainFrame, false);
                                setViewVisible(progressFrame, false);
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            }
                        });
                        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                curtainFrame.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                                curtainFrame.requestLayout();
                            }
                        });
                        sizeAnimator.start();
                    }
                }
                break;
            }

            default: break;
        }
    }

    /**
     * Toggles both the up arrow and the home button, so they are always enabled or disabled
     * together.
     */
    private void setUpNavigationEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }

    /**
     * Enabling means attaching `buyClickListener`; disabling detaches it, leaving the button in
     * place but inert.
     */
    final void setPurchaseEnabled(boolean enabled) {
        purchaseButton.setOnClickListener(enabled ? buyClickListener : null);
    }

    /**
     * Replays `popOutAnimation` on the button frame, configured in `onCreate` with fill-after,
     * overshoot and a start offset.
     */
    final void playPopIn() {
        buttonFrame.startAnimation(popOutAnimation);
    }

    /**
     * Each of the four known packet types sets the price, currency, discount and original-price
     * views its own way; any other type leaves them as they were.
     */
    private void showPacket(final PacketItem item) {
        durationValueText.setText(item.durationValue.trim());
        durationUnitText.setText(item.durationUnit);

        switch (item.type) {
            case PacketItem.TYPE_DISCOUNT: {

                priceValueText.setText(item.price);
                setCurrencyVisibility(priceCurrencyLeft, priceCurrencyRight, item.currencyPosition);

                setPercentageVisible(true, item.discountText);
                setPriceOriginalVisible(true, item.originalPrice);

                break;
            }

            case PacketItem.TYPE_DEFAULT: {

                priceValueText.setText(item.price);
                setCurrencyVisibility(priceCurrencyLeft, priceCurrencyRight, item.currencyPosition);

                setPercentageVisible(false, null);
                setPriceOriginalVisible(false, null);

                break;
            }

            // The free types hide both currency labels with `INVISIBLE`, which keeps their space
            // in the layout.
            case PacketItem.TYPE_FREE_SINGLE: {

                priceValueText.setText(item.price);
                setPriceOriginalVisible(false, null);

                setPercentageVisible(false, null);
                priceCurrencyLeft.setVisibility(View.INVISIBLE);
                priceCurrencyRight.setVisibility(View.INVISIBLE);

                break;
            }

            case PacketItem.TYPE_FREE_MULTIPLE: {

                priceValueText.setText(item.price);
                // For multi-use free packets, the original-price frame is reused to show the
                // remaining total formatted through `text_packet_remaining`.
                setPriceOriginalVisible(true, getString(R.string.text_packet_remaining, item.totalText));

                setPercentageVisible(false, null);
                priceCurrencyLeft.setVisibility(View.INVISIBLE);
                priceCurrencyRight.setVisibility(View.INVISIBLE);

                break;
            }

            default: break;
        }
    }

    /**
     * Only position 1 shows the left currency label; any other value shows the right one. For
     * example, 1 gives left visible and right gone, while 0 or 2 gives the reverse.
     */
    private static void setCurrencyVisibility(TextView left, TextView right, int position) {
        boolean showCurrencyLeft = position == 1;
        left.setVisibility(showCurrencyLeft ? View.VISIBLE : View.GONE);
        right.setVisibility(showCurrencyLeft ? View.GONE : View.VISIBLE);
    }

    /**
     * The text is written only when shown; hiding the frame leaves its previous text in place.
     */
    private void setPercentageVisible(boolean visible, String text) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        percentageFrame.setVisibility(visibility);
        if (visible) {
            discountText.setText(text);
        }
    }

    private void setPriceOriginalVisible(boolean visible, String text) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        priceOriginalFrame.setVisibility(visibility);
        if (visible) {
            originalPriceText.setText(text);
        }
    }

    /**
     * Detaches the curtain animator's listeners and cancels both the view animation and the
     * property animation on the spinner frame. The null checks let it run before either exists.
     */
    final void cancelPurchaseAnimations() {
        if (sizeAnimator != null) {
            sizeAnimator.removeAllUpdateListeners();
            sizeAnimator.removeAllListeners();
        }

        if (progressFrame != null) {
            progressFrame.clearAnimation();
            progressFrame.animate().cancel();
        }
    }

    /**
     * Hidden means `GONE`, so the view takes no space, and visibility is written only when it
     * actually changes.
     */
    private static void setViewVisible(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Both outcomes carry the data under `RESULT_EXTRA_DATA`, with only the result code differing.
     * After `finish`, a successful purchase replaces the exit transition with no animation.
     */
    private void finishWithResult(boolean success, String resultData) {
        if (success) {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_DATA, resultData));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_EXTRA_DATA, resultData));
        }
        finish();

        if (PurchaseState.PURCHASE_SUCCESSFUL.equals(state)) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Returns null when the metadata is null or the manager knows no matching packet; otherwise it
     * converts the packet into its display form.
     */
    private PacketItem findPacket(String metadata) {
        if (metadata != null) {
            Packet picked = PacketManager.getInstance(this).findPacket(metadata);
            if (picked != null) {
                return PacketItems.toPacketItem(this, picked);
            }
        }
        return null;
    }
}
