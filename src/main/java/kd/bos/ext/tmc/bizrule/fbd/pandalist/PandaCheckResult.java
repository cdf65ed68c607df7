/*
 * Holds the outcome of checking one bill against one list scheme, and orders outcomes so the most
 * precise comes first. The list kind and org score are fixed at construction; the match score, the
 * match and control flags, and the list number, scheme name, fields and messages are filled in
 * afterwards through setters.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

/**
 * 黑白名单方案匹配结果
 * <p>
 * Sorted most precise first: the org score (0 when the list's creating org is the bill's org,
 * else 1), then the match score (lower is more precise).
 */
public class PandaCheckResult implements Comparable<PandaCheckResult> {

    /**
     * 是否白名单
     */
    private final Boolean whiteList;

    /**
     * 组织匹配分
     */
    private final Integer orgMatch;

    /**
     * 匹配分，小于0为未匹配
     */
    private int matchType;

    private Boolean match;

    /**
     * 是否管控
     */
    private Boolean control;

    private String pandaNumber;

    private String schemaName;

    private String billMatchIdField;

    private String billNotifyField;

    private String matchTip;

    private String warningMsg;

    public PandaCheckResult(Boolean whiteList, Integer orgMatch) {
        this.whiteList = whiteList;
        this.orgMatch = orgMatch;
    }

    /**
     * Org score first, then match score, both ascending: a result with org score 0 and match score
     * 3 sorts before one with 1 and 0. Both org scores must be set, since Integer.compare unboxes
     * them; the match score starts at 0.
     */
    @Override
    public int compareTo(PandaCheckResult other) {
        int byOrg = Integer.compare(orgMatch, other.orgMatch);
        return byOrg != 0 ? byOrg : Integer.compare(matchType, other.matchType);
    }

    public Boolean getWhiteList() {
        return whiteList;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public Boolean getMatch() {
        return match;
    }

    public void setMatch(Boolean match) {
        this.match = match;
    }

    public Boolean getControl() {
        return control;
    }

    public void setControl(Boolean control) {
        this.control = control;
    }

    public String getPandaNumber() {
        return pandaNumber;
    }

    public void setPandaNumber(String pandaNumber) {
        this.pandaNumber = pandaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setBillMatchIdField(String billMatchIdField) {
        this.billMatchIdField = billMatchIdField;
    }

    public void setBillNotifyField(String billNotifyField) {
        this.billNotifyField = billNotifyField;
    }

    public void setMatchTip(String matchTip) {
        this.matchTip = matchTip;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }
}
