/*
 * Wraps either a DIDL container or an item, together with its id and file path, and lets a
 * container node take children. The isItem flag, fixed by which constructor ran, tells which of
 * the two references is set; the other stays null.
 */
package com.renridor.dlnalib.dms;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class ContentNode {
    private String id;
    private Container container;
    private boolean isItem;
    private Item item;
    private String fullPath;

    /**
     * A container with no file path; getFullPath returns null for it.
     */
    public ContentNode(String containerId, Container c) {
        this(containerId, c, null);
    }

    public ContentNode(String containerId, Container c, String path) {
        id = containerId;
        container = c;
        fullPath = path;
        isItem = false;
    }

    public ContentNode(String itemId, Item item, String path) {
        id = itemId;
        this.item = item;
        fullPath = path;
        isItem = true;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isItem() {
        return isItem;
    }

    /**
     * Only a container node takes children, and on an item node the call does nothing. The child's
     * parent id becomes this node's id, and it joins the container's item or container list. The
     * child count rises by one per call, so adding the same child twice counts it twice.
     */
    public void addChild(ContentNode childNode) {
        if (!isItem) {
            if (childNode.isItem()) {
                childNode.getItem().setParentID(id);
                container.addItem(childNode.getItem());

            } else {
                childNode.getContainer().setParentID(id);
                container.addContainer(childNode.getContainer());
            }

            container.setChildCount(container.getChildCount() + 1);
        }
    }
}
