/*
 * Collects rewritten playlist text line by line, each line ending in CRLF. It also carries the
 * HTTP type and return code given to the parser, the playlist type (-1 until set) and a live flag
 * that stays true until cleared.
 */
package com.quadarix.middleware.agent.m3u8;

public class M3u8File {
    private StringBuffer txtContent_ = new StringBuffer();
    private String httpType = "";
    private boolean m_bIsLive = true;
    private int m_type = -1;
    private int retCode;

    public void sethttpType(String mType) {
        this.httpType = mType;
    }

    public String gethttpType() {
        return this.httpType;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getRetCode() {
        return this.retCode;
    }

    public void setType(int mType) {
        this.m_type = mType;
    }

    public int getType() {
        return this.m_type;
    }

    public void setIsLive(boolean bIsLive) {
        this.m_bIsLive = bIsLive;
    }

    public boolean isLive() {
        return this.m_bIsLive;
    }

    /**
     * toString returns exactly what was added here, in order.
     */
    public void addLine(String line) {
        this.txtContent_.append(line + "\r\n");
    }

    @Override
    public String toString() {
        return this.txtContent_.toString();
    }
}
