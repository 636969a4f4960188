/*
 * Converts playlists to and from a JSON text of the form
 * {"playables":[{"owner":...,"metadata":...}, ...]}. That text serves as the PlaylistJson action
 * argument and evented value of the shared playlist service. Each entry keeps a playable's owner
 * key and metadata string. Reading rebuilds each playable from its metadata and then restores the
 * owner key.
 */
package com.renridor.dlnalib.dsms.model;

import com.renridor.dlnalib.dms.model.MetadataPlayable;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;
import com.renridor.playbacklib.IPlayable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MetadataJsonHelper {

    interface Key {
        String PLAYABLES = "playables";
        String OWNER     = "owner";
        String METADATA  = "metadata";
    }

    /**
     * 将播放列表数据封装为json字符串，以便于传输
     * @param playList
     * @return
     * @throws JSONException
     */
    public static String toJsonString(List<IPlayable> playList) throws JSONException {

        // A null or empty list gives null, not a text with an empty array.
        if (playList == null || playList.size() == 0) {
            return null;
        }

        JSONStringer json = new JSONStringer();
        json.object();

        json.key(Key.PLAYABLES);
        json.array();

        // Example: two playables with owner keys k1 and k2 give
        // {"playables":[{"owner":"k1","metadata":...},{"owner":"k2","metadata":...}]}, in list
        // order.
        for (IPlayable playable : playList) {
            json.object();

            json.key(Key.OWNER);
            json.value(playable.getOwnerKey());

            json.key(Key.METADATA);
            json.value(playable.getMetaData());

            json.endObject();
        }

        json.endArray();
        json.endObject();

        return json.toString();
    }

    public static List<IPlayable> toPlaylist(String jsonString) throws JSONException {
        // Null or empty input gives null rather than an empty list.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        List<IPlayable> list = new ArrayList<IPlayable>();
        JSONObject jsonObj = new JSONObject(jsonString);
        // Throws JSONException if the playables array, or an owner or metadata string in any
        // entry, is missing, so a partly bad text yields no list at all.
        JSONArray array = jsonObj.getJSONArray(Key.PLAYABLES);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            IPlayable playable = toPlayable(obj);
            list.add(playable);
        }
        return list;
    }


    private static IPlayable toPlayable(JSONObject json) throws JSONException {
        String owner = json.getString(Key.OWNER);
        String metadata = json.getString(Key.METADATA);
        // The metadata is parsed by MetadataXmlHelper into a playable first, and the owner key is
        // set on it afterwards.
        MetadataPlayable playable = MetadataXmlHelper.getPlayableFromMetadata(metadata);
        playable.setOwnerKey(owner);
        return playable;
    }


}
