// Stand-in for the download manager library's task report (no registry here serves the library):
// the fields that EasyDownload reads.
package com.golshadi.majid.report;

public class ReportStructure {
    public int id;
    public String name;
    public String url;
    public String saveAddress;
    /** 0, 1 new, 2 downloading, 3 paused, 4 rebuilding, 5 completed, 6 error */
    public volatile int state;
    public long fileSize;
    public long downloadLength;
    public double percent;
}
