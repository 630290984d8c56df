package com.pellavo.paythunderexpress.holder;

/**
 * Bus event posted when a fingerprint or mPIN authentication ends: status code, a readable info
 * text and the process (result code) it was requested for.
 */
public class AuthenticationEvent {
    private int status;
    private String info;
    private int process;

    public AuthenticationEvent(int status, String info, int process) {
        this.status = status;
        this.info = info;
        this.process = process;
    }

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getAuthenticationInfo() {
        return info;
    }

    public int getProcess() {
        return process;
    }

    public int getProcessResult() {
        return process;
    }
}
