/*
 * Gson fills these fields by reflection from JSON keys of the same names, so renaming a field
 * breaks the mapping. The list fields start empty, but an explicit null in the JSON overwrites
 * them with null. The getters then replace that null with a new empty list. banner has no default
 * and stays null when the key is missing.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's banner configuration (config/banner), read with Gson:
 * {"banner":{"imageUrl","state","linkUrl"},"images":[{"imageUrl"}],"links":[{"iconUrl"}]}.
 * A banner whose state is "0" is not shown. images and links are never null.
 */
public class BannerResponse {
    /**
     * Null when the JSON has no banner object.
     */
    private BannerItem banner;
    private List<BannerImage> images = new ArrayList<>();
    private List<BannerLink> links = new ArrayList<>();

    public BannerItem getBanner() {
        return banner;
    }

    public List<BannerImage> getImages() {
        // The null check sits in the getter rather than the constructor, because Gson may set the
        // field after the object is constructed.
        if (images == null) {
            images = new ArrayList<>();
        }
        return images;
    }

    public List<BannerLink> getLinks() {
        if (links == null) {
            links = new ArrayList<>();
        }
        return links;
    }

    /** The drawer's banner: its picture, state ("0" hidden) and the page it opens. */
    public static class BannerItem {
        private String imageUrl;
        private String state;
        private String linkUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getState() {
            return state;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }

    /** A picture fetched ahead into the image cache. */
    public static class BannerImage {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** A link whose icon is fetched ahead into the image cache. */
    public static class BannerLink {
        private String iconUrl;

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
