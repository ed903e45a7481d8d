/*
 * Process-wide entry point that sends string-keyed preloads to one of two PreLoader instances: one
 * for Drawable, one for Bitmap. Every method that takes a class picks the instance from that class
 * and throws a RuntimeException for any other class. Callers therefore pass the same class to
 * preLoad, get, getPreLoadStatus and remove to reach the same entry. An empty key is ignored, or
 * answered with null or None.
 */
package miui.globalbrowser.common_business.preload;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class PreLoaders {

    private PreLoader<String, Drawable> mStringDrawablePreLoader=new PreLoader<>();

    private PreLoader<String, Bitmap> mStringBitmapPreLoader=new PreLoader<>();

    private PreLoaders(){

    }

    /**
     * Holder is initialised on the first call, and JVM class initialisation makes the single
     * instance get created once even with concurrent callers.
     */
    public static PreLoaders getInstance(){
        return Holder.instance;
    }

    private static class Holder {
        private static final PreLoaders instance= new PreLoaders();
    }

    /**
     * 加载图片数据
     */
    public void preLoad(String key, Loader<String,Bitmap> loader){
        if(TextUtils.isEmpty(key)){
            return ;
        }
        mStringBitmapPreLoader.preLoad(key,loader);
    }

    /**
     * 加载图片数据
     */
    public void preLoad(String key,Class resultClass){
        if(TextUtils.isEmpty(key)){
            return ;
        }

        if(resultClass==Drawable.class){
            // A new GlideDrawablePreLoader is created for each call.
            mStringDrawablePreLoader.preLoad(key,new GlideDrawablePreLoader());

        }else if(resultClass==Bitmap.class){
            mStringBitmapPreLoader.preLoad(key,new GlideBitmapPreLoader());
        }else{
            throw new RuntimeException("not support "+resultClass+" preloader()");
        }

    }


    /**
     * 获取已经加载的数据，可能为null
     */
    public <Result> Result get(String key, Class<Result> resultClass){
        if(TextUtils.isEmpty(key)){
            return null;
        }
        if(resultClass==Drawable.class){
            // Class.cast accepts null, so a key that is still loading, failed or was never
            // preloaded yields null.
            return resultClass.cast(mStringDrawablePreLoader.get(key));

        }else if(resultClass==Bitmap.class){
            return resultClass.cast(mStringBitmapPreLoader.get(key));
        }else{
            throw new RuntimeException("not support "+resultClass+" get()");
        }


    }


    /**
     * 移除预加载的数据。注意，preLoad的时候也要保证remove pre load data
     */
    public void remove(String key, Class resultClass){
        if(TextUtils.isEmpty(key)){
            return ;
        }
        if(resultClass==Drawable.class){
            mStringDrawablePreLoader.remove(key);

        }else if(resultClass==Bitmap.class){
            mStringBitmapPreLoader.remove(key);
        }else{
            throw new RuntimeException("not support "+resultClass+" remove()");
        }

    }


    public PreLoader.PreLoadStatus getPreLoadStatus(String key, Class resultClass){
        if(TextUtils.isEmpty(key)){
            return PreLoader.PreLoadStatus.None;
        }
        if(resultClass==Drawable.class){
            return mStringDrawablePreLoader.getPreLoadStatus(key);

        }else if(resultClass==Bitmap.class){
            return mStringBitmapPreLoader.getPreLoadStatus(key);
        }
        throw new RuntimeException("not support "+resultClass+" getPreLoadStatus()");

    }


}
