/*
 * Carries an event name and an attribute map to ReportDataHelper. Builder copies the caller's
 * String map into its own map, and build copies that again into the new bean, so later changes to
 * the caller's map do not reach a built bean. Null or empty maps just leave the bean's map empty.
 */
package miui.globalbrowser.common_business.report;

import java.util.HashMap;
import java.util.Map;

public class ReportDataBean {

    private String mEvent;
    private Map<String, Object> mDataMap = new HashMap<>();

    public Map<String, Object> getReportDataMap() {
        return mDataMap;
    }

    public String getEvent() {
        return mEvent;
    }

    void setReportDataMap(Map<String, Object> reportDataMap) {
        if (reportDataMap == null || reportDataMap.isEmpty()) {
            return;
        }

        mDataMap.putAll(reportDataMap);
    }

    void setEvent(String event) {
        this.mEvent = event;
    }

    public static class Builder {
        private String mEvent;
        private Map<String, Object> mDataMap = new HashMap<>();

        public Builder setEvent(String event) {
            mEvent = event;
            return this;
        }

        public Builder setReportDataMap(Map<String, String> strMap) {
            if (strMap == null || strMap.isEmpty()) {
                return this;
            }
            mDataMap.putAll(strMap);
            return this;
        }

        public ReportDataBean build() {
            ReportDataBean dataBean = new ReportDataBean();
            dataBean.setEvent(mEvent);
            dataBean.setReportDataMap(mDataMap);
            return dataBean;
        }

    }


}
