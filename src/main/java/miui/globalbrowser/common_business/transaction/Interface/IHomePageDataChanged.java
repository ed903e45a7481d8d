package miui.globalbrowser.common_business.transaction.Interface;

import miui.globalbrowser.common_business.provider.HomePageSettingBean;

/**
 * The interface for homePage data changed
 */
public interface IHomePageDataChanged {
    /**
     * Through ObserverManager's callback proxy, all live observers receive the same bean instance.
     */
    void HomePageDataChanged(HomePageSettingBean homePageSettingBean);
}
