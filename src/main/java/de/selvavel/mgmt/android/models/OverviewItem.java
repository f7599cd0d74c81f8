/*
 * A titled group of data sets, each with a name, a status and a whole-number value.
 */
package de.selvavel.mgmt.android.models;

import java.util.ArrayList;
import java.util.List;

public class OverviewItem {
    private String title;
    /**
     * Starts empty, so getData returns null only if setData stored null.
     */
    private List<Data> data = new ArrayList<>();

    public List<Data> getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Inner, not static, so each Data has to be created through an OverviewItem instance.
     */
    public class Data {
        private String dataSetName;
        /**
         * Boxed so that a missing status or value can be null instead of 0.
         */
        private Integer dataSetStatus;
        private Integer dataSetValue;

        public String getDataSetName() {
            return dataSetName;
        }

        public Integer getDataSetStatus() {
            return dataSetStatus;
        }

        public Integer getDataSetValue() {
            return dataSetValue;
        }

        public void setDataSetName(String dataSetName) {
            this.dataSetName = dataSetName;
        }

        public void setDataSetStatus(Integer dataSetStatus) {
            this.dataSetStatus = dataSetStatus;
        }

        public void setDataSetValue(Integer dataSetValue) {
            this.dataSetValue = dataSetValue;
        }
    }
}
