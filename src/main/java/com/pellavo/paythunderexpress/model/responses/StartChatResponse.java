/*
 * Adds a url string and a long id_chat to BaseResponse, both given at construction; the accessors
 * keep the underscore in their names, as getId_chat and setId_chat.
 */
package com.pellavo.paythunderexpress.model.responses;

public class StartChatResponse extends BaseResponse {
	private String url;
	private long id_chat;
	
	public StartChatResponse(String url, long id_chat)
	{
		this.url = url;
		this.id_chat = id_chat;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public long getId_chat() {
		return id_chat;
	}

	public void setId_chat(long id_chat) {
		this.id_chat = id_chat;
	}	
}
