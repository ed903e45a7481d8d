/*
 * Tracks which of several instruction plans is active. `setPlans` records how many there are, and
 * `nextPlan` advances while `hasNextPlan` reports one remaining.
 */
package miui.globalbrowser.news.webconverter;

import org.json.JSONArray;

public class BaseConverterData {
    protected int planCount;
    protected int planIndex;

    /**
     * Example: with 3 plans, indexes 0 and 1 have a next plan and index 2 does not.
     */
    public boolean hasNextPlan() {
        return  planIndex < planCount - 1;
    }

    public void nextPlan() {
        ++planIndex;
    }

    public void setPlans(JSONArray array) {
        planCount = array.length();
    }
}
