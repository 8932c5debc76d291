/*
 * Wraps a lock SDK behind callback-style methods, so callers get results through Func and Action
 * callbacks instead of promises. init builds the service factory and caches the managers, scanner
 * and communicator that the other methods read, so it must succeed before anything else is called.
 * Login, scanning, lock triggering, state queries, firmware download and upgrade, and notification
 * polling each start an SDK promise chain that reports through ...OnUi continuations and usually
 * ends by calling onFinished. Shared state is the foreground scan registration, the polling flag,
 * and two maps of listener registrations. SDK results are turned into the wrapper's numeric result
 * codes by CreateCommandResult and CreateUserCommandResult.
 */
package com.briritra.tapkeywrapperlib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.broadcast.PollingScheduler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.model.BoundLock;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.Owner;
import com.zallevo.mobile.model.UserGrant;
import com.zallevo.mobile.tlcp.commands.DefaultTriggerLockCommandBuilder;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.dalsalix.mc.tlcp.model.DefaultTriggerLockCommand;

/**
 * Each instance owns its own factory and manager references, and none of them are static. Callers
 * must therefore keep the same instance that ran init and use it for every later call.
 */
public class TapkeySdkWrapper {

    private static final String TAG = TapkeySdkWrapper.class.getCanonicalName();
    /**
     * Accepts one or more letters, digits or any of - _ . ~ + /, followed by optional '=' padding.
     * For example, "abc.def_1==" matches, while "abc def" fails because of the space.
     */
    private static final Pattern BearerTokenPattern = Pattern.compile("^[a-zA-Z0-9\\-_.~+/]+=*$");

    /**
     * Stays null until init builds it. Methods that dereference it before init throw, and that
     * exception is caught or logged by most callers.
     */
    private TapkeyServiceFactory mTapkeyServiceFactory;
    private BleLockCommunicator _bleLockCommunicator;
    private CommandExecutionFacade _commandExecutionFacade;
    /**
     * Passed to the factory builder and also called directly by pollForNotificationsEx to get a
     * fresh token before polling.
     */
    private WitteTokenRefreshHandler _customIdentityProvider;
    private BleLockScanner _bleLockScanner;
    private UserManager _userManager;
    private KeyManager _keyManager;
    /**
     * Non-null only while a foreground scan is running. startScan and stopScan use it as their
     * guard.
     */
    private ObserverRegistration _foregroundScanRegistration;
    /**
     * Prevents overlapping polls. It is set only after all of pollForNotificationsEx's checks
     * pass, and cleared in the chain's finallyOnUi or when the setup throws synchronously.
     */
    private boolean _pollingInProgress = false;
    /**
     * Keyed by the caller's Func object through HashMap equality. Removing a listener needs the
     * same instance that was added, or one equal to it.
     */
    private final Map<Func, ObserverRegistration> mKeyUpdateListeners = new HashMap<>();
    private final Map<Func, ObserverRegistration> mLocksChangedListeners = new HashMap<>();


    /**
     * Returns Status(0, "") on success and Status(100, message) if any step throws. Fields
     * assigned before the failure keep their values. The token handler is created before the
     * factory because the builder needs it, and the managers can only be fetched after build().
     */
    public Status init(Application application, String refreshToken, String keystoreId, String keystorePassword, Func<String, String, Exception> funcRefreshAuthentication, Func<String, Void, Exception> funcRefreshAuthenticationFailed) {
        Status status;
        try {
            TapkeyEnvironmentConfig config = new TapkeyEnvironmentConfigBuilder().setTenantId("YOUR_TENANT_ID").build();

            TapkeyBleAdvertisingFormat advertisingFormat = new TapkeyBleAdvertisingFormatBuilder().addV1Format("6e65742e-7470-6ba0-0000-060601810057").addV2Format(22356).build();

            _customIdentityProvider = new WitteTokenRefreshHandler(funcRefreshAuthentication, funcRefreshAuthenticationFailed);

            mTapkeyServiceFactory = new TapkeyServiceFactoryBuilder(application).setConfig(config).setBluetoothAdvertisingFormat(advertisingFormat).setTokenRefreshHandler(_customIdentityProvider).build();

            _bleLockCommunicator = mTapkeyServiceFactory.getBleLockCommunicator();
            _bleLockScanner = mTapkeyServiceFactory.getBleLockScanner();
            _commandExecutionFacade = mTapkeyServiceFactory.getCommandExecutionFacade();
            _userManager   = mTapkeyServiceFactory.getUserManager();
            _keyManager = mTapkeyServiceFactory.getKeyManager();


            // Register the application to regularly retrieve TTL messages from Tapkey servers.
            final int nofHours = 8;
            // 1000 * 60 * 60 * 8 = 28,800,000 ms, which fits in an int. Any nofHours above 596
            // would exceed Integer.MAX_VALUE (about 2.147e9) and overflow.
            final int intervalTTLMessagePoll = 1000 * 60 * 60 * nofHours;
            PollingScheduler.register(application, 321, intervalTTLMessagePoll);
            status = new Status(0, "");
        } catch (Exception e) {
            // e.getMessage() can be null, so Status may carry a null message.
            status = new Status(100, e.getMessage());
        }

        return status;
    }

    public void checkAppState(Func<Status, Void, Exception> onAppState, Func<Exception, Void, Exception> onAppStateError, Action<RuntimeException> onComplete) {
        onComplete.invoke();
    }

    /**
     * Returns true if at least one Tapkey user is logged in, false otherwise.
     */
    private boolean isTapkeyUserAuthenticated() {
        // Stays null before init, when _userManager is null, so the method returns false in that
        // case.
        List<String> users = null;

        if (null != _userManager) {
            users = _userManager.getUsers();
        }

        return ((null != users) &&
                (1 <= users.size()));
    }

    /**
     * Logs in to the Tapkey SDK with the id token of the given identity, unless a user is already logged in.
     *
     * @param onSuccess Receives the user id as a String parameter.
     * @param onError   Receives a Status object as parameter.
     */
    public void authenticate(final UserIdentity userIdentity, final Func<String, Void, Exception> onSuccess, final Func<Status, Void, Exception> onError, final Action<RuntimeException> onFinished) {

        // When no user is logged in, login starts and the method returns at once; the callbacks
        // come later from the promise. When a user is already logged in, control falls through to
        // onError with Status 301 and then onFinished. A synchronous exception, such as from a
        // null userIdentity before init, only logs and calls onFinished.
        try {

            mTapkeyServiceFactory.getUserManager();

            if (! isTapkeyUserAuthenticated()) {
                final String idToken = userIdentity.getIdToken();
                // Success passes the SDK's user id to onSuccess. Failure sends Status 304 with the
                // exception message to onError. finallyOnUi calls onFinished in both cases.
                _userManager.logInAsync(idToken, CancellationTokens.None)
                        .continueOnUi((userId) -> {
                            if (onSuccess != null) onSuccess.invoke(userId);
                            return null;
                        }).catchAsyncOnUi((ex) -> {
                    if (onError != null) {
                        try {
                            onError.invoke(new Status(304, ex.getMessage()));
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }).finallyOnUi(() -> {
                    if (onFinished != null) onFinished.invoke();
                });
                // Returns here so that the synchronous 301 path below does not also run after
                // login has started.
                return;

            } else {
                Logging.LogToObject("authenticate: Cannot log in because there already is a user logged in. ");
            }

        } catch (Exception e) {
            Logging.LogToObject("authenticate: Exception: " + e.getMessage());
            if (onFinished != null) onFinished.invoke();
            return;
        }

        // Reached only when a user was already logged in.
        if (onError != null) {
            try {
                onError.invoke(new Status(301, ""));
            } catch (Exception e) {
            }
        }
        if (onFinished != null) onFinished.invoke();

    }

    public void logout() {

        // Before init this does nothing. Each logout is started without waiting for it, and no
        // result is reported to the caller.
        if (null != _userManager) {

            final List<String> users = _userManager.getUsers();

            if (null != users) {

                for(String userId : users) {
                    _userManager.logOutAsync(userId, CancellationTokens.None)
                            .continueOnUi((unused) -> {
                                return null;
                            });
                }
            }
        }
    }

    /**
     * Gets the user name associated for the authenticated Tapkey user.
     */
    public String getUserName() {

        String user = null;

        if (isTapkeyUserAuthenticated()) {
            // Uses the first entry of getUsers. Returns null when nobody is logged in.
            user = _userManager.getUsers().get(0);
        }

        return user;
    }

    /**
     * Gets the user id associated for the authenticated Tapkey user.
     */
    public String getUserId() {


        String user = null;

        if (isTapkeyUserAuthenticated()) {
            // Uses the same first entry of getUsers as getUserName.
            user = _userManager.getUsers().get(0);
        }

        return user;
    }

    /**
     * Starts a foreground scan for nearby BLE locks, unless one is already running.
     */
    @SuppressLint("MissingPermission")
    public void startScan() {

        // The guard stops a second call from opening another scan registration while one is
        // active.
        if (null == _foregroundScanRegistration) {
            _foregroundScanRegistration = _bleLockScanner.startForegroundScan();
        }
    }

    /**
     * Stops an started scan for nearby BLE locks.
     */
    public void stopScan() {

        if (null != _foregroundScanRegistration) {
            // Closes the scan, then clears the field so that startScan can start a new one. A
            // repeated stopScan is a no-op.
            _foregroundScanRegistration.close();
            _foregroundScanRegistration = null;
        }
    }

    /**
     * Checks whether the lock specified by tapkeyLockId is nearby.
     *
     * @param tapkeyLockId the physical lock id of the lock.
     */
    public boolean isLockNearby(String tapkeyLockId) {
        return _bleLockScanner.isLockNearby(tapkeyLockId);
    }

    /**
     * Triggers the lock specified by id. The lock must have been detected by the scanner.
     *
     * @param tapkeyLockId   the physical lock id of the lock.
     * @param commandDataB64 optional Base64 encoded custom command data.
     * @param onResult       Applies to the situation when the command was executed.
     * @param onError        Applies to the situation of a failed command execution.
     * @param onFinished     Called at the end in any case.
     */
    @SuppressLint("MissingPermission")
    public void triggerLock(final String tapkeyLockId, final String commandDataB64,
                            final Func<CommandResult, Void, Exception> onResult,
                            final Func<Exception, Void, Exception> onError, final Action<RuntimeException> onFinished) {

        // 60 * 1000 = 60,000 ms. The same token is passed to both the connection and the command
        // execution.
        int seconds = 60;
        CancellationToken cancellationToken = CancellationTokens.fromTimeout(seconds * 1000);

        // A lock the scanner has not detected ends with onError, then onFinished.
        BleLock bleLock = _bleLockScanner.getLock(tapkeyLockId);
        // getLock returns null for a lock the scanner has no record of.
        if (null == bleLock) {
            try {
                if (null != onError) onError.invoke(new Exception("Lock not nearby: " + tapkeyLockId));
            } catch (final Exception e) {
            }
            if (null != onFinished) onFinished.invoke();
            return;
        }
        String bluetoothAddress = bleLock.getBluetoothAddress();

        _bleLockCommunicator.executeCommandAsync(
                bluetoothAddress,
                tapkeyLockId,
                (tlcpConnection) -> {
                    // The command is built inside the connection callback, so it is created only
                    // once a connection is available.
                    DefaultTriggerLockCommand customCommand = null;

                    // Check if custom command bytes may be present.
                    if (null != commandDataB64) {
                        // Create custom command to send custom command bytes
                        // to custom lock handlers.
                        byte[] customCommandData = Base64.decode(commandDataB64, Base64.DEFAULT);
                        customCommand = new DefaultTriggerLockCommandBuilder()
                                .setCustomCommandData(customCommandData)
                                .build();
                    }

                    // With commandDataB64 null, the default trigger command without custom data is
                    // sent.
                    DefaultTriggerLockCommand triggerLockCommand = (null != customCommand) ? customCommand : new DefaultTriggerLockCommandBuilder().build();
                    return _commandExecutionFacade.executeStandardCommandAsync(tlcpConnection, triggerLockCommand, cancellationToken);

                },
                cancellationToken
        ).continueOnUi(
                commandResult -> {

                    // Stays null if mapping throws, and onResult then receives null.
                    CommandResult mappedResult = null;

                    try {
                        mappedResult = CreateCommandResult(commandResult);

                        commandResult.getUserCommandResults();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (null != onResult) {
                        try {
                            onResult.invoke(mappedResult);
                        } catch (final Exception e) {
                        }
                    }

                    // The promise value is true only when the mapped code is 0, which is the SDK's
                    // Ok result.
                    return ((null != mappedResult) && (0 == mappedResult.getCommandResultCode()));
                }
        ).catchOnUi(
                exception -> {
                    boolean success = false;

                    if (null != onError) {
                        try {
                            onError.invoke(exception);
                        } catch (final Exception e) {
                        }
                    }

                    // The failure path always yields false as the promise value.
                    return success;                
                }
        ).finallyOnUi(
                () -> {            
                    
                    // Exceptions thrown by onFinished are swallowed so they cannot escape the
                    // final continuation.
                    if (null != onFinished) {
                        try {
                            onFinished.invoke();
                        } catch (final Exception e) {
                        }
                    }
                }
        );
    }

    /**
     * Polls the tapkey server for new notifications. TTL messages from Tapkey servers get retrieved and thus,
     * new keys get downloaded or deleted.
     */
    public void pollForNotificationsEx(final Func<Void, Void, Exception> onPolled, final Func<Exception, Void, Exception> onError, final Action<RuntimeException> onFinished) {

        // Each precondition failure calls onError and then onFinished and returns without touching
        // _pollingInProgress.
        if (_userManager == null) {
            try {
                if (onError != null)
                    onError.invoke(new Exception("Tapkey SDK not properly initialized (_userManager must not be null)"));
                if (onFinished != null) onFinished.invoke();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (_customIdentityProvider == null) {
            try {
                if (onError != null)
                    onError.invoke(new Exception("Tapkey SDK not properly initialized (_customIdentityProvider must not be null)"));
                if (onFinished != null) onFinished.invoke();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // When a poll is already running, this call reports success at once instead of starting a
        // second poll. The running poll still calls its own callbacks when it ends.
        if (_pollingInProgress) {

            if (onPolled != null) {
                try {
                    onPolled.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (onFinished != null) onFinished.invoke();

            return;
        }

        try {

            String user = null;

            final List<String> srcUsers = _userManager.getUsers();

            // Requires exactly one logged-in user. With zero or two users, user stays null and the
            // "not logged in" error below is reported.
            if (null != srcUsers &&
                    1 == srcUsers.size()) {
                user = _userManager.getUsers().get(0);
            }

            // Effectively final copy so the lambda below can capture the user id.
            final String userIdTransfer = user;

            if (null == userIdTransfer || "".equals(userIdTransfer)) {
                try {
                    if (onError != null)
                        onError.invoke(new Exception("Tapkey user is not logged in."));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (onFinished != null) onFinished.invoke();
                return;
            }

            // Set only after every check has passed, so each early return above leaves the flag
            // false.
            _pollingInProgress = true;

            // Ensure that the access token used for contacting Tapkey is not outdated.
            _customIdentityProvider.refreshAuthenticationAsync(null, CancellationTokens.None).continueAsyncOnUi((accessToken) -> {
                // The stored access token is replaced only by a non-empty token. Either way the
                // poll is then started and its promise is chained.
                if (null != accessToken && !accessToken.isEmpty()) {
                    _userManager.updateAccessToken(userIdTransfer, accessToken);
                }

                return mTapkeyServiceFactory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None);
            }).continueOnUi((unused) -> {
                if (onPolled != null)
                    onPolled.invoke(null);
                return null;
            }).catchOnUi((exception) -> {
                if (onError != null)
                    onError.invoke(exception);
                return null;
            }).finallyOnUi(() -> {
                // Cleared on success and failure alike, so the next call can poll again.
                _pollingInProgress = false;
                if (onFinished != null) onFinished.invoke();
            }).conclude();

        } catch (Exception e) {
            // A synchronous failure clears the flag but calls none of the callbacks.
            _pollingInProgress = false;
            e.printStackTrace();
        }
    }

    // Return serializable format for key validity.
    private static String toISO8601UTC(Date date) {

        String sdate = null;

        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // A new formatter is built per call because SimpleDateFormat holds mutable state. The
            // pattern keeps only minutes, so 09:05:59 UTC formats as ...T09:05Z.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            sdate = df.format(date);
        } catch (Exception e) {
            // If formatting throws, the error is logged and the method returns null.
            Log.e(TAG, e.getMessage());
        }

        return sdate;
    }

    /**
     * Returns the keys that are currently locally present on the device.
     */
    public void queryLocalKeys(Func<List<KeyInformation>, Void, Exception> onKeys, Func<Exception, Void, Exception> onError, Action<RuntimeException> onFinished) {

        // Without a logged-in user, reports onError and onFinished and returns.
        if (! isTapkeyUserAuthenticated()) {
            if (onError != null) {
                try {
                    onError.invoke(new Exception("No user logged in"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (onFinished != null) onFinished.invoke();
            return;
        }
        try {

            // Reads keys for the first logged-in user only.
            String userId = _userManager.getUsers().get(0);

            List<KeyDetails> localKeys = _keyManager.getLocalKeys(userId);

            // With onKeys null, no mapping happens, but onFinished still runs at the end.
            if (onKeys != null) {

                List<KeyInformation> keysList = new ArrayList<KeyInformation>();

                for (KeyDetails key : localKeys) {

                    KeyInformation keyInformation = new KeyInformation();

                    Date validBefore = key.getValidBefore();
                    // Each date goes through toISO8601UTC on its own, so a date that cannot be
                    // formatted becomes null for that field only.
                    keyInformation.setValidBefore(toISO8601UTC(validBefore));

                    Date autoRenewedAt = key.getAutoRenewalScheduledAt();
                    keyInformation.setAutoRenewedAt(toISO8601UTC(autoRenewedAt));

                    Date autoRenewedBefore = key.getAutorenewedBefore();
                    keyInformation.setAutoRenewedBefore(toISO8601UTC(autoRenewedBefore));

                    // createdAt is always set to the fixed string "deprecated", not to a date.
                    keyInformation.setCreatedAt("deprecated");

                    keyInformation.setGrantId(key.getGrantId());

                    Date renewableFrom = key.getRenewableFrom();
                    keyInformation.setRenewableFrom(toISO8601UTC(renewableFrom));

                    // Grant
                    UserGrant sdkGrant = key.getGrant();
                    if (null != sdkGrant) {

                        // Each getter is wrapped separately, so one failing field leaves only that
                        // field unset and the rest are still copied.
                        try {
                            keyInformation.setGrantValidFrom(sdkGrant.getValidFrom());
                        } catch (Exception e) {
                        }
                        try {
                            keyInformation.setGrantValidBefore(sdkGrant.getValidBefore());
                        } catch (Exception e) {
                        }

                        // Bound lock
                        BoundLock sdkBoundLock = sdkGrant.getBoundLock();
                        if (null != sdkBoundLock) {

                            try {
                                keyInformation.setGrantBoundLockTitle(sdkBoundLock.getTitle());
                            } catch (Exception e) {
                            }
                            try {
                                keyInformation.setGrantBoundLockPhysicalLockId(sdkBoundLock.getPhysicalLockId());
                            } catch (Exception e) {
                            }
                        }

                        // Owner
                        Owner sdkOwner = sdkGrant.getOwner();
                        if (null != sdkOwner) {

                            try {
                                keyInformation.setOwnerName(sdkOwner.getName());
                            } catch (Exception e) {
                            }
                        }
                    }

                    keysList.add(keyInformation);

                }

                // Keys are passed in the order getLocalKeys returned them.
                onKeys.invoke(keysList);
            }


        } catch (final Exception e) {
            // Any exception while reading or mapping is only logged. onError is not called, and
            // onFinished still runs below.
            Logging.LogToObject("queryLocalKeys: Exception: " + e.getMessage());
        }

        if (onFinished != null) onFinished.invoke();
    }

    /**
     * Registers a listener for key updates. Each listener is registered at most once and should be
     * removed with removeKeyUpdateListener when it is no longer needed.
     */
    public void addKeyUpdateListener(final Func<Void, Void, RuntimeException> onKeyUpdate) {

        try {

            KeyManager keyManager = mTapkeyServiceFactory.getKeyManager();

            // Adapts the caller's Func to the SDK observer type. The event itself is dropped and
            // the Func receives null.
            Action1<KeyManager.KeyChangedEvent, Exception> listener = event -> {
                if (onKeyUpdate != null) onKeyUpdate.invoke(null);
            };

            // Keep track of the registration per listener so that it can be removed later.
            if (! mKeyUpdateListeners.containsKey(onKeyUpdate)) {
                Logging.LogToObject("addKeyUpdateListener: Listener added. ");
                mKeyUpdateListeners.put(onKeyUpdate, keyManager.getKeyUpdateObservable().addObserver(listener));
            }
        } catch (final Exception e) {
            // Also covers a call before init, when the factory is null.
            Logging.LogToObject("addKeyUpdateListener: Exception: " + e.getMessage());
        }
    }

    public void addLocksChangedListener(final Func<Void, Void, RuntimeException> onLocksChanged) {
        try {

            // The raw cast lets a Map-typed lambda be registered on the scanner's locks-changed
            // observable. The map of locks is ignored, and the callback receives null.
            Action1 listener = (Action1<Map, Exception>) locks -> {
                if (onLocksChanged != null) onLocksChanged.invoke(null);
            };

            // Keep track of the registration per listener so that it can be removed later.
            if (! mLocksChangedListeners.containsKey(onLocksChanged)) {
                Logging.LogToObject("addLocksChangedListener: Listener added. ");
                mLocksChangedListeners.put(onLocksChanged, _bleLockScanner.getLocksChangedObservable().addObserver(listener));
            }
        } catch (final Exception e) {
            Logging.LogToObject("addLocksChangedListener: Exception: " + e.getMessage());
        }
    }

    public void removeKeyUpdateListener(final Func<Void, Void, RuntimeException> onKeyUpdate) {
        try {

            mTapkeyServiceFactory.getKeyManager();

            // An unknown listener is a no-op. For a known one, the registration is closed first
            // and then the entry is removed, so a later add registers it again.
            if (mKeyUpdateListeners.containsKey(onKeyUpdate)) {
                Logging.LogToObject("removeKeyUpdateListener: Listener removed. ");
                mKeyUpdateListeners.get(onKeyUpdate).close();
                mKeyUpdateListeners.remove(onKeyUpdate);
            }

        } catch (final Exception e) {
            Logging.LogToObject("removeKeyUpdateListener: Exception: " + e.getMessage());
        }
    }

    public void removeLocksChangedListener(final Func<Void, Void, RuntimeException> onLocksChanged) {
        try {

            // Closes and forgets the registration in the same order as removeKeyUpdateListener.
            if (mLocksChangedListeners.containsKey(onLocksChanged)) {
                Logging.LogToObject("removeLocksChangedListener: Listener removed. ");
                mLocksChangedListeners.get(onLocksChanged).close();
                mLocksChangedListeners.remove(onLocksChanged);
            }

        } catch (final Exception e) {
            Logging.LogToObject("removeLocksChangedListener: Exception: " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    public void getLockState(String tapkeyLockId, Func<LockState, Void, Exception> onLockState, Func<Exception, Void, Exception> onError, Action<RuntimeException> onFinished) {

        try {

            // A failure to find the lock is caught below, logged, and ends with onFinished.
            String bluetoothAddress = _bleLockScanner.getLock(tapkeyLockId).getBluetoothAddress();
            // Opens a connection and queries the lock's public state. Neither step has a timeout.
            _bleLockCommunicator.executeCommandAsync(
                    bluetoothAddress,
                    tapkeyLockId,
                    tlcpConnection -> {
                        return _commandExecutionFacade.queryPublicStateAsync(tlcpConnection, CancellationTokens.None);
                    },
                    CancellationTokens.None)
                    .continueOnUi(publicStateInfo -> {

                        // A missing result or a missing public state is reported as
                        // onLockState(null), not as an error.
                        if (null != publicStateInfo &&
                                null != publicStateInfo.getPublicState()) {

                            if (null != onLockState) {
                                // Builds LockState from the manufacturer id, firmware type and
                                // integer firmware version.
                                onLockState.invoke(new LockState(publicStateInfo.getPublicState().getManufacturerId(), publicStateInfo.getPublicState().getFwType(), publicStateInfo.getPublicState().getFwVersionInt()));                                
                            }
                        } else {
                            if (null != onLockState) {
                                onLockState.invoke(null);                                
                            }
                        }

                        return null;
                    })
                    .catchOnUi(exception -> {
                        if (null != onError) onError.invoke(exception);
                        return null;
                    })
                    .finallyOnUi(() -> {
                        if (null != onFinished) onFinished.invoke();
                    }).conclude();

        } catch (final Exception e) {
            Logging.LogToObject("getLockState: Exception: " + e.getMessage());
            if (null != onFinished) onFinished.invoke();
        }
    }

    public void downloadFirmware(String manufacturerId, String type, String requiredMinVersion, Func<FirmwarePackage, Void, Exception> onFirmwarePackage, Func<Exception, Void, Exception> onError, Action<RuntimeException> onFinished) {

        try {

            // The firmware manager is fetched on each call. A null factory before init throws into
            // the catch below, which logs and calls onFinished only.
            mTapkeyServiceFactory.getFirmwareManager()
                    .downloadFirmwareContentAsync(manufacturerId, type, requiredMinVersion, CancellationTokens.None)
                    .continueOnUi(firmwarePackage -> {

                        // When onFirmwarePackage is null, nothing is copied and only onFinished
                        // runs.
                        if (null != onFirmwarePackage) {

                            FirmwareInfo info = new FirmwareInfo();

                            // Each info field is copied one by one from the SDK type into the
                            // wrapper's FirmwareInfo.
                            info.setManufacturerId(firmwarePackage.getInfo().getManufacturerId());
                            info.setFwType(firmwarePackage.getInfo().getFwType());
                            info.setVersionCode(firmwarePackage.getInfo().getVersionCode());
                            info.setVersionName(firmwarePackage.getInfo().getVersionName());
                            info.setCompatibleFromVersion(firmwarePackage.getInfo().getCompatibleFromVersion());
                            info.setReleaseLevel(firmwarePackage.getInfo().getReleaseLevel());
                            info.setBuildString(firmwarePackage.getInfo().getBuildString());
                            info.setReleaseDate(firmwarePackage.getInfo().getReleaseDate());
                            info.setReleaseNotes(firmwarePackage.getInfo().getReleaseNotes());

                            FirmwareContent content = new FirmwareContent();

                            content.setFirmwareInfoId(firmwarePackage.getContent().getFirmwareInfoId());
                            content.setChunkSize(firmwarePackage.getContent().getChunkSize());
                            content.setFileDescriptor(firmwarePackage.getContent().getFileDescriptor());
                            // The firmware data value is passed through the setter as returned by
                            // the SDK.
                            content.setFirmwareData(firmwarePackage.getContent().getFirmwareData());

                            onFirmwarePackage.invoke(new FirmwarePackage(info, content));
                        }

                        return null;
                    }).catchOnUi(exception -> {
                if (onError != null) {
                    onError.invoke(exception);
                }
                return null;
            }).finallyOnUi(() -> {
                if (onFinished != null) {
                    onFinished.invoke();
                }
            }).conclude();

        } catch (final Exception e) {
            Logging.LogToObject("downloadFirmware: Exception: " + e.getMessage());
            if (onFinished != null) onFinished.invoke();
        }
    }

    @SuppressLint("MissingPermission")
    public void upgradeFirmware(String tapkeyLockId, FirmwarePackage firmwarePackage, int maxParallelUpgrades, Func<FirmwareUpgradeProgress, Void, RuntimeException> onFirmwareUpgradeProgress, Func<Exception, Void, Exception> onError, Action<RuntimeException> onFinished) {

        try {
            // If getLock returns null, the dereference throws, and the catch below logs and calls
            // onFinished without calling onError.
            String bluetoothAddress = _bleLockScanner.getLock(tapkeyLockId).getBluetoothAddress();

            // Rebuilds the SDK package from the wrapper's package, mirroring the mapping in
            // downloadFirmware in the opposite direction.
            com.zallevo.mobile.model.FirmwarePackage packageSdk =  new com.zallevo.mobile.model.FirmwarePackage();

            com.zallevo.mobile.model.FirmwarePackage.FirmwareInfo infoSdk = new com.zallevo.mobile.model.FirmwarePackage.FirmwareInfo();

            infoSdk.setManufacturerId(firmwarePackage.getInfo().getManufacturerId());
            infoSdk.setFwType(firmwarePackage.getInfo().getFwType());
            infoSdk.setVersionCode(firmwarePackage.getInfo().getVersionCode());
            infoSdk.setVersionName(firmwarePackage.getInfo().getVersionName());
            infoSdk.setCompatibleFromVersion(firmwarePackage.getInfo().getCompatibleFromVersion());
            infoSdk.setReleaseLevel(firmwarePackage.getInfo().getReleaseLevel());
            infoSdk.setBuildString(firmwarePackage.getInfo().getBuildString());
            infoSdk.setReleaseDate(firmwarePackage.getInfo().getReleaseDate());
            infoSdk.setReleaseNotes(firmwarePackage.getInfo().getReleaseNotes());

            // FirmwareContent is a non-static inner class, so it has to be created through its
            // enclosing packageSdk instance.
            com.zallevo.mobile.model.FirmwarePackage.FirmwareContent contentSdk = packageSdk.new FirmwareContent();

            contentSdk.setFirmwareInfoId(firmwarePackage.getContent().getFirmwareInfoId());
            contentSdk.setChunkSize(firmwarePackage.getContent().getChunkSize());
            contentSdk.setFileDescriptor(firmwarePackage.getContent().getFileDescriptor());
            contentSdk.setFirmwareData(firmwarePackage.getContent().getFirmwareData());

            // Info and content are attached only after both are filled in.
            packageSdk.setInfo(infoSdk);
            packageSdk.setContent(contentSdk);

            _bleLockCommunicator.executeCommandAsync(
                    bluetoothAddress,
                    tapkeyLockId,
                    tlcpConnection -> {
                        // Each progress report is forwarded as chunks completed, progress value
                        // and whether activation has started. maxParallelUpgrades is passed
                        // through unchanged.
                        return _commandExecutionFacade.upgradeFirmware(
                                tlcpConnection,
                                packageSdk,
                                maxParallelUpgrades,
                                (progress) -> {
                                    if (null != onFirmwareUpgradeProgress) {
                                        onFirmwareUpgradeProgress.invoke(
                                                new FirmwareUpgradeProgress(progress.getNofChunksCompleted(), progress.getProgress(), progress.hasActivationStarted()));                                        
                                    }
                                },
                                CancellationTokens.None);
                    },
                    CancellationTokens.None

            ).catchOnUi(exception -> {
                if (onError != null) onError.invoke(exception);
                return null;
            }).finallyOnUi(() -> {
                if (onFinished != null) onFinished.invoke();
            }).conclude();

        } catch (final Exception e) {
            Logging.LogToObject("upgradeFirmware: Exception: " + e.getMessage());
            if (onFinished != null) onFinished.invoke();
        }
    }

    /**
     * Returns null before init.
     */
    protected TapkeyServiceFactory getTapkeyServiceFactory() {
        return mTapkeyServiceFactory;
    }

    /**
     * The access token is not exposed.
     *
     * @return Always null.
     */
    public String getAccessToken() {
        return null;
    }



    /**
     * Adapts the caller's refresh and failure functions to the SDK's TokenRefreshHandler. An
     * instance is created once per init.
     */
    private class WitteTokenRefreshHandler implements TokenRefreshHandler {
        private final Func<String, String, Exception> mFuncRefreshAuthentication;
        private final Func<String, Void, Exception> mFuncRefreshAuthenticationFailed;

        WitteTokenRefreshHandler(final Func<String, String, Exception> funcRefreshAuthentication, final Func<String, Void, Exception> funcRefreshAuthenticationFailed) {
            mFuncRefreshAuthentication = funcRefreshAuthentication;
            mFuncRefreshAuthenticationFailed = funcRefreshAuthenticationFailed;
        }

        @Override
        public Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken) {
            // Runs the caller's function inside Async.executeAsync. An exception from that
            // function is logged and treated as if no token was returned.
            return Async.executeAsync(() -> {
                String token = null;

                if (null != mFuncRefreshAuthentication) {
                    try {
                        token = mFuncRefreshAuthentication.invoke(userId);
                    } catch (final Exception exception) {
                        Log.e(TAG, exception.getMessage());
                    }
                }

                // A null, empty or pattern-failing token rejects the promise with a
                // RuntimeException. For example, "a b" is rejected because of the space.
                if ((null != token) &&
                        (!"".equals(token)) &&
                        (BearerTokenPattern.matcher(token).matches())) {
                    // Token refresh success.
                } else {
                    String errorMessage = "refreshAuthenticationAsync, Token refresh failed for tapkey user " + userId;
                    Log.e(TAG, errorMessage);

                    throw new RuntimeException(errorMessage);
                }

                return token;
            });
        }

        @Override
        public void onRefreshFailed(String userId) {
            String errorMessage = "onRefreshFailed, Token refresh failed for tapkey user " + userId;
            Log.e(TAG, errorMessage);

            if (null != mFuncRefreshAuthenticationFailed) {
                try {
                    mFuncRefreshAuthenticationFailed.invoke(userId);
                } catch (final Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    // Maps the SDK command result code to the wrapper's numeric result code.
    private CommandResult CreateCommandResult(com.zallevo.mobile.model.CommandResult commandResultSdk) {

        // A null SDK result maps to null, and triggerLock then passes null to onResult.
        if (null == commandResultSdk) {
            return null;
        }

        // 400 is kept for any SDK code with no case below.
        int resultCode = 400;

        // Several SDK codes share one number. Unauthorized and Unauthorized_NotYetValid both map
        // to 605, and LockVersionTooOld and LockVersionTooYoung both map to 601. For example,
        // LockCommunicationError becomes 606.
        switch ( commandResultSdk.getCommandResultCode() ) {
            case Ok:
                resultCode = 0;
                break;
            case ServerCommunicationError:
                resultCode = 603;
                break;
            case Unauthorized:
                resultCode = 605;
                break;
            case Unauthorized_NotYetValid:
                resultCode = 605;
                break;
            case UnknownTagType:
                resultCode = 607;
                break;

            case LockDateTimeInvalid:
                resultCode = 604;
                break;

            case WrongLockMode:
                resultCode = 600;
                break;

            case LockVersionTooOld:
                resultCode = 601;
                break;
            case LockVersionTooYoung:
                resultCode = 601;
                break;

            case LockNotFullyAssembled:
                resultCode = 602;
                break;

            case LockCommunicationError:
                resultCode = 606;
                break;
            case UserSpecificError:
                resultCode = 608;
                break;
            case TechnicalError:
                resultCode = 609;
                break;
        }

        // An empty array, never null, is returned when the SDK has no user results.
        UserCommandResult[] userCommandResults = new UserCommandResult[0];

        List<com.zallevo.mobile.model.CommandResult.UserCommandResult> userCommandResultsSdk = commandResultSdk.getUserCommandResults();
        if (null != userCommandResultsSdk && (userCommandResultsSdk.size() > 0)) {
            int nofItems = userCommandResultsSdk.size();
            userCommandResults = new UserCommandResult[nofItems];

            for (int itemCounter = 0; itemCounter < nofItems; itemCounter++) {
                // Elements are mapped one by one in SDK order, and a null element stays null.
                userCommandResults[itemCounter] = CreateUserCommandResult(userCommandResultsSdk.get(itemCounter));
            }
        }

        Object responseData = commandResultSdk.getResponseData();

        // The response data object is passed through as the SDK returned it.
        return new CommandResult(resultCode, responseData, userCommandResults);
    }

    // Maps the SDK user command result code to the wrapper's numeric result code.
    private UserCommandResult CreateUserCommandResult(com.zallevo.mobile.model.CommandResult.UserCommandResult userCommandResultSdk) {

        // A null entry maps to null, leaving a null slot in the caller's array.
        if (null == userCommandResultSdk) {
            return null;
        }

        String tagId = userCommandResultSdk.getUserId();
        String userId = userCommandResultSdk.getUserId();
        Object responseData = userCommandResultSdk.getResponseData();
        // 706 is kept for any SDK user code with no case below.
        int userCommandResultCode = 706;

        switch ( userCommandResultSdk.getUserCommandResultCode() ) {
            case Ok:
                userCommandResultCode = 0;
                break;
            case Unauthorized:
                userCommandResultCode = 700;
                break;
            case ServerCommunicationError:
                userCommandResultCode = 701;
                break;
            case BindingError:
                userCommandResultCode = 703;
                break;
            case UnauthorizedAtThisTime:
                userCommandResultCode = 704;
                break;
            case LockNotFullyAssembled:
                userCommandResultCode = 705;
                break;
            case ReauthenticationRequired:
                userCommandResultCode = 707;
                break;
            case LockDateTimeInvalid:
                userCommandResultCode = 708;
                break;
        }

        // The numeric code, response data and both id values are packed into the wrapper type.
        return new UserCommandResult(userCommandResultCode, responseData, tagId, userId);
    }
}
