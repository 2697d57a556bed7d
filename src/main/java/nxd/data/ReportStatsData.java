package nxd.data;

/**
 * Traffic figures over a period, read from the request log.
 */
public class ReportStatsData {

    public long reqSum = 0;
    public int reqCnt = 0;
    public long blockSum = 0;
    public int blockCnt = 0;
    public int domainCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;
}
