/*
 * Composite toolbar button that inflates tool_bar_item with a main image and a small tips badge
 * image, and passes the image and badge setters on to those two child views. XML attributes from
 * the ToolBarItem styleable can set the main image, the badge image and the main image's width and
 * height. setEnabled passes the enabled state to both children, so their state-based drawables
 * follow the button.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mi.globalbrowser.mini.R;

public class ToolBarItem extends FrameLayout {
    private static final String TAG = ToolBarItem.class.getSimpleName();
    private ImageView imageItem;
    private ImageView tipsItem;
    public ToolBarItem(Context context) {
        super(context);
        initView(context,null);
    }

    public ToolBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,attrs);
    }

    private void initView(Context context,AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.tool_bar_item,this);
        // The whole item is the click and focus target, not its inner images.
        setClickable(true);
        setFocusable(true);
        imageItem = (ImageView) findViewById(R.id.img_item);
        tipsItem = (ImageView) findViewById(R.id.tips_item);

        //以下代码实现属性的自定义
        if(attrs!=null){
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ToolBarItem);
            // The indexes follow the ToolBarItem styleable order: 0 height, 1 src, 2 width, 3
            // tips. A missing dimension falls back to WRAP_CONTENT (-2).
            Drawable src = array.getDrawable(1);
            Drawable tipSrc = array.getDrawable(3);
            imageItem.getLayoutParams().width = (int) array.getDimension(2, LayoutParams.WRAP_CONTENT);
            imageItem.getLayoutParams().height =(int) array.getDimension(0, LayoutParams.WRAP_CONTENT);

            // A missing drawable leaves whatever the inflated layout already set.
            if (src!=null) imageItem.setImageDrawable(src);
            if (tipSrc!=null) tipsItem.setImageDrawable(tipSrc);
            array.recycle();//注意recycle
        }
    }

    public ImageView getImageItem(){
        return imageItem;
    }

    public void setImageResource(int l) {
        imageItem.setImageResource(l);
    }

    public void setTipsResource(int l) {
        tipsItem.setImageResource(l);
    }

    public void setImageBitmap(Bitmap bm){
        imageItem.setImageBitmap(bm);
    }

    public void setTipsBitmap(Bitmap bm){
        tipsItem.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable d) {
        imageItem.setImageDrawable(d);
    }

    public Drawable getDrawable(){
        return  imageItem.getDrawable();
    }

    public void setTipsVisibility(int visibility) {
        tipsItem.setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The children are enabled together with the frame so that their state-based drawables
        // show the disabled look.
        imageItem.setEnabled(enabled);
        tipsItem.setEnabled(enabled);
    }
}
