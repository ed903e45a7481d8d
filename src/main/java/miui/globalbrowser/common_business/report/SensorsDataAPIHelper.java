/*
 * Configures the SensorsData SDK once per process and forwards events to it. Init, tracking,
 * property and login steps are skipped while EurUnionUtil reports the EU region.
 * initSensorsDataAPI creates the SDK's shared instance for a server address fixed at class load,
 * then identifies the user by the MiStat anonymous id. It goes on to register super properties,
 * enable auto tracking, set profile properties and log in the signed-in account. trackReportEvent
 * converts a String map into JSON properties for each event.
 */
package miui.globalbrowser.common_business.report;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.network.EurUnionUtil;
import miui.globalbrowser.common.os.MiuiSdkUtil;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsDataAPIHelper {
    /**
     * Created lazily with double-checked locking in getInstance.
     */
    private static SensorsDataAPIHelper mInstance;
    /**
     * Built once when the class loads, so the region parameter holds the upper-cased region of
     * that moment and does not follow later changes.
     */
    private static final String SA_SERVER_URL = "https://sa.analytics.example/sa?project=global_browser_mini&r=" + toUpperCase(LanguageUtil.region);
    private Context mApplicationContext;
    private final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF;
    private boolean mIsInit = false;

    private SensorsDataAPIHelper() {
    }

    public static SensorsDataAPIHelper getInstance(){
        if (mInstance==null){
            synchronized (SensorsDataAPIHelper.class){
                if (mInstance==null){
                    mInstance = new SensorsDataAPIHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns early, without setting mIsInit, for the EU region or a null context, so a later call
     * can still initialize. The three-argument sharedInstance call comes first because the later
     * steps reach the SDK through the shared instance it creates. mIsInit is set only once every
     * step has run.
     */
    public void initSensorsDataAPI(Context applicationContext){
        if (mIsInit){
            return;
        }
        if (EurUnionUtil.isInEURegion()){
            return;
        }
        if (applicationContext==null){
            return;
        }
        mApplicationContext = applicationContext;
        SensorsDataAPI.sharedInstance(mApplicationContext, SA_SERVER_URL, SA_DEBUG_MODE);
        SensorsDataAPI.sharedInstance().trackAppCrash();
        SensorsDataAPI.sharedInstance().identify(
                MiStatInterface.getAnonymousID(mApplicationContext));
        SensorsDataAPI.sharedInstance().enableTrackScreenOrientation(true);
        // flush on any network type
        SensorsDataAPI.sharedInstance().setFlushNetworkPolicy(255);
        registerSuperProperties();
        openAutoTrack();
        setUserProperties();
        login();
        mIsInit = true;
    }

    /**
     * internet_status is 1 or 0 for network availability at the moment of the call. Region is
     * upper-cased, for example "in" becomes "IN". A JSONException drops the whole set of
     * properties.
     */
    public void registerSuperProperties(){
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        try {
            JSONObject superProperties = new JSONObject();
            superProperties.put("uuid",MiStatInterface.getAnonymousID(mApplicationContext));
            superProperties.put("internet_status", NetworkUtil.hasNetwork(AppInfo.getAppContext())? 1 : 0);
            superProperties.put("platform","AndroidApp");
            superProperties.put("miui_version",Build.VERSION.INCREMENTAL);
            superProperties.put("miui_region",toUpperCase(LanguageUtil.region));
            superProperties.put("system_language",LanguageUtil.language);
            SensorsDataAPI.sharedInstance(mApplicationContext).registerSuperProperties(superProperties);
        }catch (JSONException e){
        }
    }

    /**
     * account_id is added only when an account exists and its name is non-empty. The map is copied
     * key by key into a JSONObject for profileSet; any exception along the way leaves the profile
     * unset.
     */
    private void setUserProperties(){
        if (EurUnionUtil.isInEURegion()){
            return;
        }
        try {
            Map<String, String> getUserProperties = new HashMap<>();
            getUserProperties.put("current_default_search_engine",BrowserProviderProxy.getInstance().getReportSearchEngine());
            getUserProperties.put("region",toUpperCase(LanguageUtil.region));
            getUserProperties.put("language",toUpperCase(LanguageUtil.language));
            Account mActiveAccount = MiuiSdkUtil.getXiaomiAccount(mApplicationContext);
            if (mActiveAccount!=null
                    && !TextUtils.isEmpty(mActiveAccount.name)){
                getUserProperties.put("account_id",mActiveAccount.name);
            }

            JSONObject userProperties = new JSONObject();
            for (String key : getUserProperties.keySet()) {
                userProperties.put(key, getUserProperties.get(key));
            }
            SensorsDataAPI.sharedInstance().profileSet(userProperties);
        }
        catch (Exception e){
        }
    }

    private void openAutoTrack(){
        try {
            ArrayList<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);                // $AppStart
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);                  // $AppEnd
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);          // $AppViewScreen
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);                // $AppClick
            SensorsDataAPI.sharedInstance().enableAutoTrack(eventTypeList);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Receives the caller's map before MiStatWrapper adds its region entry, so the event's own
     * properties are just the caller's entries. A JSONException while copying abandons this one
     * event silently.
     */
    public void trackReportEvent(String event, Map<String, String> reportGeneralDataMap){
        if (EurUnionUtil.isInEURegion()){
            return;
        }
        try {
            JSONObject params = new JSONObject();
            for (String key : reportGeneralDataMap.keySet()) {
                params.put(key, reportGeneralDataMap.get(key));
            }
            SensorsDataAPI.sharedInstance(mApplicationContext).track(event, params);
        }catch (JSONException e){
        }
    }

    /**
     * Uses the account name as the login id; with no account or an empty name nothing is sent.
     */
    public void login(){
        if (EurUnionUtil.isInEURegion() ){
            return;
        }
        Account mActiveAccount = MiuiSdkUtil.getXiaomiAccount(mApplicationContext);
        if (mActiveAccount!=null
                && !TextUtils.isEmpty(mActiveAccount.name)){
            SensorsDataAPI.sharedInstance().login(mActiveAccount.name);
        }

    }
    /**
     * Null or empty input is returned unchanged instead of throwing.
     */
    private static String toUpperCase(final String value){
        if (!TextUtils.isEmpty(value)){
            return value.toUpperCase();
        }
        return value;
    }

}
