// The ad check that AdCheckHelper runs in a page: when an element of the page matches one of the hiding
// selectors of the page's rules (adChecker.getElemhideSelectors), the page shows ads, and it tells adChecker.
function checkHide(url, tabId) {
    var selectors = JSON.parse(adChecker.getElemhideSelectors());
    for (var i = 0; i < selectors.length; i++) {
        if (document.querySelector(selectors[i])) {
            adChecker.onAdDetected(url, tabId);
            return;
        }
    }
}
