/*
 * Wraps the MiStat SDK in a lazily created singleton. It does nothing until init succeeds, and
 * does nothing at any time while EurUnionUtil reports the EU region. init configures upload,
 * exception catching and self stats. The page and count methods forward to the SDK only after
 * that, so calls made earlier are dropped.
 */
package miui.globalbrowser.common_business.report;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.mistatistic.sdk.BuildSetting;
import com.xiaomi.mistatistic.sdk.MiStatException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Map;

import miui.globalbrowser.common.network.EurUnionUtil;
import miui.globalbrowser.common.util.LanguageUtil;

public class MiStatWrapper {

    private boolean mIsInit = false;
    private Context mContext;

    private MiStatWrapper() {

    }

    public static MiStatWrapper getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final MiStatWrapper INSTANCE = new MiStatWrapper();
    }


    /**
     * mIsInit is set only after every SDK call succeeds, so an EU-region call or a throwing SDK
     * call leaves it false and a later init tries again. The context is stored even in the EU
     * case. The upload policy's second argument is 90 000 ms, that is 90 seconds.
     */
    public void init(Context applicationContext) {
        if (mIsInit) {
            return;
        }
        this.mContext = applicationContext;
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        try {
            String appId = "YOUR_MISTAT_APP_ID";
            String appKey = "YOUR_MISTAT_APP_KEY";
            String channel = "miui";
            MiStatInterface.initialize(applicationContext, appId, appKey, channel);
            MiStatInterface.setUploadPolicy(0, 90 * 1000L);
            MiStatInterface.enableExceptionCatcher(true);
            BuildSetting.enableSelfStats();
            mIsInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void recordPageStart(Activity activity, String pageClassName) {
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        if (mIsInit) {
            try {
                MiStatInterface.recordPageStart(activity, pageClassName);
            } catch (MiStatException e) {
                e.printStackTrace();
            }
        }
    }

    public void recordPageEnd(Activity activity, String label) {
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        if (mIsInit) {
            try {
                MiStatInterface.recordPageEnd(activity, label);
            } catch (MiStatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a "region" entry into the caller's own map before sending. The event id is prefixed,
     * so "homepage_op" is recorded as "G_homepage_op" in both id arguments. A null map is sent
     * without region.
     */
    public void recordCountEvent(String eventId, Map<String,String> attrMap) {
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        if (mIsInit) {
            if (attrMap!=null){
                attrMap.put("region",LanguageUtil.region);
            }
            MiStatInterface.recordCountEventAnonymous("G_" + eventId, "G_" + eventId,attrMap);
        }
    }
}
