/*
 * One row of the suggestion list. It binds a SuggestItem by storing it as the view's tag, setting
 * the background and rebuilding the label chips, and it fills in the icon and title through its
 * setters. The constructor registers the view with ImageCache. When the cache reports a URL,
 * update checks it against the bound item's image and posts the bitmap to the icon through a
 * Handler. Label, button and icon drawables are looked up by a name built from the item's type or
 * name, with fixed fallbacks when no such drawable exists.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SuggestionView extends BaseSuggestionView implements Observer {
	public interface WindowVisibleHeightListener {
		int getVisibleHeight();
	}

	protected ImageView iconView;
	protected List<TextView> labelViews;
	protected int labelPadding;
	protected WindowVisibleHeightListener windowVisibleHeightListener;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the view.
	 */
	protected Handler uiHandler;
	protected TextView titleView;
	/** Set to keep the row's button clicks out of the reports. */
	protected boolean reportDisabled;

	public void bind(SuggestItem t) {
		if (t != null) {
			setBackgroundResource(getBackgroundResource());
			// loadIconImage later reads this tag to decide whether a cache update still belongs to
			// this row.
			setTag(t);
			addLabels(t);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	public void update(Observable o, Object arg) {
		loadIconImage((String) arg);
	}

	public SuggestionView(Context context) {
		super(context);
		this.labelPadding = context.getResources().getDimensionPixelSize(2131166118);
		this.uiHandler = new Handler();
		ImageCache.getInstance().addObserver(this);
	}

	public void setIcon(int resId) {
		this.iconView.setImageResource(resId);
	}

	public void setIconImageAlpha(int alpha) {
		this.iconView.setImageAlpha(alpha);
	}

	public void setTitle(SuggestItem t) {
		// Only search items whose title starts with the last typed query get styling; all others
		// show the plain title.
		if (TextUtils.isEmpty(SuggestionWrapper.lastQuery) || !TextUtils.equals(t.type, "search") || !t.title.startsWith(SuggestionWrapper.lastQuery)) {
			this.titleView.setText(t.title);
			return;
		}
		SpannableString spanableText = new SpannableString(t.title);
		int end = t.title.length();
		// Bolds the completed tail. Last query "cat" and title "catalog" give start 3 and end 7,
		// so "alog" is bold. A title equal to the query gives an empty span, so nothing is bold.
		int start = SuggestionWrapper.lastQuery.length();
		if (start > end) {
			start = end - 1;
		}
		spanableText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.titleView.setText(spanableText);
	}

	public void setTitleTextColor(int colorId) {
		this.titleView.setTextColor(colorId);
	}

	public void setWindowVisibleHeightListener(WindowVisibleHeightListener l) {
		this.windowVisibleHeightListener = l;
	}

	protected TextView createButton(final String text, final String url) {
		TextView b = new TextView(this.context);
		b.setText(text);
		b.setGravity(Gravity.CENTER);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty url opens nothing, but the click is still reported unless
				// reportDisabled is set.
				if (!TextUtils.isEmpty(url)) {
					SuggestionView.this.actionListener.onQuerySelected(url, null, null);
				}
				if (!SuggestionView.this.reportDisabled) {
					SuggestionReporter.reportButtonClick(SuggestionView.this.getContext(), text, url);
				}
			}
		});
		return b;
	}

	protected TextView createLabelView(SuggestItem.Label l) {
		if (l == null) {
			return null;
		}
		TextView tv = new TextView(this.context);
		tv.setText(l.text);
		tv.setBackgroundResource(getLabelBackgroundRes(l.icon));
		tv.setGravity(Gravity.CENTER);
		tv.setTextAppearance(this.context, 2131887021);
		tv.setPadding(this.labelPadding, 0, this.labelPadding, 0);
		// Labels are dimmed to 30 percent opacity in night mode.
		tv.setAlpha(this.nightMode ? 0.3f : 1.0f);
		return tv;
	}

	public int getButtonBackgroundRes(String type) {
		// getIdentifier returns 0 when no drawable has that name, so unknown types fall back to
		// the default. For example, type "news" looks up suggestion_button_bg_news.
		int id = this.context.getResources().getIdentifier("suggestion_button_bg_" + type, "drawable", this.context.getPackageName());
		return id == 0 ? 2131232074 : id;
	}

	protected Drawable getIconDrawable(String defaultName, String icon, String type) {
		// A cached bitmap for the icon URL comes first. Otherwise the drawable named after
		// defaultName is used, or else the fallback.
		Bitmap bmp = ImageCache.getInstance().getBitmap(icon, true);
		if (bmp != null) {
			return new BitmapDrawable(bmp);
		}
		String pkgname = this.context.getPackageName();
		int resId = 0;
		int id = this.context.getResources().getIdentifier("suggestion_" + defaultName, "drawable", pkgname);
		if (id != 0) {
			resId = id;
		} else {
			resId = 2131232075;
		}
		return this.context.getResources().getDrawable(resId);
	}

	protected int getLabelBackgroundRes(String type) {
		int id = this.context.getResources().getIdentifier("suggestion_label_bg_" + type, "drawable", this.context.getPackageName());
		return id == 0 ? 2131232085 : id;
	}

	protected int getPrimaryColor(boolean b) {
		return this.context.getResources().getColor(b ? 2131100571 : 2131100570);
	}

	protected int getSecondaryColor(boolean b) {
		return this.context.getResources().getColor(b ? 2131100569 : 2131100568);
	}

	protected void addLabels(SuggestItem t) {
		// A recycled row drops the labels of the item it showed before.
		if (this.labelViews != null) {
			for (TextView v : this.labelViews) {
				removeView(v);
			}
			this.labelViews = null;
		}
		// Rows without labels leave labelViews null, which layoutLabels treats as nothing to
		// place.
		if (t != null && t.labels != null && t.labels.length > 0) {
			this.labelViews = new ArrayList();
			for (SuggestItem.Label l : t.labels) {
				if (l != null) {
					TextView labelView = createLabelView(l);
					this.labelViews.add(labelView);
					addView(labelView);
				}
			}
		}
	}

	protected boolean hasMeasuredSize(View v) {
		// True only when both measured dimensions are nonzero.
		return (v.getMeasuredHeight() == 0 || v.getMeasuredWidth() == 0) ? false : true;
	}

	protected boolean isVisibleView(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	protected void layoutLabels(int start, int top, int height) {
		if (this.labelViews != null && this.labelViews.size() > 0) {
			TextView v;
			int l, t = 0;
			for (int i = 0; i < this.labelViews.size(); i++) {
				v = this.labelViews.get(i);
				// Each label begins one padding right of where the previous one ends.
				l = (start += this.labelPadding);
				// Measured with unspecified specs, so each label takes its natural text size.
				v.measure(0, 0);
				if (t == 0) {
					// The first label is centred vertically within height below top, and later
					// labels share its top. With top 0, height 60 and a label height of 20, t is
					// 20.
					t = ((height - v.getMeasuredHeight()) >> 1) + top;
				}
				// Labels flow left to right. With start 100, padding 8 and a width of 40, the
				// first label spans 108 to 148 and the next begins at 156.
				int r = start = l + v.getMeasuredWidth();
				int b = t + v.getMeasuredHeight();
				v.layout(l, t, r, b);
			}
		}
	}

	protected void loadIconImage(String url) {
		SuggestItem t = (SuggestItem) getTag();
		// The update applies only if the row still shows an item whose image is this URL and its
		// icon is visible. A recycled row therefore ignores images meant for its previous item.
		if (t != null && t.image != null && this.iconView != null && this.iconView.getVisibility() == View.VISIBLE && t.image.equals(url)) {
			final Bitmap bmp = ImageCache.getInstance().getBitmap(t.image, false);
			if (bmp != null) {
				this.uiHandler.post(new Runnable() {
					public void run() {
						SuggestionView.this.iconView.setImageBitmap(bmp);
					}
				});
			}
		}
	}

	public void setIcon(Drawable icon) {
		this.iconView.setImageDrawable(icon);
	}

	public void setTitleTextColor(ColorStateList colorList) {
		this.titleView.setTextColor(colorList);
	}

	public void setIcon(Bitmap icon) {
		this.iconView.setImageBitmap(icon);
	}
}
