/*
 * Runs the device VPN: it asks the API for gateways for a chosen location, probes and ranks them,
 * and connects through the native charon library for gateway types 0 and 1 or a TcpConnection for
 * other types. Requests never connect directly; they hand a VpnProfile, or null to disconnect, to
 * setNextProfile, which wakes the worker thread in run() that stops the live connection before
 * starting the next one. States and errors flow into the bound VpnStateService under mServiceLock.
 * Failures reported through updateStatus take the next entry from gatewayToConnectList until it is
 * empty. The worker starts only once VpnStateService is bound, and onDestroy sends a null profile
 * with mTerminate set so the loop exits before the binding is released.
 */
package com.zenvibex.vpn.logic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvibex.vpn.activity.MainActivity;
import com.zenvibex.vpn.data.VpnProfile;
import com.zenvibex.vpn.logic.imc.ImcState;
import com.zenvibex.vpn.logic.imc.RemediationInstruction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;
import api.ReportHelper;
import app.config.AppPrefs;
import app.config.Gateway;
import app.config.GatewayList;
import app.config.UserInfo;
import util.AdLog;
import util.AllowedAppsDefaults;
import util.AppIdentity;
import util.DeviceInfo;
import util.NetworkUtils;
import util.StringUtils;

import us.brarolio.speedvpn.R;

/**
 * Implements Runnable so the service itself is the body of mConnectionHandler. The instance
 * monitor guards the profile handoff and the gateway queue, and run() holds it while it handles
 * each request.
 */
@SuppressWarnings("JniMissingFunction")
public class CharonVpnService extends VpnService implements Runnable {

    /**
     * Intent extra: when true, onStartCommand returns at once, which starts the service without
     * changing any connection.
     */
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    /**
     * Intent extra: when true, the state is set to CONNECTED without building a tunnel or
     * contacting a gateway.
     */
    public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";

    /**
     * Intent extra acting as a toggle. When true and the state is CONNECTED, the start becomes a
     * disconnect; when true otherwise, a signed-in user is required. When false, neither check
     * runs and the location or reconnect extras are acted on directly.
     */
    public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
    /**
     * Intent extra holding the location sent in the acquire request; a null or empty value turns
     * the start into a disconnect.
     */
    public static final String KEY_LOCATION = "KEY_LOCATION";

    /**
     * Intent extra that, when true, takes precedence over KEY_LOCATION and reconnects to the
     * location stored in AppPrefs.
     */
    public static final String KEY_RECONNECT = "KEY_RECONNECT";
    /**
     * Intent extra copied into disconnectFromUser, which chooses DISCONNECTING_SHOW_REPORT over
     * DISCONNECTING when the live connection is stopped.
     */
    public static final String KEY_DISCONNECT_FROM_USER = "KEY_DISCONNECT_FROM_USER";

    /**
     * How many ranked gateways of each kind are queued after probing: one main, one relay and two
     * TCP. So at most four attempts follow a single acquire request.
     */
    private static final int GATEWAY_CONNECT_SIZE_MAIN = 1;
    private static final int GATEWAY_CONNECT_SIZE_RELAY = 1;
    private static final int GATEWAY_CONNECT_SIZE_TCP = 2;

    public static final String KEY_MAKE_FOREGROUND = "KEY_MAKE_FOREGROUND";

    /**
     * Set to the service in onCreate and used for toasts posted from background threads.
     */
    private Context context;
    /**
     * File name inside getFilesDir(); getLogFile builds its full path for initializeCharon.
     */
    public static final String LOG_FILE = "charon.log";

    private AppPrefs config;

    /**
     * Status codes accepted by updateStatus: 1 and 2 change the connection, while 3 to 8 map to an
     * ErrorState and start a gateway fallback.
     */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    static final int STATE_GENERIC_ERROR = 8;

    /**
     * Set by the static initializer only when the native library loads. initUdpConnection checks
     * it before calling any native method and otherwise falls back to the next gateway.
     */
    public static boolean JNI_LOADED = false;
    private static final String TAG = "CharonVpnService";

    /**
     * Posts toasts, state changes and preference writes from worker threads onto the thread that
     * created the service.
     */
    private Handler handler = new Handler();
    /**
     * Holds at most one DisconnectJob, the session time limit; disconnectDelay and
     * acquireVpnAndConnect clear it.
     */
    private Handler disconnectHandler = new Handler();
    private Handler reconnectHandler = new Handler(); //reconnect retry,not use disconnect handler

    /**
     * Both paths are fixed in onCreate and passed unchanged to initializeCharon.
     */
    private String mAppDir;
    private String mLogFile;
    /**
     * Worker thread running run(). It is created in onCreate and started in onServiceConnected.
     */
    private Thread mConnectionHandler;

    /**
     * Profile waiting to be picked up by run(); null asks for a disconnect. setNextProfile writes
     * it under the instance monitor.
     */
    private VpnProfile mNextProfile;
    /**
     * Profile of the live connection, or null once stopCurrentConnection has torn it down or
     * charon failed to start.
     */
    private VpnProfile mCurrentProfile;
    /**
     * Set by setNextProfile and cleared by run(), so a wake-up without a new request sends the
     * worker back to waiting.
     */
    private volatile boolean mProfileUpdated;
    /**
     * Set only by onDestroy. Once it is true, a null profile ends the run() loop instead of
     * waiting again.
     */
    private volatile boolean mTerminate;
    /**
     * True from the start of a teardown until the next connection starts. While it is set,
     * CHILD_SA_DOWN, fallbacks and error disconnects are ignored, so teardown events are not taken
     * for failures.
     */
    private volatile boolean mIsDisconnecting;
    /**
     * Certificate text of the current profile. It is volatile so a read on another thread sees the
     * value that run() stored.
     */
    private volatile String mCurrentCertificate;

    /**
     * Bound state holder: null until onServiceConnected and again after onServiceDisconnected.
     * Most accesses go through mServiceLock.
     */
    private VpnStateService mService;
    private final Object mServiceLock = new Object();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Registered in onCreate for connectivity broadcasts and unregistered in onDestroy.
     */
    private NetworkManagerReceiver networkManagerReceiver;

    static {
        // A failed load leaves JNI_LOADED false instead of failing class initialization, so the
        // TCP path can still be used.
        try {
            System.loadLibrary("androidbridge");
            JNI_LOADED = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Remaining ranked gateways for the current location, taken front first by
     * obtainOneGatewayToConnect and guarded by the instance monitor.
     */
    private List<Gateway> gatewayToConnectList = new ArrayList<>();
    /**
     * Set once a fallback gateway is tried; initUdpConnection then uses an MTU of 1000 instead of
     * 1280. Each connect command resets it.
     */
    private boolean alreadyUseRelay = false;
    /**
     * Location of the latest acquire request.
     */
    private String currentLocation = null;
    /**
     * Recomputed in configAllowApps each time a tunnel is established; it is true when only chosen
     * apps are routed.
     */
    private boolean isSmartRoute = false;

    @Override
    public void onCreate() {
        // Fields that need a Context are filled here, because the service has no usable context
        // before onCreate.
        context = this;
        config = AppPrefs.getInstance(this);
        mLogFile = getLogFile(this);
        mAppDir = getFilesDir().getAbsolutePath();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mConnectionHandler = new Thread(this);
        /* the thread is started when the service is bound */
        bindService(new Intent(this, VpnStateService.class),
                this.mServiceConnection, Service.BIND_AUTO_CREATE);

        //setup network receiver
        networkManagerReceiver = new NetworkManagerReceiver();
        // CONNECTIVITY_ACTION broadcasts drive NetworkManagerReceiver until onDestroy unregisters
        // it.
        registerReceiver(networkManagerReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // mTerminate must be set before the null profile so run() sees both when it wakes and
        // leaves its loop. join then waits for the teardown to finish before the binding goes
        // away; if the thread never started, join returns at once.
        mTerminate = true;
        setNextProfile(null);
        try {
            mConnectionHandler.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (networkManagerReceiver != null) {
            unregisterReceiver(networkManagerReceiver);
        }

        if (this.mService != null) {
            unbindService(this.mServiceConnection);
        }
    }

    @Override
    public void onRevoke() {
        // The system revoked the VPN permission; a null profile makes run() stop the tunnel and
        // report DISABLED.
        mFirebaseAnalytics.logEvent("vpn_revoke", null);
        setNextProfile(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(KEY_START_ONLY, false)) {
                return START_NOT_STICKY;
            } else if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
                setState(VpnStateService.State.CONNECTED);
                return START_NOT_STICKY;
            } else {
                if (!intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false)) {

                } else if (this.mService != null && this.mService.getState() == VpnStateService.State.CONNECTED) {
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    setNextProfile(null);
                    return START_NOT_STICKY;
                } else {
                    // Connecting needs a stored user; without one, nothing is changed.
                    if (config.getUserInfo() == null) {
                        Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
                        return START_NOT_STICKY;
                    }
                    Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
                }

                // Drops any ReconnectJob that is still polling, so a new request does not trigger
                // a second acquire later.
                reconnectHandler.removeCallbacksAndMessages(null);

                String location = intent.getStringExtra(KEY_LOCATION);
                boolean reconnect = intent.getBooleanExtra(KEY_RECONNECT, false);
                // Read for every connect command, so the flag reflects the latest command when
                // stopCurrentConnection runs.
                disconnectFromUser = intent.getBooleanExtra(KEY_DISCONNECT_FROM_USER, false);
                // A fresh request starts with the standard MTU; only fallbacks within this request
                // lower it.
                alreadyUseRelay = false;
                // Precedence is reconnect, then a non-empty location, otherwise disconnect. For
                // example, reconnect=true with a location set ignores that location and uses the
                // stored one.
                if (reconnect) {
                    reconnect();
                } else if (location != null && location.length() > 0) {
                    acquireVpnAndConnect(location);
                } else {
                    setNextProfile(null);
                }
            }
        }
        return START_NOT_STICKY;
    }

    //pick one gateway from list
    private synchronized Gateway obtainOneGatewayToConnect() {
        if (gatewayToConnectList.size() > 0) {
            Gateway gateway = gatewayToConnectList.remove(0);
            return gateway;
        }
        return null;
    }

    /**
     * Builds a profile from the gateway and the stored user and hands it to run(). A null gateway
     * or a missing user yields a null profile, which disconnects instead of connecting.
     */
    private void prepareProfileAndConnect(Gateway gateway) {
        VpnProfile profile = null;

        UserInfo user = config.getUserInfo();
        if (gateway != null && user != null) {
            profile = new VpnProfile();
            profile.setName(getResources().getString(R.string.app_name));
            profile.setGateway(gateway.getIp());

            String username, password;

            // Sign-in credentials take priority; the effective pair is used only when the sign-in
            // username is empty.
            if (StringUtils.isNotEmpty(user.getSignInUsername())) {
                username = user.getSignInUsername();
                password = user.getSignInPassword();
            } else {
                username = user.getEffectiveUsername();
                password = user.getEffectivePassword();
            }
            profile.setUsername(username);
            profile.setPassword(password);
            // getTrustedCertificates parses the gateway's certificate text later.
            profile.setCertificate(gateway.getCert());
            profile.setPort(gateway.getPort());
            profile.setGwType(gateway.getGwType());
        }

        setNextProfile(profile);
    }

    /**
     * Stores the acquire response's user, geo and IP on the handler's thread instead of the
     * network thread.
     */
    private void saveGeo(final UserInfo userInfo, final String geo, final String userIp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                config.saveUserInfo(userInfo);
                config.setGeo(geo);
                config.setUserIp(userIp);
            }
        });
    }

    /**
     * Works in two halves. On the calling thread it resets the queue, checks the user, cancels the
     * session timer and posts CONNECTING. A new thread then calls the API, probes the gateways and
     * queues the ranked result. With no stored user it returns having done only the reset.
     */
    private void acquireVpnAndConnect(final String location) {

        currentLocation = location;

        // Emptied at once, so failures reported while the request is pending find no fallback and
        // end in an error disconnect.
        gatewayToConnectList = new ArrayList<>(); //reset new list

        final UserInfo user = this.config.getUserInfo();
        if (user == null) {
            return;
        }

        // Cancels the session limit of any earlier connection so it cannot disconnect the new one.
        disconnectHandler.removeCallbacksAndMessages(null);

        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(VpnStateService.State.CONNECTING);
            }
        });

        //start to connect
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The user is read again on this thread. If it is gone by now, the getters
                    // throw and the catch below reports ACQUIRE_FAIL.
                    UserInfo user = CharonVpnService.this.config.getUserInfo();
                    ApiRequest request = new ApiRequest();
                    request.setHosts(CharonVpnService.this.config.getApiHosts());
                    request.setPath("/api/acquire.json");
                    request.put("username", user.getUsername());
                    request.put("password", user.getPassword());
                    request.put("signInUsername", user.getSignInUsername());
                    request.put("signInPassword", user.getSignInPassword());
                    request.put("loginType", user.getLoginType() + "");
                    request.put("platform", "a");
                    request.put("location", location);
                    request.put("alias", AppIdentity.getAlias(CharonVpnService.this.context));
                    request.put("channel", AppIdentity.getChannel(CharonVpnService.this.context));
                    request.put("appVersionCode", DeviceInfo.getAppVersionCode(CharonVpnService.this.context) + "");
                    request.put("deviceId", DeviceInfo.getDeviceId(CharonVpnService.this.context));
                    request.put("imsi", DeviceInfo.getImsi(CharonVpnService.this.context));
                    request.put("package", AppIdentity.getPackage(CharonVpnService.this.context));
                    request.put("sign", AppIdentity.getSign(CharonVpnService.this.context));
                    request.put("localGeo", AppIdentity.getLocalGeo(CharonVpnService.this.context));

                    // Failures in these two native calls are swallowed, and the request is sent
                    // without these fields.
                    try {
                        request.put("s1", getS1(user.getUsername()));
                        request.put("s2", getS2(user.getUsername()));
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    request.put("tcp", "true");
                    // Sends the user's TCP-only setting so the server knows whether only TCP
                    // gateways are wanted.
                    request.put("tcpOnly", String.valueOf(config.isTcpModeEnable()));

                    // ApiClient.send blocks this thread; its result decides between queueing
                    // gateways and an error disconnect.
                    final ApiResponse result = ApiClient.send(request);
                    if (result.isSuccess()) { // Start VPN service
                        GatewayList gatewayList = (GatewayList) result.getData();

                        // Update user info
                        UserInfo userInfo = gatewayList.getUser();
                        saveGeo(userInfo, gatewayList.getGeo(), gatewayList.getUserIp());

                        if (result.getNotice().length() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getNotice(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        List<Gateway> mainList = gatewayList.getGateways();
                        List<Gateway> relayList = gatewayList.getRelayGateways();
                        List<Gateway> tcpList = gatewayList.getTcpGateways();

                        // All three lists empty means there is no gateway for this location.
                        // mIsDisconnecting is cleared first because setErrorDisconnect does
                        // nothing while it is set.
                        if (mainList.size() == 0 && relayList.size() == 0 && tcpList.size() == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                                    mIsDisconnecting = false;
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                                }
                            });
                        } else {
                            // Blocks until every gateway has been probed; the three returned lists
                            // hold at most 1, 1 and 2 gateways.
                            List[] sortedLists = getFastestGateway(mainList, relayList, tcpList, config.isSendSpeedStat());

                            //Only add after checked. Because use obtain when change relay
                            synchronized (CharonVpnService.this) {
                                // The queue order is main, relay, then TCP. For example, main=[A],
                                // relay=[B] and tcp=[C,D] try A first, then B, C and D as each one
                                // fails.
                                gatewayToConnectList.clear();
                                gatewayToConnectList.addAll(sortedLists[0]);
                                gatewayToConnectList.addAll(sortedLists[1]);
                                gatewayToConnectList.addAll(sortedLists[2]);
                            }

                            // Taken after the queue is filled, so the first attempt uses the head
                            // and the rest stay for tryFallbackGateway.
                            Gateway gateway = obtainOneGatewayToConnect();
                            if (gateway != null) {
                                prepareProfileAndConnect(gateway);
                                // Records the IPs of all main gateways, not only the queued one,
                                // and merges the gateways the request marked as failing.
                                saveApiGateway(mainList, request.getErrorGateways());
                            } else {
                                setError(VpnStateService.ErrorState.ACQUIRE_FAIL);
                            }
                        }
                    } else { // report error
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getMessage().length() > 0) {
                                    Toast.makeText(CharonVpnService.this.context, result.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                mIsDisconnecting = false;

                                // -11 maps to VIP_EXPIRED and -15 to PURCHASE_REQUIRED, the latter
                                // without an error report; any other code becomes ACQUIRE_FAIL.
                                if (result.getCode() == -11) {
                                    setErrorDisconnect(VpnStateService.ErrorState.VIP_EXPIRED, true);
                                } else if (result.getCode() == -15) {
                                    setErrorDisconnect(VpnStateService.ErrorState.PURCHASE_REQUIRED, false);
                                } else {
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, such as a missing user or unexpected response data, ends as
                    // ACQUIRE_FAIL on the handler thread.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsDisconnecting = false;
                            setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Set from each connect command's KEY_DISCONNECT_FROM_USER extra and read in
     * stopCurrentConnection.
     */
    private boolean disconnectFromUser = false;

    /**
     * Called from BuilderAdapter.establish before each tunnel. VpnService.Builder cannot mix
     * allowed and disallowed apps, so one branch runs. Without smart proxy, the default apps are
     * excluded, and with GMS off the system and service packages and this app are excluded too.
     * With smart proxy, only the chosen apps are included.
     */
    private synchronized void configAllowApps(Builder builder) {
        isSmartRoute = false;
        boolean gmsEnable = config.isProxyGmsEnable();
        // Routing this app itself through the tunnel also forces the GMS packages in.
        if (config.isProxySelf()) {
            gmsEnable = true;
        }
        if (!config.isSmartProxyActive()) {
            // Add app should disallow
            Set<String> defaultApps = AllowedAppsDefaults.getDefaultApps();
            // Packages that are not installed throw NameNotFoundException and are skipped; the
            // loop goes on with the next one.
            for (String app : defaultApps) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            if (!gmsEnable) {
                try {
                    builder.addDisallowedApplication("com.google.android.gms");
                } catch (Exception e) {

                }
                try {
                    builder.addDisallowedApplication("android");
                } catch (Exception e) {

                }
                try {
                    builder.addDisallowedApplication("com.google.android.gsf");
                } catch (Exception e) {

                }

                try {
                    // With GMS off, this app itself is also kept out of the tunnel.
                    builder.addDisallowedApplication(this.getPackageName());
                } catch (Exception e) {

                }
            }
        } else {
            // Add apps that should be allowed
            isSmartRoute = true;
            Set<String> defaultApps = AllowedAppsDefaults.getDefaultApps();

            // Only allowed apps are routed. If the set is empty or none of its apps is installed,
            // and GMS is off, no app is added and the Builder then routes every app.
            Set<String> allowApps = config.getAllowApps();
            for (String app : allowApps) {
                try {
                    // Default apps are skipped, so in this mode they are routed only when no app
                    // at all ends up allowed.
                    if (!defaultApps.contains(app)) { //except default apps
                        builder.addAllowedApplication(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            // With GMS on, the listed service and download-provider packages join the routed set.
            if (gmsEnable) {
                try {
                    builder.addAllowedApplication("com.google.android.gms");
                } catch (Exception e) {

                }
                try {
                    builder.addAllowedApplication("android");
                } catch (Exception e) {

                }
                try {
                    builder.addAllowedApplication("com.google.android.gsf");
                } catch (Exception e) {

                }

                try {
                    builder.addAllowedApplication("com.android.providers.downloads");
                } catch (Exception e) {

                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Wraps VpnService.Builder for initializeCharon. Each add call updates both the live Builder
     * and a BuilderCache and returns false instead of throwing on invalid input. After establish,
     * the cache of the tunnel just built is kept so establishNoDns can rebuild it.
     */
    public class BuilderAdapter {
        private final String mName;
        private Builder mBuilder;
        private BuilderCache mCache;
        private BuilderCache mEstablishedCache;

        public BuilderAdapter(String name) {
            this.mName = name;
            this.mBuilder = this.createBuilder(name);
            this.mCache = new BuilderCache();
        }

        /**
         * Every Builder gets the session name, is marked unmetered on Android 10 and later, and
         * gets a configure intent that opens MainActivity.
         */
        private Builder createBuilder(String name) {
            Builder builder = CharonVpnService.this.new Builder();
            builder.setSession(this.mName);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }

            Context appContext = CharonVpnService.this.getApplicationContext();

            Intent intent = new Intent(appContext, MainActivity.class);
            PendingIntent activityIntent = PendingIntent.getActivity(
                    appContext, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(activityIntent);
            return builder;
        }

        /**
         * The address is cached only after the Builder accepted it, so the cache never holds a
         * rejected value.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                this.mBuilder.addAddress(address, prefixLength);
                this.mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * DNS servers go only to the live Builder, not the cache, so establishNoDns rebuilds the
         * tunnel without them.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                this.mBuilder.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                this.mBuilder.addRoute(address, prefixLength);
                this.mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * Like DNS servers, search domains are not cached.
         */
        public synchronized boolean addSearchDomain(String domain) {
            try {
                this.mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * Applies the app rules, establishes the interface and returns its raw descriptor. It
         * returns -1 when establish throws or returns null, for example when VPN permission has
         * not been granted.
         */
        public synchronized int establish() {
            configAllowApps(mBuilder);
            ParcelFileDescriptor fd = null;
            try {
                fd = this.mBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            if (fd == null) {
                return -1;
            }

            // Only a successful establish records the connection time.
            setLastConnectionTime(System.currentTimeMillis());

            // prepare a new builder with the same settings
            this.mBuilder = createBuilder(this.mName);
            // The builder and cache are swapped for empty ones so the next configuration starts
            // from nothing, while mEstablishedCache keeps what this tunnel was built from.
            this.mEstablishedCache = this.mCache;
            this.mCache = new BuilderCache();

            // detachFd hands ownership of the descriptor to the caller; the ParcelFileDescriptor
            // will no longer close it.
            return fd.detachFd();
        }

        /**
         * Rebuilds the last established tunnel from its cached addresses, routes and MTU only. It
         * returns -1 if nothing has been established yet or the Builder rejects the replayed data.
         */
        public synchronized int establishNoDns() {
            if (this.mEstablishedCache == null) {
                return -1;
            }

            ParcelFileDescriptor fd = null;
            try {
                Builder builder = createBuilder(mName);
                this.mEstablishedCache.applyData(builder);
                fd = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            if (fd == null) {
                return -1;
            }
            return fd.detachFd();
        }

        /**
         * The MTU is cached only when the Builder accepts it.
         */
        public synchronized boolean setMtu(int mtu) {
            try {
                this.mBuilder.setMtu(mtu);
                this.mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * Records the addresses, routes and MTU that a Builder accepted, so they can be replayed onto
     * a new Builder in the same order.
     */
    public class BuilderCache {
        private final List<BuilderCache.PrefixedAddress> mAddresses = new ArrayList<>();
        private final List<BuilderCache.PrefixedAddress> mRoutes = new ArrayList<>();
        /**
         * Stays 0 unless setMtu is called, and applyData passes it on as it is. Builder.setMtu
         * rejects values below 1 with IllegalArgumentException, which establishNoDns turns into
         * -1.
         */
        private int mMtu;

        public void addAddress(String address, int prefixLength) {
            this.mAddresses.add(new BuilderCache.PrefixedAddress(address, prefixLength));
        }

        public void addRoute(String address, int prefixLength) {
            this.mRoutes.add(new BuilderCache.PrefixedAddress(address, prefixLength));
        }

        /**
         * Applies addresses first, then routes, then the MTU. Any value the Builder rejects throws
         * out of this method.
         */
        public void applyData(Builder builder) {
            Iterator<BuilderCache.PrefixedAddress> it = this.mAddresses.iterator();

            while (it.hasNext()) {
                BuilderCache.PrefixedAddress address = it.next();
                builder.addAddress(address.mAddress, address.mPrefix);
            }

            it = this.mRoutes.iterator();

            while (it.hasNext()) {
                BuilderCache.PrefixedAddress route = it.next();
                builder.addRoute(route.mAddress, route.mPrefix);
            }

            builder.setMtu(this.mMtu);
        }

        public void setMtu(int mtu) {
            this.mMtu = mtu;
        }

        private class PrefixedAddress {
            public String mAddress;
            public int mPrefix;

            public PrefixedAddress(String address, int prefix) {
                this.mAddress = address;
                this.mPrefix = prefix;
            }
        }
    }

    public native String getS2(String username);

    public native String getS1(String username);

    /**
     * initializeCharon receives the BuilderAdapter that builds the tunnel, initiate takes the
     * serialized SettingsWriter text, and deinitializeCharon is called when a type 0 or 1
     * connection is torn down.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile,
                                           String appdir, boolean bytespersec,
                                           boolean nofiltering);

    public native void deinitializeCharon();

    public native void initiate(String settings);

    /**
     * The worker loop holds the service monitor while it handles one request. It waits for
     * mProfileUpdated and stops the live connection. It then reports DISABLED, exiting if
     * terminating, or starts the next profile. wait releases the monitor, so setNextProfile can
     * deliver a request at any time.
     */
    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                try {

                    while (!mProfileUpdated) {
                        this.wait();
                    }
                    // Cleared before acting, so a request made while this one is handled causes
                    // another pass.
                    mProfileUpdated = false;

                    // The live connection is stopped before the next profile is used, so a gateway
                    // switch passes through a disconnecting state before CONNECTING.
                    stopCurrentConnection();

                    if (mNextProfile == null) {
                        setState(VpnStateService.State.DISABLED);
                        if (mTerminate) {
                            break;
                        }
                    } else {
                        mCurrentProfile = mNextProfile;
                        mNextProfile = null;
                        // Captured before the connection starts, for the certificate parsing in
                        // getTrustedCertificates.
                        mCurrentCertificate = mCurrentProfile.getCertificate();
                        startConnection(mCurrentProfile);
                        // Cleared after the old connection is stopped, so failures of the new one
                        // reach the error and fallback handling.
                        mIsDisconnecting = false;

                        // Enabled for each live connection and disabled again in
                        // stopCurrentConnection.
                        SimpleFetcher.enable();

                        // gateway types 0 (main) and 1 (relay) use charon, others use TCP
                        if (mCurrentProfile.getGwType() == 0 ||
                                mCurrentProfile.getGwType() == 1) {
                            initUdpConnection();
                        } else {
                            initTcpConnection();
                        }
                    }
                } catch (InterruptedException ex) {
                    stopCurrentConnection();
                    setState(VpnStateService.State.DISABLED);
                }
            }
        }
    }

    /**
     * Reconnects to the location stored in AppPrefs and does nothing when none is stored. If the
     * state is not DISABLED, it disconnects first and lets ReconnectJob wait for DISABLED before
     * acquiring again.
     */
    private void reconnect() {
        final String location = this.config.getCurrentLocation();
        if (location != null && location.length() > 0) {
            if (this.mService != null
                    && this.mService.getState() != VpnStateService.State.DISABLED) {
                setNextProfile(null);
                reconnectHandler.removeCallbacksAndMessages(null);
                reconnectHandler.post(new ReconnectJob(location));
            } else {
                this.acquireVpnAndConnect(location);
            }
        }
    }

    /**
     * Gateway address of the live profile, or an empty string when there is none; used in reports.
     */
    private String getCurrentGateway() {
        String gateway = "";
        if (mCurrentProfile != null) {
            gateway = mCurrentProfile.getGateway();
        }
        return gateway;
    }

    private void saveApiGateway(final List<Gateway> gatewayVos, final List<String> errorGateways) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> ips = new ArrayList<>();
                for (Gateway gatewayVo : gatewayVos) {
                    ips.add(gatewayVo.getIp());
                }
                config.addApiGateways(ips);

                // errorGateways is merged only when it is non-empty.
                if (errorGateways.size() > 0) {
                    config.mergeApiGateways(errorGateways);
                }
            }
        });
    }

    /**
     * Forwards the state to VpnStateService and is ignored while unbound. On CONNECTED it also
     * arms the session limit, with sessionTime in seconds: 3600 schedules DisconnectJob after
     * 3,600,000 ms. It also sends a connection report with codes 0 and 0.
     */
    public void setState(VpnStateService.State state) {
        synchronized (this.mServiceLock) {
            if (this.mService != null) {

                this.mService.setState(state, this);
                if (state == VpnStateService.State.CONNECTED) {

                    UserInfo user = this.config.getUserInfo();
                    if (user != null && user.getSessionTime() > 0) {
                        disconnectDelay(user.getSessionTime() * 1000);
                    }
                    ReportHelper.reportConnection(this, handler, AppPrefs.getInstance(this), getCurrentGateway(),
                            0, 0);
                }

            }
        }
    }

    /**
     * Ignored while VpnStateService is unbound; establish calls it with the time the tunnel came
     * up.
     */
    public void setLastConnectionTime(long time) {
        if (this.mService != null) {
            this.mService.setLastConnectionTime(time);
        }

    }

    /**
     * Shows the toast only when the last established tunnel used smart routing.
     */
    private void showConnectedMsg() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isSmartRoute) {
                    Toast.makeText(context, R.string.smart_route_connected_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maps a status code to an action. CHILD_SA_DOWN disconnects unless a teardown is already
     * running, and CHILD_SA_UP reports CONNECTED. Codes 3 to 8 become an ErrorState passed to
     * tryFallbackGateway, and anything else is only logged. For example, 6 becomes UNREACHABLE and
     * the next queued gateway is tried.
     */
    public void updateStatus(int status) {
        VpnStateService.ErrorState error;

        switch (status) {
            case STATE_CHILD_SA_DOWN:
                if (!mIsDisconnecting) {
                    setNextProfile(null);
                }
                return;
            case STATE_CHILD_SA_UP:
                setState(VpnStateService.State.CONNECTED);
                return;
            case STATE_AUTH_ERROR:
                error = VpnStateService.ErrorState.AUTH_FAILED;
                break;
            case STATE_PEER_AUTH_ERROR:
                error = VpnStateService.ErrorState.PEER_AUTH_FAILED;
                break;
            case STATE_LOOKUP_ERROR:
                error = VpnStateService.ErrorState.LOOKUP_FAILED;
                break;
            case STATE_UNREACHABLE_ERROR:
                error = VpnStateService.ErrorState.UNREACHABLE;
                break;
            case STATE_CERTIFICATE_UNAVAILABLE:
                error = VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE;
                break;
            case STATE_GENERIC_ERROR:
                error = VpnStateService.ErrorState.GENERIC_ERROR;
                break;
            default:
                Log.e(TAG, "Unknown status code received");
                return;
        }

        tryFallbackGateway(error);
    }

    /**
     * Unlike setErrorDisconnect, it does not check mIsDisconnecting and always reports. The report
     * carries code 1 and the mapped error code.
     */
    private void setError(VpnStateService.ErrorState error) {
        synchronized (this.mServiceLock) {
            if (this.mService != null) {
                this.mService.setError(error);
                ReportHelper.reportConnection(this, handler, AppPrefs.getInstance(this), getCurrentGateway(),
                        1, ReportHelper.errorCode(error, this));
            }
        }
    }

    //uses the setNextProfile to fetch main or relay gateway, error report after
    public void tryFallbackGateway(VpnStateService.ErrorState error) {
        // Errors during a teardown are ignored. Otherwise the failed gateway is reported with
        // notify false and the next queued gateway is connected. When the queue is empty, the
        // error is reported with notify true and set as the final error.
        if (mIsDisconnecting) {
            return;
        }

        // The reported type is the profile's numeric gateway type, or "other" when no profile is
        // live.
        String gwType = "other";
        if (mCurrentProfile != null) {
            gwType = String.valueOf(mCurrentProfile.getGwType());
        }

        //Get error gateway, report it
        String gateway = getCurrentGateway();

        Gateway fallbackGateway = obtainOneGatewayToConnect();
        if (fallbackGateway != null) {
            sendErrorStatus(gateway, error, gwType, false);
            AdLog.log("try more gateway.....");
            // Marks that a fallback is in progress, so the next charon start uses MTU 1000.
            alreadyUseRelay = true;
            prepareProfileAndConnect(fallbackGateway);
        } else {
            sendErrorStatus(gateway, error, gwType, true);
            setErrorDisconnect(error, false);
        }
    }

    /**
     * Converts notify to the string form the report takes and reports with status 1.
     */
    private void sendErrorStatus(String gateway, VpnStateService.ErrorState error,
                                 String gwType, boolean notify) {
        String notifyStr = notify ? "true" : "false";
        ReportHelper.reportError(this, handler, config, gateway, 1, ReportHelper.errorCode(error, this),
                gwType, notifyStr);
    }

    /**
     * Records the error in VpnStateService unless it is unbound or a teardown is in progress,
     * which is why callers clear mIsDisconnecting first. With sendStatus, it also reports the
     * error with type "other" and notify true.
     */
    public void setErrorDisconnect(VpnStateService.ErrorState error, boolean sendStatus) {
        synchronized (this.mServiceLock) {
            if (this.mService != null && !mIsDisconnecting) {
                this.mService.setError(error);
                if (sendStatus) {
                    sendErrorStatus(getCurrentGateway(), error, "other", true);
                }
            }
        }
    }

    /**
     * Tears down the live connection, if any, under the service monitor. It reports a
     * disconnecting state, sets mIsDisconnecting and disables SimpleFetcher. It then stops charon
     * for types 0 and 1 or the profile's TcpConnection otherwise, and does nothing when no profile
     * is live.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (mCurrentProfile != null) {
                if (disconnectFromUser) {
                    setState(VpnStateService.State.DISCONNECTING_SHOW_REPORT);
                } else {
                    setState(VpnStateService.State.DISCONNECTING);
                }

                mIsDisconnecting = true;
                SimpleFetcher.disable();

                if (mCurrentProfile.getGwType() == 0
                        || mCurrentProfile.getGwType() == 1) {
                    try {
                        // Errors from the native teardown are swallowed so the profile is still
                        // cleared.
                        deinitializeCharon();
                    } catch (Throwable ignored) {
                    }
                    Log.i(TAG, "charon stopped");
                } else {
                    TcpConnection connection = mCurrentProfile.getTcpConnection();
                    if (connection != null) {
                        connection.stopConnection(true);
                    }
                }

                mCurrentProfile = null;
            }
        }

    }

    /**
     * Only reports CONNECTING; the tunnel itself is started afterwards by initUdpConnection or
     * initTcpConnection.
     */
    private void startConnection(VpnProfile profile) {
        setState(VpnStateService.State.CONNECTING);
    }

    /**
     * stopCurrentConnection later stops whatever TcpConnection the profile's getTcpConnection
     * returns.
     */
    private void initTcpConnection() {
        TcpConnection connection = new TcpConnection(this, mCurrentProfile, this.config);
        connection.start();
    }

    public boolean isUsingSmartRoute() {
        return isSmartRoute;
    }

    /**
     * Retries a TCP profile (type 2) by requeueing the same object, at most three times as its
     * reconnect count goes 0, 1, 2. The fourth call, or any call for another type or no profile,
     * reports DISABLED instead. Synchronized on the service monitor like run().
     */
    public synchronized void tryReconnectTcp() {
        if (mCurrentProfile != null && mCurrentProfile.getGwType() == 2 && mCurrentProfile.getReconnectCount() < 3) {
            mCurrentProfile.addReconnectCount();
            setNextProfile(mCurrentProfile);
        } else {
            setState(VpnStateService.State.DISABLED);
        }
    }

    /**
     * Starts charon for the current profile. Without the native library it tries the next gateway.
     * If initialization fails, the connection is marked failed and cleared. Otherwise the settings
     * are serialized and passed to initiate.
     */
    private void initUdpConnection() {
        if (!JNI_LOADED) {
            tryFallbackGateway(VpnStateService.ErrorState.GENERIC_ERROR);
            return;
        }

        BuilderAdapter builderAdapter = new BuilderAdapter(mCurrentProfile.getName());

        if (initializeCharon(builderAdapter, mLogFile, mAppDir, false, false)) {
            Log.i(TAG, "charon started");
            SettingsWriter writer = new SettingsWriter();
            writer.setValue("global.language", Locale.getDefault().getLanguage());
            // For example, the first attempt uses 1280; after tryFallbackGateway sets
            // alreadyUseRelay, a later attempt uses 1000.
            writer.setValue("global.mtu", alreadyUseRelay ? 1000 : 1280);
            writer.setValue("global.rsa_pss", false);
            writer.setValue("global.crl", false);
            writer.setValue("global.ocsp", false);

            writer.setValue("connection.type", mCurrentProfile.getVpnType().getIdentifier());
            writer.setValue("connection.server", mCurrentProfile.getGateway());
            writer.setValue("connection.port", mCurrentProfile.getPort());
            writer.setValue("connection.username", mCurrentProfile.getUsername());
            writer.setValue("connection.password", mCurrentProfile.getPassword());

            initiate(writer.serialize());
        } else {
            Log.e(TAG, "failed to start charon");
            // The error is recorded before DISABLED while mIsDisconnecting is still false, so
            // setErrorDisconnect does not skip it.
            setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
            setState(VpnStateService.State.DISABLED);
            mCurrentProfile = null;
        }
    }

    /**
     * Converts a numeric IMC state; values for which fromValue yields null change nothing.
     */
    public void updateImcState(int state) {
        ImcState newState = ImcState.fromValue(state);
        if (newState != null) {
            setImcState(newState);
        }
    }

    /**
     * Adds each parsed instruction under mServiceLock, taken once per instruction; nothing is
     * added while unbound.
     */
    public void addRemediationInstruction(String xml) {
        for (RemediationInstruction instruction : RemediationInstruction.fromXml(xml)) {
            synchronized (this.mServiceLock) {
                if (this.mService != null) {
                    this.mService.addRemediationInstruction(instruction);
                }
            }
        }
    }

    private void setImcState(ImcState state) {
        synchronized (this.mServiceLock) {
            if (this.mService != null) {
                this.mService.setImcState(state);
            }
        }
    }

    /**
     * Tracks the previous active network type across broadcasts. On a change from cellular to
     * Wi-Fi while CONNECTED over a TCP gateway, it only writes a log line.
     */
    private class NetworkManagerReceiver extends BroadcastReceiver {
        /**
         * The first broadcast is compared as if the previous network were cellular.
         */
        private int preType = ConnectivityManager.TYPE_MOBILE;

        @Override
        public void onReceive(Context context, Intent intent) {
            final NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
            if (info != null) {
                final int type = info.getType();
                if (preType == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI) {
                    if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
                        if (mCurrentProfile != null && mCurrentProfile.getGwType() == 2) {
                            AdLog.log("network change, will reconnect");
                        }
                    }
                }
                // Updated only when a network is active, so a broadcast without one keeps the last
                // known type.
                preType = info.getType();
            }
        }
    }

    /**
     * Hands a request to run(): it stores the profile, raises mProfileUpdated and wakes the
     * worker. If several arrive before run() wakes, only the last survives; null means disconnect.
     */
    private void setNextProfile(VpnProfile nextProfile) {
        synchronized (this) {
            mNextProfile = nextProfile;
            mProfileUpdated = true;
            this.notifyAll();
        }
    }

    /**
     * Stores the VpnStateService instance and only then starts the worker thread, since run()
     * reports every state through it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (CharonVpnService.this.mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
            }
            CharonVpnService.this.mConnectionHandler.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing under the lock makes later state and error calls no-ops until the service
            // is bound again.
            synchronized (CharonVpnService.this.mServiceLock) {
                mService = null;
            }
        }
    };

    /**
     * Full path of charon.log in the app's files directory.
     */
    public static String getLogFile(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
    }

    /**
     * Parses mCurrentCertificate as one X.509 certificate and returns it DER-encoded in a
     * one-element array. Any failure, including a null certificate, returns null instead.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            certs.add(cert.getEncoded());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return certs.toArray(new byte[certs.size()][]);
    }

    /**
     * Same parsing as getTrustedCertificates, applied to the same certificate text.
     */
    private byte[][] getUserCertificate() {
        ArrayList<byte[]> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            certs.add(cert.getEncoded());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return certs.toArray(new byte[certs.size()][]);
    }

    /**
     * Asks KeyChain for a private key with a null alias; KeyChain.getPrivateKey can block and must
     * not run on the main thread.
     */
    private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
        PrivateKey privateKey = KeyChain.getPrivateKey(getApplicationContext(), null);
        return privateKey;
    }

    /**
     * Probes every gateway of the three lists and waits until all probes finish, blocking its
     * caller for the whole probing time. It can also report the measured speeds. It returns the
     * kept main, relay and TCP gateways, in that order.
     */
    private List<Gateway>[] getFastestGateway(List<Gateway> mainList, List<Gateway> relayList, List<Gateway> tcpList, final boolean sendSpeedLog) {
        final List<GatewaySpeed> gatewaySpeeds = Collections.synchronizedList(new ArrayList<>());

        // Each gateway is wrapped with speed 0 and its type: 0 main, 1 relay, 2 TCP. These are the
        // same numbers run() uses to choose charon or TCP.
        for (Gateway gatewayVo : mainList) { //main
            GatewaySpeed speed = new GatewaySpeed();
            speed.setGatewayVo(gatewayVo);
            speed.setSpeed(0);
            speed.setGwType(0);
            gatewaySpeeds.add(speed);
        }

        for (Gateway gatewayVo : relayList) { //relay
            GatewaySpeed speed = new GatewaySpeed();
            speed.setGatewayVo(gatewayVo);
            speed.setSpeed(0);
            speed.setGwType(1);
            gatewaySpeeds.add(speed);
        }

        for (Gateway gatewayVo : tcpList) { //tcp
            GatewaySpeed speed = new GatewaySpeed();
            speed.setGatewayVo(gatewayVo);
            speed.setSpeed(0);
            speed.setGwType(2);
            gatewaySpeeds.add(speed);
        }

        // These per-type result lists are synchronized because probes add to them from pool
        // threads.
        final List<GatewaySpeed> gatewaySpeedListMain = Collections.synchronizedList(new ArrayList<>());
        final List<GatewaySpeed> gatewaySpeedListRelay = Collections.synchronizedList(new ArrayList<>());
        final List<GatewaySpeed> gatewaySpeedListTcp = Collections.synchronizedList(new ArrayList<>());

        // One count per gateway; with no gateways the latch starts at zero and await returns at
        // once.
        final CountDownLatch latch = new CountDownLatch(gatewaySpeeds.size());

        // The queue is unbounded, so the pool never grows past its single core thread and probes
        // run one after another. For example, four unreachable gateways take about four seconds of
        // 1000 ms timeouts.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 15, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        for (final GatewaySpeed gatewaySpeed : gatewaySpeeds) {

            executor.execute(new Runnable() {
                // rough speed estimate from a single reachability check, 0 if unreachable
                private long getGatewaySpeedByPing(String ip) {
                    try {
                        // Both the host lookup and the reachability check count; an exception or
                        // an unreachable host gives 0.
                        InetAddress reachable = InetAddress.getByName(ip);

                        long start = Calendar.getInstance().getTimeInMillis();
                        boolean status = reachable.isReachable(1000);

                        long finish = Calendar.getInstance().getTimeInMillis();

                        if (status) {
                            long diff = finish - start;
                            if (diff > 0) {
                                // The speed is a fixed 204800 divided by the round trip in ms, not
                                // a measured transfer: 50 ms gives 4096 and 400 ms gives 512. A
                                // reachable host that answers within the same millisecond gives
                                // 100.
                                int testBlockSize = 1024 * 200;
                                return testBlockSize / diff;
                            }
                            return 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return 0;
                }

                @Override
                public void run() {
                    //save speed to model
                    long speed = getGatewaySpeedByPing(gatewaySpeed.getGatewayVo().getIp());

                    // Each result goes into its type's list in completion order. countDown comes
                    // last, so the lists are complete once await returns.
                    gatewaySpeed.setSpeed(speed);
                    if (gatewaySpeed.getGwType() == 0) {
                        gatewaySpeedListMain.add(gatewaySpeed);
                    } else if (gatewaySpeed.getGwType() == 1) {
                        gatewaySpeedListRelay.add(gatewaySpeed);
                    } else if (gatewaySpeed.getGwType() == 2) {
                        gatewaySpeedListTcp.add(gatewaySpeed);
                    }
                    latch.countDown();
                }

            });
        }
        try {
            // An interrupt ends the wait early, leaving the lists with only the probes finished so
            // far.
            latch.await();
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //send log back
        if (sendSpeedLog) {
            // Reports the whole probed set, including gateways that are not kept.
            ReportHelper.reportSpeeds(context, handler, config, gatewaySpeeds);
        }

        // Sorted by GatewaySpeed's own ordering; TCP results are not sorted and keep their
        // completion order.
        Collections.sort(gatewaySpeedListMain);
        Collections.sort(gatewaySpeedListRelay);

        //=================get gateway===========

        List<Gateway> mainLists = new ArrayList<>();
        for (GatewaySpeed gatewaySpeed : gatewaySpeedListMain) {
            // Keeps the first GATEWAY_CONNECT_SIZE_MAIN entries in sorted order and logs the speed
            // of each one kept.
            if (mainLists.size() < GATEWAY_CONNECT_SIZE_MAIN) {
                mainLists.add(gatewaySpeed.getGatewayVo());
                AdLog.log("speed:" + gatewaySpeed.getGatewayVo().getIp() + "   " + gatewaySpeed.getSpeed());
            }
        }

        List<Gateway> relayLists = new ArrayList<>();
        for (GatewaySpeed gatewaySpeed : gatewaySpeedListRelay) {
            if (relayLists.size() < GATEWAY_CONNECT_SIZE_RELAY) {
                relayLists.add(gatewaySpeed.getGatewayVo());
                AdLog.log("speed:" + gatewaySpeed.getGatewayVo().getIp() + "   " + gatewaySpeed.getSpeed());
            }
        }

        List<Gateway> tcpLists = new ArrayList<>();
        for (GatewaySpeed gatewaySpeed : gatewaySpeedListTcp) {
            // Up to two TCP gateways are kept: the first two probes of that type to finish.
            if (tcpLists.size() < GATEWAY_CONNECT_SIZE_TCP) {
                tcpLists.add(gatewaySpeed.getGatewayVo());
                AdLog.log("speed:" + gatewaySpeed.getGatewayVo().getIp() + "   " + gatewaySpeed.getSpeed());
            }
        }

        //=================get gateway===========

        return new List[]{mainLists, relayLists, tcpLists};
    }

    /**
     * Reads the stream to its end, closes it and returns bits per second: 4096 bytes in 8 ms gives
     * 4096*8*1000/8 = 4,096,000. It returns 0 when the read took under a millisecond or any read
     * fails.
     */
    private long getGatewaySpeed(InputStream in) {
        long start, finish;
        try {
            start = Calendar.getInstance().getTimeInMillis();
            byte[] buff = new byte[2048];
            int length = 0;
            long total = 0;
            while ((length = in.read(buff)) != -1) { //count number of byte
                total += length;
            }
            in.close();
            finish = Calendar.getInstance().getTimeInMillis();

            long interval = finish - start;
            if (interval == 0) {
                return 0;
            }

            double speedBs = total * 8.0 * 1000 / interval; //byte to bit
            return (long) speedBs;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Replaces any pending session timer, so only the latest CONNECTED arms a disconnect.
     */
    private void disconnectDelay(long delay) {
        this.disconnectHandler.removeCallbacksAndMessages(null);
        this.disconnectHandler.postDelayed(new DisconnectJob(), delay);
    }

    /**
     * Formats the Build fields as "MODEL - BRAND/PRODUCT/MANUFACTURER".
     */
    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    private static String getAndroidVersion() {
        String rel = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
        // The security patch level is appended only on API 22 and later, where the field exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return rel + "/" + Build.VERSION.SECURITY_PATCH;
        }
        return rel;
    }

    /**
     * Session limit job: it disconnects with a toast only if the state is still CONNECTED when it
     * fires.
     */
    private class DisconnectJob implements Runnable {
        @Override
        public void run() {
            if (CharonVpnService.this.mService != null
                    && CharonVpnService.this.mService.getState() == VpnStateService.State.CONNECTED) {
                Toast.makeText(CharonVpnService.this.context, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                setNextProfile(null);
            }
        }

    }

    /**
     * Polls every 300 ms until VpnStateService reports DISABLED, then acquires the stored
     * location. After 20 retries it stops without connecting.
     */
    private class ReconnectJob implements Runnable {
        private String location;
        private int count;

        public ReconnectJob(String location) {
            this.location = location;
            this.count = 0;
        }

        @Override
        public void run() {
            if (CharonVpnService.this.mService.getState() == VpnStateService.State.DISABLED) {
                acquireVpnAndConnect(this.location);
            } else if (this.count < 20) { //wait 6s
                // The same job instance is posted again, so count carries over between attempts.
                CharonVpnService.this.reconnectHandler.postDelayed(this, 300);
                this.count++;
            }
        }

    }
}
