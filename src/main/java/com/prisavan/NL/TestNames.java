/*
 * Plain holder for one test row shown under a lab visit: its name, its sample status (compared
 * with "Completed" before a report can be opened) and the URL of its report file.
 */
package com.prisavan.NL;

public class TestNames {
    private String testname;
    private String rptstatus;
    private String reporturl;

    public String getTestname() {
        return testname;
    }

    public void setTestname(String testname) {
        this.testname = testname;
    }

    public String getRptstatus() {
        return rptstatus;
    }

    public void setRptstatus(String rptstatus) {
        this.rptstatus = rptstatus;
    }

    public String getReporturl() {
        return reporturl;
    }

    public void setReporturl(String reporturl) {
        this.reporturl = reporturl;
    }
}
