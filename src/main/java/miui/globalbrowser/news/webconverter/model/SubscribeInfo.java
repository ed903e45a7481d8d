/*
 * Holds one channel's display data and subscription flag as a plain mutable bean that callers fill
 * through setters. Only isValid and toString do anything with the fields.
 */
package miui.globalbrowser.news.webconverter.model;

import android.text.TextUtils;

public class SubscribeInfo {

    private String link;
    private String name;
    private String subhead;
    private String icon;
    private boolean subscribed;

    private String headerImg;

    public String getName() {
        return name;
    }

    public String getSubhead() {
        return subhead;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }
    public String getHeaderImg() {
        return headerImg;
    }


    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Needs both name and icon to be non-empty. Link, subhead and headerImg may be missing, so a
     * name with a null icon is invalid, while a name and icon with no link are valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(icon);
    }

    public void setHeaderImg(String headerImg) {
        this.headerImg = headerImg;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * Appends every field to Object's default string, so the output begins with the class name and
     * hash code.
     */
    @Override
    public String toString() {
        return super.toString() + " link =" + link + " name= " + name
                + " subhead= " + subhead + " icon= " + icon +
                " subscribed= " + subscribed + " headerImg= " + headerImg;
    }
}
