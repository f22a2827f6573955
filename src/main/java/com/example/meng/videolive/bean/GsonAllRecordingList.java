/*
 * Gson target for a recordings answer whose entries sit under media. Each MediaInfo keeps its
 * mediaId, string attributes, integer meta values and a list of playable URL maps. Gson fills the
 * private fields directly, and keys absent from the JSON leave these maps and lists null.
 */
package com.example.meng.videolive.bean;

import java.util.List;
import java.util.Map;

public class GsonAllRecordingList {
    private List<MediaInfo> media;

    public List<MediaInfo> getMedia() {
        return media;
    }

    public static class MediaInfo {
        private String mediaId;
        private Map<String, String> attributes;
        // Integer values, so Gson gives durationInSeconds as an Integer.
        private Map<String, Integer> meta;
        private List<Map<String, String>> playableUrlList;

        public String getMediaId() {
            return mediaId;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public Map<String, Integer> getMeta() {
            return meta;
        }

        public List<Map<String, String>> getPlayableUrlList() {
            return playableUrlList;
        }
    }
}
