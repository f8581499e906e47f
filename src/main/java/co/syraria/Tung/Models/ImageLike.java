/*
 * Holds a map of per-key like flags and a separate like count; the count isn't derived from the
 * map.
 */
package co.syraria.Tung.Models;

import java.util.HashMap;
import java.util.Map;

public class ImageLike {
    public Map<String, Boolean> likes;
    public int likeCount;

    /**
     * Both constructors give an empty likes map; this one leaves likeCount at 0.
     */
    public ImageLike() {
        likes = new HashMap<>();
    }

    public ImageLike(int likeCount) {
        this.likes = new HashMap<>();
        this.likeCount = likeCount;
    }
}
