/*
 * Wraps a token string that is set only by the constructor.
 */
package com.pellavo.paythunderexpress.holder;

public class TokenHolder {
    private String token;

    public TokenHolder(String token){
        this.token = token;
    }

    public String getToken(){
        return this.token;
    }
}
