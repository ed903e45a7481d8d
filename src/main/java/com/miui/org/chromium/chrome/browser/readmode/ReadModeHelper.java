/*
 * Holds the extraction script as one string and injects it into a given web view. The result comes
 * back only through the page's readmode interface, never as a return value, so that interface must
 * be on the page before prepare runs. Parent elements are scored by the total text of their
 * paragraphs, and the highest score wins.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.webkit.WebView;

import miui.globalbrowser.common.util.JavaScriptUtils;

/**
 * Runs the article extraction script on a loaded page. When the page holds an article, the script
 * hands it to the page's "readmode" JavaScript interface as onReadModeDataReady(title, content,
 * nextPageUrl); a page without enough paragraph text gets no call. The content is the article's
 * paragraphs as HTML, the next page address is the page's rel=next link or a link whose text says
 * "next" ("" when there is none).
 */
public class ReadModeHelper {
    /**
     * The least amount of paragraph text a page needs to count as an article.
     */
    static final int MIN_ARTICLE_LENGTH = 200;

    /**
     * Paragraphs under 20 trimmed characters are ignored, and each of the others adds its length
     * to its parent's temporary __rmScore. That property is deleted again after the best parent is
     * picked. The first parent to reach the top score wins a tie. E.g. a div whose paragraphs have
     * 150 and 80 characters scores 230 and passes the 200 minimum. Only the winner's direct
     * children of the listed block tags are copied. The title is the first h1's text, else
     * document.title. The next link is a rel=next element, else the first anchor whose whole text
     * matches a fixed set of link texts.
     */
    static final String EXTRACT_SCRIPT = "(function(){"
            + "if(!window.readmode||!document.body)return;"
            + "var best=null,bestLen=0,ps=document.getElementsByTagName('p');"
            + "var scores=[];"
            + "for(var i=0;i<ps.length;i++){var p=ps[i],par=p.parentNode,len=(p.textContent||'').trim().length;"
            + "if(!par||len<20)continue;"
            + "if(par.__rmScore===undefined){par.__rmScore=0;scores.push(par);}"
            + "par.__rmScore+=len;}"
            + "for(var j=0;j<scores.length;j++){if(scores[j].__rmScore>bestLen){bestLen=scores[j].__rmScore;best=scores[j];}"
            + "delete scores[j].__rmScore;}"
            + "if(!best||bestLen<" + MIN_ARTICLE_LENGTH + ")return;"
            + "var html='',kids=best.children;"
            + "for(var k=0;k<kids.length;k++){var t=kids[k].tagName;"
            + "if(/^(P|H[1-6]|BLOCKQUOTE|PRE|UL|OL|IMG|FIGURE)$/.test(t))html+=kids[k].outerHTML;}"
            + "var h1=document.getElementsByTagName('h1')[0];"
            + "var title=(h1&&h1.textContent.trim())||document.title||'';"
            + "var next='',rel=document.querySelector('link[rel=next],a[rel=next]');"
            + "if(rel&&rel.href){next=rel.href;}else{var as=document.getElementsByTagName('a');"
            + "for(var m=0;m<as.length;m++){var s=(as[m].textContent||'').trim();"
            + "if(as[m].href&&/^(next( page)?|next chapter|\\u4e0b\\u4e00\\u9875|\\u4e0b\\u4e00\\u7ae0|\\u203a|\\u00bb)$/i.test(s)){next=as[m].href;break;}}}"
            + "window.readmode.onReadModeDataReady(title,html,next);"
            + "})();";

    public static void prepare(WebView webView) {
        // A null view is ignored; the script itself also returns without a call when the page has
        // no readmode interface or no body.
        if (webView == null) {
            return;
        }
        JavaScriptUtils.executeJSCode(webView, EXTRACT_SCRIPT);
    }
}
