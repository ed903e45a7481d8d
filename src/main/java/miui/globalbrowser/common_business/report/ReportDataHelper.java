/*
 * Sends a ReportDataBean to Firebase Analytics on the IO thread used by IoThreadHelper. The event
 * name and every key lose their whitespace and have '&' turned into '_'. Each value is stored in a
 * Bundle according to its runtime type, and beans with no event name are dropped.
 */
package miui.globalbrowser.common_business.report;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common_business.intent.IoThreadHelper;

public class ReportDataHelper {


    public static void reportAsync(final ReportDataBean reportDataBean) {
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                report(reportDataBean);
            }
        });
    }

    private static void report(ReportDataBean reportDataBean) {

        if (reportDataBean == null || TextUtils.isEmpty(reportDataBean.getEvent())) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppInfo.getAppContext());
        Bundle bundle = new Bundle();
        Map<String, Object> reportGeneralDataMap = reportDataBean.getReportDataMap();
        // event names are sent without whitespace and with '&' replaced by '_'
        Pattern blankSpacep = Pattern.compile("\\s*|\t|\r|\n");

        String event = reportDataBean.getEvent();
        Matcher blankSpaceM = blankSpacep.matcher(event);
        event = blankSpaceM.replaceAll("");
        event = event.replaceAll("&","_");
        Set<String> keySet = reportGeneralDataMap.keySet();
        // Empty keys are skipped here; null values are skipped inside putValue2Bundle.
        for (String key : keySet) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = reportGeneralDataMap.get(key);
            putValue2Bundle(reportDataBean,bundle,key,value);
        }
        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Example with region "in": key "tab count" becomes "tabcount". String "new tab" is stored as
     * "r:in|newtab" and Integer 3 as "r:in|value:3". Long, Float, Double, Boolean and Character
     * keep their types, and any other value type is not stored at all.
     */
    private static void putValue2Bundle(ReportDataBean reportDataBean,Bundle bundle, String key, Object value) {
        if (bundle == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        // The pattern also matches the empty string, but replacing with "" still removes only
        // whitespace runs, so a key made only of spaces becomes an empty key.
        Pattern blankSpacep = Pattern.compile("\\s*|\t|\r|\n");
        Matcher blankSpaceM = blankSpacep.matcher(key);
        String blankSpaceKey = blankSpaceM.replaceAll("");
        String newKey = blankSpaceKey.replaceAll("&","_");
        if (value instanceof Integer){
            bundle.putString(newKey,"r:"+ LanguageUtil.region+"|value:"+String.valueOf(value));
        } else if (value instanceof  Long){
            bundle.putLong(newKey, (Long) value);
        } else if (value instanceof String){
            Matcher m = blankSpacep.matcher((String)value);
            String string = "r:"+ LanguageUtil.region+"|"+ m.replaceAll("");
            bundle.putString(newKey, string);
        } else if(value instanceof Float){
            bundle.putFloat(newKey, (Float) value);
        } else if (value instanceof Double){
            bundle.putDouble(newKey, (Double) value);
        } else if(value instanceof Boolean){
            bundle.putBoolean(newKey, (Boolean) value);
        } else if(value instanceof Character)
        {
            bundle.putChar(newKey, (Character) value);
        }
    }


}
