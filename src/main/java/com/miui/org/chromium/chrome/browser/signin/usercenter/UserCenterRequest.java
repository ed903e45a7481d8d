/*
 * Loads and saves the signed-in user's cloud-sync switches for bookmarks and history against the
 * user-center server. Each request builds an ApiRequest from common device and account parameters
 * signed with getAppSecret, runs its network call on an RxJava IO thread and delivers the result
 * on the Android main thread. A successful load decrypts the response with getAppKey, turns it
 * into a UserSyncConfig and writes both switches to KvPrefs. It then calls onSuccess on each
 * registered LoadListener and on the optional per-call listener; a failed load calls onFailure on
 * them instead. Saving encrypts the config's JSON as the request body and reports through a
 * SaveCallback. Both paths stop with an error when AccountUtils returns no account token.
 */
package com.miui.org.chromium.chrome.browser.signin.usercenter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.miui.org.chromium.chrome.browser.signin.AccountUtils;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心请求类
 */
public class UserCenterRequest {
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile UserCenterRequest instance;
    /**
     * A copy-on-write list lets notifyListeners iterate a snapshot, so a listener may add or
     * remove listeners from inside its own callback without breaking the loop.
     */
    private CopyOnWriteArrayList<LoadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Captured once when the singleton is built and reused for the account token lookup, the
     * package name and the network type.
     */
    protected Context context = AppInfo.getAppContext();

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static UserCenterRequest getInstance() {
        if (instance == null) {
            synchronized (UserCenterRequest.class) {
                if (instance == null) {
                    instance = new UserCenterRequest();
                }
            }
        }
        return instance;
    }

    private UserCenterRequest() {

    }

    /**
     * Uses the same key that performSave passes to setKey for encrypting save bodies; a subclass
     * can override either getAppKey or this method.
     */
    protected String decryptData(String response) {
        return CryptoUtil.decrypt(getAppKey(), response);
    }

    /**
     * Returns null when the response is empty, reports failure, or decrypts to empty text. A JSON
     * error is logged and also yields null. The response's data is what gets passed to decryptData.
     */
    private UserSyncConfig parseResponse(String response) {
        try {
            if (TextUtils.isEmpty(response)) {
                LogUtil.w("UserCenterRequest", "load response fail !");
                return null;
            }
            ApiResponse apiResponse = ApiResponse.parse(response);
            if (apiResponse.isSuccess()) {
                String data = decryptData(apiResponse.getData());
                LogUtil.d("UserCenterRequest", "data: " + data);
                if (TextUtils.isEmpty(data)) {
                    LogUtil.w("UserCenterRequest", "load response fail, decryptData null !");
                    return null;
                }
                // fromJson falls back to 1 for anything missing, so valid JSON with no
                // "userSyncConfig" object still gives a config with both switches on.
                JSONObject json = new JSONObject(data);
                return UserSyncConfig.fromJson(json);
            } else {
                LogUtil.w("UserCenterRequest", "load response error, code: " + apiResponse.getCode() + ", msg: " + apiResponse.getMessage());
            }
        } catch (JSONException e) {
           LogUtil.e("UserCenterRequest", "load, handleResponse", e);
        }
        return null;
    }

    /**
     * A null config stands for failure: every listener then gets onFailure, with no argument.
     */
    private void notifyListeners(UserSyncConfig config) {
        boolean hasConfig = config != null;
        for (LoadListener listener : listeners) {
            if (hasConfig) {
                listener.onSuccess(config);
            } else {
                listener.onFailure();
            }
        }
    }

    /**
     * Only the exact value 1 turns a switch on; for example bookmark 0 and history 2 both store
     * false.
     */
    private void applyUserSync(UserSyncConfig config) {
        KvPrefs.setSwitchSyncBookmark(config.getBookmark() == 1);
        KvPrefs.setSwitchSyncHistory(config.getHistory() == 1);
    }

    /**
     * Returns null with no network call when config is null; otherwise it signs the common
     * parameters with the app secret and encrypts the JSON body with the app key.
     */
    private String performSave(UserSyncConfig config, Pair<Integer, String> accountInfo) throws IOException {
        if (config == null) {
            LogUtil.i("UserCenterRequest", "performSave userCenterEntity is null !");
            return null;
        }
        ApiRequest.Builder builder = new ApiRequest.Builder(getSaveUrl());
        builder.setSignKey(getAppSecret());
        builder.addSignedParams(buildCommonParams(accountInfo));
        builder.setKey(getAppKey());
        builder.setEncryptedBody(config.toJson());
        return RetrofitHelper.postRequest(builder.build());
    }

    /**
     * A fresh map is built for each request, so the timestamp is in milliseconds at build time.
     * accountInfo must be non-null, which both callers check first; for example the pair (2,
     * "abc") gives userType "2" and client_t "abc".
     */
    protected Map<String, String> buildCommonParams(Pair<Integer, String> accountInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("version_code", String.valueOf(20210915));
        params.put("server_code", "100");
        params.put("r", AppConstants.REGION);
        params.put("pkg", context.getPackageName());
        params.put("version_name", "3.8.1");
        params.put("n", NetworkUtil.getNetworkType(context));
        params.put("d", Build.MODEL);
        params.put("l", AppConstants.LANGUAGE);
        params.put("userType", String.valueOf(accountInfo.first));
        params.put("client_t", accountInfo.second);
        return params;
    }

    /**
     * Both endpoint getters are protected so a subclass can point load and save at other URLs.
     */
    protected String getLoadUrl() {
        return ApiUrls.userCenterLoadUrl;
    }

    protected String getSaveUrl() {
        return ApiUrls.userCenterSaveUrl;
    }

    /**
     * Only listeners registered through addListener hear the result of this call.
     */
    public Disposable loadUserCenter() {
        return loadUserCenterWithListener(null);
    }

    public Disposable loadUserCenterWithListener(final LoadListener listener) {
        return Observable.create(new ObservableOnSubscribe<UserSyncConfig>() {
            @Override
            public void subscribe(ObservableEmitter<UserSyncConfig> emitter) {
                // This runs on the IO thread because subscribeOn applies to the subscribe body, so
                // the token lookup and the fetch stay off the main thread.
                Pair<Integer, String> accountInfo = AccountUtils.getAccountToken(context);
                if (accountInfo == null) {
                    emitter.onError(new RuntimeException("load, AccountInfo is NULL !"));
                    return;
                }
                try {
                    ApiRequest.Builder builder = new ApiRequest.Builder(getLoadUrl());
                    builder.setSignKey(getAppSecret());
                    builder.addSignedParams(buildCommonParams(accountInfo));
                    String response = RetrofitHelper.fetchString(builder.build(), true);
                    // A null parse result becomes an error, so the error consumer below runs
                    // instead of the success consumer.
                    UserSyncConfig userCenterEntity = parseResponse(response);
                    if (userCenterEntity != null) {
                        emitter.onNext(userCenterEntity);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new RuntimeException("UserCenterEntity is NULL !"));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserSyncConfig>() {
                    @Override
                    public void accept(UserSyncConfig userCenterEntity) {
                        // Preferences are written before any listener runs, so listeners that read
                        // KvPrefs already see the new switches.
                        applyUserSync(userCenterEntity);
                        notifyListeners(userCenterEntity);
                        // The per-call listener runs after the registered ones; a listener that is
                        // both registered and passed here is called twice.
                        if (listener != null) {
                            listener.onSuccess(userCenterEntity);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Registered listeners are told of the failure too, even though this
                        // call's caller may not be one of them.
                        notifyListeners(null);
                        if (listener != null) {
                            listener.onFailure();
                        }
                        LogUtil.e("UserCenterRequest", "load", throwable);
                    }
                });
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each removeListener call
     * removes only one copy.
     */
    public void addListener(LoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Both methods are called on the main thread, through observeOn in loadUserCenterWithListener.
     */
    public interface LoadListener {
        void onSuccess(UserSyncConfig userCenterEntity);

        void onFailure();
    }

    public interface SaveCallback {
        void onSuccess();

        void onError();
    }

    /**
     * Success here depends only on the server's isSuccess flag. The response data is not
     * decrypted, and KvPrefs and the registered LoadListeners are left unchanged.
     */
    public Disposable saveUserCenter(final UserSyncConfig config, final SaveCallback callback) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                Pair<Integer, String> accountInfo = AccountUtils.getAccountToken(context);
                if (accountInfo == null) {
                    emitter.onError(new RuntimeException("save, AccountInfo is NULL !"));
                    return;
                }
                try {
                    String response = performSave(config, accountInfo);
                    // An empty response is only logged here; it still goes through the same parse
                    // and isSuccess check below.
                    if (TextUtils.isEmpty(response)) {
                        LogUtil.w("UserCenterRequest", "save response fail !");
                    }
                    ApiResponse apiResponse = ApiResponse.parse(response);
                    if (apiResponse.isSuccess()) {
                        emitter.onNext(true);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new RuntimeException("save response error, code: " + apiResponse.getCode() + ", msg: " + apiResponse.getMessage()));
                    }
                } catch (IOException e) {
                    emitter.onError(e);
                } catch (JSONException e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // callback may be null, which makes the save fire-and-forget, with the
                        // outcome only logged on error.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (callback != null) {
                            callback.onError();
                        }
                        LogUtil.e("UserCenterRequest", "save", throwable);
                    }
                });
    }

    public void removeListener(LoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Used in both directions, to decrypt load responses and to encrypt save bodies; getAppSecret
     * only signs the request parameters.
     */
    protected String getAppKey() {
        return "YOUR_APP_KEY";
    }

    protected String getAppSecret() {
        return "YOUR_APP_SECRET";
    }
}
