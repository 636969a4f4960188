/*
 * Both browse modes build one list of DIDL objects and then share the paging and serialising
 * steps, so the counts returned always describe that list.
 */
package com.renridor.dlnalib.dms;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * The MediaServer's ContentDirectory: answers Browse from MediaServer.getInstance().getNode(id),
 * with a node's own metadata or a container's direct children as DIDL-Lite. An unknown id is
 * NO_SUCH_OBJECT.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter,
                               long firstResult, long maxResults, SortCriterion[] orderby)
            throws ContentDirectoryException {
        MediaServer mediaServer = MediaServer.getInstance();
        // With no MediaServer instance the lookup is skipped, and the id is reported as missing.
        ContentNode node = mediaServer == null ? null : mediaServer.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
        }

        List<DIDLObject> objects = new ArrayList<>();
        if (browseFlag == BrowseFlag.METADATA) {
            objects.add(node.isItem() ? node.getItem() : node.getContainer());
        } else if (!node.isItem()) {
            // Containers are listed before items, and paging indexes into that order.
            objects.addAll(node.getContainer().getContainers());
            objects.addAll(node.getContainer().getItems());
        }

        int total = objects.size();
        // With 5 children, firstResult 2 and maxResults 2 give from 2 and to 4, while firstResult
        // 9 gives from 5 and an empty page; maxResults 0 returns everything after from.
        int from = (int) Math.min(firstResult, total);
        int to = maxResults > 0 ? (int) Math.min(from + maxResults, total) : total;
        DIDLContent didl = new DIDLContent();
        for (DIDLObject object : objects.subList(from, to)) {
            if (object instanceof Container) {
                didl.addContainer((Container) object);
            } else {
                didl.addItem((Item) object);
            }
        }
        try {
            // Reports the number of objects in this page and the total before paging.
            return new BrowseResult(new DIDLParser().generate(didl), to - from, total);
        } catch (Exception e) {
            // Any serialising failure becomes CANNOT_PROCESS carrying the exception text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }
}
