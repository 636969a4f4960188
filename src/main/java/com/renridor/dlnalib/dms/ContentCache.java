/*
 * Keeps browse results and their titles per key, and a stack of container ids for stepping back
 * while browsing. The constructor and clearStack both place a fixed marker at the bottom of the
 * stack, and isStackBottom tests for that marker.
 */
package com.renridor.dlnalib.dms;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.fourthline.cling.support.model.DIDLContent;

public class ContentCache {
    /**
     * The key is the parent id, '#', then the current id. For example, parent "0" and child "5"
     * give "0#5".
     */
    public static String createKey(String parentId, String currentId) {
        return new StringBuilder(parentId)
                .append(KEY_SPLITER)
                .append(currentId)
                .toString();
    }

    private static final String KEY_BROWSE_STACK_BOTTOM = "MEDIA_SERVER_ROOT";
    private static final String KEY_SPLITER = "#";

    private Map<String, DIDLContent> cacheContent;
    private Map<String, String> cacheTitle;
    private Stack<String> stackBrowse;

    public ContentCache() {
        stackBrowse = new Stack<>();
        stackBrowse.push(KEY_BROWSE_STACK_BOTTOM);

        cacheContent = new HashMap<>();
        cacheTitle = new HashMap<>();
    }

    /**
     * Title and content are stored under the same key, and a repeated key overwrites both.
     */
    public void putCache(String key, String title, DIDLContent content) {
        cacheTitle.put(key, title);
        cacheContent.put(key, content);
    }

    public DIDLContent getContent(String key) {
        return cacheContent.get(key);
    }

    public String getTitle(String key) {
        return cacheTitle.get(key);
    }

    /**
     * Checks only the content map, so a key stored with null content still counts as cached.
     */
    public boolean contains(String key) {
        return cacheContent.containsKey(key);
    }

    public void pushStack(String currentId) {
        stackBrowse.push(currentId);
    }

    public String peekStack() {
        return stackBrowse.peek();
    }

    /**
     * Popping the bottom marker leaves the stack empty. After that, peekStack, popStack and
     * isStackBottom throw until clearStack restores the marker.
     */
    public String popStack() {
        return stackBrowse.pop();
    }

    public boolean isStackBottom() {
        return stackBrowse.peek().equals(KEY_BROWSE_STACK_BOTTOM);
    }

    public void clearStack() {
        stackBrowse.clear();
        stackBrowse.push(KEY_BROWSE_STACK_BOTTOM);
    }
}
