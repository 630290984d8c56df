/*
 * Turns a ChatMessage into a flat JSON object for Gson, with keys "t", "to", "msg" and "fecha".
 * The terminal ID goes through Long.valueOf so it is written as a JSON number, and
 * DateUtils.formatTimestamp turns the timestamp into text.
 */
package com.pellavo.paythunderexpress.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.util.DateUtils;

import java.lang.reflect.Type;

public class ChatMessageSerializer implements JsonSerializer<ChatMessage>{
    @Override
    public JsonElement serialize(ChatMessage src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jo = new JsonObject();

        jo.addProperty("t", Long.valueOf(src.getTerminalID()));
        jo.addProperty("to", src.getUser());
        jo.addProperty("msg", src.getMessage());
        jo.addProperty("fecha", DateUtils.formatTimestamp(src.getTimestamp()));

        return jo;
    }
}
