package com.drarono.eonreston.bean;

/**
 * Groups one Detail, one Analysis and one Summary in a single object. Each reference starts null
 * and is set and read on its own, with no check that the three belong to the same record.
 */
public class HistoryDwon_Data_bean {

    private Detail detail;
    private Analysis analysis;
    private Summary summary;

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }
}
