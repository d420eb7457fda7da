/*
 * Holds one result of a tag, alias or property request as plain fields filled by setters; nothing
 * here reads them back, and a field no setter touched keeps Java's default of 0, false or null.
 */
package cn.jpush.android.api;

import java.util.Map;
import java.util.Set;

/** The result of a tag/alias/property call, handed to the app's message receiver. */
public class JPushMessage {
    private int errorCode;
    private long sequence;
    private Set<String> tags;
    private String alias;
    private String checkTag;
    private boolean tagCheckStateResult;
    private boolean tagCheckOperator;
    /**
     * The setter stores the caller's map itself, not a copy, so later changes to that map show
     * here.
     */
    private Map<String, Object> pros;

    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setSequence(long sequence) { this.sequence = sequence; }
    public void setTags(Set<String> tags) { this.tags = tags; }
    public void setAlias(String alias) { this.alias = alias; }
    public void setCheckTag(String checkTag) { this.checkTag = checkTag; }
    public void setTagCheckStateResult(boolean result) { this.tagCheckStateResult = result; }
    public void setTagCheckOperator(boolean operator) { this.tagCheckOperator = operator; }
    public void setPros(Map<String, Object> pros) { this.pros = pros; }
}
