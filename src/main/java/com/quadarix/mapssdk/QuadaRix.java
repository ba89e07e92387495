/*
 * Runs the SDK lifecycle as a process-wide singleton whose volatile state moves through codes 0 to
 * 6, and caches the solution content that its data providers load. initialize wires the context,
 * maps and providers, then asynchronously fetches gateway info and solution data, settles the
 * language and moves to state 4. synchronizeContent either queues behind that gateway step (states
 * 2 and 3, through a state listener) or calls startSync, which sets state 5, loads the solution
 * first and then six more providers counted by a latch, rebuilds the location cache's groups,
 * wires location sources and ends in state 6 with the sync listeners called on the SDK thread.
 * Changing the API key or language clears the data maps, whose keys are the API key alone or
 * "apiKey_language". onApplicationTerminate marks the object destroyed, which the async loader
 * callbacks check before writing, then releases threads, providers and sources and drops the
 * singleton.
 */
package com.quadarix.mapssdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.quadarix.mapssdk.errors.APIKeyInvalidException;
import com.quadarix.mapssdk.errors.MIError;
import com.quadarix.mapssdk.errors.QuadaRixException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point of the QuadaRix SDK. Holds the API key, the language and the synchronized
 * solution data (venues, buildings, categories, app config and user roles).
 * <p>
 * Call {@link #initialize(Context, String)} once with the application context, then
 * {@link #synchronizeContent(OnSyncDataReadyListener)} to fetch the latest content.
 * Call {@link #onApplicationTerminate()} to release the SDK resources.
 * <p>
 * Internal states: 0 = not initialized, 1 = initializing, 2 = resolving gateway,
 * 3 = resolving gateway with a pending sync, 4 = no data synchronized, 5 = synchronizing, 6 = ready.
 */
public final class QuadaRix
{
    // --------------------------------------------------------------------
    // Constants / static variables
    // --------------------------------------------------------------------

    static final String TAG = "QuadaRix";

    /**
     * Runs once when the class is initialized, so the named native library is loaded before any
     * static or instance member of this class is used.
     */
    static
    {
        NativeLibraryLoader.loadLibrary("micommon");
    }

    private static boolean initializedFlag = false;

    /**
     * Prefixed with TAG; getAPIKey uses it as the assertion message in developer mode when the
     * stored key is empty.
     */
    static final String apiKeyMissingError = TAG + " Error: QuadaRix API Key hasn't been set!";
    static final String languageMissingError = TAG + " Error: QuadaRix SDK language hasn't been set!";

    // volatile type is required when using Double-Checked Locking to guarantee visibility
    static volatile QuadaRix instance = null;

    static int pendingCountX = 0;
    static int pendingCountY = 0;
    /**
     * Monitor used only by setState, so concurrent state changes are serialized; the state
     * listeners, the map controls and the ready listener are all called while it is held.
     */
    private static final Object stateLock = new Object();
    /**
     * Set to System.nanoTime() at the start of each loadAllProviders run.
     */
    static long lastUpdateNanos = 0;

    /**
     * Static, so it outlives the instance: onApplicationTerminate clears language, locale and
     * dataKey but leaves this value. Whenever setApiKeyInternal writes it, the value is
     * lower-cased with Locale.ROOT.
     */
    private static String apiKey;
    private static int cacheTimeoutSeconds;

    // Language requested before it could be resolved against the solution.
    static String requestedLanguage;

    /**
     * Holds the one-shot listener that setLocationSources registers while initialization is still
     * running; it lives in a static field so the lambda can look itself up and remove itself when
     * it fires.
     */
    static OnInternalStateChangedListener stateChangedListener;

    // --------------------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------------------

    // Loaded data, keyed by API key or by API key and language.
    private HashMap<String, SolutionData> solutionsByKey;
    /**
     * This map and the venue, building, category and user-role maps are keyed by getCurrentDataKey
     * ("apiKey_language"); solutionsByKey and graphsByKey use the API key alone. All are created
     * with capacity 1 in initialize and are null before that.
     */
    private HashMap<String, AppConfig> appConfigsByKey;
    private HashMap<String, VenueCollection> venueCollectionsByKey;
    private HashMap<String, BuildingCollection> buildingCollectionsByKey;
    private HashMap<String, CategoryCollection> categoryCollectionsByKey;
    private HashMap<String, List<UserRole>> userRolesByKey;
    /**
     * Keyed by the API key alone, like solutionsByKey, so a graph is looked up the same way
     * whatever the language.
     */
    private HashMap<String, GraphData> graphsByKey;
    /**
     * When non-null, loadAllProviders posts a call with a null error to the SDK thread once every
     * provider has reported, and clears the field after calling it.
     */
    OnSyncDataReadyListener syncReadyListener;

    /**
     * Created lazily by loadSolutionInfo rather than in initialize; prepareData reads its get()
     * result to decide whether the gateway info must be fetched again before the other providers
     * load.
     */
    private MPDataProvider<UrlSource> solutionInfoProvider;
    /**
     * These providers are created in initialize. Each async result is stored in the matching map;
     * when a call succeeds with no data and the map has no entry yet, the provider's synchronous
     * get() fills the gap.
     */
    private MPDataProvider<SolutionData> solutionProvider;
    private MPDataProvider<AppConfig> appConfigProvider;
    private MPDataProvider<VenueCollection> venueProvider;
    private MPDataProvider<BuildingCollection> buildingProvider;
    private MPDataProvider<CategoryCollection> categoryProvider;
    private MPDataProvider<List<UserRole>> userRoleProvider;
    private MPDataProvider<GraphData> graphProvider;

    /**
     * True only after a non-null PositionProvider was set; startPositioning and stopPositioning
     * return immediately while it is false.
     */
    private boolean positioningEnabled;
    /**
     * Kept here, not only on the provider, so updatePositionListeners can attach the same
     * listeners to whichever provider is current.
     */
    List<OnPositionUpdateListener> positionListeners;
    PositionProvider positionProvider;

    /**
     * Weak, so getAppContext and getApplicationContext can return null once the context has been
     * collected; callers that persist settings check for that.
     */
    private WeakReference<Context> applicationContextRef;
    private String googleApiKey;
    /**
     * Lazily built "apiKey_language" string; it is set to null whenever the key or the language
     * changes, so the next getCurrentDataKey rebuilds it from the new values.
     */
    private String dataKey;
    /**
     * Null until the gateway callback in initialize or setLanguage sets it; comparisons against it
     * ignore case.
     */
    private String language;
    /**
     * Derived from language by updateLocale; getLocale rebuilds it on demand when it is null.
     */
    private Locale locale;

    // Holds the state of QuadaRix, it's set during various state changes of it's life cycle.
    volatile int state = 0;

    /**
     * Built from the application context in initialize; its context is read for the device locale
     * during language resolution and refreshDensity runs on configuration changes.
     */
    DensityHelper sdkContext;
    int initialRetries = 5;
    int syncRetries = 5;

    /**
     * The same object is registered in initialize and unregistered in onApplicationTerminate, so
     * it must not be replaced in between.
     */
    private ConfigurationListener configurationListener;

    /**
     * Notified by notifyLocationsUpdated, notifyLocationsDeleted and notifyStatusChanged;
     * initialize clears and nulls the list, so listeners from an earlier session do not carry
     * over.
     */
    List<LocationsUpdatedListener> locationsListeners;
    /**
     * Receives only status changes; the public add method rejects null and removes any earlier
     * copy before adding.
     */
    private List<MPLocationSourceOnStatusChangedListener> locationStatusListeners;
    /**
     * Created once by applyLocationSources and installed as the cache's source observer; it
     * forwards source events to the notify methods of this class.
     */
    MPLocationsObserver locationsObserver;

    // Flags of the kinds of location sources in use.
    int locationSourceFlags;

    // The registered callbacks for observing when the data fetch is complete.
    List<OnSyncDataReadyListener> syncListeners;
    /**
     * Run once, in order, by the callback that startSync hands to
     * OfflineDataManager.checkForUpdates, then emptied.
     */
    List<ReadyListener> readyListeners;
    /**
     * One-shot: setState calls it the first time the state becomes 6 and then clears it.
     * setOnQuadaRixReadyListener creates the instance, so it can be set before initialize.
     */
    private OnQuadaRixReadyListener quadaRixReadyListener = null;

    // The registered callbacks for listening to the state of QuadaRix.
    List<OnInternalStateChangedListener> stateListeners;

    /**
     * Called by notifyApiKeyError after the key has been recorded as invalid; initialize resets it
     * to null.
     */
    OnAPIKeyErrorListener apiKeyErrorListener;

    // Callbacks waiting for the initial gateway resolution to finish.
    List<OnSyncDataReadyListener> syncCallbacks;

    // Errors gathered while synchronizing.
    List<MIError> errors;
    /**
     * Set false at the start of each sync and true once the offline-data update check has called
     * back and the ready listeners have run.
     */
    boolean readyNotified;

    /**
     * Read and written only through the synchronized isDestroyed and markDestroyed; once true, the
     * async loader callbacks return without storing data or calling their listeners.
     */
    private boolean destroyed;

    // Holds a reference to all MapControls that are associated with the QuadaRix object.
    List<MapControl> mapControls;

    /**
     * Lazily set to MPImageProvider.get() by getImageProviderInternal when no provider is held.
     */
    private ImageProvider imageProvider;
    /**
     * True only while a caller-supplied provider is installed; passing null to setImageProvider
     * sets it back to false.
     */
    private boolean imageProviderSet;

    /**
     * The LocationCache singleton taken in initialize; onApplicationTerminate cancels it,
     * terminates its sources and sets this field to null.
     */
    LocationCache locationService;

    /**
     * Empty query passed by getLocationsInRect for every rectangle lookup.
     */
    MPQuery defaultQuery;
    /**
     * Starts as a zero-size extent at 0,0 on floor index 0; each getLocationsInRect call replaces
     * it with the filter it builds.
     */
    MPFilter defaultFilter;

    /**
     * True from just before state 2 in initialize until the gateway callback has set state 4;
     * while it is true, startSync parks prepareData in syncCallbacks instead of loading right
     * away.
     */
    volatile boolean syncing;
    /**
     * Completion callback of the latest synchronizeContent call made while the gateway is still
     * resolving; syncStateListener takes it and passes it to startSync.
     */
    OnSyncDataReadyListener pendingSyncListener;
    /**
     * Registered by synchronizeInternal in states 2 and 3 and notified on every notified state
     * change. Example: the gateway callback sets state 4, so it is called with (4, 3) and runs
     * startSync(4, 1, pending listener); state 2 to 3 is set without notification and does not
     * reach it.
     */
    private OnInternalStateChangedListener syncStateListener = (newState, oldState) ->
    {
        // Taken and cleared before startSync so a later notification, such as the move to state 6,
        // cannot pass the same callback again.
        final OnSyncDataReadyListener listener = pendingSyncListener;
        pendingSyncListener = null;

        // States 4, 5 and 6 start a sync of type 1; lower codes only consume the pending listener.
        if (newState >= 4 /* STATE_NO_DATA_SYNCHRONIZED */)
        {
            startSync(newState, 1, listener);
        }
    };

    private final Lock fairLock = new ReentrantLock(true/* fair */);

    // --------------------------------------------------------------------
    // Instance Methods
    // --------------------------------------------------------------------

    private QuadaRix()
    {
        // Default Constructor ...
    }

    @Override
    protected final void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Returns the QuadaRix singleton, creating it if needed.
     *
     * @return a QuadaRix instance
     */
    static QuadaRix getInstance()
    {
        //
        // Fast path: Double-Checked Locking, the variable must be volatile
        //
        if (instance == null)
        {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (QuadaRix.class)
            {
                if (instance == null)
                {
                    instance = new QuadaRix();
                }
            }
        }

        return instance;
    }

    // Returns the current instance without creating one.
    static QuadaRix getExistingInstance()
    {
        // Can return null before initialize or after onApplicationTerminate, unlike getInstance.
        return instance;
    }

    /**
     * Initialize the QuadaRix singleton instance.
     *
     * @param appContext The Applications Context, which be used to access local storage. A non Application type context will yield a runtime error in developer mode.
     * @param apiKey The QuadaRix API key.
     *
     * @return true if the QuadaRix object initialization completed successfully, and false if not.
     */
    public static boolean initialize( final Context appContext, final String apiKey )
    {
        // getInstance creates the singleton if needed, so isStarted below can read its state; a
        // repeated call finds state above 0 and returns true before any setup runs again.
        final QuadaRix inst = QuadaRix.getInstance();

        final boolean isInitialized = isStarted();
        if( isInitialized )
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "initialize(): Already called!" );
            }

            return true;
        }

        // Only developer mode enforces an Application context, and a context whose
        // getApplicationContext() is an Application passes; outside developer mode any context is
        // accepted.
        if(!(appContext instanceof Application))
        {
            if ( dbglog.isDeveloperMode() && (!(appContext.getApplicationContext() instanceof Application)))
            {
                throw new QuadaRixException( dbglog.GENERAL_TAG + "initialize(): appContext is not an Application context" );
            }
        }

        // The name and code read here are compared with the values stored in the SDK settings
        // preferences by the previous launch.
        final String MISDKVersion = QuadaRix.getSDKVersion();
        final int MISDKVersionCode = QuadaRix.getSDKVersionCode();

        final SharedPreferences setSharedPref = appContext.getSharedPreferences( "com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE );
        final String previousMIVersion = setSharedPref.getString( "MISDKVersion", null );
        final int previousMIVersionCode = setSharedPref.getInt( "MISDKVersionCode", 0 );

        // A wipe needs a stored name and a non-zero stored code, a different name and a higher
        // current code. Example: stored code 300 with another name and a higher current code
        // wipes; a first install (null, 0) or a downgrade does not.
        final boolean isMigrationNeeded =
                (previousMIVersion != null && previousMIVersionCode != 0)
                && (!previousMIVersion.contentEquals(MISDKVersion))
                && (MISDKVersionCode > previousMIVersionCode);

        // Wipe the stored data when upgrading from an older SDK version.
        if(isMigrationNeeded)
        {
            // Clears the stored offline data before the current version is recorded below.
            final OfflineDataCleaner cleaner = new OfflineDataCleaner( appContext, "" );
            cleaner.clean();
        }

        SettingsStore.saveSdkVersion( appContext, getSDKVersion(), getSDKVersionCode() );

        //
        // General variable mapping.
        //

        inst.applicationContextRef = new WeakReference<>( appContext );
        // The context is captured before setApiKeyInternal runs, because onApiKeyChanged reads
        // applicationContextRef to build an OfflineDataCleaner.
        inst.sdkContext = new DensityHelper( appContext );
        inst.configurationListener = new ConfigurationListener();
        // The context was just stored in the weak reference and is still held by the parameter, so
        // get() is non-null here.
        inst.applicationContextRef.get().registerComponentCallbacks( inst.configurationListener );

        // Internal engines boot-strap
        ThreadDispatcher.getInstance();

        // setState persists the code through SettingsStore because the context is already set, and
        // notifies the state listeners.
        inst.setState( 1 /* STATE_INITIALIZING */, true );

        //
        // Global storage collections initialization.
        //

        inst.solutionsByKey = new HashMap<>( 1 );
        // Fresh maps exist before setApiKeyInternal, whose notifyApiKeyChanged clears them;
        // clearDataCaches skips null maps, so the order only decides whether they are emptied.
        inst.appConfigsByKey = new HashMap<>( 1 );
        inst.venueCollectionsByKey = new HashMap<>( 1 );
        inst.buildingCollectionsByKey = new HashMap<>( 1 );
        inst.categoryCollectionsByKey = new HashMap<>( 1 );
        inst.userRolesByKey = new HashMap<>( 1 );
        inst.graphsByKey = new HashMap<>( 1 );

        // Flags are reset on each initialize, since the instance may have been created earlier by
        // setOnQuadaRixReadyListener.
        inst.imageProviderSet = false;
        inst.positioningEnabled = false;
        inst.readyNotified = false;
        inst.destroyed = false;
        inst.defaultQuery = new MPQuery.Builder().build();
        // A zero-area extent at 0,0 on floor 0 serves until getLocationsInRect supplies a real
        // one.
        inst.defaultFilter =
                new MPFilter.Builder()
                        .setMapExtend( new MapExtend( new LatLng( 0.0, 0.0 ), new LatLng( 0.0, 0.0 ) ) )
                        .setFloorIndex( 0 )
                        .build();

        // 15 minutes
        cacheTimeoutSeconds = 900;

        // The listener lists are cleared and nulled; their add methods create new lists lazily.
        if ( inst.syncListeners != null )
        {
            inst.syncListeners.clear();
            inst.syncListeners = null;
        }

        if ( inst.locationsListeners != null )
        {
            inst.locationsListeners.clear();
            inst.locationsListeners = null;
        }

        if ( inst.readyListeners != null )
        {
            inst.readyListeners.clear();
            inst.readyListeners = null;
        }

        if ( inst.positionListeners != null )
        {
            inst.positionListeners.clear();
            inst.positionListeners = null;
        }

        if ( inst.apiKeyErrorListener != null )
        {
            inst.apiKeyErrorListener = null;
        }

        // The provider fields are still null at this point and locationService is unset, so the
        // provider-cache clearing and location reset triggered by a key change are skipped.
        // Because apiKey is static, re-initializing with the same key after onApplicationTerminate
        // takes the no-change path and notifies nobody.
        inst.setApiKeyInternal( apiKey );

        // Runs after the key is set; setApiKeyInternal above compares the new key with
        // OfflineDataManager.getApiKey().
        OfflineDataManager.initOfflineData();

        //
        // Providers initialization.
        //

        inst.solutionProvider = new SolutionDataLoader();
        // The providers are created here, after the key and the gateway loader setup, and reused
        // by every later sync.
        inst.appConfigProvider = new AppConfigProvider();
        inst.venueProvider = new VenueLoader();
        inst.buildingProvider = new BuildingDataLoader();
        inst.categoryProvider = new CategoryDataLoader();
        inst.userRoleProvider = new UserRoleLoader();
        inst.graphProvider = new GraphDataLoader();
        // Obtained before state 2 so that applyLocationSources and setLocationSources find a cache
        // once the gateway step finishes.
        inst.locationService = LocationCache.getInstance();

        // Set before state 2 so any startSync reached before the gateway callback defers
        // prepareData into syncCallbacks.
        inst.syncing = true;
        inst.setState( 2 /* STATE_INITIALIZING_RESOLVING_GATEWAY */, true );

        // Second stage: after solution data is stored it settles the language and then runs
        // onStateLoaded. The error it receives is not consulted, so language resolution runs after
        // a failed load as well.
        final OnResultReadyListener onLocatedGateway = error ->
        {
            // Final stage of initialization: moves to state 4 and releases work parked while the
            // gateway was resolving.
            final OnResultReadyListener onStateLoaded = error1 ->
            {
                // Notifying state 4 can reach syncStateListener, which calls startSync right here;
                // syncing is still true then, so startSync parks prepareData in syncCallbacks, and
                // the loop below runs it once syncing is false.
                inst.setState( 4 /* STATE_NO_DATA_SYNCHRONIZED */, true );
                inst.syncing = false;

                if ( inst.syncCallbacks != null )
                {
                    // The count is read once before the loop, and the list is cleared and nulled
                    // afterwards.
                    final int count = inst.syncCallbacks.size();
                    for ( int i = 0; i < count; ++i )
                    {
                        final OnSyncDataReadyListener listener = inst.syncCallbacks.get( i );
                        if ( listener != null )
                        {
                            // Every entry comes from startSync, which wraps prepareData, so the
                            // null argument only triggers the deferred data load.
                            listener.onSyncReady( null );
                        }
                    }
                    inst.syncCallbacks.clear();
                    inst.syncCallbacks = null;
                }
            };

            // Reset language always on fresh sync (fallback) ... before proceeding further.
            inst.language = null;
            // The locale is dropped with the language so getLocale rebuilds it from whatever
            // language is chosen below.
            inst.locale = null;

            // Resolution order: a requested language the solution offers, else the solution
            // default; with no solution info, the requested language, else the device language,
            // else "en". Example: requested "da" with languages en and da gives "da"; requested
            // "fr" there gives the solution default.
            final boolean isLanguageSet = requestedLanguage != null;
            String policySafeLanguage = null;

            // Solution info comes from the solution data that onSolutionLoaded stored under the
            // API key just before this runs.
            final SolutionInfo solutionInfo = getSolutionInfo();
            if(solutionInfo != null)
            {
                if ( isLanguageSet && solutionInfo.hasLanguage(requestedLanguage))
                {
                    policySafeLanguage = requestedLanguage;
                }

                if( policySafeLanguage == null )
                {
                    policySafeLanguage = solutionInfo.getDefaultLanguage();
                }

                // Cleared only when checked against the solution; otherwise it is kept so
                // loadAllProviders can check it once solution data exists.
                requestedLanguage = null;
            }
            else
            {
                if( isLanguageSet )
                {
                    policySafeLanguage = requestedLanguage;
                }
                else
                {
                    // Reads the device locale through the DensityHelper's context: the first entry
                    // of the locale list on API 24 and newer, the older single-locale field before
                    // that.
                    Resources resources = inst.sdkContext.context.getResources();
                    Locale locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        locale = resources.getConfiguration().getLocales().get(0);
                    }
                    else
                    {
                        @SuppressWarnings("deprecation")
                        Locale tmp = resources.getConfiguration().locale;
                        locale = tmp;
                    }
                    policySafeLanguage = locale.getLanguage();
                    // An empty language code from the device is turned into null so the final
                    // fallback applies.
                    if (TextUtils.isEmpty(policySafeLanguage))
                    {
                        policySafeLanguage = null;
                    }

                    // Stored as a request so that loadAllProviders later verifies the device
                    // language against the solution's languages.
                    requestedLanguage = policySafeLanguage;
                }
            }

            // Reached when no candidate survived, for example with solution info present but no
            // default language.
            if(policySafeLanguage == null)
            {
                // This is the ultimate fallback.
                policySafeLanguage = getFallbackLanguage();
                // Also stored as a request, so loadAllProviders checks it against the solution
                // later.
                requestedLanguage = policySafeLanguage;
            }

            // setLanguageInternal clears the language-keyed caches and keeps the solution entry
            // for the API key.
            inst.setLanguageInternal(policySafeLanguage);

            // Runs synchronously, so the state reaches 4 on the same thread that delivered the
            // solution data.
            onStateLoaded.onResultReady(null);
        };

        // First stage, run on the SDK thread once the gateway info has loaded: fetches solution
        // data and stores it under the API key before the language can be resolved.
        final OnResultReadyListener onSolutionLoaded = error ->
        {
            final long startNanos = System.nanoTime();
            // The result is stored the same way as in loadSolutionData: fresh data replaces the
            // entry, no data keeps an existing entry or falls back to the provider's get().
            new SolutionSyncLoader().getMIDataSync((data, error1) ->
            {
                // After onApplicationTerminate the chain stops here, so the state is not advanced
                // to 4.
                if(inst.isDestroyed())
                {
                    return;
                }

                if(error1 == null)
                {
                    final String dataCacheKey = getCurrentApiKey();

                    if(data != null)
                    {
                        inst.solutionsByKey.put(dataCacheKey, data);
                    }
                    else
                    {
                        final SolutionData ref = inst.solutionsByKey.get(dataCacheKey);

                        if(ref == null)
                        {
                            final SolutionData loaded = inst.solutionProvider.get();
                            if(loaded != null)
                            {
                                inst.solutionsByKey.put(dataCacheKey, loaded);
                            }
                        }
                    }
                }

                // Called on success and on error alike.
                onLocatedGateway.onResultReady(error1);
            }
            );
        };

        // Starts the chain: gateway info, then solution data, then language, then state 4.
        inst.loadSolutionInfo(onSolutionLoaded);

        // Returns true once the asynchronous chain is started; completion is only visible through
        // the state listeners.
        return true;
    }

    // Callbacks invoked once the initial gateway resolution has finished.
    private void addSyncCallback(final OnSyncDataReadyListener l)
    {
        // Null is ignored. Removing before adding keeps one copy of a listener, moved to the end
        // of the list.
        if(l == null)
        {
            return;
        }

        if(syncCallbacks == null)
        {
            this.syncCallbacks = new ArrayList<>( 2 );
        }

        syncCallbacks.remove(l);
        syncCallbacks.add(l);
    }

    /**
     * This method lets you set the QuadaRix API key.
     *
     * @param key The QuadaRix API Key is found in the QuadaRix admin panel.
     *
     * @return True of API Key has been set.
     */
    public static boolean setAPIKey(final String key)
    {
        // Refused before initialization.
        if(!Preconditions.checkInitialized(() -> {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "setAPIKey: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        // Refused during state 5 because a key change clears the data maps that the running
        // loaders write into.
        if(isSynchronizingContent())
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "setAPIKey(): Can't set the API key while synchronizing data" );
            }

            return false;
        }

        // The key is lower-cased here and again in setApiKeyInternal; a null key throws
        // NullPointerException from toLowerCase.
        return instance.setApiKeyInternal(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Applies a new key: checks it against bundled offline data, then, on a real change, resets
     * offline data and locations, stores it and clears every cache.
     */
    private boolean setApiKeyInternal(final String newValue)
    {
        final String newKey = newValue.toLowerCase(Locale.ROOT);
        final String cachedKey = OfflineDataManager.getApiKey();
        // Keys are compared ignoring case; an empty bundled key skips the check, and outside
        // developer mode a mismatch is not reported.
        if(!TextUtils.isEmpty(cachedKey) && !newKey.equalsIgnoreCase(cachedKey))
        {
            if(dbglog.isDeveloperMode())
            {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "setAPIKey(): QuadaRix was initialised with a API Key that does not correspond to the bundled offline data");
            }
        }

        final String oldValue = apiKey;
        // A change is applied when no key was set yet or the key differs from a non-empty old key.
        // Example: old "abc" and new "ABC" lower-case to the same key, so nothing is cleared and
        // true is returned.
        if(oldValue == null || (!TextUtils.isEmpty(oldValue) && !newKey.equalsIgnoreCase(oldValue)))
        {
            // Runs before apiKey is assigned, since it compares the new value with the old key to
            // decide whether to wipe offline data.
            onApiKeyChanged(newKey);
            apiKey = newKey;
            // Nulled so the next getCurrentDataKey rebuilds "apiKey_language" with the new key.
            dataKey = null;
            // Clears the location, provider and data caches after the key is stored, so map
            // controls receiving the old and new values see the new key in place.
            notifyApiKeyChanged(newKey, oldValue);
        }
        else
        {
            return true;
        }

        // Returns true on every path that does not throw.
        return true;
    }

    /**
     * Get the QuadaRix API key associated with the QuadaRix object
     *
     * @return Returns the QuadaRix Api Key, or an empty string if the API Key has not been set.
     */
    public static String getAPIKey()
    {
        if(!Preconditions.isInitialized())
        {
            return "";
        }

        // Returns "" rather than null both before initialization and when no key is set.
        final String key = apiKey;
        if(dbglog.isDeveloperMode())
        {
            dbglog.Assert(!TextUtils.isEmpty(key), apiKeyMissingError);
        }

        return (TextUtils.isEmpty(key)) ? "" : String.valueOf(key);
    }

    /**
     * Never returns null; works before initialize too because apiKey is static.
     */
    static String getApiKeyInternal()
    {
        return getApiKeyOrEmpty();
    }

    /**
     * Used where a key must be passed on even if none is set, such as starting positioning or
     * building the validity preference name.
     */
    private static String getApiKeyOrEmpty()
    {
        final String key = apiKey;
        return (key == null) ? "" : key;
    }

    /**
     * Set the Google Maps API key.
     *
     * @param key The Google Maps API key value
     */
    public static void setGoogleAPIKey(String key)
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        // Stored only; cleared again by onApplicationTerminate.
        instance.googleApiKey = key;
    }

    /**
     * Get the Google Maps API key that has been set with setGoogleAPIKey.
     *
     * @return The Google Maps API key value
     */
    public static String getGoogleAPIKey()
    {
        if(!Preconditions.isInitialized())
        {
            return "";
        }

        return instance.googleApiKey;
    }

    /**
     * Set the language of the content. If QuadaRix hasn't been initialized yet, the language is kept
     * and applied once the solution data is available.
     *
     * @param language ISO 639-1 language code.
     *
     * @return True if language has been set.
     */
    public static boolean setLanguage(String language)
    {
        // Null and empty strings are rejected before anything else.
        if(!Preconditions.checkArgument(!TextUtils.isEmpty(language), "Given value cannot be null or an empty string"))
        {
            return false;
        }

        // Reads the field instead of calling getInstance, so calling this before initialize does
        // not create the singleton.
        final QuadaRix inst = instance;
        final boolean isInitialized = inst != null;
        final String currentLanguage = isInitialized ? inst.language : null;

        // With no instance, only the first request is kept; later calls return false until
        // initialization consumes it.
        if(!isInitialized)
        {
            if(requestedLanguage != null)
            {
                if ( dbglog.isDeveloperMode() )
                {
                    dbglog.LogW( TAG, "setLanguage(): Language '"+ requestedLanguage +"' has been already requested" );
                }

                return false;
            }

            // With no instance, execution continues to the else branch below, which replaces this
            // with the lower-cased form; the method then returns false because canSetLanguage
            // starts false, and the gateway callback in initialize resolves the stored request.
            requestedLanguage = language;
        }

        // Refused during state 5, since a language change clears the maps the loaders are filling.
        final boolean isSynchronizing = isSynchronizingContent();
        if(isSynchronizing)
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "setLanguage(): Can't set the language while synchronizing data" );
            }

            return false;
        }

        final String newValue = language.toLowerCase(Locale.ROOT);
        final int length = newValue.length();
        // Codes shorter than two characters are rejected: "e" fails, "en" passes; there is no
        // upper bound.
        if(length < 2)
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "setLanguage(): language string not valid: " + newValue );
            }

            return false;
        }

        // The same language, in any case, returns true without clearing caches; a null current
        // language never matches.
        if(newValue.equalsIgnoreCase(currentLanguage))
        {
            return true;
        }

        // If the solution data is available, check that the requested language is supported
        final SolutionInfo solutionInfo = (isInitialized && isStarted()) ? getSolutionInfo() : null;
        // Solution info is looked up only when the instance exists and state is above 0; otherwise
        // it stays null.
        boolean canSetLanguage = isInitialized;
        if(solutionInfo != null)
        {
            // With solution data present, an unsupported language is rejected and the request
            // dropped at the next line.
            canSetLanguage = isLanguageAvailable(newValue);
            if(!canSetLanguage)
            {
                if ( dbglog.isDeveloperMode() )
                {
                    dbglog.LogW( TAG, "setLanguage(): given language \"" + newValue + "\" is not available for this solution" );
                }
            }

            // Cleared whether or not the language was accepted, because it has been checked
            // against the solution.
            requestedLanguage = null;
        }
        else
        {
            // No solution data yet: the value is kept for loadAllProviders to verify and, if an
            // instance exists, also applied right away below.
            requestedLanguage = newValue;
        }

        // Applies the language at once; a request stored above is still checked again when the
        // next sync loads the solution.
        if(canSetLanguage)
        {
            inst.setLanguageInternal(newValue);

            return true;
        }

        return false;
    }

    /**
     * Changes the language and clears language-keyed state; equal values, ignoring case, change
     * nothing.
     */
    private void setLanguageInternal(String newValue)
    {
        final String oldValue = language;
        if(newValue.equalsIgnoreCase(oldValue))
        {
            return;
        }

        language = newValue;
        // Nulled so getCurrentDataKey rebuilds the key with the new language.
        dataKey = null;

        // Updated before the notifications so map controls reading getLocale see the new locale.
        updateLocale(newValue);
        // The solution is kept per API key alone, so it outlives the caches a language change clears.
        final SolutionData solution = (solutionsByKey != null) ? solutionsByKey.get(apiKey) : null;
        // notifyLanguageChanged clears every data map and provider cache, which is why the
        // solution entry is read before this call and written back after it.
        notifyLanguageChanged(newValue, oldValue);
        if(solution != null)
        {
            // The null map check above covers an instance created before initialize, where the
            // maps do not exist yet.
            solutionsByKey.put(apiKey, solution);
        }
    }

    /**
     * Get the language that is set.
     *
     * @return An ISO 639-1 language code, e.g. "en"
     */
    public static String getLanguage()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        // Null until a language has been resolved.
        final String current = instance.language;
        return (current == null) ? null : String.valueOf(current);
    }

    /**
     * Retrieve the default language configured for the current Solution.
     *
     * @return The solution default language code, e.g "en"
     */
    public static String getDefaultLanguage()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        // Null until solution data has been stored under the API key.
        final SolutionInfo solutionInfo = getSolutionInfo();
        return (solutionInfo == null) ? null : solutionInfo.getDefaultLanguage();
    }

    /**
     * Get all available languages of the current Solution.
     *
     * @return A List of ISO 639-1 language codes. E.g. "en"
     */
    public static List<String> getAvailableLanguages()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final SolutionInfo solutionInfo = getSolutionInfo();
        // Null until solution data is loaded; otherwise the solution's languages are passed
        // through Utils.toList.
        return (solutionInfo == null)
                ? null
                : Utils.toList(solutionInfo.getAvailableLanguages());
    }

    private void updateLocale(String value)
    {
        try
        {
            // If construction throws, the previous locale stays in place and the error is logged
            // in developer mode.
            locale = new Locale(value);
        }
        catch(Exception e)
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogE( TAG, "iSetLocale ERROR: could not create a locale with the given language code -> " + value );
            }
        }
    }

    /**
     * Get the Locale for the current language that was specified.
     *
     * @return A Locale for the current language code.
     */
    public static Locale getLocale()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix inst = instance;
        // Rebuilt lazily from the language; with no language set, developer mode throws and
        // otherwise null is returned.
        if(inst.locale == null)
        {
            final String current = instance.language;
            if(current != null)
            {
                inst.updateLocale(current);
            }
            else
            {
                if ( dbglog.isDeveloperMode() )
                {
                    throw new QuadaRixException( dbglog.GENERAL_TAG + "getLocale(): the SDK language hasn't been set yet" );
                }
            }
        }

        return inst.locale;
    }

    /**
     * Changes the internal state and, if requested, notifies the state listeners.
     *
     * @param state the new state code.
     * @param notify true if the state listeners should be notified.
     */
    private void setState(final int state, final boolean notify)
    {
        // Holds stateLock for the whole change, including the listener calls.
        synchronized(stateLock)
        {
            final int prev = this.state;
            // A repeated state does nothing: no persisting, no notifications and no ready
            // callback.
            if(prev != state)
            {
                final Context context = getAppContext();
                if(context != null)
                {
                    // Each change is persisted when a context is available.
                    SettingsStore.saveState(context, state);
                }

                // Assigned before listeners run, so a listener reading state sees the new code.
                this.state = state;
                if(notify)
                {
                    notifyStateChanged(state, prev);
                }

                // The ready listener fires on the move to 6 even when notify is false, then is
                // cleared so it runs at most once.
                if(state == 6 /* STATE_READY */)
                {
                    final OnQuadaRixReadyListener listener = quadaRixReadyListener;
                    if(listener != null)
                    {
                        listener.onQuadaRixReady();
                        quadaRixReadyListener = null;
                    }
                }
            }
        }
    }

    /**
     * Check if QuadaRix is initialized or not.
     *
     * @return Returns true if Maps Indoors has been initialized.
     */
    public static boolean isInitialized()
    {
        return Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isInitialized: QuadaRix not initialized" );
            }
        });
    }

    /**
     * @return True if {@link QuadaRix#initialize(Context, String)} has been executed.
     */
    static boolean isStarted()
    {
        // Reads instance.state directly, so instance must be non-null; every caller in this class
        // creates or null-checks the instance first.
        return instance.state > 0;
    }

    /**
     * Check if {@link QuadaRix#synchronizeContent(OnSyncDataReadyListener)} has been run.
     *
     * @return Returns true if a synchronization has been started.
     */
    public static boolean hasSynchronizeContentBeenCalled()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "hasSynchronizeContentBeenCalled: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        // Only codes 5 and above count as synchronized or synchronizing; clearCachedData drops the
        // state to 4, after which this returns false again.
        int current = instance.state;
        switch(current)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return false;
            default:
                // BREAK.
        }

        return true;
    }

    /**
     * @return True if QuadaRix is resolving the gateway.
     */
    static boolean isResolvingGateway()
    {
        if(!Preconditions.isInitialized())
        {
            return false;
        }

        // Codes 2 and 3 both mean the gateway is still resolving; 3 adds that a sync request is
        // waiting behind it.
        int current = instance.state;
        return current == 2 || current == 3;
    }

    /**
     * True only when a synchronizeContent call is queued behind gateway resolution.
     */
    static boolean isGatewaySyncing()
    {
        if(!Preconditions.isInitialized())
        {
            return false;
        }

        return instance.state == 3;
    }

    /**
     * Check if QuadaRix is in the middle of a content synchronization.
     *
     * @return Returns true if a synchronization has been started and has not yet completed
     */
    public static boolean isSynchronizingContent()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isSynchronizingContent: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        // Code 5 lasts from startSync until the location sources report and state 6 is set.
        return instance.state == 5;
    }

    /**
     * Check if QuadaRix is ready, which means the data of the current solution has been synchronized.
     *
     * @return true if QuadaRix is ready.
     */
    public static boolean isReady()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isReady: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        // Code 6 is set only at the end of a sync, by onLocationsReady.
        return instance.state == 6;
    }

    /**
     * Download the latest content of the current Solution: venues, buildings, categories, locations et. al.
     *
     * @param completedFn Called when the synchronization has completed or failed.
     *
     * @return true if operation approved, and false if not.
     */
    public static boolean synchronizeContent(final OnSyncDataReadyListener completedFn)
    {
        if(!Preconditions.isInitialized())
        {
            return false;
        }

        if(dbglog.isDeveloperMode())
        {
            dbglog.LogW(TAG, "synchronizeContent()");
        }

        // Developer mode logs the call; the state checks happen in synchronizeInternal.
        return instance.synchronizeInternal(completedFn);
    }

    /**
     * Decides by the current state whether to reject, queue or start a sync; returns false only
     * for rejections.
     */
    final boolean synchronizeInternal(final OnSyncDataReadyListener completedFn)
    {
        MIError e = null;

        // Read once so both switches act on the same value even if another thread changes the
        // state meanwhile.
        final int currentState = state;
        String err = null;
        // Codes 5 and 0 produce an error for the callback; codes 1 to 3 produce only a log message
        // and continue; 4 and 6 fall through.
        switch(currentState)
        {
            case 5: // STATE_DATA_SYNCHRONIZING
                err = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)";
                e = new MIError( 20, QuadaRix.TAG + ".synchronizeContent() called while the previous call to synchronizeContent() didn't finish");
                break;
            case 1:
            case 2:
            case 3:
                err = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done...";
                break;
            case 0: // STATE_NOT_INITIALIZED
                err = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)";
                e = new MIError( 20, QuadaRix.TAG + ".synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
                break;
            default:
                // BREAK.
        }

        // Both must be set, so the codes 1 to 3 message alone does not reject the call.
        if(err != null && e != null)
        {
            if(dbglog.isDeveloperMode())
            {
                dbglog.LogW(QuadaRix.TAG, err);
            }

            if(completedFn != null)
            {
                completedFn.onSyncReady(e);
            }

            return false;
        }

        // Codes 2 and 3 queue behind gateway resolution; code 1 falls through to startSync with 4
        // and 6.
        switch(currentState)
        {
            case 2:
            case 3:
            {
                // Set without notification, so syncStateListener is not triggered by the move to
                // 3.
                setState(3 /* STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC */, false);

                // Wait for the gateway resolution to complete. A listener already waiting is
                // kept among the sync listeners, so it hears of the same sync.
                addSyncListener(pendingSyncListener);
                // Example: two calls while resolving; callback A becomes pending, the second call
                // moves A into syncListeners and makes B pending. On state 4, startSync adds B as
                // well, so notifySyncComplete calls both when the sync ends.
                pendingSyncListener = completedFn;

                // Removing first keeps a single registration however many calls arrive.
                removeStateListener(syncStateListener);
                addStateListener(syncStateListener);

                return true;
            }
            default:
                // BREAK.
        }

        // Codes 1, 4 and 6 reach this line; type 0 is never skipped, so calling this in state 6
        // resyncs.
        startSync(currentState, 0, completedFn);

        return true;
    }

    /**
     * Starts a sync: sets state 5, registers the callback, kicks off the offline update check and
     * the data load. Type 1 means started by syncStateListener and type 0 means a direct call.
     */
    private boolean startSync(int oldState, final int syncType, final OnSyncDataReadyListener completionFn)
    {
        // After a sync started by syncStateListener ends, setState(6, true) notifies that listener
        // again with (6, 5); it has no pending callback and calls startSync(6, 1, null), which
        // this check stops, so a ready SDK does not resync by itself.
        if(oldState == 6 /* STATE_READY */ && syncType == 1)
        {
            return false;
        }

        // Not notified; listeners only hear the state codes set with notify true.
        setState(5 /* STATE_DATA_SYNCHRONIZING */, false);

        final Context appContext = getAppContext();

        // This flag will be updated upon successful completion later.
        if(appContext != null)
        {
            // Written as false here and set true by loadAllProviders once all providers have
            // reported.
            SettingsStore.saveLastSyncUpdateOk(appContext, false);
        }

        // The callback joins syncListeners and is called by notifySyncComplete with the merged
        // error.
        addSyncListener(completionFn);

        // Reset so readyNotified reflects only the offline check of this sync.
        readyNotified = false;

        // Runs the ready listeners registered for this sync once the offline-data update check
        // calls back, then empties their list.
        final ReadyListener onOfflineDataChecked = () ->
        {
            readyNotified = true;

            final List<ReadyListener> listeners = readyListeners;
            if(listeners != null)
            {
                int i = 0;
                for(final int n = listeners.size(); i < n; ++i)
                {
                    final ReadyListener listener = readyListeners.get(i);
                    if(listener != null)
                    {
                        listener.onResult();
                    }
                }

                readyListeners.clear();
            }
        };

        // Starts the offline update check independently of the data load below.
        OfflineDataManager.checkForUpdates(onOfflineDataChecked);

        // After onApplicationTerminate no data load is started and false is returned, though state
        // 5 was already set.
        if(isDestroyed())
        {
            return false;
        }

        // While gateway resolution is still running, prepareData is parked; onStateLoaded in
        // initialize runs it after state 4.
        if(!syncing)
        {
            prepareData();
        }
        else
        {
            addSyncCallback(o -> prepareData());
        }

        return true;
    }

    /**
     * Notifies observers when locations have been updated.
     * @param collection Updated collection of MPLocations.
     */
    synchronized void notifyLocationsUpdated(List<MPLocation> collection, int sourceId)
    {
        // Synchronized on the instance, the same monitor used by addSyncListener and isDestroyed;
        // null entries are skipped.
        final List<LocationsUpdatedListener> listeners = locationsListeners;
        if(listeners == null)
        {
            return;
        }

        for(final LocationsUpdatedListener listener : listeners)
        {
            if(listener != null)
            {
                listener.onLocationsUpdated(collection, sourceId);
            }
        }
    }

    /**
     * Notifies observers about locations being deleted.
     * @param collection Collection of deleted MPLocations.
     */
    synchronized void notifyLocationsDeleted(List<MPLocation> collection, int sourceId)
    {
        final List<LocationsUpdatedListener> listeners = locationsListeners;
        if (listeners == null)
        {
            return;
        }

        for(final LocationsUpdatedListener listener : listeners)
        {
            if(listener != null)
            {
                listener.onLocationsDeleted(collection, sourceId);
            }
        }
    }

    /**
     * Notifies observers about changes in source status
     * @param status New status of source.
     */
    synchronized void notifyStatusChanged(MPLocationSourceStatus status, int sourceId)
    {
        // Both listener groups hear the change, general locations listeners first.
        final List<LocationsUpdatedListener> listeners = locationsListeners;
        if (listeners != null)
        {
            for(final LocationsUpdatedListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onStatusChanged(status, sourceId);
                }
            }
        }

        // No null check is needed because addLocationSourceOnStatusChangedListener, the only
        // method that adds here, rejects null.
        final List<MPLocationSourceOnStatusChangedListener> statusListeners = locationStatusListeners;
        if(statusListeners != null)
        {
            for(final MPLocationSourceOnStatusChangedListener listener : statusListeners)
            {
                listener.onStatusChanged(status, sourceId);
            }
        }
    }

    /**
     * Null is ignored; removing first keeps one copy and moves it to the end.
     */
    final synchronized void addSyncListener( final OnSyncDataReadyListener l )
    {
        if(l == null)
        {
            return;
        }
        if ( syncListeners == null )
        {
            syncListeners = new ArrayList<>( 2 );
        }

        // The list is created lazily, so it stays null until the first sync or queued request
        // registers a callback.
        syncListeners.remove( l );
        syncListeners.add( l );
    }

    private synchronized void notifySyncComplete(final MIError e)
    {
        // With no list ever created there is no one to notify, and nothing is posted.
        if(syncListeners == null)
        {
            return;
        }

        // The callbacks run later on the SDK thread. The list is taken and cleared before they are
        // called, so a listener that a callback adds for a new sync waits for that sync.
        ThreadDispatcher.runOnSdkThread(() ->
        {
            final List<OnSyncDataReadyListener> listeners;
            // Synchronized on the same instance as addSyncListener, so the copy and clear cannot
            // interleave with an add.
            synchronized (this)
            {
                // Every listener receives the same error object, in registration order.
                listeners = new ArrayList<>(syncListeners);
                syncListeners.clear();
            }
            int n = listeners.size();

            for(int i = 0; i < n; ++i)
            {
                final OnSyncDataReadyListener listener = listeners.get(i);
                if(listener != null)
                {
                    listener.onSyncReady(e);
                }
            }
        });
    }

    /**
     * Not synchronized, unlike addSyncListener; null is ignored and duplicates are moved to the
     * end.
     */
    final void addReadyListener( ReadyListener l )
    {
        if(l == null)
        {
            return;
        }
        if ( readyListeners == null )
        {
            readyListeners = new ArrayList<>( 1 );
        }

        // Listeners added after the current sync's offline check has run wait for the next sync.
        readyListeners.remove( l );
        readyListeners.add( l );
    }

    private void loadSolutionInfo(final OnResultReadyListener listener)
    {
        // Created on first use by initialize and reused by prepareData.
        if(solutionInfoProvider == null)
        {
            solutionInfoProvider = new GatewayDataLoader();
        }

        // The data argument is not used here; prepareData reads the provider's get() instead.
        solutionInfoProvider.getMIDataAsync((data, error) ->
        {
            // The listener always runs on the SDK thread, whichever thread the provider answered
            // on.
            ThreadDispatcher.runOnSdkThread(() ->
            {
                if(listener != null)
                {
                    listener.onResultReady(error);
                }
            });
        });
    }

    private void prepareData()
    {
        // Gateway info with metadata skips straight to the providers; otherwise it is fetched
        // again first.
        final UrlSource urlSource = solutionInfoProvider.get();
        if(urlSource != null && urlSource.meta != null)
        {
            loadAllProviders();

            return;
        }

        // The providers load whether or not the gateway fetch failed; the error is not passed on.
        loadSolutionInfo((e) -> loadAllProviders());
    }

    private void loadAllProviders()
    {
        // After termination no data is loaded.
        if(isDestroyed())
        {
            return;
        }

        // A new list per run; recordLoadResult and the solution callback add to it.
        errors = new ArrayList<>(2);
        QuadaRix.lastUpdateNanos = System.nanoTime();

        // Solution data loads first because the language check below needs SolutionInfo; the six
        // other providers start only inside this callback.
        loadSolutionData(solutionError ->
        {
            if (solutionError != null)
            {
                this.errors.add(solutionError);
            }

            // A pending request from setLanguage or the device locale is now checked against the
            // loaded solution. Example: "fr" requested while the solution offers en and da with
            // default en gives "en".
            if(requestedLanguage != null)
            {
                final SolutionInfo solutionInfo = getSolutionInfo();
                boolean languageAvailable = false;

                if (solutionInfo != null)
                {
                    languageAvailable = isLanguageAvailable(requestedLanguage);
                }

                // setLanguageInternal clears the language-keyed maps, which is safe because the
                // six providers below have not started yet.
                if (languageAvailable)
                {
                    setLanguageInternal(requestedLanguage);
                }
                else if(solutionInfo != null)
                {
                    setLanguageInternal(solutionInfo.getDefaultLanguage());
                }
                else
                {
                    // No solution info at all: the fixed "en" fallback is used.
                    setLanguageInternal(getFallbackLanguage());
                }

                // Cleared in every branch so the request is not checked again on the next sync.
                requestedLanguage = null;
            }

            // Counts down once per provider below.
            final CountDownLatch latch = new CountDownLatch(6);

            //  LOAD >> Solution Configuration.
            {
                // Each provider's callback ends in recordLoadResult, which counts the latch down
                // once whether or not an error occurred.
                final OnResultReadyListener listener = error -> recordLoadResult(latch, error);


                // Stores fresh data under "apiKey_language"; a successful call without data keeps
                // an existing entry or falls back to the provider's get(). On error nothing is
                // stored but the error is still recorded.
                appConfigProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        // getCurrentDataKey throws in developer mode if the key or language is
                        // missing, and builds the key lazily otherwise.
                        final String dataCacheKey = instance.getCurrentDataKey();

                        if(data != null)
                        {
                            appConfigsByKey.put(dataCacheKey, data);
                        }
                        else
                        {
                            final AppConfig cached = appConfigsByKey.get(dataCacheKey);

                            if(cached == null)
                            {
                                final AppConfig loaded = appConfigProvider.get();
                                if(loaded != null)
                                {
                                    appConfigsByKey.put(dataCacheKey, loaded);
                                }
                            }
                        }
                    }

                    listener.onResultReady(error);
                }
                );
            }

            {
                final OnResultReadyListener listener = error -> recordLoadResult(latch, error);


                venueProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        final String dataCacheKey = instance.getCurrentDataKey();

                        if(data != null)
                        {
                            venueCollectionsByKey.put(dataCacheKey, data);
                        }
                        else
                        {
                            final VenueCollection cached = venueCollectionsByKey.get(dataCacheKey);

                            if(cached == null)
                            {
                                final VenueCollection loaded = venueProvider.get();
                                if(loaded != null)
                                {
                                    venueCollectionsByKey.put(dataCacheKey, loaded);
                                }
                            }
                        }
                    }

                    listener.onResultReady(error);
                }
                );
            }

            {
                final OnResultReadyListener listener = error -> recordLoadResult(latch, error);


                buildingProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        final String dataCacheKey = instance.getCurrentDataKey();

                        // Buildings count as fresh only when the collection and its building list
                        // are non-null; otherwise a cached entry or the provider's get() is used.
                        if(data != null && data.buildings != null)
                        {
                            buildingCollectionsByKey.put(dataCacheKey, data);
                        }
                        else if(buildingCollectionsByKey.get(dataCacheKey) == null)
                        {
                            final BuildingCollection loaded = buildingProvider.get();
                            if(loaded != null)
                            {
                                buildingCollectionsByKey.put(dataCacheKey, loaded);
                            }
                        }
                    }

                    listener.onResultReady(error);
                }
                );
            }

            {
                final OnResultReadyListener listener = error -> recordLoadResult(latch, error);


                categoryProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        final String dataCacheKey = instance.getCurrentDataKey();

                        if(data != null)
                        {
                            categoryCollectionsByKey.put(dataCacheKey, data);
                        }
                        else
                        {
                            final CategoryCollection cached = categoryCollectionsByKey.get(dataCacheKey);

                            if(cached == null)
                            {
                                final CategoryCollection loaded = categoryProvider.get();
                                if(loaded != null)
                                {
                                    categoryCollectionsByKey.put(dataCacheKey, loaded);
                                }
                            }
                        }
                    }

                    listener.onResultReady(error);
                });
            }

            {
                final OnResultReadyListener listener = error -> recordLoadResult(latch, error);


                userRoleProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        final String dataCacheKey = instance.getCurrentDataKey();

                        if(data != null)
                        {
                            userRolesByKey.put(dataCacheKey, data);
                        }
                        else
                        {
                            final List<UserRole> cached = userRolesByKey.get(dataCacheKey);

                            if(cached == null)
                            {
                                final List<UserRole> loaded = userRoleProvider.get();
                                if(loaded != null)
                                {
                                    userRolesByKey.put(dataCacheKey, loaded);
                                }
                            }
                        }
                    }

                    listener.onResultReady(error);
                });
            }

            {
                final OnResultReadyListener graphListener = error -> recordLoadResult(latch, error);


                graphProvider.getMIDataAsync((data, error) ->
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(error == null)
                    {
                        // Graphs are keyed by the API key alone, so changing language does not
                        // change which graph is looked up.
                        final String dataCacheKey = getCurrentApiKey();
                        GraphData cached = null;

                        // A graph counts as fresh only when its floor graph data is present.
                        if ( data != null && data.floorGraphs != null )
                        {
                            graphsByKey.put(dataCacheKey, data);
                        }
                        else
                        {
                            cached = graphsByKey.get(dataCacheKey);
                            if ( cached == null )
                            {
                                cached = graphProvider.get();
                                if ( cached != null )
                                {
                                    graphsByKey.put(dataCacheKey, cached);
                                }
                            }
                        }

                        // No fresh data means the graph came from the map or the provider's get().
                        final boolean isOfflineDataInUse = data == null;
                        // Falls back to the cached or provider graph for the routing check below.
                        data = (data != null) ? data : cached;

                        // If the routing provider already has a graph and no new data was fetched,
                        // don't overwrite the current data.
                        if ( !(isOfflineDataInUse && MPRoutingProvider.hasGraph()) )
                        {
                            // A missing graph triggers a developer-mode assertion instead of
                            // replacing the routing graph.
                            if ( data != null )
                            {
                                MPRoutingProvider.setGraph( data );
                            }
                            else if ( dbglog.isDeveloperMode() )
                            {
                                dbglog.Assert( false, "loadGraphData() --> No graph to be set" );
                            }
                        }
                    }

                    graphListener.onResultReady(error);
                });
            }

            // Wait for all providers to finish.
            ThreadDispatcher.awaitLatch(latch);

            // Captured now so onLocationsReady reports this run's errors even if a later run
            // replaces the field.
            final List<MIError> localErrors = this.errors;
            // Called before state 6 is reached, posted to the SDK thread and then cleared.
            if(syncReadyListener != null)
            {
                ThreadDispatcher.runOnSdkThread(() ->
                {
                    syncReadyListener.onSyncReady(null);
                    syncReadyListener = null;
                });
            }

            final Context ctx = getAppContext();
            if(ctx != null)
            {
                // Saved once every provider has reported, alongside the sync time in milliseconds.
                SettingsStore.saveLastSyncUpdateOk(ctx, true);
                SettingsStore.saveLastSyncUpdateTime(ctx, System.currentTimeMillis());
            }

            // All three collections and the cache are needed; if any is missing the group index is
            // not rebuilt.
            final VenueCollection venueCollection = findVenueCollection();
            final BuildingCollection buildingCollection = findBuildingCollection();
            final CategoryCollection categoryCollection = isDestroyed() ? null : categoryCollectionsByKey.get(getCurrentDataKey());

            if(venueCollection != null && buildingCollection != null && categoryCollection != null && this.locationService != null)
            {
                final List<Venue> venues = venueCollection.venues;
                final List<Building> buildings = buildingCollection.buildings;
                final List<Category> categories = categoryCollection.categories;

                // Rebuilt on the location thread; the cancelled flag is checked between phases so
                // onApplicationTerminate can stop the work.
                ThreadDispatcher.runOnLocationThread(() ->
                {
                    final LocationCache cache = this.locationService;
                    Preconditions.checkLocationThread();

                    if(cache.cancelled.get())
                    {
                        return;
                    }

                    // IDs run in sequence: venues, then buildings, then categories. Example: 2
                    // venues, 3 buildings and 4 categories give venues 0 and 1, buildings 2 to 4
                    // and categories 5 to 8, with capacity 9.
                    final int countVenue = venues.size();
                    final int countBuilding = buildings.size();
                    final int numCategories = categories.size();

                    // The secondary index holds only venues and buildings, since categories are
                    // added to the string index alone.
                    final int venuesAndBuildings = countVenue + countBuilding;
                    final int total = numCategories + venuesAndBuildings;

                    // Existing arrays are cleared and reused after the first run.
                    if(cache.stringIndex == null)
                    {
                        cache.stringIndex = new SparseArray<>(total);
                        cache.secondaryIndex = new SparseArray<>(venuesAndBuildings);
                    }
                    else
                    {
                        cache.stringIndex.clear();
                        cache.secondaryIndex.clear();
                    }

                    if(cache.groups == null)
                    {
                        cache.groups = new ArrayList<>(total);
                    }
                    else
                    {
                        cache.groups.clear();
                    }

                    EnumSet<MILocationStatus> statuses;

                    // The language of the Solution.
                    final String language = instance.language;

                    // The running index is shared by all three loops, so each group's internalId
                    // is unique across kinds.
                    int locationIndex = 0;
                    for(Venue venue : venues)
                    {
                        final String name = venue.getName();
                        final String address = name;

                        cache.stringIndex.put(locationIndex, name);
                        cache.secondaryIndex.put(locationIndex, address);

                        venue.internalId = locationIndex;
                        locationIndex++;

                        // Aliases are read from the venue info and copied in reverse order.
                        final String[] venueAliases = venue.getVenueInfo().getAliases();
                        ArrayList<String> aliases;

                        if(venueAliases != null)
                        {
                            aliases = new ArrayList<>(venueAliases.length);

                            for(int i = venueAliases.length - 1; i >= 0; --i)
                            {
                                aliases.add(venueAliases[i]);
                            }
                        }
                        else
                        {
                            aliases = new ArrayList<>(0);
                        }

                        // A single name property is tagged with the language of this sync.
                        final ArrayList<MITextProperty> props = new ArrayList<>(1);
                        props.add(new MITextProperty(language, "name", name));

                        statuses = EnumSet.of(MILocationStatus.ACTIVE);

                        final MIGroup locationGroup = new MIGroup(venue.internalId, aliases, props, statuses);

                        cache.groups.add(locationGroup);
                    }

                    if(cache.cancelled.get())
                    {
                        return;
                    }

                    for(final Building building : buildings)
                    {
                        final String[] buildingNames = building.getAliases();
                        final ArrayList<String> aliases;

                        if(buildingNames != null)
                        {
                            aliases = new ArrayList<>(buildingNames.length);

                            for(int i1 = buildingNames.length - 1; i1 >= 0; --i1)
                            {
                                aliases.add(buildingNames[i1]);
                            }
                        }
                        else
                        {
                            aliases = new ArrayList<>(0);
                        }

                        // Buildings are indexed by administrative id, which also serves as their
                        // name property.
                        final String name = building.getAdministrativeId();
                        final String address = name;

                        cache.stringIndex.put(locationIndex, name);
                        cache.secondaryIndex.put(locationIndex, address);

                        // The index is increased after the group is built, unlike the venue loop,
                        // which increases it before; both give consecutive ids.
                        building.internalId = locationIndex;

                        final ArrayList<MITextProperty> props = new ArrayList<>();
                        props.add(new MITextProperty(language, "name", name));

                        statuses = EnumSet.of(MILocationStatus.ACTIVE);

                        final MIGroup locationGroup = new MIGroup(building.internalId, aliases, props, statuses);

                        cache.groups.add(locationGroup);

                        ++locationIndex;
                    }

                    if(cache.cancelled.get())
                    {
                        return;
                    }

                    for(int i = 0, n = numCategories; i < n; ++i)
                    {
                        final Category category = categories.get(i);

                        // Categories are indexed by key and named by value, with no aliases.
                        final String key = category.getKey();
                        cache.stringIndex.put(locationIndex, key);

                        category.internalId = locationIndex;

                        {
                            final ArrayList<MITextProperty> props = new ArrayList<>();
                            props.add(new MITextProperty(language, "name", category.getValue()));
                            final EnumSet<MILocationStatus> categoryStatuses = EnumSet.of(MILocationStatus.ACTIVE);
                            final MIGroup categoryGroup = new MIGroup(category.internalId, new ArrayList<>(0), props, categoryStatuses);
                            cache.groups.add(categoryGroup);
                        }

                        ++locationIndex;
                    }

                    if(cache.cancelled.get())
                    {
                        return;
                    }

                    // The groups are handed over only if the work was not cancelled.
                    cache.locationService.setGroups(cache.groups);
                }
                );
            }

            // Merges this run's loader errors with the location-source error. Example: two loader
            // errors plus a source error give MIError(1000, list of three); only a source error is
            // passed on unchanged; no errors give null.
            final OnResultReadyListener onLocationsReady = error ->
            {
                final MIError err;

                if(localErrors.isEmpty() && error == null)
                {
                    err = null;
                }
                else if(!localErrors.isEmpty())
                {
                    // Loader errors are always wrapped in a list error, with the source error
                    // appended when present.
                    if(error == null)
                    {
                        err = new MIError(1000, localErrors);
                    }
                    else
                    {
                        final List<MIError> allErrors = new ArrayList<>(localErrors);
                        allErrors.add(error);

                        err = new MIError(1000, allErrors);
                    }
                }
                else
                {
                    err = error;
                }

                // Order: state 6 with notification and the ready listener, then map controls
                // retry, then sync listeners get the error.
                setState(6 /* STATE_READY */, true);
                notifyMapControlsReady();
                notifySyncComplete( err);
            };

            // Location sources are set up only while the context is alive and the SDK is not
            // destroyed.
            if( getAppContext() != null && !isDestroyed() )
            {
                final LocationCache cache = this.locationService;
                if ( cache != null )
                {
                    // With no sources set yet, passing null installs the QuadaRix source alone
                    // before the sync is reported.
                    if ( !cache.hasSources() )
                    {
                        // The completion is moved to the SDK thread before onLocationsReady runs.
                        applyLocationSources(null, error -> ThreadDispatcher.runOnSdkThread(() -> onLocationsReady.onResultReady( error)));

                        return;
                    }

                    // Sources already exist, so the sync only waits for the cache to report ready
                    // before finishing.
                    ThreadDispatcher.runOnLocationThread(() ->
                    {
                        this.locationService.notifyWhenReady(true, error ->
                        {
                            // After termination the result is dropped and the state stays at 5.
                            if(isDestroyed())
                            {
                                return;
                            }

                            ThreadDispatcher.runOnSdkThread(() -> onLocationsReady.onResultReady(error));
                        }
                        );
                    });

                    return;
                }

                // No cache: the sync completes with an error and no source setup.
                ThreadDispatcher.runOnSdkThread(() -> onLocationsReady.onResultReady( new MIError(1040)));
            }
        });

        isDestroyed();
    }

    private void recordLoadResult(CountDownLatch latch, MIError error)
    {
        // The error list is the one created at the start of this loadAllProviders run.
        if ( error != null )
        {
            errors.add( error );
        }
        // Counted down even on error, so the wait ends once every provider has answered.
        latch.countDown();
    }

    /**
     * Loads solution data into the map keyed by the API key, then calls the listener with the
     * provider error.
     */
    private void loadSolutionData(final OnResultReadyListener listener)
    {
        final long sdkSpeedTest = System.nanoTime();

        solutionProvider.getMIDataAsync((data, error) ->
        {
            if(isDestroyed())
            {
                return;
            }

            if(error == null)
            {
                // Keyed by the API key alone, so the entry outlives language changes.
                final String dataCacheKey = getCurrentApiKey();

                if(data != null)
                {
                    solutionsByKey.put(dataCacheKey, data);
                }
                else
                {
                    final SolutionData ref = solutionsByKey.get(dataCacheKey);

                    if(ref == null)
                    {
                        final SolutionData loaded = solutionProvider.get();
                        if(loaded != null)
                        {
                            solutionsByKey.put(dataCacheKey, loaded);
                        }
                    }
                }
            }

            // Not reached after termination, because the callback returns above.
            listener.onResultReady(error);
        }
        );
    }

    /**
     * Use this method to set a listener for onQuadaRixReady.
     * The onQuadaRixReady listener will be called when Maps Indoors is ready and has successfully
     * synchronized all remote resources.
     * @param listener Implement this interface to listen for Maps Indoors to be synchronized.
     */
    public static void setOnQuadaRixReadyListener(OnQuadaRixReadyListener listener)
    {
        // Creates the instance if needed, so it can be called before initialize; a later call
        // replaces an unfired listener.
        QuadaRix inst = QuadaRix.getInstance();
        inst.quadaRixReadyListener = listener;
    }

    /**
     * Computes the Locations within the given MapExtend on the given floor. Only utilized internally.
     *
     * @return A List of Locations within the MapExtend.
     */
    final List<MPLocation> getLocationsInRect(final MapExtend extend, final int floorIndex)
    {
        // Developer mode throws when no cache exists; otherwise an empty list is returned.
        if(locationService == null)
        {
            if ( dbglog.isDeveloperMode() )
            {
                throw new QuadaRixException( dbglog.GENERAL_TAG + QuadaRix.TAG + ".getLocationsOverlappingRect() - locationService hasn't been setup yet");
            }

            // NOT INITIALIZED.
            return new ArrayList<>( 0 );
        }

        // Ignores the searchable status and replaces defaultFilter with the filter built for this
        // extent and floor.
        final MPFilter filter = defaultFilter = new MPFilter.Builder()
                .setMapExtend(extend)
                .setFloorIndex(floorIndex)
                .setIgnoreLocationSearchableStatus( true )
                .build();

        return locationService.filterLocations(defaultQuery, filter);
    }

    /**
     * Returns the Solution instance for the current Solution.
     * This is setup after the Solution has been fetched after {@link #synchronizeContent(OnSyncDataReadyListener)}.
     *
     * @return The Solution instance.
     */
    public static Solution getSolution()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix manager = instance;
        if(manager.isDestroyed())
        {
            return null;
        }

        // Looked up by the API key alone.
        final String key = getCurrentApiKey();
        final SolutionData data = manager.solutionsByKey.get(key);

        if(data == null)
        {
            return null;
        }
        else
        {
            // We create a new object so our original objects can continue to be immutable.
            final Solution solution = new Solution();

            // A new Solution is built per call; the language list and types are assigned by
            // reference from the stored data.
            solution.id = data.solutionId;
            solution.name = data.solutionName;
            solution.defaultLanguage = data.defaultLanguage;
            solution.mapClientUrl = data.mapClientUrl;
            solution.availableLanguages = data.availableLanguages;
            solution.types = data.poiTypes;

            return solution;
        }
    }

    /**
     * Returns the AppConfig instance for the current Solution.
     *
     * @return The AppConfig object, or null, if no app solution data has been loaded
     */
    public static AppConfig getAppConfig()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix inst = instance;
        if(inst.isDestroyed())
        {
            return null;
        }

        // Keyed by "apiKey_language", so after a language change this is null until the next sync
        // fills the map.
        return inst.appConfigsByKey.get(inst.getCurrentDataKey());
    }

    /**
     * Returns a BuildingCollection which contains all of the Buildings contained in the Solution data set.
     *
     * @return The BuildingCollection object, or null, if no Solution data has been loaded
     */
    public static BuildingCollection getBuildings()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        return instance.getBuildingCollection();
    }

    /**
     * Returns a VenueCollection which contains all of the venues contained in the Solution data set.
     *
     * @return The VenueCollection object, or null, if no Solution data has been loaded
     */
    public static VenueCollection getVenues()
    {
        if ( !Preconditions.isInitialized() )
        {
            return null;
        }

        return instance.getVenueCollection();
    }

    /**
     * Returns a CategoryCollection which contains all of the categories contained in the Solution data set.
     *
     * @return The CategoryCollection object, or null, if no Solution data has been loaded
     */
    public static CategoryCollection getCategories()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix inst = instance;
        if(inst.isDestroyed())
        {
            return null;
        }

        // Same key rule as getAppConfig: null after a language change until the next sync.
        final String dataCacheKey = inst.getCurrentDataKey();
        return inst.categoryCollectionsByKey.get(dataCacheKey);
    }

    /**
     * Returns a List of UserRoles that contains all of the user roles contained in the Solution data set.
     *
     * @return The List of UserRole objects, or null, if no Solution data has been loaded
     */
    public static List<UserRole> getUserRoles()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix inst = instance;
        if(inst.isDestroyed())
        {
            return null;
        }

        final List<UserRole> userRoles = inst.userRolesByKey.get(inst.getCurrentDataKey());

        if(userRoles != null)
        {
            // Returns the list via Utils.toList instead of the stored list.
            return Utils.toList(userRoles);
        }

        return null;
    }

    /**
     * Returns the SolutionInfo instance, which contains basic information about the solution.
     *
     * @return The SolutionInfo object
     */
    public static SolutionInfo getSolutionInfo()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        // A new SolutionInfo per call; null until solution data is stored under the API key.
        final SolutionData solution = instance.getSolutionData();
        SolutionInfo info = solution != null
                ? new SolutionInfo(solution.solutionName, solution.defaultLanguage, solution.availableLanguages)
                : null;
        return info;
    }

    /**
     * Returns the BuildingCollection for the active Solution.
     *
     * @return The Building Collection.
     */
    final BuildingCollection getBuildingCollection()
    {
        if(isDestroyed())
        {
            return null;
        }

        return buildingCollectionsByKey.get(getCurrentDataKey());
    }

    /**
     * Returns the VenueCollection for the active Solution.
     *
     * @return The Venue Collection.
     */
    final VenueCollection getVenueCollection()
    {
        if(isDestroyed())
        {
            return null;
        }

        return venueCollectionsByKey.get(getCurrentDataKey());
    }

    /**
     * Returns the loaded data of the active Solution.
     *
     * @return The Solution data.
     */
    final SolutionData getSolutionData()
    {
        if(isDestroyed())
        {
            return null;
        }

        // Keyed by the API key alone, so language changes do not hide it.
        return solutionsByKey.get(getCurrentApiKey());
    }

    /**
     * Returns the BuildingCollection for the active Solution.
     *
     * @return The Building Collection.
     */
    final BuildingCollection findBuildingCollection()
    {
        if(isDestroyed())
        {
            return null;
        }

        return buildingCollectionsByKey.get(getCurrentDataKey());
    }

    /**
     * Returns the VenueCollection for the active Solution.
     *
     * @return The Venue Collection.
     */
    final VenueCollection findVenueCollection()
    {
        if(isDestroyed())
        {
            return null;
        }

        return venueCollectionsByKey.get(getCurrentDataKey());
    }

    /**
     * Clears the memory (RAM) cached data.
     *
     * @param force If set to true, this method will clear the cache regardless of the current state of the SDK.
     *              If false and the method is called while the SDK is initializing or synchronizing data, it will do nothing.
     */
    public static void clearCachedData(boolean force)
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        QuadaRix instance = QuadaRix.instance;

        // Without force, codes 1 to 3 and 5 refuse; 0, 4 and 6 proceed.
        if(!force)
        {
            String err = null;
            // Read once so the decision uses a single value.
            final int l  = instance.state;
            switch(l)
            {
                case 1:
                case 2:
                case 3:
                {
                    err = "clearCachedData: QuadaRix's is still initializing";
                    break;
                }
                case 5:
                {
                    err = "clearCachedData: QuadaRix is still synchronizing";
                    break;
                }
                default:
                {
                    // BREAK.
                }
            }

            // A refused call asserts and logs in developer mode and otherwise returns silently.
            if(err != null)
            {
                if ( dbglog.isDeveloperMode() )
                {
                    dbglog.LogW( TAG, err );
                    dbglog.Assert( false, err );
                }

                return;
            }
        }

        // Image cache, data maps and provider caches are all cleared, in that order.
        instance.getImageProviderInternal().clearCache();
        instance.clearDataCaches();
        instance.clearProviderCaches();

        instance.errors = null;
        // Set without notification; hasSynchronizeContentBeenCalled reports false afterwards, so
        // setLocationSources and a fresh sync are allowed again.
        instance.setState(4 /* STATE_NO_DATA_SYNCHRONIZED */, false);
    }

    /**
     * Check if the offline data bundle is available.
     *
     * @return Returns true if this is using the QuadaRix offline data bundle.
     */
    public static boolean isOfflineModeEnabled()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isOfflineModeEnabled: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        return OfflineDataManager.isOfflineDataAvailable();
    }

    /**
     * Check if the offline routing is available.
     *
     * @return true if the offline routing is available.
     */
    public static boolean isOfflineRoutingEnabled()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isOfflineRoutingEnabled: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        return OfflineDataManager.isGraphAvailable();
    }

    /**
     * Check if offline tiles are available.
     *
     * @return true if offline tiles are available.
     */
    public static boolean isOfflineTilesEnabled()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isOfflineTilesEnabled: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        return OfflineDataManager.isTilesAvailable();
    }

    /**
     * Check if offline locations data is available.
     *
     * @return true if offline locations data is available.
     */
    public static boolean isOfflineLocationsEnabled()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isOfflineLocationsEnabled: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        return OfflineDataManager.isOfflineLocationsEnabled();
    }

    /**
     * @return Returns true if the offline data of the solution, app config, categories, venues and buildings is available.
     */
    public static boolean checkOfflineDataAvailability()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "checkOfflineDataAvailability: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        final QuadaRix inst = instance;

        // All five providers must exist and report offline data; the graph and user-role providers
        // are not checked.
        return inst.solutionProvider != null && inst.solutionProvider.isOfflineDataAvailable()
                && inst.appConfigProvider != null && inst.appConfigProvider.isOfflineDataAvailable()
                && inst.categoryProvider != null && inst.categoryProvider.isOfflineDataAvailable()
                && inst.venueProvider != null && inst.venueProvider.isOfflineDataAvailable()
                && inst.buildingProvider != null && inst.buildingProvider.isOfflineDataAvailable();
    }

    /**
     * Use this method to allow the SDK to pull in updates to offline tiles.
     * <p>
     * Sets the same flag in FloorTileOfflineManager and in the offline data settings.
     *
     * @param enable Whether to enable offline tile updates.
     */
    public static void enableOfflineTilesUpdates(boolean enable)
    {
        // Not guarded by an initialization check; both settings receive the same flag.
        FloorTileOfflineManager.setEnabled(enable);
        OfflineDataManager.setTilesAvailable(enable);
    }

    /**
     * Public variant: refuses before initialization; the weak reference can still yield null.
     */
    public static Context getApplicationContext()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        final QuadaRix inst = instance;
        final WeakReference<Context> contextRef = inst.applicationContextRef;
        return contextRef != null
                ? contextRef.get()
                : null;
    }

    /**
     * Internal variant: needs only the instance, not initialization, and returns null after
     * termination.
     */
    static Context getAppContext()
    {
        final QuadaRix inst = instance;
        if(inst == null)
        {
            return null;
        }

        final WeakReference<Context> contextRef = inst.applicationContextRef;
        return contextRef != null
                ? contextRef.get()
                : null;
    }

    /**
     * Get the data key (API key and language) that is used to cache the loaded data.
     *
     * @return The data key for as a String.
     */
    static String getCurrentDataKeyStatic()
    {
        // Requires an existing instance.
        return instance.getCurrentDataKey();
    }

    /**
     * Returns the "apiKey_language" key used by the language-dependent maps, building it on first
     * use.
     */
    private String getCurrentDataKey()
    {
        // Developer mode throws with a message naming which part is missing; outside developer
        // mode the key is built from whatever is set.
        if(dbglog.isDeveloperMode() == true)
        {
            final boolean isApiKeyUnavailable = TextUtils.isEmpty(apiKey);
            final boolean isLanguageUnavailable = TextUtils.isEmpty(language);

            if(isApiKeyUnavailable == true && isLanguageUnavailable == true)
            {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): API Key and language haven't been set yet!");
            }
            else if(isApiKeyUnavailable == true)
            {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): The API Key hasn't been set yet!");
            }
            else if(isLanguageUnavailable == true)
            {
                throw new APIKeyInvalidException( dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): The language hasn't been set yet!");
            }
        }

        // Example: key "abc" and language "da" give "abc_da"; the value is reused until a key or
        // language change nulls it.
        if ( dataKey == null )
        {
            buildDataKey();
        }

        return dataKey;
    }

    /**
     * Get the key without language that is used to cache the loaded data.
     *
     * @return The data key for as a String.
     */
    static String getDataKey()
    {
        return getCurrentApiKey();
    }

    /**
     * Returns the key used by the solution and graph maps.
     */
    private static String getCurrentApiKey()
    {
        if(dbglog.isDeveloperMode() == true)
        {
            final boolean isApiKeyUnavailable = TextUtils.isEmpty(apiKey);

            if(isApiKeyUnavailable == true)
            {
                throw new APIKeyInvalidException( dbglog.GENERAL_TAG + "iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!");
            }
        }

        // Can return null outside developer mode when no key is set.
        return apiKey;
    }

    /**
     * Marks that the SDK has been terminated.
     */
    private synchronized void markDestroyed()
    {
        // Synchronized so loader callbacks on other threads see the flag set by
        // onApplicationTerminate.
        destroyed = true;
    }

    /**
     * Guarded by the same monitor as markDestroyed.
     */
    final synchronized boolean isDestroyed()
    {
        return destroyed;
    }

    /**
     * Set if it should be allowed to download new data
     *
     * @param allow Boolean true if it should be allowed to download new data
     */
    public static void allowToDownloadData(boolean allow)
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        OfflineDataManager.setSyncEnabled(allow);
    }

    /**
     * Get the settings of if the QuadaRix SDK is allowed to download new data.
     *
     * @return Returns true if it's allowed to download data, false otherwise. If QuadaRix isn't initialized, the method will return true.
     */
    public static boolean isAllowedToDownloadData()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isAllowedToDownloadData: QuadaRix not initialized" );
            }
        }))
        {
            return true;
        }

        return OfflineDataManager.isSyncEnabled();
    }

    /**
     * Check if the device has connectivity.
     *
     * @return True if connectivity exists, and false if not. Returns true if QuadaRix isn't initialized.
     *
     * @see MPConnectivityUtils
     */
    public static boolean isOnline()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isOnline: QuadaRix not initialized" );
            }
        }))
        {
            return true;
        }

        return MPConnectivityUtils.isOnline();
    }

    /**
     * Set a location position provider that will feed position to QuadaRix
     *
     * @param positionProvider Implementation of {@link PositionProvider}
     */
    public static void setPositionProvider(PositionProvider positionProvider)
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "setPositionProvider: QuadaRix not initialized" );
            }
        }))
        {
            return;
        }

        final QuadaRix inst = instance;
        // The stored listeners are attached to the new provider before positioning is marked
        // enabled.
        if(positionProvider != null)
        {
            inst.positionProvider = positionProvider;

            // Register our internal listeners.
            inst.updatePositionListeners(true);
            inst.positioningEnabled = true;
        }
        else
        {
            // With a provider set, it is stopped if running, its listeners are detached, and it is
            // terminated and dropped.
            if(inst.positionProvider != null)
            {
                if(inst.positionProvider.isRunning())
                {
                    inst.positionProvider.stopPositioning(null);
                }

                // Remove our listener from the last position provider
                inst.updatePositionListeners(false);
                // Terminated after the listeners are removed.
                inst.positionProvider.terminate();
                inst.positionProvider = null;
            }

            inst.positioningEnabled = false;
        }
    }

    /**
     * Starts the position provider that has been set, if it isn't running yet.
     */
    public static void startPositioning()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "startPositioning: QuadaRix not initialized" );
            }
        }))
        {
            return;
        }

        final QuadaRix inst = instance;
        if ( !inst.positioningEnabled )
        {
            return;
        }
        // Only a provider that is not yet running is started; the listeners are attached first so
        // no update is missed.
        if ( inst.positionProvider != null && !inst.positionProvider.isRunning() )
        {
            inst.updatePositionListeners(true);

            // Starts with the current API key, or "" when none is set.
            inst.positionProvider.startPositioning(getApiKeyOrEmpty());
        }
    }

    public static void stopPositioning()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "stopPositioning: QuadaRix not initialized" );
            }
        }))
        {
            return;
        }

        final QuadaRix inst = instance;
        if ( !inst.positioningEnabled )
        {
            return;
        }
        // Only a running provider is stopped.
        if ( inst.positionProvider != null && inst.positionProvider.isRunning() )
        {
            inst.updatePositionListeners(true);
            inst.positionProvider.stopPositioning(null);
        }
    }

    /**
     * Removes each stored listener from the current provider and, when add is true, attaches it
     * again; the remove first prevents double registration. The stored list itself is not changed.
     */
    private void updatePositionListeners(boolean add)
    {
        if(positionProvider != null)
        {
            final List<OnPositionUpdateListener> listeners = positionListeners;
            if(listeners != null)
            {
                for(OnPositionUpdateListener listener : listeners)
                {
                    positionProvider.removeOnPositionUpdateListener(listener);
                    if(add == true)
                    {
                        positionProvider.addOnPositionUpdateListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Gets the PositionProvider currently set for QuadaRix.
     *
     * @return The position provider
     *
     * @see #setPositionProvider(PositionProvider)
     */
    public static PositionProvider getPositionProvider()
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        return instance.positionProvider;
    }

    /**
     * Null is ignored; the listener is stored and attached to the current provider, if any.
     */
    final void addPositionListener(final OnPositionUpdateListener l)
    {
        if(l == null)
        {
            return;
        }

        // The list is created on first use.
        if(positionListeners == null)
        {
            positionListeners = new ArrayList<>();
        }

        positionListeners.remove(l);
        positionListeners.add(l);

        updatePositionListeners(true);
    }

    /**
     * Set your own image provider in order to customize the image loading.
     *
     * @param customProvider Implementation of {@link ImageProvider} interface.
     *
     * @see #getImageProvider
     */
    public static void setImageProvider(ImageProvider customProvider)
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        final QuadaRix inst = instance;
        // A custom provider replaces the current one outright.
        if(customProvider != null)
        {
            inst.imageProvider = customProvider;
        }
        else
        {
            // Null reverts to the default: the field is cleared so getImageProviderInternal
            // reloads MPImageProvider.get().
            if(inst.imageProvider != null)
            {
                inst.imageProvider = null;
            }

            inst.imageProvider = inst.getImageProviderInternal();
        }

        // True only when a custom provider was passed.
        inst.imageProviderSet = customProvider != null;
    }

    /**
     * Get the image provider used by QuadaRix. If no custom provider has been set, QuadaRix own provider is returned.
     *
     * @return An image provider for QuadaRix, or a provider that does nothing if QuadaRix is not initialized.
     *
     * @see #setImageProvider(com.quadarix.mapssdk.ImageProvider)
     */
    public static ImageProvider getImageProvider()
    {
        if(!Preconditions.isInitialized())
        {
            // Before initialization a do-nothing provider is returned, so callers never get null.
            return new ImageProvider()
            {
                @Override
                public final void clearCache()
                {
                }

                @Override
                public final void loadImageAsync(String imageURL, OnSingleImageLoadedListener listener)
                {
                }

                @Override
                public final void loadImagesAsync(List<String> imageURLs, OnMultipleImagesLoadedListener listener)
                {
                }

                @Override
                public final void terminate()
                {
                }
            };
        }

        return instance.getImageProviderInternal();
    }

    /**
     * Lazily fills the field with the default provider.
     */
    private ImageProvider getImageProviderInternal()
    {
        if(imageProvider == null)
        {
            imageProvider = MPImageProvider.get();
        }

        return imageProvider;
    }

    /**
     * Refreshes QuadaRix SDK resources after a configuration change.
     *
     * @param newConfiguration The new configuration. This can be null.
     *
     * @see Configuration
     */
    public static void onApplicationConfigurationChanged(Configuration newConfiguration)
    {
        // Ignored before the instance exists or before initialize has run.
        if(instance == null)
        {
            return;
        }

        if(!QuadaRix.isStarted())
        {
            return;
        }

        instance.onConfigurationChanged(newConfiguration);
    }

    /**
     * Call this method when the application terminates. Releases the SDK resources and the singleton instance.
     */
    public static void onApplicationTerminate()
    {
        // Without a started instance there is nothing to release; any instance created early is
        // just dropped.
        if(instance == null || QuadaRix.isStarted() == false)
        {
            if(instance != null)
            {
                instance = null;
            }

            return;
        }

        final QuadaRix inst = instance;

        if(dbglog.isDeveloperMode())
        {
            dbglog.LogI( TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )" );
        }

        // Marked destroyed first so async loader callbacks arriving during teardown return without
        // writing.
        inst.markDestroyed();

        // A language request made before this point is not carried into a later initialize.
        requestedLanguage = null;

        // Stops and terminates any position provider while the state is still above 0.
        setPositionProvider( null );

        // Only controls whose getState() is 0 or less are told to destroy themselves.
        if ( inst.mapControls != null )
        {
            for ( final MapControl control : inst.mapControls )
            {
                if ( control != null )
                {
                    // Controls with a positive getState() are skipped.
                    final boolean detached = control.getState() > 0;
                    if ( detached == false )
                    {
                        control.onDestroy();
                    }
                }
            }
        }

        // Offline data and images are shut down before the SDK threads are stopped.
        OfflineDataManager.terminate();

        inst.getImageProviderInternal().terminate();

        //
        // Clean up background threads.
        //

        final ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        // The released flag is set before the threads are stopped.
        dispatcher.released = true;

        // Quits the SDK thread and its looper and drops the thread reference.
        if ( dispatcher.sdkThread != null )
        {
            dispatcher.sdkThread.quit();

            dispatcher.sdkThread = null;

            if ( dispatcher.sdkLooper != null )
            {
                dispatcher.sdkLooper.quit();
            }
        }

        if ( dispatcher.locationThread != null )
        {
            dispatcher.locationThread.quit();

            dispatcher.locationThread = null;

            if ( dispatcher.locationLooper != null )
            {
                dispatcher.locationLooper.quit();
            }
        }

        if ( dispatcher.mainHandler != null )
        {
            dispatcher.mainHandler = null;
        }

        // A test thread also resets the recorded main thread and its id to -1.
        if ( dispatcher.testThread != null )
        {
            dispatcher.mainThread = null;
            dispatcher.mainThreadId = -1L;

            dispatcher.testThread.quit();

            dispatcher.testThread = null;

            if ( dispatcher.testLooper != null )
            {
                dispatcher.testLooper.quit();
            }
        }

        // The static dispatcher state is reset so a later initialize starts without test mode.
        ThreadDispatcher.testMode = false;
        ThreadDispatcher.instance = null;

        //
        // Clear caches
        //
        QuadaRix.clearCachedData(true);

        // Providers are terminated only after the cache clearing above, which still needs them for
        // clearProviderCaches.
        if ( inst.solutionInfoProvider != null )
        {
            inst.solutionInfoProvider.terminate();
            inst.solutionInfoProvider = null;
        }

        if ( inst.solutionProvider != null )
        {
            inst.solutionProvider.terminate();
            inst.solutionProvider = null;
        }

        if ( inst.appConfigProvider != null )
        {
            inst.appConfigProvider.terminate();
            inst.appConfigProvider = null;
        }

        if ( inst.venueProvider != null )
        {
            inst.venueProvider.terminate();
            inst.venueProvider = null;
        }

        if ( inst.buildingProvider != null )
        {
            inst.buildingProvider.terminate();
            inst.buildingProvider = null;
        }

        if ( inst.categoryProvider != null )
        {
            inst.categoryProvider.terminate();
            inst.categoryProvider = null;
        }

        if ( inst.graphProvider != null )
        {
            inst.graphProvider.terminate();
            inst.graphProvider = null;
        }

        if ( inst.userRoleProvider != null )
        {
            inst.userRoleProvider.terminate();
            inst.userRoleProvider = null;
        }

        // Cancelling first lets the location-thread group rebuild in loadAllProviders stop at its
        // next check.
        if ( inst.locationService != null )
        {
            inst.locationService.cancelled.set(true);

            if ( inst.locationService.sources != null )
            {
                // Each source is terminated and the list is then emptied and nulled.
                for ( final MPLocationSource source : inst.locationService.sources )
                {
                    source.terminate();
                    // The QuadaRix source is terminated here and nulled, so the check below
                    // does not terminate it again.
                    if ( source instanceof MPQuadaRixLocationSource )
                    {
                        if ( inst.locationService.quadaRixSource != null )
                        {
                            inst.locationService.quadaRixSource.terminate();
                            inst.locationService.quadaRixSource = null;
                        }
                    }
                }

                inst.locationService.sources.clear();
                inst.locationService.sources = null;
            }

            // Terminates the QuadaRix source when it was not in the sources list.
            if ( inst.locationService.quadaRixSource != null )
            {
                inst.locationService.quadaRixSource.terminate();
                inst.locationService.quadaRixSource = null;
            }

            // Null the cached singleton reference.
            LocationCache.instance = null;
        }

        // The instance drops its cache and observer regardless of the cache's own state.
        inst.locationService = null;
        inst.locationsObserver = null;

        // apiKey is static and is not cleared here, unlike these instance fields.
        inst.dataKey = null;
        inst.googleApiKey = null;
        inst.language = null;
        inst.locale = null;

        // Assigned directly, not through setState, so no listener is notified and no state is
        // persisted.
        inst.state = 0;

        // Unregister this listener
        inst.applicationContextRef.get().unregisterComponentCallbacks(inst.configurationListener);
        // The singleton is dropped last; a later initialize builds a new instance.
        QuadaRix.instance = null;
        if ( dbglog.isDeveloperMode() )
        {
            dbglog.LogI( TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( END )" );
        }
    }

    final void onConfigurationChanged(final Configuration newConfig)
    {
        if ( dbglog.isDeveloperMode() )
        {
            dbglog.LogI( TAG, "EXTERNAL EVENT - onApplicationConfigurationChanged: " + newConfig );
        }

        // A null configuration is ignored after logging.
        if ( newConfig == null )
        {
            return;
        }

        final List<MapControl> controls = mapControls;
        if ( controls != null )
        {
            for ( final MapControl map : controls )
            {
            }
        }

        // Screen density is refreshed through the instance's DensityHelper.
        instance.sdkContext.refreshDensity();
    }

    private void clearProviderCaches()
    {
        // Each provider is null-checked because this also runs from setApiKeyInternal during
        // initialize, before any provider exists.
        final MPDataProvider<UrlSource> solutionInfo = solutionInfoProvider;
        if ( solutionInfo != null )
        {
            solutionInfo.clearCache();
        }

        final MPDataProvider<SolutionData> solution = solutionProvider;
        if ( solution != null )
        {
            solution.clearCache();
        }

        final MPDataProvider<AppConfig> appConfig = appConfigProvider;
        if ( appConfig != null )
        {
            appConfig.clearCache();
        }

        final MPDataProvider<VenueCollection> venue = venueProvider;
        if ( venue != null )
        {
            venue.clearCache();
        }

        final MPDataProvider<BuildingCollection> building = buildingProvider;
        if ( building != null )
        {
            building.clearCache();
        }

        final MPDataProvider<CategoryCollection> category = categoryProvider;
        if ( category != null )
        {
            category.clearCache();
        }

        final MPDataProvider<GraphData> graph = graphProvider;
        if ( graph != null )
        {
            graph.clearCache();
        }

        final MPDataProvider<List<UserRole>> userRole = userRoleProvider;
        if ( userRole != null )
        {
            userRole.clearCache();
        }
    }

    private void clearDataCaches()
    {
        // The maps are null-checked because this can run before initialize creates them, through a
        // key or language change.
        if ( solutionsByKey != null )
        {
            solutionsByKey.clear();
        }
        if ( appConfigsByKey != null )
        {
            appConfigsByKey.clear();
        }
        if ( venueCollectionsByKey != null )
        {
            venueCollectionsByKey.clear();
        }
        if ( buildingCollectionsByKey != null )
        {
            buildingCollectionsByKey.clear();
        }
        if ( categoryCollectionsByKey != null )
        {
            categoryCollectionsByKey.clear();
        }
        if ( graphsByKey != null )
        {
            graphsByKey.clear();
        }
        if ( userRolesByKey != null )
        {
            userRolesByKey.clear();
        }
    }

    /**
     * Checks the stored validity of the current API key.
     *
     * @return Returns false if the API key has been reported invalid, otherwise true.
     *
     * @see #setAPIKeyValidityListener
     */
    public static boolean isAPIKeyValid()
    {
        if(!Preconditions.checkInitialized(() ->
        {
            if ( dbglog.isDeveloperMode() )
            {
                dbglog.LogW( TAG, "isAPIKeyValid: QuadaRix not initialized" );
            }
        }))
        {
            return false;
        }

        // Without a context the key is treated as valid.
        Context context = QuadaRix.getAppContext();
        if(context != null)
        {
            final SharedPreferences preferences = context.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE);
            // Example: key "abc" is looked up as "APIKeyValidity_abc" in the SDK settings
            // preferences, defaulting to true.
            return preferences.getBoolean("APIKeyValidity_" + getApiKeyOrEmpty(), true);
        }

        return true;
    }

    /**
     * This listener is used to be notified if there is an error with the API Key set. Set null for the listener to stop being called.
     *
     * @param listener Implement this interface to listen for errors with the API Key.
     */
    public static void setAPIKeyValidityListener(OnAPIKeyErrorListener listener)
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        instance.apiKeyErrorListener = listener;
    }

    static void notifyApiKeyError()
    {
        // Does nothing when no instance exists.
        QuadaRix manager = QuadaRix.instance;
        if(manager == null)
        {
            return;
        }

        // Records the current key as invalid before the listener is told.
        Context context = getAppContext();
        if(context != null)
        {
            SettingsStore.invalidateApiKey(context, getApiKeyOrEmpty());
        }

        // Read into a local so a concurrent reset cannot change it between the check and the call.
        final OnAPIKeyErrorListener listener = manager.apiKeyErrorListener;
        if(listener != null)
        {
            listener.onAPIKeyError();
        }
    }

    /**
     * Called only by getCurrentDataKey when dataKey is null.
     */
    private void buildDataKey()
    {
        // The data key combines the API key and the language.
        dataKey = apiKey + "_" + instance.language;
    }

    private void notifyStateChanged(int newState, int oldState)
    {
        // Iterates over a copy so a listener can remove itself during the call, as the
        // setLocationSources listener does, without disturbing the loop.
        if(stateListeners != null)
        {
            final List<OnInternalStateChangedListener> synchCopy = new ArrayList<>(stateListeners);
            int n = synchCopy.size();

            for(int i = 0; i < n; ++i)
            {
                final OnInternalStateChangedListener listener = synchCopy.get(i);
                if(listener != null)
                {
                    listener.onStateChanged(newState, oldState);
                }
            }
        }

        // Map controls hear the change after the state listeners.
        final List<MapControl> controls = mapControls;
        if(controls != null)
        {
            for(final MapControl control : controls)
            {
                if(control != null)
                {
                    control.onQuadaRixStateChanged(newState, oldState);
                }
            }
        }
    }

    private synchronized void addStateListener(final OnInternalStateChangedListener l)
    {
        if(l == null)
        {
            return;
        }

        // Created lazily; removing first keeps a single copy.
        if(stateListeners == null)
        {
            stateListeners = new ArrayList<>(2);
        }

        stateListeners.remove(l);
        stateListeners.add(l);
    }

    private synchronized void removeStateListener(final OnInternalStateChangedListener l)
    {
        if(l == null)
        {
            return;
        }

        // Null is ignored; the list is dropped once empty so notifyStateChanged skips it.
        List<OnInternalStateChangedListener> listeners = stateListeners;
        if(listeners == null)
        {
            return;
        }

        listeners.remove(l);
        if(stateListeners.isEmpty())
        {
            stateListeners = null;
        }
    }

    /**
     * Resets the internal state listeners to null.
     */
    final synchronized void clearListeners()
    {
        // Also nulls syncStateListener, so a later synchronizeInternal during gateway resolution
        // passes null to add and remove, which both ignore it.
        stateListeners = null;
        syncStateListener = null;
    }

    private void onApiKeyChanged(String value)
    {
        // A null key is ignored.
        if(value == null)
        {
            return;
        }

        // Compared with the key still stored, since it runs before the assignment. Example: first
        // key "abc" with no previous key wipes the offline data and clears the tile timestamp.
        if(!value.equals(apiKey))
        {
            final OfflineDataCleaner offlineDataCleaner = new OfflineDataCleaner(applicationContextRef.get(), "");
            offlineDataCleaner.clean();

            FloorTileOfflineManager.clearTimestamp();
        }

        // The location cache is reset for the new key on every applied change, including the first
        // one.
        final LocationCache locService = locationService;
        if ( locService != null )
        {
            locService.resetLocations(value);
        }
    }

    private void notifyApiKeyChanged(String newValue, String oldValue)
    {
        // Map controls hear the old and new keys before the caches are cleared.
        final List<MapControl> controls = mapControls;
        if ( controls != null )
        {
            for ( final MapControl map : controls )
            {
                if ( map != null )
                {
                    map.onApiKeyChanged(newValue, oldValue);
                }
            }
        }

        // Location caches are cleared first, then provider caches, then the data maps.
        final LocationCache locService = locationService;
        if ( locService != null )
        {
            locService.clearCaches();
        }

        clearProviderCaches();
        clearDataCaches();
    }

    private void notifyLanguageChanged(final String newValue, final String oldValue)
    {
        // Same sequence as a key change: map controls first, then location caches, provider caches
        // and data maps.
        final List<MapControl> controls = mapControls;
        if ( controls != null )
        {
            for ( final MapControl map : controls )
            {
                if ( map != null )
                {
                    map.onLanguageChanged(newValue, oldValue);
                }
            }
        }

        final LocationCache locService = locationService;
        if ( locService != null )
        {
            locService.clearCaches();
        }

        clearProviderCaches();
        clearDataCaches();
    }

    private void notifyMapControlsReady()
    {
        // Each control retries its initialization after a sync reaches state 6.
        final List<MapControl> controls = mapControls;
        if ( controls != null )
        {
            for ( final MapControl map : controls )
            {
                if ( map != null )
                {
                    map.retryInit();
                }
            }
        }
    }

    static String stateName( final int state )
    {
        // Names are produced only in developer mode; otherwise every code gives "".
        if ( dbglog.isDeveloperMode() )
        {
            switch ( state )
            {
                case 0:
                    return "STATE_NOT_INITIALIZED";
                case 1:
                    return "STATE_INITIALIZING";
                case 2:
                    return "STATE_INITIALIZING_RESOLVING_GATEWAY";
                case 3:
                    return "STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC";
                case 4:
                    return "STATE_NO_DATA_SYNCHRONIZED";
                case 5:
                    return "STATE_DATA_SYNCHRONIZING";
                case 6:
                    return "STATE_READY";
                default:
                    return "";
            }
        }

        return "";
    }

    private static boolean isLanguageAvailable( String language )
    {
        // Case-insensitive; false when no solution data is loaded.
        final SolutionInfo solutionInfo = QuadaRix.getSolutionInfo();
        if ( solutionInfo != null )
        {
            for (String s : solutionInfo.getAvailableLanguages()) {
                if (language.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Supply one or more MPLocationSource objects that can provide QuadaRix with Locations.
     * Must be called before the first synchronization has run, and only once.
     *
     * @param locationSources List of sources that should be setup in the aggregate location source component
     * @param onResultReadyListener Called when the sources have been set up, or with an error.
     */
    public static void setLocationSources(MPLocationSource[] locationSources, final OnResultReadyListener onResultReadyListener)
    {
        if ( !Preconditions.isInitialized() )
        {
            return;
        }

        // Rejected once the state has reached 5 or 6; developer mode throws and otherwise the
        // callback receives an error.
        if ( QuadaRix.hasSynchronizeContentBeenCalled() )
        {
            if ( dbglog.isDeveloperMode() )
            {
                throw new QuadaRixException( dbglog.GENERAL_TAG + QuadaRix.TAG + ".setLocationSources(): Can't set the providers once the first sync has run" );
            }
            if ( onResultReadyListener != null )
            {
                onResultReadyListener.onResultReady((new MIError( 20, QuadaRix.TAG + ".setLocationSources(): Can't set location sources once the first sync has run" )));
            }
            return;
        }

        // Reads the cache directly, so it must already exist from initialize.
        final QuadaRix inst = instance;
        // Sources can be set only once; a second call is rejected like the one above.
        if ( inst.locationService.hasSources() )
        {
            if ( dbglog.isDeveloperMode() )
            {
                throw new QuadaRixException( dbglog.GENERAL_TAG + QuadaRix.TAG + ".setLocationSources(): Location sources have already been added" );
            }
            if ( onResultReadyListener != null )
            {
                onResultReadyListener.onResultReady((new MIError( 20, QuadaRix.TAG + ".setLocationSources(): Location sources have already been added" )));
            }
            return;
        }

        // Captured now so the callback later returns on the UI thread if this call was made there,
        // otherwise on the SDK thread.
        final boolean isUiThread = ThreadDispatcher.isUiThread();
        final int currentState = inst.state;

        // Codes 0 to 3 defer the setup until initialization reaches state 4.
        final boolean isInitializing = currentState == 0
                || currentState == 1
                || currentState == 2
                || currentState == 3;

        // From state 4 on the sources are applied immediately.
        if ( isInitializing == false )
        {
            inst.setLocationSourcesInternal(isUiThread, locationSources, onResultReadyListener);

            return;
        }

        // Wait until the initialization has finished.
        inst.addStateListener( QuadaRix.stateChangedListener = (newState, oldState) ->
        {
            // One-shot: the listener removes itself on its first notification.
            inst.removeStateListener( QuadaRix.stateChangedListener );
            QuadaRix.stateChangedListener = null;

            // Applies the sources on the move to 4 or above; other transitions only unregister the
            // listener.
            if ( newState >= 4 /* STATE_NO_DATA_SYNCHRONIZED */ )
            {
                inst.setLocationSourcesInternal( isUiThread, locationSources, onResultReadyListener );
            }
        } );
    }

    private void setLocationSourcesInternal(final boolean isUser, final MPLocationSource[] locationSources, final OnResultReadyListener deliveryCallback)
    {
        // Wraps the result so the caller's callback runs on the thread recorded in
        // setLocationSources.
        this.applyLocationSources(locationSources, (OnResultReadyListener) error ->
        {
            if( deliveryCallback != null )
            {
                // The flag is the UI-thread check made by setLocationSources.
                if(isUser)
                {
                    ThreadDispatcher.runOnUiThread(() -> deliveryCallback.onResultReady((error)));
                }
                else
                {
                    ThreadDispatcher.runOnSdkThread(() -> deliveryCallback.onResultReady((error)));
                }
            }
        });
    }

    /**
     * Returns the QuadaRix location source.
     *
     * @return MPLocationSource object of the current solution, or null if it isn't available.
     */
    public static MPLocationSource getQuadaRixLocationSource()
    {
        if ( !Preconditions.isInitialized() )
        {
            return null;
        }

        final QuadaRix inst = instance;
        // Developer mode throws when called before initialize.
        if(dbglog.isDeveloperMode() && inst.state == 0)
        {
            throw new QuadaRixException(dbglog.GENERAL_TAG + QuadaRix.TAG + ".getQuadaRixLocationSource(): Must be called AFTER calling QuadaRix.initialize()");
        }

        // Null when the cache is absent, as after onApplicationTerminate.
        final LocationCache cache = inst.locationService;
        return (cache != null)
                ? cache.getQuadaRixSource()
                : null;
    }

    /**
     * Installs the given sources, or the QuadaRix source alone when none are given, on the
     * location thread, then reports once the cache is ready or setup fails.
     */
    private void applyLocationSources(final MPLocationSource[] sources, final OnResultReadyListener onErrorOrReadyListener)
    {
        // Without a cache the callback receives an error at once.
        if ( locationService != null )
        {
            // The observer is created once and reused on later calls.
            if ( locationsObserver == null )
            {
                locationsObserver = new MPLocationsObserver()
                {
                    @Override
                    public final void onLocationsUpdated(List<MPLocation> list, MPLocationSource mpLocationSource)
                    {
                        if ( list != null )
                        {
                            notifyLocationsUpdated(list, mpLocationSource.getSourceId());
                        }
                    }

                    @Override
                    public final void onLocationsDeleted(List<MPLocation> list, MPLocationSource mpLocationSource)
                    {
                        if ( list != null )
                        {
                            notifyLocationsDeleted(list, mpLocationSource.getSourceId());
                        }
                    }

                    @Override
                    public final void onStatusChanged(final MPLocationSourceStatus mpLocationSourceStatus, final MPLocationSource mpLocationSource)
                    {
                        // Status changes move to the SDK thread; updates and deletions are
                        // forwarded on the source's own thread.
                        ThreadDispatcher.runOnSdkThread(() -> notifyStatusChanged( mpLocationSourceStatus, mpLocationSource.getSourceId() ));
                    }
                };
            }

            // All cache mutation happens on the location thread.
            ThreadDispatcher.runOnLocationThread(() ->
            {
                final LocationCache cache = locationService;
                final MPLocationsObserver observer = locationsObserver;

                // On success the source flags are recomputed before the caller is told.
                final OnResultReadyListener onSourceReadyOrSourceSetupError = (localError) ->
                {
                    // Example: a QuadaRix source plus one other source gives 0x3; a single other
                    // source gives 0x2; null sources give 0x1.
                    if (localError == null)
                    {
                        // Bit 0x1: QuadaRix source in use, bit 0x2: other sources in use.
                        final int clearedFlags = locationSourceFlags &= ~(0x1 | 0x2);
                        if(sources != null)
                        {
                            for (final MPLocationSource source : sources)
                            {
                                if (source instanceof MPQuadaRixLocationSource)
                                {
                                    locationSourceFlags |= 0x1;
                                }
                                else
                                {
                                    locationSourceFlags |= 0x2;
                                }
                            }
                        }
                        else
                        {
                            locationSourceFlags = clearedFlags | 0x1;
                        }

                        deliverResult( onErrorOrReadyListener, null);

                        return;
                    }

                    deliverResult( onErrorOrReadyListener, localError);
                };

                // Asserts that this runs on the location thread.
                Preconditions.checkLocationThread();

                // The observer is installed before any source is attached.
                cache.sourceObserver = observer;

                // Reset state of the sources.
                if ( !cache.sources.isEmpty() )
                {
                    // Old sources are detached from the current observer and the list is emptied.
                    for ( final MPLocationSource source : cache.sources )
                    {
                        source.removeLocationsObserver(cache.sourceObserver);
                    }

                    cache.sources.clear();
                }

                // A non-empty array replaces the sources; null or empty falls back to the QuadaRix
                // source.
                if ( sources != null && sources.length > 0 )
                {
                    // Developer mode validates ids: each must be positive and unique. Example: ids
                    // 3 and 3 fail as duplicates; id 0 fails as non-positive.
                    if ( dbglog.isDeveloperMode() )
                    {
                        try
                        {
                            final Set<Integer> sourceIdsSet;
                            sourceIdsSet = new HashSet<>(sources.length);

                            // Walked from last to first; the first violation found stops the loop.
                            for (int i = sources.length - 1; i >= 0; --i)
                            {
                                final MPLocationSource localSource = sources[i];
                                final int sourceId = localSource.getSourceId();

                                if (sourceId <= 0)
                                {
                                    throw new IllegalArgumentException( dbglog.GENERAL_TAG + "Location source validation error: Found a negative or zero source id value: " + sourceId );
                                }

                                if (!sourceIdsSet.add(sourceId))
                                {
                                    throw new IllegalArgumentException( dbglog.GENERAL_TAG + "Location source validation error: Found a duplicated Location Source Id: " + sourceId );
                                }
                            }
                        }
                        catch (Exception illegalArgument)
                        {
                            // A validation failure is reported through the same callback and no
                            // sources are added.
                            onSourceReadyOrSourceSetupError.onResultReady(new MIError(5001, illegalArgument.getMessage()));
                            return;
                        }
                    }

                    cache.sources.addAll(Arrays.asList(sources));
                }
                else
                {
                    // No sources given: use the QuadaRix source.
                    final MPLocationSource quadaRixSource = cache.getQuadaRixSource();
                    // Removing first keeps exactly one copy of the QuadaRix source.
                    cache.sources.remove(quadaRixSource);
                    cache.sources.add(quadaRixSource);
                }

                final int n = cache.sources.size();

                // Each source gets the source observer and the cache's internal observer, each
                // removed first so neither is registered twice.
                for ( int k = 0; k < n; k++ )
                {
                    final MPLocationSource source = cache.sources.get(k);

                    source.removeLocationsObserver(cache.sourceObserver);
                    source.addLocationsObserver(cache.sourceObserver);

                    // INTERNAL OBSERVER
                    source.removeLocationsObserver(cache.internalObserver);
                    source.addLocationsObserver(cache.internalObserver);
                }

                // A one-element list holding cache.aggregateSource is registered, not the
                // individual sources.
                final ArrayList<MILocationSource> arrayList = new ArrayList<>(1);
                arrayList.add(cache.aggregateSource);

                cache.locationService.registerLocationSources(arrayList);

                // Readiness or a setup error reaches the flag callback above, which then tells the
                // caller.
                cache.notifyWhenReady(false, onSourceReadyOrSourceSetupError);
            });

            return;
        }

        // Reached only when no cache exists.
        deliverResult( onErrorOrReadyListener, new MIError( 1040 ));
    }

    private static void deliverResult( final OnResultReadyListener callback, final MIError error )
    {
        // A null callback is ignored; the callback runs on the current thread.
        if ( callback != null )
        {
            Thread.currentThread().getName();

            callback.onResultReady( error );
        }
    }

    /**
     * Get all locations
     *
     * @return List of Locations.
     */
    public static List<MPLocation> getLocations()
    {
        // Never returns null: an empty list before initialization or without a cache.
        if(!Preconditions.isInitialized())
        {
            return new ArrayList<>(1);
        }

        List<MPLocation> locations = instance.getLocationsInternal();

        if(locations == null)
        {
            locations = new ArrayList<>(1);
        }

        // Returned through Utils.toList rather than as the cache's list.
        return Utils.toList(locations);
    }

    final List<MPLocation> getLocationsInternal()
    {
        final LocationCache locationService = this.locationService;
        // Null when no cache exists; getLocations turns that into an empty list.
        return (locationService != null)
                ? locationService.getAllLocations()
                : null;
    }

    /**
     * Get a location object by id
     *
     * @param id Id of the location
     *
     * @return Location object or null if no location was found with the specified id.
     */
    public static MPLocation getLocationById(final String id)
    {
        if(!Preconditions.isInitialized())
        {
            return null;
        }

        // Null or empty ids return null without touching the cache.
        if(TextUtils.isEmpty(id))
        {
            return null;
        }

        MPLocation location;

        // Without a cache, developer mode throws and otherwise null is returned.
        final LocationCache cache = instance.locationService;
        if(cache != null)
        {
            location = cache.getLocation(id);
        }
        else
        {
            location = null;

            if(dbglog.isDeveloperMode())
            {
                throw new QuadaRixException( dbglog.GENERAL_TAG + QuadaRix.TAG + ".getLocationById() - [internal] locationService is null");
            }
        }

        return location;
    }

    /**
     * Searches for Locations that match the specified query. <br /> <b>NOTE!</b> Callback will be dispatched using secondary thread.
     *
     * @param query         Search query.
     * @param filter        Search filter. Filter for category, floorIndex and bounding box.
     * @param resultCallback a OnLocationsReadyListener to parse for the resulting List of Locations
     */
    public static void getLocationsAsync( final MPQuery query, final MPFilter filter, final OnLocationsReadyListener resultCallback )
    {
        if(!Preconditions.isInitialized())
        {
            return;
        }

        final LocationCache locService = instance.locationService;

        // Without a cache the callback is called at once on the calling thread with a null list
        // and an error.
        if(locService == null)
        {
            if(resultCallback != null)
            {
                resultCallback.onLocationsReady(null, new MIError(1040));
            }

            return;
        }

        // With a null callback no search is started.
        if(resultCallback != null)
        {
            // Recorded so LocationsTask can deliver the result relative to the caller's thread.
            final boolean isUiThread = ThreadDispatcher.isUiThread();

            // Null query and filter are replaced with default instances.
            MPQuery locationsQuery = query;
            if(locationsQuery == null)
            {
                locationsQuery = new MPQuery();
            }

            MPFilter locationsFilter = filter;
            if(locationsFilter == null)
            {
                locationsFilter = new MPFilter();
            }

            // The task runs through runCancelable with a SilentCancelCallback built on the same
            // cache.
            final SilentCancelCallback cancelled = new SilentCancelCallback(locService);

            ThreadDispatcher.runCancelable( new LocationsTask( locService, resultCallback, locationsQuery, locationsFilter, isUiThread ), cancelled );
        }
    }

    /**
     * Add a listener for when the status changes in a location source.
     *
     * @param listener Implement this interface to get notified
     */
    public static void addLocationSourceOnStatusChangedListener(MPLocationSourceOnStatusChangedListener listener)
    {
        // Null is ignored before the initialization check; the list is created lazily.
        if(listener == null)
        {
            return;
        }

        if(!Preconditions.isInitialized())
        {
            return;
        }

        final QuadaRix inst = instance;

        if(inst.locationStatusListeners == null)
        {
            inst.locationStatusListeners = new ArrayList<>(2);
        }

        // Removing first keeps one copy of each listener.
        inst.locationStatusListeners.remove(listener);
        inst.locationStatusListeners.add(listener);
    }

    /**
     * Remove a listener for when the status changes in a location source.
     *
     * @param listener Reference to listener to remove.
     */
    public static void removeLocationSourceOnStatusChangedListener(final MPLocationSourceOnStatusChangedListener listener)
    {
        if(listener == null)
        {
            return;
        }

        // Works without initialization; does nothing when no instance or list exists.
        final QuadaRix inst = QuadaRix.instance;

        if(inst != null)
        {
            final List<MPLocationSourceOnStatusChangedListener> listeners = inst.locationStatusListeners;
            if(listeners != null)
            {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Get the current language of the SDK.
     *
     * @return The current language code.
     */
    static String getLanguageInternal()
    {
        // Requires an instance; may return null before a language is resolved.
        return instance.language;
    }

    /**
     * Requires an instance; null before initialize has run.
     */
    static DensityHelper getSdkContext()
    {
        return instance.sdkContext;
    }

    /**
     * The last-resort language used when neither a request, the solution nor the device provides
     * one.
     */
    static String getFallbackLanguage()
    {
        return "en";
    }

    /**
     * Get the version of the QuadaRix SDK that is used.
     *
     * @return The version value as a string.
     */
    public static String getSDKVersion()
    {
        // initialize compares this name with the stored one to decide on the offline data wipe.
        return "3.5.2";
    }

    /**
     * A newer code than the stored one is one of the conditions for that wipe in initialize.
     */
    public static int getSDKVersionCode()
    {
        return 371;
    }

    @Deprecated
    public static void onApplicationLowMemory()
    {
    }

    public static void onApplicationTrimMemory(int level)
    {
    }

    /**
     * Listener use to be notified of when QuadaRix API validates your API Key.
     */
    public interface OnAPIKeyErrorListener
    {
        /**
         * When an error appears that indicates that your API key is invalid this will be called.
         */
        void onAPIKeyError();
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface InternalFlags
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface QuadaRixStates
    {
    }
}
