/*
 * Runs the main screen: a collapsing header whose status panel shows the current ConnectionState
 * from PacketManager, a list of packets and pokes served by PacketAdapter, and a navigation
 * drawer. onResume first sends the user to registration, self care, permissions, terms approval or
 * upgrade info when one of those applies; only otherwise does it refresh content and maybe
 * schedule a sync. onResumeFragments then may schedule one special-permission prompt and attaches
 * DialogManager. While started, the activity receives EventBus events that refresh content, show
 * snackbars or clear packet state after a soft reset. Purchases and top-ups run in other
 * activities for a result, and onActivityResult animates the header and reports the outcome, while
 * purchase id and prompt counters are saved in onDestroy for the next instance.
 */
package com.veldetia.smpl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.b.HeaderItem;
import com.veldetia.smpl.b.PacketAdapter;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.dialog.DialogManager;
import com.veldetia.smpl.dialog.DrawOverOtherAppsActivity;
import com.veldetia.smpl.dialog.PermissionChecker;
import com.veldetia.smpl.dialog.UsageAccessActivity;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.PacketEvent;
import com.veldetia.smpl.event.ResetEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.ConnectionState;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.layout.AdjustingAppBarLayout;
import com.veldetia.smpl.layout.FixAppBarLayoutBehavior;
import com.veldetia.smpl.layout.StartSnappedLinearLayoutManager;
import com.veldetia.smpl.layout.StatusPanel;
import com.veldetia.smpl.logs.LogViewer;
import com.veldetia.smpl.menu.ContactsActivity;
import com.veldetia.smpl.menu.HistoryActivity;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.menu.TermsConditionsActivity;
import com.veldetia.smpl.menu.TopUpActivity;
import com.veldetia.smpl.net.NetworkJobScheduler;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.page.PurchasePacketActivity;
import com.veldetia.smpl.page.UpgradeInfoActivity;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.registration.PermissionsActivity;
import com.veldetia.smpl.registration.TermsConditionsApprovalActivity;
import com.veldetia.smpl.storage.PreferenceStore;
import com.veldetia.smpl.util.ActivityUtils;
import com.veldetia.smpl.util.DeviceUtils;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.LogFileUtils;
import com.veldetia.smpl.util.NumberFormatter;
import com.veldetia.smpl.util.PeriodFormatter;
import com.veldetia.smpl.util.PriceFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Duration;
import org.joda.time.Period;

public class MainActivity extends AppCompatActivity
{
    /**
     * PreferenceStore key for packetPurchaseId. It is written in onDestroy and read in onCreate,
     * so the id of the last purchase is still known to showPurchaseSnackbar in a new instance.
     */
    private static final String PREF_KEY_PACKET_PURCHASE_ID =
            "com.veldetia.smpl.MainActivity.PREF_KEY_PACKET_PURCHASE_ID";

    /**
     * SharedPreferences key for usageAccessCount. It is stored only while the count is at or below
     * specialPermissionsMinCount (see onDestroy).
     */
    private static final String PREF_KEY_USAGE_ACCESS =
            "com.veldetia.smpl.MainActivity.PREF_KEY_USAGE_ACCESS";

    /**
     * SharedPreferences key for drawOverCount, saved under the same rule as the usage access
     * counter.
     */
    private static final String PREF_KEY_DRAW_OVER_OTHER_APPS =
            "com.veldetia.smpl.MainActivity.PREF_KEY_DRAW_OVER_OTHER_APPS";

    /**
     * Intent extra that carries the packet id to PurchasePacketActivity. Both the packet-row click
     * and handlePacketSelection set it.
     */
    public static final String PACKET_PURCHASE_METADATA =
            "com.veldetia.smpl.MainActivity.PACKET_PURCHASE_METADATA";

    /**
     * Intent extra naming where a purchase came from, "APP" or "NOTIFICATION". Only
     * handlePacketSelection sets it; a direct packet-row click leaves it out.
     */
    public static final String POKE_PURCHASE_METADATA_ASSET =
            "com.veldetia.smpl.MainActivity.POKE_PURCHASE_METADATA_ASSET";

    /**
     * Sentinel id meaning no item. It is compared with equals before any purchase or poke action,
     * and it is the default when the notification extra is absent.
     */
    private static final String ITEM_UNSET = "com.veldetia.smpl.data.Item.UNSET";

    /**
     * Request code that onActivityResult uses to read the balance result of TopUpActivity.
     */
    private static final int REQUEST_TOP_UP = 1001;

    /**
     * Request code that onActivityResult uses to read the result string of PurchasePacketActivity.
     */
    private static final int REQUEST_PURCHASE = 1002;

    /**
     * Delay in ms before a usage access or draw-over prompt activity starts, posted through
     * handler.
     */
    private static final long SPECIAL_PERMISSION_DELAY_MS = 400L;

    /**
     * Length in ms of the header height animation in the extended branch of refreshContent.
     */
    private static final long HEADER_RESIZE_DURATION_MS = 150L;

    private SharedPreferences preferences;
    private Handler handler;
    /**
     * Set to true at the start of onResume and back to false when onResume redirects to another
     * screen. onResumeFragments reads it to skip prompts and dialogs on a redirected resume.
     */
    private boolean isResumed = true;

    private CoordinatorLayout coordinatorLayout;
    private AdjustingAppBarLayout appBarLayout;
    private StatusPanel statusPanel;
    private RecyclerView itemsRecyclerView;
    private LinearLayoutManager layoutManager;
    private PacketAdapter itemsAdapter;
    private FloatingActionButton primaryFab;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private TextView phoneNumberView;

    /**
     * Balance snapshot that createTopUpSnackbar subtracts from the current balance. It is set from
     * the account in onCreate and from the TopUpActivity result extra.
     */
    private float balanceBefore;
    /**
     * Delay before the top-up snackbar appears after a successful TopUpActivity result, read from
     * resources.
     */
    private long topUpAnimationMs;
    /**
     * Minimum age of the last sync before onResume schedules another sync job.
     */
    private long syncIntervalMs;
    /**
     * Id of the packet being bought. It is set before PurchasePacketActivity starts and replaced
     * by the result string on RESULT_OK; showPurchaseSnackbar looks the packet up by it.
     */
    private String packetPurchaseId;
    /**
     * Most recent top-up snackbar. showTopUpSnackbarDelayed replaces it each time a new one is
     * shown, so the delta is recomputed.
     */
    private Snackbar topUpSnackbar;
    /**
     * Last vertical offset reported by the app bar. The offset listener compares against it so
     * repeated callbacks with the same offset do no work.
     */
    private int appBarOffset;
    /**
     * True when the app bar is collapsed to within 50 px of its total scroll range. It picks the
     * compact or extended panel variant in the offset listener and in refreshContent.
     */
    private boolean isCompactHeader;
    /**
     * Guards the usage access check so it runs at most once per activity instance; onCreate resets
     * it to false.
     */
    private boolean usageAccessChecked;
    /**
     * Guards the draw-over check so it runs at most once per instance, in the same way as
     * usageAccessChecked.
     */
    private boolean drawOverChecked;
    /**
     * Number of times the usage access prompt was found needed, counted across instances through
     * preferences.
     */
    private int usageAccessCount;
    /**
     * Number of times the draw-over prompt was found needed, counted across instances through
     * preferences.
     */
    private int drawOverCount;
    /**
     * Configured threshold: a prompt is launched only once its counter exceeds it. With a value of
     * 2, the third qualifying check is the first to show the prompt.
     */
    private int specialPermissionsMinCount;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so the no-action-bar theme
        // applies to the inflated layout, which supplies its own Toolbar.
        setTheme(R.style.AppThemeNoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Preference file scoped to this activity by name; it holds only the two prompt counters.
        preferences = getSharedPreferences(getPackageName() + ".MainActivity", MODE_PRIVATE);
        // No-argument Handler bound to the looper of the thread running onCreate, the main thread,
        // so delayed snackbars and prompt launches run on the UI thread.
        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_main_toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_activity_main_navigation_drawer);
        // The toggle links the toolbar's navigation icon to the drawer. It also needs syncState in
        // onPostCreate and must be registered as a drawer listener, which onStart does.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        NavigationView navigationView = (NavigationView) findViewById(R.id
                .navigation_view_activity_main_menu);
        navigationView.setNavigationItemSelectedListener(new NavigationView
                .OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // The drawer is closed before the item is handled; handleMenuItem returns true, so
                // every selection is reported as handled.
                closeDrawer();
                return handleMenuItem(item);
            }
        });

        // Drawer item visibility is set on every creation. Self care, top-up, share, cross link,
        // dev and every debug or reset item are hidden, settings is shown, and items not touched
        // here keep the visibility from the menu resource. Each lookup is null-checked, so an id
        // missing from the menu is skipped.
        Menu navigationMenu = navigationView.getMenu();
        MenuItem selfCareItem = navigationMenu.findItem(R.id.action_self_care);

        if (selfCareItem != null) {
            selfCareItem.setVisible(false);
        }

        MenuItem historyItem = navigationMenu.findItem(R.id.action_history);

        if (historyItem != null) {
            // The history title switches to the postpaid wording when the account is postpaid.
            boolean postpaid = Account.getInstance(MainActivity.this).isPostpaid();
            historyItem.setTitle(postpaid ? R.string.action_history_postpaid
                    : R.string.action_history);
        }

        MenuItem topUpItem = navigationMenu.findItem(R.id.action_top_up);

        if (topUpItem != null) {
            topUpItem.setVisible(false);
        }

        MenuItem settingsItem = navigationMenu.findItem(R.id.action_settings);

        if (settingsItem != null) {
            settingsItem.setVisible(true);
        }

        MenuItem shareItem = navigationMenu.findItem(R.id.action_share);

        if (shareItem != null) {
            shareItem.setVisible(false);
        }

        MenuItem crossLinkItem = navigationMenu.findItem(R.id.action_cross_link);

        if (crossLinkItem != null) {
            crossLinkItem.setVisible(false);
            // The cross-link layout is attached as the item's action view; it shows only if the
            // item is made visible.
            crossLinkItem.setActionView(R.layout.nav_drawer_action_crosslink);
        }

        MenuItem devMenuItem = navigationMenu.findItem(R.id.action_dev_menu);

        if (devMenuItem != null) {
            devMenuItem.setVisible(false);
        }

        MenuItem uploadLogsItem = navigationMenu.findItem(R.id.action_upload);

        if (uploadLogsItem != null) {
            uploadLogsItem.setVisible(false);
        }

        MenuItem clearPurchaseItem = navigationMenu.findItem(R.id.action_reset_clear_purchase);

        if (clearPurchaseItem != null) {
            clearPurchaseItem.setVisible(false);
        }

        MenuItem resetTrialItem = navigationMenu.findItem(R.id.action_reset_trial);

        if (resetTrialItem != null) {
            resetTrialItem.setVisible(false);
        }

        MenuItem resetReregisterItem = navigationMenu.findItem(R.id.action_reset_reregister_account);

        if (resetReregisterItem != null) {
            resetReregisterItem.setVisible(false);
        }

        MenuItem forceSyncItem = navigationMenu.findItem(R.id.action_force_sync);

        if (forceSyncItem != null) {
            forceSyncItem.setVisible(false);
        }

        MenuItem readLogsItem = navigationMenu.findItem(R.id.action_read_logs);

        if (readLogsItem != null) {
            readLogsItem.setVisible(false);
        }

        MenuItem deleteLogsItem = navigationMenu.findItem(R.id.action_delete_logs);

        if (deleteLogsItem != null) {
            deleteLogsItem.setVisible(false);
        }

        // Header view 0 is the drawer header; refreshContent writes the formatted phone number
        // into phoneNumberView.
        View headerView = navigationView.getHeaderView(0);
        phoneNumberView = (TextView) headerView.findViewById(R.id
                .text_view_nav_drawer_header_phone_number);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id
                .coordinator_layout_activity_main_outer);
        statusPanel = (StatusPanel) findViewById(R.id.relative_layout_activity_main_status_panel);

        appBarLayout = (AdjustingAppBarLayout) findViewById(R.id.app_bar_layout_activity_main_scroller);
        ImageView backgroundImageView = (ImageView) findViewById(R.id
                .image_view_activity_main_background_picture);
        // The app bar gets direct references to the background, toolbar and panel. refreshContent
        // and onActivityResult read appBarLayout.toolbar and appBarLayout.statusPanel, so these
        // assignments must happen before either runs.
        appBarLayout.backgroundView = backgroundImageView;
        appBarLayout.toolbar = toolbar;
        appBarLayout.statusPanel = statusPanel;
        ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();

        // ViewTreeObserver methods throw IllegalStateException on an observer that is no longer
        // alive, so the layout listener is added only while isAlive is true.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(appBarLayout.layoutListener);
        }

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                appBarLayout.getLayoutParams();
        // Installs FixAppBarLayoutBehavior as the CoordinatorLayout behavior of the app bar in
        // place of the one the layout would use.
        params.setBehavior(new FixAppBarLayoutBehavior());
        appBarLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the header scrolls the list to position 0 and expands the app bar with
                // animation.
                scrollToTop(true);
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
            {
                // AppBarLayout reports offsets from 0 down to minus the total scroll range. With a
                // range of 400, offset -360 gives 360 >= 350, so the header is compact; -340 gives
                // 340 < 350, so it is extended.
                if (appBarOffset != offset) {
                    appBarOffset = offset;
                    int offsetAbs = Math.abs(offset);
                    int scrollRange = appBarLayout.getTotalScrollRange();
                    isCompactHeader = offsetAbs >= scrollRange - 50;
                    StatusPanel panel = statusPanel;

                    // Shows the compact or the extended variant of the current panel state
                    if (panel.isConnected()) {
                        if (isCompactHeader) {
                            StatusPanel.setViewVisibility(panel.connectedCompactView, View.VISIBLE);
                            StatusPanel.setViewVisibility(panel.connectedExtendedView, View.INVISIBLE);
                        } else {
                            StatusPanel.setViewVisibility(panel.connectedExtendedView, View.VISIBLE);
                            StatusPanel.setViewVisibility(panel.connectedCompactView, View.INVISIBLE);
                        }
                    } else if (isCompactHeader) {
                        StatusPanel.setViewVisibility(panel.disconnectedCompactView, View.VISIBLE);
                        StatusPanel.setViewVisibility(panel.disconnectedExtendedView, View.INVISIBLE);
                    } else {
                        StatusPanel.setViewVisibility(panel.disconnectedExtendedView, View.VISIBLE);
                        StatusPanel.setViewVisibility(panel.disconnectedCompactView, View.INVISIBLE);
                    }
                }
            }
        });

        // When AdjustingAppBarLayout reports a transition end to its transitionListeners, the
        // purchase snackbar is shown, so the message follows the header animation started after a
        // purchase.
        AdjustingAppBarLayout.TransitionListener transitionListener =
                new AdjustingAppBarLayout.TransitionListener()
        {
            @Override
            public void onTransitionEnd()
            {
                showPurchaseSnackbar();
            }
        };

        if (!appBarLayout.transitionListeners.contains(transitionListener)) {
            appBarLayout.transitionListeners.add(transitionListener);
        }

        itemsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_activity_main_items);
        // Fixed size tells RecyclerView that adapter changes do not change its own dimensions, so
        // reloads skip relayout of the parent.
        itemsRecyclerView.setHasFixedSize(true);
        layoutManager = new StartSnappedLinearLayoutManager(this);
        itemsRecyclerView.setLayoutManager(layoutManager);
        itemsAdapter = new PacketAdapter(this);
        // Packet rows go straight to purchase when affordable. Poke rows log CLICKED, then run the
        // poke's own action and mark it consumed if that returns true; otherwise they fall back to
        // buying the poke's preferred packet through handlePacketSelection with source "APP".
        itemsAdapter.clickListener = new PacketAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int positionIndex)
            {
                if (itemsAdapter.isPacketAt(positionIndex)) {
                    String packetIdToBuy = itemsAdapter.getIdAt(positionIndex);

                    if (!ITEM_UNSET.equals(packetIdToBuy)) {
                        PacketManager packetManager = PacketManager.getInstance(MainActivity.this);

                        if (packetManager.isAffordable(packetIdToBuy)) {
                            // The id is recorded before launching so showPurchaseSnackbar can find
                            // the packet later. This path sends no source extra, unlike
                            // handlePacketSelection.
                            packetPurchaseId = packetIdToBuy;
                            startActivityForResult(new Intent(MainActivity.this, PurchasePacketActivity
                                            .class)
                                            .putExtra(PACKET_PURCHASE_METADATA, packetIdToBuy),
                                    REQUEST_PURCHASE);
                        } else {
                            showNotEnoughBalance();
                        }
                    }
                } else {
                    if (itemsAdapter.isPokeAt(positionIndex)) {
                        String pokeId = itemsAdapter.getIdAt(positionIndex);
                        if (!ITEM_UNSET.equals(pokeId)) {
                            PokeEvent.logPokeEvent(MainActivity.this, pokeId,
                                    "CLICKED", "APP");
                            Poke poke = PacketManager.getInstance(MainActivity.this).findPoke(pokeId);
                            // An empty Poke returned by findPoke is skipped; nothing is logged
                            // beyond the CLICKED event.
                            if (!poke.isEmpty()) {
                                if (poke.execAction(MainActivity.this)) {
                                    PokeTracker.getInstance(MainActivity.this).markConsumed(pokeId);
                                } else {
                                    handlePacketSelection(poke.getPreferredPacketId(), "APP");
                                }
                            }
                        }
                    }
                }
            }
        };
        itemsRecyclerView.setAdapter(itemsAdapter);

        primaryFab = (FloatingActionButton) findViewById(R.id.fab_activity_main_primary);
        primaryFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button scrolls to the first HeaderItem in the adapter's items, or to
                // position 0 when there is none, and collapses the app bar. For items [poke, poke,
                // header, packet] the target is 2.
                int scrollPosition = 0;

                for (int i = 0; i < itemsAdapter.items.length; ++i) {
                    if (itemsAdapter.items[i] instanceof HeaderItem) {
                        scrollPosition = i;
                        break;
                    }
                }

                itemsRecyclerView.smoothScrollToPosition(scrollPosition);
                appBarLayout.setExpanded(false, true);
            }
        });

        // On each onScrolled callback the fully visible range is scanned. The FAB is hidden while
        // any packet row is fully visible and shown otherwise, then SHOWN is logged for every
        // fully visible poke, so a poke that stays in view is logged again on each callback.
        itemsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                int firstVisiblePositionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisiblePositionIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                boolean packetVisible = false;
                boolean pokeVisible = false;

                // findFirst/LastCompletelyVisibleItemPosition return RecyclerView.NO_POSITION (-1)
                // when no row is fully visible. When either end fails isValidPosition, no packet
                // counts as visible and the FAB is shown.
                if (itemsAdapter.isValidPosition(firstVisiblePositionIndex) &&
                        itemsAdapter.isValidPosition(lastVisiblePositionIndex)) {
                    for (int i = firstVisiblePositionIndex; i <= lastVisiblePositionIndex; ++i) {
                        if (itemsAdapter.isPacketAt(i)) {
                            packetVisible = true;
                            break;
                        }
                    }
                }

                if (packetVisible) {
                    if (primaryFab.isShown()) {
                        primaryFab.hide();
                    }
                } else {
                    if (!primaryFab.isShown()) {
                        primaryFab.show();
                    }
                }

                if (itemsAdapter.isValidPosition(firstVisiblePositionIndex) &&
                        itemsAdapter.isValidPosition(lastVisiblePositionIndex)) {
                    for (int i = firstVisiblePositionIndex; i <= lastVisiblePositionIndex; ++i) {
                        if (itemsAdapter.isPokeAt(i)) {
                            pokeVisible = true;
                            break;
                        }
                    }
                }

                if (pokeVisible) {
                    List<String> visiblePokeIds = new ArrayList<>();
                    if (itemsAdapter.isValidPosition(firstVisiblePositionIndex) &&
                            itemsAdapter.isValidPosition(lastVisiblePositionIndex)) {
                        for (int i = firstVisiblePositionIndex; i <= lastVisiblePositionIndex; ++i) {
                            if (itemsAdapter.isPokeAt(i)) {
                                visiblePokeIds.add(itemsAdapter.getIdAt(i));
                            }
                        }
                    }
                    for (String pokeId : visiblePokeIds) {
                        PokeEvent.logPokeEvent(MainActivity.this, pokeId,
                                "SHOWN", "APP");
                    }
                }
            }
        });

        // The header starts as extended until the offset listener reports otherwise.
        isCompactHeader = false;

        // Restores the purchase id that onDestroy saved.
        packetPurchaseId = (String) PreferenceStore.getInstance(this).get(PreferenceStore.PreferenceType
                .STRING, PREF_KEY_PACKET_PURCHASE_ID);
        // Initial balance snapshot; a TOP_UP_SUCCESS event uses it to compute the shown gain.
        balanceBefore = Account.getInstance(this).balance;
        topUpAnimationMs = getResources().getInteger(R.integer
                .anim_top_up_ms);
        // topUpSnackbar is created here so it is never null when showTopUpSnackbarDelayed checks
        // isShown.
        topUpSnackbar = createTopUpSnackbar();
        syncIntervalMs = ((Integer) ConfigurationManager.getInstance(this)
                .getResourceValue(R.integer.interval_fetch_sync_ms,
                        ConfigurationManager.ValueType.integer)).intValue();
        appBarOffset = 0;

        usageAccessChecked = false;
        // Counters come back from preferences while the checked flags start false, so each new
        // instance may check each prompt once more.
        usageAccessCount = preferences.getInt(PREF_KEY_USAGE_ACCESS, 0);

        drawOverChecked = false;
        drawOverCount = preferences.getInt(PREF_KEY_DRAW_OVER_OTHER_APPS, 0);

        // Read before onResumeFragments and onDestroy compare the counters against it.
        specialPermissionsMinCount = ((Integer) ConfigurationManager.getInstance(this)
                .getResourceValue(R.integer.special_permissions_min_cnt,
                        ConfigurationManager.ValueType.integer)).intValue();

        // The launching intent is handled once here, not again when the activity is recreated.
        // Later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        // Posted on every creation, including recreations after a configuration change.
        EventBus.getDefault().post(new RFReport(RFReport.Type.MAIN_APP_SCREEN));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator with the drawer state
        drawerToggle.syncState();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The isRegistered guard avoids registering twice, which EventBus rejects with an
        // exception. The subscription lasts until onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Paired with removeDrawerListener in onStop.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isResumed = true;

        // Checks run in order: registration, self care, permissions, terms hash, upgrade flag. The
        // first that applies starts its screen and sets shouldPause, which skips the sync check,
        // refreshContent and the ACTIVITY_MAIN_IN post.
        boolean shouldPause;

        if (!Account.getInstance(this).isRegistered()) {
            ActivityUtils.openRegistration(this);
            shouldPause = true;
        } else if (Account.getInstance(this).requiresSelfCare()) {
            // NEW_TASK with CLEAR_TOP starts SelfCareActivity and clears any activities above an
            // existing instance of it in the task.
            startActivity(new Intent(this, SelfCareActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            shouldPause = true;
        } else if (!PermissionChecker.getInstance(this).hasAllPermissions()) {
            startActivity(new Intent(this, PermissionsActivity.class));
            shouldPause = true;
        } else {
            TermsAndConditionsManager termsManager = TermsAndConditionsManager.getInstance(this);

            // Terms count as accepted only when the stored hash equals the computed one; the
            // stored value defaults to 0 when it was never written.
            if (termsManager.computeHash() != termsManager.getPreferences().getInt(
                    "com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_HASH", 0)) {
                startActivity(new Intent(this, TermsConditionsApprovalActivity.class));
                shouldPause = true;
            } else if ((Boolean) PreferenceStore.getInstance(this)
                    .get(PreferenceStore.PreferenceType.BOOLEAN,
                            "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE")) {
                startActivity(new Intent(this, UpgradeInfoActivity.class));
                shouldPause = true;
            } else {
                shouldPause = false;
            }
        }

        if (shouldPause) {
            isResumed = false;
        }

        if (isResumed) {
            Account account = Account.getInstance(this);
            long lastSyncMs = account.lastSyncMs;
            long now = System.currentTimeMillis();

            // A sync is scheduled only after an earlier sync (lastSyncMs non-zero) and once the
            // interval has passed. With lastSyncMs 1000 and an interval of 600000, a now of 601000
            // schedules a sync and 600999 does not.
            if (lastSyncMs != 0 && now >= lastSyncMs + syncIntervalMs) {
                NetworkJobScheduler.scheduleWithBackoff(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            }

            // Content is refreshed before ACTIVITY_MAIN_IN is posted.
            refreshContent();

            EventBus.getDefault().post(new InteractionEvents.ActivityTransition(InteractionEvents
                    .ActivityTransition.Type.ACTIVITY_MAIN_IN));
        }
    }

    @Override
    protected final void onResumeFragments()
    {
        // FragmentActivity calls onResumeFragments after onResume, so isResumed already reflects
        // this resume's redirect decision.
        super.onResumeFragments();

        if (isResumed) {
            boolean shouldPause = false;

            // The usage access check runs once per instance, only when no trial packet is
            // available and the prompt is needed. Each qualifying check increments the counter;
            // with a minimum of 2 and a stored count of 2, the count becomes 3 and the prompt
            // starts after 400 ms.
            if (!usageAccessChecked && isNotBlocked() && UsageAccessActivity.isPromptNeeded(this)) {
                usageAccessChecked = true;
                ++usageAccessCount;

                if (usageAccessCount > specialPermissionsMinCount) {
                    shouldPause = true;
                    // The start is delayed by SPECIAL_PERMISSION_DELAY_MS (400 ms). It goes through
                    // handler, so handler.removeCallbacksAndMessages in onDestroy clears it.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startActivity(new Intent(MainActivity.this, UsageAccessActivity.class));
                            overridePendingTransition(R.anim.appear_upward_submenu,
                                    R.anim.do_nothing_submenu);
                        }
                    }, SPECIAL_PERMISSION_DELAY_MS);
                }
            }

            // At most one prompt is scheduled per resume. When the usage access prompt is
            // scheduled, the draw-over check is skipped and drawOverChecked stays false, so a
            // later resume of this instance can run it.
            if (!shouldPause) {
                if (!drawOverChecked && isNotBlocked() && DrawOverOtherAppsActivity.isPromptNeeded(this)) {
                    drawOverChecked = true;
                    ++drawOverCount;

                    if (drawOverCount > specialPermissionsMinCount) {
                        shouldPause = true;
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startActivity(new Intent(MainActivity.this, DrawOverOtherAppsActivity.class));
                                overridePendingTransition(R.anim.appear_upward_submenu,
                                        R.anim.do_nothing_submenu);
                            }
                        }, SPECIAL_PERMISSION_DELAY_MS);
                    }
                }
            }

            // DialogManager is attached and pending dialogs shown only when no prompt was
            // scheduled and the account is registered. onPause and onDestroy detach it again.
            if (!shouldPause && Account.getInstance(this).isRegistered()) {
                DialogManager.getInstance(this).attach(this);
                DialogManager.getInstance(this).showPending();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Detached before super.onPause so no pending dialog is shown on a paused activity.
        DialogManager.getInstance(this).detach(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Mirrors onStart: the drawer listener and the EventBus subscription end together.
        drawerLayout.removeDrawerListener(drawerToggle);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // ACTIVITY_MAIN_OUT is posted on every stop, while ACTIVITY_MAIN_IN is posted only on
        // resumes that did not redirect.
        EventBus.getDefault().post(new InteractionEvents.ActivityTransition(InteractionEvents
                .ActivityTransition.Type.ACTIVITY_MAIN_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Only runnables posted through handler, the top-up snackbars and permission prompts, are
        // removed here.
        handler.removeCallbacksAndMessages(null);
        DialogManager.getInstance(this).detach(this);
        // Stops the status panel countdown, which refreshContent starts while a packet is active.
        statusPanel.countdown.cancel();

        // Saves the purchase id for the next instance, which reads it in onCreate.
        PreferenceStore.getInstance(this)
                .put(PreferenceStore.PreferenceType.STRING, PREF_KEY_PACKET_PURCHASE_ID,
                        packetPurchaseId);

        // Counters are saved only while at or below the minimum. With a minimum of 2, counts 1 and
        // 2 are saved but 3 is not, so the next instance reads 2, increments to 3 and offers the
        // prompt again.
        if (usageAccessCount <= specialPermissionsMinCount) {
            preferences.edit().putInt(PREF_KEY_USAGE_ACCESS, usageAccessCount).apply();
        }

        if (drawOverCount <= specialPermissionsMinCount) {
            preferences.edit().putInt(PREF_KEY_DRAW_OVER_OTHER_APPS, drawOverCount).apply();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // drawerLayout is null-checked before the drawer state is read.
        boolean drawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);

        if (drawerOpen) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Later intents, such as a notification tap while the activity exists, go through the same
        // handling as the launching intent.
        handleIntent(intent);
    }

    /**
     * Delivered on the main thread. BALANCE_SUCCESS only redraws the indicators, and
     * TOP_UP_SUCCESS posts the snackbar through handler with no delay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(AppEvent event)
    {
        switch ((AppEvent.AppEventType) event.type) {
            case BALANCE_SUCCESS:
                refreshStatusAnimations();
                break;

            case SYNC_SUCCESS:
                refreshContent();
                break;

            case BUY_SUCCESS:
                // The snackbar is shown before the content refresh.
                showPurchaseSnackbar();
                refreshContent();
                break;

            case TOP_UP_SUCCESS:
                showTopUpSnackbarDelayed(0);
                break;

            case POKES_UPDATED:
                refreshContent();
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PacketEvent event)
    {
        switch ((PacketEvent.Type) event.type) {
            case EXPIRED:
                refreshContent();
                break;

            case FALLBACK:
                refreshContent();
                break;

            default:
                break;
        }
    }

    /**
     * A soft reset acts only when there is at least one active or fallback packet. EXPIRED is
     * posted from the main thread to a MAIN-mode subscriber, so EventBus calls
     * onEvent(PacketEvent) right away and refreshContent runs after the lists are cleared but
     * before the rest of the reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResetEvent event)
    {
        switch ((ResetEvent.Type) event.type) {
            case RESET_SOFT_SUCCESS: {
                PacketManager packetManager = PacketManager.getInstance(this);

                if (!packetManager.activeSession.getActivePackets().isEmpty()
                        || !packetManager.activeSession.getFallbackPackets().isEmpty()) {
                    packetManager.activeSession.getActivePackets().clear();
                    packetManager.activeSession.getFallbackPackets().clear();

                    EventBus.getDefault().post(new PacketEvent(PacketEvent.Type.EXPIRED));
                    packetManager.resetPurchaseSession();
                    // Cancels a notification by id through NotificationPrefs.
                    NotificationPrefs.getInstance(packetManager.context).cancel(11223344);

                    // The session is stored after the packet lists are cleared, so the saved
                    // session has no packets.
                    packetManager.storeActiveSession();

                    // Removes "mostBought" from the saved preferences and clears the in-memory
                    // copy so the two stay in step.
                    SharedPreferences.Editor sharedPreferencesEditor = packetManager.prefs.edit();
                    sharedPreferencesEditor.remove("mostBought");
                    sharedPreferencesEditor.apply();
                    packetManager.mostBought.clear();

                    // AlarmManager.cancel removes alarms whose PendingIntent matches; request code
                    // 0 and the stored expiring and expired intents are used for the match.
                    packetManager.alarmManager.cancel(PendingIntent.getBroadcast(packetManager.context, 0,
                            packetManager.expiringIntent, 0));
                    packetManager.alarmManager.cancel(PendingIntent.getBroadcast(packetManager.context, 0,
                            packetManager.expiredIntent, 0));
                }

                break;
            }
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String result;

        switch (requestCode) {
            case REQUEST_TOP_UP:
                if (resultCode == RESULT_OK) {
                    // A missing result or extra gives 0, and createTopUpSnackbar then shows the
                    // whole balance as the gain. On RESULT_OK the snackbar waits topUpAnimationMs,
                    // and in every case the list scrolls to the top smoothly.
                    balanceBefore = data == null ? 0
                            : data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", 0f);
                    showTopUpSnackbarDelayed(topUpAnimationMs);
                } else if (resultCode == RESULT_CANCELED) {
                    balanceBefore = data == null ? 0
                            : data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", 0f);
                }

                scrollToTop(true);
                break;

            case REQUEST_PURCHASE:
                // With no data the result is "". On RESULT_OK it becomes the purchase id; on
                // RESULT_CANCELED it is the message text, and showSnackbar ignores null or empty
                // text.
                result = data == null ? "" : data.getStringExtra(
                        "com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA");

                if (resultCode == RESULT_OK) {
                    packetPurchaseId = result;

                    // The list jumps to the top without animation before the header animation
                    // starts.
                    scrollToTop(false);

                    boolean hasPackets = PacketManager.getInstance(this).hasAnyPacket();

                    // Any running header transition is stopped before a new one starts.
                    appBarLayout.stopTransition();

                    // When a packet exists, the header is set to full screen height minus the
                    // status bar, the toolbar is hidden and the panel switches to purchased. It
                    // then animates down to toolbar plus panel height; with a screen of 1920 and a
                    // status bar of 72, it runs from 1848 to 168 + 500 = 668.
                    if (hasPackets) {
                        AdjustingAppBarLayout.setViewVisibility(appBarLayout.toolbar, View.INVISIBLE);
                        int screenHeight = DeviceUtils.getScreenHeight(this) - DeviceUtils.getStatusBarHeight(this);
                        appBarLayout.setAdjustingAppBarHeight(screenHeight);
                        appBarLayout.setBackgroundHeight(screenHeight);
                        appBarLayout.statusPanel.setPurchased(true);
                        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight gives the
                        // panel's natural height for the new purchased layout.
                        appBarLayout.statusPanel.measure(0, 0);
                        int panelHeight = appBarLayout.statusPanel.getMeasuredHeight();
                        int headerHeight = appBarLayout.toolbar.getLayoutParams().height + panelHeight;

                        ProgressBar progressBar = (ProgressBar) appBarLayout.findViewById(
                                R.id.progress_bar_panel_connection_progress);
                        Animator anim = AnimatorInflater.loadAnimator(this,
                                R.animator.fill_max_progress);
                        // The progress fill, the panel slide and the height change share
                        // transitionDurationMs so they finish together.
                        anim.setDuration(appBarLayout.transitionDurationMs);
                        anim.setTarget(progressBar);
                        anim.start();

                        Animation animPanel = AnimationUtils.loadAnimation(appBarLayout.context,
                                R.anim.slide_up_decelerate);
                        animPanel.setDuration(appBarLayout.transitionDurationMs);
                        appBarLayout.statusPanel.startAnimation(animPanel);
                        appBarLayout.animateHeight(screenHeight, headerHeight, appBarLayout.transitionDurationMs,
                                appBarLayout.transitionEndListener);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    showSnackbar(result);
                }

                break;

            default:
                break;
        }

        // super is called after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by the navigation listener and onBackPressed; it does nothing when drawerLayout is
     * null.
     */
    void closeDrawer()
    {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns false when the available packets contain a trial, as judged by containsTrial; both
     * special-permission prompts check it first.
     */
    private boolean isNotBlocked()
    {
        PacketManager packetManager = PacketManager.getInstance(this);
        return !PacketManager.containsTrial(packetManager.getAvailablePackets());
    }

    /**
     * Any intent with extras calls handlePacketSelection with the notification packet extra, or
     * ITEM_UNSET when it is absent, which handlePacketSelection ignores. Separately, a "TOP_UP"
     * action opens TopUpActivity, so both can happen for one intent.
     */
    private void handleIntent(Intent intent)
    {
        String notificationPacketId;

        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                notificationPacketId = extras.getString(
                        "com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED",
                        ITEM_UNSET);
                handlePacketSelection(notificationPacketId, "NOTIFICATION");
            }
        }

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if ("TOP_UP".equals(action)) {
                    startActivityForResult(new Intent(MainActivity.this, TopUpActivity.class),
                            REQUEST_TOP_UP);
                    // Applies the upward submenu animation to the activity just started.
                    overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
                }
            }
        }
    }

    /**
     * Brings the header, countdown, indicators, list and phone number in line with the current
     * ConnectionState. If the panel already shows that state, the header is not resized.
     */
    private void refreshContent()
    {
        PacketManager packetManager = PacketManager.getInstance(this);
        ConnectionState packetManagerStatus =
                packetManager.getStatus();

        // When compact, the panel switches at once to toolbar plus panel height and stays
        // collapsed, so the user's scroll position is kept.
        if (isCompactHeader) {
            appBarLayout.stopTransition();
            if (!appBarLayout.statusPanel.isShowing(
                    packetManagerStatus)) {
                appBarLayout.statusPanel.setConnectionCompact(
                        packetManagerStatus);
                appBarLayout.statusPanel.measure(0, 0);
                int headerHeight = appBarLayout.statusPanel.getMeasuredHeight()
                        + appBarLayout.toolbar.getLayoutParams().height;
                appBarLayout.setAdjustingAppBarHeight(headerHeight);
                appBarLayout.setBackgroundHeight(headerHeight);
                appBarLayout.setExpanded(false, false);

            }
        } else {
            // In extended mode the list is reset to the top first, then the header animates to its
            // new height.
            scrollToTop(false);
            appBarLayout.stopTransition();
            if (!appBarLayout.statusPanel.isShowing(
                    packetManagerStatus)) {
                // The current height is read before the panel changes, so the animation starts
                // from what is on screen.
                int currentTransitionHeight = appBarLayout.getHeight();
                appBarLayout.statusPanel.setConnectionExtended(
                        packetManagerStatus);
                appBarLayout.statusPanel.measure(0, 0);
                int panelHeight = appBarLayout.statusPanel.getMeasuredHeight();
                int headerHeight = panelHeight + appBarLayout.toolbar.getLayoutParams().height;
                // No end listener is passed, so a resize here does not trigger the purchase
                // snackbar.
                appBarLayout.animateHeight(currentTransitionHeight, headerHeight, HEADER_RESIZE_DURATION_MS, null);
            }
        }

        // While a packet is active, the countdown's total comes from the purchase session and the
        // remaining time from getRemainingDuration. A session of 1 h with 15 min left gives
        // totalMs 3600000 and start(900000, ...).
        if (packetManagerStatus.active) {
            StatusPanel.Countdown countdown = statusPanel.countdown;
            PacketManager panelPacketManager = PacketManager.getInstance(
                    StatusPanel.contextOf(countdown.statusPanel));
            countdown.totalMs = new Duration(panelPacketManager.purchaseSession).toPeriod()
                    .normalizedStandard().toStandardDuration().getMillis();
            Period remainingPeriod =
                    PacketManager.getInstance(StatusPanel.contextOf(countdown.statusPanel))
                            .getRemainingDuration();
            long remainingDurationMs = remainingPeriod.toStandardDuration().getMillis();
            PeriodFormatter.Parts formattedDurationPair =
                    PeriodFormatter.format(remainingPeriod);
            // Progress bars reset to startProgress only when no timer exists yet, so a refresh
            // during a running countdown does not jump the bars back.
            if (countdown.timer == null) {
                countdown.progressBar.setProgress(countdown.startProgress);
                countdown.compactProgressBar.setProgress(countdown.startProgress);
            }
            countdown.start(remainingDurationMs, formattedDurationPair);
            statusPanel.activeDetails.update(
                    packetManagerStatus);
        } else {
            // With no active packet the countdown is stopped and the inactive details show the
            // state.
            statusPanel.countdown.cancel();
            statusPanel.inactiveDetails.update(packetManagerStatus);
        }

        refreshStatusAnimations();
        // The adapter reloads its items on every refresh.
        itemsAdapter.reload();
        Account account = Account.getInstance(this);
        phoneNumberView.setText(NumberFormatter.formatPhoneNumber(this, account.phoneNumber));
    }

    /**
     * Refreshes the primary and secondary indicators in both the extended and the compact variant,
     * so either header variant is current when shown.
     */
    private void refreshStatusAnimations()
    {
        statusPanel.primaryIndicator.refresh();
        statusPanel.compactPrimaryIndicator.refresh();
        statusPanel.secondaryIndicator.refresh();
        statusPanel.compactSecondaryIndicator.refresh();
    }

    private void showPurchaseSnackbar()
    {
        PacketManager packetManager = PacketManager.getInstance(this);
        // More than one active packet means the purchase extended an existing one and uses the
        // extension message.
        boolean isExtension = packetManager.getActiveCount() > 1;
        int msgResId = isExtension ? R.string.snackbar_msg_extension :
                R.string.snackbar_msg_purchase;

        Packet purchasedPacket = packetManager.findPacket(packetPurchaseId);
        // If the purchased id no longer matches a packet, the duration part of the message is an
        // empty string.
        String purchasedDuration = purchasedPacket != null ?
                DurationFormatter.format(this, purchasedPacket.getDuration()).toString() : "";
        showSnackbar(getString(msgResId, purchasedDuration));
    }

    /**
     * Ignores ITEM_UNSET. Otherwise it shows the balance snackbar or starts the purchase with the
     * packet id and source extra; callers pass "APP" for the poke fallback and "NOTIFICATION" from
     * handleIntent.
     */
    private void handlePacketSelection(String packetId, String pokeAsset)
    {
        if (!ITEM_UNSET.equals(packetId)) {
            PacketManager packetManager = PacketManager.getInstance(this);

            if (!packetManager.isAffordable(packetId)) {
                showNotEnoughBalance();
            } else {
                packetPurchaseId = packetId;
                startActivityForResult(new Intent(MainActivity.this, PurchasePacketActivity.class)
                                .putExtra(PACKET_PURCHASE_METADATA, packetId)
                                .putExtra(POKE_PURCHASE_METADATA_ASSET, pokeAsset),
                        REQUEST_PURCHASE);
            }
        }
    }

    private void showTopUpSnackbarDelayed(long delayMillis)
    {
        // Posted through handler, so onDestroy removes a pending snackbar. Nothing new is shown
        // while the previous one is still visible, so a second TOP_UP_SUCCESS during that time is
        // dropped.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (topUpSnackbar != null && !topUpSnackbar.isShown()) {
                    // Recreated before showing so the delta uses the balance at show time, not the
                    // balance at onCreate.
                    topUpSnackbar = createTopUpSnackbar();
                    topUpSnackbar.show();
                }
            }
        }, delayMillis);
    }

    private Snackbar createTopUpSnackbar()
    {
        Account account = Account.getInstance(this);
        // The snackbar shows the gain since balanceBefore was recorded. If balanceBefore is 10.0
        // and the account now holds 25.0, the message formats 15.0. A null result leaves
        // balanceBefore at 0, so the whole account balance is shown.
        float delta = account.balance - balanceBefore;
        String deltaText = getString(R.string.snackbar_top_up_msg,
                PriceFormatter.getInstance(this).format(delta));

        // The snackbar is attached to the CoordinatorLayout, so the coordinator can move the
        // floating button out of its way.
        return Snackbar.make(coordinatorLayout, deltaText, Snackbar.LENGTH_SHORT);
    }

    private void showSnackbar(String text)
    {
        // Null or empty text shows nothing, so a canceled purchase without a message stays silent.
        if (text != null && !text.isEmpty()) {
            Snackbar.make(coordinatorLayout, text,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void showNotEnoughBalance()
    {
        Snackbar.make(coordinatorLayout,
                getString(R.string.text_dialog_not_enough_balance_title),
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * With isSmooth false, the list jumps to position 0 and the header expands without animation.
     */
    private void scrollToTop(boolean isSmooth)
    {
        if (isSmooth) {
            itemsRecyclerView.smoothScrollToPosition(0);
        } else {
            itemsRecyclerView.scrollToPosition(0);
        }

        appBarLayout.setExpanded(true, isSmooth);
    }

    /**
     * Returns true for every id, unknown ones included, so the navigation view marks each
     * selection as handled.
     */
    private boolean handleMenuItem(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            // Opened for result so onActivityResult can pick up the new balance.
            case R.id.action_top_up:
                startActivityForResult(new Intent(MainActivity.this, TopUpActivity.class), REQUEST_TOP_UP);
                overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
                break;
            case R.id.action_share:
                startActivity(new Intent(MainActivity.this, ShareActivity.class));
                break;
            case R.id.action_self_care:
                startActivity(new Intent(MainActivity.this, SelfCareActivity.class));
                break;
            case R.id.action_history:
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                break;
            case R.id.action_contacts:
                startActivity(new Intent(MainActivity.this, ContactsActivity.class));
                break;
            case R.id.action_terms_conditions:
                startActivity(new Intent(MainActivity.this, TermsConditionsActivity.class));
                break;
            // If the configured package is installed, its launcher intent starts in a new task;
            // the break inside try leaves the switch. When it is not installed or the start throws
            // ActivityNotFoundException, the store page opens instead.
            case R.id.action_cross_link: {
                String crossLinkPackage = (String) ConfigurationManager.getInstance(this)
                        .getResourceValue(R.string.cross_link_package_name,
                        ConfigurationManager.ValueType.string);
                PackageManager packageManager = getPackageManager();

                try {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(crossLinkPackage);

                    if (launchIntent != null) {
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        break;
                    }

                    ActivityUtils.openAppInStore(this, crossLinkPackage);
                } catch (ActivityNotFoundException exception) {
                    ActivityUtils.openAppInStore(this, crossLinkPackage);
                }
                break;
            }
            // Debug actions schedule network jobs by type string; upload and sync use the backoff
            // variant, while the resets use plain schedule with no extras.
            case R.id.action_upload:
                NetworkJobScheduler.scheduleWithBackoff(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                break;
            case R.id.action_reset_clear_purchase:
                NetworkJobScheduler.schedule(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES", null);
                break;
            case R.id.action_reset_trial:
                NetworkJobScheduler.schedule(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT", null);
                break;
            case R.id.action_reset_reregister_account:
                NetworkJobScheduler.schedule(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD", null);
                break;
            case R.id.action_force_sync:
                NetworkJobScheduler.scheduleWithBackoff(this,
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
                break;
            case R.id.action_read_logs:
                LogViewer.show(MainActivity.this);
                break;
            case R.id.action_delete_logs:
                // Targets file.txt inside the joblogging folder under the app's private files
                // directory.
                String loggingDirectoryPath = getApplicationContext().getFilesDir() + "/joblogging";
                File loggingDirectory = new File(loggingDirectoryPath);
                File logFileToDelete = new File(loggingDirectory, "file.txt");
                LogFileUtils.delete(logFileToDelete);
                break;
            default:
                break;
        }

        return true;
    }
}
