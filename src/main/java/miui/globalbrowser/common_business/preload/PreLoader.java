/*
 * Caches values that a Loader produces per key and tracks each key's load state. preLoad marks the
 * key Loading and then runs the loader through BrowserExecutorManager's background tasks. The
 * result is stored as LoadedSuc, or the key is marked LoadedFail when the loader returns null.
 * get, remove and getPreLoadStatus read or clear the two maps, and every access to the maps holds
 * the lock on this PreLoader.
 */
package miui.globalbrowser.common_business.preload;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;

public class PreLoader<Key,Result> {

    public enum PreLoadStatus{
        None,
        Loading,
        LoadedSuc,
        LoadedFail,

    }
    private Map<Key,Result> mResultMap=new HashMap<>();

    private Map<Key,PreLoadStatus> mStatus=new HashMap<>();

    /**
     * 在后台线程预加载数据
     */
    public void preLoad(final Key key, final Loader<Key, Result> loader){

        synchronized (PreLoader.this){
            // Set before posting, so a status check made right after preLoad already sees Loading
            // rather than None.
            mStatus.put(key,PreLoadStatus.Loading);
        }
        BrowserExecutorManager.postForBackgroundTasks(new Runnable()
        {
            @Override
            public void run() {
                // Runs outside the lock, so a slow loader does not block get or remove. If load
                // throws, the status stays Loading.
                Result result = loader.load(key);
                synchronized(PreLoader.this)
                {
                    if  (null==result)
                    {
                        mStatus.put(key,PreLoadStatus.LoadedFail);
                    }else
                    {
                        mStatus.put(key,PreLoadStatus.LoadedSuc);
                        mResultMap.put(key,result);
                    }
                }

            }
        });
    }

    /**
     * 获取已经加载的数据，可能为null
     */
    public Result get(Key key){
        synchronized (PreLoader.this){
            if(mResultMap.containsKey(key)){
                return mResultMap.get(key);
            }
            return null;
        }

    }

    /**
     * 移除预加载的数据。注意，preLoad的时候也要保证remove pre load data
     */
    public Result remove(Key key){
        synchronized (PreLoader.this){
            if(mStatus.containsKey(key)){
                mStatus.remove(key);
            }
            if(mResultMap.containsKey(key)){
                return mResultMap.remove(key);
            }
            return null;
        }
    }


    public PreLoadStatus getPreLoadStatus(Key key){
        synchronized (PreLoader.this){
            if(mStatus.containsKey(key)){
                return mStatus.get(key);

            }
        }

        return PreLoadStatus.None;
    }




}
